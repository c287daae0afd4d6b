/*
 * Opens FlightBookActivity on a book with three entries, written fresh before each test, and
 * checks listing, totals, note editing, deleting, searching and sharing through the list's
 * listeners and the newest dialog. Loading and saving happen off the main thread while busyDialog
 * shows, so waitFor idles the looper until it closes. A second open() reads the file again to show
 * what was really saved. The third entry's duration cannot be parsed, which the totals line must
 * report.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import c.b.a.logbook.Flight;
import de.deacbwing.totalvario.beta.R;

/** A flight book file opened as the file manager and the settings open it. */
@RunWith(RobolectricTestRunner.class)
public class FlightBookActivityTest {

  /**
   * A line of dashes closes the header and each entry's block in the book file.
   */
  static final String SEP = "--------------------------------------------------------------------------------\n";
  File book;

  @Before
  public void setUp() throws Exception {
    book = new File(Environment.getExternalStorageDirectory(), "TotalVario/Flightbook/flights-2024.ftx");
    book.getParentFile().mkdirs();
    try (FileWriter w = new FileWriter(book)) {
      w.write("TotalVario/FlightBook-1.0\n" + SEP
          + "   Takeoff: 2024-05-01 10:00:00 Alpha Hill\n  Duration: 01:30:00\n     Notes: windy\n" + SEP
          + "   Takeoff: 2024-05-02 11:00:00 Beta Ridge\n  Duration: 00:45:30\n      File: flight2.fdr\n" + SEP
          + "   Takeoff: 2024-05-03 12:00:00 Alpha Hill\n  Duration: broken\n");
    }
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  FlightBookActivity open() throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlightBookActivity.class);
    intent.putExtra("bookFile", book.getAbsolutePath());
    FlightBookActivity a = Robolectric.buildActivity(FlightBookActivity.class, intent).setup().get();
    waitFor(a);
    return a;
  }

  /** Runs the main looper until the loader or save thread has handed its result back. */
  static void waitFor(FlightBookActivity a) throws Exception {
    // Up to 200 rounds of 20 ms, about four seconds, before the assert fails.
    for (int i = 0; i < 200 && a.busyDialog.isShowing(); i++) { Thread.sleep(20); idle(); }
    assertFalse(a.busyDialog.isShowing());
  }

  static List<String> shown(FlightBookActivity a) {
    List<String> out = new ArrayList<>();
    for (int i = 0; i < a.adapter.getCount(); i++) {
      Flight f = a.adapter.getItem(i);
      // Reserved entries are skipped; the first value is the entry's Takeoff field.
      if (!f.reserved) out.add(f.values.get(0));
    }
    return out;
  }

  static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

  static void press(int button) { dialog().getButton(button).performClick(); idle(); }

  static void tap(FlightBookActivity a, int position) {
    a.listView.getOnItemClickListener().onItemClick(a.listView, null, position, position);
  }

  @Test
  public void showsFlightsTotalsAndKeepsNotesAndDeletes() throws Exception {
    FlightBookActivity a = open();
    assertEquals(3, shown(a).size());
    // 01:30:00 plus 00:45:30 gives 2:15:30; the broken duration is left out of the sum and
    // reported, yet still counted among the three flights.
    assertEquals("3  flights      Total  2 : 15 : 30\nIgnored one flight with invalid duration",
        a.filterText.getText().toString());

    a.reverseOrderCheckBox.performClick();
    // Reversed, the first row is index 3, the last entry in the file.
    assertEquals(3, a.adapter.getItem(0).index);

    // In reversed order the third row is the first entry, the one with notes; the first menu row
    // asks for new notes.
    tap(a, 2);
    shadowOf(dialog()).clickOnItem(0);
    idle();
    ((EditText) dialog().findViewById(R.id.inputText)).setText("calm air");
    press(DialogInterface.BUTTON_POSITIVE);
    waitFor(a);

    // Row 0 is now the entry with the broken duration; confirming deletes it and saves the book.
    a.listView.getOnItemLongClickListener().onItemLongClick(a.listView, null, 0, 0);
    press(DialogInterface.BUTTON_POSITIVE);
    waitFor(a);

    // Read back from the file: two flights, the same total, and no ignored-flight line now that
    // the broken entry is gone.
    FlightBookActivity b = open();
    assertEquals(2, shown(b).size());
    Flight first = b.adapter.getItem(0);
    assertEquals("calm air", first.values.get(first.keys.indexOf("Notes")));
    assertEquals("2  flights      Total  2 : 15 : 30", b.filterText.getText().toString());
  }

  @Test
  public void findNarrowsAndEmptySearchShowsAll() throws Exception {
    FlightBookActivity a = open();
    a.filterButton.performClick();
    ((EditText) dialog().findViewById(R.id.inputText)).setText("BETA");
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(1, shown(a).size());
    // The search matches regardless of case and is shown in lower case.
    assertEquals("Filter: beta", a.filterText.getText().toString());

    a.filterButton.performClick();
    // The neutral button clears the search and shows every entry again.
    press(DialogInterface.BUTTON_NEUTRAL);
    assertEquals(3, shown(a).size());
  }

  @Test
  public void flightEntryOpensItsTrackFileMenu() throws Exception {
    // The entry names only flight2.fdr; the file is placed in a subfolder of FDR beside the
    // Flightbook folder.
    File fdr = new File(book.getParentFile().getParentFile(), "FDR/2024/flight2.fdr");
    fdr.getParentFile().mkdirs();
    fdr.createNewFile();
    FlightBookActivity a = open();
    tap(a, 1);
    shadowOf(dialog()).clickOnItem(1);
    idle();
    // A progress dialog shows while the track file is looked up; the file's own menu, titled with
    // its name, follows.
    for (int i = 0; i < 200 && a.progressDialog.isShowing(); i++) { Thread.sleep(20); idle(); }
    assertEquals("flight2.fdr", String.valueOf(shadowOf(dialog()).getTitle()));
  }

  @Test
  public void sharesAFlightAsText() throws Exception {
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("text/plain");
    ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);

    FlightBookActivity a = open();
    tap(a, 1);
    shadowOf(dialog()).clickOnItem(2);
    idle();
    Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    String text = send.getStringExtra(Intent.EXTRA_TEXT);
    // The shared text has each key followed by a colon and two spaces, without the padding used in
    // the file.
    assertTrue(text, text.startsWith("Takeoff:  2024-05-02 11:00:00 Beta Ridge\nDuration:  00:45:30\nFile:  flight2.fdr"));
  }
}
