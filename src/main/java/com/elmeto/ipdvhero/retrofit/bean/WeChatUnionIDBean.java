package com.elmeto.ipdvhero.retrofit.bean;

/**
 * WeChat's user info reply, which carries the unionid used for sign-in. It has no code envelope.
 */
public class WeChatUnionIDBean {
    public String openid;
    public String nickname;
    public String unionid;
}
