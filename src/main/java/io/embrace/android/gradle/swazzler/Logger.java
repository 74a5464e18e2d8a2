/*
 * Each method passes its message, and a throwable where one is given, to the same-level method of
 * the wrapped Gradle logger, so Gradle's log level settings decide what is shown.
 */
package io.embrace.android.gradle.swazzler;

import org.gradle.api.logging.Logging;

/**
 * Logs through Gradle's logging, under the name of the class that logs.
 */
public final class Logger {
    private final org.gradle.api.logging.Logger logger;

    private Logger(Class<?> clazz) {
        this.logger = Logging.getLogger(clazz);
    }

    /**
     * The only way to get an instance, since the constructor is private.
     */
    public static Logger newLogger(Class<?> clazz) {
        return new Logger(clazz);
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String message, Throwable throwable) {
        logger.info(message, throwable);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void warn(String message, Throwable throwable) {
        logger.warn(message, throwable);
    }

    public void error(String message) {
        logger.error(message);
    }
}
