/*
 * Runs on the service's handler to publish one stats snapshot from TrackingWorker. Only while the
 * service is started, it reposts the tracking notification, stores the array on the bound main
 * service and passes it to the listener.
 */
package app.tracking;

import android.app.NotificationManager;
import android.content.Context;

import com.rennevik.totalvario.tracking.TrackingService;

public class StatsNotifyTask implements Runnable {
    public final TrackingService service;
    public final int[] stats;

    @Override
    public void run() {
        TrackingService svc = this.service;
        // started is checked when the task runs, not when it was posted. A snapshot that runs
        // after StopServiceTask has cleared started is therefore dropped, and the cancelled
        // notification is not shown again.
        if (svc.started) {
            int[] stats = this.stats;
            NotificationManager manager = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Id 3 is the same id that StopServiceTask cancels, so each snapshot replaces the
                // previous notification.
                manager.notify(3, svc.buildNotification(stats));
            }
            if (svc.mainService != null) {
                svc.mainService.intArray = stats;
            }
            if (svc.listener != null) {
                svc.listener.onIndices(stats);
            }
        }
    }

    public StatsNotifyTask(TrackingService service, int[] stats) {
        this.service = service;
        this.stats = stats;
    }
}
