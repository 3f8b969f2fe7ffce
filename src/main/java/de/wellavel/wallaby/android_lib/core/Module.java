/*
 * Holds the Application and the ModuleManager each module is built with; ModuleManager passes
 * itself in when it constructs modules by reflection.
 */
package de.wellavel.wallaby.android_lib.core;

import android.app.Application;

/**
 * Base class of a module.
 */
public abstract class Module {

    protected Application application;
    protected ModuleManager moduleManager;

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public Module(Application application, ModuleManager moduleManager) {
        this.application = application;
        this.moduleManager = moduleManager;
    }

}
