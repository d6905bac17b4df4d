/*
 * Immutable audio path plus length. duration has no getter, so only code in the same package reads
 * it, through the package-private field.
 */
package com.ixbetia.platform.ixroria;

/**
 * Background music of a collection: a raw ADTS AAC file and its length in milliseconds.
 */
public final class CollectionAudioInfo {
    final String path;
    final int duration;

    public CollectionAudioInfo(
            String path,
            int duration) {
        this.path = path;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }
}
