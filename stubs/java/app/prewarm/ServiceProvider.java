// Stands in for the Play Store prewarm service provider interface.
package app.prewarm;

public interface ServiceProvider {
}
