/*
 * Checks the forgotten-password screen under Robolectric: it is reached from the login screen's
 * button, it refuses an address that fails validation with a toast, it posts a fixed form to its
 * page through WebActivity, and it goes back to the login screen. The recording WebView shadow is
 * installed for the whole class so that the posted URL and body can be read after WebActivity is
 * set up.
 */
package com.calretec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.PostRecordingWebView.class)
public class ForgottenPasswordTest {

    /** Opens the screen from the login screen's button, as the user does. */
    private static ForgottenPasswordActivity open() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.forgottenPasswordButton).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        // The screen is built from the intent the login screen actually started, so its extras
        // match what the user's path supplies.
        return Robolectric.buildActivity(ForgottenPasswordActivity.class, next).setup().get();
    }

    private static ForgottenPasswordActivity submit(String email) {
        ForgottenPasswordActivity activity = open();
        ((EditText) activity.findViewById(R.id.emailEditText)).setText(email);
        activity.findViewById(R.id.submitButton).performClick();
        return activity;
    }

    @Test
    public void theLoginScreenOpensIt() {
        ForgottenPasswordActivity activity = open();
        assertEquals(activity.getString(R.string.forgot_password_title), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aBadEmailIsRefused() {
        ForgottenPasswordActivity activity = submit("not-an-email");
        assertEquals(activity.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        // No started activity means the request never left the screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void submitPostsTheRequestToItsPage() {
        ForgottenPasswordActivity activity = submit("user@example.com");
        Intent next = shadowOf(activity).getNextStartedActivity();
        Screens.PostRecordingWebView webView =
                Screens.webViewOf(Robolectric.buildActivity(WebActivity.class, next).setup().get());
        assertEquals(activity.getString(R.string.forgotten_password_url), webView.postedUrl);
        // The address is form-encoded, so @ becomes %40; every other field is sent empty except
        // new_flg and the language.
        assertArrayEquals(("user_id=user%40example.com&mode=&new_flg=4&pkey=&generalValue=&dtl_module="
                + "&sel_language_type=JP").getBytes(), webView.postedBody);
    }

    @Test
    public void backReturnsToTheLoginScreen() {
        ForgottenPasswordActivity activity = open();
        activity.onBackPressed();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
