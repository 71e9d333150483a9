/*
 * Builds the Quartz scheduler factory for a database-backed, clustered scheduler. It first copies
 * the Quartz properties that Spring Boot bound. It then fills each key that is absent or blank
 * with a default, so explicit settings win and the defaults only close gaps. The scheduler name
 * comes from the application name, and the startup delay and auto-start come from the injected
 * flags.
 */
package com.nortavio.quartz.config;

import com.nortavio.core.util.StringUtil;

import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.quartz.QuartzProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * 定时器组件配置.
 */
@Configuration
public class ScheduleConfig {

    /** spring.application.name. */
    @Value("${spring.application.name:app}")
    private String app;

    /** 是否自动启动定时器任务. */
    @Value("${spring.quartz.startup.auto:true}")
    private boolean auto;

    /** 启动延时时长，默认30秒. */
    @Value("${spring.quartz.startup.delay:30}")
    private int delay;

    /**
     * Supplies the spring.quartz.properties map, whose entries are copied first so the blank
     * checks below see them.
     */
    @Autowired
    private QuartzProperties quartzProperties;

    /**
     * 注册调度配置Bean.
     *
     * @param dataSource 数据库连接
     * @return SchedulerFactoryBean
     */
    @Bean
    @ConditionalOnMissingBean
    public SchedulerFactoryBean schedulerFactoryBean(DataSource dataSource) {
        // The bean is created only when the context holds no other SchedulerFactoryBean, so a
        // custom factory bean replaces all of these defaults.
        SchedulerFactoryBean factory = new SchedulerFactoryBean();
        factory.setDataSource(dataSource);
        // Filling defaults into this separate Properties object leaves the bound QuartzProperties
        // map untouched.
        Properties prop = new Properties();
        prop.putAll(quartzProperties.getProperties());
        String instanceName = "org.quartz.scheduler.instanceName";
        if (StringUtil.isBlank(prop.getProperty(instanceName))) {
            prop.put(instanceName, app + "-instance");
        }
        String instanceId = "org.quartz.scheduler.instanceId";
        if (StringUtil.isBlank(prop.getProperty(instanceId))) {
            // AUTO makes Quartz generate a distinct instance id for each node, which clustered
            // mode needs because the nodes share one scheduler name.
            prop.put(instanceId, "AUTO");
        }
        String threadPoolClass = "org.quartz.threadPool.class";
        if (StringUtil.isBlank(prop.getProperty(threadPoolClass))) {
            prop.put(threadPoolClass, "org.quartz.simpl.SimpleThreadPool");
        }
        String threadCount = "org.quartz.threadPool.threadCount";
        if (StringUtil.isBlank(prop.getProperty(threadCount))) {
            prop.put(threadCount, "20");
        }
        String threadPriority = "org.quartz.threadPool.threadPriority";
        if (StringUtil.isBlank(prop.getProperty(threadPriority))) {
            prop.put(threadPriority, "5");
        }
        String jobStoreClass = "org.quartz.jobStore.class";
        if (StringUtil.isBlank(prop.getProperty(jobStoreClass))) {
            prop.put(jobStoreClass, "org.quartz.impl.jdbcjobstore.JobStoreTX");
        }
        String isClustered = "org.quartz.jobStore.isClustered";
        if (StringUtil.isBlank(prop.getProperty(isClustered))) {
            // Clustered nodes coordinate through the tables of the shared data source set above.
            prop.put(isClustered, "true");
        }
        String clusterCheckinInterval = "org.quartz.jobStore.clusterCheckinInterval";
        if (StringUtil.isBlank(prop.getProperty(clusterCheckinInterval))) {
            // Each node records a check-in every 15000 ms, and the other nodes use these check-ins
            // to detect a failed node and recover its jobs.
            prop.put(clusterCheckinInterval, "15000");
        }
        String maxMisfiresToHandleAtATime = "org.quartz.jobStore.maxMisfiresToHandleAtATime";
        if (StringUtil.isBlank(prop.getProperty(maxMisfiresToHandleAtATime))) {
            prop.put(maxMisfiresToHandleAtATime, "1");
        }
        String misfireThreshold = "org.quartz.jobStore.misfireThreshold";
        if (StringUtil.isBlank(prop.getProperty(misfireThreshold))) {
            // A trigger firing more than 12000 ms late counts as misfired, and only one misfired
            // trigger is handled per pass.
            prop.put(misfireThreshold, "12000");
        }
        String tablePrefix = "org.quartz.jobStore.tablePrefix";
        if (StringUtil.isBlank(prop.getProperty(tablePrefix))) {
            prop.put(tablePrefix, "QRTZ_");
        }
        String selectWithLockSQL = "org.quartz.jobStore.selectWithLockSQL";
        // The FOR UPDATE row lock makes cluster nodes take turns when they acquire triggers.
        if (StringUtil.isBlank(prop.getProperty(selectWithLockSQL))) {
            // Quartz replaces {0} with the table prefix, so with the default the query reads
            // QRTZ_LOCKS, and {1} with the scheduler name.
            prop.put(selectWithLockSQL, "SELECT * FROM {0}LOCKS WHERE SCHED_NAME = {1} AND LOCK_NAME = ? FOR UPDATE");
        }
        factory.setQuartzProperties(prop);
        // With the default name "app" this yields "app-scheduler", and nodes that use the same
        // name share the stored jobs.
        factory.setSchedulerName(app + "-scheduler");
        //在spring上下文启动完后，延迟时间启动job
        factory.setStartupDelay(delay);
        //可以在job中注入spring上下文里面的bean
        factory.setApplicationContextSchedulerContextKey("applicationContextKey");
        //可以修改数据库中的触发器
        factory.setOverwriteExistingJobs(true);
        //自动启动
        factory.setAutoStartup(auto);
        return factory;
    }

}
