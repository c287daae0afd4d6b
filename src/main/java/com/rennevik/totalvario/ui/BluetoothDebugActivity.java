/*
 * Serves as a Bluetooth monitor that shows connection status and lets the user trace, clear and
 * share the raw data buffer of the service's vario controller. onServiceBound registers this
 * activity as the controller's monitor and keeps the controller as the logger that the trace
 * buttons act on. Each button does nothing until a logger has been bound. updateStatus builds the
 * status text and colours from the adapter, the settings and the fields tracing, receiving and
 * connectionState. It runs on create, resume, adapter broadcasts, relevant preference messages and
 * after each button action.
 */
package com.rennevik.totalvario.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.base.BaseServiceActivity;
import app.bluetooth2.DeviceLink;
import app.ui.actions.BluetoothDebugChoiceListener;
import app.ui.actions.BluetoothDebugEmptyListener;
import app.ui.actions.BluetoothDebugUpdater;
import app.util.AppHelpers;
import app.geometry.AngleMath;
import c.b.a.callback.DebugView;

import com.rennevik.totalvario.MainService;

import de.deacbwing.totalvario.beta.R;

public class BluetoothDebugActivity extends BaseServiceActivity implements DebugView {

    public static final int NO_EXTRA = 0;

    public ImageView startTraceButton = null;
    public ImageView stopTraceButton = null;
    public ImageView trashTraceButton = null;
    public ImageView shareTraceButton = null;
    public TextView infoView = null;
    public TextView statusView = null;
    public ScrollView scrollView = null;
    public TextView contentView = null;

    /**
     * Local mirror of whether tracing was switched on through this screen; it drives the button
     * states and the Trace ON/OFF label.
     */
    public boolean tracing = false;
    public boolean receiving = false;
    /**
     * Compared against 0 to 3 in updateStatus; any other value shows "Error". This class only
     * reads it and receiving.
     */
    public int connectionState = 0;
    /**
     * Holds the controller from the bound service; it stays null until binding, and every button
     * handler returns early while it is null.
     */
    public DeviceLink logger = null;
    public final BluetoothAdapter bluetoothAdapter;

    public BluetoothDebugActivity() {
        super();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Builds the status from a fixed priority order: no device, Bluetooth off or discovering,
     * connection disabled, receiving, then connectionState. For example, with a device set,
     * Bluetooth on, not discovering, the connection enabled, receiving false and connectionState
     * 1, the text ends in "Trying to connect" and is coloured light blue.
     */
    public final void updateStatus() {
        boolean isBluetoothEnabled = bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
        boolean isExternalEnabled = getSettingsManager().isEnableExternal();

        // The trace buttons are mutually exclusive, and both are disabled while the external
        // connection is off.
        setButtonEnabled(stopTraceButton, tracing && isExternalEnabled);
        setButtonEnabled(startTraceButton, !tracing && isExternalEnabled);

        // Mode 0 is Bluetooth LE, which uses its own device name
        int mode = getSettingsManager().getBluetoothMode();
        String address = getSettingsManager().getBlueDeviceName();
        String bleAddress = getSettingsManager().getLastBleDeviceName();
        // In mode 0 the last BLE device name replaces the classic device name for both the status
        // text and the empty check.
        if (mode == 0) {
            address = bleAddress;
        }

        String status = "";
        if (address.isEmpty()) {
            status = "No device configured\nInactive";
        } else {
            // Discovery is checked before the adapter state, so a scan in progress always reports
            // "Discovering devices".
            if (!isBluetoothEnabled || bluetoothAdapter.isDiscovering()) {
                if (bluetoothAdapter.isDiscovering()) {
                    status = AppHelpers.newBuilderPair(address, "\n").append("Discovering devices").toString();
                } else {
                    StringBuilder append;
                    String str;
                    int state = bluetoothAdapter.getState();
                    if (state == BluetoothAdapter.STATE_OFF) {
                        append = AppHelpers.newBuilderPair(address, "\n");
                        str = "Bluetooth is off";
                    } else if (state == BluetoothAdapter.STATE_ON) {
                        append = AppHelpers.newBuilderPair(address, "\n");
                        str = "Bluetooth is on";
                    } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                        append = AppHelpers.newBuilderPair(address, "\n");
                        str = "Bluetooth is turning off...";
                    } else if (state == BluetoothAdapter.STATE_TURNING_ON) {
                        append = AppHelpers.newBuilderPair(address, "\n");
                        str = "Bluetooth is turning on...";
                    } else {
                        append = AppHelpers.newBuilderPair(address, "\n");
                        str = "Bluetooth state error";
                    }
                    status = append.append(str).toString();
                }
            } else if (!isExternalEnabled) {
                status = AppHelpers.newBuilderPair(address, "\n").append("Connection disabled").toString();
            } else if (receiving) {
                status = AppHelpers.newBuilderPair(address, "\n").append("Receiving").toString();
            } else if (connectionState == 3) {
                status = AppHelpers.newBuilderPair(address, "\n").append("Connected, waiting for data").toString();
            } else if (connectionState == 0) {
                // State 0 shows the address followed by an empty second line.
                status = (new StringBuilder()).append(address).append("\n").append("").toString();
            } else if (connectionState == 2) {
                status = AppHelpers.newBuilderPair(address, "\n").append("No connection").toString();
            } else if (connectionState == 1) {
                status = AppHelpers.newBuilderPair(address, "\n").append("Trying to connect").toString();
            } else {
                status = AppHelpers.newBuilderPair(address, "\n").append("Error").toString();
            }
        }

        infoView.setText(status);
        // The trace label is blanked when no device is set or the connection is disabled, and its
        // colour is left unchanged in that case.
        if (address.isEmpty() || !isExternalEnabled) {
            statusView.setText("");
        } else if (tracing) {
            statusView.setText("Trace ON");
            statusView.setTextColor(getResources().getColor(R.color.text_lightgreen));
        } else {
            statusView.setText("Trace OFF");
            statusView.setTextColor(getResources().getColor(R.color.text_lightorange));
        }

        TextView view = infoView;
        int color = getResources().getColor(R.color.text_normalwhite);
        // Receiving gives green, connectionState 1 gives blue and every other state gives orange;
        // with no device or the connection disabled the text stays the default white.
        if (!address.isEmpty() && isExternalEnabled) {
            if (receiving) {
                view = infoView;
                color = getResources().getColor(R.color.text_lightgreen);
            } else if (connectionState == 1)
            {
                view = infoView;
                color = getResources().getColor(R.color.text_lightblue);
            }
            else
            {
                view = infoView;
                color = getResources().getColor(R.color.text_lightorange);
            }
        }
        view.setTextColor(color);
    }

    @Override
    public void onDestroy() {
        // The try absorbs the failure from unregistering a receiver that was never registered when
        // onCreate finished early.
        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (final Exception e) {
        }

        if (service != null) {
            if (service.varioController != null) {
                // Removing the monitor stops the controller from calling back into this destroyed
                // activity.
                service.varioController.setMonitor(null);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onServiceBound(final MainService service) {

        if (service != null) {
            if (service.varioController != null) {
                service.varioController.setMonitor(this);
            }
            // The logger is taken even when the controller is null, which keeps the buttons inert.
            logger = service.varioController;
        }
    }

    /**
     * Disabling tints the drawable with a colour filter as well as disabling clicks; enabling
     * removes the filter again.
     */
    public final void setButtonEnabled(ImageView imageView, boolean enabled) {
        imageView.setEnabled(enabled);
        Drawable drawable = imageView.getDrawable();
        if (enabled) {
            drawable.clearColorFilter();
        } else {
            drawable.setColorFilter(-8947849, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onMessage(String message) {
        super.onMessage(message);
        // These preferences are the inputs updateStatus reads for mode, device name and the
        // enabled flag.
        if (message.equals("pref_enableExternal")
        || message.equals("pref_bluetoothMode")
        || message.equals("pref_lastBleDeviceName")
        || message.equals("pref_blueDeviceName")) {
            updateStatus();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle("Bluetooth Monitor");
        setContentView(R.layout.activity_bluetoothdebug);
        if (bluetoothAdapter == null) {
            finish();
            return;
        }

        startTraceButton = (ImageView) findViewById(R.id.startTrace);
        startTraceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (logger == null) {
                    return;
                }
                // Tracing is only switched on when it was off, so repeated clicks do not resend
                // the command.
                if (!tracing) {
                    logger.setTrace(true);
                    tracing = true;
                }
                updateStatus();
                // Scrolling is posted so it runs after the pending layout, once the content height
                // is final.
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.fullScroll(130);
                    }
                });
            }
        });

        stopTraceButton = (ImageView) findViewById(R.id.stopTrace);
        stopTraceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (logger == null) {
                    return;
                }
                if (tracing) {
                    logger.setTrace(false);
                    tracing = false;
                }
                updateStatus();
            }
        });

        shareTraceButton = (ImageView) findViewById(R.id.shareTrace);
        shareTraceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (logger == null) {
                    return;
                }
                // Tracing is stopped before the buffer is copied so the shared text is a fixed
                // snapshot.
                if (tracing) {
                    logger.setTrace(false);
                    tracing = false;
                }
                updateStatus();
                String content = logger.logBuffer.toString();

                String subject = "Bluetooth Data";
                // Mode 0 is labelled LE, 2 normal and 1 secure; any other mode keeps the plain
                // subject.
                if (getSettingsManager().getBluetoothMode() == 0) {
                    subject = "Bluetooth LE Data";
                }
                else if (getSettingsManager().getBluetoothMode() == 2) {
                    subject = "Bluetooth Data (Normal Mode)";
                }
                else if (getSettingsManager().getBluetoothMode() == 1) {
                    subject = "Bluetooth Data (Secure Mode)";
                }

                Uri uri = Uri.parse("mailto:").buildUpon()
                        .appendQueryParameter("to", "support@mail.example")
                        .appendQueryParameter("subject", subject)
                        .appendQueryParameter("body", content).build();

                Intent mailIntent = new Intent("android.intent.action.SENDTO", uri);
                Intent uriIntent = AngleMath.createEmailIntent(subject, content);
                Intent chooser = AngleMath.createShareIntent(subject, content);
                // The three choices correspond to the three intents handed to the choice listener
                // in the same order.
                CharSequence[] items = new CharSequence[]{"Send Support Mail", "Send Email", "Share..."};
                AlertDialog dialog = new AlertDialog.Builder(BluetoothDebugActivity.this).setTitle("Share Data").setItems(items, new BluetoothDebugChoiceListener(BluetoothDebugActivity.this, mailIntent, uriIntent, chooser)).setNegativeButton("Cancel", new BluetoothDebugEmptyListener(BluetoothDebugActivity.this)).create();
                BluetoothDebugActivity.this.configureDialog(dialog);
                dialog.show();
                BluetoothDebugActivity.this.scaleDialogButtons(dialog);
            }
        });

        trashTraceButton = (ImageView) findViewById(R.id.trashTrace);
        trashTraceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (logger == null) {
                    return;
                }
                // The buffer is emptied in place and then gets a single "Buffer cleared" line.
                StringBuffer buffer = logger.logBuffer;
                buffer.delete(0, buffer.length());
                logger.log("Buffer cleared");
                DebugView listener = logger.monitor;
                if (listener != null) {
                    // The registered monitor is cast to this activity type and the text view
                    // update is posted to its UI thread.
                    BluetoothDebugActivity activity = (BluetoothDebugActivity) listener;
                    activity.runOnUiThread(new BluetoothDebugUpdater(activity, logger));
                }
                updateStatus();
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.fullScroll(130);
                    }
                });
            }
        });

        // These views are looked up after the click handlers are installed; the handlers only read
        // them when clicked, so the order is harmless.
        scrollView = (ScrollView) findViewById(R.id.scroll);
        contentView = (TextView) findViewById(R.id.content);
        infoView = (TextView) findViewById(R.id.info);
        statusView = (TextView) findViewById(R.id.status);
        // Placeholder shown until a monitor update replaces the content.
        contentView.setText("No data");
        updateStatus();
        setResult(-1);

        // Discovery and adapter state broadcasts re-run updateStatus, which keeps the Bluetooth
        // part of the status current.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        registerReceiver(bluetoothReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on return, since settings or adapter state may have changed while the screen
        // was hidden.
        updateStatus();
    }

    public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatus();
        }
    };
}
