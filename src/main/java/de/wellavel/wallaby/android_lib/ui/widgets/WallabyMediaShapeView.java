/*
 * Adds a shape overlay to the media view. configureInteraction stores the "shapes" array, and each
 * finished file load replaces any earlier overlay with a new ShapeView sized like mediaView and
 * filled with those shapes. If no shapes were configured when a load finishes, only a
 * missing-parameter log is written.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.json.JsonDataArray;
import de.wellavel.wallaby.android_lib.ui.views.media.other.ShapeView;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.File;

public class WallabyMediaShapeView extends WallabyMediaView {

    private static final String SHAPES = "shapes";

    private ShapeView shapeView;

    /**
     * Held from configureInteraction until a load finishes; null when the interaction has no
     * shapes array.
     */
    private JsonDataArray shapes;

    public WallabyMediaShapeView(final Context context) {
        super(context);
    }

    public WallabyMediaShapeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public WallabyMediaShapeView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void configureInteraction(final JsonData data, final JsonData interaction) {
        super.configureInteraction(data, interaction);
        shapes = interaction.obtainArrayWithPath(SHAPES);
    }

    @Override
    protected void handleLoadFileFinished(final File file) {
        super.handleLoadFileFinished(file);
        if (shapes == null) {
            Logging.missingParameter(SHAPES);
        } else {
            // The shapes of an earlier load give way to the new ones.
            if (shapeView != null) {
                removeView(shapeView);
            }
            shapeView = new ShapeView(getContext());

            // The overlay takes mediaView's width and height only when mediaView is set.
            if (mediaView != null) {
                int width = mediaView.obtainWidth();
                int height = mediaView.obtainHeight();
                shapeView.setCustomWidth(width);
                shapeView.setCustomHeight(height);
            }

            shapeView.setShapes(shapes);
            addView(shapeView);
        }
    }
}
