/*
 * Edits a parameter of a connected device through BlueflyConfigActivity, with VarioLinkFixture
 * feeding device lines and recording the lines the app sends. enter opens the first parameter row,
 * types a value and confirms it; confirm accepts whichever dialog is newest. The test covers a
 * value in range, one out of range, revert and reset.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.bluetooth2.VarioLinkFixture;
import de.deacbwing.totalvario.beta.R;

/** The Bluefly parameter editor on a connected device. */
@RunWith(RobolectricTestRunner.class)
public class BlueflyConfigActivityTest {

    VarioLinkFixture f = new VarioLinkFixture();

    void enter(BlueflyConfigActivity a, String value) {
        // This helper always edits row 0, which is the only parameter the device reports in this
        // test.
        shadowOf(a.parameterList).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputText)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VarioLinkFixture.idle();
    }

    void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VarioLinkFixture.idle();
    }

    @Test
    public void changesAParameterWithinItsRangeRevertsAndResets() throws Exception {
        f.prefs.setBlueDeviceName("Bluefly\n" + VarioLinkFixture.MAC);
        f.startService();
        f.serveBindings();
        f.awaitConnected();
        // firmware version 12; the app asks for the parameter list
        f.deviceSends("BFV 12");
        // The firmware line alone is enough to make the app ask for the list, before the editor is
        // even opened.
        assertTrue(f.appSent("$BST*"));

        BlueflyConfigActivity a = Robolectric.buildActivity(BlueflyConfigActivity.class).setup().get();
        assertTrue(f.appSent("$BST*"));
        f.deviceSends("BST BTH");
        f.deviceSends("SET 0 200");
        // After the name list and the value line, the activity shows one row; its 200 is what
        // revert sends later.
        assertTrue(VarioLinkFixture.await(() -> a.parameterList.getCount() == 1));

        // Bluetooth timeout (BTH) takes 180..10000 s
        enter(a, "300");
        assertTrue(f.appSent("$BTH 300*"));
        // 50 lies below the range, so a Bad Input dialog opens instead of a send, as the final
        // check on sentLines confirms.
        enter(a, "50");
        assertEquals("Bad Input", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // revert sends the values read at connect
        a.undoButton.performClick();
        confirm();
        assertTrue(f.appSent("$BTH 200*"));

        // reset switches the output protocol off and resets the device
        a.resetButton.performClick();
        confirm();
        assertTrue(f.appSent("$BOM 0*"));
        assertTrue(f.appSent("$RSX*"));
        // sentLines is searched for the refused value across the whole test.
        assertFalse(f.sentLines.contains("$BTH 50*"));
        f.stopService();
    }
}
