/*
 * Builds a plain-text report of the current or last flight from a FlightData snapshot and lets the
 * user send it by email, SMS or a share chooser. onCreate binds the views, starts in the "not
 * flying" layout (help shown, share hidden) and registers the activity with the flight core and
 * the data source; onServiceConnected also makes it the service's flight data listener, and
 * onDestroy clears that. postFlightStatistics moves a snapshot onto the UI thread and, only while
 * the window has focus and the activity is resumed, hands it to the static showFlightStatistics.
 * That method formats every section, switches help, line and share visibility to match the flight
 * state, and stores the text in infoText, which the share dialog reads when it is opened.
 */
package com.rennevik.totalvario.application;

import app.intent.util.AppUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import vario.text.helper.format.TextFormat;
import vario.core.common.ui.BaseActivity;
import vario.core.common.ui.CancelListener;
import vario.core.common.ui.ShareChoiceListener;
import vario.core.common.flight.FlightData;
import vario.core.common.listener.FlightDataListener;
import vario.core.common.util.DateUtil;
import vario.core.common.util.PolarUnits;

import de.deacbwing.totalvario.beta.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class StatisticsActivity extends BaseActivity implements FlightDataListener {
	public static final int NO_RESULT = 0;

	public TextView informationView  = null;
	public ImageView shareButton     = null;
	public View      helpView        = null;
	public View      line2View       = null;

	/**
	 * Last report rendered by showFlightStatistics and also set on informationView; the share
	 * dialog reads it at click time, so it sends exactly what is on screen.
	 */
	public String infoText       = "";
	/**
	 * Tracked by onWindowFocusChanged and checked in postFlightStatistics so the view is only
	 * redrawn while this window has focus.
	 */
	public boolean windowFocused = false;

	//---------------------------------------------------------------------------------------------------------------------

	@Override
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		windowFocused = focus;
	}

	//---------------------------------------------------------------------------------------------------------------------

	@Override
	public void onServiceConnected(MainService serviceConnected) {
		if (serviceConnected != null) {
			// Registers for flight data only once a service is really connected; onDestroy clears
			// this again so the service stops calling a destroyed activity.
			serviceConnected.setFlightDataListener(this);
		}
	}

	//---------------------------------------------------------------------------------------------------------------------

	@Override
	public void onDestroy() {
		if (service != null) {
			service.setFlightDataListener(null);
		}
		super.onDestroy();
	}

	//---------------------------------------------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		finish();
	}

	//---------------------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Flight");
		setContentView(R.layout.activity_statistics);
		// The result is set to OK up front, so the caller gets RESULT_OK however the activity
		// ends, including through onBackPressed.
		setResult(Activity.RESULT_OK);

		informationView = (TextView) findViewById(R.id.information);
		shareButton     = (ImageView) findViewById(R.id.share);

		helpView         = findViewById(R.id.help);
		line2View        = findViewById(R.id.Line2);

		// Initial layout is the "not flying" state; showFlightStatistics flips these three views
		// whenever the flight state changes.
		shareButton.setVisibility(View.INVISIBLE);
		helpView.setVisibility(View.VISIBLE);
		line2View.setVisibility(View.VISIBLE);
		shareButton.setEnabled(true);
		shareButton.setClickable(true);
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// choose: Email, Sms, Share
				Intent ei = AppUtil.createEmailIntent("Flight Statistics", infoText);
				Intent si = AppUtil.createSmsIntent(StatisticsActivity.this, infoText);
				Intent xi = AppUtil.createShareIntent("Flight Statistics", infoText);
				// All three intents are built from infoText when the button is clicked, so each
				// dialog shares the report that is showing at that moment.
				final CharSequence[] items = {"Send Email", "Send SMS", "Share..."};
				AlertDialog alertDialog = new AlertDialog.Builder(StatisticsActivity.this)
						.setTitle("Flight Statistics")
						.setItems(items, new ShareChoiceListener(StatisticsActivity.this, ei, si, xi))
						.setNegativeButton("Cancel", new CancelListener(StatisticsActivity.this))
						.create();

				onDialogCreated(alertDialog);
				alertDialog.show();
				onDialogShown(alertDialog);
			}
		});

		getFlightCore().addListener(this);
		getDataSource().register(this);
	}

	//---------------------------------------------------------------------------------------------------------------------

	public static void showFlightStatistics(StatisticsActivity context, FlightData sd) {

		// durations
		long sec   = (long) sd.duration;                        // total duration
		// Splits whole seconds into h/m/s, e.g. 3725 s gives hours 1, leaves 125 s, then mins 2
		// and sec 5, printed later as "01:02:05".
		long hours = (sec / 3600L);
		sec -= 3600L * hours;
		long mins  = (sec / 60L);
		sec -= 60L * mins;

		// TAS is only reported when the flight core has an air speed source and a maximum air
		// speed was recorded (not NaN).
		boolean gotTAS    = context.getFlightCore().hasAirSpeed() && (!Float.isNaN(sd.maxAirSpeed));
		boolean gotGndSpd = !Float.isNaN(sd.maxGroundSpeed);

		// Each unit setting is an index into the PolarUnits name and factor tables; the vario also
		// uses the speed tables.
		int speedUnit  = context.getFlightCore().getSpeedUnit();
		String speedUS = PolarUnits.speedUnitNames[speedUnit];

		int altUnit = context.getFlightCore().getAltitudeUnit();
		String altUS = PolarUnits.lengthUnitNames[altUnit];

		int varioUnit  = context.getFlightCore().getVarioUnit();
		String varioUS = PolarUnits.speedUnitNames[varioUnit];

		String gpsAlt = "";
		if (!Float.isNaN(sd.maxGpsAltitude)) {
			// Stored altitudes are multiplied by the factor for the chosen unit; the line is
			// omitted when no GPS maximum exists.
			float val = PolarUnits.lengthFactors[altUnit] * sd.maxGpsAltitude;
			gpsAlt = TextFormat.appendFormatWithSuffix(Locale.US, TextFormat.concat("   GPS Alt: max %.0f ", altUS), new Object[]{val}, new StringBuilder(), "\n");
		}

		// A position counts only if both latitude and longitude are non-NaN.
		boolean gotStartPos   = (!Double.isNaN(sd.takeoffLatitude)) && (!Double.isNaN(sd.takeoffLongitude));
		boolean gotLandingPos = (!Double.isNaN(sd.landingLatitude)) && (!Double.isNaN(sd.landingLongitude));
		boolean gotCurrentPos = (!Double.isNaN(sd.currentLatitude)) && (!Double.isNaN(sd.currentLongitude));

		// takeoffTime and duration are scaled by 1000 into milliseconds and the landing time is
		// takeoff plus duration, e.g. takeoff 1000 and duration 600 give 1,600,000 ms.
		long tToff = sd.takeoffTime;
		tToff *= 1000L;
		long tToffMillis = tToff;
		long tLand = sd.duration;
		tLand *= 1000L;
		tLand += tToffMillis;                                 // now landing date/time
		// add takeoff to duration
		long tLandMillis = tLand;

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

		final boolean showToff;
		// A takeoff is shown only for a positive takeoffTime; otherwise the start section falls
		// back to updateTime with a "Started:" header.
		if (sd.takeoffTime > 0L) {
			showToff = true;
		} else {
			showToff = false;
		}
		final boolean landed;
		// "Landed" needs a takeoff, a positive duration, the flying flag cleared and a known
		// landing position; anything else is reported as "Stopped" at updateTime.
		if (showToff && (sd.duration > 0L) && !sd.flying) {
			if (gotLandingPos) {
				landed = true;
			} else {
				landed = false;
			}
		} else { // no toff or still flying
			landed = false;
		}

		String startPostext;
		String altStart = "";
		if (gotStartPos) {
			StringBuilder sb = new StringBuilder();
			TextFormat.appendCoordinate(sd.takeoffLatitude, sb, " ");
			startPostext = sb.append(DateUtil.formatCoordinate(sd.takeoffLongitude)).toString();

			if (!Float.isNaN(sd.takeoffAltitude)) {
				float gpsStartAlt = PolarUnits.lengthFactors[altUnit] * sd.takeoffAltitude;
				altStart = String.format(Locale.US, TextFormat.concat("%.0f ", altUS), gpsStartAlt);
			}
		} else {
			startPostext = "Position unknown";
		}

		String endPostext = "";
		String altEnd     = "";
		String altTOffEnd = "";
		if (gotLandingPos) {
			StringBuilder sb = new StringBuilder();
			TextFormat.appendCoordinate(sd.landingLatitude, sb, " ");
			endPostext = sb.append(DateUtil.formatCoordinate(sd.landingLongitude)).toString();

			if (!Float.isNaN(sd.landingAltitude)) {
				float gpsLandingAlt = PolarUnits.lengthFactors[altUnit] * sd.landingAltitude;
				altEnd = String.format(Locale.US, TextFormat.concat("%.0f ", altUS), gpsLandingAlt);
				// The difference is negated so it reads relative to takeoff, e.g. takeoff 500 and
				// landing 300 give -200; it is only printed when the takeoff altitude is known.
				float altDiff = sd.takeoffAltitude - sd.landingAltitude;
				altDiff = (-1f) * altDiff;                                                            // relative to takeoff
				if (!Float.isNaN(sd.takeoffAltitude)) {
					altTOffEnd = TextFormat.appendFormatWithSuffix(Locale.US, TextFormat.concat("  Alt Toff: %.0f ", altUS), new Object[]{altDiff * PolarUnits.lengthFactors[altUnit]}, new StringBuilder(), "\n");
				}
			}
		} else if (gotCurrentPos) {
			StringBuilder sb = new StringBuilder();
			TextFormat.appendCoordinate(sd.currentLatitude, sb, " ");
			endPostext = sb.append(DateUtil.formatCoordinate(sd.currentLongitude)).toString();

			if (!Float.isNaN(sd.currentAltitude)) {

				float gpsEndAlt = PolarUnits.lengthFactors[altUnit] * sd.currentAltitude;
				altEnd = String.format(Locale.US, TextFormat.concat("%.0f ", altUS), gpsEndAlt);
				float altDiff = sd.takeoffAltitude - sd.currentAltitude;
				altDiff = (-1f) * altDiff;                                                            // relative to takeoff
				if (!Float.isNaN(sd.takeoffAltitude)) {
					altTOffEnd = TextFormat.appendFormatWithSuffix(Locale.US, TextFormat.concat("  Alt Toff: %.0f ", altUS), new Object[]{altDiff * PolarUnits.lengthFactors[altUnit]}, new StringBuilder(), "\n");
				}
			}

		} else { // no position
			endPostext = "Position unknown";
		}

		String startedNear   = "";
		if (gotStartPos) {
			if (sd.takeoffWaypoint != null) {
				if ((sd.takeoffWaypoint.name != null) && (!Float.isNaN(sd.takeoffWaypoint.distance))) {
					// A waypoint is named only when it lies closer than the configured nearRadius;
					// altIndex here holds the distance unit, not the altitude unit.
					if (sd.takeoffWaypoint.distance < context.getSettings().nearRadius) {
						int altIndex = context.getFlightCore().getDistanceUnit();
						float near = PolarUnits.lengthFactors[altIndex] * sd.takeoffWaypoint.distance;
						startedNear = String.format(Locale.US, "Near %s (%.1f %s)\n", DateUtil.formatWaypoint(sd.takeoffWaypoint),
								near, PolarUnits.lengthUnitNames[altIndex]);
					}
				}
			}
		}

		String wpLandingNear = "";
		if (gotLandingPos) {
			if (sd.landingWaypoint != null) {
				if ((sd.landingWaypoint.name != null) && (!Float.isNaN(sd.landingWaypoint.distance))) {
					if (sd.landingWaypoint.distance < context.getSettings().nearRadius) {
						int altIndex = context.getFlightCore().getDistanceUnit();
						wpLandingNear = String.format(Locale.US, "Near %s (%.1f %s)\n", DateUtil.formatWaypoint(sd.landingWaypoint),
								sd.landingWaypoint.distance * PolarUnits.lengthFactors[altIndex], PolarUnits.lengthUnitNames[altIndex]);
					}
				}
			}
		}

		String startString;
		// The start section uses the takeoff time when one exists, and "Near" waypoint text is
		// only added in that case.
		if (showToff) {
			StringBuilder sb = new StringBuilder();
			sb.append("Takeoff: ");
			sb.append(timeFormat.format(tToffMillis)).append(" ").append(DateUtil.formatDate(tToffMillis));
			sb.append("\nGPS ").append(startPostext).append(" ").append(altStart).append("\n");
			sb.append(startedNear);
			startString = sb.toString();
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("Started: ");
			sb.append(timeFormat.format(sd.updateTime)).append(" ").append(DateUtil.formatDate(sd.updateTime));
			sb.append("\nGPS ").append(startPostext).append(" ").append(altStart).append("\n");
			startString = sb.toString();
		}

		String endString;
		// Only a landed flight gets the landing time and landing waypoint; otherwise the end
		// section uses updateTime.
		if (landed) {
			StringBuilder sb = new StringBuilder();
			sb.append("Landing: ");
			sb.append(timeFormat.format(tLandMillis)).append(" ").append(DateUtil.formatDate(tLandMillis));
			sb.append("\nGPS ").append(endPostext).append(" ").append(altEnd).append("\n");
			sb.append(wpLandingNear);
			endString = sb.toString();
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("Stopped: ");
			sb.append(timeFormat.format(sd.updateTime)).append(" ").append(DateUtil.formatDate(sd.updateTime));
			sb.append("\nGPS ").append(endPostext).append(" ").append(altEnd).append("\n");
			endString = sb.toString();
		}

		String maxSink = "";
		// The vario block needs both the plain min and max; the final min line is written into the
		// same builder sb, whose four accumulated lines become maxSink.
		if (!Float.isNaN(sd.minVario) && !Float.isNaN(sd.maxVario)) {
			StringBuilder sb = new StringBuilder();
			sb.append("").append(String.format(Locale.US, TextFormat.concat("     Vario: max %.1f ", varioUS), PolarUnits.speedFactors[varioUnit] * sd.maxVario)).append("\n");
			sb.append(String.format(Locale.US, "            min %.1f " + varioUS, sd.minVario * PolarUnits.speedFactors[varioUnit])).append("\n");
			sb.append(String.format(Locale.US, "            Int. max %.1f " + varioUS, sd.maxIntegratedVario * PolarUnits.speedFactors[varioUnit])).append("\n");
			maxSink = TextFormat.appendFormatWithSuffix(Locale.US, "                 min %.1f " + varioUS, new Object[]{sd.minIntegratedVario * PolarUnits.speedFactors[varioUnit]}, sb, "\n");
		}

		String gLoad = "";
		if (!Float.isNaN(sd.maxGLoad) && !Float.isNaN(sd.minGLoad)) {
			StringBuilder sb = new StringBuilder();
			sb.append("").append(String.format(Locale.US, "    G Load: max %.1f", sd.maxGLoad));
			gLoad = TextFormat.appendFormatWithSuffix(Locale.US, " min %.1f ", new Object[]{sd.minGLoad}, sb, "\n");
		}

		StringBuilder sb = new StringBuilder();
		// Zero-padded to two digits each, so 1 h 2 min 5 s prints as "01:02:05".
		String duration = TextFormat.appendFormatWithSuffix(Locale.US, "  Duration: %02d:%02d:%02d", new Object[]{hours, mins, sec}, sb, "\n");

		String gndSpeed = "";
		if (gotGndSpd) {
			StringBuilder sb4 = new StringBuilder();
			gndSpeed = TextFormat.appendFormatWithSuffix(Locale.US, TextFormat.concat(" GND Speed: max %.1f ", speedUS), new Object[]{PolarUnits.speedFactors[speedUnit] * sd.maxGroundSpeed}, sb4, "\n");
		}

		String tasSpeed = "";
		if (gotTAS) {
			StringBuilder sb5 = new StringBuilder();
			tasSpeed = TextFormat.appendFormatWithSuffix(Locale.US, TextFormat.concat(" TAS Speed: max %.1f ", speedUS), new Object[]{PolarUnits.speedFactors[speedUnit] * sd.maxAirSpeed}, sb5, "\n");
		}

		String fromReplay = "";
		if (sd.replay) {
			fromReplay = " (Replay)";
		}

		String result;
		// Three layouts follow: a live report with an "Updated" time while flying, a one-line
		// message with help shown when no takeoff happened, and a "Last flight" report with start
		// and end sections after a takeoff.
		if (sd.flying) {
			context.helpView.setVisibility(View.GONE);
			context.line2View.setVisibility(View.GONE);
			context.shareButton.setVisibility(View.VISIBLE);
			result = "\nFlying" + fromReplay + "\n\n" + startString + "\n" + duration + altTOffEnd + gndSpeed + tasSpeed + gpsAlt + maxSink + gLoad +
					"\n    Updated " + timeFormat.format(sd.updateTime) + " " + DateUtil.formatDate(sd.updateTime) + "\n";
			context.infoText = result;

		} else { // not flying
			// tToffMillis is takeoffTime times 1000, so this branch matches the case where
			// showToff is false.
			if (tToffMillis <= 0L) {
				String msg = TextFormat.concat("\n Not flying", fromReplay);
				context.infoText = msg;
				context.helpView.setVisibility(View.VISIBLE);
				context.line2View.setVisibility(View.VISIBLE);
				context.shareButton.setVisibility(View.INVISIBLE);

			} else {
				context.helpView.setVisibility(View.GONE);
				context.line2View.setVisibility(View.GONE);
				context.shareButton.setVisibility(View.VISIBLE);
				result = "\nLast flight" + fromReplay + "\n\n" + startString + "\n" + endString + "\n" + duration + altTOffEnd + gndSpeed + tasSpeed + gpsAlt + maxSink + gLoad;
				context.infoText = result;
			}
		}

		// Every branch has set infoText, so the view and the shared text always agree.
		context.informationView.setText(context.infoText);
	}

	public void postFlightStatistics(final FlightData sd) {
		runOnUiThread(new Runnable() {
			//---------------------------------------------------------------------------------------------------------------------
			@Override
			public void run() {
				try {
					// Updates that arrive while the window is unfocused or the activity is paused
					// are dropped, and any exception from the views is swallowed so it cannot
					// crash the UI thread.
					if (windowFocused) {
						if (resumed) {
							showFlightStatistics(StatisticsActivity.this, sd);
						}
					}
				} catch (Exception e) {
					// errors while updating the view are ignored
				}
			}
		});
	}
}
