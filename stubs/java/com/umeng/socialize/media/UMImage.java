// Stand-in for Umeng share's UMImage (share service, not used here): an image by address or resource id.
package com.umeng.socialize.media;

import android.content.Context;

/**
 * An image to share: an address, or a resource of the app.
 */
public class UMImage extends BaseMediaObject {

    public UMImage(Context context, String url) {
        this.mUrl = url;
    }

    public UMImage(Context context, int resId) {
        this.mUrl = "android.resource://" + context.getPackageName() + "/" + resId;
    }
}
