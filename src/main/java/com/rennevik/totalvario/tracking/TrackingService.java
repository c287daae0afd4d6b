/*
 * Foreground service that owns a single TrackingWorker thread, created lazily under lock by
 * enqueue or wakeThread. startTracking runs from both onBind and onStartCommand, and the started
 * flag limits its setup to one run: it obtains the connectivity manager, a main-looper handler,
 * the app state and a settings store with this service as listener, goes foreground with
 * notification id 3, and registers the connectivity receiver. Connectivity broadcasts become
 * updateState(1) on loss and requestWake on regain. When pref_firstStartDone is cleared, the
 * service asks the worker to stop and waits up to one second for it.
 */
package com.rennevik.totalvario.tracking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import c.b.a.callback.IndexListener;
import c.b.a.callback.MessageListener;
import app.settings2.AppState;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;
import app.tracking.TrackSession;
import app.tracking.TrackStatus;
import app.tracking.TrackingWorker;

import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.ui.ClearTrackingActivity;

import de.deacbwing.totalvario.beta.R;

public final class TrackingService extends Service implements MessageListener {

    /**
     * Used as the name passed to SettingsStore.open.
     */
    public final String tag = TrackingService.class.getSimpleName();

    public ConnectivityManager connectivityManager;
    public Handler handler;
    public IndexListener listener = null;
    public MainService mainService = null;
    public boolean started = false;
    public TrackingWorker trackingThread;
    public final IBinder binder = new LocalBinder();
    public SettingsStore preferences = null;
    public AppState appState = null;
    public NotificationChannel notificationChannel = null;
    /**
     * Guards creation of trackingThread in wakeThread and enqueue, so two callers cannot each
     * build a worker; the receiver and onMessage read trackingThread without taking it.
     */
    public final Object lock = new Object();

    /**
     * Local binder returned to bound clients.
     */
    public class LocalBinder extends Binder {
        /**
         * Gives bound clients the service object itself rather than a remote interface.
         */
        public TrackingService getService() { return TrackingService.this; }
    }

    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked for null before equals, because calling equals on a null
            // action would throw.
            if (intent.getAction() == null) {
                return;
            }
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }
            // Broadcasts that arrive before any worker exists are ignored.
            if (trackingThread == null) {
                return;
            }
            // Because the default is false, a broadcast without this extra counts as connected and
            // wakes the worker.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (noConnectivity) {
                trackingThread.updateState(1);
            } else {
                trackingThread.requestWake();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding alone also runs the full setup, including going foreground.
        startTracking();
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Make sure this service has already been started:
        startTracking();
        // START_STICKY lets the system recreate the service after it is killed, and the recreated
        // instance runs startTracking again.
        return Service.START_STICKY;
    }

    public final void startTracking() {
        // started is set only at the end, so if any step below throws, the next call repeats the
        // whole setup.
        if (started) {
            // Already running.
            return;
        }

        // Connectivity manager:
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Attach to application thread:
        handler = new Handler(Looper.getMainLooper());

        // Get preferences:
        appState = AppState.getInstance(this);
        FlightSettings.getInstance(this, appState);
        preferences = SettingsStore.open(this, tag);
        // Registering here is what routes settings key changes into onMessage.
        preferences.addListener(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Only on Android R and later is the data-sync service type passed; the two older
            // branches are identical. The all-zero parameters give status 0 with no HTTP code, so
            // the text is just statusName(0).
            startForeground(3, buildNotification(new int[]{0, 0, 0, 0}), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            startForeground(3, buildNotification(new int[]{0, 0, 0, 0}));
        } else {
            startForeground(3, buildNotification(new int[]{0, 0, 0, 0}));
        }

        // Re-register the connectivity receiver:
        try {
            // Unregistering first prevents a double registration; when nothing is registered, the
            // exception is swallowed.
            this.unregisterReceiver(connectivityReceiver);
        } catch (Exception ex) {
            // ignore.
        }
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        started = true;
    }

    /**
     * Builds a notification for the tracker service.
     * @param params status, HTTP code, number of sessions and number of positions to be sent
     * @return the foreground notification
     */
    public final Notification buildNotification(int[] params) {
        // The parameters are read by position: status, HTTP code, live sessions, then queued
        // positions.
        final int status = params[0];
        final int httpCode = params[1];
        final int liveSessions = params[2];
        final int enqueuedSessions = params[3];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is rebuilt on every call, under the same id that the builder below uses.
            notificationChannel = new NotificationChannel("de.deacbwing.totalvario.beta", "Total Vario Beta", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("");
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // Set up the tapping behavior
        Intent intent = new Intent(this, ClearTrackingActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("sessions", liveSessions);
        intent.putExtra("total", enqueuedSessions);
        intent.putExtra("status", status);
        intent.putExtra("httpCode", httpCode);
        // With request code 0 and FLAG_UPDATE_CURRENT, every new notification rewrites the extras
        // of the same pending intent.
        PendingIntent displayIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Set up notification content
        String phrase = "";
        // The session count appears only from 2 upward and the queue count only from 5 upward. For
        // example, status 2, httpCode 0, live 3 and queued 4 give statusName(2) followed by ", 3
        // sessions".
        String liveSessionsPhrase = liveSessions < 2 ? "" : ", " + liveSessions + " sessions";
        String enqueuedSessionsPhrase = enqueuedSessions < 5 ? "" : ", " + enqueuedSessions + " positions to be sent";
        String httpErrorPhrase = "HTTP Server Error " + httpCode;
        // The idle text is used only for status 1 with nothing live and nothing queued. Any
        // nonzero httpCode replaces the status name, as in "HTTP Server Error 503".
        if (enqueuedSessions <= 0 && liveSessions <= 0 && status == 1) {
            phrase += TrackStatus.statusName(status) + ", idle";
        } else {
            phrase += (httpCode == 0 ? TrackStatus.statusName(status) : httpErrorPhrase) + liveSessionsPhrase + enqueuedSessionsPhrase;
        }
        // Build notification
        NotificationCompat.Builder notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(this, "de.deacbwing.totalvario.beta");
            notification.setOngoing(true);
            notification.setSmallIcon(R.drawable.ic_antenna_108);
            notification.setContentTitle("Live Tracking");
            notification.setContentText(phrase);
            notification.setPriority(Notification.PRIORITY_DEFAULT);
            notification.setCategory(Notification.CATEGORY_SERVICE);
        } else {
            // Before Android O, the builder gets no channel id and no category is set.
            notification = new NotificationCompat.Builder(this, (String) null);
            notification.setOngoing(true);
            notification.setSmallIcon(R.drawable.ic_antenna_108);
            notification.setContentTitle("Live Tracking");
            notification.setContentText(phrase);
            notification.setPriority(Notification.PRIORITY_DEFAULT);
        }
        notification.setContentIntent(displayIntent);
        return notification.build();
    }

    public void wakeThread() {
        synchronized (lock) {
            if (trackingThread == null) {
                trackingThread = new TrackingWorker(this, connectivityManager, preferences, appState);
                // The wake is requested before start(), so it is already recorded when the thread
                // begins running.
                trackingThread.requestWake();
                trackingThread.start();
            } else {
                trackingThread.requestWake();
            }
        }
    }

    /**
     * Hands a tracking session to the worker thread, starting the thread if needed.
     */
    public void enqueue(final TrackSession session) {
        // A null session is ignored and creates no thread.
        if (session == null) {
            return;
        }

        synchronized (lock) {
            if (trackingThread == null) {
                trackingThread = new TrackingWorker(this, connectivityManager, preferences, appState);
                // The session is handed over before start(), following the same order as
                // wakeThread.
                trackingThread.startSession(session);
                trackingThread.start();
            } else {
                trackingThread.startSession(session);
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // This also runs when startTracking never registered the receiver; the resulting
            // exception is ignored.
            this.unregisterReceiver(connectivityReceiver);
        } catch (Exception ex) {
            // ignore.
        }
        super.onDestroy();
    }

    @Override
    public void onMessage(String key) {
        // Acts only when the first-start flag changes and now reads false; other keys are ignored.
        if (key.equals("pref_firstStartDone") && !preferences.isFirstStartDone()) {
            // Stop the tracking worker once the first-start flag is reset.
            if (trackingThread != null) {
                // The flag is checked and set under the worker's lock, so a repeated message
                // returns without interrupting or joining a second time.
                synchronized (trackingThread.lock) {
                    if (trackingThread.stopRequested) {
                        return;
                    }
                    trackingThread.stopRequested = true;
                }
                trackingThread.interruptSleep();
                try {
                    // Waits at most 1000 ms for the worker to end. An interrupt is swallowed, so
                    // the method returns in either case.
                    trackingThread.join(1000);
                } catch (InterruptedException ignore) {
                    // ignored.
                }
            }
        }
    }

}
