/*
 * Loads a temporary tuning file into FlightSettings and checks that its keys override the matching
 * fields. It also checks that the track server list gets a leading "Off" entry and that configPath
 * is set. A file with a value that does not parse makes loadConfig load the built-in asset
 * instead, and configPath stays null.
 */
package app.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** The flight tuning file (cfg/xtv.cfg) every part of the service reads through FlightSettings. */
@RunWith(RobolectricTestRunner.class)
public class FlightSettingsTest {

    private static File write(String text) throws Exception {
        File file = File.createTempFile("xtv", ".cfg");
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    @Test
    public void configFileOverridesDefaultsAndAFaultyFileFallsBackToTheAsset() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FlightSettings settings = new FlightSettings(app);
        // Three keys are given, each on its own line as key=value; the asserts read the matching
        // fields takeoffDetectSec, tasCalibSize and trackServers.
        settings.loadConfig(write("TakeoffDetectSec=9\nTasCalibSize=150\nTrackServers=http://127.0.0.1:8080\n"));
        assertEquals(9, settings.takeoffDetectSec);
        assertEquals(150, settings.tasCalibSize);
        assertEquals("Off, http://127.0.0.1:8080", settings.trackServers);
        // configPath holds the fixed relative path, not the path of the temporary file that was
        // loaded.
        assertEquals("cfg/xtv.cfg", settings.configPath);

        // A value that does not parse: the built-in asset is loaded instead and no file is recorded.
        FlightSettings fallback = new FlightSettings(app);
        fallback.loadConfig(write("TasCalibSize=many\n"));
        assertNull(fallback.configPath);
        // 200 comes from the asset, not from the file's unparsable value, so nothing from the
        // faulty file is kept.
        assertEquals(200, fallback.tasCalibSize);
        assertTrue(fallback.trackServers.startsWith("Off, https://"));
    }
}
