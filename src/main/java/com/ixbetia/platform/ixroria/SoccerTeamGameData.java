/*
 * Holds team-level statistics for one game: twelve string values plus lists of goal records and
 * highlighted players. Compared with SoccerPlayerGameData, it adds possession time, saves and
 * cards, and it lacks the player score, the speeds and the active time. All values are set once in
 * the constructor and read back through getters.
 */
package com.ixbetia.platform.ixroria;

import java.util.ArrayList;

@SuppressWarnings("unused")
public final class SoccerTeamGameData {
    /**
     * As in SoccerPlayerGameData, every statistic is an unparsed string, but the field order
     * differs: here goalConversionRate comes second and possessionTime third, so these values
     * cannot be copied across by position.
     */
    final String totalShots;
    final String goalConversionRate;
    final String possessionTime;
    final String totalDistance;
    final String totalPasses;
    final String walkDistance;
    final String runDistance;
    final String sprintDistance;
    final String totalSave;
    final String totalSprints;
    /**
     * Card counts are stored as strings like the other statistics, so a caller wanting arithmetic
     * must parse them and handle null or non-numeric text itself.
     */
    final String yellowCard;
    final String redCard;
    /**
     * Both lists are stored by reference and may be null or empty; nothing here checks that
     * goalsInfo agrees with totalShots or with any score.
     */
    final ArrayList<SoccerGoalInfo> goalsInfo;
    final ArrayList<HighlightPlayer> highlightPlayers;

    /**
     * There are fourteen positional arguments, and the first twelve are all Strings, so a swapped
     * pair compiles without error and stores the wrong statistic.
     */
    public SoccerTeamGameData(String totalShots, String goalConversionRate, String possessionTime, String totalDistance, String totalPasses,
                              String walkDistance, String runDistance, String sprintDistance, String totalSave,
                              String totalSprints, String yellowCard, String redCard,
                              ArrayList<SoccerGoalInfo> goalsInfo, ArrayList<HighlightPlayer> highlightPlayers) {
        this.totalShots = totalShots;
        this.goalConversionRate = goalConversionRate;
        this.possessionTime = possessionTime;
        this.totalDistance = totalDistance;
        this.totalPasses = totalPasses;
        this.walkDistance = walkDistance;
        this.runDistance = runDistance;
        this.sprintDistance = sprintDistance;
        this.totalSave = totalSave;
        this.totalSprints = totalSprints;
        this.yellowCard = yellowCard;
        this.redCard = redCard;
        this.goalsInfo = goalsInfo;
        this.highlightPlayers = highlightPlayers;
    }

    public String getTotalShots() {
        return totalShots;
    }

    public String getGoalConversionRate() {
        return goalConversionRate;
    }

    public String getPossessionTime() {
        return possessionTime;
    }

    public String getTotalDistance() {
        return totalDistance;
    }

    public String getTotalPasses() {
        return totalPasses;
    }

    public String getWalkDistance() {
        return walkDistance;
    }

    public String getRunDistance() {
        return runDistance;
    }

    public String getSprintDistance() {
        return sprintDistance;
    }

    public String getTotalSave() {
        return totalSave;
    }

    public String getTotalSprints() {
        return totalSprints;
    }

    public String getYellowCard() {
        return yellowCard;
    }

    public String getRedCard() {
        return redCard;
    }

    /**
     * Hands out the stored list itself, so anything the caller adds or removes changes this
     * object's goals.
     */
    public ArrayList<SoccerGoalInfo> getGoalsInfo() {
        return goalsInfo;
    }

    public ArrayList<HighlightPlayer> getHighlightPlayers() {
        return highlightPlayers;
    }
}
