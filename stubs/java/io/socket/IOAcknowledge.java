// Stand-in for the old socket.io-java-client (io.socket) API. The real work is handed to
// io.socket:socket.io-client (package io.socket.client); see SocketIO.
package io.socket;

/** Answers a server event that asked for an acknowledgement; the SDK's events ask for none. */
public interface IOAcknowledge {
}
