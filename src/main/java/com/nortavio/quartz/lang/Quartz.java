/*
 * Extends the JobData payload with the trigger's identity (name and group), its start, end,
 * previous and next times, and its state. The tests read these values from handler listings.
 * getJobData copies only the four inherited fields into a fresh JobData before serialising, so the
 * JSON never carries name, group, times or state.
 */
package com.nortavio.quartz.lang;

import com.nortavio.core.util.JsonUtil;

import java.util.Date;

import org.quartz.Trigger.TriggerState;

/**
 * 定时任务及其调度信息
 */
public class Quartz extends JobData {

	private String name;
	private String group;
	private Date startTime;
	private Date endTime;
	private Date prevTime;
	private Date nextTime;
	private TriggerState state;

	/**
	 * 保存到触发器quartz_param_key中的JobData的JSON文本
	 */
	public String getJobData() {
		// Serialising this object directly would also emit name, group, the four dates, the state
		// and a jobData property produced by this very getter.
		JobData jobData = new JobData();
		jobData.setJob(getJob());
		jobData.setCronExpression(getCronExpression());
		jobData.setType(getType());
		jobData.setDescription(getDescription());
		// Mapping failures come back as RuntimeException from JsonUtil.
		return JsonUtil.toJson(jobData);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Date getPrevTime() {
		return prevTime;
	}

	public void setPrevTime(Date prevTime) {
		this.prevTime = prevTime;
	}

	public Date getNextTime() {
		return nextTime;
	}

	public void setNextTime(Date nextTime) {
		this.nextTime = nextTime;
	}

	public TriggerState getState() {
		return state;
	}

	public void setState(TriggerState state) {
		this.state = state;
	}

}
