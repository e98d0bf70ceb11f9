// Stand-in for GMA hashing helper (d = digest of text by algorithm name).
package t2;

public final class d {
    public static String d(String text, String algorithm) {
        return null;
    }
}
