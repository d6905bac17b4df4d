/*
 * Bundles everything a single-player template needs: both teams' names and avatars, the final
 * scores, the player, that player's game statistics, sub-videos, background music, and the time
 * and place of the match. It is built in one constructor call, and only getters follow.
 */
package com.ixbetia.platform.ixroria;

import java.util.ArrayList;

@SuppressWarnings("unused")
public final class SoccerPlayerTemplateParams {
    final NameAvatarPair hostTeamInfo;
    final NameAvatarPair guestTeamInfo;
    /**
     * Both scores are plain strings that are stored as given; nothing checks them against the goal
     * times in playerGameData.
     */
    final String hostScore;
    final String guestScore;
    final PlayerInfo playerInfo;
    final SoccerPlayerGameData playerGameData;
    /**
     * The sub-video list and the music reference are kept as passed, so the caller still shares
     * the same list.
     */
    final ArrayList<CollectionSubVideoInfo> subVideos;
    final CollectionAudioInfo backgroundMusic;
    final String gameTime;      // 比赛时间
    final String gameLocation;   // 比赛场地名

    /**
     * In this class, gameTime and gameLocation come last, while SoccerTeamTemplateParams takes
     * them right after the scores; callers building both kinds must follow each order separately.
     */
    public SoccerPlayerTemplateParams(NameAvatarPair hostTeamInfo, NameAvatarPair guestTeamInfo, String hostScore, String guestScore,
                                      PlayerInfo playerInfo, SoccerPlayerGameData playerGameData,
                                      ArrayList<CollectionSubVideoInfo> subVideos, CollectionAudioInfo backgroundMusic,
                                      String gameTime, String gameLocation) {
        this.hostTeamInfo = hostTeamInfo;
        this.guestTeamInfo = guestTeamInfo;
        this.hostScore = hostScore;
        this.guestScore = guestScore;
        this.playerInfo = playerInfo;
        this.playerGameData = playerGameData;
        this.subVideos = subVideos;
        this.backgroundMusic = backgroundMusic;
        this.gameTime = gameTime;
        this.gameLocation = gameLocation;
    }

    public NameAvatarPair getHostTeamInfo() {
        return hostTeamInfo;
    }

    public NameAvatarPair getGuestTeamInfo() {
        return guestTeamInfo;
    }

    public String getHostScore() {
        return hostScore;
    }

    public String getGuestScore() {
        return guestScore;
    }

    public PlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    public SoccerPlayerGameData getPlayerGameData() {
        return playerGameData;
    }

    public ArrayList<CollectionSubVideoInfo> getSubVideos() {
        return subVideos;
    }

    public CollectionAudioInfo getBackgroundMusic() {
        return backgroundMusic;
    }

    public String getGameTime() {
        return gameTime;
    }

    public String getGameLocation() {
        return gameLocation;
    }
}
