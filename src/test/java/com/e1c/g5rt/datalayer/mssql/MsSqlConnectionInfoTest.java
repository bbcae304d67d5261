package com.e1c.g5rt.datalayer.mssql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MsSqlConnectionInfoTest {

    private static MsSqlConnectionInfo parse(String rest) {
        return MsSqlConnectionInfo.parseConnectionString("jdbc:sqlserver://" + rest);
    }

    /**
     * A null message accepts any IllegalArgumentException; it is used for Port=abc, whose message
     * the test does not pin.
     */
    private static void assertRefused(String message, String rest) {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> parse(rest));
        if (message != null) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    void parsesBareServerWithInstance() {
        // The doubled backslash in the Java literal is one backslash in the string, and it splits
        // HOST from the instance SQLEXPRESS. With no port given, getPort returns DEFAULT_PORT.
        MsSqlConnectionInfo info = parse("HOST\\SQLEXPRESS;Database=db1;User Id=sa;Password=secret");
        assertEquals("HOST", info.getServer());
        assertEquals("SQLEXPRESS", info.getInstance());
        assertEquals(MsSqlConnectionInfo.DEFAULT_PORT, info.getPort());
        assertEquals("db1", info.getDatabase());
        assertEquals("sa", info.getUser());
        assertEquals("secret", info.getPassword());
        // An empty Password= value yields an empty string rather than null.
        info = parse("HOST;Database=db1;User Id=sa;Password=");
        assertEquals("HOST", info.getServer());
        assertEquals("", info.getPassword());
    }

    @Test
    void parsesServerWithPortAndOtherUserKeys() {
        // host:1500 inside the Server key splits into server host and port 1500. With no instance
        // given, getInstance returns null.
        MsSqlConnectionInfo info = parse("Server=host:1500;Database=db1;userName=sa");
        assertEquals("host", info.getServer());
        assertEquals(1500, info.getPort());
        assertNull(info.getInstance());
        assertEquals("sa", info.getUser());
        // Port and Instance can also be separate keys after a bare server segment, and user is one
        // more accepted user key.
        info = parse("host;Port=1600;Instance=I1;Database=db1;user=u2");
        assertEquals(1600, info.getPort());
        assertEquals("I1", info.getInstance());
        assertEquals("u2", info.getUser());
    }

    @Test
    void refusesRepeatedServerPortOrInstance() {
        // Giving a setting twice is refused whatever the two forms are (bare segment then Server
        // key, colon port then Port key, backslash instance then Instance key), and each setting
        // has its own message.
        assertRefused("Сервер уже был указан.", "host;Server=other;Database=db1;user=sa");
        assertRefused("Порт уже был указан.", "Server=host:1500;Port=1600;Database=db1;user=sa");
        assertRefused("Экземпляр уже был указан.", "host\\I1;Instance=I2;Database=db1;user=sa");
    }

    @Test
    void refusesBadOrMissingValues() {
        assertRefused(null, "host;Port=abc;Database=db1;user=sa");
        // Ports outside 1..65535 are refused: 0 and 65536 are the values just past each end, and
        // the message names the value.
        assertRefused("invalid port: 0", "host;Port=0;Database=db1;user=sa");
        assertRefused("invalid port: 65536", "host;Port=65536;Database=db1;user=sa");
        // Server, user and database are required, and a missing one is reported by its field name.
        assertRefused("username must not be null or empty", "host;Database=db1;Password=p");
        assertRefused("server must not be null or empty", "Database=db1;user=sa");
        assertRefused("databaseName must not be null or empty", "host;user=sa");
        // A value that itself contains '=' is refused, and the message is the whole offending
        // segment.
        assertRefused("Password=a=b", "host;Database=db1;user=sa;Password=a=b");
    }

    @Test
    void rendersWithoutPasswordDefaultPortOrEmptyInstance() {
        // Rendering writes Server= and User Id= whatever keys the input used, and it leaves the
        // password out.
        assertEquals("jdbc:sqlserver://Server=host;Database=db1;User Id=sa",
                parse("host;Database=db1;user=sa;Password=secret").toString());
        // A non-default port is rendered after a colon, and a set instance is rendered as an
        // Instance key.
        MsSqlConnectionInfo.Builder builder = new MsSqlConnectionInfo.Builder("db1").setServer("host").setPort(1500)
                .setConnectCredentials("sa", "secret");
        builder.setInstance("I1");
        assertEquals("jdbc:sqlserver://Server=host:1500;Instance=I1;Database=db1;User Id=sa", builder.build().toString());
    }

    @Test
    void builderKeepsNoDurabilityOutOfEquality() {
        // The same builder builds twice, first without and then with setNoDurability(true), so the
        // two infos differ only in that flag.
        MsSqlConnectionInfo.Builder builder = MsSqlConnectionInfo.getBuilderInitializedWith("jdbc:sqlserver://host;Database=db1;user=sa");
        MsSqlConnectionInfo durable = builder.build();
        MsSqlConnectionInfo noDurability = builder.setNoDurability(true).build();
        assertTrue(noDurability.getNoDurability());
        // They compare equal and share a hash code despite the flag, so a lookup by equality
        // cannot tell them apart.
        assertEquals(durable, noDurability);
        assertEquals(durable.hashCode(), noDurability.hashCode());
    }
}
