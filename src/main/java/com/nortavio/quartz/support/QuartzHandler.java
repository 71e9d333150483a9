/*
 * Wraps the injected Scheduler to create, change, run, pause, resume, delete and list cron jobs.
 * Each job is addressed by a name and group, and the same pair is used for both its JobKey and its
 * TriggerKey, so a job made here has one trigger with a matching identity. The task payload is
 * stored under "quartz_param_key" on the trigger, where DefaultQuartzJobBean reads it and all()
 * decodes it again. Every SchedulerException is rethrown as a RuntimeException.
 */
package com.nortavio.quartz.support;

import com.nortavio.core.util.JsonUtil;
import com.nortavio.quartz.lang.JobData;
import com.nortavio.quartz.lang.Quartz;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Quartz任务处理器
 * 1、创建定时任务
 * 2、按Cron表达式调度
 * 3、立即执行一次
 * 4、暂停任务调度
 * 5、重启任务调度
 * 6、更改任务及其调度规则
 * 7、获取任务信息
 */
@Component
public class QuartzHandler {
	
	private static final Logger log = LoggerFactory.getLogger(QuartzHandler.class);
	
	@Resource
	private Scheduler scheduler;
	
	/**
	 * 获取指定<code>name</code>和<code>group</code>的<code>TriggerKey</code>
	 */
	public TriggerKey getTriggerKey(String name, String group) {
		return TriggerKey.triggerKey(name, group);
	}
	
	/**
	 * 获取指定<code>name</code>和<code>group</code>的<code>JobKey</code>
	 */
	public JobKey getJobKey(String name, String group) {
		return JobKey.jobKey(name, group);
	}
	
	/**
	 * 获取指定<code>name</code>和<code>group</code>的<code>CronTrigger</code>
	 */
	public CronTrigger cronTrigger(String name, String group) {
		try {
			// Quartz returns null for an unknown key; a trigger that is not cron-based makes this
			// cast throw ClassCastException.
			return (CronTrigger) scheduler.getTrigger(getTriggerKey(name, group));
		} 
		catch (SchedulerException e) {
			throw new RuntimeException("获取定时任务CronTrigger出现异常", e);
		}
	}
	
	/**
	 * 获取指定<code>name</code>和<code>group</code>的<code>Trigger</code>
	 */
	public Trigger trigger(String name, String group) {
		try {
			return scheduler.getTrigger(getTriggerKey(name, group));
		} 
		catch (SchedulerException e) {
			throw new RuntimeException("获取定时任务CronTrigger出现异常", e);
		}
	}
	
	/**
	 * 创建一个表达式调度
	 */
	public void createCronSchedule(Quartz quartz) {
		// Unpacks the Quartz object and delegates to the four-argument form.
		createCronSchedule(quartz.getName(), quartz.getGroup(), quartz.getCronExpression(), quartz.getJobData());
	}
	
	/**
	 * 创建一个表达式调度
	 */
	public void createCronSchedule(String name, String group, String cronExpression, Object jobData) {
		try {
			// The JobDetail carries no data; all payload lives on the trigger so that updates can
			// replace it.
			JobDetail jobDetail = JobBuilder.newJob(DefaultQuartzJobBean.class)
					.withIdentity(getJobKey(name, group)).build();
			
			// With DoNothing, missed firings are skipped and the trigger waits for its next
			// scheduled time.
			CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionDoNothing();
			CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(getTriggerKey(name, group)).withSchedule(scheduleBuilder).build();
			// The payload's toString must yield JobData JSON, because that is how
			// DefaultQuartzJobBean decodes it.
			trigger.getJobDataMap().put("quartz_param_key", jobData);

			// Fails with a SchedulerException if the job or trigger key already exists, so updates
			// must go through updateCronSchedule.
			scheduler.scheduleJob(jobDetail, trigger);
		}
		catch (SchedulerException e) {
			throw new RuntimeException("创建定时任务失败", e);
		}
	}
	
	/**
	 * 更新一个表达式调度
	 */
	public void updateCronSchedule(Quartz quartz) {
		updateCronSchedule(quartz.getName(), quartz.getGroup(), quartz.getCronExpression(), quartz.getJobData());
	}
	
	/**
	 * 更新一个表达式调度
	 */
	public void updateCronSchedule(String name, String group, String cronExpression, Object jobData) {
		try {
			TriggerKey triggerKey = getTriggerKey(name, group);

			CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionDoNothing();
			// The trigger must already exist; building from it carries over its other settings
			// while the schedule is replaced.
			CronTrigger trigger = cronTrigger(name, group);
			trigger = trigger.getTriggerBuilder().withIdentity(triggerKey).withSchedule(scheduleBuilder).build();
			// This replaces the stored payload, so the job, type and description can change
			// together with the cron expression.
			trigger.getJobDataMap().put("quartz_param_key", jobData);
			
			// Only the trigger is swapped; the JobDetail stays in place.
			scheduler.rescheduleJob(triggerKey, trigger);
		}
		catch (SchedulerException e) {
			throw new RuntimeException("更新定时任务失败", e);
		}
	}
	
	/**
	 * 定时任务立即执行一次
	 */
	public void run(Quartz quartz) {
		run(quartz.getName(), quartz.getGroup(), quartz.getJobData());
	}
	
	/**
	 * 定时任务立即执行一次
	 */
	public void run(String name, String group, Object jobData) {
		try {
			JobDataMap dataMap = new JobDataMap();
			// This map reaches the single immediate firing only and leaves the cron trigger's
			// stored payload untouched.
			dataMap.put("quartz_param_key", jobData);
			
			// Because of DisallowConcurrentExecution, this run waits if the same job is already
			// executing.
			scheduler.triggerJob(getJobKey(name, group), dataMap);
		}
		catch (SchedulerException e) {
			throw new RuntimeException("立即执行定时任务失败", e);
		}
	}
	
	/**
	 * 定时任务暂停
	 */
	public void pause(String name, String group) {
		try {
			// Pausing a job pauses every trigger attached to it.
			scheduler.pauseJob(getJobKey(name, group));
		}
		catch (SchedulerException e) {
			throw new RuntimeException("暂停定时任务失败", e);
		}
	}
	
	/**
	 * 定时任务重启
	 */
	public void resume(String name, String group) {
		try {
			scheduler.resumeJob(getJobKey(name, group));
		}
		catch (SchedulerException e) {
			throw new RuntimeException("暂停定时任务失败", e);
		}
	}

	/**
	 * 删除定时任务
	 */
	public void delete(String name, String group) {
		try {
			// Removes the job together with all of its triggers.
			scheduler.deleteJob(getJobKey(name, group));
		}
		catch (SchedulerException e) {
			throw new RuntimeException("删除定时任务失败", e);
		}
	}
	
	/**
	 * 获取所有定时任务
	 */
	public List<Quartz> all() {
		try {
			List<Quartz> list = new ArrayList<Quartz>();
			// Produces one entry per trigger, so a job with two triggers appears twice and a job
			// without triggers does not appear.
			for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.anyGroup())) {
				List<? extends Trigger> triggers = scheduler.getTriggersOfJob(jobKey);
				for (Trigger trigger : triggers) {
					Quartz quartz = new Quartz();
					
					quartz.setName(jobKey.getName());
					quartz.setGroup(jobKey.getGroup());
					quartz.setStartTime(trigger.getStartTime());	//开始时间
					quartz.setEndTime(trigger.getEndTime());		//结束时间
					quartz.setPrevTime(trigger.getPreviousFireTime());	//上次执行时间
					quartz.setNextTime(trigger.getNextFireTime());	//下次执行时间
					// State is read per trigger, such as NORMAL or PAUSED.
					quartz.setState(scheduler.getTriggerState(trigger.getKey()));
					
					Object jobDataObject = trigger.getJobDataMap().get("quartz_param_key");
					if (jobDataObject != null) {
						try {
							JobData jobData = JsonUtil.toObject(jobDataObject.toString(), JobData.class);
							quartz.setJob(jobData.getJob());
							quartz.setCronExpression(jobData.getCronExpression());
							quartz.setType(jobData.getType());
							quartz.setDescription(jobData.getDescription());
						}
						catch (Exception e) {
							log.warn("jobData转换出错，" + e.getMessage());
						}
					}
					
					list.add(quartz);
				}
			}
			
			return list;
		} 
		catch (SchedulerException e) {
			throw new RuntimeException("查询定时任务失败", e);
		}
	}
	
	/**
	 * 清除所有定时任务（保留调度器）
	 */
	public void clear() {
		try {
			// Jobs are deleted one at a time, so an exception partway leaves the earlier deletions
			// in effect; the scheduler itself keeps running.
			for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.anyGroup())) {
				scheduler.deleteJob(jobKey);
			}
		}
		catch (SchedulerException e) {
			throw new RuntimeException("清除定时任务失败", e);
		}
	}

}
