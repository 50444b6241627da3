/*
 * Runs the last step of password recovery. initView reads the phone number, country code and
 * verification code from the launching bundle. Each click checks the network, the 6 to 20
 * character password and its repeat, then posts all of them without a token. On success the
 * activity closes.
 */
package com.elmeto.ipdvhero.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceUtil;

import java.util.HashMap;

import rx.android.schedulers.AndroidSchedulers;

/**
 * @describe 重置密码界面: the second step after ForgetPwdFragment, which hands over the phone
 * number, its country code and the checked verification code. Success returns to sign-in.
 */
public class ResetPwdFragment extends BaseFragment implements View.OnClickListener {
    private EditText et_new_password, et_new_password_again;
    private Button bt_reset;
    private String phone;
    private String code;
    private int countryCode;

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_reset_pwd;
    }

    @Override
    protected void initView() {
        et_new_password = (EditText) findViewById(R.id.et_new_password);
        et_new_password_again = (EditText) findViewById(R.id.et_new_password_again);
        bt_reset = (Button) findViewById(R.id.bt_reset);
        // The bundle must be present: with no "bundle" extra, getBundleExtra returns null and the
        // getString call throws.
        Bundle bundle = mActivity.getIntent().getBundleExtra("bundle");
        phone = bundle.getString("phone");
        code = bundle.getString("code");
        // getInt gives 0 when the key is missing.
        countryCode = bundle.getInt("countryCode");
    }

    @Override
    protected void setListener() {
        bt_reset.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (!ServiceUtil.getNetworkState()) {
            ToastUtil.show(R.string.network_exception);
            return;
        }
        String password = et_new_password.getText().toString().trim();
        // Length is measured after trimming: "  abc123  " trims to 6 characters and passes.
        if (password.length() < 6 || password.length() > 20) {
            ToastUtil.show(R.string.rule_password);
            return;
        }
        // Both entries are trimmed before comparing, so differences only in surrounding spaces do
        // not count.
        if (!password.equals(et_new_password_again.getText().toString().trim())) {
            ToastUtil.show(R.string.account_password_differ);
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        // The phone string from the bundle must be all digits: null or any other character makes
        // Long.parseLong throw.
        params.put("mobile", Long.parseLong(phone));
        params.put("country-code", countryCode);
        params.put("code", code);
        params.put("password", password);
        // No token is sent. bindToLifecycle stops the callbacks once the fragment is destroyed.
        HttpPackaging.getInstance(HttpPackaging.TYPE_NO_TOKEN).resetPassword(params)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException ex) {
                        ToastUtil.show(ex.getDisplayMessage());
                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        ToastUtil.show(R.string.account_reset_success);
                        // Closing the activity returns to the screen that opened it.
                        mActivity.finish();
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }
}
