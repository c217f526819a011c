package com.misaria.timer.constants;

/**
 * Keys into each Quartz job's data map; MisaRiaTaskListManager writes them and MisaRiaJobQuartzImpl
 * reads them back.
 */
public class MisaRiaTimerConstants {
    public static String TASK_LIST_COLLECTION = "task_list_collection";
    public static String THREAD_POOL = "thread_pool";
    public static String THREAD_POOL_SIZE = "thread_pool_size";
    public static String TASK_TIMEOUT = "task_timeout";
    public static String CRON_EXPRESSION = "cron_expression";
    public static String NODE_LOCK_IMPL = "node_lock_impl";
}
