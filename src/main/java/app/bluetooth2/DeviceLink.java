/*
 * Links the app's device settings to its two connection paths and to the parser in protocol. start
 * reads the saved mode and device entry and starts either externalLink or the classic path. The
 * classic path is a BluetoothInterface with a ConnectThread, ReceiveThread and DeviceWriter.
 * Outgoing text goes through send and pause into the DeviceWriter queue. forward runs each line it
 * is given through the parser and passes the results to the flight controller. setState,
 * onFlightCommand and forward all change parser and app state while holding the parser object's
 * own lock. A bounded text log and an optional debug activity mirror status and traffic, with
 * activity updates posted to its UI thread.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import app.ballistics.BaseState;
import app.ballistics.FlightController;
import app.ballistics.SensorState;
import c.b.a.callback.DebugView;
import c.b.a.callback.StreamThread;
import app.settings.BlueflyVarioParser;
import app.settings.DeviceTypes;
import app.settings2.SettingsStore;
import app.ui.actions.BluetoothDebugConnectTask;
import app.ui.actions.BluetoothDebugStateTask;
import app.ui.actions.BluetoothDebugUpdater;

import com.rennevik.totalvario.ui.BluetoothDebugActivity;

public class DeviceLink {
    /**
     * Always cast to BlueflyVarioParser where used; while null, parsing and the state changes that
     * need it are skipped.
     */
    public StreamThread protocol;
    public final SettingsStore settings;
    public final BleInterface externalLink;
    public final BluetoothInterface btInterface;
    /**
     * Debug activity; while set, state and log changes are posted to it.
     */
    public DebugView monitor;
    public final BluetoothAdapter adapter;
    /**
     * True while externalLink has been started and not yet stopped.
     */
    public boolean connectRequested = false;
    /**
     * Last value passed to setState, replayed to the monitor when one is attached.
     */
    public int mode;
    /**
     * True while the classic BluetoothInterface path has been started and not yet stopped.
     */
    public boolean bluetoothStarted;

    /**
     * Initial capacity a little above the 8000-character trim limit in appendLog, so a short line
     * can be appended without the buffer growing.
     */
    public final StringBuffer logBuffer = new StringBuffer(8100);

    /**
     * Controls whether logError and forward write to the log; plain log calls always do.
     */
    public boolean traceEnabled = false;

    public DeviceLink(Context ctx1, SettingsStore settings1) {
        protocol = null;
        monitor = null;
        mode = 0;
        bluetoothStarted = false;
        adapter = BluetoothAdapter.getDefaultAdapter();
        settings = settings1;
        externalLink = new BleInterface(ctx1, settings1, this);
        btInterface = new BluetoothInterface(ctx1, settings1, this);
    }

    /**
     * The device setting holds several lines and only the last is used: for "a\nb\nc" the result
     * is "c". A value without a newline gives "", which start rejects as an invalid address.
     */
    public final String lastLine(String data) {
        String result = "";
        String[] parts = data.split("\n");
        if (parts.length > 1) {
            result = parts[parts.length - 1];
        }

        return result;
    }

    /**
     * Each check logs its reason and returns, so nothing starts without an enabled adapter,
     * external devices enabled and a valid device address. Starting one path first stops the other
     * if it is running.
     */
    public void start() {
        if (adapter == null) {
            log("No BT adapter found");
            return;
        }

        if (!adapter.isEnabled()) {
            log("BT adapter is not enabled");
            return;
        }

        if (!settings.isEnableExternal()) {
            log("External is not enabled");
            return;
        }

        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
            log("Cancelled BT discovery");
        }

        // Mode 0 uses externalLink with the last saved device of that kind; the classic path is
        // stopped first.
        if (settings.getBluetoothMode() == 0) {
            if (bluetoothStarted) {
                btInterface.stop();
                bluetoothStarted = false;
            }

            String device = settings.getLastBleDeviceName();

            if (device.isEmpty()) {
                log("No device configured");
                return;
            }

            String mac = lastLine(device);
            // checkBluetoothAddress accepts only six colon-separated uppercase hex pairs, so a
            // lowercase or malformed entry stops here.
            if (mac == null || mac.isEmpty() || !BluetoothAdapter.checkBluetoothAddress(mac)) {
                log("No valid MAC configured");
                return;
            }

            // connectRequested makes repeated start calls start externalLink only once.
            if (!connectRequested) {
                externalLink.start(mac);
                connectRequested = true;
            }
        } else {
            if (connectRequested) {
                externalLink.stop();
                connectRequested = false;
            }

            String device = settings.getBlueDeviceName();

            if (device.isEmpty()) {
                log("No device configured");
                return;
            }

            String mac = lastLine(device);
            if (mac == null || mac.isEmpty() || !BluetoothAdapter.checkBluetoothAddress(mac)) {
                log("No valid MAC configured");
                return;
            }

            // Builds and starts the classic path inline: a new ConnectThread with its reader and
            // writer threads, all sharing bt.
            if (!bluetoothStarted) {
                final BluetoothInterface bt = btInterface;
                bt.logger.log("Start BT interface");
                final int connectMode = bt.config.getBluetoothMode();
                bt.logger.log("BT mode: " + (connectMode == 1 ? "Secure" : "Normal"));
                bt.logger.log("Device " + mac);
                // bt.running guards against building a second set of threads for the same
                // interface.
                if (bt.running) {
                    bt.logger.log("Already active");
                } else {
                    bt.running = true;
                    bt.connectThread = new ConnectThread(bt);
                    bt.receiveThread = new ReceiveThread(bt, bt.connectThread);
                    final DeviceWriter sendThread = bt.sendThread = new DeviceWriter(bt, bt.connectThread);
                    final ConnectThread connection = bt.connectThread;
                    final ReceiveThread receiveThread = bt.receiveThread;
                    if (connection.bluetoothAdapter != null && BluetoothAdapter.checkBluetoothAddress(mac)) {
                        boolean running;
                        synchronized (connection.stateLock) {
                            running = connection.connected;
                        }

                        // Started only if no run loop is active, judged by connected under
                        // stateLock.
                        if (!running) {
                            // Both thread references must be in place before connection.start(),
                            // because its run and closeConnection call them.
                            connection.writerThread = sendThread;
                            connection.readerThread = receiveThread;
                            // Written under stateLock, which connectSocket also enters before it
                            // reads the address and mode.
                            synchronized (connection.stateLock) {
                                connection.deviceAddress = mac;
                                connection.connectMode = connectMode;
                            }
                            connection.start();

                            final DeviceWriter writer = connection.writerThread;
                            boolean writerRunning;
                            synchronized (writer.lock) {
                                writerRunning = writer.running;
                            }
                            // Each worker is started only if its running flag is clear, since
                            // calling start twice on a Thread throws IllegalThreadStateException.
                            if (!writerRunning) {
                                writer.start();
                            }

                            final ReceiveThread reader = connection.readerThread;
                            boolean readerRunning;
                            synchronized (reader.lock) {
                                readerRunning = reader.running;
                            }
                            if (!readerRunning) {
                                reader.start();
                            }
                        }
                    }
                }
            }

            // Set even when bt was already active, so stop still shuts the classic path down.
            bluetoothStarted = true;
        }
    }

    /**
     * Stops whichever path is marked as started and clears both flags, so repeated calls do
     * nothing more.
     */
    public void stop() {
        if (bluetoothStarted) {
            btInterface.stop();
        }

        bluetoothStarted = false;
        if (connectRequested) {
            externalLink.stop();
        }

        connectRequested = false;
    }
    
    /**
     * Mode 3 marks the device connected and sets sentFlag, which forward needs before parsing
     * anything. Mode 0 resets parser state, sensor data, version and sentence type. Mode 1 sets
     * BluetoothTrying and mode 2 clears it. Every mode clears the update-pending flag.
     */
    public void setState(int mode1) {
        mode = mode1;

        if (protocol != null) {
            BlueflyVarioParser state = (BlueflyVarioParser) protocol;
            // Holding the parser's lock makes these updates atomic with forward and
            // onFlightCommand, which lock the same object.
            synchronized (state) {
                ((BlueflyVarioParser) protocol).deviceLink = this;

                if (mode1 == 3) {
                    ((BlueflyVarioParser) protocol).resetState();
                    ((BlueflyVarioParser) protocol).sentFlag = true;
                    ((BlueflyVarioParser) protocol).clearCommandQueue();
                    ((BlueflyVarioParser) protocol).appState.setDeviceConnected(true);
                    ((BlueflyVarioParser) protocol).appState.removeActiveItem("BluetoothTrying");
                } else if (mode1 == 0) {
                    ((BlueflyVarioParser) protocol).resetState();
                    ((BlueflyVarioParser) protocol).sensorState.set(SensorState.EMPTY);
                    ((BlueflyVarioParser) protocol).appState.setDeviceConnected(false);
                    ((BlueflyVarioParser) protocol).appState.removeActiveItem("BluetoothTrying");
                    ((BlueflyVarioParser) protocol).appState.setBlueflyVersion(0);
                    ((BlueflyVarioParser) protocol).appState.setDeviceType(0);
                    ((BlueflyVarioParser) protocol).clearCommandQueue();
                } else if (mode1 == 1) {
                    ((BlueflyVarioParser) protocol).appState.addActiveItem("BluetoothTrying");
                } else if (mode1 == 2) {
                    ((BlueflyVarioParser) protocol).appState.removeActiveItem("BluetoothTrying");
                }

                ((BlueflyVarioParser) protocol).appState.setUpdatePending(false);
            }
        }

        // Posted to the activity's UI thread, where its views can be changed.
        if (monitor != null) {
            ((BluetoothDebugActivity) monitor).runOnUiThread(new BluetoothDebugStateTask((BluetoothDebugActivity) monitor, mode));
        }
    }

    public void setTrace(boolean trace) {
        if (trace) {
            traceEnabled = true;
            log("Trace ON");
        } else {
            log("Trace OFF");
            traceEnabled = false;
        }
    }

    /**
     * Trim example: at 8050 characters with a 100-character first line, one pass drops that line,
     * leaving 7950, then the new line is added. The buffer can end above 8000 and is trimmed on
     * the next call; text with no newline stops the loop.
     */
    public final void appendLog(String data) {
        // Drop the oldest lines once the buffer grows past its limit
        while (logBuffer.length() > 8000) {
            final int idx = logBuffer.indexOf("\n");
            if (idx >= 0) {
                logBuffer.delete(0, idx + 1);
            } else {
                break;
            }
        }
        logBuffer.append(data).append("\n");

        if (monitor != null) {
            ((BluetoothDebugActivity) monitor).runOnUiThread(
                    new BluetoothDebugUpdater((BluetoothDebugActivity) monitor, this));
        }
    }

    /**
     * Errors are only recorded while tracing is on.
     */
    public void logError(String message) {
        if (traceEnabled) {
            appendLog("> E " + message);
        }
    }

    public void log(String status) {
        appendLog("> " + status);
    }

    /**
     * Attaching a monitor turns tracing off and sends it the current state and the whole log;
     * detaching is only logged.
     */
    public void setMonitor(DebugView debugView) {
        monitor = debugView;
        traceEnabled = false;

        if (monitor != null) {
            log("Monitor opened");
            final int mode = this.mode;
            ((BluetoothDebugActivity) monitor).runOnUiThread(
                    new BluetoothDebugStateTask((BluetoothDebugActivity) monitor, mode));
            ((BluetoothDebugActivity) monitor).runOnUiThread(
                    new BluetoothDebugUpdater((BluetoothDebugActivity) monitor, this));
        } else {
            log("Monitor closed");
        }
    }

    /**
     * Queues the text exactly as given, with no line ending added; it is dropped while the classic
     * path is not started or has no writer thread.
     */
    public void send(String line) {
        if (!bluetoothStarted) {
            return;
        }

        final DeviceWriter sendThread = btInterface.sendThread;
        if (sendThread == null) {
            return;
        }

        boolean notifyThread = false;
        synchronized (sendThread.lock) {
            // The queue is checked and filled under the writer's lock, so two callers cannot both
            // see it empty.
            notifyThread = sendThread.commandQueue.isEmpty();

            DeviceWriter.LineCommand cmd = sendThread.new LineCommand(line);
            sendThread.commandQueue.add(cmd);
        }

        // Wake up the sender thread if the queue was empty.
        if (notifyThread) {
            // The interrupt ends the writer's long idle sleep; a queue that already held items
            // means an earlier call has already woken it.
            sendThread.interrupt();
        }
    }

    /**
     * Queues one no-op per started 50 ms, and each takes a 50 ms slot in the writer: i = 120 adds
     * three (120, 70, 20), about 150 ms; i of 0 or less adds none.
     */
    public void pause(int i) {
        if (!bluetoothStarted) {
            return;
        }

        final DeviceWriter sendThread = btInterface.sendThread;
        if (sendThread == null) {
            return ;
        }

        boolean notifyThread = false;
        synchronized (sendThread.lock) {
            notifyThread = sendThread.commandQueue.isEmpty();

            while (i > 0) {
                sendThread.commandQueue.add(sendThread.new NoopCommand());
                i -= 50;
            }
        }

        // Wake up the sender thread if the queue was empty.
        if (notifyThread) {
            sendThread.interrupt();
        }
    }

    /**
     * Handles a queued command name once the writer reaches it; unknown names and a null protocol
     * are ignored.
     */
    public void onFlightCommand(String cmd) {
        if (protocol == null) {
            return;
        }

        final BlueflyVarioParser proto = (BlueflyVarioParser) protocol;

        synchronized (proto) {
            // The five settings commands share one handling: clear their busy marker, send status,
            // then re-apply the buzzer tone from app state.
            if (cmd.equals("BfRequiredSet")) {
                proto.appState.removeActiveItem(cmd);
                proto.sendStatus();
                proto.setBuzzerTone(proto.appState.isBuzzerOn());
            }
            else if (cmd.equals("BfSoundSet")) {
                proto.appState.removeActiveItem(cmd);
                proto.sendStatus();
                proto.setBuzzerTone(proto.appState.isBuzzerOn());
            }
            else if (cmd.equals("BfBuzzer")) {
                proto.appState.removeActiveItem(cmd);
                proto.sendStatus();
                proto.setBuzzerTone(proto.appState.isBuzzerOn());
            }
            else if (cmd.equals("BfSuggestedSet")) {
                proto.appState.removeActiveItem(cmd);
                proto.sendStatus();
                proto.setBuzzerTone(proto.appState.isBuzzerOn());
            }
            else if (cmd.equals("BfRestore")) {
                proto.appState.removeActiveItem(cmd);
                proto.sendStatus();
                proto.setBuzzerTone(proto.appState.isBuzzerOn());
            }
            else if (cmd.equals("BfRefTemp")) {
                // Takes the current pitot temperature as the new zero reference.
                proto.sensorState.pitotZeroTemperature = proto.sensorState.pitotTemperature;
                proto.appState.removeActiveItem(cmd);
            }
            else if (cmd.equals("PitotZeroing")) {
                // PitotZeroing and BfReset only clear their busy marker.
                proto.appState.removeActiveItem(cmd);
            }
            else if (cmd.equals("BfReset")) {
                proto.appState.removeActiveItem(cmd);
            }
        }
    }

    /**
     * Parses one line under the parser's lock, then updates version, device type and calibration
     * state, and passes fresh data to the listener. The monitor and trace log see every line,
     * parsed or not.
     */
    public void forward(String line) {
        if (protocol != null) {
            final BlueflyVarioParser proto = (BlueflyVarioParser) protocol;
            synchronized (proto) {
                // Clear transient flags in protocol.
                proto.hasNewData = false;
                proto.xctEnabled = false;
                proto.hasFlag = false;

                boolean okParse = false;
                // A parse exception breaks out of this labeled block, so none of the follow-up
                // updates below run for that line.
                parse:
                if (proto.sentFlag) {
                    if (!line.isEmpty()) {
                        try {
                            // The first character picks the parser: '$' sentences, '_' sentences,
                            // and all other lines as device output.
                            if (line.charAt(0) == '$') {
                                okParse = proto.parseDollarSentence(line);
                            }
                            else if (line.charAt(0) == '_') {
                                okParse = proto.parseAltSentence(line);
                            }
                            else {
                                okParse = proto.parseDeviceLine(line);
                            }
                        }
                        catch (Exception ex) {
                            proto.deviceLink.logError("Bad message");
                            break parse;
                        }

                        // When the version line differs from the one kept from the previous line,
                        // the version number is re-parsed and status resent.
                        if (!proto.bfvRaw.equals(proto.bfvLine)) {
                            final int n = proto.parseVersion(proto.bfvLine);
                            proto.appState.setBlueflyVersion(n);
                            proto.sendStatus();
                        }

                        // Remember this message sentence for next
                        // compare.
                        proto.bfvRaw = proto.bfvLine;

                        // On a change of sentence type the sample window restarts at 1 and the new
                        // type is stored; an unsupported type first sends the controller null
                        // data.
                        if (proto.pitotMode != proto.sentenceType) {
                            if (!DeviceTypes.isSupportedType(proto.sentenceType)) {
                                if (proto.listener != null) {
                                    ((FlightController) proto.listener).onExternalSensor(null, null);
                                }
                            }

                            proto.sampleWindow = 1;
                            proto.appState.setDeviceType(proto.sentenceType);
                        }

                        proto.pitotMode = proto.sentenceType;
                        // True only when calibration has just ended (modeFlag true, calibrating
                        // false), which removes the zeroing marker.
                        if (proto.modeFlag != proto.calibrating && !proto.calibrating) {
                            proto.appState.removeActiveItem("PitotZeroing");
                        }

                        proto.modeFlag = proto.calibrating;
                        // Status is resent only while no version line has been recorded.
                        if (proto.modeChanged && proto.bfvRaw.isEmpty()) {
                            proto.sendStatus();
                        }

                        proto.modeChanged = false;

                        // Only a successful parse with a listener reaches the controller; hasFlag
                        // triggers a vario update first.
                        if (okParse && proto.listener != null) {
                            if (proto.hasFlag) {
                                proto.updateVario();
                            }

                            if (proto.tuningActive && proto.tuneView != null) {
                                proto.updateTuneSample(proto.sensorState.reading, proto.rateMillis);
                            }

                            // Pass the new sensor and/or XC data to the flight controller.
                            final SensorState sensorState = proto.hasNewData ? proto.sensorState : null;
                            final BaseState baseState = proto.xctEnabled ? proto.xctState : null;

                            if (proto.hasNewData || proto.xctEnabled) {
                                ((FlightController) proto.listener).onExternalSensor(sensorState, baseState);
                            }
                        }
                    }
                }
            }
        }

        // The monitor learns whether a non-empty line arrived.
        if (monitor != null) {
            ((BluetoothDebugActivity) monitor).runOnUiThread(
                    new BluetoothDebugConnectTask(
                            ((BluetoothDebugActivity) monitor),
                            !line.isEmpty()));
        }

        // With tracing on, the raw line is logged whether or not it parsed.
        if (traceEnabled) {
            appendLog(line);
        }
    }
}
