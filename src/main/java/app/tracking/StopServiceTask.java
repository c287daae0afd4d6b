/*
 * Tears the tracking service down on its handler thread after TrackingWorker.closeAll posts it. It
 * clears the worker reference and the started flag, then detaches the preference listener and the
 * connectivity receiver. It removes the foreground notification, drops the state objects, unbinds
 * from the main service and finally calls stopSelf.
 */
package app.tracking;

import android.app.NotificationManager;
import android.content.Context;

import com.rennevik.totalvario.tracking.TrackingService;

public class StopServiceTask implements Runnable {
    public final TrackingService service;

    @Override
    public void run() {
        TrackingService svc = this.service;
        svc.trackingThread = null;
        // Clearing started here turns any StatsNotifyTask still queued behind this task into a
        // no-op.
        svc.started = false;
        if (svc.preferences != null) {
            svc.preferences.removeListener(svc);
        }
        try {
            // If the receiver is not registered, unregisterReceiver throws; the exception is
            // swallowed so teardown still finishes.
            svc.unregisterReceiver(svc.connectivityReceiver);
        } catch (Exception ignored) {
        }
        svc.stopForeground(true);
        NotificationManager manager = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(3);
        }
        svc.appState = null;
        svc.preferences = null;
        if (svc.mainService != null) {
            svc.mainService.unbindTrackingService();
        }
        svc.stopSelf();
    }

    public StopServiceTask(TrackingService service) {
        this.service = service;
    }
}
