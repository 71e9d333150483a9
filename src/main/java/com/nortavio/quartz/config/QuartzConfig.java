/*
 * Builds the Quartz SchedulerFactoryBean in place of Spring Boot's auto-configured one, running it
 * on the data source registered under the alias "quartz" when one exists and on "default"
 * otherwise. It copies the spring Quartz properties, then fills in instance naming, thread pool
 * and clustered JDBC job store settings, but only for keys the application left blank, so
 * configured values always win. After that it sets the scheduler name, startup delay and start-up
 * flags, and finally runs any SchedulerFactoryBeanCustomizer beans.
 */
package com.nortavio.quartz.config;

import com.nortavio.core.util.StringUtil;
import com.nortavio.mybatis.config.DataSourceConfig;

import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.quartz.QuartzAutoConfiguration;
import org.springframework.boot.autoconfigure.quartz.QuartzProperties;
import org.springframework.boot.autoconfigure.quartz.SchedulerFactoryBeanCustomizer;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * 覆盖 <code>QuartzAutoConfiguration</code> 优化关于JobStore的配置
 * 
 * 优化事项
 * 1、优化instanceId数据库唯一的问题
 * 2、优化threadPool
 * 3、支持多数据源集群
 */
@Configuration
@AutoConfigureAfter(DataSourceConfig.class)
@EnableConfigurationProperties(QuartzProperties.class)
public class QuartzConfig extends QuartzAutoConfiguration {
	
	/**
	 * Alias that selects a dedicated scheduler data source when DataSourceConfig lists it.
	 */
	private static final String QUARTZ = "quartz";
	
	/**
	 * Falls back to "app" when the property is absent, giving names like "app-instance" and
	 * "app-scheduler".
	 */
	@Value("${spring.application.name:app}")
	private String appName;

	private DataSourceConfig dataSourceConfig;
	private QuartzProperties properties;
	
	/**
	 * Both collaborators arrive by constructor injection, so DataSourceConfig must already be a
	 * bean, which the AutoConfigureAfter ordering supports.
	 */
	public QuartzConfig(DataSourceConfig dataSourceConfig, QuartzProperties properties) {
		this.dataSourceConfig = dataSourceConfig;
		this.properties = properties;
	}
	
	/**
	 * ConditionalOnMissingBean lets an application-defined SchedulerFactoryBean replace this whole
	 * method.
	 */
	@Bean
	@ConditionalOnMissingBean
    public SchedulerFactoryBean schedulerFactoryBean(ObjectProvider<SchedulerFactoryBeanCustomizer> customizers) {
		//调度器数据库，默认使用默认数据源
		DataSource dataSource;
		// A separate "quartz" data source keeps the scheduler tables apart from business data;
		// without it the shared default is used.
		if (dataSourceConfig.getAlias().contains(QUARTZ)) {
			dataSource = dataSourceConfig.getDataSource(QUARTZ);
		}
		else {
			dataSource = dataSourceConfig.getDataSource("default");
		}
		SchedulerFactoryBean factory = new SchedulerFactoryBean();
		factory.setDataSource(dataSource);
		Properties prop = new Properties();
		// Defaults are written into this copy, so the bound QuartzProperties map itself is never
		// changed.
		prop.putAll(properties.getProperties());
		
		/***
		 * 优化事项：
		 * 	1、优化instanceId数据库唯一的问题
		 * 	2、优化threadPool
		 */
		String instanceName = "org.quartz.scheduler.instanceName";
		// isBlank means an explicitly empty value is treated like a missing one and also receives
		// the default.
		if (StringUtil.isBlank(prop.getProperty(instanceName))) {
			prop.put(instanceName, appName + "-instance");
		}
		String instanceId = "org.quartz.scheduler.instanceId";
		if (StringUtil.isBlank(prop.getProperty(instanceId))) {
			// AUTO makes Quartz generate a distinct id on each node, so several nodes can share
			// one set of tables without colliding.
			prop.put(instanceId, "AUTO");
		}
		//threadPool
		String threadPoolClass = "org.quartz.threadPool.class";
		if (StringUtil.isBlank(prop.getProperty(threadPoolClass))) {
			prop.put(threadPoolClass, "org.quartz.simpl.SimpleThreadPool");
		}
		String threadCount = "org.quartz.threadPool.threadCount";
		if (StringUtil.isBlank(prop.getProperty(threadCount))) {
			// At most 20 jobs run at the same time on one node unless configured otherwise.
			prop.put(threadCount, "20");
		}
		String threadPriority = "org.quartz.threadPool.threadPriority";
		if (StringUtil.isBlank(prop.getProperty(threadPriority))) {
			prop.put(threadPriority, "5");
		}
		//jobStore
		String jobStoreClass = "org.quartz.jobStore.class";
		if (StringUtil.isBlank(prop.getProperty(jobStoreClass))) {
			prop.put(jobStoreClass, "org.quartz.impl.jdbcjobstore.JobStoreTX");
		}
		String isClustered = "org.quartz.jobStore.isClustered";
		if (StringUtil.isBlank(prop.getProperty(isClustered))) {
			// Clustering makes nodes coordinate through the shared tables, so each firing runs on
			// only one node.
			prop.put(isClustered, "true");
		}
		String clusterCheckinInterval = "org.quartz.jobStore.clusterCheckinInterval";
		if (StringUtil.isBlank(prop.getProperty(clusterCheckinInterval))) {
			// Nodes check in every 15000 ms, which is 15 seconds.
			prop.put(clusterCheckinInterval, "15000");
		}
		String maxMisfiresToHandleAtATime = "org.quartz.jobStore.maxMisfiresToHandleAtATime";
		if (StringUtil.isBlank(prop.getProperty(maxMisfiresToHandleAtATime))) {
			// At most one misfired trigger is handled per scan.
			prop.put(maxMisfiresToHandleAtATime, "1");
		}
		String misfireThreshold = "org.quartz.jobStore.misfireThreshold";
		if (StringUtil.isBlank(prop.getProperty(misfireThreshold))) {
			// A trigger more than 12000 ms (12 seconds) late counts as misfired; QuartzHandler's
			// DoNothing instruction then skips that firing.
			prop.put(misfireThreshold, "12000");
		}
		String tablePrefix = "org.quartz.jobStore.tablePrefix";
		if (StringUtil.isBlank(prop.getProperty(tablePrefix))) {
			// Must match the prefix of the actual table names, since it is substituted into every
			// query.
			prop.put(tablePrefix, "QRTZ_");
		}
		String selectWithLockSQL = "org.quartz.jobStore.selectWithLockSQL";
		if (StringUtil.isBlank(prop.getProperty(selectWithLockSQL))) {
			// {0} is replaced by the table prefix, e.g. QRTZ_ gives QRTZ_LOCKS, {1} by the scheduler
			// name.
			prop.put(selectWithLockSQL, "SELECT * FROM {0}LOCKS WHERE SCHED_NAME = {1} AND LOCK_NAME = ? FOR UPDATE");
		}
		
		// Set only after all defaults are filled in, so the factory receives the complete set.
		factory.setQuartzProperties(prop);
		factory.setSchedulerName(appName + "-scheduler");
		// A zero delay becomes 10 seconds; any other value is cut to whole seconds, so 1500 ms
		// gives 1.
		if (this.properties.getStartupDelay().isZero()) {
			factory.setStartupDelay(10);
		}
		else {
			factory.setStartupDelay((int) this.properties.getStartupDelay().getSeconds());
		}
		// The application context is exposed in the scheduler context under this key.
		factory.setApplicationContextSchedulerContextKey("applicationContextKey");
		// Jobs registered through this factory replace stored jobs with the same key instead of
		// failing.
		factory.setOverwriteExistingJobs(true);
		factory.setAutoStartup(true);
		// Customizers such as SchedulerConfig are applied last, as QuartzAutoConfiguration does.
		customizers.orderedStream().forEach((customizer) -> customizer.customize(factory));
		return factory;
	}
}
