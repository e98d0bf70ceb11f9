// Stands in for the Play Store prewarm service connection interface.
package app.prewarm;

public interface ConnectionHandler {
}
