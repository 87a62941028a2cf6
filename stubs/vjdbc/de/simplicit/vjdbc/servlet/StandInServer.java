// Stand-in for the vjdbc server, not the real vjdbc library: written only from the callers in
// nl.ixvodex.sql.vjdbc, for tests in one JVM.
package de.simplicit.vjdbc.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.simplicit.vjdbc.VirtualConnection;
import de.simplicit.vjdbc.command.DecoratedCommandSink;

/**
 * Stand-in vjdbc server: an HTTP server on 127.0.0.1 that maps database names to JDBC URLs.
 * VirtualDriver finds it by its URL while it is open and gets from it the JDBC
 * connections, each under a uid. Over HTTP it answers the two requests the library sends itself,
 * both a POST whose body starts with the uid as a long, with the header vjdbc-method:
 * <ul>
 * <li>keepAlive: answers a serialized object, an SQLException when the connection is not open.</li>
 * <li>singleBlobQuery: the body goes on with the SQL (writeUTF), then per parameter its index
 * (int) and value (object), then -1. The query runs on the uid's connection; the answer is the
 * bytes of the first column of the first row, none for null or no row.</li>
 * </ul>
 */
public class StandInServer implements AutoCloseable {
    private static final Map<String, StandInServer> SERVERS = new ConcurrentHashMap<>();

    private final HttpServer server;
    private final String url;
    private final Map<String, String> jdbcUrls = new ConcurrentHashMap<>();
    private final Map<Long, Connection> connections = new ConcurrentHashMap<>();
    private final AtomicLong lastUid = new AtomicLong();

    /**
     * Starts the server on the port, 0 for any free one.
     */
    public StandInServer(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/vjdbc", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/vjdbc";
        SERVERS.put(url, this);
    }

    public static StandInServer get(final String url) {
        return SERVERS.get(url);
    }

    /**
     * The URL for VirtualDriver, e.g. for a VjdbcExtendedDataSource.
     */
    public String getJdbcUrl(final String name) {
        return "jdbc:vjdbc:servlet:" + url + "," + name;
    }

    public void addDatabase(final String name, final String jdbcUrl) {
        jdbcUrls.put(name, jdbcUrl);
    }

    /**
     * Opens a JDBC connection to the database of the name, with the properties (user, password) of info.
     */
    public VirtualConnection open(final String name, final Properties info, final ServletCommandSinkJdkHttpClient targetSink) throws SQLException {
        final String jdbcUrl = jdbcUrls.get(name);
        if (jdbcUrl == null)
            throw new SQLException("Unknown database " + name + " on " + url);
        final Connection connection = DriverManager.getConnection(jdbcUrl, info);
        final long uid = lastUid.incrementAndGet();
        connections.put(uid, connection);
        return new VirtualConnection(connection, new DecoratedCommandSink(uid, targetSink));
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody());
            final long uid = in.readLong();
            final Connection connection = connections.get(uid);
            final String method = exchange.getRequestHeaders().getFirst("vjdbc-method");
            if ("keepAlive".equals(method))
                keepAlive(exchange, uid, connection);
            else if (connection == null)
                send(exchange, 400, "Unknown connection " + uid);
            else
                singleBlobQuery(exchange, in, connection);
        } finally {
            exchange.close();
        }
    }

    private static void keepAlive(final HttpExchange exchange, final long uid, final Connection connection) throws IOException {
        Object response;
        try {
            response = connection != null && connection.isValid(0) ? Boolean.TRUE : new SQLException("Connection " + uid + " is not open");
        } catch (final SQLException e) {
            response = e;
        }
        exchange.sendResponseHeaders(200, 0);
        final ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody());
        out.writeObject(response);
        out.flush();
    }

    private static void singleBlobQuery(final HttpExchange exchange, final ObjectInputStream in, final Connection connection) throws IOException {
        final byte[] blob;
        try (final PreparedStatement statement = connection.prepareStatement(in.readUTF())) {
            for (int index = in.readInt(); index != -1; index = in.readInt())
                statement.setObject(index, in.readObject());
            try (final ResultSet resultSet = statement.executeQuery()) {
                final InputStream stream = resultSet.next() ? resultSet.getBinaryStream(1) : null;
                blob = stream == null ? null : stream.readAllBytes();
            }
        } catch (final SQLException | ClassNotFoundException e) {
            send(exchange, 500, e.toString());
            return;
        }
        // No body, i.e. a content length of 0, stands for null.
        if (blob == null || blob.length == 0)
            exchange.sendResponseHeaders(200, -1);
        else {
            exchange.sendResponseHeaders(200, blob.length);
            exchange.getResponseBody().write(blob);
        }
    }

    private static void send(final HttpExchange exchange, final int code, final String message) throws IOException {
        final byte[] body = message.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (final OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Stops the server and closes the connections it opened.
     */
    @Override
    public void close() throws SQLException {
        SERVERS.remove(url);
        server.stop(0);
        for (final Connection connection : connections.values())
            connection.close();
        connections.clear();
    }
}
