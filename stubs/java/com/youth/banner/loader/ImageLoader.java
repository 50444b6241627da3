// Stand-in for the youth Banner library's ImageLoader (not served): shows one banner image in an ImageView.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * The Banner asks this to put each of its images (path is the element given to setImages) into
 * the page's ImageView.
 */
public abstract class ImageLoader {

    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
