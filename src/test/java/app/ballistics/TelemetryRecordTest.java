/*
 * Checks that TelemetryRecord.serialize writes one pipe-separated value per key in fieldKeys, and
 * that load matches values to keys by name. One test round-trips a filled row; the other loads a
 * few columns in shuffled order and checks that omitted columns are reset to unset values.
 */
package app.ballistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The FDR row the flight computer records and replays: every value comes back under its own column. */
public class TelemetryRecordTest {

    /**
     * Gives many columns distinct values so a round trip can be compared exactly; humidity is
     * never set.
     */
    static TelemetryRecord row() {
        TelemetryRecord r = new TelemetryRecord();
        r.timeMs = 1700000000123L;
        r.qnh = 1019.5f;
        r.pressure = 950.25f;
        r.climbRate = 1.75f;
        r.pressureSource = 2;
        r.sensorType = 1;
        r.latitude = 46.125;
        r.longitude = 8.25;
        r.gpsAltitude = 1234.5f;
        r.groundSpeed = 11f;
        r.course = 270f;
        r.gpsTimeMs = 1700000000000L;
        r.satellites = 7;
        r.satelliteInfo = "0523";
        r.locValid = true;
        r.valid = true;
        r.wpKey = "Home";
        r.wpLatiDeg = 46.5;
        r.wpLongDeg = 8.75;
        r.windEast = 3f;
        r.windNorth = -4f;
        r.windLatitude = 46.2;
        r.windLongitude = 8.3;
        r.windSource = 3;
        return r;
    }

    @Test
    public void aSerializedRowLoadsBackUnderTheHeaderNames() {
        // The header and a row, split by the same pattern, must have equal counts so that load can
        // pair each key with its value by position.
        String[] keys = TelemetryRecord.pipePattern.split(TelemetryRecord.fieldKeys);
        String[] values = TelemetryRecord.pipePattern.split(row().serialize());
        assertEquals(keys.length, values.length);
        TelemetryRecord back = new TelemetryRecord();
        back.load(keys, values);
        assertEquals(row().serialize(), back.serialize());
        assertEquals(950.25f, back.pressure, 0f);
        assertEquals(46.125, back.latitude, 0);
        assertEquals(8.25, back.longitude, 0);
        assertEquals(46.2, back.windLatitude, 0);
        assertEquals(8.3, back.windLongitude, 0);
        assertEquals("0523", back.satelliteInfo);
        assertTrue(back.locValid && back.valid);
        assertTrue(Float.isNaN(back.humidity));
    }

    @Test
    public void columnsMayComeInAnyOrderAndMissingOnesReadAsUnset() {
        // Starts from a full row, so the checks below show that load resets columns whose keys are
        // absent rather than keeping their old values, and skips the key "unknown" without
        // failing.
        TelemetryRecord back = row();
        back.load(new String[] {"gLatiDeg", "unknown", "pressHpa"}, new String[] {"47.5", "x", "900.5"});
        assertEquals(47.5, back.latitude, 0);
        assertEquals(900.5f, back.pressure, 0f);
        assertTrue(Double.isNaN(back.longitude));
        assertTrue(Float.isNaN(back.qnh));
        assertEquals("", back.wpKey);
        assertEquals(0, back.windSource);
    }
}
