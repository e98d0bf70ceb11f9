/*
 * Builds the app-wide objects once when the process starts: a preferences-backed store, the
 * trade-state database, one gateway per broker behind a router, and a trading service that
 * receives all of them. The three public fields are assigned only in onCreate, so they stay null
 * until it has run.
 */
package com.jalrorio.mobile;

import android.app.Application;

import com.google.android.gms.internal.ads.SecureStore;

import java.util.HashMap;

import app.order.recovery.SectorCatalog;
import app.order.recovery.TradeStateDatabase;
import app.order.recovery.TradingService;

import app.market.BrokerRouter;
import app.market.DbBrokerGateway;
import app.market.KbBrokerGateway;
import app.market.KisBroker;
import app.market.KiwoomBroker;
import app.market.LsBrokerGateway;
import app.market.MarketDataService;
import app.market.SessionStore;

public final class AvsApplication extends Application {
    public SecureStore secureStore;
    public TradeStateDatabase database;
    public TradingService repository;

    @Override
    public final void onCreate() {
        super.onCreate();
        // The store's entries map and preferences are filled in by hand right after construction
        // and before the store is shared with the brokers and the service below.
        SecureStore store = new SecureStore(0);
        store.entries = new HashMap<>();
        store.data = getSharedPreferences("avs_mobile_secure_v1", 0);
        secureStore = store;
        database = new TradeStateDatabase(this, "avs_mobile.db", null, 22);
        KisBroker kis = new KisBroker(secureStore);
        BrokerRouter router = new BrokerRouter(
                kis,
                new KiwoomBroker(secureStore),
                new SessionStore(secureStore),
                new DbBrokerGateway(secureStore, this),
                new LsBrokerGateway(secureStore, this),
                new KbBrokerGateway(secureStore, this));
        repository = new TradingService(secureStore, database, router, new SectorCatalog(this), new MarketDataService());
    }
}
