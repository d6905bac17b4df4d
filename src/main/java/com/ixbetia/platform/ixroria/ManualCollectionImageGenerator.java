/*
 * Draws the title and ending logo stills of a collection. createImageGenerator returns
 * FFmpegImageGenerator, which builds an ffmpeg filter graph from the context's templates and font
 * and runs it with FFmpegProcessor on App.ctx. CppProxy forwards the same three calls to native
 * code through a nonzero nativeRef, and destroy releases that ref once.
 */
package com.ixbetia.platform.ixroria;

import com.ixbetia.platform.ffmpeg.FFmpegProcessor;
import com.ixroria.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Image generator. CppProxy's native code (the zplkantai-native library) is not part of this
 * tree: createImageGenerator gives FFmpegImageGenerator, which draws with ffmpeg.
 */
public abstract class ManualCollectionImageGenerator {

    public abstract void generatePersonalTitleImage(PersonalTitleImageInfo imageInfo, String backgroundImagePath, String outputPath);

    public abstract void generateTitleImage(TitleImageInfo imageInfo, String backgroundImagePath, String outputPath);

    public abstract void generateEndingLogoImage(String backgroundImagePath, String outputPath);


    /**
     * Each call makes a new FFmpegImageGenerator that keeps the given context object.
     */
    public static ManualCollectionImageGenerator createImageGenerator(ManualCollectionImageGeneratorContext context) {
        return new FFmpegImageGenerator(context);
    }

    /**
     * Title images: the title template as a band across the middle of the background, avatars at
     * its ends and two lines of text in the context's font. The ending logo image: the logo
     * template, a third of the height, in the middle of the blurred background. Texts go through
     * text files because libffmpeg splits the command line on whitespace.
     */
    private static final class FFmpegImageGenerator extends ManualCollectionImageGenerator {
        private final ManualCollectionImageGeneratorContext mContext;

        FFmpegImageGenerator(ManualCollectionImageGeneratorContext context) {
            mContext = context;
        }

        @Override
        public void generatePersonalTitleImage(PersonalTitleImageInfo imageInfo, String backgroundImagePath, String outputPath) {
            // No right avatar is passed, so only the left avatar is drawn. The name is the larger
            // first line and the caption the second.
            generateTitleImage(backgroundImagePath, imageInfo.getAvatarPath(), null, imageInfo.getName(),
                    imageInfo.getCaption(), outputPath);
        }

        @Override
        public void generateTitleImage(TitleImageInfo imageInfo, String backgroundImagePath, String outputPath) {
            // The caption is the larger first line. The names are joined into the second: "Lions"
            // and "Bears" give "Lions  VS  Bears", and a null name shows as "null".
            generateTitleImage(backgroundImagePath, imageInfo.getHostTeamAvatarPath(), imageInfo.getGuestTeamAvatarPath(),
                    imageInfo.getCaption(), imageInfo.getHostTeamName() + "  VS  " + imageInfo.getGuestTeamName(), outputPath);
        }

        @Override
        public void generateEndingLogoImage(String backgroundImagePath, String outputPath) {
            // scale2ref sizes the logo from the background as reference, so a background 1080 high
            // gives a logo 360 high. The background is box-blurred first and the logo is laid on
            // its center.
            run(outputPath, "-i " + backgroundImagePath + " -i " + mContext.getEndingLogoTemplatePath()
                    + " -filter_complex [1:v][0:v]scale2ref=w=oh*mdar:h=ih/3[logo][bg];[bg]boxblur=10[b];[b][logo]overlay=(W-w)/2:(H-h)/2"
                    + " -frames:v 1 -y " + outputPath);
        }

        private void generateTitleImage(String backgroundImagePath, String leftAvatarPath, String rightAvatarPath,
                                        String firstLine, String secondLine, String outputPath) {
            // The text files are written next to the output, in the folder that run hands to the
            // processor.
            String dir = new File(outputPath).getParent() + "/";
            String inputs = "-i " + backgroundImagePath + " -i " + mContext.getTitleImageTemplatePath();
            // iw and ih of scale2ref refer to the background, so the template becomes full width
            // and a third of the height. On 1920x1080 the band is 1920x360 at y 360. The chain is
            // left unlabeled so each avatar step can append its own label.
            String filter = "[1:v][0:v]scale2ref=w=iw:h=ih/3[p][b];[b][p]overlay=0:(H-h)/2";
            // Inputs 0 and 1 are the background and the template, so avatars take numbers from 2
            // upward, one per avatar actually added.
            int input = 2;
            String[] avatars = {leftAvatarPath, rightAvatarPath};
            // The left avatar starts at a tenth of the width, and the right one ends at nine
            // tenths.
            String[] positions = {"W/10", "W*9/10-w"};
            for (int i = 0; i < avatars.length; i++) {
                // An avatar that is not on disk (none was given or its download failed) is left out.
                if (avatars[i] != null && new File(avatars[i]).isFile()) {
                    inputs += " -i " + avatars[i];
                    // The chain so far is labeled tN, then the avatar is scaled to a square a
                    // fifth of that height and overlaid at its position, vertically centered. On
                    // 1080 high that is 216x216.
                    filter += "[t" + input + "];[" + input + ":v][t" + input + "]scale2ref=w=ih/5:h=ih/5[a" + input
                            + "][u" + input + "];[u" + input + "][a" + input + "]overlay=" + positions[i] + ":(H-h)/2";
                    input++;
                }
            }
            // x=(w-tw)/2 centers each line horizontally, and both lines share the font file and
            // white color.
            String font = "fontfile=" + mContext.getFontFilePath() + ":fontcolor=white:x=(w-tw)/2";
            // On 1080 high, the first line is size 77 (1080/14) and sits one and a half of its
            // heights above the middle. The second is size 60 (1080/18) and starts half its height
            // below the middle.
            filter += ",drawtext=" + font + ":textfile=" + writeText(dir + "tmp_ffmpeg_title_line1.txt", firstLine)
                    + ":fontsize=h/14:y=h/2-th*3/2,drawtext=" + font + ":textfile="
                    + writeText(dir + "tmp_ffmpeg_title_line2.txt", secondLine) + ":fontsize=h/18:y=h/2+th/2";
            run(outputPath, inputs + " -filter_complex " + filter + " -frames:v 1 -y " + outputPath);
        }

        /**
         * Writes UTF-8 and treats null as empty. The path is returned even when the write fails,
         * and drawtext then reads whatever is at that path.
         */
        private static String writeText(String path, String text) {
            try (OutputStream out = new FileOutputStream(path)) {
                out.write((text == null ? "" : text).getBytes("UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return path;
        }

        /**
         * The processor removes the tmp_ffmpeg_ text files of the output's folder when it ends.
         */
        private static void run(String outputPath, String cmd) {
            // The output's folder is the processor's working folder, and no progress listener is
            // given.
            FFmpegProcessor ffmpeg = new FFmpegProcessor(App.ctx, new File(outputPath).getParent(), null);
            ffmpeg.appendCmd(cmd);
            ffmpeg.invoke();
        }
    }

    /**
     * Holds a native object by its reference. A zero reference is rejected, and the reference is
     * released on destroy or at finalization.
     */
    private static final class CppProxy extends ManualCollectionImageGenerator {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy() {
            // getAndSet lets only the first of repeated or concurrent calls reach nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        @Override
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public void generatePersonalTitleImage(PersonalTitleImageInfo imageInfo, String backgroundImagePath, String outputPath) {
            // The check runs only when assertions are enabled, so otherwise a destroyed reference
            // still reaches native code.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_generatePersonalTitleImage(this.nativeRef, imageInfo, backgroundImagePath, outputPath);
        }

        @Override
        public void generateTitleImage(TitleImageInfo imageInfo, String backgroundImagePath, String outputPath) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_generateTitleImage(this.nativeRef, imageInfo, backgroundImagePath, outputPath);
        }

        @Override
        public void generateEndingLogoImage(String backgroundImagePath, String outputPath) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_generateEndingLogoImage(this.nativeRef, backgroundImagePath, outputPath);
        }

        private native void nativeDestroy(long nativeRef);
        private native void native_generatePersonalTitleImage(long nativeRef, PersonalTitleImageInfo imageInfo, String backgroundImagePath, String outputPath);
        private native void native_generateTitleImage(long nativeRef, TitleImageInfo imageInfo, String backgroundImagePath, String outputPath);
        private native void native_generateEndingLogoImage(long nativeRef, String backgroundImagePath, String outputPath);
    }
}
