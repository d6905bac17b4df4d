// Stand-in for m4m's VideoFormatAndroid: the target video format of a MediaComposer.
package org.m4m.android;

import org.m4m.VideoFormat;

public class VideoFormatAndroid extends VideoFormat {

    public VideoFormatAndroid(String mimeType, int width, int height) {
        super(mimeType, width, height);
    }
}
