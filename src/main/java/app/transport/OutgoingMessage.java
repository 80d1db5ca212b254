package app.transport;

public final class OutgoingMessage {
    public final boolean delayed;
    public final String payload;

    public OutgoingMessage(String payload, boolean delayed) {
        this.payload = payload;
        this.delayed = delayed;
    }
}
