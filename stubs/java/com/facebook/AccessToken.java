// Stand-in for the Facebook SDK's AccessToken (sign-in service, not used here): the token of a login made up for this machine.
package com.facebook;

/**
 * A login's token and user id. The current one is set by a login and cleared by logOut.
 */
public class AccessToken {

    private static AccessToken sCurrent;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    public static boolean isCurrentAccessTokenActive() {
        return sCurrent != null;
    }
}
