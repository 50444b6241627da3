// Stand-in for the youth Banner library's OnBannerListener (not served): a click on a banner page.
package com.youth.banner.listener;

/**
 * Told the position of the banner page that was clicked.
 */
public interface OnBannerListener {

    void OnBannerClick(int position);
}
