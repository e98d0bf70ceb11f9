// Stand-in for datatransport's ClientMetrics builder.
package app.common;

public final class LogEventBuilder {
    public Object timeWindow;
    public Object entries;
    public Object totals;
    public String namespace;

    public LogEventBuilder(int kind) {
    }
}
