/*
 * Thin wrapper over a log4j2 Logger that exposes debug and error, each with or without a
 * Throwable.
 */
package br.com.mivovia.log;

import org.apache.logging.log4j.Logger;

/**
 * Logger of one class, backed by log4j2.
 */
public class LogProvider {

    private final Logger logger;

    /**
     * Package-private, so code outside the package gets instances from Logging.getLogProvider.
     */
    LogProvider(Logger logger) {
        this.logger = logger;
    }

    public void debug(Object message) {
        logger.debug(message);
    }

    public void debug(String message, Throwable throwable) {
        logger.debug(message, throwable);
    }

    public void error(Object message) {
        logger.error(message);
    }

    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }
}
