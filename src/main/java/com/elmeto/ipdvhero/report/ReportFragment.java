/*
 * Shows four report-reason rows and, on a tap, sends a fixed reason code with the target id to
 * either the video or the photo report endpoint. initView looks up the rows and title bar that
 * setListener later wires. initData stores the target id and media type that report reads. A
 * successful response shows a toast and finishes the host activity. A failure shows the error's
 * display message and leaves the screen open.
 */
package com.elmeto.ipdvhero.report;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.ToastUtil;

import java.util.HashMap;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class ReportFragment extends BaseFragment implements View.OnClickListener {
    private CommonTitleBar mTitleBar;
    private boolean isVideo;
    private String targetID;

    private TextView reason1, reason2, reason3, reason4;

    @Override
    protected void initView() {
        reason1 = (TextView) findViewById(R.id.reason_1);
        reason2 = (TextView) findViewById(R.id.reason_2);
        reason3 = (TextView) findViewById(R.id.reason_3);
        reason4 = (TextView) findViewById(R.id.reason_4);
        mTitleBar = (CommonTitleBar) findViewById(R.id.title_bar);
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_report_layout;
    }

    @Override
    protected void initData(Bundle bundle) {
        // Reads the arguments bundle. A missing id leaves targetID null, so taps send nothing. A
        // missing isVideo defaults to false, which selects the photo endpoint.
        targetID = bundle.getString("id");
        isVideo = bundle.getBoolean("isVideo");
    }

    @Override
    protected void setListener() {
        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });

        reason1.setOnClickListener(this);
        reason2.setOnClickListener(this);
        reason3.setOnClickListener(this);
        reason4.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each of the four rows maps to its own fixed code; a view id outside those rows keeps -1
        // and is passed to report as is.
        int reason = -1;
        switch (v.getId()) {
            case R.id.reason_1:
                reason = 5;
                break;
            case R.id.reason_2:
                reason = 6;
                break;
            case R.id.reason_3:
                reason = 7;
                break;
            case R.id.reason_4:
                reason = 8;
                break;
        }
        report(reason);
    }

    private void report(int reason) {
        // With no target id no request is built, so a tap does nothing.
        if (TextUtils.isEmpty(targetID)) return;

        HashMap<String, Object> params = new HashMap<>();
        params.put("mid", targetID);
        params.put("reason", reason);

        HttpPackaging apis = HttpPackaging.getInstance(HttpPackaging.TYPE_TEST_TOKEN);
        Observable<ResBean> reportObservable;
        // isVideo picks reportVideo or reportPhoto; both receive the same map with mid and reason
        // keys.
        if (isVideo)
            reportObservable = apis.reportVideo(params);
        else
            reportObservable = apis.reportPhoto(params);

        // compose applies the base class's bindToLifecycle transformer, and observeOn moves the
        // callbacks to the main thread so the toast and finish can touch the UI.
        reportObservable.compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    public void onNext(ResBean resBean) {
                        ToastUtil.show(R.string.report_success);
                        mActivity.finish();
                    }

                    @Override
                    protected void onError(ApiException e) {
                        // The activity stays open on error, so the user can tap another reason.
                        ToastUtil.show(e.getDisplayMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }
                });

    }

}
