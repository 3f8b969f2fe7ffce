/*
 * Layout for the hidden part of a swipe wrapper. At construction it reads the dragEdge string
 * attribute from XML and maps it to a DragEdge constant. When the attribute is absent or matches
 * no constant name it falls back to Right, so after construction dragEdge is never null.
 */
package de.wellavel.wallaby.android_lib.ui.views.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.daimajia.swipe.SwipeLayout.DragEdge;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.utils.Logging;

/**
 * This class is used within a Swipe Wrapper element.
 * It holds the drag edge from which it is revealed by swipe gestures.
 */
public class WallabySwipeBottom extends LinearLayout {

  /**
   * Only assigned in the constructor.
   */
  private DragEdge dragEdge;

  public DragEdge getDragEdge() {
    return dragEdge;
  }

  public WallabySwipeBottom(Context context) {
    this(context, null);
  }

  public WallabySwipeBottom(Context context, AttributeSet attrs) {
    super(context, attrs);

    // A null result is treated as no attribute set.
    String stringDragEdge = obtainResourceString(attrs, R.styleable.WallabySwipeBottom_dragEdge);
    if (stringDragEdge == null) {
      Logging.warn("No dragEdge attribute set in xml. Use default dragEdge: \"Right\"");
      dragEdge = DragEdge.Right;
    } else {
      try {
        // valueOf needs the exact, case-sensitive constant name, so "Right" maps to DragEdge.Right
        // while "right" throws and lands in the catch below.
        dragEdge = DragEdge.valueOf(stringDragEdge);
      } catch (IllegalArgumentException ex) {
        Logging.error(
            "Invalid dragEdge attribute set in xml. Available attributes are: \"Top\", \"Right\", \"Bottom\" and \"Left\". Use default dragEdge: \"right\"");
        dragEdge = DragEdge.Right;
      }
    }
  }

  /**
   * resourceId is an index into the WallabySwipeBottom styleable set.
   */
  private String obtainResourceString(AttributeSet attrs, int resourceId) {
    return Resources.obtainStringAttr(attrs, R.styleable.WallabySwipeBottom, resourceId);
  }
}
