// Stand-in for Kotlin's Pair.
package app.tuple;

/**
 * This stub compares by identity, unlike Kotlin Pair, a data class with value equality.
 */
public final class KeyValuePair {
    public final Object first;
    public final Object second;

    public KeyValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
