// Stand-in for Microsoft SQL Server (stubs/), which cannot be had here: a plain server that speaks
// TDS 7.4 on a loopback port, enough for mssql-jdbc and HikariCP, with H2 as its engine. It offers no
// encryption, checks one SQL login, stores function bodies and runs none.
package sqlserver.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import sqlserver.standin.Engine.ServerError;

/**
 * The server: settings, connections and the TDS requests of each.
 */
public final class SqlServerStandIn implements AutoCloseable {
    /**
     * The packet size the client asks for in LOGIN7 is ignored and this size is always announced,
     * whereas SQL Server takes the size the client requests.
     */
    private static final int PACKET_SIZE = 4096;

    private final String login;
    private final String password;
    private final int[] version = new int[3];
    private final Engine engine;
    private final ServerSocket serverSocket;

    /**
     * Starts listening on the loopback address.
     *
     * @param port the port, or 0 for any free one
     * @param productVersion the version it reports, such as 15.0.2000.5
     */
    public SqlServerStandIn(int port, String login, String password, String productVersion) throws IOException, SQLException {
        this.login = login;
        this.password = password;
        String[] parts = productVersion.split("\\.");
        for (int i = 0; i < version.length && i < parts.length; i++) {
            version[i] = Integer.parseInt(parts[i]);
        }
        this.engine = new Engine(productVersion);
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "sqlserver-standin");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    /**
     * Settings: --port (1433), --login (sa), --password (sa), --version (15.0.2000.5).
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new LinkedHashMap<>(
                Map.of("--port", "1433", "--login", "sa", "--password", "sa", "--version", "15.0.2000.5"));
        for (int i = 0; i < args.length; i += 2) {
            if (!settings.containsKey(args[i]) || i + 1 == args.length) {
                System.err.println("Settings: --port N --login NAME --password TEXT --version 15.0.2000.5");
                System.exit(2);
            }
            settings.put(args[i], args[i + 1]);
        }
        SqlServerStandIn server = new SqlServerStandIn(Integer.parseInt(settings.get("--port")), settings.get("--login"),
                settings.get("--password"), settings.get("--version"));
        System.out.println("SQL Server stand-in " + settings.get("--version") + " on " + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getPort() + ", login " + settings.get("--login"));
        Thread.currentThread().join();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), "sqlserver-standin-" + socket.getPort());
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        Session session = null;
        try (socket) {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int[] type = new int[1];
            for (ByteBuffer request; (request = read(in, type)) != null; ) {
                Tds response = new Tds();
                switch (type[0]) {
                    case 0x12:
                        preLogin(response);
                        break;
                    case 0x10:
                        session = login(request, response);
                        break;
                    case 0x01:
                        request.position(request.getInt(0));
                        session.batch(StandardCharsets.UTF_16LE.decode(request).toString(), response);
                        break;
                    case 0x03:
                        try {
                            rpc(request, session, response);
                        } catch (ServerError e) {
                            response.error(e).done(Tds.DONEPROC, Tds.DONE_ERROR, 0, 0);
                        }
                        break;
                    case 0x06:
                        // Each request runs to its end before the next packet is read. So an
                        // attention cancels nothing here and is only acknowledged, while SQL
                        // Server stops the running request.
                        response.done(Tds.DONE, Tds.DONE_ATTENTION, 0, 0);
                        break;
                    default:
                        return;
                }
                write(out, response.toByteArray());
                if (type[0] == 0x10 && session == null) {
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client is gone or sent what this stand-in does not read
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (SQLException e) {
                    // already closed
                }
            }
        }
    }

    /** Reads one message of one or more packets; null at the end of the stream. */
    private static ByteBuffer read(DataInputStream in, int[] type) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        byte[] header = new byte[8];
        do {
            try {
                in.readFully(header);
            } catch (EOFException e) {
                return null;
            }
            type[0] = header[0] & 0xFF;
            byte[] body = new byte[(((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 8];
            in.readFully(body);
            payload.writeBytes(body);
        } while ((header[1] & 1) == 0);
        return ByteBuffer.wrap(payload.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Writes a tabular result message, in packets of at most PACKET_SIZE bytes, with one write. */
    private static void write(OutputStream out, byte[] payload) throws IOException {
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        int offset = 0;
        int packet = 1;
        do {
            int size = Math.min(PACKET_SIZE - 8, payload.length - offset);
            boolean last = offset + size == payload.length;
            packets.write(new byte[] {4, (byte) (last ? 1 : 0), (byte) ((size + 8) >> 8), (byte) (size + 8), 0, 0, (byte) packet++, 0});
            packets.write(payload, offset, size);
            offset += size;
        } while (offset < payload.length);
        out.write(packets.toByteArray());
        out.flush();
    }

    /** PRELOGIN answer: the version, and no encryption. */
    private void preLogin(Tds response) {
        response.u8(0).u8(0).u8(11).u8(0).u8(6).u8(1).u8(0).u8(17).u8(0).u8(1).u8(0xFF)
                .u8(version[0]).u8(version[1]).u8(version[2] >> 8).u8(version[2]).u16(0).u8(2);
    }

    /** LOGIN7: checks the login and password, then opens a session in the initial database. */
    private Session login(ByteBuffer request, Tds response) {
        String user = string(request, 40, false);
        String database = string(request, 68, false);
        Session session = null;
        try {
            if (!login.equalsIgnoreCase(user) || !password.equals(string(request, 44, true))) {
                throw new ServerError(18456, 14, "Login failed for user '" + user + "'.");
            }
            // An empty initial database always opens master here, where SQL Server would use the
            // login's default database.
            session = engine.open(database.isEmpty() ? "master" : database);
            response.envChange(1, session.database, "master").collationChange()
                    .loginAck(version[0], version[1], version[2]).envChange(4, Integer.toString(PACKET_SIZE), Integer.toString(PACKET_SIZE))
                    .done(Tds.DONE, 0, 0, 0);
        } catch (SQLException e) {
            response.error(e).done(Tds.DONE, Tds.DONE_ERROR, 0, 0);
        }
        return session;
    }

    /** A LOGIN7 string given by its offset and length at the given position; the password unscrambled. */
    private static String string(ByteBuffer request, int position, boolean password) {
        byte[] bytes = new byte[2 * (request.getShort(position + 2) & 0xFFFF)];
        request.get(request.getShort(position) & 0xFFFF, bytes);
        for (int i = 0; password && i < bytes.length; i++) {
            int b = (bytes[i] ^ 0xA5) & 0xFF;
            bytes[i] = (byte) ((b << 4) | (b >> 4));
        }
        return new String(bytes, StandardCharsets.UTF_16LE);
    }

    /** RPC requests by procedure id, each with its parameter values. */
    private static void rpc(ByteBuffer request, Session session, Tds response) throws ServerError {
        request.position(request.getInt(0));
        while (request.hasRemaining()) {
            // SQL Server also accepts a procedure given by its name; here only a procedure id is
            // taken.
            if ((request.getShort() & 0xFFFF) != 0xFFFF) {
                throw new ServerError(2812, 16, "Only procedure ids are known.");
            }
            int procedure = request.getShort() & 0xFFFF;
            request.getShort();
            List<Object> parameters = new ArrayList<>();
            while (request.hasRemaining()) {
                int next = request.get() & 0xFF;
                if (next == 0x80 || next == 0xFF) {
                    break;
                }
                // The status byte after the name is skipped. So output parameters are never sent
                // back as SQL Server would send them, apart from the sp_prepexec handle.
                request.position(request.position() + 2 * next + 1);
                parameters.add(value(request));
            }
            session.rpc(procedure, parameters, response);
        }
    }

    /** A parameter value of the types the driver sends for int, long, boolean, string and bytes. */
    private static Object value(ByteBuffer request) throws ServerError {
        int type = request.get() & 0xFF;
        switch (type) {
            case 0x26:
                request.get();
                int length = request.get();
                return length == 0 ? null : length == 8 ? request.getLong() : length == 4 ? request.getInt()
                        : length == 2 ? (int) request.getShort() : (int) request.get();
            case 0x68:
                request.get();
                return request.get() == 0 ? null : request.get() != 0;
            case 0xE7:
            case 0xEF:
            case 0xA7:
            case 0xAF:
            case 0xA5:
            case 0xAD:
                boolean plp = (request.getShort() & 0xFFFF) == 0xFFFF;
                boolean binary = type == 0xA5 || type == 0xAD;
                if (!binary) {
                    request.position(request.position() + 5);
                }
                byte[] bytes = plp ? plp(request) : sized(request);
                // The collation skipped above is ignored and single-byte strings are always read
                // as windows-1252, whereas SQL Server uses the code page of the sent collation.
                Charset charset = type == 0xE7 || type == 0xEF ? StandardCharsets.UTF_16LE : Charset.forName("windows-1252");
                return bytes == null || binary ? bytes : new String(bytes, charset);
            default:
                // Other parameter types, such as the decimal, float and date types, are refused
                // here, while SQL Server accepts them.
                throw new ServerError(8016, 16, "Parameter type 0x" + Integer.toHexString(type) + " is not known to the stand-in.");
        }
    }

    private static byte[] sized(ByteBuffer request) {
        int length = request.getShort() & 0xFFFF;
        if (length == 0xFFFF) {
            return null;
        }
        byte[] bytes = new byte[length];
        request.get(bytes);
        return bytes;
    }

    /** A partially length-prefixed value: its total length, then chunks, each with its length, up to an empty one. */
    private static byte[] plp(ByteBuffer request) {
        if (request.getLong() == -1) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int length; (length = request.getInt()) != 0; ) {
            byte[] chunk = new byte[length];
            request.get(chunk);
            bytes.writeBytes(chunk);
        }
        return bytes.toByteArray();
    }
}
