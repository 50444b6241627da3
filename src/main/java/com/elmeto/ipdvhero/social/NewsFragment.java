/*
 * Builds the news tab: a vertical RecyclerView backed by NewsRecyclerAdapter, filled once from a
 * hard-coded list. The list's first entry is the banner row and the others are article rows.
 * Tapping an article opens NewsInfoActivity, with the row's url and title passed in a Bundle under
 * "webUrl" and "title". Pull-to-refresh loads nothing and only hides the spinner after five
 * seconds. setListener uses mAdapter and the refresh layout assigned in initView, so it depends on
 * initView having run first.
 */
package com.elmeto.ipdvhero.social;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.common.OpenActivityUtil;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends BaseFragment
{
	private SwipeRefreshLayout sr_newsswpierefresh;
	private NewsRecyclerAdapter mAdapter;

	@Override
	protected void initView()
	{
		sr_newsswpierefresh=(SwipeRefreshLayout)findViewById(R.id.sr_newsswpierefresh);
		RecyclerView mGridView=(RecyclerView)findViewById(R.id.gridview_news);
		LinearLayoutManager layoutManager=new LinearLayoutManager(mActivity);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mGridView.setLayoutManager(layoutManager);
		// The list's own size is declared independent of its contents, and nested scrolling is
		// off, so it does not take part in a scrolling parent's nested scroll.
		mGridView.setHasFixedSize(true);
		mGridView.setNestedScrollingEnabled(false);
		// The adapter starts from an empty list; initData then appends the rows.
		ArrayList<MultiNewsItem> news=new ArrayList<>();
		mAdapter=new NewsRecyclerAdapter(mActivity,news);
		mGridView.setAdapter(mAdapter);
		initData();
	}

	private void initData() {
		List<MultiNewsItem> list = new ArrayList<>();
		// The banner must stay the first row, because the tap handler skips position 0.
		MultiNewsItem item0 = new MultiNewsItem(MultiNewsItem.NEWS_TYPE_BANNER);
		List<MultiNewsItem.BannerNews> banners = new ArrayList();
		MultiNewsItem.BannerNews news1 = new MultiNewsItem.BannerNews(R.drawable.new_1,"【转载女人坊】 写给女儿：自我保护是你的终身必修课 ",
				"http://mp.weixin.qq.com/s/Rjw4E0BvOx3gJTilcrPN_w");
		MultiNewsItem.BannerNews news2 = new MultiNewsItem.BannerNews(R.drawable.new_2," 它不只是商品! ","file:///android_asset/new_1.html");
		banners.add(news1);
		banners.add(news2);
		// The banner list is kept only because item0 was built with NEWS_TYPE_BANNER.
		item0.setBannerData(banners);
		list.add(item0);
		MultiNewsItem item1 = new MultiNewsItem(MultiNewsItem.NEWS_TYPE_NORMAL);
		item1.setCoverID(R.drawable.news_9_recycler);
		item1.setTitle("别光顾着低头跑 6大夜跑注意事项一定要记住！");
		item1.setUrl("https://mp.weixin.qq.com/s/4h4vcUS_e0L2ZCkum6xQZA");
		list.add(item1);
		MultiNewsItem item2 = new MultiNewsItem(MultiNewsItem.NEWS_TYPE_NORMAL);
		item2.setUrl("https://mp.weixin.qq.com/s/89TBZq9bHwim3cI2gwjUFA");
		item2.setTitle("速速收藏！2018年全球最新旅游风险地图发布！出游必看，慎重选择旅游目的地！");
		item2.setCoverID(R.drawable.news_8_recycler);
		list.add(item2);
		MultiNewsItem item3 = new MultiNewsItem(MultiNewsItem.NEWS_TYPE_NORMAL);
		item3.setUrl("https://mp.weixin.qq.com/s/9t59tsceikgc9FG9cBJtxg");
		item3.setTitle("“夜行人”追《夜行人》-烧脑开始！");
		item3.setCoverID(R.drawable.new_7_recycler);
		list.add(item3);
		MultiNewsItem item4 = new MultiNewsItem(MultiNewsItem.NEWS_TYPE_NORMAL);
		item4.setUrl("http://news.ifeng.com/a/20171226/54519764_0.shtml");
		item4.setTitle("警惕！一场全球范围的反华情绪正在酝酿！");
		item4.setCoverID(R.drawable.new_5_recycler);
		list.add(item4);

		MultiNewsItem item5 = new MultiNewsItem(MultiNewsItem.NEWS_TYPE_NORMAL);
		item5.setUrl("http://www.sohu.com/a/165067268_564453");
		item5.setTitle("猝死，被害，被打，为什么受伤的总是夜跑选手？");
		item5.setCoverID(R.drawable.new_2_recycler);
		list.add(item5);

		MultiNewsItem item6 = new MultiNewsItem(MultiNewsItem.NEWS_TYPE_NORMAL);
		item6.setUrl("http://www.sohu.com/a/155211234_645101");
		item6.setTitle("小心！内蒙一女子深夜回家被男子尾随后施暴！");
		item6.setCoverID(R.drawable.new_3_recycler);
		list.add(item6);

		// Appends all seven rows after the adapter's empty starting list and notifies it.
		mAdapter.addData(list);
	}

	@Override
	protected void setListener()
	{
		mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener()
		{
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position)
			{
				// Position 0 is the banner row, which has no url of its own; taps on its slides go
				// through NewsRecyclerAdapter.OnBannerClick instead.
				if(position==0) return;
				// getData returns the adapter's backing list, so the position indexes the same
				// rows built in initData.
				MultiNewsItem item =(MultiNewsItem)mAdapter.getData().get(position);
				String url=item.getUrl();
				String title=item.getTitle();
				Bundle bundle=new Bundle();
				bundle.putString("webUrl",url);
				bundle.putString("title",title);
				OpenActivityUtil.openActivity(mActivity,bundle,NewsInfoActivity.class);
			}
		});
		sr_newsswpierefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// The Handler is created on the main thread in this callback, so the runnable runs
				// there after 5000 ms and only stops the spinner.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run()
					{
						sr_newsswpierefresh.setRefreshing(false);
					}
				},5000);
			}
		});
	}

	@Override
	protected int setLayoutResouceId()
	{
		return R.layout.fragment_news;
	}
}
