/*
 * Draws one of eight line-art icons on a 28-unit grid, scaled to the largest centered square that
 * fits the view. ColorModeOptions.iconKind(iconType) chooses the branch in onDraw. The active flag
 * always thickens the stroke, and for several kinds it also adds filled details. setIconColor and
 * setActive store their state and invalidate, so onDraw rebuilds the whole picture from color,
 * active and the current size on each pass.
 */
package app.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.jalrorio.mobile.MainActivity;

import app.theme.ColorModeOptions;

public final class IconView extends View {

    /**
     * Fixed at construction and mapped through ColorModeOptions.iconKind on every draw; any kind
     * outside 0 to 7 leaves the view blank.
     */
    public final int iconType;
    /**
     * Outline paint. Round caps and joins are set once in the constructor, while color and width
     * are reset at the start of each draw.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept apart from strokePaint so that switching it to FILL for the active highlights never
     * turns the outlines into solid shapes.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Prefer setIconColor and setActive, because writing these public fields directly changes the
     * next draw but does not request one.
     */
    public int color;
    public boolean active;

    public IconView(MainActivity activity, int iconType, int color) {
        super(activity);
        this.iconType = iconType;
        this.color = color;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // Renders this view through a software layer instead of hardware acceleration.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setIconColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setActive(boolean active) {
        this.active = active;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        // The icon fits the largest square in the view and is centered along the longer axis; for
        // an 80 by 56 view, size is 56, x is 12 and y is 0.
        float size = Math.min(getWidth(), getHeight());
        float x = (getWidth() - size) / 2f;
        float y = (getHeight() - size) / 2f;
        // One grid unit. Every coordinate below is written in units of a 28-unit square, so with
        // size 56 each unit is 2 pixels.
        float s = size / 28f;
        strokePaint.setColor(color);
        // Stroke width is in dp, not grid units, so it does not grow with the view; at density
        // 2.625 an active stroke is about 5.1 px and an inactive one about 4.5 px.
        strokePaint.setStrokeWidth((active ? 1.95f : 1.7f) * density);
        strokePaint.setStyle(Paint.Style.STROKE);
        switch (ColorModeOptions.iconKind(iconType)) {
            // A peak line runs from (4,13) up to (14,5) and back down to (24,13). Below it is an
            // open outline that drops at x 7, runs along the base, rises into a notch between x 12
            // and 16 at height 17, and climbs again at x 21.
            case 0:
                Path macd = new Path();
                macd.moveTo(x + s * 4f, y + s * 13f);
                macd.lineTo(x + s * 14f, y + s * 5f);
                macd.lineTo(x + s * 24f, y + s * 13f);
                canvas.drawPath(macd, strokePaint);
                Path hist = new Path();
                hist.moveTo(x + s * 7f, y + s * 12f);
                hist.lineTo(x + s * 7f, y + s * 23f);
                hist.lineTo(x + s * 12f, y + s * 23f);
                hist.lineTo(x + s * 12f, y + s * 17f);
                hist.lineTo(x + s * 16f, y + s * 17f);
                hist.lineTo(x + s * 16f, y + s * 23f);
                hist.lineTo(x + s * 21f, y + s * 23f);
                hist.lineTo(x + s * 21f, y + s * 12f);
                canvas.drawPath(hist, strokePaint);
                // When active, only the notch cell is filled, with corners rounded by 1.2 units.
                if (active) {
                    fillPaint.setColor(color);
                    fillPaint.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(
                            x + s * 12f,
                            y + s * 17f,
                            x + s * 16f,
                            y + s * 23f,
                            s * 1.2f,
                            s * 1.2f,
                            fillPaint);
                }
                break;
            // Three vertical lines at x 6, 14 and 22, each crossed by an outlined box 5 units wide
            // centered on it.
            case 1:
                canvas.drawLine(x + s * 6f, y + s * 5f, x + s * 6f, y + s * 23f, strokePaint);
                canvas.drawRect(
                        x + s * 3.5f, y + s * 9f, x + s * 8.5f, y + s * 15f, strokePaint);
                canvas.drawLine(x + s * 14f, y + s * 4f, x + s * 14f, y + s * 24f, strokePaint);
                canvas.drawRect(
                        x + s * 11.5f, y + s * 7f, x + s * 16.5f, y + s * 18f, strokePaint);
                canvas.drawLine(x + s * 22f, y + s * 7f, x + s * 22f, y + s * 22f, strokePaint);
                canvas.drawRect(
                        x + s * 19.5f, y + s * 12f, x + s * 24.5f, y + s * 18f, strokePaint);
                // When active, the same three boxes are filled with a corner radius of one unit,
                // drawn over the outlines.
                if (active) {
                    fillPaint.setColor(color);
                    fillPaint.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(
                            x + s * 3.5f,
                            y + s * 9f,
                            x + s * 8.5f,
                            y + s * 15f,
                            s,
                            s,
                            fillPaint);
                    canvas.drawRoundRect(
                            x + s * 11.5f,
                            y + s * 7f,
                            x + s * 16.5f,
                            y + s * 18f,
                            s,
                            s,
                            fillPaint);
                    canvas.drawRoundRect(
                            x + s * 19.5f,
                            y + s * 12f,
                            x + s * 24.5f,
                            y + s * 18f,
                            s,
                            s,
                            fillPaint);
                }
                break;
            // A circle of radius 9 around (13,15), a closed wedge, and one more line from the
            // center toward the lower right.
            case 2:
                float cx = x + s * 13f;
                float cy = y + s * 15f;
                canvas.drawCircle(cx, cy, s * 9f, strokePaint);
                // The wedge goes from the center up to (13,6). arcTo with forceMoveTo false then
                // joins it to the top of the oval bounded by 8 to 24 across and 6 to 22 down, and
                // sweeps 48 degrees clockwise; close() draws the edge back to the center.
                Path pie = new Path();
                pie.moveTo(cx, cy);
                pie.lineTo(cx, y + s * 6f);
                pie.arcTo(
                        x + s * 8f,
                        y + s * 6f,
                        x + s * 24f,
                        y + s * 22f,
                        -90f,
                        48f,
                        false);
                pie.close();
                canvas.drawPath(pie, strokePaint);
                canvas.drawLine(cx, cy, x + s * 20.2f, y + s * 20.2f, strokePaint);
                // When active, a solid dot of radius 2.2 is added at the circle center.
                if (active) {
                    fillPaint.setColor(color);
                    fillPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, s * 2.2f, fillPaint);
                }
                break;
            // An outlined board from (5,4) to (23,24) with a smaller rounded tab straddling its
            // top edge. This kind has no active-only detail, so only the thicker stroke shows the
            // state.
            case 3:
                canvas.drawRoundRect(
                        x + s * 5f,
                        y + s * 4f,
                        x + s * 23f,
                        y + s * 24f,
                        s * 2.5f,
                        s * 2.5f,
                        strokePaint);
                canvas.drawRoundRect(
                        x + s * 10f,
                        y + s * 2.5f,
                        x + s * 18f,
                        y + s * 7f,
                        s * 1.5f,
                        s * 1.5f,
                        strokePaint);
                for (int row = 0; row < 3; row++) {
                    // Rows sit at y 10, 15 and 20. Each check dips 1.4 units below the row line
                    // and rises 1.5 above it, and the short line beside it spans x 14 to 20.
                    float rowY = y + s * (10f + row * 5f);
                    Path check = new Path();
                    check.moveTo(x + s * 8f, rowY);
                    check.lineTo(x + s * 9.4f, rowY + s * 1.4f);
                    check.lineTo(x + s * 11.8f, rowY - s * 1.5f);
                    canvas.drawPath(check, strokePaint);
                    canvas.drawLine(
                            x + s * 14f,
                            rowY,
                            x + s * 20f,
                            rowY,
                            strokePaint);
                }
                break;
            // Two axes meeting at (4,23), a rising broken line that ends at (23,8), and an
            // arrowhead at that end made of one horizontal and one vertical stroke.
            case 4:
                canvas.drawLine(x + s * 4f, y + s * 23f, x + s * 4f, y + s * 5f, strokePaint);
                canvas.drawLine(x + s * 4f, y + s * 23f, x + s * 24f, y + s * 23f, strokePaint);
                Path area = new Path();
                area.moveTo(x + s * 7f, y + s * 19f);
                area.lineTo(x + s * 12f, y + s * 14f);
                area.lineTo(x + s * 16f, y + s * 17f);
                area.lineTo(x + s * 23f, y + s * 8f);
                canvas.drawPath(area, strokePaint);
                canvas.drawLine(
                        x + s * 18.5f,
                        y + s * 8f,
                        x + s * 23f,
                        y + s * 8f,
                        strokePaint);
                canvas.drawLine(
                        x + s * 23f,
                        y + s * 8f,
                        x + s * 23f,
                        y + s * 12.5f,
                        strokePaint);
                if (active) {
                    // Alpha is 95 of 255, about 37 percent, so the bars under the line stay
                    // lighter than the strokes; only the RGB channels of color are kept, and its
                    // own alpha is dropped.
                    int fillColor = Color.argb(
                            95,
                            Color.red(color),
                            Color.green(color),
                            Color.blue(color));
                    fillPaint.setColor(fillColor);
                    fillPaint.setStyle(Paint.Style.FILL);
                    // The bars stand on the x axis at y 23 with tops at 18, 14 and 10, stepping up
                    // from left to right.
                    canvas.drawRoundRect(
                            x + s * 7f,
                            y + s * 18f,
                            x + s * 10f,
                            y + s * 23f,
                            s,
                            s,
                            fillPaint);
                    canvas.drawRoundRect(
                            x + s * 12f,
                            y + s * 14f,
                            x + s * 15f,
                            y + s * 23f,
                            s,
                            s,
                            fillPaint);
                    canvas.drawRoundRect(
                            x + s * 17f,
                            y + s * 10f,
                            x + s * 20f,
                            y + s * 23f,
                            s,
                            s,
                            fillPaint);
                }
                break;
            // Two concentric circles of radius 4 and 9 around (14,14), with eight rays starting on
            // the outer circle.
            case 5:
                float sunCenterX = x + s * 14f;
                float sunCenterY = y + s * 14f;
                canvas.drawCircle(sunCenterX, sunCenterY, s * 4f, strokePaint);
                canvas.drawCircle(sunCenterX, sunCenterY, s * 9f, strokePaint);
                for (int ray = 0; ray < 8; ray++) {
                    // Rays are pi/4 apart, starting at angle 0 pointing right; because y grows
                    // downward they go clockwise. Each ray spans radius 9 to 12, so the outermost
                    // points come within 2 units of the grid edge.
                    double angle = ray * Math.PI / 4d;
                    float startX = sunCenterX + (float) Math.cos(angle) * 9f * s;
                    float startY = sunCenterY + (float) Math.sin(angle) * 9f * s;
                    float endX = sunCenterX + (float) Math.cos(angle) * 12f * s;
                    float endY = sunCenterY + (float) Math.sin(angle) * 12f * s;
                    canvas.drawLine(startX, startY, endX, endY, strokePaint);
                }
                // When active, a solid dot of radius 2.2 is added at the center, inside the inner
                // circle.
                if (active) {
                    fillPaint.setColor(color);
                    fillPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(sunCenterX, sunCenterY, s * 2.2f, fillPaint);
                }
                break;
            // A downward-pointing chevron from (8,11) through (14,17) to (20,11); the active state
            // shows only as the thicker stroke.
            case 6:
                float dayTop = y + s * 11f;
                float dayMiddle = x + s * 14f;
                float dayBottom = y + s * 17f;
                canvas.drawLine(x + s * 8f, dayTop, dayMiddle, dayBottom, strokePaint);
                canvas.drawLine(dayMiddle, dayBottom, x + s * 20f, dayTop, strokePaint);
                break;
            // A horizontal bar from x 10 to 18 at height 14 is always drawn. When inactive, a
            // vertical bar of the same length through (14,14) turns it into a plus; when active it
            // stays a minus.
            case 7:
                float lineStart = s * 10f;
                float lineEnd = s * 18f;
                float horizontal = s * 14f;
                canvas.drawLine(
                        x + lineStart,
                        y + horizontal,
                        x + lineEnd,
                        y + horizontal,
                        strokePaint);
                if (!active) {
                    canvas.drawLine(
                            x + horizontal,
                            y + lineStart,
                            x + horizontal,
                            y + lineEnd,
                            strokePaint);
                    break;
                }
                break;
            // Any other value from iconKind leaves the canvas empty.
            default:
                break;
        }
    }
}
