/*
 * Progress dialog for converting one log file. The intent supplies the file path and a target
 * format. Once the service is bound, a ConversionTask is created, stored in the service's
 * companionLink and started. The task lives on the service, and its target is pointed back at the
 * current activity on bind and on resume, so a recreated activity picks up the running task. A
 * saved "ACTIVE" flag stops a recreated activity from starting a second conversion.
 */
package com.rennevik.totalvario.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.base.BaseServiceActivity;
import app.callback.CompanionListener;
import app.flight.log.ConversionTask;

import com.rennevik.totalvario.MainService;

import de.deacbwing.totalvario.beta.R;

import java.io.File;

public class ConversionActivity extends BaseServiceActivity implements CompanionListener {

	public static final int DEFAULT_INDEX = 0;

	public ProgressBar progressBar = null;
	public Button cancelButton = null;
	public TextView statusText = null;
	public TextView noteText = null;

	public String absolutePath = null;
	public int format = 0;
	/**
	 * True once a task has been started for this screen; saved and restored across recreation.
	 */
	public boolean started = false;

	@Override
	public void onDestroy() {
		MainService serviceCopy = super.service;
		if (serviceCopy != null) {
			serviceCopy.setCompanionListener(null);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		MainService serviceCopy = super.service;
		if (serviceCopy != null) {
			final ConversionTask task = serviceCopy.companionLink;
			if (task != null) {
				task.target = this;
			}
		}
	}

	@Override
	public void onServiceBound(final MainService serviceCopy) {
		if (serviceCopy != null) {
			if (!started) {
				try {
					final String path = absolutePath;
					final int targetFormat = format;
					// cancel any previous conversion before starting a new one
					final ConversionTask previousTask = serviceCopy.companionLink;
					if (previousTask != null) {
						previousTask.cancelled = true;
					}
					serviceCopy.companionLink = null;
					final ConversionTask newTask = new ConversionTask(path, targetFormat, serviceCopy.appState, serviceCopy.settingsStore, serviceCopy.systemSettings);
					serviceCopy.companionLink = newTask;
					newTask.target = this;
					newTask.start();
					started = true;
				} catch (Exception err) {
					onConversionError(err);
				}
			}
			// Runs even when started was already true, which reattaches a running task to a
			// recreated activity.
			final ConversionTask task = serviceCopy.companionLink;
			if (task != null) {
				task.target = this;
			}
		}
	}

	/**
	 * Posts the failure dialog to the UI thread; the exception's details are not shown to the
	 * user.
	 */
	public void onConversionError(final Exception err) {
		runOnUiThread(new ConversionFailureTask(this));
	}

	public AlertDialog showErrorDialog(final String title, final String text) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
		builder.setTitle(title);
		builder.setMessage(text);
		builder.setIcon(R.drawable.ic_warning_red_96);
		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface arg0, final int arg1) {
				ConversionActivity.this.finish();
			}});
		final AlertDialog alert = builder.create();
		configureDialog(alert);
		alert.show();
		scaleDialogButtons(alert);
		return alert;
	}

	@Override
	public void setupViews() {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			// Restored before super.onCreate, so the flag holds the saved value from the start of
			// setup.
			started = savedInstanceState.getBoolean("ACTIVE", false);
		} else {
			started = false;
		}
		super.onCreate(savedInstanceState);
		setTitle("Converting");
		setContentView(R.layout.activity_conversion);
		setFinishOnTouchOutside(false);

		final Intent intent = getIntent();
		absolutePath = intent.getStringExtra("absolutePath");
		format = intent.getIntExtra("format", 0);

		progressBar = (ProgressBar) findViewById(R.id.progessBar);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		statusText = (TextView) findViewById(R.id.text);
		noteText = (TextView) findViewById(R.id.note);

		// Formats 1 to 3 set the description; any other value closes the screen, though the rest
		// of onCreate still runs.
		if (format == 1) {
			statusText.setText("Migrating " + (new File(absolutePath)).getName());
		} else if (format == 2) {
			statusText.setText((new File(absolutePath)).getName() + " to GPX");
		} else if (format == 3) {
			statusText.setText((new File(absolutePath)).getName() + " to IGC");
		} else {
			finish();
		}

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling flags the task and drops it from the service, but leaves this screen
				// open.
				MainService serviceCopy = service;
				if (serviceCopy != null) {
					final ConversionTask task = serviceCopy.companionLink;
					if (task != null) {
						task.cancelled = true;
					}
					serviceCopy.companionLink = null;
				}
			}
		});

	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("ACTIVE", started);
	}

}
