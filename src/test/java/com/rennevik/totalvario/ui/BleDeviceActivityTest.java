package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import app.bluetooth2.VarioLinkFixture;
import app.ui.actions.ListItem;

/** Job 17: scan for LE devices, pick one; the BLE link then starts toward it. */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceActivityTest {

    @Test
    public void aScannedDeviceIsPickedAndTheLinkOpensToIt() throws Exception {
        VarioLinkFixture f = new VarioLinkFixture();
        f.prefs.setBluetoothMode(0);
        shadowOf((LocationManager) f.app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        f.startService();
        f.serveBindings();

        BleDeviceActivity a = Robolectric.buildActivity(BleDeviceActivity.class).setup().get();
        VarioLinkFixture.idle();
        assertTrue(a.scanning);
        BluetoothAdapter.LeScanCallback scan = shadowOf(f.adapter).getSingleLeScanCallback();
        // an advertisement with its complete local name (type 9), and a device with no scan record
        byte[] record = {8, 9, 'B', 'l', 'u', 'e', 'f', 'l', 'y', 0};
        scan.onLeScan(ShadowBluetoothDevice.newInstance(VarioLinkFixture.MAC), -60, record);
        scan.onLeScan(ShadowBluetoothDevice.newInstance("00:11:22:33:44:02"), -60, null);
        VarioLinkFixture.idle();
        assertEquals(2, a.deviceList.getCount());
        assertEquals("Unknown device", ((ListItem) a.deviceList.getItemAtPosition(1)).title);

        shadowOf(a.deviceList).performItemClick(0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VarioLinkFixture.idle();

        assertEquals("Bluefly\n" + VarioLinkFixture.MAC, f.prefs.getLastBleDeviceName());
        assertTrue(f.service.varioController.externalLink.active);
        assertEquals(VarioLinkFixture.MAC, f.service.varioController.externalLink.deviceAddress);
        f.stopService();
    }
}
