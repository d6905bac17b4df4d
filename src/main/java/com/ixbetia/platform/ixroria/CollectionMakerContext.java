/*
 * Immutable holder of one working folder path, read through its getter or, within the package, the
 * field.
 */
package com.ixbetia.platform.ixroria;

/**
 * The folder a CollectionMaker works in (its temporary files).
 */
public final class CollectionMakerContext {
    final String workingDir;

    public CollectionMakerContext(
            String workingDir) {
        this.workingDir = workingDir;
    }

    public String getWorkingDir() {
        return workingDir;
    }
}
