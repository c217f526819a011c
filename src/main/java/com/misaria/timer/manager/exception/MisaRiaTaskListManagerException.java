/*
 * A checked exception that carries a message and can wrap an underlying cause. Because it extends
 * Exception, callers must declare or catch it.
 */
package com.misaria.timer.manager.exception;

/**
 * Exception raised by the MisaRia Task List Manager.
 */
public class MisaRiaTaskListManagerException extends Exception {
    /**
     * Constructor to initialise a MisaRiaTaskListManagerException instance.
     *
     * @param message The exception message.
     */
    public MisaRiaTaskListManagerException(String message) {
        super(message);
    }

    /**
     * Constructor to initialise a MisaRiaTaskListManagerException instance.
     *
     * @param message The exception message.
     * @param cause   The cause of MisaRiaTaskListManagerException.
     */
    public MisaRiaTaskListManagerException(String message, Throwable cause) {
        // Passing the cause to Exception keeps the original failure reachable through getCause and
        // shows it in printed stack traces.
        super(message, cause);
    }
}
