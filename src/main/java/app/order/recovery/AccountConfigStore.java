/*
 * Reads and writes one broker account's settings in the SecureStore. It stores the chosen broker
 * under "account_broker", that broker's mode under "account_mode" plus a broker suffix, and four
 * credential fields under a broker-and-mode suffix. loadConfig picks the broker, loadConfigFor
 * resolves the mode, and buildConfig fills the fields through readField, which falls back to older
 * key layouts. saveConfig writes the same keys back and, when the credentials differ from the
 * stored ones, removes that broker's cached token entries.
 */
package app.order.recovery;

import com.jalrorio.mobile.model.AccountConfig;
import com.google.android.gms.internal.ads.SecureStore;

import java.util.Locale;

public final class AccountConfigStore {
    public final SecureStore prefs;

    public AccountConfigStore(SecureStore prefs) { this.prefs = prefs; }

    /**
     * Lower-cases with Locale.ROOT so keys don't change with the device locale; KIS gives "_kis".
     */
    public static String brokerSuffix(AccountConfig.Broker b) {
        return "_" + b.name().toLowerCase(Locale.ROOT);
    }

    /**
     * KIS with PAPER gives "_kis_paper", the suffix that credential fields are stored under.
     */
    public static String profileSuffix(AccountConfig.Broker b, AccountConfig.Mode m) {
        return brokerSuffix(b) + "_" + m.name().toLowerCase(Locale.ROOT);
    }

    public AccountConfig loadConfig() {
        AccountConfig.Broker broker;
        // Any exception from valueOf, such as for an unknown name, selects KIS.
        try { broker = AccountConfig.Broker.valueOf(prefs.get("account_broker")); }
        catch (Exception e) { broker = AccountConfig.Broker.KIS; }
        return loadConfigFor(broker);
    }

    public AccountConfig loadConfigFor(AccountConfig.Broker b) {
        String sfx = brokerSuffix(b);
        String rawMode = prefs.get("account_mode" + sfx);
        AccountConfig.Mode mode;
        // A stored "DEMO" is treated as VIRTUAL and the new name is written back, so later reads
        // find "VIRTUAL".
        if ("DEMO".equals(rawMode)) {
            mode = AccountConfig.Mode.VIRTUAL;
            prefs.put("account_mode" + sfx, mode.name());
        } else {
            // A missing or unknown mode name makes valueOf throw, and PAPER is used.
            try { mode = AccountConfig.Mode.valueOf(rawMode); }
            catch (Exception e) { mode = AccountConfig.Mode.PAPER; }
        }
        // VIRTUAL ignores the requested broker and the stored fields and returns a KIS config with
        // empty key, secret and account and product "01".
        if (mode == AccountConfig.Mode.VIRTUAL) {
            return new AccountConfig(AccountConfig.Broker.KIS, mode, AccountConfig.Mode.PAPER, "", "", "", "01");
        }
        return buildConfig(b, mode);
    }

    public AccountConfig buildConfig(AccountConfig.Broker b, AccountConfig.Mode m) {
        String fsfx = profileSuffix(b, m);
        String sfx = brokerSuffix(b);
        String ak = readField("account_app_key", fsfx, sfx, m);
        String as = readField("account_app_secret", fsfx, sfx, m);
        String acc = readField("account_number", fsfx, sfx, m);
        String prod = readField("account_product", fsfx, sfx, m);
        // An empty stored product code defaults to "01".
        if (prod.isEmpty()) prod = "01";
        return new AccountConfig(b, m, ak, as, acc, prod);
    }

    /**
     * Looks up key+fsfx first. If that is empty and the broker's stored mode equals m, it tries
     * key+sfx, and for "_kis" finally the bare key. For example, "account_number" for KIS PAPER
     * tries "account_number_kis_paper", then "account_number_kis" when "account_mode_kis" is
     * "PAPER", then "account_number". isEmpty is called on each result, so get must return
     * non-null strings.
     */
    public String readField(String key, String fsfx, String sfx, AccountConfig.Mode m) {
        String v = prefs.get(key + fsfx);
        if (v.isEmpty()) {
            String legacyMode = prefs.get("account_mode" + sfx);
            if (m.name().equals(legacyMode)) {
                v = prefs.get(key + sfx);
                if (v.isEmpty() && "_kis".equals(sfx)) v = prefs.get(key);
            }
        }
        return v;
    }

    public void saveConfig(AccountConfig config) {
        String sfx = brokerSuffix(config.broker);
        // Reads the stored values before any put below so the comparison sees the old credentials;
        // after the puts it would always find them equal.
        AccountConfig previous = config.isVirtual() ? null : buildConfig(config.broker, config.mode);
        boolean credentialsChanged = previous == null
                || !previous.appKey.equals(config.appKey)
                || !previous.appSecret.equals(config.appSecret)
                || !previous.accountNumber.equals(config.accountNumber)
                || !previous.productCode.equals(config.productCode);
        // A virtual save only switches the broker to KIS and records the mode. It returns before
        // credentials or tokens are touched, even though credentialsChanged is true here.
        if (config.isVirtual()) {
            AccountConfig.Broker virtualBroker = AccountConfig.Broker.KIS;
            prefs.put("account_broker", virtualBroker.name());
            prefs.put("account_mode" + brokerSuffix(virtualBroker), config.mode.name());
            return;
        }
        prefs.put("account_broker", config.broker.name());
        prefs.put("account_mode" + sfx, config.mode.name());

        String fsfx = profileSuffix(config.broker, config.mode);
        prefs.put("account_app_key" + fsfx, config.appKey);
        prefs.put("account_app_secret" + fsfx, config.appSecret);
        prefs.put("account_number" + fsfx, config.accountNumber);
        prefs.put("account_product" + fsfx, config.productCode);
        if (credentialsChanged) {
            // Any broker other than the five named maps to the "ls" prefix.
            String prefix = config.broker == AccountConfig.Broker.KIS ? "kis"
                    : config.broker == AccountConfig.Broker.KIWOOM ? "kiwoom"
                    : config.broker == AccountConfig.Broker.TOSS ? "toss"
                    : config.broker == AccountConfig.Broker.DB ? "db"
                    : config.broker == AccountConfig.Broker.KB ? "kb"
                    : "ls";
            // Removing all three token entries leaves no cached token for the old credentials.
            prefs.remove(prefix + "_access_token");
            prefs.remove(prefix + "_token_expires_at");
            prefs.remove(prefix + "_token_fingerprint");
        }
    }
}
