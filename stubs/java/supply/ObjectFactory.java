// Stands in for the Mobile Ads SDK handler/value supplier interface.
package supply;

public interface ObjectFactory {
    Object createHandler();

    String getValue();
}
