/*
 * Runs MsSqlDatasourceProvider against SqlServerStandIn servers. One server reports a current
 * version, and three report older versions, named by their fields. The servers start once for the
 * whole class, while each test gets a fresh provider that closeProvider closes afterwards. The
 * helpers open their own DriverManager connections, outside the provider's pools, and check its
 * effects through sys.databases and sys.objects. Tests cover acceptance, database creation by
 * server version, data source initialization and its stored version, migration sources, pool
 * closing, drops, and the mapping of server errors to DatabaseConnectionException causes.
 */
package com.e1c.g5rt.datalayer.mssql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.common.DatabaseType;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException.DatabaseExceptionCause;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.IG5DataSource;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import sqlserver.standin.SqlServerStandIn;

class MsSqlDatasourceProviderTest {

    /**
     * These servers are shared by every test, so each test creates databases under names of its
     * own.
     */
    private static SqlServerStandIn server;
    private static SqlServerStandIn server2008;
    private static SqlServerStandIn server2012;
    private static SqlServerStandIn server2014;

    /**
     * JUnit creates a new test instance per method by default, so each test has its own provider
     * and pools.
     */
    private final MsSqlDatasourceProvider provider = new MsSqlDatasourceProvider();

    @BeforeAll
    static void startServers() throws Exception {
        // Port 0 leaves the choice of port to the server object; url reads the actual port back
        // through getPort.
        server = new SqlServerStandIn(0, "sa", "pw", "15.0.2000.5");
        server2008 = new SqlServerStandIn(0, "sa", "pw", "10.50.1600.1");
        server2012 = new SqlServerStandIn(0, "sa", "pw", "11.0.2100.60");
        server2014 = new SqlServerStandIn(0, "sa", "pw", "12.0.2000.8");
    }

    @AfterAll
    static void stopServers() throws Exception {
        server.close();
        server2008.close();
        server2012.close();
        server2014.close();
    }

    @AfterEach
    void closeProvider() {
        provider.close();
    }

    private static String url(SqlServerStandIn on, String database) {
        return "jdbc:sqlserver://localhost;port=" + on.getPort() + ";database=" + database + ";user=sa;password=pw";
    }

    private static IDatabaseConnectionInfo info(String database) {
        return new StringDatabaseConnectionInfo(url(server, database));
    }

    /**
     * This builds a typed MsSqlConnectionInfo with the no-durability flag set, so the flag reaches
     * createDatabase.
     */
    private static MsSqlConnectionInfo noDurability(SqlServerStandIn on, String database) {
        return MsSqlConnectionInfo.getBuilderInitializedWith(url(on, database)).setNoDurability(true).build();
    }

    /** The first column of the query's rows, joined by commas, read over a connection of the driver's own. */
    private static String query(SqlServerStandIn on, String database, String sql) throws SQLException {
        // Each check opens and closes a connection of its own, so what it sees does not depend on
        // the provider's pools.
        try (Connection connection = DriverManager.getConnection(url(on, database))) {
            return query(connection, sql);
        }
    }

    private static void execute(SqlServerStandIn on, String database, String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url(on, database));
                Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private static String query(Connection connection, String sql) throws SQLException {
        StringBuilder result = new StringBuilder();
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                // A comma goes before every value except the first, so rows a and b give "a,b",
                // and no rows give "".
                result.append(result.length() == 0 ? "" : ",").append(resultSet.getString(1));
            }
        }
        return result.toString();
    }

    /**
     * The output is collation, snapshot isolation state, read-committed-snapshot flag, recovery
     * model and delayed durability, separated by spaces. The database name is spliced into the SQL
     * as text, so only the tests' fixed names are passed.
     */
    private static String databaseRow(SqlServerStandIn on, String database) throws SQLException {
        return query(on, "master", "SELECT CONCAT_WS(' ', collation_name, snapshot_isolation_state, is_read_committed_snapshot_on,"
                + " recovery_model_desc, delayed_durability_desc) FROM sys.databases WHERE name = '" + database + "'");
    }

    private static void assertCause(DatabaseExceptionCause cause, Executable executable) {
        // The check passes only if a DatabaseConnectionException is thrown and its cause equals
        // the expected one.
        assertEquals(cause, assertThrows(DatabaseConnectionException.class, executable).getDatabaseExceptionCause());
    }

    @Test
    void acceptsOnlyMsSqlInfosAndConnectionStrings() {
        assertEquals(DatabaseType.MS_SQL_SERVER, provider.getDatabaseType());
        // A typed MsSqlConnectionInfo and a string with the jdbc:sqlserver prefix are accepted. A
        // postgresql URL and an info of an unknown kind are refused.
        assertTrue(provider.accept(MsSqlConnectionInfo.parseConnectionString("jdbc:sqlserver://host;Database=db1;user=sa")));
        assertTrue(provider.accept(info("db1")));
        assertFalse(provider.accept(new StringDatabaseConnectionInfo("jdbc:postgresql://host/db1")));
        assertFalse(provider.accept(new IDatabaseConnectionInfo() {
        }));
        // copyDatabase is unsupported by this provider.
        assertThrows(UnsupportedOperationException.class, () -> provider.copyDatabase(info("db1"), "db2"));
    }

    @Test
    void createsDatabaseWithCollationAndDurabilityByVersion() throws Exception {
        // On the current server the new database gets the _SC collation, snapshot isolation 1,
        // read-committed snapshot on, FULL recovery and delayed durability disabled.
        // createDatabase also installs the three helper functions listed.
        provider.createDatabase(info("created"));
        assertEquals("Cyrillic_General_100_CI_AS_SC 1 TRUE FULL DISABLED", databaseRow(server, "created"));
        assertEquals("CS2_GET_VALUE_DELIMITER,GET_ISO_DAY_OF_WEEK,IANA_TIMEZONE_TO_WINDOWS", query(server, "created",
                "SELECT name FROM sys.objects WHERE name IN ('IANA_TIMEZONE_TO_WINDOWS', 'GET_ISO_DAY_OF_WEEK', 'CS2_GET_VALUE_DELIMITER')"
                        + " ORDER BY name"));

        // With no durability, the 2014 server switches to SIMPLE recovery and FORCED delayed
        // durability. The 2012 server keeps FULL and DISABLED, and the 2008 server also drops the
        // _SC suffix from the collation.
        provider.createDatabase(noDurability(server2014, "fast"));
        assertEquals("Cyrillic_General_100_CI_AS_SC 1 TRUE SIMPLE FORCED", databaseRow(server2014, "fast"));
        provider.createDatabase(noDurability(server2012, "fast"));
        assertEquals("Cyrillic_General_100_CI_AS_SC 1 TRUE FULL DISABLED", databaseRow(server2012, "fast"));
        provider.createDatabase(noDurability(server2008, "fast"));
        assertEquals("Cyrillic_General_100_CI_AS 1 TRUE FULL DISABLED", databaseRow(server2008, "fast"));
    }

    @Test
    void opensDataSourceThatInstallsHelperFunctionsOnce() throws Exception {
        execute(server, "master", "CREATE DATABASE opened");
        // The database was made by plain SQL, so createDataSource does the initialization.
        // Connections come with a 20000 ms lock timeout and ARITHABORT on, and version 1 is stored
        // in _G5_INITIALIZATION_VERSION.
        try (Connection connection = provider.createDataSource(info("opened")).getConnection()) {
            assertEquals("20000", query(connection, "SELECT @@LOCK_TIMEOUT"));
            assertEquals("1", query(connection, "SELECT SESSIONPROPERTY('ARITHABORT')"));
            assertEquals("1", query(connection, "SELECT version FROM _G5_INITIALIZATION_VERSION"));
            // The counts are 39 objects matching each decimal-conversion pattern and 97 objects
            // with CS2 anywhere in the name.
            assertEquals("39,39,97", query(connection, "SELECT COUNT(*) FROM sys.objects WHERE name LIKE 'DECIMAL%TO%CS2'"
                    + " UNION ALL SELECT COUNT(*) FROM sys.objects WHERE name LIKE 'CS2_TO_DECIMAL%'"
                    + " UNION ALL SELECT COUNT(*) FROM sys.objects WHERE name LIKE '%CS2%'"));
            // The timezone function's body holds mappings such as Europe/Moscow and Z to UTC.
            assertEquals("1", query(connection, "SELECT COUNT(*) FROM sys.sql_modules m JOIN sys.objects o ON m.object_id = o.object_id"
                    + " WHERE o.name = 'IANA_TIMEZONE_TO_WINDOWS' AND m.definition LIKE '%WHEN ''Europe/Moscow'' THEN ''Russian Standard Time''%'"
                    + " AND m.definition LIKE '%WHEN ''Z'' THEN ''UTC''%'"));
        }
        // A second provider opens its own pool on the same database. The stored version is already
        // current, so the open does not fail, and the object count stays at 99.
        try (MsSqlDatasourceProvider another = new MsSqlDatasourceProvider()) {
            another.createDataSource(info("opened")).getConnection().close();
        }
        assertEquals("99", query(server, "opened", "SELECT COUNT(*) FROM sys.objects"));
    }

    @Test
    void opensNewPoolAfterInitializationFailed() throws Exception {
        execute(server, "master", "CREATE DATABASE broken");
        // A stored version of 'x' cannot be read as a number, so createDataSource fails with
        // SQLException.
        execute(server, "broken", "CREATE TABLE _G5_INITIALIZATION_VERSION (version NVARCHAR(10))");
        execute(server, "broken", "INSERT INTO _G5_INITIALIZATION_VERSION VALUES ('x')");
        assertThrows(SQLException.class, () -> provider.createDataSource(info("broken")));
        // Once the table is empty, the next createDataSource succeeds and stores version 1, so the
        // pool that failed was not kept for reuse.
        execute(server, "broken", "DELETE FROM _G5_INITIALIZATION_VERSION");
        try (Connection connection = provider.createDataSource(info("broken")).getConnection()) {
            assertEquals("1", query(connection, "SELECT version FROM _G5_INITIALIZATION_VERSION"));
        }
    }

    @Test
    void dropsLegacyComparableStringFunctions() throws Exception {
        execute(server, "master", "CREATE DATABASE legacy");
        // The function bodies are placeholders returning 0. Only their names matter, since opening
        // the data source drops every one of them.
        for (String name : new String[] {"PADDED_LENGTH", "STRING_TO_COMPARABLE_STRING", "COMPARABLE_STRING_TO_STRING",
                "BINARY_TO_COMPARABLE_STRING", "COMPARABLE_STRING_TO_BINARY", "INT_TO_COMPARABLE_STRING", "COMPARABLE_STRING_TO_INT",
                "DATE_TO_COMPARABLE_STRING", "COMPARABLE_STRING_TO_DATE", "TIME_TO_COMPARABLE_STRING", "COMPARABLE_STRING_TO_TIME",
                "DATETIME2_TO_COMPARABLE_STRING", "COMPARABLE_STRING_TO_DATETIME2"}) {
            execute(server, "legacy", "CREATE FUNCTION dbo." + name + "() RETURNS INT BEGIN RETURN 0 END");
        }
        // Scales run from 0 to 38 inclusive, which is 39 functions in each direction.
        for (int scale = 0; scale <= 38; scale++) {
            execute(server, "legacy", "CREATE FUNCTION dbo.NUMERIC_38_" + scale + "_TO_COMPARABLE_STRING() RETURNS INT BEGIN RETURN 0 END");
            execute(server, "legacy", "CREATE FUNCTION dbo.COMPARABLE_STRING_TO_NUMERIC_38_" + scale + "() RETURNS INT BEGIN RETURN 0 END");
        }
        provider.createDataSource(info("legacy")).getConnection().close();
        assertEquals("0", query(server, "legacy", "SELECT COUNT(*) FROM sys.objects WHERE name LIKE '%COMPARABLE%' OR name = 'PADDED_LENGTH'"));
    }

    @Test
    void opensMigrationDataSourceWithTableLock() throws Exception {
        provider.createDatabase(info("migrated"));
        // Only the migration source sets the table-lock flag for DML. Its connections still get
        // the same 20000 ms lock timeout.
        IG5DataSource migration = provider.createMigrationDataSource(info("migrated"));
        assertTrue(migration.getDmfDataSource().isDmlTabLock());
        assertFalse(provider.createDataSource(info("migrated")).getDmfDataSource().isDmlTabLock());
        try (Connection connection = migration.getConnection()) {
            assertEquals("20000", query(connection, "SELECT @@LOCK_TIMEOUT"));
        }
    }

    @Test
    void closesSharedPoolsAndOpensNewOnes() throws Exception {
        provider.createDatabase(info("closed"));
        IG5DataSource first = provider.createDataSource(info("closed"));
        IG5DataSource second = provider.createDataSource(info("closed"));
        // Closing by a parsed MsSqlConnectionInfo shuts the pool that both sources share, even
        // though they were made from an equal string info. Both sources fail afterwards.
        provider.closeDataSource(MsSqlConnectionInfo.parseConnectionString(url(server, "closed")));
        assertThrows(SQLException.class, first::getConnection);
        assertThrows(SQLException.class, second::getConnection);

        // A later createDataSource opens a new pool, and provider.close shuts that pool too.
        IG5DataSource reopened = provider.createDataSource(info("closed"));
        reopened.getConnection().close();
        provider.close();
        assertThrows(SQLException.class, reopened::getConnection);
    }

    @Test
    void dropsDatabaseAfterClosingItsPool() throws Exception {
        provider.createDatabase(info("dropped"));
        provider.createDataSource(info("dropped")).getConnection().close();
        // The connection returned to the pool does not block the drop, because dropDatabase closes
        // the database's pool first.
        provider.dropDatabase(info("dropped"));
        assertEquals("0", query(server, "master", "SELECT COUNT(*) FROM sys.databases WHERE name = 'dropped'"));
        // Dropping a database that is already gone does not throw.
        provider.dropDatabase(info("dropped"));
    }

    @Test
    void translatesKnownServerErrorsOnly() throws Exception {
        // The password is changed by replacing pw in the URL, which is safe here because
        // "password" does not contain that substring.
        assertCause(DatabaseExceptionCause.DATABASE_INVALID_PASSWORD,
                () -> provider.createDataSource(new StringDatabaseConnectionInfo(url(server, "master").replace("pw", "wrong"))));
        assertCause(DatabaseExceptionCause.DATABASE_DOES_NOT_EXIST, () -> provider.createDataSource(info("missing")));
        provider.createDatabase(info("twice"));
        assertCause(DatabaseExceptionCause.DATABASE_ALREADY_EXISTS, () -> provider.createDatabase(info("twice")));
        // An error with no known cause is rethrown as the raw SQLServerException carrying the
        // server's error code.
        assertEquals(3702, assertThrows(SQLServerException.class, () -> provider.dropDatabase(info("master"))).getErrorCode());
    }
}
