/*
 * Lets the user type feedback text and send it to the server, then closes the host activity once a
 * response arrives. initView binds the text field, send button and title bar, and setListener
 * attaches click handlers to those same views, so setListener relies on initView having run first.
 * A send click trims the text, refuses empty or over-length input with a toast, and otherwise
 * passes it to feedBack. feedBack posts the text through the token-type HTTP client and handles
 * the reply on the main thread. The title bar's left button also finishes the activity.
 */
package com.elmeto.ipdvhero.setting;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.SystemUtil;
import com.elmeto.ipdvhero.utils.ToastUtil;

import java.util.HashMap;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class FeekBackFragment extends BaseFragment {
    private static final String TAG = "FeekBackFragment";

    private EditText et_feekback;
    private Button bt_feekback;
    /**
     * Holds the trimmed text from the most recent send click and is overwritten on every click,
     * before validation runs.
     */
    private String feekback_content;
    private CommonTitleBar mTitleBar;


    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_feek_back;
    }

    @Override
    protected void initView() {
        et_feekback = findViewById(R.id.et_feekback);
        bt_feekback = findViewById(R.id.bt_feelback);
        mTitleBar = findViewById(R.id.ct_feek);

        String deviceName = SystemUtil.getDeviceBrand();//设备名称
        String systemModel = SystemUtil.getSystemModel();//系统版本型号
        String systemVersion = SystemUtil.getSystemVersion();//系统版本号
        String AppVersionName = null;
        try {
            AppVersionName = mActivity.getPackageManager().
                    getPackageInfo(mActivity.getPackageName(), 0).versionName;//获取软件版本
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setListener() {
        bt_feekback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feekback_content = et_feekback.getText().toString().trim();
                // Input made only of whitespace trims to an empty string, so it is refused here
                // just like no input.
                if (TextUtils.isEmpty(feekback_content)) {
                    ToastUtil.show(R.string.feekbackfragment_content_null);
                    return;
                }
                // The limit is inclusive: 1000 characters after trimming are sent, while 1001 are
                // refused.
                if (feekback_content.length() > 1000) {
                    ToastUtil.show(R.string.feekbackfragment_content_full);
                    return;
                }
                feedBack(feekback_content);

            }
        });
        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });

    }

    /**
     * Wraps the text in a single-entry map under the key "feedback" and uses that map as the
     * request body.
     */
    private void feedBack(String content) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("feedback", content);//内容 feedback
        Observable<ResBean> observable = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).feedBack(map);
        // bindToLifecycle ties the subscription to this fragment's lifecycle, so it ends when the
        // fragment goes away. observeOn moves the callbacks to the main thread, where the toast
        // and finish calls below run.
        observable.compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException e) {

                    }

                    @Override
                    public void onCompleted() {

                    }

                    // Any emitted response counts as success here: the toast shows and the
                    // activity closes without the data being inspected.
                    @Override
                    public void onNext(ResBean data) {
                        ToastUtil.show(R.string.feedback_success);
                        mActivity.finish();
                    }
                });

    }
}
