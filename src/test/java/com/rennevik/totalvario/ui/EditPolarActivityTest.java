/*
 * Opens EditPolarActivity with a path to a new .tpv and the default flag, then fills the name,
 * mass, speed and sink fields. It checks the info text and the confirm button for an impossible
 * pair of points and then a valid pair. The saved file takes the typed name and holds the values
 * in SI units, read back through BallisticProfile. A second test opens the editor without a path
 * and runs it through to destroy.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.ballistics.BallisticProfile;
import app.math.UnitTables;
import app.settings2.SettingsStore;
import com.rennevik.totalvario.StartApp;
import de.deacbwing.totalvario.beta.R;

/** The polar editor, opened on a new .tpv as the file manager opens it. */
@RunWith(RobolectricTestRunner.class)
public class EditPolarActivityTest {

  /**
   * A fresh folder for the polar files, created for each test and deleted after it.
   */
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  @Before
  public void device() {
    StartApp.newDevice();
  }

  static void type(EditPolarActivity a, int id, String text) {
    ((EditText) a.findViewById(id)).setText(text);
  }

  @Test
  public void twoPointsAndAMassGiveAPolarFileAndImpossiblePointsAreRefused() throws Exception {
    File polars = dir.newFolder("Polars");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPolarActivity.class)
        .putExtra("FilePath", new File(polars, "default.tpv").getAbsolutePath()).putExtra("UseDefault", true);
    EditPolarActivity a = Robolectric.buildActivity(EditPolarActivity.class, intent).setup().get();
    SettingsStore s = a.getSettingsManager();
    // Factors from the user's units to m/s, so the expected file values hold whatever units are
    // set.
    double speed = UnitTables.speedToMetersPerSecond[s.getSpeedUnit()];
    double sink = UnitTables.speedToMetersPerSecond[s.getLiftUnit()];

    type(a, R.id.nameText, "mine");
    type(a, R.id.massText, "100");
    type(a, R.id.pSpeed0, "30");
    type(a, R.id.pSink0, "1.5");
    type(a, R.id.pSpeed1, "50");
    type(a, R.id.pSink1, "1.0");
    // The third point is left empty, so only two points and the mass define the polar.
    type(a, R.id.pSpeed2, "");
    type(a, R.id.pSink2, "");
    // Sink falling as speed rises from 30 to 50 is refused, and confirm stays disabled.
    assertEquals("Not a valid polar definition", ((TextView) a.findViewById(R.id.infoText)).getText().toString());
    assertFalse(a.findViewById(R.id.ConfirmButton).isEnabled());

    // Swapping the sinks makes the points valid; the info text updates as the fields change, with
    // no button press.
    type(a, R.id.pSink0, "1.0");
    type(a, R.id.pSink1, "1.5");
    String info = ((TextView) a.findViewById(R.id.infoText)).getText().toString();
    assertTrue(info, info.startsWith("Best L/D"));
    // km/h and m/s: L/D at best glide is its speed over its sink, not over the minimum sink
    assertTrue(info, info.contains("L/D 9.9\n"));
    a.findViewById(R.id.ConfirmButton).performClick();
    assertTrue(a.isFinishing());

    // The file is named from the name field, not from default.tpv.
    BallisticProfile p = BallisticProfile.parse(BallisticProfile.readDataLine(new File(polars, "mine.tpv")));
    assertEquals(30 * speed, p.v0, 1e-4);
    // Sinks are stored as negative values in m/s.
    assertEquals(-1.0 * sink, p.s0, 1e-4);
    assertEquals(50 * speed, p.v1, 1e-4);
    assertEquals(-1.5 * sink, p.s1, 1e-4);
    assertEquals(100 * UnitTables.massToKg[s.getWeightUnit()], p.mass, 1e-4);
  }

  @Test
  public void withoutAFileTheEditorClosesAndIsDestroyedQuietly() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPolarActivity.class);
    // With no FilePath the activity finishes on its own, and pause, stop and destroy still run on
    // it without throwing.
    EditPolarActivity a = Robolectric.buildActivity(EditPolarActivity.class, intent).setup().pause().stop().destroy().get();
    assertTrue(a.isFinishing());
    assertTrue(a.isDestroyed());
  }
}
