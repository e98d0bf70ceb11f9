/*
 * Runs the inherited broker-jobs contract under Robolectric against a real-mode account config,
 * passing that config's app key and a field name as the two expected strings.
 */
package app.market;

import com.jalrorio.mobile.model.AccountConfig;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KiwoomBrokerJobsTest extends BrokerJobsContract {
    public KiwoomBrokerJobsTest() {
        super(new AccountConfig(AccountConfig.Broker.KIWOOM, AccountConfig.Mode.REAL,
                "kiwoomAppKey0001", "kiwoomSecretKey0123456789", "5012345678", ""), "kiwoomAppKey0001", "stck_prpr");
    }
}
