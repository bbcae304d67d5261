/*
 * Data source that runs one batch of session SET statements on each connection opened through
 * either getConnection overload before returning it; if that batch fails, the connection is closed
 * and the error is rethrown unchecked.
 */
package com.e1c.g5rt.datalayer.mssql.internal;

import com.e1c.g5.datalayer.misc.UseAutoCloseableKt;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/**
 * Источник данных SQLServer.<br>
 * Устанавливает параметры сеанса для каждого нового соединения.
 */
public class SQLServerDataSourceForG5 extends SQLServerDataSource {

    /**
     * Lock waits end with an error after 20000 ms, i.e. 20 seconds, instead of waiting
     * indefinitely.
     */
    private static final String SET_LOCK_TIMEOUT = "SET LOCK_TIMEOUT 20000";
    private static final String SET_ARITHABORT_ON = "SET ARITHABORT ON";
    private static final String SET_ARITHIGNORE_OFF = "SET ARITHIGNORE OFF";
    /**
     * Statements are joined with ';' so one execute call applies all three settings.
     */
    private static final String STATEMENT =
            String.join(";", Arrays.asList(SET_LOCK_TIMEOUT, SET_ARITHABORT_ON, SET_ARITHIGNORE_OFF));

    @Override
    public Connection getConnection(String user, String password) throws SQLServerException {
        Connection connection = super.getConnection(user, password);
        prepareConnection(connection);
        return connection;
    }

    @Override
    public Connection getConnection() throws SQLServerException {
        Connection connection = super.getConnection();
        prepareConnection(connection);
        return connection;
    }

    private void prepareConnection(Connection connection) {
        try {
            try (Statement statement = connection.createStatement()) {
                statement.execute(STATEMENT);
            }
        } catch (SQLException e) {
            // Closes the connection so the caller receives no half-prepared one; RuntimeException
            // wraps e because the getConnection overloads declare only SQLServerException.
            UseAutoCloseableKt.closeFinally(connection, e);
            throw new RuntimeException(e);
        }
    }
}
