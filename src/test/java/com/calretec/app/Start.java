/*
 * Runs the app's launch as a single Robolectric test. It starts the local login service,
 * optionally seeds a saved login body, builds the manifest's launch intent and adds a view link or
 * a pushed link from system properties, then starts that activity. It renders the decor view to a
 * PNG and prints the title and any activity started next, stopping the service at the end.
 */
package com.calretec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.calretec.stub.LoginService;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): Robolectric, as its host, starts the launcher activity that the manifest names,
 * beside the service stand-in, optionally with -Dlink (the intent's data), -Dandroid_url (a pushed link) and
 * -Dlogin_body (a saved login); it saves the screen to target/start.png and prints what it opened next.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        LoginService service = new LoginService();
        Context context = RuntimeEnvironment.getApplication();
        if (System.getProperty("login_body") != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(context.getString(R.string.login_body), System.getProperty("login_body")).commit();
        }
        // The launch intent carries the component the manifest marks as main, which is why the
        // class is loaded by name below instead of being fixed.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (System.getProperty("link") != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("link")));
        }
        if (System.getProperty("android_url") != null) {
            intent.putExtra("android_url", System.getProperty("android_url"));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        View screen = activity.getWindow().getDecorView();
        // setup() has laid out the decor view, so its width and height follow the 360x640 dp
        // qualifier; a zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // The quality of 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getSimpleName() + ", titled "
                + ((AppCompatActivity) activity).getSupportActionBar().getTitle() + ": screen in target/start.png");
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("Opened next: " + next.getComponent().getShortClassName() + " at "
                    + next.getStringExtra(context.getString(R.string.initial_url)));
        }
        service.stop();
    }
}
