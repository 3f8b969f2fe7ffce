/*
 * Builds message modules by reflection from a settings object and routes string-keyed messages to
 * them. init calls unload on the current modules, clears both registries, creates and registers
 * one module per settings entry, and then calls load on each new module. reloadModule wraps init
 * in three UI-thread steps: it announces the reload, blocks sendMessage while init runs, then
 * lifts the block and announces resumption. sendMessage looks up the set registered for a key and
 * calls message on each member, and messageModuleSetLock serializes iteration over those sets and
 * changes to them.
 */
package de.wellavel.wallaby.android_lib.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ModuleManager {

    /**
     * Library package that is searched last when a short module name is not found in the app's own
     * packages.
     */
    private static final String APPLICATION_ID = "de.wellavel.wallaby.android_lib";
    /**
     * Inserted between a package and a short module name, so "Foo" becomes, for example,
     * "x.y.module.Foo".
     */
    private static final String MODULE_PATH = ".module.";
    /**
     * Compared against stack frames in sendMessage so that frames belonging to this class are
     * skipped when naming the sender.
     */
    private static final String MODULE_MANAGER = ModuleManager.class.getName();
    /**
     * Maps each message key to the modules registered for it; each set is concurrent, and a key is
     * removed once its set becomes empty.
     */
    private ConcurrentHashMap<String, Set<IMessageModule>> messageModules = new ConcurrentHashMap<>();

    /**
     * Modules created by init; they are the only ones that get load and unload calls and the only
     * ones obtainMessageModule searches.
     */
    private Set<MessageModule> loadedMessageModules = new HashSet<>();
    private Object messageModuleSetLock = new Object();
    /**
     * While true, sendMessage drops every message; reloadModule sets it around init.
     */
    private boolean sendMessageLocked = false;


    /**
     * Reads BUILD_TYPE from the application's generated BuildConfig class, or returns null.
     */
    private static String obtainBuildType(Context context) {
        // The class name is built from the runtime package name, so a package that carries a
        // build-type suffix looks for BuildConfig under that suffixed package.
        String className = context.getPackageName() + ".BuildConfig";
        try {
            Class<?> buildClazz = Class.forName(className);
            Field field = buildClazz.getField("BUILD_TYPE");
            Object objectValue = field.get(null);
            if (objectValue instanceof String) {
                return (String) objectValue;
            }
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            Logging.warn("Could not get BuildConfig.");
        }
        return null;
    }

    /**
     * This method causes reloading all the message modules.
     */
    public void reloadModule(final JsonData moduleSettings, final Application application, final Activity activity) {


        // The three runnables rely on running in the order they are posted: the announcements go
        // out first, then the lock covers init, then the lock is cleared before resume.
        BaseApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Both messages are sent before the lock is set, so the old modules still receive
                // them.
                sendMessage(MessageCommands.MESSAGE_MODULE_WILL_RELOAD);
                sendMessage(MessageCommands.MESSAGE_APPLICATION_PAUSE);
                if (Logging.hasDebugLogLevel()) {
                    Logging.debug("                                  ");
                    Logging.debug("##################################");
                    Logging.debug("----------------------------------");
                    Logging.debug("       Reloading modules...       ");
                    Logging.debug("----------------------------------");
                    Logging.debug("##################################");
                }
                // From here until the third runnable, any message sent, including those sent by
                // modules from load or unload, is dropped.
                sendMessageLocked = true;

            }
        });

        BaseApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                init(moduleSettings, application, activity);
            }
        });

        BaseApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Cleared before the two closing messages so that the newly loaded modules receive
                // applicationResume and moduleDidReload.
                sendMessageLocked = false;
                if (Logging.hasDebugLogLevel()) {
                    Logging.debug("##################################");
                    Logging.debug("----------------------------------");
                    Logging.debug("       Reloading done.            ");
                    Logging.debug("----------------------------------");
                    Logging.debug("##################################");
                    Logging.debug("                                  ");
                }
                ModuleManager.this.sendMessage(MessageCommands.MESSAGE_APPLICATION_RESUME);
                sendMessage(MessageCommands.MESSAGE_MODULE_DID_RELOAD);
            }
        });

    }

    /**
     * Initializes modules.
     * @param moduleSettings The module settings to load.
     */
    public void init(JsonData moduleSettings, Application application, Activity activity) {
        // Unloading must come before the clears, because it iterates loadedMessageModules;
        // clearing first would skip every unload call.
        unloadSettingModules();
        messageModules.clear();
        loadedMessageModules.clear();
        // Requests garbage collection after the old modules lose their last references here.
        System.gc();
        initMessageModules(moduleSettings, application, activity);
        // load runs only after every module has been created and registered, so a module's load
        // can already reach the others.
        loadSettingModules();
    }


    public void sendMessage(String messageKey) {
        sendMessage(messageKey, new JsonData());
    }

    public void sendMessage(String messageKey, JsonData message) {
        // The check runs before the key is validated, so even an invalid key is only logged as
        // locked.
        if (sendMessageLocked) {
            Logging.info("Send message is locked. Ignore message: " + messageKey);
            return;
        }
        // A null or empty key delivers nothing and only logs at debug level.
        if ((messageKey == null) || (messageKey.isEmpty())) {
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Message has no key set.");
            }
        } else {
            if (message == null) {
                // Receivers never get a null message; an absent payload becomes an empty JsonData.
                message = new JsonData();
            }
            if (Logging.hasDebugLogLevel()) {
                // Frame 3 is taken as the caller; when that frame belongs to ModuleManager itself,
                // as with the one-argument overload, frame 4 is reported instead.
                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                if (stackTraceElements.length > 3) {
                    if (stackTraceElements[3].getClassName().equals(MODULE_MANAGER) && stackTraceElements.length > 4) {
                        Logging.debug("[-->] Send message: '" + messageKey + "' Sender: '" + stackTraceElements[4].getClassName() + "'");
                    } else {
                        Logging.debug("[-->] Send message: '" + messageKey + "' Sender: '" + stackTraceElements[3].getClassName() + "'");
                    }
                }
            }
            // The lookup is read before the lock is taken; a key nobody registered for ends the
            // call here.
            Set<IMessageModule> messageModuleSet = messageModules.get(messageKey);
            if (messageModuleSet == null) {
                if (Logging.hasDebugLogLevel()) {
                    Logging.debug("[xxx] No module registered");
                }
                return;
            }
            // Receivers run while the lock is held, so a registration or deregistration from
            // another thread waits until every receiver has returned.
            synchronized (messageModuleSetLock) {
                for (IMessageModule messageModule : messageModuleSet) {
                    if (Logging.hasDebugLogLevel()) {
                        Logging.debug("[<--] Receive message: '" + messageKey + "' in module: '" + messageModule.getClass().getName() + "'");
                    }
                    messageModule.message(messageKey, message);
                }
            }
        }
    }

    /**
     * Returns the first loaded module whose class is the given class or a subtype of it; with
     * several matches, the one returned depends on HashSet iteration order. Null comes back, with
     * a warning, when none matches.
     */
    public IMessageModule obtainMessageModule(Class messageModuleClass) {
        MessageModule messageModule = null;
        for (MessageModule e : loadedMessageModules) {
            if (messageModuleClass.isAssignableFrom(e.getClass())) {
                messageModule = e;
                break;
            }
        }
        if (messageModule == null) {
            Logging.warn("Could not get MessageModule: '" + messageModuleClass.getSimpleName() + "'");
        }
        return messageModule;
    }

    public void registerModule(IMessageModule messageModule) {
        // Keys are collected by passing a fresh set to the module; the base MessageModule returns
        // it untouched, so a module that does not override messageKeys is registered under no key.
        Set<String> messageKeys = messageModule.messageKeys(new HashSet<String>());
        for (String messageKey : messageKeys) {
            // If two threads both miss the key, putIfAbsent keeps the first set, and the get below
            // returns whichever set won.
            if (!messageModules.containsKey(messageKey)) {
                Set<IMessageModule> messageModuleSet = Collections.newSetFromMap(new ConcurrentHashMap<IMessageModule, Boolean>());
                messageModules.putIfAbsent(messageKey, messageModuleSet);
            }
            Set<IMessageModule> messageModuleSet = messageModules.get(messageKey);
            synchronized (messageModuleSetLock) {
                if (Logging.hasDebugLogLevel()) {
                    // The duplicate check runs only with debug logging on; without it, add on a
                    // set that already holds the module changes nothing, so there is no double
                    // delivery either way.
                    if (messageModuleSet.contains(messageModule)) {
                        Logging.error("Module is already registered.");
                        continue;
                    }
                }
                messageModuleSet.add(messageModule);
            }
        }
    }

    public void deregisterModule(IMessageModule messageModule) {
        // messageKeys is asked again here, so it must return the same keys as at registration;
        // keys added since then are not found and keys dropped since then stay registered.
        Set<String> messageKeys = messageModule.messageKeys(new HashSet<String>());
        for (String messageKey : messageKeys) {
            Set<IMessageModule> messageModuleSet = messageModules.get(messageKey);
            if (messageModuleSet != null) {
                synchronized (messageModuleSetLock) {
                    boolean removed = messageModuleSet.remove(messageModule);
                    // Removing the empty set lets sendMessage take its early "no module
                    // registered" return for this key.
                    if (messageModuleSet.size() == 0) {
                        messageModules.remove(messageKey);
                    }
                    if (Logging.hasDebugLogLevel()) {
                        if (!removed) {
                            Logging.error("Module was not registered.");
                        }
                    }
                }
            }
        }
    }

    private void initMessageModules(JsonData moduleSettings, Application application, Activity activity) {
        initSettingModules(moduleSettings, application, activity);
    }

    private void unloadSettingModules() {
        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Unload modules....");
        }
        // Each unload is wrapped on its own, so an exception in one module is logged and the
        // remaining modules are still unloaded.
        for (MessageModule module : loadedMessageModules) {
            try {
                module.unload();
            } catch (Exception e) {
                Logging.error("Exception on unload in module: " + module.getClass().getName() + "Message: " + e.getMessage());
            }
        }
    }

    private void loadSettingModules() {
        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Load modules....");
        }
        // Same per-module guard as unloading: a failing load is logged and the loop continues.
        for (MessageModule module : loadedMessageModules) {
            try {

                module.load();
            } catch (Exception e) {
                Logging.error("Exception on load in module: " + module.getClass().getName() + "Message: " + e.getMessage());
            }
        }
    }

    private void initSettingModules(JsonData moduleSettings, Application application, Activity activity) {


        // With null settings or a null iterator nothing is loaded, and since init has already
        // cleared the old modules, the manager is left empty.
        if (moduleSettings == null) {
            Logging.error("No modules defined.");
            return;
        }
        Iterator<Map.Entry<String, Object>> iterator = moduleSettings.iterator();
        if (iterator == null) {
            Logging.error("Iterator of modules is 'null'.");
            return;
        }
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String moduleName = entry.getKey();
            JsonData moduleConfig = null;
            // Each entry's key is the module name and its value should be a JSON object; any other
            // value is logged, and the module is still attempted with empty settings.
            if (entry.getValue() instanceof JSONObject) {
                moduleConfig = new JsonData((JSONObject) entry.getValue());
            } else {
                Logging.error("Invalid or not module settings defined for module: " + moduleName);
                moduleConfig = new JsonData();
            }

            Logging.info("--------------------------------------------------");
            Logging.info("--- Start loading module: '" + moduleName + "' ---");

            // A name containing a dot is treated as a fully qualified class name and tried only
            // once, with no package search.
            boolean contains = moduleName.contains(".");
            if (contains) {
                boolean loaded = loadModule(application, activity, moduleName, moduleConfig);
                if (!loaded) {
                    Logging.error("Could not load module: " + moduleName + ". Reason: not found.");
                }
            } else {
                String buildType = obtainBuildType(application);
                Logging.info("Build type is: '" + buildType + "'");
                Logging.info("Checking in product build type: '" + buildType + "' folder...");
                String appPackage = application.getPackageName();
                // First tries the runtime package: with package "x.y.debug" and name "Foo", that
                // is "x.y.debug.module.Foo".
                boolean buildTypeLoaded = loadModule(application, activity, appPackage + MODULE_PATH + moduleName, moduleConfig);
                if (!buildTypeLoaded) {
                    // The default package is tried only when the build type is known and the
                    // runtime package ends with it.
                    if ((buildType != null) && (application.getPackageName().endsWith(buildType))) {
                        Logging.info("Checking in default build type folder...");
                        String defaultAppPackage = application.getPackageName();
                        // Drops the build type and the one character before it: "x.y.debug" has
                        // length 9 and "debug" has length 5, so substring(0, 3) gives "x.y", and
                        // the next try is "x.y.module.Foo".
                        defaultAppPackage = defaultAppPackage.substring(0, defaultAppPackage.length() - buildType.length() - 1);
                        boolean defaultLoaded = loadModule(application, activity, defaultAppPackage + MODULE_PATH + moduleName, moduleConfig);
                        if (defaultLoaded) {
                            // A hit in the default package skips the library lookup; otherwise the
                            // search falls through to the library package.
                            continue;
                        }
                    }
                    Logging.info("Checking in library folder...");
                    boolean libraryLoaded = loadModule(application, activity, APPLICATION_ID + MODULE_PATH + moduleName, moduleConfig);
                    if (!libraryLoaded) {
                        Logging.error("Could not load module: " + moduleName + " Reason: Module not found.");
                    }
                }
            }
        }
    }

    private boolean loadModule(Application application, Activity activity, String moduleName, JsonData moduleSettings) {
        boolean loaded = false;
        Logging.info("Try load module: " + moduleName);
        MessageModule messageModule = null;
        try {
            // A missing class returns false without logging, so the caller can quietly move on to
            // the next candidate package.
            Class<?> moduleClass = Class.forName(moduleName);
            // The cast is unchecked, so a class that does not extend MessageModule gets past this
            // point and is rejected inside the overload below.
            messageModule = loadModule(application, activity, (Class<? extends MessageModule>) moduleClass, moduleSettings);

        } catch (ClassNotFoundException e) {
            return loaded;
        }
        if (messageModule == null) {
            Logging.info("Could not load module: \"" + moduleName + "\"");
        } else {
            loaded = true;
            Logging.info("Module loaded: \"" + moduleName + "\"");
        }
        return loaded;
    }

    private MessageModule loadModule(Application application, final Activity activity, Class<? extends MessageModule> messageModuleClass, JsonData moduleSettings) {
        MessageModule messageModule = null;
        try {
            // Subclasses of ActivityMessageModule need a non-null activity and a constructor
            // taking (Activity, ModuleManager, JsonData); every other MessageModule needs
            // (Application, ModuleManager, JsonData).
            if (ActivityMessageModule.class.isAssignableFrom(messageModuleClass)) {
                if (activity == null) {
                    Logging.error("Module: '" + messageModuleClass.getSimpleName() + "'does not work without an activity. Skip module.");
                    return null;
                }
                Constructor<? extends MessageModule> constructor = messageModuleClass.getDeclaredConstructor(Activity.class, ModuleManager.class, JsonData.class);
                messageModule = constructor.newInstance(activity, this, moduleSettings);

            } else {
                if (MessageModule.class.isAssignableFrom(messageModuleClass)) {
                    Constructor<? extends MessageModule> constructor = messageModuleClass.getDeclaredConstructor(Application.class, ModuleManager.class, JsonData.class);
                    messageModule = constructor.newInstance(application, this, moduleSettings);
                } else {
                    Logging.error("Module: '" + messageModuleClass.getSimpleName() + "' has no constructor.");
                }
            }
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException e) {
            return null;
        } catch (InvocationTargetException e) {
            // An exception thrown inside the module's constructor arrives wrapped; its message is
            // logged as a settings problem, so a constructor can reject its settings this way.
            Throwable targetException = e.getTargetException();
            Logging.error("Invalid module settings in module: '" + messageModuleClass.getSimpleName() + "'. " + targetException.getMessage());
            return null;
        }
        if (messageModule == null) {
            return null;
        }
        // Only fully constructed modules are registered and recorded; registration happens here,
        // while load is called later by loadSettingModules.
        registerModule(messageModule);
        loadedMessageModules.add(messageModule);
        return messageModule;
    }



}
