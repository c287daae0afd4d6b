package com.rennevik.totalvario.ui;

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

import app.util.AppHelpers;
import c.b.a.logbook.FlightLog;
import app.settings2.AppState;
import app.settings2.SettingsStore;
import app.ui.actions.FileSelectClearListener2;
import app.ui.actions.FileSelectClearFilterListener;
import app.ui.actions.FileSelectClearListener;
import app.ui.actions.FileSelectResetListener2;
import app.ui.actions.FileSelectEmptyListener;
import app.ui.actions.FileSelectOptionsListener;
import app.ui.actions.FileSelectCancelListener;
import app.ui.actions.FileSelectActionListener;
import app.ui.actions.FileSelectNoopListener2;
import app.ui.actions.FileSelectActionListener2;
import app.ui.actions.FileActionActivity;
import app.ui.actions.FileCopyTask;
import app.ui.actions.FileListAdapter;
import app.ui.actions.FileSelectAddListener3;
import app.ui.actions.FileSelectBatchApplyListener;
import app.ui.actions.FileSelectBatchConfirmListener;
import app.ui.actions.FileSelectDismissListener2;
import app.ui.actions.FileSelectFilterListener;
import app.ui.actions.FileSelectIdleListener;
import app.ui.actions.FileSelectInertListener;
import app.ui.actions.FileSelectNewFileListener;
import app.ui.actions.FileSelectNoopListener;
import app.ui.actions.FileSelectPassiveListener;
import app.ui.actions.FileSelectResetFilterListener;
import app.ui.actions.FileSelectResetListener;
import app.ui.actions.FileSelectRestoreListener;
import app.ui.actions.FileSelectSilentListener;
import app.ui.actions.FileSelectVoidListener;
import app.ui.actions.FileSingleCopyTask;
import app.ui.actions.FilterTextWatcher2;
import app.ui.actions.FileSelectAddListener5;
import app.ui.actions.FileSelectSingleMarkListener;
import app.ui.actions.FileSelectConfirmListener2;
import app.ui.actions.FileSelectMarkListener;
import app.ui.actions.FileSelectDismissListener;
import app.ui.actions.FileSelectOptionListener;
import app.ui.actions.NewFolderListener;
import app.ui.actions.FileSelectAddListener2;
import app.ui.actions.FileSelectQueueListener;
import app.ui.actions.FileSelectAddListener;
import app.ui.actions.FileSelectAddListener4;
import app.ui.actions.FileSelectNoOpListener;
import app.ui.actions.FileSelectPolarListener;
import app.math.ToastQueue;
import app.math.VarioUtils;

import de.deacbwing.totalvario.beta.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * A file browser:
 *
 * Displays the content of the current folder in a list view allowing to select files for
 * further processing (e.g. viewing or loading). Subfolders can be entered by selecting them in
 * the list view. The superior folder can be accessed via an Up button.
 *
 * Parameters of the Intent:
 * - "requestCode"     : the browser mode (13, 51, 52, 55 or 56)
 * - "defaultIcon"     : fallback icon resource for files
 * - "listItemLayout"  : layout resource of a list item
 * - "filterExtension" : filename extensions of the files to list
 * - "filePath"        : initial folder/file of the browser dialog
 */
public class FileSelectActivity extends FileActionActivity {

  /**
   * Static, so it outlives this activity instance. It is cleared in onCreate and preloaded into
   * the filter dialog.
   */
  public static String savedFilter = "";

  /**
   * A collection of all files that chosen to be copied somewhere.
   */
  public final static ArrayDeque<File> clipboard = new ArrayDeque<>();

  /**
   * A queue that holds all files still have to be copied.
   */
  public final static ArrayDeque<File> copyQueue = new ArrayDeque<>();

  /**
   * The current directory.
   */
  public File currentDir;

  /**
   * The list widget, listing all available files.
   */
  public ListView fileList = null;

  /**
   * The "go to home directory" button
   */
  public TextView homeButton = null;

  /**
   * The text view for displaying the current path.
   */
  public TextView currentPathText = null;

  /**
   * The up button.
   */
  public TextView upButton = null;

  /**
   * A checkbox for switching between A-Z and Z-A sorting.
   */
  public CheckBox sortCheckBox = null;

  /**
   * The no data text view shown in case no files were found.
   */
  public TextView noDataText = null;

  /**
   * Text view which displays the current filter string or a hint.
   */
  public TextView filterText = null;

  /**
   * Button for deleting one or more selected items.
   */
  public ImageView deleteButton = null;

  /**
   * Button for leaving the filter or selection mode.
   */
  public ImageView doneButton = null;

  /**
   * The filter button.
   */
  public ImageView filterButton = null;

  /**
   * Button for adding a new file.
   */
  public ImageView addFileButton = null;

  /**
   * Button for creating new empty folders.
   */
  public ImageView addFolderButton = null;

  /**
   * Button for copying one or more selected items to the clipboard.
   */
  public ImageView copyButton = null;

  /**
   * Button for pasting a copied file to a new target.
   */
  public ImageView pasteButton = null;

  /**
   * Flag indicating whether the up button may leave the app base folder.
   */
  public boolean upAllowed = false;

  /**
   * Resource IDs of icons to show for supported file types.
   */
  public int[] typeIcons = null;

  /**
   * Filename extensions to support.
   */
  public String[] extensions = null;

  /**
   * Filename extensions of the files to list.
   */
  public String[] filterExtensions = null;

  /**
   * Folders that are never listed.
   */
  public File[] rootFolders = null;

  /**
   * The layout resource to use for each list item.
   */
  public int itemLayout = 0;

  /**
   * The default icon to show.
   */
  public int defaultIcon = 0;

  /**
   * The request code this activity is called for.
   */
  public int requestCode = 0;

  /**
   * The initial path to preset the browser.
   */
  public String initialPath = null;

  /**
   * Flag indicating whether the multiple selection mode is active.
   */
  public boolean selecting = false;

  /**
   * Whether existing files may be replaced by pasted files without asking.
   */
  public boolean fileReplaceConfirmed = false;

  /**
   * Whether existing folders may be replaced by pasted folders without asking.
   */
  public boolean folderReplaceConfirmed = false;

  /**
   * Whether items of a different type (dir vs. file) may be replaced without asking.
   */
  public boolean mixedReplaceConfirmed = false;

  /**
   * The current filter query.
   */
  public String filterQuery = "";

  /**
   * The list adapter instance used.
   */
  public FileListAdapter fileAdapter = null;

  /**
   * Some helper methods
   */

  public boolean matchesFilter(File file, String filterQuery) {
    // An empty query matches everything. A prefix match always counts, but a match in the middle
    // of the name counts only from minFilterLength characters on. With a limit of 3, "ab" matches
    // "abc.cup" but not "xabc.cup", while "abc" matches both. The name is lowercased and the query
    // is not, so the query must already be lowercase to match.
    if (filterQuery.isEmpty()) return true;
    else if (file.getName().toLowerCase(java.util.Locale.US).startsWith(filterQuery)) return true;
    else if (filterQuery.length() >= getServiceHelper().searchFilterSwitchLength &&
    file.getName().toLowerCase(java.util.Locale.US).contains(filterQuery)) return true;
    else return false;
  }

  /**
   * Deletes a list of files and directories.
   * Deleting directories will cause all subdirs to be deleted recursively.
   * The deletion runs in a separate thread while a progress dialog is shown.
   *
   * @param delete list of files to delete
   */
  public final void deleteFiles(AbstractCollection<File> delete) {

     // Display info message and dismiss it after the process has finished

    progressDialog = new ProgressDialog(FileSelectActivity.this);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setIndeterminate(true);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.setCancelable(false);
    progressDialog.setMessage("Deleting");
    progressDialog.show();

    // Start a cleanup thread

    Thread fileThread = new Thread(new Runnable() {
      @Override public void run() {

        try {
          // Pauses 300 ms before the first deletion. An exception, such as an interrupt, just ends
          // the pause early.
          Thread.sleep(300);
        }
        catch (Exception e) { }

        int numErrors = 0;
        // Errors are counted per entry of the collection. A folder whose recursive delete fails
        // counts once, however many files inside it failed.
        for (final File file : delete) {
          runOnUiThread(new Runnable() {
              @Override public void run() {
                try { progressDialog.setMessage("Deleting '" + file.getName() + "'"); } catch (Exception e) { }
              }
            }
          );

          boolean isSuccess = VarioUtils.deleteRecursive(file);
          if (!isSuccess) numErrors++;
        }

        // Copied into a final local so the UI runnable can capture it.
        final int failedCount = numErrors;

        FileSelectActivity.this.runOnUiThread(new Runnable() {
          @Override public void run() {
            try {
              try {
                progressDialog.dismiss();
              } catch (Exception ignore) {
              }

              // Both queues are emptied after a deletion, so no deleted path remains queued for
              // pasting.
              clipboard.clear();
              copyQueue.clear();

              filterQuery = "";

              refreshList();

              if (failedCount == 1)
                showWarningDialog(R.drawable.ic_warning_red_96, "Error", "\nOne item could not be deleted.\n");
              else if (failedCount > 0)
                showWarningDialog(R.drawable.ic_warning_red_96, "Error", "\n" + failedCount + " items could not be deleted.\n");
            }
            catch (Exception ecx) { }
          }
        });
      }
    });
    fileThread.start();
  }

  /**
   * Displays the filter or a hint text.
   */
  public final void showHint(String hintText, int numButtons) {
    filterText.setVisibility(View.VISIBLE);

    LinearLayout.LayoutParams params =
    (LinearLayout.LayoutParams) filterText.getLayoutParams();
    // filterText shares a row with the buttons, and every visible button takes one unit of weight
    // away from it. With the filter and done buttons shown, numButtons is 2 and the weight is 5.
    params.weight = 7 - numButtons;
    filterText.setLayoutParams(params);

    if (!filterQuery.isEmpty()) {
      filterText.setText("Filter: " + filterQuery);
      filterText.setTextColor(getResources().getColor(R.color.text_lightyellow));
      filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
      getResources().getDimension(R.dimen.text_medium));
    }
    else {
      filterText.setText(hintText);
      filterText.setTextColor(getResources().getColor(R.color.text_normalwhite));
      filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
      getResources().getDimension(R.dimen.text_small));
    }
  }

  /** Displays a confirmation dialog for permanently deleting the given file. */
  public final void confirmDeleteFile(String title, final File target) {
    // Folders and missing paths return silently. Folders are handled by the delete button's own
    // dialog.
    if (!target.isFile()) return;

    String message = "\nConfirm to permanently delete the file '" + target.getName() + "'.";
    message += "\n\nThis cannot be undone.\n";

    AlertDialog alertDialog = new AlertDialog.Builder(this, 0)
      .setTitle(title)
      .setMessage(message)
      .setIcon(R.drawable.ic_warning_red_96)
      .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
         @Override public void onClick(DialogInterface dialog, int which) {
           ArrayList<File> deleteList = new ArrayList<>();
           deleteList.add(target);
           deleteFiles(deleteList);
         }
       }
      )
      .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         @Override public void onClick(DialogInterface dialog, int which) {
         }
       }
      )
      .create();

    configureDialog(alertDialog);
    alertDialog.show();
    scaleDialogButtons(alertDialog);
  }

  /** Displays a confirmation dialog for deleting and replacing a folder (used when pasting a file or folder). */
  public final void confirmReplaceDirectory(final File source) {
    String message =
      "\nWARNING: A folder named '" + source.getName()
    + "' already exists. It will be completely deleted and replaced by the source folder.";

    message += "\n\nThis cannot be undone.\n";

    AlertDialog alertDialog = new AlertDialog.Builder(this, 0)
      .setTitle("Replace Directory")
      .setMessage(message)
      .setIcon(R.drawable.ic_warning_red_96)
      .setPositiveButton("Replace", new FileSelectAddListener2(this, source))
      .setNeutralButton("Force replace folders", new FileSelectAddListener5(this, source))
      .setNegativeButton("Abort", new FileSelectClearListener2(this))
      .create();

    configureDialog(alertDialog);
    alertDialog.show();
    scaleDialogButtons(alertDialog);
  }

  /** Displays a confirmation dialog for deleting and replacing a file (used when pasting a file or folder). */
  public final void confirmReplaceFile(final File source) {
    String message = "\nWARNING: A file named '" + source.getName() + "' already exists and will be replaced.";
    message += "\n\nThis cannot be undone.\n";

    AlertDialog alertDialog = new AlertDialog.Builder(this, 0)
      .setTitle("Replace File")
      .setMessage(message)
      .setIcon(R.drawable.ic_warning_red_96)
      .setPositiveButton("Replace", new FileSelectAddListener(this, source))
      .setNeutralButton("Force replace files", new FileSelectConfirmListener2(this, source))
      .setNegativeButton("Abort", new FileSelectClearListener(this))
      .create();

    configureDialog(alertDialog);
    alertDialog.show();
    scaleDialogButtons(alertDialog);
  }

  /**
   * Displays a confirmation dialog for deleting and replacing a folder by a file (used when pasting a file or folder).
   */
  public final void confirmReplaceFolderByFile(final File source) {
    String message = "\nWARNING: A folder named '" + source.getName() + "' already exists. It will be completely deleted and replaced"
    + " by the source file.";
    message += "\n\nThis cannot be undone.\n";

    AlertDialog alertDialog = new AlertDialog.Builder(this, 0)
      .setTitle("Replace Folder by File")
      .setMessage(message)
      .setIcon(R.drawable.ic_warning_red_96)
      .setPositiveButton("Replace", new FileSelectAddListener4(this, source))
      .setNeutralButton("Force replace anything", new FileSelectMarkListener(this, source))
      .setNegativeButton("Abort", new FileSelectResetListener2(this))
      .create();

    configureDialog(alertDialog);
    alertDialog.show();
    scaleDialogButtons(alertDialog);
  }

  /**
   * Displays one confirmation dialog for deleting and replacing a file by a folder (used when pasting a file or folder).
   */
  public final void confirmReplaceFileByFolder(final File source) {
    String message = "\nWARNING: A file named '" + source.getName() + "' already exists. It will be replaced"
    + " by the source folder having the same name.";
    message += "\n\nThis cannot be undone.\n";

    AlertDialog alertDialog = new AlertDialog.Builder(this, 0)
      .setTitle("Replace File by Folder")
      .setMessage(message)
      .setIcon(R.drawable.ic_warning_red_96)
      .setPositiveButton("Replace", new FileSelectQueueListener(this, source))
      .setNeutralButton("Force replace anything", new FileSelectSingleMarkListener(this, source))
      .setNegativeButton("Abort", new FileSelectClearFilterListener(this))
      .create();

    configureDialog(alertDialog);
    alertDialog.show();
    scaleDialogButtons(alertDialog);
  }

  /**
   * Redraws the list when the active waypoint file changes.
   */
  @Override public void onMessage(String key) {
    super.onMessage(key);
    // Only a change of the waypoint file setting redraws the list, so the active-file highlight
    // follows the setting.
    if(key.equals("pref_waypointFile")) fileAdapter.notifyDataSetChanged();
  }

  // ************** Activity lifecycle management ******************* //

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle("Select File");
    setContentView(R.layout.activity_fileselect);

    // OK is the default result, so back and finish() report OK. Only a cancelled polar editor
    // changes it to RESULT_CANCELED.
    setResult(RESULT_OK);

    // Read input parameters

    requestCode = getIntent().getIntExtra("requestCode", 0);
    defaultIcon = getIntent().getIntExtra("defaultIcon", 0);
    itemLayout = getIntent().getIntExtra("listItemLayout",0);
    filterExtensions = getIntent().getStringArrayExtra("filterExtension");

    initialPath = getIntent().getStringExtra("filePath");

    // File extensions + type icons

    extensions = new String[] {".fdr", ".ftx", ".cup", ".tpv"};

    // This array is index-aligned with extensions: icon i belongs to extensions[i]. Keep both
    // arrays the same length and order.
    typeIcons = new int[] {
      R.drawable.ic_logo_fdr_108, R.drawable.ic_flightbook_item_96, R.drawable.ic_place_multi_108, R.drawable.ic_polar_bold_108
    };


    // Active waypoint file item and default item (to always display some highlight color)

    File defaultFlightBook = new File(getAppState().getFlightbookDir(), FlightLog.yearFileName(System.currentTimeMillis()));

    String wayPointFile = getSettingsManager().getWaypointFile();
    // A null or empty setting means no active waypoint file to highlight.
    File selectedWaypointFile = (wayPointFile != null && !wayPointFile.isEmpty())?new File(wayPointFile):null;

    // Get list view instance and create and set the file list adapter

    fileList = (ListView)findViewById(R.id.item_list);

    fileAdapter = new FileListAdapter(this, 
      itemLayout, defaultIcon, extensions, typeIcons, selectedWaypointFile, defaultFlightBook
    );

    fileList.setAdapter(fileAdapter);

    // Details about files

    upButton = (TextView)findViewById(R.id.up);
    homeButton = (TextView)findViewById(R.id.home);
    currentPathText = (TextView)findViewById(R.id.current);
    filterText = (TextView)findViewById(R.id.filterText);
    noDataText = (TextView)findViewById(R.id.noData);

    // Configure the sort order checkbox and A-Z button action

    sortCheckBox = (CheckBox)findViewById(R.id.sortAz);
    SettingsStore store = getSettingsManager();
    boolean reverseFileList;
    // reverseFileList is read under the store's own lock, the same way refreshList reads it.
    synchronized (store) {
      reverseFileList = store.reverseFileList;
    }
    sortCheckBox.setChecked(reverseFileList);

    if (sortCheckBox.isChecked()) sortCheckBox.setText("Z-A"); else sortCheckBox.setText("A-Z");

    addFileButton = (ImageView)findViewById(R.id.addFileButton);
    addFolderButton = (ImageView)findViewById(R.id.addFolderButton);

    addFolderButton.setOnClickListener(new View.OnClickListener() {
       @Override public void onClick(View v) {

         LayoutInflater inf = getLayoutInflater();
                 View dialogLayout = inf.inflate(R.layout.dialog_alphatextinput,
            (ViewGroup)fileList.getRootView(), false);

         final EditText inputText = (EditText)dialogLayout.findViewById(R.id.inputText);
         inputText.setText("");
         inputText.setInputType(InputType.TYPE_CLASS_TEXT);
         // Only the 32-character cap is enforced here. An empty name reaches NewFolderListener
         // unchanged.
         inputText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) } );

         final AlertDialog.Builder builder = new AlertDialog.Builder(FileSelectActivity.this, 0);
         builder.setView(dialogLayout);
         builder.setTitle("New Folder")
         .setMessage("Enter a folder name\n(1..32 letters):")
         .setPositiveButton("OK", new NewFolderListener(FileSelectActivity.this, inputText));
         builder.setNegativeButton("Cancel", new FileSelectInertListener(FileSelectActivity.this));

         final AlertDialog alertDialog = builder.create();
         adjustDialogInput(alertDialog);

         configureDialog(alertDialog);
         alertDialog.show();
         scaleDialogButtons(alertDialog);

         inputText.setSelection(inputText.getText().length());
      }
    });

    /**
     * Configure the Copy button.
     */
    copyButton = (ImageView)findViewById(R.id.copyButton);
    copyButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Always reset the copy queue
        copyQueue.clear();

        // The previous clipboard and queue are replaced, not extended. With nothing selected both
        // stay empty.
        clipboard.clear();

        filterQuery = "";

        String message = "";

        // If no files are selected
        int sCount = fileAdapter.getSelectedCount();
        // The refreshList below also ends selection mode, since it resets the selection.
        if (sCount <= 0) message = "No items selected";

        // If only one file is selected copy it over to the clipboard
        else if (sCount == 1) {
          File currentFile = fileAdapter.getSelectedFiles().get(0);
          clipboard.add(currentFile);
          message = "'" + currentFile.getName() + "' put on clipboard";
        }
        // If multiple files are selected
        else {
          clipboard.addAll(fileAdapter.getSelectedFiles());
          message = "" + sCount + " items put on clipboard";
        }

        ToastQueue.showMini(FileSelectActivity.this, false, message);

        // Refresh
        refreshList();
      }
    });

    /**
     * Configure the Paste button.
     */
    pasteButton = (ImageView)findViewById(R.id.pasteButton);
    pasteButton.setOnClickListener(new View.OnClickListener() {
       @Override public void onClick(View v) {
        // Display a confirmation dialog

        int numFiles = 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(FileSelectActivity.this, 0);

        numFiles = clipboard.size();

        // The dialog appears only with something on the clipboard. The singular message names the
        // first item.
        if (numFiles > 0 && clipboard.peekFirst() != null) {
          String message = "";
          if (numFiles == 1)
            message = "\nConfirm to insert '" + clipboard.peekFirst().getName() + "'\n";
          else message = "\nConfirm to insert " + numFiles + " files/folders.\n";

          AppHelpers.setDialogMessage(builder, "Confirmation", message, R.drawable.ic_warning_red_96)
            .setPositiveButton("OK", new FileSelectResetListener(FileSelectActivity.this))
            .setNegativeButton("Cancel", new FileSelectDismissListener2(FileSelectActivity.this));

          final AlertDialog alertDialog = builder.create();
          configureDialog(alertDialog);
          alertDialog.show();
          scaleDialogButtons(alertDialog);
        }
      }
    });

    /**
     * Configure the Delete button.
     */
    deleteButton = (ImageView)findViewById(R.id.deleteButton);
    deleteButton.setOnClickListener(new View.OnClickListener() {
       @Override public void onClick(View v) {
        // Display a confirmation dialog

        ArrayList<File> del = fileAdapter.getSelectedFiles();
        int numFiles = del.size();

        // (a) If no files are selected
        if (numFiles <= 0) ToastQueue.showMini(FileSelectActivity.this, false, "No items selected");

        // (b) If only one file is selected
        else if (numFiles == 1) {
          File selected = del.get(0);

          if (selected == null) return;

          boolean directoryWritable = false;

          try {
            // A single item is protected when it is not writable, when its name starts with ".",
            // or when it lies in an app folder. A file system error aborts with an alert.
            directoryWritable = selected.canWrite() &&
              !selected.getName().startsWith(".") &&
              !getAppState().isInAppFolder(selected);
          }
          catch (java.io.IOException ee) {
            ToastQueue.showAlert(FileSelectActivity.this, false, 0, "File system error"); return;
          }

          if (selected.isDirectory() && !directoryWritable)
            showWarningDialog(R.drawable.ic_warning_red_96, "Protected Folder", "\nThis folder cannot be deleted.\n");
          else if (selected.isFile() && !directoryWritable)
            showWarningDialog(R.drawable.ic_warning_red_96, "Protected File", "\nThis file cannot be deleted.\n");
          else if (selected.isDirectory()) {
            try {
              // The type and app-folder checks are repeated right before the dialog is built.
              if (!selected.isDirectory()) return;

              // Don't delete protected app folders
              if (getAppState().isInAppFolder(selected)) return;
            }
            catch (java.io.IOException ee) {
              ToastQueue.showAlert(FileSelectActivity.this, false, 0, "File system error"); return;
            }

            String message = "";

            File[] files = selected.listFiles();
            // A folder that cannot be listed (listFiles returns null) gets the empty-folder dialog
            // without the warning icon.
            boolean isEmpty = files == null || files.length == 0;

            if (!isEmpty) message = "\nConfirm to permanently delete the folder '" + selected.getName() + "' and all contained data."
              + "\n\nThis cannot be undone.\n";
            else message = "\nConfirm to permanently delete the empty folder '" + selected.getName() + "'\n";
            final File target = selected;

            AlertDialog alertDialog = new AlertDialog.Builder(FileSelectActivity.this, 0)
              .setTitle(isEmpty ? "Delete Folder":"Delete Folder and Content")
              .setMessage(message)
              .setIcon(isEmpty ? 0:R.drawable.ic_warning_red_96)
              .setPositiveButton("Delete", new FileSelectAddListener3(FileSelectActivity.this, target))
              .setNegativeButton("Cancel", new FileSelectVoidListener(FileSelectActivity.this))
              .create();

            configureDialog(alertDialog);
            alertDialog.show();
            scaleDialogButtons(alertDialog);
          }
          else {
            String title = "Delete File";
            // Matching is case-sensitive. Unknown extensions, and ".ftx", keep the generic title.
            if (selected.getName().endsWith(".fdr")) title = "Delete Recorded Flight";
            else if (selected.getName().endsWith(".gpx")) title = "Delete GPX Log";
            else if (selected.getName().endsWith(".igc")) title = "Delete IGC Log";
            else if (selected.getName().endsWith(".ftx")) title = "Delete File";
            else if (selected.getName().endsWith(".cup")) title = "Delete Waypoint File";

            confirmDeleteFile(title, selected);
          }
        }
        // (c) If multiple files are selected
        else {
          // Only the count is checked here. Items in app folders never get selected by the list
          // handlers in updateUi.
          String message = "\nConfirm to permanently delete " + numFiles + " selected files/folders including all contained data.\n";
          message += "\nThis cannot be undone.\n";

          String title = "Delete Files/Folders";

          final ArrayList<File> delButton = del;

          AlertDialog.Builder builder = new AlertDialog.Builder(FileSelectActivity.this, 0);

          AppHelpers.setDialogMessage(builder, title, message, R.drawable.ic_warning_red_96)
            .setPositiveButton("Delete", new FileSelectBatchApplyListener(FileSelectActivity.this, delButton))
            .setNegativeButton("Cancel", new FileSelectNoopListener(FileSelectActivity.this));

          final AlertDialog alertDialog = builder.create();
          configureDialog(alertDialog);
          alertDialog.show();
          scaleDialogButtons(alertDialog);
        }
      }
    });

    /**
     * Configure the Done button.
     */
    doneButton = (ImageView)findViewById(R.id.doneButton);
    doneButton.setOnClickListener(new View.OnClickListener() {
       @Override public void onClick(View v) {

        // refreshList also leaves selection mode if it is active.
        filterQuery = "";

        refreshList();
      }
    });

    /**
     * Configure the Filter button.
     */
    filterButton = (ImageView)findViewById(R.id.filterButton);
    filterButton.setOnClickListener(new View.OnClickListener() {
       @Override public void onClick(View v) {

         LayoutInflater inf = getLayoutInflater();
         View dialogLayout = inf.inflate(R.layout.dialog_alphatextinput,
            (ViewGroup)findViewById(android.R.id.content), false);

         final EditText inputText = (EditText)dialogLayout.findViewById(R.id.inputText);
         inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
         // Filter queries are capped at 10 characters.
         inputText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) } );
         inputText.setText(savedFilter);

         inputText.addTextChangedListener(new FilterTextWatcher2(FileSelectActivity.this));

         final AlertDialog.Builder builder = new AlertDialog.Builder(FileSelectActivity.this, 0);

         builder
         .setTitle("Find Files")
         .setView(dialogLayout)
         .setPositiveButton("Apply", new FileSelectFilterListener(FileSelectActivity.this, inputText))
         .setNeutralButton("Clear", new FileSelectResetFilterListener(FileSelectActivity.this))
         .setNegativeButton("Cancel", new FileSelectRestoreListener(FileSelectActivity.this));

         final AlertDialog alertDialog = builder.create();
         adjustDialogInput(alertDialog);

         configureDialog(alertDialog);
         alertDialog.show();
         scaleDialogButtons(alertDialog);

         inputText.setSelection(inputText.getText().length());
      }
    });

    File initialDir = null;

    // Manage files
    if (requestCode == 13) {
      rootFolders = new File[] { getAppState().getCfgDir() };
      initialDir = getAppState().getAppDir();
      upAllowed = false;
    }
    // Waypoint file selection
    else if (requestCode == 51) {
      // Each selection mode hides the data folders of the other modes, so only its own folder type
      // and foreign folders are browsable.
      rootFolders = new File[] {
        getAppState().getCfgDir(), getAppState().getPolarsDir(), getAppState().getFlightbookDir(), getAppState().getFdrDir(), getAppState().getGpxDir(), getAppState().getIgcDir()
      };

      // An existing file starts the browser in its folder. An existing folder is used directly.
      // Anything else falls back to the waypoints folder.
      if (initialPath != null) {
        initialDir = new File(initialPath);

        if (initialDir.exists() && initialDir.isFile()) initialDir = initialDir.getParentFile();
        else if (!initialDir.isDirectory()) initialDir = getAppState().getWaypointsDir();
      }
      else initialDir = getAppState().getWaypointsDir();

      upAllowed = true;
    }
    // FDR replay
    else if (requestCode == 52) {
      rootFolders = new File[] {
        getAppState().getCfgDir(), getAppState().getWaypointsDir(), getAppState().getPolarsDir(), getAppState().getFlightbookDir(), getAppState().getGpxDir(), getAppState().getIgcDir()
      };
      initialDir = getAppState().getFdrDir();
      upAllowed = true;
    }
    // Flight book selection
    else if (requestCode == 55) {
      rootFolders = new File[] {
        getAppState().getCfgDir(), getAppState().getWaypointsDir(), getAppState().getPolarsDir(), getAppState().getFdrDir(), getAppState().getGpxDir(), getAppState().getIgcDir()
      };
      initialDir = getAppState().getFlightbookDir();
      upAllowed = true;
    }
    // Polar curve selection
    else if (requestCode == 56) {
      rootFolders = new File[] {
        getAppState().getCfgDir(), getAppState().getWaypointsDir(), getAppState().getFlightbookDir(), getAppState().getFdrDir(), getAppState().getGpxDir(), getAppState().getIgcDir()
      };
      initialDir = getAppState().getPolarsDir();
      upAllowed = true;
    }
    else {
      // Unknown request codes finish before the directories are created and before any listener is
      // registered.
      finish();
      return;
    }
    
    // Ensure config dirs exist on files access
    getAppState().createDirectories();

    // Set current dir
    currentDir = initialDir;
    // The filter is reset before the first listing. savedFilter is static and would otherwise
    // carry a value over from an earlier instance.
    filterQuery = "";
    savedFilter = "";
    refreshList();


    // Register event listeners
    getSettingsManager().addListener(this);
    // Registered last, after fileAdapter exists, which onMessage relies on.
    getAppState().addListener(this);
  }

  /** Starts the polar editor for a new polar curve file in the current folder. */
  public static void openPolarEditor(FileSelectActivity activity) {
    Intent intent = new Intent(activity, EditPolarActivity.class);
    // The new polar is proposed as default.tpv in the folder being shown.
    intent.putExtra("FilePath", activity.currentDir.getAbsolutePath() + "/default.tpv");
    intent.putExtra("UseDefault", true);
    // Request code 13 is the one onActivityResult handles.
    activity.startActivityForResult(intent, 13);
  }

  /** Displays the action menu of an FDR file. */
  public static void showFdrMenu(FileSelectActivity activity, File file) {
    CharSequence[] items = {"Replay", "Show Details", "Convert to IGC", "Convert to GPX", "More..."};

    AlertDialog alertDialog = new AlertDialog.Builder(activity, 0)
      .setTitle(file.getName())
      .setItems(items, new FileSelectActionListener(activity, file))
      .setNegativeButton("Cancel", new FileSelectCancelListener(activity))
      .create();

    activity.configureDialog(alertDialog);
    alertDialog.show();
    activity.scaleDialogButtons(alertDialog);
  }

  /** Displays the action menu of a flight book file. */
  public static void showFtxMenu(FileSelectActivity activity, File file) {
    CharSequence[] items = {"Open", "More..."};

    AlertDialog alertDialog = new AlertDialog.Builder(activity, 0)
      .setTitle(file.getName())
      .setItems(items, new FileSelectOptionListener(activity, file))
      .setNegativeButton("Cancel", new FileSelectDismissListener(activity))
      .create();

    activity.configureDialog(alertDialog);
    alertDialog.show();
    activity.scaleDialogButtons(alertDialog);
  }

  /**
   * Displays the action menu of a waypoint file. The active waypoint file gets the general file menu,
   * files outside the app base folder may be imported.
   */
  public static void showCupMenu(FileSelectActivity activity, File file) {
    try {
      String waypointFile = activity.getSettingsManager().getWaypointFile();
      // The active waypoint file gets the general file menu instead of the waypoint actions.
      if (!waypointFile.isEmpty() && VarioUtils.isSameFile(file, new File(waypointFile))) {
        activity.showFileMenu(file);
        return;
      }
    }
    catch (IOException e) {
      ToastQueue.showAlert(activity, false, 0, "File system error");
      return;
    }

    CharSequence[] items = {"Use this waypoint file", "More..."};
    CharSequence[] importItems = {"Import", "Use this waypoint file", "More..."};

    File importTarget = new File(activity.getAppState().getWaypointsDir(), file.getName());

    CharSequence[] shownItems;
    try {
      boolean belowAppDir = VarioUtils.isBelowDirectory(activity.getAppState().getAppDir(), file);
      boolean isImported = VarioUtils.isSameFile(file, importTarget);
      // Import is offered only for files outside the app base folder that are not already the file
      // at the import target. Both item arrays go to the listener so it can tell which list is
      // shown.
      if (!belowAppDir && !isImported) shownItems = importItems;
      else shownItems = items;
    }
    catch (IOException e) {
      ToastQueue.showAlert(activity, false, 0, "File system error");
      return;
    }

    AlertDialog alertDialog = new AlertDialog.Builder(activity)
      .setTitle(file.getName())
      .setItems(shownItems, new FileSelectOptionsListener(activity, shownItems, items, file, importItems, importTarget))
      .setNegativeButton("Cancel", new FileSelectEmptyListener(activity))
      .create();

    activity.configureDialog(alertDialog);
    alertDialog.show();
    activity.scaleDialogButtons(alertDialog);
  }

  /** Displays the action menu of a polar curve file. */
  public static void showTpvMenu(FileSelectActivity activity, File file) {
    CharSequence[] items = {"Activate", "View/Edit", "More..."};

    AlertDialog alertDialog = new AlertDialog.Builder(activity, 0)
      .setTitle(file.getName())
      .setItems(items, new FileSelectPolarListener(activity, file))
      .setNegativeButton("Cancel", new FileSelectNoOpListener(activity))
      .create();

    activity.configureDialog(alertDialog);
    alertDialog.show();
    activity.scaleDialogButtons(alertDialog);
  }

  /** Displays the further actions of an FDR file. */
  public static void showFdrMoreMenu(FileSelectActivity activity, File file) {
    CharSequence[] items = {"Find IGC", "Find GPX", "Send Email", "Share..."};
    CharSequence[] migrateItems = {"Find IGC", "Find GPX", "Send Email", "Share...", "Migrate FDR"};
    // The migrate entry is appended last, so the first four positions mean the same in both lists.
    CharSequence[] shownItems = AppState.migrateFdrEnabled ? migrateItems : items;

    AlertDialog alertDialog = new AlertDialog.Builder(activity, 0)
      .setTitle(file.getName())
      .setItems(shownItems, new FileSelectActionListener2(activity, file))
      .setNegativeButton("Cancel", new FileSelectNoopListener2(activity))
      .create();

    activity.configureDialog(alertDialog);
    alertDialog.show();
    activity.scaleDialogButtons(alertDialog);
  }

  /** Displays a keep/delete originals dialog after pasting files/folders. Does nothing unless all items are below the app base folder. */
  public static void showKeepOriginalsDialog(FileSelectActivity activity, ArrayList<File> list) {
    if(list.size() > 0) {
      // Abort on clipboard items from outside the app base folder
      try {
        for (File entry : list) {
          // One item outside the app base folder, or a file system error, suppresses the whole
          // dialog. An empty list shows nothing.
          if (!VarioUtils.isBelowDirectory(activity.getAppState().getAppDir(), entry)) return;
        }
      }
      catch (IOException e) {
        ToastQueue.showAlert(activity, false, 0, "File system error"); return;
      }

      AlertDialog.Builder builder3 =
        new AlertDialog.Builder(activity, 0);

      AppHelpers.setDialogMessage(builder3,
        "Copying Finished", "\nDo you want to keep the original files/folders?\n",
        R.drawable.ic_error_108
      )
        .setPositiveButton("Keep", new FileSelectSilentListener(activity))
        .setNegativeButton("Delete", new FileSelectBatchConfirmListener(activity, list));

      AlertDialog alertDialog3 = builder3.create();
      activity.configureDialog(alertDialog3);
      alertDialog3.show();
      activity.scaleDialogButtons(alertDialog3);
    }
  }

  /** Returns true if the given file is listed in the current rootFolders directory list. */
  public static boolean isRootFolder(FileSelectActivity parent, File file) {
    if (parent.rootFolders == null) return false;

    for (File item : parent.rootFolders) {
      try {
        if (!VarioUtils.isSameFile(item, file)) continue;
      }
      catch (java.io.IOException e) { ToastQueue.showAlert(parent, false, 0, "File system error"); }

      // Reached on a match and also when isSameFile throws. A folder that cannot be compared is
      // therefore hidden like a root folder, after the error alert.
      return true;
    }

    return false;
  }

  /**
   * Moves the clipboard items to the copy queue, asking before existing items get replaced,
   * and starts a copy thread.
   */
  public static void processPasteQueue(FileSelectActivity activity) {
    File clipFile = null;

    // Process the clipboard
    while (true) {
      // Each clipboard item is polled off before any conflict check. When a replace dialog
      // interrupts the loop, the conflicting item is no longer on the clipboard, and the items
      // polled before it stay in copyQueue.
      clipFile = clipboard.pollFirst();

      // Check of all items from the clipboard are processed
      if (clipFile == null) break;

      // Create the new target
      File target = new File(activity.currentDir, clipFile.getName());

      // If a file with the same name already exists
      if (target.exists()) {
        if (clipFile.isFile() && target.isFile()) {
          // Each conflict kind has its own flag: file over file, folder over folder, and a shared
          // flag for the two mixed cases. When the matching flag is false, the method shows the
          // dialog and returns without starting any copy.
          if (!activity.fileReplaceConfirmed) { activity.confirmReplaceFile(clipFile); return; }
        }
        else if (clipFile.isDirectory() && target.isDirectory()) {
          if (!activity.folderReplaceConfirmed) { activity.confirmReplaceDirectory(clipFile); return; }
        }
        else if (clipFile.isFile() && target.isDirectory()) {
          if (!activity.mixedReplaceConfirmed) { activity.confirmReplaceFolderByFile(clipFile); return; }
        }
        else if (clipFile.isDirectory() && target.isFile()) {
          if (!activity.mixedReplaceConfirmed) { activity.confirmReplaceFileByFolder(clipFile); return; }
        }
      }

      // Add the source to the copyQueue as the file replace problem was resolved
      copyQueue.add(clipFile);
    }

    // If files have to be copied
    if (copyQueue.size() > 0) {
      // Display info message and dismiss it after the process has finished
      activity.progressDialog = new ProgressDialog(activity);
      activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      activity.progressDialog.setIndeterminate(true);
      activity.progressDialog.setCanceledOnTouchOutside(false);
      activity.progressDialog.setCancelable(false);
      activity.progressDialog.setMessage("Copying");
      activity.progressDialog.show();

      // Both lists start empty and are filled by the copy task.
      ArrayList<File> errorFileList = new ArrayList<>();
      ArrayList<File> successFileList = new ArrayList<>();

      // Start a copy thread
      Thread fileThread = new Thread(new FileCopyTask(activity, copyQueue, errorFileList, successFileList));
      // The copy thread starts only once the whole clipboard has been drained without a conflict
      // stop. The static copyQueue is handed over as is, and the two result lists start empty.
      fileThread.start();
    }
  }

  /**
   * Copies a single file into the given target file in a separate thread.
   */
  public static void importFile(FileSelectActivity activity, final File oldFile, final File newFile) {
    // Check if a source file is valid. If not, display an error and abort.

    boolean success = true; String msg = "";

    // The source must be a readable regular file, and an existing target is never overwritten. In
    // either case only the warning is shown and no thread starts.
    if (!oldFile.isFile() || !oldFile.canRead()) {
      success = false;
      msg = "\nFailed to access file '" + oldFile.getName() + "'\n";
    }
    else if (newFile.exists()) {
      success = false;
      msg = "\nA file named '" + oldFile.getName() + " exists'\n";
    }

    if (success) {
      activity.progressDialog = new ProgressDialog(activity);
      activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      activity.progressDialog.setIndeterminate(true);
      activity.progressDialog.setCanceledOnTouchOutside(false);
      activity.progressDialog.setCancelable(false);
      activity.progressDialog.setMessage("Copying " + oldFile.getName());
      activity.progressDialog.show();

      // Start a copy thread
      Thread fileThread = new Thread(new FileSingleCopyTask(activity, oldFile, newFile));
      fileThread.start();
      return;
    }

    activity.showWarningDialog(R.drawable.ic_warning_red_96, "Import Failed", msg);
  }

  /**
   * Displays a dialog rejecting an import because a file with this name already exists.
   */
  public static void showFileExistsDialog(FileSelectActivity activity, final File target) {
    String message = "\nA file with this name already exists in the " + target.getParent() +
       " folder. Please delete it or move it to a different subfolder, and then try again.\n";

    AlertDialog alertDialog = new AlertDialog.Builder(activity, 0)
      .setTitle("Import Rejected")
      .setMessage(message)
      .setIcon(R.drawable.ic_error_108)
      .setNegativeButton("Cancel", new FileSelectIdleListener(activity))
      .create();

    activity.configureDialog(alertDialog);
    alertDialog.show();
    activity.scaleDialogButtons(alertDialog);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    // Answer from the polar editor
    if (requestCode == 13) {
      // A cancelled polar editor closes the browser as well and passes the cancel on. Any other
      // result refreshes with empty queues and no filter.
      if (resultCode == RESULT_CANCELED) {
        setResult(RESULT_CANCELED);
        finish();
      }
      else {
        clipboard.clear();
        copyQueue.clear();
        filterQuery = "";
        refreshList();
      }
    }
  }
  
  @Override
  public void onBackPressed() {
    // Leaves with the result already set, RESULT_OK unless the polar editor was cancelled.
    finish();
  }

  /**
   * Erases the list and fills it with filenames of the current directory. Filters according to
   * desired filename extensions. Moves all directories to the top of list, ordered alphanumerically
   * within both groups.
   */
  public final void refreshList() {
    // Filters for file and directory list

    final FileFilter dirFilter =
    new FileFilter() {
      @Override
      public boolean accept(File dir) {
        // Hidden, unreadable and root folders are never listed, whatever the filter says.
        if (!dir.isDirectory() || !dir.canRead() || dir.isHidden()) return false;
        if (isRootFolder(FileSelectActivity.this, dir)) return false;

        if (!matchesFilter(dir, filterQuery)) return false;

        return true;
      }
    };

    final FileFilter fileFilter =
    new FileFilter() {
      @Override
      public boolean accept(File file) {
        // Hidden, unreadable and root-folder files are excluded first. The extension test applies
        // only when filterExtensions is non-empty.
        if (file.isFile() != true || file.isHidden() || !file.canRead()) return false;
        if (isRootFolder(FileSelectActivity.this, file)) return false;

        if (!matchesFilter(file, filterQuery)) return false;

        if (filterExtensions != null && filterExtensions.length > 0) {
          // Only the name is lowercased, so entries in filterExtensions must be lowercase. ".cup"
          // matches "A.CUP", but ".CUP" never matches anything.
          String name = file.getName().toLowerCase(java.util.Locale.US);

          for (String ext : filterExtensions) if (name.endsWith(ext)) return true;
          return false;
        }
        else return true;
      }
    };

    // Generate directory and files lists

    File[] dirFiles = currentDir.listFiles(dirFilter);
    File[] fileFiles = currentDir.listFiles(fileFilter);

    final ArrayList<File> gathered = new ArrayList<>();

    // Folders come first, then files, each sorted by File.compareTo. All entries share one parent,
    // so this orders them by name. listFiles returns null for an unreadable folder, which leaves
    // the list empty. Z-A order is not applied here; the adapter's reversed flag handles it.
    if (dirFiles != null) { Arrays.sort(dirFiles); gathered.addAll(Arrays.asList(dirFiles)); }
    if (fileFiles != null) { Arrays.sort(fileFiles); gathered.addAll(Arrays.asList(fileFiles)); }

    // Hand the new list to the adapter, with a cleared selection

    FileListAdapter adapter = fileAdapter;
    SettingsStore store = getSettingsManager();
    boolean reverseFileList;
    synchronized (store) {
      reverseFileList = store.reverseFileList;
    }
    // All adapter fields are swapped together under the adapter lock, and the selection array is
    // resized to the new list. Notification happens after the lock is released.
    synchronized (adapter.lock) {
      adapter.reversed = reverseFileList;
      adapter.files = gathered;
      adapter.selection = new boolean[gathered.size()];
      adapter.selectedCount = 0;
    }
    adapter.notifyDataSetChanged();

    // Reset the file selection state
    if (selecting) {
      // The filter is cleared here only when selection mode was active. A plain refresh keeps the
      // current filterQuery.
      selecting = false;
      fileAdapter.clearSelection();
      filterQuery = "";
    }

    // Set title and up/home button action

    updateUi();
  }

  /** Set up UI elements. Must be called after every change of currentDir, filterQuery or the selection state. */
  public final void updateUi() {

    // Display the relative path

    String relativePath = getAppState().relativePath(currentDir);
    currentPathText.setText(relativePath);

    // Show the Up button below the external storage; outside the app base folder only if allowed

    try {
      // The Up button needs a parent folder and a current folder below external storage. Outside
      // the app base folder it also needs upAllowed, which every mode except 13 sets. An
      // IOException hides the button.
      if (currentDir.getParentFile() != null &&
      VarioUtils.isBelowDirectory(Environment.getExternalStorageDirectory(), currentDir)
      && (upAllowed || VarioUtils.isBelowDirectory(getAppState().getAppDir(), currentDir))) {
        upButton.setVisibility(View.VISIBLE);
      }
      else upButton.setVisibility(View.INVISIBLE);
    }
    catch (java.io.IOException e) {
      ToastQueue.showAlert(this, false, 0, "File system error");
      upButton.setVisibility(View.INVISIBLE);
    }

    if (selecting) {
      // Hide all buttons
      filterText.setVisibility(View.GONE);
      addFolderButton.setVisibility(View.GONE);
      addFileButton.setVisibility(View.GONE);
      pasteButton.setVisibility(View.GONE);
      filterButton.setVisibility(View.GONE);

      doneButton.setVisibility(View.VISIBLE);

      // Make copy button visible
      if(fileAdapter.getSelectedCount() > 0) copyButton.setVisibility(View.VISIBLE);
      else copyButton.setVisibility(View.INVISIBLE);

      // Make delete button visible if directory is below app base folder
      try {
        // Deleting is offered only inside the app base folder and only with at least one item
        // selected.
        if(fileAdapter.getSelectedCount() > 0 && VarioUtils.isTargetWithin(getAppState().getAppDir(), currentDir))
          deleteButton.setVisibility(View.VISIBLE);
        else deleteButton.setVisibility(View.INVISIBLE);
      }
      catch (java.io.IOException e) {
        ToastQueue.showAlert(this, false, 0, "File system error");
        deleteButton.setVisibility(View.INVISIBLE);
      }

      fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          File f = (File)parent.getItemAtPosition(position);

          // Select or deselect on tap
          try {
            // Tapping toggles an item's selection. Items for which isInAppFolder is true can only
            // be deselected, never selected.
            if (!fileAdapter.isSelected(position) && !getAppState().isInAppFolder(f)) {
              fileAdapter.setSelected(position, true);
            }
            else fileAdapter.setSelected(position, false);
          }
          catch (java.io.IOException ee) {
            ToastQueue.showAlert(FileSelectActivity.this, false, 0, "File system error");
            fileAdapter.setSelected(position, false);
          }

          // Leave the selection mode when nothing is selected any more
          if (fileAdapter.getSelectedCount() == 0 && selecting) {
            // Reset the file selection state
            selecting = false;
            fileAdapter.clearSelection();
            filterQuery = "";
          }

          updateUi();
        }
      });

      // Long clicks do nothing while selecting.
      fileList.setOnItemLongClickListener(null);
    }
    else {
      // Unset all buttons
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

      // The list and the no-data text swap visibility depending on whether the adapter holds any
      // items.
      if (fileAdapter.getCount() > 0) {
        noDataText.setVisibility(View.INVISIBLE);
        fileList.setVisibility(View.VISIBLE);
      }
      else {
        noDataText.setVisibility(View.VISIBLE);
        fileList.setVisibility(View.INVISIBLE);
      }

      /**
       * Configure the buttons and list actions of the current mode
       */
      if (requestCode == 51) {
        setTitle("Waypoint File");

        homeButton.setVisibility(View.VISIBLE);
        sortCheckBox.setVisibility(View.VISIBLE);
        filterText.setVisibility(View.VISIBLE);

        int numButtons = 0;

        // If needed, enable the done button
        if (!filterQuery.isEmpty()) {
          doneButton.setVisibility(View.VISIBLE);
          numButtons++;
        }

        // Always allow to filter
        filterButton.setVisibility(View.VISIBLE);
        numButtons++;

        // Filter hint
        showHint("Select waypoint file to activate.", numButtons);

        // Directory and file action
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
              // Entering a folder clears the filter in this mode. The modes 52, 55 and 56 keep the
              // filter when entering a folder.
              File f = (File)parent.getItemAtPosition(position);

              // Enter directory
              if (f.isDirectory()) { currentDir = f; filterQuery = ""; refreshList(); }
              // Handle files
              else if (f.isFile()) showCupMenu(FileSelectActivity.this, f);
            }
            catch (Exception e) { }
          }
        });

        fileList.setOnItemLongClickListener(null);
      }
      else if(requestCode == 52) {
        setTitle("FDR Replay");

        homeButton.setVisibility(View.VISIBLE);
        sortCheckBox.setVisibility(View.VISIBLE);
        filterText.setVisibility(View.VISIBLE);

        int numButtons = 0;

        // If needed, enable the done button
        if (!filterQuery.isEmpty()) {
          doneButton.setVisibility(View.VISIBLE);
          numButtons++;
        }

        // Always allow to filter
        filterButton.setVisibility(View.VISIBLE);
        numButtons++;

        // Filter hint
        showHint("Select FDR file for replay.", numButtons);

        // Directory and file action
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
              // filterQuery is kept when entering a folder here.
              File f = (File)parent.getItemAtPosition(position);

              // Enter directory
              if (f.isDirectory()) { currentDir = f; refreshList(); }
              // Handle files
              else if (f.isFile()) showFlightDetails(f);
            }
            catch (Exception e) { }
          }
        });

        fileList.setOnItemLongClickListener(null);
      }
      else if (requestCode == 55) {
        setTitle("Open Flight Book");

        homeButton.setVisibility(View.VISIBLE);
        sortCheckBox.setVisibility(View.VISIBLE);
        filterText.setVisibility(View.VISIBLE);

        int numButtons = 0;

        // If needed, enable the done button
        if (!filterQuery.isEmpty()) {
          doneButton.setVisibility(View.VISIBLE);
          numButtons++;
        }

        // Always allow to filter
        filterButton.setVisibility(View.VISIBLE);
        numButtons++;

        // Filter hint
        showHint("Select a flight book file.", numButtons);

        // Directory and file action
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
              File f = (File)parent.getItemAtPosition(position);

              // Enter directory
              if (f.isDirectory()) { currentDir = f; refreshList(); }
              // Handle files
              else if (f.isFile()) showFtxMenu(FileSelectActivity.this, f);
            }
            catch (Exception e) { }
          }
        });

        fileList.setOnItemLongClickListener(null);
      }
      else if(requestCode == 56) {
        setTitle("Select Polar Curve");

        homeButton.setVisibility(View.VISIBLE);
        sortCheckBox.setVisibility(View.VISIBLE);
        filterText.setVisibility(View.VISIBLE);

        int numButtons = 0;

        // If needed, enable the done button
        if (!filterQuery.isEmpty()) {
          doneButton.setVisibility(View.VISIBLE);
          numButtons++;
        }

        // Always allow to filter
        filterButton.setVisibility(View.VISIBLE);
        numButtons++;

        // Add file button for polar curves - if below the polars folder
        try {
          // The add-polar button appears only within the polars folder.
          if (VarioUtils.isTargetWithin(getAppState().getPolarsDir(), currentDir)) {
            addFileButton.setVisibility(View.VISIBLE);
            addFileButton.setImageResource(R.drawable.ic_polar_add_96);
            numButtons++;

            addFileButton.setOnClickListener(new View.OnClickListener() {
               @Override public void onClick(View v) {
                openPolarEditor(FileSelectActivity.this);
              }
            });
          }
        }
        catch (java.io.IOException e) {
          ToastQueue.showAlert(this, false, 0, "File system error");
        }

        // Filter hint
        showHint("Select a polar curve definition file.", numButtons);

        // Directory and file action
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
              File f = (File)parent.getItemAtPosition(position);

              // Enter directory
              if (f.isDirectory()) { currentDir = f; refreshList(); }
              // Handle files
              else if (f.isFile()) showTpvMenu(FileSelectActivity.this, f);
            }
            catch (Exception e) { }
          }
        });

        fileList.setOnItemLongClickListener(null);
      }
      else if(requestCode == 13)  {
        setTitle("Manage Files");

        homeButton.setVisibility(View.VISIBLE);
        sortCheckBox.setVisibility(View.VISIBLE);
        filterText.setVisibility(View.VISIBLE);

        int numButtons = 0;

        // If needed, enable the done button
        if (!filterQuery.isEmpty()) {
          doneButton.setVisibility(View.VISIBLE);
          numButtons++;
        }

        // Always allow to filter
        filterButton.setVisibility(View.VISIBLE);
        numButtons++;

        // Show or hide the add subfolder button
        if (filterQuery.isEmpty()) {
          // Add subfolder button
          try {
            // The add buttons are offered only with no filter active, and only within the matching
            // folders.
            if (VarioUtils.isTargetWithin(getAppState().getAppDir(), currentDir)) {
              addFolderButton.setVisibility(View.VISIBLE);
              numButtons++;
            }

            // Add file button for waypoint files - if below the waypoints folder
            if (VarioUtils.isTargetWithin(getAppState().getWaypointsDir(), currentDir)) {
              addFileButton.setVisibility(View.VISIBLE);
              addFileButton.setImageResource(R.drawable.ic_places_add_96);
              numButtons++;

              addFileButton.setOnClickListener(new View.OnClickListener() {
                 @Override public void onClick(View v) {
                  LayoutInflater inf = getLayoutInflater();
                  View dialogLayout = inf.inflate(R.layout.dialog_alphatextinput,
                    (ViewGroup)fileList.getRootView(), false);

                  final EditText inputText = (EditText)dialogLayout.findViewById(R.id.inputText);
                  inputText.setText("");
                  inputText.setHint("Name");

                  inputText.setInputType(InputType.TYPE_CLASS_TEXT);
                  inputText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) } );

                  final AlertDialog.Builder builder = new AlertDialog.Builder(FileSelectActivity.this, 0);
                  builder.setView(dialogLayout);
                  builder.setTitle("New Waypoint File")
                  .setIcon(R.drawable.ic_place_multi_108)
                  .setCancelable(true)
                  .setMessage("Enter a waypoint file name\n(up to 32 letters):")
                  .setPositiveButton("OK", new FileSelectNewFileListener(FileSelectActivity.this, inputText));

                  builder.setNegativeButton("Cancel", new FileSelectPassiveListener(FileSelectActivity.this));

                  final AlertDialog alertDialog = builder.create();
                  adjustDialogInput(alertDialog);

                  configureDialog(alertDialog);
                  alertDialog.show();
                  scaleDialogButtons(alertDialog);

                  inputText.setSelection(inputText.getText().length());
                }
              });
            }

            // Polar file button - if below the polars folder
            if (VarioUtils.isTargetWithin(getAppState().getPolarsDir(), currentDir)) {
              addFileButton.setVisibility(View.VISIBLE);
              addFileButton.setImageResource(R.drawable.ic_polar_add_96);
              numButtons++;

              addFileButton.setOnClickListener(new View.OnClickListener() {
                 @Override public void onClick(View v) {
                  openPolarEditor(FileSelectActivity.this);
                }
              });
            }
          }
          catch (java.io.IOException e) {
            ToastQueue.showAlert(this, false, 0, "File system error");
          }

          // Is a folder below the current folder (or the current folder) on the clipboard?
          boolean inClipFront = false;
          for (File f : clipboard) {
            // Direct child check
            try {
              // The paste button is hidden when any clipboard item already sits directly in
              // currentDir, or when currentDir is a folder on the clipboard or lies below one.
              // This blocks pasting a folder into itself. A file system error also hides the
              // button.
              if (f.getParentFile() != null && VarioUtils.isSameFile(f.getParentFile(), currentDir)) { inClipFront = true; break; }
              else if (f.isDirectory() && (VarioUtils.isSameFile(f, currentDir) || VarioUtils.isBelowDirectory(f, currentDir)))  { inClipFront = true; break; }
            }
            catch (java.io.IOException e) { ToastQueue.showAlert(this, false, 0, "File system error"); inClipFront = true; break; }
          }

          // The paste button counts toward the button row only when it is shown.
          if (clipboard.size() > 0 && !inClipFront) {
            pasteButton.setVisibility(View.VISIBLE);
            pasteButton.setEnabled(true);
            numButtons++;
          }
        }

        // Correct the filterText width

        filterText.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams params =
        (LinearLayout.LayoutParams) filterText.getLayoutParams();
        // Same sizing rule as showHint. In the manage mode up to six buttons can be counted (done,
        // filter, folder, both add-file cases, paste), which leaves a weight of 1.
        params.weight = 7-numButtons;
        filterText.setLayoutParams(params);

        // Display the filter, the clipboard state or a hint

        if (!filterQuery.isEmpty()) {
          filterText.setText("Filter: " + filterQuery);
          filterText.setTextColor(getResources().getColor(R.color.text_lightyellow));
          filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getResources().getDimension(R.dimen.text_medium));
        }
        else if (!clipboard.isEmpty()) {
          if (clipboard.size() > 1)
            filterText.setText("Clipboard: " + clipboard.size() + " items");
          else filterText.setText("Clipboard: 1 item");
          
          // Opaque ARGB color marking the clipboard state.
          filterText.setTextColor(0xff88ff11);

          filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getResources().getDimension(R.dimen.text_medium));
        }
        else {
          filterText.setText("Long click for multiple selection.");
          filterText.setTextColor(getResources().getColor(R.color.text_normalwhite));
          filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getResources().getDimension(R.dimen.text_small));
        }

        // Allow multiple selections by a long click

        fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
          @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            File f = (File)parent.getItemAtPosition(position);

            try {
              // Items in app folders never start or extend a selection. Returning true consumes
              // the long click, so no short click follows.
              if (getAppState().isInAppFolder(f)) return true;

              if (!selecting) {
                // Enter the multiple selection mode
                selecting = true;
                fileAdapter.clearSelection();

                // Entering selection mode throws away any previous clipboard and pending copy
                // queue.
                clipboard.clear();
                copyQueue.clear();
              }

              fileAdapter.setSelected(position, true);
              updateUi();
            }
            catch (java.io.IOException ee) {
              ToastQueue.showAlert(FileSelectActivity.this, false, 0, "File system error");
            }

            return true;
          }
        });

        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
              File f = (File)parent.getItemAtPosition(position);

              // Handle directories
              if (f.isDirectory()) {
                currentDir = f; filterQuery = ""; refreshList();
              }
              // Handle files
              else if (f.isFile()) {
                // The handler is chosen by the case-sensitive suffix of the name. Anything
                // unmatched gets the general file menu.
                if (f.getName().endsWith(".fdr")) showFdrMenu(FileSelectActivity.this, f);
                else if (f.getName().endsWith(".gpx")) showGpxMenu(f, f.getName());
                else if (f.getName().endsWith(".igc")) showIgcMenu(f, f.getName());
                else if (f.getName().endsWith(".ftx")) showFtxMenu(FileSelectActivity.this, f);
                else if (f.getName().endsWith(".cup")) showCupMenu(FileSelectActivity.this, f);
                else if (f.getName().endsWith(".tpv")) showTpvMenu(FileSelectActivity.this, f);
                else showFileMenu(f);
              }
            }
            catch (Exception e) { }
          }
        });
      } // End if
      else {
        finish();
        return;
      }

      /**
       * Common navigation behaviors
       */

      upButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
          // The visibility rules in updateUi show this button only when a parent folder exists.
          currentDir = currentDir.getParentFile();
          filterQuery = "";
          refreshList();
        }
      });

      homeButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
          currentDir = getAppState().getAppDir();
          filterQuery = "";
          refreshList();
        }
      });

      sortCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

          // Set and store a new configuration
          getSettingsManager().setReverseFileList(isChecked);
          if (isChecked) sortCheckBox.setText("Z-A"); else sortCheckBox.setText("A-Z");

          // Change the sort order of the adapter
          FileListAdapter adapter = fileAdapter;
          // Only the order flag changes, so the list is redrawn without being reloaded.
          synchronized (adapter.lock) {
            adapter.reversed = isChecked;
            adapter.notifyDataSetChanged();
          }
        }
      });
    } // End-else
  }
}
