/*
 * Creates and caches pooled connections to MS SQL Server databases, one HikariCP pool per distinct
 * MsSqlConnectionInfo, and also creates and drops the databases themselves. Connection info
 * arrives as an MsSqlConnectionInfo or as a connection string that is parsed on each call; equal
 * infos share one entry in a concurrent map. A new pool reads the server version once and then
 * runs schema initialization through the overridden executeInitialization hook. Only after that is
 * it handed out, wrapped in a DMF data source. Creating and dropping a database use a separate,
 * unpooled connection to the master database, and SQL Server errors are mapped by error code to
 * DatabaseConnectionException causes.
 */
package com.e1c.g5rt.datalayer.mssql;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sqlframework.MsSqlVersion;
import com._1c.dmf.sqlframework.mssql.MsSqlDataSourceFactory;
import com._1c.dmf.sqlframework.mssql.MsSqlVersionProvider;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.datalayer.database.ClosableDatasourceProvider;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException.DatabaseExceptionCause;
import com.e1c.g5rt.datalayer.database.G5DataSource;
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.IG5DataSource;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.mssql.internal.ComparableStringFunctionsCreator;
import com.e1c.g5rt.datalayer.mssql.internal.DmfFunctionCreator;
import com.e1c.g5rt.datalayer.mssql.internal.LegacyComparableStringFunctionsDropper;
import com.e1c.g5rt.datalayer.mssql.internal.MsSqlSpecificConversionsProvider;
import com.e1c.g5rt.datalayer.mssql.internal.SQLServerDataSourceForG5;
import com.google.common.base.Strings;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;
import com.microsoft.sqlserver.jdbc.SQLServerException;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Datasource provider for MS SQL servers
 */
public class MsSqlDatasourceProvider extends ClosableDatasourceProvider {

    /**
     * Database the unpooled admin connection opens for CREATE and DROP, since the target database
     * may not exist.
     */
    private static final String MASTER_DATABASE_NAME = "master";

    private static final Logger LOGGER = LoggerFactory.getLogger(MsSqlDatasourceProvider.class);

    /**
     * Pool limits shared by regular and migration data sources; a minimum idle count of 0 lets
     * Hikari retire every idle connection after the idle timeout.
     */
    private static final int MAX_POOL_SIZE = 1000;
    private static final int MIN_IDLE_POOL_SIZE = 0;

    // Таймаут простоя соединений
    private final long idleTimeout;

    /**
     * Keyed by MsSqlConnectionInfo equality; entries are added with putIfAbsent and removed on
     * init failure, close or drop.
     */
    private final ConcurrentMap<MsSqlConnectionInfo, ConnectionProviderItems> dataSources = new ConcurrentHashMap<>();

    public MsSqlDatasourceProvider() {
        this(DEFAULT_IDLE_TIMEOUT);
    }

    /**
     * Конструктор
     * @param idleTimeout Таймаут простоя соединений
     */
    public MsSqlDatasourceProvider(final long idleTimeout) {
        // Passed to HikariConfig.setIdleTimeout, which takes milliseconds; the no-argument
        // constructor uses the inherited default.
        this.idleTimeout = idleTimeout;
    }

    /**
     * On a miss the pool and its version read are created outside the map, then published with
     * putIfAbsent, and the value actually stored in the map is used from then on.
     */
    private ConnectionProviderItems getOrCreateDataSource(final MsSqlConnectionInfo connectionInfo, final int minIdlePoolSize, final int maxPoolSize)
            throws SQLException {
        ConnectionProviderItems result = dataSources.get(connectionInfo);
        if (result == null) {
            LOGGER.info("Creating new datasource for {}", connectionInfo);
            final HikariDataSource dataSource = createHikariDataSource(connectionInfo, minIdlePoolSize, maxPoolSize);
            final ConnectionProviderItems newProviderItems = new ConnectionProviderItems(dataSource);
            // When two threads miss at the same time, both build a pool; the thread whose
            // putIfAbsent loses closes its own pool and continues with the stored one.
            dataSources.putIfAbsent(connectionInfo, newProviderItems);
            result = dataSources.get(connectionInfo);
            if (result != newProviderItems) { // this databaseInfo already has a provider
                newProviderItems.close();
            }
            final HikariDataSource resultDataSource = result.dataSource;
            // Initialization runs on every miss, including for the winning pool created by another
            // thread, so it must stay idempotent. A pool that failed it is closed and leaves the map.
            try {
                executeWithProcessException(() -> {
                    performIdempotentInit(resultDataSource);
                    return null;
                });
            } catch (final SQLException | RuntimeException ex) {
                // The two-argument remove leaves the map unchanged if a different pool is now
                // stored under this key.
                dataSources.remove(connectionInfo, result);
                throw ex;
            }
        }
        return result;
    }

    /**
     * Wraps a driver data source for the target database in a Hikari pool; the pool name combines
     * server and database, and MBean registration exposes the pool through JMX.
     */
    private HikariDataSource createHikariDataSource(final MsSqlConnectionInfo connectionInfo, final int minIdlePoolSize, final int maxPoolSize) {
        final SQLServerDataSource jdbcDriverDataSource = createDataSource(connectionInfo, connectionInfo.getDatabase());

        final HikariConfig config = new HikariConfig();
        config.setRegisterMbeans(true);
        config.setPoolName("ms-sql-pool-" + connectionInfo.getServer() + "-" + connectionInfo.getDatabase());
        config.setMinimumIdle(minIdlePoolSize);
        config.setMaximumPoolSize(maxPoolSize);
        config.setIdleTimeout(this.idleTimeout);
        config.setDataSource(jdbcDriverDataSource);
        return new HikariDataSource(config);
    }

    @Override
    protected IG5DataSource createDataSourceInternal(final IDatabaseConnectionInfo connectionInfo) throws SQLException {
        final MsSqlConnectionInfo msSqlConnectionInfo = getMsSqlConnectionInfo(connectionInfo);
        final ConnectionProviderItems providerItems = getOrCreateDataSource(msSqlConnectionInfo, MIN_IDLE_POOL_SIZE, MAX_POOL_SIZE);
        // The evictConnection callback lets the DMF layer drop a connection from the pool; the
        // migration variant uses the same cached pool and version and differs only in calling
        // createWithDmlTabLock.
        return new G5DataSource(this,
                MsSqlDataSourceFactory.create(providerItems.dataSource, providerItems.version, providerItems.dataSource::evictConnection));
    }

    @Override
    protected void closeInternal() {
        // Every pool is closed before the map is cleared.
        for (final ConnectionProviderItems connectionProviderItems : this.dataSources.values()) {
            connectionProviderItems.close();
        }
        this.dataSources.clear();
    }

    @Override
    protected void closeDataSourceInternal(IDatabaseConnectionInfo connectionInfo) {
        // Removing before closing means the map no longer returns this pool while it is being
        // closed.
        final ConnectionProviderItems providerItems = this.dataSources.remove(getMsSqlConnectionInfo(connectionInfo));
        if (providerItems != null) {
            providerItems.close();
        }
    }

    @Override
    protected IG5DataSource createMigrationDataSourceInternal(IDatabaseConnectionInfo connectionInfo) throws SQLException {
        final MsSqlConnectionInfo msSqlConnectionInfo = getMsSqlConnectionInfo(connectionInfo);
        final ConnectionProviderItems providerItems = getOrCreateDataSource(msSqlConnectionInfo, MIN_IDLE_POOL_SIZE, MAX_POOL_SIZE);
        return new G5DataSource(this,
                MsSqlDataSourceFactory.createWithDmlTabLock(providerItems.dataSource, providerItems.version, providerItems.dataSource::evictConnection));
    }

    @Override
    public IDBMSSpecificConversionsProvider getDatabaseSpecificConversionsProvider() {
        return MsSqlSpecificConversionsProvider.INSTANCE;
    }

    @Override
    protected void createDatabaseInternal(IDatabaseConnectionInfo connectionInfo) throws SQLException {
        final MsSqlConnectionInfo msSqlConnectionInfo = getMsSqlConnectionInfo(connectionInfo);
        // Connects to master because the target database does not exist yet; this connection is
        // unpooled and is closed once the statements have run.
        try (Connection connection = createMasterDataSource(msSqlConnectionInfo).getConnection()) {
            doCreateInternal(msSqlConnectionInfo, connection);
        }
        // The new database gets its own pool, initialized before it is registered.
        // ConnectionProviderItems reads the version and closes the pool if that fails. If another
        // thread has registered a pool for the same info meanwhile, the new pool is closed.
        HikariDataSource hikariDataSource = createHikariDataSource(msSqlConnectionInfo, MIN_IDLE_POOL_SIZE, MAX_POOL_SIZE);
        performIdempotentInit(hikariDataSource);
        ConnectionProviderItems dataSourceInfo = new ConnectionProviderItems(hikariDataSource);
        this.dataSources.putIfAbsent(msSqlConnectionInfo, dataSourceInfo);
        if (this.dataSources.get(msSqlConnectionInfo) != dataSourceInfo) {
            hikariDataSource.close();
        }
    }

    @Override
    protected void dropDatabaseInternal(IDatabaseConnectionInfo connectionInfo) throws SQLException {
        final MsSqlConnectionInfo msSqlConnectionInfo = getMsSqlConnectionInfo(connectionInfo);
        // The cached pool is closed and forgotten first, so its connections are gone before DROP
        // DATABASE runs from master.
        closeDataSourceInternal(msSqlConnectionInfo);
        try (Connection connection = createMasterDataSource(msSqlConnectionInfo).getConnection()) {
            doDropInternal(msSqlConnectionInfo, connection);
        }
    }

    @Override
    public boolean accept(final IDatabaseConnectionInfo connectionInfo) {
        if (connectionInfo instanceof MsSqlConnectionInfo) {
            return true;
        } else if (connectionInfo instanceof StringDatabaseConnectionInfo) {
            // The prefix match is case-sensitive; the string is only parsed later, in
            // getMsSqlConnectionInfo.
            final String connectionString = ((StringDatabaseConnectionInfo)connectionInfo).getConnectionString();
	        //noinspection CallToStringStartsWithCanBeReplacedByCallToStartsWithIgnoreCase
            return connectionString.startsWith(MsSqlConnectionInfo.CONNECTION_STRING_PREFIX);
        }
        return false;
    }

    @Override
    protected IDatabaseConnectionInfo copyDatabaseInternal(IDatabaseConnectionInfo sourceConnectionInfo, String newDatabaseName) {
        // Copying databases is not supported by this provider; every call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.MS_SQL_SERVER;
    }

    private void performIdempotentInit(HikariDataSource hikariDataSource) throws SQLException {
        // One pooled connection serves all initialization statements, which run in a fixed order:
        // DMF functions, then removal of the legacy comparable-string functions, then creation of
        // the current ones.
        try (Connection connection = hikariDataSource.getConnection();
                Statement statement = connection.createStatement()) {
            executeInitialization(statement, () -> {
                DmfFunctionCreator.create(statement);
                LegacyComparableStringFunctionsDropper.drop(statement);
                ComparableStringFunctionsCreator.create(statement);
            });
        } catch (final SQLException ex) {
            // A failed init closes the whole pool; getOrCreateDataSource then also removes it from
            // the map.
            hikariDataSource.close();
            throw ex;
        }
    }

    @Override
    protected void executeInitialization(Statement statement, RunnableWithSQLException command) throws SQLException {
        // The initialization version table is created before the inherited logic runs the command.
        DmfFunctionCreator.createInitializationVersionTable(statement);
        super.executeInitialization(statement, command);
    }

    @Override
    protected void processException(Exception e) {
        DatabaseExceptionCause cause = null;
        // Walks the cause chain and uses only the first SQLServerException found; for example, a
        // wrapper around one with error code 4060 becomes DATABASE_DOES_NOT_EXIST.
        for (Throwable current = e; current != null; current = current.getCause()) {
            if (current instanceof SQLServerException) {
                cause = getDatabaseExceptionCause((SQLServerException)current);
                break;
            }
        }
        // When no code is recognized, the method returns normally and leaves handling of e to its
        // caller.
        if (cause != null) {
            throw new DatabaseConnectionException(cause, e);
        }
    }

    /**
     * A connection string is parsed anew on each call; the parsed info equals the cached key
     * because equals compares field values, so the same pool is found.
     */
    private static MsSqlConnectionInfo getMsSqlConnectionInfo(final IDatabaseConnectionInfo connectionInfo) {
        if (connectionInfo instanceof MsSqlConnectionInfo) {
            return (MsSqlConnectionInfo)connectionInfo;
        } else if (connectionInfo instanceof StringDatabaseConnectionInfo) {
            final String connectionString = ((StringDatabaseConnectionInfo)connectionInfo).getConnectionString();
            return MsSqlConnectionInfo.parseConnectionString(connectionString);
        }

        throw new IllegalArgumentException();
    }

    private static SQLServerDataSource createMasterDataSource(final MsSqlConnectionInfo msSqlConnectionInfo) {
        return createDataSource(msSqlConnectionInfo, MASTER_DATABASE_NAME);
    }

    /**
     * Builds an unpooled driver data source. With no user name it switches to integrated
     * authentication; otherwise it sets user and password.
     */
    private static SQLServerDataSource createDataSource(final MsSqlConnectionInfo msSqlConnectionInfo, final String databaseName) {
        final SQLServerDataSource jdbcDriverDataSource = new SQLServerDataSourceForG5();
        jdbcDriverDataSource.setServerName(msSqlConnectionInfo.getServer());
        jdbcDriverDataSource.setPortNumber(msSqlConnectionInfo.getPort());
        jdbcDriverDataSource.setDatabaseName(databaseName);
        // The instance name is set only when one was given.
        if (msSqlConnectionInfo.getInstance() != null) {
            jdbcDriverDataSource.setInstanceName(msSqlConnectionInfo.getInstance());
        }
        if (Strings.isNullOrEmpty(msSqlConnectionInfo.getUser())) {
            jdbcDriverDataSource.setIntegratedSecurity(true);
        } else {
            jdbcDriverDataSource.setUser(msSqlConnectionInfo.getUser());
            jdbcDriverDataSource.setPassword(msSqlConnectionInfo.getPassword());
        }
        return jdbcDriverDataSource;
    }

    private static void doCreateInternal(final MsSqlConnectionInfo info, Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            final MsSqlVersion version = MsSqlVersionProvider.getVersion(statement);
            final String collation;
            // A 2012-or-newer server gets the supplementary-character (_SC) collation; an older
            // one gets the variant without it.
            if (version.compareTo(MsSqlVersion.MSSQL2012) >= 0) {
                collation = "Cyrillic_General_100_CI_AS_SC";
            } else {
                collation = "Cyrillic_General_100_CI_AS";
            }
            final String createQuery = "CREATE DATABASE " + info.getDatabase() + " COLLATE " + collation;
            statement.execute(createQuery);
            // Both snapshot-isolation settings are sent together in one execute call after the
            // database exists.
            String alterDatabaseQuery =
                    "ALTER DATABASE " + info.getDatabase() + " SET ALLOW_SNAPSHOT_ISOLATION ON;" +
                            "ALTER DATABASE " + info.getDatabase() + " SET READ_COMMITTED_SNAPSHOT ON;";
            // Simple recovery and forced delayed durability are added only when the flag is set
            // and the server is 2014 or newer; otherwise the flag has no effect.
            if (info.getNoDurability() && (version.compareTo(MsSqlVersion.MSSQL2014) >= 0)) {
                alterDatabaseQuery +=
                        "ALTER DATABASE " + info.getDatabase() + " SET RECOVERY SIMPLE;" +
                                "ALTER DATABASE " + info.getDatabase() + " SET DELAYED_DURABILITY = FORCED;";
            }
            statement.execute(alterDatabaseQuery);
            LOGGER.info("Database created {}", info.getDatabase());
        }
    }

    private static void doDropInternal(final MsSqlConnectionInfo info, final Connection connection) throws SQLException {
        // Dropping a database that does not exist does nothing.
        if (isDatabaseExists(connection, info.getDatabase())) {
            try (Statement statement = connection.createStatement()) {
                final String query = "DROP DATABASE " + info.getDatabase();
                statement.execute(query);
            }
        }
    }

    private static boolean isDatabaseExists(final Connection connection, String databaseName) throws SQLException {
        // The name is bound as a parameter and compared case-insensitively; the count query yields
        // one row, and the result is true only when the count is exactly 1.
        final String query = "SELECT count(name) FROM sys.databases WHERE upper(name) = upper(?)";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, databaseName);
            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();
                final int result = resultSet.getInt(1);
                return result == 1;
            }
        }
    }

    /**
     * Borrows one pooled connection just to read the version; ConnectionProviderItems calls it
     * once per pool.
     */
    private static MsSqlVersion getMsSqlVersion(final HikariDataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            return MsSqlVersionProvider.getVersion(statement);
        }
    }

    /**
     * Any error code not listed returns null, and processException then throws nothing.
     */
    @Nullable
    private static DatabaseExceptionCause getDatabaseExceptionCause(SQLServerException e) {
        switch (e.getErrorCode()) {
            case 2702:
            case 4060:
                return DatabaseExceptionCause.DATABASE_DOES_NOT_EXIST;
            case 1801:
                return DatabaseExceptionCause.DATABASE_ALREADY_EXISTS;
            case 2:
            case 53:
            case -1:
                return DatabaseExceptionCause.DATABASE_CONNECTION_PROBLEM;
            case 18456:
            case 18486:
            case 18488:
                return DatabaseExceptionCause.DATABASE_INVALID_PASSWORD;
            default:
                return null;
        }
    }

    /**
     * Pairs a pool with the server version read from it once, when the pair is created.
     */
    private static final class ConnectionProviderItems {
        private final HikariDataSource dataSource;
        private final MsSqlVersion version;

        /**
         * The constructor opens a connection to read the server version; when that fails, it closes
         * the pool and rethrows.
         */
        private ConnectionProviderItems(final HikariDataSource dataSource) throws SQLException {
            this.dataSource = dataSource;
            try {
                this.version = getMsSqlVersion(dataSource);
            } catch (final SQLException ex) {
                dataSource.close();
                throw ex;
            }
        }

        public void close() {
            this.dataSource.close();
        }
    }
}
