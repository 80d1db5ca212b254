/*
 * Holds one MediaCodec in both codec and lifecycle, plus an AtomicReference for the error to keep.
 * lock and the CodecBuffer pool are static, so every session shares them.
 */
package ble.handler;

import android.media.MediaCodec;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReference;

/** A MediaCodec fed from a handler thread; it keeps the first error its calls raise. */
public final class CodecSession {
    public static final Object lock = new Object();
    public static final ArrayDeque<CodecBuffer> pool = new ArrayDeque<>();
    public final MediaCodec codec;
    public final MediaCodec lifecycle;
    public final AtomicReference<Throwable> firstError = new AtomicReference<>();

    public CodecSession(MediaCodec codec) {
        this.codec = codec;
        this.lifecycle = codec;
    }
}
