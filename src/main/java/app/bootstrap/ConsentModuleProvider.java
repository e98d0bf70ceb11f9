/*
 * Builds one of two objects from seven stored suppliers, choosing by which factory method is
 * called. d() resolves the slots as consent-module types and passes six of the values into a new
 * l_2. get() resolves them as a context, a registry, event stores, an executor and a response,
 * then adds two new AdUtils instances. The fields are untyped, so the objects placed in them must
 * match the casts of whichever method is used. The typed constructor fills them for d(), and the
 * empty constructor leaves them all null.
 */
package app.bootstrap;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.internal.consent_sdk.a0_2;
import com.google.android.gms.internal.consent_sdk.a6_2;
import com.google.android.gms.internal.consent_sdk.e7;
import com.google.android.gms.internal.consent_sdk.f7;
import com.google.android.gms.internal.consent_sdk.g7;
import com.google.android.gms.internal.consent_sdk.o_2;
import com.google.android.gms.internal.consent_sdk.q_2;
import com.google.android.gms.internal.consent_sdk.t_2;

import ads.util.AdUtils;
import api.ApiResponse;
import eventstore.EventStore;
import factory.ObjectFactory;
import registry.ServiceRegistry;
import supply.InstanceSupplier;

import java.util.concurrent.Executor;

public final class ConsentModuleProvider implements ObjectFactory, f7 {

    /**
     * Each slot is read differently per method; for instance, contextProvider is cast to g7 in d()
     * but to InstanceSupplier in get().
     */
    public Object contextProvider;
    public Object configProvider;
    public Object storageProvider;
    public Object executorProvider;
    public Object snapshotProvider;
    public Object schedulerProvider;
    public Object localeProvider;

    public ConsentModuleProvider(a6_2 contextProvider, e7 configProvider, e7 storageProvider, e7 executorProvider, a6_2 snapshotProvider, o_2 schedulerProvider, e7 localeProvider) {
        this.contextProvider = contextProvider;
        this.configProvider = configProvider;
        this.storageProvider = storageProvider;
        this.executorProvider = executorProvider;
        this.snapshotProvider = snapshotProvider;
        this.schedulerProvider = schedulerProvider;
        this.localeProvider = localeProvider;
    }

    @Override
    public final Object d() {
        Application context = (Application) ((g7) this.contextProvider).d();
        com.google.android.gms.internal.consent_sdk.b_2 instanceManager = (com.google.android.gms.internal.consent_sdk.b_2) ((g7) this.configProvider).d();
        t_2 requestHeadersFactory = (t_2) ((e7) this.storageProvider).d();
        com.google.android.gms.internal.consent_sdk.h_2 dataStore = (com.google.android.gms.internal.consent_sdk.h_2) ((g7) this.executorProvider).d();
        // Unlike its neighbours, this supplier is not invoked; its field i is read directly.
        q_2 packageInfo = (q_2) ((a6_2) this.snapshotProvider).i;
        a0_2 avidAdSessionContextProvider = (a0_2) ((g7) this.localeProvider).d();
        // The scheduler slot is passed on as it is rather than asked for a value.
        o_2 applicationInfo = (o_2) this.schedulerProvider;
        
        // The argument order differs from the resolution order: the scheduler value goes fifth,
        // after the value read from the snapshot slot.
        return new com.google.android.gms.internal.consent_sdk.l_2(context, requestHeadersFactory, dataStore, packageInfo, applicationInfo, avidAdSessionContextProvider);
    }

    @Override
    public final Object get() {
        Context context = (Context) ((InstanceSupplier) this.contextProvider).get();
        ServiceRegistry instanceManager = (ServiceRegistry) ((InstanceSupplier) this.configProvider).get();
        EventStore requestHeadersFactory = (EventStore) ((InstanceSupplier) this.storageProvider).get();
        // The locale slot must itself hold an ApiResponse, and the result of its get() is cast
        // back to ApiResponse.
        ApiResponse avidAdSessionContextProvider = (ApiResponse) ((ApiResponse) this.localeProvider).get();
        Executor dataStore = (Executor) ((InstanceSupplier) this.executorProvider).get();
        EventStore packageInfo = (EventStore) ((InstanceSupplier) this.snapshotProvider).get();
        // Two new AdUtils, built with arguments 7 and 6, are created on every call rather than
        // taken from suppliers, so no two results share them.
        AdUtils applicationInfo = new AdUtils(7);
        AdUtils gMSCoreAdAssets = new AdUtils(6);
        EventStore session = (EventStore) ((InstanceSupplier) this.schedulerProvider).get();
        
        return new com.google.android.gms.internal.consent_sdk.d(context, instanceManager, requestHeadersFactory, avidAdSessionContextProvider, dataStore, packageInfo, applicationInfo, gMSCoreAdAssets, session);
    }

    /**
     * Leaves every field null, so all slots must be assigned before d() or get() is called;
     * otherwise the first cast-and-call fails with a NullPointerException.
     */
    public ConsentModuleProvider() { }
}
