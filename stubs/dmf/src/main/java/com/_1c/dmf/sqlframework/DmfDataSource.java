// Stand-in for the runtime's data mapping framework (DMF): the data source the framework works through.
package com._1c.dmf.sqlframework;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Consumer;
import javax.sql.DataSource;

/**
 * Connections of one database server of a known version.
 */
public final class DmfDataSource {
    private final DataSource dataSource;
    private final IDbmsVersion version;
    private final Consumer<Connection> evictor;
    private final boolean dmlTabLock;

    /**
     * @param evictor removes a broken connection from its pool
     * @param dmlTabLock whether data changes lock whole tables (WITH (TABLOCK)), as migrations do
     */
    public DmfDataSource(DataSource dataSource, IDbmsVersion version, Consumer<Connection> evictor, boolean dmlTabLock) {
        this.dataSource = dataSource;
        this.version = version;
        this.evictor = evictor;
        this.dmlTabLock = dmlTabLock;
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public void evictConnection(Connection connection) {
        evictor.accept(connection);
    }

    public IDbmsVersion getVersion() {
        return version;
    }

    public boolean isDmlTabLock() {
        return dmlTabLock;
    }
}
