// Stand-in for Umeng share's UMWeb (share service, not used here): a web link.
package com.umeng.socialize.media;

/**
 * A web page to share.
 */
public class UMWeb extends BaseMediaObject {

    public UMWeb(String url) {
        this.mUrl = url;
    }
}
