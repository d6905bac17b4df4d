/*
 * Abstract, so each listener supplies only progressUpdate.
 */
package com.ixbetia.platform.ixroria;

/**
 * Hears a CollectionMaker's progress, 0 to 100, from the thread that makes the collection.
 */
public abstract class CollectionMakerProgressListener {
    public abstract void progressUpdate(int progress);
}
