/*
 * Turns a map from cron keys to collections of task list factories into Quartz jobs, with one job
 * and one cron trigger per entry. Each key may carry a thread pool size and a task timeout after
 * its cron expression. start stores, in every job's data map, the factory collection, a new
 * executor, the parsed numbers, the cron expression and the node lock, which are the values
 * MisaRiaJobQuartzImpl reads back. Callers set isActive, the map and optionally the lock and
 * default pool size before start; setters called afterwards do not reach jobs that are already
 * scheduled. Any failure during start shuts the scheduler down before the error is rethrown.
 */
package com.misaria.timer.manager;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.util.concurrent.executor.MisaRiaConcurrentTaskExecutor;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.timer.constants.MisaRiaTimerConstants;
import com.misaria.timer.job.MisaRiaJobQuartzImpl;
import com.misaria.timer.lock.MisaRiaJobNodeLock;
import com.misaria.timer.manager.exception.MisaRiaTaskListManagerException;
import com.misaria.timer.task.MisaRiaTaskListFactory;

import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class MisaRiaTaskListManager {
    /**
     * Used for any key that has no pool size part.
     */
    private int defaultThreadPoolSize = 32;
    /**
     * 2 × 60 × 1000 = 120000 ms, used for any key that has no timeout part.
     */
    private int defaultTaskTimeout = 2 * 60 * 1000; //milliseconds
    /**
     * Key format is "cron[:poolSize[:timeout]]"; each value is the collection of factories that
     * one job fire walks.
     */
    private Map<String, ? extends Collection<MisaRiaTaskListFactory>> cronToTaskListCollectionMap;
    /**
     * The same lock instance is handed to every job that start schedules.
     */
    private MisaRiaJobNodeLock misaRiaJobNodeLock;
    private Scheduler scheduler;
    private Boolean isActive = Boolean.FALSE;
    private MisaRiaLogger misaRiaLogger;

    public MisaRiaTaskListManager() {
        this.misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
        // The default lock always succeeds, so every node runs every job unless
        // setMisaRiaJobNodeLockImpl supplies another one.
        this.misaRiaJobNodeLock = new MisaRiaJobNodeLock() {
            @Override
            public Boolean acquireLock() {
                return true;
            }

            @Override
            public Boolean releaseLock() {
                return true;
            }
        };
    }

    /**
     * Does nothing unless setIsActive(true) was called first. The scheduler is started before the
     * configuration is checked, and is shut down again if the configuration is bad.
     */
    public void start() throws MisaRiaTaskListManagerException {
        if (!this.isActive) {
            this.misaRiaLogger.warn("task list manager is not active, set isActive flag to true");

            return;
        }

        try {
            // The scheduler is started before the configuration is read, which is why every later
            // failure goes through the stop() in the catch at the end.
            scheduler = new StdSchedulerFactory().getScheduler();
            scheduler.start();
        } catch (SchedulerException e) {
            throw new MisaRiaTaskListManagerException("an unexpected error occurred during creating quartz scheduler caused by:", e);
        }

        try {
            if (cronToTaskListCollectionMap == null) {
                throw new MisaRiaTaskListManagerException("configuration CronToTaskListCollectionMap is null, can not schedule any tasks");
            }

            // Gives each entry a distinct job and trigger identity, for example "misaria_job:0"
            // and "misaria_trigger:0".
            int index = 0;
            for (Map.Entry<String, ? extends Collection<MisaRiaTaskListFactory>> entry : cronToTaskListCollectionMap.entrySet()) {
                final String key = entry.getKey();
                StringTokenizer stringTokenizer;
                int threadPoolSizeForJob = defaultThreadPoolSize;
                int taskTimeout = defaultTaskTimeout;
                String cronExpression = "";

                // For example "0 0/5 * * * ?:8:30000" gives cron "0 0/5 * * * ?", pool size 8 and
                // timeout 30000. StringTokenizer drops empty fields, so "expr::5000" sets the pool
                // size to 5000 rather than the timeout.
                if (key.contains(":")) {
                    stringTokenizer = new StringTokenizer(key, ":");
                    cronExpression = (String) stringTokenizer.nextElement();

                    if (stringTokenizer.hasMoreElements()) {
                        String threadPoolSizeForJobAsString = (String) stringTokenizer.nextElement();
                        try {
                            // This trial parse turns a bad number into a
                            // MisaRiaTaskListManagerException instead of a bare
                            // NumberFormatException.
                            Integer.valueOf(threadPoolSizeForJobAsString);
                        } catch (NumberFormatException e) {
                            throw new MisaRiaTaskListManagerException("an error occurred during start MisaRiaTaskListManager value next to ':' is not a proper number for thread pool size value");
                        }
                        threadPoolSizeForJob = Integer.parseInt(threadPoolSizeForJobAsString);
                    }

                    if (stringTokenizer.hasMoreElements()) {
                        String taskTimeoutAsString = (String) stringTokenizer.nextElement();
                        try {
                            Integer.valueOf(taskTimeoutAsString);
                        } catch (NumberFormatException e) {
                            throw new MisaRiaTaskListManagerException("an error occurred during start MisaRiaTaskListManager value next to ':' is not a proper number for task timeout size value");
                        }
                        taskTimeout = Integer.parseInt(taskTimeoutAsString);
                    }


                } else {
                    // A key without ':' is used whole as the cron expression, and both defaults
                    // apply.
                    cronExpression = key;
                }

                final Collection<MisaRiaTaskListFactory> misaRiaTaskListFactoryCollection = entry.getValue();
                final JobDetail job = JobBuilder.newJob(MisaRiaJobQuartzImpl.class).withIdentity("misaria_job:" + index, "misaria_job_group").build();
                final Map dataMap = job.getJobDataMap();
                dataMap.put(MisaRiaTimerConstants.TASK_LIST_COLLECTION, misaRiaTaskListFactoryCollection);
                // Each entry gets its own executor, so jobs do not share threads with each other.
                dataMap.put(MisaRiaTimerConstants.THREAD_POOL, new MisaRiaConcurrentTaskExecutor(threadPoolSizeForJob));
                dataMap.put(MisaRiaTimerConstants.THREAD_POOL_SIZE, threadPoolSizeForJob);
                dataMap.put(MisaRiaTimerConstants.TASK_TIMEOUT, taskTimeout);
                dataMap.put(MisaRiaTimerConstants.CRON_EXPRESSION, cronExpression);
                // Only the lock set before start is stored; calling setMisaRiaJobNodeLockImpl
                // later has no effect on scheduled jobs.
                dataMap.put(MisaRiaTimerConstants.NODE_LOCK_IMPL, this.misaRiaJobNodeLock);

                // An invalid cron expression makes cronSchedule throw a RuntimeException, which
                // the catch below handles.
                final Trigger trigger = TriggerBuilder.newTrigger().withIdentity("misaria_trigger:" + index, "misaria_trigger_group").withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build();

                try {
                    scheduler.scheduleJob(job, trigger);
                    misaRiaLogger.info("scheduled cron expression:'" + cronExpression + "' "
                            + "with thread pool size for task collection:" + threadPoolSizeForJob
                            + " with task timeout:" + taskTimeout +
                            "(milliseconds) and task list factory collection:" + misaRiaTaskListFactoryCollection);
                    index++;
                } catch (SchedulerException e) {
                    throw new MisaRiaTaskListManagerException("an unexpected error occurred during scheduling job caused by:", e);
                }
            }
        } catch (MisaRiaTaskListManagerException | RuntimeException e) {
            // Shutting the scheduler down also discards the entries that were already scheduled,
            // so a start that fails leaves no job running.
            stop();
            throw e;
        }
    }

    /**
     * Shuts the scheduler down; does nothing to it if start never created one (for example when
     * the manager is inactive).
     */
    public void stop() throws MisaRiaTaskListManagerException {
        try {
            if (scheduler != null) {
                // Quartz's no-argument shutdown does not wait for jobs that are currently
                // executing.
                scheduler.shutdown();
            }
            this.misaRiaLogger.info("stop task list manager");
        } catch (SchedulerException e) {
            throw new MisaRiaTaskListManagerException("an unexpected error occurred during stopping quartz scheduler caused by:", e);
        }
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public void setCronToTaskListCollectionMap(Map<String, ? extends Collection<MisaRiaTaskListFactory>> cronToTaskListCollectionMap) {
        this.cronToTaskListCollectionMap = cronToTaskListCollectionMap;
    }

    /**
     * Only affects keys with no pool size part, and only if it is called before start.
     */
    public void setDefaultThreadPoolSize(int defaultThreadPoolSize) {
        this.defaultThreadPoolSize = defaultThreadPoolSize;
    }

    public void setMisaRiaJobNodeLockImpl(MisaRiaJobNodeLock misaRiaJobNodeLock) {
        this.misaRiaJobNodeLock = misaRiaJobNodeLock;
    }
}
