package com.rennevik.totalvario.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.base.BaseServiceActivity;
import app.settings2.AppState;
import app.bluetooth.BleAdvertisement;
import app.bluetooth.UuidParser;
import app.bluetooth.CompanyIds;
import app.ui.actions.BleDeviceConfirmListener;
import app.ui.actions.BleDeviceNoOpListener;
import app.ui.actions.BleDeviceScanTask;
import app.ui.actions.ItemListAdapter;
import app.ui.actions.ListItem;

import com.rennevik.totalvario.MainService;

import de.deacbwing.totalvario.beta.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 *  Displays information about a configured BLE Device and provides the
 *  option of scanning for devices to connect to. This means that
 *  the screen requires some native Android services to perform its
 *  function.
 *
 *  Android Service Requirements:
 *  1. Location services need to be turned on to scan for Bluetooth
 *     LE devices.
 *  2. Bluetooth needs to be turned on to scan for Bluetooth devices.
 *
 *  A scan is started when the service is bound or when the refresh
 *  button is clicked, with the exception of clicking while scanning
 *  which stops the scanning. A scan stops by itself after a timeout.
 *
 *  The screen presents a set of configured properties to identify
 *  any configured device, buttons to start or stop scanning,
 *  and a list to show the results of the scanning action. It also
 *  provides a progress bar to illustrate the "in progress" aspect
 *  of the scanning operation.
 *
 *  The status of required native Android services is determined
 *  in the updateStatus() method which configures all of the screen
 *  elements to show the correct status.
 *
 *  If either of the services are disabled the user may switch
 *  them on via a dialog which is triggered by clicking the
 *  Info View or the Refresh icon.
 *
 *  A Bluetooth BroadcastReceiver(bluetoothReceiver) and a
 *  Location BroadcastReceiver(locationReceiver) are used to
 *  ensure that updateStatus() is called when the services
 *  change state.
 *
 *  Selecting a device from the scan list displays a confirmation dialog.
 *  Clicking the OK button in the confirmation screen will trigger
 *  activation of the associated BLE Device.
 *
 */
public final class BleDeviceActivity extends BaseServiceActivity {

    public Handler handler = null;
    public boolean scanning = false;
    public ItemListAdapter deviceAdapter = null;
    public ListView deviceList = null;
    public TextView infoView = null;
    public TextView refreshView = null;
    public TextView helpView = null;
    public TextView statusView = null;
    public TextView deviceView = null;
    public TextView disconnectView = null;
    public ProgressBar progressBar = null;

    public String deviceName = "";
    public String configText = "";

    public List<BluetoothDevice> foundDevices = null;
    public BluetoothAdapter.LeScanCallback leScanCallback;

    public final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    // Scan Click Listener
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If we are scanning then this is an operation to stop
            if (scanning)
                setScanning(false);
            // We are not scanning so this is an operation to start
            else {
                // Is location services turned on - needed by BLE?
                if (!isLocationOn()) {
                    showLocationDialog();
                }
                // Is Bluetooth turned on
                else if (!bluetoothAdapter.isEnabled()) {
                    // Present dialog to enable Bluetooth
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 88 must match the enable-Bluetooth branch in onActivityResult.
                    startActivityForResult(intent, 88);
                }
                // Scan for BLE devices
                else setScanning(true);
            }
            // Snatch success or failure and present appropriate info
            updateStatus();
        }
    };

    // Stops the scan after the timeout
    public final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            setScanning(false);
        }
    };

    /**
     * isLocationOn() checks if the location service is enabled
     *
     * @return true if service is enabled on device
     */
    public final boolean isLocationOn() {

        // Disabled or error is same result
        boolean isOn = false;
        // A missing LocationManager or any exception counts as location off.
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager == null) return false;
            // Is Location Manager itself enabled
            if (Build.VERSION.SDK_INT >= 28) {
                // On API 28 and up there is a single master location switch. Below that, location
                // counts as on if either the network or the GPS provider is enabled.
                isOn = locationManager.isLocationEnabled();
            } else {
                // Is atleast one location service enable,
                isOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (!isOn)
                    isOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception err) {
        }
        return isOn;
    }

    /**
     * setScanning(bool state) sets scanner to stopped or started state. The state
     * is used to animate the progressView.
     *
     * @param s boolean true for scanning and start of scan. false for no scanning.
     */

    public final void setScanning(boolean s) {

        // Both branches finish with updateStatus(), so every caller gets a refreshed screen.
        if (s) {
            if (!scanning) {
                // If BT adapter is busy do a break
                if (bluetoothAdapter.isDiscovering()) {
                    // A running classic discovery is cancelled before the LE scan starts, because
                    // it occupies the adapter.
                    bluetoothAdapter.cancelDiscovery();
                }
                // Start scanning now
                deviceAdapter.clear();
                foundDevices.clear();
                handler.removeCallbacks(scanTimeout);
                // The timeout is removed before it is posted, so only one is ever pending. The
                // scan ends 10 s (10000 ms) after the latest start.
                handler.postDelayed(scanTimeout, 10000L);
                bluetoothAdapter.startLeScan(leScanCallback);
                scanning = true;
            }
        } else {
            if (scanning) {
                handler.removeCallbacks(scanTimeout);
                // Stopping needs the same callback instance that startLeScan got. The scanning
                // flag keeps start and stop from running twice.
                bluetoothAdapter.stopLeScan(leScanCallback);
                scanning = false;
            }
        }
        // Snatch success or failure and present appropriate info
        updateStatus();
    }

    /**
     *
     * Display configuration of service & device info
     *
     */

    public final void updateStatus() {

        // The checks run in priority order and each returns early: Bluetooth enabled, then
        // location, then adapter busy, then adapter state, then scan progress. The gears icon
        // marks a missing service, and the refresh or done icon marks scan control.
        setTitle("Bluetooth LE");

        updateDeviceInfo();

        // Bluetooth is Disabled

        if (!bluetoothAdapter.isEnabled()) {

            // Location also
            if (!isLocationOn()) {
                // Both services are off, so both are reported in one message.
                infoView.setText("Buetooth not enabled\nLocation not enabled");
                infoView.setTextColor(getResources().getColor(R.color.text_lightorange));
                refreshView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_3gears_96),null,null,null);
                refreshView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                return;
            }

            // Show bluetooth not enabled and don't show location
            infoView.setText("Buetooth not enabled");
            infoView.setTextColor(getResources().getColor(R.color.text_lightorange));
            refreshView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_3gears_96),null,null,null);
            refreshView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }

        // Location is not enabled
        if (!isLocationOn()) {

            infoView.setText("Location not enabled");
            infoView.setTextColor(getResources().getColor(R.color.text_lightorange));
            refreshView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_3gears_96),null,null,null);
            refreshView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }

        // Bluetooth and Location are Enabled

        // The BT Adapter is busy
        if (bluetoothAdapter.isDiscovering()) {
            infoView.setText("BT adapter is busy ...");
            infoView.setTextColor(getResources().getColor(R.color.text_normalwhite));
            refreshView.setVisibility(View.INVISIBLE);
            // The spinner shows while another discovery holds the adapter, and refresh is hidden
            // so no scan can be started.
            progressBar.setVisibility(View.VISIBLE);
            return;
        }

        // If Bluetooth is not ready leave now
        switch (bluetoothAdapter.getState()) {
            // Checked even after isEnabled(), since the adapter state can differ at this point.
            case BluetoothAdapter.STATE_OFF:
                infoView.setText("Bluetooth not enabled");
                infoView.setTextColor(getResources().getColor(R.color.text_lightorange));
                refreshView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_refresh_108),null,null,null);
                refreshView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                return;
            case BluetoothAdapter.STATE_TURNING_OFF:
                infoView.setText("Turning off Bluetooth...");
                infoView.setTextColor(getResources().getColor(R.color.text_normalwhite));
                refreshView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                return;
            case BluetoothAdapter.STATE_TURNING_ON:
                infoView.setText("Turning on Buetooth ...");
                infoView.setTextColor(getResources().getColor(R.color.text_normalwhite));
                refreshView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                return;
            case BluetoothAdapter.STATE_ON:
                break;
            default:
                infoView.setText("Bluetooth State Unknown");
                infoView.setTextColor(getResources().getColor(R.color.text_normalwhite));
                refreshView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                return;
        }

        // Determine where we are in scan process
        refreshView.setVisibility(View.VISIBLE);

        // Status: Scanning
        if (scanning) {
            infoView.setText("Scanning ...");
            infoView.setTextColor(getResources().getColor(R.color.text_normalwhite));
            // While scanning, the refresh view shows the done icon, because a click then stops the
            // scan.
            refreshView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_done_108),null,null,null);
            progressBar.setVisibility(View.VISIBLE);
            return;
        }

        // Status: Scanned and found Devices
        if (deviceAdapter.getCount() > 0) {
            infoView.setText("BLE Devices Found\n(Click for a new scan)");
            infoView.setTextColor(getResources().getColor(R.color.text_normalwhite));
            refreshView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_refresh_108),null,null,null);
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }

        // Status: scanned but nothing found
        infoView.setText("No Devices\n(Click for a new scan)");
        infoView.setTextColor(getResources().getColor(R.color.text_normalwhite));
        refreshView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_refresh_108),null,null,null);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Present dialog querying user to if he wants to enable location.
     */
    public final void showLocationDialog() {

        // Location is not enabled - make user aware and give options
        AlertDialog.Builder builder = new AlertDialog.Builder(BleDeviceActivity.this,0);

        builder.setTitle("Location Service Needed")
                .setMessage("For strange reasons Android requires that you enable the location (GPS) service if you want to perform a scan for BLE devices.")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // If Bluetooth is not enabled ask user to enable it?
                        if (!bluetoothAdapter.isEnabled()) {
                            // Present dialog to enable Bluetooth
                            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // Cancelling the location dialog still offers to enable Bluetooth, so
                            // at least one service can be switched on.
                            startActivityForResult(intent, 88);
                        }
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Request code 89 must match the location-settings branch in
                        // onActivityResult.
                        startActivityForResult(i, 89);
                    }
                });
        builder.setIcon(R.drawable.ic_3gears_96);

        // Build/show the anouncement dialog
        AlertDialog dialog = builder.create();
        configureDialog(dialog);
        dialog.show();
        // The dialog buttons exist only after show(), so scaling them has to come after it.
        scaleDialogButtons(dialog);
    }

    /**
     * updateDeviceInfo() checks settings and presents BLE Device
     * status info to guide a user through the process of scanning
     * for and connecting to devices.Configure status view for
     * info about the current context
     */
    public final void updateDeviceInfo() {

        configText = getSettingsManager().getLastBleDeviceName();
        // The config is newline separated, and its last line is the device name only when there
        // are at least two lines. "A\nB" gives "B". A single line, or the empty config stored on
        // disconnect, gives no device.
        String[] items = configText.split("\n");
        if (items.length > 1)
            deviceName = items[items.length-1];
        else deviceName = "";

        // There is no assigned device
        if (deviceName.isEmpty()) {
            statusView.setText("No device configured");
            statusView.setTextColor(getResources().getColor(R.color.text_normalwhite));
            deviceView.setVisibility(View.INVISIBLE);
            deviceView.setText("");
            disconnectView.setVisibility(View.INVISIBLE);
            disconnectView.setEnabled(false);
            return;
        }

        // Show whether the configured device is active
        if (getAppState().isDeviceConnected()) {
            statusView.setText("Active:");
            statusView.setTextColor(getResources().getColor(R.color.white));
            deviceView.setText(deviceName);
            deviceView.setTextColor(getResources().getColor(R.color.text_lightgreen));
        } else {
            statusView.setText("Inactive:");
            statusView.setTextColor(getResources().getColor(R.color.white));
            deviceView.setText(deviceName);
            deviceView.setTextColor(getResources().getColor(R.color.white));
        }
        deviceView.setVisibility(View.VISIBLE);
        disconnectView.setVisibility(View.VISIBLE);
        disconnectView.setEnabled(true);
    }

    /**
     * onStateChanged(int event) - refreshes the displayed status when the device connection changes
     */
    @Override
    public void onStateChanged(final int event) {

        // Only a device connection change triggers a refresh. Every other value is ignored.
        if (event == AppState.DEVICE_CONNECTED_CHANGED) {
            updateStatus();
        }
    }

    /**
     * onActivityResult() performs an action based on the completion of another
     * activity.
     *
     * requestCode identifies the request.
     * resultCode - ignored
     *
     * For request 89 (location settings) start a scan if one isn't in
     * progress or ask to enable Bluetooth as needed.
     *
     * For request 88 (enable Bluetooth) scan if not already scanning or
     * ask to enable location as needed.
     *
     * @param requestCode. The request type
     * @param resultCode. ignored
     * @param data an Intent that will return with the result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is never read. Each branch re-checks the live adapter and location state, so
        // OK and Cancel are handled the same way. Enabling one service chains to asking for the
        // other, and a scan starts once both are on.
        if (bluetoothAdapter == null) return;

        // Allowed to turn on bluetooth?
        if ((requestCode == 88) && bluetoothAdapter.isEnabled()) {
            if (isLocationOn()) {
               // Kick of a scan if not in progress
               if (!scanning) setScanning(true);
            } else {
                // Ask the user to enable location
                showLocationDialog();
            }
        }
        // User has been through location settings page
        if ((requestCode == 89) && isLocationOn()) {
            // Get bluetooth going
            if (bluetoothAdapter.isEnabled()) {
                // Kick of a scan if not in progress
                if (!scanning) setScanning(true);
            } else {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 88);
            }
        }
        // Runs after every request code, including ones not handled here.
        updateStatus();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    // onCreate Screen
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The XML UI for this Activity
        setContentView(R.layout.activity_ble);

        // Success unless the app is the loser
        setResult(RESULT_OK);

        // Device does not support Bluetooth - fubar
        if (bluetoothAdapter == null) {
            // With no Bluetooth hardware the activity closes before the handler, callback, views
            // and receivers are set up. onDestroy and onServiceBound test bluetoothAdapter for
            // null for that reason.
            finish();
            return;
        }

        // Initialisation stuff
        handler = new Handler();

        // BLE Scan Device Listener
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                // Drops weak advertisements: -70 dBm is kept, -71 and below are ignored.
                if (rssi < -70) {
                    return;
                }

                String company_name = null;

                // Parse the advertisement data structures (length, type, data)
                BleAdvertisement adv;
                if (scanRecord == null) {
                    adv = new BleAdvertisement(null, null, null, -1, Integer.MIN_VALUE, null, null);
                } else {
                    ArrayList<ParcelUuid> uuidList = new ArrayList<>();
                    SparseArray manufacturerData = new SparseArray<>();
                    HashMap uuidData = new HashMap<>();
                    int flags = -1;
                    String localName = null;
                    int currentPos = 0;
                    int txPowerLevel = Integer.MIN_VALUE;
                    try {
                        // Walks the advertisement as a chain of AD structures, each being one
                        // length byte, one type byte, then length-1 data bytes. Each pass must
                        // leave currentPos on the next length byte.
                        while (currentPos < scanRecord.length) {
                            // Masked to 0..255 so a length byte above 127 is not read as negative.
                            int length = scanRecord[currentPos++] & 0xff;
                            // A zero length marks the zero padding after the last structure, so
                            // parsing stops there.
                            if (length == 0) {
                                break;
                            }
                            // The length counts the type byte too, so the data is one byte
                            // shorter. For example, length 3 means type plus 2 data bytes.
                            int dataLength = length - 1;
                            int fieldType = scanRecord[currentPos++] & 0xff;
                            switch (fieldType) {
                                case 1:
                                    // Flags are a single data byte, masked to 0..255. The default
                                    // of -1 means no flags structure was seen.
                                    flags = scanRecord[currentPos] & 0xff;
                                    break;
                                case 2:
                                case 3:
                                    // Types 2 and 3 hold 16-bit service UUIDs, 2 bytes each.
                                    BleAdvertisement.appendUuids(scanRecord, currentPos, dataLength, 2, uuidList);
                                    break;
                                case 4:
                                case 5:
                                    // Types 4 and 5 hold 32-bit service UUIDs, 4 bytes each.
                                    BleAdvertisement.appendUuids(scanRecord, currentPos, dataLength, 4, uuidList);
                                    break;
                                case 6:
                                case 7:
                                    // Types 6 and 7 hold full 128-bit service UUIDs, 16 bytes
                                    // each.
                                    BleAdvertisement.appendUuids(scanRecord, currentPos, dataLength, 16, uuidList);
                                    break;
                                case 8:
                                case 9:
                                    // Types 8 and 9 are the shortened and complete local name. If
                                    // both appear, the later one wins.
                                    localName = new String(BleAdvertisement.copyRange(scanRecord, currentPos, dataLength));
                                    break;
                                case 10:
                                    // Not masked, because TX power is a signed byte: 0xF4 gives
                                    // -12. Integer.MIN_VALUE means no TX power structure was
                                    // present.
                                    txPowerLevel = scanRecord[currentPos];
                                    break;
                                // dataLength - 2 leaves only the payload after the 2-byte UUID. A
                                // structure of length 5 gives 4 data bytes, which is a 2-byte UUID
                                // plus 2 payload bytes.
                                case 22:
                                    // Service data: 16 bit UUID followed by the data
                                    uuidData.put(UuidParser.parseUuid(BleAdvertisement.copyRange(scanRecord, currentPos, 2)),
                                            BleAdvertisement.copyRange(scanRecord, currentPos + 2, dataLength - 2));
                                    break;
                                // Company id is little endian, so the bytes 0x34 0x12 give key
                                // 0x1234. The payload starts after those two bytes.
                                case 255:
                                    // Manufacturer data: little endian company id followed by the data
                                    manufacturerData.put(((scanRecord[currentPos + 1] & 0xff) << 8) + (0xff & scanRecord[currentPos]),
                                            BleAdvertisement.copyRange(scanRecord, currentPos + 2, dataLength - 2));
                                    break;
                                default:
                                    break;
                            }
                            // Skips the data bytes whatever the type, so unknown or ignored types
                            // are stepped over without being read.
                            currentPos += dataLength;
                        }
                        // An empty UUID list is passed on as null, so readers test for null and
                        // not for emptiness.
                        ArrayList uuids = uuidList.isEmpty() ? null : uuidList;
                        adv = new BleAdvertisement(uuids, manufacturerData, uuidData, flags, txPowerLevel, localName, scanRecord);
                    } catch (Exception err) {
                        // Any exception while parsing, such as a length running past the end of
                        // the record, drops every parsed field. Only the raw record is kept, with
                        // the same "absent" defaults as above.
                        adv = new BleAdvertisement(null, null, null, -1, Integer.MIN_VALUE, null, scanRecord);
                    }
                }

                // Only the first key is used for the CompanyIds lookup. company_name stays null
                // when there are no entries or the id is not in the table.
                if (adv.services != null && adv.services.size() > 0) {
                    int company_id = adv.services.keyAt(0);
                    company_name = CompanyIds.names.get(company_id);
                }

                final String deviceName = adv.deviceName;
                final List<ParcelUuid> uuids = adv.uuids;
                // Only the first advertised UUID is passed on. A device with no UUIDs is still
                // listed, with a null UUID.
                if (uuids!=null && uuids.size() > 0) {
                    final String uuid = uuids.get(0).getUuid().toString();

                    // Scan callbacks do not arrive on the UI thread, so list updates are posted to
                    // it.
                    runOnUiThread(new BleDeviceScanTask(BleDeviceActivity.this,
                            device,
                            deviceName,
                            company_name,
                            uuid));
                } else {


                    runOnUiThread(new BleDeviceScanTask(BleDeviceActivity.this,
                            device,
                            deviceName,
                            company_name,
                            null));
                }
            }
        };

        // Bind to the UI elements
        deviceList = (ListView) findViewById(R.id.item_list);
        infoView = (TextView) findViewById(R.id.info);
        infoView.setOnClickListener(clickListener);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        refreshView = (TextView) findViewById(R.id.refresh);
        // The info text and the refresh icon share one listener, so clicking either starts or
        // stops a scan, or asks for a missing service.
        refreshView.setOnClickListener(clickListener);

        // Disabled informational views for now
        helpView = (TextView) findViewById(R.id.help);
        helpView.setEnabled(false);
        helpView.setTextColor(getResources().getColor(R.color.text_normalwhite));

        statusView = (TextView) findViewById(R.id.status);
        statusView.setEnabled(false);
        statusView.setTextColor(getResources().getColor(R.color.text_normalwhite));

        deviceView = (TextView) findViewById(R.id.device);
        deviceView.setEnabled(false);
        deviceView.setTextColor(getResources().getColor(R.color.text_normalwhite));

        disconnectView = (TextView) findViewById(R.id.disconnect);
        disconnectView.setEnabled(false);

        disconnectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear the stored config
                getSettingsManager().setLastBleDeviceName("");
                // Force the service to use the new configuration
                service.refreshVario();
                // Leave the screen
                finish();
            }
        });

        // Configure list for scanned BLE devices
        deviceAdapter = new ItemListAdapter(this, R.layout.list_row_complex, 0);
        // Created here, before any scan can start, because setScanning clears both lists.
        foundDevices = new ArrayList<BluetoothDevice>();
        deviceList.setAdapter(deviceAdapter);

        deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // ListView Item Click Listener
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The scan is stopped before the dialog, so the list stays fixed while the user
            // confirms. The item's detail is shown as the MAC and passed on as the address.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // ListView Clicked item value
                ListItem selected = (ListItem) parent.getItemAtPosition(position);

                // We are no longer scanning
                setScanning(false);

                // Confirm selection to connect

                // Show Dialog to confirm action
                final String macAddr = selected.detail;
                final String deviceName = selected.title;

                CharSequence msg = "\n"+deviceName+"\nMAC "+macAddr+"\n";

                // Configure dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(BleDeviceActivity.this,0);
                builder.setTitle("Connect BLE Device")
                       .setMessage(msg)
                       .setNegativeButton("Cancel", new BleDeviceNoOpListener(BleDeviceActivity.this))
                       .setPositiveButton("OK", new BleDeviceConfirmListener(BleDeviceActivity.this,deviceName,macAddr));

                builder.setIcon(R.drawable.ic_bluetooth_toast_108);

                // Build/show the anouncement dialog
                AlertDialog dialog = builder.create();
                configureDialog(dialog);
                dialog.show();
                scaleDialogButtons(dialog);
            }
        });

        // Prepare Configuration and Action status view
        updateDeviceInfo();

        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);

        // Register for location changes
        registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // Track Settings and Preferences
        getSettingsManager().addListener(this);
        getAppState().addListener(this);
    }

    @Override
    public void onDestroy() {
        // We cancel any scan in progress
        if (bluetoothAdapter != null) {
            // Stops an active scan and cancels the pending timeout, so neither outlives the
            // activity.
            setScanning(false);
        }

        // unRegister BrodcastReceivers so that we don't get an android.app.
        // IntentReceiver: Leaked excep4tion Exception in android log.

        try {
            // unregisterReceiver throws if the receiver was never registered, as after the early
            // finish in onCreate, so the exception is ignored.
            unregisterReceiver(bluetoothReceiver);
        } catch (Exception err) {
        }

        try {
            unregisterReceiver(locationReceiver);
        } catch (Exception err) {
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the displayed status
        updateStatus();
    }

    // Start scanning once the service is available
    @Override
    public void onServiceBound(MainService service) {

        // The activity is already finishing when there is no adapter.
        if (bluetoothAdapter == null) return;

        // First check is on location use to BLE scanning
        if (!isLocationOn()) {
            showLocationDialog();
        } else if (!bluetoothAdapter.isEnabled()) {
            // Present dialog to enable Bluetooth
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 88);
        } else if (!scanning) {
            // Kick of initial scan
            setScanning(true);
        }
    }

    // Monitors Bluetooth State
    public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatus();
        }
    };

    // Monitor Location Settings Changes
    public final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // matches() treats the action string as a regular expression.
            if (action.matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                updateStatus();
            }
        }
    };
}
