/*
 * Runs the forgot-password flow for a phone number: the user picks a country (defaulting to the
 * one matching the device's ISO region), types a number, requests an SMS code, then submits the
 * 4-digit code for checking. The country list is loaded once into countryBean, and its names are
 * sorted into countryNames, which backs the picker. countCode carries the chosen dialling code
 * into both network requests. initView must run before any click is handled, since it sets
 * countCode and builds the picker. A successful check opens ResetPwdActivity with the phone, code
 * and country code, then finishes the host activity.
 */
package com.elmeto.ipdvhero.account;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.utils.CountDownTimerUtils;
import com.elmeto.ipdvhero.utils.PhoneUntil;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceUtil;
import com.elmeto.ipdvhero.view.EditTextWithDel;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;

/**
 * @describe 忘记密码界面
 */
public class ForgetPwdFragment extends BaseFragment implements EditTextWithDel.MyClickListener, View.OnClickListener {
    private EditTextWithDel et_username_phone;
    private EditText et_identifying_forgetcode;
    private Button bt_identifying_forgetcode, bt_commit;
    private LinearLayout fragment_forgetpwd, country_tv;
    /**
     * Number read from the input on each button press; checkCode's success handler reads this
     * field, not its own argument, when building the extras.
     */
    private String phoneNumber;
    /**
     * Replaced by a new instance on every code request; cancelled on a successful check and in
     * onDestroy.
     */
    private CountDownTimerUtils countDownTimerUtils;// 验证码倒计时
    /**
     * Holds {country name, dialling code} from getDefaultCountry; the name also sets the picker's
     * initial position.
     */
    private String[] defaultCountry;
    private TextView tv_country_code;
    private TextView tv_usercountry_register;
    /**
     * Loaded from CityData by whichever of getDefaultCountry or initView runs first, then reused
     * by the picker callback to map a name back to its code.
     */
    private CountryBean countryBean;
    /**
     * Dialling code sent as "country-code"; -1 until initView parses the default, then overwritten
     * by each picker selection.
     */
    private int countCode = -1;
    /**
     * Country names in sorted order; the picker reports positions in this list, not in
     * countryBean.data.
     */
    private List<String> countryNames;
    private OptionsPickerView<String> mPickView;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_forget_pwd;
    }



    // Returns true when the input is NOT a valid e-mail address
    private boolean isEmail(String strEmail) {
        String strPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        return !strEmail.matches(strPattern);
    }

    @Override
    protected void initView() {
        et_username_phone = (EditTextWithDel) findViewById(R.id.et_username_phone);
        et_identifying_forgetcode = (EditText) findViewById(R.id.et_identifying_forgetcode);
        bt_identifying_forgetcode = (Button) findViewById(R.id.bt_identifying_forgetcode);
        bt_commit = (Button) findViewById(R.id.bt_commit);
        fragment_forgetpwd = (LinearLayout) findViewById(R.id.fragment_forgetpwd);
        tv_country_code = (TextView) findViewById(R.id.tv_country_code);
        tv_usercountry_register = (TextView) findViewById(R.id.tv_usercountry_register);
        country_tv = (LinearLayout) findViewById(R.id.country_tv);
        et_username_phone.registerClickListener(this);
        defaultCountry = getDefaultCountry();
        // If no entry's region matches the device ISO, the first entry of the list is used.
        tv_country_code.setText("+" + defaultCountry[1]);
        tv_usercountry_register.setText(defaultCountry[0]);
        // getDefaultCountry on the line above has normally loaded countryBean already, so this
        // reload is skipped.
        if (countryBean == null) {
            countryBean = CityData.getCountryList();
        }
        // Needs a non-empty country list: with none, defaultCountry[1] stays null and
        // Integer.parseInt throws NumberFormatException.
        countCode = Integer.parseInt(defaultCountry[1]);
        countryNames = new ArrayList<>();
        List<CountryBean.CountryData> datas = countryBean.data;
        for (CountryBean.CountryData countryName : datas){
            countryNames.add(countryName.getCountryName());
        }
        // Orders names by Chinese collation rules rather than by char codes; a Collator is fetched
        // for every comparison.
        Collections.sort(countryNames, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Comparator<Object> com = Collator.getInstance(Locale.CHINA);
                return com.compare(o1,o2);
            }
        });

        // Must come after the sort, because the picker is given countryNames and its selected
        // indices are read back against that same list.
        initPickerView();
    }

    @Override
    protected void setListener() {
        et_identifying_forgetcode.setOnClickListener(this);
        bt_identifying_forgetcode.setOnClickListener(this);
        bt_commit.setOnClickListener(this);
        fragment_forgetpwd.setOnClickListener(this);
        country_tv.setOnClickListener(this);
    }

    private void initPickerView() {
        // The default name is taken from the same data, so a match is expected; indexOf returns
        // the first position even if a name repeats.
        int selectPos = -1;
        for (String countryName : countryNames) {
            if (countryName.equals(defaultCountry[0])) {
                selectPos = countryNames.indexOf(countryName);
            }
        }
        mPickView = new OptionsPickerBuilder(mActivity, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // Does nothing if either label view is not bound.
                if (tv_usercountry_register == null || tv_country_code == null) {
                    return;
                }
                String countryName = countryNames.get(options1);
                tv_usercountry_register.setText(countryName);
                // Maps the chosen name back to its dialling code by linear search; if two entries
                // share a name the first one's code wins, and if none matches countCode keeps its
                // previous value.
                List<CountryBean.CountryData> dataList = countryBean.data;
                for (CountryBean.CountryData date : dataList) {
                    if (date.getCountryName().equals(countryName)) {
                        countCode = Integer.parseInt(date.getCountryCode());
                        break;
                    }
                }
                tv_country_code.setText("+" + countCode);
            }
        })

                .setTitleText(getString(R.string.nation_choose))
                .setContentTextSize(20)//设置滚轮文字大小
                .setDividerColor(Color.LTGRAY)//设置分割线的颜色
                .setSelectOptions(selectPos)//默认选中项
                .setBgColor(Color.WHITE)
                .setTitleBgColor(Color.WHITE)
                .setTitleColor(ContextCompat.getColor(mActivity, R.color.gray))
                .setCancelColor(ContextCompat.getColor(mActivity, R.color.normal_blue))
                .setSubmitColor(ContextCompat.getColor(mActivity, R.color.normal_blue))
                .setTextColorCenter(ContextCompat.getColor(mActivity, R.color.normal_blue))
                .isRestoreItem(true)//切换时是否还原，设置默认选中第一项。
                .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .setBackgroundId(0x00000000) //设置外部遮罩颜色
                .setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
                    @Override
                    public void onOptionsSelectChanged(int options1, int options2, int options3) {

                    }
                })
                .build();
        mPickView.setPicker(countryNames);
    }


    /**
     * Returns {name, dialling code} of the first entry whose region char equals the device ISO,
     * or of the first entry in the list when none matches.
     */
    private String[] getDefaultCountry() {
        // Index 0 holds the country name, index 1 the dialling code as text.
        String[] selectCountry = new String[2];
        String countryIos = PhoneUntil.getCurrentCountryIso(mActivity.getApplicationContext());
        if (countryBean == null) {
            countryBean = CityData.getCountryList();
        }
        List<CountryBean.CountryData> dataList = countryBean.data;
        for (CountryBean.CountryData date : dataList) {
            String regionCharStr = date.getRegionChar();
            // equals is called on the entry's region value, so a null countryIos matches nothing
            // and falls through to the first-entry fallback.
            if (regionCharStr.equals(countryIos)) {
                selectCountry[0] = date.getCountryName();
                selectCountry[1] = date.getCountryCode();
                break;
            }
        }
        if (selectCountry[1] == null && !dataList.isEmpty()) {
            selectCountry[0] = dataList.get(0).getCountryName();
            selectCountry[1] = dataList.get(0).getCountryCode();
        }
        return selectCountry;
    }

    //隐藏键盘
    private void hideInputKeyboard() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mRootView.getWindowToken(), 0);
        }
    }

    private void showChooseCountryView() {
        if (mPickView == null) return;
        mPickView.show();
    }

    /**
     * 请求验证码
     */
    private void requestCode(long number) {
        // 获得验证码
        HashMap<String, Object> params = new HashMap<>();
        // mobile is sent as the parsed long, so leading zeros in the typed number are lost, e.g.
        // "0612" goes out as 612.
        params.put("type", 1);
        params.put("mobile", number);
        params.put("country-code", countCode);
        // bindToLifecycle ties the subscription to this fragment, and results are delivered on the
        // main thread so the callbacks can touch views and show toasts.
        HttpPackaging.getInstance(HttpPackaging.TYPE_NO_TOKEN).getVerificationCode(params)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {

                    @Override
                    protected void onError(ApiException ex) {
                        // On failure the countdown is cancelled and its finishing step is run at
                        // once, so the timer ends now instead of after the full 60 seconds.
                        ToastUtil.show(ex.getDisplayMessage());
                        if (countDownTimerUtils != null) {
                            countDownTimerUtils.cancel();
                            countDownTimerUtils.onFinish();
                        }
                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        // Success only shows a toast; the user then types the received code.
                        ToastUtil.show(R.string.send_code);
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * 验证验证码
     */
    private void checkCode(final String code, long number) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("mobile", number);
        params.put("country-code", countCode);
        params.put("code-type", 1);
        // Uses the same no-token client and lifecycle binding as requestCode; code-type 1 matches
        // the type 1 used when the code was requested.
        HttpPackaging.getInstance(HttpPackaging.TYPE_NO_TOKEN).checkVerificationCode(params)
                .compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {

                    @Override
                    protected void onError(ApiException ex) {
                        ToastUtil.show(R.string.captcha_wrong);
                        // Clears the rejected code so a fresh one can be typed; the countdown
                        // keeps running.
                        et_identifying_forgetcode.setText("");
                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        //cancel进行倒计时的那个timecount  
                        if (countDownTimerUtils != null) {
                            countDownTimerUtils.cancel();
                        }
                        // The keys "phone", "code" and "countryCode" are the extras
                        // ResetPwdActivity receives; phone comes from the phoneNumber field set by
                        // the commit click.
                        Bundle bundle = new Bundle();
                        bundle.putString("phone", phoneNumber);
                        bundle.putString("code", code);
                        bundle.putInt("countryCode", countCode);
                        OpenActivityUtil.openActivity(mActivity, bundle, ResetPwdActivity.class);
                        // Finishes the host so going back does not return to this screen.
                        getActivity().finish();
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    @Override
    public void isClick() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer reach the button after teardown.
        if (countDownTimerUtils != null) {
            countDownTimerUtils.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.et_identifying_forgetcode:// 点击验证码按钮的水平线，编辑输入验证码要响应的
                // Forces the code field to take focus and opens the soft keyboard when the code
                // row is tapped.
                et_identifying_forgetcode.setFocusable(true);
                et_identifying_forgetcode.setFocusableInTouchMode(true);
                et_identifying_forgetcode.requestFocus();
                et_identifying_forgetcode.requestFocusFromTouch();
                InputMethodManager imm = (InputMethodManager) et_identifying_forgetcode
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(et_identifying_forgetcode, 0);
                }
                break;
            case R.id.bt_identifying_forgetcode:// 获取验证码
                phoneNumber = et_username_phone.getText().toString().trim();
                if (!ServiceUtil.getNetworkState()) {
                    ToastUtil.show(R.string.network_exception);
                    return;
                }

                // Checks the number with its prefix; e.g. with code 86 and input "13800000000",
                // "+8613800000000" is validated against region "86".
                boolean right = PhoneUntil.checkPhoneNumber("+" + countCode + phoneNumber, "" + countCode);
                boolean isEmail = false;
                // Taken together, the next checks stop any input that is not a valid phone number:
                // the re-enter toast appears if it is not an e-mail either, and the literal "邮箱"
                // toast appears if it is one. Only valid phone numbers go on.
                if (!right) {
                    isEmail = isEmail(phoneNumber);
                    if (isEmail) {
                        ToastUtil.show(R.string.re_enter_email_phone);
                        return;
                    }
                }
                if (!isEmail) {
                    isEmail = !right;
                }
                if (isEmail) {
                    ToastUtil.show("邮箱");
                    return;
                }
                // 60000 ms with 1000 ms ticks gives 60 one-second steps on the send button; the
                // timer starts before the request is sent, and requestCode's error handler ends it
                // early.
                countDownTimerUtils = new CountDownTimerUtils(60000,
                        1000, R.string.countdowntimerutils, bt_identifying_forgetcode, mActivity);
                countDownTimerUtils.start();

                // parseLong runs only after the phone check has passed.
                requestCode(Long.parseLong(phoneNumber));
                break;
            case R.id.bt_commit:
                phoneNumber = et_username_phone.getText().toString().trim();
                if (!ServiceUtil.getNetworkState()) {
                    ToastUtil.show(R.string.network_exception);
                    return;
                }
                // Same validation as the send button, reusing the right and isEmail variables
                // declared in the previous case.
                right = PhoneUntil.checkPhoneNumber("+" + countCode + phoneNumber, "" + countCode);
                isEmail = false;
                if (!right) {
                    isEmail = isEmail(phoneNumber);
                    if (isEmail) {
                        ToastUtil.show(R.string.re_enter_email_phone);
                        return;
                    }
                }
                if (!isEmail) {
                    isEmail = !right;
                }
                if (isEmail) {
                    ToastUtil.show("邮箱");
                    return;
                }
                String code = et_identifying_forgetcode.getText().toString().trim();
                // Only exactly 4 characters are accepted; any other length, including empty, shows
                // captcha_not_null.
                if (TextUtils.isEmpty(code) || code.length() != 4) {
                    ToastUtil.show(R.string.captcha_not_null);
                    return;
                }
                checkCode(code, Long.parseLong(phoneNumber));
                break;
            case R.id.fragment_forgetpwd:// 点击Fragment的空白处实现点击“软件盘”以外的地方，软件盘消失
                InputMethodManager imm2 = (InputMethodManager) mActivity.
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm2 != null) {
                    imm2.hideSoftInputFromWindow(fragment_forgetpwd.getWindowToken(), 0);
                }
                break;
            case R.id.country_tv:
                hideInputKeyboard();
                // The 200 ms delay gives the keyboard time to close before the picker appears;
                // handler is inherited from BaseFragment.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showChooseCountryView();
                    }
                }, 200);
                break;
        }
    }

}
