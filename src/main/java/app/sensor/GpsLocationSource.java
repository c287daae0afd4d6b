/*
 * Turns Android GPS location and satellite status callbacks into a shared BaseState fix and pushes
 * it into a FlightController's input snapshot. The constructor only subscribes to AppState and
 * settings. toggleUpdates starts or stops the GPS registration according to the external-GPS
 * preferences, and onMessage runs it when either preference changes. Each location, provider or
 * stop event rewrites the fix and calls publishState, which writes it into the controller under
 * its inputLock unless an external GPS is active or the controller is replaying. The listener must
 * be a FlightController, since publishState casts it.
 */
package app.sensor;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import app.ballistics.BaseState;
import app.ballistics.FlightController;
import app.settings2.AppState;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;
import c.b.a.callback.FixListener;
import c.b.a.callback.MessageListener;
import c.b.a.callback.ProgressListener;

import java.util.Locale;

public final class GpsLocationSource
        implements LocationListener, GpsStatus.Listener, MessageListener, ProgressListener
{
    public final AppState appState;
    public final SettingsStore settings;

    public final LocationManager locationManager;

    /**
     * Ground speeds below this are treated as standing still; read once from the flight settings
     * at construction.
     */
    public final float minSpeed;

    /**
     * Single mutable fix reused for every update and passed to the controller's
     * inputSnapshot.assign on publish.
     */
    public final BaseState fix = new BaseState();

    public FixListener listener = null;

    /**
     * True while the location and status listeners are registered; it keeps toggleUpdates from
     * registering twice or removing a registration that does not exist.
     */
    public boolean running = false;

    ////////////////////////////////////////////////////////////////////////////

    public GpsLocationSource(AppState appState,
                             SettingsStore settings,
                             FlightSettings flightSettings,
                             LocationManager locationManager)
    {
        this.appState = appState;
        this.settings = settings;
        this.locationManager = locationManager;

        this.minSpeed = flightSettings.minTrustedGpsMpS;

        fix.valid = true;
        // stopUpdates removes both registrations.
        settings.addListener(this);
        appState.addListener(this);
    }

    // LocationListener

    @Override
    public synchronized void onLocationChanged(Location location)
    {
        // A null location clears the fix and publishes the empty state instead of reading fields.
        if(location == null)
        {
            resetFix();
            publishState();
            return;
        }
        fix.latitude = location.getLatitude();
        fix.longitude = location.getLongitude();
        // locValid is false when either coordinate is NaN; each optional field below becomes NaN
        // when the Location does not carry it.
        fix.locValid = !Double.isNaN(fix.latitude) && !Double.isNaN(fix.longitude);
        if(location.hasAltitude())
        {
            fix.gpsAltitude = (float)location.getAltitude();
        }
        else
        {
            fix.gpsAltitude = Float.NaN;
        }
        if(location.hasAccuracy())
        {
            fix.gpsAccuracy = location.getAccuracy();
        }
        else
        {
            fix.gpsAccuracy = Float.NaN;
        }
        if(location.hasSpeed())
        {
            fix.groundSpeed = location.getSpeed();
        }
        else
        {
            fix.groundSpeed = Float.NaN;
        }
        if(location.hasBearing())
        {
            fix.course = location.getBearing();
        }
        else
        {
            fix.course = Float.NaN;
        }
        // Speeds under minSpeed are clamped to 0 with no course, e.g. with minSpeed 1.0 a reported
        // 0.6 becomes 0. A NaN speed fails the first test because NaN compares false, and the
        // second branch drops its course too.
        if(fix.groundSpeed < minSpeed)
        {
            fix.groundSpeed = 0;
            fix.course = Float.NaN;
        }
        else if(Float.isNaN(fix.groundSpeed))
        {
            fix.course = Float.NaN;
        }
        fix.gpsTimeMs = location.getTime();
        publishState();
    }

    @Override
    public synchronized void onProviderDisabled(String provider)
    {
        resetFix();
        publishState();
    }

    @Override
    public synchronized void onProviderEnabled(String provider)
    {
        resetFix();
        publishState();
    }

    @Override
    public synchronized void onStatusChanged(String provider, int status, Bundle extras)
    {
        /* ignore */
    }

    // Listener

    @Override
    public synchronized void onGpsStatusChanged(int event)
    {
        // Only STOPPED and SATELLITE_STATUS change the fix; STARTED and FIRST_FIX fall through to
        // a no-op, and other event codes are ignored.
        switch (event)
        {
            case GpsStatus.GPS_EVENT_STARTED: // no need to explicitly handle this
            case GpsStatus.GPS_EVENT_FIRST_FIX:
            {
                break;
            }
            case GpsStatus.GPS_EVENT_STOPPED:
            {
                resetFix();
                publishState();
                break;
            }
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            {
                try
                {
                    // Any failure reading the status is swallowed, leaving the previous satellite
                    // count and list in place.
                    updateSatellites(locationManager.getGpsStatus(null));
                }
                catch (Exception ex)
                {
                    /* ignore */
                }
                break;
            }
        }
    }

    @Override
    public synchronized void onItemAdded(String item)
    {
        /* ignore */
    }

    @Override
    public synchronized void onStateChanged(int event)
    {
        /* ignore */
    }

    @Override
    public synchronized void onMessage(String s)
    {
        // Reacts only to the two preference keys that decide whether the external GPS replaces
        // this one.
        if(s.equals("pref_enableExternal") || s.equals("pref_useExternalGps"))
        {
            toggleUpdates();
        }
    }

    @Override
    public synchronized void onItemRemoved(String item)
    {
        /* ignore */
    }

    ////////////////////////////////////////////////////////////////////////////

    public synchronized void toggleUpdates()
    {
        if(locationManager == null)
        {
            return;
        }
        // The internal GPS runs unless both the use and the enable external preferences are set.
        boolean useExternal = (settings.isUseExternalGps() && settings.isEnableExternal());
        if(!useExternal)
        {
            if(running)
            {
                return;
            }
            running = true;
            // The fix is cleared and published before registering, so the controller does not keep
            // a stale position from an earlier session.
            resetFix();
            publishState();
            try
            {
                // Requests a fix every 200 ms with no minimum distance between updates. Requested
                // first: from Android R the GpsStatus listener below throws.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 200, 0.0f, this
                );
                locationManager.addGpsStatusListener(this);
            }
            catch (SecurityException ex)
            {
                // A permission failure clears running so a later toggle can try again; other
                // exceptions leave running set.
                running = false;
            }
            catch (Exception ex)
            {
                /* ignore */
            }
        }
        else
        {
            if(!running)
            {
                return;
            }
            running = false;
            try
            {
                locationManager.removeUpdates(this);
                locationManager.removeGpsStatusListener(this);
            }
            catch (Exception ex)
            {
                /* ignore */
            }
        }
    }

    /**
     * Unlike toggleUpdates, this also detaches from the AppState and settings, so later setting changes
     * cannot restart updates. When updates are not running, it only detaches.
     */
    public synchronized void stopUpdates()
    {
        if(locationManager == null)
        {
            return;
        }
        // The fix is cleared and published only when updates were running; the listener detach
        // below happens in either case.
        if(running)
        {
            running = false;
            try
            {
                locationManager.removeUpdates(this);
                locationManager.removeGpsStatusListener(this);
            }
            catch (Exception ex)
            {
                /* ignore */
            }

            resetFix();
            publishState();
        }
        appState.removeListener(this);
        settings.removeListener(this);
    }

    ////////////////////////////////////////////////////////////////////////////

    public final void resetFix()
    {
        // After BaseState.EMPTY is assigned, the satellite fields get their no-status values, -1
        // and an empty list, when a listener is present.
        fix.assign(BaseState.EMPTY);
        updateSatellites(null);
        publishState();
    }

    public final void updateSatellites(GpsStatus status)
    {
        // Without a listener the satellite fields are left untouched.
        if(listener == null)
        {
            return;
        }
        String s = "";
        if(status == null)
        {
            fix.satellites = -1;
        }
        else
        {
            Iterable<GpsSatellite> iter = status.getSatellites();
            StringBuilder b = new StringBuilder();
            int n = 0;
            // Counts satellites used in the fix and appends each PRN below 100 as two digits, e.g.
            // used PRNs 5, 12 and 130 give a count of 3 and the text "0512".
            for(GpsSatellite j : iter)
            {
                if (j.usedInFix())
                {
                    n += 1;
                    int prn = j.getPrn();
                    if(prn < 100)
                    {
                        b.append(String.format(Locale.US, "%02d", prn));
                    }
                }
            }
            fix.satellites = n;
            s = b.toString();
        }
        fix.satelliteInfo = s;
    }

    public final void publishState()
    {
        // The external-GPS check is made here against this source's settings and again below
        // against the controller's own settings store while holding its lock.
        final boolean useExternal = settings.isUseExternalGps() && settings.isEnableExternal();
        if (listener != null && !useExternal)
        {
            final BaseState s = fix;

            FlightController f = (FlightController)listener;

            // During replay the live fix is not written into the controller.
            if(!f.replaying)
            {
                synchronized(f.inputLock)
                {
                    final boolean externalActive = f.settingsStore.isUseExternalGps() && f.settingsStore.isEnableExternal();
                    if(!externalActive)
                    {
                        f.inputFlags.attitudeExternal = (s != null);
                        if (f.inputFlags.attitudeExternal)
                        {
                            f.inputSnapshot.assign(s);
                            f.attitudeTimeout.markChanged();
                        }
                        else
                        {
                            f.inputSnapshot.assign(BaseState.EMPTY);
                        }
                    }
                }
            }

            // valid is set back to true after every publish that has a listener and no external
            // GPS, whichever branch ran above.
            fix.valid = true;
        }
    }
}
