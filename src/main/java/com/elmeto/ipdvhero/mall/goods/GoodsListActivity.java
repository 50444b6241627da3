/*
 * Only supplies a GoodsListFragment through createFragment; the grouped goods list is built in
 * that fragment.
 */
package com.elmeto.ipdvhero.mall.goods;

import android.support.v4.app.Fragment;

import com.elmeto.ipdvhero.account.BaseActivity;

/**
 * 商城：按类别分组的商品列表
 */
public class GoodsListActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new GoodsListFragment();
    }
}
