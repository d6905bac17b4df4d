// Stand-in for m4m's AudioFormatAndroid: the target audio format of a MediaComposer.
package org.m4m.android;

import org.m4m.AudioFormat;

public class AudioFormatAndroid extends AudioFormat {

    public AudioFormatAndroid(String mimeType, int sampleRate, int channelCount) {
        super(mimeType, sampleRate, channelCount);
    }
}
