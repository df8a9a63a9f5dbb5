/*
 * Checks sign-in against a local HTTPS login service that is started once for the class and
 * stopped after it. Each test fills the login form and clicks, then polls the main looper until
 * the screen either starts an activity or shows a toast, because the network answer is delivered
 * on that looper. A good login opens the login URL in WebActivity with the form-encoded body and
 * saves that body in default preferences; on start, a saved body or a pending token update is
 * replayed.
 */
package com.calretec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.calretec.stub.LoginService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String BODY = Screens.LOGIN_BODY;
    /**
     * Shared by all tests, so request counts and device tokens carry over between them; tests
     * compare against values read first.
     */
    private static LoginService service;

    @BeforeClass
    public static void startService() throws Exception {
        service = new LoginService();
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    /** Runs the main looper until the activity has opened a screen or shown a toast (Volley answers there). */
    private static void awaitAnswer(Activity activity) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds; the loop ends early on the first started
        // activity or toast, and a timeout simply falls through to the assertions.
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null
                && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            // Idling runs the callbacks that the network thread has posted to the main looper by
            // now.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static LoginActivity pressLogin(String email, String password) throws InterruptedException {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        awaitAnswer(activity);
        return activity;
    }

    private static SharedPreferences loginPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aKnownUserIsSignedInAndTheBodySaved() throws Exception {
        LoginActivity activity = pressLogin("user@example.com", "secret");
        Screens.assertOpensWeb(activity, activity.getString(R.string.login_url), true, BODY);
        assertEquals(BODY, loginPreferences().getString("login_body", null));
    }

    @Test
    public void aLoginWithFormCharactersIsSavedEncoded() throws Exception {
        LoginActivity activity = pressLogin("user+1@example.com", "a&b=c+d%e");
        Screens.assertOpensWeb(activity, activity.getString(R.string.login_url), true,
                "user_id=user%2B1%40example.com&pass=a%26b%3Dc%2Bd%25e&login_status_flag=1");
    }

    @Test
    public void aWrongPasswordFails() throws Exception {
        LoginActivity activity = pressLogin("user@example.com", "wrong");
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aBadEmailOrAnEmptyPasswordSendsNoRequest() throws Exception {
        int requests = service.requests;
        LoginActivity activity = pressLogin("not-an-email", "secret");
        assertEquals(activity.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        activity = pressLogin("user@example.com", "");
        assertEquals(activity.getString(R.string.enter_valid_password), ShadowToast.getTextOfLatestToast());
        // Waits and idles once more so that a request sent late would still show up in the count
        // before it is compared.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(requests, service.requests);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startWithASavedLoginSignsInAgain() {
        loginPreferences().edit().putString("login_body", BODY).commit();
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        Screens.assertOpensWeb(activity, activity.getString(R.string.login_url), true, BODY);
    }

    @Test
    public void startWithATokenUpdateSendsTheNewTokenFirst() throws Exception {
        loginPreferences().edit().putString("login_body", BODY).commit();
        SharedPreferences local = RuntimeEnvironment.getApplication()
                .getSharedPreferences("timeslist", Context.MODE_PRIVATE);
        local.edit().putString("token", "token-2").putInt("token_update", 1).commit();
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        awaitAnswer(activity);
        Screens.assertOpensWeb(activity, activity.getString(R.string.login_url), true, BODY);
        // The service records device_token from the login form only for a good login, so this
        // shows the new token went out with the replayed sign-in.
        assertEquals("token-2", service.deviceTokens.get("user@example.com"));
        // The flag drops to 0 once the token has been sent.
        assertEquals(0, local.getInt("token_update", -1));
    }
}
