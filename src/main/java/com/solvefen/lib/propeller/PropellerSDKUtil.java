/*
 * Static helpers shared across the SDK: logging under one tag with optional caller location, and
 * recursive conversion between Bundles and Maps. The notification and alarm helpers build the
 * pending intents used to post, clear, schedule and cancel the SDK's notifications. The HTTP
 * helpers build clients whose requests run one at a time on a single background thread and report
 * back on the main thread. The static state is that request executor and the small icon override.
 */
package com.solvefen.lib.propeller;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import com.solvefen.lib.propeller.PropellerSDKDownloader.PropellerSDKDownloaderItem;
import com.solvefen.lib.propeller.PropellerSDKDownloader.PropellerSDKDownloaderListener;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.AsyncRequestExecutorFactory;
import com.turbomanage.httpclient.BasicRequestHandler;
import com.turbomanage.httpclient.ConsoleRequestLogger;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.RequestLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Static helpers of the SDK: logging, value conversions, application and device details,
 * notifications and alarms, and HTTP.
 */
final class PropellerSDKUtil {

    /**
     * Each level carries the android.util.Log priority that log passes to Log.println.
     */
    enum LogLevel {
        VERBOSE (Log.VERBOSE),
        DEBUG (Log.DEBUG),
        INFO (Log.INFO),
        WARN (Log.WARN),
        ERROR (Log.ERROR);

        private final int mPriority;

        LogLevel(int priority) {
            mPriority = priority;
        }
    }

    private static final String LOG_TAG = "PropellerSDK";

    /**
     * The tag of every notification the SDK posts, so that only those are cleared.
     */
    private static final String NOTIFICATION_TAG = "PropellerSDK";

    /**
     * Every notification is posted on this channel; when the channel is created, its visible name
     * is the application label.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "propeller_sdk";

    /**
     * The extra that local notification alarms carry so that the SDK accepts them.
     */
    private static final String NOTIFICATION_ID_KEY = "grantooId";
    private static final String NOTIFICATION_ID_VALUE = "faddface";

    /**
     * Local notifications due between these hours are moved to the morning hour.
     */
    private static final int NIGHT_START_HOUR = 22;
    /**
     * Both hours are 24-hour values in the default time zone, as normalizeLocalNotificationTime
     * reads them.
     */
    private static final int MORNING_HOUR = 9;

    /**
     * HTTP requests run here, one after another; their callbacks run on the main thread.
     */
    private static final ExecutorService sRequestExecutor = Executors.newSingleThreadExecutor();

    /**
     * Zero means no override, in which case getNotificationSmallIconResId falls back to the stored
     * application icon. Being static, the value lasts only for the life of the process.
     */
    private static int sNotificationSmallIconResId;

    private PropellerSDKUtil() {
    }

    static void log(LogLevel level, String message) {
        Log.println(level.mPriority, LOG_TAG, message);
    }

    static void log(LogLevel level, Throwable throwable, String message) {
        // The stack trace is appended after a newline so that the message and the exception form
        // one log entry.
        Log.println(level.mPriority, LOG_TAG, message + "\n" + Log.getStackTraceString(throwable));
    }

    /**
     * Logs the message with the location of the caller {@code depth} levels above the caller.
     */
    static void log(LogLevel level, String message, int depth) {
        // Adds one to depth because this method is one more frame between getLogString and the
        // caller. With depth 0, the reported location is whoever called this log method.
        log(level, getLogString(message, depth + 1));
    }

    /**
     * Prefixes the message with the class, method and line {@code depth} levels above the caller.
     */
    static String getLogString(String message, int depth) {
        // A fresh Throwable captures the current stack: index 0 is getLogString itself and index 1
        // is its caller.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        // Traced through log(level, message, 0): getLogString receives depth 1, so index 2 is the
        // frame that called log. Clamping to the last index makes an oversized depth report the
        // outermost frame instead of throwing.
        int index = Math.min(depth + 1, stackTrace.length - 1);
        StackTraceElement element = stackTrace[index];
        return element.getClassName() + "." + element.getMethodName() +
                "(" + element.getLineNumber() + "): " + message;
    }

    /**
     * Accepts "true" or "yes" in any case, or exactly "1". Null and any other text give false.
     */
    static boolean isTrue(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value);
    }

    /**
     * This is not the negation of isTrue: null or a value such as "maybe" is neither true nor
     * false, so callers can tell an unset value from false.
     */
    static boolean isFalse(String value) {
        return "false".equalsIgnoreCase(value) || "0".equals(value) || "no".equalsIgnoreCase(value);
    }

    /**
     * Converts a Bundle into a Map, nested Bundles into Maps; null gives null.
     */
    static Map<String, Object> toMap(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (String key : bundle.keySet()) {
            // bundle.get returns the raw value, and toMapValue recurses so that nested Bundles,
            // including those inside Lists, also become Maps.
            map.put(key, toMapValue(bundle.get(key)));
        }
        return map;
    }

    /**
     * Only Bundles and Lists are rebuilt. Every other value, including null, passes through as the
     * same object.
     */
    private static Object toMapValue(Object value) {
        if (value instanceof Bundle) {
            return toMap((Bundle) value);
        }
        if (value instanceof List) {
            // A new list is built even when no item changes, so the resulting Map never holds the
            // Bundle's own list object.
            List<Object> list = new ArrayList<Object>();
            for (Object item : (List<?>) value) {
                list.add(toMapValue(item));
            }
            return list;
        }
        return value;
    }

    /**
     * Converts a Map into a Bundle, nested Maps into Bundles; null gives null.
     * 
     * @throws IllegalArgumentException for a value a Bundle cannot hold.
     */
    @SuppressWarnings("unchecked")
    static Bundle toBundle(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            // Map values are checked first and recurse into nested Bundles, and Lists go to
            // putList. Anything else must be a type putValue accepts, otherwise the exception ends
            // the call and no Bundle is returned.
            if (value instanceof Map) {
                bundle.putBundle(entry.getKey(), toBundle((Map<String, Object>) value));
            } else if (value instanceof List) {
                putList(bundle, entry.getKey(), (List<?>) value);
            } else {
                putValue(bundle, entry.getKey(), value);
            }
        }
        return bundle;
    }

    /**
     * Puts a list, its Maps turned into Bundles, as a parcelable list when it holds only
     * Bundles, else as a serializable one.
     */
    @SuppressWarnings("unchecked")
    static void putList(Bundle bundle, String key, List<?> list) {
        // Items are converted and collected first, because whether the list is stored as
        // parcelable depends on all of them.
        ArrayList<Object> items = new ArrayList<Object>();
        boolean parcelable = true;
        for (Object item : list) {
            if (item instanceof Map) {
                item = toBundle((Map<String, Object>) item);
            }
            // Stays true only while every item so far is Parcelable; a null item makes it false,
            // since instanceof is false for null.
            parcelable &= item instanceof Parcelable;
            items.add(item);
        }
        // An empty list takes the serializable branch. For example, [Map, Map] becomes an
        // ArrayList of two Bundles through putParcelableArrayList, while [Bundle, "a"] or an empty
        // list goes through putSerializable.
        if (parcelable && !items.isEmpty()) {
            ArrayList<Parcelable> parcelables = new ArrayList<Parcelable>();
            for (Object item : items) {
                parcelables.add((Parcelable) item);
            }
            bundle.putParcelableArrayList(key, parcelables);
        } else {
            bundle.putSerializable(key, items);
        }
    }

    static void putValue(Bundle bundle, String key, Object value) {
        // A null value is stored as a null String, so the key exists and bundle.get returns null
        // for it.
        if (value == null) {
            bundle.putString(key, null);
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (Double) value);
        } else if (value instanceof Float) {
            bundle.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Bundle) {
            bundle.putBundle(key, (Bundle) value);
        } else {
            throw new IllegalArgumentException("Unsupported value type for " + key + ": " +
                    value.getClass().getName());
        }
    }

    /**
     * Produces readable text: JSON from JSONHelper, falling back to Map.toString when encoding
     * throws JSONException. A null map gives the text "null".
     */
    static String toString(Map<String, Object> map) {
        if (map == null) {
            return "null";
        }
        try {
            return JSONHelper.toJSONObject(map).toString();
        } catch (JSONException jsonException) {
            return map.toString();
        }
    }

    static boolean hasNetworkConnection(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null. A network that exists but is still connecting is counted
        // as no connection, because isConnected is false then.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns whether a user has logged in on this device.
     */
    static boolean hasUser(Context context) {
        // A user counts only when the stored details have a non-empty id; details without one, or
        // no stored details at all, mean no user.
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
        return userDetails != null &&
                !TextUtils.isEmpty(userDetails.getString(PropellerSDKUserDetail.ID.value()));
    }

    /**
     * Returns the device identifier: the Android ID, or one derived from the device and the
     * application where there is none.
     */
    static String getUID(Context context) {
        String uid = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null or empty; only then is an id derived from the device and package.
        if (TextUtils.isEmpty(uid)) {
            // nameUUIDFromBytes builds a version 3 UUID from an MD5 hash of the bytes. The same
            // fingerprint, model and package name therefore give the same id on every call;
            // getBytes uses the default charset.
            uid = UUID.nameUUIDFromBytes((Build.FINGERPRINT + Build.MODEL +
                    context.getPackageName()).getBytes()).toString();
        }
        return uid;
    }

    static boolean isApplicationFirstRun(Context context) {
        // Reads the stored flag as is; this method does not set or clear it.
        return PropellerSDKStorage.loadApplicationFirstRun(context);
    }

    /**
     * Returns whether the application's process is running, in the foreground if
     * {@code foreground} is {@code true}.
     */
    static boolean isApplicationRunning(Context context, boolean foreground) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                activityManager.getRunningAppProcesses();
        // A null list from getRunningAppProcesses is treated as not running.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process whose name equals the package name counts, so processes running under
            // any other name are skipped.
            if (!context.getPackageName().equals(process.processName)) {
                continue;
            }
            // The first match decides. With foreground false, any matching process counts. With
            // foreground true, its importance must equal IMPORTANCE_FOREGROUND exactly, so visible
            // or service importance gives false.
            return !foreground ||
                    process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        return false;
    }

    static String getApplicationLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static String getApplicationVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // When the package info cannot be read, which getPackageInfo logs, this returns null and
        // getApplicationVersionCode returns 0.
        return packageInfo == null ? null : packageInfo.versionName;
    }

    static int getApplicationVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            log(LogLevel.WARN, nameNotFoundException, "Unable to read the package info");
            return null;
        }
    }

    static int getApplicationIconResId(Context context) {
        // Gives 0 when the application declares no icon.
        return context.getApplicationInfo().icon;
    }

    static Point getRawDisplaySize(Activity activity) {
        Point size = new Point();
        // getRealSize includes system decoration areas such as the navigation bar, unlike getSize.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * Sets the small icon of the SDK's notifications; 0 goes back to the application icon.
     */
    static boolean setNotificationSmallIconResId(int iconResId) {
        // The id is not checked against resources here, and the call reports true in every case.
        sNotificationSmallIconResId = iconResId;
        return true;
    }

    static int getNotificationSmallIconResId(Context context) {
        // The order is: the explicit override, then the stored application icon, then the platform
        // default icon, so the builder is never given 0.
        if (sNotificationSmallIconResId != 0) {
            return sNotificationSmallIconResId;
        }
        int iconResId = PropellerSDKStorage.loadApplicationIconData(context);
        return iconResId != 0 ? iconResId : android.R.drawable.sym_def_app_icon;
    }

    /**
     * Returns the application icon as a bitmap, or null where it cannot be decoded.
     */
    static Bitmap getNotificationLargeIconBitmap(Context context) {
        // Uses the stored application icon rather than the small icon override, so the large icon
        // stays the application icon.
        int iconResId = PropellerSDKStorage.loadApplicationIconData(context);
        if (iconResId == 0) {
            return null;
        }
        // decodeResource returns null when the resource cannot be decoded as a bitmap.
        return BitmapFactory.decodeResource(context.getResources(), iconResId);
    }

    static boolean postNotification(Context context,
            Intent launchIntent,
            int smallIconResId,
            String ticker,
            Bitmap largeIcon,
            String title,
            String text,
            int number) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return false;
        }
        // Runs on every post. For an id that already exists, the system keeps the channel along
        // with the user's settings for it.
        notificationManager.createNotificationChannel(new NotificationChannel(
                NOTIFICATION_CHANNEL_ID, getApplicationLabel(context),
                NotificationManager.IMPORTANCE_DEFAULT));

        // Masking with 0x7fffffff keeps the low 31 bits of the clock, so the id is never negative.
        // Two posts in the same millisecond get the same id, and the second replaces the first.
        int notificationId = (int) (System.currentTimeMillis() & 0x7fffffff);
        // The id doubles as the request code, so each notification gets its own PendingIntent.
        // With a shared code, FLAG_UPDATE_CURRENT would rewrite the extras of earlier
        // notifications' intents.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(smallIconResId)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(number)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        // clearNotifications later finds the SDK's notifications by this tag.
        notificationManager.notify(NOTIFICATION_TAG, notificationId, builder.build());
        return true;
    }

    /**
     * Removes the notifications the SDK posted.
     */
    static void clearNotifications(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // getActiveNotifications lists only this application's notifications, and the tag check
        // leaves the application's other notifications in place.
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            if (NOTIFICATION_TAG.equals(notification.getTag())) {
                notificationManager.cancel(NOTIFICATION_TAG, notification.getId());
            }
        }
    }

    /**
     * The context is not used; the receiver class is fixed.
     */
    static Class<?> getLocalNotificationReceiverClass(Context context) {
        return PropellerSDKLocalNotificationReceiver.class;
    }

    /**
     * Sets an alarm that delivers the extras to the receiver at {@code whenMillis}. An alarm set
     * again with the same identifier replaces the earlier one.
     */
    static boolean scheduleAlarm(Context context,
            String alarmId,
            Class<?> receiverClass,
            Bundle extras,
            long whenMillis,
            int flags) {
        Intent intent = getAlarmIntent(context, alarmId, receiverClass);
        // The caller's extras go in first and the marker extra after them, so a caller extra under
        // the same key is overwritten.
        intent.putExtras(extras);
        intent.putExtra(NOTIFICATION_ID_KEY, NOTIFICATION_ID_VALUE);
        // These are Intent flags added to the broadcast intent, not PendingIntent or alarm flags.
        intent.addFlags(flags);

        // Every alarm uses request code 0; the action set by getAlarmIntent is what keeps alarms
        // apart. FLAG_UPDATE_CURRENT puts the new extras on a matching PendingIntent, and set
        // replaces the alarm tied to it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. On newer platforms set is
        // inexact, so delivery can come later than whenMillis.
        alarmManager.set(AlarmManager.RTC_WAKEUP, whenMillis, pendingIntent);
        return true;
    }

    static boolean cancelAlarm(Context context, String alarmId, Class<?> receiverClass) {
        // Rebuilds the same class and action; extras play no part in PendingIntent matching.
        // FLAG_NO_CREATE returns null instead of creating an intent when nothing matches, which
        // makes this method return false.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                getAlarmIntent(context, alarmId, receiverClass),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent == null) {
            return false;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels the alarm, and then the PendingIntent itself, so a later FLAG_NO_CREATE lookup
        // for this id returns null.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        return true;
    }

    /**
     * The alarm identifier is the action, so each identifier has its own pending intent.
     */
    private static Intent getAlarmIntent(Context context, String alarmId, Class<?> receiverClass) {
        Intent intent = new Intent(context, receiverClass);
        intent.setAction(alarmId);
        return intent;
    }

    /**
     * Moves a time between the night start hour and the morning hour to the morning hour that
     * ends that night, so that every time of one night lands on the same slot. Other times are
     * returned unchanged.
     */
    static long normalizeLocalNotificationTime(long timeMillis) {
        // Calendar.getInstance uses the default time zone, so the hours are local hours.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Times from 09:00 up to the last moment before 22:00 pass through unchanged.
        if (hour >= MORNING_HOUR && hour < NIGHT_START_HOUR) {
            return timeMillis;
        }
        // From 22:00 the slot is the next morning: 23:30 on day D becomes 09:00 on D+1, while
        // 03:15 on D becomes 09:00 on D, so both times of that night share one slot.
        if (hour >= NIGHT_START_HOUR) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, MORNING_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    static String getBaseUrl(Uri uri) {
        // Returns the scheme, then "://", then the encoded authority with any port and user info
        // kept as in the URI; the path and query are left out.
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    static String getUrlPath(Uri uri) {
        String path = uri.getEncodedPath();
        // A URI without a path gives an empty string rather than null, so the result can be
        // concatenated directly.
        return path == null ? "" : path;
    }

    /**
     * Returns a client whose requests run off the main thread and whose callbacks run on it.
     */
    static AsyncHttpClient getHttpClient(String baseUrl) {
        // The client asks this factory for an executor per request and passes that request's
        // callback.
        AsyncRequestExecutorFactory executorFactory = new AsyncRequestExecutorFactory() {
            @Override
            public AsyncRequestExecutor getAsyncRequestExecutor(final AsyncHttpClient client,
                    final AsyncCallback callback) {
                return new AsyncRequestExecutor() {
                    @Override
                    public void execute(final HttpRequest request) {
                        // The handler is bound to the main looper, so callbacks reach the main
                        // thread whichever thread called execute.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        // All clients share one single-thread executor, so a slow request delays
                        // every later request from any client.
                        sRequestExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Runs the request on the executor thread. Any Exception
                                    // thrown here, not only an I/O failure, is handed to onError
                                    // on the main thread.
                                    final HttpResponse response = client.tryMany(request);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onComplete(response);
                                        }
                                    });
                                } catch (final Exception exception) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onError(exception);
                                        }
                                    });
                                }
                            }
                        });
                    }
                };
            }
        };
        // The client's own console logging is off: the SDK logs the outcomes itself.
        RequestLogger requestLogger = new ConsoleRequestLogger() {
            @Override
            public boolean isLoggingEnabled() {
                return false;
            }
        };
        // Giving the same disabled logger to both the handler and the client keeps both from
        // printing to the console.
        AsyncHttpClient client = new AsyncHttpClient(executorFactory, baseUrl,
                new BasicRequestHandler(requestLogger) {
                });
        client.setRequestLogger(requestLogger);
        return client;
    }

    /**
     * Adds each entry of the Bundle to the parameters as text; nested Bundles as JSON.
     */
    static void appendToParameterMap(ParameterMap params, Bundle bundle) {
        // bundle must be non-null, since its key set is read directly.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Null values are skipped, so the key is left out rather than sent as empty text.
            if (value == null) {
                continue;
            }
            if (value instanceof Bundle) {
                try {
                    // A nested Bundle is sent as its JSON text. If encoding fails, only that key
                    // is dropped, with a warning, and the remaining keys are still added.
                    value = JSONHelper.toJSONObject((Bundle) value);
                } catch (JSONException jsonException) {
                    log(LogLevel.WARN, jsonException, "Unable to encode parameter " + key);
                    continue;
                }
            }
            // All other values go as their toString text: for example, Boolean true is sent as
            // "true" and the Integer 5 as "5".
            params.add(key, value.toString());
        }
    }

    /**
     * Downloads the URL into the directory, the cache directory when {@code null}, and hands the
     * outcome to the listener on the main thread.
     */
    static void downloadFile(Context context,
            String url,
            File directory,
            String filename,
            PropellerSDKDownloaderListener listener) {
        if (directory == null) {
            // A null directory falls back to the cache directory, and the filename is resolved
            // relative to whichever directory is used.
            directory = context.getCacheDir();
        }
        new PropellerSDKDownloader(listener).download(
                new PropellerSDKDownloaderItem(url, new File(directory, filename)));
    }

    static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    static void dumpMemoryInfo(boolean includeNative) {
        Runtime runtime = Runtime.getRuntime();
        StringBuilder builder = new StringBuilder("Memory: ");
        // Java heap in use is total minus free memory, reported against the maximum heap. The
        // native heap figure is added only on request and logged at DEBUG with the rest.
        builder.append(runtime.totalMemory() - runtime.freeMemory()).append(" of ")
                .append(runtime.maxMemory()).append(" bytes used");
        if (includeNative) {
            builder.append(", native heap ")
                    .append(android.os.Debug.getNativeHeapAllocatedSize()).append(" bytes");
        }
        log(LogLevel.DEBUG, builder.toString());
    }

    /**
     * Returns the login data of default credentials provided with the library, if any. This
     * library provides none.
     */
    static String getDefaultCredentials(Context context, boolean consume) {
        return null;
    }
}
