package com.e1c.g5rt.datalayer.mssql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.common.DatabaseType;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;

import org.junit.jupiter.api.Test;

class MsSqlDatasourceProviderTest {

    @Test
    void acceptsOnlyMsSqlInfosAndConnectionStrings() {
        try (MsSqlDatasourceProvider provider = new MsSqlDatasourceProvider()) {
            assertEquals(DatabaseType.MS_SQL_SERVER, provider.getDatabaseType());
            assertTrue(provider.accept(MsSqlConnectionInfo.parseConnectionString("jdbc:sqlserver://host;Database=db1;user=sa")));
            assertTrue(provider.accept(new StringDatabaseConnectionInfo("jdbc:sqlserver://host;Database=db1;user=sa")));
            assertFalse(provider.accept(new StringDatabaseConnectionInfo("jdbc:postgresql://host/db1")));
            assertFalse(provider.accept(new IDatabaseConnectionInfo() {
            }));
            assertThrows(UnsupportedOperationException.class,
                    () -> provider.copyDatabase(new StringDatabaseConnectionInfo("jdbc:sqlserver://host;Database=db1;user=sa"), "db2"));
        }
    }
}
