/*
 * Once the application has started, registers a cron job for each bean annotated with
 * SchedulerJob, using the bean's class and the annotation's group and cron. Jobs already present
 * in the scheduler are left as they are, so an already stored job keeps its current schedule.
 */
package com.nortavio.quartz.support;

import com.nortavio.quartz.annotation.SchedulerJob;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 
 * @ClassName: SchedulerStartRunner
 * @Description: 定时任务初始化类
 */
@Component
public class SchedulerStartRunner implements ApplicationRunner, ApplicationContextAware {

	private static final Logger	log				= LoggerFactory.getLogger(SchedulerStartRunner.class);

	private static final String	CGLIB			= "$$EnhancerBySpringCGLIB$$";

	private ApplicationContext	context;

	@Autowired
	private ScheduleManager			manager;

	@Override
	public void run(ApplicationArguments args) throws Exception {
		Map<String, Object> map = context.getBeansWithAnnotation(SchedulerJob.class);
		Iterator<String> iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			Class cl = map.get(iterator.next()).getClass();
			// 去除 CGLIB 代理类后缀，取得原始类
			if (cl.getName().contains(CGLIB)) {
				// The lookup and the job key need the real class. The proxy name
				// com.a.Report$$EnhancerBySpringCGLIB$$1f2 becomes com.a.Report, because the proxy
				// subclass does not carry the non-inherited annotation.
				cl = Class.forName(cl.getName().substring(0, cl.getName().indexOf(CGLIB)));
			}
			SchedulerJob schd = (SchedulerJob) cl.getAnnotation(SchedulerJob.class);
			// An existing job is never updated, so a changed cron in the annotation has no effect
			// on a job that is already stored.
			if (!manager.checkExists(cl,schd.group())) {
				manager.addJob(cl, schd.group(), schd.cron());
				log.info("新增定时任务[{}]", cl.getName());
			}else{
				log.info("已有定时任务[{}]", cl.getName());
			}

		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// Spring sets this before run is called after context refresh.
		this.context = applicationContext;
	}

}
