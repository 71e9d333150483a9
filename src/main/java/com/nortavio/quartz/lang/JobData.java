/*
 * Holds the four values that make up a job's serialised payload: the target, the cron, the type
 * string and the description. Jackson reads and writes them through these getters and setters, so
 * renaming a property changes the JSON keys.
 */
package com.nortavio.quartz.lang;

/**
 * 定时任务数据，以JSON文本保存在触发器的quartz_param_key中
 */
public class JobData {

	// Bean名称或URL
	private String job;
	private String cronExpression;
	// QuartzType的值
	private String type;
	private String description;

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
