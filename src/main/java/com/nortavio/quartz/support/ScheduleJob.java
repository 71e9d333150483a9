package com.nortavio.quartz.support;

/**
 * 定时任务服务类基类.
 *
 */
public interface ScheduleJob {

    /**
     * 定时任务执行方法.
     */
    void execute();
}
