// Stand-in for the recorder maker's native Opus decoder (not served): decodes with Concentus.
package com.nveasy.audio;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

public final class Opus {
    private static OpusDecoder decoder;

    /** Decodes one 16 kHz mono Opus packet of frameSamples samples to 16-bit little-endian PCM. */
    public static synchronized byte[] decode(byte[] packet, int frameSamples, int fec) throws OpusException {
        if (decoder == null) {
            decoder = new OpusDecoder(16000, 1);
        }
        byte[] pcm = new byte[frameSamples * 2];
        int samples = decoder.decode(packet, 0, packet.length, pcm, 0, frameSamples, fec != 0);
        return samples * 2 == pcm.length ? pcm : java.util.Arrays.copyOf(pcm, samples * 2);
    }
}
