/*
 * Maps rows of the SQLite table file_cache to objects and back. The two-argument constructor
 * derives urlHash from the path and stamps the current time; save writes the whole row, delete and
 * touch change it by path, and the static loaders build entries through query. Every database
 * access first calls obtainDatabase, which returns null when no IDatabaseProvider module is
 * loaded, so writes then report false and loads give null or an empty list. The file field lives
 * only in memory and is not part of the table.
 */
package de.wellavel.wallaby.android_lib.db.entries;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.db.IWallabyDatabaseEntry;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.module.interfaces.IDatabaseProvider;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of the file cache: a path, the name of its cache file, the cacheId it was loaded with,
 * its download progress and when it was last used. The database comes from the loaded Database
 * module.
 */
public class FileCacheEntry implements IWallabyDatabaseEntry {
    private static final String TABLE = "file_cache";
    private static final String PATH = "path";
    private static final String URL_HASH = "url_hash";
    private static final String CACHE_ID = "cache_id";
    private static final String PROGRESS = "progress";
    private static final String COMPLETE = "complete";
    private static final String TIMESTAMP = "timestamp";
    /**
     * Query reads columns by index in this order (0 path through 5 timestamp), so reordering this
     * array would put values into the wrong fields.
     */
    private static final String[] COLUMNS = {PATH, URL_HASH, CACHE_ID, PROGRESS, COMPLETE, TIMESTAMP};

    private String path;
    private String urlHash;
    private String cacheId;
    private float progress;
    private boolean complete;
    private long timestamp;
    /**
     * Never stored or loaded; an entry returned by a loader has a null file until setFile is
     * called.
     */
    private File file;

    /**
     * Used by query, which then fills the fields directly from the cursor.
     */
    public FileCacheEntry() {
    }

    public FileCacheEntry(String path, String cacheId) {
        this.path = path;
        // This derived value is what loadByFileName matches against.
        this.urlHash = FileHandler.encodeFromPath(path);
        this.cacheId = cacheId;
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public String obtainTableName() {
        return TABLE;
    }

    @Override
    public String obtainCreateTableString() {
        // The path is the primary key, so the table holds at most one row per path, and the
        // replace in save depends on that key to find the old row.
        return "CREATE TABLE " + TABLE + " (" + PATH + " TEXT PRIMARY KEY, " + URL_HASH + " TEXT, "
                + CACHE_ID + " TEXT, " + PROGRESS + " REAL, " + COMPLETE + " INTEGER, " + TIMESTAMP + " INTEGER)";
    }

    /**
     * Inserts the row, or replaces the one with the same path.
     */
    public boolean save() {
        SQLiteDatabase db = obtainDatabase();
        if (db == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(PATH, path);
        values.put(URL_HASH, urlHash);
        values.put(CACHE_ID, cacheId);
        values.put(PROGRESS, progress);
        // Stored as 1 or 0, and query turns only 1 back into true.
        values.put(COMPLETE, complete ? 1 : 0);
        values.put(TIMESTAMP, timestamp);
        // With CONFLICT_REPLACE the old row with this path is replaced by all of this object's
        // values, so a timestamp written by touch after this object was loaded is overwritten;
        // insertWithOnConflict returns -1 on failure, which becomes false.
        return db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public boolean delete() {
        SQLiteDatabase db = obtainDatabase();
        // True only when a row was removed; false both for an unknown path and when no database is
        // available.
        return db != null && db.delete(TABLE, PATH + " = ?", new String[]{path}) > 0;
    }

    public static FileCacheEntry loadByPath(String path) {
        List<FileCacheEntry> entries = query(PATH + " = ?", new String[]{path}, null);
        // The path is the primary key, so there is at most one match; null when none or no
        // database.
        return entries.isEmpty() ? null : entries.get(0);
    }

    public static FileCacheEntry loadByFileName(String fileName) {
        // The url_hash column is not unique and no order is given, so if several rows share a
        // hash, whichever the query returns first is used.
        List<FileCacheEntry> entries = query(URL_HASH + " = ?", new String[]{fileName}, null);
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * Newest first.
     */
    public static List<FileCacheEntry> loadSortedByTimestamp() {
        return query(null, null, TIMESTAMP + " DESC");
    }

    /**
     * Sets the entry's timestamp to now.
     */
    public static void touch(String path) {
        SQLiteDatabase db = obtainDatabase();
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(TIMESTAMP, System.currentTimeMillis());
        // Changes only the stored row, not any loaded instance; an unknown path updates nothing
        // and reports nothing.
        db.update(TABLE, values, PATH + " = ?", new String[]{path});
    }

    private static List<FileCacheEntry> query(String selection, String[] selectionArgs, String orderBy) {
        List<FileCacheEntry> entries = new ArrayList<>();
        SQLiteDatabase db = obtainDatabase();
        if (db == null) {
            return entries;
        }
        // The try-with-resources closes the cursor even when reading a row throws.
        try (Cursor cursor = db.query(TABLE, COLUMNS, selection, selectionArgs, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                FileCacheEntry entry = new FileCacheEntry();
                entry.path = cursor.getString(0);
                entry.urlHash = cursor.getString(1);
                entry.cacheId = cursor.getString(2);
                entry.progress = cursor.getFloat(3);
                entry.complete = cursor.getInt(4) == 1;
                entry.timestamp = cursor.getLong(5);
                entries.add(entry);
            }
        }
        return entries;
    }

    private static SQLiteDatabase obtainDatabase() {
        // The provider is looked up again on every call, so a module loaded or removed later is
        // seen by the next access.
        IDatabaseProvider provider = (IDatabaseProvider) BaseApplication.obtainModuleManager().obtainMessageModule(IDatabaseProvider.class);
        if (provider == null) {
            Logging.error("No database module loaded.");
            return null;
        }
        return provider.obtainDatabase().getWritableDatabase();
    }

    public String getPath() {
        return path;
    }

    public String getUrlHash() {
        return urlHash;
    }

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
