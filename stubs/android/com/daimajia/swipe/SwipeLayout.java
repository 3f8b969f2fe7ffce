package com.daimajia.swipe;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the swipe library's SwipeLayout, which no registry serves here; written from the
 * callers' use (WallabySwipe, WallabySwipeBottom), with only the members they call. A surface (the
 * child added with addView) lies over drag views added at their edges; dragging the surface
 * towards the opposite side reveals the drag view of that edge, up to its size, and letting go
 * snaps it open past half the way, else closed. With PullOut the drag view moves in with the
 * surface, with LayDown it lies still beneath it.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        PullOut, LayDown
    }

    public enum DragEdge {
        Left, Right, Top, Bottom
    }

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private View surface;
    private float downX;
    private float downY;
    private int startOffsetX;
    private int startOffsetY;
    private int offsetX;
    private int offsetY;

    public SwipeLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode showMode) {
        this.showMode = showMode;
        requestLayout();
    }

    /**
     * Puts the view beneath the surface, at the given edge.
     */
    public void addDrag(DragEdge dragEdge, View child, ViewGroup.LayoutParams params) {
        dragViews.put(dragEdge, child);
        addView(child, 0, params);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (!dragViews.containsValue(child)) {
            surface = child;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        if (surface != null) {
            surface.layout(offsetX, offsetY, offsetX + surface.getMeasuredWidth(), offsetY + surface.getMeasuredHeight());
        }
        boolean pullOut = showMode == ShowMode.PullOut;
        for (Map.Entry<DragEdge, View> entry : dragViews.entrySet()) {
            View view = entry.getValue();
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            switch (entry.getKey()) {
                case Left:
                    view.layout(pullOut ? offsetX - w : 0, 0, pullOut ? offsetX : w, h);
                    break;
                case Right:
                    view.layout(pullOut ? width + offsetX : width - w, 0, pullOut ? width + offsetX + w : width, h);
                    break;
                case Top:
                    view.layout(0, pullOut ? offsetY - h : 0, w, pullOut ? offsetY : h);
                    break;
                default:
                    view.layout(0, pullOut ? height + offsetY : height - h, w, pullOut ? height + offsetY + h : height);
                    break;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startDrag(event);
            return false;
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(startOffsetX + (int) (event.getX() - downX), startOffsetY + (int) (event.getY() - downY));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                snap();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void startDrag(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        startOffsetX = offsetX;
        startOffsetY = offsetY;
    }

    /**
     * Keeps the surface within the reach of the drag views, sideways or up and down, not both.
     */
    private void moveTo(int x, int y) {
        if (Math.abs(x) >= Math.abs(y)) {
            offsetX = Math.max(-size(DragEdge.Right), Math.min(size(DragEdge.Left), x));
            offsetY = 0;
        } else {
            offsetX = 0;
            offsetY = Math.max(-size(DragEdge.Bottom), Math.min(size(DragEdge.Top), y));
        }
        requestLayout();
    }

    private void snap() {
        int x = offsetX > 0 ? size(DragEdge.Left) : -size(DragEdge.Right);
        int y = offsetY > 0 ? size(DragEdge.Top) : -size(DragEdge.Bottom);
        offsetX = Math.abs(offsetX) * 2 > Math.abs(x) && x != 0 ? x : 0;
        offsetY = Math.abs(offsetY) * 2 > Math.abs(y) && y != 0 ? y : 0;
        requestLayout();
    }

    private int size(DragEdge edge) {
        View view = dragViews.get(edge);
        if (view == null) {
            return 0;
        }
        return edge == DragEdge.Left || edge == DragEdge.Right ? view.getMeasuredWidth() : view.getMeasuredHeight();
    }
}
