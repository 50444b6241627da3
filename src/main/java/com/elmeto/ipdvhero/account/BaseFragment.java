/*
 * Gives the app's screens one fragment lifecycle. onCreateView inflates the subclass's layout and
 * then calls initView, initData and setListener in that order, so views found in initView are
 * ready for the later two. mActivity is set in onAttach and mRootView in onCreateView, and
 * findViewById and the dialog helper depend on both. The main-thread handler sends each message to
 * handleMessage, and its queue is emptied in onDestroy.
 */
package com.elmeto.ipdvhero.account;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;

import com.trello.rxlifecycle.components.support.RxFragment;

/**
 * Fragment base: inflates the layout that setLayoutResouceId names, then calls initView,
 * initData (with the fragment's arguments) and setListener in that order. Messages sent to
 * handler reach handleMessage.
 */
public abstract class BaseFragment extends RxFragment {

    /**
     * Null until onAttach runs, so code that runs earlier cannot use it.
     */
    protected FragmentActivity mActivity;
    protected View mRootView;
    protected AlertDialog dialog;

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends the
     * message.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BaseFragment.this.handleMessage(msg);
        }
    };

    protected abstract int setLayoutResouceId();

    protected abstract void initView();

    /**
     * Receives getArguments(), which is null when the fragment was created without arguments.
     */
    protected void initData(Bundle savedInstanceState) {
    }

    protected void setListener() {
    }

    public void handleMessage(Message msg) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false: the container only supplies layout parameters, and the fragment
        // manager adds the view later.
        mRootView = inflater.inflate(setLayoutResouceId(), container, false);
        initView();
        initData(getArguments());
        setListener();
        return mRootView;
    }

    /**
     * The cast is not checked, so a wrong target type fails with a ClassCastException where the
     * result is assigned. It works only after onCreateView has set mRootView.
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findViewById(int id) {
        return (T) mRootView.findViewById(id);
    }

    /**
     * 确认对话框: the message with a cancel and a confirm button; the callers close it through
     * dialog.
     */
    protected void showDialog(String title, String message, View.OnClickListener sure, View.OnClickListener cancel) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.pop_user, null);
        ((TextView) view.findViewById(R.id.tv_msg)).setText(message);
        view.findViewById(R.id.btn_sure).setOnClickListener(sure);
        view.findViewById(R.id.btn_cancle).setOnClickListener(cancel);
        // Each call replaces dialog, so the field holds only the dialog shown last.
        dialog = new AlertDialog.Builder(mActivity).setTitle(title).setView(view).show();
    }

    public View getRootView() {
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending messages, so handleMessage does not run for a destroyed fragment.
        handler.removeCallbacksAndMessages(null);
    }
}
