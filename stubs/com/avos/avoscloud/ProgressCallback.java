// Stands in for LeanCloud's SDK progress callback (com.avos.avoscloud.ProgressCallback).
package com.avos.avoscloud;

public abstract class ProgressCallback {
    public abstract void done(Integer percentDone);
}
