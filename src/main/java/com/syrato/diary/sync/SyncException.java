/*
 * Unchecked exception that carries the SyncResult describing a sync failure, optionally wrapping
 * the cause.
 */
package com.syrato.diary.sync;

public class SyncException extends RuntimeException {
    private final SyncResult result;

    public SyncException(SyncResult result) {
        this.result = result;
    }

    public SyncException(SyncResult result, Throwable e) {
        super(e);
        this.result = result;
    }

    public final SyncResult getResult() {
        return result;
    }
}
