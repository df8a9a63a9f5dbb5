/*
 * Collects an email address, checks its shape, and passes a form-style request body and a target
 * URL to WebActivity, then closes itself. The email is percent-encoded into a fixed set of fields
 * before it is posted. The back key opens a fresh LoginActivity instead of popping the stack,
 * because LoginActivity finishes itself when it opens this screen.
 */
package com.calretec.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import org.apache.http.util.EncodingUtils;

public class ForgottenPasswordActivity extends AppCompatActivity {

    /**
     * Bound in onCreate and read by submitPressed on each tap.
     */
    EditText mEmailEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotten_password);

        mEmailEditText = findViewById(R.id.emailEditText);

        ImageButton submitButton = findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPressed();
            }
        });

        // getSupportActionBar is used without a null check, so the activity theme must supply an
        // action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.forgot_password_title);
        actionBar.setLogo(R.mipmap.actionbar_icon);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    private void submitPressed() {
        String email = mEmailEditText.getText().toString();

        // Invalid input only shows a toast and keeps the screen open, so the user can correct the
        // address and tap again.
        if (!isValidEmail(email)) {
            Toast.makeText(this, R.string.enter_valid_email, Toast.LENGTH_SHORT).show();
        }
        else {
            submitForgottenPasswordRequest(email);
        }
    }

    private void submitForgottenPasswordRequest(String email) {
        byte[] body = EncodingUtils.getBytes("user_id="+Uri.encode(email)+"&mode=&new_flg=4&pkey=&generalValue=&dtl_module=&sel_language_type=JP", "BASE64");
        Intent i = new Intent(this, WebActivity.class);
        i.putExtra(getString(R.string.initial_url), getString(R.string.forgotten_password_url));
        i.putExtra(getString(R.string.initial_body), body);

        startActivity(i);
        // Finishing here leaves this screen off the back stack behind WebActivity.
        finish();

    }

    private boolean isValidEmail(CharSequence target) {
        // Null or empty text is rejected before the address pattern runs.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Replaces the default back action, which would find no LoginActivity left on the stack, with
     * an explicit return to the login screen.
     */
    @Override
    public void onBackPressed() {
        backPressed();
    }

    private void backPressed() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }
}
