/*
 * Passes status reports and outgoing messages to the listener under one shared lock, and keeps
 * references to a connect, a send and a receive thread. stop() asks each thread that exists to
 * stop, interrupts it, then joins it with a timeout before dropping the references. pokeReceiver
 * holds the same lock and then briefly takes the client's monitor, so it blocks until the client
 * releases that monitor.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import app.settings.BlueflyVarioParser;
import app.settings2.SettingsStore;
import c.b.a.callback.StreamThread;

public final class BluetoothInterface  {

    public final SettingsStore config;
    public final DeviceLink logger;
    /**
     * While false, stop() only logs and returns without touching any thread.
     */
    public boolean running;

    /*
     * ========================================================================
     * Logging and feedback
     */
    public void reportStatus(int state, String msg) {
        // Holding lock keeps setState and log together, so a concurrent send or report cannot slip
        // between the state change and its message.
        synchronized (lock) {
            logger.setState(state);
            logger.log(msg);
        }
    }

    /*
     * ========================================================================
     * Notification about changes in configuration. Pass to the client
     */
    public void pokeReceiver(boolean poke) {
        synchronized (lock) {
            // logger.protocol may be null when no client is attached; then the method returns
            // without waiting.
            StreamThread client = logger.protocol;
            // The empty synchronized block on the client does nothing but wait for its monitor;
            // the cast requires the client to be a BlueflyVarioParser, or a ClassCastException is
            // thrown.
            if (client != null) {
                // Wait for the client's monitor
                synchronized ((BlueflyVarioParser) client) {
                }
            }
        }
    }

    /*
     * ========================================================================
     * Constructor
     */
    public BluetoothInterface(Context context, SettingsStore config, DeviceLink listener) {

        // Store configuration
        this.config = config;

        // State of the interface
        running  = false;

        // Keep listener
        logger = listener;

        // Bluetooth Adapter
        BluetoothAdapter.getDefaultAdapter();
    }

    /*
     * ========================================================================
     * Started by start()
     */
    public ConnectThread connectThread = null;
    public DeviceWriter sendThread = null;
    public ReceiveThread receiveThread = null;

    /*
     * ========================================================================
     * Data objects for communication and synchronization
     */
    public final Object lock = new Object();

    /*
     * ========================================================================
     * This method runs under lock, must return immediately
     */
    public void send(String msg) {
        // forward is called while holding lock, so a slow forward also holds up reportStatus and
        // pokeReceiver.
        synchronized (lock) {
            logger.forward(msg);
        }
    }

    /*
     * ========================================================================
     * Messages are short, so these should be quick.
     * Coding for strict timeout, i.e. close the thread with a delay.
     */
    public void stop() {

        // Threads started?
        if (!running) {
            logger.log("BT interface already stopped");
            return;
        } else {
            logger.log("Stop BT interface");
        }

        // Each stop flag is set under that thread's own lock so the thread sees it consistently;
        // interrupt then wakes a thread blocked in wait, sleep or join.
        if (receiveThread != null) {
            synchronized (receiveThread.lock) {
                receiveThread.stopRequested = true;
            }
            receiveThread.interrupt();
        }
        if (sendThread != null) {
            synchronized(sendThread.lock) {
                sendThread.stopRequested = true;
            }
            sendThread.interrupt();
        }
        if (connectThread != null) {
            synchronized(connectThread.stateLock) {
                connectThread.stopRequested = true;
            }
            connectThread.interrupt();
        }

        // Now join these threads
        logger.log("Terminating threads");
        // Joins run in sequence and each waits at most 500 ms, so stop() can block for about 1.5
        // seconds; a thread still alive afterwards is only dropped, not waited for further.
        if (receiveThread != null) {
            try {
                receiveThread.join(500L);
            } catch (InterruptedException e) {
                logger.log("Join timeout on receive thread");
            }
        }
        if (sendThread != null) {
            try {
                sendThread.join(500L);
            } catch (InterruptedException e) {
                logger.log("Join timeout on send thread");
            }
        }
        if (connectThread != null) {
            try {
                connectThread.join(500L);
            } catch (InterruptedException e) {
                logger.log("Join timeout on connect thread");
            }
        }

        // Set state
        receiveThread = null;
        // With all references null and running false, a repeated stop() returns at its first
        // check.
        sendThread = null;
        connectThread = null;
        running = false;
        logger.log("Stopped");
    }
}
