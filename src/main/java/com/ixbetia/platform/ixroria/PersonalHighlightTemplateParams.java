/*
 * Immutable holder of one personal highlight's inputs; each clip carries its own game details
 * through PersonalHighlightVideoInfo, so the collection itself names no teams or scores.
 */
package com.ixbetia.platform.ixroria;

import java.util.ArrayList;

/**
 * Everything a personal highlight collection shows: its author, the caption, the clips in order
 * and the background music.
 */
public final class PersonalHighlightTemplateParams {
    final NameAvatarPair author;
    final String caption;
    final ArrayList<PersonalHighlightVideoInfo> videos;
    final CollectionAudioInfo backgroundMusic;

    public PersonalHighlightTemplateParams(
            NameAvatarPair author,
            String caption,
            ArrayList<PersonalHighlightVideoInfo> videos,
            CollectionAudioInfo backgroundMusic) {
        this.author = author;
        this.caption = caption;
        this.videos = videos;
        this.backgroundMusic = backgroundMusic;
    }

    public NameAvatarPair getAuthor() {
        return author;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * Returns the caller's list itself, not a copy, so its order is the order the clips were
     * given.
     */
    public ArrayList<PersonalHighlightVideoInfo> getVideos() {
        return videos;
    }

    public CollectionAudioInfo getBackgroundMusic() {
        return backgroundMusic;
    }
}
