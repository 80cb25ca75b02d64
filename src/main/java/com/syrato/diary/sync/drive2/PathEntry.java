/*
 * Holds the segments of a path entry (kind 1), with equality and hashing by segment contents. The
 * array is stored and returned without copying, so a caller's changes to it show through this
 * entry.
 */
package com.syrato.diary.sync.drive2;

import java.util.Arrays;

public class PathEntry implements NodeKind {

    private final String[] segments;

    public PathEntry(String[] segments) {
        this.segments = segments;
    }

    public final String[] getSegments() {
        return segments;
    }

    @Override
    public int getKind() {
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PathEntry)) {
            return false;
        }
        PathEntry other = (PathEntry) o;
        if (segments.length != other.segments.length) {
            return false;
        }
        for (int i = 0; i < segments.length; i++) {
            if (!segments[i].equals(other.segments[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes by content, which matches the element-wise equals above.
        return Arrays.hashCode(segments);
    }
}
