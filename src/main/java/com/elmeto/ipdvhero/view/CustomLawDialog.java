/*
 * Shows a non-cancellable terms dialog that renders the given HTML in a WebView and sizes its
 * window to a share of the screen stored in MainApplication. The confirm button starts disabled
 * and is switched on and off by the checkbox icon, with isCheck keeping the two in step.
 * Confirming dismisses the dialog and posts id, uid, version and terminal to agreeLicense. The id
 * and version are saved in preferences only when that request completes. Refusing turns off
 * DeviceService and ends the app process.
 */
package com.elmeto.ipdvhero.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.mikepenz.iconics.view.IconicsImageView;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.service.DeviceService;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import rx.android.schedulers.AndroidSchedulers;

/**
 * 自定义用户服务条款界面
 */
public class CustomLawDialog extends Dialog implements View.OnClickListener {
    private Button sureBtn, cancel_btn;
    private IconicsImageView checkBox;
    private WebView lawContent;
    private String content;
    private int id, version;
    private boolean isCheck = false;
    public CustomLawDialog(@NonNull Context context, int id, int version, String content) {
        super(context, R.style.MyDialog);
        this.content = content;
        this.id = id;
        this.version = version;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because findViewById returns null until the
        // content view exists.
        setContentView(R.layout.law_dialog_layout);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = null;
        if (window != null) {
            lp = window.getAttributes();
        }
        int width = MainApplication.Width;
        int height = MainApplication.Height;
        if (lp != null) {
            // The multiplication comes before the integer division, so the fraction is not lost;
            // 14 / 15 alone would be 0. Example: width 1080 gives 1080 * 14 / 15 = 1008, and
            // height 1920 gives 46080 / 25 = 1843.
            lp.width = width * 14 / 15;
            lp.height = height * 24/25;
            lp.alpha = 1.0f; // 透明度
            lp.gravity = Gravity.CENTER; // 窗框布局
            window.setAttributes(lp);
        }
        initView();
        initData();
        setListener();
    }

    private void initView() {
        lawContent = (WebView) findViewById(R.id.law_content);
        sureBtn = (Button) findViewById(R.id.sure_btn);
        checkBox = (IconicsImageView) findViewById(R.id.iv_select);
        cancel_btn = (Button) findViewById(R.id.cancel_btn);
        sureBtn.setEnabled(false);
    }

    private void initData() {
        // With null or empty content, the WebView is left without data. Colour 0 makes its
        // background transparent.
        if (!TextUtils.isEmpty(content)) {
            lawContent.getSettings().setJavaScriptEnabled(true);
            lawContent.setBackgroundColor(0);
            lawContent.loadData(content, "text/html; charset=UTF-8", null);
        }

    }

    private void setListener() {
        sureBtn.setOnClickListener(this);
        checkBox.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);
    }

    private void agreeLicense() {
        HttpPackaging httpPackaging = HttpPackaging.getInstance(HttpPackaging.TYPE_TEST_TOKEN);
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("uid", PreferencesUtil.getUserId());
        map.put("version", version);
        map.put("terminal", 0);
        httpPackaging.agreeLicense(map).observeOn(AndroidSchedulers.mainThread()).subscribe(new MyObserver<ResBean>() {
            @Override
            protected void onError(ApiException e) {
            }

            @Override
            public void onNext(ResBean resBean) {

            }

            // onError is empty, so a failed request leaves the stored law version unchanged and
            // the agreement is not recorded locally.
            @Override
            public void onCompleted() {
                PreferencesUtil.setAppLawVersionID(id, version);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sure_btn:
                // The button is disabled while unchecked, and this test also stops a programmatic
                // click from submitting.
                if (!isCheck)
                    return;
                //点击同意就调用接口，并且记录到本包的固定版本
                dismiss();
                agreeLicense();
                break;
            case R.id.iv_select:
                if (isCheck) {
                    checkBox.setIcon(MainApplication.getContext().getString(R.string.gmd_check_box_outline_blank));
                    sureBtn.setEnabled(false);
                    isCheck = false;
                } else {
                    checkBox.setIcon(MainApplication.getContext().getString(R.string.gmd_check_box));
                    sureBtn.setEnabled(true);
                    isCheck = true;
                }
                break;
            case R.id.cancel_btn:
                //拒绝服务条款则关闭程序
                DeviceService.setServiceEnable(MainApplication.getContext(), false);
                // Analytics is told before killProcess, because no code runs in this process after
                // that call.
                MobclickAgent.onKillProcess(getContext().getApplicationContext());
                Process.killProcess(Process.myPid());
                break;
        }
    }
}
