package app.transport;

import android.os.Handler;
import android.util.Log;

import app.callback.HandlerHolder;
import app.protocol.DeliverPacketTask;
import app.protocol.FileDataTask;
import app.protocol.FileReceiver;

public final class ProtocolListener {
    public final int kind;
    public final WifiLink owner;

    public ProtocolListener(WifiLink wifiLink, int kind) {
        this.kind = kind;
        this.owner = wifiLink;
    }

    private final void handleHeader(byte[] data) {
    }

    private final void handleChunk(byte[] header, byte[] payload) {
    }

    private final void handleCommand(String command) {
    }

    public void onData(byte[] data) {
        switch (this.kind) {
            case 0:
                WifiLink wifiLink = this.owner;
                HandlerHolder handlerHolder = wifiLink.host;
                wifiLink.handler.removeMessages(4);
                String text = new String(data);
                String[] parts = text.split("#");
                if (text.startsWith("*DEV#opusfile#")) {
                    if (parts.length >= 7) {
                        int size = Integer.parseInt(parts[5]);
                        int offset = parts[6].length() + parts[5].length() + parts[4].length() + parts[3].length() + parts[2].length() + 15 + 1 + 1 + 1 + 1;
                        if (size < 0 || offset > data.length - size) {
                            Log.w("NvEasyBle", "wifi receive data format error");
                            return;
                        }
                        byte[] payload = new byte[size];
                        System.arraycopy(data, offset, payload, 0, size);
                        ((FileReceiver) handlerHolder.receiver).handler.post(new FileDataTask(handlerHolder, false, Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), size, Long.parseLong(parts[6]), payload));
                        return;
                    }
                    return;
                }
                if (text.startsWith("*DEV#delfile#")) {
                    if (parts.length == 5) {
                        boolean success = Integer.parseInt(parts[2]) == 0;
                        int index = Integer.parseInt(parts[3]);
                        String name = parts[4];
                        Handler handler = ((FileReceiver) handlerHolder.receiver).handler;
                        handler.removeMessages(8);
                        handler.post(new DeliverPacketTask(handlerHolder, success, index, name));
                        return;
                    }
                    return;
                }
                Log.w("NvEasyBle", "wifi receive data format error");
                return;
            default:
                return;
        }
    }

    public void scheduleTimeout(int delay) {
        switch (this.kind) {
            case 0:
                WifiLink wifiLink = this.owner;
                wifiLink.handler.removeMessages(4);
                wifiLink.handler.sendEmptyMessageDelayed(4, delay);
                return;
            default:
                WifiLink wifiLink2 = this.owner;
                wifiLink2.handler.removeMessages(6);
                wifiLink2.handler.sendEmptyMessageDelayed(6, delay);
                return;
        }
    }
}
