/*
 * Shows one flight book file, named by the "bookFile" intent extra, as a filterable list with a
 * newest-first toggle. For books below the configured flight book folder, it also offers per-entry
 * menus for notes, flight, share and delete. onCreate wires the views and listeners, then shows a
 * non-cancelable spinner and starts a background thread running FlightBookLoader with this
 * activity. The static helpers take the activity as refParent and change its public fields:
 * applyFilter sets each Flight's reserved flag from the query and rewrites the summary text, and
 * startUpdate starts a FlightBookSaveTask thread behind a new spinner. Each Flight is read as
 * parallel keys and values lists matched by index.
 */
package com.rennevik.totalvario.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.actions.FileActionActivity;
import app.ui.actions.FilterTextWatcher;
import app.ui.actions.FlightBookAdapter;
import app.ui.actions.FlightBookCancelListener;
import app.ui.actions.FlightBookCancelListener2;
import app.ui.actions.FlightBookClearListener;
import app.ui.actions.FlightBookClickListener;
import app.ui.actions.FlightBookDeleteListener;
import app.ui.actions.FlightBookDismissListener;
import app.ui.actions.FlightBookLoader;
import app.ui.actions.FlightBookNameListener;
import app.ui.actions.FlightBookNotesListener;
import app.ui.actions.FlightBookSaveTask;
import app.ui.actions.FlightBookSearchListener;
import app.math.ToastQueue;
import app.math.VarioUtils;

import c.b.a.logbook.Flight;
import c.b.a.logbook.FlightLog;

import app.geometry.AngleMath;

import de.deacbwing.totalvario.beta.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class FlightBookActivity
			extends FileActionActivity {

  public ListView listView = null;
  public ImageView filterButton = null;
  public TextView filterText = null;
  public TextView currentText = null;
  public TextView noDataText = null;
  public TextView bookNameText = null;
  public CheckBox reverseOrderCheckBox = null;
  public ProgressDialog busyDialog;

  /**
   * Lower-cased with Locale.US by applyFilter; an empty string means no filter, and this initial
   * value is also handed to the adapter.
   */
  public String filterQuery = "";
  /**
   * Set by applyFilter: true when at least one flight stays visible, so with an empty query it
   * stays false only when the book has no flights.
   */
  public boolean hasMatches = false;

  public FlightLog flightBook;
  public String bookFilePath = null;
  public File bookFile = null;

  public FlightBookAdapter adapter = null;
  /**
   * Set from isBelowDirectory in onCreate; only when true do the click and long-click handlers
   * open their menus.
   */
  public boolean isReadOnly = false;   // local log book, do not permit folder operations

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_flightbook);

    // Default result, which onActivityResult switches to RESULT_CANCELED when a child activity is
    // cancelled.
    setResult(RESULT_OK);

    // the User Interface
    listView = (ListView) findViewById(R.id.item_list);
    // The adapter is attached before the intent is checked, so the list always has an adapter even
    // if the activity finishes early.
    adapter = new FlightBookAdapter(this, R.layout.list_row_flightbook, false,
        filterQuery, getServiceHelper().searchFilterSwitchLength);
    listView.setAdapter(adapter);

    listView.setClickable(true);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent,
                              final View view,
                              final int position,
                              final long id) {

        // Disable flight book entry context menu in main activity.
        // May show notes only in the flight book viewer.

        if (!isReadOnly)  return;

        // Reached only for books below the configured folder; the click is ignored otherwise.
        final Flight flight = (Flight) parent.getItemAtPosition(position);

        // retrieve commands from flight book entry
        int index;
        // Takes the first "File" key; filePath stays null when the entry has none, which picks the
        // two-item menu below.
        String filePath = null;
        for (index = 0; index < flight.keys.size(); index++) {
          if (flight.keys.get(index).equals("File")) {
            filePath = flight.values.get(index);
            break;
          }
        }

        // set menu item for notes and share, if a file exists also open file
        String askOptionsNoFile[] = {"Notes",
                                     "Share..."
                                     };
        String askOptionsFile[] = {"Notes",
                                   "Flight...",
                                   "Share..."
                                   };

        // Item positions differ between the arrays: index 1 is "Share..." without a file and
        // "Flight..." with one. The click listener receives fPPath, which is null exactly when the
        // shorter array is shown.
        String[] menuOptions = filePath != null ? askOptionsFile : askOptionsNoFile;

        // show the context menu
        final String fPPath = filePath;
        // A theme id of 0 makes the builder use the context's default alert dialog theme.
        AlertDialog flightMenuDialog = new AlertDialog.Builder(
            FlightBookActivity.this, 0)
            .setTitle("Flight #" + flight.index)
            .setItems(menuOptions, new FlightBookClickListener(
                FlightBookActivity.this,fPPath, flight))
            .setNegativeButton("Cancel",
                new FlightBookCancelListener(FlightBookActivity.this))
            .create();

        // close dialog on touch outside
        configureDialog(flightMenuDialog);
        // An AlertDialog's buttons exist only after show(), so scaling them has to follow it.
        flightMenuDialog.show();
        scaleDialogButtons(flightMenuDialog);

      }
    });

    // delete flight book entries
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(final AdapterView<?> parent,
                                     final View view,
                                     final int position,
                                     final long id) {

        // Disable flight book entry context menu in main activity.
        // May show notes only in the flight book viewer.

        if (!isReadOnly)  return true;

        // The disabled path above also returns true, so the long press is consumed even when no
        // dialog opens.
        final Flight flight = (Flight) parent.getItemAtPosition(position);

        // confirm delete dialog
        AlertDialog flightDialog = new AlertDialog.Builder(FlightBookActivity.this, 0)
            .setTitle("Delete Flight Book Entry")
            .setMessage("\nConfirm to delete flight #" + flight.index
                        + " from this flight book." + "\n\nThis cannot be undone.\n")
            .setPositiveButton("Delete",
                new FlightBookDeleteListener(FlightBookActivity.this, flight))
            .setNegativeButton("Cancel",
                new FlightBookCancelListener2(FlightBookActivity.this))
            .create();

        // close dialog on touch outside
        configureDialog(flightDialog);
        flightDialog.show();
        scaleDialogButtons(flightDialog);

        // Marks the long press as handled, so no regular item click follows it.
        return true;
      }
    });

    // reference for flight book name
    currentText = (TextView) findViewById(R.id.current);
    bookNameText = (TextView) findViewById(R.id.bookName);
    noDataText = (TextView) findViewById(R.id.noData);

    // get the book file from the intent
    Intent intent =  getIntent();
    bookFilePath = intent.getStringExtra("bookFile");
    // Without the extra there is no book to show; returning here keeps the code below from using a
    // null path.
    if (bookFilePath == null) {
      // no book file given
      finish();
      return;
    }

    // create the flight book handler
    bookFile = new File(bookFilePath);
    flightBook = new FlightLog(bookFile, getSettingsManager(), getServiceHelper());

    // reverse order check box
    reverseOrderCheckBox = (CheckBox) findViewById(R.id.reverseOrder);
    reverseOrderCheckBox.setVisibility(View.VISIBLE);
    // Starts unchecked; the adapter's order changes only when the box is toggled.
    reverseOrderCheckBox.setChecked(false);
    reverseOrderCheckBox.setOnCheckedChangeListener(new CompoundButton
        .OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final CompoundButton buttonView,
                                   final boolean isChecked) {

        // Only the display order changes, so the adapter is redrawn without reloading the book.
        adapter.newestFirst = isChecked;
        adapter.notifyDataSetChanged();
      }
    });

    // flight list count text
    filterText = (TextView) findViewById(R.id.filterText);

    // filter selection button
    filterButton = (ImageView) findViewById(R.id.filterButton);
    filterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {

        // Captured before the dialog opens so the Cancel listener can get back the query that was
        // active before editing.
        final String oldQuery = filterQuery;

        // filter dialog
        final View filterView = getLayoutInflater().inflate( R.layout
            .dialog_alphatextinput, (ViewGroup) findViewById(android.R.id.content), false);

        // input text box
        final EditText filterInput = (EditText) filterView.findViewById(R.id.inputText);
        filterInput.setInputType(InputType.TYPE_CLASS_TEXT |
                                 InputType.TYPE_TEXT_VARIATION_FILTER);

        // Queries are limited to 10 characters.
        filterInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        filterInput.setText(filterQuery);
        // The watcher is attached after setText, so filling in the current query does not fire it.
        filterInput.addTextChangedListener(new FilterTextWatcher(
            FlightBookActivity.this));

        // alpha / text filter dialog
        AlertDialog.Builder filterDialogBuilder = new AlertDialog.Builder(FlightBookActivity
            .this, 0);
        filterDialogBuilder.setTitle("Find Flight")
            .setView(filterView)
            .setPositiveButton("OK", new FlightBookSearchListener(FlightBookActivity
                .this, filterInput))
            .setNeutralButton("Clear", new FlightBookClearListener (FlightBookActivity.this))
            .setNegativeButton("Cancel",
                new FlightBookNameListener(FlightBookActivity.this, oldQuery));

        // adjust size
        AlertDialog filterDialog = filterDialogBuilder.create();
        adjustDialogInput(filterDialog);
        configureDialog(filterDialog);

        // show the filter box
        filterDialog.show();
        scaleDialogButtons(filterDialog);
        // Puts the cursor after the existing query once the dialog is on screen.
        filterInput.setSelection( filterInput.getText().length() );
      }
    });

    this.setTitle("Flight Book");

    // check whether the book lies below the configured folder
    try {
      // IOException from the folder check is treated as a book outside the folder, so the entry
      // menus stay disabled.
      isReadOnly = VarioUtils.isBelowDirectory(
          getAppState().getFlightbookDir(), bookFile);
    } catch (IOException fse) {
      ToastQueue.showAlert(FlightBookActivity.this, false, 0, "File system error");
      isReadOnly = false;
    }

    // local books show their display name, others the folder and file name
    if (isReadOnly) {
      currentText.setText("");
      currentText.setVisibility(View.GONE);
      // Books inside the folder show FlightLog's display form of the file name instead of a path.
      bookNameText.setText(FlightLog.displayName(bookFile.getName()));
    } else {
      // Other books show their parent folder relative to the app state, plus the raw file name.
      currentText.setText( getAppState().relativePath(bookFile.getParentFile()) );
      currentText.setVisibility(View.VISIBLE);
      bookNameText.setText(bookFile.getName());
    }

    // progress dialog while loading
    busyDialog = new ProgressDialog(this);
    busyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    busyDialog.setIndeterminate(true);
    // Neither an outside touch nor back can dismiss the spinner while the book loads.
    busyDialog.setCanceledOnTouchOutside(false);
    busyDialog.setCancelable(false);

    // dialog in ui thread
    busyDialog.show();
    // The message is set after show() on the same UI-thread dialog.
    busyDialog.setMessage("Loading...");

    // load the listView in background thread
    Thread worker = new Thread( new FlightBookLoader(this) );
    worker.start();

    // Registers this activity with both the settings manager and the app state after loading has
    // started.
    getSettingsManager().addListener(this);
    getAppState().addListener(this);

    return;
  }

  /**
   * Ignores requestCode: any cancelled child sets RESULT_CANCELED here and closes this activity,
   * so the cancel reaches this activity's caller.
   */
  @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// go back if the called activity was cancelled
		if (resultCode == RESULT_CANCELED) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return;
	}

  @Override
  public void onBackPressed() {
    // Finishes without changing the result, so the caller gets RESULT_OK unless a cancelled child
    // changed it.
    finish();
  }

  // edit the notes of a flight book entry
  public static void showNotesDialog(final FlightBookActivity refParent, final Flight flight) {

    // dialog layout
    final View notesView = refParent.getLayoutInflater().inflate(R.layout.dialog_edittext,
        (ViewGroup) refParent.listView.getRootView(), false);

    // input text box
    final EditText notesInput = (EditText) notesView.findViewById(R.id.inputText);

    // retrieve notes from flight book entry
    int index;
    // Stays empty when the entry has no "Notes" key; the loop also stops where values is shorter
    // than keys.
    String oldNote = "";
    for (index = 0; index < flight.keys.size(); index++) {
      if (index >= flight.values.size())  break;
      if (flight.keys.get(index).equals("Notes")) {
        oldNote = flight.values.get(index);
        break;
      }
    }

    notesInput.setText(oldNote);
    notesInput.setInputType(InputType.TYPE_CLASS_TEXT);
    // Notes are capped at 400 characters and shown as wrapping, top-left aligned text of 3 to 8
    // lines.
    notesInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
    notesInput.setSingleLine(false);
    notesInput.setLines(3);
    notesInput.setMinLines(3);
    notesInput.setMaxLines(8);
    notesInput.setGravity(Gravity.TOP | Gravity.LEFT);
    notesInput.setHorizontalScrollBarEnabled(false);

    // notes dialog
    AlertDialog.Builder notesDialogBuilder = new AlertDialog.Builder(refParent, 0);
    // The OK listener gets the input box itself, not a copy of its text taken now.
    notesDialogBuilder
        .setView(notesView)
        .setTitle("Flight #" + flight.index + " Notes")
        .setCancelable(true)
        .setPositiveButton("OK", new FlightBookNotesListener(refParent, flight, notesInput))
        .setNegativeButton("Cancel", new FlightBookDismissListener(refParent));

    // adjust size
    AlertDialog notesDialog = notesDialogBuilder.create();
    // Sizing and touch-outside setup are applied to the created dialog before it is shown.
    refParent.adjustDialogInput(notesDialog);
    refParent.configureDialog(notesDialog);

    // show the notes box
    notesDialog.show();
    refParent.scaleDialogButtons(notesDialog);

  	// set cursor at end
  	notesInput.setSelection( notesInput.getText().length() );
  }

  /**
   * Builds one "key:  value" line per pair, skipping pairs with an empty key or value. Line breaks
   * inside a value become two spaces, so key "Notes" with value "a\nb" gives "Notes:  a  b". The
   * loop stops where values is shorter than keys.
   */
  public static void shareFlightInfo(final FlightBookActivity refParent, Flight flight) {
    StringBuilder shareBody;

    shareBody = new StringBuilder();
    for (int index = 0; index < flight.keys.size(); index++) {
      if (index >= flight.values.size())  break;
      if (flight.values.get(index).isEmpty() || flight.keys.get(index).isEmpty())  continue;
      shareBody.append(String.format(Locale.US,"%s:  ", flight.keys.get(index)));
      shareBody.append(flight.values.get(index)
          .replaceAll ("["+ "\n" +"]", "  "));
      shareBody.append("\n");
    }

    // The text goes out through a share intent built by AngleMath.createShareIntent, shown in a
    // chooser titled "Select Application".
    refParent.startChooser( AngleMath.createShareIntent( "Flight Information", shareBody.toString() ),
        "Select Application");
  }  // shareFlightInfo

  /**
   * Stores a fresh non-cancelable "Updating..." spinner in refParent.busyDialog, then runs
   * FlightBookSaveTask on a new thread with the activity. It must be called on the UI thread,
   * since it shows a dialog.
   */
  public static void startUpdate(final FlightBookActivity refParent) {

    // setup the file load dialog
    refParent.busyDialog = new ProgressDialog(refParent);
    refParent.busyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    refParent.busyDialog.setIndeterminate(true);
    refParent.busyDialog.setCanceledOnTouchOutside(false);
    refParent.busyDialog.setCancelable(false);

    // dialog in ui thread
    refParent.busyDialog.show();
    refParent.busyDialog.setMessage("Updating...");

    // ready to save update in background thread
    Thread worker = new Thread( new FlightBookSaveTask(refParent) );
    worker.start();
  }  // startUpdate

  /**
   * Touches views, so it has to run on the UI thread. Each flight's reserved flag is set to true
   * to hide it and false to show it.
   */
  public static void applyFilter(FlightBookActivity refParent, final String query) {

    // get log book and loop through entries in log book
    refParent.filterQuery = query.toLowerCase(Locale.US);
    // A value always matches when it starts with the query; a value containing the query elsewhere
    // matches only once the query is at least this long. With 3, query "al" matches "Alps" but not
    // "Valley", while "all" matches "Valley".
    int filterLength = refParent.getServiceHelper().searchFilterSwitchLength;
    refParent.hasMatches = false;
    for (Flight flight : refParent.flightBook.getFlights()) {

      // if query is empty reset all reserved
      if (refParent.filterQuery.isEmpty()) {
        // An empty query shows every flight.
        flight.reserved = false;
        refParent.hasMatches = true;
        continue;
      }

      // see if the query matches any of the content
      boolean disableItem = true;
      String testQuery = refParent.filterQuery;

      // test the start of all values
      for (String testList : flight.values) {
        if (testList.toLowerCase(Locale.US).startsWith(testQuery)) {
          disableItem = false;
          break;
        }
      }

      // test contained text if the query is long enough
      if (disableItem && testQuery.length() >= filterLength) {
        for (String testList : flight.values) {
          if (testList.toLowerCase(Locale.US).contains(testQuery)) {
            disableItem = false;
            break;
          }
        }
      }

      // hide this item if not contained
      if (disableItem) {
        flight.reserved = true;
        continue;
      }

      // if contained show always
      flight.reserved = false;
      refParent.hasMatches = true;
    }

    // force reload
    refParent.adapter.filterText = refParent.filterQuery;
    refParent.adapter.notifyDataSetChanged();

    // count text: show filtered count and time
    if (refParent.hasMatches) {
      refParent.noDataText.setVisibility(View.INVISIBLE);
      refParent.listView.setVisibility(View.VISIBLE);
    }
    else {
      refParent.noDataText.setVisibility(View.VISIBLE);
      refParent.listView.setVisibility(View.INVISIBLE);
    }

    // filter text selected
    if (!refParent.filterQuery.isEmpty()) {
      refParent.filterText.setText("Filter: " + refParent.filterQuery);
      refParent.filterText.setTextColor(refParent.getResources().
          getColor(R.color.text_lightyellow));
      refParent.filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          refParent.getResources().getDimension(R.dimen.text_medium));
      return;
    }

    // get number of entries
    int entryCount;
    // Each read of the book's totals is done while holding FlightLog.lock.
    synchronized (FlightLog.lock) {
      entryCount = refParent.flightBook.flights.size();
    }
    // An empty book shows "No flights" instead of a zero total.
    if (entryCount <= 0) {
      refParent.filterText.setText("No flights");
      refParent.filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          refParent.getResources().getDimension(R.dimen.text_medium));
      refParent.filterText.setTextColor(refParent.getResources().
          getColor(R.color.text_normalwhite));

      return;
    }

    // get total duration
    int timeSeconds;
    synchronized (FlightLog.lock) {
      timeSeconds = refParent.flightBook.totalDuration;
    }
    // Splits the total into hours, minutes and seconds: 3725 s gives 1 h, leaving 125 s, then 2
    // min, leaving 5 s, shown as "1 : 02 : 05".
    int timeHours = timeSeconds / 3600;
    timeSeconds -= (timeHours *3600);
    int timeMinutes = timeSeconds / 60;
    timeSeconds -= (timeMinutes *60);

    // get flight count
    int flightCount;
    synchronized (FlightLog.lock) {
      flightCount = refParent.flightBook.flightCount;
    }

    // get untimed count
    int untimedCount = refParent.flightBook.getUntimedFlightCount();
    // One flight reads "One flight"; any other count is written with two spaces, such as "5
    // flights".
    String countText = flightCount == 1 ? "One flight"
        : String.format(Locale.US, "%d  flights", flightCount);

    String long1Text = String.format(Locale.US, countText + "      Total  %d : %02d : %02d",
        timeHours, timeMinutes, timeSeconds);

    final String untimedText;
    // With flights that have an invalid duration, a second line names how many were left out, in
    // smaller orange text.
    if (refParent.flightBook.getUntimedFlightCount() > 0) {
      untimedText = refParent.flightBook.getUntimedFlightCount() == 1 ?
          "Ignored one flight with invalid duration"
          : String.format(Locale.US,"Ignored %d flights with invalid duration",
          untimedCount);
      long1Text += "\n" + untimedText;
      refParent.filterText.setText(long1Text);
      refParent.filterText.setTextColor(refParent.getResources().getColor(R.color.text_lightorange));
      refParent.filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          refParent.getResources().getDimension(R.dimen.text_small));
    }
    else {
      refParent.filterText.setText(long1Text);
      refParent.filterText.setTextColor(refParent.getResources().getColor(R.color.text_normalwhite));
      refParent.filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          refParent.getResources().getDimension(R.dimen.text_medium));
    }

    return;
  }  // applyFilter
}
