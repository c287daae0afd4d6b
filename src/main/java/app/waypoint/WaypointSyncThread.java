/*
 * Runs a background loop that owns the waypoint list. It loads the file named in the preferences,
 * applies queued removals and additions to that file and sorts the list by name. It then measures
 * distances to the current position, picks the nearest waypoint of a known style and filters by
 * name and landing style for the selection screen. Other threads change flags and position under
 * this object's monitor, then call interrupt() to end the loop's day-long sleep. Each pass copies
 * the shared flags into locals first, so file and list work runs outside the lock, and results go
 * to the UI through runOnUiThread.
 */
package app.waypoint;

import c.b.a.callback.MessageListener;
import c.b.a.callback.WaypointView;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;
import app.ui.actions.WaypointCheckBoxTask;
import app.ui.actions.WaypointSelectUpdateTask;
import app.math.VarioUtils;
import app.util.AppHelpers;
import app.geometry.AngleMath;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class WaypointSyncThread extends Thread implements MessageListener
{
    public final SettingsStore preferences;
    public final FlightSettings options;
    /**
     * Must be a WaypointSelectActivity when set, because the loop casts it to that class before
     * posting updates.
     */
    public WaypointView listener = null;		// waypoint view listener
    /**
     * Checked under the monitor after the file writes and before a reload, so queued file changes
     * are written before the loop exits.
     */
    public boolean stopped;

    public boolean recalcPending;			    // flag to trigger recalculation of distances
    public boolean reloadPending;			    // flag to trigger a reload of waypoints
    public boolean nearbyOnly;					// flag desired filter for nearby waypoints
    public boolean landableOnly;               // flag desired filter for landing sites
    public String filterText;                  // desired filter for name
    public boolean filterChanged;				// flag for filter updates
    public double latitude;					// current latitude
    public double longitude;					// current longitude
    public float altitude;						// current altitude
    public boolean hasLocation;				// true if current location was available
    public boolean hasWaypoints;                // true if waypoints have been loaded
    public boolean readFailed;                  // true if waypoint read failed
    /**
     * Guarded by the monitor; entries the loop fails to write are put back at the front, so they
     * are tried first on the next pass.
     */
    public final ArrayList<Waypoint> pendingAppend;		// waypoints to be appended to the file
    /**
     * Entries to remove from the file; each entry removes at most one record whose fields all
     * match exactly. The queue is only taken once the temporary file and its header are written.
     */
    public final ArrayList<Waypoint> pendingRewrite;		// waypoints to be removed from the file
    /**
     * Refilled from the file on reload and rewrite, and sorted by name by the loop.
     */
    public final ArrayList<Waypoint> waypoints;		    // all waypoints currently stored
    /**
     * Replaced rather than changed in place by each distance recalculation; cleared when a reload,
     * rewrite or complete append makes it stale.
     */
    public ArrayList<Waypoint> visibleWaypoints;		    // waypoints sorted by distance to the current location
    /**
     * A copy, so later distance updates do not change it; null until a position is known, and kept
     * from the last pass that had one.
     */
    public Waypoint nearestWaypoint;                 // nearest known waypoint

    public final Comparator<Waypoint> nameComparator;
    public final Comparator<Waypoint> distanceComparator;
    public final Collator collator;

    public WaypointSyncThread(SettingsStore preferences, FlightSettings options)
    {
        super();

        this.listener = null;
        this.preferences = preferences;
        this.options = options;
        this.latitude = Double.NaN;
        this.longitude = Double.NaN;
        this.altitude = Float.NaN;
        this.stopped = false;
        this.filterText = "";

        pendingAppend = new ArrayList<>();
        pendingRewrite = new ArrayList<>();
        waypoints = new ArrayList<>();
        visibleWaypoints = new ArrayList<>();
        nearestWaypoint = null;
        recalcPending = true;
        reloadPending = true;
        hasWaypoints = false;
        hasLocation = false;
        readFailed = false;
        nearbyOnly = false;
        landableOnly = false;
        filterChanged = false;

        // Builds missing sort keys on first comparison; collator is read only when compare runs,
        // after the constructor has assigned it.
        nameComparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Waypoint w1 = (Waypoint)o1;
                Waypoint w2 = (Waypoint)o2;

                if (w1.sortKey == null) w1.buildSortKey();
                if (w2.sortKey == null) w2.buildSortKey();

                return collator.compare(w1.sortKey, w2.sortKey);
            }
        };

        // Float.compare places NaN after every number, so waypoints that were never measured sort
        // to the end.
        distanceComparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Waypoint w1 = (Waypoint)o1;
                Waypoint w2 = (Waypoint)o2;

                return Float.compare(w1.distance, w2.distance);
            }
        };

        collator = Collator.getInstance(Locale.US);
        collator.setStrength(Collator.NO_DECOMPOSITION);
    }

    /**
     * Removes the preference listener first so no further messages arrive, then sets stopped,
     * wakes the thread and waits at most one second for it to end.
     */
    public void stopLoading()
    {
        preferences.removeListener(this);

        synchronized (this) {
            stopped = true;
        }

        try {
            interrupt();
            join(1000);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Forgetting the position also requests a reload, which rereads the file and resets
     * hasLocation, so the UI learns that the position is gone.
     */
    public void clearLocation()
    {
        synchronized (this) {
            latitude = Double.NaN;
            longitude = Double.NaN;
            altitude = Float.NaN;
            reloadPending = true;
        }

        interrupt();
    }

    /**
     * Stores a new position only when there was none before, when it moved at least
     * options.waypointUpdateMinDistM, or when altitude switched between known and NaN. Any non-NaN
     * position still wakes the thread.
     */
    public void setLocation(double latitude, double longitude, float altitude)
    {
        synchronized (this) {
            boolean hadLocation = (Double.isNaN(this.latitude) == false) && (Double.isNaN(this.longitude) == false);

            // invalid location: ignore without waking the thread
            if ((Double.isNaN(latitude) == true) || (Double.isNaN(longitude) == true)) return;

            boolean mustUpdate;
            if (hadLocation == false) {
                // first valid location
                mustUpdate = true;
            } else {
                float distance = AngleMath.distance(latitude, longitude, this.latitude, this.longitude);
                boolean altMissChanged = Float.isNaN(this.altitude) != Float.isNaN(altitude);
                // E.g. with waypointUpdateMinDistM at 50, a move of 30 in AngleMath.distance units
                // keeps the stored position and skips the recalculation.
                mustUpdate = (distance >= options.waypointUpdateMinDistM) || altMissChanged;
            }

            if (mustUpdate)
            {
                this.altitude = altitude;
                this.latitude = latitude;
                this.longitude = longitude;
                this.recalcPending = true;
            }
        }

        interrupt();
    }

    @Override
    public void onMessage(String message)
    {
        // Only a change of the waypoint file preference wakes the loop; the loop then compares the
        // path itself and decides whether to reload.
        if (message.equals("pref_waypointFile")) interrupt();
    }

    @Override
    public void run()
    {
        // These locals shadow the fields of the same names. Each pass merges the fields into them
        // and clears the fields, so a request made during a pass is seen on the next one.
        String wpPath = "";

        boolean reload = true;
        boolean rewriteWaypoints = false;
        boolean appendWaypoints = false;
        boolean recalcPending = true;
        boolean sortPending = false;
        boolean applyFilter = false;
        boolean notifyUI = false;

        synchronized (this){
            wpPath = preferences.getWaypointFile();

            this.recalcPending = true;
            reloadPending = true;
        }

        while (true)
        {
            // get current flags
            synchronized (this){
                if (reloadPending) {
                    reload = true;
                    reloadPending = false;
                }

                // Compared on every pass, so a changed file path triggers a reload even when
                // reloadPending is not set.
                String updatePath = preferences.getWaypointFile();
                if (updatePath.equals(wpPath) == false){
                    reload = true;
                    wpPath = updatePath;
                }

                if (this.recalcPending){
                    recalcPending = true;
                    this.recalcPending = false;
                }

                if (filterChanged){
                    filterChanged = false;
                    applyFilter = true;
                    notifyUI = true;
                }

                // Only whether work is queued is sampled here; the lists themselves are copied
                // later, once the file is ready.
                rewriteWaypoints = pendingRewrite.isEmpty() == false;
                appendWaypoints = pendingAppend.isEmpty() == false;
            }

            // When the file fails isWritableFile, clearing wpPath makes the next wake-up see the
            // preference path as changed and try the load again. An empty preference path equals
            // "" and is not retried.
            if (reload && (VarioUtils.isWritableFile(wpPath) == false)){
                // waypoint file not usable -> reset state
                wpPath = "";

                // clear current list
                waypoints.clear();
                visibleWaypoints.clear();

                hasWaypoints = false;
                hasLocation = false;
                readFailed = true;

                // reset flags
                rewriteWaypoints = false;
                appendWaypoints = false;
                reload = false;
                recalcPending = false;
                sortPending = false;
                applyFilter = true;
                notifyUI = true;
            }

            // Rewrites the file without the queued removals: it rereads the file, writes the kept
            // records to <path>.tmp, then swaps files through <path>.bak. If either path is a
            // directory or an old file there cannot be deleted, nothing is written and the
            // removals stay queued for a later pass.
            if (rewriteWaypoints){
                if (wpPath.isEmpty() == false && VarioUtils.isWritableFile(wpPath)) {
                    File bkpFile = new File(AppHelpers.concatPair(wpPath, ".bak"));
                    if ((bkpFile.isDirectory() == false) && (!bkpFile.exists() || !bkpFile.isFile() || bkpFile.delete())){
                        File tmpFile = new File(AppHelpers.concatPair(wpPath, ".tmp"));
                        if ((tmpFile.isDirectory() == false) && (!tmpFile.exists() || !tmpFile.isFile() || tmpFile.delete())){

                            WaypointFileReader reader = new WaypointFileReader(wpPath);

                            // clear current list
                            waypoints.clear();
                            visibleWaypoints.clear();

                            // The file is reread rather than the in-memory list reused, so the
                            // rewrite starts from what is on disk now.
                            if (reader.readAll(waypoints)) {

                                // create temporary target file
                                OutputStreamWriter writer = null;
                                boolean writerReady = false;
                                String filePath = tmpFile.getAbsolutePath();
                                if (filePath.isEmpty() == false) {
                                    try {
                                        tmpFile = new File(filePath);
                                        // createNewFile can succeed here because any old temporary
                                        // file was deleted above; append mode on a new file writes
                                        // from the start.
                                        if ((tmpFile.isDirectory() == false) && (tmpFile.createNewFile() && tmpFile.isFile())) {
                                            FileOutputStream stream = new FileOutputStream(tmpFile, true);
                                            writer = new OutputStreamWriter(stream);
                                            writerReady = true;
                                        }
                                    } catch (IOException e) {
                                        writerReady = false;
                                    }
                                }

                                if (writerReady) {
                                    boolean processok = false;
                                    try {
                                        // Same column layout as formatCupLine produces: 11 fields,
                                        // with three empty ones before the description.
                                        writer.append("name,code,country,lat,lon,elev,style,rwdir,rwlen,freq,desc").append("\n");
                                        processok = true;
                                    } catch (IOException e) {
                                        processok = false;
                                    }

                                    if (processok) {

                                        ArrayList<Waypoint> pending;
                                        // Removal entries that match no record are dropped along
                                        // with the cleared queue.
                                        synchronized (this){
                                            pending = new ArrayList<Waypoint>(pendingRewrite);
                                            pendingRewrite.clear();
                                        }

                                        // sanitize current list
                                        ArrayList<Waypoint> exclude = new ArrayList<>();
                                        for (Waypoint wp : waypoints){
                                            Waypoint hit = null;
                                            for (Waypoint removeWp : pending){
                                                // Every stored field must match, the coordinates by
                                                // ==. Each entry is used once, so two identical
                                                // records need two entries to remove both.
                                                if ((wp.latitude == removeWp.latitude)
                                                        && (wp.longitude == removeWp.longitude)
                                                        && (wp.altitude == removeWp.altitude)
                                                        && (wp.style == removeWp.style)
                                                        && wp.name.equals(removeWp.name)
                                                        && wp.country.equals(removeWp.country)
                                                        && wp.code.equals(removeWp.code)
                                                        && wp.description.equals(removeWp.description))
                                                {
                                                    hit = removeWp;
                                                    break;
                                                }
                                            }
                                            if (hit != null) {
                                                exclude.add(wp);
                                                pending.remove(hit);
                                            }
                                            else {
                                                // write waypoint into file
                                                try {
                                                    writer.append(WaypointTypes.toCupLine(wp)).append("\n");
                                                } catch (IOException e) {
                                                    processok = false;
                                                }
                                            }
                                            if (processok == false) break;
                                        }
                                        // Drops the removed records from memory as well, so the
                                        // list and the file agree.
                                        waypoints.removeAll(exclude);

                                        boolean wasClosed = false;
                                        try {
                                            writer.close();
                                            wasClosed = true;
                                        } catch (IOException e) {
                                            wasClosed = false;
                                        }

                                        // The original becomes the backup and the temporary file
                                        // becomes the original. If that second rename fails the
                                        // backup is renamed back; on success the backup is
                                        // deleted. If the first rename fails, the original stays
                                        // in place.
                                        if (wasClosed && processok){
                                            // move temporary file and backup to normal location
                                            File idxFile = new File(wpPath);
                                            bkpFile.delete();
                                            if (idxFile.renameTo(bkpFile)) {
                                                if (tmpFile.renameTo(idxFile) == false) {
                                                    // try to revert the operation
                                                    bkpFile.renameTo(idxFile);
                                                } else {
                                                    // finalized change, drop old version
                                                    bkpFile.delete();
                                                }
                                            }
                                        } else {
                                            // remove the incompletely written temporal file
                                            tmpFile.delete();
                                        }
                                    } else {
                                        // remove the unwritten temporal file
                                        try {
                                            writer.close();
                                        } catch (IOException e) {
                                        }
                                        tmpFile.delete();
                                    }
                                }
                            }
                        }
                    }
                }

                // The list may have been cleared or reread, so it is sorted, measured and filtered
                // again.
                recalcPending = true;
                rewriteWaypoints = false;
                sortPending = true;
                applyFilter = true;
            }

            // Appends by renaming the file to <path>.tmp, appending lines there and renaming it
            // back, so the original path does not exist meanwhile. E.g. with five queued and the
            // third write failing, two are written and added to the list, and the last three go
            // back to the front of pendingAppend.
            if (appendWaypoints){
                if (wpPath.isEmpty() == false && VarioUtils.isWritableFile(wpPath)) {
                    File tmpFile = new File(AppHelpers.concatPair(wpPath, ".tmp"));
                    if ((tmpFile.isDirectory() == false) && (!tmpFile.exists() || !tmpFile.isFile() || tmpFile.delete())){
                        File idxFile = new File(wpPath);
                        if (idxFile.renameTo(tmpFile)) {

                            ArrayList<Waypoint> pending;
                            synchronized (this){
                                pending = new ArrayList<Waypoint>(pendingAppend);
                                pendingAppend.clear();
                            }

                            OutputStreamWriter writer = null;
                            boolean writerReady = false;
                            String filePath = tmpFile.getAbsolutePath();
                            if (filePath.isEmpty() == false){
                                try {
                                    tmpFile = new File(filePath);
                                    // No createNewFile here: the temporary file is the renamed
                                    // original and must already exist.
                                    if ((tmpFile.isDirectory() == false) && tmpFile.isFile()){
                                        FileOutputStream stream = new FileOutputStream(tmpFile, true);
                                        writer = new OutputStreamWriter(stream);
                                        writerReady = true;
                                    }
                                } catch (IOException e) {
                                    writerReady = false;
                                }
                            }

                            int writtenCount = 0;
                            if (writerReady) {

                                boolean loopWaypoints = true;
                                for (Waypoint wp : pending){

                                    boolean writeOK = false;
                                    try {
                                        writer.append(WaypointTypes.toCupLine(wp)).append("\n");
                                        writeOK = true;
                                    } catch (IOException e) {
                                        writeOK = false;
                                    }

                                    if (writeOK){
                                        // Only written waypoints join the in-memory list, which
                                        // keeps it in step with the file.
                                        waypoints.add(wp);
                                        writtenCount++;
                                    } else {
                                        loopWaypoints = false;
                                        break;
                                    }
                                }

                                boolean wasClosed = false;
                                try {
                                    writer.close();
                                    wasClosed = true;
                                } catch (IOException e) {
                                    wasClosed = false;
                                }

                                // The distance list is dropped only after a complete write; the
                                // recalculation rebuilds it when a position is known.
                                if (wasClosed && loopWaypoints){
                                    visibleWaypoints.clear();
                                }
                            }

                            // Unwritten entries go back ahead of anything queued meanwhile. The
                            // temporary file is then renamed back even after a failed write, so
                            // the lines written so far stay in the file.
                            if (writtenCount < pending.size()) {
                                synchronized (this){
                                    pendingAppend.addAll(0, pending.subList(writtenCount, pending.size()));
                                }
                            }

                            // move back written file
                            tmpFile.renameTo(idxFile);
                        }
                    }
                }

                recalcPending = true;
                appendWaypoints = false;
                sortPending = true;
                applyFilter = true;
            }

            synchronized (this){
                // Checked after the file writes, so queued changes reach the file, but before a
                // reload or any UI work.
                if (stopped) break;
            }

            // readFailed comes from the reader, so a bad record sets it even when earlier records
            // loaded. hasLocation is reset so the recalculation below reports the position anew
            // for the new list.
            if (reload){

                // reload waypoints
                waypoints.clear();
                visibleWaypoints.clear();

                WaypointFileReader reader = new WaypointFileReader(wpPath);
                readFailed = reader.readAll(waypoints) == false;

                hasWaypoints = waypoints.size() > 0;
                hasLocation = false;

                sortPending = true;
                recalcPending = true;
                notifyUI = true;
                applyFilter = true;
                reload = false;
            }

            // Name order is the base order, which the filter uses whenever the nearby filter is
            // off or no position is known.
            if (sortPending) {
                // resort entire list per default sort method
                Collections.sort(waypoints, nameComparator);
                sortPending = false;
            }

            // The position is copied under the monitor so all three values come from the same
            // setLocation call.
            if (recalcPending)
            {
                boolean hasLocation = false;
                double lat;
                double lon;
                float alt;
                synchronized (this){
                    lat = latitude;
                    lon = longitude;
                    alt = altitude;
                }
                if ((Double.isNaN(lat) == false) && (Double.isNaN(lon) == false))
                {
                    // update current distance data
                    for (Waypoint wp : waypoints){
                        wp.updateRelativeTo(lat, lon, alt);
                    }

                    // generate a new list sorted by distance
                    visibleWaypoints = new ArrayList<Waypoint>(waypoints);
                    Collections.sort(visibleWaypoints, distanceComparator);

                    hasLocation = true;
                }

                // Without a position the local flag stays set, so each later pass retries until
                // one arrives; notifyUI fires only when availability changes.
                recalcPending = hasLocation == false;
                if (this.hasLocation != hasLocation){
                    notifyUI = true;
                }
                this.hasLocation = hasLocation;

                // update nearest waypoint data
                synchronized (this)
                {
                    // Under the monitor, so a reader holding the lock sees either the old or the
                    // new nearest waypoint; without a position the previous value is kept.
                    if (hasLocation) {
                        nearestWaypoint = null;
                        for (int i = 0; i < visibleWaypoints.size(); i++)
                        {
                            Waypoint wp = visibleWaypoints.get(i);

                            // test if the waypoint has a known style
                            boolean isKnownStyle = false;
                            // The first waypoint in distance order whose style is in knownStyles
                            // wins, so hotspots and unknown styles are skipped. E.g. if the
                            // closest has style 31 and the next style 3, the second is chosen.
                            for (int style : WaypointTypes.knownStyles){
                                if (wp.style == style) {
                                    isKnownStyle = true;
                                    break;
                                }
                            }

                            if (isKnownStyle){
                                nearestWaypoint = wp.copy();
                                break;
                            }
                        }
                    }
                }
            }

            if (applyFilter) {

                ArrayList<Waypoint> source;

                boolean landableOnly;
                String filterText;
                synchronized (this){
                    landableOnly = this.landableOnly;
                    filterText = this.filterText;

                    // The nearby filter uses the distance-ordered list only when a position is
                    // known; otherwise it falls back to name order.
                    if (this.nearbyOnly && hasLocation) {
                        source = visibleWaypoints;
                    } else {
                        source = waypoints;
                    }
                }

                ArrayList<Waypoint> selection = new ArrayList<Waypoint>();

                // Null or empty text keeps every waypoint, dropping only non-landing styles when
                // landableOnly is set.
                if (filterText == null || filterText.isEmpty()) {

                    // --------- CLAUSE 1: empty string; return all waypoints matching style
                    for (Waypoint wp : source){
                        boolean match = true;
                        if (WaypointTypes.isLandingStyle(wp.style) == false && landableOnly) match = false;
                        if (match) selection.add(wp);
                    }
                }
                else {
                    // --------- CLAUSE 2: non-empty string
                    String matchText = filterText.toLowerCase(Locale.US);

                    // ---- first search for all waypoints that begin exactly with the string
                    for (Waypoint wp : source){
                        boolean match = true;
                        if (WaypointTypes.isLandingStyle(wp.style) == false && landableOnly) match = false;
                        if (match)
                        {
                            // The filter text is lowercased but not trimmed, while names are both
                            // lowercased and trimmed.
                            String name = wp.name.toLowerCase(Locale.US).trim();
                            match = name.startsWith(matchText);
                        }
                        if (match) selection.add(wp);
                    }

                    // The second pass adds names that contain the text but do not start with it,
                    // so prefix hits come first and none is added twice. E.g. with
                    // searchFilterSwitchLength 3, "al" finds only names starting with al, while
                    // "alp" also finds "Malpensa" after "Alpe".
                    if (matchText.length() >= options.searchFilterSwitchLength) {

                        // ---- search all waypoints that contain the search string at any position
                        for (Waypoint wp : source){
                            boolean match = true;
                            if (WaypointTypes.isLandingStyle(wp.style) == false && landableOnly) match = false;
                            if (match)
                            {
                                String name = wp.name.toLowerCase(Locale.US).trim();
                                match = name.startsWith(matchText) == false;
                                if (match) match = name.contains(matchText);
                            }
                            if (match) selection.add(wp);
                        }
                    }
                }

                // The update runs later on the activity's UI thread with this selection list,
                // which the loop never touches again.
                synchronized (this){
                    if (listener != null) {
                        WaypointSelectActivity activity = (WaypointSelectActivity) listener;
                        activity.runOnUiThread(new WaypointSelectUpdateTask(activity, wpPath, selection, readFailed));
                    }
                    // The check box state is refreshed after every filter run as well.
                    notifyUI = true;
                    applyFilter = false;
                }
            }

            if (notifyUI){
                synchronized (this){
                    if (listener != null) {
                        WaypointSelectActivity activity = (WaypointSelectActivity) listener;
                        activity.runOnUiThread(new WaypointCheckBoxTask(activity, hasWaypoints, hasLocation));
                    }
                    notifyUI = false;
                }
            }

            try {
                // Sleeps 86,400,000 ms, one day, so passes are driven by interrupt(). An interrupt
                // that arrives during a pass leaves the flag set, which makes this sleep throw at
                // once, so the request is not lost.
                sleep(86400000);
            } catch (InterruptedException e) {
            }
        }
    }
}
