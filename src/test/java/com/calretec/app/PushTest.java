/*
 * Checks how pushed messages and pushed links reach the web screens. A login body is saved before
 * each test, and each check follows a notification's content intent or a started activity to the
 * WebActivity extras it carries. Messages are built as raw bundles and handed straight to the
 * messaging service, and the notifications are read back from Robolectric's notification manager
 * shadow.
 */
package com.calretec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String BODY = Screens.LOGIN_BODY;
    private static final String PAGE = "https://service.example/WCM0200/";
    /**
     * The pushed form wraps the page in a query parameter; Uri.encode escapes its colon and
     * slashes so the page survives as one value.
     */
    private static final String PUSHED = "https://push.example/open?q=" + Uri.encode(PAGE);

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void saveLogin() {
        // Seeds the saved login so that every opened page can be checked for that body being
        // replayed.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("login_body", BODY).commit();
    }

    /** Hands the message to the service as the messaging library does, and returns what it posted. */
    private Notification[] receive(String icon, String androidUrl, boolean withNotification) {
        Bundle bundle = new Bundle();
        if (withNotification) {
            // These keys form the notification part of the message in the bundle layout
            // RemoteMessage reads; leaving them out gives a data-only message.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "News");
            bundle.putString("gcm.n.body", "A new entry");
        }
        if (icon != null) {
            bundle.putString("gcm.n.icon", icon);
        }
        if (androidUrl != null) {
            bundle.putString("android_url", androidUrl);
        }
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().toArray(new Notification[0]);
    }

    private Intent opened(Notification notification) {
        // The saved intent is the one wrapped in the notification's PendingIntent, that is, what a
        // tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aPushedLinkIsNotifiedAndOpensItsPage() {
        Notification[] posted = receive(null, PUSHED, true);
        assertEquals(1, posted.length);
        assertEquals("News", posted[0].extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A new entry", posted[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The link is unwrapped to PAGE and posted with the saved login, not opened at the push
        // address.
        Screens.assertWeb(context, opened(posted[0]), PAGE, true, BODY);
    }

    @Test
    public void aMessageWithoutLinkOpensTheLoginProcess() {
        Notification[] posted = receive(null, null, true);
        // Without a link the tap falls back to the login URL, still posting the saved body.
        Screens.assertWeb(context, opened(posted[0]), context.getString(R.string.login_url), true, BODY);
    }

    @Test
    public void anUnreadableIconGivesWayToTheLauncherIcon() {
        Notification[] posted = receive("https://unreadable.example/icon.png", PUSHED, true);
        assertEquals(1, posted.length);
        // An icon URL that can't be read must not drop the notification; a large icon is still
        // set.
        assertNotNull(posted[0].getLargeIcon());
    }

    @Test
    public void aMessageWithoutNotificationIsNotShown() {
        assertEquals(0, receive(null, PUSHED, false).length);
    }

    @Test
    public void aNewTokenIsKeptForTheNextLogin() {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        SharedPreferences local = context.getSharedPreferences("timeslist", Context.MODE_PRIVATE);
        assertEquals("token-1", local.getString("token", null));
        // token_update becomes 1, marking the token as not yet sent; SignInTest checks that the
        // next start sends it and resets the flag to 0.
        assertEquals(1, local.getInt("token_update", 0));
    }

    @Test
    public void startWithAPushedLinkOpensItsPage() {
        Intent intent = new Intent(context, LoginActivity.class).putExtra("android_url", PUSHED);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        Screens.assertOpensWeb(activity, PAGE, true, BODY);
    }

    @Test
    public void aLinkOpensItsPageWithTheLoginOnlyOnTheServiceHost() {
        for (String page : new String[] {PAGE, "https://other.example/page"}) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("timeslist://open?" + page));
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
            // A custom-scheme link opens its page with a plain load; the saved login is attached
            // only when the page is on the service host, and the body is empty otherwise.
            Screens.assertOpensWeb(activity, page, false, page.equals(PAGE) ? BODY : "");
        }
    }
}
