/*
 * Keeps one Bluetooth serial link to the imaging system and reports to whichever Handler was set
 * last. connect starts a ConnectThread that opens the socket off the main thread. On success,
 * connected() hands the socket to a ConnectedThread that reads framed packets until the link
 * fails, and either thread reports its end through ended(). Changes to state and to both thread
 * fields happen under the service's monitor, and a thread's callbacks act only while it is still
 * current, so a thread replaced by start() or connect() can't undo newer state. setHandler must
 * come before start or connect, since every state change posts to the handler.
 */
package com.ge.logiqremote;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The Bluetooth link to the imaging system, kept as a retained fragment so that it survives
 * activity recreation. States: 0 new, 1 idle, 2 connecting, 3 connected; each change goes to the
 * handler as what 1 with the state in arg1. Packets are framed as the channel and the byte length
 * (two ints) ahead of the bytes, the same both ways; each one received goes to the handler as
 * what 2 with its channel in arg1 and its bytes in obj.
 */
public class BluetoothCommandService extends Fragment {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Volatile so the link threads see a handler that the main thread sets.
     */
    private volatile Handler handler;
    private int state = 0;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    public BluetoothCommandService() {
        setRetainInstance(true);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Posts while holding the monitor, so the state messages leave in the order the state changed.
     */
    private synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /** Ends any link or attempt and goes idle. */
    public synchronized void start() {
        cancelThreads();
        setState(1);
    }

    /**
     * connected() and ended() are synchronized too, so a fast thread cannot report back before
     * setState(2) has run.
     */
    public synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        connectThread = new ConnectThread(device);
        connectThread.start();
        setState(2);
    }

    /**
     * Closing a socket makes its thread fail out of its blocking call; the thread then reports
     * through ended() or connected(), finds it is no longer current and does nothing more.
     */
    private void cancelThreads() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    private synchronized void connected(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) {
        if (connectThread != from) {
            // The attempt was ended while the socket connected
            close(socket);
            return;
        }
        connectThread = null;

        // The name goes out as what 4 before the state change, so the handler already has it when
        // it sees state 3.
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);

        setState(3);
        // Set inside the same lock as state 3, so write() never sees state 3 without a
        // ConnectedThread.
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
    }

    /** A failed attempt or a lost link goes idle, unless start() has already ended it. */
    private synchronized void ended(Thread from) {
        // A late failure from a replaced thread is ignored, so it can't idle a newer link.
        if (from == connectThread || from == connectedThread) {
            start();
        }
    }

    /** Sends one packet while connected. */
    public void write(int channel, byte[] bytes) {
        ConnectedThread link;
        // The lock is released before the socket write so a slow write doesn't hold up connect,
        // start or the thread callbacks; a link closed in between makes the write fail and only
        // log.
        synchronized (this) {
            if (state != 3) {
                return;
            }
            link = connectedThread;
        }
        link.write(channel, bytes);
    }

    private static void close(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException ex) {
            Log.e("BluetoothCommandService", "close failed", ex);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private volatile BluetoothSocket socket;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            try {
                socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                socket.connect();
            } catch (IOException ex) {
                Log.e("BluetoothCommandService", "connect failed", ex);
                // Closes the half-open socket before reporting.
                cancel();
                ended(this);
                return;
            }
            connected(this, socket, device);
        }

        void cancel() {
            if (socket != null) {
                close(socket);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // Each pass reads one frame: the channel, the length, then exactly that many
                // bytes; readFully waits for a payload that arrives in pieces.
                while (true) {
                    int channel = in.readInt();
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    handler.obtainMessage(2, channel, -1, bytes).sendToTarget();
                }
            } catch (IOException ex) {
                Log.e("BluetoothCommandService", "link lost", ex);
            }
            // Reached by any IOException, including one caused by cancel(); ended() tells the two
            // apart.
            ended(this);
        }

        /**
         * Synchronized so packets from several callers never interleave on the stream.
         */
        synchronized void write(int channel, byte[] bytes) {
            try {
                OutputStream out = socket.getOutputStream();
                // ByteBuffer is big-endian by default, matching DataInputStream.readInt on the
                // reading side; channel 1 with 3 bytes goes out as one 11-byte write.
                out.write(ByteBuffer.allocate(8 + bytes.length)
                        .putInt(channel).putInt(bytes.length).put(bytes).array());
                out.flush();
            } catch (IOException ex) {
                Log.e("BluetoothCommandService", "write failed", ex);
            }
        }

        void cancel() {
            close(socket);
        }
    }
}
