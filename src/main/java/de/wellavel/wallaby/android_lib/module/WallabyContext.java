/*
 * Keeps the current context as one JsonData, changes it in response to messages and broadcasts the
 * result to other modules. "newContext" replaces it without a broadcast. "screen" either replaces
 * it and broadcasts "newContext" or merges into it and broadcasts "contextUpdate". The
 * interaction, locals and write handlers change parts of it in place, need a context set earlier,
 * and only log an error when none exists. Reconfiguring replays the stored context through the
 * screen path.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;

import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

public class WallabyContext extends MessageModule {
    public static final String INTERACTION = "interaction";
    public static final String ACTION = "action";
    private static final String NAME = "name";
    private static final String UPDATE = "update";
    /**
     * Both sets are passed to JsonData.merge on every screen update; how they change the merge is
     * decided there.
     */
    private static final Set<String> updateReplaceKeys;
    private static final Set<String> updateReplaceContainingKeys;
    private static final String LOCALS = "locals";

    static {
        updateReplaceKeys = new HashSet<>(Arrays.asList(ACTION));
        updateReplaceContainingKeys = new HashSet<>(Arrays.asList(INTERACTION));
    }

    private JsonData wallabyContext;
    /**
     * When true, a screen update merges into a copy built from the context's JSON text, so the
     * object sent earlier with "contextUpdate" is not changed. The field then points to the copy.
     */
    private Boolean cloneContext;

    public WallabyContext(Application application, ModuleManager moduleManager, JsonData settings) {
        super(application, moduleManager, settings);
        this.cloneContext = settings.obtainNonEmptyBooleanWithPath("cloneContext", false);
    }

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("screen");
        messageKeys.add("interactionUpdate");
        messageKeys.add("localsUpdate");
        messageKeys.add("reconfigureScreen");
        messageKeys.add("newContext");
        messageKeys.add("reloadScreen");
        messageKeys.add("writeContext");
        return super.messageKeys(messageKeys);
    }

    @Override
    public void message(String key, JsonData message) {
        // Keys not listed here are ignored.
        if (key.equals("newContext")) {
            handleNewContext(message);
        } else if (key.equals("screen")) {
            handleScreen(message);
        } else if (key.equals("interactionUpdate")) {
            handleInteractionUpdate(message);
        } else if (key.equals("localsUpdate")) {
            handleLocalsUpdate(message);
        } else if (key.equals("reconfigureScreen")) {
            handleReconfigureScreen();
        } else if (key.equals("reloadScreen")) {
            handleReloadScreen();
        }else if (key.equals("writeContext")) {
            handleWriteContext(message);
        }
    }

    private void handleWriteContext(JsonData message) {
        if(this.wallabyContext == null) {
            Logging.error("Could not write to context. Context is null,");
            return;
        }
        String path = message.obtainStringWithPath("path");
        Object value = message.obtainObjectWithPath("value");

        if (path == null) {
            Logging.missingParameter("path");
        }
        if (value == null) {
            Logging.missingParameter("value");
        }

        this.wallabyContext.writeValue(path, value);
    }

    /**
     * Replaces the context without any broadcast, unlike a non-update "screen".
     */
    private void handleNewContext(JsonData message) {
        this.wallabyContext = message;
    }

    /**
     * With "update" true, the message is merged into the stored context and "contextUpdate" is
     * sent. With update missing or false, the message replaces the context and "newContext" is
     * sent.
     */
    private void handleScreen(JsonData message) {
        boolean update = message.obtainNonEmptyBooleanWithPath(UPDATE, false);
        if (update) {
            try {
                JsonData wallabyContext = this.wallabyContext;
                if (wallabyContext == null) {
                    Logging.missingContext();
                    return;
                }
                if (this.cloneContext) {
                    wallabyContext = new JsonData(this.wallabyContext.toString());
                }
                wallabyContext.merge(message, updateReplaceKeys, updateReplaceContainingKeys);
                // When cloning, the field is assigned only after merge returns, so a failed merge
                // leaves the stored context as it was.
                this.wallabyContext = wallabyContext;
                this.moduleManager.sendMessage("contextUpdate", this.wallabyContext);
            } catch (JSONException e) {
                Logging.error("Could not merge screen update: \"" + e.getMessage() + "\"");
            }
        } else {
            this.wallabyContext = message;
            this.moduleManager.sendMessage("newContext", this.wallabyContext);
        }
    }

    /**
     * A message with name "login" is stored whole under "interaction.login", and then the full
     * context is broadcast.
     */
    private void handleInteractionUpdate(JsonData message) {
        String path = message.obtainStringWithPath(NAME);
        if (path == null) {
            Logging.missingParameter(NAME);
        } else {
            path = INTERACTION + "." + path;
            if (this.wallabyContext == null) {
                Logging.missingContext();
                return;
            }
            this.wallabyContext.writeValue(path, message);
            this.moduleManager.sendMessage("contextUpdate", this.wallabyContext);
        }
    }

    private void handleLocalsUpdate(JsonData message) {
        // Like the interaction handler, this needs a context from "newContext" or "screen".
        if (this.wallabyContext == null) {
            Logging.missingContext();
            return;
        }
        // The whole message replaces the "locals" entry, and then the full context is broadcast.
        this.wallabyContext.writeValue(LOCALS, message);
        this.moduleManager.sendMessage("contextUpdate", this.wallabyContext);
    }

    /**
     * The stored context may carry update true from an earlier screen message, which would make
     * handleScreen merge the context into itself. Forcing it to false makes handleScreen replace
     * and rebroadcast it as "newContext" instead. Without a context nothing happens.
     */
    private void handleReconfigureScreen() {
        if (this.wallabyContext != null) {
            this.wallabyContext.writeValue(UPDATE, false);
            // Overwrite context with itself.
            this.handleScreen(this.wallabyContext);
        }
    }

    /**
     * Sends two key-only messages in this order; the context itself is not touched here.
     */
    private void handleReloadScreen() {
        this.moduleManager.sendMessage("configurationChange");
        this.moduleManager.sendMessage("prepareReconfigureScreen");
    }
}
