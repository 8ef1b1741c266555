/*
 * Tests HomeActivity against a StubServer that serves stubs/data on a free local port. startHome
 * first loads the config and page 1 of the home feed through ConfigHandler and BelratroHandler,
 * and only then builds the activity. The tests drive tabs, row clicks and the back key, and
 * runLooper or runLooperUntil pump the main looper so that network results reach the UI. shown()
 * and loaded() report which fragment holds belratro_container. The server and home fields are set
 * up anew before each test, and the server is stopped after it.
 */
package com.belratro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.akamai.android.sdk.db.AnaContentProvider;
import com.belratro.R;
import com.belratro.helpers.DetachableResultReceiver;
import com.belratro.io.BelratroHandler;
import com.belratro.io.ConfigHandler;
import com.belratro.io.model.Category;
import com.belratro.ui.fragments.BaseFragment;
import com.belratro.ui.fragments.BelratroFragment;
import com.belratro.ui.fragments.FilterFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * HomeActivity over the stand-in backend, with the config and the first home page loaded as the
 * splash leaves them: where the back key leads from each kind of list, and the filter dialog
 * starting from the query of the list shown.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private StubServer server;
    private HomeActivity home;

    /**
     * Pumps the main looper in real time: each pass runs every due task, then sleeps 10 ms so
     * background threads can post their results. With millis of 0 or less it returns without
     * idling.
     */
    private static void runLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until done holds, for at most 30 s. */
    private static void runLooperUntil(BooleanSupplier done) throws InterruptedException {
        // done is checked before each 10 ms slice, so this returns at once if done already holds.
        // After 30 s it returns without failing, which leaves the next assertion or cast to report
        // the timeout.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            runLooper(10);
        }
    }

    @Before
    public void startHome() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed again so
        // StubServer can bind that same port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The data folder is resolved against the working directory, so the test must run from the
        // project root.
        server = StubServer.start(port, Paths.get("stubs/data").toAbsolutePath());
        Context app = RuntimeEnvironment.getApplication();
        // What Android gives every app from its start: the battery's sticky broadcast and the
        // manifest's providers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // Registers the provider under the authority the SDK code uses, so its database calls find
        // it.
        Robolectric.setupContentProvider(AnaContentProvider.class, "com.belratro.AnaContentProvider");
        ConfigHandler config = ConfigHandler.getInstance(app, null);
        config.requestConfig(app, "http://127.0.0.1:" + port + "/app/config.json", false);
        // The port check makes the wait end only on a home URL from this run's config, not on one
        // kept from an earlier test that used another port.
        runLooperUntil(() -> config.getConfig().navigation != null && config.getHomeUrl().contains(":" + port + "/"));
        // One-element array so the anonymous receiver can set a flag the lambda reads; result code
        // 1 counts as stored, and any other code sets it back to false.
        final boolean[] stored = {false};
        DetachableResultReceiver receiver = new DetachableResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver(new DetachableResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                stored[0] = resultCode == 1;
            }
        });
        // Fetches page 1 of the home URL under the name Belratro; the wait below ends when the
        // receiver sees result code 1.
        new BelratroHandler("Belratro", receiver).requestContent(app, config.getHomeUrl(), 1, false);
        runLooperUntil(() -> stored[0]);
        // Built only after the feed is stored, so its first fragment finds content; the 300 ms
        // then let the fragment transactions settle.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        runLooper(300);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The fragment now in belratro_container, or null if none.
     */
    private Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.belratro_container);
    }

    /** Waits until the list loaded for the container's LoadingFragment replaces it. */
    private BelratroFragment loaded() throws InterruptedException {
        // After the 100 ms extra wait the list adapter has had time to fill. If the list never
        // loads within 30 s, the cast throws ClassCastException.
        runLooperUntil(() -> shown() instanceof BelratroFragment);
        runLooper(100);
        return (BelratroFragment) shown();
    }

    /**
     * position counts from 0. populateItems lays out the ListView's rows so getChildAt returns a
     * row; without it the list has no children in Robolectric.
     */
    private void openCategory(int position) throws InterruptedException {
        home.onMenuTabSelected(R.id.cats);
        runLooper(500);
        ListView categories = home.findViewById(R.id.cat_list);
        shadowOf(categories).populateItems();
        categories.getChildAt(position).findViewById(R.id.cat_holder).performClick();
    }

    @Test
    public void theBackKeyLeadsWhereTheListCameFrom() throws Exception {
        // The home feed opened at start carries back key "E".
        assertEquals("E", ((BaseFragment) shown()).getBackKey());

        // The second category row, Sports, opens a list with back key "C", and back from it
        // returns to the category grid.
        openCategory(1);
        assertEquals("C", loaded().getBackKey());
        assertEquals("Sports", home.getTitle());
        home.onBackPressed();
        runLooper(200);
        assertTrue(shown() instanceof CategoryFragment);

        home.onMenuTabSelected(R.id.home);
        BelratroFragment homeFeed = loaded();
        ListView list = homeFeed.getView().findViewById(R.id.vtvList);
        shadowOf(list).populateItems();
        // A click on the first row's header opens a list with back key "V"; back from it returns
        // to the Belratro feed, and a further back finishes the activity.
        list.getChildAt(0).findViewById(R.id.header_border).performClick();
        assertEquals("V", loaded().getBackKey());
        home.onBackPressed();
        runLooper(200);
        assertEquals("Belratro", HomeActivity.currContentCategory);

        home.onBackPressed();
        runLooper(200);
        assertTrue(home.isFinishing());
    }

    @Test
    public void theFilterStartsFromTheChoicesOfTheShownList() throws Exception {
        // The third category row is Tech; the dialog must preselect Tech, the sort Like and the
        // trend All time from the shown list's query.
        openCategory(2);
        loaded();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.filter));
        runLooper(300);
        // The FilterFragment is added under the empty tag, so it is found by that tag.
        View filter = ((FilterFragment) home.getSupportFragmentManager().findFragmentByTag("")).getView();

        ListView categories = filter.findViewById(R.id.filter_category_list);
        assertEquals("Tech", ((Category) categories.getItemAtPosition(categories.getCheckedItemPosition())).name);
        assertEquals("Like", ((Spinner) filter.findViewById(R.id.sort_spinner)).getSelectedItem().toString());
        assertEquals("All time", ((Spinner) filter.findViewById(R.id.trend_spinner)).getSelectedItem().toString());
    }
}
