/*
 * Wraps a SwipeLayout from the daimajia swipe library around children declared in XML. addView
 * sorts the children by type. A WallabySwipeSurface goes into an inner container placed in the
 * SwipeLayout, which is then added to this layout. A WallabySwipeBottom becomes a drag view on the
 * edge it reports. The show mode comes from the dragEdge XML attribute, and click listeners go to
 * the surface.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.daimajia.swipe.SwipeLayout;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.ui.views.swipe.WallabySwipeBottom;
import de.wellavel.wallaby.android_lib.ui.views.swipe.WallabySwipeSurface;
import de.wellavel.wallaby.android_lib.utils.Logging;

public class WallabySwipe extends LinearLayout {

    /**
     * Holds the surface inside the SwipeLayout; created in the constructor outside edit mode.
     */
    private LinearLayout swipeSurfaceContainer;
    private SwipeLayout swipeLayout;
    private SwipeLayout.ShowMode showMode;
    /**
     * Set when a surface child is added; null before that and in edit mode.
     */
    private WallabySwipeSurface swipeSurface;

    public WallabySwipe(Context context) {
        this(context, null);
    }

    public WallabySwipe(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In edit mode no SwipeLayout or container is created, so both fields stay null.
        if (this.isInEditMode()) {

        } else {
            collectResources(attrs);

            // One params object, MATCH_PARENT in both directions, is shared by the SwipeLayout and
            // the container.
            LinearLayout.LayoutParams layoutParameters = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.swipeLayout = new SwipeLayout(context);
            this.swipeLayout.setLayoutParams(layoutParameters);
            this.swipeLayout.setShowMode(this.showMode);

            this.swipeSurfaceContainer = new LinearLayout(context);
            this.swipeSurfaceContainer.setLayoutParams(layoutParameters);
        }
    }

    /**
     * Always reports clickable, whatever the surface's own state.
     */
    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // The listener is set on the surface, not on this layout, and only when the surface is
        // clickable; otherwise it is dropped.
        if (this.swipeSurface.isClickable()) {
            this.swipeSurface.setOnClickListener(onClickListener);
        }
    }

    /**
     * Children inflated from XML arrive through this two-argument overload. A child that is
     * neither a surface nor a bottom is ignored and never added.
     */
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (child instanceof WallabySwipeSurface) {
            Logging.debug("Register swipe surface");
            WallabySwipeSurface wallabySwipeSurface = this.swipeSurface = (WallabySwipeSurface) child;
            this.removeView(wallabySwipeSurface);
            swipeSurfaceContainer.addView(wallabySwipeSurface, params);
            // The container and the SwipeLayout enter the hierarchy only when a surface is
            // registered.
            swipeLayout.addView(swipeSurfaceContainer);
            this.addView(swipeLayout);
        } else if(child instanceof WallabySwipeBottom) {
            Logging.debug("Register swipe bottom");
            WallabySwipeBottom wallabySwipeBottom = (WallabySwipeBottom) child;
            this.removeView(wallabySwipeBottom);
            // The bottom's own getDragEdge decides which side it is revealed from.
            swipeLayout.addDrag(wallabySwipeBottom.getDragEdge(), wallabySwipeBottom, params);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();


    }

    private void collectResources(AttributeSet attrs) {
        String showModeResource = this.obtainResourceString(attrs, R.styleable.WallabySwipe_dragEdge);
        // A missing attribute falls back to PullOut with a warning.
        if(showModeResource == null) {
            Logging.warn("No dragEdge attribute set in xml. Use default showMode: \"PullOut\"");
            this.showMode = SwipeLayout.ShowMode.PullOut;
        } else {
            try {
                // valueOf needs the exact constant name: "LayDown" works, while "laydown" throws
                // and falls back to PullOut.
                this.showMode = SwipeLayout.ShowMode.valueOf(showModeResource);
            } catch (IllegalArgumentException e) {
                Logging.error("Invalid showMode attribute set in xml. Available attributes are: \"PullOut\" and \"LayDown\". Use default showMode: \"PullOut\"");
                this.showMode = SwipeLayout.ShowMode.PullOut;
            }
        }
    }

    private String obtainResourceString(AttributeSet attrs, int attr) {
        return Resources.obtainStringAttr(attrs, R.styleable.WallabySwipe, attr);
    }
}
