// Stand-in for m4m's FileSegment: a time range in microseconds; (0, 0) means the whole stream.
package org.m4m.domain;

public class FileSegment extends Pair<Long, Long> {

    public FileSegment(long startInMicroSec, long endInMicroSec) {
        super(startInMicroSec, endInMicroSec);
    }
}
