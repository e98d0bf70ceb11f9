/*
 * Immutable holder for one navigation entry: a label, a numeric id, a route string and an icon
 * name, all set once in the constructor.
 */
package app.chart;

public final class NavItem {

    public final String label;

    public final long id;

    public final String route;

    public final String iconName;

    public NavItem(String label, long id, String route, String iconName) {
        this.label = label;
        this.id = id;
        this.route = route;
        this.iconName = iconName;
    }
}
