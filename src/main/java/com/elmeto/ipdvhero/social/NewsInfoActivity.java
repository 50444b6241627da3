/*
 * Builds its screen in onCreate from activity_news_info. The title bar takes the bundle's title
 * and closes the activity from its left button, and the web view loads webUrl. onBackPressed then
 * steps back through the pages visited in the view before leaving the activity.
 */
package com.elmeto.ipdvhero.social;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseActivity;
import com.elmeto.ipdvhero.utils.CommonTitleBar;

/**
 * Shows one news article (extra bundle "webUrl", "title") in a web view; links open in the same
 * view and back goes back through them.
 */
public class NewsInfoActivity extends BaseActivity {
    /**
     * Kept in a field because onBackPressed needs the same view that onCreate filled.
     */
    private WebView wv_news_info;

    @Override
    protected Fragment createFragment() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_info);
        // title and webUrl both come from this one bundle; if the bundle extra is missing, this is
        // null and the getString calls below throw.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.ct_news_info);
        titleBar.setTitleTxt(bundle.getString("title"));
        titleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        wv_news_info = (WebView) findViewById(R.id.wv_news_info);
        // Setting any WebViewClient keeps link taps inside this view instead of handing them to a
        // browser app.
        wv_news_info.setWebViewClient(new WebViewClient());
        wv_news_info.loadUrl(bundle.getString("webUrl"));
    }

    @Override
    public void onBackPressed() {
        if (wv_news_info.canGoBack()) {
            wv_news_info.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
