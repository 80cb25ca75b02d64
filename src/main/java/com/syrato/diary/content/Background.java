/*
 * Holds one background record: a name and whether it is predefined, stored under the keys "name"
 * and "predefined" next to the id that RecordBase handles.
 */
package com.syrato.diary.content;

import android.content.ContentValues;

import app.cache.provider.RecordBase;

public class Background extends RecordBase {
    private final Boolean predefined;
    private final String name;

    public Background(ContentValues values) {
        super(values);
        this.name = RecordBase.getString(values, "name");
        this.predefined = RecordBase.getBoolean(values, "predefined");
    }

    public Background(Long id, String name, Boolean predefined) {
        super(id);
        this.name = name;
        this.predefined = predefined;
    }

    /**
     * Writes the id through the base class first, then the two columns, using the same keys that
     * the ContentValues constructor reads back.
     */
    @Override
    public void writeToValues(ContentValues values) {
        super.writeToValues(values);
        RecordBase.putBoolean(values, "predefined", this.predefined);
        RecordBase.putString(values, "name", this.name);
    }

    public final String getName() {
        return this.name;
    }

    public final Boolean getPredefined() {
        return this.predefined;
    }
}
