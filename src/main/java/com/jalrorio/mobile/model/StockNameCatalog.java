/*
 * Turns a stock query into one code from a code-to-name lookup. A code-shaped token in the query
 * is taken directly; otherwise names are compared after normalization, and whole-name matches
 * replace partial or initial-consonant ones. resolve yields the code, an empty string for no
 * match, or null when several names match.
 */
package com.jalrorio.mobile.model;

import com.google.android.gms.internal.ads.cs;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StockNameCatalog {
    private StockNameCatalog() {}

    public static String explicitTicker(String query) {
        String candidate = query == null ? "" : query.trim().toUpperCase(Locale.ROOT);
        // A code is six characters led by a digit, or seven digits.
        if (candidate.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})")) {
            return candidate;
        }
        // No letter or digit may touch the token, so "삼성 005930" yields 005930 while "A005930"
        // yields nothing.
        Matcher matcher = Pattern.compile(
                "(?<![0-9A-Za-z])((?:[0-9][0-9A-Z]{5}|[0-9]{7}))(?![0-9A-Za-z])").matcher(candidate);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String initials(String name) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < name.length(); index++) {
            char character = name.charAt(index);
            // Each initial consonant spans 588 consecutive syllables in the Hangul syllable block,
            // so 삼성 becomes ㅅㅅ.
            if (character >= 44032 && character <= 55203) {
                builder.append("ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ".charAt((character - 44032) / 588));
            } else {
                builder.append(character);
            }
        }
        return builder.toString();
    }

    public static Map<String, String> matches(Map<String, String> lookup, String query) {
        String normalized = normalize(query);
        Map<String, String> exact = new LinkedHashMap<>();
        Map<String, String> containing = new LinkedHashMap<>();
        if (normalized.isEmpty()) return containing;
        for (Map.Entry<String, String> item : lookup.entrySet()) {
            if (!item.getKey().matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})")) continue;
            String name = normalize(item.getValue());
            // Both sides have gone through normalize, so differences in spacing, case and
            // character width do not block a match.
            if (name.equals(normalized)) exact.put(item.getKey(), item.getValue());
            else if (name.contains(normalized)
                    || normalize(initials(name)).contains(normalized)) containing.put(item.getKey(), item.getValue());
        }
        // Without an exact name, a second pass drops '&' on both sides, so the query "SP" finds a
        // name written "S&P".
        if (exact.isEmpty()) {
            String compact = normalized.replace("&", "");
            if (!compact.isEmpty()) {
                for (Map.Entry<String, String> item : lookup.entrySet()) {
                    if (item.getKey().matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})")
                            && normalize(item.getValue()).replace("&", "").contains(compact)) {
                        containing.put(item.getKey(), item.getValue());
                    }
                }
            }
        }
        return exact.isEmpty() ? containing : exact;
    }

    private static String normalize(String value) {
        if (value == null) return "";
        return java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFKC)
                .replaceAll("[\\s\\p{Z}]+", "")
                .toUpperCase(Locale.ROOT);
    }

    /** 입력자가 임의의 후보를 고르지 않도록 명확한 한 종목만 자동 선택합니다. */
    public static String resolve(Map<String, String> lookup, String query) {
        String explicit = explicitTicker(query);
        if (!explicit.isEmpty()) return explicit;
        Map<String, String> matched = matches(lookup, query);
        if (matched.size() > 1) {
            cs.v("같은 검색어의 종목이 여러 개입니다. 정확한 종목명 또는 종목코드를 입력하세요.");
            return null;
        }
        // No match yields an empty string, which callers can tell apart from the null returned for
        // an ambiguous query.
        return matched.isEmpty() ? "" : matched.keySet().iterator().next();
    }
}
