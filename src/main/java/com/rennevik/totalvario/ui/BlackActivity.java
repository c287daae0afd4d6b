/*
 * Shows a full-screen black screen with two dimmed logos and four warning lines, which back and
 * the options menu cannot leave. A multi-click on the left logo asks the service to start the main
 * activity. A multi-click on the right logo calls the service's onResumed, but only when a
 * secondary app is available. The right logo is shown only when a secondary app is available and
 * the showCompanion setting is on. The required click count comes from the smart-clicks setting
 * and is refreshed on every resume. The service's paused flag is set true on resume and on binding
 * and false on pause, and the warning lines refresh on WARNINGS_CHANGED events.
 */
package com.rennevik.totalvario.ui;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseServiceActivity;
import app.settings2.AppState;
import app.ui.actions.MultiClickListener;
import app.settings2.SettingsStore;

import app.geometry.AngleMath;

import com.rennevik.totalvario.MainService;

import de.deacbwing.totalvario.beta.R;

/** Black screen that is left by multiple clicks on one of the logos. */
public final class BlackActivity
    extends BaseServiceActivity
{
    /**
     * LightingColorFilter multiplies each colour channel by 0x99/0xFF, about 0.6, and adds
     * nothing, so the logos are drawn at roughly 60% brightness.
     */
    public final ColorFilter logoColorFilter = new LightingColorFilter(0xFF999999, 0x00000000);
    public ImageView logoView1;
    public ImageView logoView2;
    public TextView status0Text;
    public TextView status1Text;
    public TextView status2Text;
    public TextView status3Text;
    public MultiClickListener leftUnlockHelper;
    public MultiClickListener rightUnlockHelper;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_black);

        this.logoView1 = (ImageView)findViewById(R.id.imageViewLogo1);
        this.logoView1.setColorFilter(logoColorFilter);

        this.logoView2 = (ImageView)findViewById(R.id.imageViewLogo2);
        this.logoView2.setColorFilter(logoColorFilter);

        this.status0Text = (TextView)findViewById(R.id.statusText0);
        this.status0Text.setText("");

        this.status1Text = (TextView)findViewById(R.id.statusText1);
        this.status1Text.setText("");

        this.status2Text = (TextView)findViewById(R.id.statusText2);
        this.status2Text.setText("");

        this.status3Text = (TextView)findViewById(R.id.statusText3);
        this.status3Text.setText("");

        // This count is only the initial value; onResume reads the setting again, so a change made
        // elsewhere applies when the screen returns.
        int smartClicks = getSettingsManager().getSmartClicks();
        this.leftUnlockHelper = new MultiClickListener(this);
        this.leftUnlockHelper.requiredClicks = smartClicks;
        this.leftUnlockHelper.intervalMs = getServiceHelper().multiclickIntervalMs;
        this.leftUnlockHelper.message = "Click %d times to unlock";
        this.leftUnlockHelper.multiClickCallback = new MultiClickListener.OnMultiClickListener()
        {
            @Override
            public void onMultiClick(View view)
            {
                // unlock, i.e. return to main activity
                if (service != null)
                {
                    // Until the service is bound the field is null, and a completed multi-click
                    // then does nothing.
                    service.startMainActivity();
                }
            }
        };
        if (this.logoView1 != null)
        {
            this.logoView1.setOnClickListener(leftUnlockHelper);
        }

        this.rightUnlockHelper = new MultiClickListener(this);
        this.rightUnlockHelper.requiredClicks = smartClicks;
        this.rightUnlockHelper.intervalMs = getServiceHelper().multiclickIntervalMs;
        this.rightUnlockHelper.message = "Click %d times to unlock";
        this.rightUnlockHelper.multiClickCallback = new MultiClickListener.OnMultiClickListener()
        {
            @Override
            public void onMultiClick(View view)
            {
                // unlock, i.e. return to secondary app
                if (isSecondaryAppAvailable() && (service != null))
                {
                    // Both conditions are checked again at click time, because the companion app
                    // may have been disabled or removed since the logo was shown.
                    service.onResumed();
                }
            }
        };
        if (this.logoView2 != null)
        {
            this.logoView2.setOnClickListener(rightUnlockHelper);
        }

        getSettingsManager().addListener(this);
        getAppState().addListener(this);

        updateSystemUi();
    }

    @Override
    public void applyWindowFlags()
    {
        // hide title bar for this activity
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The no-title feature is requested first, then the base class applies its own window
        // flags.
        super.applyWindowFlags();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Do *not* call super.onBackPressed(); here, so that the activity cannot be left via back button.
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Returning false keeps the options menu from being shown at all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // block option menu creation
        return false;
    }

    @Override
    public void onPause()
    {
        // Cleared on leaving and set again in onResume and onServiceBound, so the service sees the
        // flag as true only while this screen is in front.
        if(service!=null) {
            service.paused=false;
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Immersive flags are reapplied on each resume, as the system may have revealed the bars
        // while the screen was away.
        updateSystemUi();
        super.onResume();

        // refresh the number of clicks required for unlocking
        int smartClicks = getSettingsManager().getSmartClicks();
        this.leftUnlockHelper.requiredClicks = smartClicks;
        this.rightUnlockHelper.requiredClicks = smartClicks;

        // refresh layout for spacer/logo2 depending on whether secondary app is selected
        boolean flashLogo = false;
        if (isSecondaryAppAvailable())
        {
            SettingsStore settings = getSettingsManager();
            // showCompanion is read while holding the settings object's lock, and only when a
            // secondary app is available.
            synchronized (settings)
            {
                flashLogo = settings.showCompanion;
            }
        }

        View spacer = findViewById(R.id.spacer);
        if (spacer != null)
        {
            // An INVISIBLE spacer keeps its space next to the visible second logo. When that logo
            // is hidden, both are GONE and take no space.
            spacer.setVisibility(flashLogo ? View.INVISIBLE : View.GONE);
        }
        this.logoView2.setVisibility(flashLogo ? View.VISIBLE : View.GONE);

        updateStatusTexts();
        if(service!=null) {
            service.paused=true;
        }
    }

    public final void updateSystemUi()
    {
        // hide status bar and navigation buttons
        View decorView = getWindow().getDecorView();
        // Hides the status bar and navigation buttons and lays the content out as if they were
        // absent, so the black view covers the whole display.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // sticky immersive mode is available from API 19 on
        if (Build.VERSION.SDK_INT >= 19)
        {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onServiceBound(MainService localService)
    {
        if (localService != null)
        {
            localService.paused = true;
        }
    }

    /** Returns whether a secondary app is enabled and can be found. */
    public boolean isSecondaryAppAvailable()
    {
        // Returns false without a lookup when the companion feature is off. Otherwise the stored
        // companion string must resolve through AngleMath.findCompanionApp.
        if (!getSettingsManager().isEnableCompanion())
        {
            return false;
        }
        return AngleMath.findCompanionApp(this, getSettingsManager().getCompanionApp()) != null;
    }

    public final void updateStatusTexts()
    {
        // Each of the four lines shows the warning at its index. A line is INVISIBLE rather than
        // GONE when its warning is empty, so the other lines keep their positions.
        this.status0Text.setVisibility(getAppState().getWarning(0).isEmpty() ? View.INVISIBLE : View.VISIBLE);
        this.status0Text.setText(getAppState().getWarning(0));
        this.status1Text.setVisibility(getAppState().getWarning(1).isEmpty() ? View.INVISIBLE : View.VISIBLE);
        this.status1Text.setText(getAppState().getWarning(1));
        this.status2Text.setVisibility(getAppState().getWarning(2).isEmpty() ? View.INVISIBLE : View.VISIBLE);
        this.status2Text.setText(getAppState().getWarning(2));
        this.status3Text.setVisibility(getAppState().getWarning(3).isEmpty() ? View.INVISIBLE : View.VISIBLE);
        this.status3Text.setText(getAppState().getWarning(3));
    }

    /**
     * Any event other than WARNINGS_CHANGED is ignored here.
     */
    @Override
    public void onStateChanged(int event)
    {
        // status texts changed
        if (event == AppState.WARNINGS_CHANGED)
        {
            updateStatusTexts();
        }
    }
}
