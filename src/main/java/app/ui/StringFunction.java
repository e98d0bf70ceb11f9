/*
 * A Function from a String to a value, backed by TradingService: kind 0 looks the key up in the
 * app state database, and any other kind asks the service to resolve it.
 */
package app.ui;

import app.order.recovery.TradingService;

import java.util.function.Function;

public final class StringFunction implements Function {
    public final int kind;
    public final TradingService service;

    public StringFunction(TradingService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object apply(Object o) {
        switch (this.kind) {
            case 0:
                String key = (String) o;
                // Returns whatever the database holds for the key, without any conversion.
                return this.service.database.getAppState(key);
            default:
                return this.service.resolveValue((String) o);
        }
    }
}
