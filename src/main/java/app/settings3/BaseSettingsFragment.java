/*
 * Shared base for the settings preference screens: it fetches the app-state, flight-settings,
 * settings-store and device-capability objects in onCreate, drops them in onDestroy, and tracks
 * whether the screen is resumed. Subclasses and the dialog click listeners call its helpers for
 * several jobs: launching other apps after checking that something can handle the intent, showing
 * error dialogs, and restyling dialogs, buttons, text fields and preference icons. The callbacks
 * from the implemented listener interfaces do nothing here, so subclasses can override only the
 * ones they need. Dialog helpers run in a fixed order: create, applyDialogStyle, show, then
 * setButtonTextSize.
 */
package app.settings3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennevik.totalvario.MainService;

import de.deacbwing.totalvario.beta.R;

import java.util.List;

import c.b.a.callback.MessageListener;
import c.b.a.callback.ProgressListener;
import app.settings2.AppState;
import app.settings2.DeviceCapabilities;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;
import app.util.AppHelpers;

public abstract class BaseSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        MessageListener, ProgressListener
{

    /**
     * The dialog listener classes read these public fields directly. onCreate fills only the ones
     * still null, and onDestroy sets the first four back to null.
     */
    public FlightSettings serviceManager = null;
    public SettingsStore preferenceStore = null;
    public DeviceCapabilities capabilities = null;
    public AppState appState = null;
    /**
     * True only between onResume and onPause; isUsable combines it with the fragment's own
     * lifecycle state.
     */
    public boolean resumed = false;
    /**
     * Read by the shutdown listener, which null-checks it; the default onServiceConnected does not
     * store the service it receives.
     */
    public MainService service = null;

    /**
     * Starts an activity that can handle the intent.
     * If no matching app is found an error message is displayed.
     * @param intent Intent to launch; null shows the error message.
     */
    public void launchActivity(Intent intent) {
        // A null intent is rejected before it reaches the package manager; canResolveIntent then
        // asks for default-only activity matches.
        if ((intent == null) || !canResolveIntent(intent)) {
            showErrorDialog(R.drawable.ic_warning_red_96, "No Application", "\nNo matching app found for this action\n");
            return;
        }
        // A second check through resolveActivity: if it yields no component, the same error is
        // shown and nothing starts.
        ComponentName cName = intent.resolveActivity(getActivity().getPackageManager());
        if (cName == null) {
            showErrorDialog(R.drawable.ic_warning_red_96, "No Application", "\nNo matching app found for this action\n");
        }
        else {
            startActivity(intent);
        }
    }

    /**
     * Starts a chooser for the intent.
     * If no matching app is found an error message is displayed.
     * @param intent Intent to launch; null shows the error message.
     * @param chooserTitle Title of the chooser.
     */
    public void launchChooser(Intent intent, String chooserTitle) {
        if ((intent == null) || !canResolveIntent(intent)) {
            showErrorDialog(R.drawable.ic_warning_red_96, "No Application", "\nNo matching app found for this action\n");
            return;
        }
        // Unlike launchActivity, only the query check runs here; the chooser wrapper is started
        // directly.
        intent = Intent.createChooser(intent, chooserTitle);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each dependency is fetched only when still null, so a value set before onCreate is kept.
        // The store is opened with the concrete subclass's simple name, so each subclass passes
        // its own name.
        if (appState == null) {
            appState = AppState.getInstance(getActivity());
        }
        if (serviceManager == null) {
            serviceManager = FlightSettings.getInstance(getActivity(), appState);
        }
        if (preferenceStore == null) {
            preferenceStore = SettingsStore.open(getActivity(), getClass().getSimpleName());
        }
        if (capabilities == null) {
            capabilities = DeviceCapabilities.getInstance(getActivity());
        }
    }

    /**
     * Sets the dialog's volume control stream and consumes volume key events.
     * @param dialog Dialog to be configured.
     */
    public void applyDialogStyle(AlertDialog dialog) {
        // Volume keys in the dialog act on the stream chosen in the settings store. The key
        // listener returns true for volume up and down, marking them handled, and false for every
        // other key, so normal dialog handling goes on.
        dialog.setVolumeControlStream(preferenceStore.getStream());
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, int keyCode, final KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
            }
        });
    }

    public void resetVario() {
        // Puts replay back to its defaults: speed 1, not paused, takeoff position unknown and the
        // replay file cleared.
        appState.setReplaySpeed(1);
        appState.setReplayPaused(false);
        appState.setTakeoffPositionKnown(false);
        appState.setReplayFile("");
    }

    public boolean canDrawOverlays() {
        // Below Android 6.0 (API 23) overlays need no runtime grant, so the check short-circuits
        // to true; from 6.0 on, the system setting decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.canDrawOverlays(getActivity());
    }

    public boolean canResolveIntent(Intent intent) {
        PackageManager pm = getActivity().getPackageManager();
        int intentFlags = 0x00010000;           // PackageManager.MATCH_DEFAULT_ONLY
        List<ResolveInfo> results = pm.queryIntentActivities(intent, intentFlags);
        // True when at least one activity matches; an empty list means no app can take the intent.
        return results.size() > 0;
    }

    public boolean isUsable() {
        // All three must hold: the own flag plus the framework's resumed and added states. Callers
        // can then skip UI work in callbacks that arrive after a pause or detach.
        return resumed && isResumed() && isAdded();
    }

    /**
     * Called with the result of a permission request. Default implementation does nothing.
     * @param requestCode Request result code.
     * @param permissions Permission names.
     * @param grantResults Grant results.
     */
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onServiceConnected(MainService mainService) {
        // default implementation does nothing
    }

    public void removePreferenceSafely(Preference toRemove) {
        PreferenceScreen screen = getPreferenceScreen();
        // A null preference is ignored, but the screen is fetched first, so a preference screen
        // must already be set.
        if (toRemove != null) {
            screen.removePreference(toRemove);
        }
    }

    /**
     * Sends the local shutdown broadcast.
     */
    public void sendShutdownBroadcast() {
        // Sent through the local broadcast manager, so only receivers registered inside this app
        // process get the shutdown action.
        Intent intent = new Intent("com.rennevik.totalvario/.ShutDown");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Listeners are removed before the references are dropped. After this, preferenceStore and
        // appState stay null until onCreate runs again.
        preferenceStore.removeListener(this);
        appState.removeListener(this);
        appState = null;
        preferenceStore = null;
        serviceManager = null;
        capabilities = null;
        super.onDestroy();
    }

    @Override
    public void onItemRemoved(String item) {
        // do nothing by default
    }

    @Override
    public void onMessage(String msg) {
        // do nothing by default
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so isUsable is already false while the framework pauses.
        resumed = false;
        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Accepts every change; subclasses override this to validate or react.
        return true;
    }

    @Override
    public void onStateChanged(int event) {
        // do nothing by default
    }

    @Override
    public void onResume() {
        // Set only after super.onResume has completed.
        super.onResume();
        resumed = true;
    }

    @Override
    public void onItemAdded(String item) {
        // do nothing by default
    }

    public void setButtonTextSize(AlertDialog dialog) {
        Button neutralButton, positiveButton, negativeButton;
        // Each button is dereferenced, so this runs after show(), as showErrorDialog does. All
        // three get the same pixel size from the text_button dimension.
        negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_button));
        neutralButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_button));
        positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_button));
    }

    public void setEditTextColor(EditTextPreference editText) {
        // Colors the inner edit field, not the preference row, with the red color resource.
        editText.getEditText().setTextColor(getResources().getColor(R.color.red));
    }

    public void setEditTextStyle(EditTextPreference editText) {
        // getDimension already converts the resource to pixels, so the size is passed as pixels.
        // TYPE_CLASS_TEXT alone gives plain single-line text input.
        editText.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_bigger));
        editText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
    }

    public static void setPreferenceIcon(Preference preference, int drawableResourceId) {
        // A null preference or an icon that fails to load leaves nothing to do. clearColorFilter
        // removes any tint left by setPreferenceIconTint on the same drawable.
        if (preference == null) return;

        preference.setIcon(drawableResourceId);
        Drawable drawable = preference.getIcon();
        if (drawable == null) return;

        drawable.clearColorFilter();
    }

    public static void setPreferenceIconTint(Preference preference, int drawableResourceId, int color) {
        if (preference == null) return;

        preference.setIcon(drawableResourceId);
        Drawable drawable = preference.getIcon();
        if (drawable == null) return;

        // SRC_ATOP paints the color only where the icon has pixels, so the shape keeps its alpha
        // but takes one solid color.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public void adjustSoftInput(Dialog dialog) {
        try {
            // The soft keyboard is forced visible only on devices that report no hardware
            // keyboard. Any exception here is swallowed, and the dialog keeps its default input
            // mode.
            if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        } catch (Exception exception) {
            // ignore
        }
    }

    public AlertDialog showErrorDialog(int icon, String title, String message) {
        // Theme 0 makes the builder use the activity's default dialog theme. The OK handler can
        // stay empty because an AlertDialog button already dismisses the dialog after its click.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
        AppHelpers.setDialogOptions(builder, title, icon, message, false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
        // Styling happens before show and button sizing after it, once the buttons exist. The
        // dialog is returned so callers can keep or dismiss it.
        AlertDialog msgbox = builder.create();
        applyDialogStyle(msgbox);
        msgbox.show();
        setButtonTextSize(msgbox);
        return msgbox;
    }

    /**
     * Enables and adds the preference to the screen, or disables and removes it.
     * @param preference Preference to be added or removed.
     * @param enabled If true adds the preference to the screen, if false it is removed.
     */
    public void setPreferenceEnabled(Preference preference, boolean enabled) {
        if (preference != null) {
            // A disabled preference is also made unselectable and taken off the screen; enabling
            // adds it back to the root screen. A null preference is ignored.
            preference.setEnabled(enabled);
            preference.setSelectable(enabled);
            if (enabled) {
                getPreferenceScreen().addPreference(preference);
            }
            else {
                getPreferenceScreen().removePreference(preference);
            }
        }
    }
}
