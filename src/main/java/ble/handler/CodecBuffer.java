/*
 * Plain mutable holder for a codec input's index, size, timestamp, flags and crypto info.
 */
package ble.handler;

import android.media.MediaCodec;

/** One input buffer queued to a CodecSession. */
public final class CodecBuffer {
    public int index;
    public int size;
    public long presentationTimeUs;
    public int flags;
    public MediaCodec.CryptoInfo cryptoInfo;
}
