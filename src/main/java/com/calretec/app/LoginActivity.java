/*
 * Entry screen that either forwards straight to WebActivity or shows an email and password form.
 * On launch it checks three cases in order: an incoming URI with a query, a push extra named
 * android_url, and a stored login body. The stored-body case logs in again, through the network
 * API when the token_update flag is set and otherwise by posting the saved body directly. A manual
 * login sends base64-encoded credentials in the headers of a Volley POST. On a non-empty accesskey
 * it stores a form body in default preferences, clears token_update and opens login_url in
 * WebActivity.
 */
package com.calretec.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText mEmailEditText;
    EditText mPasswordEditText;
    Button mShowPasswordButton;
    /**
     * Created lazily on the first loginRequest and stopped in onDestroy; it stays null if no
     * request was ever made.
     */
    RequestQueue mRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri data = intent.getData();

        // A data URI means the activity was opened through a link, and the link's query carries
        // the page to open.
        if (data != null) {
            Log.d("LoginActivity","通常");
            // getQuery returns the whole decoded query string, not a single parameter, and all of
            // it becomes the target URL.
            String url = data.getQuery();
            if (url != null && url.length()>0) {
                Intent i = new Intent(this, WebActivity.class);
                i.putExtra(getString(R.string.initial_url), url);
                i.putExtra(getString(R.string.post_flag), false);
                // The saved login body goes only to a target with the same scheme and host as
                // login_url; any other target gets an empty body. Here post_flag is false.
                i.putExtra(getString(R.string.initial_body), isServiceUrl(url) ? loginBodyString().getBytes() : new byte[0]);

                startActivity(i);
                finish();
            }
        }
        else if (loginBodyString().length()> 0){
            if (getIntent().getStringExtra("android_url") != null){
                //プッシュ通知
                Log.d("LoginActivity","push通知");
                String url = getIntent().getStringExtra("android_url");
                Uri uri = Uri.parse(url);
                // The real destination is the percent-decoded q parameter inside android_url.
                String aUrl = uri.getQueryParameter("q");

                SharedPreferences sharePreferences = PreferenceManager.getDefaultSharedPreferences(this);
                byte[] body = isServiceUrl(aUrl)
                        ? EncodingUtils.getBytes(sharePreferences.getString(getString(R.string.login_body), ""), "BASE64")
                        : new byte[0];

                Intent i = new Intent(this, WebActivity.class);
                // CLEAR_TOP reuses an existing WebActivity and clears any activities above it,
                // instead of stacking another copy.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                i.putExtra(getString(R.string.initial_url), aUrl);
                i.putExtra(getString(R.string.post_flag), true);
                i.putExtra(getString(R.string.initial_body), body);

                startActivity(i);
                finish();
            }
            else {
                //通常
                Log.d("LoginActivity","通常2");
                SharedPreferences localData = getSharedPreferences("timeslist", Context.MODE_PRIVATE);
                Log.d("LoginActivity",String.format("%d",localData.getInt("token_update", 0)));
                // onNewToken sets the flag to 1 when the messaging token changes. Logging in
                // through the API again sends the new device_token to the server.
                if (localData.getInt("token_update", 0) == 1) {
                    Log.d("LoginActivity", "Tokenアップデートあり");
                    // The stored body looks like user_id=a%40b.jp&pass=x&login_status_flag=1.
                    // Splitting on '&' and then on '=' gives {user_id, a%40b.jp} and {pass, x},
                    // and Uri.decode turns index 1 of each back into raw text.
                    String[] login = loginBodyString().split("&");
                    String[] user_id = {};
                    String[] pass = {};
                    for (int n = 0; n < login.length; n++) {
                        if (login[n].matches("user_id.*")) {
                            Log.d("LoginActivity", "user_id");
                            user_id = login[n].split("=");
                        }
                        if (login[n].matches("pass.*")) {
                            Log.d("LoginActivity", "pass");
                            pass = login[n].split("=");
                        }
                    }
                    // The API path is used only when both values are present; otherwise the stored
                    // body is posted unchanged.
                    if (user_id[1] != null && pass[1] != null) {
                        Log.d("LoginActivity", "loginRequest");
                        loginRequest(Uri.decode(user_id[1]), Uri.decode(pass[1]));
                    } else {
                        login(loginBodyString().getBytes());
                    }
                } else {
                    login(loginBodyString().getBytes());
                }
            }

        }

        // This runs even when a branch above has already called finish, so the layout is inflated
        // but the activity still closes. In the API re-login path nothing has finished yet, so the
        // form stays visible until the response arrives.
        setContentView(R.layout.activity_login);

        getSharedPreferences("timeslist", Context.MODE_PRIVATE);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("T I M E S L I S T");
        actionBar.setLogo(R.mipmap.actionbar_icon);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        mEmailEditText = findViewById(R.id.emailEditText);
        mPasswordEditText = findViewById(R.id.passwordEditText);

        ImageButton loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginPressed();
            }
        });

        ImageButton registrationButton = findViewById(R.id.registrationButton);
        registrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerPressed();
            }
        });

        ImageButton forgottenPasswordButton = findViewById(R.id.forgottenPasswordButton);
        forgottenPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgottenPasswordPressed();
            }
        });

        // One-way toggle: after one tap the button is gone and the password stays visible for the
        // rest of this screen's life.
        final Button showPasswordButton = findViewById(R.id.showPasswordButton);
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 非表示
                showPasswordButton.setVisibility(View.GONE);
                // パスワードを表示
                mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            }
        });

        loginBodyString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    private void loginPressed(){
        String email = mEmailEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();

        // The email is checked before the password, so at most one toast shows per tap, and no
        // request is sent until both pass.
        if (!isValidEmail(email)) {
            Toast.makeText(this, R.string.enter_valid_email, Toast.LENGTH_SHORT).show();
        } else if (password.length() == 0) {
            Toast.makeText(this, R.string.enter_valid_password, Toast.LENGTH_SHORT).show();
        } else {
            loginRequest(email,password);
        }
    }

    private void registerPressed() {
        // Registration posts an empty body to registration_url with post_flag true.
        byte[] body = EncodingUtils.getBytes("", "BASE64");
        Intent i = new Intent(this, WebActivity.class);
        i.putExtra(getString(R.string.initial_url), getString(R.string.registration_url));
        i.putExtra(getString(R.string.post_flag), true);
        i.putExtra(getString(R.string.initial_body), body);

        startActivity(i);
        finish();
    }

    private void forgottenPasswordPressed() {
        // Finishing leaves no login screen on the stack; ForgottenPasswordActivity opens a new one
        // when back is pressed.
        Intent i = new Intent(this, ForgottenPasswordActivity.class);
        startActivity(i);
        finish();
    }

    private void loginSucceeded(String email, String password) {
        // Both values are percent-encoded, so a password such as a=b&c is stored as a%3Db%26c. The
        // '&' and '=' split in onCreate then still finds exactly one user_id pair and one pass
        // pair.
        byte[] body = EncodingUtils.getBytes("user_id="+Uri.encode(email)+"&pass="+Uri.encode(password)+"&login_status_flag=1", "BASE64");
        SharedPreferences sharePreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharePreferences.edit();
        // Stored as text under login_body, where loginBodyString and MyFirebaseMessagingService
        // read it. commit writes synchronously, so the value is saved before WebActivity starts.
        editor.putString(getString(R.string.login_body), new String(body));
        editor.commit();

        //Tokenアップデートフラグを確認し、あればフラグを落とす
        SharedPreferences localData = getSharedPreferences("timeslist", Context.MODE_PRIVATE);
        if (localData.getInt("token_update", 0) == 1) {
            Log.d("LoginActivity", "Tokenアップデートあり");
            SharedPreferences.Editor e = localData.edit();
            e.putInt("token_update", 0);
            e.commit();
        }

        login(body);
    }

    /**
     * Every login, whether fresh or replayed from storage, posts the given body to login_url with
     * post_flag true and closes this screen.
     */
    private void login(byte[] body) {
        Intent i = new Intent(this, WebActivity.class);
        i.putExtra(getString(R.string.initial_url), getString(R.string.login_url));
        i.putExtra(getString(R.string.post_flag), true);
        i.putExtra(getString(R.string.initial_body), body);

        startActivity(i);
        finish();
    }

    private void loginFailed(){
        Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
    }

    private boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Runs asynchronously: Volley calls one of the listeners below, which lead to loginSucceeded
     * or loginFailed. The raw email and password are kept for loginSucceeded, and only their
     * base64 forms go out in headers.
     */
    private void loginRequest(final String email, final String password) {

        try {
            //ログインIDとパスワードはBase64に変換して送信
            final String encodedEmail = Base64.encodeToString(email.getBytes("UTF-8"), Base64.NO_WRAP);
            final String encodedPassword = Base64.encodeToString(password.getBytes("UTF-8"), Base64.NO_WRAP);
            // Captured so getParams can read the latest device token when Volley builds the body.
            final SharedPreferences localData = getSharedPreferences("timeslist", Context.MODE_PRIVATE);

            String url = "https://service.example/api/login";

            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            // response
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                jsonResponse.keys();
                                String accessKey = jsonResponse.getString("accesskey");
                                // Success needs a non-empty accesskey string. A missing key makes
                                // getString throw, and that case, like malformed JSON, falls into
                                // the catch below as a failure.
                                if (accessKey.length() > 0) {
                                    loginSucceeded(email, password);
                                } else {
                                    loginFailed();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                loginFailed();
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        // Volley sends network errors and non-2xx status codes here, and the user
                        // sees the same failure toast as for a rejected login.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // error
                            error.printStackTrace();
                            loginFailed();
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Timeslist-User", encodedEmail);
                    params.put("Timeslist-Password", encodedPassword);

                    return params;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("app_device", "Android");
                    params.put("device_token", localData.getString("token",""));
                    return params;
                }
            };
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(this);
            }
            mRequestQueue.add(postRequest);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatch threads when this screen is destroyed.
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Compares scheme and host with login_url case-insensitively and ignores port and path, so
     * scheme "HTTPS" and host "A.b" match "https" and "a.b". A null url, or a login_url that has
     * no host or scheme, gives false.
     */
    private boolean isServiceUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(getString(R.string.login_url));
        return base.getHost() != null
                && base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost().equalsIgnoreCase(target.getHost());
    }

    /**
     * Returns an empty string when nothing is stored, and onCreate uses that to tell a first run
     * from a returning user.
     */
    private String loginBodyString(){
        SharedPreferences sharePreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharePreferences.getString(getString(R.string.login_body), "");
    }


}
