package app.transport;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import app.callback.HandlerHolder;
import app.protocol.FileReceiver;
import app.protocol.StatusTask;

public abstract class SocketConnection extends WifiConnection {
    public InputStream input;
    public OutputStream output;
    public Socket socket;

    public SocketConnection(ProtocolListener protocolListener) {
        super(protocolListener);
    }

    @Override // app.transport.WifiConnection
    public final byte[] readChunk(byte[] readBuffer) throws IOException {
        int read = this.input.read(readBuffer);
        if (read < 0) {
            Log.w("NvEasyBle", "wifi is disconnected");
            stop();
            ProtocolListener protocolListener = this.listener;
            if (protocolListener != null) {
                switch (protocolListener.kind) {
                    case 0:
                        HandlerHolder handlerHolder = protocolListener.owner.host;
                        ((FileReceiver) handlerHolder.receiver).handler.post(new StatusTask(handlerHolder, 4));
                        break;
                    default:
                        HandlerHolder host = protocolListener.owner.host;
                        ((FileReceiver) host.receiver).handler.post(new StatusTask(host, 4));
                        break;
                }
            }
            return null;
        }
        byte[] chunk = new byte[read];
        System.arraycopy(readBuffer, 0, chunk, 0, read);
        return chunk;
    }

    @Override // app.transport.WifiConnection
    public final void writeCommand(String command) throws IOException {
        this.output.write(command.getBytes());
        this.output.flush();
    }

    @Override // app.transport.WifiConnection
    public final boolean start() {
        try {
            this.socket.setSoTimeout(10000);
            this.socket.setReceiveBufferSize(30720);
            return super.start();
        } catch (Exception e) {
            Log.e("NvEasyBle", "wifi start error", e);
            return false;
        }
    }

    @Override // app.transport.WifiConnection
    public void stop() {
        try {
            OutputStream outputStream = this.output;
            if (outputStream != null) {
                outputStream.close();
                this.output = null;
            }
            InputStream inputStream = this.input;
            if (inputStream != null) {
                inputStream.close();
                this.input = null;
            }
            Socket socket = this.socket;
            if (socket != null) {
                socket.close();
                this.socket = null;
            }
            super.stop();
        } catch (Exception e) {
            Log.e("NvEasyBle", "wifi stop error", e);
        }
    }
}
