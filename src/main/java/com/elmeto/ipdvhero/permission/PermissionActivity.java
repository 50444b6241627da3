/*
 * Base screen for a step-by-step permission intro: a subclass supplies the steps and decides what
 * granting a step means. mIndex starts at -1 and onNext advances it, so the first onNext in
 * onCreate shows step 0. The subclass calls onNext after handling each request, and every call
 * past the last step calls onIntroFinished again.
 */
package com.elmeto.ipdvhero.permission;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.permission.bean.PermissionModel;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.List;

/**
 * Walks through the permissions() steps one page at a time: the grant button hands the step to
 * onPermissionRequest, which calls onNext when it is done; skippable steps also offer a skip.
 * onIntroFinished runs after the last step.
 */
public abstract class PermissionActivity extends AppCompatActivity {
    private List<PermissionModel> mModels;
    private int mIndex = -1;
    private View mLayout;
    private ImageView mIcon;
    private TextView mName;
    private TextView mExplain;
    private Button mSkip;

    public abstract List<PermissionModel> permissions();

    public abstract void onIntroFinished();

    public abstract void onPermissionRequest(@NonNull PermissionModel model);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        mLayout = findViewById(R.id.permission_layout);
        mIcon = (ImageView) findViewById(R.id.permission_icon);
        mName = (TextView) findViewById(R.id.permission_name);
        mExplain = (TextView) findViewById(R.id.permission_explain);
        mSkip = (Button) findViewById(R.id.permission_skip);
        findViewById(R.id.permission_request).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the step shown when the button is tapped; onCreate has already set both
                // the list and the index by then, because it ends with onNext.
                onPermissionRequest(mModels.get(mIndex));
            }
        });
        mSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });
        // Fetched after the buttons are wired and before the first onNext, which needs the list;
        // with an empty list that first call finishes the intro at once.
        mModels = permissions();
        onNext();
    }

    /**
     * Shows the next step, or finishes after the last.
     */
    public void onNext() {
        mIndex++;
        if (mIndex >= mModels.size()) {
            onIntroFinished();
            return;
        }
        PermissionModel model = mModels.get(mIndex);
        mLayout.setBackgroundColor(model.getLayoutColor());
        // The icon is drawn 96 dp square from the step's icon string and tinted with its icon
        // colour.
        mIcon.setImageDrawable(new IconicsDrawable(this, model.getIconicsString()).color(model.getIconicsColor()).sizeDp(96));
        mName.setText(model.getPermissionName());
        mExplain.setText(model.getExplainMessage());
        // Hiding skip leaves the grant button as the only way past that step.
        mSkip.setVisibility(model.isCanSkip() ? View.VISIBLE : View.GONE);
    }
}
