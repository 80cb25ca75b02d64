/*
 * Holds one content item of a diary page: its page id, an integer type, a data string and a time.
 * The same fields move between a Bundle, an Intent or ContentValues. Bundle and Intent use keys
 * with the "com.syrato.diary.contentitem." prefix, while ContentValues use bare column names such
 * as "pageid". Each write method must use the same keys as the matching constructor so that a
 * round trip restores the item.
 */
package com.syrato.diary.content;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import app.cache.provider.RecordBase;

import java.util.Date;

public class ContentItem extends RecordBase {
    private Long pageId;
    private Integer type;
    private String data;
    private Date time;

    /**
     * Creates an item with pageId, type, data and time all null, to be filled through the setters.
     */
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

    /**
     * Reads the same prefixed keys as the Bundle constructor, so an item written with
     * writeToIntent can be rebuilt here.
     */
    public ContentItem(Intent intent) {
        super(intent, "com.syrato.diary.contentitem.");
        this.pageId = RecordBase.getLong(intent, "com.syrato.diary.contentitem.", "pageid");
        this.type = RecordBase.getInteger(intent, "com.syrato.diary.contentitem.", "type");
        this.data = RecordBase.getString(intent, "com.syrato.diary.contentitem.", "data");
        this.time = RecordBase.getDate(intent, "com.syrato.diary.contentitem.", "time");
    }

    /**
     * Reads the bare column names that writeToValues writes, the form in which items go into the
     * content table.
     */
    public ContentItem(ContentValues values) {
        super(values);
        this.pageId = RecordBase.getLong(values, "pageid");
        this.type = RecordBase.getInteger(values, "type");
        this.data = RecordBase.getString(values, "data");
        this.time = RecordBase.getDate(values, "time");
    }

    public ContentItem(Long id, Long pageId, Integer type, String data, Date time) {
        super(id);
        this.pageId = pageId;
        this.type = type;
        this.data = data;
        this.time = time;
    }

    /**
     * Writes the id with the same prefix before the four fields, so the Bundle constructor finds
     * every key it reads.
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
     * The base class writes the id first. ContentRepository passes these values to the content
     * table and, for type 2, treats data as an image file name.
     */
    @Override
    public void writeToValues(ContentValues values) {
        super.writeToValues(values);
        RecordBase.putLong(values, "pageid", this.pageId);
        RecordBase.putInteger(values, "type", this.type);
        RecordBase.putString(values, "data", this.data);
        RecordBase.putDate(values, "time", this.time);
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

    /**
     * Setters exist only for data, page id and time; type is fixed once the item is constructed.
     */
    public final void setData(String data) {
        this.data = data;
    }

    public final void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public final void setTime(Date date) {
        this.time = date;
    }

}
