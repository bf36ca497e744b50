/*
 * Draws a strip background as a vertical two-color gradient, picked from a table indexed by the
 * strip color's ordinal. Each setter stores its value and invalidates the view. onDraw rebuilds
 * the corner radii, shader and shape on every pass from the current size, color, selection and
 * sub-strip flags.
 */
package app.mixer.strip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;

import app.helpers.ViewHelper;

/**
 * Fills its bounds with a top-to-bottom two-color gradient chosen by the strip color. The top
 * corners are rounded, except on a sub-strip, and the bottom corners are square.
 */
public class GradientBackgroundView extends View {

    public StripColor theme;
    public boolean isSelecting;
    public boolean isSubStrip;

    /**
     * Each pair is a packed ARGB top color followed by a bottom color, used as the gradient's two
     * stops.
     */
    public static int[] blueGradient = new int[]{ -859621643, -863760202 };
    public static int[] pinkGradient = new int[]{ -855688287, -860026530 };
    public static int[] redGradient = new int[]{ -856082665, -860356608 };
    public static int[] orangeGradient = new int[]{ -855674873, -856863232 };
    public static int[] yellowGradient = new int[]{ -856769023, -859929088 };
    public static int[] navyGradient = new int[]{ -872385793, -870042930 };
    public static int[] skyGradient = new int[]{ -872365825, -872384302 };
    public static int[] greenGradient = new int[]{ -871255195, -871791054 };
    public static int[] limeGradient = new int[]{ -865672112, -871063532 };
    public static int[] whiteGradient = new int[]{ -857940772, -860572492 };
    public static int[] offGradient = new int[]{ -863467384, -867941308 };

    /**
     * Indexed by StripColor.ordinal(), so the rows must stay in the order of StripColor's
     * constants. A color whose ordinal is past the eleventh row would throw in onDraw.
     */
    public static int[][] gradientsByTheme = new int[][]{
        blueGradient,
        pinkGradient,
        redGradient,
        orangeGradient,
        yellowGradient,
        navyGradient,
        skyGradient,
        greenGradient,
        limeGradient,
        whiteGradient,
        offGradient
    };

    public GradientBackgroundView(Context context) {
        super(context);
        this.setBackgroundColor(Color.TRANSPARENT);
        // Defaults to Blue so a new view can draw before setColor is called.
        this.theme = StripColor.Blue;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The radius is the width times 3/40, so an 80 px wide strip gets 6 px; a sub-strip gets
        // 0.
        float radius = this.isSubStrip ? 0.0F : this.getWidth() / 5.0F * 3.0F / 8.0F;
        // RoundRectShape reads four x/y pairs clockwise from the top-left, so only the two top
        // corners get the radius.
        float[] outerR = new float[]{ radius, radius, radius, radius, 0.0F, 0.0F, 0.0F, 0.0F };
        int[] gradientColors = GradientBackgroundView.gradientsByTheme[this.theme.ordinal()];
        if (this.isSelecting) {
            // New arrays are built so that the 1.3 scaling does not alter the shared static table.
            gradientColors = new int[]{ ViewHelper.scaleColor(gradientColors[0], 1.3F), ViewHelper.scaleColor(gradientColors[1], 1.3F) };
        }
        // The gradient spans y 0 to the view's height, so the first color sits at the top; CLAMP
        // only matters outside that span.
        LinearGradient gradient = new LinearGradient(0.0F, 0.0F, 0.0F, this.getHeight(), gradientColors, null, Shader.TileMode.CLAMP);
        Rect bounds = new Rect(0, 0, this.getWidth(), this.getHeight());
        ShapeDrawable rounded = new ShapeDrawable(new RoundRectShape(outerR, null, null));

        rounded.getPaint().setShader(gradient);
        rounded.setBounds(bounds);
        rounded.draw(canvas);
    }

    public void setColor(StripColor color) {
        this.theme = color;
        this.invalidate();
    }

    /**
     * A selected strip draws its gradient lighter.
     */
    public void setIsSelecting(boolean selecting) {
        this.isSelecting = selecting;
        this.invalidate();
    }

    /**
     * A strip inside a group has square top corners too, as it hangs below the group's bar.
     */
    public void setIsSubStrip(boolean subStrip) {
        this.isSubStrip = subStrip;
        this.invalidate();
    }
}
