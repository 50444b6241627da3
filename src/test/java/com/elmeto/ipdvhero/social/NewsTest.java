/*
 * Checks, under Robolectric with MainApplication, that tapping the second row of the news list
 * starts NewsInfoActivity. It then checks that the started page's web view loads that row's URL
 * and that the page shows the row's title. It also checks that the new_1.html asset opens and
 * holds an h1 heading.
 */
package com.elmeto.ipdvhero.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The news list opens an article in NewsInfoActivity's web view; the local article ships
 * as an asset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class NewsTest {

    @Test
    public void articleFromTheListOpensInTheWebViewAndTheLocalOneShips() throws Exception {
        // This class starts no test cloud, so the row read at position 1 must already be in the
        // adapter once the fragment is hosted and laid out.
        AppCompatActivity feed = Screens.host(new NewsFragment());
        RecyclerView list = feed.findViewById(R.id.gridview_news);
        // The texts are ignored; laying out the decor view binds the list's rows, so
        // findViewHolderForAdapterPosition(1) below finds a holder to click.
        Screens.texts(feed.getWindow().getDecorView());
        MultiNewsItem item = (MultiNewsItem) ((NewsRecyclerAdapter) list.getAdapter()).getData().get(1);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        // The shadow hands back the intent that the click started, and that intent is then used to
        // build the page.
        Intent article = shadowOf(feed).getNextStartedActivity();
        assertEquals(NewsInfoActivity.class.getName(), article.getComponent().getClassName());
        NewsInfoActivity page = Robolectric.buildActivity(NewsInfoActivity.class, article).setup().get();
        WebView web = page.findViewById(R.id.wv_news_info);
        assertEquals(item.getUrl(), shadowOf(web).getLastLoadedUrl());
        assertTrue(Screens.texts(page.getWindow().getDecorView()).contains(item.getTitle()));
        // the banner's local article
        try (InputStream in = MainApplication.getContext().getAssets().open("new_1.html")) {
            // With \A as the delimiter, next() returns the whole stream as one token, so
            // contains() searches the full file.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h1>"));
        }
    }
}
