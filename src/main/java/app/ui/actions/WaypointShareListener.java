/*
 * Handles the share menu for one waypoint. Items 0 to 2 launch the email, SMS and other intents
 * given to the constructor. Item 3 builds a text description of the waypoint from its name, style,
 * code and coordinates and wraps it in new email, SMS and share intents. It then opens a second
 * dialog that lists those three ways to send it, with a Cancel button.
 */
package app.ui.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

import app.math.UnitTables;
import app.math.VarioUtils;
import app.util.AppHelpers;
import app.waypoint.Waypoint;
import app.waypoint.WaypointTypes;

import app.geometry.AngleMath;

import java.util.Locale;

public class WaypointShareListener implements DialogInterface.OnClickListener {

    public final WaypointSelectActivity activity;
    public final Intent emailIntent;
    public final Intent smsIntent;
    public final Intent otherIntent;
    public final Waypoint waypoint;


    public WaypointShareListener(WaypointSelectActivity activity,
                                 Intent emailIntent,
                                 Intent smsIntent,
                                 Intent otherIntent,
                                 Waypoint w) {

        this.activity = activity;
        this.emailIntent = emailIntent;
        this.smsIntent = smsIntent;
        this.otherIntent = otherIntent;
        waypoint = w;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Item 0 goes through the activity's chooser titled "Select Application". Items 1 and 2
        // are launched directly.
        if (which == 0) {
            // email
            activity.startChooser(emailIntent, "Select Application");
        } else if (which == 1) {
            // sms
            activity.launchActivity(smsIntent);
        } else if (which == 2) {
            // other
            activity.launchActivity(otherIntent);
        } else if (which == 3) {
            // share waypoint as text
            final Waypoint w = waypoint;

            // The height unit setting is an index into the parallel conversion-factor and label
            // arrays of UnitTables.
            int unitsIndex = activity.getSettingsManager().getHeightUnit();

            //  Construct a descriptive text

            String nameInfo = "";
            String typeInfo = "";
            String codeInfo = "";
            String elevationInfo = "";
            String locationInfo = "";
            String links = "";

            // A blank name is replaced by the style name plus "(unnamed)", and typeInfo stays
            // empty so the style does not appear twice. For example, a name of "  " yields the
            // single line "<style name> (unnamed)".
            if (w.name.trim().isEmpty()) {
                nameInfo = WaypointTypes.styleName(w.style) + " (unnamed)  \n";
            } else {
                nameInfo = w.name.trim() + "  \n";
                typeInfo = WaypointTypes.styleName(w.style) + "  \n";
            }

            // A blank code adds no line.
            if (!w.code.trim().isEmpty()) {
                codeInfo = w.code.trim() + "  \n";
            }

            // not part of the shared text
            if (!Float.isNaN(w.altitude)) {
                elevationInfo = String.format(Locale.US,
                        "Elev %.0f %s  \n", UnitTables.distanceFromMeters[unitsIndex] * w.altitude,
                        UnitTables.distanceLabels[unitsIndex]);
            }

            // The location line and both map links are added only when latitude and longitude are
            // both numbers. A NaN in either leaves both parts empty.
            if (!Double.isNaN(w.longitude) && !Double.isNaN(w.latitude)) {
                String osmLink = VarioUtils.openStreetMapUrl(w.latitude, w.longitude);
                String googleLink = VarioUtils.googleMapsUrl(w.latitude, w.longitude);
                links = "OSM: " + osmLink + "  \nMaps: " + googleLink + "  \n";
                String lat = VarioUtils.formatLatitude(w.latitude);
                String lon = VarioUtils.formatLongitude(w.longitude);
                locationInfo = String.format(Locale.US, "%s  %s  \n", lat, lon);
            }

            // Parts are joined in this order. An empty part adds nothing, and each non-empty part
            // already ends in its own line break.
            String content = AppHelpers.concatFive(
                    nameInfo, typeInfo, codeInfo, locationInfo, links).toString();

            // A fixed signature line and a final newline follow the waypoint lines.
            content = AppHelpers.concatTriple(content, "Total Vario Beta", "\n");

            // Build intents
            Intent textIntent =
                    AngleMath.createEmailIntent(
                            AppHelpers.newBuilderWith("Waypoint ")
                                    .append(VarioUtils.waypointDisplayName(w)).toString(),
                            content);
            // The SMS body carries a "Waypoint: " prefix. The email and share intents carry the
            // content unchanged, under a subject built from the waypoint's display name.
            Intent smsIntent =
                    AngleMath.createSmsIntent(
                            activity, "Waypoint: " + content);
            Intent otherIntent =
                    AngleMath.createShareIntent(
                            AppHelpers.newBuilderWith("Waypoint ")
                                    .append(VarioUtils.waypointDisplayName(w)).toString(),
                            content);

            // Three entries, matching the three intents handed to the choice listener.
            CharSequence[] options = {"Send Email", "Send SMS", "Other..."};

            // Offer ways to send the waypoint
            AlertDialog dialog2 =
                    new AlertDialog.Builder(activity, 0)
                            .setTitle(VarioUtils.waypointDisplayName(w))
                            .setItems(options,
                                    new WaypointChoiceListener(
                                            activity, textIntent, smsIntent, otherIntent))
                            .setNegativeButton("Cancel",
                                    new WaypointSelectCancelListener(activity))
                            .create();

            // configureDialog runs before show, and scaleDialogButtons runs after it, because an
            // AlertDialog's buttons exist only once the dialog has been shown.
            activity.configureDialog(dialog2);

            dialog2.show();

            activity.scaleDialogButtons(dialog2);
        }
    }
}
