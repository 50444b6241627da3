/*
 * Gives BaseActivity a new LetterListFragment each time createFragment is called; MessageActivity
 * opens it without passing a count.
 */
package com.elmeto.ipdvhero.private_letter.letter_user_list;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * 私信：有过信件往来的用户列表
 */
public class LetterListActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new LetterListFragment();
    }
}
