/*
 * Immutable pair of an int and a flag, both fixed by the constructor and read through public final
 * fields.
 */
package model;

/** What a connection message carries: the GATT status and whether the app asked for it. */
public final class ConnectArgs {
    public final int requestId;
    public final boolean active;

    public ConnectArgs(int requestId, boolean active) {
        this.requestId = requestId;
        this.active = active;
    }
}
