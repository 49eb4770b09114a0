package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.solvefen.lib.propeller.PropellerSDKActivity;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The example game running under Robolectric: its Activity, its SDK listener, the SDK broadcasts
 * it received, and the part Android plays around the SDK screen (starting it, and handing its
 * result back). Robolectric's WebView renders nothing, so the page is played by sending the SDK
 * screen the bridge URLs the page would navigate to.
 */
public final class GameHost {

    private static final String[] BROADCASTS = {"PropellerSDKTournamentInfo",
            "PropellerSDKChallengeCountChanged", "PropellerSDKUserValues",
            "PropellerSDKVirtualGoodList", "PropellerSDKVirtualGoodRollback",
            "PropellerSDKImplicitLaunch"};

    public final ActivityController<GameActivity> controller;
    public final GameActivity game;
    public final GameListener listener = new GameListener();
    /** The extras of the last broadcast of each action received. */
    public final Map<String, Bundle> received = new HashMap<String, Bundle>();

    private GameHost(ActivityController<GameActivity> controller) {
        this.controller = controller;
        this.game = controller.get();
        for (String action : BROADCASTS) {
            LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.put(intent.getAction(), intent.getExtras());
                }
            }, new IntentFilter(action));
        }
    }

    /** Starts the game's Activity. */
    public static GameHost start() {
        return new GameHost(Robolectric.buildActivity(GameActivity.class).create().start().resume());
    }

    /** Runs the main thread's queued work. */
    public void idle() {
        shadowOf(game.getMainLooper()).idle();
    }

    /** Starts the SDK screen the game launched, as Android would: the game pauses first. */
    public ActivityController<PropellerSDKActivity> openPage() {
        controller.pause();
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PropellerSDKActivity.class, started).setup();
    }

    /**
     * The page navigates to a URL; when that ends the SDK screen, its result goes back to the
     * game, which resumes.
     */
    public void answer(ActivityController<PropellerSDKActivity> page, final String url) {
        WebView webView = webView(page.get());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        });
        if (page.get().isFinishing()) {
            returnFrom(page);
        }
    }

    /** The SDK screen has finished: its result goes back to the game, which resumes. */
    public void returnFrom(ActivityController<PropellerSDKActivity> page) {
        PropellerSDKActivity activity = page.get();
        shadowOf(game).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        page.pause().stop().destroy();
        controller.resume();
        idle();
    }

    /** The SDK screen's WebView. */
    public static WebView webView(Activity page) {
        View view = page.findViewById(android.R.id.content);
        while (!(view instanceof WebView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return (WebView) view;
    }

    /** The URL the SDK screen loaded. */
    public static Uri loadedUrl(ActivityController<PropellerSDKActivity> page) {
        return Uri.parse(shadowOf(webView(page.get())).getLastLoadedUrl());
    }

    /** What the SDK keeps in one of its preferences files, by qualifier (".user_details"). */
    public Map<String, ?> stored(String qualifier) {
        return game.getSharedPreferences(game.getPackageName() + ".psdk" + qualifier,
                Context.MODE_PRIVATE).getAll();
    }
}
