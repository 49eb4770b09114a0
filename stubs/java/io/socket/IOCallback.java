// Stand-in for the old socket.io-java-client (io.socket) API. The real work is handed to
// io.socket:socket.io-client (package io.socket.client); see SocketIO.
package io.socket;

import org.json.JSONObject;

/**
 * Receives the events of one {@link SocketIO} connection. All methods are called on the
 * socket.io-client event thread.
 */
public interface IOCallback {

    /** The connection was closed, by either side. Called at most once, never after onError. */
    void onDisconnect();

    /** The connection is established. */
    void onConnect();

    /** The server sent a "message" event with text. ack is null unless the server asked for one. */
    void onMessage(String data, IOAcknowledge ack);

    /** The server sent a "message" event with a JSON object. ack is null unless the server asked for one. */
    void onMessage(JSONObject json, IOAcknowledge ack);

    /**
     * The server emitted an event. args are as delivered (JSONObject, JSONArray, String, Number,
     * Boolean or null). ack is null unless the server asked for one.
     */
    void on(String event, IOAcknowledge ack, Object... args);

    /** Connecting failed or the connection broke. Called at most once; no other callback follows. */
    void onError(SocketIOException socketIOException);
}
