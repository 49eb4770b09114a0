// Stand-in for the game's virtual-goods transaction server, the socket.io server that
// FuelTransactionAPI talks to. Built on netty-socketio for tests: it holds the goods seeded by
// the test in memory and answers the "query", "consume" and "end" events; nothing else.
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.Future;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory virtual-goods server on 127.0.0.1. A client is accepted only with the handshake
 * query authgame equal to the game ID and a valid authuser/authtoken pair; others are
 * disconnected straight after connecting.
 */
public final class TransactionServer implements AutoCloseable {

    /** State of one accepted client. */
    private static final class Session {
        final String userId;
        /** The open transaction from the client's last query, or null. */
        String transactionId;
        /** The goods that query returned; the same objects as in goodsByUser. */
        List<JSONObject> transactionGoods = new ArrayList<JSONObject>();

        Session(String userId) {
            this.userId = userId;
        }
    }

    private final String gameId;
    private final BiPredicate<String, String> isValidToken;
    private final SocketIOServer server;
    private final String url;
    private final AtomicBoolean closed = new AtomicBoolean();
    /** Goods each user still holds. Guarded by this. */
    private final Map<String, List<JSONObject>> goodsByUser = new HashMap<String, List<JSONObject>>();
    /** Accepted clients by session ID. Guarded by this. */
    private final Map<UUID, Session> sessions = new HashMap<UUID, Session>();

    /**
     * Starts a server on a free port of 127.0.0.1.
     * @param gameId the only accepted authgame.
     * @param isValidToken isValidToken(userId, token): the Fuel API stand-in's check.
     */
    public static TransactionServer start(String gameId, BiPredicate<String, String> isValidToken) {
        return new TransactionServer(gameId, isValidToken);
    }

    private TransactionServer(String gameId, BiPredicate<String, String> isValidToken) {
        this.gameId = gameId;
        this.isValidToken = isValidToken;

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(0);
        config.setBossThreads(1);
        config.setWorkerThreads(2);
        server = new SocketIOServer(config);
        server.addConnectListener(this::onConnect);
        server.addDisconnectListener(client -> {
            synchronized (this) {
                sessions.remove(client.getSessionId());
            }
        });
        server.addEventListener("query", Object.class, (client, data, ackRequest) -> onQuery(client));
        server.addEventListener("consume", Object.class, (client, data, ackRequest) -> onConsume(client, data));
        server.addEventListener("end", Object.class, (client, data, ackRequest) -> client.disconnect());

        // startAsync hands back the bind future, which knows the port the system picked.
        Future<Void> bound = server.startAsync().syncUninterruptibly();
        if (!(bound instanceof ChannelFuture)) {
            server.stop();
            throw new IllegalStateException("netty-socketio did not report the bound channel");
        }
        InetSocketAddress address = (InetSocketAddress) ((ChannelFuture) bound).channel().localAddress();
        url = "http://127.0.0.1:" + address.getPort();
    }

    /** @return the base URL, e.g. "http://127.0.0.1:PORT". */
    public String url() {
        return url;
    }

    /** Gives goods to a user, after any already held. Nobody has goods until this is called. */
    public synchronized void addGoods(String userId, JSONObject... goods) {
        List<JSONObject> held = goodsOf(userId);
        for (JSONObject good : goods) {
            held.add(copy(good));
        }
    }

    /** @return copies of the goods the user still holds, in the order they were added. */
    public synchronized List<JSONObject> goods(String userId) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject good : goodsOf(userId)) {
            result.add(copy(good));
        }
        return result;
    }

    /** Stops the server. netty's graceful shutdown makes this take a few seconds. */
    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            server.stop();
        }
    }

    // -- Events

    private void onConnect(SocketIOClient client) {
        if (sessionOf(client) == null) {
            client.disconnect();
        }
    }

    private synchronized void onQuery(SocketIOClient client) {
        Session session = sessionOf(client);
        if (session == null) {
            return;
        }
        session.transactionId = UUID.randomUUID().toString();
        session.transactionGoods = new ArrayList<JSONObject>(goodsOf(session.userId));
        JSONArray goods = new JSONArray();
        for (JSONObject good : session.transactionGoods) {
            goods.put(good);
        }
        JSONObject result = object("transactionId", session.transactionId, "goods", goods);
        client.sendEvent("goods", toPlain(object("success", true, "result", result)));
    }

    private synchronized void onConsume(SocketIOClient client, Object data) {
        Session session = sessionOf(client);
        if (session == null) {
            return;
        }
        String transactionId = null;
        if (data instanceof Map) {
            transactionId = new JSONObject((Map<?, ?>) data).optString("transactionId", null);
        }
        boolean success = transactionId != null && transactionId.equals(session.transactionId);
        if (success) {
            // JSONObject keeps Object's equals, so this removes exactly the queried objects.
            goodsOf(session.userId).removeAll(session.transactionGoods);
            session.transactionId = null;
            session.transactionGoods = new ArrayList<JSONObject>();
        }
        JSONObject result = transactionId == null ? new JSONObject() : object("transactionId", transactionId);
        client.sendEvent("consume", toPlain(object("success", success, "result", result)));
    }

    // -- Helpers

    /** @return the client's session, made on first use if its handshake passes; null if refused. */
    private synchronized Session sessionOf(SocketIOClient client) {
        Session session = sessions.get(client.getSessionId());
        if (session != null) {
            return session;
        }
        HandshakeData handshake = client.getHandshakeData();
        String userId = handshake.getSingleUrlParam("authuser");
        String token = handshake.getSingleUrlParam("authtoken");
        String game = handshake.getSingleUrlParam("authgame");
        if (userId == null || token == null || !gameId.equals(game) || !isValidToken.test(userId, token)) {
            return null;
        }
        session = new Session(userId);
        sessions.put(client.getSessionId(), session);
        return session;
    }

    private List<JSONObject> goodsOf(String userId) {
        return goodsByUser.computeIfAbsent(userId, k -> new ArrayList<JSONObject>());
    }

    private static JSONObject object(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Turns org.json values into the Maps and Lists netty-socketio's Jackson can write. */
    private static Object toPlain(Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String key = keys.next();
                map.put(key, toPlain(json.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < json.length(); i++) {
                list.add(toPlain(json.opt(i)));
            }
            return list;
        }
        return JSONObject.NULL.equals(value) ? null : value;
    }
}
