/*
 * An abstract unit of work, tagged with a key of any type. Subclasses supply the work in task(),
 * which may throw any Throwable, so whatever runs it must catch Throwable and not just Exception.
 */
package com.misaria.timer.task;

/**
 * A single unit of work to be executed.
 *
 * @param <T> Type identifying a MisaRia Task
 */
public abstract class MisaRiaTask<T> {
    /**
     * Key identifying the task.
     */
    protected T key;

    /**
     * The task method to be executed.
     *
     * @throws Throwable Exception if any occurs during execution.
     */
    public abstract void task() throws Throwable;

    /**
     * Constructor for MisaRia Task.
     *
     * @param key Key to MisaRia Task.
     */
    public MisaRiaTask(T key) {
        // The key is stored as given; a null key is accepted and prints as null.
        this.key = key;
    }

    /**
     * Stringification of task.
     *
     * @return String provisional representation of task.
     */
    @Override
    public String toString() {
        // The output has the form MisaRiaTask{key=...} and uses the key's own toString, so a key of
        // 7 gives MisaRiaTask{key=7}.
        StringBuilder b = new StringBuilder();
        b.append("MisaRiaTask")
                .append('{')
                .append("key=")
                .append(key)
                .append('}');
        return b.toString();
    }
}
