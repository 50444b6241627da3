/*
 * Loads pages of goods from the server, groups them by goods type and shows each group as a titled
 * section with a grid of goods. The initial load, pull-to-refresh and the adapter's load-more all
 * go through getGoodsList. The isRefresh and isLoadMore flags pick the mode, the page sent and how
 * onNext or onError finishes, and both flags are cleared after every response. dealData merges
 * each page into group_child_map, replacing goods that have the same ID, then rebuilds the
 * header-and-grid rows in descending type order.
 */
package com.elmeto.ipdvhero.mall.goods;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scu.miomin.shswiperefresh.core.SHSwipeRefreshLayout;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.mall.goods.bean.GoodsBean;
import com.elmeto.ipdvhero.mall.goods.bean.GoodsGroupBean;
import com.elmeto.ipdvhero.retrofit.bean.GoodsListResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.view.MyLoadingView;
import com.elmeto.ipdvhero.view.MyRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;

public class GoodsListFragment extends BaseFragment {

    private static final String TAG = "GoodsListFragment";
    private CommonTitleBar titleBar;
    private MyRefreshLayout  mRefreshLayout;
    private RecyclerView mRecyclerView;
    private GoodsListAdapter  mAdapter;
    private List<GoodsGroupBean> mList;
    private MyLoadingView myLoadingView;
    /**
     * Goods gathered across pages, keyed by goods type. Every row rebuild reads the whole map, and
     * only a successful non-empty refresh clears it.
     */
    private HashMap<Integer,List<GoodsBean>> group_child_map;
    /**
     * Page for load-more. loadMoreData increments it before each request, so starting from 1 the
     * first load-more asks for page 2.
     */
    private int  page=1;
    private int pageSize=10;
    /**
     * Both false means the first load. refreshData or loadMoreData sets exactly one of them for
     * the length of a single request.
     */
    private boolean isRefresh=false;
    private boolean isLoadMore=false;
    /**
     * The page sent by the last non-refresh request, which the callbacks use to keep or roll back
     * page.
     */
    private int oldPage;

    @Override
    protected void initView() {
        titleBar = (CommonTitleBar) findViewById(R.id.title_goods_list);
        titleBar.setTitleTxt(getString(R.string.product_list));
        mRefreshLayout = (MyRefreshLayout) findViewById(R.id.goods_refresh);
        mRecyclerView = (RecyclerView) findViewById(R.id.groupRecyclerView);
        myLoadingView = (MyLoadingView) findViewById(R.id.my_loading_view);

        // The layout's own load-more pull stays off; paging comes from the adapter's load-more
        // listener registered in setListener.
        mRefreshLayout.setLoadmoreEnable(false);
        mRefreshLayout.setRefreshEnable(true);

        LinearLayoutManager  manager = new LinearLayoutManager(mActivity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setHasFixedSize(true);

        mList = new ArrayList<>();
        group_child_map = new HashMap<>();

        mAdapter = new GoodsListAdapter(R.layout.goodslist_item_layout,R.layout.goodslist_head_layout,mList);
        mAdapter.setActivity(mActivity);
        mRecyclerView.setAdapter(mAdapter);

        // Runs last, because the response handlers write into mAdapter and the views found above.
        initData();
    }

    @Override
    protected void setListener() {
        titleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        // Only the refresh pull does anything here; the load-more callbacks are empty since that
        // pull is disabled in initView.
        mRefreshLayout.setOnRefreshListener(new SHSwipeRefreshLayout.SHSOnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            @Override
            public void onLoading() {

            }

            @Override
            public void onRefreshPulStateChange(float percent, int pullState) {
                switch (pullState){
                    case 1 :
                        //下拉刷新，数据没有达到刷新阈值
                        mRefreshLayout.setRefreshViewText(getString(R.string.pull_refresh));
                        break;
                    case 2 :
                        //下拉刷新，数据已经达到刷新阈值
                        mRefreshLayout.setRefreshViewText(getString(R.string.release_refresh));
                        break;
                    case 3 :
                        //正在刷新
                        mRefreshLayout.setRefreshViewText(getString(R.string.refreshing));
                        break;
                    default :
                        break;
                }
            }

            @Override
            public void onLoadmorePullStateChange(float percent, int pullState) {

            }
        });
        // The adapter calls this when the list reaches its end while load-more is enabled.
        // refreshData turns load-more off so that a page request can't overlap a refresh.
        mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                if(LogUtils.DEBUG){
                    Log.e(TAG, "onLoadMoreRequested: loadmore----------------------" );
                }

                loadMoreData();
            }
        },mRecyclerView);

    }

    /**
     * Clearing both flags makes getGoodsList treat the request as the first load, with the
     * full-screen loading view and rows that are appended.
     */
    private void initData(){
        isRefresh =false;
        isLoadMore=false;
        getGoodsList();
    }

    //刷新数据的时候，关闭自动加载更多
    private void refreshData(){
       // Load-more stays off until onNext or onError turns it back on. The refresh always asks for
       // page 1 and leaves page alone unless it succeeds.
       mAdapter.setEnableLoadMore(false);
       isRefresh = true;
       isLoadMore=false;
       getGoodsList();
    }

    /**
     * Example: page 2 becomes 3 and page 3 is requested. A failure sets page to 2, so the next
     * call asks for page 3 again.
     */
    private void loadMoreData(){
        isRefresh=false;
        isLoadMore = true;
        page++;
        getGoodsList();
    }

    private void getGoodsList(){
        // Only the first load hides the list behind the loading view; refresh and load-more keep
        // the list on screen.
        if(!isRefresh && !isLoadMore){
           showLoadingView(getString(R.string.loading));
        }
        HttpPackaging instance =HttpPackaging.getInstance(HttpPackaging.TYPE_TEST_TOKEN);
        HashMap<String, Object> hashMap = new HashMap<>();
        // A refresh skips oldPage, so page keeps its load-more position until onNext resets it to
        // 1.
        if(isRefresh){
            hashMap.put("page",1);
        }else {
            if (LogUtils.DEBUG){
                Log.e(TAG, "getGoodsList: page = " + page);
            }
            oldPage=page;
            hashMap.put("page",page);
        }

        // Each request asks for pageSize goods of type 0. dealData compares the count that comes
        // back with pageSize to decide whether more pages exist.
        hashMap.put("page-size",pageSize);
        hashMap.put("type",0);
        instance.getGoodsList(hashMap)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<GoodsListResBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    protected void onError(ApiException e) {

                        hideLoadingView();
                        if(!isRefresh && !isLoadMore){ //首次加载数据失败
                            showAlertMessage(e.getDisplayMessage());
                        }else if(isRefresh && !isLoadMore){//下拉刷新数据失败
                            mRefreshLayout.finishRefresh();
                            mAdapter.setEnableLoadMore(true);
                            if(getOldDataSize() == 0){
                                showAlertMessage(e.getDisplayMessage());
                            }
                        }else if(!isRefresh && isLoadMore){//加载更多数据失败
                            // Subtracting one from oldPage undoes the increment made in
                            // loadMoreData, so retrying requests the same page.
                            page = oldPage -1;
                            mAdapter.loadMoreFail();
                        }
                        isRefresh=false;
                        isLoadMore=false;
                    }

                    @Override
                    public void onNext(GoodsListResBean goodsBeanList) {
                        // The response is first converted to GoodsBeans. Its size then decides
                        // between the empty-state message, ending load-more, or merging through
                        // dealData.
                        hideLoadingView();
                        List<GoodsListResBean.GoodsInfo> allDataList = goodsBeanList.data; //拿到整个json的Data数据
                        List<GoodsBean> list = createGoodsBeanList(allDataList);
                        int dataSize = list.size();
                        if(!isRefresh && !isLoadMore){
                            if(dataSize == 0 ){
                                showAlertMessage(getString(R.string.no_more_data));
                            }else {
                                dealData(list);
                            }
                        }else if(isRefresh && !isLoadMore){
                            mRefreshLayout.finishRefresh();
                            mAdapter.setEnableLoadMore(true);
                            if(dataSize == 0){
                                // An empty refresh keeps the old rows and shows the empty message
                                // only when nothing is on screen.
                                if(getOldDataSize() == 0){
                                    showAlertMessage(getString(R.string.no_more_data));
                                }
                            }else {
                                // A non-empty refresh starts over: page goes back to 1 and the map
                                // is cleared, so dealData rebuilds the rows from this response
                                // alone.
                                page = 1;
                                group_child_map.clear();
                                dealData(list);
                            }
                        }else if(!isRefresh && isLoadMore){
                            // The incremented page becomes the current position. An empty page
                            // ends load-more and leaves the rows unchanged.
                            page =oldPage;
                            if(dataSize == 0){
                                mAdapter.loadMoreEnd();
                            }else {
                                dealData(list);
                            }
                        }
                        // The flags are cleared only at this point because dealData, called above,
                        // reads them to choose setNewData or addData.
                        isRefresh=false;
                        isLoadMore=false;
                    }
                });
    }

    private void showAlertMessage(String msg){
        // Unlike showLoadingView, this keeps the refresh layout visible next to the message text.
        mRefreshLayout.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.justShowText(msg);
    }

    private void showLoadingView(String msg){
        mRefreshLayout.setVisibility(View.GONE);
        myLoadingView.setVisibility(View.VISIBLE);
        myLoadingView.showLoadingView(msg);
    }

    private void hideLoadingView(){
        mRefreshLayout.setVisibility(View.VISIBLE);
        myLoadingView.setVisibility(View.GONE);
    }

    private int getOldDataSize(){
        // Counts the goods now shown by adding up the child list sizes of non-header rows. Returns
        // 0 when the adapter is missing or empty; the refresh and error branches use it to tell
        // whether old data is on screen.
        int size=0;
        if (mAdapter !=null){
            for(GoodsGroupBean  bean : mAdapter.getData()){
                if (bean.isHeader)
                    continue;
                int childSize = bean.t.size();
                size = size + childSize;
            }
        }
        return size;
    }

    private void dealData(List<GoodsBean> list){
        // Example: a page with goods of types 1 and 3, merged into an empty map, produces the rows
        // header 3, grid 3, header 1, grid 1.
        for(GoodsBean bean : list){
            int group_key = bean.getGoodsType();
            //第一次存入child list
            if (group_child_map.size()==0){
                List<GoodsBean> child_list = new ArrayList<>();
                child_list.add(bean);
                group_child_map.put(group_key,child_list);
                continue;
            }
            //有了一个以上的数据
            if(group_child_map.containsKey(group_key)){
                // A good whose ID already exists in its type's list replaces the old entry at the
                // same position, so a repeated good is updated rather than duplicated. IDs are
                // matched only within one type.
                List<GoodsBean> child_list = group_child_map.get(group_key);
                boolean isHaveGoods = false;
                //查找group下的子列表是否有相同的goods
                int add_goodsID = bean.getGoodsID();
                int goods_position=-1;
                for (GoodsBean _goods : child_list){
                    if (_goods.getGoodsID() == add_goodsID){
                        isHaveGoods=true;
                        goods_position = child_list.indexOf(_goods);
                        break;
                    }
                }
                if (isHaveGoods){
                    child_list.set(goods_position,bean);
                }else {
                    child_list.add(bean);
                }

            }else {
                // A type that hasn't been seen yet gets a list of its own.
                List<GoodsBean> child_list = new ArrayList<>();
                child_list.add(bean);
                group_child_map.put(group_key,child_list);
            }
        }

        // The entries are copied out and sorted by key from high to low, so type 3 comes before 2
        // and 1 whatever order the HashMap iterates in.
        List<Map.Entry<Integer,List<GoodsBean>>> temp_list =new ArrayList<>(group_child_map.entrySet());
        //表示倒序排序
        Collections.sort(temp_list,new Comparator<Map.Entry<Integer, List<GoodsBean>>>() {
            @Override
            public int compare(Map.Entry<Integer, List<GoodsBean>> o1, Map.Entry<Integer, List<GoodsBean>> o2) {
                int key1 = o1.getKey();
                int key2 = o2.getKey();
                if (key1 >key2)
                    return -1;
                if (key1 <key2)
                    return 1;
                return 0;
            }
        });
        List<GoodsGroupBean> beanList= new ArrayList<>();
        // group_name is declared outside the loop, so a type other than 1, 2 or 3 reuses the
        // previous entry's name, or null when it comes first.
        String group_name = null;
        for (Map.Entry<Integer,List<GoodsBean>> entry : temp_list){
            int key = entry.getKey();
            if (key ==1){
                group_name = getString(R.string.goodslist_message);
            }else if (key == 2){
                group_name = getString(R.string.goodslist_cloud_space);
            }else if (key == 3){
                group_name = getString(R.string.goodslist_vip);
            }
            // Each type produces a header row followed by one row that holds its whole list, which
            // GoodsListAdapter shows as a nested grid.
            GoodsGroupBean  header = new GoodsGroupBean(true,group_name);
            GoodsGroupBean child = new GoodsGroupBean(entry.getValue());
            beanList.add(header);
            beanList.add(child);
        }

        // A pull-to-refresh and load-more replace the adapter's data with the rebuilt rows; the
        // first load appends to it.
        if (isRefresh || isLoadMore){
            mAdapter.setNewData(beanList);
        }else {
            mAdapter.addData(beanList);
        }

        // A short page means there is nothing further to load. With pageSize 10, a page of 7 goods
        // ends load-more, while a page of 10 marks it complete so the next scroll to the end asks
        // again.
        if (list.size()<pageSize){
            mAdapter.loadMoreEnd(isRefresh);
        }else {
            mAdapter.loadMoreComplete();
        }

    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_goods_list_layout;
    }

    private List<GoodsBean> createGoodsBeanList(List<GoodsListResBean.GoodsInfo> datas){
        // Copies each record's name, price, type, ID and creation time into a new GoodsBean,
        // keeping the response order. An empty response gives an empty list.
        List<GoodsBean> infos = new ArrayList<>();
        for(GoodsListResBean.GoodsInfo data : datas){
            String name = data.name;
            double price = data.price;
            int goodsType = data.goodsType;
            int id = data.id;
            long create_at = data.createdAt;

            GoodsBean bean = new GoodsBean();
            bean.setGoodsType(goodsType);
            bean.setGoodsPrice(price);
            bean.setGoodsName(name);
            bean.setGoodsID(id);
            bean.setCreatedAt(create_at);
            infos.add(bean);
        }
        return infos;
    }
}
