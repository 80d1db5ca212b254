/*
 * Five offsets set once in the constructor and never changed. Nothing checks that they agree, so
 * callers must pass consistent values.
 */
package app.frame;

/** Where one frame lies in the receive buffer. */
public final class FrameBounds {
    public final int start;
    public final int headerLength;
    public final int payloadStart;
    public final int payloadLength;
    public final int end;

    public FrameBounds(int start, int headerLength, int payloadStart, int payloadLength, int end) {
        this.start = start;
        this.headerLength = headerLength;
        this.payloadStart = payloadStart;
        this.payloadLength = payloadLength;
        this.end = end;
    }
}
