/*
 * Holds one eagerly built instance that adapts the MisaRiaLogger interface onto the
 * java.util.logging logger of that name, with debug at FINE, info at INFO, warn at WARNING and
 * error at SEVERE carrying its throwable.
 */
package com.misaria.common.container.system;

import com.misaria.interfaces.logger.MisaRiaLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One shared container of system-wide services. Its logger writes through java.util.logging, under
 * the logger name "com.misaria".
 */
public class MisaRiaSystemContainer {
    /**
     * This is created when the class is initialised, so getInstance needs no locking and returns
     * this one object.
     */
    private static final MisaRiaSystemContainer misaRiaSystemContainer = new MisaRiaSystemContainer();

    private final MisaRiaLogger misaRiaLogger;

    private MisaRiaSystemContainer() {
        // Looking the logger up by name gives the same JVM-wide logger that the tests attach a
        // handler to, so they capture these records.
        final Logger logger = Logger.getLogger("com.misaria");
        this.misaRiaLogger = new MisaRiaLogger() {
            @Override
            public void debug(String message) {
                // FINE is below the usual INFO level, so debug messages appear only once this
                // logger's level is lowered, as the test does.
                logger.fine(message);
            }

            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void warn(String message) {
                logger.warning(message);
            }

            @Override
            public void error(String message, Throwable throwable) {
                logger.log(Level.SEVERE, message, throwable);
            }
        };
    }

    public static MisaRiaSystemContainer getInstance() {
        return misaRiaSystemContainer;
    }

    public MisaRiaLogger getMisaRiaLogger() {
        return misaRiaLogger;
    }
}
