// Stand-in for Umeng share's media base (share service, not used here): what is shared, with title, text and thumbnail.
package com.umeng.socialize.media;

/**
 * Something to share: its address, title, description and thumbnail.
 */
public abstract class BaseMediaObject {

    protected String mUrl;
    protected String mTitle;
    protected String mDescription;
    protected UMImage mThumb;

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setThumb(UMImage thumb) {
        this.mThumb = thumb;
    }
}
