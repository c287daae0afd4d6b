/*
 * Lists the waypoints of one waypoint file in one of two modes, read from the MODE extra. In
 * "manage" mode the user can add, edit, multi-select, copy to a static clipboard, paste, delete
 * and restore the last deletion; in "choose" mode a row offers details and setting the target. The
 * list is not read here: option, filter, resume and bind events call setRecordingOptions on the
 * main service and show a spinner, and results come back through the static loadFile. loadFile
 * replaces the adapter's items, updates the file label, scrolls to a waypoint near the configured
 * target and dismisses the spinner. refreshView rebuilds the toolbar and row handlers from
 * selectionMode, mode and filter, so callers run it after changing any of them.
 */
package com.rennevik.totalvario.application;

import a.c.b.AppUtil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import b.a.a.a.TextFormat;
import b.b.a.b.CloseClickListener;
import b.b.a.b.SetTargetListener;
import b.b.a.b.FilterTextWatcher;
import b.b.a.b.FilterCancelListener2;
import b.b.a.b.FilterClearListener;
import b.b.a.b.FilterApplyListener;
import b.b.a.b.WaypointAdapter;
import b.b.a.b.BaseActivity;
import b.b.a.b.DeleteCancelListener;
import b.b.a.b.DeleteConfirmListener;
import b.b.a.b.RevertCancelListener;
import b.b.a.b.RevertConfirmListener;
import b.b.a.b.PasteCancelListener;
import b.b.a.b.PasteConfirmListener;
import b.b.a.b.ContextCancelListener;
import b.b.a.b.ContextMenuListener;
import b.b.a.b.SimpleMenuCancelListener;
import b.b.a.b.SimpleMenuListener;
import b.b.a.b.ShowMenuCancelListener;
import b.b.a.b.NavigateListener;
import b.b.a.j.ServiceListener;
import b.b.a.o.FlightData;
import b.b.a.q.DateUtil;
import b.b.a.q.MessageUtil;
import b.b.a.r.WaypointTypeUtil;
import b.b.a.r.Waypoint;
import b.b.a.r.WaypointCallback;

import de.deacbwing.totalvario.beta.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * View waypoints, manage waypoint file (manage = read/write mode),
 * copy waypoint(s) to clipboard (manage = read/write mode)
 * paste waypoint(s) from clipboard to file (manage = read/write mode)
 * delete waypoint(s) and revert the last deletion (manage = read/write mode)
 * choose mode: read only, intended to select a waypoint as new target
 * if a target is configured, the waypoint in the list will be selected if "close enough" to the target
 */

public class WaypointSelectActivity extends BaseActivity implements ServiceListener
{
    /**
     * Prefills the filter dialog's input each time that dialog opens. Being static, it is shared
     * by every instance of this activity in the process.
     */
    public static String savedFilter = "";

    /**
     * Holds the waypoints from the last copy. A copy with a selection replaces the list rather
     * than appending to it, and a copy with nothing selected empties it. refreshView shows its
     * size and uses it to decide whether the paste button appears.
     */
    public static ArrayList<Waypoint> clipboard = new ArrayList<Waypoint>();
    /**
     * Holds the batch offered by the undo button. It is emptied when delete is pressed with
     * nothing selected, and when more than one waypoint is copied.
     */
    public static ArrayList<Waypoint> deletedWaypoints = new ArrayList<Waypoint>();
    /**
     * Records the file that was open when the clipboard was filled. refreshView passes it with the
     * current file to AppUtil.isFileInDirectory to decide whether paste is offered.
     */
    public static File clipboardFile = null;
    /**
     * Records the file the deleted batch belongs to. The undo button is shown only when
     * AppUtil.isFileInDirectory(deletedFile, file) returns true.
     */
    public static File deletedFile = null;

    /**
     * Owns the shown items, a parallel selected[] flag array and selectedCount. Code here touches
     * these fields only inside synchronized (adapter.lock) and calls notifyDataSetChanged after
     * leaving the lock.
     */
    public WaypointAdapter adapter = null;
    public ListView itemList = null;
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
    public TextView noData = null;
    public CheckBox sortByDistance = null;
    public CheckBox onlyLandable = null;

    /**
     * Text shown in filterText while no filter is active and nothing is on the clipboard or
     * pending undo. A null value is shown as an empty string.
     */
    public String hint = null;
    /**
     * refreshView compares this with "manage" and "choose". Any other value makes it return after
     * the common visibility settings, without installing a row click handler.
     */
    public String mode = "";           // "choose" or "manage"

    /**
     * Holds the filter in lowercase, as set by setFilter. An empty string means no filter. It is
     * sent to the service as the third argument of setRecordingOptions and decides the done button
     * and status text.
     */
    public String filter = "";

    /**
     * Set by loadFile from the delivered filename, or set to null when that path is invalid. The
     * copy button records it as clipboardFile.
     */
    public File file = null;
    /**
     * Changed by enterSelection and exitSelection, which also call adapter.refreshSelection.
     * refreshView picks the toolbar layout and row handlers from it.
     */
    public boolean selectionMode = false;

    /**
     * The spinner most recently created by showLoading. Each call overwrites this reference with a
     * new dialog, and loadFile dismisses whichever one is current.
     */
    public ProgressDialog progressDialog = null;


    /**
     * Looks up every view, attaches its handler, creates and binds the adapter, and draws the
     * initial toolbar. It then registers for settings and flight-data events. The list itself
     * stays empty until the service delivers data through loadFile.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle("Waypoints");
        setContentView(R.layout.activity_waypointselect);

        // Sets OK as the result up front, before any user interaction; onBackPressed sets it again
        // before finishing.
        setResult(RESULT_OK);

        hint = getIntent().getStringExtra("HINT");      // shown while no filter is set
        mode = getIntent().getStringExtra("MODE");

        // Try to find the view id of the ListView to populate itemList
        itemList = (ListView) findViewById(R.id.item_list);

        // Opens SaveWaypointActivity with the configured waypoint filename and the current
        // position as a new waypoint, using request code 54. editWaypoint uses the same code.
        addButton = (ImageView)findViewById(R.id.addWp);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(WaypointSelectActivity.this, SaveWaypointActivity.class);
                intent.putExtra("Filename", getSettings().getWaypointFileName());
                FlightData latData = getFlightData();
                double lati;
                // Each position field is read while holding FlightData's lock, so the read does
                // not overlap a writer that holds the same lock.
                synchronized (latData.lock)
                {
                    lati = latData.latitude;
                }
                intent.putExtra("LatiDeg", lati);
                FlightData longData = getFlightData();
                double longi;
                synchronized (longData.lock)
                {
                    longi = longData.longitude;
                }
                intent.putExtra("LongDeg", longi);
                FlightData altData = getFlightData();
                float alti;
                synchronized (altData.lock)
                {
                    alti = altData.altitude;
                }
                intent.putExtra("AltiM", alti);
                startActivityForResult(intent, 54);
            }
        });
        // With nothing selected, this discards the pending undo batch and shows a toast. Otherwise
        // it asks for confirmation, and the confirm button hands the deletion to
        // DeleteConfirmListener.
        deleteButton = (ImageView)findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(WaypointSelectActivity.this, 0);
                int cnt = adapter.getSelectedCount();
                if (cnt <= 0)
                {
                    deletedWaypoints.clear();
                    deletedFile = null;
                    MessageUtil.showToast(WaypointSelectActivity.this, false, "No waypoints selected");
                }
                else
                {
                    String title = "", message = "";
                    if (cnt == 1)
                    {
                        title = "Delete Waypoint";
                        message =  "\nConfirm to delete the selected waypoint.\n";
                    }
                    else
                    {
                        title = "Delete Waypoints";
                        message =  TextFormat.concatWithCount("\nConfirm to delete ", cnt, " waypoints.\n");
                    }
                    // The stronger wording applies only above 5 selected rows when every listed
                    // row is selected. Example: 8 of 8 rows selected with Only Landable checked
                    // gives "Delete LANDABLE Waypoints". 8 of 8 unchecked gives "Delete ALL
                    // Waypoints". 3 of 3 keeps "Confirm to delete 3 waypoints".
                    if (cnt > 5)
                    {
                        if ((cnt >= adapter.getCount()) && (onlyLandable.isChecked()))
                        {
                            title = "Delete LANDABLE Waypoints";
                            message =  "\nAll LANDABLE waypoints will be deleted.\nAre you sure?\n";
                        }
                        else if ((cnt >= adapter.getCount()) && (! onlyLandable.isChecked()))
                        {
                            title = "Delete ALL Waypoints";
                            message =  "\nAll waypoints will be deleted from the current file.\nAre you sure?\n";
                        }
                    }
                    TextFormat.applyDialogStyle(builder, title, message, R.drawable.ic_warning_red_96)
                            .setPositiveButton("Delete", new DeleteConfirmListener(WaypointSelectActivity.this))
                            .setNegativeButton("Cancel", new DeleteCancelListener(WaypointSelectActivity.this));
                    AlertDialog alert = builder.create();
                    beforeShowDialog(alert);
                    alert.show();
                    afterShowDialog(alert);
                }
            }
        });
        // Asks before restoring deletedWaypoints; RevertConfirmListener handles OK. refreshView
        // shows this button only when that list is non-empty, so a tap on it sees at least one
        // entry.
        undoButton = (ImageView)findViewById(R.id.undoButton);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(WaypointSelectActivity.this, 0);
                int cnt = deletedWaypoints.size();
                String title = "Revert Deletion", message = "";
                // A single entry is described in full using the unit and position formats from the
                // settings. Larger batches are described by count only.
                if (cnt == 1)
                {
                    message =  TextFormat.concat("\nConfirm to restore:\n\n",
                            DateUtil.formatWaypointInfo(deletedWaypoints.get(0), getSettings().getUnitFormat(), getSettings().getPositionFormat()),
                            "\n");
                }
                else
                 {
                    message = TextFormat.concatWithCount("\nConfirm to restore ", cnt, " waypoints\n");
                    title = "Revert Deletion";
                }
                TextFormat.applyDialogStyle(builder, title, message, R.drawable.ic_warning_red_96)
                        .setPositiveButton("OK", new RevertConfirmListener(WaypointSelectActivity.this))
                        .setNegativeButton("Cancel", new RevertCancelListener(WaypointSelectActivity.this));
                AlertDialog alert = builder.create();
                beforeShowDialog(alert);
                alert.show();
                afterShowDialog(alert);
            }
        });
        toggleSelectButton = (ImageView)findViewById(R.id.toggleSelectButton);
        toggleSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // call method in adapter
                if (adapter.getSelectedCount() >= adapter.getCount())
                {
                    adapter.refreshSelection();
                }
                else
                {
                    // select all items
                    synchronized (adapter.lock)
                    {
                        // Sets the flags and the count together inside the adapter lock, so
                        // selectedCount equals the number of true flags; the redraw is triggered
                        // after the lock is released.
                        Arrays.fill(adapter.selected, true);
                        adapter.selectedCount = adapter.selected.length;
                    }
                    adapter.notifyDataSetChanged();
                }
                refreshView();
            }
        });
        // Replaces the clipboard with the selected rows and remembers the current file as their
        // source. With nothing selected, the clipboard is emptied instead.
        copyButton = (ImageView)findViewById(R.id.copyButton);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                int cnt = adapter.getSelectedCount();
                if (cnt <= 0)
                {
                    clipboard.clear();
                    clipboardFile = null;
                    MessageUtil.showToast(WaypointSelectActivity.this, false, "No waypoints selected");
                }
                else
                {
                    if (cnt == 1)
                    {
                        clipboard = adapter.getSelectedItems();
                        clipboardFile = file;
                        MessageUtil.showToast(WaypointSelectActivity.this, false, "Waypoint put on clipboard");
                    }
                    else
                    {
                        clipboard = adapter.getSelectedItems();
                        clipboardFile = file;
                        MessageUtil.showToast(WaypointSelectActivity.this, false, cnt + " waypoints put on clipboard");
                        // clear the last redo structure:
                        deletedWaypoints.clear();
                        deletedFile = null;
                    }
                    // Leaves selection mode and drops the filter before refreshView, so the
                    // toolbar is drawn for normal mode with no filter. The done button and the
                    // deselect-last-row handler use the same three steps.
                    exitSelection();
                    setFilter("");
                    refreshView();
                }
            }
        });
        // Asks before inserting the clipboard into the current file; PasteConfirmListener handles
        // OK. A single waypoint is described in full, and several are described by count.
        pasteButton = (ImageView)findViewById(R.id.pasteWp);
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(WaypointSelectActivity.this, 0);
                String meldung = "", title = "";
                if (clipboard.size() == 1)
                {
                    title = "Insert Waypoint";
                    meldung = TextFormat.concat("\nConfirm to insert:\n\n",
                            DateUtil.formatWaypointInfo(clipboard.get(0), getSettings().getUnitFormat(), getSettings().getPositionFormat()),
                            "\n\nAny existing duplicate will be overwritten.\n");
                }
                else
                {
                    int lines = clipboard.size();
                    title = "Insert Waypoints";
                    meldung = TextFormat.concatWithCount("\nConfirm to insert ", lines,
                            " waypoints. Any existing duplicates will be overwritten.\n");
                }
                TextFormat.applyDialogStyle(builder, title, meldung, R.drawable.ic_warning_red_96)
                        .setPositiveButton("OK", new PasteConfirmListener(WaypointSelectActivity.this))
                        .setNegativeButton("Cancel", new PasteCancelListener(WaypointSelectActivity.this));
                AlertDialog alert = builder.create();
                beforeShowDialog(alert);
                alert.show();
                afterShowDialog(alert);
            }
        });
        // Ends selection mode, or clears an active filter, and returns the toolbar to its normal
        // layout.
        doneButton = (ImageView)findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                exitSelection();
                setFilter("");
                refreshView();
            }
        });
        // Check boxes for sorting/filtering:
        onlyLandable = (CheckBox) findViewById(R.id.option1);
        onlyLandable.setText("Only Landable");
        onlyLandable.setChecked(false);
        // When the service is bound, this resends all three list options and shows the spinner
        // until loadFile dismisses it. Before binding, the change is picked up by onServiceBound.
        onlyLandable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (mainService != null)
                {
                    // Distance sorting is requested only while the box is both checked and
                    // enabled. The box is enabled only after loadFile has accepted a valid path.
                    mainService.setRecordingOptions((sortByDistance.isChecked() && sortByDistance.isEnabled()), onlyLandable.isChecked(), filter);
                    showLoading("Loading ...");
                }
            }
        });
        sortByDistance = (CheckBox) findViewById(R.id.option2);
        sortByDistance.setText("Sort by distance");
        // Stays disabled until loadFile receives a valid file path, and is disabled again for an
        // invalid one.
        sortByDistance.setEnabled(false);
        sortByDistance.setChecked(false);
        sortByDistance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (mainService != null)
                {
                    // Uses the new checked state passed to the listener, still masked by whether
                    // the box is enabled.
                    mainService.setRecordingOptions(isChecked && sortByDistance.isEnabled(), onlyLandable.isChecked(), filter);
                    showLoading("Loading ...");
                }
            }
        });
        // Region: filter functionality
        noData = (TextView) findViewById(R.id.noData);
        filterText = (TextView) findViewById(R.id.filterText);
        filterButton = (ImageView) findViewById(R.id.filterButton);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Builds the filter input dialog. Input is limited to 10 characters and prefilled
                // with savedFilter, and FilterTextWatcher receives each edit. Apply, Clear and
                // Cancel are handled by their listener classes.
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_alphatextinput,  (ViewGroup)findViewById(android.R.id.content), false);
                final EditText inputText = (EditText) dialogView.findViewById(R.id.inputText);
                inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
                inputText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                inputText.setText(savedFilter);
                inputText.addTextChangedListener(new FilterTextWatcher(WaypointSelectActivity.this));
                AlertDialog.Builder builder = new AlertDialog.Builder(WaypointSelectActivity.this, 0);
                builder.setTitle("Find Waypoint")
                        .setView(dialogView)
                        .setPositiveButton("Apply", new FilterApplyListener(WaypointSelectActivity.this, inputText))
                        .setNeutralButton("Clear", new FilterClearListener(WaypointSelectActivity.this))
                        .setNegativeButton("Cancel", new FilterCancelListener2(WaypointSelectActivity.this));
                AlertDialog alert = builder.create();
                // Prepares the dialog as an input dialog before the show hooks run.
                prepareInputDialog(alert);
                beforeShowDialog(alert);
                alert.show();
                afterShowDialog(alert);
                // Placed after show so the cursor sits after the prefilled text once the field is
                // on screen.
                inputText.setSelection(inputText.getText().length());
            }
        });
        // Region: file selection
        fileInfo = (TextView) findViewById(R.id.fileInfo);
        // Starts blank with no icon; loadFile fills in the folder and file name or a prompt to
        // configure a file.
        fileInfo.setText("");
        fileInfo.setTextColor(getResources().getColor(R.color.text_normalwhite));
        fileInfo.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        fileInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Opens FileSelectActivity restricted to ".cup" files. Request code 51 is sent
                // both as an extra and as the request code.
                Intent intent = new Intent(WaypointSelectActivity.this,
                        FileSelectActivity.class);
                intent.putExtra("requestCode", 51);
                intent.putExtra("listItemLayout", R.layout.list_row_complex);
                intent.putExtra("filterExtension", new String[]{".cup"});
                startActivityForResult(intent, 51);
            }
        });
        // Create adapter for waypoint information and
        // bind it to the listview
        adapter = new WaypointAdapter(this, R.layout.list_row_complex, R.drawable.ic_place_108);
        itemList.setAdapter(adapter);
        findViewById(R.id.sep_line2).setVisibility(View.VISIBLE);
        selectionMode = false;
        // Draws the normal-mode toolbar once before any data or service binding.
        refreshView();
        getSettings().addListener(this);
        getFlightData().addListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    public void onBackPressed()
    {
        setResult(RESULT_OK);
        // close this activity and return to previous activity (if there is any)
        this.finish();
    }

    /**
     * Clears this activity from the service's WaypointCallback, holding the same monitor
     * onServiceBound uses when it sets it. The callback then holds no reference to a destroyed
     * activity.
     */
    @Override
    public void onDestroy()
    {
        if (mainService != null)
        {
            WaypointCallback callback = mainService.sendQueueThread;
            if (callback != null)
            {
                synchronized (callback)
                {
                    callback.listener = null;
                }
            }
        }
        super.onDestroy();
    }


    // region Event handlers

    @Override
    public void onResume()
    {
        // If the service is already bound, this asks again for the list with the current options
        // and shows the spinner. The first request after start comes from onServiceBound.
        super.onResume();
        if (mainService != null)
        {
            mainService.setRecordingOptions((sortByDistance.isChecked() && sortByDistance.isEnabled()), onlyLandable.isChecked(), filter);
            showLoading("Loading ...");
        }
    }

    /**
     * Registers this activity as the callback's listener while holding the callback's monitor. It
     * then requests the list with the current checkbox and filter state and shows the spinner. A
     * null service or callback skips the matching step.
     */
    @Override
    public void onServiceBound(MainService gg)
    {
        if (gg != null)
        {
            WaypointCallback callback = gg.sendQueueThread;
            if (callback != null)
            {
                synchronized (callback)
                {
                    callback.listener = this;
                }
            }
            gg.setRecordingOptions((sortByDistance.isChecked() && sortByDistance.isEnabled()), onlyLandable.isChecked(), filter);
            showLoading("Loading ...");
        }
    }

    // endregion

    // region Methods

    public final void setFilter(String text)
    {
        if (text.toLowerCase(Locale.US).equals(filter))
        {
            return;
        }
        filter = text.toLowerCase(Locale.US);
        if (mainService != null)
        {
            mainService.setRecordingOptions((sortByDistance.isChecked() && sortByDistance.isEnabled()), onlyLandable.isChecked(), filter);
        }
    }

    /**
     * Does nothing if selection mode is already on, so repeated long-presses do not reset the
     * adapter's selection each time.
     */
    public final void enterSelection()
    {
        if (! selectionMode)
        {
            selectionMode = true;
            adapter.refreshSelection();
        }
    }

    /**
     * Does nothing when not in selection mode; otherwise leaves it and has the adapter refresh its
     * selection.
     */
    public final void exitSelection()
    {
        if (selectionMode)
        {
            selectionMode = false;
            adapter.refreshSelection();
        }
    }

    /**
     * Receives a loaded waypoint list for display. An invalid path shows the configuration prompt
     * with a warning icon, disables distance sorting, sets file to null and dismisses the spinner,
     * leaving the adapter's items as they were. A valid path loads wps, or an empty list for null.
     * When errors is true, the data is still shown, with an orange label and a message.
     */
    public static void loadFile(WaypointSelectActivity activity, String filename, ArrayList<Waypoint> wps, boolean errors)
    {
        if (! AppUtil.isValidPath(filename))
        {
            activity.fileInfo.setText("Click to configure a waypoint file");
            activity.fileInfo.setTextColor(activity.getResources().getColor(R.color.text_lightorange));
            activity.fileInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_red_96,0,0,0);
            activity.sortByDistance.setEnabled(false);
            activity.file = null;
            if (activity.progressDialog == null)
                return;
            activity.progressDialog.dismiss();
            return;
        }
        if (wps == null)
        {
            wps = new ArrayList<Waypoint>();
        }
        activity.file = new File(filename);
        activity.sortByDistance.setEnabled(true);
        // The label shows the parent folder name and the file name on two lines.
        String parent = AppUtil.getParentName(activity.file.getParentFile());
        activity.fileInfo.setText(parent + "/\n" + activity.file.getName());
        if (errors)
        {
            activity.fileInfo.setTextColor(activity.getResources().getColor(R.color.text_lightorange));
            activity.fileInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_red_96,0,0,0);
            MessageUtil.showMessage(activity, false, 0, "File contains invalid data");
        }
        else
        {
            activity.fileInfo.setTextColor(activity.getResources().getColor(R.color.white));
            activity.fileInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_places_marked_108,0,0,0);
        }
        // NaN in either target coordinate means no target is configured, and the scroll step below
        // is skipped.
        double lat = activity.getSettings().getTargetLatitude();
        double longi = activity.getSettings().getTargetLongitude();
        WaypointAdapter listAdapter = activity.adapter;
        synchronized (listAdapter.lock)
        {
            // The adapter takes this list object directly. The new flag array is sized to it so
            // flags and items share indexes, with nothing selected.
            listAdapter.items = wps;
            listAdapter.selected = new boolean[wps.size()];
            listAdapter.selectedCount = 0;
        }
        listAdapter.notifyDataSetChanged();
        Waypoint wp = null;
        // Keeps the last waypoint within 0.001 degrees of the target in both latitude and
        // longitude, since the loop does not stop at the first match. Example: target
        // 60.0000/10.0000 matches 60.0005/10.0008, but not 60.0012/10.0000.
        for (Waypoint w : wps)
        {
            if (Double.isNaN(lat) || Double.isNaN(longi))
            {
                //nop
            }
            else if ((Math.abs(w.latitude - lat) < 0.001) && (Math.abs(w.longitude - longi) < 0.001))
                wp = w;
        }
        if (wp != null)
        {
            int position;
            // Looks up the row index under the adapter lock because items may be replaced
            // concurrently, then scrolls the list to that row.
            synchronized (activity.adapter.lock)
            {
                position = activity.adapter.items.indexOf(wp);
            }
            activity.itemList.setSelection(position);
        }
        if (activity.progressDialog == null)
            return;
        activity.progressDialog.dismiss();
    }

    // Update UI in response to file change events and other occurrences:
    public final void refreshView()
    {
        if (selectionMode)
        {
            filterText.setVisibility(View.GONE);
            filterButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            pasteButton.setVisibility(View.GONE);
            undoButton.setVisibility(View.GONE);
            noData.setVisibility(View.GONE);
            toggleSelectButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View view, int position, long id)
                {
                    // call method in adapter
                    if (adapter.isSelected(position))
                        adapter.setSelected(position, false);
                    else
                        adapter.setSelected(position, true);
                    if (adapter.getSelectedCount() == 0)
                    {
                        exitSelection();
                        setFilter("");
                        refreshView();
                    }
                }
            });
        }
        else
        {
            // In normal mode, all item tools start hidden. The mode branches below decide which of
            // done, add, paste and undo come back.
            filterText.setVisibility(View.VISIBLE);
            filterButton.setVisibility(View.VISIBLE);
            pasteButton.setVisibility(View.GONE);
            undoButton.setVisibility(View.GONE);
            toggleSelectButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            // An empty adapter shows the no-data text in place of the list.
            if (adapter.getCount() > 0)
            {
                noData.setVisibility(View.INVISIBLE);
                itemList.setVisibility(View.VISIBLE);
            }
            else
            {
                noData.setVisibility(View.VISIBLE);
                itemList.setVisibility(View.INVISIBLE);
            }
            String txt = "";
            if (mode.equals("manage"))
            {
                // With a filter active, the done button (which clears it) takes the place of the
                // add button.
                if (filter.isEmpty())
                {
                    doneButton.setVisibility(View.GONE);
                    addButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    doneButton.setVisibility(View.VISIBLE);
                    addButton.setVisibility(View.GONE);
                }
                // If isFileInDirectory throws, a message is shown and isValidPaste keeps its
                // initial true, so paste stays hidden. The undo check below starts from false, so
                // the same failure hides undo.
                boolean isValidPaste = true;
                try
                {
                    isValidPaste = AppUtil.isFileInDirectory(clipboardFile, file);
                }
                catch (IOException e)
                {
                    MessageUtil.showMessage(WaypointSelectActivity.this, false, 0, "File system error");
                }
                int cnt = clipboard.size();
                // Paste appears only with no filter, a non-empty clipboard and isValidPaste false.
                if ((filter.isEmpty()) && (cnt > 0) && (! isValidPaste))
                {
                    pasteButton.setVisibility(View.VISIBLE);
                    pasteButton.setEnabled(true);
                }
                else
                {
                    pasteButton.setVisibility(View.GONE);
                }
                boolean isValidRedo = false;
                try
                {
                    isValidRedo = AppUtil.isFileInDirectory(deletedFile, file);
                }
                catch (IOException e)
                {
                    MessageUtil.showMessage(WaypointSelectActivity.this, false, 0, "File system error");
                }
                cnt = deletedWaypoints.size();
                if ((filter.isEmpty()) && (cnt > 0) && (isValidRedo))
                {
                    undoButton.setVisibility(View.VISIBLE);
                    undoButton.setEnabled(true);
                }
                else
                {
                    undoButton.setVisibility(View.GONE);
                    // Zeroing cnt keeps a deleted count that cannot be restored here from reaching
                    // the status text below.
                    cnt = 0;
                }
                // With both a clipboard and a restorable deletion, the deleted count is written
                // last and replaces the clipboard text. The hint appears only when neither
                // applies.
                if (filter.isEmpty())
                {
                    int cb = clipboard.size();
                    if (cb > 0)
                    {
                        if (cb == 1)
                            txt = "Clipboard: 1 item";
                        else
                            txt = TextFormat.concatWithCount("Clipboard: ", cb, " items");
                        filterText.setText(txt);
                        filterText.setTextColor(0xff88ff11);        // light green
                        filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_medium));
                    }
                    if (cnt > 0)
                    {
                        if (cnt == 1)
                            txt = "Deleted: 1 item";
                        else
                            txt = TextFormat.concatWithCount("Deleted: ", cnt, " items");
                        filterText.setText(txt);
                        filterText.setTextColor(getResources().getColor(R.color.white));
                        filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_medium));
                    }
                    if ((cnt <= 0) && (cb <= 0))
                    {
                        filterText.setText((hint != null) ? hint : "");
                        filterText.setTextColor(getResources().getColor(R.color.text_normalwhite));
                        filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_small));
                    }
                }
                else
                {
                    txt = TextFormat.startBuilder("Filter: ").append(filter).toString();
                    filterText.setText(txt);
                    filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_medium));
                    filterText.setTextColor(getResources().getColor(R.color.text_lightyellow));
                }
                // A row tap in manage mode opens a menu for that waypoint. "Set Target" is listed
                // first only while flight data has no target name. ContextMenuListener receives
                // both item arrays plus the shown one to work out which entry was picked.
                itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng)
                    {
                        // Show advanced option menu:
                        Waypoint wpSel = (Waypoint) (myAdapter.getItemAtPosition(myItemInt));
                        CharSequence[] items = new CharSequence[]{"Show Details", "View/Edit", "More..."};
                        CharSequence[] targetItems = new CharSequence[]{"Set Target", "Show Details", "View/Edit", "More..."};
                        CharSequence[] shownItems;
                        if (getFlightData().getTargetName().isEmpty())
                        {
                            shownItems = targetItems;
                        }
                        else
                        {
                            shownItems = items;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(WaypointSelectActivity.this);
                        builder.setTitle(DateUtil.getWaypointTitle(wpSel))
                                .setIcon(WaypointTypeUtil.isLandable(wpSel.type) ? R.drawable.ic_place_108 : 0)
                                .setItems(shownItems, new ContextMenuListener(WaypointSelectActivity.this, shownItems, items, wpSel, targetItems))
                                .setNegativeButton("Cancel", new ContextCancelListener(WaypointSelectActivity.this));
                        AlertDialog dialog = builder.create();
                        beforeShowDialog(dialog);
                        dialog.show();
                        afterShowDialog(dialog);
                    }
                });
                // Long-press starts selection mode with the pressed row selected and redraws the
                // toolbar. Returning true consumes the press so no normal tap follows.
                itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        enterSelection();
                        adapter.setSelected(position, true);
                        refreshView();
                        return true;
                    }
                });
                // Returns here so the long-click handler just installed is not cleared by the
                // final line.
                return;
            }
            else if (mode.equals("choose"))
            {
                // In choose mode, the add, paste, undo and item tools stay hidden; the done button
                // appears only to clear an active filter.
                if (filter.isEmpty())
                {
                    doneButton.setVisibility(View.GONE);
                }
                else
                {
                    doneButton.setVisibility(View.VISIBLE);
                }
                if (filter.isEmpty())
                {
                    filterText.setText((hint != null) ? hint : "");
                    filterText.setTextColor(getResources().getColor(R.color.text_normalwhite));
                    filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_small));
                }
                else
                {
                    txt = TextFormat.startBuilder("Filter: ").append(filter).toString();
                    filterText.setText(txt);
                    filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_medium));
                    filterText.setTextColor(getResources().getColor(R.color.text_lightyellow));
                }
                // The choose-mode menu has no View/Edit entry, uses the place icon for every
                // waypoint, and hands the choice to SimpleMenuListener.
                itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng)
                    {
                        Waypoint wpSel = (Waypoint) (myAdapter.getItemAtPosition(myItemInt));
                        CharSequence[] items = new CharSequence[]{"Show Details", "More..."};
                        CharSequence[] targetItems = new CharSequence[]{"Set Target", "Show Details", "More..."};
                        CharSequence[] shownItems;
                        if (getFlightData().getTargetName().isEmpty())
                        {
                            shownItems = targetItems;
                        }
                        else
                        {
                            shownItems = items;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(WaypointSelectActivity.this);
                        builder.setTitle(DateUtil.getWaypointTitle(wpSel))
                                .setIcon(R.drawable.ic_place_108)
                                .setItems(shownItems, new SimpleMenuListener(WaypointSelectActivity.this, shownItems, items, wpSel, targetItems))
                                .setNegativeButton("Cancel", new SimpleMenuCancelListener(WaypointSelectActivity.this));
                        AlertDialog dialog = builder.create();
                        beforeShowDialog(dialog);
                        dialog.show();
                        afterShowDialog(dialog);
                    }
                });
            }
            else
            {
                return;
            }
        }
        // Reached from selection mode and from choose mode, so long-press selection exists only in
        // manage mode.
        itemList.setOnItemLongClickListener(null);
    }

    /**
     * Creates and shows a new indeterminate spinner on each call. Back can cancel it, but a touch
     * outside cannot. loadFile dismisses the one referenced by progressDialog.
     */
    public final void showLoading(String message)
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Shows a waypoint's formatted details using the unit and position formats from the settings.
     * A "Set Target" button is added only while flight data has no target name.
     */
    public static void showInfo(WaypointSelectActivity activity, Waypoint waypoint)
    {
        String msg = DateUtil.formatWaypointInfo(waypoint, activity.getSettings().getUnitFormat(), activity.getSettings().getPositionFormat());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, 0);
        builder.setTitle("Waypoint Info")
                .setIcon(R.drawable.ic_place_108)
                .setMessage(msg)
                .setNegativeButton("Close", new CloseClickListener(activity));
        if (activity.getFlightData().getTargetName().isEmpty())
        {
            builder.setPositiveButton("Set Target", new SetTargetListener(activity, waypoint));
        }
        AlertDialog alert = builder.create();
        activity.beforeShowDialog(alert);
        alert.show();
        activity.afterShowDialog(alert);
    }

    /**
     * Opens SaveWaypointActivity prefilled with every field of the waypoint, passing its name as
     * "Key". It uses request code 54, the same code as the add button.
     */
    public static void editWaypoint(WaypointSelectActivity activity, Waypoint waypoint)
    {
        Intent intent = new Intent(activity, SaveWaypointActivity.class);
        intent.putExtra("Filename", activity.getSettings().getWaypointFileName());
        intent.putExtra("AltiM", waypoint.altitude);
        intent.putExtra("Code", waypoint.code);
        intent.putExtra("Comment", waypoint.comment);
        intent.putExtra("Country", waypoint.country);
        intent.putExtra("Key", waypoint.name);
        intent.putExtra("LatiDeg", waypoint.latitude);
        intent.putExtra("LongDeg", waypoint.longitude);
        intent.putExtra("Type", waypoint.type);
        activity.startActivityForResult(intent, 54);
    }

    /**
     * Offers navigation and map views for a waypoint. The geo URI uses 7 decimals, zoom 13 and
     * Locale.US so the decimal separator is a dot. Example: 60.5/10.25 gives
     * "geo:60.5000000,10.2500000?z=13".
     */
    public static void showMapMenu(WaypointSelectActivity activity, Waypoint waypoint)
    {
        final Waypoint lastWaypoint = waypoint;
        // navigate using some external application and/or change target
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format(Locale.US, "geo:%.7f,%.7f?z=%d", waypoint.latitude, waypoint.longitude, 13)));
        final Intent intent1 = browserIntent;
        final Intent intent2 = AppUtil.createOsmIntent(waypoint.latitude, waypoint.longitude);
        final Intent intent3 = AppUtil.createMapsIntent(waypoint.latitude, waypoint.longitude);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        CharSequence[] items = new CharSequence[]{"Navigate", "Show OSM (openstreetmap.org)", "Show Maps (google.com/maps)", "Share..."};
        builder.setTitle(waypoint.name)
                .setIcon(R.drawable.ic_place_108)
                .setItems(items, new NavigateListener(activity, intent1, intent3, intent2, lastWaypoint))
                .setNegativeButton("Cancel", new ShowMenuCancelListener(activity));
        AlertDialog dialog = builder.create();
        activity.beforeShowDialog(dialog);
        dialog.show();
        activity.afterShowDialog(dialog);
    }

    /**
     * Stores the waypoint's title, coordinates and altitude as the settings' target, then calls
     * setTargetOption(false).
     */
    public static void setTarget(WaypointSelectActivity activity, Waypoint waypoint)
    {
        activity.getSettings().setTargetWaypoint(DateUtil.getWaypointTitle(waypoint), waypoint.latitude, waypoint.longitude, waypoint.altitude);
        activity.getSettings().setTargetOption(false);
    }

    // endregion

}
