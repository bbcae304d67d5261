// Stand-in for Microsoft SQL Server (stubs/): the TDS 7.4 tokens of its responses.
package sqlserver.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Builds the payload of one TDS response message.
 */
final class Tds {
    static final int DONE = 0xFD;
    static final int DONEPROC = 0xFE;
    static final int DONEINPROC = 0xFF;
    static final int DONE_MORE = 0x01;
    static final int DONE_ERROR = 0x02;
    static final int DONE_COUNT = 0x10;
    static final int DONE_ATTENTION = 0x20;
    static final int CMD_SELECT = 0xC1;

    /** Latin1_General_CI_AS: LCID 0x0409, case-, kana- and width-insensitive, sort id 52. */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final int NVARCHAR = 0xE7;
    private static final int INTN = 0x26;
    private static final int BITN = 0x68;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    byte[] toByteArray() {
        return out.toByteArray();
    }

    Tds u8(int value) {
        out.write(value);
        return this;
    }

    Tds u16(int value) {
        return u8(value).u8(value >>> 8);
    }

    Tds u32(long value) {
        return u16((int) value).u16((int) (value >>> 16));
    }

    Tds u64(long value) {
        return u32(value).u32(value >>> 32);
    }

    Tds bytes(byte[] value) {
        out.writeBytes(value);
        return this;
    }

    private static byte[] ucs2(String value) {
        return value.getBytes(StandardCharsets.UTF_16LE);
    }

    /** A string with its length in characters in one byte. */
    Tds bVarchar(String value) {
        return u8(value.length()).bytes(ucs2(value));
    }

    /** A string with its length in characters in two bytes. */
    Tds usVarchar(String value) {
        return u16(value.length()).bytes(ucs2(value));
    }

    /** A token whose two-byte length is followed by the given content. */
    private Tds withLength(int token, Tds content) {
        byte[] bytes = content.toByteArray();
        return u8(token).u16(bytes.length).bytes(bytes);
    }

    Tds loginAck(int major, int minor, int build) {
        return withLength(0xAD, new Tds().u8(1).bytes(new byte[] {0x74, 0, 0, 0x04}).bVarchar("SQL Server stand-in")
                .u8(major).u8(minor).u8(build >>> 8).u8(build));
    }

    /** ENVCHANGE of a string value: 1 database, 2 language, 4 packet size. */
    Tds envChange(int type, String newValue, String oldValue) {
        return withLength(0xE3, new Tds().u8(type).bVarchar(newValue).bVarchar(oldValue));
    }

    Tds collationChange() {
        return withLength(0xE3, new Tds().u8(7).u8(COLLATION.length).bytes(COLLATION).u8(0));
    }

    /** ERROR of SQL Server's number and severity; 50000 and 16 for an error of H2 itself. */
    Tds error(SQLException e) {
        boolean own = e instanceof Engine.ServerError;
        // The state and line number are always 1 here, and the procedure name is always empty,
        // whereas SQL Server reports the actual values.
        return withLength(0xAA, new Tds().u32(own ? e.getErrorCode() : 50000).u8(1).u8(own ? ((Engine.ServerError) e).severity : 16)
                .usVarchar(String.valueOf(e.getMessage())).bVarchar("standin").bVarchar("").u32(1));
    }

    Tds done(int token, int status, int command, long count) {
        return u8(token).u16(status).u16(command).u64(count);
    }

    Tds returnStatus(int value) {
        return u8(0x79).u32(value);
    }

    /** RETURNVALUE of an int OUTPUT parameter, such as a prepared statement's handle. */
    Tds returnInt(int ordinal, String name, int value) {
        return u8(0xAC).u16(ordinal).bVarchar(name).u8(1).u32(0).u16(0).u8(INTN).u8(4).u8(4).u32(value);
    }

    /** COLMETADATA and ROW tokens of a result set; returns the number of rows. */
    long resultSet(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        int count = metaData.getColumnCount();
        int[] kinds = new int[count];
        int[] sizes = new int[count];
        u8(0x81).u16(count);
        for (int i = 0; i < count; i++) {
            kinds[i] = kind(metaData.getColumnType(i + 1));
            // Every integer column except BIGINT goes out as a four-byte INTN, whereas SQL Server
            // sends TINYINT and SMALLINT with lengths of one and two bytes.
            sizes[i] = kinds[i] == BITN ? 1 : metaData.getColumnType(i + 1) == Types.BIGINT ? 8 : 4;
            u32(0).u16(1).u8(kinds[i]);
            if (kinds[i] == NVARCHAR) {
                u16(0xFFFF).bytes(COLLATION);
            } else {
                u8(sizes[i]);
            }
            bVarchar(metaData.getColumnLabel(i + 1));
        }
        long rows = 0;
        while (resultSet.next()) {
            rows++;
            u8(0xD1);
            for (int i = 0; i < count; i++) {
                value(kinds[i], sizes[i], resultSet, i + 1);
            }
        }
        return rows;
    }

    private static int kind(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return INTN;
            case Types.BOOLEAN:
            case Types.BIT:
                return BITN;
            default:
                // Any other JDBC type, including decimals, dates and binary values, is sent as
                // NVARCHAR(MAX) text, whereas SQL Server describes each column in its own type.
                return NVARCHAR;
        }
    }

    private void value(int kind, int size, ResultSet resultSet, int column) throws SQLException {
        if (kind == NVARCHAR) {
            String text = resultSet.getString(column);
            if (text == null) {
                u64(-1);
            } else {
                byte[] bytes = ucs2(text);
                u64(bytes.length);
                if (bytes.length > 0) {
                    u32(bytes.length).bytes(bytes);
                }
                u32(0);
            }
        } else if (kind == BITN) {
            boolean value = resultSet.getBoolean(column);
            if (resultSet.wasNull()) {
                u8(0);
            } else {
                u8(1).u8(value ? 1 : 0);
            }
        } else {
            long value = resultSet.getLong(column);
            if (resultSet.wasNull()) {
                u8(0);
            } else if (size == 8) {
                u8(8).u64(value);
            } else {
                u8(4).u32(value);
            }
        }
    }
}
