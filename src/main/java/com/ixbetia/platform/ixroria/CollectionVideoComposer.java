/*
 * Abstract pair of operations a subclass supplies: composeVideos reports success as a boolean, and
 * cancel takes no arguments and returns nothing.
 */
package com.ixbetia.platform.ixroria;

import java.util.ArrayList;

/**
 * Joins videos into one file for a CollectionMaker. Implemented on the Java side.
 */
public abstract class CollectionVideoComposer {
    public abstract boolean composeVideos(ArrayList<String> inputVideoPaths, String outputVideoPath);

    public abstract void cancel();
}
