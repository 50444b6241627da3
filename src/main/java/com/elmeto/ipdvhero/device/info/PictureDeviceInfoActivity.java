/*
 * Reads picture paths, a start index and a share flag from the launching intent, then pages
 * through the pictures with a ViewPager whose adapter builds one Picasso-loaded ImageView per
 * page. The title bar shows position/count; it is set once at start and then by the page-change
 * listener. When sharing is on, the right title button sends the current page's file through the
 * system chooser; otherwise that button is hidden.
 */
package com.elmeto.ipdvhero.device.info;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.PathUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows pictures full size, swiping through "connection" from "index": the camera's (paths on it),
 * the phone's copies (paths on the phone, shareable when "isShare") or the cloud's (addresses).
 */
public class PictureDeviceInfoActivity extends AppCompatActivity {
    private CommonTitleBar mTitleBar;
    private ArrayList<String> mPaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_device_info);
        // The caller packs everything under the "bundle" extra; a missing "isShare" reads as false
        // and a missing "index" reads as 0.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        mPaths = bundle.getStringArrayList("connection");
        final boolean isShare = bundle.getBoolean("isShare");
        mTitleBar = (CommonTitleBar) findViewById(R.id.ct_picture_info);
        final ViewPager pager = (ViewPager) findViewById(R.id.vp_picture_info);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPaths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so a page matches
                // only its own view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(PictureDeviceInfoActivity.this);
                String path = mPaths.get(position);
                // There are three path forms: a leading "/" is a file on the phone, "http..." is a
                // full address, and anything else is taken as relative to PathUtil.getInfoPath(),
                // e.g. "sd/DCIM/P01.JPG" becomes getInfoPath() + "sd/DCIM/P01.JPG".
                if (path.startsWith("/")) {
                    Picasso.with(PictureDeviceInfoActivity.this).load(new File(path)).into(imageView);
                } else {
                    Picasso.with(PictureDeviceInfoActivity.this).load(path.startsWith("http") ? path : PathUtil.getInfoPath() + path).into(imageView);
                }
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });
        int index = bundle.getInt("index");
        pager.setCurrentItem(index);
        // Setting the item the pager already shows, such as index 0 at start, fires no
        // onPageSelected, so the title is set here directly.
        showTitle(index);
        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (isShare) {
            mTitleBar.setRightTxtBtn(getString(R.string.share));
            mTitleBar.setRightBtnOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(mPaths.get(pager.getCurrentItem()));
                    Uri uri = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? Uri.fromFile(file)
                            : FileProvider.getUriForFile(PictureDeviceInfoActivity.this, "com.elmeto.fileprovider", file);
                    Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri).setType("image/*");
                    startActivity(Intent.createChooser(intent, getString(R.string.share)));
                }
            });
        } else {
            mTitleBar.hideRightBtn();
        }
    }

    private void showTitle(int position) {
        // E.g. position 2 of 5 paths shows "3/5".
        mTitleBar.setTitleTxt((position + 1) + "/" + mPaths.size());
    }
}
