/*
 * Reads lines from the ConnectThread reader on its own thread while reading is enabled, passing
 * each one to owner.send. A null line, from end of stream or a read error, turns reading off and
 * asks the connection to reconnect. ConnectThread enables reading again after the next full setup.
 * While disabled, the thread sleeps until setReadEnabled interrupts it.
 */
package app.bluetooth2;

public class ReceiveThread extends Thread {
    public boolean running = false;
    public boolean stopRequested = false;
    public boolean readEnabled = false;

    public final Object lock = new Object();
    public final ConnectThread connection;
    public final BluetoothInterface owner;

    @Override
    public void run() {
        synchronized (lock) {
            running = true;
        }

        while (true) {
            boolean stop;
            synchronized (lock) {
                stop = stopRequested;
            }

            if (stop) {
                break;
            }

            boolean isEnabled = false;
            synchronized (lock) {
                isEnabled = readEnabled;
            }

            if (!isEnabled) {
                try 
                {
                    Thread.sleep(86400000);
                }
                catch (InterruptedException ex)
                {
                }
            } else {
                String str = connection.readLine();
                if (str == null) {
                    synchronized (lock) {
                        // Reading is turned off first, so the loop sleeps instead of reading the
                        // broken stream again while the reconnect runs.
                        readEnabled = false;
                    }
                    connection.requestReconnect();
                }
                else
                {
                    owner.send(str);
                }
            }
        }

        synchronized (lock) {
            running = false;
        }
    }

    public ReceiveThread(BluetoothInterface owner, ConnectThread connection) {
        this.owner = owner;
        this.connection = connection;
    }

    public void setReadEnabled(boolean readEnabled) {
        synchronized (lock) {
            this.readEnabled = readEnabled;
        }
        // Wakes the thread from its idle sleep so the new setting applies at once.
        this.interrupt();
    }
}
