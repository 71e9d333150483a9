/*
 * Boots a small application with two H2 databases. One is primary; the other, a bean named quartz,
 * gets Quartz's H2 table script. The application also imports the module's two configuration
 * classes. The single test creates a cron schedule through QuartzHandler, then counts
 * QRTZ_JOB_DETAILS rows with that job name in each database. Only the quartz database should hold
 * the row, showing that the job store writes there and not to the primary one.
 */
package com.nortavio.quartz;

import static org.assertj.core.api.Assertions.assertThat;

import com.nortavio.quartz.config.QuartzConfig;
import com.nortavio.quartz.config.ScheduleConfig;
import com.nortavio.quartz.lang.Quartz;
import com.nortavio.quartz.support.QuartzHandler;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

/**
 * A DataSource bean named "quartz" beside the primary one holds the scheduler's tables; both
 * configuration classes imported, as a scan of com.nortavio.quartz.config gives them.
 */
@SpringBootTest(classes = QuartzDataSourceTest.Application.class, properties = "spring.application.name=quartz-ds-test")
class QuartzDataSourceTest {

	@SpringBootConfiguration
	@EnableAutoConfiguration
	@Import({ QuartzConfig.class, ScheduleConfig.class })
	static class Application {

		// @Primary lets the unqualified DataSource field below resolve to this bean even though
		// there are two candidates.
		@Bean
		@Primary
		DataSource dataSource() {
			// Unique names keep the two embedded databases apart; without them both builders would
			// open the same default-named database, and each count would see the other's rows.
			return new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).generateUniqueName(true).build();
		}

		@Bean
		DataSource quartz() {
			// Only this database is given the scheduler tables by script here.
			return new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).generateUniqueName(true)
					.addScript("org/quartz/impl/jdbcjobstore/tables_h2.sql").build();
		}
	}

	@Autowired
	private QuartzHandler handler;

	@Autowired
	private DataSource primary;

	@Autowired
	@Qualifier("quartz")
	private DataSource quartz;

	@Test
	void jobStoreWritesToQuartzDataSource() {
		Quartz job = new Quartz();
		job.setName("stored");
		job.setGroup("test");
		// This cron does not fire during the run, so the job is stored but never executed.
		job.setCronExpression("0 0 0 1 1 ? 2099");
		handler.createCronSchedule(job);

		String count = "SELECT COUNT(*) FROM QRTZ_JOB_DETAILS WHERE JOB_NAME = 'stored'";
		// A count of 1 shows the job detail was written through the quartz DataSource.
		assertThat(new JdbcTemplate(quartz).queryForObject(count, Integer.class)).isEqualTo(1);
		// the primary one gets the tables from spring.datasource.schema, but no rows
		assertThat(new JdbcTemplate(primary).queryForObject(count, Integer.class)).isEqualTo(0);
	}

}
