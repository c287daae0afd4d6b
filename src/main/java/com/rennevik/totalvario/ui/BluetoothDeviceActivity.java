/*
 * Shows the phone's bonded Bluetooth devices, lets the user pick one as the device stored in
 * settings, and reports whether that stored device is connected. updateStatus parses the stored
 * "name\naddress" value into configuredAddress and fills the status row. refreshDeviceList uses
 * that address to put the stored device at the top of the list. updateInfo calls updateStatus and
 * sets the headline from the adapter state. Broadcasts, the refresh control, onResume,
 * onActivityResult and connection events all rerun these steps, and choosing a new device or
 * disconnecting writes the setting, calls refreshVario on the service and closes the screen.
 */
package com.rennevik.totalvario.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.base.BaseServiceActivity;
import app.settings2.AppState;
import app.ui.actions.ItemListAdapter;
import app.ui.actions.ListItem;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;
import java.util.Set;

public final class BluetoothDeviceActivity extends BaseServiceActivity {

	public static final int DEFAULT_INDEX = 0;
	public final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	public ItemListAdapter deviceList = null;
	public ListView deviceListView = null;
	public TextView infoText = null;
	public TextView pairText = null;
	public TextView refreshText = null;
	public TextView helpText = null;
	public TextView statusText = null;
	public TextView deviceText = null;
	public TextView disconnectText = null;
	/**
	 * Address part of the stored device setting, rewritten by each updateStatus call; empty means
	 * no device is configured. refreshDeviceList compares bonded addresses against it, so the list
	 * order follows the last updateStatus, not necessarily the current setting.
	 */
	public String configuredAddress = "";
	@SuppressWarnings ("unused")
	public String configuredDeviceString = "";

	public BluetoothDeviceActivity() {
		super();
	}

	/**
	 * Registered in onCreate for discovery started, discovery finished and adapter state changes;
	 * every such broadcast rebuilds both the list and the texts, whatever the action.
	 */
	public final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			int defaultIndex = DEFAULT_INDEX;
			refreshDeviceList();
			updateInfo();
		}

	};

	/**
	 * Rebuilds the adapter from the current bonded set in three passes over that same set. Returns
	 * without touching anything when there is no adapter or when onCreate has not yet created the
	 * list adapter.
	 */
	public final void refreshDeviceList() {
		final BluetoothAdapter bluetoothAdapterCopy = bluetoothAdapter;
		if (bluetoothAdapterCopy == null) {
			return;
		}

		final ItemListAdapter deviceList = this.deviceList;
		if (deviceList == null) {
			return;
		}

		final Set<BluetoothDevice> bondedDevices = bluetoothAdapterCopy.getBondedDevices();
		// Clearing first means each call shows exactly the current bonds, so a device unpaired in
		// system settings disappears on the next refresh.
		deviceList.clear();

		// configured device first, then BlueFly devices, then all others
		for (final BluetoothDevice btDevice : bondedDevices) {
			// Only entries added in this pass get true as the third ListItem argument.
			final String btAddress = btDevice.getAddress();
			if (btAddress.equals(configuredAddress)) {
				deviceList.add(new ListItem(btDevice.getName(), btDevice.getAddress(), true));
			}
		}
		// Skipping the configured address here and in the next pass keeps it from being listed
		// twice.
		for (final BluetoothDevice btDevice : bondedDevices) {
			final String btAddress = btDevice.getAddress();
			if (btAddress.equals(configuredAddress)) {
				continue;
			}
			final String btDeviceName = btDevice.getName();
			// The match ignores case because the name is lower-cased with Locale.US, so
			// "BlueFly-1" and "BLUEFLY" both match; a null name never matches here.
			if (btDeviceName != null && btDeviceName.toLowerCase(Locale.US).startsWith("bluefly")) {
				deviceList.add(new ListItem(btDevice.getName(), btDevice.getAddress(), false));
			}
		}
		for (final BluetoothDevice btDevice : bondedDevices) {
			final String btAddress = btDevice.getAddress();
			if (btAddress.equals(configuredAddress)) {
				continue;
			}
			final String btDeviceName = btDevice.getName();
			// This test is the exact complement of the previous one, so each bonded device other
			// than the configured one lands in exactly one of the last two passes, including
			// devices whose name is null.
			if (btDeviceName == null || !btDeviceName.toLowerCase(Locale.US).startsWith("bluefly")) {
				deviceList.add(new ListItem(btDevice.getName(), btDevice.getAddress(), false));
			}
		}

	}

	/**
	 * updateStatus runs first so the status row agrees with the stored setting. The STATE_ON text
	 * depends on deviceList's count, so refreshDeviceList has to run before this, as every caller
	 * in this class does.
	 */
	public final void updateInfo() {
		TextView infoText = this.infoText;
		String text = null;

		updateStatus();

		setTitle("Bluetooth");

		final BluetoothAdapter bluetoothAdapterCopy = bluetoothAdapter;
		if (bluetoothAdapterCopy != null) {
			if (bluetoothAdapterCopy.isEnabled()) {
				if (bluetoothAdapterCopy.isDiscovering()) {
					text = "Discovering devices...";
				} else {

					// Reached only when the adapter reports enabled and not discovering; the
					// switch still gives a text for the transitional and unknown states.
					switch (bluetoothAdapterCopy.getState()) {

					case BluetoothAdapter.STATE_OFF:
						text = "Bluetooth is off";
						break;

					case BluetoothAdapter.STATE_ON:

						if (deviceList.getCount() > 0) {
							text = "Paired Bluetooth Devices";
						} else {
							text = "No paired devices found";
						}

						break;

					case BluetoothAdapter.STATE_TURNING_OFF:
						text = "Turning off Bluetooth...";
						break;

					case BluetoothAdapter.STATE_TURNING_ON:
						text = "Turning on Buetooth...";
						break;

					default:
						text = "Bluetooth state unknown";
						break;
					}
				}

			}

			else {
				text = "Bluetooth is disabled";
			}
		}

		else {
			text = "No Bluetooth adapter found";
		}

		infoText.setText(text);
	}


	/**
	 * Shows either "No device configured" with the device text and disconnect control hidden, or
	 * the configured address labelled active or inactive with its colour; disconnect is enabled
	 * only when an address exists.
	 */
	public final void updateStatus() {
		String[] deviceString;
		configuredDeviceString = getSettingsManager().getBlueDeviceName();
		deviceString = configuredDeviceString.split("\n");
		// the stored string is "name\naddress"; the address is the last line
		if (deviceString.length > 1) {
			configuredAddress = deviceString[deviceString.length-1];
		} else {
			configuredAddress = "";
		}
		if (configuredAddress.isEmpty()) {
			statusText.setText("No device configured");
			statusText.setTextColor(getResources().getColor(R.color.text_normalwhite));
			deviceText.setVisibility(View.INVISIBLE);
			deviceText.setText("");
			disconnectText.setVisibility(View.INVISIBLE);
			disconnectText.setEnabled(false);
		} else {
			// Connection state comes from AppState, not from the adapter; onStateChanged reruns
			// this path when AppState reports a connection change.
			if (getAppState().isDeviceConnected()) {
				statusText.setText("Active:");
				statusText.setTextColor(getResources().getColor(R.color.white));
				deviceText.setText(configuredAddress);
				deviceText.setTextColor(getResources().getColor(R.color.text_lightgreen));
			} else {
				statusText.setText("Inactive:");
				statusText.setTextColor(getResources().getColor(R.color.white));
				deviceText.setText(configuredAddress);
				deviceText.setTextColor(getResources().getColor(R.color.white));
			}
			deviceText.setVisibility(View.VISIBLE);
			disconnectText.setVisibility(View.VISIBLE);
			disconnectText.setEnabled(true);
		}
	}

	@Override
	public void onStateChanged(int event) {
		// All other AppState events are ignored here.
		if (event == AppState.DEVICE_CONNECTED_CHANGED) {
			updateInfo();
		}
	}


	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Runs on return from the system Bluetooth settings opened by the pair control, where
		// pairings may have changed. The request and result codes are not checked.
		refreshDeviceList();
		updateInfo();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth);

		// The result is set before the adapter check, so the caller gets RESULT_OK even when the
		// screen closes at once for lack of an adapter.
		setResult(RESULT_OK);
		if (bluetoothAdapter == null) {
			finish();
			return;
		}

		deviceListView = (ListView) findViewById(R.id.item_list);
		infoText = (TextView) findViewById(R.id.info);

		pairText = (TextView) findViewById(R.id.pair);
		pairText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivityForResult(intent, 0);
			}

		});

		refreshText = (TextView) findViewById(R.id.refresh);
		refreshText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				int defaultIndex = DEFAULT_INDEX;
				refreshDeviceList();
				updateInfo();
			}

		});

		helpText = (TextView) findViewById(R.id.help);
		helpText.setEnabled(false);
		helpText.setTextColor(getResources().getColor(R.color.text_normalwhite));

		statusText = (TextView) findViewById(R.id.status);
		statusText.setEnabled(false);
		statusText.setTextColor(getResources().getColor(R.color.text_normalwhite));

		deviceText = (TextView) findViewById(R.id.device);
		deviceText.setEnabled(false);
		deviceText.setTextColor(getResources().getColor(R.color.text_normalwhite));

		disconnectText = (TextView) findViewById(R.id.disconnect);
		disconnectText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Clearing the setting makes the next updateStatus report no device, and
				// refreshVario lets the service act on the change.
				getSettingsManager().setBlueDeviceName("");
				service.refreshVario();
				finish();
			}

		});
		disconnectText.setEnabled(false);

		deviceList = new ItemListAdapter(this, R.layout.list_row_complex, 0);
		deviceListView.setAdapter(deviceList);

		deviceListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				try {
					final BluetoothAdapter bluetoothAdapterCopy = bluetoothAdapter;
					if (bluetoothAdapterCopy == null) {
						return;
					}
					// Any running discovery is stopped before the choice is acted on.
					if (bluetoothAdapterCopy.isDiscovering()) {
						bluetoothAdapterCopy.cancelDiscovery();
					}
					final ListItem item = (ListItem) parent.getItemAtPosition(position);
					// Picking the device that is already configured writes nothing and just closes
					// the screen.
					if (item.detail.equals(configuredAddress)) {
					} else {
						// Stored as title, newline, detail: the same two-line form that
						// updateStatus splits to recover the address.
						getSettingsManager().setBlueDeviceName(item.title+"\n"+item.detail);
						service.refreshVario();
					}
					finish();
				} catch (Exception err) {
				}
			}

		});

		// Runs before onResume's first refreshDeviceList, so configuredAddress is already set when
		// the list is first ordered.
		updateStatus();

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(discoveryReceiver, intentFilter);

		getSettingsManager().addListener(this);
		getAppState().addListener(this);

	}

	@Override
	public void onDestroy() {
		try {
			// Wrapped because unregisterReceiver throws IllegalArgumentException for a receiver
			// that was never registered, which is the case when onCreate finished early without an
			// adapter.
			unregisterReceiver(discoveryReceiver);
		} catch (Exception err) {
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt before updateInfo because the headline reads the list's count.
		refreshDeviceList();
		updateInfo();
	}

}
