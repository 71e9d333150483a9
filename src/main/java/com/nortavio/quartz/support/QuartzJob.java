package com.nortavio.quartz.support;

import com.nortavio.core.support.AbstractValidator;

/**
 * 定时器任务Bean
 */
public abstract class QuartzJob extends AbstractValidator {
	
	/**
	 * 执行
	 */
	public abstract void execute() throws Throwable;

}
