/*
 * Single-method contract that maps a raw ticker string to another string through normalize.
 */
package app.scoring;

public interface TickerNormalizer {
    String normalize(String raw);
}
