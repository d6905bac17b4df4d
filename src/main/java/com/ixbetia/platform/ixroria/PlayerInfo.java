/*
 * Immutable player record pairing a NameAvatarPair profile with number, height and weight as ints;
 * units are not set here.
 */
package com.ixbetia.platform.ixroria;

@SuppressWarnings("ALL")
public final class PlayerInfo {

    /**
     * No value is checked, so zero or negative numbers and a null profile are stored as given.
     */
    public PlayerInfo(
            NameAvatarPair profile,
            int number,
            int height,
            int weight) {
        this.profile = profile;
        this.number = number;
        this.height = height;
        this.weight = weight;
    }

    public NameAvatarPair getProfile() {
        return profile;
    }

    public int getNumber() {
        return number;
    }

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }

    final NameAvatarPair profile;

    final int number;

    final int height;

    final int weight;
}
