/*
 * Wraps a ContentValues map as a node of kind 0, and compares two sets by their contents through
 * ContentValuesEquality rather than by identity.
 */
package com.syrato.diary.sync.drive2;

import android.content.ContentValues;

import app.cache.util.ContentValuesEquality;

public class ValueSet implements NodeKind {

    private final ContentValues values;

    public ValueSet(ContentValues values) {
        this.values = values;
    }

    /**
     * The array alternates keys and values, because the index advances once in the body and once
     * in the loop header; for example {"a","1","b","2"} gives a=1 and b=2.
     */
    public ValueSet(String[] keyValue) {
        this.values = new ContentValues();
        for (int i = 0; i < keyValue.length; i++) {
            values.put(keyValue[i], keyValue[++i]);
        }
    }

    public final ContentValues getValues() {
        return values;
    }

    @Override
    public int getKind() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ValueSet)) return false;

        ValueSet valueSet = (ValueSet) o;
        return ContentValuesEquality.areEqual(values, valueSet.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
