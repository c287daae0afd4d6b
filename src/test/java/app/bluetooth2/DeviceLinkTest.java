package app.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ballistics.FlightController;
import com.rennevik.totalvario.MainService;

/** An external vario on a classic Bluetooth socket, as MainService wires DeviceLink. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

    @Test
    public void sentencesReachTheFlightSampleAndSettingsGoBackOnTheSocket() throws Exception {
        VarioLinkFixture f = new VarioLinkFixture();
        f.prefs.setBlueDeviceName("Bluefly\n" + VarioLinkFixture.MAC);
        MainService service = f.startService();
        f.awaitConnected();
        FlightController fc = service.flightDataHub;

        // pressure 1013.25 hPa, vario 0, battery 85 %
        f.deviceSends(VarioLinkFixture.sentence("$BFV,101325,0,,85"));
        assertTrue(VarioLinkFixture.await(() -> Math.abs(fc.lastTelemetrySample.pressure - 1013.25f) < 0.01f
                && fc.lastTelemetrySample.externalBatteryPercent == 85f));

        // a wrong checksum and an unreadable number are dropped; the last reading stays
        service.varioController.setTrace(true);
        f.deviceSends("$BFV,99000,0,,40*00");
        f.deviceSends("$BFV,99x00,0,,40");
        assertTrue(VarioLinkFixture.await(() -> service.varioController.logBuffer.toString().contains("Bad message")));
        assertTrue(service.varioController.logBuffer.toString().contains("Checksum 00"));
        assertEquals(1013.25f, service.blueflyParser.sensorState.pressure, 0.01f);
        assertEquals(85f, service.blueflyParser.sensorState.batteryLevel, 0f);

        // a Bluefly setting goes out as "$KEY value*"
        service.sendSetting("BFK", 120, false);
        assertTrue(f.appSent("$BFK 120*"));
        f.stopService();
    }

    @Test
    public void aSentenceWithEmptyTrailingFieldsAndABufferedBurstStillUpdateTheReading() throws Exception {
        VarioLinkFixture f = new VarioLinkFixture();
        f.prefs.setBlueDeviceName("Bluefly\n" + VarioLinkFixture.MAC);
        MainService service = f.startService();
        f.awaitConnected();
        FlightController fc = service.flightDataHub;

        // no pitot and no battery field: pressure 1000.00 hPa and vario still apply
        f.deviceSends(VarioLinkFixture.sentence("$BFV,100000,50,,"));
        assertTrue(VarioLinkFixture.await(() -> Math.abs(fc.lastTelemetrySample.pressure - 1000f) < 0.01f));

        // a burst of 60 lines within the same millisecond (buffered by the link); later readings still apply
        for (int i = 0; i < 60; i++) {
            f.deviceSends(VarioLinkFixture.sentence("$BFV,100000,0,,85"));
        }
        f.deviceSends(VarioLinkFixture.sentence("$BFV,99000,0,,85"));
        assertTrue(VarioLinkFixture.await(() -> Math.abs(fc.lastTelemetrySample.pressure - 990f) < 0.01f));
        f.stopService();
    }

    @Test
    public void aStoredDeviceWithoutItsNameLineOpensNoLink() throws Exception {
        VarioLinkFixture f = new VarioLinkFixture();
        // stored values are "name\nMAC"; the MAC alone is rejected
        f.prefs.setBlueDeviceName(VarioLinkFixture.MAC);
        MainService service = f.startService();
        assertTrue(service.varioController.logBuffer.toString().contains("No valid MAC configured"));
        assertEquals(null, service.varioController.btInterface.connectThread);
        f.stopService();
    }
}
