/*
 * Checks that account credentials and access tokens survive into a new SecureStore instance. It
 * also checks that saving a different app key clears the stored broker token. Each store reads the
 * same shared preferences file. What a second store returns must therefore have been written
 * through to preferences, not only held in the first store's entries map.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.order.recovery.AccountConfigStore;
import com.jalrorio.mobile.model.AccountConfig;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The secure store as AvsApplication builds it keeps credentials and tokens across instances. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SecureStoreTest {

    /**
     * Builds a store the way the app does. Each call gets an empty entries map, so it starts
     * without any cached values from an earlier instance.
     */
    private static SecureStore openStore() {
        Context context = RuntimeEnvironment.getApplication();
        SecureStore store = new SecureStore(0);
        store.entries = new HashMap<>();
        store.data = context.getSharedPreferences("avs_mobile_secure_v1", 0);
        return store;
    }

    @Test
    public void keepsAccountAndTokenAcrossNewStoreAndDropsTokenWhenCredentialsChange() {
        SecureStore first = openStore();
        new AccountConfigStore(first).saveConfig(new AccountConfig(AccountConfig.Broker.KIS, AccountConfig.Mode.PAPER, "key-1", "secret-1", "12345678", "01"));
        first.put("kis_access_token", "token-1");

        // Opened after the writes above, this store can only see them through the preferences
        // file.
        SecureStore second = openStore();
        AccountConfig loaded = new AccountConfigStore(second).loadConfig();
        assertEquals(AccountConfig.Broker.KIS, loaded.broker);
        assertEquals("key-1", loaded.appKey);
        assertEquals("12345678", loaded.accountNumber);
        assertEquals("token-1", second.get("kis_access_token"));
        // A key that was never written reads as an empty string.
        assertEquals("", second.get("kiwoom_access_token"));

        // Only the app key changes. The saved KIS token is cleared, both in this store and in a
        // store opened afterwards.
        new AccountConfigStore(second).saveConfig(new AccountConfig(AccountConfig.Broker.KIS, AccountConfig.Mode.PAPER, "key-2", "secret-1", "12345678", "01"));
        assertEquals("", second.get("kis_access_token"));
        assertEquals("", openStore().get("kis_access_token"));
        assertEquals("key-2", new AccountConfigStore(openStore()).loadConfig().appKey);
    }
}
