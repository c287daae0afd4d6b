/*
 * Sends queued commands to the device one at a time from its own thread. Callers add a Command to
 * commandQueue and interrupt the thread. The loop executes the head and removes it only after
 * success, waiting 50 ms between commands or 200 ms before retrying a failed one. While
 * ConnectThread has sending disabled, pending commands are dropped. Each change between an empty
 * and a non-empty queue is reported through owner.pokeReceiver.
 */
package app.bluetooth2;

import java.util.concurrent.ConcurrentLinkedQueue;

public class DeviceWriter extends Thread {
    /**
     * A concurrent queue, so the loop can peek and poll without holding lock while DeviceLink adds
     * under lock.
     */
    public final ConcurrentLinkedQueue<DeviceWriter.Command> commandQueue = new ConcurrentLinkedQueue();
    public final ConnectThread connection;
    public final BluetoothInterface owner;
    public boolean running = false;
    public boolean stopRequested = false;
    /**
     * Switched by ConnectThread: on after a full setup, off in closeConnection.
     */
    public boolean sendEnabled = false;

    public final Object lock = new Object();

    public abstract class Command
    {
        public Command() {}

        public abstract boolean execute();
    }

    public class NoopCommand extends Command {
        public NoopCommand() {
            super();
        }

        @Override
        public boolean execute() {
            return true;
        }
    }

    /**
     * Returns false when there is no writer or the write fails; the command then stays at the head
     * and is retried every 200 ms until it succeeds or disabling clears the queue.
     */
    public class LineCommand extends Command {
        final public String line;

        public LineCommand(String line) {
            super();
            this.line = line;
        }

        @Override
        public boolean execute() {
            // log what we are about to send
            synchronized (owner.lock) {
                final String tag;
                // A trailing CRLF is left out of the log text only; the device still receives it.
                if (line.endsWith("\r\n")) {
                    final String line2 = line.substring(0, line.length() - 2);
                    tag = "S " + line2;
                } else {
                    tag = "S " + line;
                }
                owner.logger.log(tag);
            }

            // Do the actual device I/O.
            if (line != null && !line.isEmpty()) {
                synchronized (connection.writeLock) {
                    if (connection.writer != null) {
                        try {
                            connection.writer.write(line);
                            connection.writer.flush();
                            return true;
                        } catch (Exception ex) {
                            return false;
                        }
                    }
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Runs the flight-command handler only when it reaches the head, so it takes effect after
     * everything queued before it has been sent.
     */
    public class MessageCommand extends Command {
        final public String message;

        public MessageCommand(String message) {
            super();
            this.message = message;
        }

        @Override
        public boolean execute() {
            synchronized (owner.lock) {
                owner.logger.onFlightCommand(message);
                return true;
            }
        }
    }


    public DeviceWriter(BluetoothInterface owner, ConnectThread connection) {
        this.connection = connection;
        this.owner = owner;
    }

    public final boolean isStopRequested() {
        synchronized (lock) {
            return stopRequested;
        }
    }

    @Override
    public void run() {
        boolean isEmpty = true;

        owner.pokeReceiver(false);
        // Drops anything queued before the thread started.
        commandQueue.clear();
        synchronized (lock) {
            running = true;
        }

        while (!isStopRequested()) {
            if (!isEmpty && commandQueue.isEmpty()) {
                isEmpty = true;
                owner.pokeReceiver(false);
            } else if (isEmpty && !commandQueue.isEmpty()) {
                isEmpty = false;
                owner.pokeReceiver(true);
            }

            boolean readEnabled = false;
            synchronized (lock) {
                readEnabled = sendEnabled;
            }

            // If message sending did flip back to disabled, then dump all pending
            // messages.
            if (!readEnabled) {
                commandQueue.clear();
                if (isStopRequested()) {
                    break;
                }
            } else if (!commandQueue.isEmpty()) {
                // peek rather than poll keeps a failed command at the head for the retry.
                final Command cmd = commandQueue.peek();
                if (cmd != null) {
                    final boolean b = cmd.execute();
                    if (isStopRequested()) {
                        break;
                    }

                    if (b) {
                        // Sent ok.

                        // Short pause between lines.
                        try {
                            // Every command, NoopCommand included, takes a 50 ms slot. pause
                            // relies on this.
                            Thread.sleep(50);
                        } catch (InterruptedException ex) {
                        }

                        // Remove the successfully sent command from the
                        // head of the queue.
                        commandQueue.poll();
                        continue;
                    } else {
                        // Send failed

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ex) {
                        }

                        continue;
                    }
                }
            }
            // Idle or disabled: sleep up to a day until send, pause or setSendEnabled interrupts
            // the thread.
            try {
                Thread.sleep(86400000);
            } catch (InterruptedException ex) {
            }
        }

        synchronized (lock) {
            running = false;
        }
        commandQueue.clear();
    }

    /**
     * The interrupt makes the loop re-read the flag at once, clearing the queue when it is turned
     * off.
     */
    public void setSendEnabled(boolean sendEnabled) {
        synchronized (lock) {
            this.sendEnabled = sendEnabled;
        }

        this.interrupt();
    }
}
