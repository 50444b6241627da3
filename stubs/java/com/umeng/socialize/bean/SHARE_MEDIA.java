// Stand-in for Umeng share's SHARE_MEDIA (share service, not used here): the platforms.
package com.umeng.socialize.bean;

/**
 * The share and sign-in platforms.
 */
public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, SINA, QQ, QZONE, FACEBOOK, TWITTER
}
