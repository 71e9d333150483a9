/*
 * Boots the module the way an application gets it and tests QuartzHandler and ScheduleManager
 * against H2. Jobs report back by adding to the static RUNS queue, and tests poll it with a
 * timeout because Quartz runs jobs on its own threads. Records are created with the NEVER cron, so
 * a job runs only when a test triggers it. All tests share one context and one scheduler, so each
 * test uses its own job name. clearRemovesAllJobs is ordered last because it deletes everything.
 */
package com.nortavio.quartz;

import static org.assertj.core.api.Assertions.assertThat;

import com.nortavio.quartz.annotation.SchedulerJob;
import com.nortavio.quartz.lang.Quartz;
import com.nortavio.quartz.support.QuartzHandler;
import com.nortavio.quartz.support.QuartzJob;
import com.nortavio.quartz.support.ScheduleManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger.TriggerState;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

/**
 * The module as an application gets it: its auto-configuration on H2, no scan of com.nortavio.
 */
@SpringBootTest(classes = QuartzModuleTest.Application.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@ExtendWith(OutputCaptureExtension.class)
class QuartzModuleTest {

	/**
	 * This cron does not fire during a test run, so created triggers stay idle unless run by hand.
	 */
	private static final String NEVER = "0 0 0 1 1 ? 2099";

	/**
	 * The queue is static because jobs run on scheduler threads with no reference to the test
	 * instance. A blocking queue lets poll wait for a result. poll takes the oldest entry, so
	 * anything left over from an earlier trigger would be read first.
	 */
	static final BlockingQueue<Object> RUNS = new LinkedBlockingQueue<>();

	/**
	 * Only these two job classes are imported by hand; everything else comes from the module's
	 * auto-configuration.
	 */
	@SpringBootConfiguration
	@EnableAutoConfiguration
	@Import({ TestQuartzJob.class, MarkedJob.class })
	static class Application {
	}

	/**
	 * The quartz(...) records below put the bean name testQuartzJob in their job field.
	 */
	@Component("testQuartzJob")
	static class TestQuartzJob extends QuartzJob {
		@Override
		public void execute() {
			RUNS.add("bean");
		}
	}

	@Component
	@SchedulerJob(group = "marked", cron = NEVER)
	public static class MarkedJob implements Job {
		@Override
		public void execute(JobExecutionContext context) {
			try {
				// The exception is queued as well as the context, so a failure shows up as a wrong
				// value rather than a poll timeout.
				RUNS.add(context.getScheduler().getContext().get(ScheduleManager.SPRING_APPLICATION_CONTEXT));
			}
			catch (SchedulerException e) {
				RUNS.add(e);
			}
		}
	}

	@Autowired
	private QuartzHandler handler;

	@Autowired
	private ScheduleManager manager;

	@Autowired
	private Scheduler scheduler;

	@Autowired
	private ApplicationContext context;

	/**
	 * The type is passed as a raw string here, not through QuartzType.
	 */
	private static Quartz quartz(String name, String job, String type) {
		Quartz quartz = new Quartz();
		quartz.setName(name);
		quartz.setGroup("test");
		quartz.setCronExpression(NEVER);
		quartz.setJob(job);
		quartz.setType(type);
		quartz.setDescription(name + " job");
		return quartz;
	}

	private Quartz listed(String name) {
		// Matches on name only, ignoring group, and returns null when no listed job matches, which
		// the delete test relies on.
		return handler.all().stream().filter((q) -> q.getName().equals(name)).findFirst().orElse(null);
	}

	@Test
	void beanJobRunsAndIsListed() throws Exception {
		handler.createCronSchedule(quartz("bean", "testQuartzJob", "1"));
		// Under the NEVER cron the bean would not run in time, so the value polled below can only
		// come from this run call.
		handler.run(quartz("bean", "testQuartzJob", "1"));
		assertThat(RUNS.poll(10, TimeUnit.SECONDS)).isEqualTo("bean");

		// The listing must return the JobData fields read back from storage, plus the group and a
		// NORMAL state.
		Quartz listed = listed("bean");
		assertThat(listed.getGroup()).isEqualTo("test");
		assertThat(listed.getJob()).isEqualTo("testQuartzJob");
		assertThat(listed.getCronExpression()).isEqualTo(NEVER);
		assertThat(listed.getType()).isEqualTo("1");
		assertThat(listed.getDescription()).isEqualTo("bean job");
		assertThat(listed.getState()).isEqualTo(TriggerState.NORMAL);
	}

	@Test
	void httpJobSendsGet() throws Exception {
		// Port 0 lets the operating system pick a free port, which is read back below to build the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hook", (exchange) -> {
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			RUNS.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		});
		server.start();
		try {
			Quartz quartz = quartz("http", "http://127.0.0.1:" + server.getAddress().getPort() + "/hook", "2");
			handler.createCronSchedule(quartz);
			handler.run(quartz);
			// The server records the method and path, so this assertion shows an HTTP-type job
			// sends a GET to the URL stored as its job.
			assertThat(RUNS.poll(10, TimeUnit.SECONDS)).isEqualTo("GET /hook");
		}
		finally {
			// stop(0) closes the server at once, even if the assertion failed.
			server.stop(0);
		}
	}

	@Test
	void handlerUpdatesPausesResumesAndDeletes() {
		Quartz quartz = quartz("managed", "testQuartzJob", "1");
		handler.createCronSchedule(quartz);
		// The same record with a new cron is passed to update, and both the listed JobData and the
		// live trigger must then show the new cron.
		quartz.setCronExpression("0 0 12 * * ?");
		handler.updateCronSchedule(quartz);
		assertThat(listed("managed").getCronExpression()).isEqualTo("0 0 12 * * ?");
		assertThat(handler.cronTrigger("managed", "test").getCronExpression()).isEqualTo("0 0 12 * * ?");

		handler.pause("managed", "test");
		assertThat(listed("managed").getState()).isEqualTo(TriggerState.PAUSED);
		handler.resume("managed", "test");
		assertThat(listed("managed").getState()).isEqualTo(TriggerState.NORMAL);
		handler.delete("managed", "test");
		// After delete the name no longer appears in the listing, so listed returns null.
		assertThat(listed("managed")).isNull();
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void clearRemovesAllJobs() {
		handler.createCronSchedule(quartz("cleared", "testQuartzJob", "1"));
		handler.clear();
		assertThat(handler.all()).isEmpty();
	}

	@Test
	void scheduleManagerManagesJobClass() throws Exception {
		// convert turns a class name back into its Class.
		assertThat(manager.convert(MarkedJob.class.getName())).isEqualTo(MarkedJob.class);
		manager.addJob(MarkedJob.class, "manual", NEVER);
		assertThat(manager.checkExists(MarkedJob.class, "manual")).isTrue();
		manager.modifyJob(MarkedJob.class, "manual", "0 0 6 * * ?");
		// As this key expects, ScheduleManager names the trigger after the job class, with the
		// given string as its group.
		TriggerKey key = TriggerKey.triggerKey(MarkedJob.class.getName(), "manual");
		assertThat(((CronTrigger) scheduler.getTrigger(key)).getCronExpression()).isEqualTo("0 0 6 * * ?");

		manager.pauseJob(MarkedJob.class, "manual");
		assertThat(scheduler.getTriggerState(key)).isEqualTo(TriggerState.PAUSED);
		manager.resumeJob(MarkedJob.class, "manual");
		assertThat(scheduler.getTriggerState(key)).isEqualTo(TriggerState.NORMAL);
		manager.removeJob(MarkedJob.class, "manual");
		assertThat(manager.checkExists(MarkedJob.class, "manual")).isFalse();
	}

	@Test
	void schedulerJobIsRegisteredAtStartupAndFindsContext() throws Exception {
		TriggerKey key = TriggerKey.triggerKey(MarkedJob.class.getName(), "marked");
		// The trigger exists before any test code runs, so it was registered at startup with the
		// annotation's group and cron.
		assertThat(((CronTrigger) scheduler.getTrigger(key)).getCronExpression()).isEqualTo(NEVER);

		scheduler.triggerJob(JobKey.jobKey(MarkedJob.class.getName(), "marked"));
		// isSameAs requires the very ApplicationContext injected into this test, not merely some
		// context.
		assertThat(RUNS.poll(10, TimeUnit.SECONDS)).isSameAs(context);
	}

	@Test
	void schedulerIsNamedAndConfiguredFromProperties() throws Exception {
		// The scheduler name must come through from the module's configuration.
		assertThat(scheduler.getSchedulerName()).isEqualTo("quartz-test-scheduler");
		// spring.quartz.properties sets 3 in place of the default 20
		assertThat(scheduler.getMetaData().getThreadPoolSize()).isEqualTo(3);
	}

	@Test
	void jobStoreWaitsForTriggerLockHeldByAnotherNode(@Autowired DataSource dataSource) throws Exception {
		// A separate thread commits after 500 ms, because this thread is blocked inside
		// createCronSchedule until the lock is released.
		ScheduledExecutorService release = Executors.newSingleThreadScheduledExecutor();
		try (Connection other = dataSource.getConnection()) {
			// With autocommit off, the row lock taken by SELECT ... FOR UPDATE is held until the
			// commit.
			other.setAutoCommit(false);
			PreparedStatement lock = other.prepareStatement(
					"SELECT * FROM QRTZ_LOCKS WHERE SCHED_NAME = ? AND LOCK_NAME = 'TRIGGER_ACCESS' FOR UPDATE");
			lock.setString(1, scheduler.getSchedulerName());
			// next() being true means the lock row exists and this connection now holds it.
			assertThat(lock.executeQuery().next()).isTrue();
			long start = System.nanoTime();
			release.schedule(() -> {
				other.commit();
				return null;
			}, 500, TimeUnit.MILLISECONDS);
			handler.createCronSchedule(quartz("locked", "testQuartzJob", "1"));
			// At least 500 ms passing shows the create waited for the row lock rather than going
			// ahead without it.
			assertThat(System.nanoTime() - start).isGreaterThanOrEqualTo(TimeUnit.MILLISECONDS.toNanos(500));
			// Once the lock is released the create completes and the job is listed.
			assertThat(listed("locked")).isNotNull();
		}
		finally {
			release.shutdown();
		}
	}

	@Test
	void unknownTypeIsLoggedAndBadJobDataStillListed(CapturedOutput output) throws Exception {
		// The expected log text below marks type 9 as unsupported.
		Quartz quartz = quartz("unknown", "testQuartzJob", "9");
		handler.createCronSchedule(quartz);
		handler.run(quartz);
		// The failure happens on a scheduler thread, so captured output is polled for up to 10
		// seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!output.getOut().contains("不支持类型：9") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertThat(output.getOut()).contains("不支持类型：9").contains("任务[unknown.test]执行失败");

		// Stores a trigger whose payload is not JSON. Listing must still return it, with state
		// NORMAL and a null job, rather than fail.
		handler.createCronSchedule("broken", "test", NEVER, "not json");
		Quartz listed = listed("broken");
		assertThat(listed.getState()).isEqualTo(TriggerState.NORMAL);
		assertThat(listed.getJob()).isNull();
	}

}
