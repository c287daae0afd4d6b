/*
 * Supplies the shared plumbing for the app's activities: onCreate fills the app-state,
 * flight-settings, settings-store and device-capability fields, runs the setupViews hook, applies
 * keep-screen-on, lock-screen and fullscreen window flags, and registers a local receiver that
 * minimizes or shuts down on two action strings. Lazy getters refill those fields on demand, and
 * onDestroy clears them. Service binding goes through bindMainService and unbindMainService, and
 * the connection passes the bound service, or null, to the onServiceBound hook. The dialog,
 * permission and file-sharing helpers all send an unresolvable intent to the same warning dialog.
 */
package app.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import c.b.a.callback.MessageListener;
import c.b.a.callback.ProgressListener;
import app.math.ToastQueue;
import app.settings2.AppState;
import app.settings2.DeviceCapabilities;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;

import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.ui.ExitActivity;

import de.deacbwing.totalvario.beta.R;

import java.io.File;

// Common base class for activities.
// Provides settings management, service binding, and shutdown/minimize handling.
public abstract class BaseActivity extends Activity implements MessageListener, ProgressListener {

    /**
     * Shared app state, filled in onCreate or by getAppState and set back to null in onDestroy.
     */
    public AppState appState = null;
    /**
     * Per-class settings store, opened under getClassKey so each activity subclass keeps its own
     * preferences; it supplies the volume stream, the volume lock and the screen orientation.
     */
    public SettingsStore settingsManager = null;
    /**
     * Holds the DeviceCapabilities instance returned by getDeviceCapabilities.
     */
    public DeviceCapabilities themeHelper = null;
    /**
     * Holds the FlightSettings instance returned by getServiceHelper.
     */
    public FlightSettings serviceHelper = null;
    /**
     * True only from the end of onResume until the start of onPause, so subclasses can tell
     * whether the activity is in the foreground.
     */
    public boolean resumed = false;
    /**
     * Set by serviceConnection once the connection is up and cleared on disconnect; it stays null
     * until the asynchronous bind completes.
     */
    public MainService service = null;
    /**
     * Records that bindService was requested, so repeated bind or unbind calls do nothing; it
     * becomes true on request, before the connection actually arrives.
     */
    public boolean bound = false;

    // Broadcast receiver for shutdown and minimize messages
    public final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored.
            String action = intent.getAction();
            if (action == null) return;
            if (action.equals("com.rennevik.totalvario/.Minimize")){
                // Minimize keeps the activity alive and only moves the whole task to the
                // background.
                moveTaskToBack(true);
            } else if (action.equals("com.rennevik.totalvario/.ShutDown")){
                // Shutdown finishes this activity first, then hands off to ExitActivity.
                finish();
                // Start ExitActivity in a fresh task to close the app
                Intent exitIntent = new Intent(BaseActivity.this, ExitActivity.class);
                // NEW_TASK with CLEAR_TASK wipes the existing task so every activity in it goes
                // away; EXCLUDE_FROM_RECENTS and NO_ANIMATION keep this exit step out of the
                // recents list and off the screen.
                exitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(exitIntent);
            }
        }
    };

    // Service connection for binding to MainService
    public final ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cast to MainService.LocalBinder ties this connection to that in-process binder;
            // the hook then receives the live service.
            service = ((MainService.LocalBinder)binder).getService();
            onServiceBound(service);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The platform calls this when the service connection drops unexpectedly; the hook
            // gets null so subclasses stop using the service.
            service = null;
            onServiceBound(null);
        }
    };

    // MessageListener implementation
    @Override
    public void onMessage(String message) {
        // Keys other than these two are ignored: pref_stream sends the hardware volume keys to the
        // configured stream, and pref_screenOrient reapplies the orientation.
        if (message.equals("pref_stream")) {
            setVolumeControlStream(getSettingsManager().getStream());
        } else if (message.equals("pref_screenOrient")) {
            applyOrientation();
        }
    }

    /**
     * Left empty so subclasses override only the callbacks they need.
     */
    @Override
    public void onItemRemoved(String item) {}

    /**
     * Hook for subclasses, called from onCreate before the window flags are applied.
     */
    public void setupViews(){}

    /**
     * Get the preferences key for this class
     */
    public String getClassKey(){
        // Uses the concrete subclass's simple name, e.g. a subclass named MapActivity gets the key
        // "MapActivity", so each activity type has a separate store.
        return this.getClass().getSimpleName();
    }
    
    /**
     * Binds through the application context, so the binding is not tied to this activity instance;
     * BIND_AUTO_CREATE starts the service if needed. A second call does nothing, and
     * onServiceBound fires later through serviceConnection.
     */
    public void bindMainService(Intent serviceIntent){
        if (!bound) getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * Hook for subclasses; it receives the service on connect and null on disconnect.
     */
    public void onServiceBound(MainService service){}

    /**
     * Unbinds only if a bind was requested, then clears the flag, so a second call does nothing.
     */
    public void unbindMainService(){
        if (bound) getApplicationContext().unbindService(serviceConnection);
        bound = false;
    }

    /**
     * Lazy getter: fetches the singleton on first use, which also covers calls made after
     * onDestroy has cleared the field.
     */
    public DeviceCapabilities getDeviceCapabilities() {
        if (themeHelper == null)
            themeHelper = DeviceCapabilities.getInstance(this);

        return themeHelper;
    }

    public AppState getAppState() {
        if (appState == null) appState = AppState.getInstance(this);
        return appState;
    }

    public FlightSettings getServiceHelper() {
        // This passes the appState field as it stands, so call it after onCreate or
        // getAppState has filled it.
        if (serviceHelper == null) serviceHelper = FlightSettings.getInstance(this,appState);
        return serviceHelper;
    }

    /**
     * Opens the store under this class's key on first use; dispatchKeyEvent, onResume and
     * configureDialog all read it through here.
     */
    public SettingsStore getSettingsManager() {
        if (settingsManager == null) settingsManager = SettingsStore.open(this,getClassKey());
        return settingsManager;
    }

    /**
     * Setup on activity creation
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each field is filled only while still null, so a subclass may set its own instance
        // before calling super.onCreate.
        if (appState==null) appState  = AppState.getInstance(this);
        // This must come after appState is set, since FlightSettings receives it.
        if (serviceHelper == null) serviceHelper = FlightSettings.getInstance(this,appState);
        if (settingsManager==null) settingsManager = SettingsStore.open(this,getClassKey());
        if (themeHelper == null) themeHelper = DeviceCapabilities.getInstance(this);
        // Hook for subclasses
        setupViews();
        // Runs after setupViews, so any layout a subclass sets there is followed by these flags.
        applyWindowFlags();
        // Set up shutdown and minimize Intents
        IntentFilter f = new IntentFilter();
        // These two actions match the strings checked in shutdownReceiver; a sender must use the
        // same strings and send through the local broadcast manager, not as a system broadcast.
        f.addAction("com.rennevik.totalvario/.ShutDown");
        f.addAction("com.rennevik.totalvario/.Minimize");
        // Register the receiver with the local broadcast manager
        LocalBroadcastManager.getInstance(this).registerReceiver(shutdownReceiver, f);
    }

    /**
     * Consume volume up/down if volume is locked
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the volume lock is on, both volume keys are consumed by returning true before
        // super, so neither views nor the system volume see them; all other keys pass through.
        if (getSettingsManager().isLockVolume()) {
            int action = event.getKeyCode();
            // Disable volume key events
            if (action == KeyEvent.KEYCODE_VOLUME_UP || action == KeyEvent.KEYCODE_VOLUME_DOWN) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // Release settings listeners and the broadcast receiver
    @Override
    public void onDestroy(){
        // Removes this activity from both listener lists before the fields are cleared; any
        // exception from unregistering the receiver is ignored so teardown continues.
        settingsManager.removeListener(this);
        appState.removeListener(this);
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(shutdownReceiver);
        } catch (Exception e){}
        // Clearing the fields drops the references to the shared instances; the lazy getters fetch
        // them again if called afterwards.
        appState = null;
        settingsManager = null;
        serviceHelper = null;
        themeHelper = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cleared before super, so the flag is already false while the pause runs.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Stream and orientation are reapplied on every resume, so changes made while this
        // activity was in the background take effect.
        setVolumeControlStream(getSettingsManager().getStream());
        applyOrientation();
        super.onResume();
        resumed = true;
    }

    /**
     * Parses the stored orientation string into the int given to setRequestedOrientation, e.g. "1"
     * becomes 1, and reads it under the store's lock. A null or non-numeric string throws, the
     * exception is swallowed, and the orientation stays unchanged; a request is made only when the
     * value differs from the current one.
     */
    public void applyOrientation(){
        try {
            int o;
            SettingsStore mgr = getSettingsManager();
            synchronized (mgr) {
                o = Integer.parseInt(mgr.screenOrient);
            }
            if (o != getRequestedOrientation())
                setRequestedOrientation(o);
        } catch (Exception e){}
    }

    /**
     * Adds the flags to the window's current attributes instead of replacing them, so flags set
     * earlier stay in place. The screen stays on, the activity shows over the keyguard and
     * dismisses it, and the status bar is hidden; from API 21 the window also draws its own system
     * bar backgrounds.
     */
    public void applyWindowFlags(){
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        layout.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        layout.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        layout.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (android.os.Build.VERSION.SDK_INT >= 21)
            layout.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        getWindow().setAttributes(layout);
    }

    /**
     * True only if every listed permission is granted: fine location and external storage from API
     * 23, plus WRITE_SETTINGS below that; the first denial short-circuits the rest.
     */
    public boolean hasRequiredPermissions(){
        boolean retval;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            retval = ContextCompat.checkSelfPermission(this,  Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            retval = retval && ContextCompat.checkSelfPermission(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }else{
            retval = ContextCompat.checkSelfPermission(this,  Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            retval = retval && ContextCompat.checkSelfPermission(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            retval = retval && ContextCompat.checkSelfPermission(this,  Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        }
        return retval;
    }

    /**
     * Check if an intent can be resolved by available activities
     */
    public boolean canResolveIntent(Intent intent) {
        // MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, the ones
        // an implicit startActivity can reach; an empty list gives false.
        return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Show a warning/info dialog with OK button.
     */
    public AlertDialog showWarningDialog(int icon, String title, String message) {
        // Theme id 0 makes the builder use the context's default alert dialog theme.
        AlertDialog.Builder dbuilder = new AlertDialog.Builder(this,0);
        // The single OK is a negative button with an empty listener; the dialog dismisses itself
        // on the click.
        dbuilder.setTitle(title).setMessage(message).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Icon ids of zero or below skip the icon, so 0 means none.
        if (icon > 0) dbuilder.setIcon(icon);
        AlertDialog dialog = dbuilder.create();
        configureDialog(dialog);
        dialog.show();
        // Runs after show() because AlertDialog creates its buttons only when shown; getButton
        // would return null before that.
        scaleDialogButtons(dialog);
        return dialog;
    }

    @Override
    public void setTitle(java.lang.CharSequence title) {
        // Every title gets a leading space, e.g. "Map" is shown as " Map".
        super.setTitle(" " + title);
    }

    /**
     * Launch an activity for a given intent if possible.
     */
    public void launchActivity(Intent intent) {
        // The intent must pass both the activity query and resolveActivity; a null intent or a
        // failure of either ends in the same warning dialog, and an ActivityNotFoundException at
        // start becomes a toast.
        if (intent != null && canResolveIntent(intent)) {
            if (intent.resolveActivity(getPackageManager()) != null) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ToastQueue.showAlert(this, false, Toast.LENGTH_SHORT, "Failed to launch activity");
                }
            } else {
                showWarningDialog(R.drawable.ic_warning_red_96, "No Application",
                        "\nNo matching app found for this action\n");
            }
        } else {
            showWarningDialog(R.drawable.ic_warning_red_96, "No Application",
                    "\nNo matching app found for this action\n");
        }
    }

    /**
     * Launch an application chooser for a given intent.
     */
    public void startChooser(Intent intent, String title) {
        // The chooser starts only when at least one default activity matches the original intent,
        // so the user is never shown an empty chooser.
        if (intent != null && canResolveIntent(intent)) {
            Intent chooser = Intent.createChooser(intent, title);
            try {
                startActivity(chooser);
            } catch (ActivityNotFoundException e) {
                ToastQueue.showAlert(this, false, Toast.LENGTH_SHORT, "Failed to launch application chooser");
            }
        } else {
            showWarningDialog(R.drawable.ic_warning_red_96, "No Application",
                    "\nNo matching app found for this action\n");
        }
    }

    /**
     * Configure standard alert dialog key handling.
     * Blocks the volume keys and does not allow cancel.
     */
    public void configureDialog(AlertDialog dialog) {
        // Points the dialog's volume keys at the configured stream, then makes the dialog modal:
        // neither back nor a touch outside can dismiss it.
        dialog.setVolumeControlStream(getSettingsManager().getStream());
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Returns false for every other key, leaving those to the dialog's normal
                // handling.
                return (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
            }
        });
    }

    /**
     * Scale dialog buttons text.
     */
    public void scaleDialogButtons(AlertDialog dialog) {
        Button bpos = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button bneu = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        Button bneg = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // getDimension has already converted text_button to pixels, so COMPLEX_UNIT_PX applies
        // that size without scaling it again.
        float fontSize = getResources().getDimension(R.dimen.text_button);
        bpos.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        bneu.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        bneg.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    /**
     * Always show the soft keyboard for the dialog if no hardware keyboard is available.
     */
    public void adjustDialogInput(AlertDialog dialog) {
        try {
            Configuration c = getResources().getConfiguration();
            // Only a device that reports no hardware keys gets the forced soft keyboard; a dialog
            // without a window is skipped, and any exception is ignored.
            if (c.keyboard == Configuration.KEYBOARD_NOKEYS && dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        } catch (Exception e) {}
    }

    /**
     * API 23 and up asks for fine location and external storage, while lower levels also list
     * WRITE_SETTINGS, matching hasRequiredPermissions; the code comes back in the permission
     * result callback.
     */
    public void requestPermissions(int code){
    if (Build.VERSION.SDK_INT >= 30)
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
    else
        if (Build.VERSION.SDK_INT >= 29)
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
        else if (Build.VERSION.SDK_INT >= 28)
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
        else if (Build.VERSION.SDK_INT >= 23)
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
        else
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.WRITE_SETTINGS}, code);
    }

    /**
     * Empty listener callbacks for subclasses to override.
     */
    @Override
    public void onItemAdded(String item) {
        
    }

    @Override
    public void onStateChanged(final int event) {
    
    }

    public void shareFile(File file){

        Intent shareIntent;
        String type = "*/*";

        if (file.getName().endsWith(".fdr")) {
            type = "application/zip";
        } else if (file.getName().endsWith(".gpx")) {
            type = "text/xml";
        } else if (file.getName().endsWith(".igc")) {
            type = "application/octet-stream";
        } else if (file.getName().endsWith(".ftx")) {
            type = "text/plain";
        } else if (file.getName().endsWith(".cup") || file.getName().endsWith(".tpv")) {
            type = "application/octet-stream";
        }

        // Intent to share the file
        shareIntent = app.geometry.AngleMath.createFileShareIntent(this,file, type);
        
        // A null intent is treated as the system refusing access to the file.
        if (shareIntent==null){
            showWarningDialog(R.drawable.ic_warning_red_96, "Warning","\nThe system has denied access to this file.\n");
            return;
        }

        if (canResolveIntent(shareIntent)) {

            // The mail app that Send Email offers, excluded from the chooser below
            Intent selfIntent = app.geometry.AngleMath.createFileEmailIntent(this,file);
            // Null when the email intent is absent or has no handler, in which case nothing is
            // excluded.
            ComponentName myComponent = (selfIntent != null) ? selfIntent.resolveActivity(getPackageManager()) : null;

            if (canResolveIntent(shareIntent)) {

                // Wrapping the intent in a chooser shows the picker every time instead of opening
                // a remembered default app.
                Intent finalIntent = Intent.createChooser(shareIntent, "Select Application");

                if (myComponent != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    // Excluding components is supported from API 24
                    finalIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new android.content.ComponentName[]{myComponent});
                }
                try {
                    startActivity(finalIntent);
                } catch (ActivityNotFoundException e) {
                    ToastQueue.showAlert(this, false, Toast.LENGTH_SHORT, "Failed to launch application chooser");
                }
            } else {
                showWarningDialog(R.drawable.ic_warning_red_96, "No Application",
                        "\nNo matching app found for this action\n");
            }
        } else {
            showWarningDialog(R.drawable.ic_warning_red_96, "No Application",
                    "\nNo matching app found for this action\n");
        }
    }

    public void openFile(File file){

        Intent Intent;

        // Intent to mail the file
        Intent = app.geometry.AngleMath.createFileEmailIntent(this,file);
        
        if (Intent==null){
            showWarningDialog(R.drawable.ic_warning_red_96, "Warning","\nThe system has denied access to this file.\n");
            return;
        }

        if (canResolveIntent(Intent)) {
            launchActivity(Intent);
        } else {
            showWarningDialog(R.drawable.ic_warning_red_96, "No Application",
                    "\nNo matching app found for this action\n");
        }
    }

    public void viewFileExternally(File file) {
        Intent intent;
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for this FileProvider authority; that case is caught and reported as
            // denied access.
            Uri fileUri = FileProvider.getUriForFile(this, "com.rennevik.totalvario.fileprovider", file);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "text/plain");
            // The read and write grants travel with the intent, and the file is also passed as
            // EXTRA_STREAM for apps that read that extra instead of the data URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);

            app.geometry.AngleMath.grantUriToResolvers(this,intent,fileUri);

        }catch (java.lang.IllegalArgumentException e){
            intent = null;
        }

        if (intent==null){
            showWarningDialog(R.drawable.ic_warning_red_96, "Warning","\nThe system has denied access to this file.\n");
            return;
        }

        if (canResolveIntent(intent)) {
            // startChooser runs the resolution check again before showing the picker.
            startChooser(intent, "Select Application");
        } else {
            showWarningDialog(R.drawable.ic_warning_red_96, "No Application",
                    "\nNo matching app found for this action\n");
        }                       
    }
}
