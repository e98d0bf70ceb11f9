/*
 * Compile-time declaration of android.window.BackEvent as API 36 has it, for AppUtils'
 * getFrameTimeMillis() call behind its SDK_INT >= 36 check. The build reads it from the source
 * path only and never compiles it, so the app and Robolectric (sdk 35) use Android's own class.
 */
package android.window;

public final class BackEvent {
    public float getTouchX() { throw new UnsupportedOperationException(); }
    public float getTouchY() { throw new UnsupportedOperationException(); }
    public float getProgress() { throw new UnsupportedOperationException(); }
    public int getSwipeEdge() { throw new UnsupportedOperationException(); }
    public long getFrameTimeMillis() { throw new UnsupportedOperationException(); }
}
