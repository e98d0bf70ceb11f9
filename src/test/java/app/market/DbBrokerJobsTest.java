/*
 * Runs every BrokerJobsContract check for a DB broker account in real mode, with the app key as
 * the server-side account key and Prpr as the quote field.
 */
package app.market;

import com.jalrorio.mobile.model.AccountConfig;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbBrokerJobsTest extends BrokerJobsContract {
    public DbBrokerJobsTest() {
        super(new AccountConfig(AccountConfig.Broker.DB, AccountConfig.Mode.REAL,
                "dbAppKey00001", "dbAppSecret012345678901", "7012345601", ""), "dbAppKey00001", "Prpr");
    }
}
