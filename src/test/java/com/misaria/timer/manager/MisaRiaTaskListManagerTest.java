/*
 * Exercises MisaRiaTaskListManager end to end on real cron fires, one each second, with no mocked
 * scheduler. Log output is captured by adding a handler to the JVM-wide com.misaria logger before
 * each test and removing it afterwards. Tests start managers through the start helper, which keeps
 * the manager in a field so that stopManager stops it even when an assertion fails. Counters are
 * shared with tasks that run on pool threads, so they are atomics, and waitUntil polls them for up
 * to 10 s.
 */
package com.misaria.timer.manager;

import com.misaria.timer.lock.MisaRiaJobNodeLock;
import com.misaria.timer.manager.exception.MisaRiaTaskListManagerException;
import com.misaria.timer.task.MisaRiaTask;
import com.misaria.timer.task.MisaRiaTaskListFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the timer as a caller does, on every-second crons; Quartz's default scheduler is one per JVM,
 * so each test stops the manager it started.
 */
class MisaRiaTaskListManagerTest {
    /**
     * This is a Quartz cron with a seconds field, firing at every second.
     */
    private static final String EVERY_SECOND = "* * * * * ?";

    private final Logger misaRiaJavaLogger = Logger.getLogger("com.misaria");
    /**
     * The list is synchronized because the handler adds to it from other threads. Streaming over
     * it still needs an explicit lock on the list, which each read takes.
     */
    private final List<LogRecord> logRecords = Collections.synchronizedList(new ArrayList<LogRecord>());
    private final Handler logRecordHandler = new Handler() {
        @Override
        public void publish(LogRecord logRecord) {
            logRecords.add(logRecord);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    /**
     * This counts produceTaskList calls of the factories built by factory(), so it counts the
     * fires that actually reached a factory.
     */
    private final AtomicInteger produced = new AtomicInteger();
    private MisaRiaTaskListManager misaRiaTaskListManager;

    /**
     * Unlike Runnable, this may throw any Throwable, so task bodies can sleep, await or throw
     * without wrapping.
     */
    interface TaskBody {
        void run() throws Throwable;
    }

    @BeforeEach
    void captureLog() {
        // FINE lets records written through MisaRiaLogger.debug reach the handler.
        misaRiaJavaLogger.setLevel(Level.FINE);
        misaRiaJavaLogger.addHandler(logRecordHandler);
    }

    @AfterEach
    void stopManager() throws Exception {
        // The logger is JVM-wide, so without removal every test's handler would stay attached and
        // keep collecting records.
        misaRiaJavaLogger.removeHandler(logRecordHandler);
        // This is null when a test never set the field; badNumberInKeyOrNullMapThrows leaves its
        // last manager here, so that manager is stopped a second time.
        if (misaRiaTaskListManager != null) {
            misaRiaTaskListManager.stop();
        }
    }

    @Test
    void everyFireRunsAllTasksOfTheFactoryInParallel() throws Exception {
        AtomicInteger running = new AtomicInteger(), maxRunning = new AtomicInteger(), runs = new AtomicInteger();
        TaskBody tracked = tracked(running, maxRunning, runs);
        // There are three tasks of 300 ms each, so a peak of exactly 3 shows they ran side by
        // side. The peak cannot pass 3 because the next fire, a second later, finds them done.
        start(Map.of(EVERY_SECOND, List.of(factory(tracked, tracked, tracked))), null);

        // Six runs means at least two fires of three tasks each, hence at least two productions.
        waitUntil(() -> runs.get() >= 6);
        assertTrue(produced.get() >= 2);
        assertEquals(3, maxRunning.get());
    }

    @Test
    void keyPoolSizeOverridesTheChangedDefault() throws Exception {
        AtomicInteger runningA = new AtomicInteger(), maxRunningA = new AtomicInteger(), runsA = new AtomicInteger();
        AtomicInteger runningB = new AtomicInteger(), maxRunningB = new AtomicInteger(), runsB = new AtomicInteger();
        TaskBody trackedA = tracked(runningA, maxRunningA, runsA), trackedB = tracked(runningB, maxRunningB, runsB);
        misaRiaTaskListManager = new MisaRiaTaskListManager();
        // The default is changed to 1 before start. The plain key takes that default, so its two
        // tasks never overlap, while the key ending in :2 gets two threads and both of its tasks
        // run at once.
        misaRiaTaskListManager.setDefaultThreadPoolSize(1);
        start(Map.of(EVERY_SECOND, List.of(factory(trackedA, trackedA)), EVERY_SECOND + ":2", List.of(factory(trackedB, trackedB))), null);

        waitUntil(() -> runsA.get() >= 2 && runsB.get() >= 2);
        assertEquals(1, maxRunningA.get());
        assertEquals(2, maxRunningB.get());
    }

    @Test
    void badNumberInKeyOrNullMapThrows() throws Exception {
        List<Map<String, List<MisaRiaTaskListFactory>>> badMaps = new ArrayList<>();
        // The parts after the cron must be whole numbers, here x as pool size and y as timeout. A
        // null map below must fail the same way.
        badMaps.add(Map.of(EVERY_SECOND + ":x", List.of(factory())));
        badMaps.add(Map.of(EVERY_SECOND + ":4:y", List.of(factory())));
        badMaps.add(null);
        for (Map<String, List<MisaRiaTaskListFactory>> badMap : badMaps) {
            misaRiaTaskListManager = new MisaRiaTaskListManager();
            misaRiaTaskListManager.setIsActive(true);
            misaRiaTaskListManager.setCronToTaskListCollectionMap(badMap);
            assertThrows(MisaRiaTaskListManagerException.class, misaRiaTaskListManager::start);
            // Each manager is stopped before the next one replaces it in the field, where
            // stopManager would reach only the last.
            misaRiaTaskListManager.stop();
        }
    }

    @Test
    void failingAndTimedOutTasksAreLoggedAndDoNotStopTheOthers() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // With a 200 ms timeout the 1500 ms sleep times out, and the first task throws. The third
        // task counts runs, so two runs prove that fires go on despite the other two tasks.
        start(Map.of(EVERY_SECOND + ":4:200", List.of(factory(
                () -> {
                    throw new IllegalArgumentException("task failure");
                },
                () -> Thread.sleep(1500),
                runs::incrementAndGet))), null);

        waitUntil(() -> runs.get() >= 2);
        synchronized (logRecords) {
            // A task failure is logged wrapped in an IllegalStateException under a Job_ID:
            // message, so changing that prefix or the wrapping breaks this check.
            assertTrue(logRecords.stream().anyMatch(logRecord -> logRecord.getMessage().startsWith("Job_ID:")
                    && logRecord.getThrown() instanceof IllegalStateException
                    && logRecord.getThrown().getCause() instanceof IllegalArgumentException));
            // A timeout is logged as the TimeoutException itself, not wrapped as a failure is.
            assertTrue(logRecords.stream().anyMatch(logRecord -> logRecord.getMessage().startsWith("Job_ID:")
                    && logRecord.getThrown() instanceof TimeoutException));
        }
    }

    @Test
    void factoryStillRunningIsSkipped() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The single task blocks on the latch, so the factory's first run never ends and every
        // later fire finds it still busy.
        start(Map.of(EVERY_SECOND, List.of(factory(release::await))), null);

        waitUntil(() -> hasLogRecordContaining("is still executing from previous job:Job_ID:"));
        // Only the first fire reached produceTaskList; the skipped fires never call it.
        assertEquals(1, produced.get());
        // Releasing the latch lets the blocked pool thread finish before stopManager runs.
        release.countDown();
    }

    @Test
    void refusedNodeLockRunsNothingAndGrantedOneIsReleased() throws Exception {
        AtomicBoolean grant = new AtomicBoolean(false);
        AtomicInteger acquires = new AtomicInteger(), releases = new AtomicInteger();
        // Grant starts false, so the lock is refused and nothing is produced or released, which
        // shows that release follows only a granted acquire.
        start(Map.of(EVERY_SECOND, List.of(factory())), countingLock(grant, acquires, releases));

        waitUntil(() -> acquires.get() >= 2);
        assertEquals(0, produced.get());
        assertEquals(0, releases.get());
        // Once the lock is granted, a later fire produces and then releases.
        grant.set(true);
        waitUntil(() -> releases.get() >= 1);
        assertTrue(produced.get() >= 1);
    }

    @Test
    void factoryThatThrowsReleasesTheLockAndRunsAgain() throws Exception {
        AtomicInteger releases = new AtomicInteger();
        // The factory itself throws. The test passes only if the lock is still released and the
        // next fire calls the factory again.
        start(Map.of(EVERY_SECOND, List.of(new MisaRiaTaskListFactory<String>("test") {
            @Override
            public List<MisaRiaTask> produceTaskList() {
                produced.incrementAndGet();
                throw new IllegalStateException("factory failure");
            }
        })), countingLock(new AtomicBoolean(true), new AtomicInteger(), releases));

        waitUntil(() -> produced.get() >= 2 && releases.get() >= 1);
    }

    @Test
    void inactiveManagerOnlyWarns() throws Exception {
        // This manager is left out of the field, so stopManager does not stop it.
        MisaRiaTaskListManager inactiveManager = new MisaRiaTaskListManager();
        inactiveManager.setCronToTaskListCollectionMap(Map.of(EVERY_SECOND, List.of(factory())));
        inactiveManager.start();

        // 1.5 s spans at least one fire time of the cron, so zero productions shows that no fire
        // ran.
        Thread.sleep(1500);
        assertEquals(0, produced.get());
        assertTrue(hasLogRecordContaining("not active"));
    }

    @Test
    void noFireFollowsStop() throws Exception {
        start(Map.of(EVERY_SECOND, List.of(factory())), null);
        waitUntil(() -> produced.get() >= 1);

        misaRiaTaskListManager.stop();
        // The count is read right after stop and must stay the same across the 1.5 s that follows,
        // which spans at least one more fire time.
        int producedAtStop = produced.get();
        Thread.sleep(1500);
        assertEquals(producedAtStop, produced.get());
    }

    private void start(Map<String, List<MisaRiaTaskListFactory>> cronToTaskListCollectionMap, MisaRiaJobNodeLock misaRiaJobNodeLock) throws Exception {
        // A manager created beforehand is reused, as keyPoolSizeOverridesTheChangedDefault does to
        // set its default pool size first.
        if (misaRiaTaskListManager == null) {
            misaRiaTaskListManager = new MisaRiaTaskListManager();
        }
        // Null leaves the manager's node-lock setting untouched.
        if (misaRiaJobNodeLock != null) {
            misaRiaTaskListManager.setMisaRiaJobNodeLockImpl(misaRiaJobNodeLock);
        }
        misaRiaTaskListManager.setIsActive(true);
        misaRiaTaskListManager.setCronToTaskListCollectionMap(cronToTaskListCollectionMap);
        misaRiaTaskListManager.start();
    }

    private MisaRiaTaskListFactory<String> factory(TaskBody... taskBodies) {
        return new MisaRiaTaskListFactory<String>("test") {
            @Override
            public List<MisaRiaTask> produceTaskList() {
                // The count rises before the list is built, once per call.
                produced.incrementAndGet();
                List<MisaRiaTask> taskList = new ArrayList<MisaRiaTask>();
                for (TaskBody taskBody : taskBodies) {
                    // Each body becomes a task of its own, so the tasks of one fire run as
                    // separate units on the pool.
                    taskList.add(new MisaRiaTask<String>("test") {
                        @Override
                        public void task() throws Throwable {
                            taskBody.run();
                        }
                    });
                }
                return taskList;
            }
        };
    }

    /**
     * A node lock that grants while grant is set and counts its acquires and releases.
     */
    private static MisaRiaJobNodeLock countingLock(AtomicBoolean grant, AtomicInteger acquires, AtomicInteger releases) {
        return new MisaRiaJobNodeLock() {
            @Override
            public Boolean acquireLock() {
                acquires.incrementAndGet();
                return grant.get();
            }

            @Override
            public Boolean releaseLock() {
                releases.incrementAndGet();
                return true;
            }
        };
    }

    /**
     * A task that takes 300 ms and keeps the most tasks of its kind that ran at once.
     */
    private static TaskBody tracked(AtomicInteger running, AtomicInteger maxRunning, AtomicInteger runs) {
        return () -> {
            // incrementAndGet and accumulateAndGet are each atomic, so the peak stays exact even
            // when tasks start together.
            maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
            Thread.sleep(300);
            running.decrementAndGet();
            runs.incrementAndGet();
        };
    }

    private boolean hasLogRecordContaining(String text) {
        synchronized (logRecords) {
            return logRecords.stream().anyMatch(logRecord -> logRecord.getMessage().contains(text));
        }
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polling every 50 ms up to a 10 s deadline keeps the test short when the condition holds
        // early, and fails it with a message when it never does.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not met within 10 s");
            Thread.sleep(50);
        }
    }
}
