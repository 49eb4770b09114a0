// Stand-in for the old socket.io-java-client (io.socket) API. The real work is handed to
// io.socket:socket.io-client (package io.socket.client); see SocketIO.
package io.socket;

/** A connection error reported through {@link IOCallback#onError}. */
public class SocketIOException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong.
     * @param cause the underlying error, or null.
     */
    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
