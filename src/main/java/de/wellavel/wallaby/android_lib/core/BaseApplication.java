/*
 * An Application subclass that keeps the library's process-wide state in static fields. This state
 * is the current ModuleManager and the set of all registered ones, the file handler, the settings
 * store, a main-thread Handler and named background threads. onCreate builds these in order, and
 * most of the static helpers depend on it having run. Besides the thread helpers, it looks up the
 * SDK and app version, the locale, BuildConfig fields and a stored device id. It also forwards
 * memory trim levels to the current module manager.
 */
package de.wellavel.wallaby.android_lib.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.settings.SettingsStore;
import de.wellavel.wallaby.android_lib.utils.Logging;
import de.wellavel.wallaby.android_lib.utils.LoggingExceptionHandler;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BaseApplication extends Application {
    private static SettingsStore settingsStore;
    private static FileHandler fileHandler;
    private static Handler handler;
    private static ModuleManager moduleManager;
    private static int appStartVersionCode;
    /**
     * Backed by a ConcurrentHashMap, so broadcastToAllModuleManager can iterate while managers are
     * added or removed without a ConcurrentModificationException; adding the same manager twice
     * keeps one entry.
     */
    private static Set<ModuleManager> moduleManagers = Collections.newSetFromMap(new ConcurrentHashMap<ModuleManager, Boolean>());
    /**
     * Holds one Handler per thread name for runOnThread; access is guarded by threadPoolsLock.
     */
    private static HashMap<String, Handler> handlers = new HashMap<>(2);
    private static Object threadPoolsLock = new Object();
    private static Object handlerLock = new Object();
    private static Object moduleManagerLock = new Object();
    private static String deviceId;
    private static final String MAIN = "lib_main";
    private static final String VERSION_CODE = "VERSION_CODE";
    private static final String LEVEL = "level";
    private static final String DEVICE_ID_FILE_NAME = "deviceIdKey";

    public static SettingsStore getSettingsStore() {
        return settingsStore;
    }

    public static FileHandler getFileHandler() {
        return fileHandler;
    }

    public static boolean runningOnUIThread() {
        return Looper.getMainLooper().getThread().equals(Thread.currentThread());
    }

    public static void runOnUIThread(Runnable task) {
        synchronized (handlerLock) {
            // handler is only created in onCreate, so a call made before the application starts
            // finds it null.
            handler.post(task);
        }
    }

    public static void runOnUIThread(Runnable task, long delayMillis) {
        synchronized (handlerLock) {
            handler.postDelayed(task, delayMillis);
        }
    }

    public static void runOnThread(Runnable task) {
        runOnThread(MAIN, task);
    }

    public static void runOnThread(String uniqueName, Runnable task) {
        runOnThread(uniqueName, task, 0);
    }

    /**
     * Each unique name gets one HandlerThread, started on first use and kept in handlers, so tasks
     * posted under the same name run one at a time on that thread; two calls using lib_main share
     * one thread. A delay of 0 posts the task at once, and any other value delays it by that many
     * milliseconds.
     */
    public static void runOnThread(String uniqueName, Runnable task, long delay) {
        synchronized (threadPoolsLock) {
            Handler handler = handlers.get(uniqueName);
            if (handler == null) {
                HandlerThread threadPool = new HandlerThread(uniqueName);
                threadPool.start();
                handler = new Handler(threadPool.getLooper());
                handlers.put(uniqueName, handler);
            }

            if (delay == 0) {
                handler.post(task);
            } else {
                handler.postDelayed(task, delay);
            }
        }
    }

    public static InputMethodManager obtainInputMethodManager(Context context) {
        return ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
    }

    /**
     * Makes the manager current and also adds it to the broadcast set, both under
     * moduleManagerLock.
     */
    protected static void setModuleManager(ModuleManager moduleManager) {
        synchronized (moduleManagerLock) {
            BaseApplication.moduleManager = moduleManager;
            registerModuleManager(moduleManager);
        }
    }

    public static ModuleManager obtainModuleManager() {
        synchronized (moduleManagerLock) {
            return moduleManager;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (handlerLock) {
            handler = new Handler(Looper.getMainLooper());
        }
        // A manager that is already set keeps its place; only a missing one is created. The file
        // handler is built next because it takes the manager.
        if (moduleManager == null) {
            setModuleManager(new ModuleManager());
        }
        fileHandler = new FileHandler(this, moduleManager);
        fileHandler.initialize();
        // The settings store must exist before Logging.init, which reads the logging dictionary
        // from it.
        settingsStore = new SettingsStore(this);
        Logging.init(this, settingsStore.getSettingsJson().obtainDictionaryWithPath("logging"));
        new LoggingExceptionHandler(this);
        Resources.init(this);
    }

    public static void registerModuleManager(ModuleManager moduleManager) {
        moduleManagers.add(moduleManager);
    }

    /**
     * Removes the manager from the broadcast set only; the current manager returned by
     * obtainModuleManager stays the same.
     */
    public static void unregisterModuleManager(ModuleManager moduleManager) {
        moduleManagers.remove(moduleManager);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        JsonData memoryWarning = new JsonData();
        memoryWarning.writeValue(LEVEL, level);
        // The trim level goes only to the current manager, not to every registered one.
        obtainModuleManager().sendMessage("rawMemoryWarning", memoryWarning);
    }

    public static void broadcastToAllModuleManager(String messageName, JsonData data) {
        for (ModuleManager moduleManager: moduleManagers) {
            moduleManager.sendMessage(messageName, data);
        }
    }

    /**
     *
     * @param context
     * @return true if application current version code and previous startup are the same
     */
    public static boolean hasSameAppVersionCode(Context context) {
        try {
            // Reads the version stored at the previous start, and a missing file counts as 0. The
            // current version is written before comparing, so a second call in the same run
            // returns true. With 41 stored and BuildConfig at 42, the result is false and the file
            // then holds 42. Content that cannot be parsed returns false before anything is
            // written.
            String versionCodeRaw = BaseApplication.getFileHandler().readContent(VERSION_CODE, FileHandler.WALLABY_LIB | FileHandler.PRIVATES);
            if (versionCodeRaw == null) {
                appStartVersionCode = 0;
            } else {
                appStartVersionCode = Integer.parseInt(versionCodeRaw.trim());
            }
            writeBackendVersion(context);
        } catch (NumberFormatException ignored) {
            return false;
        }
        return appStartVersionCode == BaseApplication.obtainProjectVersionCode(context);
    }

    private static void writeBackendVersion(Context context) {
        int versionCode = BaseApplication.obtainProjectVersionCode(context);
        if (!BaseApplication.getFileHandler().write(String.valueOf(versionCode), VERSION_CODE, FileHandler.WALLABY_LIB | FileHandler.PRIVATES, FileHandler.CREATE_PATH)) {
            Logging.error("Could not write current app version to private files.");
        }
    }

    public static Build.VERSION_CODES obtainVersionCodes() {
        return new Build.VERSION_CODES();
    }

    public static boolean checkMinVersion(int checkVersion) {
        // With SDK_INT 28 and checkVersion 29, this logs a warning and returns false; equal values
        // pass.
        if (BaseApplication.obtainVersionCode() < checkVersion) {
            Logging.warn("SDK version is: '" + BaseApplication.obtainVersionCode() + "'. Min is: '" + checkVersion + "'.");
            return false;
        }
        return true;
    }

    public static int obtainVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    public static Locale obtainLocale() {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            Logging.warn("Could not get locale. Fallback to: 'Locale.English'.");
            locale = Locale.ENGLISH;
        }
        return locale;
    }

    /**
     * Obtain the BuildConfig VERSION_CODE
     * @param context
     * @return VERSION_CODE, or -1
     */
    public static int obtainProjectVersionCode(Context context) {
        // The result is -1 when the BuildConfig class or field is missing, or when the field is
        // not an Integer.
        Object value = obtainBuildConfigValue(context, VERSION_CODE);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        return -1;
    }

    /**
     * Obtain the BuildConfig value.
     * @param context
     * @return DebugMode, or true
     */
    public static boolean hasProjectDebugMode(Context context) {
        // Defaults to true whenever the DEBUG field cannot be read as a Boolean.
        Object value = obtainBuildConfigValue(context, "DEBUG");
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return true;
    }

    public static Object obtainBuildConfigValue(Context context, String fieldName) {
        try {
            // Looks up the class named by the package name plus .BuildConfig and reads the public
            // field by name, where get(null) reads a static field. Each of the three caught lookup
            // failures prints its stack trace and leads to null.
            Class<?> buildConfigClass = Class.forName(context.getPackageName() + ".BuildConfig");
            Field field = buildConfigClass.getField(fieldName);
            return field.get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String obtainAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // After the error is shown, the method still returns null.
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode20);
        }
        return null;
    }

    public static String obtainDeviceId() {
        // The id is cached in a static field after the first lookup. It is read from private files
        // and generated only when no stored id exists, so it stays the same across restarts while
        // that file remains.
        if (deviceId == null) {
            deviceId = fileHandler.readContent(DEVICE_ID_FILE_NAME, FileHandler.WALLABY_LIB | FileHandler.PRIVATES);
            if (deviceId == null) {
                deviceId = createDeviceId();
            }
        }

        return deviceId;
    }

    private static String createDeviceId() {
        String deviceId = UUID.randomUUID().toString();
        // The generated id is returned even when writing it fails.
        if (!getFileHandler().write(deviceId, DEVICE_ID_FILE_NAME, FileHandler.WALLABY_LIB | FileHandler.PRIVATES, FileHandler.TOUCH)) {
            Logging.error("Could not save device id.");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode22);
        }
        return deviceId;
    }
}
