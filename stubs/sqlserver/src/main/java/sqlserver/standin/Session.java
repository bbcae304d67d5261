// Stand-in for Microsoft SQL Server (stubs/): one client's session. Plain SQL goes to H2; the T-SQL
// that H2 lacks (session options, databases, functions, IF OBJECT_ID) is done here.
package sqlserver.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import sqlserver.standin.Engine.ServerError;

/**
 * Runs the batches and remote procedure calls of one connection.
 */
final class Session {
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern LOCK_TIMEOUT = Pattern.compile("SET\\s+LOCK_TIMEOUT\\s+(-?\\d+)", FLAGS);
    private static final Pattern ARITH = Pattern.compile("SET\\s+(ARITHABORT|ARITHIGNORE)\\s+(ON|OFF)", FLAGS);
    private static final Pattern CREATE_DATABASE = Pattern.compile("CREATE\\s+DATABASE\\s+(\\w+)(?:\\s+COLLATE\\s+(\\w+))?", FLAGS);
    private static final Pattern ALTER_DATABASE = Pattern.compile("ALTER\\s+DATABASE\\s+(\\w+)\\s+SET\\s+(\\w+)\\s*=?\\s*(\\w+)", FLAGS);
    private static final Pattern DROP_DATABASE = Pattern.compile("DROP\\s+DATABASE\\s+(\\w+)", FLAGS);
    private static final Pattern CREATE_FUNCTION = Pattern.compile("CREATE\\s+FUNCTION\\s+(?:\\w+\\.)?(\\w+)", FLAGS);
    private static final Pattern DROP_FUNCTION = Pattern.compile("DROP\\s+FUNCTION\\s+(?:\\w+\\.)?(\\w+)", FLAGS);
    private static final Pattern IF_NO_TABLE = Pattern.compile(
            "IF\\s+OBJECT_ID\\s*\\(\\s*N?'(?:(\\w+)\\.)?(\\w+)'\\s*,\\s*N?'U'\\s*\\)\\s+IS\\s+NULL\\s+BEGIN(.*)END", FLAGS);
    private static final Pattern UNPREPARE = Pattern.compile("EXEC(?:UTE)?\\s+sp_unprepare\\s+(\\d+)", FLAGS);
    private static final Pattern PROPERTY = Pattern.compile("(SESSION|SERVER)PROPERTY\\s*\\(\\s*N?'(\\w+)'\\s*\\)", FLAGS);
    private static final Map<String, Integer> DML = Map.of("INSERT", 0xC3, "DELETE", 0xC4, "UPDATE", 0xC5, "MERGE", 0x117);

    final String database;
    private final Engine engine;
    private final Connection connection;
    private final Map<Integer, String> prepared = new HashMap<>();
    private int lastHandle;
    private int lockTimeout = -1;
    /**
     * This flag and the next are read only by SESSIONPROPERTY. In SQL Server, ARITHABORT and
     * ARITHIGNORE change how overflow and division by zero are handled, which they never do here.
     */
    private boolean arithAbort;
    private boolean arithIgnore;

    Session(Engine engine, Connection connection, String database) {
        this.engine = engine;
        this.connection = connection;
        this.database = database;
    }

    void close() throws SQLException {
        engine.leave(this);
        connection.close();
    }

    /** A SQL batch: each statement's DONE, then the final DONE; an error ends the batch. */
    void batch(String sql, Tds out) {
        // Here the first error ends the whole batch, whereas SQL Server ends only the failing
        // statement for many errors and runs the rest.
        int status = 0;
        try {
            run(sql, List.of(), out, Tds.DONE);
        } catch (SQLException e) {
            out.error(e);
            status = Tds.DONE_ERROR;
        }
        out.done(Tds.DONE, status, 0, 0);
    }

    /**
     * A remote procedure call: sp_executesql (10), sp_prepexec (13), sp_execute (12) or sp_unprepare
     * (15). Statement parameters @P0, @P1... are the values after the procedure's own parameters.
     */
    void rpc(int procedure, List<Object> parameters, Tds out) {
        try {
            Integer handle = null;
            switch (procedure) {
                case 10:
                    run((String) parameters.get(0), parameters.subList(Math.min(2, parameters.size()), parameters.size()), out, Tds.DONEINPROC);
                    break;
                case 13:
                    handle = ++lastHandle;
                    prepared.put(handle, (String) parameters.get(2));
                    run((String) parameters.get(2), parameters.subList(3, parameters.size()), out, Tds.DONEINPROC);
                    break;
                case 12:
                    String sql = prepared.get(((Number) parameters.get(0)).intValue());
                    if (sql == null) {
                        throw new ServerError(8179, 16, "Could not find prepared statement with handle " + parameters.get(0) + ".");
                    }
                    run(sql, parameters.subList(1, parameters.size()), out, Tds.DONEINPROC);
                    break;
                case 15:
                    prepared.remove(((Number) parameters.get(0)).intValue());
                    break;
                default:
                    throw new ServerError(2812, 16, "Could not find stored procedure " + procedure + ".");
            }
            out.returnStatus(0);
            if (handle != null) {
                out.returnInt(0, "@handle", handle);
            }
            out.done(Tds.DONEPROC, 0, 0, 0);
        } catch (SQLException e) {
            out.error(e);
            out.done(Tds.DONEPROC, Tds.DONE_ERROR, 0, 0);
        }
    }

    /** Runs each statement of the text, ending each with a DONE token of the given kind. */
    private void run(String sql, List<Object> values, Tds out, int token) throws SQLException {
        for (String statement : split(sql)) {
            execute(statement, values, out, token);
        }
    }

    /** Splits at semicolons outside quotes; CREATE FUNCTION takes the whole text, as in SQL Server. */
    private static List<String> split(String sql) {
        List<String> statements = new ArrayList<>();
        if (CREATE_FUNCTION.matcher(sql.strip()).lookingAt()) {
            statements.add(sql.strip());
            return statements;
        }
        // SQL Server needs no semicolon between statements. Here, statements written without one
        // stay in one piece and reach H2 together.
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= sql.length(); i++) {
            if (i < sql.length() && sql.charAt(i) == '\'') {
                quoted = !quoted;
            } else if (i == sql.length() || (!quoted && sql.charAt(i) == ';')) {
                String statement = sql.substring(start, i).strip();
                if (!statement.isEmpty()) {
                    statements.add(statement);
                }
                start = i + 1;
            }
        }
        return statements;
    }

    private void execute(String statement, List<Object> values, Tds out, int token) throws SQLException {
        Matcher m;
        if ((m = LOCK_TIMEOUT.matcher(statement)).matches()) {
            lockTimeout = Integer.parseInt(m.group(1));
        } else if ((m = ARITH.matcher(statement)).matches()) {
            boolean on = "ON".equalsIgnoreCase(m.group(2));
            if ("ARITHABORT".equalsIgnoreCase(m.group(1))) {
                arithAbort = on;
            } else {
                arithIgnore = on;
            }
        } else if ((m = CREATE_DATABASE.matcher(statement)).matches()) {
            engine.createDatabase(m.group(1), m.group(2));
        } else if ((m = ALTER_DATABASE.matcher(statement)).matches()) {
            engine.alterDatabase(m.group(1), m.group(2), m.group(3));
        } else if ((m = DROP_DATABASE.matcher(statement)).matches()) {
            engine.dropDatabase(m.group(1));
        } else if ((m = CREATE_FUNCTION.matcher(statement)).lookingAt()) {
            // Only the name and text are stored; the body is never parsed or run, while SQL Server
            // compiles it and refuses a wrong one. The schema is dropped, so one name under two
            // schemas clashes here, though SQL Server allows it.
            if (count("SELECT COUNT(*) FROM SYS.OBJECTS WHERE name = ?", m.group(1)) > 0) {
                throw new ServerError(2714, 16, "There is already an object named '" + m.group(1) + "' in the database.");
            }
            count("INSERT INTO SYS.OBJECTS (name, type) VALUES (?, 'FN')", m.group(1));
            count("INSERT INTO SYS.SQL_MODULES (object_id, definition) SELECT object_id, ? FROM SYS.OBJECTS WHERE name = ?",
                    statement, m.group(1));
        } else if ((m = DROP_FUNCTION.matcher(statement)).matches()) {
            count("DELETE FROM SYS.SQL_MODULES WHERE object_id IN (SELECT object_id FROM SYS.OBJECTS WHERE name = ?)", m.group(1));
            if (count("DELETE FROM SYS.OBJECTS WHERE name = ?", m.group(1)) == 0) {
                throw new ServerError(3701, 11, "Cannot drop the function '" + m.group(1)
                        + "', because it does not exist or you do not have permission.");
            }
        } else if ((m = IF_NO_TABLE.matcher(statement)).matches()) {
            // Only this IF OBJECT_ID(..., 'U') IS NULL form is handled here, checking tables
            // alone. Other IF statements go to H2 as written, while SQL Server evaluates any
            // condition.
            if (count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_SCHEMA) = UPPER(?) AND UPPER(TABLE_NAME) = UPPER(?)",
                    m.group(1) == null ? "dbo" : m.group(1), m.group(2)) == 0) {
                run(m.group(3), values, out, token);
            }
        } else if ((m = UNPREPARE.matcher(statement)).matches()) {
            prepared.remove(Integer.valueOf(m.group(1)));
        } else {
            executeOnH2(statement, values, out, token);
            return;
        }
        out.done(token, Tds.DONE_MORE, 0, 0);
    }

    /** Runs a statement that changes or counts rows, with the given values; returns the count. */
    private long count(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            if (!statement.execute()) {
                return statement.getUpdateCount();
            }
            try (ResultSet resultSet = statement.getResultSet()) {
                resultSet.next();
                return resultSet.getLong(1);
            }
        }
    }

    private void executeOnH2(String statement, List<Object> values, Tds out, int token) throws SQLException {
        String sql = PROPERTY.matcher(statement.replaceAll("(?i)@@LOCK_TIMEOUT", Integer.toString(lockTimeout)))
                .replaceAll(property -> Matcher.quoteReplacement(property(property.group(1), property.group(2))));
        List<Integer> order = new ArrayList<>();
        sql = placeholders(sql, order);
        try (PreparedStatement prepared = connection.prepareStatement(sql)) {
            for (int i = 0; i < order.size(); i++) {
                if (order.get(i) >= values.size()) {
                    throw new ServerError(137, 15, "Must declare the scalar variable \"@P" + order.get(i) + "\".");
                }
                prepared.setObject(i + 1, values.get(order.get(i)));
            }
            if (prepared.execute()) {
                try (ResultSet resultSet = prepared.getResultSet()) {
                    out.done(token, Tds.DONE_MORE | Tds.DONE_COUNT, Tds.CMD_SELECT, out.resultSet(resultSet));
                }
            } else {
                Integer command = DML.get(sql.strip().split("\\s+", 2)[0].toUpperCase(Locale.ROOT));
                out.done(token, Tds.DONE_MORE | (command == null ? 0 : Tds.DONE_COUNT), command == null ? 0 : command,
                        prepared.getUpdateCount());
            }
        }
    }

    /** The SQL literal of SESSIONPROPERTY(name) or SERVERPROPERTY(name); NULL for other names. */
    private String property(String kind, String name) {
        switch ((kind + "." + name).toUpperCase(Locale.ROOT)) {
            case "SESSION.ARITHABORT":
                return arithAbort ? "1" : "0";
            case "SESSION.ARITHIGNORE":
                return arithIgnore ? "1" : "0";
            case "SERVER.PRODUCTVERSION":
                return "'" + engine.productVersion.replace("'", "''") + "'";
            default:
                return "NULL";
        }
    }

    /** Replaces @P0, @P1... outside quotes with JDBC's ?, noting the number of each in order. */
    private static String placeholders(String sql, List<Integer> order) {
        StringBuilder result = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            int end = i + 2;
            while (!quoted && c == '@' && end < sql.length() && Character.isDigit(sql.charAt(end))
                    && Character.toUpperCase(sql.charAt(i + 1)) == 'P') {
                end++;
            }
            if (end > i + 2) {
                order.add(Integer.valueOf(sql.substring(i + 2, end)));
                result.append('?');
                i = end - 1;
                continue;
            }
            quoted ^= c == '\'';
            result.append(c);
        }
        return result.toString();
    }
}
