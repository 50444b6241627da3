package com.elmeto.ipdvhero.retrofit.bean;

/**
 * Sina's reply to oauth2/access_token with a refresh token. It has no code envelope.
 */
public class SinaRefreshTokenBean {
    public String access_token;
    public long expires_in;
    public String refresh_token;
    public String uid;
}
