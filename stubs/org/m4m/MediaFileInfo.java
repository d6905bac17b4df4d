// Stand-in for m4m's MediaFileInfo: the duration and track formats of a media file, read with ffprobe.
package org.m4m;

import org.m4m.android.AndroidMediaObjectFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class MediaFileInfo {
    private long mDurationInMicroSec;
    private VideoFormat mVideoFormat;
    private AudioFormat mAudioFormat;

    /**
     * The factory is ignored; ffprobe, found on the PATH, reads the file instead of Android's
     * media extractor.
     */
    public MediaFileInfo(AndroidMediaObjectFactory factory) {
    }

    public void setUri(Uri uri) throws IOException {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "format=duration:stream=codec_type,codec_name,width,height,sample_rate,channels",
                "-of", "default=nw=1", uri.getString()).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Map<String, String> stream = new HashMap<>();
        String line;
        while ((line = reader.readLine()) != null) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq);
            String value = line.substring(eq + 1);
            // Each stream's fields start with codec_name; format's duration comes last.
            if (key.equals("codec_name")) {
                addTrack(stream);
                stream.clear();
            }
            if (key.equals("duration")) {
                addTrack(stream);
                stream.clear();
                mDurationInMicroSec = (long) (Double.parseDouble(value) * 1000000);
            }
            stream.put(key, value);
        }
        try {
            if (process.waitFor() != 0) {
                throw new IOException("cannot read " + uri.getString());
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void addTrack(Map<String, String> stream) {
        String codec = stream.get("codec_name");
        if ("video".equals(stream.get("codec_type")) && mVideoFormat == null) {
            // Only h264 and aac get Android's mime names; others become video/ or audio/ plus
            // ffprobe's codec name, e.g. video/vp9, not Android's video/x-vnd.on2.vp9.
            mVideoFormat = new VideoFormat("h264".equals(codec) ? "video/avc" : "video/" + codec,
                    Integer.parseInt(stream.get("width")), Integer.parseInt(stream.get("height")));
        } else if ("audio".equals(stream.get("codec_type")) && mAudioFormat == null) {
            mAudioFormat = new AudioFormat("aac".equals(codec) ? "audio/mp4a-latm" : "audio/" + codec,
                    Integer.parseInt(stream.get("sample_rate")), Integer.parseInt(stream.get("channels")));
        }
    }

    public long getDurationInMicroSec() {
        return mDurationInMicroSec;
    }

    public VideoFormat getVideoFormat() {
        return mVideoFormat;
    }

    public AudioFormat getAudioFormat() {
        return mAudioFormat;
    }
}
