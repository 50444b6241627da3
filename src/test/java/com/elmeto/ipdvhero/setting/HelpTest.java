/*
 * Checks that a help topic opens its bundled page. The test builds HelpActivity, clicks one topic
 * row, follows the intent it started into BasicActivity, and then checks the page's title, the URL
 * loaded into its WebView, and that the asset behind that URL opens and is not empty.
 */
package com.elmeto.ipdvhero.setting;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A help topic opens its page, which ships among the assets.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void topicOpensItsBundledPage() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ExpandableListView topics = (ExpandableListView) help.findViewById(R.id.expandable_help);
        // 11 app topics under the first header, then the device header: the device's third topic
        // is row 15.
        topics.performItemClick(null, 15, 0);
        // The click starts BasicActivity, which is read back from the shadow's queue.
        Intent intent = shadowOf(help).getNextStartedActivity();
        assertEquals(BasicActivity.class.getName(), intent.getComponent().getClassName());

        // BasicActivity is built from that same intent, so it receives the extras the topic row
        // set.
        BasicActivity basic = Robolectric.buildActivity(BasicActivity.class, intent).setup().get();

        assertEquals(basic.getString(R.string.devicethird),
                ((TextView) basic.findViewById(R.id.tv_help)).getText().toString());
        // The WebView shadow records the last URL it was asked to load.
        String url = shadowOf((WebView) basic.findViewById(R.id.wv_help)).getLastLoadedUrl();
        assertEquals("file:///android_asset/en_devicethree.html", url);
        // The asset path is the URL with the android_asset prefix removed.
        InputStream page = basic.getAssets().open(url.substring("file:///android_asset/".length()));
        // A first byte above zero shows the page exists and is not empty.
        assertTrue(page.read() > 0);
        page.close();
    }
}
