// Stand-in for the runtime's database module: a data source handed out by a provider.
package com.e1c.g5rt.datalayer.database;

import com._1c.dmf.sqlframework.DmfDataSource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out the connections of a DMF data source made by a provider.
 */
public final class G5DataSource implements IG5DataSource {
    private final ClosableDatasourceProvider provider;
    private final DmfDataSource dmfDataSource;

    public G5DataSource(ClosableDatasourceProvider provider, DmfDataSource dmfDataSource) {
        this.provider = provider;
        this.dmfDataSource = dmfDataSource;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return dmfDataSource.getConnection();
    }

    @Override
    public DmfDataSource getDmfDataSource() {
        return dmfDataSource;
    }

    public ClosableDatasourceProvider getProvider() {
        return provider;
    }
}
