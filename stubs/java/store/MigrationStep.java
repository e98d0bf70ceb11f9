// Stand-in for androidx DataStore's migration step holder (migrations, clean-up tasks, data).
package store;

import java.util.ArrayList;
import java.util.List;

public final class MigrationStep {
    public final List<?> migrations;
    public final ArrayList<?> cleanUps;
    public final Object data;

    public MigrationStep(List<?> migrations, ArrayList<?> cleanUps, Object data) {
        this.migrations = migrations;
        this.cleanUps = cleanUps;
        this.data = data;
    }
}
