/*
 * Stand-in for ActiveAndroid's Model (see com.activeandroid.ActiveAndroid): each row has an "Id"
 * primary key; save() inserts a new row or updates the row it was loaded from.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {

    private Long id = null;

    public final Long save() {
        SQLiteDatabase db = database(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                Object value = field.get(this);
                String name = field.getAnnotation(Column.class).name();
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    // Any Number is stored as a long, so a float or double loses its fraction
                    // here, while ActiveAndroid keeps such fields in REAL columns.
                    values.put(name, ((Number) value).longValue());
                } else {
                    // A field holding another Model is stored as its toString() text here, while
                    // ActiveAndroid stores the referenced row's Id.
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (id == null) {
            id = db.insert(tableName(getClass()), null, values);
        } else {
            db.update(tableName(getClass()), values, "Id = ?", new String[]{id.toString()});
        }
        return id;
    }

    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * The database, with the model's table created when it is not there yet.
     */
    public static synchronized SQLiteDatabase database(Class<?> type) {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(type)) {
            Class<?> t = field.getType();
            boolean integer = t == int.class || t == long.class || t == boolean.class
                    || t == Integer.class || t == Long.class || t == Boolean.class;
            // Every type not listed gets a TEXT column here, while ActiveAndroid gives float and
            // double fields REAL columns.
            sql.append(", ").append(field.getAnnotation(Column.class).name()).append(integer ? " INTEGER" : " TEXT");
        }
        db.execSQL(sql.append(")").toString());
        return db;
    }

    /**
     * Builds a model from the cursor's current row.
     */
    public static <T extends Model> T load(Class<T> type, Cursor cursor) throws ReflectiveOperationException {
        T model = type.getDeclaredConstructor().newInstance();
        ((Model) model).id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        for (Field field : columns(type)) {
            int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
            Class<?> t = field.getType();
            if (cursor.isNull(index) && !t.isPrimitive()) {
                field.set(model, null);
            } else if (t == int.class || t == Integer.class) {
                field.set(model, cursor.getInt(index));
            } else if (t == long.class || t == Long.class) {
                field.set(model, cursor.getLong(index));
            } else if (t == boolean.class || t == Boolean.class) {
                field.set(model, cursor.getInt(index) != 0);
            } else {
                field.set(model, cursor.getString(index));
            }
        }
        return model;
    }
}
