// Stand-in for a numbered method-reference supplier (kind 6: new jsoup Elements).
package factory;

import org.jsoup.select.Elements;

import java.util.function.Supplier;

public final class SupplierGroup implements Supplier<Elements> {
    public SupplierGroup(int kind) {
    }

    @Override
    public Elements get() {
        return new Elements();
    }
}
