/*
 * Builds absolute paths to files under ixroria_resources in the app's private files directory:
 * templates, preset avatars and fonts. Font file names come from AssetsMd5JavaFileGenerator
 * constants, and getFontPath picks between the two fonts by LocaleUtil.isZh().
 */
package com.ixroria.util;

import com.ixroria.App;
import com.ixroria.sporttag.AssetsMd5JavaFileGenerator;

public class VideoCollectionUtil {

    /**
     * All resource paths live under ixroria_resources in the app's private files dir. The trailing
     * slash lets callers append a file name.
     */
    public static String getCollectionTemplatesFolder() {
        return App.ctx.getFilesDir() + "/ixroria_resources/ixroria/";
    }

    /**
     * Team avatars are named by id. When no file exists for that id, the gray preset path is
     * returned without its own existence check.
     */
    public static String getTeamAvatarPath(String id) {
        String path = App.ctx.getFilesDir() + "/ixroria_resources/images/common_presetavatar_" + id + ".png";
        if (!FileUtil.existFile(path)) {
            path = getDefaultTeamAvatarPath();
        }
        return path;
    }

    public static String getDefaultTeamAvatarPath() {
        return App.ctx.getFilesDir() + "/ixroria_resources/images/common_presetavatar_gray.png";
    }

    public static String getDefaultUserAvatarPath() {
        return App.ctx.getFilesDir() + "/ixroria_resources/images/portrait_default.png";
    }

    public static String getFontPath() {
        return LocaleUtil.isZh() ? getZhFontPath() : getEnFontPath();
    }

    public static String getEnFontPath() {
        // Only the path string is built here, and whether the font file exists is not checked.
        String filePath = App.ctx.getFilesDir() + "/ixroria_resources/fonts/" + (AssetsMd5JavaFileGenerator.VIDEO_COLLECTION_FONT_EN_NAME);
        return filePath;
    }

    public static String getZhFontPath() {
        String filePath = App.ctx.getFilesDir() + "/ixroria_resources/fonts/" + (AssetsMd5JavaFileGenerator.VIDEO_COLLECTION_FONT_ZH_NAME);
        return filePath;
    }
}
