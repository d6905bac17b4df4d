/*
 * Immutable description of one badminton sub-video. It holds the video path, the game index, host
 * and guest scores at match and game level, flags for game point and host serve, and an event name
 * and value with a BadmintonUnitType that qualifies the value. The constructor stores every
 * argument unchanged, and each getter returns its field.
 */
package com.ixbetia.platform.ixroria;

@SuppressWarnings("ALL")
public final class BadmintonSubVideoInfo {

    /**
     * No argument is checked or converted; null strings pass straight through to the getters.
     */
    public BadmintonSubVideoInfo(
            String videoPath,
            String gameIndex,
            boolean isGamePoint,
            boolean isHostService,
            String hostMatchScore,
            String guestMatchScore,
            String hostGameScore,
            String guestGameScore,
            String eventTypeName,
            String eventValue,
            BadmintonUnitType eventValueType) {
        this.videoPath = videoPath;
        this.gameIndex = gameIndex;
        this.isGamePoint = isGamePoint;
        this.isHostService = isHostService;
        this.hostMatchScore = hostMatchScore;
        this.guestMatchScore = guestMatchScore;
        this.hostGameScore = hostGameScore;
        this.guestGameScore = guestGameScore;
        this.eventTypeName = eventTypeName;
        this.eventValue = eventValue;
        this.eventValueType = eventValueType;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getGameIndex() {
        return gameIndex;
    }

    /**
     * The boolean getters use the getIsX form, which follows the field names.
     */
    public boolean getIsGamePoint() {
        return isGamePoint;
    }

    public boolean getIsHostService() {
        return isHostService;
    }

    public String getHostMatchScore() {
        return hostMatchScore;
    }

    public String getGuestMatchScore() {
        return guestMatchScore;
    }

    public String getHostGameScore() {
        return hostGameScore;
    }

    public String getGuestGameScore() {
        return guestGameScore;
    }

    public String getEventTypeName() {
        return eventTypeName;
    }

    public String getEventValue() {
        return eventValue;
    }

    public BadmintonUnitType getEventValueType() {
        return eventValueType;
    }

    /**
     * The fields are package-private and final: code in this package may read them directly, but
     * nothing can reassign them.
     */
    final String videoPath;

    final String gameIndex;

    final boolean isGamePoint;

    final boolean isHostService;

    /**
     * The match and game scores are kept as separate host and guest strings, so nothing here
     * checks that they are numeric.
     */
    final String hostMatchScore;

    final String guestMatchScore;

    final String hostGameScore;

    final String guestGameScore;

    final String eventTypeName;

    final String eventValue;

    /**
     * Goes with eventValue, which is only a string, to say what kind of unit that value is in.
     */
    final BadmintonUnitType eventValueType;
}
