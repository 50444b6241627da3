/*
 * Screen where the user enters a title and description before a video upload is handed to
 * MyUploadService. initView reads the launching activity's "bundle" extra, whose boolean "flag"
 * chooses between a local upload and a download-then-upload. The right-button handler in
 * setListener checks the text, starts the service with one of two actions and finishes the
 * activity; the left button only finishes it. The handler reads the fields that initView fills.
 * Two text watchers cap the title at 45 bytes and the description at 210 bytes by dropping the
 * last character.
 */
package com.elmeto.ipdvhero.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.service.MyUploadService;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.ConstantPool;
import com.elmeto.ipdvhero.utils.PathUtil;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.okhttputils.UploadManager;

/**
 * 第一步，填写信息
 */
public class UploadFragment extends BaseFragment {

    private CommonTitleBar mTitleBar;
    private EditText et_upload_title, et_upload_content;
    private SwitchCompat swtich_secret;
    private String title;
    private String name;
    /**
     * Passed to the service only in the local-upload flow.
     */
    private String url;
    private String address;
    private String description;
    /**
     * Read only in the download-then-upload flow, where the video path and the thumbnail path are
     * both cut out of it.
     */
    private String result;
    // true为本地上传的service
    private boolean flag;

    @Override
    protected void initView() {
        //根据view进行初始化
        mTitleBar = (CommonTitleBar) findViewById(R.id.ct_upload);
        et_upload_title = (EditText) findViewById(R.id.et_upload_title);
        et_upload_content = (EditText) findViewById(R.id.et_upload_content);
        swtich_secret = (SwitchCompat) findViewById(R.id.swtich_secret);

        //添加监听事件
        et_upload_title.addTextChangedListener(textWatcherTitle);
        et_upload_content.addTextChangedListener(textWatcherDescript);
        //上传初始化
        UploadManager.getInstance().initUploadManager();
        //获取数据
        Bundle bundle = mActivity.getIntent().getBundleExtra("bundle");
        //获取视频名称
        title = bundle.getString("title");
        name = bundle.getString("name");
        url = bundle.getString("url");
        //判断是不是在本地上传
        flag = bundle.getBoolean("flag");
        //非本地上传时的资源地址
        result = bundle.getString("result");
        address = bundle.getString("address");
    }

    @Override
    protected void setListener() {
        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        mTitleBar.setRightBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title read from the bundle in initView is replaced here by the trimmed text
                // of the field.
                title = et_upload_title.getText().toString().trim();

                // Whitespace-only titles are rejected as well, because trim leaves them empty.
                if (TextUtils.isEmpty(title)) {
                    ToastUtil.show(getString(R.string.uploadfragment_title_not_null));

                    return;
                }

                // 敏感词汇过滤
                SensitivewordFilter sensitivewordFilter = SensitivewordFilter.getInstance(mActivity.getApplicationContext());
                // Any non-empty result from judgeKeyWords stops the upload before the service is
                // started.
                if (SensitivewordFilter.judgeKeyWords(sensitivewordFilter, title).size() != 0) {
                    ToastUtil.show(getString(R.string.uploadfragment_title_illeagle));
                    return;
                }

                // An empty description is allowed; it only has to pass the sensitive-word check.
                description = et_upload_content.getText().toString().trim();

                // 敏感词汇过滤
                if (SensitivewordFilter.judgeKeyWords(sensitivewordFilter, description).size() != 0) {
                    ToastUtil.show(getString(R.string.uploadfragment_description_illeagle));
                    return;
                }

                // Both branches send title, name, address, description, "private" (from the
                // switch) and cate_id 0. The local branch adds url. The other branch adds pathUrl
                // and thmUrl and uses a different action.
                if (flag) {
                    // 本地上传流程
                    Intent intent = new Intent(mActivity, MyUploadService.class);
                    intent.setAction(ConstantPool.VIDEO_UPLOAD_ACTION);

                    Bundle bundle = new Bundle();

                    if (swtich_secret.isChecked()) {
                        bundle.putBoolean("private", true);
                    } else {
                        bundle.putBoolean("private", false);
                    }

                    bundle.putString("title", title);
                    bundle.putString("url", url);
                    bundle.putString("name", name);
                    bundle.putString("address", address);
                    bundle.putString("description", description);
                    bundle.putInt("cate_id", 0);
                    intent.putExtra("bundle", bundle);

                    mActivity.startService(intent);
                    // The activity closes straight after startService; the upload goes on in the
                    // service, not on this screen.
                    mActivity.finish();
                } else {
                    // 下载后上传的流程
                    // 拼接mp4和thm地址
                    String pathUrl = PathUtil.getDownloadPath() + result.substring(result.indexOf("=") + 1);
                    // Takes the text from "sd" through the last ".", then appends "THM"; the same
                    // example gives the download path plus "sd/DCIM/A.THM".
                    String thmUrl = PathUtil.getDownloadPath() + result.substring(result.indexOf("sd"), result.lastIndexOf(".") + 1) + "THM";
                    //启动上传的服务
                    Intent intent = new Intent(mActivity, MyUploadService.class);
                    intent.setAction(ConstantPool.VIDEO_DOWNLOAD_UPLOAD_ACTION);
                    Bundle bundle = new Bundle();
                    if (swtich_secret.isChecked()) {
                        bundle.putBoolean("private", true);
                    } else {
                        bundle.putBoolean("private", false);
                    }
                    bundle.putString("title", title);
                    //THM文件的本地地址
                    bundle.putString("thmUrl", thmUrl);
                    //下载到本地的视频地址
                    bundle.putString("pathUrl", pathUrl);
                    bundle.putString("name", name);
                    bundle.putString("address", address);
                    bundle.putString("description", description);
                    bundle.putInt("cate_id", 0);
                    intent.putExtra("bundle", bundle);
                    mActivity.startService(intent);

                    mActivity.finish();
                }
            }
        });
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_upload;
    }

    /**
     * Only afterTextChanged does any work; the other two callbacks are empty.
     */
    private TextWatcher textWatcherTitle = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            /** 超过最大字节数后删除最后一个字符 */
            int selectionStart = s.length() - 1;
            // The limit counts encoded bytes, not characters: under UTF-8 a Chinese character
            // counts as 3. Deleting inside afterTextChanged fires the watcher again, so pasted
            // text is trimmed one character per call until it fits.
            if (s.toString().getBytes().length > 45) {
                s.delete(selectionStart, selectionStart + 1);
                ToastUtil.show(R.string.uploadfragment_title_too_long);
            }
        }
    };
    /**
     * 视频描述监听事件
     */
    private TextWatcher textWatcherDescript = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // 最后一个字符的索引
            int selectionStart = s.length() - 1;

            // Same rule as the title with a 210-byte limit. For example, 71 Chinese characters are
            // 213 bytes under UTF-8, so the last one is removed, leaving 70 characters, which is
            // exactly 210 bytes and no longer over the limit.
            if (s.toString().getBytes().length > 210) {
                // 超出长度时删除最后一个字符
                s.delete(selectionStart, selectionStart + 1);
                ToastUtil.show(R.string.uploadfragment_content_too_long);
            }
        }
    };

}
