/*
 * Drives the SDK through a whole game session under Robolectric, against the servers DebugServers
 * starts, and prints what each step returns. The test seeds the servers with a tournament, a
 * loading-screen image and a user-value rule, and starts the game through GameHost. It then calls
 * the SDK in order: dynamics, initialize, launch with a social login, the sync calls, a match,
 * virtual goods, settings, notifications and analytics. After each asynchronous call,
 * DebugServers.waitFor polls for a broadcast in GameHost.received, an SDK preferences file or a
 * server record. The SDK instance and the server state carry over between steps, so the order of
 * the steps matters.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solvefen.lib.propeller.LocalizedString;
import com.solvefen.lib.propeller.LocalizedStringEnum;
import com.solvefen.lib.propeller.PropellerSDK;
import com.solvefen.lib.propeller.PropellerSDKActivity;
import com.solvefen.lib.propeller.PropellerSDKNotificationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServers;

/**
 * The example: a game that embeds the SDK, run under Robolectric against the stand-in servers.
 * It prints what each step returned. Run it with {@code mvn -q test -Dtest=ExampleGame}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * The same id and secret go to DebugServers.start and to both SDK initialize calls, so the
     * servers and the SDK name one game.
     */
    private static final String GAME_ID = "example-game";
    private static final String GAME_SECRET = "example-secret";

    @Test
    public void run() throws Exception {
        // DebugServers.start has already pointed the SDK at these servers, so it must run before
        // any SDK initialize call. The try-with-resources block closes the transaction server and
        // then the game server, even when a step throws.
        try (DebugServers servers = DebugServers.start(GAME_ID, GAME_SECRET)) {
            GameServers server = servers.game;
            // Epoch seconds, because the tournament dates are strings of epoch seconds. The
            // tournament starts 2 × 86400 = 172800 s from now and ends 432000 s from now, so it is
            // still upcoming when the SDK syncs.
            long now = System.currentTimeMillis() / 1000;
            // The countries list holds only the default locale's country, so the tournament
            // matches the machine running the test. notifications.tournamentEnd holds the text for
            // the tournament's end notification, which a later step triggers through its alarm.
            server.addTournament(new JSONObject()
                    .put("id", "spring-cup").put("name", "Spring Cup")
                    .put("campaignName", "Spring").put("sponsorName", "Example Sponsor")
                    .put("startDate", Long.toString(now + 2 * 86400))
                    .put("endDate", Long.toString(now + 5 * 86400))
                    .put("countries", new JSONArray().put(Locale.getDefault().getCountry()))
                    .put("notifications", new JSONObject()
                            .put("tournamentEnd", "The Spring Cup is over: see how you did")));
            // putFile's result becomes the portraitLoadingScreen image value in the dynamic data.
            // The first step waits for that key to appear in the SDK's .cached_image preferences.
            server.putDynamicData("portraitLoadingScreen", "image",
                    server.putFile("portrait-loading.png", new byte[] {(byte) 0x89, 'P', 'N', 'G'}));
            // The server gets a rule that pairs level "5" with bonusCoins 100. The later
            // setUserConditions call sends level 5, so the syncUserValues step waits for
            // bonusCoins.
            server.addUserValueRule("level", "5", "bonusCoins", 100);

            // GameHost registers its broadcast receivers before any SDK call, so no result
            // broadcast below is missed. received keeps only the last extras of each action.
            GameHost host = GameHost.start();
            GameActivity game = host.game;
            GameListener listener = host.listener;
            Map<String, Bundle> received = host.received;

            step("initializeDynamics: the guest login and the dynamic data");
            PropellerSDK.initializeDynamics(GAME_ID, GAME_SECRET);
            // The wait needs both the guest user's id in .user_details and the downloaded loading
            // screen in .cached_image. Without it, the prints below could show empty maps.
            DebugServers.waitFor(() -> host.stored(".user_details").containsKey("id")
                    && host.stored(".cached_image").containsKey("portraitLoadingScreen"));
            print("stored user", host.stored(".user_details"));
            print("stored dynamic data keys", host.stored(".dynamic_data").keySet());
            print("cached loading screen", host.stored(".cached_image"));

            step("initialize, with host login: tournaments and notifications on the first run");
            PropellerSDK.initialize(GAME_ID, GAME_SECRET, true, false, false);
            DebugServers.waitFor(() -> received.containsKey("PropellerSDKTournamentInfo"));
            // remove, not get, so that the syncTournamentInfo step waits for a fresh broadcast
            // rather than finding this one.
            print("PropellerSDKTournamentInfo", received.remove("PropellerSDKTournamentInfo"));
            print("PUSH enabled", PropellerSDK.isNotificationEnabled(game, PropellerSDKNotificationType.PUSH));
            print("LOCAL enabled", PropellerSDK.isNotificationEnabled(game, PropellerSDKNotificationType.LOCAL));

            step("launch: the SDK asks to connect with Facebook, the player says Yes");
            PropellerSDK sdk = PropellerSDK.instance();
            // launch first asks about a social connection through an AlertDialog; host.idle runs
            // the main-thread work that shows it.
            sdk.launch(listener);
            host.idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            print("dialog", shadowOf(dialog).getMessage());
            // Clicking the positive button stands for the player's Yes; the listener print shows
            // which callbacks followed.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.idle();
            print("listener", listener.calls);
            Map<String, Object> login = new HashMap<String, Object>();
            login.put("provider", "facebook");
            login.put("id", "fb-1001");
            login.put("token", "facebook-token");
            login.put("email", "player@example.com");
            // The game reports its own provider login back to the SDK. The wait ends once the
            // stored user's type becomes facebook.
            print("sdkSocialLoginCompleted", sdk.sdkSocialLoginCompleted(login));
            DebugServers.waitFor(() -> "facebook".equals(host.stored(".user_details").get("type")));
            print("stored user", host.stored(".user_details"));
            // openPage pauses the game and builds PropellerSDKActivity from the intent the SDK
            // started for a result, as Android would. The loaded URL shows the query parameters
            // the activity appended.
            ActivityController<PropellerSDKActivity> page = host.openPage();
            print("page URL", GameHost.loadedUrl(page));
            // dismiss finishes the SDK screen, so answer hands the result back to the game and
            // resumes it.
            host.answer(page, "propellersdk://bridge?action=dismiss");
            print("listener", listener.calls);
            // The server's id for this social user, used below to seed challenge counts and goods
            // for the same player.
            String userId = server.userId("facebook", "fb-1001");

            step("syncTournamentInfo");
            sdk.syncTournamentInfo();
            DebugServers.waitFor(() -> received.containsKey("PropellerSDKTournamentInfo"));
            print("PropellerSDKTournamentInfo", received.get("PropellerSDKTournamentInfo"));
            ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
            // The alarms the SDK scheduled are listed by intent action; the last steps send the
            // ones whose action starts with tournamentEnd.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                print("alarm", shadowOf(alarm.operation).getSavedIntent().getAction());
            }

            step("syncChallengeCounts");
            // The server count is set to 3 before the sync. DebugServers.start set the sync
            // cooldowns to 0, so this sync reaches the server straight after the first.
            server.setChallengeCount(userId, "spring-cup", 3);
            sdk.syncChallengeCounts();
            DebugServers.waitFor(() -> received.containsKey("PropellerSDKChallengeCountChanged"));
            print("PropellerSDKChallengeCountChanged", received.get("PropellerSDKChallengeCountChanged"));

            step("setUserConditions, then syncUserValues");
            print("setUserConditions", sdk.setUserConditions("{\"level\":\"5\"}"));
            print("syncUserValues", sdk.syncUserValues());
            // Both parts of the check are needed: an entry may exist without bonusCoins, and the
            // wait should end only on values that carry it.
            DebugServers.waitFor(() -> received.get("PropellerSDKUserValues") != null
                    && received.get("PropellerSDKUserValues").containsKey("bonusCoins"));
            print("PropellerSDKUserValues", received.get("PropellerSDKUserValues"));

            step("submitMatchResult");
            Map<String, Object> match = new HashMap<String, Object>();
            match.put("tournamentID", "spring-cup");
            match.put("matchID", "match-1");
            // score is given as a Long.
            match.put("score", 4200L);
            print("submitMatchResult", sdk.submitMatchResult(match));
            // The wait ends once the SDK's .last_match_result preferences are empty. waitFor moves
            // the main clock on, so a retry, delayed 200 ms by the dynamic data, still runs within
            // the wait.
            DebugServers.waitFor(() -> host.stored(".last_match_result").isEmpty());
            print("score received by the server", server.requests("/submit_score"));
            print("stored copy left", host.stored(".last_match_result"));

            step("launch with the match result; the page answers with a new match");
            sdk.launch(listener);
            page = host.openPage();
            // The action query parameter of the loaded URL shows which launch action the pending
            // match result selected.
            print("launch action", GameHost.loadedUrl(page).getQueryParameter("action"));
            // resultpost makes the activity clear the stored online match result; the screen stays
            // open.
            host.answer(page, "propellersdk://bridge?action=resultpost");
            // respond finishes the screen with SUCCESS, carrying the query as the result data.
            // paramsJSON is URI-encoded so that its braces and quotes arrive as one query value.
            host.answer(page, "propellersdk://bridge?action=respond&tournamentID=spring-cup"
                    + "&matchID=match-2&paramsJSON=" + Uri.encode("{\"round\":\"2\",\"seed\":\"77\"}"));
            print("sdkCompletedWithMatch", listener.match);

            step("launch again; the page is dismissed");
            // Cleared so that the next print shows only this launch's callbacks.
            listener.calls.clear();
            sdk.launch(listener);
            host.answer(host.openPage(), "propellersdk://bridge?action=dismiss");
            print("listener", listener.calls);

            step("virtual goods");
            // Two goods are queued for the social user. The acknowledgement below passes the
            // broadcast's transactionID with true, and the wait ends once the server holds no
            // goods for the user.
            servers.transactions.addGoods(userId, new JSONObject().put("goodId", "coins").put("amount", 100),
                    new JSONObject().put("goodId", "sword").put("amount", 1));
            print("syncVirtualGoods", sdk.syncVirtualGoods());
            DebugServers.waitFor(() -> received.containsKey("PropellerSDKVirtualGoodList"));
            Bundle goods = received.get("PropellerSDKVirtualGoodList");
            print("PropellerSDKVirtualGoodList", goods);
            print("acknowledgeVirtualGoods", sdk.acknowledgeVirtualGoods(goods.getString("transactionID"), true));
            DebugServers.waitFor(() -> servers.transactions.goods(userId).isEmpty());
            print("goods left on the server", servers.transactions.goods(userId));

            step("settings");
            sdk.setOrientation("landscape");
            // The language change reaches LocalizedString's shared instance, so LSE_Yes prints in
            // French.
            sdk.setLanguageCode("fr");
            print("LSE_Yes in French", LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Yes));
            print("setNotificationIcon", sdk.setNotificationIcon(android.R.drawable.star_on));

            step("push token, then PUSH disabled");
            PropellerSDK.setNotificationToken("push-token-1");
            PropellerSDK.disableNotification(PropellerSDKNotificationType.PUSH);
            // The token and the PUSH change are each awaited as requests to /devices, so the wait
            // needs at least two recorded requests.
            DebugServers.waitFor(() -> server.requests("/devices").size() >= 2);
            print("device updates", server.requests("/devices"));

            step("the tournament's end alarm fires while the game is not running");
            ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                    game.getPackageName(), 1, new String[] {game.getPackageName()});
            // The app's one process is reported as IMPORTANCE_CACHED, the background state in
            // which this step expects the alarm to post a notification.
            background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE))
                    .setProcesses(Collections.singletonList(background));
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Only the tournamentEnd alarms are sent; send fires the saved PendingIntent, and
                // host.idle runs the work it queued.
                if (shadowOf(alarm.operation).getSavedIntent().getAction().startsWith("tournamentEnd.")) {
                    alarm.operation.send();
                }
            }
            host.idle();
            NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
            // The first posted notification is read for its title and text.
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            print("notification", notification.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getString(Notification.EXTRA_TEXT));

            step("the player taps it: the game starts with the payload");
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            // A second GameActivity built from the notification's content intent runs onCreate,
            // which passes the intent's extras to handleNotification with true.
            ActivityController<GameActivity> tapped =
                    Robolectric.buildActivity(GameActivity.class, tap).create().start().resume();
            host.idle();
            print("PropellerSDKImplicitLaunch", received.remove("PropellerSDKImplicitLaunch"));

            step("a push notification arrives while the game runs");
            // The same process info is switched to IMPORTANCE_FOREGROUND before the push, so the
            // game now counts as running.
            background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE))
                    .setProcesses(Collections.singletonList(background));
            // The push intent carries a single payload extra, a JSON string holding aps and
            // deepLink objects. The third argument of handleGCMNotification is the intent that
            // starts the game.
            Intent push = new Intent().putExtra("payload", new JSONObject().put("grantooId", "faddface")
                    .put("aps", new JSONObject().put("alert", "Your turn!").put("badge", 1))
                    .put("deepLink", new JSONObject().put("action", "challenge")).toString());
            print("handleGCMNotification", PropellerSDK.handleGCMNotification(game, push,
                    new Intent(game, GameActivity.class)));
            host.idle();
            print("PropellerSDKImplicitLaunch", received.remove("PropellerSDKImplicitLaunch"));
            // The second activity is taken through to its end, leaving the first one as the game.
            tapped.pause().stop().destroy();

            step("analytics the server recorded");
            // Analytics reach this server because DebugServers.start set analyticsApiUrl. Each
            // event is printed by name, with its error in brackets when present.
            DebugServers.waitFor(() -> !server.analyticsEvents().isEmpty());
            List<String> names = new ArrayList<String>();
            for (JSONObject event : server.analyticsEvents()) {
                names.add(event.getString("event") + (event.has("error") ? " (" + event.getString("error") + ")" : ""));
            }
            print("events", names);
        }
    }

    /**
     * A blank line and a "== " heading mark each step in the printed output.
     */
    private static void step(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    /**
     * Values are indented three spaces under their step heading.
     */
    private static void print(String label, Object value) {
        System.out.println("   " + label + ": " + value);
    }
}
