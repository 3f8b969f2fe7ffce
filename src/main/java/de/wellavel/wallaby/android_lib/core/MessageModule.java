package de.wellavel.wallaby.android_lib.core;

import android.app.Application;

import de.wellavel.wallaby.android_lib.json.JsonData;

import java.util.Set;

/**
 * Base for modules created by ModuleManager through reflection. Subclasses need a constructor
 * taking (Application, ModuleManager, JsonData) with exactly these types.
 */
public abstract class MessageModule extends Module implements IMessageModule {

    protected JsonData settings;

    public MessageModule(Application application, ModuleManager moduleManager, JsonData settings) {
        super(application, moduleManager);
        // Settings are never null, so subclasses can read them without checking.
        this.settings = settings == null ? new JsonData() : settings;

    }

    /**
     * This method will be called when the module is loaded.
     * This happens as a result of 'moduleManager.init(...)'.
     * Override this method to trigger some actions.
     * See also {@link #unload()}
     */
    public void load() {}

    /**
     * This method will be called before the module is unloaded.
     * This happens as a result of 'moduleManager.init(...)'.
     * Override this method to trigger some actions.
     * See also {@link #load()}
     */
    public void unload() {}

    /**
     * registerModule passes an empty set here, so by default a module subscribes to no key.
     * Override it and add keys to the given set.
     */
    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        return messageKeys;
    }

    @Override
    public void message(String messageKey, JsonData message) {

    }

    /**
     * Non-static inner class, so creating it needs an instance of the enclosing module.
     */
    public class InvalidModuleSettingsException extends Exception {
        public InvalidModuleSettingsException(String s) {
            super(s);
        }
    }

}
