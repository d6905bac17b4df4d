/*
 * Immutable set of one player's game figures: maximum speed, total, walk, run and sprint
 * distances, and pass and sprint counts. Every value is a string, so units, formatting and number
 * parsing are left to the code that fills and reads it.
 */
package com.ixbetia.platform.ixroria;

@SuppressWarnings("ALL")
public final class PlayerGameData {

    /**
     * The seven values are stored in argument order, with no checks; null strings pass straight
     * through to the getters.
     */
    public PlayerGameData(
        String maxSpeed,
        String totalDistance,
        String walkDistance,
        String runDistance,
        String sprintDistance,
        String totalPasses,
        String totalSprints) {
        this.maxSpeed = maxSpeed;
        this.totalDistance = totalDistance;
        this.walkDistance = walkDistance;
        this.runDistance = runDistance;
        this.sprintDistance = sprintDistance;
        this.totalPasses = totalPasses;
        this.totalSprints = totalSprints;
    }

    public String getMaxSpeed() {
        return maxSpeed;
    }

    public String getTotalDistance() {
        return totalDistance;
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

    public String getTotalPasses() {
        return totalPasses;
    }

    public String getTotalSprints() {
        return totalSprints;
    }

    /**
     * The fields are package-private and final, readable directly within the package but never
     * reassigned.
     */
    final String maxSpeed;

    final String totalDistance;

    final String walkDistance;

    final String runDistance;

    final String sprintDistance;

    final String totalPasses;

    final String totalSprints;
}
