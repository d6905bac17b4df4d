package com.ixbetia.platform.ixroria;

import android.content.Context;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.ixbetia.platform.ffmpeg.FFmpegProcessor;
import com.ixbetia.platform.media.MediaComposer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Replaces a video's audio track with its own audio merged with looped background music, faded out
 * at the end.
 */
public class CollectionAudioMixer {

    final String TMP_BACKGROUND_SOUND = "tmp_ffmpeg_background_sound.aac";
    final String TMP_VIDEO_SOUND = "tmp_ffmpeg_video_sound.aac";
    final String TMP_MIX_SOUND = "tmp_ffmpeg_mix_sound.aac";
    final String TMP_FINAL_SOUND = "tmp_ffmpeg_final_sound.aac";
    final String TMP_FINAL_VIDEO = "tmp_ffmpeg_final_video.mp4";

    private MediaComposer.MediaComposerProgressListener mProgressListener = new MediaComposer.MediaComposerProgressListener() {
        @Override
        public void onProgress(int progress) {

        }
    };

    /**
     * Mixes audio (audioPath) into video (videoPath).
     *
     * @param context
     * @param videoPath  The source video
     * @param audioPath  The new audio file to add
     * @param outputPath The resulting video
     * @param vol        Sets the level of the video audio.
     * @param fadeout    The length in seconds of the fade-out at the end of the mixed audio.
     */
    public void ffmpegMixAudio(Context context, String videoPath, String audioPath, String outputPath, int vol, int fadeout) {

        // All temporary files use fixed names inside the directory of videoPath. path ends with a
        // slash.
        String path = videoPath.substring(0, videoPath.lastIndexOf("/")) + "/";

        /*
         * Get the length of the source video.  We will later use this to set the duration for the new mixed audio
         * to match the video.  Also need this to calculate how many times to loop the audio file we are adding.
         */
        long videolen = 0;
        long audiolen = 0;
        try {
            Movie video = MovieCreator.build(videoPath);
            Track videoTrack = video.getTracks().get(0);
            // Duration in whole seconds, truncated. For example, 95500 units at timescale 1000
            // gives 95.
            videolen = (long) (((double) videoTrack.getDuration()) / videoTrack.getTrackMetaData().getTimescale());

            AACTrackImpl audioTrack = new AACTrackImpl(new FileDataSourceImpl(audioPath));
            // audioPath must be an AAC stream that AACTrackImpl can parse.
            audiolen = (long) (((double) audioTrack.getDuration()) / audioTrack.getTrackMetaData().getTimescale());

        } catch (Exception ex) {
            // Without both lengths there is nothing to loop or fade: the mix fails here.
            throw new IllegalArgumentException("cannot read the length of " + videoPath + " or " + audioPath, ex);
        }

        // Rounds up so the music covers the whole video. Video 95 s with audio 30 s gives 3
        // remainder 5, so 4 loops.
        int loop = (int) (videolen / audiolen);
        if (videolen % audiolen != 0) {
            loop++;
        }


        /*
         * process
         */
        FFmpegProcessor ffmpeg = new FFmpegProcessor(context, path, mProgressListener);

        String cmd;
        // A single pass already covers the video, so the file is copied instead of being run
        // through ffmpeg concat.
        if (loop == 1) {
            copyFile(audioPath, path+TMP_BACKGROUND_SOUND);
        } else {
            // Builds "-i concat:a|a|..." with audioPath repeated loop times, then stream-copies
            // the result.
            cmd = "-i concat:";
            for (int i = 0; i < loop; ++i) {
                cmd += audioPath + "|";
            }

            cmd += String.format(" -c copy -y %s", path+TMP_BACKGROUND_SOUND);

            ffmpeg.appendCmd(cmd);
        }

        // Extract just the audio (vn) from the input, output to file.
        // Set audio level with vol, add strict so that it will not complain
        // about the aac encoder being experimental..
        cmd = String.format("-i %s -y -vn -vol %d -strict experimental %s", videoPath, vol, path+TMP_VIDEO_SOUND);
        ffmpeg.appendCmd(cmd);

        // Use amerge to mix the two audio streams.
        cmd = String.format("-i %s -i %s -filter_complex [0:a][1:a]amerge=inputs=2[aout] -map [aout] -strict experimental -y %s",
                path+TMP_VIDEO_SOUND,
                path+TMP_BACKGROUND_SOUND,
                path+TMP_MIX_SOUND);
        ffmpeg.appendCmd(cmd);

        // af applies an audio filter.  afade with t=out fades out, st is the start, d is the duration
        cmd = String.format("-i %s -af afade=t=out:st=%d:d=%d -strict experimental -ac 1 -y %s",
                path+TMP_MIX_SOUND,
                videolen - fadeout,
                fadeout,
                path+TMP_FINAL_SOUND);
        ffmpeg.appendCmd(cmd);

        // Add the new audio to the source video.  c:v means video codec, copy means copy/remux video.
        // The video stream comes from the first input, the audio from the second.
        cmd = String.format("-i %s -i %s -c:v copy -c:a aac -map 0:v -map 1:a -strict experimental -y %s",
                videoPath,
                path+TMP_FINAL_SOUND,
                outputPath);
        ffmpeg.appendCmd(cmd);

        // Runs the queued commands in the order they were appended. Each command reads the file
        // written by the one before it.
        ffmpeg.invoke();
    }

    /**
     * Deletes any existing destination first. Returns false if an IOException occurs.
     */
    public static boolean copyFile(String fileName, String destPath) {

        boolean ret = false;
        File file = new File(destPath);

        if (file.exists())
            file.delete();

        try (InputStream in = new FileInputStream(fileName);
             FileOutputStream output = new FileOutputStream(destPath)) {

            BufferedOutputStream bufOutput = new BufferedOutputStream(output);
            int nLength = 0;
            byte[] buffer = new byte[4096];

            while ((nLength = in.read(buffer)) != -1) {
                bufOutput.write(buffer, 0, nLength);

            }
            bufOutput.flush();
            in.close();
            bufOutput.close();
            output.close();
            ret = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return ret;
    }
}
