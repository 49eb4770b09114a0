/*
 * Queues analytics events in storage and posts them to the analytics server, one post at a time.
 * init must run before instance() returns an object. sendAnalytics and sendErrorAnalytics build an
 * event from the common data, the event name, a seconds timestamp and the user's analytics ID.
 * queue appends the event to the stored list and calls send, which posts the whole list and sets
 * mSending. The HTTP callback calls sent, which removes the posted events and calls send again for
 * events added in the meantime. queue, send and sent lock on the instance, which guards mSending
 * and the read-modify-write of the stored list.
 */
package com.solvefen.lib.propeller;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues analytics events in storage and posts the queue to the analytics server; the events the
 * server takes leave the queue.
 */
final class PropellerSDKAnalytics {

    /**
     * Event names; value() is the string stored under "event" in each queued event.
     */
    enum Event {
        APP_RUN ("appRun"),
        ACTIVE_USER ("activeUser"),
        LAUNCH ("launch"),
        LAUNCH_WITH_RESULT ("launchWithResult"),
        REQUEST_USER_INFO ("requestUserInfo"),
        REQUEST_USER_VALUES ("requestUserValues"),
        HARVEST_LOGIN ("harvestLogin"),
        FUEL_API ("fuelApi"),
        TRANSACTION_SERVER_CONNECTION ("transactionServerConnection"),
        PERSISTENT_STORAGE ("persistentStorage");

        private final String mValue;

        Event(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }
    }

    /**
     * Keys of the optional properties of a normal event; sendAnalytics stores them by their string
     * values under "properties".
     */
    enum Property {
        APP_RUN_TYPE ("appRunType"),
        CONTEXT ("context"),
        TOURNAMENT_ID ("tournamentId"),
        MATCH_ID ("matchId");

        private final String mValue;

        Property(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }
    }

    enum ErrorDataField {
        CODE ("code"),
        URL ("url"),
        DATA ("data"),
        TYPE ("type"),
        KEY ("key"),
        VERSION ("version");

        private final String mValue;

        ErrorDataField(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }
    }

    /**
     * Replaced by every init call and read through instance().
     */
    private static PropellerSDKAnalytics sInstance;

    /**
     * Filled only in the constructor; createEvent copies it into each new event.
     */
    private final Map<String, Object> mCommonData = new HashMap<String, Object>();

    /**
     * Whether a post of the queue is under way.
     */
    private boolean mSending;

    private PropellerSDKAnalytics(String gameId, String analyticsId, String osType,
            String osVersion, String platform, String launcherVersion, String build) {
        mCommonData.put("gameId", gameId);
        mCommonData.put("analyticsId", analyticsId);
        mCommonData.put("osType", osType);
        mCommonData.put("osVersion", osVersion);
        mCommonData.put("platform", platform);
        mCommonData.put("launcherVersion", launcherVersion);
        mCommonData.put("build", build);
    }

    static synchronized void init(String gameId, String analyticsId, String osType,
            String osVersion, String platform, String launcherVersion, String build) {
        sInstance = new PropellerSDKAnalytics(gameId, analyticsId, osType, osVersion, platform,
                launcherVersion, build);
    }

    /**
     * @return the instance, or {@code null} before {@link #init}.
     */
    static synchronized PropellerSDKAnalytics instance() {
        return sInstance;
    }

    /**
     * Whether this user is in the sample: with a sampling factor of N, one user in N is, chosen
     * by the user's analytics ID.
     */
    boolean shouldSendAnalytics(Context context) {
        // The factor is read from dynamic data as a Number, 1 by default. A factor of 1 or less,
        // including 0 or a negative value, samples every user.
        long factor = ((Number) PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(context)).longValue();
        if (factor <= 1) {
            return true;
        }
        String userAnalyticsId = getUserAnalyticsId(context);
        // The hash is widened to long before abs, so Integer.MIN_VALUE stays positive. With factor
        // 10, a hash of -1234 gives 1234 % 10 = 4, so that user is not sampled. A user with no
        // stored ID is never sampled when the factor is above 1.
        return userAnalyticsId != null && Math.abs((long) userAnalyticsId.hashCode()) % factor == 0;
    }

    void sendAnalytics(Context context, Event event) {
        sendAnalytics(context, event, null);
    }

    void sendAnalytics(Context context, Event event, Map<Property, Object> data) {
        // A null data map gives an empty properties map, so every normal event carries
        // "properties".
        Map<String, Object> properties = new HashMap<String, Object>();
        if (data != null) {
            for (Map.Entry<Property, Object> entry : data.entrySet()) {
                properties.put(entry.getKey().value(), entry.getValue());
            }
        }
        Map<String, Object> analyticsEvent = createEvent(context, event);
        analyticsEvent.put("properties", properties);
        queue(context, analyticsEvent);
    }

    void sendErrorAnalytics(Context context, Event event, String message) {
        sendErrorAnalytics(context, event, message, null);
    }

    void sendErrorAnalytics(Context context, Event event, String message, Map<String, Object> data) {
        Map<String, Object> analyticsEvent = createEvent(context, event);
        analyticsEvent.put("error", message);
        // A null map is stored as an empty one, so every error event carries "errorData".
        analyticsEvent.put("errorData", data == null ? new HashMap<String, Object>() : data);
        queue(context, analyticsEvent);
    }

    private Map<String, Object> createEvent(Context context, Event event) {
        // Starts from a copy of the common data, so the per-event keys added below never change
        // mCommonData.
        Map<String, Object> analyticsEvent = new HashMap<String, Object>(mCommonData);
        analyticsEvent.put("event", event.value());
        // Seconds since the epoch as a string, truncated: 1234567 ms gives "1234".
        analyticsEvent.put("timestamp", Long.toString(System.currentTimeMillis() / 1000L));
        // Null when no user details are stored; HashMap accepts the null value.
        analyticsEvent.put("userAnalyticsId", getUserAnalyticsId(context));
        return analyticsEvent;
    }

    private static String getUserAnalyticsId(Context context) {
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context, false);
        return userDetails == null ? null :
                userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value());
    }

    /**
     * Holding the instance lock across load, add and store keeps two concurrent calls on this
     * instance from losing each other's append.
     */
    private synchronized void queue(Context context, Map<String, Object> analyticsEvent) {
        List<Object> events = PropellerSDKStorage.loadCachedAnalyticsEvents(context);
        if (events == null) {
            events = new ArrayList<Object>();
        }
        events.add(analyticsEvent);
        PropellerSDKStorage.storeCachedAnalyticsEvents(context, events);
        // Each queued event triggers send, which returns at once if a post is already under way.
        send(context);
    }

    /**
     * Posts the queued events, unless a post is under way; once the server has taken them, they
     * leave the queue and any events queued meanwhile are posted next.
     */
    private synchronized void send(final Context context) {
        // Events queued during a post stay in storage until sent calls send again.
        if (mSending) {
            return;
        }
        List<Object> events = PropellerSDKStorage.loadCachedAnalyticsEvents(context);
        if (events == null || events.isEmpty()) {
            return;
        }
        // Kept so that sent removes only the events in this post and not ones appended while it
        // was in flight. This relies on those events still being the first sentCount entries of
        // the stored list.
        final int sentCount = events.size();
        JSONObject body = new JSONObject();
        try {
            body.put("events", JSONHelper.toJSONArray(events));
        } catch (JSONException jsonException) {
            // On an encoding failure mSending stays false and the events stay queued, so the next
            // queue call tries again.
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException,
                    "Problem encoding the analytics events");
            return;
        }
        // Set only after the body is built, so no early return leaves a post marked as under way.
        mSending = true;
        // The analytics URL from dynamic data is split into a base URL and a path for the HTTP
        // client.
        Uri uri = Uri.parse((String) PropellerSDKDynamicData.ANALYTICS_API_URL.value(context));
        PropellerSDKUtil.getHttpClient(PropellerSDKUtil.getBaseUrl(uri)).post(
                PropellerSDKUtil.getUrlPath(uri), "application/json", body.toString().getBytes(),
                new AsyncCallback() {
                    @Override
                    public void onComplete(HttpResponse response) {
                        JSONObject result = response.getStatus() == HttpURLConnection.HTTP_OK ?
                                JSONHelper.parseJSONObject(response.getBodyAsString()) : null;
                        // Events count as taken only on HTTP 200 with a JSON body whose "success"
                        // is true. Any other outcome passes 0, which keeps the whole queue.
                        sent(context, result != null && result.optBoolean("success") ? sentCount : 0);
                    }

                    @Override
                    public void onError(Exception exception) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                                "Analytics not sent: " + exception);
                        // A failed request keeps every event queued.
                        sent(context, 0);
                    }
                });
    }

    private synchronized void sent(Context context, int sentCount) {
        // Cleared before the early returns, so a later queue call can always start a new post.
        // sent with 0 does not retry on its own.
        mSending = false;
        if (sentCount == 0) {
            return;
        }
        List<Object> events = PropellerSDKStorage.loadCachedAnalyticsEvents(context);
        if (events == null) {
            return;
        }
        // Drops the first sentCount events, clamped to the list size. With 5 stored and 3 sent,
        // entries 3 and 4 remain; with 2 stored and 3 sent, none remain.
        List<Object> remaining = new ArrayList<Object>(events.subList(Math.min(sentCount, events.size()), events.size()));
        PropellerSDKStorage.storeCachedAnalyticsEvents(context, remaining);
        // Posts whatever was queued during the request; an empty remainder makes send return
        // without posting.
        send(context);
    }
}
