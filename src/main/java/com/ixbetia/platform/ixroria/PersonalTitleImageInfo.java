/*
 * Holds a name, avatar path and caption for a single-player title. The ffmpeg generator draws the
 * name as the first line, the caption as the second and the avatar on the left.
 */
package com.ixbetia.platform.ixroria;

public final class PersonalTitleImageInfo {
    final String name;
    final String avatarPath;
    final String caption;

    public PersonalTitleImageInfo(String name, String avatarPath, String caption) {
        this.name = name;
        this.avatarPath = avatarPath;
        this.caption = caption;
    }

    public String getName() {
        return this.name;
    }

    public String getAvatarPath() {
        return this.avatarPath;
    }

    public String getCaption() {
        return this.caption;
    }
}
