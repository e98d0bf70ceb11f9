/*
 * Runs the inherited broker-jobs contract under Robolectric against a real-mode account config,
 * passing its app key and the field name "price" as the expected strings.
 */
package app.market;

import com.jalrorio.mobile.model.AccountConfig;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LsBrokerJobsTest extends BrokerJobsContract {
    public LsBrokerJobsTest() {
        super(new AccountConfig(AccountConfig.Broker.LS, AccountConfig.Mode.REAL,
                "lsAppKey00001", "lsAppSecret012345678901", "5512345601", ""), "lsAppKey00001", "price");
    }
}
