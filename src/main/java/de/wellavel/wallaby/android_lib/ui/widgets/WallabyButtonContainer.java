/*
 * Layout that makes its whole subtree act like a button. configureInteraction either walks the
 * view tree and gives this view and every descendant a click listener, or walks it to clear all
 * listeners when the container is not clickable or disabled. Each listener writes handler values
 * and the interaction name into the screen, then sends the "path" action. Because the tree is
 * walked at configuration time, children added later get no listener until configureInteraction
 * runs again.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.Logging;

/**
 * Button container implementation which makes it possible to have any LayoutElement as child.
 * These elements get then added an onClickListener which let's it behave as a normal <i:Button />
 * element
 */
public class WallabyButtonContainer extends LinearLayout implements IWallabyView {

  private Utils utils;
  /**
   * From android:clickable, default true.
   */
  private boolean clickable;
  /**
   * Alpha used while disabled; 1.0 by default.
   */
  private float disabledAlpha;

  @Override
  public Utils getUtils() {
    return utils;
  }

  public WallabyButtonContainer(Context context) {
    this(context, null);
  }

  public WallabyButtonContainer(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public WallabyButtonContainer(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    utils = new Utils(this, context, attrs);
    clickable = Resources.obtainAndroidBooleanAttr(context, attrs, android.R.attr.clickable, true);
    disabledAlpha = obtainResourceFloat(attrs, R.styleable.WallabyButtonContainer_disabledAlpha, 1.0f);
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Only alpha changes here; listeners are left as they are until the next configureInteraction.
    if (enabled) {
      setAlpha(1.0f);
    } else {
      setAlpha(disabledAlpha);
    }
    super.setEnabled(enabled);
  }

  @Override
  public void displayInteractionName(String name) {
  }

  @Override
  public void configureInteraction(JsonData screen, JsonData interaction) {

    // add onClick listener
    if (clickable && isEnabled()) {
      String actionName = interaction.obtainStringWithPath("path");
      // Returning early also skips removal, so listeners from an earlier configuration stay
      // attached.
      if (actionName == null || actionName.isEmpty()) {
        Logging.warn("No action name set.");
        return;
      }
      addOnClickListener(WallabyButtonContainer.this, screen, actionName);
    } else {
      removeOnClickListener(WallabyButtonContainer.this);
    }
  }

  private void addOnClickListener(View view, final JsonData screen, final String actionName) {
    // Depth first: children get listeners before their parent. For example, container > row > two
    // buttons sets both buttons, then the row, then the container.
    if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        addOnClickListener(viewGroup.getChildAt(i), screen, actionName);
      }
    }
    // A new listener per view, all sharing the same screen and actionName; any listener a child
    // had before is replaced.
    view.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        utils.writeHandlerValuesToContext(screen);
        screen.writeValue("_local.value", utils.getInteractionName());
        utils.sendActionMessage(actionName);
      }
    });
  }

  private void removeOnClickListener(View view) {
    if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        removeOnClickListener(viewGroup.getChildAt(i));
      }
    }
    // Clears this view after its children, the same walk order as adding.
    view.setOnClickListener(null);
  }

  private float obtainResourceFloat(AttributeSet attrs, int attr, float defaultValue) {
    // attr is an index into the WallabyButtonContainer styleable set.
    return Resources.obtainFloatAttr(attrs, R.styleable.WallabyButtonContainer, attr, defaultValue);
  }

  @Override
  public void configurationChange(JsonData oldConfiguration, JsonData newConfiguration) {

  }
}
