/*
 * Lists paired devices in BluetoothDeviceActivity from Robolectric's bonded set and checks two
 * cases. In the first, picking a device stores its name and address and opens the classic link
 * toward it. In the second, a device with no name still gets a row, with its address as the
 * detail.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import app.bluetooth2.VarioLinkFixture;
import app.ui.actions.ListItem;

/** Pick a paired device; the classic link then opens to it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceActivityTest {

    @Test
    public void aPairedDeviceIsPickedAndTheLinkOpensToIt() throws Exception {
        VarioLinkFixture f = new VarioLinkFixture();
        // A HashSet keeps no order, so the row order comes from the activity's own sorting.
        Set<BluetoothDevice> paired = new HashSet<>();
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        shadowOf(other).setName("Headset");
        BluetoothDevice bluefly = ShadowBluetoothDevice.newInstance(VarioLinkFixture.MAC);
        shadowOf(bluefly).setName("Bluefly 1234");
        paired.add(other);
        paired.add(bluefly);
        shadowOf(f.adapter).setBondedDevices(paired);
        f.startService();
        f.serveBindings();

        BluetoothDeviceActivity a = Robolectric.buildActivity(BluetoothDeviceActivity.class).setup().get();
        VarioLinkFixture.idle();
        // Bluefly devices are listed first
        assertEquals(2, a.deviceListView.getCount());
        shadowOf(a.deviceListView).performItemClick(0);
        VarioLinkFixture.idle();

        // Stored as the device name and address joined by a newline, the same format the BLE pick
        // uses.
        assertEquals("Bluefly 1234\n" + VarioLinkFixture.MAC, f.prefs.getBlueDeviceName());
        // awaitConnected waits on the fixture's link before the mode and the connect thread's
        // address are read.
        f.awaitConnected();
        assertEquals(3, f.service.varioController.mode);
        assertEquals(VarioLinkFixture.MAC, f.service.varioController.btInterface.connectThread.deviceAddress);
        f.stopService();
    }

    @Test
    public void aPairedDeviceWithoutANameIsListed() throws Exception {
        VarioLinkFixture f = new VarioLinkFixture();
        Set<BluetoothDevice> paired = new HashSet<>();
        // setName is never called, so this device has no name.
        paired.add(ShadowBluetoothDevice.newInstance("00:11:22:33:44:02"));
        shadowOf(f.adapter).setBondedDevices(paired);
        f.startService();
        f.serveBindings();

        BluetoothDeviceActivity a = Robolectric.buildActivity(BluetoothDeviceActivity.class).setup().get();
        VarioLinkFixture.idle();
        assertEquals(1, a.deviceListView.getCount());
        assertEquals("00:11:22:33:44:02", ((ListItem) a.deviceListView.getItemAtPosition(0)).detail);
        // The info text keeps its paired-devices heading even when the only device has no name.
        assertEquals("Paired Bluetooth Devices", a.infoText.getText().toString());
        f.stopService();
    }
}
