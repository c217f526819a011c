package com.misaria.interfaces.logger;

/**
 * The logger that the MisaRia timer writes to; MisaRiaSystemContainer hands out the working one.
 */
public interface MisaRiaLogger {
    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message, Throwable throwable);
}
