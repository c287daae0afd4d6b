/*
 * Builds a plain-text flight summary from a FlightSnapshot and shows it in a TextView, with a
 * share button that offers the same text by email, SMS or a share chooser. The activity registers
 * itself with the bound MainService in onServiceBound and undoes that in onDestroy. Snapshots
 * arrive through showStatistics, which moves to the UI thread and calls the static
 * updateStatistics only while the window has focus and the activity is resumed. updateStatistics
 * reads unit choices from the settings manager and formats each section. It then picks one of
 * three layouts (flying, last flight, not flying) and toggles the help, divider and share views to
 * match. The text last built is kept in statisticsText, so the share dialog sends what is on
 * screen.
 */
package com.rennevik.totalvario.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseServiceActivity;
import app.ballistics.FlightSnapshot;
import app.math.UnitTables;
import app.math.VarioUtils;
import app.ui.actions.StatisticsCancelListener;
import app.ui.actions.StatisticsChoiceListener;
import app.util.AppHelpers;
import c.b.a.callback.PitotListener;

import app.geometry.AngleMath;

import com.rennevik.totalvario.MainService;

import de.deacbwing.totalvario.beta.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class StatisticsActivity extends BaseServiceActivity implements PitotListener {

    /**
     * View references are looked up once in onCreate; updateStatistics writes to them directly, so
     * it must not run before onCreate has set them.
     */
    public TextView informationView        = null;
    public ImageView        shareView      = null;
    public View      helpView               = null;
    public View      line2View               = null;

    /**
     * Last rendered summary. It starts empty and the share button reads it at click time, so
     * sharing before any snapshot sends an empty body.
     */
    public String statisticsText   = "";
    /**
     * Mirrors onWindowFocusChanged; together with the base class resumed flag it decides whether
     * showStatistics redraws.
     */
    public boolean          hasWindowFocus = false;



    @Override
    public void onDestroy() {

        // Undoes the registration made in onServiceBound before the base class tears down.
        MainService service = super.service;
        if (service != null) {
            service.setPitotListener(null);
        }
        super.onDestroy();
    }

    /**
     * May be called from any thread; the work is posted to the UI thread because updateStatistics
     * touches views. Snapshots that arrive while the activity is hidden or unfocused are dropped,
     * not queued, so the screen changes only with the next snapshot after it becomes visible
     * again.
     */
    public void showStatistics(final FlightSnapshot result) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // show only if visible
                    if (StatisticsActivity.this.hasWindowFocus
                            && StatisticsActivity.this.resumed) {
                        updateStatistics(StatisticsActivity.this, result);
                    }
                } catch (final Exception ex) {
                    Log.e("StatisticsActivity", "Failed to update statistics", ex);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always closes the activity; RESULT_OK was already set in onCreate.
        finish();
    }

    /**
     * Initialize the {@code TextView}s and settings listener.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        setTitle("Flight");
        setContentView(R.layout.activity_statistics);
        // The result is set up front so the caller sees RESULT_OK however the activity is closed.
        setResult(Activity.RESULT_OK);

        // get the widget references
        informationView = (TextView)  findViewById(R.id.information);
        shareView     = (ImageView)         findViewById(R.id.share);
        helpView = findViewById(R.id.help);
        line2View = findViewById(R.id.Line2);

        // (re-)configure share button
        shareView.setVisibility(View.INVISIBLE);
        helpView.setVisibility(View.VISIBLE);
        line2View.setVisibility(View.VISIBLE);

        shareView.setEnabled(true);
        shareView.setClickable(true);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three intents are built on each click from the current statisticsText, so
                // they always take the text last shown.
                Intent intentEmail = AngleMath.createEmailIntent("Flight Statistics",
                        StatisticsActivity.this.statisticsText);
                Intent intentSms = AngleMath.createSmsIntent(StatisticsActivity.this, StatisticsActivity.this.statisticsText);
                Intent intentShare = AngleMath.createShareIntent("Flight Statistics",
                        StatisticsActivity.this.statisticsText);

                CharSequence[] items = { "Send Email", "Send SMS", "Share..." };
                AlertDialog dialog = new AlertDialog.Builder(StatisticsActivity.this).setTitle(
                        "Flight Statistics").setItems(items,
                        new StatisticsChoiceListener(StatisticsActivity.this,
                                intentEmail, intentSms, intentShare)).setNegativeButton(
                        "Cancel", new StatisticsCancelListener(StatisticsActivity.this)).create();

                StatisticsActivity.this.configureDialog(dialog);
                dialog.show();
                // Called after show(), once the dialog's buttons exist.
                StatisticsActivity.this.scaleDialogButtons(dialog);
            }
        });

        // activity listens to setting changes
        this.getSettingsManager().addListener( this);
        this.getAppState().addListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        this.hasWindowFocus = hasWindowFocus;
    }

    @Override
    public void onServiceBound(final MainService service) {
        // A null service is ignored, leaving the screen at its initial text.
        if (service != null) {
            service.setPitotListener( this);
        }
    }

    public static final int DEFAULT_INT = 0;

    /**
     * Must run on the UI thread because it sets view visibility and text. The time fields are
     * treated as whole seconds. For example, switchOnMs 3725 gives hours 1, minutes (3725-3600)/60
     * = 2 and seconds 3725-3600-120 = 5, shown as 01:02:05.
     */
    public static  void updateStatistics(StatisticsActivity activity, FlightSnapshot result) {
        final long switchMs = result.switchOnMs;
        final long hours = switchMs / 3600L;
        final long minutes = (switchMs - (hours * 3600L)) / 60L;
        final long seconds = switchMs - (hours * 3600L) - minutes * 60L;

        // TAS is shown only when the air-speed setting is on and qnhHpa holds a value; ground
        // speed depends only on tempSensorC not being NaN.
        final boolean hasTas = activity.getSettingsManager().isEnableAirSpeed() && !Float.isNaN(result.qnhHpa);
        final boolean hasGndSpeed = !Float.isNaN(result.tempSensorC);
        final int speedUnit = activity.getSettingsManager().getSpeedUnit();
        // Each unit setting is an index into the parallel UnitTables label and factor arrays.
        // Altitudes use the height unit, and the vario label comes from speedLabels indexed by the
        // lift unit.
        final String speedUnitLabel = UnitTables.speedLabels[speedUnit];
        final int distanceUnit = activity.getSettingsManager().getHeightUnit();
        final String distanceUnitLabel = UnitTables.distanceLabels[distanceUnit];
        final int varioUnit = activity.getSettingsManager().getLiftUnit();
        final String varioUnitLabel = UnitTables.speedLabels[varioUnit];

        String strGpsAltMax = "";

        // A NaN tasMpS leaves the GPS altitude line empty, so it adds nothing to the
        // concatenations below.
        if (!Float.isNaN(result.tasMpS)) {
            StringBuilder sbGpsAltMax = new StringBuilder();
            strGpsAltMax = AppHelpers.formatAppend(Locale.US,
                    AppHelpers.concatPair("   GPS Alt: max %.0f ", distanceUnitLabel),
                    new Object[]{result.tasMpS*UnitTables.distanceFromMeters[distanceUnit]}, sbGpsAltMax, "\n");
        }

        // A position counts only when both coordinates are non-NaN. The C point is the fallback
        // for the landing line when the B position is missing.
        final boolean hasTakeoffPos = !Double.isNaN(result.longDeg) && !Double.isNaN(result.latDeg);
        final boolean hasLandingPos = !Double.isNaN(result.longDegB) && !Double.isNaN(result.latDegB);
        final boolean hasManualPoint = !Double.isNaN(result.longDegC) && !Double.isNaN(result.latDegC);

        // cycleTickMs and switchOnMs are seconds here, so both are scaled by 1000 for the time
        // formatter, and landing is takeoff plus duration. Example: takeoff 1000 s and duration
        // 600 s give a landing at 1600000 ms.
        final long takeoffMs = result.cycleTickMs * 1000L;    // timestamp at takeoff
        final long landingMs = result.switchOnMs * 1000L + takeoffMs;  // timestamp at landing

        final Locale locale = Locale.US;
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", locale);
        final SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss", locale);

        // A zero or negative cycleTickMs means no takeoff was recorded. A landing also needs a
        // positive duration, flagA false and a B position; otherwise the second block reads
        // "Stopped" at timestampMs.
        final boolean hasTakeoff = (result.cycleTickMs > 0);
        final boolean hasLanded = hasTakeoff && (result.switchOnMs > 0) && !result.flagA &&  hasLandingPos;

        String strTakeoffPos = "Position unknown";
        String strTakeoffAlt = "";
        String strLandingPos = "Position unknown";
        String strLandingAlt = "";
        String strAltToff = "";
        String strNearTakeoff = "";
        String strNearLanding = "";

        // takeoff position
        if (hasTakeoffPos) {
            strTakeoffPos = VarioUtils.formatLatitude(result.latDeg) + " " +
                    VarioUtils.formatLongitude(result.longDeg);
            if (!Float.isNaN(result.altM)) {
                final String format = AppHelpers.concatPair("%.0f ", distanceUnitLabel);
                strTakeoffAlt = String.format(locale, format, result.altM*UnitTables.distanceFromMeters[distanceUnit]);
            }
        }

        if (hasLandingPos) {
            strLandingPos = VarioUtils.formatLatitude(result.latDegB) + " " +
                    VarioUtils.formatLongitude(result.longDegB);
            if (!Float.isNaN(result.altMB)) {
                final String format = AppHelpers.concatPair("%.0f ", distanceUnitLabel);
                strLandingAlt = String.format(locale, format, result.altMB*UnitTables.distanceFromMeters[distanceUnit]);
                // Signed height change from takeoff to landing: takeoff 1200 m and landing 450 m
                // give -750. It is only printed when altM is also known, since a NaN altM makes
                // the difference NaN.
                final float altToff = -(result.altM-result.altMB);
                if (!Float.isNaN(result.altM)) {
                    StringBuilder sb = new StringBuilder();
                    strAltToff = AppHelpers.formatAppend(locale,
                            AppHelpers.concatPair("  Alt Toff: %.0f ", distanceUnitLabel),
                            new Object[]{altToff*UnitTables.distanceFromMeters[distanceUnit]}, sb, "\n");
                }
            }
        } else if (hasManualPoint) {
            strLandingPos = VarioUtils.formatLatitude(result.latDegC) + " " +
                    VarioUtils.formatLongitude(result.longDegC);
            if (!Float.isNaN(result.altMC)) {
                final String format = AppHelpers.concatPair("%.0f ", distanceUnitLabel);
                strLandingAlt = String.format(locale, format, result.altMC*UnitTables.distanceFromMeters[distanceUnit]);
                final float altToff = -(result.altM-result.altMC);
                if (!Float.isNaN(result.altM)) {
                    StringBuilder sb = new StringBuilder();
                    strAltToff = AppHelpers.formatAppend(locale,
                            AppHelpers.concatPair("  Alt Toff: %.0f ", distanceUnitLabel),
                            new Object[]{altToff*UnitTables.distanceFromMeters[distanceUnit]}, sb, "\n");
                }
            }
        }

        // The near-waypoint line appears only for a named waypoint closer than the service
        // helper's nearWpLimitM. Its distance uses the distance-unit setting, not the height unit
        // used for altitudes, and is shown to one decimal.
        if (hasTakeoffPos && result.sensorA != null && result.sensorA.name != null &&
                !Float.isNaN(result.sensorA.distance) &&
                result.sensorA.distance < activity.getServiceHelper().nearWpLimitM) {
            int waypointUnit = activity.getSettingsManager().getDistanceUnit();
            strNearTakeoff = String.format(locale, "Near %s (%.1f %s)\n",
                    VarioUtils.waypointDisplayName(result.sensorA),
                    result.sensorA.distance * UnitTables.distanceFromMeters[waypointUnit],
                    UnitTables.distanceLabels[waypointUnit]);
        }
        // This check requires the B position, so a landing line built from the C point never gets
        // a near-waypoint line.
        if (hasLandingPos && result.sensorB != null && result.sensorB.name != null &&
                !Float.isNaN(result.sensorB.distance) &&
                result.sensorB.distance < activity.getServiceHelper().nearWpLimitM) {
            int waypointUnit = activity.getSettingsManager().getDistanceUnit();
            strNearLanding = String.format(locale, "Near %s (%.1f %s)\n",
                    VarioUtils.waypointDisplayName(result.sensorB),
                    result.sensorB.distance * UnitTables.distanceFromMeters[waypointUnit],
                    UnitTables.distanceLabels[waypointUnit]);
        }

        // format texts
        String strTakeoff;
        // Without a takeoff, the first block falls back to "Started" with the snapshot timestamp
        // and leaves out the near-waypoint line.
        if (hasTakeoff) {
            strTakeoff = new StringBuilder()
                .append("Takeoff: ")
                .append(tf.format(takeoffMs))
                .append(" ")
                .append(VarioUtils.formatUtcOffset(takeoffMs))
                .append("\nGPS ")
                .append(strTakeoffPos)
                .append(" ")
                .append(strTakeoffAlt)
                .append("\n")
                .append(strNearTakeoff) // empty if not needed
                .toString();
        } else {
            strTakeoff = new StringBuilder()
                .append("Started: ")
                .append(tf.format(result.timestampMs))
                .append(" ")
                .append(VarioUtils.formatUtcOffset(result.timestampMs))
                .append("\nGPS ")
                .append(strTakeoffPos)
                .append(" ")
                .append(strTakeoffAlt)
                .append("\n")
                .toString();
        }
        String strLanding;
        if (hasLanded) {
            strLanding = new StringBuilder()
                .append("Landing: ")
                .append(tf.format(landingMs))
                .append(" ")
                .append(VarioUtils.formatUtcOffset(landingMs))
                .append("\nGPS ")
                .append(strLandingPos)
                .append(" ")
                .append(strLandingAlt)
                .append("\n")
                .append(strNearLanding) // empty if not needed
                .toString();
        } else {
            strLanding = new StringBuilder()
                .append("Stopped: ")
                .append(tf.format(result.timestampMs))
                .append(" ")
                .append(VarioUtils.formatUtcOffset(result.timestampMs))
                .append("\nGPS ")
                .append(strLandingPos)
                .append(" ")
                .append(strLandingAlt)
                .append("\n")
                .toString();
        }
        String strVario = "";
        // The vario block is included only when both pitotValueA and pitotValueB are set; all four
        // values use the same lift-unit factor.
        if (!Float.isNaN(result.pitotValueB) && !Float.isNaN(result.pitotValueA)) {
            StringBuilder sbVario = new StringBuilder();
            strVario = sbVario
                .append(String.format(locale, AppHelpers.concatPair("     Vario: max %.1f ", varioUnitLabel),
                        result.pitotValueA * UnitTables.speedFromMetersPerSecond[varioUnit]))
                .append("\n")
                .append(String.format(locale, AppHelpers.concatPair("            min %.1f ", varioUnitLabel),
                        result.pitotValueB * UnitTables.speedFromMetersPerSecond[varioUnit]))
                .append("\n")
                .append(String.format(locale, AppHelpers.concatPair("            Int. max %.1f ", varioUnitLabel),
                        result.pitotValueC * UnitTables.speedFromMetersPerSecond[varioUnit]))
                .append("\n")
                .append(String.format(locale, AppHelpers.concatPair("                 min %.1f ", varioUnitLabel),
                        result.pitotValueD * UnitTables.speedFromMetersPerSecond[varioUnit]))
                .append("\n")
                .toString();
        }
        String strGLoad = "";
        // G load has no unit, so no conversion is applied.
        if (!Float.isNaN(result.gLoadMax) && !Float.isNaN(result.gLoadMin)) {
            strGLoad = new StringBuilder()
                .append(String.format(locale, "    G Load: max %.1f", result.gLoadMax))
                .append(String.format(locale, " min %.1f ", result.gLoadMin))
                .append("\n")
                .toString();
        }
        // %02d pads to two digits but does not cap, so 100 hours prints as 100.
        String strDuration = new StringBuilder()
            .append(String.format(locale, "  Duration: %02d:%02d:%02d", hours, minutes, seconds))
            .append("\n")
            .toString();
        String strGndSpeed = "";
        if (hasGndSpeed) {
            StringBuilder sbGndSpeed = new StringBuilder();
            strGndSpeed = AppHelpers.formatAppend(locale, AppHelpers.concatPair(" GND Speed: max %.1f ", speedUnitLabel),
                    new Object[]{(result.tempSensorC*UnitTables.speedFromMetersPerSecond[speedUnit])}, sbGndSpeed, "\n");

        }
        String strTas = "";
        if (hasTas) {
            StringBuilder sbTas = new StringBuilder();
            strTas = AppHelpers.formatAppend(locale, AppHelpers.concatPair(" TAS Speed: max %.1f ", speedUnitLabel),
                    new Object[]{(result.qnhHpa*UnitTables.speedFromMetersPerSecond[speedUnit])}, sbTas, "\n");
        }

        // flagB appends " (Replay)" to whichever heading is chosen.
        final String strReplay = (result.flagB) ? " (Replay)" : "";

        // flying?
        if (result.flagA) {
            // title
            activity.helpView.setVisibility(View.GONE);
            activity.line2View.setVisibility(View.GONE);
            activity.shareView.setVisibility(View.VISIBLE);

            // While flagA is set, the landing block is replaced by an Updated time taken from
            // timestampMs.
            StringBuilder sb = new StringBuilder();
            sb.append("\nFlying").append(strReplay).append("\n\n");
            AppHelpers.appendFour(sb, strTakeoff, "\n",
                       strDuration, strAltToff);
            AppHelpers.appendFour(sb, strGndSpeed, strTas, strGpsAltMax, strVario);

            activity.statisticsText = sb.append(strGLoad).append("\n")
                .append("    Updated ")
                .append(tf.format(result.timestampMs)).append(" ")
                .append(VarioUtils.formatUtcOffset(result.timestampMs))
                .append("\n")
                .toString();
        } else {
            // not flying
            if (takeoffMs <= 0) {
                // Only the heading is shown when no takeoff time exists; help and divider come
                // back and share is hidden again.
                activity.statisticsText = AppHelpers.concatPair("\n Not flying", strReplay);
                activity.helpView.setVisibility(View.VISIBLE);
                activity.line2View.setVisibility(View.VISIBLE);
                activity.shareView.setVisibility(View.INVISIBLE);
            } else {
                activity.helpView.setVisibility(View.GONE);
                activity.line2View.setVisibility(View.GONE);
                activity.shareView.setVisibility(View.VISIBLE);

                // A finished flight shows the takeoff block, then the landing or stopped block,
                // then duration and the remaining stats; empty section strings add nothing.
                StringBuilder sb = new StringBuilder();
                sb.append("\nLast flight").append(strReplay).append("\n\n");
                AppHelpers.appendFour(sb, strTakeoff, "\n",
                        strLanding, "\n");
                AppHelpers.appendFour(sb, strDuration, strAltToff, strGndSpeed, strTas);
                activity.statisticsText = sb.append(strGpsAltMax)
                    .append(strVario)
                    .append(strGLoad)
                    .toString();
            }
        }
        // The same string is stored and displayed, which keeps the share text in step with the
        // screen.
        activity.informationView.setText(activity.statisticsText);
    }
}
