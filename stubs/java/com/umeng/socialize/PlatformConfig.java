// Stand-in for Umeng share's PlatformConfig (share service, not used here): takes each platform's app keys.
package com.umeng.socialize;

/**
 * App keys of the share platforms; the stand-in signs in and shares without them.
 */
public class PlatformConfig {

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
    }
}
