/*
 * Reads a media file's video and audio properties into a MediaInfo record in three passes:
 * metadata from MediaMetadataRetriever, per-track formats from MediaExtractor, and a video sample
 * count from the mp4parser library. A file lacking either a video or an audio track is rejected
 * before any field other than the path is set. Building the mp4parser movie is serialized on one
 * static lock, so concurrent extract calls run that step one at a time.
 */
package com.ixbetia.platform.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.IOException;

public class MediaInfoExtractor {

    /**
     * Each metadata value is parsed with Integer.parseInt, so a missing or non-numeric value
     * throws NumberFormatException. frameRate and audioBitRate are left at zero.
     */
    public static MediaInfo extract(String filePath) throws IOException, IllegalArgumentException {
        MediaInfo mediaInfo = new MediaInfo();

        MediaMetadataRetriever retrieverSrc = new MediaMetadataRetriever();
        retrieverSrc.setDataSource(filePath);
        mediaInfo.filePath = filePath;

        String hasVideo = retrieverSrc.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
        String hasAudio = retrieverSrc.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        // Any value other than null or "no" counts as present.
        if (hasVideo == null || hasVideo.equals("no") || hasAudio == null || hasAudio.equals("no"))
            throw new RuntimeException("there is no video/audio track in source file " + filePath);

        mediaInfo.degree = Integer.parseInt(retrieverSrc.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        mediaInfo.width = Integer.parseInt(retrieverSrc.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        mediaInfo.height = Integer.parseInt(retrieverSrc.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        mediaInfo.videoBitRate = Integer.parseInt(retrieverSrc.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));

        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(filePath);
        // Every track is visited, so when there are several video or audio tracks, the last one of
        // each kind wins.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(VIDEO_PREFIX_IN_MIME)) {
                mediaInfo.videoMime = format.getString(MediaFormat.KEY_MIME);
                mediaInfo.durationUs = format.getLong(MediaFormat.KEY_DURATION);
                // array() returns the buffer's whole backing array, so the codec-specific data
                // must be array-backed.
                mediaInfo.videoCsd0 = format.getByteBuffer("csd-0").array();
                mediaInfo.videoCsd1 = format.getByteBuffer("csd-1").array();
            } else if (mime.startsWith(AUDIO_PREFIX_IN_MIME)) {
                mediaInfo.audioMime = format.getString(MediaFormat.KEY_MIME);
                mediaInfo.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                mediaInfo.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // aacProfile stays 0 when the format has no profile key.
                if (format.containsKey(MediaFormat.KEY_AAC_PROFILE))
                    mediaInfo.aacProfile = format.getInteger(MediaFormat.KEY_AAC_PROFILE);
                mediaInfo.audioCsd0 = format.getByteBuffer("csd-0").array();
            }
        }
        extractor.release();

        Movie mediaFile;
        synchronized (EXTRACT_LOCKER) {
            mediaFile = MovieCreator.build(filePath);
        }
        for (int i = 0; i < mediaFile.getTracks().size(); i++) {
            Track track = mediaFile.getTracks().get(i);
            // A handler of "vide" marks a video track. Its sample count becomes totalFrames, again
            // taken from the last such track.
            if (track.getHandler().equals(VIDEO_TRACK_TAG))
                mediaInfo.totalFrames = track.getSamples().size();
        }

        return mediaInfo;
    }

    private MediaInfoExtractor() {}

    private static final Object EXTRACT_LOCKER = new Object();
    private static final String VIDEO_PREFIX_IN_MIME = "video/";
    private static final String AUDIO_PREFIX_IN_MIME = "audio/";
    private static final String VIDEO_TRACK_TAG = "vide";
    private static final String AUDIO_TRACK_TAG = "soun";

    /**
     * Plain record filled by extract; any field it does not set keeps its default.
     */
    public static class MediaInfo {
        public String filePath;         // file path
        public int degree;              // degree
        public int width;               // pixels
        public int height;              // pixels
        public int videoBitRate;        // bits/s
        public String videoMime;        // mime
        public byte[] videoCsd0;        // csd-0
        public byte[] videoCsd1;        // csd-1
        public long durationUs;         // duration in us
        public long totalFrames;        // total frames
        public int frameRate;           // fps
        public String audioMime;        // mime
        public int sampleRate;          // Hz
        public int channelCount;        // channel count
        public int aacProfile;          // 当当前编码为aac的时候，profile的取值为 2（LC）  ,5（HE-AAC）,29（HE-AACv2）
        public byte[] audioCsd0;        // csd-0
        public int audioBitRate;
    }
}
