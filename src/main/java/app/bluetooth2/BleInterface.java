package app.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import app.math.ToastQueue;
import app.settings2.SettingsStore;
import app.bluetooth.StateNames;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Drives one BLE device through start, optional LE scan and bonding, connect, service discovery
 * and the notification descriptor write. The state passed to logger.setState is 0 when stopped or
 * disconnected, 1 while connecting, 2 alongside "Device not supported" and 3 once the descriptor
 * write succeeds.
 */
public class BleInterface extends BluetoothGattCallback {

    public final Context context;

    // Handle to the remote device and the GATT connection
    public BluetoothDevice device_handle;
    public BluetoothGatt gatt;

    // Characteristics used for communication and name resolution
    public BluetoothGattCharacteristic dataCharacteristic;
    public BluetoothGattCharacteristic nameCharacteristic;

    public final DeviceLink logger;
    public final Handler handler;

    // The string buffer is needed to build up a line for one command
    public final StringBuilder rx_buffer = new StringBuilder(100);

    // Bluetooth adapter
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Lets stop() unregister bondReceiver only once, even when stop() runs repeatedly.
     */
    public boolean receiverRegistered;

    // Connected is true only for a state connected device
    public boolean connected;

    // State is "reconnectPending" after a disconnect
    // but in context of an active interface
    public boolean reconnectPending;

    // We need to know our device address
    public String deviceAddress;

    // Flag if the interface is started or stopped, and if the
    // connection is currently terminating.
    public boolean active;
    /**
     * Decides what a STATE_DISCONNECTED does: when true the GATT is closed, otherwise a live link
     * is reconnected. It is true from construction until start() and again after stop().
     */
    public boolean terminating;

    // Pending service discovery
    public Runnable pendingDiscovery;

    /**
     * Standard GATT Device Name characteristic (0x2A00).
     */
    public final static UUID deviceNameUuid = UUID.fromString("00002A00-0000-1000-8000-00805F9B34FB");

    /**
     * The client config descriptor
     */
    public final static UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // UUID of the data characteristic
    public final static UUID dataCharUuid = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");

    /*
     * ========================================================================
     * Schedule retry after a fixed timeout
     */
    public final void scheduleRetry() {
        // First make sure to clean up, then schedule a retry
        stop();

        // Schedule a retry in ten seconds
        handler.postDelayed(retryRunnable, 10 * 1000);
        // stop() runs first so that active is false and the start() inside retryRunnable is not
        // rejected as "Already active".
        logger.log("Scheduled retry in 10 seconds");

    }

    /**
     * Retry after failed connect
     */
    public final Runnable retryRunnable = new Runnable() {

        public void run() {
            logger.log("Starting retry now");
            // Reuses the address from the last start(), so a retry always targets the same device.
            BleInterface.this.start(deviceAddress);
        }
    };

    /*
     * ========================================================================
     * Close the GATT handle and forget it
     */
    public final void closeGatt() {
        // Calling this twice does nothing more. Clearing the field lets the reconnect path and
        // onServicesDiscovered see that the handle is gone.
        if (gatt == null) {
            logger.log("GATT already closed");
            return;
        }
        gatt.close();
        gatt = null;
        logger.log("Closed GATT");
    }

    /*
     * ========================================================================
     * Connecting depends on API level
     */
    public final void connect() {

        // autoConnect is false below API 19 and true from API 19 on, so the stack waits for the
        // device instead of failing fast. From API 23 TRANSPORT_LE keeps dual-mode devices off the
        // classic transport.
        logger.setState(1);

        // API versions before 19 do not use the autoconnect flag
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // In this case connect GATT immediately
            logger.log("Connect with fallback for API < 19");
            gatt = device_handle.connectGatt(context, false, BleInterface.this);

            // Version Marshmallow brings the transport flag
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Connect with the autoconnect flag
            logger.log("Connect with fallback for API < 23");
            gatt = device_handle.connectGatt(context, true, BleInterface.this);

            // Finally connect with the LE transport
        } else {
            logger.log("Connect for API >= 23");
            gatt = device_handle.connectGatt(context, true, BleInterface.this,
                    BluetoothDevice.TRANSPORT_LE);
        }
    }

    /**
     * Start the interface for the given device
     */
    public void start(String deviceAddress) {

        // All delayed work posts to handler, so the callbacks it schedules run on the constructor
        // thread's Looper.
        logger.log("Start BLE interface");
        logger.log("Device " + deviceAddress);

        // The active flag is set here and reset in stop()
        if (active) {
            logger.log("Already active");
            return;
        }

        // Remove handler from previous retries
        handler.removeCallbacks(retryRunnable);

        // Store the address and get the remote device
        this.deviceAddress = deviceAddress;
        // getRemoteDevice throws IllegalArgumentException on a malformed address. This happens
        // before active is set, so a failed start leaves the interface inactive.
        device_handle = adapter.getRemoteDevice(deviceAddress);
        active = true;
        terminating = false;
        // Clearing terminating means the next unexpected disconnect reconnects instead of closing
        // the GATT.
        connected = false;

        // Register the bond receiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered before any scan or connect, so a bond change caused by createBond in
        // leScanTimeout reaches bondReceiver.
        context.registerReceiver(bondReceiver, filter);
        receiverRegistered = true;
        logger.setState(1);

        // A device of unknown type needs an LE scan first,
        // a known device is connected right away
        if (device_handle.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
            // An unknown type means the stack has no record of the device. The scan runs for 2
            // seconds and leScanTimeout then decides whether to bond, connect or retry.
            logger.log("Starting delayed LE scan for unknown device " + deviceAddress);
            // Reset so that only the first matching scan result is logged.
            leScanFound = false;
            adapter.startLeScan(leScanCallback);

            // Evaluate the LE scan after a delay
            handler.postDelayed(leScanTimeout, 2 * 1000);

        } else {
            logger.log("Ready to connect known device " + deviceAddress);
            connect();
        }
    }

    /*
     * ========================================================================
     * Stop the interface
     */
    public void stop() {
        // Calling stop() on an inactive interface does nothing, so stop() is safe to repeat from
        // scheduleRetry.
        if (!active) {
            logger.log("BLE interface already stopped");
            return;
        }

        // Report disconnected state
        logger.setState(0);
        logger.log("Stop BLE interface");

        // Remove LE scan handler
        handler.removeCallbacks(leScanTimeout);

        // Stop any running LE scan
        if (adapter.isEnabled()) {
            logger.log("Stop any running LE scan");
            // Stops the scan even when leScanTimeout was removed before it could run.
            adapter.stopLeScan(leScanCallback);
        }

        // Cancel any pending service discovery
        if (pendingDiscovery != null)
            handler.removeCallbacks(pendingDiscovery);
        pendingDiscovery = null;

        // Cancel any pending task
        handler.removeCallbacks(retryRunnable);

        active = false;
        // Set before disconnect(), so the resulting STATE_DISCONNECTED closes the GATT. The GATT
        // of a live link is only closed in that callback; a pending connect is closed here.
        terminating = true;

        // Must disconnect the GATT handle explicitly
        if (connected || reconnectPending) {
            connected = false;
            reconnectPending = false;
            if (gatt != null) {
                logger.log("Disconnect GATT");
                gatt.disconnect();
            }
        } else if (gatt != null) {
            logger.log("Cancel pending GATT connect");
            gatt.disconnect();
            closeGatt();
        }

        // Unregister the bond receiver
        try {
            if (receiverRegistered) {
                // The flag is cleared first, so an exception from unregisterReceiver does not lead
                // to another attempt.
                receiverRegistered = false;
                context.unregisterReceiver(bondReceiver);
            }
        } catch (Exception e) {
            // Receiver was not registered
        }
    }

    /* ========================================================================
     * Receive a byte array with data
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Joins notification chunks into newline-terminated messages. For example, buffer "AB" and
        // chunk "C\r\nD" forward "ABC" and leave "D" buffered. Every newline in a chunk ends a
        // message; the text after the last one starts the next message.
        if (characteristic == null) {
            logger.log("Fatal: No characteristic");
            return;
        }

        // Get data as string
        final byte[] data = characteristic.getValue();
        // Decoded with the platform default charset, which is UTF-8 on Android.
        final String str = new String(data);

        // Something is wrong if we receive an excessive amount of data
        if (rx_buffer.length() > 1024) {
            // Past 1024 buffered characters the buffered text and this chunk are dropped.
            logger.logError("Receive buffer overflow");
            rx_buffer.setLength(0);
            return;
        }

        // Append most characters without delimiters
        int start = 0;
        int idx = str.indexOf("\n");
        if (idx < 0) {
            rx_buffer.append(str);
            return;
        }

        while (idx >= 0) {
            // Append all up to the newline character
            rx_buffer.append(str.substring(start, idx));

            // Complete command
            String msg = rx_buffer.toString();

            // Strip a trailing carriage return
            if (msg.endsWith("\r"))
                msg = msg.substring(0, msg.length() - 1);

            // Forward message to global system
            logger.forward(msg);

            // Clear receive buffer
            rx_buffer.delete(0, rx_buffer.length());

            start = idx + 1;
            idx = str.indexOf("\n", start);
        }

        // Start next command beyond newline character
        rx_buffer.append(str.substring(start));
    }

    /*
     * ========================================================================
     * Event about changes in connection state
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        // Print connection state with status code
        String statusName = StateNames.names.get(status);
        // Status codes found in StateNames get their hex value appended, for example status 8 adds
        // " (0x0008)". Unknown codes print only "UNKNOWN".
        if (statusName == null)
            statusName = "UNKNOWN";
        else
            statusName += String.format(Locale.US, " (0x%04x)", status);

        // Report new status
        String msg = "";
        // The GATT status is left out of the log for disconnects.
        if (newState != BluetoothProfile.STATE_DISCONNECTED)
            msg = " with GATT status " + statusName;

        if (newState == BluetoothProfile.STATE_CONNECTED)
            msg = "BLE STATE_CONNECTED" + msg;
        else if (newState == BluetoothProfile.STATE_CONNECTING)
            msg = "BLE STATE_CONNECTING" + msg;
        else if (newState == BluetoothProfile.STATE_DISCONNECTING)
            msg = "BLE STATE_DISCONNECTING" + msg;
        else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            msg = "BLE STATE_DISCONNECTED" + msg;
        else
            msg = "Bad BLE state " + newState + msg;
        logger.log(msg);

        // Use the device reported by the GATT object
        if (gatt == null) {
            // Events are accepted only for a GATT of the device set in start(). The address
            // comparison below is exact and case-sensitive.
            logger.log("No GATT handle");
            return;
        }
        final BluetoothDevice device = gatt.getDevice();
        if (device == null) {
            logger.log("The GATT has no device");
            return;
        }

        // We have a device, make sure the MAC address is correct
        String currentMac = device.getAddress();
        if (!currentMac.equals(deviceAddress)) {
            msg = "Device has wrong MAC " + currentMac;
            logger.log(msg);
            return;
        }

        // Do different things depending on the state

        // CONNECT
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                msg = "Connect has bad status " + status;
                logger.log(msg);
                scheduleRetry();
                return;
            }
            // The client descriptor trigger is launched when discovery succeeds
            connected = true;
            reconnectPending = false;
            int bondState = device.getBondState();
            switch (bondState) {
                case BluetoothDevice.BOND_BONDING:
                    // Discovery is not started while bonding. bondReceiver calls connect() once
                    // bonding ends.
                    logger.log("Waiting for bonding to complete");
                    break;
                case BluetoothDevice.BOND_NONE:
                    // Fall through intended
                case BluetoothDevice.BOND_BONDED:
                    // Start service discovery after a short delay
                    int delay = 0;
                    // The 1 second delay applies only on API 24 and below and only to bonded
                    // devices. Unbonded devices always get 0.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N)
                        delay = 1 * 1000; // 1 second

                    // Apply delay only when bonded
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        logger.log("Device is bonded");
                    } else {
                        delay = 0;
                        logger.log("Device is not bonded");
                    }

                    // Remove previous pending runnable
                    if (pendingDiscovery != null)
                        handler.removeCallbacks(pendingDiscovery);

                    // Create new runnable
                    pendingDiscovery = new Runnable() {
                        public void run() {
                            // Uses the GATT passed to this callback, not the field.
                            if (!gatt.discoverServices()) {
                                logger.log("Service discovery rejected");
                                scheduleRetry();
                            } else {
                                logger.log("Service discovery triggered");
                            }
                        }
                    };

                    // Trigger the new runnable with a delay
                    if (delay > 0)
                        logger.log("Trigger service discovery with delay " + delay);
                    // Posted even with delay 0, so discovery runs on the handler after this
                    // callback returns. Any earlier pending discovery was removed just above, so
                    // at most one is queued.
                    handler.postDelayed(pendingDiscovery, (long) delay);
                    break;
            }
            return;
        }

        // DISCONNECT
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Characteristics from the old link are not reused. They are found again by the next
            // discovery.
            dataCharacteristic = null;
            nameCharacteristic = null;
            logger.setState(0);
            // Termination in progress, clean up now
            if (terminating) {
                logger.log("BLE interface is terminating");
                // After stop(), this is where the GATT handle is finally closed.
                closeGatt();
            }
            // An open connection has dropped without being disconnected,
            // start a reconnect immediately
            else if (connected) {
                if (adapter.isEnabled()) {
                    // reconnectPending stays true until the next STATE_CONNECTED, so repeated
                    // disconnects do not call gatt.connect() again.
                    if (reconnectPending) {
                        logger.log("Reconnect already pending");
                        logger.setState(1);
                    } else if (this.gatt != null) {

                        // RECONNECT
                        // The GATT handle is reused to reconnect the device
                        if (!this.gatt.connect()) {
                            logger.log("Failed to trigger GATT re-connect");
                            scheduleRetry();
                        } else {
                            logger.log("Initiated reconnect");
                            reconnectPending = true;
                            logger.setState(1);
                        }
                    } else {
                        logger.log("No reconnect possible, GATT is closed");
                    }

                    // BT adapter has gone, don't warn
                    // but close the GATT handle
                } else {
                    logger.log("BT adapter disabled");
                    // With the adapter off no reconnect is tried, and the handle is released.
                    closeGatt();
                }

            } else if (gatt != this.gatt) {
                // An old GATT dropped by stop(); the current connect goes on
                logger.log("Closing stale GATT");
                gatt.close();
            } else {
                // The connect attempt failed before a connection was made
                logger.log("Received disconnect when not connected");
                scheduleRetry();
            }
            return;
        }

        // CONNECTING
        if (newState == BluetoothProfile.STATE_CONNECTING) {
            logger.log("Wait while connecting");
            return;
        }

        // DISCONNECTING
        if (newState == BluetoothProfile.STATE_DISCONNECTING) {
            logger.log("Wait while disconnecting");
            return;
        }

        // BAD STATE
        msg = "Illegal BLE connection transition " + newState + ", " + statusName;
        logger.log(msg);
    }

    /*
     * ========================================================================
     * Descriptor write success reports the connected device
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        // Report connected if status is good
        if (status == BluetoothGatt.GATT_SUCCESS) {
            logger.log("Descriptor written");
            // State 3 is reported only after notifications are enabled, that is when data can
            // actually arrive.
            logger.setState(3);
            String msg = "BLE device connected";
            ToastQueue.showMini(context, false, msg);
            logger.log(msg);

        } else {
            String msg = "Failed to write descriptor, status " + status;
            logger.log(msg);
            scheduleRetry();
        }
    }

    /*
     * ========================================================================
     * Services discovered
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        // Discard unsuccessful discoveries
        if (status != BluetoothGatt.GATT_SUCCESS) {
            String ss = "Services discovery failed with status" + status;
            logger.log(ss);

            logger.log("Device not supported");
            // Failed discovery counts as an unsupported device and goes through the same
            // stop-and-retry as the end of this method.
            logger.setState(2);
            scheduleRetry();
            return;
        }

        // Log service discovery
        logger.log("Services discovered");
        logger.log("Checking characteristics");
        // Cleared so that characteristics from an earlier discovery cannot survive a failed one.
        dataCharacteristic = null;
        nameCharacteristic = null;

        // The GATT handle may have been closed by now
        if (this.gatt == null) {
            logger.log("GATT already closed");
        } else {
            // Services are read from the field, which may be null after closeGatt, while
            // notifications are set on the callback's gatt parameter.
            final List<BluetoothGattService> gattServices = this.gatt.getServices();
            if (!gattServices.isEmpty()) {

                // List the services and their characteristics
                for (BluetoothGattService service : gattServices) {
                    String ss = "Service: " + service.getUuid().toString();
                    logger.log(ss);
                    for (BluetoothGattCharacteristic cs : service.getCharacteristics()) {
                        ss = "   Char: " + cs.getUuid().toString();
                        logger.log(ss);
                        // If several services carry the same UUID, the last one found wins.
                        if (dataCharUuid.equals(cs.getUuid()))
                            dataCharacteristic = cs;
                        else if (deviceNameUuid.equals(cs.getUuid()))
                            nameCharacteristic = cs;
                    }
                }
                if (dataCharacteristic == null) {
                    String ss = "Missing data char " + dataCharUuid;
                    logger.log(ss);
                }
                if (nameCharacteristic == null) {
                    String ss = "Missing name char " + deviceNameUuid;
                    logger.log(ss);
                }

                // Try connect if characteristics found
                if (dataCharacteristic != null && nameCharacteristic != null) {

                    // Enable notifications on the data characteristic
                    if (gatt.setCharacteristicNotification(dataCharacteristic, true)) {
                        logger.log("Set characteristic notification");

                        // Init descriptor and enable the notification
                        final BluetoothGattDescriptor descriptor = dataCharacteristic.getDescriptor(clientConfigUuid);
                        if (descriptor == null) {
                            logger.log("Missing RXTX descriptor " + clientConfigUuid);
                            logger.setState(2);
                            scheduleRetry();
                            return;
                        }
                        // ENABLE_NOTIFICATION_VALUE is the standard value that turns on
                        // notifications in the client configuration descriptor.
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        logger.log("Write ENABLE_NOTIFICATION to RXTX descriptor");

                        // This triggers the onDescriptorWrite callback
                        if (!gatt.writeDescriptor(descriptor)) {
                            logger.log("Failed to initiate RXTX descriptor");
                            scheduleRetry();
                        }
                        // Returns so the unsupported-device handling below is skipped. Setup
                        // completes in onDescriptorWrite.
                        return;
                    } else {
                        logger.log("Failed to set characteristic notification");
                    }
                }
            } else {
                logger.log("No GATT services found");
            }
        }

        // Notify device not supported
        logger.log("Device not supported");
        // Reached when services, characteristics or the notification setup are missing.
        logger.setState(2);
        scheduleRetry();
    }

    /*
     * ========================================================================
     * LE scan variable and callback
     */
    public boolean leScanFound;
    /**
     * Called for every advertisement seen, often from many devices, so only the target address is
     * acted on.
     */
    public final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The correct MAC address means the device is known
            String mac = device.getAddress();
            // Exact, case-sensitive address comparison.
            if (mac.equals(deviceAddress)) {
                if (!leScanFound) {
                    // This is the first log event, the scan
                    // otherwise comes from dozens of devices
                    logger.log("LE scan for " + deviceAddress + " succeeded");
                }
                leScanFound = true;
            }
        }
    };

    /*
     * ========================================================================
     * Delayed LE scan
     */
    public final Runnable leScanTimeout = new Runnable() {

        @Override
        public void run() {
            // The BT adapter is off
            if (!adapter.isEnabled()) {
                // With the adapter off, no connect or retry follows from here.
                logger.log("Cannot bond device, BT adapter disabled");
                return;
            }

            // Now stop the LE scan and look for the device
            logger.log("Finished LE scan");
            adapter.stopLeScan(leScanCallback);

            // Make sure the device is known or schedule a retry
            if (leScanFound) {
                logger.log("Now trying to bond / connect device " + deviceAddress);

                // Devices on API < 19 are connected without bonding
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    logger.log("Try connect without bonding for API < 19 for " + deviceAddress);
                }

                // Request bonding, the bond receiver connects afterwards
                else if (device_handle.getBondState() == BluetoothDevice.BOND_NONE) {
                    // A true result only means the bond request started. bondReceiver calls
                    // connect() when the state changes.
                    if (!device_handle.createBond()) {
                        logger.log("Bond request failed for " + deviceAddress);
                        scheduleRetry();
                    } else
                        logger.log("Requested to bond " + deviceAddress);
                    return;
                } else {
                    logger.log("Already bonded " + deviceAddress);
                }
                // Reached for API below 19 and for devices that are already bonding or bonded.
                connect();

            } else {
                logger.log("LE scan did not find " + deviceAddress);
                scheduleRetry();
            }
        }
    };

    /*
     * ========================================================================
     * Receiver to identify bond status change intents
     */
    public final BroadcastReceiver bondReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String msg;
            final String action = intent.getAction();
            final Bundle data = intent.getExtras();

            // Catch any default bundle
            if (data == null)
                return;

            // Look at the action
            if (action == null || !action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
                return;

            // Get bonding state and previous state
            int state = data.getInt(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            int prev = data.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);

            // Get the device
            final BluetoothDevice device = (BluetoothDevice) data.get(BluetoothDevice.EXTRA_DEVICE);

            // Catch devices other than the intended one
            if (!device.getAddress().equals(deviceAddress)) {
                msg = "Ignore bonding state change for some other device " + device.getAddress();
                logger.log(msg);
                return;
            }

            // Catch classic Bluetooth devices
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                msg = "Ignore bonding state change for classic BT device " + device.getAddress();
                logger.log(msg);
                return;
            }

            // Catch specific state changes
            if (state == BluetoothDevice.BOND_BONDING) {
                msg = "Device bonding in progress: " + device.getAddress();
                logger.log(msg);
                return;

            } else if (state == BluetoothDevice.BOND_NONE) {

                // Process the intent for un-bonded state only the first time
                if (prev == BluetoothDevice.BOND_NONE)
                    return;
                msg = "Device is un-bonded, try anyway: " + device.getAddress();
                logger.log(msg);

            } else if (state == BluetoothDevice.BOND_BONDED) {

                // Process the intent for bonded state only the first time
                if (prev == BluetoothDevice.BOND_BONDED)
                    return;
                msg = "Successfully bonded " + device.getAddress();
                logger.log(msg);

            } else {
                // Ignore other state changes
                return;
            }

            // Connect after the bond state change
            if (gatt != null) {
                gatt.disconnect();
                closeGatt();
                connected = false;
                reconnectPending = false;
            }
            connect();
        }
    };

    /*
     * ========================================================================
     * Constructor
     */
    public BleInterface(Context context, SettingsStore config, DeviceLink listener) {

        // new Handler() binds to the calling thread's Looper, so the object must be built on a
        // Looper thread. All retries, scan timeouts and discoveries run there.
        this.context = context;

        // Initialize listener
        this.logger = listener;

        // Initialize the handler for delayed retry
        handler = new Handler();

        // Not yet running
        pendingDiscovery = null;
        reconnectPending = connected = receiverRegistered = false;

        // Not active, treated as terminating until started
        device_handle = null;
        gatt = null;
        active = false;
        // Treated as terminating before start(), so a stray disconnect closes the GATT instead of
        // reconnecting.
        terminating = true;
        deviceAddress = null;
    }
}
