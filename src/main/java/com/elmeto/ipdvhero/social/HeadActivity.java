/*
 * Builds its own screen in onCreate instead of using a fragment: it reads the picture address from
 * the intent, loads it with Picasso and closes on a tap.
 */
package com.elmeto.ipdvhero.social;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseActivity;
import com.squareup.picasso.Picasso;

/**
 * Shows a user's head picture (extra bundle "url") over the whole screen; a tap closes it.
 */
public class HeadActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        // No fragment is supplied; the layout is set directly in onCreate instead.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_head);
        ImageView iv_head = (ImageView) findViewById(R.id.iv_head);
        // The intent must carry the bundle extra; otherwise getBundleExtra returns null and this
        // line throws.
        String url = getIntent().getBundleExtra("bundle").getString("url");
        // If the load fails, Picasso shows def_head in its place.
        Picasso.with(this).load(url).error(R.drawable.def_head).into(iv_head);
        iv_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
