// Stand-in for the runtime's database module: a data source handed out by a provider.
package com.e1c.g5rt.datalayer.database;

import com._1c.dmf.sqlframework.DmfDataSource;

import java.sql.Connection;
import java.sql.SQLException;

public interface IG5DataSource {

    Connection getConnection() throws SQLException;

    DmfDataSource getDmfDataSource();
}
