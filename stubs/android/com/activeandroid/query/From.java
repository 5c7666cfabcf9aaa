/*
 * Stand-in for ActiveAndroid's From (see com.activeandroid.ActiveAndroid): the where clause keeps
 * its "?" placeholders and the values are bound as parameters.
 */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {

    private final Class<? extends Model> table;
    private String where;
    private String orderBy;
    private final List<String> arguments = new ArrayList<>();

    From(Class<? extends Model> table) {
        this.table = table;
    }

    public From where(String clause, Object... args) {
        where = clause;
        for (Object arg : args) {
            // Booleans are stored as 1 and 0.
            arguments.add(arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        String sql = "SELECT * FROM " + Model.tableName(table)
                + (where == null ? "" : " WHERE " + where)
                + (orderBy == null ? "" : " ORDER BY " + orderBy) + " LIMIT 1";
        try (Cursor cursor = Model.database(table).rawQuery(sql, arguments.toArray(new String[0]))) {
            // Always builds a new instance, while ActiveAndroid returns the instance it already
            // holds in its cache for that row's Id.
            return cursor.moveToFirst() ? (T) Model.load(table, cursor) : null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
