/*
 * One measurement, started and then stopped after a 60 ms sleep, must log exactly one record to
 * the measurement logger. That record carries the key and an elapsed time of at least 60. A
 * handler attached only for the call collects the records.
 */
package com.ixravio.careaware.utils.measurement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class CareAwareMeasurementTest {
    static {
        // read when CareAwareMeasurement loads
        System.setProperty("ibus.measurement.rtms.disable", "false");
    }

    @Test
    void timerRecordsElapsedTimeUnderItsKey() throws Exception {
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger("com.ixravio.system.instrument.measurement");
        // The handler is removed in the finally block, so later tests don't collect into this
        // list.
        logger.addHandler(handler);
        try {
            assertTrue(CareAwareMeasurement.isEnabled());
            CareAwareMeasurement m = CareAwareMeasurement.startMeasurement("getPatient");
            Thread.sleep(60);
            m.stop();
        } finally {
            logger.removeHandler(handler);
        }
        // A single record means that starting the measurement logs nothing to this logger and
        // stopping it logs once.
        assertEquals(1, records.size());
        Object[] params = records.get(0).getParameters();
        assertEquals("com.ixravio.careaware.measurement", params[0]);
        assertTrue(params[1].toString().contains("CareAwareMeasureKey=getPatient"));
        // The third parameter is a Long, and the 60 ms sleep sets its lower bound.
        assertTrue((Long) params[2] >= 60, "elapsed " + params[2]);
    }
}
