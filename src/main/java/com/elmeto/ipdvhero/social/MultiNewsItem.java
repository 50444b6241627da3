/*
 * Holds one row of the news list for the multi-type adapter. A banner row carries a list of
 * BannerNews slides, while a normal row carries its own title, url and cover drawable id. The type
 * is fixed at construction and returned by getItemType, which the adapter uses to choose the row's
 * layout.
 */
package com.elmeto.ipdvhero.social;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public class MultiNewsItem implements MultiItemEntity {

    public static final int NEWS_TYPE_BANNER=1;
    public static final int NEWS_TYPE_NORMAL=2;
    private int itemType;
    private List<BannerNews> bannerData;
    private String title;
    private String url;
    private int coverID;

    public MultiNewsItem(int type) {
        this.itemType = type;
    }

    public List<BannerNews> getBannerData() {
        return bannerData;
    }

    public void setBannerData(List<BannerNews> bannerData) {
        // The list is silently dropped unless the item was built as NEWS_TYPE_BANNER, so
        // getBannerData on a normal row stays null.
        if (itemType != NEWS_TYPE_BANNER)
            return;
        this.bannerData = bannerData;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCoverID() {
        return coverID;
    }

    public void setCoverID(int coverID) {
        this.coverID = coverID;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    /**
     * One slide of a banner row: a cover drawable id, a caption and the link opened when the slide
     * is tapped; all three are fixed at construction.
     */
    public static class BannerNews {
        private int coverID;
        private String title;
        private String url;

        public BannerNews(int coverID, String title, String url) {
            this.coverID = coverID;
            this.title = title;
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public int getCoverID() {
            return coverID;
        }

        public String getTitle() {
            return title;
        }
    }

}
