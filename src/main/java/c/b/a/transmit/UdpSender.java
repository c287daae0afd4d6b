/*
 * Sends each line passed to send as one datagram, followed by a newline, to a loopback port from a
 * background thread. send stores the line and interrupts the thread's long sleep; the thread takes
 * the line, opens a fresh DatagramSocket, sends and closes it. There is no connection, so
 * isConnected returns false and the service is ignored.
 */
package c.b.a.transmit;

import com.rennevik.totalvario.external.TransmitService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpSender extends Sender implements Runnable {
    public final int port;
    public final Thread thread;
    /**
     * Holds only the newest unsent line; sends arriving before the thread wakes replace it.
     */
    public String pendingLine = null;
    public boolean stopRequested = false;
    public final Object lock = new Object();

    public UdpSender(int port) {
        this.port = port;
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
        return 1;
    }

    @Override
    public void start() {
        this.thread.start();
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void send(String data) {
        synchronized (this.lock) {
            this.pendingLine = data;
        }
        this.thread.interrupt();
    }

    @Override
    public void setService(TransmitService svc) {
    }

    @Override
    public void run() {
        while (!this.stopRequested) {
            try {
                Thread.sleep(86400000);
            } catch (InterruptedException e) {

            }

            if (!this.stopRequested) {
                synchronized (this) {
                    try {
                        String line;
                        synchronized (lock) {
                            line = this.pendingLine;
                            // A second quick send can leave an interrupt pending after its line
                            // was already taken; with nothing waiting the loop goes back to sleep.
                            if (line == null) {
                                continue;
                            }
                            this.pendingLine = null;
                        }
                        InetAddress address = InetAddress.getByAddress(Sender.address);
                        DatagramSocket s = new DatagramSocket();
                        byte[] b = (line + "\n").getBytes();
                        DatagramPacket p = new DatagramPacket(b, b.length, address, this.port);
                        s.send(p);
                        s.close();
                    } catch (Exception e) {

                    }
                }
            }
        }
    }
}
