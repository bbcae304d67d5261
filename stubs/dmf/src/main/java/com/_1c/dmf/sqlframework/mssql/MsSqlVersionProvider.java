// Stand-in for the runtime's data mapping framework (DMF): reads the MS SQL Server version.
package com._1c.dmf.sqlframework.mssql;

import com._1c.dmf.sqlframework.MsSqlVersion;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class MsSqlVersionProvider {
    private MsSqlVersionProvider() {
    }

    /**
     * @return the server's version, from the major number of its product version, e.g. 15 of
     *         "15.0.2000.5"
     */
    public static MsSqlVersion getVersion(Statement statement) throws SQLException {
        try (ResultSet resultSet = statement.executeQuery("SELECT SERVERPROPERTY('ProductVersion')")) {
            if (!resultSet.next()) {
                throw new SQLException("No product version");
            }
            return new MsSqlVersion(Integer.parseInt(resultSet.getString(1).split("\\.")[0]));
        }
    }
}
