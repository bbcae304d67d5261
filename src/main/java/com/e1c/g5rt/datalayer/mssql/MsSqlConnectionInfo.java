/*
 * Holds the settings needed to reach one MS SQL Server database as an immutable value: server,
 * port, optional instance, database, credentials and a no-durability flag. It also turns a
 * JDBC-style connection string into such a value. Parsing splits the string into key/value parts
 * and resolves server, port and instance, which may be given together or under separate keys. The
 * results go into the nested Builder, whose setters check each value, and build() checks that a
 * server is set. equals and hashCode make the object usable as a map key, and toString renders a
 * connection string without the password.
 */
package com.e1c.g5rt.datalayer.mssql;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.mssql.internal.IMessageList;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.G5Strings;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores information about MS SQL connection
 */
public final class MsSqlConnectionInfo implements IDatabaseConnectionInfo {
    @SuppressWarnings("NonConstantFieldWithUpperCaseName")
    private static final long serialVersionUID = 1L;

    /**
     * Removed from a connection string before it is parsed; the provider also checks for it to
     * recognize MS SQL connection strings.
     */
    public static final String CONNECTION_STRING_PREFIX = "jdbc:sqlserver://";
    /**
     * Port the Builder starts with; toString leaves it out of the rendered string.
     */
    public static final int DEFAULT_PORT = 1433;
    /**
     * Map key under which the parser stores a part that has no '=', that is, a bare server with an
     * optional instance.
     */
    private static final String SERVER_AND_INSTANCE = "";
    private static final String SERVER_CONST_NAME = "Server";
    private static final String INSTANCE_CONST_NAME = "Instance";
    private static final String DATABASE_CONST_NAME = "Database";
    private static final String USERID_CONST_NAME = "User Id";
    private static final String USER_CONST_NAME = "user";
    private static final String USERNAME_CONST_NAME = "userName";

    /**
     * Explicit port key; a port may instead follow the server after a colon in a Server= part.
     */
    private static final String PORT_NAME = "port";

    private final String server;
    private final int port;
    private final String databaseName;
    private final String connectUser;
    private final String connectPassword;
    private final String instance;
    /**
     * Set only through the Builder; the public constructor always leaves it false.
     */
    private final boolean noDurability;

    /**
     * @param server server to connect
     * @param port port to connect
     * @param instance instance to connect
     * @param database database to connect
     * @param user user to connect
     * @param password password to connect
     */
    public MsSqlConnectionInfo(final String server, final int port, @Nullable final String instance, final String database, final String user,
            final String password) {
        this.server = server;
        this.port = port;
        this.databaseName = database;
        this.connectUser = user;
        this.connectPassword = password;
        this.instance = instance;
        this.noDurability = false;
    }

    /**
     * @param builder the builder.
     */
    private MsSqlConnectionInfo(final Builder builder) {
        this.server = builder.server;
        this.instance = builder.instance;
        this.port = builder.port;
        // The builder's constructor and setDatabaseName have already checked the name before it
        // reaches this point.
        this.databaseName = builder.getDatabaseName();
        this.connectUser = builder.connectUser;
        this.connectPassword = builder.connectPassword;
        this.noDurability = builder.noDurability;
    }

    /**
     * @return the server.
     */
    public String getServer() {
        return server;
    }

    /**
     * @return the instance.
     */
    @Nullable
    public String getInstance() {
        return instance;
    }

    /**
     * @return the port.
     */
    public int getPort() {
        return port;
    }

    /**
     * @return the database.
     */
    public String getDatabase() {
        return databaseName;
    }

    /**
     * @return the user.
     */
    public String getUser() {
        return connectUser;
    }

    /**
     * @return the password.
     */
    public String getPassword() {
        return connectPassword;
    }

	public boolean getNoDurability() {
		return noDurability;
	}

    /**
     * Compares port, server, instance, database, user and password, treating two nulls as equal;
     * noDurability is not compared, so two infos that differ only in that flag are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        final MsSqlConnectionInfo that = (MsSqlConnectionInfo)o;
        if (this.port != that.port) {
            return false;
        }
        if (this.server != null ? !this.server.equals(that.server) : that.server != null) {
            return false;
        }
        if (this.instance != null ? !this.instance.equals(that.instance) : that.instance != null) {
            return false;
        }
        if (this.databaseName != null ? !this.databaseName.equals(that.databaseName) : that.databaseName != null) {
            return false;
        }
        if (this.connectUser != null ? !this.connectUser.equals(that.connectUser) : that.connectUser != null) {
            return false;
        }
        return this.connectPassword != null ? this.connectPassword.equals(that.connectPassword) : that.connectPassword == null;
    }

    /**
     * Combines the same fields as equals with the multiply-by-31 scheme, hashing a null field as
     * 0, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = this.server != null ? this.server.hashCode() : 0;
        result = (31 * result) + this.port;
        result = (31 * result) + (this.instance != null ? this.instance.hashCode() : 0);
        result = (31 * result) + (this.databaseName != null ? this.databaseName.hashCode() : 0);
        result = (31 * result) + (this.connectUser != null ? this.connectUser.hashCode() : 0);
        result = (31 * result) + (this.connectPassword != null ? this.connectPassword.hashCode() : 0);
        return result;
    }

    /**
     * Creates builder instance configured by connection string
     *
     * @param connectionString Connection string. Example:
     *                         jdbc:sqlserver://SERVERNAME\INSTANCE;Database=DBNAME;User Id=USER;Password=PASSWORD
     * @return builder instance that match the connectionString
     */
    public static Builder getBuilderInitializedWith(final String connectionString) {
        // Every occurrence of the prefix is removed, not only a leading one. The rest is split on
        // ';' and empty parts, for example after a trailing ';', are skipped.
        final String stringWithoutPrefix = connectionString.replace(CONNECTION_STRING_PREFIX, "");
        final String[] partStrings = stringWithoutPrefix.split(";");
        // Keys are lowercased before insertion, so a repeated key keeps its last value:
        // "Database=a;database=b" yields database "b" and never reaches the duplicate checks
        // below.
        final HashMap<String, String> parts = new HashMap<>(partStrings.length);
        for (final String part: partStrings) {
            if (G5Strings.isNullOrEmpty(part)) {
                continue;
            }
            // A part without '=' is taken as the bare server, optionally with a backslash and
            // instance; a part with more than one '=' is rejected as malformed. An empty value is kept.
            final String[] keyAndValue = part.split("=", -1);

            if (keyAndValue.length == 1) {
                final String value = part.trim();
                parts.put(SERVER_AND_INSTANCE, value);
            } else if (keyAndValue.length == 2) {
                // Trimming and lowercasing make key matching case-insensitive; "User Id" keeps its
                // inner space.
                final String key = keyAndValue[0].trim().toLowerCase();
                final String value = keyAndValue[1].trim();
                parts.put(key, value);
            } else {
                throw new IllegalArgumentException(part);
            }
        }

        String database = null;
        String user = null;
        String password = null;
        //Сохраняем строки для порта и инстанса чтобы иметь возможность
        //задавать параметр в явном виде или же неявно вместе с сервером
        String port = null;
        String server = null;
        String instance = null;

        // Each entry sets at most one group of local variables; keys that match none of the
        // branches are ignored.
        for (final Map.Entry<String, String> propWithValue: parts.entrySet()) {
            final String key = propWithValue.getKey().toLowerCase();
            final String value = propWithValue.getValue();

            if (key.equalsIgnoreCase(SERVER_AND_INSTANCE)) {

                // A backslash separates server from instance: "db01\SQLEXPRESS" gives server
                // "db01" and instance "SQLEXPRESS"; any text after a second backslash is dropped.
                final String[] serverAndInstance = value.split("\\\\");
                server = serverAndInstance[0];
                if (serverAndInstance.length > 1) {
                    instance = serverAndInstance[1].trim();
                }
            } else if (key.equalsIgnoreCase(SERVER_CONST_NAME)) {
                // Throws when server was already set by an entry processed earlier.
                if (server != null) {
                    throw new IllegalArgumentException(IMessageList.Messages.server_already_specified());
                }

                // A colon separates server from port: "Server=db01:1500" gives server "db01" and
                // port text "1500", which then conflicts with a later explicit port key.
                final String[] serverAndPort = value.split(":");
                server = serverAndPort[0];
                if (serverAndPort.length > 1) {
                    port = serverAndPort[1].trim();
                }
            } else if (key.equalsIgnoreCase(PORT_NAME)) {
                // Throws when the port was already taken from a Server=host:port entry processed
                // earlier.
                if (port != null) {
                    throw new IllegalArgumentException(IMessageList.Messages.port_already_specified());
                }

                port = value;
            } else if (key.equalsIgnoreCase(INSTANCE_CONST_NAME)) {
                if (instance != null) {
                    throw new IllegalArgumentException(IMessageList.Messages.instance_already_specified());
                }

                instance = value;
            } else if (key.equalsIgnoreCase(DATABASE_CONST_NAME)) {
                database = value;
            } else if (key.equalsIgnoreCase(USERID_CONST_NAME) //documentation for mssql jdbc driver says "User Id"
                    || key.equalsIgnoreCase(USER_CONST_NAME) //documentation for jdbc says "user"
                    || key.equalsIgnoreCase(USERNAME_CONST_NAME)) {
                user = value;
            } else if (key.equalsIgnoreCase("Password")) {
                password = value;
            }
        }

        // The database goes in through the Builder constructor, which checks it, before any other
        // value is applied.
        final Builder builder = new Builder(database);
        if (port != null) {
            // Integer.parseInt throws NumberFormatException for non-numeric text, and setPort
            // rejects values outside 1..65535; with no port given, the Builder keeps 1433.
            builder.setPort(Integer.parseInt(port));
        }
        // Instance may stay null; server and credentials go through the checking setters.
        builder.setInstance(instance);
        builder.setServer(server);
        builder.setConnectCredentials(user, password);
        return builder;
    }

    /**
     * Creates instance configured by connection string
     *
     * @param connectionString Connection string. Example:
     *                         jdbc:sqlserver://SERVERNAME\INSTANCE;Database=DBNAME;User Id=USER;Password=PASSWORD
     * @return connectionInfo instance that match the connectionString
     */
    public static MsSqlConnectionInfo parseConnectionString(final String connectionString) {
        // The same parse as getBuilderInitializedWith, followed by build(), which requires a
        // server.
        return getBuilderInitializedWith(connectionString).build();
    }

    @Override
    public String toString() {
        final String portToDisplay = (this.port != DEFAULT_PORT) ? ":" + this.port : "";
        final String instancePart = G5Strings.isNullOrBlank(this.instance) ? "" : INSTANCE_CONST_NAME + "=" + this.instance + ";";
        // The password is never written. The user part appears only for a non-empty user, and a
        // blank instance adds nothing.
        return CONNECTION_STRING_PREFIX + SERVER_CONST_NAME + "=" + this.server + portToDisplay + ";" + instancePart + DATABASE_CONST_NAME + "="
                + this.databaseName + ((this.connectUser != null) && !this.connectUser.isEmpty() ? ";" + USERID_CONST_NAME + "=" + this.connectUser : "");
    }

    /**
     * Builder for MsSqlConnectionInfo.
     */
    public static final class Builder {
        private String server;
        @Nullable
        private String instance;
        /**
         * Starts at the default port, so a builder on which setPort is never called targets 1433.
         */
        private int port = DEFAULT_PORT;
        private String databaseName;
        private String connectUser;
        private String connectPassword;
        /**
         * Stays false unless setNoDurability is called.
         */
        private boolean noDurability = false;

        /**
         * @param databaseName the database name.
         */
        public Builder(final String databaseName) {
            setDatabaseName(databaseName);
        }

        /**
         * @param username user.
         * @param password password.
         * @return this builder instance.
         */
        public Builder setConnectCredentials(final String username, final String password) {
            // Only the username is checked; the password is stored as given.
            G5Preconditions.checkIsNotNullOrEmpty(username, "username must not be null or empty");
            this.connectUser = username;
            this.connectPassword = password;
            return this;
        }

        /**
         * @param server server.
         * @return this builder instance.
         */
        public Builder setServer(final String server) {
            G5Preconditions.checkIsNotNullOrEmpty(server, "server must not be null or empty");
            this.server = server;
            return this;
        }

        /**
         * @param port port.
         * @return this builder instance.
         */
        public Builder setPort(final int port) {
            // Accepts 1 through 65535 (0xFFFF); zero and negative values are rejected along with
            // anything larger.
            Preconditions.checkArgument((port > 0) && (port <= 0xFFFF), "invalid port: " + port);
            this.port = port;
            return this;
        }

		public Builder setNoDurability(boolean noDurability) {
			this.noDurability = noDurability;
			return this;
		}

        /**
         * Builds object with previously set properties.
         *
         * @return configured connection info instance.
         */
        public MsSqlConnectionInfo build() {
            // Only the server is checked here; the database was already checked when the builder
            // was created.
            validate();
            return new MsSqlConnectionInfo(this);
        }

        private void validate() {
            G5Preconditions.checkIsNotNullOrEmpty(this.server, "server must be set");
        }

        /**
         * @return The database name.
         */
        public String getDatabaseName() {
            return this.databaseName;
        }

        /**
         * @param databaseName Database name.
         * @return This builder instance.
         */
        public Builder setDatabaseName(final String databaseName) {
            G5Preconditions.checkIsNotNullOrEmpty(databaseName, "databaseName must not be null or empty");
            this.databaseName = databaseName;
            return this;
        }

        /**
         * Unlike the other setters, this one accepts null and returns nothing, so it cannot be
         * chained.
         */
        public void setInstance(@Nullable final String instance) {
            this.instance = instance;
        }
    }
}
