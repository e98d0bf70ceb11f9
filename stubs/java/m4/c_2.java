// Stand-in for Kotlin Result.Failure (h = the exception).
package m4;

public final class c_2 {
    public final Throwable h;

    public c_2(Throwable h) {
        this.h = h;
    }
}
