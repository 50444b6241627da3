// Stand-in for Umeng share's UMVideo (share service, not used here): a video by address.
package com.umeng.socialize.media;

/**
 * A video to share.
 */
public class UMVideo extends BaseMediaObject {

    public UMVideo(String url) {
        this.mUrl = url;
    }
}
