/*
 * Keeps a single line of text scrolling left at a constant speed, drawn into a wrap-around strip
 * whose period is cycleWidth. setTickerText measures and lays out new text once, then either swaps
 * it in or parks it as pending until the scroll wraps. The window and visibility callbacks all
 * funnel into updateFrameCallback, which keeps at most one Choreographer callback posted. doFrame
 * advances scrollOffset from elapsed time, and onDraw repeats the layout along the strip.
 */
package app.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.jalrorio.mobile.MainActivity;

/**
 * Scrolling marquee text. Rendering is tied to Choreographer frames so animation stops when the view is
 * hidden, detached, unfocused, or has no room or text to show.
 */
public final class TickerView extends View implements Choreographer.FrameCallback {
  /**
   * Constants are in dp or milliseconds and are multiplied by density where they are used; the
   * frame delta cap limits how far one slow frame can move the text.
   */
  private static final float SPEED_DP_PER_SECOND = 30f;
  private static final float GAP_DP = 48f;
  private static final long MAX_FRAME_DELTA_MS = 100L;

  public final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  public final float density = getResources().getDisplayMetrics().density;
  public CharSequence text = "";
  public StaticLayout layout;
  public float textWidth;
  public float cycleWidth;
  public CharSequence pendingText;
  public StaticLayout pendingLayout;
  public float pendingWidth;
  public float scrollOffset;
  /**
   * Zero means no previous frame is recorded, so the next doFrame only stores its time instead of
   * moving the text.
   */
  public long lastFrameTimeNanos;
  /**
   * True while a frame callback is posted; it keeps the same callback from being posted twice.
   */
  public boolean frameScheduled;
  public boolean attached;
  public boolean windowFocused;

  public TickerView(MainActivity activity) {
    super(activity);
    paint.setTextSize(TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_SP, 14f, getResources().getDisplayMetrics()));
    paint.setTypeface(Typeface.DEFAULT);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  public void setTickerText(CharSequence newText) {
    CharSequence safe = newText == null ? "" : newText;
    // Compares against the pending text when one is waiting, so resending the queued text is a
    // no-op rather than replacing it again.
    CharSequence shown = pendingText == null ? text : pendingText;
    if (TextUtils.equals(shown, safe)
      && colorSpansEqual(shown, safe)) {
      return;
    }
    // Stores an immutable SpannedString snapshot or a plain String, keeping any colored spans.
    CharSequence measured = safe instanceof Spanned ? new SpannedString(safe) : safe.toString();
    float measuredWidth = Layout.getDesiredWidth(measured, paint);
    StaticLayout nextLayout = StaticLayout.Builder
      .obtain(measured, 0, measured.length(), paint, Math.max(1, (int) Math.ceil(measuredWidth)))
      .setAlignment(Layout.Alignment.ALIGN_NORMAL)
      .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
      .setIncludePad(false)
      .setMaxLines(1)
      .build();
    // Defers only when nonempty text is mid-scroll and the new text comes within 16 dp of the
    // current cycle. For example, at density 2 with cycleWidth 396, a 400 px text waits (400 >
    // 364) while a 250 px text swaps in at once.
    if (layout != null && text.length() > 0 && scrollOffset > 0f
      && measuredWidth > cycleWidth - 16f * density) {
      pendingText = measured;
      pendingLayout = nextLayout;
      pendingWidth = measuredWidth;
    } else {
      text = measured;
      textWidth = measuredWidth;
      layout = nextLayout;
      pendingText = null;
      pendingLayout = null;
      // Mid-scroll the old cycle width is kept unless the new text needs more, so scrollOffset
      // stays below it.
      if (scrollOffset == 0f || cycleWidth <= 0f || measuredWidth > cycleWidth - 16f * density) {
        cycleWidth = computeCycleWidth();
      }
    }
    invalidate();
    updateFrameCallback();
  }

  private static boolean colorSpansEqual(CharSequence a, CharSequence b) {
    ForegroundColorSpan[] left = a instanceof Spanned
      ? ((Spanned) a).getSpans(0, a.length(), ForegroundColorSpan.class)
      : new ForegroundColorSpan[0];
    ForegroundColorSpan[] right = b instanceof Spanned
      ? ((Spanned) b).getSpans(0, b.length(), ForegroundColorSpan.class)
      : new ForegroundColorSpan[0];
    // Spans are matched pairwise in getSpans order. The casts below run only when both arrays are
    // nonempty, which means both texts are Spanned.
    if (left.length != right.length) return false;
    for (int i = 0; i < left.length; i++) {
      if (left[i].getForegroundColor() != right[i].getForegroundColor()
        || ((Spanned) a).getSpanStart(left[i]) != ((Spanned) b).getSpanStart(right[i])
        || ((Spanned) a).getSpanEnd(left[i]) != ((Spanned) b).getSpanEnd(right[i])) {
        return false;
      }
    }
    return true;
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    attached = true;
    // Reads the current focus on attach, because otherwise the flag changes only in
    // onWindowFocusChanged.
    windowFocused = hasWindowFocus();
    updateFrameCallback();
  }

  @Override
  public final void onDetachedFromWindow() {
    // Cleared before super so that updateFrameCallback sees the view as detached and removes any
    // posted callback.
    attached = false;
    updateFrameCallback();
    super.onDetachedFromWindow();
  }

  @Override
  public final void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    updateFrameCallback();
  }

  @Override
  public final void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    updateFrameCallback();
  }

  @Override
  public final void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    windowFocused = hasWindowFocus;
    updateFrameCallback();
  }

  @Override
  public final void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // cycleWidth only grows here, so a shrinking view cannot leave scrollOffset past the end of
    // the cycle.
    cycleWidth = Math.max(cycleWidth, computeCycleWidth());
    updateFrameCallback();
  }

  @Override
  public final void doFrame(long frameTimeNanos) {
    // A posted frame callback runs once, so the flag is cleared before deciding whether to post
    // the next one.
    frameScheduled = false;
    if (!canAnimate()) {
      lastFrameTimeNanos = 0L;
      return;
    }
    if (lastFrameTimeNanos != 0L) {
      // Elapsed time in whole milliseconds, clamped to 0 to 100; at density 2, a 16 ms frame adds
      // 30 * 2 * 16 / 1000 = 0.96 px.
      long delta = Math.max(0L, Math.min(MAX_FRAME_DELTA_MS, (frameTimeNanos - lastFrameTimeNanos) / 1_000_000L));
      if (cycleWidth > 0f && text.length() != 0){
        scrollOffset += SPEED_DP_PER_SECOND * density * delta / 1_000f;
        // On wrap, the remainder carries over and pending text becomes current exactly when the
        // strip restarts. The cycle is then recomputed for the new text and size.
        if (scrollOffset >= cycleWidth) {
          scrollOffset -= cycleWidth;
          if (pendingText != null) {
            text = pendingText;
            layout = pendingLayout;
            textWidth = pendingWidth;
            pendingText = null;
            pendingLayout = null;
          }
          cycleWidth = computeCycleWidth();
        }
      }
    }
    lastFrameTimeNanos = frameTimeNanos;
    invalidate();
    updateFrameCallback();
  }

  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (layout == null || text.length() == 0 || cycleWidth <= 0f) return;
    int saved = canvas.save();
    canvas.clipRect(
      getPaddingLeft(),
      getPaddingTop(),
      getWidth() - getPaddingRight(),
      getHeight() - getPaddingBottom());
    float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - layout.getHeight()) / 2f;
    float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
    // Copies repeat every cycleWidth, starting at -scrollOffset. While cycleWidth is at least the
    // visible width plus the gap, this draws at most two copies: the outgoing one and the next.
    for (float x = -scrollOffset; x < availableWidth; x += cycleWidth) {
      int textSave = canvas.save();
      canvas.translate(getPaddingLeft() + x, y);
      layout.draw(canvas);
      canvas.restoreToCount(textSave);
    }
    canvas.restoreToCount(saved);
  }

  @Override
  public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    info.setClassName(TextView.class.getName());
    // Reports the text currently shown, not the pending one.
    info.setText(text);
  }

  public final float computeCycleWidth() {
    int visible = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
    // Even short text travels the full visible width plus the gap before repeating; for example, a
    // 200 px text in a 300 px view at density 2 gives 300 + 96 = 396.
    return Math.max(textWidth, visible) + GAP_DP * density;
  }

  public final boolean canAnimate() {
    return attached
      && windowFocused
      && isShown()
      && getWindowVisibility() == VISIBLE
      && getWidth() > getPaddingLeft() + getPaddingRight()
      && text.length() > 0;
  }

  /**
   * Three branches: post a callback when one is needed, cancel it when not, and when nothing is
   * posted only reset the frame time, so a later restart does not count the paused interval.
   */
  public final void updateFrameCallback() {
    boolean shouldRun = canAnimate();
    if (shouldRun && !frameScheduled) {
      frameScheduled = true;
      Choreographer.getInstance().postFrameCallback(this);
    } else if (!shouldRun && frameScheduled) {
      Choreographer.getInstance().removeFrameCallback(this);
      frameScheduled = false;
      lastFrameTimeNanos = 0L;
    } else if (!shouldRun) {
      frameScheduled = false;
      lastFrameTimeNanos = 0L;
    }
  }
}
