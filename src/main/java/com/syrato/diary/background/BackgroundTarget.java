/*
 * Where a chosen background applies; ordinals are stored in intents and saved state and matched
 * against dialog rows, so the order matters.
 */
package com.syrato.diary.background;

public enum BackgroundTarget {
    CURRENT_PAGE,
    NEW_PAGES,
    ALL_PAGES
}
