/*
 * Draws an overlay across the whole view except a circular hole at its center, so whatever lies
 * beneath shows through the circle. The fill color comes from the view's color attribute at
 * construction. On each frame, onDraw rebuilds an inverted circle path and clips to it before
 * filling.
 */
package de.wellavel.wallaby.android_lib.ui.views.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;

public class CircleFocusView extends View {

    /**
     * Reused across frames and reset in onDraw before each rebuild, so circles from earlier frames
     * do not pile up in the path.
     */
    private Path circlePath = new Path();
    private Paint circlePaint;
    private Paint outerCirclePaint;

    private int color;

    public CircleFocusView(Context context) {
        this(context, null);
    }

    public CircleFocusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleFocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        color = obtainColorAttr(context, attrs, R.styleable.CircleFocusView_color);

        initPaints();
    }

    protected void initPaints() {
        circlePaint = new Paint();
        circlePaint.setColor(Color.TRANSPARENT);
        circlePaint.setStrokeWidth(10f);

        outerCirclePaint = new Paint();
        outerCirclePaint.setColor(Color.TRANSPARENT);
        outerCirclePaint.setStrokeWidth(10f);

        setWillNotDraw(false);
    }

    @Override    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        circlePath.reset();
        // The radius is half the width, so the hole touches the left and right edges: a 200x300
        // view gets center (100,150) and radius 100, which leaves bands above and below.
        circlePath.addCircle(canvas.getWidth()/2, canvas.getHeight()/2, canvas.getWidth()/2, Path.Direction.CW);
        // Inverse even-odd fill makes the path cover everything outside the circle, and the clip
        // below depends on that.
        circlePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

        canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, canvas.getWidth()/2, circlePaint);
        canvas.drawPath(circlePath, outerCirclePaint);
        // After this clip, drawColor paints only the area outside the circle.
        canvas.clipPath(circlePath);
        canvas.drawColor(color);
    }

    private static int obtainColorAttr(Context context, AttributeSet attrs, int colorStyleableIndex) {
        return Resources.obtainColorAttr(context, attrs, R.styleable.CircleFocusView, colorStyleableIndex, Color.parseColor("#A6000000"));
    }
}
