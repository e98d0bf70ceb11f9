package app.theme;

/**
 * Enum values kept as ints (1 based): the colour modes in spinner order (1 DARK, 2 LIGHT,
 * 3 SYSTEM) and the icon types, whose drawing kind is the 0-based position.
 */
public final class ColorModeOptions {
    public static final int[] VALUES = {1, 2, 3};

    public static int iconKind(int iconType) {
        return iconType - 1;
    }
}
