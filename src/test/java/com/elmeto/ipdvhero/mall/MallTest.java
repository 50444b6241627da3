/*
 * Tests for the goods list and ordering, run against a test cloud. Before each test the cloud is
 * started, the app signs out, "me" signs in, and three goods are seeded: one of type 1 and two of
 * type 2. One test checks paging: extra goods push the total past one page, and each name and kind
 * header must still appear exactly once. The other test reads the kind groups in order, opens an
 * order for a cloud-space item from the intent the click starts, and submits it. It then matches
 * the shown order number against the user's order record in the cloud. The cloud is stopped after
 * each test.
 */
package com.elmeto.ipdvhero.mall;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.social.CloudUsers;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.mall.goods.GoodsListActivity;
import com.elmeto.ipdvhero.mall.goods.order.OrderInfoActivity;
import com.elmeto.ipdvhero.message.TestCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import stub.cloud.CloudSeed;

import static com.elmeto.ipdvhero.social.Screens.await;
import static com.elmeto.ipdvhero.social.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The goods the cloud sells, grouped by kind, and an order for one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class MallTest {

    /**
     * The signed-in user's id, used to look up their orders in the cloud.
     */
    private String mUid;

    @Before
    public void signIn() throws Exception {
        TestCloud.start();
        PreferencesUtil.loginOut(); // each test starts signed out, on a fresh cloud
        mUid = CloudUsers.signIn("me");
        sell("SMS pack", 1.5, 1);
        sell("10 GB", 9.9, 2);
        sell("20 GB", 15.0, 2);
    }

    @After
    public void stop() {
        TestCloud.stop();
    }

    /**
     * Seeds one goods row straight into the cloud's "goods" table; goods-type is the kind the list
     * groups by.
     */
    private static void sell(String name, double price, int type) {
        Map<String, Object> goods = new HashMap<>();
        goods.put("name", name);
        goods.put("price", price);
        goods.put("goods-type", type);
        CloudSeed.insert(TestCloud.server, "goods", goods);
    }

    @Test
    public void goodsBeyondTheFirstPageAreListedOnce() throws Exception {
        final List<String> names = new ArrayList<>();
        for (int i = 1; i <= 9; i++) { // 12 goods in all, more than one page of 10
            names.add("Pack " + i);
            // Each pack is priced at its index and is of type 1, so all nine fall under the same
            // kind as "SMS pack".
            sell("Pack " + i, i, 1);
        }
        GoodsListActivity mall = Robolectric.buildActivity(GoodsListActivity.class).setup().get();
        final View groups = mall.findViewById(R.id.groupRecyclerView);
        // The wait needs both the nine new packs and the first-seeded "SMS pack", so both pages
        // must have loaded.
        await(() -> texts(groups).containsAll(names) && texts(groups).contains("SMS pack"));
        // A page that was fetched or appended twice would list this name twice.
        assertEquals(1, Collections.frequency(texts(groups), "SMS pack"));
        // The message kind spans both pages, yet its header must appear only once.
        assertEquals(1, Collections.frequency(texts(groups), mall.getString(R.string.goodslist_message)));
    }

    @Test
    public void goodsAreGroupedByKindAndOneIsOrdered() throws Exception {
        GoodsListActivity mall = Robolectric.buildActivity(GoodsListActivity.class).setup().get();
        final RecyclerView groups = (RecyclerView) mall.findViewById(R.id.groupRecyclerView);
        // Four children means a header row and a goods row for each of the two kinds: 0 space
        // header, 1 space goods, 2 message header, 3 message goods.
        await(() -> groups.getChildCount() >= 4);
        // Kinds in descending order: cloud space (2) first, then messages (1).
        assertEquals(mall.getString(R.string.goodslist_cloud_space),
                ((TextView) groups.getChildAt(0).findViewById(R.id.head_text)).getText().toString());
        RecyclerView space = (RecyclerView) groups.getChildAt(1).findViewById(R.id.goods_show_part);
        // Two goods were seeded with type 2.
        assertEquals(2, space.getAdapter().getItemCount());
        assertEquals(mall.getString(R.string.goodslist_message),
                ((TextView) groups.getChildAt(2).findViewById(R.id.head_text)).getText().toString());

        String chosen = ((TextView) space.getChildAt(0).findViewById(R.id.goodsName)).getText().toString();
        space.getChildAt(0).performClick();
        // The click only starts OrderInfoActivity; the captured intent is replayed to build that
        // screen with the chosen goods.
        Intent order = shadowOf(mall).getNextStartedActivity();
        OrderInfoActivity info = Robolectric.buildActivity(OrderInfoActivity.class, order).setup().get();
        assertEquals(chosen, ((TextView) info.findViewById(R.id.goodsName)).getText().toString());
        info.findViewById(R.id.btn_submit_order).performClick();
        final TextView number = (TextView) info.findViewById(R.id.order_no);
        // The order number is shown only after the cloud has answered the submit.
        await(() -> number.length() > 0);
        List<Map<String, Object>> orders = TestCloud.records("orders", "uid", mUid);
        // The user's first order record in the cloud must carry the id that the screen shows.
        assertEquals(number.getText().toString(), String.valueOf(orders.get(0).get("id")));
    }
}
