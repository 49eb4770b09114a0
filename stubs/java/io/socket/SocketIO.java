// Stand-in for the old socket.io-java-client (io.socket) API. The real work is handed to
// io.socket:socket.io-client (package io.socket.client): this class only translates its events
// into IOCallback calls.
package io.socket;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.parser.Packet;
import io.socket.parser.Parser;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A socket.io connection reporting to an {@link IOCallback}. There is no reconnection: a failed
 * connect or a broken connection ends in one onError, a closed one in one onDisconnect.
 */
public class SocketIO {

    /** Event names socket.io-client keeps for itself; the server's events never use these listeners. */
    private static final String[] RESERVED_EVENTS = {
        Socket.EVENT_CONNECT, Socket.EVENT_CONNECT_ERROR, Socket.EVENT_CONNECT_TIMEOUT,
        Socket.EVENT_CONNECTING, Socket.EVENT_DISCONNECT, Socket.EVENT_ERROR,
        Socket.EVENT_RECONNECT, Socket.EVENT_RECONNECT_ATTEMPT, Socket.EVENT_RECONNECT_FAILED,
        Socket.EVENT_RECONNECT_ERROR, Socket.EVENT_RECONNECTING, Socket.EVENT_PING,
        Socket.EVENT_PONG
    };

    private String queryString;
    private Connection connection;

    /** Creates an unconnected socket. */
    public SocketIO() {
    }

    /** Sets the query string (without "?") sent with the next connect. */
    public synchronized void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /**
     * Starts connecting to url; the outcome arrives through callback. Does nothing while an
     * earlier connection of this instance is still open or opening.
     */
    public synchronized void connect(URL url, IOCallback callback) {
        if (connection != null && !connection.isClosed()) {
            return;
        }
        connection = new Connection(url, queryString, callback);
    }

    /** Emits an event to the server; sent once connected if the connection is still opening. */
    public synchronized void emit(String event, Object... args) {
        if (connection != null) {
            connection.socket.emit(event, args);
        }
    }

    /** Closes the connection. Safe to call repeatedly, before connect and from any callback. */
    public void disconnect() {
        Connection current;
        synchronized (this) {
            current = connection;
        }
        if (current != null) {
            current.close();
        }
    }

    /** One connect() worth of state, so that an old connection cannot disturb a newer one. */
    private static final class Connection {

        private final Socket socket;
        private final IOCallback callback;
        /** Event names that already have a forwarding listener (touched on the event thread). */
        private final Set<String> listened = ConcurrentHashMap.newKeySet();
        /** Set once onDisconnect or onError has been reported; nothing is reported after that. */
        private final AtomicBoolean ended = new AtomicBoolean();
        private final AtomicBoolean closed = new AtomicBoolean();

        Connection(URL url, String query, IOCallback callback) {
            this.callback = callback;
            IO.Options options = new IO.Options();
            options.forceNew = true;
            options.reconnection = false;
            options.query = query;
            try {
                socket = IO.socket(url.toURI(), options);
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Bad socket.io URL: " + url, e);
            }
            listened.addAll(Arrays.asList(RESERVED_EVENTS));

            socket.on(Socket.EVENT_CONNECT, args -> {
                if (!ended.get()) {
                    callback.onConnect();
                }
            });
            socket.on(Socket.EVENT_DISCONNECT, args -> {
                if (ended.compareAndSet(false, true)) {
                    callback.onDisconnect();
                }
                close();
            });
            socket.on(Socket.EVENT_CONNECT_ERROR, args -> fail(Socket.EVENT_CONNECT_ERROR, args));
            socket.on(Socket.EVENT_ERROR, args -> fail(Socket.EVENT_ERROR, args));

            // socket.io-client has no catch-all listener. Every decoded packet passes the manager
            // before the socket, so a listener is added here for each new event name just before
            // the socket emits it (the socket's own packet listener is added later, in connect).
            socket.io().on(Manager.EVENT_PACKET, args -> listenFor(args[0]));
            socket.connect();
        }

        boolean isClosed() {
            return closed.get();
        }

        void close() {
            if (closed.compareAndSet(false, true)) {
                socket.disconnect();
            }
        }

        private void fail(String event, Object[] args) {
            if (!ended.compareAndSet(false, true)) {
                return;
            }
            close();
            Object cause = args.length > 0 ? args[0] : null;
            if (cause instanceof Throwable) {
                Throwable t = (Throwable) cause;
                callback.onError(new SocketIOException(event + ": " + t.getMessage(), t));
            } else {
                callback.onError(new SocketIOException(event + ": " + cause, null));
            }
        }

        private void listenFor(Object decoded) {
            if (!(decoded instanceof Packet)) {
                return;
            }
            Packet<?> packet = (Packet<?>) decoded;
            if (packet.type != Parser.EVENT && packet.type != Parser.BINARY_EVENT) {
                return;
            }
            if (!(packet.data instanceof JSONArray)) {
                return;
            }
            Object name = ((JSONArray) packet.data).opt(0);
            if (name instanceof String && listened.add((String) name)) {
                final String event = (String) name;
                socket.on(event, args -> deliver(event, args));
            }
        }

        private void deliver(String event, Object[] args) {
            if (ended.get()) {
                return;
            }
            // The server's events ask for no acknowledgement here, so none is handed on.
            if (Socket.EVENT_MESSAGE.equals(event) && args.length == 1) {
                if (args[0] instanceof String) {
                    callback.onMessage((String) args[0], null);
                    return;
                }
                if (args[0] instanceof JSONObject) {
                    callback.onMessage((JSONObject) args[0], null);
                    return;
                }
            }
            callback.on(event, null, args);
        }
    }
}
