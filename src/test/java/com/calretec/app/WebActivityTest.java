/*
 * Checks that WebActivity honors the post flag: with true it posts the body to the URL, as
 * recorded by the WebView shadow, and with false it loads the URL plainly and posts nothing.
 */
package com.calretec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.PostRecordingWebView.class)
public class WebActivityTest {
    private static final String PAGE = "https://service.example/WCM0200/";

    private Screens.PostRecordingWebView open(boolean postFlag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("initial_url", PAGE).putExtra("initial_body", "a=1".getBytes())
                .putExtra("post_flag", postFlag);
        return Screens.webViewOf(Robolectric.buildActivity(WebActivity.class, intent).setup().get());
    }

    @Test
    public void postsTheBodyWhenPostFlagIsTrue() {
        Screens.PostRecordingWebView webView = open(true);
        assertEquals(PAGE, webView.postedUrl);
        assertArrayEquals("a=1".getBytes(), webView.postedBody);
    }

    @Test
    public void loadsTheUrlPlainlyWhenPostFlagIsFalse() {
        Screens.PostRecordingWebView webView = open(false);
        assertEquals(PAGE, webView.getLastLoadedUrl());
        // A null postedUrl shows that postUrl was never called.
        assertNull(webView.postedUrl);
    }
}
