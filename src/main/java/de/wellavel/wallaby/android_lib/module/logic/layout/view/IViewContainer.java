package de.wellavel.wallaby.android_lib.module.logic.layout.view;

import de.wellavel.wallaby.android_lib.json.JsonData;

/**
 * View container interface for wallaby layout views
 *
 */
public interface IViewContainer {


    /**
     * Gets layout name.
     *
     * @return the layout name
     */
    String getLayoutName();

    /**
     * Sets layout name.
     *
     * @param layoutName the layout name
     */
    void setLayoutName(String layoutName);

    /**
     * Gets view container animator.
     *
     * @return the view container animator
     */
    ViewContainerAnimator getViewContainerAnimator();


    /**
     * Gets called before the view gets visible.
     */
    void callOnScreenWillShow();

    /**
     * Gets called when the view is visible.
     */
    void callOnScreenShow();

    /**
     * Gets called before the view becomes invisible. Overwritten by a new screen.
     */
    void callOnScreenChange();

    /**
     * Gets called when the view becomes invisible. Overwritten by new screen.
     */
    void callOnScreenChanged();

    /**
     * Gets called before the screen is destroyed due to an action. E.g. when going back.
     */
    void callOnScreenDestroyed();


    /**
     * Sets visibility.
     *
     * @param visibility the visibility
     */
    void setVisibility(int visibility);

    /**
     * Gets called when the layout has been successful shown on screen.
     */
    void layoutReady();

    /**
     * Update wallaby context.
     *
     * @param data      the data
     * @param wallabyAction the wallaby action
     */
    void updateWallabyContext(JsonData data, JsonData wallabyAction);

    /**
     * Update single interaction.
     *
     * @param data the data
     */
    void updateSingleInteraction(JsonData data);

    /**
     * Configuration change.
     *
     * @param data the data
     */
    void configurationChange(JsonData data);

}
