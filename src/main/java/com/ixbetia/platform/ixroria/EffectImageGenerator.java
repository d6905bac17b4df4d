/*
 * Each method builds a File for a fixed path under the external storage directory and returns its
 * path. The game info, team info and background arguments are not read and no file is written.
 */
package com.ixbetia.platform.ixroria;

import android.os.Environment;

import java.io.File;

public class EffectImageGenerator {

    public static String generateGameSummaryImage(CollectionMetadata.GameInfo gameInfo, String backgroundFile) {

        File targetFile = new File(Environment.getExternalStorageDirectory(), "/Movies/Platform/Image/1.mp4");

        return targetFile.getPath();
    }

    public static String generateHostTeamImage(CollectionMetadata.TeamInfo hostTeamInfo, String backgroundFile) {

        File targetFile = new File(Environment.getExternalStorageDirectory(), "/Movies/Platform/Image/kt1.mp4");

        return targetFile.getPath();
    }

    public static String generateLogoImage(String backgroundFile) {
        File targetFile = new File(Environment.getExternalStorageDirectory(), "/Movies/Platform/Image/kt1.mp4");

        return targetFile.getPath();
    }
}
