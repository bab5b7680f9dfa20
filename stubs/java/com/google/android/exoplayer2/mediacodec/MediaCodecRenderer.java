// Stand-in for ExoPlayer's MediaCodecRenderer: only its decoder failure, which the error message provider reads.
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {
    /**
     * Its fields stay null or false, as nothing sets them.
     */
    public static class DecoderInitializationException extends Exception {
        public String mimeType;
        public boolean secureDecoderRequired;
        public String decoderName;
    }
}
