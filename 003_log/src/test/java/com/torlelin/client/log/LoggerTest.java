package com.torlelin.client.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LoggerTest {

    @Test
    void consolePrintsFromItsLevelOnToTheRightStream() {
        // The real streams are kept so the finally block restores them even if a log call throws.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        // Autoflush on the capturing streams puts each printed line in the buffers at once.
        System.setOut(new PrintStream(stdout, true));
        System.setErr(new PrintStream(stderr, true));
        try {
            ILogger logger = new ConsoleLogger(Level.INFO);
            logger.log(Level.DEBUG, "hidden", null);
            logger.log(Level.INFO, "shown", null);
            logger.log(Level.WARN, "warned", null);
            logger.log(Level.FATAL, "failed", new IllegalStateException("cause"));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Assertions run after the restore, so a failure report goes to the real console.
        assertFalse(stdout.toString().contains("hidden"));
        assertTrue(stdout.toString().contains("shown"));
        // WARN must reach stderr only and must not also appear on stdout.
        assertFalse(stdout.toString().contains("warned"));
        assertTrue(stderr.toString().contains("warned"));
        // The throwable's class and message must reach stderr along with the log text.
        assertTrue(stderr.toString().contains("failed") && stderr.toString().contains("IllegalStateException: cause"));
    }

    @Test
    void javaUtilLoggingGetsTheMatchingLevels() {
        Logger julLogger = Logger.getLogger("LoggerTest");
        // Parent handlers are off so records skip the console; level ALL lets FINE records
        // through.
        julLogger.setUseParentHandlers(false);
        julLogger.setLevel(java.util.logging.Level.ALL);
        List<String> records = new ArrayList<>();
        julLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        ILogger logger = new JavaUtilLogger(julLogger);
        for (Level level : Level.values()) {
            logger.log(level, level.name(), null);
        }
        // ALL and DEBUG both become FINE; ERROR and FATAL both become SEVERE.
        assertEquals(List.of("FINE ALL", "FINE DEBUG", "INFO INFO", "WARNING WARN", "SEVERE ERROR", "SEVERE FATAL"), records);
    }
}
