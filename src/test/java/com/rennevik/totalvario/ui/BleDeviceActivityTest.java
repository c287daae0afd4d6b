/*
 * Runs a BLE pick end to end on VarioLinkFixture. The picker's LE scan lists the advertised
 * devices, and a confirmed pick stores the name and address and activates the service's external
 * link. The link's own scan then finds the bonded device and connects, and a GATT offering the
 * expected services is discovered. A single notification holding two lines checks that each line
 * is traced and parsed separately. The fixture's idle calls between steps let posted work run
 * before each assertion.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import app.bluetooth2.BleInterface;
import app.bluetooth2.VarioLinkFixture;
import app.ui.actions.ListItem;

/** Scan for LE devices, pick one; the BLE link then starts toward it. */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceActivityTest {

    @Test
    public void aScannedDeviceIsPickedAndTheLinkOpensToIt() throws Exception {
        VarioLinkFixture f = new VarioLinkFixture();
        // The mode is set before startService, so the service starts with it.
        f.prefs.setBluetoothMode(0);
        shadowOf((LocationManager) f.app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        f.startService();
        f.serveBindings();

        BleDeviceActivity a = Robolectric.buildActivity(BleDeviceActivity.class).setup().get();
        VarioLinkFixture.idle();
        assertTrue(a.scanning);
        // getSingleLeScanCallback expects exactly one registered callback, which is the picker's
        // own scan started during setup.
        BluetoothAdapter.LeScanCallback scan = shadowOf(f.adapter).getSingleLeScanCallback();
        // an advertisement with its complete local name (type 9), and a device with no scan record
        byte[] record = {8, 9, 'B', 'l', 'u', 'e', 'f', 'l', 'y', 0};
        scan.onLeScan(ShadowBluetoothDevice.newInstance(VarioLinkFixture.MAC), -60, record);
        scan.onLeScan(ShadowBluetoothDevice.newInstance("00:11:22:33:44:02"), -60, null);
        VarioLinkFixture.idle();
        // Both results are listed: the device without a scan record gets the fallback title and
        // sits at position 1, after the named one.
        assertEquals(2, a.deviceList.getCount());
        assertEquals("Unknown device", ((ListItem) a.deviceList.getItemAtPosition(1)).title);

        shadowOf(a.deviceList).performItemClick(0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The pick goes through a confirmation dialog, and its positive button stores the device
        // and starts the link.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VarioLinkFixture.idle();

        // The stored value is the advertised name and the address joined by a newline.
        assertEquals("Bluefly\n" + VarioLinkFixture.MAC, f.prefs.getLastBleDeviceName());
        assertTrue(f.service.varioController.externalLink.active);
        assertEquals(VarioLinkFixture.MAC, f.service.varioController.externalLink.deviceAddress);

        // the link's own LE scan sees the paired device; it connects, finds the FFE1 data
        // characteristic (and the 2A00 name) and enables notifications
        BleInterface link = f.service.varioController.externalLink;
        BluetoothDevice device = f.adapter.getRemoteDevice(VarioLinkFixture.MAC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The callbacks are walked over a copy, so a callback that stops its scan while being
        // called does not change the list being iterated.
        for (BluetoothAdapter.LeScanCallback found : new ArrayList<>(shadowOf(f.adapter).getLeScanCallbacks())) {
            found.onLeScan(device, -60, record);
        }
        // Advances the main looper clock by 2 s so that main-thread tasks delayed by up to that
        // long run before the GATT is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        BluetoothGattService gap = new BluetoothGattService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), 0);
        gap.addCharacteristic(new BluetoothGattCharacteristic(BleInterface.deviceNameUuid, BluetoothGattCharacteristic.PROPERTY_READ, 0));
        BluetoothGattService uart = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(BleInterface.dataCharUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        data.addDescriptor(new BluetoothGattDescriptor(BleInterface.clientConfigUuid, 0));
        uart.addCharacteristic(data);
        // link.gatt is read after the clock advance; the services are added to it before
        // notifyConnection, so discovery after the connection finds them.
        BluetoothGatt gatt = link.gatt;
        shadowOf(gatt).addDiscoverableService(gap);
        shadowOf(gatt).addDiscoverableService(uart);
        // Lets the link enable notifications on the data characteristic through the shadow GATT.
        shadowOf(gatt).allowCharacteristicNotification(data);
        shadowOf(gatt).notifyConnection(VarioLinkFixture.MAC);
        VarioLinkFixture.idle();
        // The controller's mode reaches 3 once the connection and discovery have run.
        assertEquals(3, f.service.varioController.mode);

        // one notification carrying two complete lines: each is forwarded and parsed on its own
        f.service.varioController.setTrace(true);
        String first = VarioLinkFixture.sentence("$BFV,101325,0,,85");
        String second = VarioLinkFixture.sentence("$BFV,100000,0,,85");
        // Both lines end in CR LF, and the buffer is expected to show them joined by LF alone.
        data.setValue((first + "\r\n" + second + "\r\n").getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        assertTrue(f.service.varioController.logBuffer.toString().contains(first + "\n" + second + "\n"));
        // The second line's 100000 reads back as 1000, showing it was parsed on its own after the
        // first line's 101325 and not merged with it.
        assertEquals(1000f, f.service.blueflyParser.sensorState.pressure, 0.01f);
        f.stopService();
    }
}
