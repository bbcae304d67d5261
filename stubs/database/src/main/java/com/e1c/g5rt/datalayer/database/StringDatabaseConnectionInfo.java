// Stand-in for the runtime's database module: a database given by a connection string.
package com.e1c.g5rt.datalayer.database;

public final class StringDatabaseConnectionInfo implements IDatabaseConnectionInfo {
    private static final long serialVersionUID = 1L;

    private final String connectionString;

    public StringDatabaseConnectionInfo(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getConnectionString() {
        return connectionString;
    }
}
