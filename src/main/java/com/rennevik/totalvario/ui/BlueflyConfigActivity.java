/*
 * Shows the Bluefly hardware parameters and lets the user edit, reset or revert them while the
 * device is connected. updateScreen is the single refresh point. It runs on resume, on Bluetooth
 * broadcasts, on settings messages, on app-state events and whenever a tracked device operation
 * starts or ends, and it closes the screen once the link is unusable. After onServiceBound
 * registers this activity as the parser's config view, the parser pushes values through
 * updateParameters, which refills the list with the changed settings. The unlock box decides
 * whether every setting is locked.
 */
package com.rennevik.totalvario.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.base.BaseServiceActivity;
import app.settings2.AppState;
import app.settings.DeviceTypes;
import app.settings.Setting;
import app.settings.SettingsAdapter;
import app.settings.SettingsRegistry;
import app.ui.actions.BlueflyConfigEmptyListener;
import app.ui.actions.BlueflyConfigNoopListener;
import app.ui.actions.BlueflyResetListener;
import app.ui.actions.BlueflyRestoreListener;
import app.util.AppHelpers;
import c.b.a.callback.ConfigView;

import com.rennevik.totalvario.MainService;

import de.deacbwing.totalvario.beta.R;

import java.util.ArrayList;

public class BlueflyConfigActivity extends BaseServiceActivity implements ConfigView {

    public static final int NO_EXTRA = 0;

    public Button resetButton;
    public Button undoButton;
    public TextView titleView;
    public TextView addressView;
    public ListView parameterList;
    public CheckBox unlockBox;

    public SettingsAdapter listAdapter;
    public SettingsRegistry parameterSet;
    /**
     * Read once at construction; null on a device without Bluetooth, in which case onCreate
     * finishes before any view is bound.
     */
    public final BluetoothAdapter bluetoothAdapter;

    public BlueflyConfigActivity() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Re-derives the whole screen from settings, app state and adapter state, and closes the
     * activity when any of the four preconditions for configuring the device fails.
     */
    public final void updateScreen() {
        boolean monitorActive = getSettingsManager().isEnableExternal();
        boolean connected = getAppState().isDeviceConnected();
        int version = getAppState().getBlueflyVersion();
        boolean compatible = DeviceTypes.isHighRange(version);

        // Parameters stay locked unless the unlock box is checked
        boolean locked = !unlockBox.isChecked();
        // Sets the lock flag on each setting before any list refresh, so rows drawn later reflect
        // the current checkbox state; the guard skips this while the registry has no list.
        if (parameterSet.settings != null) {
            for (int i = 0; i < parameterSet.settings.size(); i++) {
                parameterSet.settings.get(i).locked = locked;
            }
        }

        // Defaulting to off means a missing adapter counts as Bluetooth off, which falls through
        // to finish().
        int bluetoothState = BluetoothAdapter.STATE_OFF;
        if (bluetoothAdapter != null) {
            bluetoothState = bluetoothAdapter.getState();
        }
        boolean bluetoothOn = bluetoothState == BluetoothAdapter.STATE_ON;

        if (monitorActive && connected && bluetoothOn && compatible) {
            // The stored device name may span lines and only the last line is shown as the
            // address; "A\nB" shows "B", while a single-line value shows an empty address.
            String[] parts = getSettingsManager().getBlueDeviceName().split("\n");
            String address = parts.length > 1 ? parts[parts.length - 1] : "";
            // Version 100 is labelled "Bluefly V*"; any other version is appended as a number, so
            // 7 gives "Bluefly V7".
            String str1 = version == 100 ? "Bluefly V*" : "Bluefly V" + version;
            titleView.setText(str1);
            addressView.setText(address);

            // These operation names must match the ones checked in onItemAdded and onItemRemoved.
            // Otherwise the controls would not be re-enabled when an operation ends.
            boolean bfa =
                            getAppState().isActiveItem("PitotZeroing") ||
                            getAppState().isActiveItem("BfRequiredSet") ||
                    		getAppState().isActiveItem("BfSoundSet") ||
                    		getAppState().isActiveItem("BfBuzzer") ||
                            getAppState().isActiveItem("BfReset") ||
                            getAppState().isActiveItem("BfRestore") ||
                            getAppState().isActiveItem("BfSuggestedSet");

            // While any listed operation is still running, the list, buttons and unlock box stay
            // disabled, so a second command cannot be started on top of it.
            if (bfa) {
                setControlsEnabled(false);
            } else {
                setControlsEnabled(true);
            }
        } else {
            // Disconnecting, disabling the external device, turning Bluetooth off or reporting an
            // incompatible version all close the screen.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // The try absorbs the failure from unregistering a receiver that was never registered,
        // which happens when onCreate returned early for a missing adapter.
        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (final Exception e) {
        }

        if (service != null) {
            // Detaching the view stops the parser from calling into a destroyed activity.
            service.blueflyParser.configView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onServiceBound(final MainService service) {
        if (service != null) {
            // The view is attached before sendStatus is called, so the parser already holds this
            // activity when it sends.
            service.blueflyParser.configView = BlueflyConfigActivity.this;
            service.blueflyParser.sendStatus();
        }
    }

    /**
     * With z false the list is hidden, both buttons and the unlock box are disabled and the title
     * is dimmed; z true restores all of them.
     */
    public final void setControlsEnabled(boolean z) {
        int colorRes;
        parameterList.setVisibility(z ? 0 : 4);
        resetButton.setEnabled(z);
        undoButton.setEnabled(z);
        Resources resources = getResources();
        if (z) {
            colorRes = R.color.white;
        } else {
            colorRes = R.color.text_deepgray;
        }
        titleView.setTextColor(resources.getColor(colorRes));
        unlockBox.setEnabled(z);
    }

    /**
     * Rebuilds the adapter from scratch in registry order, keeping only settings whose changed
     * flag is set. Unlike updateScreen, it assumes the settings list exists.
     */
    public static void refreshVisibleParameters(final BlueflyConfigActivity z) {
        z.listAdapter.clear();
    	for (int i = 0; i < z.parameterSet.settings.size(); i++) {
    		Setting parameter = z.parameterSet.settings.get(i);
            if (parameter.changed) {
                z.listAdapter.add(parameter);
            }
    	}        
    }

    public void updateParameters(ArrayList<String> keys, ArrayList<String> values) {
        // The work is posted to the UI thread because the adapter and list views may only be
        // touched there.
        runOnUiThread(new Runnable() {
            public void run() {
                try
                {
                    // Updates that arrive while the activity is not resumed are dropped, and any
                    // exception while applying them is swallowed so one bad value cannot crash the
                    // screen.
                    if (resumed)
                    {
                        parameterSet.applyValues(keys, values);
                        refreshVisibleParameters(BlueflyConfigActivity.this);
                    }
                }
                catch (final Exception e)
                {

                }
            }
        });
    }

    /**
     * The events that trigger a refresh are the ones that change the version, connection or device
     * inputs updateScreen checks.
     */
    @Override
    public void onStateChanged(final int event) {

        // Only device and replay events trigger a refresh; all other events are ignored.
        if ((event == AppState.BLUEFLY_VERSION_CHANGED || event == AppState.DEVICE_TYPE_CHANGED || event == AppState.DEVICE_CONNECTED_CHANGED || event == AppState.REPLAY_FILE_CHANGED)) {
            updateScreen();
        }
    }

    @Override
    public void onItemAdded(final String item) {
        // Starting a tracked operation re-runs updateScreen, which then disables the controls.
        if (item.equals("PitotZeroing") ||
                item.equals("BfRequiredSet") ||
                item.equals("BfSuggestedSet") ||
                item.equals("BfReset") ||
                item.equals("BfRestore") ||
                item.equals("BfSoundSet") ||
                item.equals("BfBuzzer")
                ) {
            updateScreen();
        }
    }

    @Override
    public void onMessage(final String message) {
        super.onMessage(message);
        // These two preferences are the ones updateScreen reads from the settings manager.
        if (message.equals("pref_enableExternal") || message.equals("pref_blueDeviceName")) {
            updateScreen();
        }
    }

    @Override
    public void onItemRemoved(final String item) {
        // Ending a tracked operation re-runs updateScreen so the controls are enabled again once
        // nothing in the list is active.
        if (item.equals("PitotZeroing") ||
                item.equals("BfRequiredSet") ||
                item.equals("BfSuggestedSet") ||
                item.equals("BfReset") ||
                item.equals("BfRestore") ||
                item.equals("BfSoundSet") ||
                item.equals("BfBuzzer")
                ) {
            updateScreen();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle("Bluefly Configuration");
        setContentView(R.layout.activity_bluefly);
        setResult(-1);

        // Finishing here leaves the fields unset and the receiver unregistered, which onDestroy
        // tolerates.
        if (bluetoothAdapter == null) {
            finish();
            return;
        }

        parameterSet = new SettingsRegistry();
        resetButton = (Button) findViewById(R.id.resetButton);
        undoButton = (Button) findViewById(R.id.undoButton);
        titleView = (TextView) findViewById(R.id.title);
        addressView = (TextView) findViewById(R.id.address);
        parameterList = (ListView) findViewById(R.id.parameter_list);
        unlockBox = (CheckBox) findViewById(R.id.unlock);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ALERT MESSAGE
                AlertDialog.Builder builder = new AlertDialog.Builder(BlueflyConfigActivity.this, 0);
                // Only the positive button starts the reset; Cancel goes to a separate listener.
                AppHelpers.setDialogMessage(builder, "Bluefly Hardware Reset", "Confirm to perform a hardware reset (RSX). All Bluefly hardware parameters will be set to their default values. The device will be disconnected and switched off. This cannot be reverted.", R.drawable.ic_warning_red_96)
                        .setPositiveButton("OK", new BlueflyResetListener(BlueflyConfigActivity.this))
                        .setNegativeButton("Cancel", new BlueflyConfigEmptyListener(BlueflyConfigActivity.this));
                AlertDialog dialog = builder.create();
                BlueflyConfigActivity.this.configureDialog(dialog);
                dialog.show();
                BlueflyConfigActivity.this.scaleDialogButtons(dialog);
            }
        });
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ALERT MESSAGE
                AlertDialog.Builder builder = new AlertDialog.Builder(BlueflyConfigActivity.this, 0);
                AppHelpers.setDialogMessage(builder, "Revert Changes", "This will revert all modifications made after the device was connected.", R.drawable.ic_warning_red_96)
                        .setPositiveButton("OK", new BlueflyRestoreListener(BlueflyConfigActivity.this))
                        .setNegativeButton("Cancel", new BlueflyConfigNoopListener(BlueflyConfigActivity.this));
                AlertDialog dialog = builder.create();
                BlueflyConfigActivity.this.configureDialog(dialog);
                dialog.show();
                BlueflyConfigActivity.this.scaleDialogButtons(dialog);
            }
        });
        // updateScreen is called first so the lock flags change before the list is rebuilt from
        // them.
        unlockBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateScreen();
                refreshVisibleParameters(BlueflyConfigActivity.this);
            }
        });

        // Discovery and adapter state broadcasts all lead to updateScreen, so turning Bluetooth
        // off closes this screen.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        registerReceiver(bluetoothReceiver, intentFilter);

        listAdapter = new SettingsAdapter(this, R.layout.list_row_complex);
        parameterList.setAdapter(listAdapter);
        parameterList.setOnItemClickListener(itemClickListener);
        // Registering with both sources is what delivers onMessage, onStateChanged and the item
        // callbacks.
        getSettingsManager().addListener(this);
        getAppState().addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the box on every resume means parameters start locked each time the screen
        // comes back.
        unlockBox.setChecked(false);
        updateScreen();
    }

    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Setting item = (Setting) parent.getItemAtPosition(position);
            // Enabled settings open their own edit dialog; others show their note as a notice
            // instead.
            if (item.isEnabled())
            {
                item.showDialog(BlueflyConfigActivity.this, (ViewGroup)view.getRootView());
            }
            else
            {
                showWarningDialog(R.drawable.ic_warning_red_96, "Notice", item.note);
            }
        }
    };

    public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateScreen();
        }
    };

   
}
