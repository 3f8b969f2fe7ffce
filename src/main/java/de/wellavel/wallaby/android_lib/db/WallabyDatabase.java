/*
 * Opens the local SQLite database named "wallaby" at version 4, which holds the file cache table
 * described by FileCacheEntry. Creation runs that entry's create statement. A version change or a
 * corruption report drops the table and broadcasts "databaseCorruptDropTable" through the module
 * manager, and an "applicationDestroy" message closes the helper.
 */
package de.wellavel.wallaby.android_lib.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.IMessageModule;
import de.wellavel.wallaby.android_lib.db.entries.FileCacheEntry;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

public class WallabyDatabase extends SQLiteOpenHelper implements IMessageModule {

    private static final String databaseName = "wallaby";
    /**
     * Raising this number makes onUpgrade drop and recreate the table, which discards every cached
     * row instead of migrating it.
     */
    private static final int databaseVersion = 4;

    public WallabyDatabase(Context context) {
        super(context, databaseName, null, databaseVersion, new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase sqLiteDatabase) {
                Logging.error("Database corrupt.");
                dropTables(sqLiteDatabase);
            }
        });
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        FileCacheEntry fileCacheEntry = new FileCacheEntry();
        db.execSQL(fileCacheEntry.obtainCreateTableString());

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            Logging.warn("New database version.");
            dropTables(sqLiteDatabase);

            // The table is recreated right after the drop so it exists again before the helper
            // hands out the database.
            onCreate(sqLiteDatabase);
        }
    }

    private static void dropTables(SQLiteDatabase db) {
        FileCacheEntry fileCacheEntry = new FileCacheEntry();
        Logging.error("Drop tables...");
        db.execSQL("DROP TABLE IF EXISTS " + fileCacheEntry.obtainTableName());

        // Sent on every drop, so listeners get the same key after an upgrade as after corruption.
        BaseApplication.obtainModuleManager().sendMessage("databaseCorruptDropTable");
    }

    @Override
    public void message(String key, JsonData params) {
        if (key.equals("applicationDestroy")) {
            close();
        }
    }

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        // Adds the key to the set the caller passed in and returns that same set.
        messageKeys.add("applicationDestroy");
        return messageKeys;
    }
}
