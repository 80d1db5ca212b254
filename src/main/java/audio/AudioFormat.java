/*
 * of() decodes the code, and the constructor picks the PCM chunk size from the rate code.
 */
package audio;

/**
 * The audio format a device reports as one code: the low byte is the sample-rate code (0, 1 or 2)
 * and the next byte is the channel count less one.
 */
public final class AudioFormat {
    public final int sampleRate;
    public final int channels;
    public final int pcmChunkSize;

    public AudioFormat(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        // Rate code 0 gives 160, 2 gives 640, and 1 or any other value gives 320.
        switch (sampleRate) {
            case 0: this.pcmChunkSize = 160; break;
            case 2: this.pcmChunkSize = 640; break;
            default: this.pcmChunkSize = 320; break;
        }
    }

    public static AudioFormat of(long code) {
        // Bits above the second byte are ignored; e.g. 0x0102 gives rate code 2, 2 channels and a
        // chunk of 640.
        return new AudioFormat((int) (code & 0xFF), (int) ((code >> 8) & 0xFF) + 1);
    }
}
