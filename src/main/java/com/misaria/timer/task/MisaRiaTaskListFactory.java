/*
 * A base for objects that hand out a list of tasks on demand, keyed by a value of any type.
 * Besides the abstract produceTaskList, it holds two pieces of mutable state that outside code
 * sets and reads through plain accessors: a running flag, which starts false, and the ID of the
 * job currently executing. Nothing here links the two fields, so callers must keep them
 * consistent, for example by setting the job ID while the flag is true.
 */
package com.misaria.timer.task;

import java.util.List;

/**
 * Abstract implementation which an API programmer uses to return a
 * MisaRia task-list.
 *
 * @param <T> Type identifying a MisaRia Task List.
 */
public abstract class MisaRiaTaskListFactory<T> {
    /**
     * Key identifying the task list.
     */
    protected T key;

    /**
     * The current execution status of a Factory.
     */
    protected boolean isRunning = false;

    /**
     * The actual ID of the Job currently being executed.
     */
    protected String currentExecutingJobId;

    /**
     * An implementation that must return a list of task(s) that must be run.
     *
     * @return A list of task {@link MisaRiaTask}.
     */
    public abstract List<MisaRiaTask> produceTaskList();

    /**
     * Constructor to initialise the Factory instance.
     *
     * @param key Key identifying the Task List.
     */
    public MisaRiaTaskListFactory(T key) {
        // No setter exists, so the key is fixed after construction unless a subclass reassigns the
        // protected field.
        this.key = key;
    }

    /**
     * Getter method for retrieving the current job Id.
     *
     * @return The current job Id.
     */
    public String getCurrentExecutingJobId() {
        return currentExecutingJobId;
    }


    /**
     * Setter method to set the current job Id.
     *
     * @param currentExecutingJobId The current job Id.
     */
    public void setCurrentExecutingJobId(String currentExecutingJobId) {
        // Null is accepted, and the field stays null until this is first called.
        this.currentExecutingJobId = currentExecutingJobId;
    }

    /**
     * Getter method for retrieving the unique MisaRia Task List Key.
     *
     * @return The MisaRia Task List Key.
     */
    public T getKey() {
        return key;
    }

    /**
     * Getter method to retrieve the running state of the factory.
     *
     * @return true: if the factory is marked as running, or false: if it is not running.
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Setter method to set the running state of the factory.
     *
     * @param isRunning Set the running state.
     */
    public void setIsRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    /**
     * Stringification of the factory.
     *
     * @return String provisional representation of the factory.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Only the key is printed and the running flag and job ID are left out, so two factories
        // with equal keys print the same text.
        b.append("MisaRiaTaskListFactory")
                .append('{')
                .append("key=")
                .append(key)
                .append('}');
        return b.toString();
    }
}
