package com.syrato.diary.content;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import app.cache.provider.RecordBase;

import java.util.Date;

/**
 * Diary content entry on a page, serializable to Bundle, Intent and ContentValues.
 */
public class ContentItem extends RecordBase {
    private Long pageId;
    private Integer type;
    private String data;
    private Date time;

    public ContentItem() {
    }

    /**
     * Bundle and Intent keys share the "com.syrato.diary.contentitem." prefix, so "type" is
     * stored as "com.syrato.diary.contentitem.type"; readers and writers must use the same
     * prefix.
     */
    public ContentItem(Bundle bundle) {
        super(bundle, "com.syrato.diary.contentitem.");
        this.pageId = RecordBase.getLong(bundle, "com.syrato.diary.contentitem.", "pageid");
        this.type = RecordBase.getInteger(bundle, "com.syrato.diary.contentitem.", "type");
        this.data = RecordBase.getString(bundle, "com.syrato.diary.contentitem.", "data");
        this.time = RecordBase.getDate(bundle, "com.syrato.diary.contentitem.", "time");
    }

    public ContentItem(Intent intent) {
        super(intent, "com.syrato.diary.contentitem.");
        this.pageId = RecordBase.getLong(intent, "com.syrato.diary.contentitem.", "pageid");
        this.type = RecordBase.getInteger(intent, "com.syrato.diary.contentitem.", "type");
        this.data = RecordBase.getString(intent, "com.syrato.diary.contentitem.", "data");
        this.time = RecordBase.getDate(intent, "com.syrato.diary.contentitem.", "time");
    }

    /**
     * ContentValues use bare column names with no prefix, unlike Bundle and Intent.
     */
    public ContentItem(ContentValues cursor) {
        super(cursor);
        this.pageId = RecordBase.getLong(cursor, "pageid");
        this.type = RecordBase.getInteger(cursor, "type");
        this.data = RecordBase.getString(cursor, "data");
        this.time = RecordBase.getDate(cursor, "time");
    }

    public ContentItem(Long id, Long pageId, Integer type, String data, Date time) {
        super(id);
        this.pageId = pageId;
        this.type = type;
        this.data = data;
        this.time = time;
    }

    /**
     * Counterpart of the Bundle constructor; key names must stay in step with it for a round trip.
     */
    public void writeToBundle(Bundle bundle) {
        super.writeIdToBundle(bundle, "com.syrato.diary.contentitem.");
        RecordBase.putLong(bundle, "com.syrato.diary.contentitem.", "pageid", this.pageId);
        RecordBase.putInteger(bundle, "com.syrato.diary.contentitem.", "type", this.type);
        RecordBase.putString(bundle, "com.syrato.diary.contentitem.", "data", this.data);
        RecordBase.putDate(bundle, "com.syrato.diary.contentitem.", "time", this.time);
    }

    public void writeToIntent(Intent intent) {
        super.writeIdToIntent(intent, "com.syrato.diary.contentitem.");
        RecordBase.putLong(intent, "com.syrato.diary.contentitem.", "pageid", this.pageId);
        RecordBase.putInteger(intent, "com.syrato.diary.contentitem.", "type", this.type);
        RecordBase.putString(intent, "com.syrato.diary.contentitem.", "data", this.data);
        RecordBase.putDate(intent, "com.syrato.diary.contentitem.", "time", this.time);
    }

    /**
     * Column names here must match the "content" table; ContentRepository passes these values
     * straight to insertRow.
     */
    @Override
    public void writeToValues(ContentValues cursor) {
        super.writeToValues(cursor);
        RecordBase.putLong(cursor, "pageid", this.pageId);
        RecordBase.putInteger(cursor, "type", this.type);
        RecordBase.putString(cursor, "data", this.data);
        RecordBase.putDate(cursor, "time", this.time);
    }

    public final String getData() {
        return this.data;
    }

    public final Long getPageId() {
        return this.pageId;
    }

    public final Date getTime() {
        return this.time;
    }

    public final Integer getType() {
        return this.type;
    }

    public final void setData(String str) {
        this.data = str;
    }

    public final void setPageId(Long l) {
        this.pageId = l;
    }

    public final void setTime(Date date) {
        this.time = date;
    }

}
