/*
 * Immutable pair used for teams, players and authors alike; both strings are stored unchecked, so
 * either may be null.
 */
package com.ixbetia.platform.ixroria;

/**
 * A person's or team's display name and the path of its avatar image.
 */
public final class NameAvatarPair {
    final String name;
    final String avatarPath;

    public NameAvatarPair(
            String name,
            String avatarPath) {
        this.name = name;
        this.avatarPath = avatarPath;
    }

    public String getName() {
        return name;
    }

    public String getAvatarPath() {
        return avatarPath;
    }
}
