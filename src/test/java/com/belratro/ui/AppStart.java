package com.belratro.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belratro.R;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The start: Robolectric as the app's host. Launches SplashActivity from the launcher intent, runs the
 * main looper (its clock kept in step with the real one) and the network until HomeActivity shows its
 * feed, prints what the screen shows and saves a picture of the window to target/start.png. It needs
 * the stand-in server that config_url names (README, "Start"); its name keeps it out of the plain test
 * run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /** The screen of a common phone, on which a feed row's video shows whole. */
    public static final String PHONE = "w360dp-h640dp";

    @Test
    public void start() throws Exception {
        HomeActivity home = launch();
        System.out.println("title: " + home.getTitle());
        System.out.println("tabs:  " + texts(home.getWindow().getDecorView()));
        System.out.println("rows:  " + rowTitles(home));
        View window = home.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start.png");
    }

    /** Launches the app as its launcher icon does and returns HomeActivity once its feed shows. */
    public static HomeActivity launch() {
        // The host's part: Android's key stores are BKS, from its BouncyCastle provider.
        Security.addProvider(new BouncyCastleProvider());
        Security.setProperty("keystore.type", "BKS");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                try (ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(provider.authority)) {
                    // created as the process starts
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Intent next = waitFor("SplashActivity to open HomeActivity", () -> shadowOf(app).getNextStartedActivity());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        waitFor("the feed", () -> rowTitles(home).isEmpty() ? null : home);
        return home;
    }

    /** Runs the main looper and lets time pass until check gives a value (at most 30 s). */
    public static <T> T waitFor(String what, Supplier<T> check) {
        return waitFor(what, check, () -> "");
    }

    public static <T> T waitFor(String what, Supplier<T> check, Supplier<String> state) {
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Activity shown : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                giveSurfaces(shown.getWindow().getDecorView());
            }
            T value = check.get();
            if (value != null) {
                return value;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what + " " + state.get());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What a device's renderer does for a video view that is shown: gives it a surface to draw on. */
    private static void giveSurfaces(View view) {
        if (view instanceof TextureView && view.isShown() && ((TextureView) view).getSurfaceTexture() == null) {
            ((TextureView) view).setSurfaceTexture(new SurfaceTexture(false));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            giveSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The titles of the feed rows on screen. */
    public static List<String> rowTitles(HomeActivity home) {
        List<String> titles = new ArrayList<>();
        ListView list = home.findViewById(R.id.vtvList);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.video_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** The texts shown outside the content container and the action bar: the tabs. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE || view.getId() == R.id.belratro_container
                || view.getId() == R.id.action_bar_container) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
