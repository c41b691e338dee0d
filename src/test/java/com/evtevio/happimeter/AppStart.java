package com.evtevio.happimeter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.evtevio.happimeter.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host for the start command: with the backend replacement started, it runs the app as
 * Android does (the Application from the manifest, then the launcher activity), follows the
 * activities it starts, taps the views named in -Dstart.taps (ids, comma separated) as a user
 * would, and saves a PNG of each screen shown under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    private final File screens = new File("target/screens");
    private int shot;

    @Test
    public void start() throws Exception {
        screens.mkdirs();
        Activity current = show(Robolectric.buildActivity(SplashActivity.class).setup().get());

        for (String tap : System.getProperty("start.taps", "").split(",")) {
            if (tap.trim().isEmpty()) continue;
            int id = current.getResources().getIdentifier(tap.trim(), "id", current.getPackageName());
            current.findViewById(id).performClick();
            current = show(current);
        }
    }

    /** Lets the screen settle, follows the activity it started, if any, and saves what is shown. */
    private Activity show(Activity activity) throws Exception {
        TestSupport.idle(Duration.ofSeconds(2));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            TestSupport.idle(Duration.ofSeconds(2));
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // View animations move only as the views are drawn: draw until the ones running have ended.
        for (int i = 0; i < 3; i++) {
            root.draw(new Canvas(bitmap));
            TestSupport.idle(Duration.ofSeconds(1));
        }
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        String name = String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName());
        try (FileOutputStream out = new FileOutputStream(new File(screens, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screens/" + name);
        return activity;
    }
}
