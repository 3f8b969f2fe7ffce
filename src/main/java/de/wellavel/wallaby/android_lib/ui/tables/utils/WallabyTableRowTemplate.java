/*
 * A view declared in XML that carries a template name and a layout reference. Table Utils.addView
 * reads these to register a row template; a layout id of 0 means nothing is registered.
 */
package de.wellavel.wallaby.android_lib.ui.tables.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;

public class WallabyTableRowTemplate extends View {
    private String templateName;
    public String getTemplateName() { return templateName; }

    private int layoutIdentifier;
    public int getLayoutIdentifier() { return layoutIdentifier; }

    /**
     * Both attributes are read once, at inflation; there is no setter, so they stay fixed for the
     * view's lifetime.
     */
    public WallabyTableRowTemplate(Context context, AttributeSet attrs) {
        super(context, attrs);
        templateName = obtainStringAttr(context, attrs, R.styleable.WallabyTableRowTemplate_templateName);
        layoutIdentifier = obtainReferenceAttr(context, attrs, R.styleable.WallabyTableRowTemplate_layout);
    }

    private static String obtainStringAttr(Context context, AttributeSet attrs, int attr) {
        return Resources.obtainStringAttr(context, attrs, R.styleable.WallabyTableRowTemplate, attr);
    }

    /**
     * Returns the referenced layout id; the table treats 0 as missing.
     */
    private static int obtainReferenceAttr(Context context, AttributeSet attrs, int attr) {
        return Resources.obtainResourceId(attrs, R.styleable.WallabyTableRowTemplate, attr);
    }
}
