/*
 * Captures one Wi-Fi packet's fields so they can be posted as a Runnable and replayed unchanged on
 * the receiver's thread. run casts the holder's receiver to FileReceiver, so only a holder of that
 * kind may be passed. It always passes false as onOpusPacket's second flag.
 */
package app.protocol;

import app.callback.HandlerHolder;

/** Hands one file packet that arrived over Wi-Fi to the FileReceiver on its thread. */
public final class FileDataTask implements Runnable {
    public final HandlerHolder holder;
    public final boolean isTcp;
    public final int fileSn;
    public final int totalPackets;
    public final int packetIndex;
    public final int size;
    public final long checkSum;
    public final byte[] data;

    public FileDataTask(HandlerHolder holder, boolean isTcp, int fileSn, int totalPackets, int packetIndex, int size, long checkSum, byte[] data) {
        this.holder = holder;
        this.isTcp = isTcp;
        this.fileSn = fileSn;
        this.totalPackets = totalPackets;
        this.packetIndex = packetIndex;
        this.size = size;
        this.checkSum = checkSum;
        this.data = data;
    }

    @Override
    public final void run() {
        ((FileReceiver) this.holder.receiver).onOpusPacket(this.isTcp, false, this.fileSn, this.totalPackets, this.packetIndex, this.size, this.checkSum, this.data);
    }
}
