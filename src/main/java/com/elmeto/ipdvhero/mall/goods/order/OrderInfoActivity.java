/*
 * Shows the goods passed under "good" in the intent's "bundle" extra and creates an order for it
 * when the submit button is tapped. newOrder posts the goods id through HttpPackaging, then shows
 * the returned order number or, on failure, a toast, and enables the button again.
 */
package com.elmeto.ipdvhero.mall.goods.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseActivity;
import com.elmeto.ipdvhero.mall.goods.bean.GoodsBean;
import com.elmeto.ipdvhero.retrofit.bean.StringDataResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.ToastUtil;

import java.util.HashMap;

import rx.android.schedulers.AndroidSchedulers;

/**
 * 订单页：显示所选商品（extra "good"），提交后由 /trade/neworder 创建订单并显示订单号
 */
public class OrderInfoActivity extends BaseActivity {

    private GoodsBean mGood;
    private TextView mOrderNo;
    private Button mSubmit;

    @Override
    protected Fragment createFragment() {
        // No fragment; onCreate inflates activity_order_info itself.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_info);
        // The launching intent must put a GoodsBean under "good" inside the "bundle" extra; the
        // views below read from it straight away.
        mGood = (GoodsBean) getIntent().getBundleExtra("bundle").getSerializable("good");
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.title_order_info);
        titleBar.setTitleTxt(getString(R.string.order_info));
        titleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.goodsName)).setText(mGood.getGoodsName());
        ((TextView) findViewById(R.id.goodsPrice)).setText(mGood.getGoodsPrice() + "");
        mOrderNo = (TextView) findViewById(R.id.order_no);
        mSubmit = (Button) findViewById(R.id.btn_submit_order);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newOrder();
            }
        });
    }

    /**
     * 创建订单；成功后按钮不可再点
     */
    private void newOrder() {
        // Disabled before the request so further taps can't post a second order while this one
        // runs; only onError enables it again.
        mSubmit.setEnabled(false);
        HashMap<String, Object> params = new HashMap<>();
        params.put("goods-id", mGood.getGoodsID());
        // bindToLifecycle ties the request to this activity's lifecycle, so a late response
        // doesn't reach views of a page that is gone; results are handled on the main thread
        // because they change views.
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getOrder(params)
                .compose(this.<StringDataResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<StringDataResBean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    protected void onError(ApiException e) {
                        mSubmit.setEnabled(true);
                        ToastUtil.show(e.getDisplayMessage());
                    }

                    @Override
                    public void onNext(StringDataResBean resBean) {
                        // The response's data is shown as the order number.
                        mOrderNo.setText(resBean.data);
                    }
                });
    }
}
