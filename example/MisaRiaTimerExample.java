/*
 * Builds one anonymous task-list factory and registers it with a task-list manager under a single
 * cron key. Each call of produceTaskList makes three fresh tasks, keyed 1 to 3, that print their
 * key and thread. The manager is switched on, started, left to fire for seven seconds and then
 * stopped.
 */
import com.misaria.timer.manager.MisaRiaTaskListManager;
import com.misaria.timer.task.MisaRiaTask;
import com.misaria.timer.task.MisaRiaTaskListFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A caller of the MisaRia timer: one factory of three tasks, run every two seconds on 4 threads with
 * a 5 s timeout, for seven seconds.
 */
public class MisaRiaTimerExample {
    public static void main(String[] args) throws Exception {
        MisaRiaTaskListFactory<String> misaRiaTaskListFactory = new MisaRiaTaskListFactory<String>("example") {
            @Override
            public List<MisaRiaTask> produceTaskList() {
                List<MisaRiaTask> taskList = new ArrayList<MisaRiaTask>();
                // Each call of produceTaskList builds new task objects, so each fire gets its own
                // three tasks rather than reused ones.
                for (int taskKey = 1; taskKey <= 3; taskKey++) {
                    taskList.add(new MisaRiaTask<Integer>(taskKey) {
                        @Override
                        public void task() {
                            System.out.println("task " + key + " ran on " + Thread.currentThread().getName());
                        }
                    });
                }
                return taskList;
            }
        };

        MisaRiaTaskListManager misaRiaTaskListManager = new MisaRiaTaskListManager();
        // This must be set before start, since the test shows that an inactive manager only logs a
        // warning and runs nothing.
        misaRiaTaskListManager.setIsActive(true);
        misaRiaTaskListManager.setCronToTaskListCollectionMap(Map.<String, Collection<MisaRiaTaskListFactory>>of("*/2 * * * * ?:4:5000", List.of(misaRiaTaskListFactory)));
        misaRiaTaskListManager.start();
        // The cron fires at each even second, so seven seconds allow three or four fires before
        // stop ends scheduling.
        Thread.sleep(7000);
        misaRiaTaskListManager.stop();
    }
}
