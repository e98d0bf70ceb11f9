// Stand-in for androidx DataStore's InitializerApi (update with a migration step).
package store;

public interface UpdateApi {
    void update(MigrationStep step);
}
