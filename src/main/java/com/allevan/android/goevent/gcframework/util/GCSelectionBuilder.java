/*
 * Collects where clauses and their arguments for one table, then hands them as a single selection
 * and argument array to SQLiteDatabase query or delete.
 */
package com.allevan.android.goevent.gcframework.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a selection on one table from several where clauses (joined with AND), then queries or
 * deletes with it.
 */
public class GCSelectionBuilder {

    /**
     * Must be set before query or delete is called.
     */
    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();

    public GCSelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /**
     * Adds a clause with its arguments; an empty clause is ignored.
     */
    public GCSelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // Each clause is bracketed so its own OR cannot bind across the AND: where("a=? OR b=?",
        // "1", "2") then where("c=?", "3") gives "(a=? OR b=?) AND (c=?)" with arguments 1, 2, 3
        // in placeholder order.
        this.selection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            this.selectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return db.query(table, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, getSelection(), getSelectionArgs());
    }

    private String getSelection() {
        // With no clauses the selection is null, so query returns and delete removes every row of
        // the table.
        return selection.length() > 0 ? selection.toString() : null;
    }

    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[0]);
    }
}
