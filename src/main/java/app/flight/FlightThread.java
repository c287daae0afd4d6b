/*
 * Runs a background worker that turns each submitted flight fix into a thermal estimate and passes
 * it to the attached listener and debug view. Callers hand fixes over through submitFix, which
 * keeps only the latest one under fixLock and interrupts the worker's long sleep; shutdown sets
 * the stop flag and interrupts it the same way. attach builds the three trackers that the worker
 * uses. On the first wake after start the worker clears all three trackers and drops that fix.
 * After that, each fix goes to exactly one tracker, chosen from the settings on every fix, and a
 * changed state is forwarded.
 */
package app.flight;

import app.ballistics.DetectionResult;
import app.ballistics.FlightController;
import app.ballistics.FlightSample;
import app.ballistics.RatioFilter;
import app.callback.DebugCallback;
import app.callback.FlightCallback;
import app.math.ObjectHistory;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;

import com.rennevik.totalvario.ui.DebugActivity;

public class FlightThread extends Thread {
  public final RatioFilter audioSink;

  public final FlightSettings prefs;
  public final SettingsStore settings;
  public FlightCallback listener = null;
  public DebugCallback debugListener = null;
  /**
   * Guards stopRequested, pending and pendingFix, which caller threads write and the worker reads.
   */
  public final Object fixLock = new Object();
  /**
   * Guards the assignment of listener in attach and the reset notification in run.
   */
  public final Object listenerLock = new Object();
  public boolean stopRequested = false;
  /**
   * Set true when run starts so the first wake-up resets the trackers, and cleared once that reset
   * is taken.
   */
  public boolean pending = false;
  public CurveTracker thermalTracker = null;
  public MarkerDetector circleTracker = null;
  public ThermalFinder thermalFinder = null;
  /**
   * Holds only the newest fix that has not been processed yet; a second submitFix before the
   * worker wakes replaces the first.
   */
  public FlightSample pendingFix = null;

  public FlightThread(SettingsStore settings, FlightSettings prefs, RatioFilter audioSink) {
    this.settings = settings;
    this.prefs = prefs;
    this.audioSink = audioSink;
  }

  /**
   * Asks the worker to stop and waits up to one second for it to end; an interrupt of the calling
   * thread while waiting is ignored.
   */
  public void shutdown() {
    synchronized (fixLock) {
      stopRequested = true;
    }

    try {
      // The interrupt breaks the worker out of its sleep so it sees stopRequested at once.
      interrupt();
      join(1000L);
    } catch (InterruptedException ignored) {
    }
  }

  /**
   * Creates fresh trackers from the stored settings before publishing the listener. The worker
   * reads these fields without a lock, and its reset step skips any that are still null.
   */
  public void attach(FlightCallback target) {
    circleTracker = new MarkerDetector(prefs);
    thermalFinder = new ThermalFinder(settings, prefs, audioSink);
    thermalTracker = new CurveTracker(prefs);

    synchronized (listenerLock) {
      listener = target;
    }
  }

  public void submitFix(FlightSample sample) {
    synchronized (fixLock) {
      pendingFix = sample;
    }

    // If the worker is busy rather than asleep, the interrupt flag stays set and its next sleep
    // throws at once, so the fix is still picked up.
    interrupt();
  }

  @Override
  public void run() {
    synchronized (fixLock) {
      pending = true;
    }

    // Each pass waits for an interrupt, takes the reset flag and the fix together under fixLock,
    // then works outside the lock so callers are not held up.
    while (true) {
      synchronized (fixLock) {
        if (stopRequested) {
          break;
        }
      }

      // Sleeps until a new fix or a shutdown request interrupts the thread
      try {
        sleep(86400000L);
      } catch (InterruptedException ignored) {
      }

      boolean shouldReset;
      FlightSample currentSample;
      synchronized (fixLock) {
        // Checked again after waking, because shutdown interrupts the sleep just as a new fix
        // does.
        if (stopRequested) {
          break;
        }

        shouldReset = pending;
        pending = false;

        currentSample = pendingFix;
        pendingFix = null;
      }

      // The stages 3, 2 and 1 set here match the mode codes 3, 2 and 1 that are passed to the
      // debug view for the same trackers below.
      if (shouldReset) {
        if (thermalTracker != null) {
          thermalTracker.pointHistory = new ObjectHistory(120);
          thermalTracker.smoothedAngles.clear();
          thermalTracker.smoothedLengths.clear();
          thermalTracker.state.set(DetectionResult.EMPTY);
          thermalTracker.state.stage = 3;
          thermalTracker.center = null;
          thermalTracker.sampleCount = 0;
        }
        if (circleTracker != null) {
          circleTracker.ring = new FlightSample[36];
          circleTracker.state.set(DetectionResult.EMPTY);
          circleTracker.state.stage = 2;
          circleTracker.history.clear();
          circleTracker.lastMark = null;
          circleTracker.triangle = null;
        }
        if (thermalFinder != null) {
          thermalFinder.candidate = null;
          thermalFinder.pendingTurn = null;
          thermalFinder.history.clear();
          thermalFinder.recentFixes.clear();
          thermalFinder.thermal.set(DetectionResult.EMPTY);
          thermalFinder.thermal.stage = 1;
        }

        // Listeners get a null state and debug mode 0 so they clear their display. The fix that
        // woke this pass is then dropped, so processing starts with the next one.
        synchronized (listenerLock) {
          if (listener != null) {
            ((FlightController) listener).onRemoteData(null);
          }
          if (debugListener != null) {
            ((DebugActivity) debugListener).setSampleData(0, null, null, null);
          }

          currentSample = null;
        }
      }

      if (currentSample == null) {
        continue;
      }

      // Airspeed mode takes priority. The CFT path needs airspeed off, the estimator on and
      // operation mode 1, and every other case goes to the curve tracker. The settings are read
      // for each fix, so a switch takes effect on the next fix.
      boolean useAirCalc = settings.isEnableAirSpeed();
      boolean useCft = !useAirCalc && settings.isEnableCftEstimator() && settings.getOperationMode() == 1;

      // Any exception from a tracker or a listener is swallowed so one bad fix does not end the
      // worker.
      try {
        if (useAirCalc) {
          if (thermalFinder.update(currentSample)) {
            // Each tracker returns true when it reports an update. The tracker's own state object
            // is then passed on by reference.
            FlightCallback target = listener;
            if (target != null) {
              ((FlightController) target).onRemoteData(thermalFinder.thermal);
            }
          }

          DebugCallback debug = debugListener;
          if (debug != null) {
            // The debug view gets a new array filled from the tracker's buffer, so later pushes
            // into the buffer do not change the array it received.
            FlightSample[] trail = new FlightSample[thermalFinder.history.items.length];
            for (int i = 0; i < trail.length; i++) {
              trail[i] = (thermalFinder.history.items[i] != null) ? thermalFinder.history.items[i] : null;
            }
            ((DebugActivity) debug).setSampleData(
                1,
                trail,
                thermalFinder.candidate,
                thermalFinder.pendingTurn);
          }
        } else if (useCft) {
          if (circleTracker.addPoint(currentSample)) {
            FlightCallback target = listener;
            if (target != null) {
              ((FlightController) target).onRemoteData(circleTracker.state);
            }
          }

          DebugCallback debug = debugListener;
          if (debug != null) {
            FlightSample[] ring = new FlightSample[circleTracker.ring.length];
            for (int i = 0; i < ring.length; i++) {
              ring[i] = (circleTracker.ring[i] != null) ? circleTracker.ring[i] : null;
            }
            ((DebugActivity) debug).setSampleData(2, ring, circleTracker.triangle, null);
          }
        } else {
          if (thermalTracker.trackPoint(currentSample)) {
            FlightCallback target = listener;
            if (target != null) {
              ((FlightController) target).onRemoteData(thermalTracker.state);
            }
          }

          DebugCallback debug = debugListener;
          if (debug != null) {
            FlightSample[] trail = new FlightSample[thermalTracker.pointHistory.items.length];
            for (int i = 0; i < trail.length; i++) {
              trail[i] = thermalTracker.pointHistory.get(i);
            }
            ((DebugActivity) debug).setSampleData(3, trail, null, null);
          }
        }
      } catch (Exception ignored) {
      }
    }

    // Reached only through one of the two stopRequested breaks.
    listener = null;
  }
}
