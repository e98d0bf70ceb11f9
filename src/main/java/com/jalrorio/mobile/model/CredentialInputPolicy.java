/*
 * Account and product inputs keep only digits, while app key and secret only lose whitespace
 * anywhere in the text; null becomes an empty string.
 */
package com.jalrorio.mobile.model;

/** Pure, exact credential normalization. */
public final class CredentialInputPolicy {
    private CredentialInputPolicy() {}

    public enum Kind { APP_KEY, APP_SECRET, ACCOUNT, PRODUCT }

    public static String normalize(String raw, Kind kind) {
        String value = raw == null ? "" : raw.trim();
        return kind == Kind.ACCOUNT || kind == Kind.PRODUCT
                ? value.replaceAll("[^0-9]", "")
                : value.replaceAll("\\s+", "");
    }
}
