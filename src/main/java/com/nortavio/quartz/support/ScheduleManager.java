/*
 * Wraps the injected Quartz Scheduler so callers name a job by its Java class and a group. The
 * fully qualified class name becomes the name of both the JobKey and the cron TriggerKey, so one
 * class has at most one job and one trigger per group. Every operation rethrows any failure as an
 * unchecked RuntimeException. convert turns a stored class name back into the class that the other
 * methods take.
 */
package com.nortavio.quartz.support;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * @Description: 定时任务管理类
 */
@Component
public class ScheduleManager {

	public static final String	SPRING_APPLICATION_CONTEXT	= "applicationContext";
	@Autowired
	private Scheduler			scheduler;

	public <T> void addJob(Class<? extends Job> jobClass, String jobGroupName, String cronExpression) {
		try {
			// Job and trigger share one identity: for example, class com.a.Report in group g gives
			// name com.a.Report and group g for both keys. modifyJob and removeJob depend on this.
			JobDetail jobDetail = JobBuilder.newJob(jobClass).withIdentity(jobClass.getName(), jobGroupName).build();
			// An invalid cron expression fails here, before anything is stored in the scheduler.
			CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(cronExpression);
			CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(jobClass.getName(), jobGroupName)
							.withSchedule(scheduleBuilder).build();
			// Quartz rejects a job key that already exists, so callers test checkExists first.
			scheduler.scheduleJob(jobDetail, trigger);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void modifyJob(Class<? extends Job> jClass, String jobGroupName, String cronExpression) {
		try {
			TriggerKey triggerKey = TriggerKey.triggerKey(jClass.getName(), jobGroupName);

			CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(cronExpression);

			CronTrigger trigger = (CronTrigger) scheduler.getTrigger(triggerKey);

			// The new trigger is rebuilt from the stored one, so it keeps its other settings and
			// only the schedule changes. If no trigger exists, getTrigger returns null and the
			// failure surfaces as a RuntimeException.
			trigger = trigger.getTriggerBuilder().withIdentity(triggerKey).withSchedule(scheduleBuilder).build();

			scheduler.rescheduleJob(triggerKey, trigger);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void removeJob(Class<? extends Job> jClass, String jobGroupName) {
		try {
			// The steps run in order: pause the trigger, unschedule it, then delete the job
			// itself.
			scheduler.pauseTrigger(TriggerKey.triggerKey(jClass.getName(), jobGroupName));
			scheduler.unscheduleJob(TriggerKey.triggerKey(jClass.getName(), jobGroupName));
			scheduler.deleteJob(JobKey.jobKey(jClass.getName(), jobGroupName));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void resumeJob(Class<? extends Job> jClass, String jobGroupName) {
		try {
			scheduler.resumeJob(JobKey.jobKey(jClass.getName(), jobGroupName));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void pauseJob(Class<? extends Job> jClass, String jobGroupName) {
		try {
			scheduler.pauseJob(JobKey.jobKey(jClass.getName(), jobGroupName));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public boolean checkExists(Class<? extends Job> jClass, String jobGroupName){
		try {
			return scheduler.checkExists(JobKey.jobKey(jClass.getName(), jobGroupName));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public Class<? extends Job> convert(String jobClassName){
		try {
			// A name that cannot be loaded raises ClassNotFoundException, which is rethrown
			// unchecked.
			return (Class<? extends Job>)Class.forName(jobClassName);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
