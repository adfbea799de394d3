/*
 * Factory of LogProvider objects, each wrapping log4j2's logger for the given class.
 */
package br.com.mivovia.log;

import org.apache.logging.log4j.LogManager;

public class Logging {

    private Logging() { }

    public static LogProvider getLogProvider(Class<?> type) {
        return new LogProvider(LogManager.getLogger(type));
    }
}
