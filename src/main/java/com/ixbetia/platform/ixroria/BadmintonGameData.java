/*
 * Immutable holder for five badminton stroke values (high clear, lift, drive, smash and drop),
 * stored as strings exactly as given and read back through getters.
 */
package com.ixbetia.platform.ixroria;

@SuppressWarnings("ALL")
public final class BadmintonGameData {

    public BadmintonGameData(
            String highClear,
            String lift,
            String drive,
            String smash,
            String drop) {
        this.highClear = highClear;
        this.lift = lift;
        this.drive = drive;
        this.smash = smash;
        this.drop = drop;
    }

    public String getHighClear() {
        return highClear;
    }

    public String getLift() {
        return lift;
    }

    public String getDrive() {
        return drive;
    }

    public String getSmash() {
        return smash;
    }

    public String getDrop() {
        return drop;
    }

    /**
     * The fields are package-private and final, so code in this package can read them directly as
     * well as through the getters.
     */
    final String highClear;

    final String lift;

    final String drive;

    final String smash;

    final String drop;
}
