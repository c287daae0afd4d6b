/*
 * Background thread that drives live tracking for TrackingService. Other threads queue
 * TrackSessions with startSession and nudge the loop with requestWake. run works on the head
 * session: it checks the account, logs in and opens a track when points are waiting, sends queued
 * points one per pass, and finishes the session with keepAlive once it is ready and drained. Each
 * step reports a state code through updateState, which posts a StatsNotifyTask to the service
 * handler. The flags and the session queue are shared under lock, and the loop ends when the queue
 * is empty or a stop is requested, after which closeAll finishes remaining sessions and posts
 * StopServiceTask.
 */
package app.tracking;

import android.net.ConnectivityManager;
import android.os.SystemClock;

import app.math.ToastQueue;
import app.settings2.AppState;
import app.settings2.SettingsStore;

import com.rennevik.totalvario.tracking.TrackingService;

import java.util.LinkedList;

public class TrackingWorker extends Thread {
    public final TrackingService service;
    public final AppState appState;
    public final ConnectivityManager connectivity;
    public final SettingsStore config;
    public final Object lock;
    /**
     * The head is the session being worked on, and startSession appends new ones at the tail.
     */
    public final LinkedList<TrackSession> pendingSessions;
    public boolean stopRequested;
    /**
     * Set only for the span of sleepFor. interruptSleep raises an interrupt only while it is set,
     * so network requests in run are not interrupted.
     */
    public boolean sleeping;
    /**
     * Last code given to updateState; TrackStatus holds the names.
     */
    public int state;
    public boolean flushRequested;
    public boolean wakeRequested;
    /**
     * elapsedRealtime when a keepAlive last finished. A new login waits until 30 s have passed
     * since then.
     */
    public long lastCheck;

    /**
     * Marks the previous tail ready so that it can be finished once it is drained, appends the new
     * session, and sets wakeRequested so the next pass checks the account again.
     */
    public void startSession(TrackSession session) {
        synchronized (lock) {
            TrackSession last = pendingSessions.peekLast();
            if (last != null) {
                last.markReady();
            }
            pendingSessions.addLast(session);
            wakeRequested = true;
        }
        interruptSleep();
        ToastQueue.showMini(service, true, "Total Vario tracking started");
    }

    /**
     * Runs keepAlive on every remaining session in order and ignores any failure. It holds lock
     * the whole time, so callers such as collectStats block until all these requests are done.
     * Only then is teardown handed to the service handler.
     */
    public final void closeAll() {
        appState.removeActiveItem("CheckTrackAccount");
        synchronized (lock) {
            TrackSession session;
            while (pendingSessions.size() > 0) {
                try {
                    session = pendingSessions.pollFirst();
                    if (session != null) {
                        session.keepAlive();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        TrackingService svc = this.service;
        svc.handler.post(new StopServiceTask(svc));
    }

    public final TrackSession currentSession() {
        synchronized (lock) {
            return pendingSessions.peekFirst();
        }
    }

    /**
     * Returns [state, last HTTP code of the head session or 0 if there is none, number of queued
     * sessions, points queued across all sessions]. The inner synchronized on the same lock is
     * reentrant and does not block.
     */
    public final int[] collectStats() {
        synchronized (lock) {
            int[] stats = new int[4];
            stats[0] = this.state;
            TrackSession current = this.currentSession();
            if (current != null) {
                synchronized (current.lock) {
                    stats[1] = current.lastResponseCode;
                }
            }
            stats[2] = this.pendingSessions.size();
            int total = 0;
            synchronized (lock) {
                for (TrackSession session : this.pendingSessions) {
                    total += session.pendingCount();
                }
            }
            stats[3] = total;
            return stats;
        }
    }

    /**
     * The notification is posted only while the service is started. The snapshot is still built,
     * so the state change is recorded either way.
     */
    public final void updateState(int state) {
        synchronized (lock) {
            this.state = state;
        }
        TrackingService svc = this.service;
        int[] stats = this.collectStats();
        if (svc.started) {
            svc.handler.post(new StatsNotifyTask(svc, stats));
        }
    }

    public final void rotateTrackNumber() {
        // (x + 1) & 127 keeps the number from 0 to 127, and 0 is replaced by 1. Example: 5 becomes
        // 6, and 127 becomes 1.
        int number = config.getLiveTrackSession() + 1 & 127;
        if (number <= 0) {
            number = 1;
        }
        config.setLiveTrackSession(number);
    }

    public final void sleepFor(long millis) {
        if (millis <= 0L) {
            return;
        }
        try {
            synchronized (lock) {
                sleeping = true;
            }
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        } finally {
            // Thread.interrupted clears any pending interrupt so it cannot cut the next sleep
            // short. It runs under lock together with clearing sleeping, so interruptSleep cannot
            // add a new interrupt after this point.
            synchronized (lock) {
                sleeping = false;
                Thread.interrupted();
            }
        }
    }

    public final void interruptSleep() {
        synchronized (lock) {
            if (sleeping) {
                interrupt();
            }
        }
    }

    public final boolean isStopRequested() {
        synchronized (lock) {
            return stopRequested;
        }
    }

    public final boolean isFlushRequested() {
        synchronized (lock) {
            return flushRequested;
        }
    }

    public boolean isWakeRequested() {
        synchronized (lock) {
            return wakeRequested;
        }
    }

    @Override
    public void run() {
        synchronized (lock) {
            flushRequested = false;
        }
        // Each pass first sleeps the delay that the previous pass chose; 0 skips the sleep.
        long sleepMs = 0L;
        int sessionCycle = 0;
        this.updateState(0);

        while (!isStopRequested()) {
            this.sleepFor(sleepMs);
            if (isStopRequested()) {
                break;
            }
            TrackSession session = this.currentSession();
            // verify the account when woken, when not yet verified, or before opening a new session
            if (isWakeRequested() || sessionCycle == 0 || session != null && session.hasOfflinePoints()) {
                String host = this.config.getLiveTrackServer();
                String user = config.getLiveTrackUser();
                String pass = config.getLiveTrackSecurePass();
                // sessionCycle is cleared before the check, so only a positive login id (state 5)
                // suppresses the next check. Any failure makes the next pass check again.
                sessionCycle = 0;
                // Any empty setting, or the server set to "Off", counts as not configured (state
                // 2), and no login is tried.
                if (user.isEmpty() || pass.isEmpty() || host.isEmpty() || host.equals("Off")) {
                    this.updateState(2);
                    this.appState.removeActiveItem("CheckTrackAccount");
                } else {
                    this.updateState(15);
                    try {
                        // The check logs in with a separate throwaway session. The head session's
                        // ids are not touched.
                        TrackSession check = new TrackSession(this.connectivity, this.config, this.appState);
                        long id = check.login();
                        if (id < 0L) {
                            this.updateState(3);
                            this.appState.removeActiveItem("CheckTrackAccount");
                        } else if (id == 0L) {
                            this.updateState(4);
                            this.appState.removeActiveItem("CheckTrackAccount");
                        } else {
                            this.updateState(5);
                            this.appState.removeActiveItem("CheckTrackAccount");
                            synchronized (lock) {
                                this.wakeRequested = false;
                            }
                            sessionCycle = 1;
                        }
                    } catch (Exception ignored) {
                        this.updateState(1);
                        this.appState.removeActiveItem("CheckTrackAccount");
                    }
                }
            }
            // Once the queue is empty the loop ends, and closeAll stops the service.
            if (session == null) {
                break;
            }
            if (this.isFlushRequested()) {
                // reset drops the head session's queued points and id and marks it ready.
                session.reset();
            }

            // A ready, drained session with an open id is finished. State 10 is shown while
            // keepAlive runs, then 11 on an ok reply or 8 otherwise. Setting wakeRequested makes
            // the next pass check the account, and lastCheck starts the 30 s wait before the next
            // login. A lost network instead retries after 10 s.
            if (session.canSend()) {
                int sendCode;
                try {
                    this.updateState(10);
                    sendCode = session.keepAlive();
                    if (sendCode != 2) {
                        this.updateState(8);
                    } else {
                        this.updateState(11);
                    }
                } catch (Exception ignored) {
                    this.updateState(1);
                    sleepMs = 10000L;
                    continue;
                }
                synchronized (lock) {
                    this.wakeRequested = true;
                }
                sleepMs = 1000L;
                this.lastCheck = SystemClock.elapsedRealtime();
            } else if (session.hasOfflinePoints()) {
                // Within 30 s of the last finished session, login is put off in 5 s steps with
                // state 6.
                boolean b = SystemClock.elapsedRealtime() - this.lastCheck < 30000L;
                if (b) {
                    this.updateState(6);
                    sleepMs = 5000L;
                } else {
                    long ok;
                    try {
                        this.updateState(15);
                        ok = session.login();
                    } catch (Exception ignored) {
                        this.updateState(1);
                        sleepMs = 10000L;
                        continue;
                    }
                    if (ok < 0L) {
                        this.updateState(3);
                        sleepMs = 10000L;
                        continue;
                    }
                    if (ok == 0L) {
                        this.updateState(4);
                        sleepMs = 10000L;
                        continue;
                    }

                    // The stop flag is checked again after the login request, before a track is
                    // opened.
                    if (isStopRequested()) {
                        break;
                    } else {
                        int session2 = this.config.getLiveTrackSession();
                        this.updateState(6);

                        try {
                            sleepMs = 0L;

                            // The stored session number is used as the index. After an ok reply
                            // the number is rotated and state 7 follows, and points are sent on
                            // the next pass. A rejection (state 9) also rotates the number so it
                            // is not reused. A negative code (state 8) retries the same number
                            // after 5 s.
                            int code = session.openTrack(session2);
                            if (code < 0) {
                                this.updateState(8);
                                sleepMs = 5000L;
                            } else {
                                if (code != 2) {
                                    this.updateState(9);
                                    this.rotateTrackNumber();
                                    sleepMs = 5000L;
                                    continue;
                                }
                                this.rotateTrackNumber();
                                this.updateState(7);
                            }
                        } catch (Exception e) {
                            this.updateState(1);
                            sleepMs = 10000L;
                            continue;
                        }
                    }
                }
            } else {
                // An opened, unclosed session with queued points sends one point per pass.
                boolean b = session.hasSession() && !session.isClosed() && session.pendingCount() > 0;
                if (!b) {
                    // The session has nothing to send and cannot be dropped yet. With no network
                    // it waits 10 s; with nothing queued and no id it waits 1 s in state 6.
                    // Otherwise it republishes stats without changing state and waits 1 s for
                    // points or for the ready flag.
                    if (!session.canStartLogin()) {
                        if (session.pendingCount() == 0) {
                            if (!session.isNetworkUp()) {
                                this.updateState(1);
                                sleepMs = 10000L;
                                continue;
                            }
                            if (!session.hasSession()) {
                                this.updateState(6);
                                sleepMs = 1000L;
                                continue;
                            }
                        }

                        TrackingService tservice = this.service;
                        int[] stats = this.collectStats();
                        if (tservice.started) {
                            tservice.handler.post(new StatsNotifyTask(tservice, stats));
                        }
                        sleepMs = 1000L;
                    } else {
                        // A ready session with no id and no points is discarded. State 0 and the
                        // wake flag make the next pass check the account at once, before the
                        // following session is handled.
                        synchronized (lock) {
                            this.pendingSessions.pollFirst();
                        }
                        this.updateState(0);
                        synchronized (lock) {
                            this.wakeRequested = true;
                        }
                        sleepMs = 0L;
                        continue;
                    }
                } else {
                    int code;
                    try {
                        // A negative code gives state 12 and a 0 gives state 13; each retries
                        // after 1 s with the next queued point. Code 2 gives state 14 and no
                        // delay, so the queue drains back to back.
                        code = session.sendPoint();
                        if (code < 0) {
                            this.updateState(12);
                            sleepMs = 1000L;
                            continue;
                        } else if (code != 2) {
                            this.updateState(13);
                            sleepMs = 1000L;
                            continue;
                        } else {
                            this.updateState(14);
                            sleepMs = 0L;
                            continue;
                        }
                    } catch (Exception ignored) {
                        this.updateState(1);
                        sleepMs = 10000L;
                        continue;
                    }
                }
            }
        }

        // Reached through a stop request, a break before openTrack, or an empty queue; every
        // remaining session is closed and the service is stopped.
        this.closeAll();
    }

    public TrackingWorker(TrackingService service, ConnectivityManager connectivity, SettingsStore config, AppState appState) {
        this.lock = new Object();
        this.pendingSessions = new LinkedList<>();
        this.stopRequested = false;
        this.sleeping = false;
        this.state = 0;
        this.flushRequested = false;
        this.wakeRequested = false;
        this.lastCheck = 0L;
        this.service = service;
        this.connectivity = connectivity;
        this.config = config;
        this.appState = appState;
    }

    /**
     * Sets the flag that forces an account check and cuts a current sleep short, so the check runs
     * on the next pass.
     */
    public void requestWake() {
        synchronized (lock) {
            this.wakeRequested = true;
        }
        this.interruptSleep();
    }
}
