/*
 * Draws one filled circle centered in the view, with its color and relative radius read from
 * layout attributes at construction. The radius attribute is a fraction of half the smaller side
 * and is applied at each draw, so the circle follows the view's current size.
 */
package de.wellavel.wallaby.android_lib.ui.views.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;

public class CircleView extends View {

    private Paint circlePaint;

    private int color;
    /**
     * Fraction of half the shorter side; defaults to 0.7 when the attribute is absent.
     */
    private float radius;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        color = obtainColorAttr(attrs, R.styleable.CircleView_color);
        radius = obtainFloatAttr(attrs, R.styleable.CircleView_radius, 0.7f);

        initPaints();
    }

    protected void initPaints() {
        circlePaint = new Paint();
        // The color is fixed when the paint is built at construction.
        circlePaint.setColor(color);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int minDim = Math.min(canvas.getWidth(), canvas.getHeight());

        // minDim/2 is integer division done before the float multiply: a 201x300 view gives 201/2
        // = 100, times 0.7 = 70, drawn as radius 70 at center (100,150).
        float fixRadius = minDim/2*radius;

        canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, (int) fixRadius, circlePaint);
    }

    private static int obtainColorAttr(AttributeSet attrs, int colorStyleableIndex) {
        return Resources.obtainColorAttr(attrs, R.styleable.CircleView, colorStyleableIndex, Color.parseColor("#A6000000"));
    }

    private float obtainFloatAttr(AttributeSet attrs, int floatStyleableIndex, float defaultValue) {
        return Resources.obtainFloatAttr(attrs, R.styleable.CircleView, floatStyleableIndex, defaultValue);
    }
}
