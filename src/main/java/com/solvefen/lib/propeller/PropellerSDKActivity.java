/*
 * Shows the SDK's web page in a full-screen WebView with a loading image over it, and turns the
 * page's navigations to propellersdk bridge URLs into SDK calls or a finished result. onCreate
 * registers the activity with PropellerSDK and reads the URL, parameters, action, orientation and
 * volume stream from extras keyed by the package name. It then loads the URL with the launch and
 * page parameters appended. handleUrl parses each bridge URL's query into a Bundle, then either
 * finishes with a PropellerSDKResult or updates SDK state while the page stays open. The shown
 * lifecycle callbacks are passed to the PropellerSDK instance when one exists, and onDestroy
 * clears the registration.
 */
package com.solvefen.lib.propeller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solvefen.lib.propeller.PropellerSDKUtil.LogLevel;

/**
 * The SDK screen: a WebView on the online SDK page, opened by
 * {@link PropellerSDK#launch(PropellerSDKListener)}. The page talks back by navigating to
 * {@code propellersdk://bridge?action=…&…}; the result actions end the activity with a
 * {@link PropellerSDKResult}.
 */
public final class PropellerSDKActivity extends Activity {

    /**
     * The scheme of the URLs by which the page talks to the activity.
     */
    static final String BRIDGE_SCHEME = "propellersdk";

    /**
     * Both views are set in onCreate; callJSFunction returns false while mWebView is still null.
     */
    private WebView mWebView;
    private ImageView mLoadingImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PropellerSDK.setPropellerSDKActivity(this);

        String packageName = getApplicationContext().getPackageName();
        Intent intent = getIntent();
        // Every extra name starts with the application's package name, the same prefix
        // finishWithResult uses for the result extra.
        Uri url = intent.getParcelableExtra(packageName + ".intent_extra_psdk_url");
        Bundle params = intent.getBundleExtra(packageName + ".intent_extra_psdk_params");
        Bundle launchParams = intent.getBundleExtra(packageName + ".intent_extra_psdk_launch_params");
        // The action travels as an ordinal of PropellerSDKAction, so the sender and this lookup
        // must share one enum order; a missing extra selects LAUNCH.
        PropellerSDKAction action = PropellerSDKAction.values()[intent.getIntExtra(
                packageName + ".intent_extra_psdk_launch_action", PropellerSDKAction.LAUNCH.ordinal())];
        PropellerSDKOrientation orientation = PropellerSDKOrientation.findByValue(
                intent.getStringExtra(packageName + ".intent_extra_psdk_launch_orientation"));
        // A missing or unknown orientation leaves the requested orientation as it is, and
        // setLoadingImage then follows the device configuration.
        if (orientation != null) {
            setRequestedOrientation(orientation.screenOrientation());
        }
        // Without the extra, the activity keeps its current volume control stream.
        setVolumeControlStream(intent.getIntExtra(
                packageName + ".intent_extra_psdk_volume_control_stream", getVolumeControlStream()));

        PropellerSDK propellerSDK = PropellerSDK.instance();
        // Every SDK hook in this class is skipped when PropellerSDK.instance() returns null.
        if (propellerSDK != null) {
            propellerSDK.sdkOnCreate(this, savedInstanceState);
        }

        FrameLayout layout = new FrameLayout(this);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // handleUrl's answer is returned as is: true stops the WebView from loading a
                // bridge URL, false lets any other URL load in the page.
                return handleUrl(request.getUrl());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                // Only a main-page failure shows the error dialog; failed sub-resources are
                // ignored. ERROR_TIMEOUT picks the timeout message and any other code the
                // network-error message.
                if (request.isForMainFrame()) {
                    showLoadError(error.getErrorCode() == WebViewClient.ERROR_TIMEOUT);
                }
            }
        });
        layout.addView(mWebView);
        mLoadingImageView = new ImageView(this);
        mLoadingImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setLoadingImage(orientation);
        // Added after the WebView, so the FrameLayout draws the image on top until the page sends
        // the loaded action.
        layout.addView(mLoadingImageView);
        setContentView(layout);

        PropellerSDKUtil.log(LogLevel.DEBUG, "Loading the online SDK for " + action.value());
        // The launch parameters are appended before the page parameters; a key present in both
        // Bundles appears twice in the query.
        Uri.Builder builder = url.buildUpon();
        appendQueryParameters(builder, launchParams);
        appendQueryParameters(builder, params);
        mWebView.loadUrl(builder.build().toString());
    }

    private static void appendQueryParameters(Uri.Builder builder, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Null values are dropped and others are written with toString, so numbers and
            // booleans become their text.
            if (value != null) {
                builder.appendQueryParameter(key, value.toString());
            }
        }
    }

    /**
     * Shows the cached loading-screen image of the orientation, if one has been downloaded.
     */
    private void setLoadingImage(PropellerSDKOrientation orientation) {
        // An explicit LANDSCAPE or PORTRAIT decides. With no orientation, the current
        // configuration decides; for example, a null orientation on a landscape device picks the
        // landscape loading screen.
        boolean landscape = orientation == PropellerSDKOrientation.LANDSCAPE ||
                (orientation != PropellerSDKOrientation.PORTRAIT &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        PropellerSDKDynamicData loadingScreen = landscape ?
                PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN :
                PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN;
        Bundle cachedImageData = PropellerSDKStorage.loadCachedImageData(this);
        // The cached data maps dynamic-data keys to image file paths. No cache, or no entry for
        // this key, hides the image view.
        String imagePath = cachedImageData == null ? null : cachedImageData.getString(loadingScreen.key());
        if (imagePath == null) {
            mLoadingImageView.setVisibility(View.GONE);
            return;
        }
        mLoadingImageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
    }

    /**
     * Handles a URL the page navigates to: bridge URLs are taken here, others load in the page.
     */
    boolean handleUrl(Uri uri) {
        // Returning false lets the WebView load a non-bridge URL itself.
        if (!BRIDGE_SCHEME.equals(uri.getScheme())) {
            return false;
        }
        Bundle data = new Bundle();
        // Each query parameter becomes a String entry; for a repeated name, getQueryParameter
        // keeps the first value. For example, ?action=respond&matchID=match-2 gives a Bundle whose
        // two entries hold the strings respond and match-2.
        for (String name : uri.getQueryParameterNames()) {
            data.putString(name, uri.getQueryParameter(name));
        }
        PropellerSDKAction action = PropellerSDKAction.findByValue(
                data.getString(PropellerSDKParam.SDK_ACTION.value()));
        // A missing or unknown action is logged but still consumed with true, so the WebView does
        // not try to load the bridge URL.
        if (action == null) {
            PropellerSDKUtil.log(LogLevel.WARN, "Unhandled bridge URL " + uri);
            return true;
        }
        PropellerSDK propellerSDK = PropellerSDK.instance();
        switch (action) {
            case DISMISS:
            case LOGOUT:
            case RESPOND:
            case SOCIAL_LOGIN:
            case SOCIAL_INVITE:
            case SOCIAL_SHARE:
                // These actions end the screen with SUCCESS and return the whole query Bundle, the
                // action entry included, as the result data.
                finishWithResult(PropellerSDKResult.State.SUCCESS, data, null);
                break;
            case FAILED:
                // FAILED also carries the page's message parameter as the result message.
                finishWithResult(PropellerSDKResult.State.FAILED, data, data.getString("message"));
                break;
            case CHALLENGE_COUNT:
                try {
                    // A missing count makes parseInt throw NumberFormatException just like
                    // non-numeric text, so both are logged and ignored, and the screen stays open.
                    propellerSDK.setChallengeCounts(Integer.parseInt(data.getString("count")));
                } catch (NumberFormatException numberFormatException) {
                    PropellerSDKUtil.log(LogLevel.WARN, numberFormatException, "Invalid challenge count");
                }
                break;
            case SET_USER_DETAIL:
                // The action entry is removed so that only the user-detail fields reach
                // updateUserDetails.
                data.remove(PropellerSDKParam.SDK_ACTION.value());
                propellerSDK.updateUserDetails(data);
                break;
            case LOADED:
                // The page reports that it has loaded, so the loading image no longer covers it.
                mLoadingImageView.setVisibility(View.GONE);
                break;
            case RESULT_POST:
                // The page has posted the match result that this launch showed.
                PropellerSDKStorage.storeLastOnlineMatchResultData(this, null);
                break;
            default:
                // Any other known action is logged and the screen stays open.
                PropellerSDKUtil.log(LogLevel.DEBUG, "Ignored bridge action " + action.value());
                break;
        }
        return true;
    }

    /**
     * Runs a JavaScript function of the page with a JSON argument.
     */
    boolean callJSFunction(final String name, final String json) {
        if (mWebView == null) {
            return false;
        }
        // The script runs on the UI thread, where WebView calls belong. json is placed unchanged
        // between the parentheses, so it must already be a valid JavaScript expression. true means
        // the call was queued, not that it ran.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(name + "(" + json + ");", null);
            }
        });
        return true;
    }

    private void showLoadError(boolean timeout) {
        LocalizedString localizedString = LocalizedString.sharedInstance();
        final String message = localizedString.localString(timeout ?
                LocalizedStringEnum.LSE_Timeout : LocalizedStringEnum.LSE_Network_Error);
        AlertDialog.Builder builder = PropellerSDKUtil.createAlertDialogBuilder(this);
        builder.setMessage(message);
        // The dialog cannot be cancelled, so its Close button, which finishes the screen as FAILED
        // with the shown message, is the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton(localizedString.localString(LocalizedStringEnum.LSE_Close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(PropellerSDKResult.State.FAILED, null, message);
                    }
                });
        builder.show();
    }

    private void finishWithResult(PropellerSDKResult.State state, Bundle data, String message) {
        Intent resultData = new Intent();
        // The result is always set with RESULT_OK, even for FAILED, so the state inside
        // PropellerSDKResult is what tells success from failure.
        resultData.putExtra(getApplicationContext().getPackageName() + ".intent_extra_psdk_result",
                new PropellerSDKResult(state, data, message));
        setResult(RESULT_OK, resultData);
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK != null) {
            propellerSDK.sdkOnRestart(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK != null) {
            propellerSDK.sdkOnStart(this);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK != null) {
            propellerSDK.sdkOnRestoreInstanceState(this, savedInstanceState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK != null) {
            propellerSDK.sdkOnActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK != null) {
            propellerSDK.sdkOnResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK != null) {
            propellerSDK.sdkOnPause(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK != null) {
            propellerSDK.sdkOnSaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK != null) {
            propellerSDK.sdkOnStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity unregisters itself before the SDK's destroy hook runs, undoing the
        // setPropellerSDKActivity(this) in onCreate.
        PropellerSDK.setPropellerSDKActivity(null);
        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK != null) {
            propellerSDK.sdkOnDestroy(this);
        }
    }
}
