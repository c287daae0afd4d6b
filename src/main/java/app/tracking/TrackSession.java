/*
 * Holds one live-tracking upload against the configured server: settings read once in the
 * constructor, a queue of pending TrackPoints, and the login, session and packet ids. The expected
 * order is login, then openTrack to get a session id, then repeated sendPoint calls that drain the
 * queue one point per request, and finally keepAlive, which sends a leolive=3 request and closes
 * the session. The queue and the ready and closed flags are guarded by lock, while the id fields
 * are written without it. Each network method throws when no network is active, except keepAlive
 * on an already closed session, which returns 2.
 */
package app.tracking;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.math.VarioUtils;
import app.settings2.AppState;
import app.settings2.SettingsStore;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.Locale;

public class TrackSession {
    public final TrackConnection client;
    public final String username;
    public final String password;
    public final String vehicleName;
    public final int vehicleType;
    public final boolean hasExtras;
    public final boolean offsetEnabled;
    /**
     * Read from liveTrackIntervalSec while holding the prefs monitor, and sent as trk1 when the
     * track is opened.
     */
    public final int trackNumber;
    public final LinkedList<TrackPoint> pendingPoints;
    public final ConnectivityManager connectivity;
    /**
     * Stays NaN until sendPoint sees a point with both pressure and altitude. It then holds the
     * VarioUtils.seaLevelPressure result used for all later points.
     */
    public float baseAltitude;
    public long loginId;
    /**
     * 0 means no open session, and hasSession tests for a value above 0. The packet id starts at 1
     * after openTrack and rises by one per point sent.
     */
    public long sessionId;
    public long packetId;
    public int lastResponseCode;
    /**
     * Set by reset or markReady. Both canSend and canStartLogin require it, so a session is only
     * finished or dropped after this is set.
     */
    public boolean ready;
    public boolean closed;
    public long lastSentTime;
    /**
     * Added to each point's time before it is sent; see sendPoint.
     */
    public long timeOffset;
    public final Object lock;

    public TrackSession(ConnectivityManager connectivity, SettingsStore prefs, AppState appState) {
        this.pendingPoints = new LinkedList<>();
        this.client = new TrackConnection();
        this.baseAltitude = Float.NaN;
        this.loginId = 0L;
        this.sessionId = 0L;
        this.packetId = 0L;
        this.lastResponseCode = 0;
        this.ready = false;
        this.closed = false;
        this.lastSentTime = 0L;
        this.timeOffset = 0L;
        this.lock = new Object();
        this.client.baseUrl = prefs.getLiveTrackServer();
        this.connectivity = connectivity;
        this.username = prefs.getLiveTrackUser();
        this.password = prefs.getLiveTrackSecurePass();
        String vehicle = prefs.getGliderId();
        // An empty glider id is sent as vname "Unknown".
        if (vehicle.isEmpty()) {
            vehicle = "Unknown";
        }
        this.vehicleName = vehicle;
        this.vehicleType = prefs.getListGliderType();
        boolean pilotSet = !appState.getReplayFile().isEmpty();
        this.hasExtras = pilotSet;
        boolean withOffset = AppState.logging ? true : false;
        this.offsetEnabled = withOffset;
        synchronized (prefs) {
            this.trackNumber = prefs.liveTrackIntervalSec;
        }
    }

    /**
     * Returns loginId only when the server replies with a positive number, and -1 in every other
     * case. loginId itself keeps the raw result: -1 for a bad URL or a failed connect, the read
     * result for an empty or failed read, and 0 for a reply that is not a plain number. Example:
     * "123456" gives 123456, while "denied", or a number followed by a newline, sets loginId to 0
     * and returns -1.
     */
    public long login() throws Exception {
        if (!isNetworkUp()) {
            throw new Exception("No net");
        }
        String loginUrl = String.format(Locale.US, "%s/client.php?op=login&user=%s&pass=%s", client.baseUrl,
                URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"));
        client.lastResponse = null;
        long result = -1L;
        URL url = null;
        try {
            url = new URL(loginUrl);
        } catch (MalformedURLException ignored) {
            // result stays -1
        }
        // Connect and read each get a 12 second timeout.
        if (url != null && client.connect(url, 12000)) {
            byte[] buf = new byte[256];
            int received = client.readResponse(buf);
            if (received <= 0) {
                result = received;
            } else {
                client.lastResponse = new String(buf, 0, received);
                result = 0L;
                try {
                    result = Long.parseLong(client.lastResponse);
                } catch (NumberFormatException ignored) {
                    // a non-numeric reply counts as 0
                }
            }
        }
        loginId = result;
        lastResponseCode = client.responseCode;
        if (result > 0L) {
            // the formatted id is not used
            String.format(Locale.US, "%08x", result).toUpperCase();
            return loginId;
        }
        return -1L;
    }

    /**
     * Returns 2 at once if the session is already closed. Otherwise it sends the leolive=3 request
     * for the current sid and pid up to three times, dropping the connection after each attempt,
     * and returns 2 on the first ok reply. If all three attempts fail it returns 0. In both cases
     * the session ends closed, with its ids cleared and its queue emptied.
     */
    public int keepAlive() throws Exception {
        if (isClosed()) {
            return 2;
        }
        if (!isNetworkUp()) {
            throw new Exception("No net");
        }
        int result = -1;
        for (int i = 0; i < 3; i++) {
            result = client.sendRequest(String.format(Locale.US, "%s/track.php?leolive=3&sid=%d&pid=%d&prid=0",
                    client.baseUrl, sessionId, packetId), 20000);
            HttpURLConnection conn = client.connection;
            if (conn != null) {
                conn.disconnect();
                client.connection = null;
            }
            lastResponseCode = client.responseCode;
            if (result == 2) {
                close();
                return result;
            }
        }
        close();
        return 0;
    }

    /**
     * Asks the server to open a track, using pid 1 and a candidate id built from the login id and
     * sessionIndex. On an ok reply (2) the candidate becomes sessionId and packetId starts at 1.
     * On any other reply both are reset to 0, so hasSession stays false. Since the top bit is
     * always set, any accepted candidate is positive.
     */
    public int openTrack(int sessionIndex) throws Exception {
        if (!isNetworkUp()) {
            throw new Exception("No net");
        }
        // low 24 bits of the login id, session number in bits 24-30, top bit set
        long sid = (sessionIndex & 127L) << 24;
        // Example: loginId 0x12345678 with sessionIndex 5 gives 0x345678 | 0x05000000 | 0x80000000
        // = 0x85345678, sent as sid=2234799736. sessionIndex 128 masks to the same id as 0.
        long candidate = (loginId & 16777215L) | sid | 2147483648L;
        int result = client.sendRequest(String.format(Locale.US,
                "%s/track.php?leolive=2&sid=%d&pid=%d&client=%s&v=%s&user=%s&pass=%s&trk1=%d&vtype=%d&vname=%s",
                client.baseUrl, candidate, 1, "TotalVario", "18b", URLEncoder.encode(username, "UTF-8"),
                URLEncoder.encode(password, "UTF-8"), trackNumber, vehicleType,
                URLEncoder.encode(vehicleName, "UTF-8")), 20000);
        lastResponseCode = client.responseCode;
        if (result == 2) {
            sessionId = candidate;
            packetId = 1L;
        } else {
            packetId = 0L;
            sessionId = 0L;
        }
        return result;
    }

    /**
     * Takes one point from the head of the queue and posts it with the current pid. It returns 2
     * without contacting the server when the session is closed or the queue is empty. It returns 0
     * without sending when no altitude can be found; that point is then dropped and the pid is not
     * advanced. Otherwise it returns sendRequest's code.
     */
    public int sendPoint() throws Exception {
        if (!isNetworkUp()) {
            throw new Exception("No net");
        }
        synchronized (lock) {
            if (closed) {
                return 2;
            }
        }
        TrackPoint point;
        synchronized (lock) {
            point = pendingPoints.poll();
        }
        if (point == null) {
            return 2;
        }
        // With both flags set, the offset is measured once, on the packet with pid 1, as
        // wall-clock time minus the point's time, and reused for later points. Otherwise point
        // times are sent unchanged.
        if (offsetEnabled && hasExtras) {
            if (packetId == 1L) {
                timeOffset = System.currentTimeMillis() - point.time;
            }
        } else {
            timeOffset = 0L;
        }
        // Example: a time of 90500 ms with offset 0 gives tm=90, because integer division drops
        // the fraction.
        long timeSec = (point.time + timeOffset) / 1000L;
        if (Float.isNaN(baseAltitude) && !Float.isNaN(point.pressure) && !Float.isNaN(point.altitude)) {
            baseAltitude = (float) VarioUtils.seaLevelPressure(point.pressure, point.altitude);
        }
        float alt;
        // Once baseAltitude is known, altitude is recomputed from each point's pressure against
        // it. Without pressure, or before a base exists, the point's own altitude is used.
        if (Float.isNaN(point.pressure) || Float.isNaN(baseAltitude)) {
            alt = point.altitude;
        } else {
            alt = (float) VarioUtils.pressureAltitude(baseAltitude, point.pressure);
        }
        if (Float.isNaN(alt)) {
            return 0;
        }
        double lat = point.latitude;
        double lon = point.longitude;
        // A missing speed or course is sent as 0. Speed is scaled by 3.6, so 10.0 is sent as
        // sog=36.
        float spd = Float.isNaN(point.speed) ? 0.0F : point.speed * 3.6F;
        float crs = Float.isNaN(point.course) ? 0.0F : point.course;
        int result = client.sendRequest(String.format(Locale.US,
                "%s/track.php?leolive=4&sid=%d&pid=%d&lat=%f&lon=%f&alt=%.0f&sog=%.0f&cog=%.0f&tm=%d",
                client.baseUrl, sessionId, packetId, lat, lon, alt, spd, crs, timeSec), 12000);
        lastResponseCode = client.responseCode;
        // The pid rises even when the reply is negative or a rejection, so a failed point is not
        // retried and the next point takes the next pid.
        packetId++;
        return result;
    }

    public boolean canStartLogin() {
        synchronized (lock) {
            // True for a ready session that never got an id, or whose id was cleared, and that has
            // nothing queued. TrackingWorker then removes it from its queue.
            return !hasSession() && ready && pendingCount() == 0;
        }
    }

    public boolean canSend() {
        synchronized (lock) {
            // TrackingWorker takes this as the signal to finish the session with keepAlive.
            return !isClosed() && hasSession() && ready && pendingCount() == 0;
        }
    }

    public boolean isNetworkUp() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Drops queued points and the session id and marks the session ready, but leaves closed
     * unchanged.
     */
    public void reset() {
        synchronized (lock) {
            sessionId = 0L;
            ready = true;
            pendingPoints.clear();
        }
    }

    public int pendingCount() {
        synchronized (lock) {
            return pendingPoints.size();
        }
    }

    public boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }

    public boolean hasSession() {
        // Not guarded by lock, unlike the queue and the flags.
        return sessionId > 0L;
    }

    public boolean hasOfflinePoints() {
        // Points are waiting but no track is open yet. TrackingWorker then logs in and opens one.
        return !hasSession() && !isClosed() && pendingCount() > 0;
    }

    public final void close() {
        // The ids are cleared outside lock. Only the closed flag and the queue are changed under
        // it.
        loginId = 0L;
        packetId = 0L;
        sessionId = 0L;
        synchronized (lock) {
            closed = true;
            pendingPoints.clear();
        }
    }

    public void markReady() {
        synchronized (lock) {
            ready = true;
        }
    }
}
