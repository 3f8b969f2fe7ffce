/*
 * Web fallback widget that also subscribes to "message" and "trigger". Both are handled by the
 * base class first and then passed to evaluateMessage with their key as the path.
 */
package de.renrira.calfappgo.module;

import android.content.Context;
import android.util.AttributeSet;

import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.ui.widgets.WallabyWebFallback;

import java.util.Set;

public class RenriraWebFallback extends WallabyWebFallback {

    private static final String MESSAGE = "message";
    private static final String TRIGGER = "trigger";

    public RenriraWebFallback(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public RenriraWebFallback(final Context context) {
        super(context);
    }

    @Override
    public Set<String> messageKeys(final Set<String> moduleMessageKeys) {
        moduleMessageKeys.add(MESSAGE);
        moduleMessageKeys.add(TRIGGER);
        return super.messageKeys(moduleMessageKeys);
    }

    @Override
    public void message(final String path, final JsonData data) {
        // The base handling runs first for every key; only the two keys below are evaluated after
        // it.
        super.message(path, data);
        if (path.equals(MESSAGE)) {
            evaluateMessage(path, data);
        } else if (path.equals(TRIGGER)) {
            evaluateMessage(path, data);
        }
    }
}
