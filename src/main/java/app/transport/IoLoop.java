package app.transport;

import android.util.Log;

import app.util.AppLog;

public final class IoLoop implements Runnable {
    public final int mode;
    public final WifiConnection connection;

    public IoLoop(WifiConnection wifiConnection, int mode) {
        this.mode = mode;
        this.connection = wifiConnection;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                WifiConnection wifiConnection = this.connection;
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        OutgoingMessage message = (OutgoingMessage) wifiConnection.sendQueue.take();
                        AppLog.info("wifi send : " + message.payload);
                        wifiConnection.send(message);
                    } catch (InterruptedException e) {
                        // take() clears the interrupt flag; restore it so the loop ends
                        Thread.currentThread().interrupt();
                    } catch (Exception ignored) {
                    }
                }
                return;
            default:
                byte[] readBuffer = new byte[30720];
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            byte[] chunk = this.connection.readChunk(readBuffer);
                            if (chunk != null) {
                                this.connection.onReceived(chunk, chunk.length);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    return;
                } catch (Exception e) {
                    Log.e("NvEasyBle", "wifi receive error", e);
                    return;
                }
        }
    }
}
