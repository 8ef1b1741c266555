/*
 * Builds up a WHERE clause for one table and runs a query or delete with it. Each where call adds
 * a parenthesized part joined by AND and appends its arguments in order, so placeholders and
 * arguments stay aligned. The builder is never reset, so parts keep piling up over repeated calls
 * on one instance.
 */
package com.belratro.util.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a table's WHERE clause from parts joined by AND, each with its own arguments, and runs
 * queries and deletes with it.
 */
public class SelectionBuilder {
    private String mTable;
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    public SelectionBuilder where(String selection, String... selectionArgs) {
        // An empty or null selection is skipped together with its arguments, so where("", "x")
        // leaves both the clause and the argument list unchanged.
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // Wrapping each part keeps an OR inside it grouped: where("a=? OR b=?", "1",
        // "2").where("c=?", "3") gives "(a=? OR b=?) AND (c=?)" with the arguments [1, 2, 3].
        mSelection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        // With no parts the selection is the empty string, which Android treats as no WHERE
        // clause, so every row matches.
        return db.query(mTable, columns, mSelection.toString(), getSelectionArgs(), null, null, orderBy);
    }

    public int delete(SQLiteDatabase db) {
        // Likewise, with no parts every row of the table is deleted; the count of deleted rows is
        // returned.
        return db.delete(mTable, mSelection.toString(), getSelectionArgs());
    }
}
