/*
 * Runs the inherited broker-jobs contract under Robolectric against a real-mode account config,
 * passing its account number, not its app key, as the second expected string.
 */
package app.market;

import com.jalrorio.mobile.model.AccountConfig;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TossBrokerJobsTest extends BrokerJobsContract {
    public TossBrokerJobsTest() {
        super(new AccountConfig(AccountConfig.Broker.TOSS, AccountConfig.Mode.REAL,
                "tossAppKey0001", "tossAppSecret012345678901", "91", ""), "91", "stck_prpr");
    }
}
