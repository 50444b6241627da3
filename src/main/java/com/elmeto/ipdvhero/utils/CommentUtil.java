/*
 * Shows a bottom PopupWindow for typing a comment, validates it through MyTextWatcher, and posts
 * it to the picture or video comment request. On success the server's CommentResBean goes to the
 * stored callback and an EventBus refresh event is posted. All state is static, so each
 * showComment call replaces the popup, edit text and callback of the previous one. isShown becomes
 * true on show and is set back to false only by hideComment.
 */
package com.elmeto.ipdvhero.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.SensitivewordFilter;
import com.elmeto.ipdvhero.retrofit.bean.CommentResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.text_watcher.MyTextWatcher;
import com.elmeto.ipdvhero.view.BackEditText;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

import rx.android.schedulers.AndroidSchedulers;

public class CommentUtil {

    private static BackEditText editText;
    private static String comment;
    private static UpdateCommentInterface mInterface;
    public static boolean isShown;
    public static PopupWindow mPopWindow;

    public interface UpdateCommentInterface {
        void updateComment(CommentResBean bean);
    }

    /**
     * @param fragment rxlifecycle
     * @param username 回复了某人
     * @param id       动态唯一id
     * @param inter    更新评论成功的回调
     * @param ownerId  评论的ownerid
     * @param layout   pop显示布局
     * @param type     1:视频 2:图片
     */
    public static void showComment(Context context, RxFragment fragment, String username, String id, final UpdateCommentInterface inter, String ownerId, int layout, int type) {
        View popupInputContent = LayoutInflater.from(context).inflate(R.layout.comment_input, null);
        // The final true makes the popup focusable, so it can take key input from the soft
        // keyboard.
        mPopWindow = new PopupWindow(popupInputContent, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        mPopWindow.setContentView(popupInputContent);
        // ADJUST_RESIZE makes the popup resize for the keyboard, which keeps the input row
        // visible.
        mPopWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles the keyboard rather than forcing it open, so the result depends on whether
        // it is already showing.
        imm.toggleSoftInput(1000, InputMethodManager.HIDE_NOT_ALWAYS);
        editText = (BackEditText) popupInputContent.findViewById(R.id.comment_content);
        //设置评论框的提示文字内容
        editText.setHint(context.getString(R.string.comment) + username + ":");
        SensitivewordFilter filter = SensitivewordFilter.getInstance(context.getApplicationContext());
        // The watcher caps comments at 210 bytes and supplies the messages that judgeText shows.
        final MyTextWatcher textWatcher = new MyTextWatcher(editText, MyTextWatcher.TYPE_COMMENT, filter);
        Button send = (Button) popupInputContent.findViewById(R.id.comment_send);
        ImageView clearText = (ImageView) popupInputContent.findViewById(R.id.hide_down);
        // Stored statically, so the onNext handlers of both requests call the callback from the
        // most recent showComment.
        mInterface = inter;
        editText.setBackListener(new BackEditText.BackListener() {
            @Override
            public void back(TextView tv) {
                // The back key closes the popup but does not reset isShown.
                mPopWindow.dismiss();
            }
        });
        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hide_down image clears the typed text and leaves the popup open.
                editText.setText("");
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comment = editText.getText().toString();
                // judgeText shows its own toast when it rejects the text.
                if (textWatcher.judgeText() >= 0) {
                    // Type 2 posts a picture comment and type 1 a video comment; any other type
                    // sends nothing.
                    if (type == 2) {
                        commentPicture(comment, fragment, id);
                    } else if (type == 1) {
                        commentVideo(comment, id, ownerId, fragment);
                    }
                }
                // The popup is dismissed in every case, including when judgeText rejects the text.
                mPopWindow.dismiss();
            }
        });

        mPopWindow.setFocusable(true);
        // A newly inflated copy of the given layout serves only as the anchor for showAtLocation.
        View parent = LayoutInflater.from(context).inflate(layout, null);

        mPopWindow.setOutsideTouchable(true);
        // A background is set together with setOutsideTouchable because on older platform versions
        // a PopupWindow without one is not dismissed by outside touches.
        mPopWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        isShown = true;
    }

    public static void hideComment() {
        if (mPopWindow != null) {
            // isShown is cleared only when a popup exists.
            mPopWindow.dismiss();
            isShown = false;
        }
    }

    /**
     * 评论图片
     *
     * @param comment  评论的内容
     * @param fragment 生命周期
     * @param pid      动态的唯一标识
     */
    private static void commentPicture(String comment, RxFragment fragment, String pid) {
        HashMap<String, String> map = new HashMap<>();
        // The request sends the picture id as pid along with the comment text.
        map.put("pid", pid);
        map.put("comment", comment);
        // bindToLifecycle ties the request to the fragment's lifecycle, and results are delivered
        // on the main thread.
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).commentPicture(map)
                .compose(fragment.bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<CommentResBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    protected void onError(ApiException e) {
                        // Errors only show the ApiException's display message; the callback is not
                        // called.
                        ToastUtil.show(e.getDisplayMessage());
                    }

                    // Refreshes the list through the latest callback, then posts an event carrying
                    // pid.
                    @Override
                    public void onNext(CommentResBean bean) {
                        //更新评论 列表
                        mInterface.updateComment(bean);
                        //通知图片信息更改
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.picture.comment.need.refresh", pid));
                    }
                });
    }

    /**
     * 评论视频内容
     *
     * @param comment  评论的内容
     * @param vid      视频id
     * @param ownerId  评论的人的id
     * @param fragment 生命周期
     */
    private static void commentVideo(String comment, final String vid, String ownerId, RxFragment fragment) {
        HashMap<String, String> map = new HashMap<>();
        map.put("vid", vid);
        // The video request sends vid, the owner id and the comment.
        map.put("ownerid", ownerId);
        map.put("comment", comment);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).commentVideo(map)
                .compose(fragment.bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<CommentResBean>() {
                    @Override
                    protected void onError(ApiException e) {
                        ToastUtil.show(e.getDisplayMessage());
                    }

                    @Override
                    public void onCompleted() {
                    }

                    // Unlike the picture path, this path also shows a success toast before posting
                    // its event with vid.
                    @Override
                    public void onNext(CommentResBean bean) {
                        //更新评论 列表
                        mInterface.updateComment(bean);
                        ToastUtil.show(R.string.comment_success);
                        //通知视频信息更改
                        EventBus.getDefault().post(new EventBusEvent("COMMENT_VIDEO_NEED_REFRESH", vid));
                    }
                });
    }
}
