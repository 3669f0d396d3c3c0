/*
 * Adapts the SIP stack's logging calls to one java.util.logging logger named after this class.
 * Every log method funnels into log(), which drops the record when logging is switched off or the
 * logger would not accept its level. The on/off flag and the count of forwarded records are kept
 * per instance and shared by all methods.
 */
package com.cyridor.phone;

import gov.nist.core.StackLogger;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The stack logger named in gov.nist.javax.sip.STACK_LOGGER. The stack makes it with the no-arg
 * constructor and passes each log call on to java.util.logging: fatal and error go to SEVERE,
 * warn to WARNING, info to INFO, debug to FINE and trace to FINER.
 */
public class SipStackLogger implements StackLogger {

    static final Logger logger = Logger.getLogger(SipStackLogger.class.getName());

    /**
     * Toggled by disableLogging() and enableLogging(); while false, nothing is forwarded and
     * isLoggingEnabled(int) answers false for every level.
     */
    boolean enabled = true;
    /**
     * Counts only records actually handed to the logger, not every call, so filtered or disabled
     * calls leave it unchanged.
     */
    int lineCount = 0;

    public SipStackLogger() {
    }

    /**
     * The tests run from the most severe band down and stop at the first match; anything above
     * TRACE_DEBUG ends up as FINER.
     */
    static Level toLevel(int traceLevel) {
        if (traceLevel <= TRACE_ERROR) {
            return Level.SEVERE;
        } else if (traceLevel <= TRACE_WARN) {
            return Level.WARNING;
        } else if (traceLevel <= TRACE_INFO) {
            return Level.INFO;
        } else if (traceLevel <= TRACE_DEBUG) {
            return Level.FINE;
        }
        return Level.FINER;
    }

    void log(Level level, String message, Throwable thrown) {
        if (enabled && logger.isLoggable(level)) {
            lineCount++;
            logger.log(level, message, thrown);
        }
    }

    @Override
    public void logStackTrace() {
        logStackTrace(TRACE_DEBUG);
    }

    @Override
    public void logStackTrace(int traceLevel) {
        // A fresh Throwable captures the current call stack, so the logged trace shows where the
        // stack asked for it.
        log(toLevel(traceLevel), "stack trace", new Throwable());
    }

    @Override
    public int getLineCount() {
        return lineCount;
    }

    @Override
    public void logException(Throwable ex) {
        log(Level.SEVERE, ex.getMessage(), ex);
    }

    @Override
    public void logDebug(String message) {
        log(Level.FINE, message, null);
    }

    @Override
    public void logTrace(String message) {
        log(Level.FINER, message, null);
    }

    @Override
    public void logFatalError(String message) {
        log(Level.SEVERE, message, null);
    }

    @Override
    public void logError(String message) {
        log(Level.SEVERE, message, null);
    }

    @Override
    public boolean isLoggingEnabled() {
        return enabled;
    }

    @Override
    public boolean isLoggingEnabled(int logLevel) {
        // Lets the stack skip building a message that log() would drop anyway.
        return enabled && logger.isLoggable(toLevel(logLevel));
    }

    @Override
    public void logError(String message, Exception ex) {
        log(Level.SEVERE, message, ex);
    }

    @Override
    public void logWarning(String message) {
        log(Level.WARNING, message, null);
    }

    @Override
    public void logInfo(String message) {
        log(Level.INFO, message, null);
    }

    @Override
    public void disableLogging() {
        enabled = false;
    }

    @Override
    public void enableLogging() {
        enabled = true;
    }

    @Override
    public void setBuildTimeStamp(String buildTimeStamp) {
        // CONFIG is below INFO, so the timestamp appears only when the logger is set that low.
        log(Level.CONFIG, "Build timestamp: " + buildTimeStamp, null);
    }

    /**
     * Levels come from java.util.logging configuration, so the stack properties are not read.
     */
    @Override
    public void setStackProperties(Properties stackProperties) {
    }

    @Override
    public String getLoggerName() {
        return logger.getName();
    }
}
