/*
 * Runs one stored schedule each time Quartz fires it. The schedule is read as JSON from the merged
 * job data and dispatched by its type. It runs a ScheduleJob bean, sends a GET through the
 * context's RestTemplate, or sends a GET via HttpUtil, using the job field as the bean name or
 * URL. Failures are logged with the elapsed time and are not rethrown to Quartz.
 */
package com.nortavio.quartz.support;

import com.nortavio.core.util.HttpUtil;
import com.nortavio.core.util.JsonUtil;
import com.nortavio.core.util.SpringUtil;
import com.nortavio.quartz.enums.ScheduleType;
import com.nortavio.quartz.lang.Schedule;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.web.client.RestTemplate;

/**
 * 按任务类型（Bean、Ribbon、HTTP）执行定时任务.
 */
@DisallowConcurrentExecution
public class ScheduleJobBean extends QuartzJobBean {

    private static final Logger log = LoggerFactory.getLogger(ScheduleJobBean.class);

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        // If the quartz_param_key entry is missing, a NullPointerException is thrown here, outside
        // the try, so it escapes this method instead of being logged below.
        String scheduleJson = context.getMergedJobDataMap().get("quartz_param_key").toString();
        Schedule schedule = JsonUtil.toObject(scheduleJson, Schedule.class);
        long startTime = System.currentTimeMillis();
        try {
            log.info("任务[{}]准备执行，任务详情：{}", schedule.getId(), schedule.toJson());
            if (ScheduleType.BEAN.getValue().equals(schedule.getType())) {
                // The job field names the bean, which must implement ScheduleJob, and execute runs
                // synchronously on the Quartz worker thread.
                ScheduleJob jobService = SpringUtil.getBean(schedule.getJob(), ScheduleJob.class);
                jobService.execute();
            } else if (ScheduleType.RIBBON.getValue().equals(schedule.getType())) {
                RestTemplate restTemplate = (RestTemplate) SpringUtil.getBean(RestTemplate.class);
                // The request has no body and no headers, and the job field is used as the full
                // request URL.
                HttpEntity<String> requestEntity = new HttpEntity<>(null);
                log.info("请求地址：{}", schedule.getJob());
                ResponseEntity<String> response = restTemplate.exchange(schedule.getJob(),
                        HttpMethod.GET, requestEntity, String.class);
                log.info("返回状态码：{}", response.getStatusCodeValue());
                log.info("响应结果：{}", response.getBody());
            } else if (ScheduleType.HTTP.getValue().equals(schedule.getType())) {
                HttpUtil.get(schedule.getJob());
            } else {
                // An unsupported type lands in the catch below, so it is only logged.
                throw new Exception("不支持类型：" + schedule.getType());
            }
            log.info("任务[{}]执行完毕，耗时：{}", schedule.getId(), (System.currentTimeMillis() - startTime));
        } catch (Throwable e) {
            // Because Throwable is caught, Quartz sees every run as finished normally; the logged
            // duration is in milliseconds.
            log.error(e.getMessage(), e);
            log.error("任务[{}]执行失败，耗时：{}", schedule.getId(), (System.currentTimeMillis() - startTime));
        }
    }
}
