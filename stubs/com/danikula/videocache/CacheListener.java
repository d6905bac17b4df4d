// Stands in for danikula AndroidVideoCache's CacheListener (the library is not served).
package com.danikula.videocache;

import java.io.File;

public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
