// Stand-in for the runtime's database module: a database failure of a known cause.
package com.e1c.g5rt.datalayer.database;

public class DatabaseConnectionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final DatabaseExceptionCause databaseExceptionCause;

    public DatabaseConnectionException(DatabaseExceptionCause databaseExceptionCause, Exception exception) {
        super(databaseExceptionCause.name(), exception);
        this.databaseExceptionCause = databaseExceptionCause;
    }

    public DatabaseExceptionCause getDatabaseExceptionCause() {
        return databaseExceptionCause;
    }

    /**
     * The failures a caller can act on.
     */
    public enum DatabaseExceptionCause {
        DATABASE_DOES_NOT_EXIST, DATABASE_ALREADY_EXISTS, DATABASE_CONNECTION_PROBLEM, DATABASE_INVALID_PASSWORD
    }
}
