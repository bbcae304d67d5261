// Stand-in for the runtime's database module: the base of the datasource providers that the runtime calls.
package com.e1c.g5rt.datalayer.database;

import com._1c.dmf.common.DatabaseType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates, opens and drops the databases of one kind of server. Each public method runs its
 * ...Internal hook; a failure goes through {@link #processException} and is then rethrown.
 */
public abstract class ClosableDatasourceProvider implements AutoCloseable {

    /**
     * Idle timeout of pooled connections, in milliseconds.
     */
    public static final long DEFAULT_IDLE_TIMEOUT = 600_000L;

    /**
     * Version of the initialization that {@link #executeInitialization} runs; a database that stores
     * an older one is initialized again.
     */
    protected static final int INITIALIZATION_VERSION = 1;

    private static final String INITIALIZATION_VERSION_TABLE = "_G5_INITIALIZATION_VERSION";

    public abstract boolean accept(IDatabaseConnectionInfo connectionInfo);

    public abstract DatabaseType getDatabaseType();

    public abstract IDBMSSpecificConversionsProvider getDatabaseSpecificConversionsProvider();

    public IG5DataSource createDataSource(IDatabaseConnectionInfo connectionInfo) throws SQLException {
        return executeWithProcessException(() -> createDataSourceInternal(connectionInfo));
    }

    public IG5DataSource createMigrationDataSource(IDatabaseConnectionInfo connectionInfo) throws SQLException {
        return executeWithProcessException(() -> createMigrationDataSourceInternal(connectionInfo));
    }

    public void createDatabase(IDatabaseConnectionInfo connectionInfo) throws SQLException {
        executeWithProcessException(() -> {
            createDatabaseInternal(connectionInfo);
            return null;
        });
    }

    public void dropDatabase(IDatabaseConnectionInfo connectionInfo) throws SQLException {
        executeWithProcessException(() -> {
            dropDatabaseInternal(connectionInfo);
            return null;
        });
    }

    /**
     * @return the connection info of the copy
     */
    public IDatabaseConnectionInfo copyDatabase(IDatabaseConnectionInfo sourceConnectionInfo, String newDatabaseName)
            throws SQLException {
        return executeWithProcessException(() -> copyDatabaseInternal(sourceConnectionInfo, newDatabaseName));
    }

    public void closeDataSource(IDatabaseConnectionInfo connectionInfo) throws SQLException {
        executeWithProcessException(() -> {
            closeDataSourceInternal(connectionInfo);
            return null;
        });
    }

    @Override
    public void close() {
        try {
            closeInternal();
        } catch (RuntimeException e) {
            processException(e);
            throw e;
        }
    }

    protected abstract IG5DataSource createDataSourceInternal(IDatabaseConnectionInfo connectionInfo) throws SQLException;

    protected abstract IG5DataSource createMigrationDataSourceInternal(IDatabaseConnectionInfo connectionInfo)
            throws SQLException;

    protected abstract void createDatabaseInternal(IDatabaseConnectionInfo connectionInfo) throws SQLException;

    protected abstract void dropDatabaseInternal(IDatabaseConnectionInfo connectionInfo) throws SQLException;

    protected abstract IDatabaseConnectionInfo copyDatabaseInternal(IDatabaseConnectionInfo sourceConnectionInfo,
            String newDatabaseName) throws SQLException;

    protected abstract void closeDataSourceInternal(IDatabaseConnectionInfo connectionInfo) throws SQLException;

    protected abstract void closeInternal();

    /**
     * Throws {@link DatabaseConnectionException} when the failure has a known cause; otherwise returns,
     * and the caller rethrows the failure itself.
     */
    protected void processException(Exception e) {
    }

    /**
     * Runs the block; a failure goes through {@link #processException} and is then rethrown.
     */
    protected <T> T executeWithProcessException(SupplierWithSQLException<T> block) throws SQLException {
        try {
            return block.get();
        } catch (SQLException | RuntimeException e) {
            processException(e);
            throw e;
        }
    }

    /**
     * Runs the command unless the database stores the current initialization version already, then
     * stores that version. The version table must exist.
     */
    protected void executeInitialization(Statement statement, RunnableWithSQLException command) throws SQLException {
        try (ResultSet resultSet = statement.executeQuery("SELECT MAX(version) FROM " + INITIALIZATION_VERSION_TABLE)) {
            if (resultSet.next() && resultSet.getInt(1) >= INITIALIZATION_VERSION) {
                return;
            }
        }
        command.run();
        statement.execute("DELETE FROM " + INITIALIZATION_VERSION_TABLE);
        try (PreparedStatement insert = statement.getConnection().prepareStatement(
                "INSERT INTO " + INITIALIZATION_VERSION_TABLE + " (version) VALUES (?)")) {
            insert.setInt(1, INITIALIZATION_VERSION);
            insert.executeUpdate();
        }
    }

    /**
     * A block that may fail with an {@link SQLException}.
     */
    @FunctionalInterface
    public interface RunnableWithSQLException {
        void run() throws SQLException;
    }

    /**
     * A block that returns a value and may fail with an {@link SQLException}.
     */
    @FunctionalInterface
    public interface SupplierWithSQLException<T> {
        T get() throws SQLException;
    }
}
