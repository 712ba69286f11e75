/*
 * Stores the row id; the default toContentValues puts it under _id, and subclasses override that
 * method to write their own columns.
 */
package com.belvivik.db.tables;

import android.content.ContentValues;
import android.provider.BaseColumns;

/**
 * Base of the row models: the local row id (_id). Id 0 stands for a row not yet written; the
 * providers strip _id on insert.
 */
public abstract class Model {

    private long rowId;

    /**
     * Leaves rowId at 0.
     */
    public Model() {
    }

    public Model(long rowId) {
        this.rowId = rowId;
    }

    public long getId() {
        return rowId;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(BaseColumns._ID, rowId);
        return values;
    }
}
