/*
 * Shows one flight book file as a filterable list and lets the user edit notes, share, open or
 * delete its entries. onCreate needs a "bookFile" path extra. It builds the FlightBook and the
 * list adapter, shows a blocking spinner and starts a LoadBookTask on a separate thread. The book,
 * adapter, views and progress dialog sit in public fields, so the static helpers and the listener
 * objects, which are all handed this activity, work on the same state. applyFilter sets each
 * entry's hidden flag and then refreshes the adapter and the summary line, while the dialog
 * helpers pass the user's choice on to listener objects.
 */
package com.rennevik.totalvario.application;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import common.support.util.AppUtil;
import vario.base.app.ui.ApplyFilterListener;
import vario.base.app.ui.BaseActivity2;
import vario.base.app.ui.ClearFilterListener;
import vario.base.app.ui.DeleteCancelListener2;
import vario.base.app.ui.DeleteFlightListener;
import vario.base.app.ui.FilterCancelListener;
import vario.base.app.ui.FilterTextWatcher2;
import vario.base.app.ui.FlightListAdapter;
import vario.base.app.ui.ItemActionListener;
import vario.base.app.ui.ItemCancelListener;
import vario.base.app.ui.LoadBookTask;
import vario.base.app.ui.NotesCancelListener;
import vario.base.app.ui.SaveNotesListener;
import vario.base.app.ui.AdjustCheckListener;
import vario.base.app.ui.UpdateTask;
import vario.base.app.flightbook.FlightBook;
import vario.base.app.flightbook.FlightEntry;
import vario.base.app.util.MessageUtil;

import de.deacbwing.totalvario.beta.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class FlightBookActivity extends BaseActivity2 {
	public ListView listView = null;
	/**
	 * Replaced each time a load or update starts; it is kept in a public field so code that is
	 * handed this activity can reach the current dialog.
	 */
	public ProgressDialog progressDialog;
	public ImageView filterButton = null;
	public TextView filterText = null;
	public TextView currentPathText = null;
	public TextView noDataText = null;
	public TextView bookNameText = null;
	public CheckBox reverseCheckBox = null;
	/**
	 * Created in onCreate from the intent's path; it is never created when that path is missing,
	 * because the activity then finishes.
	 */
	public FlightBook flightBook;
	/**
	 * Current filter text, stored in lower case by applyFilter; the empty string makes every entry
	 * match.
	 */
	public String filter = "";
	/**
	 * Set by applyFilter when at least one entry matched; it decides whether the list or the
	 * no-data text is visible.
	 */
	public boolean hasMatches = false;
	public String bookFilePath = null;
	public FlightListAdapter adapter = null;
	/**
	 * True only when the book file lies in the app storage directory; item clicks and long clicks
	 * do nothing while it is false.
	 */
	public boolean isStored = false;
	public File bookFile = null;

	/**
	 * Opens a multi-line editor filled with the entry's current notes and hands the entry and the
	 * edit field to SaveNotesListener for the OK button.
	 */
	public static void showNotesDialog(final FlightBookActivity parent, final FlightEntry entry) {
		LayoutInflater inflator = parent.getLayoutInflater();
		View dialogView = inflator.inflate(R.layout.dialog_edittext, (ViewGroup)parent.listView.getRootView(), false);
		final EditText inputText = (EditText)dialogView.findViewById(R.id.inputText);

		inputText.setHint("Click to enter a short comment");

		String notes = "";

		// keys and values are parallel lists; the loop stops at the shorter one, so an unmatched
		// key never indexes past the values, and the first "Notes" key wins. With no such key the
		// editor starts empty.
		for (int i = 0; i < entry.keys.size() && i < entry.values.size(); i++){
			if (entry.keys.get(i).equals("Notes")) {
				notes = entry.values.get(i);
				break;
			}
		}

		inputText.setText(notes);
		inputText.setInputType(InputType.TYPE_CLASS_TEXT);
		// Caps the comment at 400 characters; the field shows three lines and may grow to eight.
		inputText.setFilters(
		  new InputFilter[] { new InputFilter.LengthFilter(400) });
		inputText.setSingleLine(false);
		inputText.setLines(3);
		inputText.setMinLines(3);
		inputText.setMaxLines(8);
		inputText.setGravity(Gravity.LEFT | Gravity.TOP);
		inputText.setHorizontalScrollBarEnabled(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(parent, 0);
		builder.setView(dialogView)
		.setTitle("Flight #" + entry.number + " Notes")
		.setCancelable(true)
		.setPositiveButton("OK", new SaveNotesListener(parent, entry, inputText))
		.setNegativeButton("Cancel", new NotesCancelListener(parent));

		// The dialog goes through prepareDialog, configureDialog, show and finishDialog, the same
		// order the filter dialog uses.
		AlertDialog alert = builder.create();
		parent.prepareDialog(alert);

		parent.configureDialog(alert);

		alert.show();
		parent.finishDialog(alert);

		// The cursor is moved behind the existing text only after the dialog is shown, so typing
		// continues the notes instead of starting at the front.
		inputText.setSelection(inputText.getText().length());
	}

	/**
	 * Formats each field with a non-empty key and a non-empty value as a "Key:  value" line and
	 * offers the text through a share chooser.
	 */
	public static void showFlightInfo(final FlightBookActivity parent, final FlightEntry entry) {
		StringBuilder infoTextBuilder = new StringBuilder();

		for (int i = 0; i < entry.keys.size() && i < entry.values.size(); i++) {
			if (!entry.values.get(i).isEmpty() 
					&& !entry.keys.get(i).isEmpty()) {
				infoTextBuilder.append(String.format(Locale.US, "%s:  ",entry.keys.get(i)));
				// Line breaks inside a value become two spaces so each field stays on one line;
				// key Site with value "Hill\nNorth" gives "Site:  Hill  North".
				infoTextBuilder.append(entry.values.get(i).replaceAll("[\n]", "  "));

				infoTextBuilder.append("\n");
			}
		}

		String information = infoTextBuilder.toString();
		String subject = "Flight Information";

		Intent shareIntent = AppUtil.buildShareIntent(subject, information);

		parent.startChooser(shareIntent, "Select Application");
	}

	/**
	 * Blocks the screen with a spinner that neither touch nor back can dismiss, then runs
	 * UpdateTask on a new thread so the UI thread is free during the update.
	 */
	public static void startUpdate(final FlightBookActivity parent) {

		//  Open a modal dialog that shows a progress spinner

		parent.progressDialog = new ProgressDialog(parent);
		parent.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		parent.progressDialog.setIndeterminate(true);
		parent.progressDialog.setCanceledOnTouchOutside(false);
		parent.progressDialog.setCancelable(false);
		parent.progressDialog.show();
		parent.progressDialog.setMessage("Updating...");

		//  Run the update on a worker thread

		UpdateTask updateTask = new UpdateTask(parent);

		Thread thread = new Thread(updateTask);
		thread.start();		
	}

	/**
	 * Recomputes the hidden flag of every entry for the given pattern, then updates the adapter,
	 * the list visibility and the summary line; it changes views, so it has to be called on the UI
	 * thread.
	 */
	public static void applyFilter(final FlightBookActivity parent, String filterPattern) {
		parent.filter = filterPattern.toLowerCase(Locale.US);

		// Example with minFilterLength 3: "ber" matches "Berlin" by prefix and "Alberta" by
		// substring, while "be" only matches values that start with "be".
		final int minFilterLength = parent.settings().minFilterLength;
		parent.hasMatches = false;

		for (final FlightEntry currentEntry : parent.flightBook.getEntries()) {

			//  Determine a match of the current item with the filter text.
			//  Rule:  Filter text is matched against the beginning of any field value in the item.
			//             If the filter text has at least the minimum filter length, it may also
			//             match anywhere inside a field value
			//             Match is case-insensitive
			//             Does not support pattern match
			//             If at least one field matches the filter text, the item is matched against the filter
			//             If the filter text is empty, all items match

			boolean matched = parent.filter.isEmpty() ? true : false;

			if (!parent.filter.isEmpty()) {
				
				for (String value : currentEntry.values) {
					if (value.toLowerCase(Locale.US).startsWith(parent.filter)) {
						matched = true;
						break;
					}
				}

				if (!matched && (parent.filter.length() >= minFilterLength)) {
					for (String value : currentEntry.values) {
						if (value.toLowerCase(Locale.US).contains(parent.filter)) {
							matched = true;
							break;
						}
					}
				}

			}

			// Every entry is rewritten, so entries hidden by an earlier filter come back once they
			// match again.
			currentEntry.hidden = !matched;

			if (matched) {
				parent.hasMatches = true;
			}

		}

		// The adapter gets the same lower-case text, and notifyDataSetChanged redraws the list
		// with the new hidden flags.
		parent.adapter.filter = parent.filter;
		parent.adapter.notifyDataSetChanged(); 

		if (parent.hasMatches) {
			parent.noDataText.setVisibility(View.INVISIBLE);
			parent.listView.setVisibility(View.VISIBLE);
		} else {
			parent.noDataText.setVisibility(View.VISIBLE);
			parent.listView.setVisibility(View.INVISIBLE);
		}

		if (!parent.filter.isEmpty()) {
			parent.filterText.setText("Filter: " + parent.filter);
			parent.filterText.setTextColor(parent.getResources().getColor(R.color.text_lightyellow));
			parent.filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
					parent.getResources().getDimension(R.dimen.text_medium));
		} else {
			// With no filter the line shows book totals instead; both counts are read while
			// holding FlightBook.lock.
			int flightCount;

			synchronized(FlightBook.lock) {
				flightCount = parent.flightBook.entries.size();
			}

			// An empty entries list gives "No flights" in white; otherwise the totals use the
			// book's flightCount field.
			if (flightCount <= 0) {
				parent.filterText.setText("No flights");
				parent.filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
						parent.getResources().getDimension(R.dimen.text_medium));
				parent.filterText.setTextColor(parent.getResources().getColor(R.color.text_normalwhite));
			} else {
				final int totalSeconds = parent.flightBook.getTotalSeconds();
				// Splits the total into hours, minutes and seconds: 7384 s gives 2 h, (7384 -
				// 7200) / 60 = 3 min and 4 s left, shown as "Time  2 : 03 : 04".
				final int hours        = totalSeconds / (60 * 60);
				final int minutes      = (totalSeconds - hours * (60 * 60)) / 60;
				final int seconds      = totalSeconds - hours * (60 * 60) - minutes * 60;

				synchronized(FlightBook.lock) {
					flightCount = parent.flightBook.flightCount;
				}

				final int ignoredFlightCount = parent.flightBook.getIgnoredCount();
				
				String message1 = (flightCount == 1) ? "One flight" : flightCount + "  flights";

				String message2 = String.format(Locale.US, "      Time  %d : %02d : %02d", hours, minutes, seconds);
				
				// When flights were ignored for an invalid duration, a second row names their
				// count and the text turns small and orange so both rows fit.
				if (parent.flightBook.getIgnoredCount() > 0) {
					String message3 = (parent.flightBook.getIgnoredCount() == 1) ? "Ignored one flight with invalid duration" : "Ignored " + ignoredFlightCount + " flights with invalid duration";
					parent.filterText.setText(message1 + message2 + "\n" + message3); 
					parent.filterText.setTextColor(parent.getResources().getColor(R.color.text_lightorange));
					parent.filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
							parent.getResources().getDimension(R.dimen.text_small));
				} else {
					parent.filterText.setText(message1 + message2); 
					parent.filterText.setTextColor(parent.getResources().getColor(R.color.text_normalwhite));
					parent.filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
							parent.getResources().getDimension(R.dimen.text_medium));
				}
			}
		}

	}

	// on Create

	@Override
	public void onCreate(Bundle savedInstanceState) {

		//  Initialize the activity

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flightbook);
		// The result starts as OK; onActivityResult turns it into canceled when a child activity
		// is canceled.
		setResult(RESULT_OK);

		//  Apply the adapter to the list view
		listView = (ListView)findViewById(R.id.item_list);

		// The adapter is built with the empty filter before any book is loaded; applyFilter later
		// pushes new filter text into it.
		adapter = new FlightListAdapter(this, R.layout.list_row_flightbook, false, filter, settings().minFilterLength);
		listView.setAdapter(adapter);

		listView.setClickable(true);

		//  Set action on click and on long click

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Item actions are offered only for books in the storage directory.
				if (isStored) {
					FlightEntry entry = (FlightEntry)parent.getItemAtPosition(position);

					String filePath = null;

					// A "File" value, when present, becomes the path handed to ItemActionListener
					// and adds the "Flight..." choice; without it only notes and sharing are
					// listed and the listener gets null.
					for (int i = 0; i < entry.keys.size(); i++) {
						if (entry.keys.get(i).equals("File")) {
							filePath = entry.values.get(i);
							break;
						}
					}

					String[] items = {
							"Notes",
							"Share..."};

					String[] itemsFile = {
							"Notes",
							"Flight...",
							"Share..."};

					if (filePath != null) {
						items = itemsFile;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(FlightBookActivity.this, 0);

					AlertDialog alert = builder
							.setTitle("Flight #" + entry.number)
							.setItems(items, new ItemActionListener(FlightBookActivity.this, filePath, entry))
							.setNegativeButton("Cancel", new ItemCancelListener(FlightBookActivity.this))
							.create();

					configureDialog(alert);

					alert.show();
					finishDialog(alert);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long idx) {
				if (isStored) {
					boolean isInvalid = false;

					final FlightEntry entry = (FlightEntry)parent.getItemAtPosition(position);

					LayoutInflater inflator = getLayoutInflater();
					View dialogView = inflator.inflate(R.layout.dialog_checkbox, (ViewGroup)listView.getRootView(), false);
					TextView confirmationText = (TextView)dialogView.findViewById(R.id.confirmationText);
					final CheckBox checkBox = (CheckBox)dialogView.findViewById(R.id.doAdjust);
					checkBox.setOnCheckedChangeListener(new AdjustCheckListener(FlightBookActivity.this, checkBox));	

					// The adjust checkbox is offered only when the entry's date and times are
					// valid, its start time is positive, it started no later than flightData's
					// last time, and flightData reports at least one flight.
					if (!entry.timesValid || !entry.dateValid || (entry.startTime <= 0)) {
						isInvalid = true;
					} else {
						final long offset = flightData().getLastTime() - entry.startTime;
						final int correction = flightData().getFlightCount() - 1;

						if ((offset < 0) || (correction < 0)) {
							isInvalid = true;
						} 						
					}
						
					// A hidden checkbox is also unchecked, so the checkbox handed to
					// DeleteFlightListener is off.
					if (isInvalid) {
						checkBox.setChecked(false);
						checkBox.setVisibility(View.INVISIBLE);
					}

					String message = "Confirm to delete flight #" + entry.number + " from this flight book.";

					message += "\n\nThis cannot be undone.\n";

					confirmationText.setText(message);

					AlertDialog.Builder builder = new AlertDialog.Builder(FlightBookActivity.this, 0);
					builder.setView(dialogView)
					.setTitle("Delete Flight Book Entry")
					.setIcon(R.drawable.ic_warning_red_96)
					.setCancelable(true)
					.setPositiveButton("Delete", new DeleteFlightListener(FlightBookActivity.this, checkBox, entry))
					.setNegativeButton("Cancel", new DeleteCancelListener2(FlightBookActivity.this));

					AlertDialog alert = builder.create();

					configureDialog(alert);

					alert.show();
					finishDialog(alert);
				}
				// The long click is always consumed, even when no dialog opens, so it is not
				// followed by a normal click.
				return true;
			}
		});

		currentPathText = (TextView)findViewById(R.id.current);
		bookNameText    = (TextView)findViewById(R.id.bookName);
		noDataText      = (TextView)findViewById(R.id.noData);

		//  Path to book file passed in the intent?

		bookFilePath = getIntent().getStringExtra("bookFile");

		// Without the "bookFile" extra there is nothing to show, so the activity finishes before
		// the book, the remaining views or the loader are set up.
		if (bookFilePath == null) {
			finish();
			return;
		}
		
		bookFile = new File(bookFilePath);
		flightBook = new FlightBook(bookFile, flightData(), settings());

		//  Set up the reverse checkbox

		reverseCheckBox = (CheckBox)findViewById(R.id.reverseOrder);		
		reverseCheckBox.setVisibility(View.VISIBLE);
		reverseCheckBox.setChecked(false);
		reverseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Toggles the adapter's reverse flag and redraws the list.
				adapter.reverse = isChecked;
				adapter.notifyDataSetChanged();
			}
		});

		filterText = (TextView)findViewById(R.id.filterText);

		//  Set up the filter button with its listener

		filterButton = (ImageView)findViewById(R.id.filterButton);

		filterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// The filter in effect when the dialog opens is kept so it can be given to
				// FilterCancelListener for Cancel.
				final String previousFilter = filter;

				LayoutInflater inflator = getLayoutInflater();
				View dialogView = inflator.inflate(R.layout.dialog_alphatextinput, 
						(ViewGroup)findViewById(android.R.id.content), false);
				final EditText inputText = (EditText)dialogView.findViewById(R.id.inputText);

				inputText.setInputType(
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);

				// Filter input is limited to ten characters and starts with the current filter
				// text.
				inputText.setFilters(
				  new InputFilter[] { new InputFilter.LengthFilter(10) });
				inputText.setText(filter);

				inputText.addTextChangedListener(new FilterTextWatcher2(FlightBookActivity.this));

				AlertDialog.Builder builder = new AlertDialog.Builder(FlightBookActivity.this, 0);
				builder.setTitle("Find Flight")
				.setView(dialogView)
				.setPositiveButton("OK", new ApplyFilterListener(FlightBookActivity.this, inputText))
				.setNeutralButton("Clear", new ClearFilterListener(FlightBookActivity.this))
				.setNegativeButton("Cancel", new FilterCancelListener(FlightBookActivity.this, previousFilter));
				AlertDialog alert = builder.create();
				prepareDialog(alert);

				configureDialog(alert);

				alert.show();
				finishDialog(alert);
				inputText.setSelection(inputText.getText().length());
			}
		});

		setTitle("Flight Book");


		//  Set the book display which is the file name if the file is
		//  stored in the default directory, otherwise display the name
		//  of the folder and the file name.

		try {
			// Stored means the file lies in the app storage directory; a file-system error is
			// reported and treated as not stored, which also disables the item dialogs.
			isStored = AppUtil.isFileStored(AppUtil.getStorageDir(), bookFile);
		} catch (IOException ex) {
			MessageUtil.show(this, false, 0, "File system error");
			isStored = false;
		}

		if (isStored) {
			currentPathText.setText("");
			currentPathText.setVisibility(View.GONE);
			bookNameText.setText(FlightBook.displayName(bookFile.getName()));
		} else {
			String currentPath = AppUtil.getFolderName(bookFile.getParentFile());
			currentPathText.setText(currentPath);
			currentPathText.setVisibility(View.VISIBLE);	
			bookNameText.setText(bookFile.getName());
		}

		//  Open a modal dialog that shows a progress spinner

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setMessage("Loading...");

		//  Load the flight book on a worker thread

		LoadBookTask loadBookTask = new LoadBookTask(this);

		// LoadBookTask gets this activity and runs off the UI thread; the registrations below
		// happen right after the thread starts, without waiting for the load.
		Thread thread = new Thread(loadBookTask);
		thread.start();

		//  Register with the flight data and sensor providers
		
		flightData().register(this);
		sensors().register(this);
	}

	// on ActivityResult

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {

		//  If we received a cancel result, end the activity also with a cancel result

		if (resultCode == RESULT_CANCELED) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	// on Back Pressed

	@Override
	public void onBackPressed() {

		//  Terminate the activity on back key

		finish();
	}
}
