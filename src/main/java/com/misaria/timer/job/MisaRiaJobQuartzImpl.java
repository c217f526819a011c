/*
 * Runs on each Quartz fire of a job that MisaRiaTaskListManager scheduled, and reads its whole
 * configuration from the job's data map. It takes the node lock and skips the fire if the lock is
 * refused. Otherwise it walks the factory collection in order; each factory not already marked
 * running is flagged, asked for a fresh task list, and its tasks are all submitted to the job's
 * executor before their results are collected in submission order. The running flag is cleared
 * after each factory and the lock is released in a finally block, so neither stays held after a
 * failure.
 */
package com.misaria.timer.job;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.util.concurrent.executor.MisaRiaConcurrentTaskExecutor;
import com.misaria.impl.util.concurrent.task.impl.MisaRiaBlockingMapTaskCallable;
import com.misaria.impl.util.security.MisaRiaSecurityUtil;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.timer.constants.MisaRiaTimerConstants;
import com.misaria.timer.lock.MisaRiaJobNodeLock;
import com.misaria.timer.task.MisaRiaTask;
import com.misaria.timer.task.MisaRiaTaskListFactory;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class MisaRiaJobQuartzImpl implements Job {
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // A random hex id prefixes every log line of this fire, so lines from overlapping fires of
        // the same job can be told apart.
        final String jobId = "Job_ID:" + MisaRiaSecurityUtil.getSecureRandomHexString() + " ";

        final MisaRiaLogger misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();

        // Values here were put in by MisaRiaTaskListManager.start. The casts below must match the
        // types stored there.
        final Map dataMap = jobExecutionContext.getJobDetail().getJobDataMap();
        // The lock is checked before anything else is read, because without it the job cannot
        // decide whether this node may run at all.
        MisaRiaJobNodeLock misaRiaJobNodeLock = (MisaRiaJobNodeLock) dataMap.get(MisaRiaTimerConstants.NODE_LOCK_IMPL);
        if (misaRiaJobNodeLock == null) {
            throw new JobExecutionException("MisaRiaJobNodeLock implementation is null, set them properly");
        }
        Collection<MisaRiaTaskListFactory> misaRiaTaskListFactoryCollection = (Collection<MisaRiaTaskListFactory>) dataMap.get(MisaRiaTimerConstants.TASK_LIST_COLLECTION);
        String cronExpression = (String) dataMap.get(MisaRiaTimerConstants.CRON_EXPRESSION);
        // The pool size is only logged here; the executor stored under THREAD_POOL was already
        // built with this size at scheduling time.
        int threadPoolSizeForJob = (Integer) dataMap.get(MisaRiaTimerConstants.THREAD_POOL_SIZE);
        // Passed unchanged to every task callable below; the log text gives its unit as
        // milliseconds.
        Integer timeout = (Integer) dataMap.get(MisaRiaTimerConstants.TASK_TIMEOUT);

        //try acquire node lock
        if (!misaRiaJobNodeLock.acquireLock()) {
            // A refused lock skips the whole fire: no factory is touched and nothing is released,
            // since nothing was acquired.
            misaRiaLogger.debug(jobId + "can not acquire node lock for job:" + this + ", with cron expression:'" + cronExpression + "' with thread pool size for task collection:" + threadPoolSizeForJob + " with task timeout:" + timeout + "(milliseconds) and task list factory collection:" + misaRiaTaskListFactoryCollection);
            return;
        }

        misaRiaLogger.debug(jobId + "start job:" + this + ", with cron expression:'" + cronExpression + "' with thread pool size for task collection:" + threadPoolSizeForJob + " with task timeout:" + timeout + "(milliseconds) and task list factory collection:" + misaRiaTaskListFactoryCollection);

        // Everything after a successful acquireLock sits in this try, so releaseLock in the
        // finally runs once per acquired lock.
        try {
            for (MisaRiaTaskListFactory misaRiaTaskListFactory : misaRiaTaskListFactoryCollection) {
                misaRiaLogger.debug(jobId + "try to executing task list factory:" + misaRiaTaskListFactory);
                // The check and the set of the running flag happen under the factory's monitor, so
                // two fires that share a factory instance cannot both start it. A factory still
                // busy from an earlier fire is skipped for this fire, not queued.
                synchronized (misaRiaTaskListFactory) {
                    if (misaRiaTaskListFactory.isRunning()) {
                        misaRiaLogger.debug(jobId + "task list factory:" + misaRiaTaskListFactory + " is still executing from previous job:" + misaRiaTaskListFactory.getCurrentExecutingJobId() + ", can not start them now");

                        continue;
                    }
                    misaRiaTaskListFactory.setIsRunning(true);
                }

                // All factories of one job share this single executor, so their tasks compete for
                // the same pool threads.
                MisaRiaConcurrentTaskExecutor misaRiaConcurrentTaskExecutor = (MisaRiaConcurrentTaskExecutor) dataMap.get(MisaRiaTimerConstants.THREAD_POOL);
                // Recorded so that a later fire that finds this factory busy can log which job id
                // holds it.
                misaRiaTaskListFactory.setCurrentExecutingJobId(jobId);
                misaRiaLogger.debug(jobId + "now executing task list factory:" + misaRiaTaskListFactory);
                try {
                    List<MisaRiaTask> taskList = misaRiaTaskListFactory.produceTaskList();
                    List<TaskWrapper> taskWrapperList = new LinkedList<TaskWrapper>();
                    // The counter is both the position in taskWrapperList and the string key given
                    // to each callable; the result loop restarts it at 0 so that keys "0", "1", …
                    // line up again.
                    int i = 0;
                    for (MisaRiaTask misaRiaTask : taskList) {
                        misaRiaLogger.debug(jobId + "put task:" + misaRiaTask + " by index:" + i + " into MisaRiaConcurrentTaskExecutor and try execute them");
                        MisaRiaBlockingMapTaskCallable misaRiaBlockingMapTaskCallable = null;
                        try {
                            // The callable hands back the MisaRiaTask itself as its result. Any
                            // throwable from the user task is rethrown wrapped in an
                            // IllegalStateException that carries the job id.
                            misaRiaBlockingMapTaskCallable = new MisaRiaBlockingMapTaskCallable(String.valueOf(i), timeout, null, misaRiaLogger) {
                                @Override
                                public MisaRiaTask task(Object[] args) throws Throwable {
                                    try {
                                        misaRiaTask.task();
                                        return misaRiaTask;
                                    } catch (Throwable throwable) {
                                        throw new IllegalStateException(jobId + "an error occurred during execute user task:" + misaRiaTask + " caused by:", throwable);
                                    }
                                }
                            };
                        } catch (Throwable e) {
                            misaRiaLogger.error(jobId + "an error occurred during creating asynchronous task:" + misaRiaTask + " caused by:", e);
                        }
                        // Every task is submitted before any result is awaited, so a factory's
                        // tasks run in parallel up to the pool size.
                        misaRiaConcurrentTaskExecutor.execute(misaRiaBlockingMapTaskCallable);
                        // add(i, …) appends, because i always equals the list's current size at
                        // this point.
                        taskWrapperList.add(i, new TaskWrapper(misaRiaBlockingMapTaskCallable, misaRiaTask));
                        i++;
                    }

                    i = 0;
                    for (TaskWrapper taskWrapper : taskWrapperList) {
                        MisaRiaBlockingMapTaskCallable misaRiaBlockingMapTaskCallable = null;
                        MisaRiaTask misaRiaTask = null;
                        try {
                            misaRiaBlockingMapTaskCallable = taskWrapper.getMisaRiaBlockingMapTaskCallable();
                            misaRiaTask = taskWrapper.getMisaRiaTask();
                            misaRiaLogger.debug(jobId + "wait for results from task:" + misaRiaTask + " by index:" + i);
                            // The result is looked up under the same key string that was passed to
                            // this callable's constructor. A failure for one task is logged by the
                            // catch below, and the loop moves on to the next task.
                            misaRiaTask = (MisaRiaTask) misaRiaBlockingMapTaskCallable.getResultObject(String.valueOf(i));
                            misaRiaLogger.debug(jobId + "correctly executed task:" + misaRiaTask + " by index:" + i);
                        } catch (Throwable e) {
                            misaRiaLogger.error(jobId + "an error occurred during executing task:" + misaRiaTask + " by index:" + i + " caused by:", e);
                        }
                        i++;
                    }
                    taskWrapperList.clear();
                } finally {
                    // This is reset after every result has been awaited, or when the run fails, so the
                    // next fire can run this factory again.
                    misaRiaTaskListFactory.setIsRunning(false);
                }
            }
        } finally {
            // The lock is released however the run ends, so later fires are not skipped.
            misaRiaJobNodeLock.releaseLock();
        }
        // Logged only when the loop finishes normally; an exception that escapes the finally
        // blocks skips this line.
        misaRiaLogger.debug(jobId + "stop job:" + this);
    }

    /**
     * Pairs each callable with its original task, so the result loop can name the task in logs
     * even when fetching its result fails.
     */
    class TaskWrapper {
        private MisaRiaBlockingMapTaskCallable misaRiaBlockingMapTaskCallable;
        private MisaRiaTask misaRiaTask;

        public TaskWrapper(MisaRiaBlockingMapTaskCallable misaRiaBlockingMapTaskCallable, MisaRiaTask misaRiaTask) {
            this.misaRiaBlockingMapTaskCallable = misaRiaBlockingMapTaskCallable;
            this.misaRiaTask = misaRiaTask;
        }

        public MisaRiaBlockingMapTaskCallable getMisaRiaBlockingMapTaskCallable() {
            return misaRiaBlockingMapTaskCallable;
        }

        public MisaRiaTask getMisaRiaTask() {
            return misaRiaTask;
        }
    }
}
