/*
 * Holds one player's statistics for a single game: twelve values kept as strings plus a list of
 * goal times. The constructor sets each field once, and each getter hands back exactly what was
 * passed in.
 */
package com.ixbetia.platform.ixroria;

import java.util.ArrayList;

@SuppressWarnings("unused")
public final class SoccerPlayerGameData {
    /**
     * Each of the twelve statistic fields holds the string exactly as given; nothing here parses,
     * validates or formats it, so units and number formats are whatever the caller supplied, and
     * any may be null. The fields are package-private, so code in this package can read them
     * without the getters.
     */
    final String totalShots;            // 射门次数
    final String totalDistance;         // 跑动距离
    final String totalPasses;           // 传球次数
    final String totalSprints;          // 冲刺次数
    final String score;                 // 球员评分
    final String goalConversionRate;    // 射门进球率
    final String walkDistance;          // 慢走距离
    final String runDistance;           // 慢跑距离
    final String sprintDistance;        // 冲刺距离
    final String maxSpeed;              // 最大移动速度
    final String kickSpeed;             // 最大踢球速度
    final String activeTime;            // 运动时间
    /**
     * Nothing here fixes a unit for these Integer values, and the list may be null or empty
     * without any check.
     */
    final ArrayList<Integer> goalTimeList;  // 进球时间表

    /**
     * The thirteen arguments are positional, and twelve of them are Strings, so swapping two
     * statistics still compiles and silently stores each in the wrong field.
     */
    public SoccerPlayerGameData(String totalShots, String totalDistance, String totalPasses,
                                String totalSprints, String score, String goalConversionRate,
                                String walkDistance, String runDistance, String sprintDistance,
                                String maxSpeed, String kickSpeed, String activeTime,
                                ArrayList<Integer> goalTimeList) {
        this.totalShots = totalShots;
        this.totalDistance = totalDistance;
        this.totalPasses = totalPasses;
        this.totalSprints = totalSprints;
        this.score = score;
        this.goalConversionRate = goalConversionRate;
        this.walkDistance = walkDistance;
        this.runDistance = runDistance;
        this.sprintDistance = sprintDistance;
        this.maxSpeed = maxSpeed;
        this.kickSpeed = kickSpeed;
        this.activeTime = activeTime;
        this.goalTimeList = goalTimeList;
    }

    public String getTotalShots() {
        return totalShots;
    }

    public String getTotalDistance() {
        return totalDistance;
    }

    public String getTotalPasses() {
        return totalPasses;
    }

    public String getTotalSprints() {
        return totalSprints;
    }

    public String getScore() {
        return score;
    }

    public String getGoalConversionRate() {
        return goalConversionRate;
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

    public String getMaxSpeed() {
        return maxSpeed;
    }

    public String getKickSpeed() {
        return kickSpeed;
    }

    public String getActiveTime() {
        return activeTime;
    }

    /**
     * Returns the list object the constructor received, so changes made through it alter this
     * object despite the final field.
     */
    public ArrayList<Integer> getGoalTimeList() {
        return goalTimeList;
    }
}
