/*
 * Immutable news entry whose text fields are trimmed and never null, so isUsable can test them
 * directly.
 */
package com.jalrorio.mobile.model;

public final class BreakingNewsItem {
    public final String id;
    public final String title;
    public final String source;
    public final String summary;
    public final String url;
    public final long publishedAt;

    public BreakingNewsItem(String id, String title, String source, String summary, String url, long publishedAt) {
        this.id = safe(id);
        this.title = safe(title);
        this.source = safe(source);
        this.summary = safe(summary);
        this.url = safe(url);
        this.publishedAt = publishedAt;
    }

    private static String safe(String value) { return value == null ? "" : value.trim(); }

    /** Usable when it has a title and an http(s) URL. */
    public boolean isUsable() {
        return !title.isEmpty() && (url.startsWith("https://") || url.startsWith("http://"));
    }
}
