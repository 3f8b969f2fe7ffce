/*
 * Draws a list of JSON-described shapes, circles and polylines, into a box on the canvas. onDraw
 * first picks that box: it is the whole canvas, or, when both custom width and custom height are
 * set, the largest centred box with their aspect ratio. It then hands the shape array to
 * printShapes, which turns each JSON object into a printShape call. printShape reads the box
 * fields that onDraw set, so shape coordinates, radii and stroke widths are fractions of the box.
 * The setters only store values, and the result shows on the next draw.
 */
package de.wellavel.wallaby.android_lib.ui.views.media.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.json.JsonDataArray;
import de.wellavel.wallaby.android_lib.utils.Logging;

import org.json.JSONObject;

public class ShapeView extends View {

	/**
	 * The drawing box in canvas pixels. Every onDraw recomputes it before any shape is printed,
	 * and printShape reads it to scale the shapes' fractional values.
	 */
	private int startX;
	private int startY;
	private int width;
	private int height;

	/**
	 * -1 means unset. The aspect-ratio box is used only when both values are set; otherwise the
	 * box is the full canvas.
	 */
	private int customWidth = -1;
	private int customHeight = -1;
	private JsonDataArray shapes;

	private Rect backgroundRect;

	public ShapeView(Context context) {
		this(context, null);
	}

	public ShapeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShapeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Clears the will-not-draw flag, so the framework calls onDraw for this view.
		setWillNotDraw(false);
	}

	public void setShapes(JsonDataArray shapes) {
		this.shapes = shapes;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (Logging.hasDebugLogLevel()) Logging.debug("Redraw shape canvas.");

		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();

		if (customWidth != -1 && customHeight != -1) {
			if (Logging.hasDebugLogLevel()) Logging.debug("Custom height set. Use custom width and height.");

			// Example: a 1000x500 canvas with a 400x300 custom size gives ratios 2.0 and 1.33.
			// Height is limiting, so width = 400*500/300 = 666 with integer division, and height =
			// 500.
			float canvasRatio = (float) canvasWidth / canvasHeight;
			float backgroundRatio = (float) customWidth / customHeight;

			if (canvasRatio > backgroundRatio) {
				width = (customWidth * canvasHeight) / customHeight;
				height = canvasHeight;
			} else {
				width = canvasWidth;
				height = (customHeight * canvasWidth) / customWidth;
			}
		} else {
			if (Logging.hasDebugLogLevel()) Logging.debug("No custom height set. Use canvas width and height.");
			width = canvasWidth;
			height = canvasHeight;
		}

		// Centres the box. In the example, startX = (1000-666)/2 = 167 and startY = 0.
		startX = (canvasWidth - width) / 2;
		startY = (canvasHeight - height) / 2;

		if (backgroundRect == null) {
			backgroundRect = new Rect(startX, startY, startX + width, startY + height);
		}
		
		printShapes(shapes, canvas);
	}
	
	private void printShapes(JsonDataArray shapes, Canvas canvas) {
		if (shapes == null) {
			Logging.info("No shapes to draw");
		} else {
			for (Object object : shapes) {
				// Entries that are not JSON objects are skipped silently.
				if (!(object instanceof JSONObject)) continue;
				JsonData jsonData = new JsonData((JSONObject) object);
				printShape(jsonData, canvas);
			}
		}
	}
	
	private void printShape(JsonData data, Canvas canvas) {

		String shape = data.obtainStringWithPath("shape");

		JsonData fill = data.obtainDictionary("fill");
		JsonData stroke = data.obtainDictionary("stroke");

		// A missing shape name is logged and skipped. Names other than circle and path draw
		// nothing.
		if (shape == null) {
			Logging.error("No shape defined.");
			return;
		}
		
		Paint fillPaint = null;
		if (fill != null) {
			String color = fill.obtainStringWithPath("color");
			if (color != null) {
				fillPaint = new Paint();
				fillPaint.setStyle(Paint.Style.FILL);
				fillPaint.setColor(Color.parseColor(color));
			}
		}

		float strokeFloat = 0f;
		Paint strokePaint = null;
		if (stroke != null) {
			String color = stroke.obtainStringWithPath("color");
			// Stroke width is a fraction of the box width: 0.01 on a 666 px box gives about 6.7
			// px.
			strokeFloat = stroke.obtainNonEmptyNumberWithPath("width", -1).floatValue();
			if (color != null) {
				strokePaint = new Paint();
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setStrokeWidth(strokeFloat * width);
				strokePaint.setColor(Color.parseColor(color));
				strokePaint.setAntiAlias(true);
			}
		}

		if (shape.equals("circle")) {
			// x and y are fractions of the box width and height, offset by its origin: x 0.5 gives
			// 0.5*666+167 = 500. The radius scales with width only, so the circle stays round.
			printCircle(canvas, data.obtainNonEmptyNumberWithPath("x", -1).floatValue() * width + startX, data.obtainNonEmptyNumberWithPath("y", -1).floatValue() * height + startY, data.obtainNonEmptyNumberWithPath("r", -1).floatValue() * width, fillPaint, strokePaint);
		} else if (shape.equals("path")) {
			JsonDataArray path = data.obtainArrayWithPath("path");
			Path shapePath = new Path();
			// Path points are [x, y] pairs. One subpath starts at the first point and each step adds
			// a line to the current one, so fewer than two points give an empty path.
			for (int i = 1; i < path.length(); i++) {
				float x = path.obtainArray(i).obtainNonEmptyNumber(0, -1).floatValue() * width + this.startX;
				float previousX = path.obtainArray(i - 1).obtainNonEmptyNumber(0, -1).floatValue() * width + this.startX;
				float y = path.obtainArray(i).obtainNonEmptyNumber(1, -1).floatValue() * height + this.startY;
				float previousY = path.obtainArray(i - 1).obtainNonEmptyNumber(1, -1).floatValue() * height + this.startY;
				if (i == 1) {
					shapePath.moveTo(previousX, previousY);
				}
				shapePath.lineTo(x, y);
			}
			printPath(canvas, shapePath, fillPaint, strokePaint);
		}
	}

	private void printPath(Canvas canvas, Path path, Paint fillPaint, Paint strokePaint) {

		// The stroke is drawn before close(), so its outline stays open between the last and first
		// point. Closing only affects the fill, which is painted afterwards over the stroke's
		// inner half.
		if (strokePaint != null) {
			canvas.drawPath(path, strokePaint);
		}

		if (fillPaint != null) {
			path.close();
			canvas.drawPath(path, fillPaint);
		}
	}

	private void printCircle(Canvas canvas, float centerX, float centerY, float radius, Paint fillPaint, Paint strokePaint) {
		// The fill is painted first so that the stroke outline stays visible on top of it.
		if (fillPaint != null) {
			canvas.drawCircle(centerX, centerY, radius, fillPaint);
		}

		if (strokePaint != null) {
			canvas.drawCircle(centerX, centerY, radius, strokePaint);
		}
	}

	public void setCustomWidth(int customWidth) {
		this.customWidth = customWidth;
	}

	public void setCustomHeight(int customHeight) {
		this.customHeight = customHeight;
	}

}
