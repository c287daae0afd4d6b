/*
 * Hosts one settings fragment, chosen by the FRAGMENT_TAG extra of the launching intent. onResume
 * picks or creates the fragment for that tag and puts it in the content area under the same tag.
 * onServiceBound and onRequestPermissionsResult later look the fragment up by that tag and forward
 * to it as a BaseSettingsFragment. onCreate prepares interstitialAd, which onResume may show only
 * for the top-level tag. With no extras bundle the activity finishes, while a missing tag only
 * returns early.
 */
package com.rennevik.totalvario.preferences;

import android.app.Fragment;
import android.os.Bundle;
import android.os.RemoteException;

import app.base.BaseServiceActivity;
import c.b.a.callback.MessageListener;
import app.settings3.BaseSettingsFragment;
import app.settings3.ConfigFragment;
import app.settings3.FlightPrefsFragment;
import app.settings3.MainPreferenceFragment;
import app.settings3.RecorderSettingsFragment;
import app.settings3.SettingsFragment;
import app.settings3.VarioPreferenceFragment;
import app.settings3.WaypointSettingsFragment;
import app.settings2.SettingsStore;
import c.c.b.a.a.c_2;
import c.c.b.a.a.e;
import c.c.b.a.a.l;
import c.c.b.a.a.m;
import c.c.b.a.e.a.nn2;
import c.c.b.a.e.a.vl2;

import com.rennevik.totalvario.MainService;

public final class PreferenceActivity extends BaseServiceActivity implements MessageListener {

    /**
     * Built in onCreate and read in onResume; it is constructed even when the timeout setting
     * stops any request from being made.
     */
    public l interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize advertising:
        interstitialAd = new l(this);
        interstitialAd.c("ca-app-pub-0000000000000000/0000000000");

        // Ads are only requested if the settings allow it.
        synchronized (getAppState().listenerLock) {
        }
        // The timeout flag is read while holding the store's own monitor. When it is false, no
        // request is made and no listener is attached, so the f callback below can never
        // re-request.
        SettingsStore prefs = getSettingsManager();
        boolean showAds;
        synchronized (prefs) {
            showAds = prefs.timeout;
        }
        if (showAds) {
            interstitialAd.a(new e(new e.a_2()));
            interstitialAd.b(new c_2() {
                @Override
                public void B() {
                    // nop
                }
                @Override
                public void D() {
                    // nop
                }
                @Override
                public void i() {
                    // nop
                }
                @Override
                public void f() {
                    // Only this callback acts: it repeats the same a call made at setup, building
                    // a fresh e each time.
                    interstitialAd.a(new e(new e.a_2()));
                }
                @Override
                public void r(m ignore) {
                    // nop
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The result is set before any finish call, so the caller receives RESULT_OK even when the
        // extras are missing or the tag is unknown.
        setResult(RESULT_OK);

        /* Determine the requested settings fragment: */
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        String fragment = extras.getString("FRAGMENT_TAG");
        // Unlike a missing bundle, a missing tag leaves the activity open with whatever content it
        // already shows.
        if (fragment == null) {
            return;
        }
        // Re-use existing fragment.
        Fragment pref = getFragmentManager().findFragmentByTag(fragment);

        // The tags FlightPreferences, QuickPrepare, QuickHome, QuickAirspeed and QuickWind all
        // create a FlightPrefsFragment. For example, "QuickWind" gives such a fragment registered
        // under "QuickWind", so only the tag tells these cases apart.
        if (fragment.equals("TopLevelPreferences")) {
            if (pref == null) {
                pref = new MainPreferenceFragment();
            }
            // Show the interstitial ad only if one has been loaded.
            boolean adLoaded = false;
            // adLoaded stays false when adService is null or when the remote Q call throws.
            nn2 adManager = interstitialAd.a;
            try {
                vl2 adService = adManager.e;
                if (adService != null) {
                    adLoaded = adService.Q();
                }
            } catch (RemoteException ex) {
                // The failure is logged and handled the same as having no loaded ad.
                app.geometry.AngleMath.logError("#007 Could not call remote method.", ex);
            }
            // The ad is shown only when one has loaded and the pilot is not flying.
            if (adLoaded && !getAppState().isFlying()) {
                interstitialAd.e();
            }
        } else if (fragment.equals("FlightPreferences")) {
            if (pref == null) {
                pref = new FlightPrefsFragment();
            }
        } else if (fragment.equals("VarioPreferences")) {
            if (pref == null) {
                pref = new VarioPreferenceFragment();
            }
        } else if (fragment.equals("ConfigPreferences")) {
            if (pref == null) {
                pref = new ConfigFragment();
            }
        } else if (fragment.equals("RecorderPreferences")) {
            if (pref == null) {
                pref = new RecorderSettingsFragment();
            }
        } else if (fragment.equals("SettingsPreferences")) {
            if (pref == null) {
                pref = new SettingsFragment();
            }
        } else if (fragment.equals("WaypointsPreferences")) {
            if (pref == null) {
                pref = new WaypointSettingsFragment();
            }
        } else if (fragment.equals("QuickPrepare")) {
            if (pref == null) {
                pref = new FlightPrefsFragment();
            }
        } else if (fragment.equals("QuickHome")) {
            if (pref == null) {
                pref = new FlightPrefsFragment();
            }
        } else if (fragment.equals("QuickAirspeed")) {
            if (pref == null) {
                pref = new FlightPrefsFragment();
            }
        } else if (fragment.equals("QuickWind")) {
            if (pref == null) {
                pref = new FlightPrefsFragment();
            }
        } else {
            // Unknown tag: we will leave immediately
            finish();
            return;
        }

        // Registering under the tag is what lets onServiceBound and onRequestPermissionsResult
        // find this fragment later.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, pref, fragment)
                .commit();
    }

    /**
     * Passes the bound service to the shown settings fragment.
     * @param service the running service.
     */
    @Override
    public void onServiceBound(MainService service) {
        /* Find the current active settings fragment: */
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        String fragment = extras.getString("FRAGMENT_TAG");
        if (fragment == null) {
            return;
        }
        // The cast works only if the fragment stored under this tag is a BaseSettingsFragment; any
        // other type throws ClassCastException here.
        BaseSettingsFragment pref = (BaseSettingsFragment) getFragmentManager().findFragmentByTag(fragment);
        // If no fragment has been committed under the tag yet, the service is dropped and never
        // reaches a fragment.
        if (pref == null) {
            return;
        }
        // The field is assigned before the callback runs, so onServiceConnected can already read
        // pref.service.
        pref.service = service;
        pref.onServiceConnected(service);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        /* Find the current active settings fragment: */
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        String fragment = extras.getString("FRAGMENT_TAG");
        if (fragment == null) {
            return;
        }
        BaseSettingsFragment pref = (BaseSettingsFragment) getFragmentManager().findFragmentByTag(fragment);
        if (pref == null) {
            return;
        }
        // The permission result is forwarded unchanged; this activity does not inspect it.
        pref.onPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * None of the MessageListener callbacks do anything in this activity.
     */
    @Override
    public void onItemAdded(String item) {
        // nop
    }
    @Override
    public void onStateChanged(int event) {
        // nop
    }
    @Override
    public void onItemRemoved(String item) {
        // nop
    }
}
