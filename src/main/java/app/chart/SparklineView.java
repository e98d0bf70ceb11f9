/*
 * Draws a small line chart of a comma-separated number series, scaled to fill the view, with a
 * fading fill under the line and a dot on the last point. setSeries parses the values, while
 * setLineColor and size changes rebuild the fill gradient. onDraw rebuilds both paths from the
 * stored values on every draw.
 */
package app.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import com.jalrorio.mobile.MainActivity;

import java.util.ArrayList;

public final class SparklineView extends View {
	public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Path linePath = new Path();
	public final Path fillPath = new Path();
	public float[] values = new float[0];
	public String series = "";
	public int lineColor = Color.rgb(92, 201, 164);

	public SparklineView(MainActivity activity) {
		super(activity);
		float density = getResources().getDisplayMetrics().density;
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(density * 1.8f);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		fillPaint.setStyle(Paint.Style.FILL);
		dotPaint.setStyle(Paint.Style.FILL);
		setWillNotDraw(false);
	}

	public void updateGradient() {
		// Before the first layout the height is 0; onSizeChanged calls this again once a size is
		// known.
		if (getHeight() <= 0) {
			return;
		}
		// The fill fades from alpha 76 of 255 at the top of the view to fully clear at the bottom.
		fillPaint.setShader(new LinearGradient(
				0, 0, 0, getHeight(),
				Color.argb(76, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor)),
				Color.argb(0, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor)),
				Shader.TileMode.CLAMP));
	}

	public void setSeries(String value) {
		String clean = value == null ? "" : value.trim();
		if (series.equals(clean)) {
			return;
		}
		series = clean;
		ArrayList<Float> parsed = new ArrayList<>();
		// Only finite values above zero are kept and unparsable parts are skipped, so "3, x, -1,
		// 5" gives [3, 5].
		if (value != null && !value.trim().isEmpty()) {
			for (String part : value.split(",")) {
				try {
					float num = Float.parseFloat(part.trim());
					if (Float.isFinite(num) && num > 0) {
						parsed.add(num);
					}
				} catch (Exception ignored) {
				}
			}
		}
		values = new float[parsed.size()];
		for (int i = 0; i < parsed.size(); i++) {
			values[i] = parsed.get(i);
		}
		invalidate();
	}

	public void setLineColor(int value) {
		if (lineColor == value) {
			return;
		}
		lineColor = value;
		updateGradient();
		invalidate();
	}

	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		updateGradient();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A line needs at least two points, so fewer values draw nothing.
		if (values.length < 2 || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		float min = values[0];
		float max = values[0];
		for (float value : values) {
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		// The floor avoids dividing by zero when all values are equal; every point then sits on
		// the bottom edge.
		float range = Math.max(0.0001f, max - min);
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		float top = getPaddingTop() + 2f;
		float bottom = getHeight() - getPaddingBottom() - 2f;
		float width = Math.max(1f, right - left);
		float height = Math.max(1f, bottom - top);
		linePath.reset();
		float lastX = left;
		float lastY = bottom;
		for (int i = 0; i < values.length; i++) {
			// Points are spread evenly across the width, so three values over a 100 px span sit at
			// x 0, 50 and 100, and higher values are drawn higher.
			float x = left + width * i / (values.length - 1f);
			float y = bottom - ((values[i] - min) / range) * height;
			lastX = x;
			lastY = y;
			if (i == 0) {
				linePath.moveTo(x, y);
			} else {
				linePath.lineTo(x, y);
			}
		}
		// The fill reuses the line and closes it along the bottom edge.
		fillPath.set(linePath);
		fillPath.lineTo(lastX, bottom);
		fillPath.lineTo(left, bottom);
		fillPath.close();
		canvas.drawPath(fillPath, fillPaint);
		linePaint.setColor(lineColor);
		canvas.drawPath(linePath, linePaint);
		dotPaint.setColor(lineColor);
		canvas.drawCircle(lastX, lastY, getResources().getDisplayMetrics().density * 2.4f, dotPaint);
	}
}
