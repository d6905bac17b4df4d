// Stand-in for m4m's MediaFile: a source file of a MediaComposer and the segments of it to use.
package org.m4m;

import org.m4m.domain.Pair;

import java.util.ArrayList;
import java.util.List;

public class MediaFile {
    final String mPath;
    final List<Pair<Long, Long>> mSegments = new ArrayList<>();

    MediaFile(String path) {
        mPath = path;
    }

    /**
     * A (start, end) range in microseconds.
     */
    public void addSegment(Pair<Long, Long> segment) {
        mSegments.add(segment);
    }
}
