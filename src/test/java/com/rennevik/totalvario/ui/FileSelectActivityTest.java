/*
 * Drives the file manager activity against real files under a TotalVario folder in Robolectric's
 * external storage. Each test writes files, starts the screen with a request code, an optional
 * start path and an optional extension filter, then taps list rows and dialog entries through the
 * adapter and listeners the way a user would. Helpers read the list back as plain names, press
 * buttons or rows on the newest dialog, and idle the main looper so posted work runs. The
 * clipboard and copy queue are static and shared by every instance, so setUp empties them before
 * each test. Copying and deleting finish asynchronously, so those tests poll with waitFor.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.deacbwing.totalvario.beta.R;

/** The file manager as the settings and the flight screen start it. */
@RunWith(RobolectricTestRunner.class)
public class FileSelectActivityTest {

  File app;

  @Before
  public void setUp() {
    // When no filePath extra is given, the activity opens this folder; the tests that start with
    // null click Src, Dst and Old straight from it.
    app = new File(Environment.getExternalStorageDirectory(), "TotalVario");
    FileSelectActivity.clipboard.clear();
    FileSelectActivity.copyQueue.clear();
  }

  static void write(File f, String text) throws Exception {
    f.getParentFile().mkdirs();
    try (FileWriter w = new FileWriter(f)) { w.write(text); }
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  FileSelectActivity start(int requestCode, String filePath, String... extensions) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileSelectActivity.class);
    intent.putExtra("requestCode", requestCode);
    intent.putExtra("listItemLayout", R.layout.list_row_complex);
    intent.putExtra("defaultIcon", R.drawable.ic_place_108);
    // The filter extra is left out when no extensions are passed, and those tests then see files
    // of any type.
    if (extensions.length > 0) intent.putExtra("filterExtension", extensions);
    if (filePath != null) intent.putExtra("filePath", filePath);
    // setup() takes the activity through create, start and resume, so the list is filled before
    // the test reads it.
    return Robolectric.buildActivity(FileSelectActivity.class, intent).setup().get();
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Runs the main looper until the background file thread has posted its result. */
  static void waitFor(BooleanSupplier done) throws Exception {
    // Allows up to 200 rounds of a 20 ms sleep plus a looper idle, about four seconds; the final
    // assert fails the test if the work has still not finished.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(20); idle(); }
    assertTrue(done.getAsBoolean());
  }

  static List<String> names(FileSelectActivity a) {
    List<String> out = new ArrayList<>();
    // The adapter holds File objects, and comparing only their names keeps the assertions
    // independent of the storage path.
    for (int i = 0; i < a.fileList.getAdapter().getCount(); i++)
      out.add(((File) a.fileList.getAdapter().getItem(i)).getName());
    return out;
  }

  static void click(FileSelectActivity a, String name) {
    int pos = names(a).indexOf(name);
    // The row view is passed as null; the same index is used for both position and id.
    a.fileList.getOnItemClickListener().onItemClick(a.fileList, null, pos, pos);
    // Idling after the click lets any dialog or folder change it posts be in place before the test
    // looks.
    idle();
  }

  static void longClick(FileSelectActivity a, String name) {
    int pos = names(a).indexOf(name);
    a.fileList.getOnItemLongClickListener().onItemLongClick(a.fileList, null, pos, pos);
  }

  static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

  static String title() { return String.valueOf(shadowOf(dialog()).getTitle()); }

  static void press(int button) { dialog().getButton(button).performClick(); idle(); }

  /**
   * Picks a row of a list-style dialog, such as a file's action menu, and then runs what it
   * posted.
   */
  static void item(int index) { shadowOf(dialog()).clickOnItem(index); idle(); }

  static SharedPreferences prefs() {
    Context c = RuntimeEnvironment.getApplication();
    // This is the default shared preferences file name, so the test reads the same store the
    // activity writes.
    return c.getSharedPreferences(c.getPackageName() + "_preferences", Context.MODE_PRIVATE);
  }

  @Test
  public void listsSortsAndFiltersTheRequestedType() throws Exception {
    File data = new File(app, "Data");
    new File(data, "sub").mkdirs();
    for (String n : new String[] {"b.cup", "a.cup", "x.fdr", "g.tpv"}) write(new File(data, n), n);

    FileSelectActivity a = start(51, data.getAbsolutePath(), ".cup");
    // Folders come before files and files sort by name; x.fdr and g.tpv are hidden by the .cup
    // filter.
    assertEquals(Arrays.asList("sub", "a.cup", "b.cup"), names(a));

    // Reversing flips the whole list, so the folder moves to the end, and the choice is saved as a
    // preference.
    a.sortCheckBox.performClick();
    assertEquals(Arrays.asList("b.cup", "a.cup", "sub"), names(a));
    assertTrue(prefs().getBoolean("pref_reverseFileList", false));

    a.filterButton.performClick();
    ((EditText) dialog().findViewById(R.id.inputText)).setText("B");
    assertEquals(Arrays.asList("b.cup"), names(a));
    press(DialogInterface.BUTTON_POSITIVE);
    // The kept query is stored in lower case: "B" becomes "b".
    assertEquals("b", a.filterQuery);

    a.filterButton.performClick();
    ((EditText) dialog().findViewById(R.id.inputText)).setText("a");
    assertEquals(Arrays.asList("a.cup"), names(a));
    // Cancel restores the query that was in force before the dialog, "b", not the typed "a".
    press(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(Arrays.asList("b.cup"), names(a));

    // Done clears the filter, bringing back all three entries.
    a.doneButton.performClick();
    assertEquals(3, names(a).size());
  }

  @Test
  public void pasteAsksBeforeReplacingAndCopies() throws Exception {
    write(new File(app, "Src/a.cup"), "new a");
    write(new File(app, "Src/b.cup"), "b");
    write(new File(app, "Dst/a.cup"), "old a");

    FileSelectActivity a = start(13, null);
    click(a, "Src");
    // A long click starts selection mode and later plain clicks add to it, so a.cup and b.cup both
    // reach the clipboard.
    longClick(a, "a.cup");
    click(a, "b.cup");
    a.copyButton.performClick();
    assertEquals(2, FileSelectActivity.clipboard.size());

    a.upButton.performClick();
    click(a, "Dst");
    // The first positive press confirms the paste; the next dialog asks about a.cup, which already
    // exists in Dst.
    a.pasteButton.performClick();
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Replace File", title());
    press(DialogInterface.BUTTON_POSITIVE);
    // The copy runs on a background thread, so the test waits for its closing dialog.
    waitFor(() -> "Copying Finished".equals(title()));
    press(DialogInterface.BUTTON_POSITIVE);

    assertEquals("new a", read(new File(app, "Dst/a.cup")));
    assertEquals("b", read(new File(app, "Dst/b.cup")));
    // No numbered copy is left beside the replaced file, and the source stays because this is a
    // copy, not a move.
    assertFalse(new File(app, "Dst/a.cup.0").exists());
    assertTrue(new File(app, "Src/a.cup").exists());
  }

  @Test
  public void abortedReplaceKeepsTheExistingFile() throws Exception {
    write(new File(app, "Src/a.cup"), "new a");
    write(new File(app, "Dst/a.cup"), "old a");
    // The clipboard is static, so it can be filled directly without a copy step on screen.
    FileSelectActivity.clipboard.add(new File(app, "Src/a.cup"));

    FileSelectActivity a = start(13, null);
    click(a, "Dst");
    a.pasteButton.performClick();
    // Confirm the paste, then decline the replacement: the old content stays and the clipboard
    // still ends up empty.
    press(DialogInterface.BUTTON_POSITIVE);
    press(DialogInterface.BUTTON_NEGATIVE);

    assertEquals("old a", read(new File(app, "Dst/a.cup")));
    assertTrue(FileSelectActivity.clipboard.isEmpty());
  }

  @Test
  public void newFolderRefusesEmptyOrTakenNames() throws Exception {
    new File(app, "Dst").mkdirs();
    FileSelectActivity a = start(13, null);
    String[] tries = {"", "Dst", "Fresh"};
    String[] answers = {"Bad Name", "Name Conflict"};
    // An empty name and the existing Dst are each rejected with their own titled dialog; the third
    // try, Fresh, is created.
    for (int i = 0; i < tries.length; i++) {
      a.addFolderButton.performClick();
      ((EditText) dialog().findViewById(R.id.inputText)).setText(tries[i]);
      press(DialogInterface.BUTTON_POSITIVE);
      if (i < 2) assertEquals(answers[i], title());
    }
    // The folder exists on disk and the list was refreshed to show it.
    assertTrue(new File(app, "Fresh").isDirectory());
    assertTrue(names(a).contains("Fresh"));
  }

  @Test
  public void deleteRemovesTheSelectionButNotAppFolders() throws Exception {
    for (String n : new String[] {"x.txt", "y.txt", "z.txt"}) write(new File(app, "Old/" + n), n);
    new File(app, "Waypoints").mkdirs();

    FileSelectActivity a = start(13, null);
    // A long click on the app's own Waypoints folder does not start selection mode, so it cannot
    // be picked for deletion.
    longClick(a, "Waypoints");
    assertFalse(a.selecting);
    click(a, "Old");
    longClick(a, "x.txt");
    click(a, "y.txt");
    a.deleteButton.performClick();
    press(DialogInterface.BUTTON_POSITIVE);
    // Deletion finishes in the background; the wait ends once only z.txt is listed.
    waitFor(() -> names(a).equals(Arrays.asList("z.txt")));

    assertFalse(new File(app, "Old/x.txt").exists());
    assertFalse(new File(app, "Old/y.txt").exists());
  }

  @Test
  public void useCupAndActivateTpvChangeTheSettings() throws Exception {
    File cup = new File(app, "Waypoints/alps.cup");
    write(cup, "name,code,country,lat,lon,elev,style,rwdir,rwlen,freq,desc\n");
    // Request code 51 is given the file's own path, and its folder is listed so the file can be
    // clicked.
    FileSelectActivity a = start(51, cup.getAbsolutePath(), ".cup");
    click(a, "alps.cup");
    // The first row of the file menu stores the file as the waypoint setting and closes the
    // screen.
    item(0);
    assertEquals(cup.getAbsolutePath(), prefs().getString("pref_waypointFile", ""));
    assertTrue(a.isFinishing());

    write(new File(app, "Polars/glider.tpv"),
        "name,v0_mps,s0_mps,v1_mps,s1_mps,v2_mps,s2_mps,mass_kg\n\"glider\",10,-1,15,-1.2,20,-2.5,100\n");
    FileSelectActivity p = start(56, null, ".tpv");
    click(p, "glider.tpv");
    item(0);
    // The polar line is stored with its numbers rewritten as floats: 10 becomes 10.0 and -1
    // becomes -1.0.
    assertTrue(prefs().getString("pref_polarData", "").startsWith("\"glider\",10.0,-1.0,15.0,-1.2"));
    assertTrue(p.isFinishing());
  }

  @Test
  public void fdrMenuConvertsAndReplays() throws Exception {
    File fdr = new File(app, "FDR/f1.fdr");
    fdr.getParentFile().mkdirs();
    // The bundled demo recording gives the menu a real .fdr file to work on.
    try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open("demo.fdr")) {
      Files.copy(in, fdr.toPath());
    }
    FileSelectActivity a = start(13, null);
    click(a, "FDR");
    click(a, "f1.fdr");
    // The third menu row starts the conversion screen with format 3 and the file's absolute path.
    item(2);
    Intent convert = shadowOf(a).getNextStartedActivity();
    assertEquals(ConversionActivity.class.getName(), convert.getComponent().getClassName());
    assertEquals(3, convert.getIntExtra("format", 0));
    assertEquals(fdr.getAbsolutePath(), convert.getStringExtra("absolutePath"));

    click(a, "f1.fdr");
    // The fifth row opens a further list whose fifth entry is Migrate FDR; picking that starts
    // conversion with format 1.
    item(4);
    assertEquals("Migrate FDR", shadowOf(dialog()).getItems()[4]);
    item(4);
    Intent migrate = shadowOf(a).getNextStartedActivity();
    assertEquals(ConversionActivity.class.getName(), migrate.getComponent().getClassName());
    assertEquals(1, migrate.getIntExtra("format", 0));

    click(a, "f1.fdr");
    // The first row sets the replay file in the app state and finishes with RESULT_CANCELED.
    item(0);
    assertEquals(fdr.getAbsolutePath(), a.getAppState().getReplayFile());
    assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    assertTrue(a.isFinishing());
  }

  @Test
  public void mailShareAndOpenStartAnIntentForTheFile() throws Exception {
    write(new File(app, "Data/notes.igc"), "n");
    FileSelectActivity a = start(13, null);
    click(a, "Data");
    click(a, "notes.igc");
    // With no apps registered for the intent, the first row shows a "No Application" dialog.
    item(0);
    assertEquals("No Application", title());

    // a mail app and a viewer that views and shares
    ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    ComponentName mailer = new ComponentName("org.example.mail", "org.example.mail.Compose");
    IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
    mail.addCategory(Intent.CATEGORY_DEFAULT);
    mail.addDataScheme("mailto");
    // An activity must be registered before a filter can be attached to it; together they let
    // intent resolution find the app.
    apps.addActivityIfNotPresent(mailer);
    apps.addIntentFilterForActivity(mailer, mail);
    ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Main");
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
    filter.addAction(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("*/*");
    apps.addActivityIfNotPresent(viewer);
    apps.addIntentFilterForActivity(viewer, filter);

    click(a, "notes.igc");
    item(0);
    Intent send = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The send intent carries a mailto selector, so only mail apps match, while the file travels
    // in EXTRA_STREAM.
    assertEquals("mailto", send.getSelector().getData().getScheme());
    assertTrue(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith("/notes.igc"));

    click(a, "notes.igc");
    item(2);
    Intent chooser = shadowOf(a).getNextStartedActivity();
    // The third row wraps a send intent in a chooser; its stream Uri uses the app's FileProvider
    // authority instead of a file path.
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.rennevik.totalvario.fileprovider", uri.getAuthority());
    assertTrue(uri.getPath().endsWith("/notes.igc"));

    click(a, "notes.igc");
    item(1);
    // The second row is also sent inside a chooser, and the wrapped intent is a view action for
    // the file.
    Intent opened = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertNotNull(opened);
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
  }
}
