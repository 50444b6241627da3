package com.elmeto.ipdvhero.setting;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * T5: a help topic opens its page, which ships among the assets.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void topicOpensItsBundledPage() throws Exception {
        Bundle positions = new Bundle();
        positions.putInt("groupPosition", 1);
        positions.putInt("childPosition", 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BasicActivity.class)
                .putExtra("bundle", positions);
        BasicActivity basic = Robolectric.buildActivity(BasicActivity.class, intent).setup().get();

        assertEquals(basic.getString(R.string.devicethird),
                ((TextView) basic.findViewById(R.id.tv_help)).getText().toString());
        String url = shadowOf((WebView) basic.findViewById(R.id.wv_help)).getLastLoadedUrl();
        assertEquals("file:///android_asset/en_devicethree.html", url);
        InputStream page = basic.getAssets().open(url.substring("file:///android_asset/".length()));
        assertTrue(page.read() > 0);
        page.close();
    }
}
