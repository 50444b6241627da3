package com.elmeto.ipdvhero.private_letter.letter_user_list;

import android.support.annotation.Nullable;
import android.widget.TextView;

import com.BelnoVia.bean.LetterUserBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.view.ImageCircleView;

import java.util.List;

/**
 * Binds each LetterUserBean to a row of the user list, showing the user's icon and name.
 * BaseQuickAdapter supplies the load-more and item-click support that LetterListFragment uses.
 */
public class MyLetterListAdapter extends BaseQuickAdapter<LetterUserBean, BaseViewHolder> {

    private static final String TAG = "MyLetterListAdapter";

    public MyLetterListAdapter(int layoutResId, @Nullable List<LetterUserBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, LetterUserBean item) {
        ImageCircleView headIcon = helper.getView(R.id.user_icon);
        TextView userName = helper.getView(R.id.user_name);
        // Loads the icon URL into the circular view, falling back to the bundled default head if
        // loading fails.
        Picasso.with(mContext)
                .load(item.getIcon())
                .error(R.drawable.def_head)
                .into(headIcon);
        userName.setText(item.getName());
    }

}
