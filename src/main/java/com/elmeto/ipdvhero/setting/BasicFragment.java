/*
 * Displays one help page chosen from a two-level menu position passed by the host activity.
 * onAttach reads groupPosition and childPosition from the intent's "bundle" extra and caches the
 * resources. initView turns that pair into a title, a heading text and a bundled HTML asset: a
 * Chinese page when the language is exactly "zh", otherwise the page with an "en_" prefix. The
 * page then loads in a WebView with JavaScript on. setListener wires the title bar's left button
 * to close the host activity.
 */
package com.elmeto.ipdvhero.setting;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.JudgeLanguageutil;

public class BasicFragment extends BaseFragment {
    /**
     * Index of the help group: 0 for the app pages, 1 for the device pages.
     */
    private int groupPosition;
    /**
     * Index within the group: 0 to 10 in group 0 and 0 to 7 in group 1.
     */
    private int childPosition;
    private Resources mResources;

    private CommonTitleBar ct_help;

    /**
     * Asset URL of the page to show. It is set only when the position pair matches a case below.
     */
    private String url;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host intent must carry a Bundle extra under "bundle". getInt returns 0 for an absent
        // key, so a missing position selects the first page of the first group.
        Bundle bundle = mActivity.getIntent().getBundleExtra("bundle");
        groupPosition = bundle.getInt("groupPosition");
        childPosition = bundle.getInt("childPosition");
        // Cached here because initView reads the title strings through it.
        mResources = getResources();
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_basic;
    }

    @Override
    protected void initView() {
        WebView wv_help = (WebView) findViewById(R.id.wv_help);

        // Kept as a field because setListener uses it, so setListener depends on initView having
        // run first.
        ct_help = (CommonTitleBar) findViewById(R.id.ct_basic);

        TextView tv_help = (TextView) findViewById(R.id.tv_help);

        // Each case sets the title bar and heading from the same string resource, then picks the
        // asset by language. Any pair not listed below leaves url unchanged and keeps the layout's
        // default title and text.
        if (groupPosition == 0) {
            switch (childPosition) {
                case 0:
                    ct_help.setTitleTxt(mResources.getString(R.string.appfirst));
                    tv_help.setText(R.string.appfirst);
                    // Only the exact code "zh" selects the Chinese page; any other value, such as
                    // "en" or "fr", loads the en_ variant.
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/appone.html";
                    } else {
                        url = "file:///android_asset/en_appone.html";
                    }
                    break;
                case 1:
                    ct_help.setTitleTxt(mResources.getString(R.string.appsecond));
                    tv_help.setText(R.string.appsecond);
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/apptwo.html";
                    } else {
                        url = "file:///android_asset/en_apptwo.html";
                    }
                    break;
                case 2:
                    ct_help.setTitleTxt(mResources.getString(R.string.appthird));
                    tv_help.setText(R.string.appthird);
                    // Example: group 0, child 2 with language "zh" loads appthree.html; with any
                    // other language it loads en_appthree.html.
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/appthree.html";
                    } else {
                        url = "file:///android_asset/en_appthree.html";
                    }
                    break;
                case 3:
                    ct_help.setTitleTxt(mResources.getString(R.string.appforth));
                    tv_help.setText(R.string.appforth);
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/appfour.html";
                    } else {
                        url = "file:///android_asset/en_appfour.html";
                    }
                    break;
                case 4:
                    ct_help.setTitleTxt(mResources.getString(R.string.appfifth));
                    tv_help.setText(R.string.appfifth);
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/appfive.html";
                    } else {
                        url = "file:///android_asset/en_appfive.html";
                    }
                    break;
                case 5:
                    ct_help.setTitleTxt(mResources.getString(R.string.appsixth));
                    tv_help.setText(R.string.appsixth);
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/appsix.html";
                    } else {
                        url = "file:///android_asset/en_appsix.html";
                    }
                    break;
                case 6:
                    ct_help.setTitleTxt(mResources.getString(R.string.appseventh));
                    tv_help.setText(R.string.appseventh);
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/appseven.html";
                    } else {
                        url = "file:///android_asset/en_appseven.html";
                    }
                    break;
                case 7:
                    ct_help.setTitleTxt(mResources.getString(R.string.appeighth));
                    tv_help.setText(R.string.appeighth);
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/appeight.html";
                    } else {
                        url = "file:///android_asset/en_appeight.html";
                    }
                    break;
                case 8:
                    ct_help.setTitleTxt(mResources.getString(R.string.appninth));
                    tv_help.setText(R.string.appninth);
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/appnine.html";
                    } else {
                        url = "file:///android_asset/en_appnine.html";
                    }
                    break;
                case 9:
                    ct_help.setTitleTxt(mResources.getString(R.string.appten));
                    tv_help.setText(R.string.appten);
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/appten.html";
                    } else {
                        url = "file:///android_asset/en_appten.html";
                    }
                    break;
                // Last entry of group 0; a childPosition of 11 or more in this group matches no
                // case.
                case 10:
                    ct_help.setTitleTxt(mResources.getString(R.string.appeleven));
                    tv_help.setText(R.string.appeleven);
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/appeleven.html";
                    } else {
                        url = "file:///android_asset/en_appeleven.html";
                    }
                    break;
            }
        } else if (groupPosition == 1) {
            switch (childPosition) {
                case 0:
                    ct_help.setTitleTxt(mResources.getString(R.string.devicefirst));
                    tv_help.setText(R.string.devicefirst);
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/deviceone.html";
                    } else {
                        url = "file:///android_asset/en_deviceone.html";
                    }
                    break;
                case 1:
                    ct_help.setTitleTxt(mResources.getString(R.string.devicesecond));
                    tv_help.setText(R.string.devicesecond);
                    url = "file:///android_asset/devicetwo.html";
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/devicetwo.html";
                    } else {
                        url = "file:///android_asset/en_devicetwo.html";
                    }
                    break;
                case 2:
                    ct_help.setTitleTxt(mResources.getString(R.string.devicethird));
                    tv_help.setText(R.string.devicethird);
                    // Whatever is assigned here, the if/else below sets url again according to the
                    // language.
                    url = "file:///android_asset/devicethree.html";
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/devicethree.html";
                    } else {
                        url = "file:///android_asset/en_devicethree.html";
                    }
                    break;
                case 3:
                    ct_help.setTitleTxt(mResources.getString(R.string.deviceforth));
                    tv_help.setText(R.string.deviceforth);
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/devicefour.html";
                    } else {
                        url = "file:///android_asset/en_devicefour.html";
                    }
                    break;
                // Example: group 1, child 4 loads devicefive.html for "zh" and en_devicefive.html
                // otherwise.
                case 4:
                    ct_help.setTitleTxt(mResources.getString(R.string.devicefifth));
                    tv_help.setText(R.string.devicefifth);
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/devicefive.html";
                    } else {
                        url = "file:///android_asset/en_devicefive.html";
                    }
                    break;
                case 5:
                    ct_help.setTitleTxt(mResources.getString(R.string.devicesixth));
                    tv_help.setText(R.string.devicesixth);
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/devicesix.html";
                    } else {
                        url = "file:///android_asset/en_devicesix.html";
                    }
                    break;
                case 6:
                    ct_help.setTitleTxt(mResources.getString(R.string.deviceseventh));
                    tv_help.setText(R.string.deviceseventh);
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/deviceseven.html";
                    } else {
                        url = "file:///android_asset/en_deviceseven.html";
                    }
                    break;
                // Last entry of group 1; any higher childPosition leaves url as it was.
                case 7:
                    ct_help.setTitleTxt(mResources.getString(R.string.deviceeighth));
                    tv_help.setText(R.string.deviceeighth);
                    if (JudgeLanguageutil.getLanguage().equals("zh")) {
                        url = "file:///android_asset/deviceeight.html";
                    } else {
                        url = "file:///android_asset/en_deviceeight.html";
                    }
                    break;

            }

        }

        // JavaScript is turned on so scripts inside the bundled help pages can run.
        wv_help.getSettings().setJavaScriptEnabled(true);

        // With a WebViewClient set, the WebView opens links inside itself instead of handing them
        // to another app. Calling super returns false, which lets the WebView load each URL
        // normally.
        wv_help.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        // Loads whichever asset the position pair selected above.
        wv_help.loadUrl(url);
    }

    @Override
    protected void setListener() {
        ct_help.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button closes the whole host activity, not just this fragment.
                mActivity.finish();
            }
        });
    }


}
