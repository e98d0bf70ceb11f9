/*
 * Parses the bundled privacy-notice JSON into fixed fields and a list of titled sections, and the
 * whole construction fails on any missing key or bad value. The constructor reads four required
 * strings, checks the shape of the link and the contact, then requires at least one section.
 */
package com.jalrorio.mobile.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Asset-backed privacy disclosure parsed from bundled JSON. */
public final class PrivacyNotice {
    public static final String ASSET = "avs-mobile-privacy.json";

    public final String appName;
    public final String effectiveDate;
    public final String contactEmail;
    public final String publicUrl;
    public final List<Section> sections;

    public PrivacyNotice(String json) {
        try {
            JSONObject root = new JSONObject(json);
            appName = root.getString("appName");
            effectiveDate = root.getString("effectiveDate");
            contactEmail = root.getString("contactEmail");
            publicUrl = root.getString("publicUrl");
            // A link that isn't https or an email without @ fails with the same exception type as
            // a parse error.
            if (!publicUrl.startsWith("https://") || !contactEmail.contains("@")) {
                throw new JSONException("개인정보처리방침의 문의 경로를 확인하세요.");
            }
            ArrayList<Section> parsed = new ArrayList<>();
            JSONArray array = root.getJSONArray("sections");
            // Every section needs both a title and a body string, and one bad entry fails the
            // whole notice.
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                parsed.add(new Section(item.getString("title"), item.getString("body")));
            }
            if (parsed.isEmpty()) {
                throw new JSONException("개인정보처리방침 본문이 없습니다.");
            }
            // The list is wrapped as unmodifiable, so callers can't add or remove sections.
            sections = Collections.unmodifiableList(parsed);
        } catch (JSONException error) {
            // A malformed bundled disclosure is rethrown unchanged to the caller.
            throw sneakyThrow(error);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the exception is thrown as it is without a throws clause.
        // The declared return type lets callers write throw, which tells the compiler the
        // constructor ends there with its final fields never left half-assigned.
        throw (T) thrown;
    }

    public static final class Section {
        public final String title;
        public final String body;

        /**
         * The constructor is private, so sections come only from the parser.
         */
        private Section(String title, String body) {
            this.title = title;
            this.body = body;
        }
    }
}
