/*
 * Dialog that shows how much live-tracking data is still unsent and lets the user abort
 * transmission. It binds TrackingService through the application context, sets itself as the
 * service's listener, and receives pending counts through onIndices, which shows them only while
 * the activity is resumed. Counts passed in the intent are shown at once; otherwise a checking
 * message stays and abort stays disabled until counts arrive. Aborting sets the worker's
 * flushRequested flag under both locks, wakes the worker, and closes the dialog.
 */
package com.rennevik.totalvario.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import c.b.a.callback.IndexListener;
import app.tracking.TrackingWorker;

import com.rennevik.totalvario.tracking.TrackingService;

import de.deacbwing.totalvario.beta.R;

public class ClearTrackingActivity extends Activity implements IndexListener {

	public static final int DEFAULT_INDEX = 0;

	public final String simpleName = getClass().getSimpleName();
	public TrackingService trackingService = null;
	public TextView noteText = null;
	public Button abortAllButton = null;
	public Button closeButton = null;
	/**
	 * Set in onResume and cleared in onPause; onIndices checks it so counts are not drawn while
	 * the dialog is in the background.
	 */
	public boolean resumed = false;
	/**
	 * Records that bindService was issued, so onCreate does not bind twice and onDestroy unbinds
	 * only then.
	 */
	public boolean bound = false;

	public ClearTrackingActivity() {
		super();
	}

	@Override
	public void onDestroy() {
		// The listener is cleared first so the service stops calling onIndices on a destroyed
		// activity. Unbinding uses the application context because binding did.
		TrackingService trackingServiceCopy = trackingService;
		if (trackingServiceCopy != null) {
			trackingServiceCopy.listener = null;
		}
		if (bound) {
			getApplicationContext().unbindService(serviceConnection);
		}
		bound = false;
		trackingService = null;
		super.onDestroy();
	}

	/**
	 * Sessions take priority over samples. For example, (1, 500) shows the one-session text, (3,
	 * 0) shows 3 pending sessions, (0, 42) shows 42 positions, and (0, 0) closes the dialog
	 * because nothing is pending.
	 */
	public final void showPendingCounts(final int loggedSessions, final int pendingSamples) {
		abortAllButton.setEnabled(true);
		if (loggedSessions == 1) {
			noteText.setText("There is one open session.\n\nTransmission can be aborted forcefully. Any data not yet transmitted is lost. Data already transmitted to the server is not affected.");
			return;
		}
		if (loggedSessions > 1) {
			noteText.setText("There are " + loggedSessions + " pending sessions.\n\nTransmission can be aborted forcefully. Any data not yet transmitted is lost. Data already transmitted to the server is not affected.");
			return;
		}

		if (pendingSamples == 0) {
			finish();
			return;
		}

		noteText.setText("There are " + pendingSamples + " untransmitted positions.\n\nTransmission can be aborted forcefully. Any data not yet transmitted is lost. Data already transmitted to the server is not affected.");

	}

	@Override
	public void onIndices(final int[] pendingCounts) {
		if (pendingCounts == null) {
			return;
		}
		final int loggedSessions = pendingCounts[2];
		final int pendingSamples = pendingCounts[3];
		runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					if (resumed) {
						showPendingCounts(loggedSessions, pendingSamples);
					}
				} catch (Exception err) {
					int defaultIndex = DEFAULT_INDEX;
				}
			}
		});
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Requested before setContentView, as Android requires, so the left icon can be set
		// afterwards.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setTitle("Live Tracking");
		setContentView(R.layout.activity_cleartracking);
		// Touching outside does not dismiss the dialog; only the buttons or showPendingCounts
		// close it.
		setFinishOnTouchOutside(false);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_antenna_108);
		final Intent intent = getIntent();
		int loggedSessions = intent.getIntExtra("sessions", 0);
		int pendingSamples = intent.getIntExtra("total", 0);

		closeButton = (Button)findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int defaultIndex = DEFAULT_INDEX;
				finish();
			}
		});

		noteText = (TextView)findViewById(R.id.note);

		abortAllButton = (Button)findViewById(R.id.abortAllButton);
		abortAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int defaultIndex = DEFAULT_INDEX;
				final TrackingService trackingServiceCopy = trackingService;
				// Without a bound service, nothing is aborted and the dialog stays open.
				if (trackingServiceCopy != null) {
					// lock keeps the worker from changing while the abort is set up. The
					// flag is written under worker.lock, then interruptSleep() wakes the worker.
					synchronized (trackingServiceCopy.lock) {
						// If no worker thread exists, the service lock is still taken, but nothing
						// follows except finish.
						if (trackingServiceCopy.trackingThread != null) {
							trackingServiceCopy.appState.removeActiveItem("CheckTrackAccount");
							final TrackingWorker worker = trackingServiceCopy.trackingThread;
							synchronized (worker.lock) {
								worker.flushRequested = true;
							}
							worker.interruptSleep();
						}
					}
					finish();
				}
			}
		});

		noteText.setText("Checking status ...\n\nTransmission can be aborted forcefully. Any data not yet transmitted is lost. Data already transmitted to the server is not affected.");
		abortAllButton.setEnabled(false);

		if (!bound) {
			getApplicationContext().bindService(new Intent(this, TrackingService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}
		bound = true;

		// Skipped when both counts are zero, because showPendingCounts would close the dialog
		// before the service had reported.
		if (loggedSessions > 0 || pendingSamples > 0) {
			showPendingCounts(loggedSessions, pendingSamples);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
	}

	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
			int defaultIndex = DEFAULT_INDEX;
			// The cast to TrackingService.LocalBinder ties this binding to the in-process service.
			trackingService = ((TrackingService.LocalBinder)binder).getService();
			trackingService.listener = ClearTrackingActivity.this;
		}
		@Override
		public void onServiceDisconnected(final ComponentName className) {
			int defaultIndex = DEFAULT_INDEX;
			trackingService = null;
		}
	};

}
