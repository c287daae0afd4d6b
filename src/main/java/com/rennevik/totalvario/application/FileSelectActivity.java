/*
 * Shows a navigable list of folders and files, with a start folder, hidden folders and click
 * actions that depend on the "requestCode" intent extra; in request code 13 it also supports
 * multi-selection, copy, paste, delete and creating folders, waypoint and polar files. onCreate
 * reads the extras, wires the toolbar buttons, picks the start folder and excluded folders, then
 * calls refreshFileList, which lists, filters and sorts the current folder into the FileAdapter
 * and ends in updateView. updateView sets every button's visibility and rebinds the list's click
 * handlers for the current mode and selection state, so it must run after any change to
 * currentDir, filter, selectionMode or the clipboard. The static clipboard and stagedFiles queues
 * are shared by all instances. Copying, importing and deleting run on background threads behind a
 * non-cancelable progressDialog.
 */
package com.rennevik.totalvario.application;

import common.storage.files.AppUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.vario.core.flightbook.FlightBook;
import app.vario.core.settings.Settings;
import app.vario.core.settings.Settings2;
import app.vario.core.ui.BaseActivity2;
import app.vario.core.ui.CupOptionsCancel;
import app.vario.core.ui.CupOptionsClick;
import app.vario.core.ui.DeleteFilesCancel;
import app.vario.core.ui.DeleteFilesOk;
import app.vario.core.ui.DeleteFolderCancel;
import app.vario.core.ui.DeleteFolderOk;
import app.vario.core.ui.DeleteOriginalsClick;
import app.vario.core.ui.FdrOptionsCancel;
import app.vario.core.ui.FdrOptionsClick;
import app.vario.core.ui.FileAdapter;
import app.vario.core.ui.FileByFolderAbort;
import app.vario.core.ui.FileByFolderForce;
import app.vario.core.ui.FileByFolderOk;
import app.vario.core.ui.FilterApply;
import app.vario.core.ui.FilterCancel;
import app.vario.core.ui.FilterClear;
import app.vario.core.ui.FilterTextWatcher;
import app.vario.core.ui.FolderByFileAbort;
import app.vario.core.ui.FolderByFileForce;
import app.vario.core.ui.FolderByFileOk;
import app.vario.core.ui.FtxOptionsCancel;
import app.vario.core.ui.FtxOptionsClick;
import app.vario.core.ui.ImportCopyTask;
import app.vario.core.ui.ImportRejectedCancel;
import app.vario.core.ui.KeepOriginalsClick;
import app.vario.core.ui.LogOptionsCancel;
import app.vario.core.ui.LogOptionsClick;
import app.vario.core.ui.NewFolderCancel;
import app.vario.core.ui.NewFolderOk;
import app.vario.core.ui.NewWaypointCancel;
import app.vario.core.ui.NewWaypointOk;
import app.vario.core.ui.PasteCancel;
import app.vario.core.ui.PasteCopyTask;
import app.vario.core.ui.PasteOk;
import app.vario.core.ui.ReplaceDirAbort;
import app.vario.core.ui.ReplaceDirForce;
import app.vario.core.ui.ReplaceDirOk;
import app.vario.core.ui.ReplaceFileAbort;
import app.vario.core.ui.ReplaceFileForce;
import app.vario.core.ui.ReplaceFileOk;
import app.vario.core.ui.TpvOptionsCancel;
import app.vario.core.ui.TpvOptionsClick;
import app.vario.core.util.MessageUtil;

import de.deacbwing.totalvario.beta.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class FileSelectActivity extends BaseActivity2
{
	/**
	 * Static, so it is shared by all instances; it prefills the Find Files dialog and is reset to
	 * empty in onCreate.
	 */
	public static String lastFilter = "";
	public ListView listView = null;
	public TextView homeButton = null, currentPathText = null, upButton = null, noDataText = null, filterText = null;
	public CheckBox sortCheckBox = null;
	public ImageView deleteButton = null, doneButton = null, filterButton = null, addFileButton = null,
		addFolderButton = null, copyButton = null, pasteButton = null;

	/**
	 * Read by updateView: when false, the up button also needs currentDir to pass the
	 * AppUtil.isWritableIn check against the app root folder. Only request code 13 leaves it
	 * false.
	 */
	public boolean allowOutsideRoot = false;
	/**
	 * Parallel to typeExtensions: index i of each array belongs to the same file type, and both
	 * are handed to the FileAdapter together.
	 */
	public int[] typeIcons = null;
	public String[] typeExtensions = null;
	/**
	 * Taken from the "filterExtension" extra. When it is null or empty every readable, visible
	 * file is listed. Otherwise the lower-cased file name must end with one of the entries, so the
	 * entries only match if written in lower case.
	 */
	public String[] filterExtensions = null;
	/**
	 * Any listed path for which AppUtil.isNested(excludedDir, path) holds is left out; null means
	 * nothing is excluded.
	 */
	public File[] excludedDirs = null;
	public File currentDir;
	public int listItemLayout = 0, defaultIcon = 0, requestCode = 0;
	public String filePath = null;
	/**
	 * pasteClipboard reads the three force flags to skip the confirmation dialog for a
	 * file-on-file, folder-on-folder or mixed name conflict.
	 */
	public boolean selectionMode = false, forceReplaceFiles = false, forceReplaceFolders = false, forceReplaceAny = false;
	/**
	 * Listing filter matched by matchesFilter; empty means no filtering.
	 */
	public String filter = "";
	public FileAdapter adapter = null;
	/**
	 * Static queues survive this activity being finished and recreated. The clipboard holds items
	 * picked by the copy button; pasteClipboard moves the ones without a blocking conflict into
	 * stagedFiles, which is handed to PasteCopyTask.
	 */
	public static final ArrayDeque<File> clipboard = new ArrayDeque<>();
	public static final ArrayDeque<File> stagedFiles = new ArrayDeque<>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle("Select File");
		setContentView(R.layout.activity_fileselect);
		// The result is set to OK up front, so leaving by back press reports OK; only a cancelled
		// request-13 sub-activity changes it, in onActivityResult.
		setResult(Activity.RESULT_OK);

		// Selects the mode. Values other than 13, 51, 52, 55 and 56 make onCreate finish after the
		// buttons have been wired, without listing anything.
		requestCode = getIntent().getIntExtra("requestCode", 0);
		defaultIcon = getIntent().getIntExtra("defaultIcon", 0);
		listItemLayout = getIntent().getIntExtra("listItemLayout", 0);
		filterExtensions = getIntent().getStringArrayExtra("filterExtension");
		filePath = getIntent().getStringExtra("filePath");

		typeExtensions = new String[] { ".fdr", ".ftx", ".cup", ".tpv" };
		typeIcons = new int[] { R.drawable.ic_logo_fdr_108, R.drawable.ic_flightbook_item_96,
						R.drawable.ic_place_multi_108, R.drawable.ic_polar_bold_108 };
		// Named from the current timestamp inside the flight book folder; it is only passed to the
		// FileAdapter.
		final File ARG_TEMP_DIR = new File(AppUtil.getFlightBookDir(), FlightBook.formatTimestamp(System.currentTimeMillis()));
		File lastSelectedPath = null;
		// A null or empty stored path leaves lastSelectedPath null for the adapter.
		String folderPath = settings().getLastPath();
		if (folderPath != null && !folderPath.isEmpty()) lastSelectedPath = new File(folderPath);
		listView = (ListView)findViewById(R.id.item_list);
		adapter = new FileAdapter(this, listItemLayout, defaultIcon, typeExtensions, typeIcons, lastSelectedPath, ARG_TEMP_DIR);
		listView.setAdapter(adapter);

		upButton = (TextView)findViewById(R.id.up);
		homeButton = (TextView)findViewById(R.id.home);
		currentPathText = (TextView)findViewById(R.id.current);
		filterText = (TextView)findViewById(R.id.filterText);
		noDataText = (TextView)findViewById(R.id.noData);
		sortCheckBox = (CheckBox)findViewById(R.id.sortAz);
		Settings settings = settings();
		boolean sortDescending;
		// The Settings object is used as the lock for sortDescending; refreshFileList reads it the
		// same way.
		synchronized (settings)
		{
			sortDescending = settings.sortDescending;
		}
		sortCheckBox.setChecked(sortDescending);
		sortCheckBox.setText(sortCheckBox.isChecked() ? "Z-A" : "A-Z");
		addFileButton = (ImageView)findViewById(R.id.addFileButton);
		addFolderButton = (ImageView)findViewById(R.id.addFolderButton);
		// Opens a one-line text dialog limited to 32 characters; NewFolderOk receives the EditText
		// and reads the name when OK is pressed.
		addFolderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				LayoutInflater factory = getLayoutInflater();
				final View layout = factory.inflate(R.layout.dialog_alphatextinput,
					(ViewGroup)listView.getRootView(), false);
				final EditText editText = (EditText)layout.findViewById(R.id.inputText);
				editText.setText("");
				editText.setInputType(InputType.TYPE_CLASS_TEXT);
				editText.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(32) });
				AlertDialog.Builder builder = new AlertDialog.Builder(FileSelectActivity.this, 0);
				builder.setView(layout)
					.setTitle("New Folder")
					.setMessage("Enter a folder name\n(1..32 letters):")
					.setPositiveButton("OK", new NewFolderOk(FileSelectActivity.this, editText))
					.setNegativeButton("Cancel", new NewFolderCancel(FileSelectActivity.this));
				AlertDialog d = builder.create();
				setInputDialogMode(d);
				beforeShowDialog(d);
				d.show();
				afterShowDialog(d);
				// Run after show so the cursor sits at the end of the text, which is empty here.
				editText.setSelection(editText.getText().length());
			}
		});
		copyButton = (ImageView)findViewById(R.id.copyButton);
		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// A new copy replaces any earlier clipboard and any staged paste. Because
				// selection mode is on when this button is visible, the closing refreshFileList
				// also leaves selection mode and clears the selection.
				stagedFiles.clear();
				clipboard.clear();
				filter = "";
				int count = adapter.getSelectedCount();
				String message;
				// With count 1 only the first selected file is queued, and the toast names it;
				// with, say, 4 selected the whole list is queued and the toast says "4 items put
				// on clipboard".
				if (count <= 0)
				{
					message = "No items selected";
				}
				else if (count == 1)
				{
					File f = (File)adapter.getSelectedFiles().get(0);
					clipboard.add(f);
					message = "'" + f.getName() + "' put on clipboard";
				}
				else
				{
					clipboard.addAll(adapter.getSelectedFiles());
					message = "" + count + " items put on clipboard";
				}
				MessageUtil.showToast(FileSelectActivity.this, false, message);
				refreshFileList();
			}
		});
		pasteButton = (ImageView)findViewById(R.id.pasteButton);
		pasteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(FileSelectActivity.this, 0);
				int size = clipboard.size();
				// With an empty clipboard, or a null first entry, the click does nothing.
				if (size > 0 && clipboard.peekFirst() != null)
				{
					int iconResource = R.drawable.ic_warning_red_96;
					builder.setTitle("Confirmation")
						.setMessage(size == 1 ? ("\nConfirm to insert '" + clipboard.peekFirst().getName() + "'\n") :
							("\nConfirm to insert " + size + " files/folders.\n"))
						.setIcon(iconResource)
						.setPositiveButton("OK", new PasteOk(FileSelectActivity.this))
						.setNegativeButton("Cancel", new PasteCancel(FileSelectActivity.this));
					AlertDialog d = builder.create();
					beforeShowDialog(d);
					d.show();
					afterShowDialog(d);
				}
			}
		});
		deleteButton = (ImageView)findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Single items are screened here for protection; multiple items are not
				// rescreened, but the selection-mode click handler and the long-click handler
				// never select an item AppUtil.isProtected reports.
				ArrayList<File> files = adapter.getSelectedFiles();
				int itemCount = files.size();
				if (itemCount <= 0)
				{
					MessageUtil.showToast(FileSelectActivity.this, false, "No items selected");
					return;
				}
				if (itemCount == 1)
				{
					final File file = files.get(0);
					if (file == null) return;
					boolean isSpecialFile = false;
					try
					{
						// An item counts as special when it cannot be written, its name starts
						// with a dot, or AppUtil.isProtected reports it. An IOException from that
						// check aborts the delete with a message.
						isSpecialFile = (!file.canWrite() || file.getName().startsWith(".") || AppUtil.isProtected(file));
					}
					catch (IOException e)
					{
						MessageUtil.showMessage(FileSelectActivity.this, false, 0, "File system error");
						return;
					}
					if (file.isDirectory() && isSpecialFile)
					{
						showAlert(R.drawable.ic_warning_red_96,
							"Protected Folder",
							"\nThis folder cannot be deleted.\n");
						return;
					}
					if (file.isFile() && isSpecialFile)
					{
						showAlert(R.drawable.ic_warning_red_96,
							"Protected File",
							"\nThis file cannot be deleted.\n");
						return;
					}
					if (file.isDirectory())
					{
						try
						{
							if (!file.isDirectory()) return;
							if (AppUtil.isProtected(file)) return;
						}
						catch (IOException e)
						{
							MessageUtil.showMessage(FileSelectActivity.this, false, 0, "File system error");
							return;
						}
						String title, msg, okLabel = "Delete";
						int iconResource = R.drawable.ic_warning_red_96;
						// listFiles returns null for an unreadable folder, so that case is treated
						// like an empty one: no warning icon (icon 0) and the short "Delete
						// Folder" wording.
						File[] folder = file.listFiles();
						boolean empty = false;
						if (folder == null || folder.length == 0) empty = true;
						if (empty)
						{
							iconResource = 0;
							title = "Delete Folder";
							msg = "\nConfirm to permanently delete the empty folder '" + file.getName() + "'\n";
						}
						else
						{
							title = "Delete Folder and Content";
							msg = "\nConfirm to permanently delete the folder '" + file.getName() +
								"' and all contained data.\n\nThis cannot be undone.\n";
						}
						AlertDialog d = new AlertDialog.Builder(FileSelectActivity.this, 0)
							.setTitle(title)
							.setMessage(msg)
							.setIcon(iconResource)
							.setPositiveButton(okLabel, new DeleteFolderOk(FileSelectActivity.this, file))
							.setNegativeButton("Cancel", new DeleteFolderCancel(FileSelectActivity.this))
							.create();
						beforeShowDialog(d);
						d.show();
						afterShowDialog(d);
					}
					else
					{
						String title;
						// Only the dialog title depends on the suffix, and the match is
						// case-sensitive, so "A.FDR" gets "Delete File". All single-file deletes
						// go through confirmDeleteFile.
						if (file.getName().endsWith(".fdr"))
						{
							title = "Delete Recorded Flight";
						}
						else if (file.getName().endsWith(".gpx"))
						{
							title = "Delete GPX Log";
						}
						else if (file.getName().endsWith(".igc"))
						{
							title = "Delete IGC Log";
						}
						else if (file.getName().endsWith(".ftx"))
						{
							title = "Delete File";
						}
						else if (file.getName().endsWith(".cup"))
						{
							title = "Delete Waypoint File";
						}
						else
						{
							title = "Delete File";
						}
						confirmDeleteFile(title, file);
					}
				}
				else
				{
					// The whole selected list goes to DeleteFilesOk, which runs when Delete is
					// pressed.
					String msg = "\nConfirm to permanently delete " + itemCount + " selected files/folders " +
						"including all contained data.\n\nThis cannot be undone.\n";
					AlertDialog.Builder builder = new AlertDialog.Builder(FileSelectActivity.this, 0);
					int iconResource = R.drawable.ic_warning_red_96;
					builder.setTitle("Delete Files/Folders")
						.setMessage(msg)
						.setIcon(iconResource)
						.setPositiveButton("Delete", new DeleteFilesOk(FileSelectActivity.this, files))
						.setNegativeButton("Cancel", new DeleteFilesCancel(FileSelectActivity.this));
					AlertDialog d = builder.create();
					beforeShowDialog(d);
					d.show();
					afterShowDialog(d);
				}
			}
		});
		doneButton = (ImageView)findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The filter is cleared before refreshing, and in selection mode the refresh also
				// ends the selection, so Done leaves both states.
				filter = "";
				refreshFileList();
			}
		});
		filterButton = (ImageView)findViewById(R.id.filterButton);
		filterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LayoutInflater factory = getLayoutInflater();
				final View layout = factory.inflate(R.layout.dialog_alphatextinput,
					(ViewGroup)findViewById(android.R.id.content), false);
				final EditText editText = (EditText)layout.findViewById(R.id.inputText);
				// The filter text is limited to 10 characters and starts with lastFilter;
				// FilterTextWatcher gets each edit while FilterApply, FilterClear and FilterCancel
				// handle the three buttons.
				editText.setInputType(InputType.TYPE_CLASS_TEXT |
					InputType.TYPE_TEXT_VARIATION_FILTER);
				editText.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(10) });
				editText.setText(lastFilter);
				editText.addTextChangedListener(new FilterTextWatcher(FileSelectActivity.this));
				AlertDialog.Builder builder = new AlertDialog.Builder(FileSelectActivity.this, 0);
				builder.setTitle("Find Files")
					.setView(layout)
					.setPositiveButton("Apply", new FilterApply(FileSelectActivity.this, editText))
					.setNeutralButton("Clear", new FilterClear(FileSelectActivity.this))
					.setNegativeButton("Cancel", new FilterCancel(FileSelectActivity.this));
				AlertDialog d = builder.create();
				setInputDialogMode(d);
				beforeShowDialog(d);
				d.show();
				afterShowDialog(d);
				editText.setSelection(editText.getText().length());
			}
		});
		// Each mode sets the start folder and hides the system folder plus, in modes 51 to 56, the
		// data folders the others use.
		File startDir = null;
		if (requestCode == 13)
		{
			excludedDirs = new File[] { AppUtil.getSystemDir() };
			startDir = AppUtil.getRootDir();
			allowOutsideRoot = false;
		}
		else if (requestCode == 51)
		{
			excludedDirs = new File[] { AppUtil.getSystemDir(), AppUtil.getPolarDir(), AppUtil.getFlightBookDir(),
							 AppUtil.getFdrDir(), AppUtil.getGpxDir(), AppUtil.getIgcDir() };
			// A path to an existing file starts in that file's folder, a path to an existing
			// folder starts in that folder, and anything else starts in the waypoint folder. For
			// example an existing "/x/a.cup" starts in "/x".
			if (filePath != null)
			{
				File f = new File(filePath);
				if (f.exists() && f.isFile())
				{
					f = f.getParentFile();
				}
				else if (!f.isDirectory())
				{
					f = AppUtil.getWaypointDir();
				}
				startDir = f;
			}
			else
			{
				startDir = AppUtil.getWaypointDir();
			}
			allowOutsideRoot = true;
		}
		else if (requestCode == 52)
		{
			excludedDirs = new File[] { AppUtil.getSystemDir(), AppUtil.getWaypointDir(), AppUtil.getPolarDir(),
							 AppUtil.getFlightBookDir(), AppUtil.getGpxDir(), AppUtil.getIgcDir() };
			startDir = AppUtil.getFdrDir();
			allowOutsideRoot = true;
		}
		else if (requestCode == 55)
		{
			excludedDirs = new File[] { AppUtil.getSystemDir(), AppUtil.getWaypointDir(), AppUtil.getPolarDir(),
							 AppUtil.getFdrDir(), AppUtil.getGpxDir(), AppUtil.getIgcDir() };
			startDir = AppUtil.getFlightBookDir();
			allowOutsideRoot = true;
		}
		else if (requestCode == 56)
		{
			excludedDirs = new File[] { AppUtil.getSystemDir(), AppUtil.getWaypointDir(), AppUtil.getFlightBookDir(),
							 AppUtil.getFdrDir(), AppUtil.getGpxDir(), AppUtil.getIgcDir() };
			startDir = AppUtil.getPolarDir();
			allowOutsideRoot = true;
		}
		else
		{
			// Unknown modes end here before AppUtil.prepareDirs and the first listing.
			finish();
			return;
		}
		// Runs before the first listing, which needs currentDir to be set.
		AppUtil.prepareDirs();
		currentDir = startDir;
		filter = "";
		lastFilter = "";
		// lastFilter is reset before the first listing, so the filter dialog opens empty in a new
		// activity.
		refreshFileList();
		settings().addListener(this);
		preferences().addListener(this);
	}

	public final void refreshFileList()
	{
		// Two passes over currentDir: folders must be readable and visible, files visible and
		// readable, and both must pass isExcluded and matchesFilter. listFiles returns null when
		// currentDir cannot be listed, which leaves that group out, so currentDir must never be
		// null here.
		File[] directories = currentDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname)
			{
				if (pathname.isDirectory() && pathname.canRead() && !pathname.isHidden())
				{
					if (isExcluded(FileSelectActivity.this, pathname)) return false;
					if (!matchesFilter(pathname, filter)) return false;
					return true;
				}
				return false;
			}
		});
		File[] files = currentDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname)
			{
				if (pathname.isFile() && !pathname.isHidden() && pathname.canRead())
				{
					if (isExcluded(FileSelectActivity.this, pathname)) return false;
					if (!matchesFilter(pathname, filter)) return false;
					// For example, with entries {".fdr"} the file "Track.FDR" is lower-cased to
					// "track.fdr" and accepted, while "track.gpx" falls through to false.
					if (filterExtensions != null && filterExtensions.length > 0)
					{
						String lcPath = pathname.getName().toLowerCase(Locale.US);
						for (String extension : filterExtensions)
						{
							if (lcPath.endsWith(extension)) return true;
						}
					}
					else
					{
						return true;
					}
				}
				return false;
			}
		});
		// Folders always come before files, each group sorted ascending by the natural File order;
		// descending order is not applied here but passed to the adapter as a flag.
		ArrayList<File> fileList = new ArrayList<>();
		if (directories != null)
		{
			Arrays.sort(directories);
			fileList.addAll(Arrays.asList(directories));
		}
		if (files != null)
		{
			Arrays.sort(files);
			fileList.addAll(Arrays.asList(files));
		}
		Settings settings = settings();
		boolean sortDescending;
		synchronized (settings)
		{
			sortDescending = settings.sortDescending;
		}
		// All list state goes to the adapter under adapter.lock. The selection array is recreated
		// with the new list size and the count reset, so old selection indexes never point into
		// the new list.
		synchronized (adapter.lock)
		{
			adapter.listChanged = true;
			adapter.sortDescending = sortDescending;
			adapter.items = fileList;
			adapter.selected = new boolean[fileList.size()];
			adapter.selectedCount = 0;
		}
		// Called after the lock is released.
		adapter.notifyDataSetChanged();
		// Every refresh ends selection mode. The filter is cleared after it was already used to
		// build this list, so the shown list stays filtered until the next refresh.
		if (selectionMode)
		{
			selectionMode = false;
			adapter.clearSelection();
			filter = "";
		}
		// Rebuilds buttons and click handlers for the new folder and state.
		updateView();
	}

	/**
	 * Sizes the hint text against the visible toolbar buttons: with 2 buttons its layout weight is
	 * 7 - 2 = 5. An active filter replaces the given message with "Filter: " and the filter text
	 * in a larger, highlighted style.
	 */
	public final void showFilterHint(String msg, int visibleButtons)
	{
		filterText.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)filterText.getLayoutParams();
		params.weight =	(7 - visibleButtons);
		filterText.setLayoutParams(params);
		if (!filter.isEmpty())
		{
			filterText.setText("Filter: " + filter);
			filterText.setTextColor(getResources().getColor(R.color.text_lightyellow));
			filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
		}
		else
		{
			filterText.setText(msg);
			filterText.setTextColor(getResources().getColor(R.color.text_normalwhite));
			filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_small));
		}
	}

	public final void updateView()
	{
		// AppUtil.getDisplayPath supplies the path text shown above the list.
		String currentPath = AppUtil.getDisplayPath(currentDir);
		currentPathText.setText(currentPath);
		int usedButtons = 0;
		try
		{
			// The up button needs a parent folder, the AppUtil.isWritableIn check against external
			// storage, and either allowOutsideRoot or the same check against the app root folder.
			// A failed check hides the button.
			if (currentDir.getParentFile() != null &&
				AppUtil.isWritableIn(Environment.getExternalStorageDirectory(), currentDir) &&
				(allowOutsideRoot || AppUtil.isWritableIn(AppUtil.getRootDir(), currentDir)))
			{
				upButton.setVisibility(View.VISIBLE);
			}
			else
			{
				upButton.setVisibility(View.INVISIBLE);
			}
		}
		catch (IOException e)
		{
			MessageUtil.showMessage(this, false, 0, "File system error");
			upButton.setVisibility(View.INVISIBLE);
		}
		// Selection mode hides the create, paste and filter controls and shows Done. Copy needs at
		// least one selected item, and Delete also needs currentDir to pass AppUtil.isAllowedIn
		// for the root folder. The mode branches below are skipped, so the home, sort and up
		// listeners from the last pass outside selection mode stay attached.
		if (selectionMode)
		{
			filterText.setVisibility(View.GONE);
			addFolderButton.setVisibility(View.GONE);
			addFileButton.setVisibility(View.GONE);
			pasteButton.setVisibility(View.GONE);
			filterButton.setVisibility(View.GONE);
			doneButton.setVisibility(View.VISIBLE);
			if (adapter.getSelectedCount() > 0)
			{
				copyButton.setVisibility(View.VISIBLE);
			}
			else copyButton.setVisibility(View.INVISIBLE);
			try
			{
				if (adapter.getSelectedCount() > 0 && AppUtil.isAllowedIn(AppUtil.getRootDir(), currentDir))
				{
					deleteButton.setVisibility(View.VISIBLE);
				}
				else deleteButton.setVisibility(View.INVISIBLE);
			}
			catch (IOException e)
			{
				MessageUtil.showMessage(this, false, 0, "File system error");
				deleteButton.setVisibility(View.INVISIBLE);
			}
			// A click toggles the item, but a protected item can only be deselected; an
			// IOException deselects it. When the count falls to zero, selection mode ends and
			// updateView restores the normal toolbar.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int pos, long rowid)
				{
					File f = (File)parent.getItemAtPosition(pos);
					try
					{
						boolean selected = !adapter.isSelected(pos);
						if (selected && !AppUtil.isProtected(f)) adapter.setSelected(pos, true);
						else adapter.setSelected(pos, false);
					}
					catch (IOException e)
					{
						MessageUtil.showMessage(FileSelectActivity.this, false, 0, "File system error");
						adapter.setSelected(pos, false);
					}
					if (adapter.getSelectedCount() == 0 && selectionMode)
					{
						selectionMode = false;
						adapter.clearSelection();
						filter = "";
					}
					updateView();
				}
			});
			// While selecting, long clicks do nothing; only plain clicks change the selection.
			listView.setOnItemLongClickListener(null);
		}
		else
		{
			// Everything is hidden first, then each mode shows what it uses. usedButtons counts
			// the visible toolbar buttons and sets the hint text's width, 7 minus the count.
			homeButton.setVisibility(View.INVISIBLE);
			sortCheckBox.setVisibility(View.INVISIBLE);
			filterText.setVisibility(View.INVISIBLE);
			filterButton.setVisibility(View.GONE);
			addFolderButton.setVisibility(View.GONE);
			addFileButton.setVisibility(View.GONE);
			doneButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			pasteButton.setVisibility(View.GONE);
			copyButton.setVisibility(View.GONE);

			if (adapter.getCount() > 0)
			{
				noDataText.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
			}
			else
			{
				noDataText.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
			}

			// Manage Files mode: Done shows only while a filter is active, and Find always shows.
			// The create and paste buttons show only without a filter.
			if (requestCode == 13)
			{
				setTitle("Manage Files");
				homeButton.setVisibility(View.VISIBLE);
				sortCheckBox.setVisibility(View.VISIBLE);
				filterText.setVisibility(View.VISIBLE);
				if (!filter.isEmpty())
				{
					doneButton.setVisibility(View.VISIBLE);
					usedButtons++;
				}
				filterButton.setVisibility(View.VISIBLE);
				usedButtons++;
				if (filter.isEmpty())
				{
					try
					{
						if (AppUtil.isAllowedIn(AppUtil.getRootDir(), currentDir))
						{
							addFolderButton.setVisibility(View.VISIBLE);
							usedButtons++;
						}
						// When both this check and the polar check below pass, the polar setup
						// runs later and replaces the icon and click listener of the same button.
						if (AppUtil.isAllowedIn(AppUtil.getWaypointDir(), currentDir))
						{
							addFileButton.setVisibility(View.VISIBLE);
							addFileButton.setImageResource(R.drawable.ic_places_add_96);
							usedButtons++;
							addFileButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v)
								{
									LayoutInflater factory = getLayoutInflater();
									final View layout = factory.inflate(R.layout.dialog_alphatextinput,
										(ViewGroup)listView.getRootView(), false);
									final EditText editText = (EditText)layout.findViewById(R.id.inputText);
									editText.setText("");
									editText.setHint("Name");
									editText.setInputType(InputType.TYPE_CLASS_TEXT);
									editText.setFilters(new InputFilter[]{
										new InputFilter.LengthFilter(32)});
									AlertDialog.Builder builder = new AlertDialog.Builder(FileSelectActivity.this, 0);
									builder.setView(layout)
										.setTitle("New Waypoint File")
										.setIcon(R.drawable.ic_place_multi_108)
										.setCancelable(true)
										.setMessage("Enter a waypoint file name\n(up to 32 letters):")
										.setPositiveButton("OK", new NewWaypointOk(FileSelectActivity.this, editText))
										.setNegativeButton("Cancel", new NewWaypointCancel(FileSelectActivity.this));
									AlertDialog d = builder.create();
									setInputDialogMode(d);
									beforeShowDialog(d);
									d.show();
									afterShowDialog(d);
									editText.setSelection(editText.getText().length());
								}
							});
						}
						if (AppUtil.isAllowedIn(AppUtil.getPolarDir(), currentDir))
						{
							addFileButton.setVisibility(View.VISIBLE);
							addFileButton.setImageResource(R.drawable.ic_polar_add_96);
							usedButtons++;
							addFileButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v)
								{
									createPolar(FileSelectActivity.this);
								}
							});
						}
					}
					catch (IOException e)
					{
						MessageUtil.showMessage(this, false, 0, "File system error");
					}
					// Pasting is offered only if no clipboard item comes from, or contains, the current folder
					if (clipboard.size() > 0) {
						boolean allowed = false;
						for (File f : clipboard) {
							try {
								if (f.getParentFile() != null &&
									AppUtil.isNested(f.getParentFile(), currentDir)) {
									allowed = true;
									break;
								}
								if (f.isDirectory()) {
									if (AppUtil.isNested(f, currentDir) || AppUtil.isWritableIn(f, currentDir)) {
										allowed = true;
										break;
									}
								}
							} catch (IOException e) {
								MessageUtil.showMessage(this, false, 0, "File system error");
								allowed = true;
								break;
							}
						}
						if (!allowed) {
							pasteButton.setVisibility(View.VISIBLE);
							pasteButton.setEnabled(true);
							usedButtons++;
						}
					}
				}
				// Hint priority: an active filter, then the clipboard count, for example
				// "Clipboard: 3 items", then the long-click tip.
				filterText.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)filterText.getLayoutParams();
				params.weight =	(7 - usedButtons);
				filterText.setLayoutParams(params);
				if (!filter.isEmpty())
				{
					filterText.setText("Filter: " + filter);
					filterText.setTextColor(getResources().getColor(R.color.text_lightyellow));
					filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
				}
				else if (clipboard.size() > 0)
				{
					String s = "Clipboard: " + ((clipboard.size() == 1) ? "1 item" : ("" + clipboard.size() + " items"));
					filterText.setText(s);
					filterText.setTextColor(0xFF88FF11);
					filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
				}
				else
				{
					filterText.setText("Long click for multiple selection.");
					filterText.setTextColor(getResources().getColor(R.color.text_normalwhite));
					filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_small));
				}
				// A long click on an item that AppUtil.isProtected does not report starts
				// selection mode. The first one also drops the earlier selection and both queues,
				// then selects the item. It returns true, so the press is consumed even for
				// protected items or on an IOException.
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long rowid)
					{
						final File f = (File)parent.getItemAtPosition(pos);
						try
						{
							boolean allow = true;
							if (AppUtil.isProtected(f)) allow = false;
							if (allow)
							{
								if (!selectionMode)
								{
									selectionMode = true;
									adapter.clearSelection();
									clipboard.clear();
									stagedFiles.clear();
								}
								adapter.setSelected(pos, true);
								updateView();
							}
						}
						catch (IOException e)
						{
							MessageUtil.showMessage(FileSelectActivity.this, false, 0, "File system error");
						}
						return true;
					}
				});
				// A folder becomes currentDir with the filter cleared. A file is dispatched by
				// case-sensitive suffix to its options dialog or viewer, and anything unmatched
				// goes to openFile. Exceptions are swallowed.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int pos, long rowid)
					{
						try
						{
							File f = (File)parent.getItemAtPosition(pos);
							if (f.isDirectory())
							{
								currentDir = f;
								filter = "";
								refreshFileList();
								return;
							}
							if (f.isFile())
							{
								if (f.getName().endsWith(".fdr"))
								{
									showFdrOptions(FileSelectActivity.this, f);
								}
								else if (f.getName().endsWith(".gpx"))
								{
									openGpx(f, f.getName());
								}
								else if (f.getName().endsWith(".igc"))
								{
									openIgc(f, f.getName());
								}
								else if (f.getName().endsWith(".ftx"))
								{
									showFtxOptions(FileSelectActivity.this, f);
								}
								else if (f.getName().endsWith(".cup"))
								{
									showCupOptions(FileSelectActivity.this, f);
								}
								else if (f.getName().endsWith(".tpv"))
								{
									showTpvOptions(FileSelectActivity.this, f);
								}
								else
								{
									openFile(f);
								}
							}
						}
						catch (Exception e)
						{
						}
					}
				});
			}
			else if (requestCode == 51)
			{
				// Waypoint mode: every listed file, whatever its suffix, goes to showCupOptions.
				// Only the filterExtensions extra limits which files appear.
				setTitle("Waypoint File");
				homeButton.setVisibility(View.VISIBLE);
				sortCheckBox.setVisibility(View.VISIBLE);
				filterText.setVisibility(View.VISIBLE);
				if (!filter.isEmpty())
				{
					doneButton.setVisibility(View.VISIBLE);
					usedButtons++;
				}
				filterButton.setVisibility(View.VISIBLE);
				usedButtons++;
				showFilterHint("Select waypoint file to activate.", usedButtons);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int pos, long rowid)
					{
						try
						{
							File f = (File)parent.getItemAtPosition(pos);
							if (f.isDirectory())
							{
								// Opening a folder clears the filter here; modes 52, 55 and 56
								// keep it when entering a folder.
								currentDir = f;
								filter = "";
								refreshFileList();
								return;
							}
							if (f.isFile())
							{
								showCupOptions(FileSelectActivity.this, f);
							}
						}
						catch (Exception e)
						{
						}
					}
				});
				listView.setOnItemLongClickListener(null);
			}
			else if (requestCode == 52)
			{
				// Replay mode: clicking a file hands it straight to replayFile without an options
				// dialog.
				setTitle("FDR Replay");
				homeButton.setVisibility(View.VISIBLE);
				sortCheckBox.setVisibility(View.VISIBLE);
				filterText.setVisibility(View.VISIBLE);
				if (!filter.isEmpty())
				{
					doneButton.setVisibility(View.VISIBLE);
					usedButtons++;
				}
				filterButton.setVisibility(View.VISIBLE);
				usedButtons++;
				showFilterHint("Select FDR file for replay.", usedButtons);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int pos, long rowid)
					{
						try
						{
							File f = (File)parent.getItemAtPosition(pos);
							if (f.isDirectory())
							{
								currentDir = f;
								refreshFileList();
								return;
							}
							if (f.isFile())
							{
								replayFile(f);
							}
						}
						catch (Exception e)
						{
						}
					}
				});
				listView.setOnItemLongClickListener(null);
			}
			else if (requestCode == 55)
			{
				// Flight book mode: files open the same two-item dialog as ".ftx" files in Manage
				// Files mode.
				setTitle("Open Flight Book");
				homeButton.setVisibility(View.VISIBLE);
				sortCheckBox.setVisibility(View.VISIBLE);
				filterText.setVisibility(View.VISIBLE);
				if (!filter.isEmpty())
				{
					doneButton.setVisibility(View.VISIBLE);
					usedButtons++;
				}
				filterButton.setVisibility(View.VISIBLE);
				usedButtons++;
				showFilterHint("Select a flight book file.", usedButtons);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int pos, long rowid)
					{
						try
						{
							File f = (File)parent.getItemAtPosition(pos);
							if (f.isDirectory())
							{
								currentDir = f;
								refreshFileList();
								return;
							}
							if (f.isFile())
							{
								showFtxOptions(FileSelectActivity.this, f);
							}
						}
						catch (Exception e)
						{
						}
					}
				});
				listView.setOnItemLongClickListener(null);
			}
			else if (requestCode == 56)
			{
				setTitle("Select Polar Curve");
				homeButton.setVisibility(View.VISIBLE);
				sortCheckBox.setVisibility(View.VISIBLE);
				filterText.setVisibility(View.VISIBLE);
				if (!filter.isEmpty())
				{
					doneButton.setVisibility(View.VISIBLE);
					usedButtons++;
				}
				filterButton.setVisibility(View.VISIBLE);
				usedButtons++;
				// Polar mode offers the add button only where currentDir passes
				// AppUtil.isAllowedIn for the polar folder; its hint is set again below so the
				// width includes that button.
				try
				{
					if (AppUtil.isAllowedIn(AppUtil.getPolarDir(), currentDir))
					{
						addFileButton.setVisibility(View.VISIBLE);
						addFileButton.setImageResource(R.drawable.ic_polar_add_96);
						usedButtons++;
						addFileButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								createPolar(FileSelectActivity.this);
							}
						});
					}
				}
				catch (IOException e)
				{
					MessageUtil.showMessage(this, false, 0, "File system error");
				}
				showFilterHint("Select a polar curve definition file.", usedButtons);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int pos, long rowid) {
						try {
							File f = (File)parent.getItemAtPosition(pos);
							if (f.isDirectory()) {
								currentDir = f;
								refreshFileList();
								return;
							}
							if (f.isFile()) {
								showTpvOptions(FileSelectActivity.this, f);
							}
						}
						catch (Exception e) {
						}
					}
				});
				listView.setOnItemLongClickListener(null);
			}
			else
			{
				finish();
				return;
			}
			// The up button is only shown when currentDir has a parent, so getParentFile here does
			// not yield null from a visible button.
			upButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentDir = currentDir.getParentFile();
					filter = "";
					refreshFileList();
				}
			});
			// Home always returns to the app root folder, in every mode.
			homeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentDir = AppUtil.getRootDir();
					filter = "";
					refreshFileList();
				}
			});
			// The choice is saved to the settings and passed to the adapter under its lock; the
			// file list itself is not rebuilt.
			sortCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					settings().setSortDescending(isChecked);
					sortCheckBox.setText(isChecked ? "Z-A" : "A-Z");
					synchronized (adapter.lock)
					{
						adapter.sortDescending = isChecked;
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	/**
	 * Names are lower-cased with Locale.US and compared to the filter as given. A prefix match
	 * always counts; a match inside the name counts only once the filter reaches
	 * settings2().minSearchLength. With a minimum of 3, the filter "ab" matches "abc.cup" but not
	 * "cab.cup", while "cab" would need only the prefix test.
	 */
	public boolean matchesFilter(File f, String filter)
	{
		if (filter.isEmpty()) return true;
		if (f.getName().toLowerCase(Locale.US).startsWith(filter)) return true;
		return filter.length() >= settings2().minSearchLength && f.getName().toLowerCase(Locale.US).contains(filter);
	}

	// A path that cannot be checked counts as excluded
	public static boolean isExcluded(FileSelectActivity act, File path)
	{
		// Static and given the activity explicitly; both FileFilter passes in refreshFileList call
		// it for every candidate.
		if (act.excludedDirs == null) return false;
		for (File p : act.excludedDirs)
		{
			try
			{
				if (AppUtil.isNested(p, path)) return true;
			}
			catch (IOException e)
			{
				MessageUtil.showMessage(act, false, 0, "File system error");
				return true;
			}
		}
		return false;
	}

	@Override
	public void onPreferenceChanged(String key)
	{
		super.onPreferenceChanged(key);
		// Only a change of the waypoint file preference makes the list redraw; the folder is not
		// listed again.
		if (key.equals("pref_waypointFile"))
		{
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 13, the code createPolar uses, is handled. A cancelled result also
		// cancels and finishes this activity; any other result drops both queues and the filter
		// and lists the folder again.
		if (requestCode == 13)
		{
			if (resultCode == Activity.RESULT_CANCELED)
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
			else
			{
				clipboard.clear();
				stagedFiles.clear();
				filter = "";
				refreshFileList();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back always closes the activity instead of going to the parent folder, and the result
		// stays as last set.
		finish();
	}

	public static void showFdrOptions(final FileSelectActivity act, final File file)
	{
		// The array order is the index FdrOptionsClick receives, so reordering these labels
		// changes which action each one triggers; the same holds for the other option dialogs
		// below.
		CharSequence[] fdrActions = new CharSequence[] { "Replay", "Show Details",
														 "Convert to IGC", "Convert to GPX", "More..." };
		AlertDialog d = new AlertDialog.Builder(act, 0)
			.setTitle(file.getName())
			.setItems(fdrActions, new FdrOptionsClick(act, file))
			.setNegativeButton("Cancel", new FdrOptionsCancel(act))
			.create();
		act.beforeShowDialog(d);
		d.show();
		act.afterShowDialog(d);
	}

	public static void showFtxOptions(final FileSelectActivity act, final File file)
	{
		CharSequence[] ftxActions = new CharSequence[] { "Open", "More..." };
		AlertDialog d = new AlertDialog.Builder(act, 0)
			.setTitle(file.getName())
			.setItems(ftxActions, new FtxOptionsClick(act, file))
			.setNegativeButton("Cancel", new FtxOptionsCancel(act))
			.create();
		act.beforeShowDialog(d);
		d.show();
		act.afterShowDialog(d);
	}

	public static void showCupOptions(final FileSelectActivity act, final File file)
	{
		try
		{
			// When the file and the stored last path pass AppUtil.isNested, the file is opened at
			// once without a dialog.
			String path = act.settings().getLastPath();
			boolean isLastPath = false;
			if (!path.isEmpty())
			{
				File lastPath = new File(path);
				isLastPath = AppUtil.isNested(file, lastPath);
			}
			if (isLastPath)
			{
				act.openFile(file);
				return;
			}
			else
			{
				CharSequence[] cupActions = new CharSequence[] { "Use this waypoint file", "More..." };
				CharSequence[] cupActionsWithImport = new CharSequence[] { "Import", "Use this waypoint file", "More..." };
				File pathDummy = new File(AppUtil.getWaypointDir(), file.getName());
				// "Import" is offered only when the file fails the root-folder check and is not
				// nested with the same name in the waypoint folder. CupOptionsClick gets both
				// arrays and pathDummy, the destination that name would have in the waypoint
				// folder.
				boolean inImportDir = AppUtil.isWritableIn(AppUtil.getRootDir(), file);
				boolean isImported = AppUtil.isNested(file, pathDummy);
				final CharSequence[] actions = (inImportDir || isImported) ?
					cupActions : cupActionsWithImport;
				AlertDialog d = new AlertDialog.Builder(act)
					.setTitle(file.getName())
					.setItems(actions, new CupOptionsClick(act, actions, cupActions, file,
						cupActionsWithImport, pathDummy))
					.setNegativeButton("Cancel", new CupOptionsCancel(act))
					.create();
				act.beforeShowDialog(d);
				d.show();
				act.afterShowDialog(d);
			}
		}
		catch (IOException e)
		{
			MessageUtil.showMessage(act, false, 0, "File system error");
		}
	}

	public static void showTpvOptions(final FileSelectActivity act, final File file)
	{
		CharSequence[] tpvActions = new CharSequence[] { "Activate", "View/Edit", "More..." };
		AlertDialog d = new AlertDialog.Builder(act, 0)
			.setTitle(file.getName())
			.setItems(tpvActions, new TpvOptionsClick(act, file))
			.setNegativeButton("Cancel", new TpvOptionsCancel(act))
			.create();
		act.beforeShowDialog(d);
		d.show();
		act.afterShowDialog(d);
	}

	public static void createPolar(final FileSelectActivity act)
	{
		// Opens the polar editor on "default.tpv" in the current folder with request code 13, so a
		// cancel there also closes this activity via onActivityResult.
		Intent intent = new Intent(act, EditPolarActivity.class);
		intent.putExtra("FilePath", act.currentDir.getAbsolutePath() + "/default.tpv");
		intent.putExtra("UseDefault", true);
		act.startActivityForResult(intent, 13);
	}

	public static void showMoreOptions(final FileSelectActivity act, final File file)
	{
		CharSequence[] logActions = new CharSequence[] { "Find IGC", "Find GPX",
														 "Send Email", "Share..." };
		CharSequence[] logActionsWithMigrate = new CharSequence[] { "Find IGC", "Find GPX", "Send Email", "Share...", "Migrate FDR" };
		// Settings2.migrateEnabled adds "Migrate FDR" as a fifth entry; the first four indexes are
		// the same in both arrays.
		final CharSequence[] actions = ((Settings2.migrateEnabled) ? logActionsWithMigrate : logActions);
		AlertDialog d = new AlertDialog.Builder(act, 0)
			.setTitle(file.getName())
			.setItems(actions, new LogOptionsClick(act, file))
			.setNegativeButton("Cancel", new LogOptionsCancel(act))
			.create();
		act.beforeShowDialog(d);
		d.show();
		act.afterShowDialog(d);
	}

	public static void showImportRejected(final FileSelectActivity act, final File src)
	{
		final String title = "Import Rejected";
		String head = "\nA file with this name already exists in the ";
		// src.getParent() is written into the text as the name of the folder holding the clash.
		final String message = head + src.getParent() + " folder. " +
			"Please delete it or move it to a different subfolder, " +
			"and then try again.\n";
		int iconResource = R.drawable.ic_error_108;
		AlertDialog d = new AlertDialog.Builder(act, 0)
			.setTitle(title)
			.setMessage(message)
			.setIcon(iconResource)
			.setNegativeButton("Cancel", new ImportRejectedCancel(act))
			.create();
		act.beforeShowDialog(d);
		d.show();
		act.afterShowDialog(d);
	}

	public static void importFile(final FileSelectActivity act, final File src, final File dst)
	{
		String msg = "\nFailed to access file '" + src.getName() + "'\n";
		// A copy starts only for a readable regular file whose destination does not exist. It then
		// runs on a new thread behind a non-cancelable spinner, and ImportCopyTask gets the
		// activity. Every other case ends in the "Import Failed" alert, with the existing-name
		// text when only the destination blocks.
		if (src.isFile() && src.canRead())
		{
			if (!dst.exists())
			{
				act.progressDialog = new ProgressDialog(act);
				act.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				act.progressDialog.setIndeterminate(true);
				act.progressDialog.setCanceledOnTouchOutside(false);
				act.progressDialog.setCancelable(false);
				act.progressDialog.setMessage("Copying " + src.getName());
				act.progressDialog.show();
				new Thread(new ImportCopyTask(act, src, dst)).start();
				return;
			}
			else
			{
				msg = "\nA file named '" + src.getName() + " exists'\n";
			}
		}
		act.showAlert(R.drawable.ic_warning_red_96, "Import Failed", msg);
	}

	public static void pasteClipboard(final FileSelectActivity act)
	{
		File source = null;
		// Items are taken from the front one by one. One whose name already exists in currentDir,
		// without the matching force flag set, is already removed from the clipboard when its
		// confirmation dialog opens, and the method returns with the rest still queued. Items
		// staged before it stay in stagedFiles. For example, with clipboard [a.cup, b], where
		// folder b exists and forceReplaceFolders is false, a.cup is staged and the dialog for b
		// opens.
		while((source = clipboard.pollFirst()) != null)
		{
			File target = new File(act.currentDir, source.getName());
			if (target.exists())
			{
				if (source.isFile() && target.isFile())
				{
					if (!act.forceReplaceFiles)
					{
						act.confirmReplaceFile(source);
						return;
					}
				}
				else if (source.isDirectory() && target.isDirectory())
				{
					if (!act.forceReplaceFolders)
					{
						act.confirmReplaceDirectory(source);
						return;
					}
				}
				else if (source.isFile() && target.isDirectory())
				{
					if (!act.forceReplaceAny)
					{
						act.confirmReplaceFolderByFile(source);
						return;
					}
				}
				else if (source.isDirectory() && target.isFile())
				{
					if (!act.forceReplaceAny)
					{
						act.confirmReplaceFileByFolder(source);
						return;
					}
				}
			}
			stagedFiles.add(source);
		}
		// Copying starts only once the clipboard is empty and something is staged. The two new
		// lists start empty and go to PasteCopyTask together with the stagedFiles queue.
		if (stagedFiles.size() > 0)
		{
			act.progressDialog = new ProgressDialog(act);
			act.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			act.progressDialog.setIndeterminate(true);
			act.progressDialog.setCanceledOnTouchOutside(false);
			act.progressDialog.setCancelable(false);
			act.progressDialog.setMessage("Copying");
			act.progressDialog.show();
			ArrayList<File> targets = new ArrayList<>();
			ArrayList<File> sources = new ArrayList<>();
			new Thread(new PasteCopyTask(act, stagedFiles, sources, targets)).start();
		}
	}

	// Offered only when all originals lie inside the app's root folder
	public static void askKeepOriginals(final FileSelectActivity act, final ArrayList<File> sources)
	{
		// An empty list shows nothing, and so does a failed root-folder check.
		// DeleteOriginalsClick receives the same source list.
		if (sources.size() > 0)
		{
			for (File f : sources)
			{
				try
				{
					if (!AppUtil.isWritableIn(AppUtil.getRootDir(), f)) return;
				}
				catch (IOException e)
				{
					MessageUtil.showMessage(act, false, 0, "File system error");
					return;
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(act, 0);
			builder.setTitle("Copying Finished")
				.setMessage("\nDo you want to keep the original files/folders?\n")
				.setIcon(R.drawable.ic_error_108)
				.setPositiveButton("Keep", new KeepOriginalsClick(act))
				.setNegativeButton("Delete", new DeleteOriginalsClick(act, sources));
			AlertDialog d = builder.create();
			act.beforeShowDialog(d);
			d.show();
			act.afterShowDialog(d);
		}
	}

	public final void deleteFiles(final AbstractCollection<File> items)
	{
		// The spinner cannot be dismissed by the user; only the closing UI-thread step dismisses
		// it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Deleting");
		progressDialog.show();
		// The items collection is read on this background thread, so the caller must not change it
		// afterwards. Each name is posted to the spinner, and every item AppUtil.deleteRecursive
		// reports as failed is counted.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try { Thread.sleep(300); } catch (Exception e) { }
				int failed = 0;
				for (final File f : items)
				{
					runOnUiThread(new Runnable()
					{
						@Override public void run()
						{
							try	{	progressDialog.setMessage("Deleting '" + f.getName() + "'"); } catch (Exception e) { }
						}
					});
					if (!AppUtil.deleteRecursive(f)) ++failed;
				}
				final int failedCount = failed;
				// Back on the UI thread, both queues and the filter are dropped and the folder
				// listed again. An alert appears only on failures: 1 gives "One item could not be
				// deleted.", 3 gives "3 items could not be deleted.". Any exception in this step
				// is swallowed.
				runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						try
						{
							progressDialog.dismiss();
							clipboard.clear();
							stagedFiles.clear();
							filter = "";
							refreshFileList();
							String msg = "";
							if (failedCount == 1) msg = "\nOne item could not be deleted.\n";
							else if (failedCount > 0) msg = "\n" + failedCount + " items could not be deleted.\n";
							else return;
							showAlert(R.drawable.ic_warning_red_96, "Error", msg);
						}
						catch (Exception e) { }
					}
				});
			}
		}).start();
	}

	public final void confirmDeleteFile(String title, final File file)
	{
		// Anything that is not a regular file returns without a dialog. On Delete the file is
		// wrapped in a one-element list for deleteFiles.
		if (!file.isFile()) return;
		String msg = "\nConfirm to permanently delete the file '" + file.getName() + "'." +
			"\n\nThis cannot be undone.\n";
		AlertDialog d = new AlertDialog.Builder(FileSelectActivity.this, 0)
			.setTitle(title)
			.setMessage(msg)
			.setIcon(R.drawable.ic_warning_red_96)
			.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					ArrayList<File> files = new ArrayList<>();
					files.add(file);
					deleteFiles(files);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) { }
			})
			.create();
		beforeShowDialog(d);
		d.show();
		afterShowDialog(d);
	}

	/**
	 * Shown by pasteClipboard for a folder-on-folder clash; file is the clipboard source already
	 * taken off the queue, and each of the three handlers receives this activity.
	 */
	public final void confirmReplaceDirectory(final File file)
	{
		String title = "Replace Directory";
		String msg = "\nWARNING: A folder named '" +
			file.getName() + "' already exists. It will be completely deleted and replaced by the source folder.";
		msg += "\n\nThis cannot be undone.\n";
		AlertDialog d = new AlertDialog.Builder(FileSelectActivity.this, 0)
			.setTitle(title)
			.setMessage(msg)
			.setIcon(R.drawable.ic_warning_red_96)
			.setPositiveButton("Replace", new ReplaceDirOk(FileSelectActivity.this, file))
			.setNeutralButton("Force replace folders", new ReplaceDirForce(FileSelectActivity.this, file))
			.setNegativeButton("Abort", new ReplaceDirAbort(FileSelectActivity.this))
			.create();
		beforeShowDialog(d);
		d.show();
		afterShowDialog(d);
	}

	/**
	 * Shown for a file-on-file clash; Replace, Force and Abort are handled by ReplaceFileOk,
	 * ReplaceFileForce and ReplaceFileAbort, the first two receiving the source file.
	 */
	public final void confirmReplaceFile(final File file)
	{
		String title = "Replace File";
		String msg = "\nWARNING: A file named '" +
			file.getName() + "' already exists and will be replaced.";
		msg += "\n\nThis cannot be undone.\n";
		AlertDialog d = new AlertDialog.Builder(FileSelectActivity.this, 0)
			.setTitle(title)
			.setMessage(msg)
			.setIcon(R.drawable.ic_warning_red_96)
			.setPositiveButton("Replace", new ReplaceFileOk(FileSelectActivity.this, file))
			.setNeutralButton("Force replace files", new ReplaceFileForce(FileSelectActivity.this, file))
			.setNegativeButton("Abort", new ReplaceFileAbort(FileSelectActivity.this))
			.create();
		beforeShowDialog(d);
		d.show();
		afterShowDialog(d);
	}

	/**
	 * Shown when the source is a file but the existing target with its name is a folder; the force
	 * button here is labelled for any kind of conflict.
	 */
	public final void confirmReplaceFolderByFile(final File file)
	{
		String title = "Replace Folder by File";
		String msg = "\nWARNING: A folder named '" +
			file.getName() + "' already exists. It will be completely deleted and replaced by the source file.";
		msg += "\n\nThis cannot be undone.\n";
		AlertDialog d = new AlertDialog.Builder(FileSelectActivity.this, 0)
			.setTitle(title)
			.setMessage(msg)
			.setIcon(R.drawable.ic_warning_red_96)
			.setPositiveButton("Replace", new FolderByFileOk(FileSelectActivity.this, file))
			.setNeutralButton("Force replace anything", new FolderByFileForce(FileSelectActivity.this, file))
			.setNegativeButton("Abort", new FolderByFileAbort(FileSelectActivity.this))
			.create();
		beforeShowDialog(d);
		d.show();
		afterShowDialog(d);
	}

	/**
	 * Shown when the source is a folder but the existing target with its name is a file;
	 * FileByFolderOk and FileByFolderForce receive that source folder.
	 */
	public final void confirmReplaceFileByFolder(final File file)
	{
		String title = "Replace File by Folder";
		String msg = "\nWARNING: A file named '" +
			file.getName() + "' already exists. It will be replaced by the source folder having the same name.";
		msg += "\n\nThis cannot be undone.\n";
		AlertDialog d = new AlertDialog.Builder(FileSelectActivity.this, 0)
			.setTitle(title)
			.setMessage(msg)
			.setIcon(R.drawable.ic_warning_red_96)
			.setPositiveButton("Replace", new FileByFolderOk(FileSelectActivity.this, file))
			.setNeutralButton("Force replace anything", new FileByFolderForce(FileSelectActivity.this, file))
			.setNegativeButton("Abort", new FileByFolderAbort(FileSelectActivity.this))
			.create();
		beforeShowDialog(d);
		d.show();
		afterShowDialog(d);
	}
}
