/*
 * Keeps a TCP connection to a loopback port on its own thread and writes the most recent line
 * passed to send, followed by a newline. send only queues a line while connected and interrupts
 * the thread's sleep; the thread reconnects at most once per interval and reports each change of
 * connection state to the TransmitService. setService should come before start, since the thread
 * reads it at startup, and start can run only once because the Thread is built in the constructor.
 */
package c.b.a.transmit;

import android.os.SystemClock;

import com.rennevik.totalvario.external.TransmitService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpSender extends Sender implements Runnable {
    /**
     * When true the loop wakes every interval and the flag is passed to setClientEnabled; when
     * false it sleeps until send or stop interrupts it.
     */
    public final boolean periodic;
    public final int port;
    public final Thread thread;
    public InetSocketAddress address;
    public TransmitService service = null;
    /**
     * Only one line is held, so a line not yet written is replaced by the next send.
     */
    public String pendingLine = null;
    public boolean connected = false;
    public boolean stopRequested = false;
    /**
     * Last state reported to the service, so setClientEnabled is called only on a change.
     */
    public boolean wasConnected = false;
    public Socket socket = null;
    public final long interval;
    public final Object lock = new Object();

    public TcpSender(int port, boolean periodic, long interval) {
        this.periodic = periodic;
        this.port = port;
        this.interval = interval;
        this.thread = new Thread(this);
    }

    @Override
    public void stop() {
        this.stopRequested = true;
        this.thread.interrupt();
        try {
            this.thread.join(500);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public int getPort() {
        return this.port;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void start() {
        this.thread.start();
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public void send(String data) {
        synchronized (this.lock) {
            if (this.connected) {
                this.pendingLine = data;
            } else {
                // While disconnected the line is dropped rather than kept; the interrupt still
                // wakes the loop, which may then try to connect.
                this.pendingLine = null;
            }
        }
        this.thread.interrupt();
    }

    @Override
    public void setService(TransmitService svc) {
        this.service = svc;
    }

    @Override
    public void run() {
        this.connected = false;
        try {
            this.address = new InetSocketAddress(InetAddress.getByAddress(Sender.address), this.port);
        } catch (UnknownHostException e) {
            return;
        }
        long lastConnectAttempt = 0;
        if (this.service != null) {
            this.service.setClientEnabled(this.periodic, false);
        }
        while (!this.stopRequested) {
            long timeToWait = 86400000;
            if (this.periodic) {
                timeToWait = this.interval;
            }
            try {
                Thread.sleep(timeToWait);
            } catch (InterruptedException e) {

            }

            if (this.stopRequested) {
                break;
            }

            // lastConnectAttempt starts at 0 and is also updated while connected, so with interval
            // 5000, an attempt at 10000 and a write failure at 12000, the next connect waits until
            // 15000 or later.
            long now = SystemClock.elapsedRealtime();
            // Connection attempts are made at most once per interval
            if (now - lastConnectAttempt >= this.interval) {
                if (!this.connected) {
                    try {
                        if (this.address == null) {
                            this.connected = false;
                        } else {
                            this.socket = new Socket();
                            this.socket.setTcpNoDelay(true);
                            // Connect and read timeouts are both 100 ms, so a missing listener
                            // stalls the loop only briefly.
                            this.socket.setSoTimeout(100);
                            this.socket.connect(this.address, 100);
                            this.connected = true;
                        }
                    } catch (Exception e) {
                        this.connected = false;
                    }
                }
                lastConnectAttempt = now;
            }

            if (this.connected) {
                try {
                    String line;
                    synchronized (this.lock) {
                        // The line is taken and cleared under the lock, so each queued line is
                        // written at most once, even if the write fails.
                        line = this.pendingLine;
                        this.pendingLine = null;
                    }
                    if (line != null) {
                        this.socket.getOutputStream().write((line + "\n").getBytes());
                    }
                } catch (IOException e) {
                    try {
                        if (this.socket != null) {
                            this.socket.close();
                        }
                    } catch (Exception ignored) {

                    }
                    this.socket = null;
                    this.connected = false;
                }
            }

            if (this.stopRequested) {
                break;
            }

            if (this.wasConnected != this.connected) {
                if (this.service != null) {
                    this.service.setClientEnabled(this.periodic, this.connected);
                }
            }
            this.wasConnected = this.connected;
        }

        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (Exception e) {
        }

        this.socket = null;
        this.connected = false;

        if (this.wasConnected && this.service != null) {
            this.service.setClientEnabled(this.periodic, false);
        }
        this.wasConnected = false;
    }
}
