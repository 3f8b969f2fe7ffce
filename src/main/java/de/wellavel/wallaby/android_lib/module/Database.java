/*
 * Provides the shared WallabyDatabase to other modules, creating it lazily on the first request.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;

import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.db.WallabyDatabase;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.interfaces.IDatabaseProvider;
import de.wellavel.wallaby.android_lib.utils.Logging;

public class Database extends MessageModule implements IDatabaseProvider {
    private WallabyDatabase wallabyDatabase;

    public Database(Application application, ModuleManager moduleManager, JsonData configData) {
        super(application, moduleManager, configData);
    }

    @Override
    public WallabyDatabase obtainDatabase() {
        // Created only once; the first call also registers the database with the module manager,
        // and later calls return the same instance without registering it again.
        if (wallabyDatabase == null) {
            Logging.info("Initialize wallaby database.");
            wallabyDatabase = new WallabyDatabase(application);

            moduleManager.registerModule(wallabyDatabase);
        }
        return wallabyDatabase;
    }
}
