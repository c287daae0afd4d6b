/*
 * Runs the connect-and-retry loop for one Bluetooth serial device. It opens an RFCOMM socket to
 * deviceAddress and connects. It then wraps the socket streams in a buffered reader and writer and
 * switches on the ReceiveThread and DeviceWriter it was given. Three locks split the shared state:
 * stateLock guards the flags, address and mode, readLock guards the reader, and writeLock guards
 * the writer. deviceAddress, connectMode, readerThread and writerThread must be set before start,
 * because run and closeConnection use them. Once connected, the loop sleeps until requestReconnect
 * interrupts it, then tears the link down and tries again.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.UUID;

public class ConnectThread extends Thread
{
    /**
     * Receives each status change through reportStatus, as a numeric code and a text message.
     */
    public final BluetoothInterface service;
    /**
     * Held around every use of reader; readLine keeps it for the whole blocking read.
     */
    public final Object readLock = new Object();
    /**
     * Guards writer; DeviceWriter's LineCommand writes and flushes while holding it.
     */
    public final Object writeLock = new Object();
    public BufferedReader reader = null;
    public BufferedWriter writer = null;
    public BluetoothSocket socket = null;
    /**
     * Both thread references are assigned by the starter before start(), since run calls
     * closeConnection, which uses them.
     */
    public DeviceWriter writerThread;
    public ReceiveThread readerThread;

    public String deviceAddress = "";
    public final BluetoothAdapter bluetoothAdapter;
    /**
     * Failed attempts since the last full setup: below 20 each failure waits 13 s, from 20 on it
     * waits 58 s.
     */
    public long retryCount = 0;
    /**
     * 1 builds a secure socket, 2 an insecure one; any other value makes socket creation fail.
     */
    public int connectMode = 2;

    /**
     * True while run is executing; DeviceLink reads it to avoid starting the thread twice.
     */
    public boolean connected = false;
    public boolean stopRequested = false;
    /**
     * True from a complete setup until closeConnection, so "connected" and "disconnected" are each
     * reported once per transition and the trying/retry messages only before a connection exists.
     */
    public boolean wasConnected = false;
    /**
     * Set by requestReconnect and consumed at the top of each loop pass.
     */
    public boolean reconnectRequested = false;
    public final Object stateLock = new Object();

    /**
     * Service record UUID used for both the secure and the insecure socket.
     */
    public static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public ConnectThread(BluetoothInterface service1)
    {
        super();
        service = service1;
        // getDefaultAdapter returns null on hardware without Bluetooth; DeviceLink checks for null
        // before starting this thread.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public final boolean isStopRequested()
    {
        synchronized (stateLock)
        {
            return stopRequested;
        }
    }

    public final void onConnecting()
    {
        synchronized (stateLock)
        {
            if (!wasConnected)
            {
                service.reportStatus(1, "Trying to connect BT device");
            }
        }
    }

    public final void onConnected()
    {
        synchronized (stateLock)
        {
            if (!wasConnected)
            {
                service.reportStatus(3, "BT device connected");
            }
            wasConnected = true;
        }
    }

    /**
     * The delay is shown in whole seconds by integer division, so 13000 ms reads "13 sec".
     */
    public final void onRetryScheduled(long delayMs)
    {
        synchronized (stateLock)
        {
            if (!wasConnected)
            {
                service.reportStatus(2, "Failed, retry after " + delayMs/1000 + " sec");
            }
        }
    }

    /**
     * Only creates the socket, it does not connect it; on any exception socket is left null and
     * run counts the attempt as a failure.
     */
    public final void connectSocket()
    {
        // Synchronizes with the address and mode set under stateLock
        synchronized (stateLock)
        {
        }

        String addr = deviceAddress;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(addr);

        try
        {
            if (connectMode == 1)
            {
                socket = device.createRfcommSocketToServiceRecord(ConnectThread.SERIAL_UUID);
            }
            else
            {
                if (connectMode != 2)
                {
                    // Thrown into its own catch below, so an unknown mode ends with socket null,
                    // like any other creation failure.
                    throw new IOException("bad BT connect mode " + connectMode);
                }

                socket = device.createInsecureRfcommSocketToServiceRecord(ConnectThread.SERIAL_UUID);
            }
        }
        catch (Exception ex)
        {
            socket = null;
        }

        synchronized (stateLock)
        {

        }
    }

    /**
     * Returns 4 on success, 1 when the output stream is missing or fails, and 0 for a null socket;
     * run only accepts 4. The writer is built outside the lock and only published under writeLock.
     */
    public final int setupWriter(BluetoothSocket socket)
    {
        if (socket == null)
        {
            return 0;
        }
        else
        {
            BufferedWriter result;

            try
            {
                OutputStream stream = socket.getOutputStream();
                if (stream == null)
                {
                    return 1;
                }

                result = new BufferedWriter(new OutputStreamWriter(stream), 128);
            }
            catch (IOException ex)
            {
                return 1;
            }

            synchronized (writeLock)
            {
                writer = result;
                return 4;
            }
        }
    }

    public final void closeConnection()
    {
        // The reader and writer threads are switched off first, so they stop using the streams
        // before these are closed. The socket is closed next: that ends a readLine blocked on a
        // silent device, which holds readLock until then.
        readerThread.setReadEnabled(false);
        writerThread.setSendEnabled(false);

        try
        {
            if (socket != null)
            {
                socket.close();
            }
        }
        catch (IOException ex)
        {
        }

        // Clearing socket makes the next loop pass create a fresh one through connectSocket.
        socket = null;

        synchronized (readLock)
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }

                // With reader null, a later readLine call throws inside its try and returns null,
                // which ReceiveThread treats as a lost link.
                reader = null;
            }
            catch (IOException ex)
            {
            }
        }

        synchronized (writeLock)
        {
            try
            {
                if (writer != null)
                {
                    writer.close();
                }

                writer = null;
            }
            catch (IOException ex)
            {
            }
        }

        // Reports the disconnect only if a connection had been set up, then clears the flag so the
        // next success is reported again.
        synchronized (stateLock)
        {
            if (wasConnected)
            {
                service.reportStatus(0, "BT device disconnected");
            }

            wasConnected = false;
        }
    }

    /**
     * The interrupt wakes run from the day-long sleep it takes while connected, so the request is
     * acted on at once.
     */
    public void requestReconnect()
    {
        synchronized (stateLock)
        {
            reconnectRequested = true;
        }

        this.interrupt();
    }

    /**
     * Returns null on end of stream or on any exception, including a null reader; the caller
     * treats null as a broken connection.
     */
    public String readLine()
    {
        String result = null;

        synchronized (readLock)
        {
            try
            {
                result = reader.readLine();
            }
            catch (Exception ex)
            {
                result = null;
            }
        }

        return result;
    }

    @Override
    public void run()
    {
        retryCount = 0;
        synchronized (stateLock)
        {
            connected = true;
        }

        wasConnected = false;

        // 0 before setup, 1 when the socket exists but yields no input stream, 4 once the reader
        // is built.
        int socketState = 0;

        while (true)
        {
            boolean wasEnabled;

            if (isStopRequested()) 
            {
                break;
            }

            boolean reconnect = false;
            // The flag is read and cleared in one locked step, so a request that arrives later is
            // kept for the next pass rather than lost.
            synchronized (stateLock)
            {
                reconnect = reconnectRequested;
                reconnectRequested = false;
            }

            if (reconnect)
            {
                // Tearing down clears wasConnected, so the code below starts a new connection
                // attempt instead of sleeping.
                closeConnection();
                if (isStopRequested())
                {
                    break;
                }
            }

            // Connection attempts only happen while the adapter is on and not discovering;
            // otherwise the else branch at the end waits.
            if (bluetoothAdapter.isEnabled() && !bluetoothAdapter.isDiscovering())
            {
                if (isStopRequested())
                {
                    break;
                }

                boolean wasConn = false;
                synchronized (stateLock)
                {
                    wasConn = wasConnected;
                }

                // Already connected: sleep up to a day; requestReconnect or a status change
                // interrupts it, and continue re-checks the stop and reconnect flags.
                if (wasConn)
                {
                    try 
                    {
                        Thread.sleep(86400000);
                    }
                    catch (InterruptedException ex)
                    {
                    }

                    continue;
                }

                // A 2 s pause before each new socket limits how fast attempts repeat.
                if (socket == null)
                {
                    try 
                    {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if (isStopRequested())
                    {
                        break;
                    }

                    connectSocket();
                }

                if (socket == null)
                {
                    if (isStopRequested())
                    {
                        break;
                    }

                    // Example: with retryCount 19 this waits 13 s and the count becomes 20; every
                    // failure after that waits 58 s.
                    if (retryCount < 20)
                    {
                        try 
                        {
                            Thread.sleep(13000);
                        }
                        catch (InterruptedException ex)
                        {
                        }
                    }
                    else
                    {
                        try 
                        {
                            Thread.sleep(58000);
                        }
                        catch (InterruptedException interruptedException)
                        {
                        }
                    }

                    ++retryCount;
                }
                else
                {
                    if (isStopRequested()) {
                        break;
                    }

                    try 
                    {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException ex)
                    {
                    }

                    if (isStopRequested()) {
                        break;
                    }

                    // Only the first attempt after a disconnect is reported, since onConnecting is
                    // silent once wasConnected is set.
                    onConnecting();

                    boolean connectOK = false;
                    if (socket != null)
                    {
                        try 
                        {
                            bluetoothAdapter.cancelDiscovery();
                            // connect blocks until the link is up or throws; on failure the socket
                            // is closed and cleared so the next pass builds a new one.
                            socket.connect();
                            connectOK = true;
                        }
                        catch (IOException ex)
                        {
                            try
                            {
                                if (socket != null)
                                {
                                    socket.close();
                                }
                            }
                            catch (IOException ex2)
                            {
                            }
                            socket = null;
                        }
                    }

                    if (connectOK)
                    {
                        // The writer is built before the reader, and both must reach state 4 for
                        // the link to count as up.
                        int writerState = setupWriter(socket);
                        if (socket != null)
                        {
                            socketState = 1;
                            try
                            {
                                InputStream stream = socket.getInputStream();
                                if (stream != null)
                                {
                                    reader = new BufferedReader(new InputStreamReader(stream), 128);
                                    socketState = 4;
                                }
                            }
                            catch (IOException ex)
                            {
                            }
                        }

                        wasEnabled = writerState == 4 && socketState == 4;

                        if (wasEnabled)
                        {
                            // Success resets the retry delay to the short value and enables both
                            // worker threads; their setters interrupt them so they start at once.
                            retryCount = 0;
                            onConnected();

                            readerThread.setReadEnabled(true);
                            writerThread.setSendEnabled(true);
                        }
                        else
                        {
                            if (isStopRequested()) 
                            {
                                break;
                            }

                            // A half-built link is torn down completely before backing off, so the
                            // next attempt starts from a null socket.
                            closeConnection();

                            long sleepTime = retryCount < 20 ? 13000 : 58000;
                            try 
                            {
                                Thread.sleep(sleepTime);
                            }
                            catch (InterruptedException ex)
                            {
                            }

                            ++retryCount;
                        }

                        // Reset so the next attempt cannot inherit a state of 4 from this one.
                        socketState = 0;
                    }
                    else
                    {
                        if (isStopRequested()) {
                            break;
                        }

                        if (retryCount < 20)
                        {
                            // Unlike a socket-creation failure, a failed connect tells the service
                            // how long it will wait.
                            onRetryScheduled(13000);
                            try 
                            {
                                Thread.sleep(13000);
                            }
                            catch (InterruptedException interruptedException)
                            {
                            }
                        }
                        else
                        {
                            onRetryScheduled(58000);
                            try 
                            {
                                Thread.sleep(58000);
                            }
                            catch (InterruptedException interruptedException)
                            {
                            }
                        }

                        ++retryCount;
                    }
                }
            }
            else
            {
                // Adapter off or discovering: drop any live connection, which reports the
                // disconnect, and poll again every 5 s.
                boolean wasConn = false;
                synchronized (stateLock)
                {
                    wasConn = wasConnected;
                }

                if (wasConn)
                {
                    closeConnection();
                }

                if (isStopRequested())
                {
                    break;
                }

                try 
                {
                    Thread.sleep(5000);
                }
                catch (InterruptedException interruptedException)
                {
                }
            }
        }

        // Final teardown, then connected is cleared so a new ConnectThread can be started later.
        closeConnection();
        synchronized (stateLock)
        {
            connected = false;
        }
    }
}
