/*
 * Bundles the inputs for a team-level template: both teams, the scores, the match time and place,
 * a profile for the game host, and the host team's starting lineup and statistics, plus sub-videos
 * and music. Only the host side carries lineup and statistics, while the guest side has just its
 * name and avatar.
 */
package com.ixbetia.platform.ixroria;

import java.util.ArrayList;

@SuppressWarnings("unused")
public final class SoccerTeamTemplateParams {
    final NameAvatarPair hostTeamInfo;
    final NameAvatarPair guestTeamInfo;
    final String hostScore;
    final String guestScore;
    final String gameTime;      // 比赛时间
    final String gameLocation;   // 比赛场地名
    /**
     * This uses the same NameAvatarPair type as the two teams, so a name and an avatar are all
     * this field holds.
     */
    final NameAvatarPair gameHostProfile;
    /**
     * Only the host team's lineup is kept; no field holds a guest lineup.
     */
    final ArrayList<StartingLineupPlayer> hostTeamStartingLineup;
    /**
     * This is the only SoccerTeamGameData here, so guest-side statistics have no place in these
     * params.
     */
    final SoccerTeamGameData hostTeamGameData;
    final ArrayList<CollectionSubVideoInfo> subVideos;
    final CollectionAudioInfo backgroundMusic;

    /**
     * The parameter order differs from SoccerPlayerTemplateParams, where gameTime and gameLocation
     * are the last two arguments; here they follow the scores directly.
     */
    public SoccerTeamTemplateParams(NameAvatarPair hostTeamInfo, NameAvatarPair guestTeamInfo, String hostScore, String guestScore,
                                    String gameTime, String gameLocation, NameAvatarPair gameHostProfile,
                                    ArrayList<StartingLineupPlayer> hostTeamStartingLineup,
                                    SoccerTeamGameData hostTeamGameData, ArrayList<CollectionSubVideoInfo> subVideos,
                                    CollectionAudioInfo backgroundMusic) {
        this.hostTeamInfo = hostTeamInfo;
        this.guestTeamInfo = guestTeamInfo;
        this.hostScore = hostScore;
        this.guestScore = guestScore;
        this.gameTime = gameTime;
        this.gameLocation = gameLocation;
        this.gameHostProfile = gameHostProfile;
        this.hostTeamStartingLineup = hostTeamStartingLineup;
        this.hostTeamGameData = hostTeamGameData;
        this.subVideos = subVideos;
        this.backgroundMusic = backgroundMusic;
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

    public String getGameTime() {
        return gameTime;
    }

    public String getGameLocation() {
        return gameLocation;
    }

    public NameAvatarPair getGameHostProfile() {
        return gameHostProfile;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<StartingLineupPlayer> getHostTeamStartingLineup() {
        return hostTeamStartingLineup;
    }

    public SoccerTeamGameData getHostTeamGameData() {
        return hostTeamGameData;
    }

    public ArrayList<CollectionSubVideoInfo> getSubVideos() {
        return subVideos;
    }

    public CollectionAudioInfo getBackgroundMusic() {
        return backgroundMusic;
    }
}
