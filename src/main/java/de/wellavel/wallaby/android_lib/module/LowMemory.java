/*
 * Turns "rawMemoryWarning" messages into "memoryWarning" messages, filtered by Android trim level.
 * The constructor reads a flag from config for each of the seven ComponentCallbacks2 trim levels.
 * A raw message is forwarded with its unchanged params only when its level equals one of those
 * levels and that level's flag is true. With the defaults, only TRIM_MEMORY_COMPLETE and
 * TRIM_MEMORY_RUNNING_CRITICAL get through. A message without a level is logged as an error, and
 * any other level is dropped without logging.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;
import android.content.ComponentCallbacks2;

import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

/**
 * This module translate the internal android low memory event into wallaby memoryWarning events.
 * Each trim level can be enabled or disabled by configuration.
 *
 */
public class LowMemory extends MessageModule {
    /**
     * Each config key is paired with the default used by obtainNonEmptyBooleanWithPath when the
     * key is not given; only the complete and running-critical levels default to true.
     */
    private static final String TRIM_MEMORY_COMPLETE = "trimMemoryComplete";
    private static final boolean TRIM_MEMORY_COMPLETE_DEFAULT = true;
    private static final String TRIM_MEMORY_MODERATE = "trimMemoryModerate";
    private static final boolean TRIM_MEMORY_MODERATE_DEFAULT = false;
    private static final String TRIM_MEMORY_BACKGROUND = "trimMemoryBackground";
    private static final boolean TRIM_MEMORY_BACKGROUND_DEFAULT = false;
    private static final String TRIM_MEMORY_RUNNING_CRITICAL = "trimMemoryRunningCritical";
    private static final boolean TRIM_MEMORY_RUNNING_CRITICAL_DEFAULT = true;
    private static final String TRIM_MEMORY_RUNNING_LOW = "trimMemoryRunningLow";
    private static final boolean TRIM_MEMORY_RUNNING_LOW_DEFAULT = false;
    private static final String TRIM_MEMORY_RUNNING_MODERATE = "trimMemoryRunningModerate";
    private static final boolean TRIM_MEMORY_RUNNING_MODERATE_DEFAULT = false;
    private static final String TRIM_MEMORY_UI_HIDDEN = "trimMemoryUiHidden";
    private static final boolean TRIM_MEMORY_UI_HIDDEN_DEFAULT = false;

    private static final String LEVEL = "level";

    /**
     * One flag per trim level, fixed after construction; message only reads them.
     */
    private boolean trimMemoryComplete;
    private boolean trimMemoryModerate;
    private boolean trimMemoryBackground;
    private boolean trimMemoryRunningCritical;
    private boolean trimMemoryRunningLow;
    private boolean trimMemoryRunningModerate;
    private boolean trimMemoryUiHidden;


    public LowMemory(Application application, ModuleManager moduleManager, JsonData params){
        super(application, moduleManager, params);

        this.trimMemoryComplete = params.obtainNonEmptyBooleanWithPath(TRIM_MEMORY_COMPLETE, TRIM_MEMORY_COMPLETE_DEFAULT);
        this.trimMemoryModerate = params.obtainNonEmptyBooleanWithPath(TRIM_MEMORY_MODERATE, TRIM_MEMORY_MODERATE_DEFAULT);
        this.trimMemoryBackground = params.obtainNonEmptyBooleanWithPath(TRIM_MEMORY_BACKGROUND, TRIM_MEMORY_BACKGROUND_DEFAULT);
        this.trimMemoryRunningCritical = params.obtainNonEmptyBooleanWithPath(TRIM_MEMORY_RUNNING_CRITICAL, TRIM_MEMORY_RUNNING_CRITICAL_DEFAULT);
        this.trimMemoryRunningLow = params.obtainNonEmptyBooleanWithPath(TRIM_MEMORY_RUNNING_LOW, TRIM_MEMORY_RUNNING_LOW_DEFAULT);
        this.trimMemoryRunningModerate = params.obtainNonEmptyBooleanWithPath(TRIM_MEMORY_RUNNING_MODERATE, TRIM_MEMORY_RUNNING_MODERATE_DEFAULT);
        this.trimMemoryUiHidden = params.obtainNonEmptyBooleanWithPath(TRIM_MEMORY_UI_HIDDEN, TRIM_MEMORY_UI_HIDDEN_DEFAULT);
    }

    @Override
    public Set<String> messageKeys(Set<String> set) {
        // This is the only key registered, so message handles every call as a raw memory warning
        // without checking the key.
        set.add("rawMemoryWarning");

        return super.messageKeys(set);
    }

    @Override
    public void message(String key, JsonData params) {
        // -1 is the sentinel for a missing level, and none of the ComponentCallbacks2 trim levels
        // is -1; intValue drops any fractional part of the number.
        int level = params.obtainNonEmptyNumberWithPath(LEVEL, -1).intValue();

        if(level == -1){
            Logging.error("Raw low memory message has no level.");
            return;
        }

        // Levels are compared for equality, not as thresholds: a TRIM_MEMORY_MODERATE message is
        // forwarded only if trimMemoryModerate is true, whatever the other flags are.
        if(level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE){
            if(trimMemoryComplete){
                // The incoming params object is passed on as is, so receivers of "memoryWarning"
                // still see the original "level".
                moduleManager.sendMessage("memoryWarning", params);
            }

        }else if(level == ComponentCallbacks2.TRIM_MEMORY_MODERATE){
            if(trimMemoryModerate){
                moduleManager.sendMessage("memoryWarning", params);
            }

        }else if(level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND){
            if(trimMemoryBackground){
                moduleManager.sendMessage("memoryWarning", params);
            }

        }else if(level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL){
            if(trimMemoryRunningCritical){
                moduleManager.sendMessage("memoryWarning", params);
            }

        }else if(level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW){
            if(trimMemoryRunningLow){
                moduleManager.sendMessage("memoryWarning", params);
            }

        }else if(level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE){
            if(trimMemoryRunningModerate){
                moduleManager.sendMessage("memoryWarning", params);
            }

        }else if(level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN){
            // A level matching none of the seven constants, such as 0, reaches no branch and sends
            // nothing.
            if(trimMemoryUiHidden){
                moduleManager.sendMessage("memoryWarning", params);
            }
        }
    }
}
