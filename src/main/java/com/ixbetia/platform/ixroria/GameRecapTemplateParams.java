/*
 * Immutable holder that bundles every input of a game recap into one object. All fields are final
 * and package-private, so code in this package reads most of them directly; the getters cover only
 * the teams, caption, clips and music. Lists are stored by reference, so later changes the caller
 * makes to them show through here.
 */
package com.ixbetia.platform.ixroria;

import java.util.ArrayList;

/**
 * Everything a game recap collection shows: the teams, the score, the caption, the clips in
 * order and the background music. gameTime reads "yyyy/MM/dd HH:mm[-HH:mm]".
 */
public final class GameRecapTemplateParams {
    final String hostTeamName;
    final String hostTeamAvatarPath;
    final String guestTeamName;
    final String guestTeamAvatarPath;
    /**
     * Scores are kept as the caller's strings and never parsed here; isValidScore is passed in
     * separately, not derived from them.
     */
    final String hostScore;
    final String guestScore;
    final String caption;
    final ArrayList<CollectionSubVideoInfo> subVideos;
    final CollectionAudioInfo backgroundMusic;
    final ArrayList<NameAvatarPair> relatedPlayers;
    final NameAvatarPair makerAuthor;
    final boolean isValidScore;
    final boolean isQuickGame;
    final String gameTime;
    final ArrayList<NameAvatarPair> hostPlayers;
    final ArrayList<NameAvatarPair> guestPlayers;
    /**
     * One ScoreInfo per set, in the order the caller's list gives.
     */
    final ArrayList<ScoreInfo> gameScores;

    public GameRecapTemplateParams(
            String hostTeamName,
            String hostTeamAvatarPath,
            String guestTeamName,
            String guestTeamAvatarPath,
            String hostScore,
            String guestScore,
            String caption,
            ArrayList<CollectionSubVideoInfo> subVideos,
            CollectionAudioInfo backgroundMusic,
            ArrayList<NameAvatarPair> relatedPlayers,
            NameAvatarPair makerAuthor,
            boolean isValidScore,
            boolean isQuickGame,
            String gameTime,
            ArrayList<NameAvatarPair> hostPlayers,
            ArrayList<NameAvatarPair> guestPlayers,
            ArrayList<ScoreInfo> gameScores) {
        // No argument is checked: nulls and empty lists are stored unchanged.
        this.hostTeamName = hostTeamName;
        this.hostTeamAvatarPath = hostTeamAvatarPath;
        this.guestTeamName = guestTeamName;
        this.guestTeamAvatarPath = guestTeamAvatarPath;
        this.hostScore = hostScore;
        this.guestScore = guestScore;
        this.caption = caption;
        this.subVideos = subVideos;
        this.backgroundMusic = backgroundMusic;
        this.relatedPlayers = relatedPlayers;
        this.makerAuthor = makerAuthor;
        this.isValidScore = isValidScore;
        this.isQuickGame = isQuickGame;
        this.gameTime = gameTime;
        this.hostPlayers = hostPlayers;
        this.guestPlayers = guestPlayers;
        this.gameScores = gameScores;
    }

    public String getHostTeamName() {
        return hostTeamName;
    }

    public String getHostTeamAvatarPath() {
        return hostTeamAvatarPath;
    }

    public String getGuestTeamName() {
        return guestTeamName;
    }

    public String getGuestTeamAvatarPath() {
        return guestTeamAvatarPath;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * Returns the stored list itself, so edits through it change this object's clips.
     */
    public ArrayList<CollectionSubVideoInfo> getSubVideos() {
        return subVideos;
    }

    public CollectionAudioInfo getBackgroundMusic() {
        return backgroundMusic;
    }
}
