// Stand-in for the Facebook SDK's LoginResult (sign-in service, not used here): the token of a login.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * What a successful login gives.
 */
public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
