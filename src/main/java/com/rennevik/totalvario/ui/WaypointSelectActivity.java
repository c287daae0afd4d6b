/*
 * Shows the waypoints of one waypoint file in a list and lets the user act on them, either in
 * "manage" mode (add, edit, delete, undo, copy, paste) or in "choose" mode (inspect and set as
 * target). Loading is driven through the bound MainService: each of onServiceBound, onResume, the
 * two checkboxes and applyFilter pushes the sort, landable and filter options with
 * setWriterOptions, and most of these open a progress dialog. onServiceBound registers this
 * activity as the data writer's listener, and onWaypointsLoaded fills the adapter and dismisses
 * that dialog. refreshList rebuilds the toolbar and the list's click handlers from the selecting
 * flag, the mode and the filter. The static clipboard and deleted lists, together with the file
 * each came from, outlive any single instance and decide whether paste and undo are offered.
 */
package com.rennevik.totalvario.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.base.BaseServiceActivity;

import app.ui.actions.WaypointClearListener;
import app.ui.actions.WaypointDeleteListener;
import app.ui.actions.WaypointDismissListener;
import app.ui.actions.WaypointNameDialogListener;
import app.ui.actions.WaypointResetListener;
import app.ui.actions.WaypointSearchWatcher;
import app.ui.actions.WaypointSelectAdapter;
import app.ui.actions.WaypointSelectChoiceListener;
import app.ui.actions.WaypointSelectEmptyListener;
import app.ui.actions.WaypointSelectInsertListener;
import app.ui.actions.WaypointSelectNoOpListener;
import app.ui.actions.WaypointSelectNoopListener;
import app.ui.actions.WaypointSelectNoopListener2;
import app.ui.actions.WaypointSelectOptionListener;
import app.ui.actions.WaypointSelectPassiveListener;
import app.ui.actions.WaypointSelectRestoreListener;
import app.ui.actions.WaypointSelectSilentListener;
import app.ui.actions.WaypointShareListener;
import app.ui.actions.WaypointSaveListener;

import c.b.a.callback.WaypointView;

import app.settings2.AppState;

import app.math.ToastQueue;
import app.math.VarioUtils;

import app.waypoint.Waypoint;
import app.waypoint.WaypointTypes;

import com.rennevik.totalvario.MainService;

import de.deacbwing.totalvario.beta.R;

import app.util.AppHelpers;

import app.geometry.AngleMath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class WaypointSelectActivity extends BaseServiceActivity implements WaypointView {

    /**
     * Prefills the input of the find dialog each time it opens; being static, it survives when the
     * activity is recreated.
     */
    public static String lastFilter = "";

    /**
     * Replaced by the copy button with the selected items; paste is offered only while this list
     * is non-empty, no filter is active and clipboardFile differs from currentFile.
     */
    public static ArrayList<Waypoint> clipboardWaypoints = new ArrayList<>();

    /**
     * Basis for undo; the undo button appears only while this list is non-empty, no filter is
     * active and deletedFile is the same file as currentFile.
     */
    public static ArrayList<Waypoint> deletedWaypoints = new ArrayList<>();

    /**
     * File the clipboard items were copied from; set to null together with clearing the list when
     * copy is pressed with nothing selected.
     */
    public static File clipboardFile = null;

    /**
     * File the deleted items came from; compared with currentFile so that undo only restores into
     * the file they were removed from.
     */
    public static File deletedFile = null;

    /**
     * Created in onCreate before the first refreshList, which reads its count; its lock guards
     * items, selected and selectedCount, which must always change together.
     */
    public WaypointSelectAdapter adapter = null;

    public ListView listView = null;

    public ImageView addButton = null;

    public ImageView filterButton = null;

    public ImageView toggleSelectButton = null;

    public ImageView deleteButton = null;

    public ImageView undoButton = null;

    public ImageView copyButton = null;

    public ImageView pasteButton = null;

    public ImageView doneButton = null;

    public TextView fileInfo = null;

    public TextView filterText = null;

    public TextView noDataText = null;

    public CheckBox sortCheckBox = null;

    public CheckBox onlyLandableCheckBox = null;

    /**
     * Taken from the "HINT" extra and shown in filterText when no filter is active and there is no
     * clipboard or undo count to show instead.
     */
    public String hint = null;

    /**
     * Taken from the "MODE" extra; refreshList sets item actions only for "manage" and "choose",
     * so any other value leaves the list without item actions outside selection mode.
     */
    public String mode = "";

    /**
     * Always stored lower-cased by applyFilter; empty means unfiltered, and it is sent to the
     * service as part of the writer options.
     */
    public String filter = "";

    /**
     * The file behind the current list, or null when the loaded path was not writable.
     */
    public File currentFile = null;

    /**
     * True while the user is multi-selecting; refreshList switches the whole toolbar and the click
     * handling on it.
     */
    public boolean selecting = false;

    /**
     * The dialog most recently opened by showLoading, dismissed when onWaypointsLoaded runs.
     */
    public ProgressDialog progressDialog = null;

    /**
     * Formats the waypoint with the user's distance and height units; the "Set Target" button is
     * added only when no replay file is set, so a replay cannot move the target.
     */
    public static void showWaypointInfo(WaypointSelectActivity activity, Waypoint wp) {
        String info = VarioUtils.describeWaypoint(wp, activity.getSettingsManager().getDistanceUnit(),
                activity.getSettingsManager().getHeightUnit());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, 0);
        builder.setTitle("Waypoint Info").setIcon(R.drawable.ic_place_108).setMessage(info)
                .setNegativeButton("Close", new WaypointSelectNoopListener2(activity));
        if (activity.getAppState().getReplayFile().isEmpty()) {
            builder.setPositiveButton("Set Target", new WaypointSaveListener(activity, wp));
        }
        AlertDialog dialog = builder.create();
        activity.configureDialog(dialog);
        dialog.show();
        // Called after show because the buttons of an AlertDialog exist only once it has been
        // shown.
        activity.scaleDialogButtons(dialog);
    }

    /**
     * Passes every waypoint field as an extra so the editor opens prefilled; it uses request code
     * 54, the same code as the add button, and onActivityResult ignores the result.
     */
    public static void editWaypoint(WaypointSelectActivity activity, Waypoint wp) {
        Intent intent = new Intent(activity, SaveWaypointActivity.class);
        intent.putExtra("Filename", activity.getSettingsManager().getWaypointFile());
        intent.putExtra("AltiM", wp.altitude);
        intent.putExtra("Code", wp.code);
        intent.putExtra("Comment", wp.description);
        intent.putExtra("Country", wp.country);
        intent.putExtra("Key", wp.name);
        intent.putExtra("LatiDeg", wp.latitude);
        intent.putExtra("LongDeg", wp.longitude);
        intent.putExtra("Type", wp.style);
        activity.startActivityForResult(intent, 54);
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale, with seven
     * decimals and zoom 13, e.g. 46.5, 7.25 gives "geo:46.5000000,7.2500000?z=13". All three
     * intents and the waypoint go to the item listener, which handles the chosen entry.
     */
    public static void showMapOptions(WaypointSelectActivity activity, Waypoint wp) {
        double latitude = wp.latitude;
        double longitude = wp.longitude;
        Uri uri = Uri.parse(String.format(Locale.US, "geo:%.7f,%.7f?z=%d", Double.valueOf(latitude),
                Double.valueOf(longitude), Integer.valueOf(13)));
        Intent geoIntent = new Intent("android.intent.action.VIEW", uri);
        Intent mapsIntent = AngleMath.createMapsViewIntent(wp.latitude, wp.longitude);
        Intent osmIntent = AngleMath.createOsmViewIntent(wp.latitude, wp.longitude);
        CharSequence[] options = {"Navigate", "Show OSM (openstreetmap.org)", "Show Maps (google.com/maps)",
                "Share..."};
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(wp.name).setIcon(R.drawable.ic_place_108)
                .setItems(options, new WaypointShareListener(activity, geoIntent, osmIntent, mapsIntent, wp))
                .setNegativeButton("Cancel", new WaypointDismissListener(activity)).create();
        activity.configureDialog(dialog);
        dialog.show();
        activity.scaleDialogButtons(dialog);
    }

    /**
     * Writes the waypoint as the home point (name, latitude, longitude, elevation) and turns off
     * takeoff-as-home, so the stored coordinates are not replaced by the takeoff position.
     */
    public static void setTarget(WaypointSelectActivity activity, Waypoint wp) {
        activity.getSettingsManager().setHomeName(VarioUtils.waypointDisplayName(wp));
        activity.getSettingsManager().setHomeLatDeg(wp.latitude);
        activity.getSettingsManager().setHomeLongDeg(wp.longitude);
        activity.getSettingsManager().setHomeElevM(wp.altitude);
        activity.getSettingsManager().setTakeoffAsHome(false);
    }

    /**
     * Load callback. For a path that is not writable, it shows a prompt to pick a file, disables
     * sorting, clears currentFile and leaves the adapter's items as they were. For a writable
     * path, it installs the list, colours the file label by invalidData and scrolls to the target.
     * In both cases it dismisses the pending progress dialog if there is one.
     */
    public static void onWaypointsLoaded(WaypointSelectActivity activity, String path, ArrayList waypoints,
                                         boolean invalidData) {
        boolean valid = VarioUtils.isWritableFile(path);
        Waypoint target = null;
        ProgressDialog dialog;
        if (!valid) {
            activity.fileInfo.setText("Click to configure a waypoint file");
            activity.fileInfo.setTextColor(activity.getResources().getColor(R.color.text_lightorange));
            activity.fileInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_red_96, 0, 0, 0);
            activity.sortCheckBox.setEnabled(false);
            activity.currentFile = null;
            dialog = activity.progressDialog;
            if (dialog == null) {
                return;
            }
        } else {
            // A null result is treated as an empty file, so the adapter still gets a zero-length
            // selection array instead of null.
            if (waypoints == null) {
                waypoints = new ArrayList<>();
            }
            activity.currentFile = new File(path);
            activity.sortCheckBox.setEnabled(true);
            // The label shows the folder relative to the app state, then "/" and a line break,
            // then the file name.
            String folder = activity.getAppState().relativePath(activity.currentFile.getParentFile());
            activity.fileInfo.setText(AppHelpers.newBuilderPair(folder, "/\n")
                    .append(activity.currentFile.getName()).toString());
            TextView info = activity.fileInfo;
            if (invalidData) {
                info.setTextColor(activity.getResources().getColor(R.color.text_lightorange));
                activity.fileInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_red_96, 0, 0, 0);
                ToastQueue.showAlert(activity, false, 0, "File contains invalid data");
            } else {
                info.setTextColor(activity.getResources().getColor(R.color.white));
                activity.fileInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_places_marked_108, 0, 0, 0);
            }
            double targetLatitude = activity.getSettingsManager().getHomeLatDeg();
            double targetLongitude = activity.getSettingsManager().getHomeLongDeg();
            WaypointSelectAdapter listAdapter = activity.adapter;
            // Items, selection array and count are replaced together under the adapter's lock,
            // with the array sized to the new list, so no reader sees a selection array of the
            // wrong length.
            synchronized (listAdapter.lock) {
                listAdapter.items = waypoints;
                listAdapter.selected = new boolean[waypoints.size()];
                listAdapter.selectedCount = 0;
            }
            // Called outside the lock; the list view re-reads the adapter from here.
            listAdapter.notifyDataSetChanged();
            // The last waypoint lying at the current target position gets scrolled into view
            for (Waypoint wp : (ArrayList<Waypoint>) waypoints) {
                // When the home latitude or longitude is NaN nothing matches. Otherwise a waypoint
                // matches if both coordinates lie within 0.001 degrees, e.g. target 46.5000
                // matches 46.5008 but not 46.5012.
                if (!Double.isNaN(targetLatitude) && !Double.isNaN(targetLongitude)
                        && Math.abs(wp.latitude - targetLatitude) < 0.001
                        && Math.abs(wp.longitude - targetLongitude) < 0.001) {
                    target = wp;
                }
            }
            if (target != null) {
                ListView list = activity.listView;
                WaypointSelectAdapter selectAdapter = activity.adapter;
                int index;
                synchronized (selectAdapter.lock) {
                    // The target was taken from this same list, so indexOf finds it and returns
                    // the position of its first equal entry.
                    index = selectAdapter.items.indexOf(target);
                }
                list.setSelection(index);
            }
            dialog = activity.progressDialog;
            if (dialog == null) {
                return;
            }
        }
        dialog.dismiss();
    }

    /**
     * Compares the lower-cased text, e.g. "Alps" is stored as "alps", and a later "ALPS" changes
     * nothing. Only on a change are the options pushed to the service, with sorting counted only
     * while the sort box is enabled. The list is not redrawn here, so callers follow with
     * refreshList.
     */
    public final void applyFilter(String filterString) {
        if (!filterString.toLowerCase(Locale.US).equals(filter)) {
            filter = filterString.toLowerCase(Locale.US);
            if (this.service != null)
                this.service.setWriterOptions(sortCheckBox.isChecked() && sortCheckBox.isEnabled(),
                        onlyLandableCheckBox.isChecked(), filter);
        }
    }

    public final void refreshList() {
        // Selection mode hides the filter, add, paste and undo controls and the no-data text
        // (visibility 8 is GONE), and shows the toggle, done, delete and copy buttons (0 is
        // VISIBLE).
        if (this.selecting) {
            this.filterText.setVisibility(8);
            this.filterButton.setVisibility(8);
            this.addButton.setVisibility(8);
            this.pasteButton.setVisibility(8);
            this.undoButton.setVisibility(8);
            this.noDataText.setVisibility(8);
            this.toggleSelectButton.setVisibility(0);
            this.doneButton.setVisibility(0);
            this.deleteButton.setVisibility(0);
            this.copyButton.setVisibility(0);
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                    // A tap toggles the row. When the last selected row is cleared, selection mode
                    // ends, the filter is reset and the toolbar is rebuilt.
                    adapter.setSelected(index, !adapter.isSelected(index));
                    if (adapter.getSelectedCount() == 0) {
                        WaypointSelectActivity.this.exitSelectionMode();
                        WaypointSelectActivity.this.applyFilter("");
                        WaypointSelectActivity.this.refreshList();
                    }
                }
            });
            // Long clicks do nothing while selecting.
            this.listView.setOnItemLongClickListener(null);
        } else {
            this.filterText.setVisibility(0);
            this.filterButton.setVisibility(0);
            this.pasteButton.setVisibility(8);
            this.undoButton.setVisibility(8);
            this.addButton.setVisibility(8);
            this.deleteButton.setVisibility(8);
            this.copyButton.setVisibility(8);
            this.doneButton.setVisibility(8);
            this.toggleSelectButton.setVisibility(8);
            // With an empty adapter, the no-data text replaces the list; visibility 4 is
            // INVISIBLE, which keeps the hidden view's space in the layout.
            if (this.adapter.getCount() > 0) {
                this.noDataText.setVisibility(4);
                this.listView.setVisibility(0);
            } else {
                this.noDataText.setVisibility(0);
                this.listView.setVisibility(4);
            }
            if (this.mode.equals("manage")) {
                int deletedCount;
                boolean deletedFileEquals;
                int clipboardCount;
                boolean clipboardFileEquals;

                // While a filter is active, Done takes the place of Add and serves to clear the
                // filter.
                if (this.filter.isEmpty()) {
                    this.doneButton.setVisibility(8);
                    this.addButton.setVisibility(0);
                } else {
                    this.doneButton.setVisibility(0);
                    this.addButton.setVisibility(8);
                }
                // If comparing the files fails, the clipboard is treated as coming from the same
                // file, so paste stays hidden.
                try {
                    clipboardFileEquals = VarioUtils.isSameFile(clipboardFile, this.currentFile);
                } catch (IOException ex) {
                    clipboardFileEquals = true;
                    ToastQueue.showAlert(this, false, 0, "File system error");
                }
                clipboardCount = clipboardWaypoints.size();
                // Paste is offered only for items copied from a different file, so items are not
                // inserted into the file they came from.
                if (this.filter.isEmpty() && clipboardCount > 0 && !clipboardFileEquals) {
                    this.pasteButton.setVisibility(0);
                    this.pasteButton.setEnabled(true);
                } else {
                    this.pasteButton.setVisibility(8);
                }
                try {
                    // Here a failed comparison counts as a different file, so undo stays hidden;
                    // both error paths hide the button.
                    deletedFileEquals = VarioUtils.isSameFile(deletedFile, this.currentFile);
                } catch (IOException ex) {
                    deletedFileEquals = false;
                    ToastQueue.showAlert(this, false, 0, "File system error");
                }
                deletedCount = deletedWaypoints.size();
                if (this.filter.isEmpty() && deletedCount > 0 && deletedFileEquals) {
                    this.undoButton.setVisibility(0);
                    this.undoButton.setEnabled(true);
                } else {
                    this.undoButton.setVisibility(8);
                    // Zeroed so the label below never shows a deleted count that cannot be undone.
                    deletedCount = 0;
                }
                // The clipboard text is written first and the deleted text overwrites it, so with
                // both counts above zero the deleted count is shown; the hint appears only when
                // both are zero.
                if (this.filter.isEmpty()) {
                    if (clipboardCount > 0) {
                        this.filterText.setText((clipboardCount == 1) ? "Clipboard: 1 item" :
                                AppHelpers.concatWithInt("Clipboard: ", clipboardCount, " items"));
                        this.filterText.setTextColor(-7799023);
                        this.filterText.setTextSize(0, getResources().getDimension(R.dimen.text_medium));
                    }
                    if (deletedCount > 0) {
                        this.filterText.setText((deletedCount == 1) ? "Deleted: 1 item" :
                                AppHelpers.concatWithInt("Deleted: ", deletedCount, " items"));
                        this.filterText.setTextColor(getResources().getColor(R.color.white));
                        this.filterText.setTextSize(0, getResources().getDimension(R.dimen.text_medium));
                    }
                    if (deletedCount <= 0 && clipboardCount <= 0) {
                        this.filterText.setText((this.hint != null) ? this.hint : "");
                        this.filterText.setTextColor(getResources().getColor(R.color.text_normalwhite));
                        this.filterText.setTextSize(0, getResources().getDimension(R.dimen.text_small));
                    }
                } else {
                    this.filterText.setText(AppHelpers.newBuilderWith("Filter: ").append(this.filter).toString());
                    this.filterText.setTextSize(0, getResources().getDimension(R.dimen.text_medium));
                    this.filterText.setTextColor(getResources().getColor(R.color.text_lightyellow));
                }
                this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, final int index, long l) {
                        // The row's waypoint is taken through the adapter at the tapped position.
                        final Waypoint wp = (Waypoint) adapterView.getItemAtPosition(index);
                        CharSequence[] waypointActionsFull = {"Set Target", "Show Details", "View/Edit", "More..."};
                        CharSequence[] waypointActionsLimited = {"Show Details", "View/Edit", "More..."};
                        // During a replay the "Set Target" entry is dropped. Both arrays are
                        // handed to the listener, which can then tell which list the chosen index
                        // refers to.
                        CharSequence[] waypointActions = getAppState().getReplayFile().isEmpty() ?
                                waypointActionsFull : waypointActionsLimited;

                        AlertDialog.Builder builder = new AlertDialog.Builder(WaypointSelectActivity.this);
                        // An icon resource of 0 means the title shows no icon; it is used for
                        // styles that WaypointTypes reports without an icon.
                        builder.setTitle(VarioUtils.waypointDisplayName(wp)).setIcon(WaypointTypes.hasIcon(wp.style) ? R.drawable.ic_place_108 : 0).setItems(waypointActions, new WaypointSelectChoiceListener(WaypointSelectActivity.this, waypointActions, waypointActionsLimited, wp, waypointActionsFull)).setNegativeButton("Cancel", new WaypointSelectSilentListener(WaypointSelectActivity.this));
                        AlertDialog dialog = builder.create();
                        configureDialog(dialog);
                        dialog.show();
                        scaleDialogButtons(dialog);
                    }
                });
                // Enters selection mode with the pressed row already selected. Returning true
                // consumes the event, so the ordinary click does not fire as well.
                this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {
                        enterSelectionMode();
                        adapter.setSelected(index, true);
                        refreshList();
                        return true;
                    }
                });
            } else if (this.mode.equals("choose")) {
                // Choose mode has no add, paste or undo; Done appears only to clear an active
                // filter.
                if (this.filter.isEmpty()) {
                    this.doneButton.setVisibility(8);
                } else {
                    this.doneButton.setVisibility(0);
                }
                if (this.filter.isEmpty()) {
                    this.filterText.setText((this.hint != null) ? this.hint : "");
                    this.filterText.setTextColor(getResources().getColor(R.color.text_normalwhite));
                    this.filterText.setTextSize(0, getResources().getDimension(R.dimen.text_small));
                } else {
                    this.filterText.setText(AppHelpers.newBuilderWith("Filter: ").append(this.filter).toString());
                    this.filterText.setTextSize(0, getResources().getDimension(R.dimen.text_medium));
                    this.filterText.setTextColor(getResources().getColor(R.color.text_lightyellow));
                }
                this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, final int index, long l) {
                        final Waypoint wp = (Waypoint) adapterView.getItemAtPosition(index);
                        // Same menu as manage mode minus "View/Edit", so waypoints cannot be
                        // edited from this mode.
                        CharSequence[] waypointActionsFull = {"Set Target", "Show Details", "More..."};
                        CharSequence[] waypointActionsLimited = {"Show Details", "More..."};
                        CharSequence[] waypointActions = getAppState().getReplayFile().isEmpty() ?
                                waypointActionsFull : waypointActionsLimited;

                        AlertDialog.Builder builder = new AlertDialog.Builder(WaypointSelectActivity.this);
                        builder.setTitle(VarioUtils.waypointDisplayName(wp)).setIcon(R.drawable.ic_place_108)
                                .setItems(waypointActions, new WaypointSelectOptionListener(WaypointSelectActivity.this, waypointActions, waypointActionsLimited, wp, waypointActionsFull))
                                .setNegativeButton("Cancel", new WaypointSelectPassiveListener(WaypointSelectActivity.this));
                        AlertDialog dialog = builder.create();
                        configureDialog(dialog);
                        dialog.show();
                        scaleDialogButtons(dialog);
                    }
                });
                // Choose mode offers no multi-selection.
                this.listView.setOnItemLongClickListener(null);
            }
        }
    }

    /**
     * The selection is cleared only when the mode actually changes, so repeated calls keep the
     * rows already picked.
     */
    public final void enterSelectionMode() {
        if (!this.selecting) {
            this.selecting = true;
            this.adapter.clearSelection();
        }
    }

    public final void exitSelectionMode() {
        if (this.selecting) {
            this.selecting = false;
            this.adapter.clearSelection();
        }
    }

    /**********************************************************************************************/
    /* Android Lifecycle Methods                                                                  */
    /**********************************************************************************************/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent param) {
        //unused
    }

    @Override
    public void onBackPressed() {
        // The activity always reports RESULT_OK to its caller, whatever the user did.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setTitle("Waypoints");
        setContentView(R.layout.activity_waypointselect);
        setResult(Activity.RESULT_OK);

        this.hint = getIntent().getStringExtra("HINT");
        this.mode = getIntent().getStringExtra("MODE");
        this.listView = (ListView) findViewById(R.id.item_list);
        this.addButton = (ImageView) findViewById(R.id.addWp);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new waypoint is prefilled with the current position and uses request code 54,
                // the same as editing.
                Intent intent = new Intent(WaypointSelectActivity.this, SaveWaypointActivity.class);
                intent.putExtra("Filename", getSettingsManager().getWaypointFile());
                AppState appState = getAppState();
                double latitude;
                double longitude;
                float altitude;
                // The position values are read together under the preferences lock.
                synchronized (appState.positionLock) {
                    latitude = appState.latitude;
                    longitude = appState.longitude;
                    altitude = appState.gpsAltitude;
                }
                intent.putExtra("LatiDeg", latitude);
                intent.putExtra("LongDeg", longitude);
                intent.putExtra("AltiM", altitude);
                startActivityForResult(intent, 54);
            }
        });
        this.deleteButton = (ImageView) findViewById(R.id.deleteButton);
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WaypointSelectActivity.this, 0);
                // Pressing delete with nothing selected also drops the undo list and its file.
                int selCount = adapter.getSelectedCount();
                if (selCount <= 0) {
                    deletedWaypoints.clear();
                    deletedFile = null;
                    ToastQueue.showMini(WaypointSelectActivity.this, false, "No waypoints selected");
                } else {
                    String title;
                    String msg;

                    if (selCount == 1) {
                        msg = "\nConfirm to delete the selected waypoint.\n";
                        title = "Delete Waypoint";
                    } else {
                        msg = AppHelpers.concatWithInt("\nConfirm to delete ", selCount, " waypoints.\n");
                        title = "Delete Waypoints";
                    }
                    // With more than five rows selected and every visible row selected, e.g. 6 of
                    // 6, the warning says the whole file, or all landable waypoints when the
                    // landable filter is on, will be deleted.
                    if (selCount > 5) {
                        if (selCount >= adapter.getCount() && onlyLandableCheckBox.isChecked()) {
                            msg = "\nAll LANDABLE waypoints will be deleted.\nAre you sure?\n";
                            title = "Delete LANDABLE Waypoints";
                        } else if (selCount >= adapter.getCount() && !onlyLandableCheckBox.isChecked()) {
                            msg = "\nAll waypoints will be deleted from the current file.\nAre you sure?\n";
                            title = "Delete ALL Waypoints";
                        }
                    }
                    AppHelpers.setDialogMessage(builder, title, msg, R.drawable.ic_warning_red_96).setPositiveButton("Delete", new WaypointDeleteListener(WaypointSelectActivity.this))
                            .setNegativeButton("Cancel", new WaypointSelectNoOpListener(WaypointSelectActivity.this));
                    AlertDialog dialog = builder.create();
                    configureDialog(dialog);
                    dialog.show();
                    scaleDialogButtons(dialog);
                }
            }
        });
        this.undoButton = (ImageView) findViewById(R.id.undoButton);
        this.undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WaypointSelectActivity.this, 0);
                // A single deleted waypoint is described in full; otherwise only the count is
                // given.
                int count = deletedWaypoints.size();

                AppHelpers.setDialogMessage(builder, "Revert Deletion", (count == 1) ?
                        AppHelpers.concatTriple("\nConfirm to restore:\n\n", VarioUtils.describeWaypoint(deletedWaypoints.get(0),
                                getSettingsManager().getDistanceUnit(), getSettingsManager().getHeightUnit()), "\n") :
                        AppHelpers.concatWithInt("\nConfirm to restore ", count, " waypoints\n"), R.drawable.ic_warning_red_96)
                        .setPositiveButton("OK", new WaypointSelectRestoreListener(WaypointSelectActivity.this))
                        .setNegativeButton("Cancel", new WaypointSelectEmptyListener(WaypointSelectActivity.this));
                AlertDialog dialog = builder.create();
                configureDialog(dialog);
                dialog.show();
                scaleDialogButtons(dialog);
            }
        });
        this.toggleSelectButton = (ImageView) findViewById(R.id.toggleSelectButton);
        this.toggleSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If every row is already selected, the selection is cleared; otherwise all flags
                // are set under the lock and the count is set to the array length.
                if (adapter.getSelectedCount() >= adapter.getCount()) {
                    adapter.clearSelection();
                } else {
                    WaypointSelectAdapter selectAdapter = adapter;
                    synchronized (selectAdapter.lock) {
                        Arrays.fill(selectAdapter.selected, true);
                        selectAdapter.selectedCount = selectAdapter.selected.length;
                    }
                    selectAdapter.notifyDataSetChanged();
                }
                refreshList();
            }
        });
        this.copyButton = (ImageView) findViewById(R.id.copyButton);
        this.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copying one waypoint leaves the undo list alone, while copying several also
                // drops it. Both cases then leave selection mode, clear the filter and redraw so
                // the paste state updates.
                int count = adapter.getSelectedCount();
                if (count <= 0) {
                    clipboardWaypoints.clear();
                    clipboardFile = null;
                    ToastQueue.showMini(WaypointSelectActivity.this, false, "No waypoints selected");
                } else {
                    if (count == 1) {
                        clipboardWaypoints = adapter.getSelectedItems();
                        clipboardFile = currentFile;
                        ToastQueue.showMini(WaypointSelectActivity.this, false, "Waypoint put on clipboard");
                    } else {
                        clipboardWaypoints = adapter.getSelectedItems();
                        clipboardFile = currentFile;
                        ToastQueue.showMini(WaypointSelectActivity.this, false, count + " waypoints put on clipboard");
                        deletedWaypoints.clear();
                        deletedFile = null;
                    }
                    exitSelectionMode();
                    applyFilter("");
                    refreshList();
                }
            }
        });
        this.pasteButton = (ImageView) findViewById(R.id.pasteWp);
        this.pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WaypointSelectActivity.this, 0);
                // Both messages warn that existing duplicates get overwritten; the insert itself
                // is done by the OK listener.
                int clipboardCount = clipboardWaypoints.size();
                String msg;
                String title;

                if (clipboardCount == 1) {
                    msg = AppHelpers.concatTriple("\nConfirm to insert:\n\n", VarioUtils.describeWaypoint(clipboardWaypoints.get(0),
                            getSettingsManager().getDistanceUnit(), getSettingsManager().getHeightUnit()), "\n\nAny existing duplicate will be overwritten.\n");
                    title = "Insert Waypoint";
                } else {
                    msg = AppHelpers.concatWithInt("\nConfirm to insert ", clipboardCount, " waypoints. Any existing duplicates will be overwritten.\n");
                    title = "Insert Waypoints";
                }
                AppHelpers.setDialogMessage(builder, title, msg, R.drawable.ic_warning_red_96).setPositiveButton("OK", new WaypointSelectInsertListener(WaypointSelectActivity.this))
                        .setNegativeButton("Cancel", new WaypointSelectNoopListener(WaypointSelectActivity.this));
                AlertDialog dialog = builder.create();
                configureDialog(dialog);
                dialog.show();
                scaleDialogButtons(dialog);
            }
        });
        this.doneButton = (ImageView) findViewById(R.id.doneButton);
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves selection mode and clears the filter, both of which refreshList reads
                // when it redraws.
                exitSelectionMode();
                applyFilter("");
                refreshList();
            }
        });
        this.onlyLandableCheckBox = (CheckBox) findViewById(R.id.option1);
        this.onlyLandableCheckBox.setText("Only Landable");
        this.onlyLandableCheckBox.setChecked(false);
        // Any change reloads the list with the new options; nothing reloads while no service is
        // bound.
        this.onlyLandableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (service != null) {
                    service.setWriterOptions(sortCheckBox.isChecked() && sortCheckBox.isEnabled(),
                            onlyLandableCheckBox.isChecked(), filter);
                    showLoading("Loading ...");
                }
            }
        });
        this.sortCheckBox = (CheckBox) findViewById(R.id.option2);
        this.sortCheckBox.setText("Sort by distance");
        // Sorting stays disabled until onWaypointsLoaded sees a writable file.
        this.sortCheckBox.setEnabled(false);
        this.sortCheckBox.setChecked(false);
        this.sortCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (service != null) {
                    // The new checked state from the callback is used, combined with whether
                    // sorting is enabled.
                    service.setWriterOptions(isChecked && sortCheckBox.isEnabled(),
                            onlyLandableCheckBox.isChecked(), filter);
                    showLoading("Loading ...");
                }
            }
        });
        this.noDataText = (TextView) findViewById(R.id.noData);
        this.filterText = (TextView) findViewById(R.id.filterText);
        this.filterButton = (ImageView) findViewById(R.id.filterButton);
        this.filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog layout is inflated with the content view as its parent for layout
                // parameters, but not attached to it.
                View layout = getLayoutInflater().inflate(R.layout.dialog_alphatextinput, (ViewGroup) findViewById(android.R.id.content), false);
                final EditText editText = (EditText) layout.findViewById(R.id.inputText);

                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
                // Filter text is limited to 10 characters.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                editText.setText(lastFilter);

                AlertDialog dialog;

                // The watcher is added after setText, so prefilling with lastFilter does not reach
                // it.
                editText.addTextChangedListener(new WaypointSearchWatcher(WaypointSelectActivity.this));
                AlertDialog.Builder builder = new AlertDialog.Builder(WaypointSelectActivity.this, 0);
                builder.setTitle("Find Waypoint").setView(layout)
                        .setPositiveButton("Apply", new WaypointNameDialogListener(WaypointSelectActivity.this, editText))
                        .setNeutralButton("Clear", new WaypointResetListener(WaypointSelectActivity.this))
                        .setNegativeButton("Cancel", new WaypointClearListener(WaypointSelectActivity.this));
                dialog = builder.create();
                // The input is adjusted before show, while the dialog can still be configured.
                adjustDialogInput(dialog);
                configureDialog(dialog);
                dialog.show();
                scaleDialogButtons(dialog);

                // Moves the cursor to the end of the prefilled text once the dialog is visible.
                editText.setSelection(editText.getText().length());
            }
        });
        this.fileInfo = (TextView) findViewById(R.id.fileInfo);
        this.fileInfo.setText("");
        this.fileInfo.setTextColor(getResources().getColor(R.color.text_normalwhite));
        this.fileInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        this.fileInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the file chooser restricted to ".cup" files with request code 51;
                // onActivityResult ignores the result.
                Intent intent = new Intent(WaypointSelectActivity.this, FileSelectActivity.class);
                intent.putExtra("requestCode", 51);
                intent.putExtra("listItemLayout", R.layout.list_row_complex);
                intent.putExtra("filterExtension", new String[]{".cup"});
                startActivityForResult(intent, 51);
            }
        });
        // Must be set before refreshList below, which calls adapter.getCount().
        this.adapter = new WaypointSelectAdapter(this, R.layout.list_row_complex, R.drawable.ic_place_108);
        this.listView.setAdapter(this.adapter);
        findViewById(R.id.sep_line2).setVisibility(View.VISIBLE);
        this.selecting = false;
        refreshList();
        // Registers for settings and app state changes; the callbacks come through the
        // WaypointView interface.
        getSettingsManager().addListener(this);
        getAppState().addListener(this);
    }

    @Override
    public void onDestroy() {
        // Clears, under the writer's own monitor, the listener reference that onServiceBound set,
        // so the writer no longer holds this activity.
        if (service != null && service.dataWriter != null)
            synchronized (service.dataWriter) {
                service.dataWriter.listener = null;
            }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume when a service is bound, which also picks up
        // changes made in the editor activities.
        if (this.service != null) {
            this.service.setWriterOptions(sortCheckBox.isChecked() && sortCheckBox.isEnabled(),
                    onlyLandableCheckBox.isChecked(), filter);
            showLoading("Loading ...");
        }
    }


    @Override
    public void onServiceBound(MainService service) {
        // The listener is set under the writer's monitor before the options are pushed, so this
        // activity is registered before it asks for a reload.
        if (service != null) {
            if(service.dataWriter != null) {
                synchronized (service.dataWriter) {
                    service.dataWriter.listener = this;
                }
            }
            service.setWriterOptions(sortCheckBox.isChecked() && sortCheckBox.isEnabled(),
                    onlyLandableCheckBox.isChecked(), filter);
            showLoading("Loading ...");
        }
    }

    /**
     * Each call builds a new indeterminate spinner (style 0) and stores it in progressDialog for
     * onWaypointsLoaded to dismiss; back can cancel it, but a touch outside cannot.
     */
    public final void showLoading(String text) {
        progressDialog = new ProgressDialog(WaypointSelectActivity.this);
        progressDialog.setProgressStyle(0);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(text);
        progressDialog.show();
    }
}
