// Stand-in for the Facebook SDK's LoginManager (sign-in service, not used here): logs in at once as the user made up for this machine.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

/**
 * Login with Facebook. With no Facebook screen here, a login returns at once to the fragment's
 * onActivityResult as a successful one, which the fragment hands to its CallbackManager and so to
 * the registered callback. The user id is kept in the app's preferences, so it stays the same on
 * this machine; the token is new for each login.
 */
public class LoginManager {

    /** Request code of the login's activity result. */
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private static final LoginManager INSTANCE = new LoginManager();

    private AccessToken mPending;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && mPending != null) {
                    AccessToken.setCurrentAccessToken(mPending);
                    callback.onSuccess(new LoginResult(mPending));
                } else {
                    callback.onCancel();
                }
                mPending = null;
            }
        });
    }

    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        SharedPreferences prefs = fragment.requireContext().getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        if (userId == null) {
            userId = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
            prefs.edit().putString("user_id", userId).apply();
        }
        mPending = new AccessToken(UUID.randomUUID().toString().replace("-", ""), userId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent());
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
