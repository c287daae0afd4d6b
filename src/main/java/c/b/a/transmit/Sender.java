/*
 * Base for background senders that deliver text lines to a port on the loopback address; the shown
 * subclasses return type 0 for TCP and 1 for UDP.
 */
package c.b.a.transmit;

import com.rennevik.totalvario.external.TransmitService;

public abstract class Sender {
    // Loopback address the senders deliver to
    public static final byte[] address = new byte[] {127, 0, 0, 1};

    public abstract void stop();

    public abstract int getPort();

    public abstract int getType();

    public abstract void start();

    public abstract boolean isConnected();

    public abstract void send(String data);

    public abstract void setService(TransmitService svc);
}
