// Stand-in for m4m's AudioFormat: mime type and encoder settings of an audio track.
package org.m4m;

public class AudioFormat {
    private final String mMimeType;
    final int mSampleRate;
    final int mChannelCount;
    int mBitRateInBytes;
    int mProfile;

    public AudioFormat(String mimeType, int sampleRate, int channelCount) {
        mMimeType = mimeType;
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setAudioBitrateInBytes(int bitRate) {
        mBitRateInBytes = bitRate;
    }

    /**
     * A MediaCodecInfo.CodecProfileLevel AAC object type, e.g. AACObjectLC (2).
     */
    public void setAudioProfile(int profile) {
        mProfile = profile;
    }
}
