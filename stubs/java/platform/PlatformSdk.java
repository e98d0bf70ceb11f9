// Stand-in for Kotlin's PlatformImplementations SDK version holder.
package platform;

public final class PlatformSdk {
    public static Integer sdkInt;
}
