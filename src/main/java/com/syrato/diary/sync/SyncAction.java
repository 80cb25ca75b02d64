package com.syrato.diary.sync;

/**
 * Actions requested by the sync operation.
 */
public enum SyncAction {
    /**
     * Each constant names a follow-up the user or app can take after a sync ends.
     */
    SIGN_IN,

    RESOLVE_AUTH_ERROR,

    RESOLVE_PLAY_SERVICES_ERROR,

    RETRY,

    REPORT_AND_RETRY,

    RETRY_DELETE_LOCK
}
