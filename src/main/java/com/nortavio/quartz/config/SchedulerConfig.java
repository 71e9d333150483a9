/*
 * Tunes the Spring Boot managed Quartz SchedulerFactoryBean from two properties, so jobs can reach
 * the application context and the scheduler starts, or not, after a delay in seconds.
 */
package com.nortavio.quartz.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.quartz.SchedulerFactoryBeanCustomizer;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

@Configuration
public class SchedulerConfig implements SchedulerFactoryBeanCustomizer {
    @Value("${spring.quartz.auto.startup:true}")
    private String autoStartup;
	@Value("${spring.quartz.startup.delay:5}")
    private String delay;

    @Override
    public void customize(SchedulerFactoryBean schedulerFactoryBean) {
        schedulerFactoryBean.setApplicationContextSchedulerContextKey("applicationContext");
        // parseBoolean gives false for any value other than true (case ignored), so a misspelt
        // value turns startup off.
        schedulerFactoryBean.setAutoStartup(Boolean.parseBoolean(autoStartup));
        schedulerFactoryBean.setStartupDelay(Integer.parseInt(delay));
    }
}
