/*
 * Immutable pair of integer set scores, read through package-private fields; values are not
 * range-checked, so negatives pass.
 */
package com.ixbetia.platform.ixroria;

/**
 * Host and guest score of one set (badminton, tennis).
 */
public final class ScoreInfo {
    final int hostScore;
    final int guestScore;

    public ScoreInfo(
            int hostScore,
            int guestScore) {
        this.hostScore = hostScore;
        this.guestScore = guestScore;
    }
}
