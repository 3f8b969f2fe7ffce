/*
 * Hosts a layout resource by inflating it into this frame, optionally under a theme, and forwards
 * context updates, child add and remove events, handler registration and the screen lifecycle
 * calls to one shared handler-utilities object. Each constructor path ends in the three-argument
 * one, so every instance owns an animator bound to itself. Callers set the layout identifier, and
 * optionally a style, before calling inflate(). layoutReady() only broadcasts a message to the
 * module manager.
 */
package de.wellavel.wallaby.android_lib.module.logic.layout.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.IWallabyViewHandler;

/**
 * View container for wallaby layout views
 *
 */
public class ViewContainer extends FrameLayout implements IWallabyViewHandler, IViewContainer {

    /**
     * Resource id handed to the inflater; it stays 0 until setLayoutIdentifier is called, so
     * inflate() must come after that call.
     */
    private int layoutIdentifier;
    /**
     * 0 means inflate with the container's own context; any other value is applied as a theme
     * overlay during inflate().
     */
    private int styleIdentifier;
    private String layoutName;
    private ViewContainerAnimator viewContainerAnimator;
    /**
     * Every delegating method below goes through this one instance, so handlers registered with
     * addHandler see the same state as the context and lifecycle calls.
     */
    private IWallabyViewHandler.Utils handlerUtils = new Utils();


    /**
     * Sets layout identifier.
     *
     * @param layoutIdentifier the layout identifier
     */
    public void setLayoutIdentifier(int layoutIdentifier) {
        this.layoutIdentifier = layoutIdentifier;
    }

    /**
     * Sets style identifier.
     *
     * @param styleIdentifier the style identifier
     */
    public void setStyleIdentifier(int styleIdentifier) {
        this.styleIdentifier = styleIdentifier;
    }

    /**
     * @return layout name
     */
    public String getLayoutName() {
        return layoutName;
    }

    /**
     * @param layoutName
     */
    public void setLayoutName(String layoutName) {
        this.layoutName = layoutName;
    }

    /**
     * @return viewContainerAnimator
     */
    public ViewContainerAnimator getViewContainerAnimator() {
        return viewContainerAnimator;
    }

    /**
     * Instantiates a new View container.
     *
     * @param context the context
     */
    public ViewContainer(Context context) {
        // Chains to the two-argument and then the three-argument constructor with null attributes
        // and default style 0, so the animator is created on every path.
        this(context, null);
    }

    /**
     * Instantiates a new View container.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public ViewContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Instantiates a new View container.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public ViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The animator receives this container as the View it will animate.
        viewContainerAnimator = new ViewContainerAnimator(context, this);
    }


    @Override
    public void updateWallabyContext(JsonData data, JsonData action) {
        handlerUtils.updateWallabyContext(data, action);
    }

    @Override
    public void updateSingleInteraction(JsonData data) {
        handlerUtils.updateSingleInteraction(data);
    }

    @Override
    public void onViewAdded(View child) {
        // ViewGroup calls this for each child added, including those created by inflate(), so
        // inflated views are passed on to the handler utilities.
        handlerUtils.onViewAdded(child);
    }

    @Override
    public void onViewRemoved(View child) {
        handlerUtils.onViewRemoved(child);
    }

    @Override
    public void configurationChange(JsonData data) {
        handlerUtils.configurationChange(data);
    }

    @Override
    public void writeValuesToContext(JsonData data, IWallabyView.Utils utils) {
        handlerUtils.writeValuesToContext(data, utils);
    }

    @Override
    public void addHandler(IWallabyViewHandler handler) {
        handlerUtils.addHandler(handler);
    }

    @Override
    public void removeHandler(IWallabyViewHandler handler) {
        handlerUtils.removeHandler(handler);
    }

    @Override
    public void callOnScreenWillShow() {
        handlerUtils.callOnScreenWillShow();
    }

    @Override
    public void callOnScreenShow() {
        handlerUtils.callOnScreenShow();
    }

    @Override
    public void callOnScreenChange() {
        handlerUtils.callOnScreenChange();
    }

    @Override
    public void callOnScreenChanged() {
        handlerUtils.callOnScreenChanged();
    }

    @Override
    public void callOnScreenDestroyed() {
        handlerUtils.callOnScreenDestroyed();
    }

    /**
     * Inflate current layout.
     */
    public void inflate() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        if (styleIdentifier == 0) {
            // attachToRoot is true, so the inflated views become children of this container; each
            // further call appends another copy of the layout.
            inflater.inflate(layoutIdentifier, this, true);
        } else {
            // Wrapping the context in a ContextThemeWrapper and cloning the inflater applies the
            // style only to the views inflated here, leaving the container's own context
            // unchanged.
            inflater.cloneInContext(
                    new ContextThemeWrapper(getContext(), styleIdentifier)
            ).inflate(layoutIdentifier, this, true);
        }
    }

    @Override
    public void layoutReady() {
        // Sends the plain string "layoutReady" through the module manager; this container keeps no
        // state about it.
        BaseApplication.obtainModuleManager().sendMessage("layoutReady");
    }

}
