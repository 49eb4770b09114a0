package example;

import android.content.Context;
import android.os.Bundle;

import com.solvefen.lib.propeller.PropellerSDKListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The example game's SDK listener: it notes each call, and answers a social login request with
 * the login it was given, as a game that logged in with its provider would.
 */
public class GameListener extends PropellerSDKListener {

    /** Each call received, as "name: argument". */
    public final List<String> calls = new ArrayList<String>();

    /** The last match handed to sdkCompletedWithMatch. */
    public Map<String, Object> match;

    @Override
    public void sdkCompletedWithExit() {
        calls.add("sdkCompletedWithExit");
    }

    @Override
    public void sdkCompletedWithMatch(Map<String, Object> result) {
        match = result;
        calls.add("sdkCompletedWithMatch: " + result);
    }

    @Override
    public void sdkFailed(String message, Map<String, Object> result) {
        calls.add("sdkFailed: " + message + " " + result);
    }

    @Override
    public boolean sdkSocialLogin(boolean allowCache) {
        calls.add("sdkSocialLogin: " + allowCache);
        return true;
    }

    @Override
    public boolean sdkSocialInvite(Map<String, Object> inviteDetail) {
        calls.add("sdkSocialInvite: " + inviteDetail);
        return true;
    }

    @Override
    public boolean sdkSocialShare(Map<String, Object> shareDetail) {
        calls.add("sdkSocialShare: " + shareDetail);
        return true;
    }

    @Override
    public void sdkOnCreate(Context context, Bundle savedInstanceState) {
        calls.add("sdkOnCreate");
    }

    @Override
    public void sdkOnDestroy(Context context) {
        calls.add("sdkOnDestroy");
    }
}
