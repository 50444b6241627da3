/*
 * Runs the sign-up form. initView reads the launching bundle to choose e-mail or phone mode, and
 * in phone mode it fills the country picker and preselects a country, which sets countCode. Each
 * click then goes through a network check and accountParams, which turns the account into request
 * parameters or rejects it. The code button starts a 60-second countdown and asks for a code. The
 * register button also checks for a 4-character code and a 6 to 20 character password before it
 * posts. isEmailRegister and countCode are set in initView and the picker and read on every click.
 */
package com.elmeto.ipdvhero.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.retrofit.bean.LoginResBean;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.utils.CountDownTimerUtils;
import com.elmeto.ipdvhero.utils.PhoneUntil;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceUtil;
import com.elmeto.ipdvhero.view.EditTextWithDel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

/**
 * @describe 注册界面: by phone (country and number) or, when the launching bundle has
 * isEmailRegister, by e-mail; either with the verification code sent to it and a password.
 * Success returns to sign-in.
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Fixed once in initView and read on every click to choose the account check and the reg-type.
     */
    private boolean isEmailRegister;
    private EditTextWithDel et_register_account;
    private EditText et_register_code, et_register_password;
    private Button bt_register_code, bt_register;
    private LinearLayout country_tv;
    private TextView tv_usercountry_register, tv_country_code;
    private CountDownTimerUtils countDownTimerUtils;// 验证码倒计时
    private List<CountryBean.CountryData> countries;
    private OptionsPickerView<String> mPickView;
    /**
     * The selected country's code as a number, set only by selectCountry. It stays 0 in e-mail
     * mode.
     */
    private int countCode;

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_register;
    }

    @Override
    protected void initView() {
        et_register_account = (EditTextWithDel) findViewById(R.id.et_register_account);
        et_register_code = (EditText) findViewById(R.id.et_register_code);
        et_register_password = (EditText) findViewById(R.id.et_register_password);
        bt_register_code = (Button) findViewById(R.id.bt_register_code);
        bt_register = (Button) findViewById(R.id.bt_register);
        country_tv = (LinearLayout) findViewById(R.id.country_tv);
        tv_usercountry_register = (TextView) findViewById(R.id.tv_usercountry_register);
        tv_country_code = (TextView) findViewById(R.id.tv_country_code);

        Bundle bundle = mActivity.getIntent().getBundleExtra("bundle");
        // A missing bundle means phone mode.
        isEmailRegister = bundle != null && bundle.getBoolean("isEmailRegister");
        if (isEmailRegister) {
            country_tv.setVisibility(View.GONE);
            et_register_account.setHint(R.string.account_hint_email);
            // Returning here leaves countries and mPickView null in e-mail mode, and the country
            // row that would open the picker is hidden.
            return;
        }
        // The picker opens on the phone's own country, the first entry when it is not listed.
        countries = CityData.getCountryList().data;
        String iso = PhoneUntil.getCurrentCountryIso(mActivity.getApplicationContext());
        List<String> names = new ArrayList<>();
        int selectPos = 0;
        for (CountryBean.CountryData country : countries) {
            // selectPos takes the index the country will have in names. With entries A, B, CN and
            // iso "CN" it becomes 2. If several entries share a region, the last one wins.
            if (country.getRegionChar().equals(iso)) {
                selectPos = names.size();
            }
            names.add(country.getCountryName());
        }
        // Preselecting sets countCode and both labels before the first click.
        selectCountry(selectPos);
        mPickView = new OptionsPickerBuilder(mActivity, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // names was built in the same order as countries, so the picker index is also the
                // index into countries.
                selectCountry(options1);
            }
        }).setTitleText(getString(R.string.nation_choose)).setSelectOptions(selectPos).build();
        mPickView.setPicker(names);
    }

    private void selectCountry(int position) {
        CountryBean.CountryData country = countries.get(position);
        // The code string has no "+": "86" gives 86, and a code that is not a number throws
        // NumberFormatException.
        countCode = Integer.parseInt(country.getCountryCode());
        tv_usercountry_register.setText(country.getCountryName());
        tv_country_code.setText("+" + countCode);
    }

    @Override
    protected void setListener() {
        country_tv.setOnClickListener(this);
        bt_register_code.setOnClickListener(this);
        bt_register.setOnClickListener(this);
    }

    private boolean isEmail(String strEmail) {
        String strPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        // String.matches must match the whole input, so text around an address makes it fail.
        return strEmail.matches(strPattern);
    }

    /**
     * The account part of a request: the e-mail, or the phone number with its country code.
     * Returns null, after a toast, when the account is not of that form.
     */
    private HashMap<String, Object> accountParams(String account) {
        HashMap<String, Object> params = new HashMap<>();
        if (isEmailRegister) {
            if (!isEmail(account)) {
                ToastUtil.show(R.string.re_enter_email);
                return null;
            }
            params.put("email", account);
        } else {
            // The full number goes in with its country code, e.g. countCode 86 and "5550100" give
            // "+865550100" and "86".
            if (!PhoneUntil.checkPhoneNumber("+" + countCode + account, "" + countCode)) {
                ToastUtil.show(R.string.re_enter_email_phone);
                return null;
            }
            // Long.parseLong turns "0123" into 123 and throws NumberFormatException on anything
            // but digits with an optional sign.
            params.put("mobile", Long.parseLong(account));
            params.put("country-code", countCode);
        }
        return params;
    }

    /**
     * 请求注册验证码 (type 0; the reset-password screen asks with type 1)
     */
    private void requestCode(HashMap<String, Object> params) {
        params.put("type", 0);
        // The call is sent without a token. bindToLifecycle ends the subscription when the
        // fragment is destroyed, and observeOn moves the callbacks to the main thread for the
        // toasts.
        HttpPackaging.getInstance(HttpPackaging.TYPE_NO_TOKEN).getVerificationCode(params)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    protected void onError(ApiException ex) {
                        ToastUtil.show(ex.getDisplayMessage());
                        // cancel only stops further ticks, so onFinish is called by hand to give
                        // the button its end state and let the user ask again.
                        countDownTimerUtils.cancel();
                        countDownTimerUtils.onFinish();
                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        ToastUtil.show(R.string.send_code);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    private void register(HashMap<String, Object> params) {
        HttpPackaging.getInstance(HttpPackaging.TYPE_NO_TOKEN).register(params)
                .compose(this.<LoginResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<LoginResBean>() {
                    @Override
                    protected void onError(ApiException ex) {
                        ToastUtil.show(ex.getDisplayMessage());
                    }

                    @Override
                    public void onNext(LoginResBean loginResBean) {
                        ToastUtil.show(R.string.account_register_success);
                        // Closing the activity returns to the screen that opened it.
                        mActivity.finish();
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if no code was requested, since the timer is made only on the code button.
        if (countDownTimerUtils != null) {
            countDownTimerUtils.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // The picker opens without the network and account checks that the other two buttons need.
        if (v.getId() == R.id.country_tv) {
            mPickView.show();
            return;
        }
        if (!ServiceUtil.getNetworkState()) {
            ToastUtil.show(R.string.network_exception);
            return;
        }
        HashMap<String, Object> params = accountParams(et_register_account.getText().toString().trim());
        if (params == null) {
            return;
        }
        if (v.getId() == R.id.bt_register_code) {
            // A new timer is made on each click: 60000 ms with a 1000 ms tick gives 60 ticks. It
            // starts before the request, so the countdown shows at once.
            countDownTimerUtils = new CountDownTimerUtils(60000, 1000,
                    R.string.countdowntimerutils, bt_register_code, mActivity);
            countDownTimerUtils.start();
            requestCode(params);
            return;
        }
        String code = et_register_code.getText().toString().trim();
        // Only exactly 4 characters pass: "123" and "12345" are both rejected.
        if (TextUtils.isEmpty(code) || code.length() != 4) {
            ToastUtil.show(R.string.captcha_not_null);
            return;
        }
        // Same rule as sign-in: 6 to 20 characters after trimming.
        String password = et_register_password.getText().toString().trim();
        if (password.length() < 6 || password.length() > 20) {
            ToastUtil.show(R.string.rule_password);
            return;
        }
        // 4 marks an e-mail sign-up and 0 a phone one. The account keys put in by accountParams
        // are already in params.
        params.put("reg-type", isEmailRegister ? 4 : 0);
        params.put("code", code);
        params.put("password", password);
        register(params);
    }
}
