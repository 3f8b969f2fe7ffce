/*
 * Linear layout that acts as a clickable interaction. A click writes the handler values into the
 * screen context and then sends the action named by the data's "path" entry. It also keeps the key
 * XML attribute, which callers can read through getCustomKey. In edit mode it appends a label with
 * the interaction name.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;

public class WallabyView extends LinearLayout implements IWallabyView {

    private IWallabyView.Utils utils;
    /**
     * From the key XML attribute; nothing in this class reads it except getCustomKey.
     */
    private String customKey;

    @Override
    public IWallabyView.Utils getUtils() {
        return this.utils;
    }

    public String getCustomKey() {
        return this.customKey;
    }

    public WallabyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.utils = new IWallabyView.Utils(this, context, attrs);
        this.customKey = this.obtainCustomKeyAttr(context, attrs);
    }

    public void displayInteractionName(String name) {
        if (this.isInEditMode()) {
            // Each call in edit mode adds another label view rather than replacing an earlier one.
            TextView interactionName = new TextView(this.getContext());
            interactionName.setText("Interaction: \"" + name + "\"");
            this.addView(interactionName);
        }
    }

    public void configureInteraction(final JsonData screen, JsonData data) {
        // Read once at configuration. A later click sends this name as it was captured, even if it
        // is null.
        final String actionName = data.obtainStringWithPath("path");
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Handler values go into the context first, so the action sees them.
                utils.writeHandlerValuesToContext(screen);
                utils.sendActionMessage(actionName);
            }
        });
    }

    public void configurationChange(JsonData screen, JsonData data) {

    }

    private String obtainCustomKeyAttr(Context context, AttributeSet attrs) {
        return Resources.obtainStringAttr(context, attrs, R.styleable.WallabyView, R.styleable.WallabyView_key);
    }
}
