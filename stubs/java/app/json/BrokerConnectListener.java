// Stand-in for a Kotlin collections facade level (CollectionsKt chain); declares nothing.
package app.json;

public abstract class BrokerConnectListener extends ListBase {
}
