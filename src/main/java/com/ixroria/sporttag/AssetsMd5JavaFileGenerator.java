/*
 * Holds the file names of preset assets: avatar images, video-collection images and a font. The
 * public name constants feed the two private arrays, which copy their values when the class
 * initializes. None of the constants is final, so reassigning one later leaves the arrays
 * unchanged.
 */
package com.ixroria.sporttag;

/**
 * 预置资源文件 md5
 */
public class AssetsMd5JavaFileGenerator {
    // 字体
    public static String VIDEO_COLLECTION_FONT_ZH_NAME = "PingFang-SC-Regular.ttf";
    /**
     * The Chinese and English constants hold the same font file name.
     */
    public static String VIDEO_COLLECTION_FONT_EN_NAME = "PingFang-SC-Regular.ttf";
    // 视频集锦图片
    public static String VIDEO_COLLECTION_END_LOGO_ZH_NAME = "video_collection_bg_endlogo.png";
    /**
     * Both locale variants name the same image, so sImageNames lists that name twice.
     */
    public static String VIDEO_COLLECTION_END_LOGO_EN_NAME = "video_collection_bg_endlogo.png";

    public static String VIDEO_COLLECTION_START_BG_NAME = "video_collection_bg_atme.png";

    public static String VIDEO_COLLECTION_CAP_PANEL_LEFT_NAME = "video_collection_title_atme_left.png";
    public static String VIDEO_COLLECTION_CAP_PANEL_RIGHT_NAME = "video_collection_title_atme_right.png";
    public static String VIDEO_COLLECTION_CAP_PANEL_CONTENT_NAME = "video_collection_title_atme_1px.png";

    public static String VIDEO_COLLECTION_MAKER_PORTRAIT_NAME = "video_collection_portrait_atme.png";

    public static String VIDEO_COLLECTION_PLAYER_LIST_BG_NAME = "video_collection_bg_relatedplayer.png";
    public static String VIDEO_COLLECTION_PLAYER_PORTRAIT_NAME = "video_collection_portrait_playerlist.png";

    /**
     * Twenty-three entries: fourteen literal avatar and portrait names, then the nine
     * video-collection image constants, with no font names among them.
     */
    private static String[] sImageNames = {
            "common_presetavatar_1@3x.png",
            "common_presetavatar_2@3x.png",
            "common_presetavatar_3@3x.png",
            "common_presetavatar_4@3x.png",
            "common_presetavatar_5@3x.png",
            "common_presetavatar_6@3x.png",
            "common_presetavatar_7@3x.png",
            "common_presetavatar_8@3x.png",
            "common_presetavatar_9@3x.png",
            "common_presetavatar_10@3x.png",
            "common_presetavatar_11@3x.png",
            "common_presetavatar_12@3x.png",
            "common_presetavatar_gray@3x.png",
            "portrait_default@3x.png",


            VIDEO_COLLECTION_START_BG_NAME,
            VIDEO_COLLECTION_END_LOGO_ZH_NAME,
            VIDEO_COLLECTION_END_LOGO_EN_NAME,
            VIDEO_COLLECTION_CAP_PANEL_LEFT_NAME,
            VIDEO_COLLECTION_CAP_PANEL_RIGHT_NAME,
            VIDEO_COLLECTION_CAP_PANEL_CONTENT_NAME,
            VIDEO_COLLECTION_MAKER_PORTRAIT_NAME,
            VIDEO_COLLECTION_PLAYER_LIST_BG_NAME,
            VIDEO_COLLECTION_PLAYER_PORTRAIT_NAME,
    };

    /**
     * Lists only the Chinese font name, and the English constant holds the same name.
     */
    private static String[] sFontNames = {
            VIDEO_COLLECTION_FONT_ZH_NAME,
    };
}
