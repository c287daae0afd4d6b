package app.bluetooth2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.rennevik.totalvario.MainService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.math.NmeaDateTime;
import app.settings2.SettingsStore;

/**
 * Test helper: starts MainService as the app does and plays an external vario on Robolectric's
 * shadow Bluetooth socket (lines the device sends in, lines the app writes out).
 */
public final class VarioLinkFixture {
    public static final String MAC = "00:11:22:33:AA:BB";

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final SettingsStore prefs = SettingsStore.open(app, "");
    public MainService service;
    public org.robolectric.android.controller.ServiceController<MainService> controller;
    public Writer device;
    public BufferedReader sent;

    public VarioLinkFixture() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        prefs.setFirstStartDone(true);
        prefs.setEnableExternal(true);
        // mode 1 = secure RFCOMM socket
        prefs.setBluetoothMode(1);
    }

    public MainService startService() {
        // the service binds these two; Robolectric hands a null binder unless one is given
        serve(com.rennevik.totalvario.tracking.TrackingService.class,
                Robolectric.buildService(com.rennevik.totalvario.tracking.TrackingService.class).create().get());
        serve(com.rennevik.totalvario.external.TransmitService.class,
                Robolectric.buildService(com.rennevik.totalvario.external.TransmitService.class).create().get());
        controller = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        service = controller.get();
        idle();
        return service;
    }

    void serve(Class<?> type, android.app.Service instance) {
        android.content.Intent intent = new android.content.Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new android.content.ComponentName(app, type), instance.onBind(intent));
    }

    /** Lets the app's screens bind to the running service (Robolectric does not bind by itself). */
    public void serveBindings() {
        android.content.Intent intent = new android.content.Intent(app, MainService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, MainService.class), service.onBind(intent));
    }

    /** Waits until the classic link reports "connected" (mode 3) and opens the socket's far end. */
    public void awaitConnected() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (service.varioController.mode != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        idle();
        BluetoothSocket socket = adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(ConnectThread.SERIAL_UUID);
        device = new OutputStreamWriter(shadowOf(socket).getInputStreamFeeder());
        sent = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink()));
    }

    public void deviceSends(String line) throws Exception {
        device.write(line + "\r\n");
        device.flush();
    }

    /** An NMEA-style sentence with its checksum. */
    public static String sentence(String body) {
        return String.format("%s*%02X", body, (int) NmeaDateTime.checksum(body));
    }

    /** Every line the app wrote to the device so far. */
    public final java.util.List<String> sentLines = new java.util.ArrayList<>();

    /** Reads what the app writes until a line equal to expected comes; false after 10 s. */
    public boolean appSent(String expected) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (sent.ready()) {
                String line = sent.readLine();
                sentLines.add(line);
                if (line.equals(expected)) {
                    return true;
                }
            } else {
                Thread.sleep(20);
            }
        }
        return false;
    }

    public void stopService() {
        controller.destroy();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls until the condition holds, running the main looper meanwhile. */
    public static boolean await(java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
