package net.velrolor.nlstego;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Test helper: collects the warnings that the library logs (Commons Logging
 * hands them to java.util.logging when no other logger is present).
 */
public final class LogCapture extends Handler {
    private final Logger logger = Logger.getLogger(NLStego.class.getName());
    /** Messages of the warnings logged since the capture started. */
    public final List<String> warnings = new ArrayList<String>();

    /** Starts capturing. */
    public LogCapture() {
        logger.addHandler(this);
    }

    @Override
    public void publish(LogRecord record) {
        if (record.getLevel() == Level.WARNING) {
            warnings.add(record.getMessage());
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        logger.removeHandler(this);
    }
}
