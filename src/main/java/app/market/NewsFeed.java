/*
 * Collects recent headlines from two RSS feeds into BreakingNewsItem rows. fetchBreakingNews
 * downloads each feed with fetchUrlBody and parses it with parseRssItems, then sorts, removes
 * duplicate titles and caps the result. A feed that fails is skipped, and its error is reported
 * only if no rows remain. parseRssItems reads each item element through childText and
 * normalizeSpace, strips markup from the summary and tries three date formats. readStreamAsString
 * decodes bodies as UTF-8.
 */
package app.market;

import com.jalrorio.mobile.model.BreakingNewsItem;

import app.ui.LongFieldExtractor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class NewsFeed {
    /**
     * Each entry is a URL and a source label; the label is used when an item names no author.
     */
    public static final String[][] newsFeeds = {
            {"https://www.mk.co.kr/rss/50200011/", "매일경제 증권"},
            {"https://www.mk.co.kr/rss/30100041/", "매일경제 경제"}};

    public static ArrayList<BreakingNewsItem> fetchBreakingNews() throws Exception {
        ArrayList<BreakingNewsItem> rows = new ArrayList<>();
        String lastError = "";
        // A failed feed keeps its message, or the exception class name when that is blank, and the
        // loop moves on; only the last such message survives.
        for (String[] feed : newsFeeds) {
            try {
                rows.addAll(parseRssItems(fetchUrlBody(feed[0]), feed[1]));
            } catch (Exception e) {
                lastError = e.getMessage();
                if (lastError == null || lastError.trim().isEmpty()) {
                    lastError = e.getClass().getSimpleName();
                }
            }
        }
        HashSet<String> seen = new HashSet<>();
        ArrayList<BreakingNewsItem> out = new ArrayList<>();
        // Sorted descending on the key that LongFieldExtractor(3) extracts, so among duplicate
        // titles the one ranking first after sorting is kept.
        rows.sort(Comparator.comparingLong(new LongFieldExtractor(3)).reversed());
        for (BreakingNewsItem row : rows) {
            if (row.isUsable() && seen.add(row.title)) {
                out.add(row);
            }
            // Stops after 30 accepted rows.
            if (out.size() >= 30) {
                break;
            }
        }
        if (out.isEmpty()) {
            // With no rows, this throws the last feed error, or a fixed message if every feed
            // succeeded but gave nothing usable.
            throw new Exception(lastError.isEmpty() ? "속보 데이터 없음" : lastError);
        }
        return out;
    }

    public static ArrayList<BreakingNewsItem> parseRssItems(String xml, String fallbackSource) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setExpandEntityReferences(false);
        // Each parser feature is set in its own try, so a parser that rejects one still receives
        // the rest. Together they turn off DOCTYPE declarations, external entities and external
        // DTD loading.
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ignored) {
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception ignored) {
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
        }
        try {
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception ignored) {
        }
        // A null body is parsed as empty input instead of failing on null.
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream((xml == null ? "" : xml).getBytes(StandardCharsets.UTF_8)));
        NodeList items = document.getElementsByTagName("item");
        ArrayList<BreakingNewsItem> out = new ArrayList<>();
        for (int index = 0; index < items.getLength(); ++index) {
            Element item = (Element) items.item(index);
            String title = normalizeSpace(childText(item, "title"));
            String link = normalizeSpace(childText(item, "link"));
            // childText takes the first matching descendant. The id comes from a "no" element and
            // falls back to the link when that is empty.
            String guid = normalizeSpace(childText(item, "no"));
            String creator = normalizeSpace(childText(item, "author"));
            String summary = normalizeSpace(childText(item, "description"));
            // Tags become spaces and five common entities are decoded before whitespace collapses,
            // so "<b>A</b>&amp;B" becomes "A &B".
            summary = summary.replaceAll("(?s)<[^>]*>", " ").replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replaceAll("\\s+", " ").trim();
            String dateText = normalizeSpace(childText(item, "pubDate"));
            long publishedAt;
            // Tried as RFC 1123, then as two English patterns with a colon or a numeric offset; if
            // all three fail, the time is 0.
            try {
                publishedAt = ZonedDateTime.parse(dateText, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            } catch (Exception e1) {
                try {
                    publishedAt = ZonedDateTime.parse(dateText, DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss XXX", Locale.ENGLISH)).toInstant().toEpochMilli();
                } catch (Exception ex) {
                    try {
                        publishedAt = ZonedDateTime.parse(dateText, DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH)).toInstant().toEpochMilli();
                    } catch (Exception ignored) {
                        publishedAt = 0L;
                    }
                }
            }
            // Rows failing isUsable are dropped here, and fetchBreakingNews checks isUsable again.
            BreakingNewsItem row = new BreakingNewsItem(guid.isEmpty() ? link : guid, title, creator.isEmpty() ? fallbackSource : creator, summary, link, publishedAt);
            if (row.isUsable()) {
                out.add(row);
            }
        }
        return out;
    }

    public static String childText(Element parent, String name) {
        NodeList rows = parent.getElementsByTagName(name);
        // A missing element gives an empty string; the text content includes that of nested
        // elements.
        return rows.getLength() == 0 ? "" : rows.item(0).getTextContent();
    }

    public static String normalizeSpace(String value) {
        // String.trim does not remove U+00A0, so it is first turned into an ordinary space.
        return value == null ? "" : value.replace('\u00A0', ' ').trim();
    }

    public static String fetchUrlBody(String url) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // Timeouts are 7 s to connect and 9 s to read. Any status outside 200-299 throws with
            // the status code, and the connection is disconnected on every path.
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(9000);
            connection.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml");
            connection.setRequestProperty("User-Agent", "AVS-Mobile/3.8 RSS Reader");
            connection.setRequestProperty("Cache-Control", "no-cache");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new Exception("속보 응답 " + status);
            }
            return readStreamAsString(connection.getInputStream());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Closes the given stream; the whole body is buffered in memory and decoded as UTF-8 whatever
     * the server declares.
     */
    public static String readStreamAsString(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream;
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
