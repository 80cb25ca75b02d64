/*
 * Holds one diary page: a CompactDate and the id of its background. Like ContentItem, it moves
 * between a Bundle, an Intent and ContentValues. The first two use keys prefixed
 * "com.syrato.diary.diarypage.", and ContentValues use the bare columns "date" and "backgroundid",
 * the "date" column that the calendar queries from the pages table. Dates pass through
 * RecordBase's CompactDate helpers in every form.
 */
package com.syrato.diary.content;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import app.cache.check.CompactDate;
import app.cache.provider.RecordBase;

public class DiaryPage extends RecordBase {
    private CompactDate date;
    private Long backgroundId;

    /**
     * Creates a page whose date and background id are both null.
     */
    public DiaryPage() {
    }

    /**
     * Bundle and Intent keys use the "com.syrato.diary.diarypage." prefix, for example
     * "com.syrato.diary.diarypage.backgroundid"; the write methods must use the same keys.
     */
    public DiaryPage(Bundle bundle) {
        super(bundle, "com.syrato.diary.diarypage.");
        this.date = RecordBase.getCompactDate(bundle, "com.syrato.diary.diarypage.", "date");
        this.backgroundId = RecordBase.getLong(bundle, "com.syrato.diary.diarypage.", "backgroundid");
    }

    /**
     * Reads the same prefixed keys that writeToIntent writes, so a page sent in an Intent can be
     * rebuilt here.
     */
    public DiaryPage(Intent intent) {
        super(intent, "com.syrato.diary.diarypage.");
        this.date = RecordBase.getCompactDate(intent, "com.syrato.diary.diarypage.", "date");
        this.backgroundId = RecordBase.getLong(intent, "com.syrato.diary.diarypage.", "backgroundid");
    }

    public DiaryPage(ContentValues values) {
        super(values);
        this.date = RecordBase.getCompactDate(values, "date");
        this.backgroundId = RecordBase.getLong(values, "backgroundid");
    }

    public DiaryPage(Long id, CompactDate date, Long backgroundId) {
        super(id);
        this.date = date;
        this.backgroundId = backgroundId;
    }

    /**
     * Writes the id with the same prefix before the date and background id, matching the keys the
     * Bundle constructor reads.
     */
    public void writeToBundle(Bundle bundle) {
        super.writeIdToBundle(bundle, "com.syrato.diary.diarypage.");
        RecordBase.putCompactDate(bundle, "com.syrato.diary.diarypage.", "date", this.date);
        RecordBase.putLong(bundle, "com.syrato.diary.diarypage.", "backgroundid", this.backgroundId);
    }

    public void writeToIntent(Intent intent) {
        super.writeIdToIntent(intent, "com.syrato.diary.diarypage.");
        RecordBase.putCompactDate(intent, "com.syrato.diary.diarypage.", "date", this.date);
        RecordBase.putLong(intent, "com.syrato.diary.diarypage.", "backgroundid", this.backgroundId);
    }

    @Override
    public void writeToValues(ContentValues values) {
        super.writeToValues(values);
        RecordBase.putCompactDate(values, "date", this.date);
        RecordBase.putLong(values, "backgroundid", this.backgroundId);
    }

    public final Long getBackgroundId() {
        return this.backgroundId;
    }

    /**
     * Only the background id can change after construction; the date has no setter.
     */
    public final void setBackgroundId(Long backgroundId) {
        this.backgroundId = backgroundId;
    }

    public final CompactDate getDate() {
        return this.date;
    }
}
