/*
 * Binds MultiNewsItem rows to one layout per item type: a banner row becomes an auto-playing image
 * carousel, and a normal row shows its cover drawable and title. The banner's slides are copied
 * into three parallel lists held by the adapter. OnBannerClick uses them to find the url and title
 * for the tapped slide and opens NewsInfoActivity with them. These lists hold the slides of the
 * banner row bound most recently.
 */
package com.elmeto.ipdvhero.social;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class NewsRecyclerAdapter extends BaseMultiItemQuickAdapter<MultiNewsItem,BaseViewHolder> implements OnBannerListener {

    private Activity mActivity;
    private List<Integer> coverIDs;
    private List<String> titles;
    private List<String> urls;
    public NewsRecyclerAdapter(Activity activity,List<MultiNewsItem> data){
        super(data);
        mActivity=activity;
        coverIDs=new ArrayList<>();
        titles=new ArrayList<>();
        urls=new ArrayList<>();
        // Maps each value returned by MultiNewsItem.getItemType to the layout inflated for that
        // row.
        addItemType(MultiNewsItem.NEWS_TYPE_BANNER, R.layout.news_item_type_banner);
        addItemType(MultiNewsItem.NEWS_TYPE_NORMAL, R.layout.recycler_item_news);
    }

    @Override
    protected void convert(BaseViewHolder helper, MultiNewsItem data) {
        switch (helper.getItemViewType()){
            case MultiNewsItem.NEWS_TYPE_BANNER:
                List<MultiNewsItem.BannerNews> bannerNews=data.getBannerData();
                // the banner may be bound again, so start from empty lists
                coverIDs.clear();
                titles.clear();
                urls.clear();
                // Filling all three lists in one loop keeps index i pointing at the same slide in
                // each. A banner row whose setBannerData was never called has a null list and
                // throws here.
                for (int i = 0; i < bannerNews.size(); i++) {
                    coverIDs.add(bannerNews.get(i).getCoverID());
                    titles.add(bannerNews.get(i).getTitle());
                    urls.add(bannerNews.get(i).getUrl());
                }
                Banner banner=helper.getView(R.id.banner);
                // The banner is as wide as its parent and a third of MainApplication.Height tall.
                ViewGroup.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,MainApplication.Height/3);
                banner.setLayoutParams(layoutParams);
                banner.setImages(coverIDs).
                        setImageLoader(new ImageLoader() {
                            @Override
                            public void displayImage(Context context, Object path, ImageView imageView) {
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                // Each path is an element of coverIDs, a boxed drawable id, so it
                                // is cast back and loaded as a resource.
                                Picasso.with(context).load((Integer)path).into(imageView);
                            }
                        }).setBannerTitles(titles).setBannerStyle(5).
                        setOnBannerListener(this).
                        setDelayTime(4000).start();
                break;
            case MultiNewsItem.NEWS_TYPE_NORMAL:
                int coverID=data.getCoverID();
                String title=data.getTitle();
                ImageView iv_cover=helper.getView(R.id.iv_newsImage);
                Picasso.with(mActivity).load(coverID) .into(iv_cover);
                helper.setText(R.id.tv_news_describe,title);
                break;
        }
    }

    @Override
    public void OnBannerClick(int position) {
        Bundle bundle=new Bundle();
        bundle.putString("webUrl",urls.get(position));
        bundle.putString("title",titles.get(position));
        OpenActivityUtil.openActivity(mActivity,bundle,NewsInfoActivity.class);
    }
}
