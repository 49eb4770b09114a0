package com.solvefen.lib.propeller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * The callbacks the host hands to {@link PropellerSDK#launch(PropellerSDKListener)}: the outcome
 * of the SDK screen, the social actions the host performs for the SDK, and the lifecycle of the
 * SDK screen, which the host may follow by overriding the {@code sdkOn…} methods.
 */
public abstract class PropellerSDKListener {

    /**
     * The SDK screen closed without a match to play.
     */
    public abstract void sdkCompletedWithExit();

    /**
     * The SDK screen closed with a match to play; its parameters are under "params".
     */
    public abstract void sdkCompletedWithMatch(Map<String, Object> result);

    /**
     * The SDK screen failed; {@code result} holds the details, if any.
     */
    public abstract void sdkFailed(String message, Map<String, Object> result);

    /**
     * Asks the host to log in with its social provider, then to call
     * {@link PropellerSDK#sdkSocialLoginCompleted(Map)}.
     */
    public abstract boolean sdkSocialLogin(boolean allowCache);

    /**
     * Asks the host to invite a friend, then to call {@link PropellerSDK#sdkSocialInviteCompleted()}.
     */
    public abstract boolean sdkSocialInvite(Map<String, Object> inviteDetail);

    /**
     * Asks the host to share, then to call {@link PropellerSDK#sdkSocialShareCompleted()}.
     */
    public abstract boolean sdkSocialShare(Map<String, Object> shareDetail);

    public void sdkOnCreate(Context context, Bundle savedInstanceState) {
    }

    public void sdkOnRestart(Context context) {
    }

    public void sdkOnStart(Context context) {
    }

    public void sdkOnRestoreInstanceState(Context context, Bundle savedInstanceState) {
    }

    public void sdkOnActivityResult(Context context, int requestCode, int resultCode, Intent data) {
    }

    public void sdkOnResume(Context context) {
    }

    public void sdkOnPause(Context context) {
    }

    public void sdkOnSaveInstanceState(Context context, Bundle outState) {
    }

    public void sdkOnStop(Context context) {
    }

    public void sdkOnDestroy(Context context) {
    }
}
