/*
 * Marks a stream entry (kind 2); it carries no data, so all instances are equal and hash alike.
 */
package com.syrato.diary.sync.drive2;

public class StreamEntry implements NodeKind {

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StreamEntry;
    }

    @Override
    public int hashCode() {
        return getKind();
    }
}
