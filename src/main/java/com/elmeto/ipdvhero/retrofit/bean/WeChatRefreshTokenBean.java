package com.elmeto.ipdvhero.retrofit.bean;

/**
 * WeChat's reply to oauth2/refresh_token. It has no code envelope.
 */
public class WeChatRefreshTokenBean {
    public String access_token;
    public long expires_in;
    public String refresh_token;
    public String openid;
}
