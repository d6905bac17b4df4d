/*
 * Holds a fixed table from asset path to a hex string in a static map that is built lazily. getMap
 * calls init the first time it finds sMap null, then hands back that same map object, so every
 * caller shares one mutable instance. init makes 106 put calls that leave 105 distinct keys. The
 * keys cover audio loops, per-sport template images, fonts, one video and preset images. Several
 * different paths carry identical values, so a value cannot be traced back to a single path.
 */
package com.ixroria.util;

import java.util.HashMap;
import java.util.Map;

public class AssetsFilesMd5 {
    /**
     * Null until the first getMap or init call. getMap treats null as its only reason to build the
     * table, so setting this back to null would make the next getMap rebuild it.
     */
    private static Map<String, String> sMap = null;

    public static Map<String, String> getMap() {
        // Null is the only check, so a table that a caller has emptied stays empty, and getMap
        // does not refill it.
        if (sMap == null) {
            init();
        }
        // This is the live field and not a copy, so an entry one caller adds or removes changes
        // what every later caller sees.
        return sMap;
    }

    /**
     * Public: calling it again builds a new map and replaces sMap, while references returned
     * earlier keep the old map. Keys are asset paths under "ixroria_resources/" and values are
     * 32-character hex strings. A lookup must match the path exactly, including case and
     * extension, and an unlisted path gets null from get().
     */
    public static void init() {
        // HashMap keeps no insertion order, so iterating the result does not follow the order of
        // the puts below. Every put after this line goes into the new map.
        sMap = new HashMap<>();
        // Basketball audio has nine loops, numbered 2 to 20 in steps of two with 14 left out.
        // Loops 2 to 12 end in _0010 and loops 16 to 20 end in _0020, so a lookup for
        // 222_loop16_winning-spree_0010.aac returns null.
        sMap.put("ixroria_resources/audios/basketball/222_loop10_winning-spree_0010.aac", "c9f931944a4c3bf852ec7a7c7b260b9a");
        sMap.put("ixroria_resources/audios/basketball/222_loop12_winning-spree_0010.aac", "0d42bd3f23556b259d0fa101fb9a9356");
        sMap.put("ixroria_resources/audios/basketball/222_loop16_winning-spree_0020.aac", "97e3bcd80b6c88b70cf5c13dd7c5569e");
        sMap.put("ixroria_resources/audios/basketball/222_loop18_winning-spree_0020.aac", "38b9687ba87cc5f920c87c6f0f3d4ac7");
        sMap.put("ixroria_resources/audios/basketball/222_loop20_winning-spree_0020.aac", "ead1c8126c8bf5572fe5a33a8ea411fc");
        sMap.put("ixroria_resources/audios/basketball/222_loop2_winning-spree_0010.aac", "e93b9c650c422a5d8f9dc12ab6aad0ac");
        sMap.put("ixroria_resources/audios/basketball/222_loop4_winning-spree_0010.aac", "301897f105381ed52f86c390015e271c");
        sMap.put("ixroria_resources/audios/basketball/222_loop6_winning-spree_0010.aac", "666856aa8c41c13c2fb804eb3325cfb9");
        sMap.put("ixroria_resources/audios/basketball/222_loop8_winning-spree_0010.aac", "901fc7e681b440bad2d238cd9772ea06");
        // The "other" audio folder has seven loops, numbers 1, 2, 6, 8, 9, 11 and 12, all with the
        // _0008 suffix. A path for loop3 or loop10 has no entry.
        sMap.put("ixroria_resources/audios/other/129_loop11_vibe-2_0008.aac", "b7336dd4363f390ed5bf4bc935c3d1c2");
        sMap.put("ixroria_resources/audios/other/129_loop12_vibe-2_0008.aac", "a5ea3b448c1148274bcfa4a64aca6a1a");
        sMap.put("ixroria_resources/audios/other/129_loop1_vibe-2_0008.aac", "8beeec77ed665f5e24bda94a1c707a02");
        sMap.put("ixroria_resources/audios/other/129_loop2_vibe-2_0008.aac", "aa9e42b26fd28f6993f0ada83cb04664");
        sMap.put("ixroria_resources/audios/other/129_loop6_vibe-2_0008.aac", "35de5a3abb9e1336c7483ddd7246b129");
        sMap.put("ixroria_resources/audios/other/129_loop8_vibe-2_0008.aac", "10e474da8e4db93a3836690a077937db");
        sMap.put("ixroria_resources/audios/other/129_loop9_vibe-2_0008.aac", "3842fe7ec39ca051da1c1b7433f5031d");
        // Soccer audio has nine loops, numbers 1, 2, 5, 6, 7, 8, 9, 11 and 12, so loops 3, 4 and
        // 10 get null.
        sMap.put("ixroria_resources/audios/soccer/190_loop11_flashes_0015.aac", "7787b8f48abcd501c76307a9d9a180cb");
        sMap.put("ixroria_resources/audios/soccer/190_loop12_flashes_0015.aac", "1788d47dc413ffe94bbe6ee1c95bfdd9");
        sMap.put("ixroria_resources/audios/soccer/190_loop1_flashes_0015.aac", "05f438809c6c48f3e509cf668a1a6da0");
        sMap.put("ixroria_resources/audios/soccer/190_loop2_flashes_0015.aac", "e9520c3273a18e9d9c60c5d058a8ea1e");
        sMap.put("ixroria_resources/audios/soccer/190_loop5_flashes_0015.aac", "9fe213166e0c010f0842c5a369aff76b");
        sMap.put("ixroria_resources/audios/soccer/190_loop6_flashes_0015.aac", "8bfca9284a175086e5dfade711661d82");
        sMap.put("ixroria_resources/audios/soccer/190_loop7_flashes_0015.aac", "a72c795ce957766b840225ecedd3d411");
        sMap.put("ixroria_resources/audios/soccer/190_loop8_flashes_0015.aac", "50a65dff58c233267cf735c56d6c93e7");
        sMap.put("ixroria_resources/audios/soccer/190_loop9_flashes_0015.aac", "56e842a1484bc439139d6d02f41d3b1e");
        // Template images use the .img extension and sit in one folder per sport under
        // ixroria_resources/ixroria/, each file carrying its sport as a prefix. Badminton has
        // twelve entries, more than any other sport except tennis.
        sMap.put("ixroria_resources/ixroria/badminton_tpl/badminton_gameinfo_scorebg.img", "2f15d859f7711e523ccdf77678074aef");
        sMap.put("ixroria_resources/ixroria/badminton_tpl/badminton_gamerecapmanual_bg.img", "7e0849b6d9a79367455258e04153bcaa");
        // This value is stored again for tennis_gamesummary_portrait.img further down.
        sMap.put("ixroria_resources/ixroria/badminton_tpl/badminton_gamesummary_portrait.img", "47e53b1d06a515e63f0f4e16b1a9ee21");
        sMap.put("ixroria_resources/ixroria/badminton_tpl/badminton_score_1px.img", "9dc43885aade87aac483a1211f886883");
        sMap.put("ixroria_resources/ixroria/badminton_tpl/badminton_score_dynamic.img", "bf425361ef77b643a6b319371b6ba2da");
        // This value is stored again for tennis_score_gametime.img, so two sports' game time
        // images map to one value.
        sMap.put("ixroria_resources/ixroria/badminton_tpl/badminton_score_gametime.img", "22b4bfdb4f832d835bb527f7c25aeb0e");
        sMap.put("ixroria_resources/ixroria/badminton_tpl/badminton_score_left.img", "70ac314b9e5e3fab08606fcc30319789");
        sMap.put("ixroria_resources/ixroria/badminton_tpl/badminton_score_right.img", "01cc49fa688bcc85f7a8d71f363e6c47");
        sMap.put("ixroria_resources/ixroria/badminton_tpl/badminton_score_tag_1px.img", "e83b895065a0969e88089b8c8822fb3f");
        sMap.put("ixroria_resources/ixroria/badminton_tpl/badminton_score_tag_left.img", "b6aa8661d5e751af9ee30750d1a9dee3");
        sMap.put("ixroria_resources/ixroria/badminton_tpl/badminton_score_tag_right.img", "912ae55f27e9142996331a2ed741ec1f");
        sMap.put("ixroria_resources/ixroria/badminton_tpl/badminton_scorereview_bg.img", "6f7954d4c35fa29e95e5ca31f86fdf6c");
        // The basketball folder has seven entries. Unlike badminton it has no score_left,
        // score_right or gameinfo key, so those paths under basketball_tpl return null.
        sMap.put("ixroria_resources/ixroria/basketball_tpl/basketball_gamerecapmanual_bg.img", "1cee2ed67c0a66682e484530ab1dfa7d");
        sMap.put("ixroria_resources/ixroria/basketball_tpl/basketball_score_bg_dynamic.img", "d193d57bfc24ab7106c4015da4db77e6");
        sMap.put("ixroria_resources/ixroria/basketball_tpl/basketball_score_bg_still.img", "83d97b8d4ca37e50fda180a871a6b68c");
        // The values of this line and the next two reappear for the tennis tag_1px, tag_left and
        // tag_right keys.
        sMap.put("ixroria_resources/ixroria/basketball_tpl/basketball_score_tag_1px.img", "e264720f6f09443438a289acf4637d9e");
        sMap.put("ixroria_resources/ixroria/basketball_tpl/basketball_score_tag_left.img", "04c6d129520dde76e56f299699340eb6");
        sMap.put("ixroria_resources/ixroria/basketball_tpl/basketball_score_tag_right.img", "704a1f91f4d42bce5de71ee0518037d2");
        sMap.put("ixroria_resources/ixroria/basketball_tpl/basketball_scorereview_bg.img", "2f27fda697fe2b0937939ff2633eda54");
        // Four keys sit in the "common" folder rather than a sport folder, so a lookup must use
        // the common/ prefix for these.
        sMap.put("ixroria_resources/ixroria/common/logo_end.img", "291f10b8d9408f89e0bbe764af7823e9");
        sMap.put("ixroria_resources/ixroria/common/manual_norecap_bg.img", "552638b9a459a3548d44f497f47d1adc");
        // The same value is stored for other_tpl/other_score_bg_dynamic.img.
        sMap.put("ixroria_resources/ixroria/common/manual_norecap_socre_bg.img", "b97899bcb07bde04efe6b48696fb49be");
        sMap.put("ixroria_resources/ixroria/common/manual_norecap_time_bg.img", "d20e11a99fbeebf1484efd1aecd9e0ce");
        // Fonts here sit under ixroria_resources/ixroria/fonts/. The last put in this method
        // places another font directly under ixroria_resources/fonts/, so the prefix decides which
        // entry matches.
        sMap.put("ixroria_resources/ixroria/fonts/Forza-Bold.otf", "f319889e8b80f839b83ff3e79f405a5d");
        sMap.put("ixroria_resources/ixroria/fonts/Forza-Book.otf", "cb012e1f5a0752ee1da985b53eaa611d");
        sMap.put("ixroria_resources/ixroria/fonts/Forza-Medium.otf", "4fdb462a2595906943e92bd940543f13");
        // The only .ttf here; the other five fonts in this folder are .otf, and the extension must
        // match exactly.
        sMap.put("ixroria_resources/ixroria/fonts/PingFang-SC-Medium.ttf", "15974853bc3294ef68e7e6d58fe74fd7");
        sMap.put("ixroria_resources/ixroria/fonts/Tungsten-Medium.otf", "08eff71c0b4d26d8396589607dde7e0c");
        sMap.put("ixroria_resources/ixroria/fonts/Tungsten-Semibold.otf", "8e2353fae1c679997470ddf270a2dab9");
        // The other_tpl folder has six entries and, like basketball, no separate left or right
        // score image.
        sMap.put("ixroria_resources/ixroria/other_tpl/other_gamerecapmanual_bg.img", "d9cca850842f468454c2e635f5270b3b");
        sMap.put("ixroria_resources/ixroria/other_tpl/other_score_bg_dynamic.img", "b97899bcb07bde04efe6b48696fb49be");
        sMap.put("ixroria_resources/ixroria/other_tpl/other_score_tag_1px.img", "418882fb83ca0f23047739cf4572ac61");
        sMap.put("ixroria_resources/ixroria/other_tpl/other_score_tag_left.img", "b7b782619e3e31346051570d0b091bc8");
        sMap.put("ixroria_resources/ixroria/other_tpl/other_score_tag_right.img", "c03abe6a44cb6a842ac236fbecf027b1");
        sMap.put("ixroria_resources/ixroria/other_tpl/other_scorereview_bg.img", "9899381d2c4a875b454fc764b5df79cf");
        // The soccer folder has eight entries, the only sport besides basketball with both a
        // dynamic and a still score background.
        sMap.put("ixroria_resources/ixroria/soccer_tpl/soccer_gameinfo_portrait_bg.img", "e486527e6358170eb52637e4b16b5bf8");
        sMap.put("ixroria_resources/ixroria/soccer_tpl/soccer_gamerecapmanual_bg.img", "81e89a21e1ce2ba4f5237ced95bcf240");
        sMap.put("ixroria_resources/ixroria/soccer_tpl/soccer_score_bg_dynamic.img", "6ffe73115d6bc7c193be6e9b24855112");
        sMap.put("ixroria_resources/ixroria/soccer_tpl/soccer_score_bg_still.img", "fcc6e06c5f0b734712d1f1499359d853");
        sMap.put("ixroria_resources/ixroria/soccer_tpl/soccer_score_tag_1px.img", "361e9b119c89bfcf533ba4115a1e79b2");
        sMap.put("ixroria_resources/ixroria/soccer_tpl/soccer_score_tag_left.img", "78ffcafe7f9aa5e9024e1910157e0bf0");
        sMap.put("ixroria_resources/ixroria/soccer_tpl/soccer_score_tag_right.img", "6d6f08f8ced02d199c8dc30a382bc06c");
        sMap.put("ixroria_resources/ixroria/soccer_tpl/soccer_scorereview_bg.img", "3fba6a066f13755cc0f7c06418617d89");
        // The tennis folder has thirteen entries, the most of any sport.
        sMap.put("ixroria_resources/ixroria/tennis_tpl/tennis_gameinfo_scorebg.img", "0e51a1d41032117552e081862e93f1c7");
        sMap.put("ixroria_resources/ixroria/tennis_tpl/tennis_gamerecapmanual_bg.img", "b23df51ed5b0ceddb91fcc3b9562b049");
        sMap.put("ixroria_resources/ixroria/tennis_tpl/tennis_gamesummary_portrait.img", "47e53b1d06a515e63f0f4e16b1a9ee21");
        sMap.put("ixroria_resources/ixroria/tennis_tpl/tennis_score_1px.img", "2cbe721fffbc58137741fc5c0ef1b087");
        sMap.put("ixroria_resources/ixroria/tennis_tpl/tennis_score_dynamic.img", "9d6476cdd2adcc453149c1ebd32f9d44");
        // score_dynamic.img and score_dynamic1.img are separate keys with different values, so
        // dropping the trailing 1 looks up the other entry.
        sMap.put("ixroria_resources/ixroria/tennis_tpl/tennis_score_dynamic1.img", "092dd652dfcfd64a1469e71e8422aee6");
        sMap.put("ixroria_resources/ixroria/tennis_tpl/tennis_score_gametime.img", "22b4bfdb4f832d835bb527f7c25aeb0e");
        sMap.put("ixroria_resources/ixroria/tennis_tpl/tennis_score_left.img", "de7f7732717755f4d022f1751b3d96ff");
        sMap.put("ixroria_resources/ixroria/tennis_tpl/tennis_score_right.img", "b7bf701d4b929861c03ae784e4fa6d26");
        sMap.put("ixroria_resources/ixroria/tennis_tpl/tennis_score_tag_1px.img", "e264720f6f09443438a289acf4637d9e");
        sMap.put("ixroria_resources/ixroria/tennis_tpl/tennis_score_tag_left.img", "04c6d129520dde76e56f299699340eb6");
        sMap.put("ixroria_resources/ixroria/tennis_tpl/tennis_score_tag_right.img", "704a1f91f4d42bce5de71ee0518037d2");
        sMap.put("ixroria_resources/ixroria/tennis_tpl/tennis_scorereview_bg.img", "a1da05559384426ef81f2806ff3e95e5");
        // The only .mp4 key, in a videos folder directly under ixroria_resources.
        sMap.put("ixroria_resources/videos/watermark-h.mp4", "6c6d1c2206dc0f584caa8891173ef8ac");
        // Twelve numbered preset avatars follow, plus a gray one. The numbers have no zero
        // padding, so common_presetavatar_01.png returns null while common_presetavatar_1.png is
        // found.
        sMap.put("ixroria_resources/images/common_presetavatar_1.png", "7600d208bb13cd141d7daf01c68a416c");
        sMap.put("ixroria_resources/images/common_presetavatar_2.png", "f865e56585e23a6364b9f36ab0f16d82");
        sMap.put("ixroria_resources/images/common_presetavatar_3.png", "f893656fe26a53dcc1cdcc33a30b90d0");
        sMap.put("ixroria_resources/images/common_presetavatar_4.png", "929f40f608d6ed9de76980a02afde1a9");
        sMap.put("ixroria_resources/images/common_presetavatar_5.png", "e92efe2a115b3a6600fb3ca315d7d1d2");
        sMap.put("ixroria_resources/images/common_presetavatar_6.png", "cd3284550b64c5733d030fc6b8db6e35");
        sMap.put("ixroria_resources/images/common_presetavatar_7.png", "324cebc88ab2c6976c3ddaecef80e15b");
        sMap.put("ixroria_resources/images/common_presetavatar_8.png", "ff93f9fd64e468847d880d37f734b9c6");
        sMap.put("ixroria_resources/images/common_presetavatar_9.png", "41c856ae53be8394bb047748443646ba");
        sMap.put("ixroria_resources/images/common_presetavatar_10.png", "5f95afed557ddf002a0c82248b60ba60");
        sMap.put("ixroria_resources/images/common_presetavatar_11.png", "005ec855b51f160ac8589c82d14b670c");
        sMap.put("ixroria_resources/images/common_presetavatar_12.png", "2bb20f5bbb5cb6161e527ef3b2b3abf4");
        // The gray avatar is keyed by the word gray instead of a number, so it falls outside any
        // loop over 1 to 12.
        sMap.put("ixroria_resources/images/common_presetavatar_gray.png", "d0f92c3895163811cf06f5fa726d45d2");
        sMap.put("ixroria_resources/images/portrait_default.png", "8c934f5e0b7b1079290ab848244a3263");
        // The video collection images start here. Like the preset avatars they are .png files
        // directly under images/.
        sMap.put("ixroria_resources/images/video_collection_bg_atme.png", "6e0cf6ef6cc527758b3df135c7ad1a9b");
        sMap.put("ixroria_resources/images/video_collection_bg_endlogo.png", "9cabfae6475294b1af606ffff754e38f");
        // Same key and value as the line before. HashMap.put replaces the existing entry, so these
        // two calls leave a single key, which is why the distinct key count is one below the
        // number of puts.
        sMap.put("ixroria_resources/images/video_collection_bg_endlogo.png", "9cabfae6475294b1af606ffff754e38f");
        // Left, right and 1px title pieces are three separate keys, each with its own value.
        sMap.put("ixroria_resources/images/video_collection_title_atme_left.png", "785f8294e7aa8b9c941737bc174e7930");
        sMap.put("ixroria_resources/images/video_collection_title_atme_right.png", "da0f39a7ac9d616c8fbe7d598a2221c3");
        sMap.put("ixroria_resources/images/video_collection_title_atme_1px.png", "ec154e14ab67186b7774d68a07cafe5c");
        sMap.put("ixroria_resources/images/video_collection_portrait_atme.png", "9b855532ef99cadbe74514747a6fd42c");
        sMap.put("ixroria_resources/images/video_collection_bg_relatedplayer.png", "6d47cb70178428499d570491e232b78e");
        sMap.put("ixroria_resources/images/video_collection_portrait_playerlist.png", "c284f00092677e6cbe68c7cdecec3120");
        // The last put; once it runs init returns, and getMap hands out the filled map.
        sMap.put("ixroria_resources/fonts/PingFang-SC-Regular.ttf", "75225b297e757308c3bfeca013396be6");
    }
}
