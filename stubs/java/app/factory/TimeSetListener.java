// Stands in for a Mobile Ads SDK listener (not app.ui.TimeSetListener).
package app.factory;

public class TimeSetListener {
}
