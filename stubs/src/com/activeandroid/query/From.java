// Stand-in for ActiveAndroid's From: the table and WHERE clause of a Select or Delete. The WHERE
// arguments are bound to the clause's '?' marks.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

public final class From {
    private final Class<? extends Model> mType;
    private String mWhere;
    private String[] mArgs;

    From(Class<? extends Model> type) {
        mType = type;
    }

    public From where(String clause, Object... args) {
        mWhere = clause;
        mArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            mArgs[i] = args[i] == null ? null : args[i].toString();
        }
        return this;
    }

    /** The first matching row as a model, or null when none matches. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        Cursor cursor = ActiveAndroid.getDatabase(mType).query(ActiveAndroid.getTableName(mType), null, mWhere, mArgs,
                null, null, null, "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            T model = (T) mType.newInstance();
            model.loadFromCursor(cursor);
            return model;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
    }

    /** Runs a Delete (the only use): removes the matching rows, all of them without a where. */
    public void execute() {
        ActiveAndroid.getDatabase(mType).delete(ActiveAndroid.getTableName(mType), mWhere, mArgs);
    }
}
