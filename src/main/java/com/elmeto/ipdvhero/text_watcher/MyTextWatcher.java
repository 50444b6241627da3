/*
 * Watches one EditText so its text can be capped by byte length while typing and checked before
 * sending. The constructor registers the watcher and, from the type, picks a byte limit and the
 * toast messages. afterTextChanged reports each new byte length to an optional listener and cuts
 * the text back when it exceeds the limit. judgeText or judgeSignature then validate the finished
 * text against the sensitive-word filter. TYPE_PRIVATE_LETTER and unknown types leave the limit at
 * 0, which turns trimming off.
 */
package com.elmeto.ipdvhero.text_watcher;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.SensitivewordFilter;
import com.elmeto.ipdvhero.utils.ToastUtil;

public class MyTextWatcher implements TextWatcher {
    public static final int TYPE_COMMENT = 0;//评论
    public static final int TYPE_USERNAME = 1;//昵称
    public static final int TYPE_SIGNATURE = 2;//签名
    public static final int TYPE_PRIVATE_LETTER = 3;//私信

    private EditText textTarget;
    private Context mContext;

    private String text_null;
    private String text_too_long;
    private String text_illegal;

    private SensitivewordFilter filter;

    private int text_max;

    private InputTextListener listener;

    public void setListener(InputTextListener listener) {
        this.listener = listener;
    }

    /**
     * @param editText:监听的文本框
     * @param type:监听文本框的类型
     */
    public MyTextWatcher(EditText editText, int type, SensitivewordFilter filter) {
        // 传递进来的文本框为空,就不初始化文本监听的控件,直接返回
        if (null == editText) {
            // A null EditText leaves every field unset, and the judge methods read textTarget, so
            // callers must pass a real EditText.
            return;
        }
        // 初始化文本中的敏感词汇
        if (filter != null) {
            // With no filter, both judge methods return -1 for any text.
            this.filter = filter;
        }
        textTarget = editText;
        mContext = editText.getContext();
        // Registering here means constructing the watcher is enough to start trimming; nothing
        // else has to be called.
        editText.addTextChangedListener(this);
        switch (type) {
            //监听用户名
            case TYPE_USERNAME:
                text_max = 21;
                text_null = mContext.getString(R.string.re_enter_username);
                text_too_long = mContext.getString(R.string.username_is_too_long);
                text_illegal = mContext.getString(R.string.uername_unIllagle);
                break;

            //监听签名
            case TYPE_SIGNATURE:
                text_max = 60;
                text_null = mContext.getString(R.string.signature_is_not_null);
                text_too_long = mContext.getString(R.string.signuture_too_long);
                text_illegal = mContext.getString(R.string.sign_unIllagle);
                break;

            //监听评论
            case TYPE_COMMENT:
                text_max = 210;
                text_null = mContext.getString(R.string.null_comment);
                text_too_long = mContext.getString(R.string.comment_too_long);
                text_illegal = mContext.getString(R.string.comment_unIllagle);
                break;

            //私信
            case TYPE_PRIVATE_LETTER:
                // A limit of 0 disables the byte cap in afterTextChanged, and text_too_long stays
                // null for this type.
                text_max = 0;
                text_null = mContext.getString(R.string.letter_null);
                text_illegal = mContext.getString(R.string.letter_illeagle);
                break;

            // An unknown type keeps limit 0 and leaves all three messages null.
            default:
                break;
        }
    }

    /**
     * 判断文本编辑框中的文本是否合法
     *
     * @return 合法返回 0
     * 为空返回 -1
     * 含有敏感词汇返回 -1
     */
    public int judgeText() {
        // Checks run in order: empty, then missing filter, then sensitive words, so an empty field
        // always gets the empty message first.
        String text = textTarget.getText().toString();
        if (TextUtils.isEmpty(text)) {
            ToastUtil.show(text_null);
            return -1;
        } else if (null == filter) {
            // A missing filter counts as a failure but shows no toast.
            return -1;
        } else if (SensitivewordFilter.judgeKeyWords(filter, text).size() != 0) {
            ToastUtil.show(text_illegal);
            return -1;
        }
        return 0;
    }

    /**
     * 判断签名中是否含有敏感词汇
     */
    public int judgeSignature() {
        // Unlike judgeText there is no empty check, so an empty signature passes whenever a filter
        // is present.
        String text = textTarget.getText().toString();
        if (null == filter) {
            return -1;
        } else if (SensitivewordFilter.judgeKeyWords(filter, text).size() != 0) {
            ToastUtil.show(text_illegal);
            return -1;
        }
        return 0;
    }

    /**
     * 实时输入的内容回调
     */
    public interface InputTextListener {

        /**
         * length is the byte count of the whole text from getBytes(), not its character count.
         */
        void inputText(int length);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (listener != null) {
            // Sent before trimming, so on the call that triggers trimming the listener can see a
            // value above text_max.
            listener.inputText(s.toString().getBytes().length);
        }
        if (text_max != 0) {
            final int lastIndex = s.length() - 1;
            String str = s.toString();
            // Bytes use the platform default encoding; with UTF-8 a limit of 21 fits seven 3-byte
            // characters, and typing an eighth gives 24, which is over the limit.
            int length = str.getBytes().length;
            if (length > text_max) {
                // 超出字节上限时删除最后一个字符
                s.delete(Character.offsetByCodePoints(s, lastIndex + 1, -1), lastIndex + 1);
                ToastUtil.show(text_too_long);
            }
        }
    }
}
