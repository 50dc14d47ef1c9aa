// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api;

import java.util.logging.Level;
import java.util.logging.Logger;

/** A logger of the host, handing on to java.util.logging. */
public final class TruffleLogger {
    private final Logger logger;

    private TruffleLogger(Logger logger) {
        this.logger = logger;
    }

    public static TruffleLogger getLogger(String id) {
        // Any id is accepted here; Truffle rejects an id naming no language or instrument.
        return new TruffleLogger(Logger.getLogger(id));
    }

    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }

    public void log(Level level, String message) {
        logger.log(level, message);
    }
}
