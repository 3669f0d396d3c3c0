/*
 * Checks that a SIP stack created with SipStackLogger as its stack logger sends its output into
 * java.util.logging. A capturing Handler is attached to SipStackLogger.logger at FINE, the stack
 * is built through SipFactory, and the captured records are checked by level and text. The finally
 * block detaches the handler and sets the level back to null, so the logger again inherits its
 * parent's level for later tests.
 */
package com.cyridor.phone;

import static org.junit.Assert.*;

import gov.nist.javax.sip.SipStackImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.sip.SipFactory;

import org.junit.Test;

public class SipStackLoggerTest {

    @Test
    public void stackLogsReachJavaLoggingAtMatchingLevels() throws Exception {
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() { }
            public void close() { }
        };
        SipStackLogger.logger.addHandler(handler);
        SipStackLogger.logger.setLevel(Level.FINE);
        try {
            SipFactory factory = SipFactory.getInstance();
            factory.setPathName("gov.nist");
            Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME", "h3-logger-test");
            properties.setProperty("gov.nist.javax.sip.STACK_LOGGER", SipStackLogger.class.getName());
            SipStackImpl stack = (SipStackImpl) factory.createSipStack(properties);
            SipStackLogger stackLogger = (SipStackLogger) stack.getStackLogger();
            // Creating the stack already logs at FINE, before any direct call on the logger.
            assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.FINE
                    && r.getMessage().startsWith("created Sip stack")));
            assertTrue(stackLogger.isLoggingEnabled(SipStackLogger.TRACE_DEBUG));
            assertFalse(stackLogger.isLoggingEnabled(SipStackLogger.TRACE_TRACE));

            // Drops the creation records so that only the three calls below are counted.
            records.clear();
            stackLogger.logWarning("w");
            stackLogger.logError("e");
            stackLogger.logTrace("t");
            // At FINE, logTrace adds nothing, which leaves the warning and the error, in call
            // order, as WARNING and SEVERE.
            assertEquals("[WARNING, SEVERE]", records.stream().map(LogRecord::getLevel).toList().toString());
            stack.stop();
        } finally {
            SipStackLogger.logger.removeHandler(handler);
            SipStackLogger.logger.setLevel(null);
        }
    }
}
