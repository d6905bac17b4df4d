/*
 * Turns a list of video clips into one collection video through ffmpeg steps run one after
 * another. checkVideos gives silent clips an empty audio track. The first frame then becomes a
 * title image and clip, and the last frame becomes a logo image and clip. All clips are converted
 * to TS, joined, mixed with background music and given a fast start. Each step checks the shared
 * m_isCanceled flag, which cancel sets from another caller while it also stops the running
 * composer and ffmpeg processes. Intermediate paths collect in tmpFiles and are deleted in
 * finally, and the make methods rename the result to the requested output path.
 */
package com.ixbetia.platform.ixroria;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import com.ixroria.util.LogUtil;
import com.ixbetia.platform.ffmpeg.FFmpegProcessor;
import com.ixbetia.platform.ffmpeg.FFmpegVideoFrameExtractor;
import com.ixbetia.platform.ffmpeg.FFmpegVideoGenerator;
import com.ixbetia.platform.media.MediaComposer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BasicCollectionGenerator extends CollectionMaker {

    static final String TAG = BasicCollectionGenerator.class.getSimpleName();

    static {
        // The native methods of ManualCollectionImageGenerator's CppProxy need this library. It is
        // not part of this tree: createImageGenerator gives the Java generator, which needs none.
        try {
            System.loadLibrary("zplkantai-native");
        } catch (UnsatisfiedLinkError e) {
            // Catching the error keeps a missing library from failing the class initialization, so
            // the Java pipeline still loads.
            Log.d(TAG, "zplkantai-native not loaded: " + e.getMessage());
        }
    }

    /**
     * generate and generatePersonalCollection call it directly on their own thread with 25, 50,
     * 60, 75, 95 and 100 as their steps finish.
     */
    public interface CollectionGeneratorProgressListener {
        void onProgress(int progress);
    }

    /**
     * Only cancel writes it, and only from false to true, so after one cancel every later generate
     * on this instance skips all of its guarded steps.
     */
    private AtomicBoolean m_isCanceled;
    /**
     * Passed to every ffmpeg helper and used by cancel to reach the running ffmpeg processes.
     */
    private Context m_context;
    private CollectionGeneratorProgressListener m_progressListener;
    /**
     * Non-null only while fast start runs, so cancel can stop the composer during that step.
     */
    private MediaComposer m_composer;
    /**
     * Set only by the three-argument constructor. The make methods pass it to generate as
     * workingDirectory, where generateUniqueName puts it in front of every new file name.
     */
    private String m_workingDirectory;

    public BasicCollectionGenerator(Context context, CollectionGeneratorProgressListener progressListener) {

        m_isCanceled = new AtomicBoolean(false);

        // Null arguments fail here at construction, not inside a later pipeline step.
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (progressListener == null) {
            throw new NullPointerException("Progress listener cannot be null");
        }

        m_context = context;
        m_progressListener = progressListener;
    }

    /**
     * The CollectionMaker form: the make methods work in workingDirectory.
     */
    public BasicCollectionGenerator(Context context, CollectionGeneratorProgressListener progressListener, String workingDirectory) {
        this(context, progressListener);
        m_workingDirectory = workingDirectory;
    }

    /**
     * The host team's title with the caption over the first frame, the clips, the ending logo,
     * then the background music and fast start. The collection is moved to collectionOutputPath.
     */
    @Override
    public boolean makeGameRecapCollection(GameRecapTemplateParams templateParams, CollectionTemplateConfig config,
                                           String collectionOutputPath, CollectionSportType sportType) {
        // Only team names and avatar paths are filled, because generate reads nothing else from
        // GameInfo.
        CollectionMetadata.GameInfo gameInfo = new CollectionMetadata.GameInfo();
        gameInfo.hostTeam = new CollectionMetadata.TeamInfo();
        gameInfo.hostTeam.teamName = templateParams.getHostTeamName();
        gameInfo.hostTeam.avatarPath = templateParams.getHostTeamAvatarPath();
        gameInfo.guestTeam = new CollectionMetadata.TeamInfo();
        gameInfo.guestTeam.teamName = templateParams.getGuestTeamName();
        gameInfo.guestTeam.avatarPath = templateParams.getGuestTeamAvatarPath();
        List<String> videos = new ArrayList<>();
        // Sub-video order becomes the clip order of the collection, between the title and logo
        // clips.
        for (CollectionSubVideoInfo video : templateParams.getSubVideos()) {
            videos.add(video.getVideoPath());
        }
        // generate returns null when it fails or is canceled before the mix, and moveCollection
        // then returns false.
        return moveCollection(generate(getImageGeneratorContext(config), templateParams.getCaption(), gameInfo, videos,
                templateParams.getBackgroundMusic().getPath(), m_workingDirectory), collectionOutputPath);
    }

    @Override
    public boolean makePersonalHighlightCollection(PersonalHighlightTemplateParams templateParams,
                                                   CollectionTemplateConfig config, String collectionOutputPath) {
        NameAvatarPair author = templateParams.getAuthor();
        List<String> videos = new ArrayList<>();
        for (PersonalHighlightVideoInfo video : templateParams.getVideos()) {
            videos.add(video.getVideo().getVideoPath());
        }
        // Same flow as the game recap, but with a single-player title built from the author's name
        // and avatar.
        return moveCollection(generatePersonalCollection(getImageGeneratorContext(config), templateParams.getCaption(),
                new CollectionMetadata.PlayerInfo(author.getAvatarPath(), author.getName()), videos,
                templateParams.getBackgroundMusic().getPath(), m_workingDirectory), collectionOutputPath);
    }

    /**
     * The soccer and badminton templates have no Java pipeline: nothing is made.
     */
    @Override
    public boolean makeSoccerTeamCollection(SoccerTeamTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath) {
        return false;
    }

    @Override
    public boolean makeSoccerPlayerCollection(SoccerPlayerTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath) {
        return false;
    }

    @Override
    public boolean makeSoccerManualGameCollection(SoccerManualGameTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath) {
        return false;
    }

    @Override
    public boolean makeSoccerManualPersonalCollection(SoccerManualPersonalTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath) {
        return false;
    }

    @Override
    public boolean makeBadmintonTeamCollection(BadmintonGameTemplateParams templateParams, CollectionTemplateConfig config, String collectionOutputPath) {
        return false;
    }

    /**
     * The title panel and the ending logo are templates under the config's folder.
     */
    private ManualCollectionImageGeneratorContext getImageGeneratorContext(CollectionTemplateConfig config) {
        // The folder is joined without a separator, so it must end with one: "/t/" gives
        // "/t/common/manual_norecap_bg.img".
        return new ManualCollectionImageGeneratorContext(config.getTemplatesFolder() + "common/manual_norecap_bg.img",
                config.getTemplatesFolder() + "common/logo_end.img", config.getFontPath());
    }

    private boolean moveCollection(String collectionPath, String outputPath) {
        // The short-circuit order stops any file work for a null path or a cancel. renameTo
        // reports failure as false without throwing, and that false is what is returned.
        boolean moved = collectionPath != null && !m_isCanceled.get() && new File(collectionPath).renameTo(new File(outputPath));
        // A collection that a cancel kept from being moved is not left in the working directory.
        if (collectionPath != null && m_isCanceled.get()) {
            new File(collectionPath).delete();
        }
        return moved;
    }

    /**
     * Returns the final mp4 path. Returns null when the list is empty, when any step throws, or
     * when cancel happens before the mix. A cancel between the mix and fast start returns the
     * mixed file, which finally keeps while it deletes the rest of tmpFiles. The
     * caller's list is left unchanged because checkVideos returns a new list, and
     * the title and logo clips are inserted into that copy.
     */
    public String generate(ManualCollectionImageGeneratorContext imageGeneratorContext, String caption,
                           CollectionMetadata.GameInfo gameInfo,
                           List<String> inputVideoFiles,
                           String backgroundSound, String workingDirectory) {

        String outputFile = null;

        // An empty list returns null before any file is made. A null list throws
        // NullPointerException here.
        if (inputVideoFiles.size() == 0) {
            return outputFile;
        }

        List<String> originVideos = inputVideoFiles;
        inputVideoFiles = checkVideos(inputVideoFiles);

        // The silent-track copies made by checkVideos are removed with the other steps' files.
        List<String> tmpFiles = new ArrayList<String>(inputVideoFiles);
        // Removing the caller's paths leaves only the new silent-track copies, so the user's own
        // clips are never in the delete list.
        tmpFiles.removeAll(originVideos);

        try {
            // Always the ffmpeg-based generator, bound to the template paths and font of the
            // context.
            ManualCollectionImageGenerator imageGenerator = ManualCollectionImageGenerator.createImageGenerator(imageGeneratorContext);

            // extract first frame of the first video
            String firstVideo = inputVideoFiles.get(0);
            // Stays empty only when canceled. The flag never turns back, so each later step that
            // passes its own check knows every earlier guarded step ran.
            String firstFrame = "";
            if (!m_isCanceled.get()) {
                firstFrame = FFmpegVideoFrameExtractor.extractFirst(m_context, firstVideo);
            }
            tmpFiles.add(firstFrame);

            // generate title image
            String titleImage = generateUniqueName(workingDirectory, ".png");
            if (!m_isCanceled.get()) {
                // TextUtils.isEmpty turns a null caption into an empty string before it reaches
                // the image generator.
                TitleImageInfo imageInfo = new TitleImageInfo(gameInfo.hostTeam.teamName, gameInfo.hostTeam.avatarPath,
                                                              gameInfo.guestTeam.teamName, gameInfo.guestTeam.avatarPath,
                                                              TextUtils.isEmpty(caption) ? "" : caption);
                imageGenerator.generateTitleImage(imageInfo, firstFrame, titleImage);
            }
            tmpFiles.add(titleImage);

            // generate title image into video
            String titleVideo = "";
            if (!m_isCanceled.get()) {
                titleVideo = FFmpegVideoGenerator.generateVideoWithImage(m_context, titleImage, 3000);
                // Index 0 makes the title clip play first, before the caller's clips.
                inputVideoFiles.add(0, titleVideo);

                m_progressListener.onProgress(25);
            }
            tmpFiles.add(titleVideo);

            // extract last frame of the last video
            String lastVideo = inputVideoFiles.get(inputVideoFiles.size() - 1);
            String lastFrame = "";
            if (!m_isCanceled.get()) {
                lastFrame = FFmpegVideoFrameExtractor.extractLast(m_context, lastVideo);
            }
            tmpFiles.add(lastFrame);

            // generate logo image
            String logoImage = generateUniqueName(workingDirectory, ".png");
            if (!m_isCanceled.get()) {
                imageGenerator.generateEndingLogoImage(lastFrame, logoImage);
            }
            tmpFiles.add(logoImage);

            // generate logo video
            String logoVideo = "";
            if (!m_isCanceled.get()) {
                logoVideo = FFmpegVideoGenerator.generateVideoWithImage(m_context, logoImage, 3000);
                // Final order is title clip, caller clips in order, logo clip.
                inputVideoFiles.add(logoVideo);

                m_progressListener.onProgress(50);
            }
            tmpFiles.add(logoVideo);

            List<String> tsVideos = new ArrayList<>();
            if (!m_isCanceled.get()) {

                // Each clip, title and logo included, is converted to TS in list order. The TS
                // files are intermediates and go into tmpFiles.
                for (String videoPath : inputVideoFiles) {
                    String file = FFmpegVideoGenerator.getTS(m_context, videoPath);
                    tsVideos.add(file);

                    tmpFiles.add(file);
                }

                m_progressListener.onProgress(60);
            }

            // concat videos
            String concatVideo = "";
            if (!m_isCanceled.get()) {

                // The TS files are joined in the same order to give one video.
                concatVideo = FFmpegVideoGenerator.concatVideos(m_context, tsVideos);

                tmpFiles.add(concatVideo);

                LogUtil.d(TAG, "concatVideo = " + concatVideo);

                m_progressListener.onProgress(75);
            }

            // mix
            if (!m_isCanceled.get()) {

                CollectionAudioMixer audioMixer = new CollectionAudioMixer();
                outputFile = generateUniqueName(workingDirectory, ".mp4");
                // 70 goes in as the level of the concatenated video's own audio and 1 as the
                // fade-out length. If the mixer cannot read either length it throws, and the catch
                // turns the result into null.
                audioMixer.ffmpegMixAudio(m_context, concatVideo, backgroundSound, outputFile, 70, 1);

                // Listed as temporary because fast start replaces it. If a cancel skips fast
                // start, finally removes it from the list again and it is returned.
                tmpFiles.add(outputFile);

                m_progressListener.onProgress(95);
            }

            // move MOOV atom
            if (!m_isCanceled.get()) {

                String inputFileFast = outputFile;
                // Fast start reads the mixed file and writes a second new file, which becomes the
                // result.
                outputFile = generateUniqueName(workingDirectory, ".mp4");

                // Stored in the field so that cancel, called from elsewhere, can stop this
                // composer while it runs; its listener only logs.
                m_composer = new MediaComposer(new MediaComposer.MediaComposerProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        Log.d(TAG, "progress:" + progress);
                    }
                });

                m_composer.ffmpegFastStart(m_context, workingDirectory, inputFileFast, outputFile);

                m_progressListener.onProgress(100);

                // Cleared after success so a later cancel does not reach a finished composer.
                m_composer = null;
            }

            Log.d(TAG, "-----------------------------------------finished");

        } catch (Exception ex) {
            ex.printStackTrace();

            // With outputFile null, tmpFiles.remove(null) removes nothing, so every file the run
            // made is deleted.
            outputFile = null;
        } finally {
            // A cancel between the mix and fast start returns the mixed file, so it is kept.
            tmpFiles.remove(outputFile);
            // Paths that do not exist, including the empty strings of skipped steps, are passed
            // over by deleteFiles.
            deleteFiles(tmpFiles);
        }

        return outputFile;
    }

    /**
     * Gives back the same list for null or empty input. Otherwise it returns a new list of the
     * same length: a clip with audio keeps its path, and a silent one is replaced by the path
     * addEmptyAudioTrack returns. Example: [a with audio, b silent] gives [a, copy of b]. After a
     * cancel, silent clips are passed on unchanged.
     */
    public List<String> checkVideos(List<String> originVideos) {

        if (originVideos == null || originVideos.size() == 0) {
            return originVideos;
        }

        List<String> sources = new ArrayList<>();

        for (String path : originVideos) {

            String videoPath = path;

            boolean hasAudio = hasAudioTrackOfVideoFile(path);
            if (!hasAudio && !m_isCanceled.get()) {
                videoPath = FFmpegVideoGenerator.addEmptyAudioTrack(m_context, path);

                Log.i(TAG, "Add empty audio track, source file = " + path + ", desc file = " + videoPath);
            }

            sources.add(videoPath);
        }

        return sources;
    }

    /**
     * Returns false only when the platform metadata says "no" or gives no value. A file that
     * cannot be opened throws, and the method falls through to true, so that clip goes on
     * unchanged.
     */
    public boolean hasAudioTrackOfVideoFile(String filePath) {
        MediaMetadataRetriever retrieverSrc = new MediaMetadataRetriever();
        try {
            retrieverSrc.setDataSource(filePath);
            String hasAudio = retrieverSrc.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            if (hasAudio == null || hasAudio.equals("no")) {
                return false;
            }

            return true;

        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            try {
                // release declares IOException, so it needs its own catch inside finally.
                retrieverSrc.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only after an exception.
        return true;
    }


    /**
     * Runs the same pipeline as generate, but with a single-player title. Every path in tmpFiles
     * but the returned one is deleted in finally.
     */
    public String generatePersonalCollection(ManualCollectionImageGeneratorContext imageGeneratorContext,
                                             String caption, CollectionMetadata.PlayerInfo playerInfo,
                                             List<String> inputVideoFiles, String backgroundSound,
                                             String workingDirectory) {

        String outputFile = null;

        if (inputVideoFiles.size() == 0) {
            return outputFile;
        }

        List<String> originVideos = inputVideoFiles;
        inputVideoFiles = checkVideos(inputVideoFiles);

        // The silent-track copies made by checkVideos are removed with the other steps' files.
        List<String> tmpFiles = new ArrayList<String>(inputVideoFiles);
        tmpFiles.removeAll(originVideos);
        try {

            ManualCollectionImageGenerator imageGenerator = ManualCollectionImageGenerator.createImageGenerator(imageGeneratorContext);

            // extract first frame of the first video
            String firstVideo = inputVideoFiles.get(0);
            String firstFrame = "";
            if (!m_isCanceled.get()) {
                firstFrame = FFmpegVideoFrameExtractor.extractFirst(m_context, firstVideo);
            }
            tmpFiles.add(firstFrame);

            // generate title image
            String titleImage = generateUniqueName(workingDirectory, ".png");
            if (!m_isCanceled.get()) {
                // Unlike generate, the caption goes on unchanged, and writeText turns a null
                // caption into an empty second line. The player's name is drawn as the first line.
                PersonalTitleImageInfo imageInfo = new PersonalTitleImageInfo(playerInfo.playerName, playerInfo.avatarPath, caption);
                imageGenerator.generatePersonalTitleImage(imageInfo, firstFrame, titleImage);
            }
            tmpFiles.add(titleImage);

            // generate title image into video
            String titleVideo = "";
            if (!m_isCanceled.get()) {
                titleVideo = FFmpegVideoGenerator.generateVideoWithImage(m_context, titleImage, 3000);
                inputVideoFiles.add(0, titleVideo);

                m_progressListener.onProgress(25);
            }
            tmpFiles.add(titleVideo);

            // extract last frame of the last video
            String lastVideo = inputVideoFiles.get(inputVideoFiles.size() - 1);
            String lastFrame = "";
            if (!m_isCanceled.get()) {
                lastFrame = FFmpegVideoFrameExtractor.extractLast(m_context, lastVideo);
            }
            tmpFiles.add(lastFrame);

            // generate logo image
            String logoImage = generateUniqueName(workingDirectory, ".png");
            if (!m_isCanceled.get()) {
                imageGenerator.generateEndingLogoImage(lastFrame, logoImage);
            }
            tmpFiles.add(logoImage);

            // generate logo video
            String logoVideo = "";
            if (!m_isCanceled.get()) {
                logoVideo = FFmpegVideoGenerator.generateVideoWithImage(m_context, logoImage, 3000);
                inputVideoFiles.add(logoVideo);

                m_progressListener.onProgress(50);
            }
            tmpFiles.add(logoVideo);

            List<String> tsVideos = new ArrayList<>();
            if (!m_isCanceled.get()) {

                for (String videoPath : inputVideoFiles) {
                    String file = FFmpegVideoGenerator.getTS(m_context, videoPath);
                    tsVideos.add(file);

                    tmpFiles.add(file);
                }

                m_progressListener.onProgress(60);
            }

            // concat videos
            String concatVideo = "";
            if (!m_isCanceled.get()) {

                concatVideo = FFmpegVideoGenerator.concatVideos(m_context, tsVideos);

                tmpFiles.add(concatVideo);

                m_progressListener.onProgress(75);
            }

            // mix
            if (!m_isCanceled.get()) {

                CollectionAudioMixer audioMixer = new CollectionAudioMixer();
                outputFile = generateUniqueName(workingDirectory, ".mp4");
                audioMixer.ffmpegMixAudio(m_context, concatVideo, backgroundSound, outputFile, 70, 1);

                tmpFiles.add(outputFile);

                m_progressListener.onProgress(95);
            }

            // move MOOV atom
            if (!m_isCanceled.get()) {

                String inputFileFast = outputFile;
                outputFile = generateUniqueName(workingDirectory, ".mp4");

                m_composer = new MediaComposer(new MediaComposer.MediaComposerProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        Log.d(TAG, "progress:" + progress);
                    }
                });

                m_composer.ffmpegFastStart(m_context, workingDirectory, inputFileFast, outputFile);

                m_progressListener.onProgress(100);

                m_composer = null;
            }

            Log.d(TAG, "-----------------------------------------finished");

        } catch (Exception ex) {
            ex.printStackTrace();

            outputFile = null;
        } finally {
            // Steps skipped by a cancel left empty strings in tmpFiles. deleteFiles skips paths
            // that do not exist, so those entries do nothing. A cancel between the mix and fast
            // start returns the mixed file, so it is kept.
            tmpFiles.remove(outputFile);
            deleteFiles(tmpFiles);
        }

        return outputFile;
    }

    /**
     * Steps already running are stopped by the composer cancel and the process kill. Steps not yet
     * started are skipped by the flag, which the generate methods check before each step.
     */
    public void cancel() {

        // Only the first call changes the flag, but each call still cancels the composer and kills
        // processes.
        m_isCanceled.compareAndSet(false, true);

        if (m_composer != null) {
            m_composer.cancel();
        }

        // getFFmpeg is reached through m_context, so the processes stopped are those that
        // processor tracks for this context.
        FFmpegProcessor.getFFmpeg(m_context).killRunningProcesses();
    }

    public boolean isCanceled() {
        return m_isCanceled.get();
    }

    /**
     * The result of delete is not checked, so a file that cannot be removed is left without
     * notice.
     */
    private void deleteFiles(List<String> files) {
        for (String path : files) {
            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * The name is the directory, a slash and the current time in milliseconds. Uniqueness rests on
     * calls falling in different milliseconds.
     */
    private String generateUniqueName(String directory, String extension) {
        Long now = new Date().getTime();
        return directory + "/" + now + extension;
    }
}
