package de.wellavel.wallaby.android_lib.module.interfaces;

import de.wellavel.wallaby.android_lib.db.WallabyDatabase;

/**
 * Intended to provide an wallaby database
 */
public interface IDatabaseProvider {

    /**
     * Implementations hand out the WallabyDatabase to callers that look up this interface.
     */
    WallabyDatabase obtainDatabase();

}
