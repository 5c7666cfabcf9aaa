/*
 * Stand-in for the ActiveAndroid ORM (not served by any registry): a small working replacement on
 * android.database.sqlite with only the members the app calls. Tables are created from the
 * @Table/@Column annotations the first time a model class is used.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {

    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        database = context.getApplicationContext().openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
    }

    static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(context) was not called.");
        }
        return database;
    }
}
