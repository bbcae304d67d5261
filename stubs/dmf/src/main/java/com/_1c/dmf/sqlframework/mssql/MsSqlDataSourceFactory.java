// Stand-in for the runtime's data mapping framework (DMF): creates its data sources for MS SQL.
package com._1c.dmf.sqlframework.mssql;

import com._1c.dmf.sqlframework.DmfDataSource;
import com._1c.dmf.sqlframework.MsSqlVersion;

import java.sql.Connection;
import java.util.function.Consumer;
import javax.sql.DataSource;

public final class MsSqlDataSourceFactory {
    private MsSqlDataSourceFactory() {
    }

    public static DmfDataSource create(DataSource dataSource, MsSqlVersion version, Consumer<Connection> evictor) {
        return new DmfDataSource(dataSource, version, evictor, false);
    }

    /**
     * @return a data source whose data changes lock whole tables, for migrations
     */
    public static DmfDataSource createWithDmlTabLock(DataSource dataSource, MsSqlVersion version, Consumer<Connection> evictor) {
        return new DmfDataSource(dataSource, version, evictor, true);
    }
}
