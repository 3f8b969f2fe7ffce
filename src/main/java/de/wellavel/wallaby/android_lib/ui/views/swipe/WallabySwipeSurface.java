package de.wellavel.wallaby.android_lib.ui.views.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Surface element for Swipe Wrapper. This element needs to be added to a swipe wrapper to have
 * functional swipe gestures.
 */
public class WallabySwipeSurface extends LinearLayout {

  /**
   * Both constructors only forward to LinearLayout. This view adds no behaviour of its own.
   */
  public WallabySwipeSurface(Context context) {
    super(context);
  }

  public WallabySwipeSurface(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
