package app.transport;

import android.net.Network;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** UDP socket transport. */
public final class WifiUdpTransport extends WifiConnection {

    public final int port;
    public final InetAddress address;
    public DatagramSocket socket;

    /**
     * @param network the Network object for binding the socket (Wi-Fi network)
     * @param host    target IP address
     * @param port    target UDP port
     * @param localPort local UDP port to bind
     * @param listener protocol receive listener
     * @throws IOException if socket/address creation fails
     */
    public WifiUdpTransport(Network network, String host, int port, int localPort,
                            ProtocolListener listener) throws IOException {
        super(listener);
        this.socket = new DatagramSocket(localPort);
        try {
            // Routes this socket's traffic over the given Wi-Fi network even when another network
            // is the default.
            network.bindSocket(this.socket);
            this.address = InetAddress.getByName(host);
        } catch (IOException e) {
            // The local port is freed for the next attempt.
            this.socket.close();
            throw e;
        }
        this.port = port;
    }

    @Override public final byte[] readChunk(byte[] buffer) throws IOException {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        // A datagram longer than the buffer is truncated to buffer.length.
        socket.receive(packet);
        final int len = packet.getLength();
        byte[] copy = new byte[len];
        // Copy only the received bytes, since the caller's buffer is reused and anything past len
        // is stale.
        System.arraycopy(packet.getData(), 0, copy, 0, len);
        return copy;
    }

    @Override public final void writeCommand(String cmd) throws IOException {
        // Encoded with Android's default charset, UTF-8.
        byte[] data = cmd.getBytes();
        DatagramPacket p = new DatagramPacket(data, data.length, address, port);
        socket.send(p);
    }

    @Override public final boolean start() {
        try {
            // Set before super.start() so receive gives up after 10 s with SocketTimeoutException
            // instead of blocking forever.
            socket.setSoTimeout(10000);
            socket.setReceiveBufferSize(30720);
            return super.start();
        } catch (Exception e) {
            Log.e("NvEasyBle", "wifi start error", e);
            return false;
        }
    }

    @Override public final void stop() {
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
            super.stop();
        } catch (Exception e) {
            Log.e("NvEasyBle", "wifi stop error", e);
        }
    }
}
