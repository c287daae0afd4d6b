/*
 * Opens the Bluetooth monitor on a connected link and starts a trace. It checks that a line the
 * device sends appears in the content view and in the text of a share intent. One plain-text send
 * handler is registered so the share has a target.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.bluetooth2.VarioLinkFixture;

/** The Bluetooth monitor traces the lines the link receives and shares them. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDebugActivityTest {

    @Test
    public void showsTheLinesReceivedAndSharesThem() throws Exception {
        VarioLinkFixture f = new VarioLinkFixture();
        f.prefs.setBlueDeviceName("Bluefly\n" + VarioLinkFixture.MAC);
        f.startService();
        f.serveBindings();
        f.awaitConnected();

        BluetoothDebugActivity a = Robolectric.buildActivity(BluetoothDebugActivity.class).setup().get();
        VarioLinkFixture.idle();
        // The trace starts before the device sends, so the line is captured.
        a.startTraceButton.performClick();
        String line = VarioLinkFixture.sentence("$BFV,101325,0,,85");
        f.deviceSends(line);
        // await polls until the content view holds the line, since the line arrives through the
        // link asynchronously.
        assertTrue(VarioLinkFixture.await(() -> a.contentView.getText().toString().contains(line)));

        IntentFilter sendText = new IntentFilter(Intent.ACTION_SEND);
        sendText.addCategory(Intent.CATEGORY_DEFAULT);
        sendText.addDataType("text/plain");
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        // Registers one activity that takes plain-text ACTION_SEND intents.
        shadowOf(f.app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(f.app.getPackageManager()).addIntentFilterForActivity(mail, sendText);
        a.shareTraceButton.performClick();
        // Picks the third entry of the share dialog.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        VarioLinkFixture.idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The started intent is a chooser, and the send intent carrying the trace text sits inside
        // it as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(line));
        f.stopService();
    }
}
