/*
 * Describes one database table by its name and the SQL statement that creates it.
 */
package de.wellavel.wallaby.android_lib.db;

public interface IWallabyDatabaseEntry {

    String obtainTableName();
    String obtainCreateTableString();

}
