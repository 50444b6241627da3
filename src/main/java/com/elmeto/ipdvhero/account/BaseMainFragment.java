/*
 * Gives the main screen's tab fragments one lifecycle. The root view is inflated only on the first
 * onCreateView, but initView and initData run again on every call. setUserVisibleHint records
 * visibility in isVisible and calls delayLoad whenever the page becomes visible, so a tab can put
 * off loading until it is shown. The main-thread handler sends messages to handleMessage until
 * onDestroy.
 */
package com.elmeto.ipdvhero.account;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.trello.rxlifecycle.components.support.RxFragment;

/**
 * Base of the main screen's tabs. The root view is inflated once and kept, so that a tab page
 * rebuilt by its pager shows the same views; delayLoad runs when the page becomes visible.
 */
public abstract class BaseMainFragment extends RxFragment {

    protected FragmentActivity mActivity;
    protected View mRootView;
    /** 当前页是否对用户可见 */
    protected boolean isVisible;

    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BaseMainFragment.this.handleMessage(msg);
        }
    };

    public abstract int setLayoutID();

    public abstract void initView();

    public abstract void initData();

    public void handleMessage(Message msg) {
    }

    /**
     * 页面可见时加载
     */
    public void delayLoad() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        // The pager can send this before onCreateView, so delayLoad may run while mRootView is
        // still null.
        if (isVisibleToUser) {
            delayLoad();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A root view kept from earlier is returned as it is, so the views keep their state.
        if (mRootView == null) {
            mRootView = inflater.inflate(setLayoutID(), container, false);
        }
        // Both run on every onCreateView, even when the root view is reused, so they must cope
        // with being repeated.
        initView();
        initData();
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
