/*
 * Tests push and local notifications: the push token and push switch sent to the devices endpoint,
 * tournament alarms scheduled from synced tournament info, and what a fired alarm or incoming push
 * posts or broadcasts. Helpers build tournaments with times relative to today and sync them
 * through the server. They also read the alarm manager's shadow keyed by each alarm intent's
 * action and set whether the game's process is in the foreground. That setting decides between
 * posting a notification and broadcasting at once, so tests make it before anything fires.
 */
package com.solvefen.lib.propeller;

import static com.solvefen.lib.propeller.PropellerSDKLocalNotification.TOURNAMENT_END;
import static com.solvefen.lib.propeller.PropellerSDKLocalNotification.TOURNAMENT_END_WARN;
import static com.solvefen.lib.propeller.PropellerSDKLocalNotification.TOURNAMENT_START;
import static com.solvefen.lib.propeller.PropellerSDKLocalNotification.TOURNAMENT_START_WARN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import example.GameActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationsTest extends SDKTestCase {

    /**
     * Broadcast names the tests watch: tournament info ends every sync, and the implicit launch
     * carries the application state.
     */
    private static final String TOURNAMENT_INFO = "PropellerSDKTournamentInfo";
    private static final String IMPLICIT_LAUNCH = "PropellerSDKImplicitLaunch";
    /**
     * Default texts the alarms carry when the server gives no text for their type.
     */
    private static final String END_WARN_TEXT =
            "Tournament is ending soon. Play more to improve your chance of winning!";
    private static final String START_TEXT = "A new tournament has started.";
    /**
     * One hour in milliseconds, used for the warning offsets of three hours before the end and 24
     * hours before the start.
     */
    private static final long HOUR = 3600 * 1000L;

    @Test
    public void pushTokenReachesTheServerAndFollowsThePushSwitch() throws Exception {
        initialize();
        List<String> heard = new ArrayList<String>();
        PropellerSDK.setNotificationListener(new PropellerSDKNotificationListener() {
            public void sdkOnNotificationEnabled(Context c, PropellerSDKNotificationType type) {
                heard.add("enabled " + type);
            }

            public void sdkOnNotificationDisabled(Context c, PropellerSDKNotificationType type) {
                heard.add("disabled " + type);
            }
        });

        PropellerSDK.setNotificationToken("push-token-1");
        // Each token or switch change sends one device update; waiting for each count keeps the
        // three requests in order.
        waitFor(() -> server.requests("/devices").size() == 1);
        PropellerSDK.disableNotification(PropellerSDKNotificationType.PUSH);
        waitFor(() -> server.requests("/devices").size() == 2);
        PropellerSDK.enableNotification(PropellerSDKNotificationType.PUSH);
        waitFor(() -> server.requests("/devices").size() == 3);

        List<Map<String, String>> updates = server.requests("/devices");
        // The first update carries token and provider, the one after disabling push has no token,
        // and re-enabling sends it again; the listener hears only the two switch changes, not the
        // token.
        assertEquals("push-token-1", updates.get(0).get("push_token"));
        assertEquals("gcms", updates.get(0).get("push_provider"));
        assertFalse(updates.get(1).containsKey("push_token"));
        assertEquals("push-token-1", updates.get(2).get("push_token"));
        assertEquals(List.of("disabled PUSH", "enabled PUSH"), heard);
    }

    @Test
    public void syncTournamentInfoSchedulesAlarmsThatDisablingLocalCancels() throws Exception {
        initialize();
        // Start is two days ahead at noon and end four days ahead at 15:00, both by day, so no
        // time is moved.
        long start = at(2, 12, 0);
        long end = at(4, 15, 0);
        sync(tournament("cup", start, end, null));

        // Without server texts only the end warning and the start are scheduled: the warning at
        // 12:00 on day four, three hours before the end, and the start at the start, each with its
        // default text.
        Map<String, ScheduledAlarm> alarms = alarms();
        assertEquals(Set.of(TOURNAMENT_END_WARN.notificationId("cup"),
                TOURNAMENT_START.notificationId("cup")), alarms.keySet());
        assertAlarm(alarms, TOURNAMENT_END_WARN, "cup", end - 3 * HOUR, END_WARN_TEXT);
        assertAlarm(alarms, TOURNAMENT_START, "cup", start, START_TEXT);

        // Disabling local notifications cancels every scheduled alarm.
        PropellerSDK.disableNotification(PropellerSDKNotificationType.LOCAL);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void firedAlarmPostsANotificationThatStartsTheGame() throws Exception {
        initialize();
        sync(tournament("cup", at(2, 12, 0), at(4, 15, 0), null));
        // A background game makes the fired alarm post a notification instead of broadcasting.
        setGameRunning(false);

        // Sends the alarm's pending intent as the alarm manager would at its trigger time.
        alarms().get(TOURNAMENT_START.notificationId("cup")).operation.send();
        host.idle();

        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // The title is the app's label and the text is the default start text.
        assertEquals(game().getApplicationInfo().loadLabel(game().getPackageManager()).toString(),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(START_TEXT, notification.extras.getString(Notification.EXTRA_TEXT));
        // The example game declares no icon, so the system's default app icon stands for it.
        assertEquals(android.R.drawable.sym_def_app_icon, notification.getSmallIcon().getResId());
        // Tapping opens the game activity with a tournament deep link of type tournamentStart;
        // posting broadcasts no implicit launch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("tournament", tap.getBundleExtra("deepLink").getString("action"));
        assertEquals("tournamentStart", tap.getBundleExtra("deepLink").getString("type"));
        assertFalse(host.received.containsKey(IMPLICIT_LAUNCH));

        // The implicit launch is broadcast only once the tapped activity resumes, not on create,
        // with state starting.
        ActivityController<GameActivity> tapped =
                Robolectric.buildActivity(GameActivity.class, tap).create();
        host.idle();
        assertFalse(host.received.containsKey(IMPLICIT_LAUNCH));
        tapped.start().resume();
        host.idle();
        assertEquals("starting", host.received.get(IMPLICIT_LAUNCH).getString("applicationState"));
        // Tears the extra activity down so it does not outlive the test.
        tapped.pause().stop().destroy();
    }

    @Test
    public void firedAlarmWhileTheGameRunsBroadcastsAtOnce() throws Exception {
        initialize();
        sync(tournament("cup", at(2, 12, 0), at(4, 15, 0), null));
        // A foreground game gets the implicit launch broadcast at once with state running, and
        // nothing is posted.
        setGameRunning(true);

        alarms().get(TOURNAMENT_START.notificationId("cup")).operation.send();
        host.idle();

        assertEquals("running", host.received.get(IMPLICIT_LAUNCH).getString("applicationState"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pushNotificationPostsTheApsAlertWithTheCustomTickerAndTitle() throws Exception {
        initialize();
        setGameRunning(false);
        // customData is a JSON string whose ticker and title override the defaults; the text comes
        // from aps.alert and the number from aps.badge, 2.
        Intent push = push(payload("faddface"))
                .putExtra("customData", "{\"ticker\":\"New challenge\",\"title\":\"Rematch\"}");

        assertTrue(PropellerSDK.handleGCMNotification(game(), push,
                new Intent(game(), GameActivity.class)));

        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Rematch", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your turn!", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("New challenge", notification.tickerText.toString());
        assertEquals(2, notification.number);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("challenge", tap.getBundleExtra("deepLink").getString("action"));
    }

    @Test
    public void onCreateClearsTheNotificationsTheSdkPosted() throws Exception {
        initialize();
        setGameRunning(false);
        PropellerSDK.handleGCMNotification(game(), push(payload("faddface")),
                new Intent(game(), GameActivity.class));
        // A notification the game posts itself under ID 7, so there are two before the activity is
        // created.
        Notification own = new Notification.Builder(game(), "game").setContentTitle("Own").build();
        notificationManager().notify(7, own);
        assertEquals(2, notifications().size());

        // Creating the game activity clears the SDK's notifications and leaves the game's own.
        Robolectric.buildActivity(GameActivity.class).create().destroy();

        assertEquals(List.of(own), notifications());
    }

    @Test
    public void serverTextChoosesOrSuppressesEachType() throws Exception {
        initialize();
        long start = at(2, 12, 0);
        long end = at(4, 15, 0);
        // Three tournaments with the same times: told sets a text for every type, partial only for
        // the end, muted an empty text for every type.
        sync(tournament("told", start, end, new JSONObject().put("tournamentEnd", "Over")
                        .put("tournamentEndWarn", "Hurry").put("tournamentStart", "Go")
                        .put("tournamentStartWarn", "Tomorrow")),
                tournament("partial", start, end, new JSONObject().put("tournamentEnd", "Over")),
                tournament("muted", start, end, new JSONObject().put("tournamentEnd", "")
                        .put("tournamentEndWarn", "").put("tournamentStart", "")
                        .put("tournamentStartWarn", "")));

        // A server text schedules types the defaults leave out, partial adds its end to the
        // default end warning and start, and an empty text suppresses its type, so muted has no
        // alarm.
        Map<String, ScheduledAlarm> alarms = alarms();
        assertEquals(Set.of(TOURNAMENT_END.notificationId("told"),
                TOURNAMENT_END_WARN.notificationId("told"), TOURNAMENT_START.notificationId("told"),
                TOURNAMENT_START_WARN.notificationId("told"),
                TOURNAMENT_END.notificationId("partial"),
                TOURNAMENT_END_WARN.notificationId("partial"),
                TOURNAMENT_START.notificationId("partial")), alarms.keySet());
        // With the end on day four at 15:00 the end warning falls at 12:00, and with the start on
        // day two at noon the start warning falls on day one at noon.
        assertAlarm(alarms, TOURNAMENT_END, "told", end, "Over");
        assertAlarm(alarms, TOURNAMENT_END_WARN, "told", end - 3 * HOUR, "Hurry");
        assertAlarm(alarms, TOURNAMENT_START, "told", start, "Go");
        assertAlarm(alarms, TOURNAMENT_START_WARN, "told", start - 24 * HOUR, "Tomorrow");
        assertAlarm(alarms, TOURNAMENT_END, "partial", end, "Over");
        assertAlarm(alarms, TOURNAMENT_END_WARN, "partial", end - 3 * HOUR, END_WARN_TEXT);
        assertAlarm(alarms, TOURNAMENT_START, "partial", start, START_TEXT);
    }

    @Test
    public void nightTimesMoveToNineKeepingOneMovedAlarmPerTournament() throws Exception {
        initialize();
        // The end falls at 01:30 and its warning at 22:30 the night before: both are moved, and
        // only the end, first in order, is kept, at 09:00. The start and its warning are by day.
        long start = at(2, 12, 0);
        // 01:30 is at night, and so is its warning three hours earlier, at 22:30 on day four.
        long end = at(5, 1, 30);
        long morning = at(5, 9, 0);
        sync(tournament("night", start, end, new JSONObject().put("tournamentEnd", "Over")
                .put("tournamentEndWarn", "Hurry").put("tournamentStart", "Go")
                .put("tournamentStartWarn", "Tomorrow")));

        Map<String, ScheduledAlarm> alarms = alarms();
        assertEquals(Set.of(TOURNAMENT_END.notificationId("night"),
                TOURNAMENT_START.notificationId("night"),
                TOURNAMENT_START_WARN.notificationId("night")), alarms.keySet());
        assertAlarm(alarms, TOURNAMENT_END, "night", morning, "Over");
        assertAlarm(alarms, TOURNAMENT_START, "night", start, "Go");
        // The start warning, 24 hours before the start, is day one at noon, by day, so it is not
        // moved.
        assertAlarm(alarms, TOURNAMENT_START_WARN, "night", start - 24 * HOUR, "Tomorrow");
    }

    @Test
    public void pushPayloadWithoutTheSdkIdIsRejected() throws Exception {
        initialize();
        setGameRunning(false);
        // A payload without grantooId is rejected, as is one with a different grantooId, and
        // neither posts anything.
        JSONObject missing = payload("faddface");
        missing.remove("grantooId");

        assertFalse(PropellerSDK.handleGCMNotification(game(), push(missing),
                new Intent(game(), GameActivity.class)));
        assertFalse(PropellerSDK.handleGCMNotification(game(), push(payload("deadbeef")),
                new Intent(game(), GameActivity.class)));

        assertTrue(notifications().isEmpty());
    }

    @Test
    public void disabledTypePostsNothing() throws Exception {
        initialize();
        sync(tournament("cup", at(2, 12, 0), at(4, 15, 0), null));
        // Keeps the start alarm's intent before disabling, since disabling cancels the alarms and
        // they could no longer be read.
        Intent alarm = shadowOf(alarms().get(TOURNAMENT_START.notificationId("cup")).operation)
                .getSavedIntent();
        setGameRunning(false);
        // ALL turns off both types: each handler below still returns true but posts nothing.
        PropellerSDK.disableNotification(PropellerSDKNotificationType.ALL);

        assertTrue(PropellerSDK.handleGCMNotification(game(), push(payload("faddface")),
                new Intent(game(), GameActivity.class)));
        assertTrue(PropellerSDK.handleLocalNotification(game(), alarm,
                new Intent(game(), GameActivity.class)));

        assertTrue(notifications().isEmpty());
    }

    private GameActivity game() {
        return host.game;
    }

    /** Today plus the days, at the local time. */
    private static long at(int days, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Adding to DAY_OF_MONTH rolls over into the next month, and the time fields are set
        // afterwards, so at(2, 12, 0) is noon two days ahead; zeroed seconds and milliseconds make
        // equal calls give equal values.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static JSONObject tournament(String id, long start, long end, JSONObject texts)
            throws Exception {
        // Dates go to the server as whole epoch seconds in strings; at() zeroes seconds, so
        // dividing by 1000 loses nothing and alarm times can equal at() exactly. The country list
        // holds the default locale's country.
        JSONObject tournament = new JSONObject().put("id", id).put("name", id)
                .put("startDate", Long.toString(start / 1000))
                .put("endDate", Long.toString(end / 1000))
                .put("countries", new JSONArray().put(Locale.getDefault().getCountry()));
        // notifications is added only when texts are given, so null leaves every type to its
        // default.
        return texts == null ? tournament : tournament.put("notifications", texts);
    }

    /** The server gets the tournaments, and the game syncs until the answer is broadcast. */
    private void sync(JSONObject... tournaments) throws Exception {
        for (JSONObject tournament : tournaments) {
            server.addTournament(tournament);
        }
        // The sync ends with the tournament info broadcast, and tests read the alarms only after
        // it.
        PropellerSDK.instance().syncTournamentInfo();
        waitFor(() -> host.received.containsKey(TOURNAMENT_INFO));
    }

    /** The scheduled alarms by their alarm ID. */
    private Map<String, ScheduledAlarm> alarms() {
        Map<String, ScheduledAlarm> alarms = new HashMap<String, ScheduledAlarm>();
        AlarmManager manager = (AlarmManager) game().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            // Keyed by the alarm intent's action, which the tests expect to be
            // type.notificationId(tournament ID); two alarms with the same action would keep only
            // the later one.
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm);
        }
        return alarms;
    }

    private static void assertAlarm(Map<String, ScheduledAlarm> alarms,
            PropellerSDKLocalNotification type, String tournamentId, long when, String text) {
        ScheduledAlarm alarm = alarms.get(type.notificationId(tournamentId));
        // The notification ID labels a failed time check.
        assertEquals(type.notificationId(tournamentId), when, alarm.triggerAtTime);
        assertEquals(text, shadowOf(alarm.operation).getSavedIntent().getStringExtra("text"));
    }

    private void setGameRunning(boolean foreground) {
        // Reports one process under the game's package name, with foreground importance for a
        // running game and cached importance otherwise.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                game().getPackageName(), 1, new String[] {game().getPackageName()});
        process.importance = foreground
                ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) game().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) game().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> notifications() {
        // Every notification currently posted, as the notification manager's shadow records them.
        return shadowOf(notificationManager()).getAllNotifications();
    }

    /**
     * A push payload with grantooId, an aps alert and badge, and a challenge deep link.
     */
    private static JSONObject payload(String grantooId) throws Exception {
        return new JSONObject().put("grantooId", grantooId)
                .put("aps", new JSONObject().put("alert", "Your turn!").put("badge", 2))
                .put("deepLink", new JSONObject().put("action", "challenge"));
    }

    private static Intent push(JSONObject payload) {
        // The payload travels as a JSON string in the payload extra.
        return new Intent().putExtra("payload", payload.toString());
    }
}
