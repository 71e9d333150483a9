/*
 * Serves as the one job class behind every scheduled task. It reads a JSON payload from the merged
 * job data, decodes it to JobData, and dispatches on its type: a BEAN task runs the QuartzJob bean
 * named by the job string, and an HTTP task issues a GET to it. DisallowConcurrentExecution stops
 * two runs of the same JobKey from overlapping.
 */
package com.nortavio.quartz.support;

import com.nortavio.core.util.HttpUtil;
import com.nortavio.core.util.JsonUtil;
import com.nortavio.core.util.SpringUtil;
import com.nortavio.quartz.enums.QuartzType;
import com.nortavio.quartz.lang.JobData;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * 默认的统一任务入口，由调度器直接调用，要避免并发
 */
@DisallowConcurrentExecution
public class DefaultQuartzJobBean extends QuartzJobBean {
	
	private static final Logger log = LoggerFactory.getLogger(DefaultQuartzJobBean.class);
	
	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		
		// The merged map combines JobDetail and trigger data, with trigger values taking priority;
		// QuartzHandler stores the payload on the trigger or in the one-off map passed to
		// triggerJob.
		String jobDataJson = context.getMergedJobDataMap().get("quartz_param_key").toString();
		JobData jobData = JsonUtil.toObject(jobDataJson, JobData.class);
		
		JobKey jobKey = context.getJobDetail().getKey();

		long startTime = System.currentTimeMillis();
		try {
			log.info("任务[{}.{}]准备执行，Corn表达式：{}，任务：{}，详情：{}", 
					jobKey.getName(), jobKey.getGroup(),
					jobData.getCronExpression(), jobData.getJob(), jobData.getDescription());
			// The payload type "1" selects a Spring bean and "2" selects an HTTP call.
			if (QuartzType.BEAN.getValue().equals(jobData.getType())) {
				QuartzJob quartzJob = SpringUtil.getBean(jobData.getJob(), QuartzJob.class);
				quartzJob.execute();
			}
			else if (QuartzType.HTTP.getValue().equals(jobData.getType())) {
				HttpUtil.get(jobData.getJob());
			}
			else {
				// An unknown type is thrown here only so the catch below logs it with the elapsed
				// time.
				throw new Exception("不支持类型：" + jobData.getType());
			}
			log.info("任务[{}.{}]执行完毕，耗时：{}", jobKey.getName(), jobKey.getGroup(), System.currentTimeMillis() - startTime);
		}
		catch (Throwable e) {
			log.error(e.getMessage(), e);
			log.error("任务[{}.{}]执行失败，耗时：{}", jobKey.getName(), jobKey.getGroup(), (System.currentTimeMillis() - startTime));
		}
	}

}
