/*
 * Starts a Spring Boot application that contributes only jobs, leaving the scheduler to the quartz
 * module's auto-configuration. At startup the schedule runner stores a BEAN-type record pointing
 * at the helloJob bean and, when example.url is set, an HTTP-type record for that URL. Both
 * records use group example and a five-second cron. The runner then logs every record the handler
 * lists. ContextJob is a plain Quartz Job marked with @SchedulerJob, and it looks up the Spring
 * context in the scheduler context under ScheduleManager's key.
 */
package com.nortavio.example;

import com.nortavio.quartz.annotation.SchedulerJob;
import com.nortavio.quartz.enums.QuartzType;
import com.nortavio.quartz.lang.Quartz;
import com.nortavio.quartz.support.QuartzHandler;
import com.nortavio.quartz.support.QuartzJob;
import com.nortavio.quartz.support.ScheduleManager;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * 示例应用：只提供数据源和自己的任务，定时器由nortavio-quartz的自动配置提供
 */
@SpringBootApplication
public class ExampleApplication {

	private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	/**
	 * BEAN类型任务调用的QuartzJob
	 */
	@Component("helloJob")
	public static class HelloJob extends QuartzJob {

		@Override
		public void execute() {
			log.info("helloJob executed");
		}
	}

	/**
	 * 启动时由SchedulerStartRunner注册，由Quartz自己创建实例
	 */
	@Component
	@SchedulerJob(group = "example", cron = "0/10 * * * * ?")
	public static class ContextJob implements Job {

		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {
			try {
				// No fields are injected into an instance built this way, so the Spring context is
				// read from the scheduler's context map; a null result means nothing was stored
				// under that key.
				Object spring = context.getScheduler().getContext().get(ScheduleManager.SPRING_APPLICATION_CONTEXT);
				log.info("ContextJob executed, Spring context found: {}", spring != null);
			}
			catch (SchedulerException e) {
				// execute may only throw JobExecutionException, so the checked SchedulerException
				// is wrapped with its cause.
				throw new JobExecutionException(e);
			}
		}
	}

	@Bean
	public ApplicationRunner schedule(QuartzHandler handler, @Value("${example.url:}") String url) {
		return (args) -> {
			handler.createCronSchedule(quartz("hello", "helloJob", QuartzType.BEAN));
			if (!url.isEmpty()) {
				handler.createCronSchedule(quartz("http", url, QuartzType.HTTP));
			}
			// Listing runs after the creates, so the log shows each stored job's name, group,
			// target, cron, type and next fire time.
			for (Quartz quartz : handler.all()) {
				log.info("job {}.{}: {} {} type {}, next {}", quartz.getName(), quartz.getGroup(),
						quartz.getJob(), quartz.getCronExpression(), quartz.getType(), quartz.getNextTime());
			}
		};
	}

	/**
	 * The type is stored as QuartzType's value string, because JobData keeps the type as text.
	 */
	private static Quartz quartz(String name, String job, QuartzType type) {
		Quartz quartz = new Quartz();
		quartz.setName(name);
		quartz.setGroup("example");
		quartz.setCronExpression("0/5 * * * * ?");
		quartz.setJob(job);
		quartz.setType(type.getValue());
		quartz.setDescription(name + " every 5 seconds");
		return quartz;
	}

}
