package com.cyridor.phone.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the latest MAX_LINES log records in memory, one formatted line each, so a client can ask
 * for them with send_log.
 */
public class LogBufferHandler extends Handler {

    static final int MAX_LINES = 1000;
    static final ArrayDeque<String> sLines = new ArrayDeque<String>();
    static LogBufferHandler sHandler;

    /**
     * Installs one handler on the root logger; later calls do nothing.
     */
    public static synchronized void initLogging() {
        if (sHandler == null) {
            sHandler = new LogBufferHandler();
            Logger.getLogger("").addHandler(sHandler);
        }
    }

    /**
     * Puts the buffered lines, oldest first, into data under "log" as an array of strings.
     */
    public static void dump(JSONObject data) {
        synchronized (sLines) {
            data.put("log", new JSONArray(sLines));
        }
    }

    LogBufferHandler() {
        setFormatter(new Formatter() {
            /**
             * For example "2024-03-05 14:07:09.123 INFO com.cyridor.phone.X: message", followed by
             * the stack trace of any exception.
             */
            @Override
            public String format(LogRecord record) {
                String line = String.format("%1$tF %1$tT.%1$tL %2$s %3$s: %4$s", record.getMillis(),
                        record.getLevel(), record.getLoggerName(), formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line += "\n" + trace;
                }
                return line;
            }
        });
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String line = getFormatter().format(record);
        synchronized (sLines) {
            if (sLines.size() == MAX_LINES) {
                sLines.removeFirst();
            }
            sLines.addLast(line);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
