package app.transport;

import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import app.util.AppLog;

public abstract class WifiConnection {
    public byte[] buffer;
    public int expectedBytes;
    public final ProtocolListener listener;
    public final IoLoop writeLoop = new IoLoop(this, 0);
    public int receivedBytes;
    public Thread writerThread;
    public final LinkedBlockingQueue sendQueue = new LinkedBlockingQueue();
    public final IoLoop readLoop = new IoLoop(this, 1);
    public Thread readerThread;

    public WifiConnection(ProtocolListener protocolListener) {
        this.listener = protocolListener;
    }

    public abstract byte[] readChunk(byte[] readBuffer) throws IOException;

    public final synchronized void resetBuffer() {
        this.expectedBytes = 0;
        this.receivedBytes = 0;
        this.buffer = null;
    }

    private byte[] reserve(int needed) {
        byte[] current = this.buffer;
        if (current.length < needed) {
            int capacity = (int) Math.min((long) this.expectedBytes, Math.max((long) needed, current.length * 2L));
            current = Arrays.copyOf(current, capacity);
            this.buffer = current;
        }
        return current;
    }

    public abstract void writeCommand(String command) throws IOException;

    public void send(OutgoingMessage message) throws IOException {
        writeCommand(message.payload);
        ProtocolListener protocolListener = this.listener;
        if (protocolListener == null || !message.delayed) {
            return;
        }
        protocolListener.scheduleTimeout(500);
    }

    public synchronized void onReceived(byte[] data, int length) {
        ProtocolListener protocolListener = this.listener;
        if (protocolListener != null) {
            protocolListener.scheduleTimeout(100);
        }
        String text = new String(data);
        if (text.startsWith("*DEV#delfile#")) {
            if (text.split("#").length != 5) {
                Log.w("NvEasyBle", "wifi delete file data wrong!");
                return;
            } else if (protocolListener != null) {
                protocolListener.onData(data);
                return;
            } else {
                return;
            }
        }
        byte[] pending = this.buffer;
        if (pending != null) {
            int received = this.receivedBytes;
            if (received + length == this.expectedBytes) {
                AppLog.info("wifi data done = " + this.expectedBytes);
                System.arraycopy(data, 0, reserve(received + length), received, length);
                if (protocolListener != null) {
                    protocolListener.onData(this.buffer);
                }
                resetBuffer();
                return;
            }
            if (received + length < this.expectedBytes) {
                System.arraycopy(data, 0, reserve(received + length), received, length);
                this.receivedBytes += length;
                return;
            } else {
                Log.w("NvEasyBle", "wifi data wrong!");
                resetBuffer();
                return;
            }
        }
        if (!text.startsWith("*DEV#opusfile#")) {
            Log.w("NvEasyBle", "wifi head data wrong!");
            return;
        }
        String[] parts = text.split("#");
        if (parts.length >= 7) {
            int size = Integer.parseInt(parts[5]);
            long frameLength = (long) parts[6].length() + parts[5].length() + size + parts[4].length() + parts[3].length() + parts[2].length() + 15 + 1 + 1 + 1 + 1;
            if (size < 0 || frameLength > Integer.MAX_VALUE || length > frameLength) {
                Log.w("NvEasyBle", "wifi data wrong!");
                resetBuffer();
                return;
            }
            this.expectedBytes = (int) frameLength;
            this.buffer = Arrays.copyOf(data, length);
            this.receivedBytes = length;
            if (length == this.expectedBytes) {
                AppLog.info("wifi data done = " + this.expectedBytes);
                if (protocolListener != null) {
                    protocolListener.onData(this.buffer);
                }
                resetBuffer();
                return;
            }
        }
    }

    public boolean start() {
        try {
            Log.i("NvEasyBle", "wifi connect server success");
            this.writerThread = new Thread(this.writeLoop);
            this.readerThread = new Thread(this.readLoop);
            this.writerThread.start();
            this.readerThread.start();
            return true;
        } catch (Exception e) {
            Log.e("NvEasyBle", "wifi start error", e);
            return false;
        }
    }

    public void stop() {
        try {
            Thread thread = this.writerThread;
            if (thread != null) {
                thread.interrupt();
                this.writerThread = null;
            }
            Thread reader = this.readerThread;
            if (reader != null) {
                reader.interrupt();
                this.readerThread = null;
            }
            resetBuffer();
        } catch (Exception e) {
            Log.e("NvEasyBle", "wifi stop error", e);
        }
    }
}
