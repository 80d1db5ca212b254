/*
 * Fixes a request's name, bytes, packet index and timeout at construction; each subclass decides
 * in perform how the request is carried out.
 */
package app.task;

/** One request of a device's command queue; it waits timeoutMs for its reply, none when 0. */
public abstract class SendTask {
    public final String name;
    public final byte[] data;
    public final int packetIndex;
    public final int timeoutMs;

    public SendTask(String name, byte[] data, int packetIndex, int timeoutMs) {
        this.name = name;
        this.data = data;
        this.packetIndex = packetIndex;
        this.timeoutMs = timeoutMs;
    }

    public abstract void perform();
}
