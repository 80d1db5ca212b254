package app.transport;

import android.net.Network;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import app.callback.HandlerHolder;
import app.codes.CodeMapper;
import app.frame.FrameBounds;
import app.protocol.DeliverPacketTask;
import app.protocol.FileDataTask;
import app.protocol.FileReceiver;
import app.protocol.StatusTask;
import app.state.Ordinals;
import app.util.AppLog;

import ble.handler.BleMessageHandler;

public final class TcpConnection extends SocketConnection {
    public ByteBuffer buffer2;
    public final Object lock;
    public static final byte[] PREFIX = "*DEV#".getBytes();

    public TcpConnection(Network network, String host, int port, ProtocolListener protocolListener) throws IOException {
        super(protocolListener);
        Socket socket = new Socket();
        this.socket = socket;
        network.bindSocket(socket);
        this.socket.connect(new InetSocketAddress(host, port));
        this.output = this.socket.getOutputStream();
        this.input = this.socket.getInputStream();
        this.lock = new Object();
        this.buffer2 = ByteBuffer.allocate(51200);
    }

    @Override // app.transport.WifiConnection
    public final void send(OutgoingMessage message) throws IOException {
        String command = message.payload;
        writeCommand(command);
        ProtocolListener protocolListener = this.listener;
        if (protocolListener != null && message.delayed) {
            if (command.contains("filecmd")) {
                switch (protocolListener.kind) {
                    case 0:
                        return;
                    default:
                        WifiLink wifiLink = protocolListener.owner;
                        wifiLink.handler.removeMessages(7);
                        Message timeoutMessage = wifiLink.handler.obtainMessage();
                        timeoutMessage.what = 7;
                        timeoutMessage.obj = command;
                        wifiLink.handler.sendMessageDelayed(timeoutMessage, 500L);
                        return;
                }
            }
            protocolListener.scheduleTimeout(1000);
        }
    }

    @Override // app.transport.WifiConnection
    public final void onReceived(byte[] data, int length) {
        synchronized (this.lock) {
            ensureCapacity(length);
            this.buffer2.put(data, 0, length);
            this.buffer2.flip();
            parseFrames();
        }
    }

    @Override // app.transport.SocketConnection, app.transport.WifiConnection
    public final void stop() {
        this.buffer2.clear();
        super.stop();
    }

    public final void ensureCapacity(int length) {
        if (this.buffer2.remaining() < length) {
            ByteBuffer grown = ByteBuffer.allocate(Math.min(this.buffer2.capacity() * 2, this.buffer2.position() + length));
            this.buffer2.flip();
            grown.put(this.buffer2);
            this.buffer2 = grown;
            AppLog.debug("tcp buffer: " + this.buffer2.capacity());
        }
    }

    public final void parseFrames() {
        while (true) {
            int limit = this.buffer2.limit();
            // find the next "*DEV#" frame prefix
            int start = -1;
            search:
            for (int index = this.buffer2.position(); index < limit - PREFIX.length; index++) {
                for (int k = 0; k < PREFIX.length; k++) {
                    if (this.buffer2.get(index + k) != PREFIX[k]) {
                        continue search;
                    }
                }
                start = index;
                break;
            }
            if (start == -1) {
                this.buffer2.position(0);
                break;
            }
            FrameBounds frame = null;
            int count = 0;
            int[] separators = new int[7];
            try {
                // collect up to seven '#' positions within the first 100 bytes of the frame
                int index = start;
                while (index < this.buffer2.limit() && index - start < 100) {
                    if (this.buffer2.get(index) == 35) {
                        separators[count] = index;
                        count++;
                        if (count == 7) {
                            break;
                        }
                    }
                    index++;
                }
                if (count >= 3) {
                    byte[] typeBytes = new byte[separators[1] - (separators[0] + 1)];
                    this.buffer2.position(separators[0] + 1);
                    this.buffer2.get(typeBytes);
                    String type = new String(typeBytes);
                    if ("filecmd".equals(type)) {
                        int headerLength = separators[2] - start + 1;
                        int payloadStart = separators[1] + 1;
                        int end = start + headerLength;
                        if (this.buffer2.limit() >= end) {
                            frame = new FrameBounds(start, headerLength, payloadStart, separators[2] - payloadStart, end);
                        }
                    } else if ("delfile".equals(type) && count >= 5) {
                        int headerLength = separators[4] - start + 1;
                        int payloadStart = separators[1] + 1;
                        frame = new FrameBounds(start, headerLength, payloadStart, separators[4] - payloadStart, start + headerLength);
                    } else if ("filect".equals(type) && count >= 7) {
                        byte[] sizeBytes = new byte[separators[5] - (separators[4] + 1)];
                        this.buffer2.position(separators[4] + 1);
                        this.buffer2.get(sizeBytes);
                        try {
                            int size = Integer.parseInt(new String(sizeBytes));
                            int headerLength = separators[6] - start + 1;
                            int end = size + headerLength + start;
                            if (size >= 0 && this.buffer2.limit() - headerLength - start >= size) {
                                frame = new FrameBounds(start, headerLength, start + headerLength, size, end);
                            }
                        } catch (NumberFormatException e) {
                            // malformed size field: the frame stays unparsed
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("NvEasyBle", "wifi parse error", e);
            }
            if (frame == null) {
                this.buffer2.position(0);
                break;
            }
            byte[] header = new byte[frame.headerLength];
            this.buffer2.position(frame.start);
            this.buffer2.get(header);
            byte[] payload = new byte[frame.payloadLength];
            this.buffer2.position(frame.payloadStart);
            this.buffer2.get(payload);
            ProtocolListener protocolListener = this.listener;
            if (protocolListener != null) {
                switch (protocolListener.kind) {
                    case 0:
                        break;
                    default:
                        WifiLink wifiLink = protocolListener.owner;
                        BleMessageHandler bleMessageHandler = wifiLink.handler;
                        HandlerHolder handlerHolder = wifiLink.host;
                        String text = new String(header);
                        String[] parts = text.split("#");
                        if (text.startsWith("*DEV#filect#")) {
                            if (parts.length == 7) {
                                bleMessageHandler.removeMessages(6);
                                ((FileReceiver) handlerHolder.receiver).handler.post(new FileDataTask(handlerHolder, true, Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[5]), Long.parseLong(parts[6]), payload));
                            }
                        } else if (text.startsWith("*DEV#filecmd#")) {
                            if (parts.length == 3) {
                                int code = Integer.parseInt(new String(payload));
                                bleMessageHandler.removeMessages(7);
                                int ordinal = Ordinals.ordinalOf(CodeMapper.toState(code));
                                if (ordinal != 0) {
                                    if (ordinal == 1) {
                                        Log.i("NvEasyBle", "wifi is ready");
                                        ((FileReceiver) handlerHolder.receiver).handler.post(new StatusTask(handlerHolder, 3));
                                    }
                                } else {
                                    Log.i("NvEasyBle", "wifi stopped download");
                                }
                            }
                        } else if (text.startsWith("*DEV#delfile#")) {
                            if (parts.length == 5) {
                                boolean success = Integer.parseInt(parts[2]) == 0;
                                int index = Integer.parseInt(parts[3]);
                                String name = parts[4];
                                Handler handler = ((FileReceiver) handlerHolder.receiver).handler;
                                handler.removeMessages(8);
                                handler.post(new DeliverPacketTask(handlerHolder, success, index, name));
                            }
                        } else {
                            Log.w("NvEasyBle", "wifi receive data format error");
                        }
                        break;
                }
            }
            this.buffer2.position(frame.end);
            this.buffer2.compact();
            this.buffer2.flip();
        }
        this.buffer2.compact();
    }
}
