/*
 * Checks the login screen's own behavior under Robolectric: its action bar title and logo, the
 * show-password button that reveals the field and then hides itself, and the registration button
 * that opens the registration page in WebActivity.
 */
package com.calretec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startShowsTheLoginScreen() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals("T I M E S L I S T", actionBar.getTitle());
        // The bit test passes whatever other display options are set, as long as the logo flag is
        // on.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginButton).getVisibility());
    }

    @Test
    public void showPasswordShowsItInClearAndHidesTheButton() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        View button = activity.findViewById(R.id.showPasswordButton);
        button.performClick();
        EditText password = activity.findViewById(R.id.passwordEditText);
        assertTrue((password.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) != 0);
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void registrationOpensTheRegistrationPage() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        activity.findViewById(R.id.registrationButton).performClick();
        // Registration passes post flag true with an empty body, so WebActivity posts an empty
        // body instead of loading the URL plainly.
        Screens.assertOpensWeb(activity, activity.getString(R.string.registration_url), true, "");
    }
}
