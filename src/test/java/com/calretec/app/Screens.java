package com.calretec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** What the tests check of the screens: the WebActivity a screen opens and what it posts. */
final class Screens {
    /** The login body that a sign-in of the stand-in's account saves. */
    static final String LOGIN_BODY = "user_id=user%40example.com&pass=secret&login_status_flag=1";

    /** The next activity that the activity started is WebActivity at url, with these post_flag and body. */
    static void assertOpensWeb(Activity activity, String url, Boolean postFlag, String body) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertWeb(activity, next, url, postFlag, body);
    }

    static void assertWeb(Context context, Intent intent, String url, Boolean postFlag, String body) {
        assertEquals(url, intent.getStringExtra(context.getString(R.string.initial_url)));
        assertEquals(postFlag, intent.getExtras().get(context.getString(R.string.post_flag)));
        assertArrayEquals(body.getBytes(), intent.getByteArrayExtra(context.getString(R.string.initial_body)));
    }

    /** The WebView that the WebActivity shows. */
    static PostRecordingWebView webViewOf(WebActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return Shadow.extract(content.getChildAt(0));
    }

    /** A WebView shadow that keeps what was posted, which Robolectric's own does not. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        String postedUrl;
        byte[] postedBody;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            postedUrl = url;
            postedBody = body;
        }
    }
}
