package example;

import android.os.Looper;

import com.solvefen.lib.propeller.PropellerSDK;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.GameServers;
import standin.TransactionServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in game servers on this machine and points the SDK at them through its debug
 * environment, before the game initializes the SDK.
 */
public final class DebugServers implements AutoCloseable {

    public final GameServers game;
    public final TransactionServer transactions;

    private DebugServers(GameServers game, TransactionServer transactions) {
        this.game = game;
        this.transactions = transactions;
    }

    public static DebugServers start(String gameId, String gameSecret) throws Exception {
        GameServers game = GameServers.start(gameId, gameSecret);
        TransactionServer transactions = TransactionServer.start(gameId, game::isValidToken);
        // The SDK's later calls follow the dynamic data: analytics goes to the stand-in too, and
        // the cooldowns are off so that each sync reaches the servers.
        game.putDynamicData("analyticsApiUrl", "string", game.analyticsApiUrl());
        game.putDynamicData("cooldownSyncTournamentInfo", "integer", 0);
        game.putDynamicData("cooldownSyncChallengeCounts", "integer", 0);
        game.putDynamicData("cooldownSyncUserValues", "integer", 0);
        game.putDynamicData("requestRetryDelaySubmitMatchResult", "integer", 200);
        DebugServers servers = new DebugServers(game, transactions);
        servers.select();
        return servers;
    }

    /**
     * Selects the SDK's debug environment with these servers; the SDK must not be initialized.
     */
    public void select() throws Exception {
        Method useDebugServers = PropellerSDK.class.getDeclaredMethod("useDebugServers",
                String.class, String.class, String.class, String.class, String.class,
                String.class, String.class);
        useDebugServers.setAccessible(true);
        useDebugServers.invoke(null, game.onlineSdkUrl(), game.fuelApiUrl(), game.cdnApiUrl(),
                game.challengeApiUrl(), game.cdnApiUrl(), transactions.url(), game.dynamicsApiUrl());
    }

    /**
     * Runs the main thread's queued work, where the SDK's server answers arrive, until the
     * condition holds; false after ten seconds. The main thread's clock moves on with the wait,
     * so delayed work, such as a retry, runs too.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Override
    public void close() {
        transactions.close();
        game.close();
    }
}
