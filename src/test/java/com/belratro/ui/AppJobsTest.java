/*
 * Runs whole user journeys through the app under Robolectric with the AppStart.PHONE qualifiers,
 * and checks screens against pages served by a local StubServer rooted at stubs/data. All tests
 * share one server: startServer opens it once for the class, and two tests stop it mid-run to cut
 * the network, then open it again through startServer. Before each test, freshProcess clears
 * static singletons and HomeActivity's static state by reflection, so no test sees another's
 * queue, config or feed. Helpers read video titles from the ListView in the fragment on top of
 * belratro_container, press bottom-bar tabs by their text, and query the server over HTTP to see
 * what the app posted.
 */
package com.belratro.ui;

import static com.belratro.ui.AppStart.launch;
import static com.belratro.ui.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.akamai.android.sdk.util.VocUtils;
import com.belratro.R;
import com.belratro.io.ConfigHandler;
import com.belratro.io.model.BelratroAdWrapper;
import com.belratro.io.model.BelratroDataStore;
import com.belratro.io.model.NewsIn60;
import com.belratro.provider.ContentProviderUtils;
import com.belratro.ui.fragments.BelratroFragment;
import com.belratro.ui.fragments.ErrorFragment;
import com.belratro.ui.fragments.FilterFragment;
import com.belratro.ui.fragments.SettingsFragment;
import com.belratro.util.AnalyticsWrapper;
import com.belratro.util.LogUtils;
import com.belratro.util.gcm.MyGcmListenerService;
import com.belratro.util.io.VolleyRequestQueue;
import com.belratro.voc.VocServiceWrapper;
import com.roughike.bottombar.BottomBar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** Each job of the app, from the start, against the stand-in server on the port config_url names. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class AppJobsTest {
    /**
     * Shared by all tests. It is set back to null before each restart, because startServer's loop
     * only runs while it is null.
     */
    private static StubServer server;

    /** On the port that config_url names; a start run by hand may hold it for a while. */
    @BeforeClass
    public static void startServer() throws IOException, InterruptedException {
        // Each BindException waits one second before the next try. Tries 1 to 59 sleep and the
        // 60th rethrows, so a busy port gets about a minute before the whole class fails.
        for (int tries = 1; server == null; tries++) {
            try {
                // Paths.get resolves the relative path against the working directory, so tests
                // must run from the project directory.
                server = StubServer.start(StubServer.DEFAULT_PORT, Paths.get("stubs/data").toAbsolutePath());
            } catch (java.net.BindException busy) {
                // Only a busy port is retried; any other IOException from start fails at once.
                if (tries == 60) {
                    throw busy;
                }
                Thread.sleep(1000);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test starts the app as a new process does: with its process-wide singletons empty. */
    @Before
    public void freshProcess() throws ReflectiveOperationException {
        // sInstance is private, so it is read through reflection. The same Field is reused in the
        // reset loop below.
        Field queue = VolleyRequestQueue.class.getDeclaredField("sInstance");
        queue.setAccessible(true);
        // A queue left by an earlier test has all its requests cancelled and its dispatchers
        // stopped. Otherwise its responses could still arrive after this test has started.
        if (queue.get(null) != null) {
            ((VolleyRequestQueue) queue.get(null)).getRequestQueue().cancelAll(request -> true);
            ((VolleyRequestQueue) queue.get(null)).getRequestQueue().stop();
        }
        // Each of the four static fields is set to null, so no object survives from an earlier
        // test.
        for (Field singleton : new Field[] {queue, ConfigHandler.class.getDeclaredField("instance"),
                BelratroDataStore.class.getDeclaredField("instance"), AnalyticsWrapper.class.getDeclaredField("sInstance")}) {
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        VocServiceWrapper.killInstance();
        // These statics hold the current category, URL, search and filter state across activities.
        // They are reset to what a first launch expects.
        HomeActivity.currContentCategory = null;
        HomeActivity.currContentUrl = null;
        HomeActivity.currSearch = null;
        HomeActivity.hideFilter = false;
        SplashActivity.orign = "";
    }

    @Test
    public void splashLoadsConfigFirstPageAndCategoriesIntoHome() {
        HomeActivity home = launch();
        assertEquals("Belratro", home.getTitle().toString());
        // feed() skips ads, so these are the first four videos in the order the server lists them.
        assertEquals(List.of("Storm clouds roll over the harbour", "Late goal settles the city derby",
                "Robot folds a basket of laundry", "Cat interrupts the weather forecast"), feed(home).subList(0, 4));
        // The supplier returns null until categories exist, so waitFor keeps polling. The count of
        // 5 spans both pages of categories.
        waitFor("both pages of categories", () -> BelratroDataStore.getInstance().categories);
        assertEquals(5, BelratroDataStore.getInstance().categories.size());
    }

    @Test
    public void cachedConfigWithoutCategoryColoursStarts() throws IOException {
        // The cached config is the served config.json with category_colour_codes renamed, so the
        // cache holds a config with no colour table. CONFIG_CACHE is set to true next to it.
        String config = new String(Files.readAllBytes(Paths.get("stubs/data/app/config.json")), StandardCharsets.UTF_8);
        RuntimeEnvironment.getApplication().getSharedPreferences("ndtv_shared_prefs", Context.MODE_PRIVATE).edit()
                .putString("APP_CONFIG", config.replace("category_colour_codes", "unused")).putBoolean("CONFIG_CACHE", true).commit();
        assertEquals("Storm clouds roll over the harbour", feed(launch()).get(0));
    }

    @Test
    public void homeFeedLoadsTheNextPageOnScroll() {
        // an origin other than gmobi: no ads, so the list grows only by pages
        RuntimeEnvironment.getApplication().getSharedPreferences("ndtv_shared_prefs", Context.MODE_PRIVATE).edit()
                .putString("belratro_origin", "web").commit();
        HomeActivity home = launch();
        ListView list = list(home);
        // Each poll scrolls to the last adapter row, which asks for the next page. Polling stops
        // at 12 titles, the total the label calls all three pages. The third argument describes
        // the feed if the wait times out.
        waitFor("all three pages", () -> {
            list.setSelection(list.getAdapter().getCount() - 1);
            return feed(home).size() == 12 ? true : null;
        }, () -> feed(home).toString());
        assertEquals("Solar car crosses the desert", feed(home).get(11));
    }

    @Test
    public void videoRowPlaysMutedLoopsAndTogglesMute() {
        HomeActivity home = launch();
        // A row counts as playing once its progress view is INVISIBLE; see playingRow.
        View row = waitFor("a playing video", () -> playingRow(home));
        assertEquals(View.VISIBLE, row.findViewById(R.id.mute).getVisibility());
        // The row's NewsIn60 model is read from the like button's tag.
        NewsIn60 item = (NewsIn60) row.findViewById(R.id.video_likes).getTag();
        // videoLoopCount above zero shows the video restarted at least once.
        waitFor("a loop counted", () -> item.videoLoopCount > 0 ? true : null);
        // Clicking the video view switches mute, and the mute icon hides once sound is on.
        row.findViewById(R.id.vtv).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.mute).getVisibility());
    }

    @Test
    public void likeShowsInLikedTabAndUnlikeRemovesIt() {
        HomeActivity home = launch();
        Context context = RuntimeEnvironment.getApplication();
        // Row 0 shows item 101, whose title is first in the feed. Liking it must store that id at
        // once.
        row(home, 0).findViewById(R.id.video_likes).performClick();
        assertTrue(ContentProviderUtils.IsItemRead(context, "101"));
        tab(home, "Liked");
        // The Liked tab loads asynchronously, so the test waits for a non-empty feed before it
        // compares.
        waitFor("the liked videos", () -> feed(home).isEmpty() ? null : true);
        assertEquals(List.of("Storm clouds roll over the harbour"), feed(home));
        // On the Liked tab the same button unlikes, removing id 101.
        row(home, 0).findViewById(R.id.video_likes).performClick();
        assertFalse(ContentProviderUtils.IsItemRead(context, "101"));
    }

    @Test
    public void likedTabWithoutLikesShowsTheErrorScreen() {
        HomeActivity home = launch();
        tab(home, "Liked");
        // With nothing liked, the Liked tab puts ErrorFragment on top of the container.
        waitFor("the error screen", () -> current(home) instanceof ErrorFragment ? true : null);
    }

    @Test
    public void shareSendsTheVideoPageThroughThePickedApp() {
        HomeActivity home = launch();
        // Registering a handler for plain-text SEND gives the share chooser one app to list.
        // Clicking item 0 picks it, and the started intent is then checked.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(send, resolveInfo("com.example.chat"));
        row(home, 0).findViewById(R.id.video_shares).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        Intent shared = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text must end with item 101's story page path.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("/app/story/101.html"));
    }

    @Test
    public void sourceOpensTheStoryLink() {
        HomeActivity home = launch();
        row(home, 0).findViewById(R.id.s_content).performClick();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8089/app/story/101.html", view.getDataString());
    }

    @Test
    public void recycledRowShowsNeitherCreditsNorLinkOfTheEarlierItem() {
        HomeActivity home = launch();
        ListView list = list(home);
        View row = row(home, 0);
        // Row 0's view is rebound to adapter item 2 as a recycled convertView. Item 2 first loses
        // its credits and storylink, so anything still clickable would come from item 101.
        NewsIn60 vine = ((BelratroAdWrapper) list.getAdapter().getItem(2)).getAsVix();
        vine.credits = null;
        vine.storylink = null;
        list.getAdapter().getView(2, row, list);
        // With credits null, the credits view must be hidden, not left showing item 101's text.
        assertEquals(View.GONE, row.findViewById(R.id.c_content).getVisibility());
        row.findViewById(R.id.s_content).performClick();
        row.findViewById(R.id.s_image).performClick();
        // Neither click may start an activity: the rebound row must drop item 101's link
        // listeners.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void categorySlugOpensThatCategorysFeed() {
        HomeActivity home = launch();
        // The category header of row 0 opens that item's category. The title becomes News and the
        // feed holds only News videos.
        row(home, 0).findViewById(R.id.header_border).performClick();
        waitFor("the News feed", () -> "News".contentEquals(home.getTitle()) && !feed(home).isEmpty() ? true : null);
        assertEquals(List.of("Storm clouds roll over the harbour", "Flood barrier raised for the first time",
                "Council votes on the new tram line"), feed(home));
    }

    @Test
    public void categoriesTabListsCategoriesAndOpensOne() {
        HomeActivity home = launch();
        tab(home, "Categories");
        // The list counts as ready only when it has more than two children, because child index 2
        // is read next.
        ListView categories = waitFor("the category list", () -> {
            ListView list = home.findViewById(R.id.cat_list);
            return list != null && list.getChildCount() > 2 ? list : null;
        });
        // Child 2 is Tech. Clicking its holder swaps in the Tech feed, checked once it is
        // non-empty.
        View tech = categories.getChildAt(2);
        assertEquals("Tech", ((TextView) tech.findViewById(R.id.cat_text)).getText().toString());
        tech.findViewById(R.id.cat_holder).performClick();
        waitFor("the Tech feed", () -> feed(home).isEmpty() ? null : true);
        assertEquals(List.of("Robot folds a basket of laundry", "Solar car crosses the desert",
                "Phone survives a drop from the roof"), feed(home));
    }

    @Test
    public void filterRebuildsTheUrlFromSortTrendingAndCategory() {
        HomeActivity home = launch();
        // Categories must be loaded before the filter dialog builds its category list.
        waitFor("categories", () -> BelratroDataStore.getInstance().categories);
        shadowOf(home).clickMenuItem(R.id.filter);
        // The filter dialog is added under an empty tag, so it is looked up by "".
        FilterFragment filter = waitFor("the filter dialog", () -> (FilterFragment) home.getSupportFragmentManager().findFragmentByTag(""));
        View view = filter.getView();
        ((Spinner) view.findViewById(R.id.sort_spinner)).setSelection(0);
        ((Spinner) view.findViewById(R.id.trend_spinner)).setSelection(1);
        // Category position 1 is expected to put category=5 into the rebuilt URL.
        ListView categories = view.findViewById(R.id.filter_category_list);
        categories.performItemClick(categories.getChildAt(1), 1, 0);
        // Idling the main looper runs the callbacks posted by the spinner and list selections
        // before Done reads them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        view.findViewById(R.id.filter_done).performClick();
        // Done rebuilds currContentUrl. The wait needs both the new category and a loaded feed,
        // because the URL can change before the results arrive.
        waitFor("the filtered feed", () -> HomeActivity.currContentUrl.contains("category=5") && !feed(home).isEmpty() ? true : null);
        // Sort position 0 is expected to give order_on_field=loop, and trend position 1 to give
        // trending=month.
        assertTrue(HomeActivity.currContentUrl.contains("order_on_field=loop&trending=month"));
        assertEquals(List.of("Storm clouds roll over the harbour", "Council votes on the new tram line"), feed(home));
    }

    @Test
    public void searchShowsMatchesAndBackReturnsHome() {
        HomeActivity home = launch();
        search(home, "dog");
        waitFor("the search results", () -> "dog".contentEquals(home.getTitle()) && !feed(home).isEmpty() ? true : null);
        assertEquals(List.of("Dog rescues a ball from the river"), feed(home));
        // Back from the results must restore the title and the home feed.
        home.onBackPressed();
        waitFor("the home feed", () -> "Belratro".contentEquals(home.getTitle()) && !feed(home).isEmpty() ? true : null);
        assertEquals("Storm clouds roll over the harbour", feed(home).get(0));
        // each stored video once, with the ad where the first show placed it
        assertEquals(BelratroDataStore.getInstance().getNewsin60Items("Belratro").mNews60List.stream()
                .map(video -> video.title).collect(Collectors.toList()), feed(home));
        assertEquals(BelratroAdWrapper.TYPE_AD, ((BelratroAdWrapper) list(home).getAdapter().getItem(3)).getType());
    }

    @Test
    public void settingsShowVersionPagesAndOpenTheirApps() {
        HomeActivity home = launch();
        tab(home, "Settings");
        View settings = waitFor("settings", () -> current(home) instanceof SettingsFragment ? current(home).getView() : null);
        // Each settings entry below starts one activity, read in turn through
        // getNextStartedActivity.
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.version_txt)).getText().toString());
        settings.findViewById(R.id.tc_rate).performClick();
        assertEquals("market://details?id=com.belratro", shadowOf(home).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.feedback_settings).performClick();
        // Feedback starts a chooser; the mail intent inside it is its EXTRA_INTENT.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@app.example", mail.getDataString());
        settings.findViewById(R.id.backup_settings).performClick();
        // Backup opens the system privacy settings.
        assertEquals(Settings.ACTION_PRIVACY_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        settings.findViewById(R.id.tc_settings).performClick();
        // Terms open in a dialog; its WebView is found by walking the dialog's view tree.
        android.webkit.WebView terms = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.webkit.WebView.class);
        assertEquals("http://127.0.0.1:8089/app/pages/terms.html", shadowOf(terms).getLastLoadedUrl());
    }

    @Test
    public void notificationsSwitchPostsTheDeviceToken() throws IOException {
        HomeActivity home = launch();
        tab(home, "Settings");
        View settings = waitFor("settings", () -> current(home) instanceof SettingsFragment ? current(home).getView() : null);
        // Tapping the notifications row turns the switch on, which must show as checked.
        settings.findViewById(R.id.gcm_settings).performClick();
        assertTrue(((Switch) settings.findViewById(R.id.notifications_switch)).isChecked());
        // no Google Play services on this host: the app shows their dialog instead of the registration
        android.app.AlertDialog playServices = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(playServices.isShowing());
        assertEquals("Belratro won't run without Google Play services, which are not supported by your device.",
                shadowOf(playServices).getMessage().toString());
        // the registration as the app starts it once Play services answer
        Intent registration = new Intent(home, com.belratro.util.gcm.RegistrationIntentService.class);
        // The service is built and handed the registration intent directly. Its work and the POST
        // happen asynchronously, hence the wait below.
        Robolectric.buildIntentService(com.belratro.util.gcm.RegistrationIntentService.class, registration).create().get()
                .onStartCommand(registration, 0, 1);
        // A body longer than two characters counts as a posted token.
        waitFor("the token posted", () -> get("/app/api/device-token").length() > 2 ? true : null);
    }

    @Test
    public void cacheSettingsSwitchesSizeAndClear() throws IOException {
        HomeActivity home = launch();
        // A file of 3 << 20 = 3,145,728 bytes goes in the media path, so the cache screen reports
        // 3 MB used.
        File media = new File(VocUtils.getMediaPath(home), "file_clip-1");
        // The media directory may not exist yet in a fresh test, so it is created first.
        media.getParentFile().mkdirs();
        Files.write(media.toPath(), new byte[3 << 20]);
        tab(home, "Settings");
        View settings = waitFor("settings", () -> current(home) instanceof SettingsFragment ? current(home).getView() : null);
        settings.findViewById(R.id.cache_settings).performClick();
        View cache = waitFor("cache settings", () -> home.findViewById(R.id.cache_toggle));
        assertEquals("3 MB used", ((TextView) home.findViewById(R.id.cache_storage_size)).getText().toString());
        // The toggle turns caching off and the cellular switch turns cellular caching on.
        // getBoolean's defaults are the opposite values, so a missing key also fails the test.
        cache.performClick();
        home.findViewById(R.id.cache_cellular_switch).performClick();
        android.content.SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(home);
        assertFalse(preferences.getBoolean("enableCaching", true));
        assertTrue(preferences.getBoolean("enableCellularCaching", false));
        home.findViewById(R.id.cache_clear).performClick();
        // Clearing must write a last-cleared date into the text.
        assertTrue(((TextView) home.findViewById(R.id.cache_clear_txt_date)).getText().toString().startsWith("Last cleared on"));
    }

    @Test
    public void offlineLaunchShowsSnackbarAndRetryLoads() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the splash screen show the no-connection snackbar.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView text = splash.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("No internet connection", text.getText().toString());
        // Retry while still offline must bring the snackbar back rather than go on.
        splash.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertNotNull(splash.findViewById(android.support.design.R.id.snackbar_text));
        // Once a connected Wi-Fi network is in place, the retry on the new snackbar, found through
        // the decor view, must move on.
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        find(splash.getWindow().getDecorView(), android.support.design.widget.Snackbar.SnackbarLayout.class)
                .findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Read from the application's shadow, so any activity the app starts counts; it stays null
        // until one starts.
        waitFor("the home screen", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void pushMessageNotifiesAndOpensTheItem() {
        // The intent carries the pushed item's id, 104, under vixID.
        Intent open = catPushOpens();
        assertEquals("104", open.getStringExtra("vixID"));
        // Building HomeActivity with that intent must show only item 104.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
        waitFor("the item", () -> feed(home).isEmpty() ? null : true);
        assertEquals(List.of("Cat interrupts the weather forecast"), feed(home));
    }

    @Test
    public void eachPushOpensItsOwnItemAlsoWhenItsImageIsMissing() {
        // One service handles all four pushes in order. Two pushes name images the server lacks,
        // so a failed image load must still give a working notification.
        MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (String[] push : new String[][] {{"104", "news.png"}, {"101", "missing.png"}, {"103", "missing.png"}, {"102", "sports.png"}}) {
            Bundle data = new Bundle();
            data.putString("message", "Item " + push[0]);
            data.putString("section", push[0]);
            data.putString(MyGcmListenerService.IMAGE_NODE, "http://127.0.0.1:8089/app/img/" + push[1]);
            service.onMessageReceived("sender", data);
            // Notification 0 is read after each push, so each push must leave its own item's
            // intent there, not an earlier one.
            Intent open = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
            assertEquals(push[0], open.getStringExtra("vixID"));
        }
    }

    @Test
    public void nativeAdsArePlacedInTheFeed() {
        HomeActivity home = launch();
        ListView list = list(home);
        // Adapter position 3 is the expected ad slot. The wait passes once the wrapper there has
        // TYPE_AD.
        waitFor("an ad", () -> ((BelratroAdWrapper) list.getAdapter().getItem(3)).getType() == BelratroAdWrapper.TYPE_AD ? true : null);
    }

    @Test
    public void countsArePostedWhenTheFeedPauses() {
        HomeActivity home = launch();
        // The server's like count for 101 before the click. Switching to Settings pauses the feed,
        // and the wait expects the count to be one higher after that.
        long likes = likes("101");
        row(home, 0).findViewById(R.id.video_likes).performClick();
        tab(home, "Settings");
        waitFor("the counts posted", () -> likes("101") == likes + 1 ? true : null);
    }

    @Test
    public void videoWhoseDownloadFailedIsDownloadedAgainOnReturn() throws IOException, InterruptedException {
        HomeActivity home = launch();
        waitFor("a playing video", () -> playingRow(home));
        ListView list = list(home);
        NewsIn60 second = ((BelratroAdWrapper) list.getAdapter().getItem(1)).getAsVix();
        list.setSelection(1);
        waitFor("the second video in view", () -> list.getFirstVisiblePosition() == 1 ? true : null);
        // no network while the user switches away and back: the second video's download fails
        server.stop();
        try {
            leaveAndReturn(home);
            // The failure is seen as an ERROR log under the fragment's log tag.
            waitFor("the failed download", () -> ShadowLog.getLogsForTag(LogUtils.makeLogTag(BelratroFragment.class)).stream()
                    .anyMatch(log -> log.type == Log.ERROR) ? true : null);
        } finally {
            // server is set to null so startServer's loop runs again. In finally, so later tests
            // get a server even if the wait fails.
            server = null;
            startServer();
        }
        // A second leave and return with the server back must download and play the second video.
        leaveAndReturn(home);
        waitFor("the second video playing", () -> second.isCurrentPlaying() ? true : null);
    }

    @Test
    public void homeOpensAfterANotificationWhoseItemDidNotLoad() throws IOException, InterruptedException {
        // Taken while the server still runs, because catPushOpens launches the app first.
        Intent open = catPushOpens();
        // opened without network: the item does not load
        server.stop();
        HomeActivity home;
        try {
            home = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
            waitFor("the error screen", () -> current(home) instanceof ErrorFragment ? true : null);
        } finally {
            server = null;
            startServer();
        }
        // Settings then Home must replace the error screen with the list fragment.
        tab(home, "Settings");
        tab(home, "Home");
        waitFor("the home list", () -> current(home) instanceof BelratroFragment ? true : null);
        // the Home tab again loads the feed
        tab(home, "Home");
        waitFor("the home feed", () -> feed(home).isEmpty() ? null : true);
        assertEquals("Storm clouds roll over the harbour", feed(home).get(0));
    }

    @Test
    public void videoDownloadedWhileTheAppIsAwayPlaysOnlyOnReturn() throws ReflectiveOperationException {
        HomeActivity home = launch();
        NewsIn60 first = ((BelratroAdWrapper) list(home).getAdapter().getItem(0)).getAsVix();
        // Waits until first.isQued is true, so the pause below falls while the download runs.
        waitFor("the first video's download", () -> first.isQued ? true : null);
        // the user leaves the app while the video downloads
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Paused and stopped without restart, as when the user switches away.
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnStop(home);
        // Done once the video is cached and no longer queued.
        waitFor("the download done", () -> first.isCached() && !first.isQued ? true : null);
        // One more second of main-looper time lets any posted playback start run while the
        // activity is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // mVideoPlayer is private. A null value shows no player was made while stopped.
        Field player = BelratroFragment.class.getDeclaredField("mVideoPlayer");
        player.setAccessible(true);
        assertNull(player.get(current(home)));
        assertFalse(first.isCurrentPlaying());
        // and comes back
        instrumentation.callActivityOnRestart(home);
        instrumentation.callActivityOnStart(home);
        instrumentation.callActivityOnResume(home);
        waitFor("the video playing", () -> first.isCurrentPlaying() ? true : null);
    }

    // ---- helpers

    /** After a first start, a push for item 104 arrives: the intent that its notification opens. */
    private static Intent catPushOpens() {
        // The app goes through one full start and is finished before the push arrives. The push
        // sets no image key.
        launch().finish();
        Bundle data = new Bundle();
        data.putString("message", "A cat on the news");
        data.putString("section", "104");
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("sender", data);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 0 holds the push's PendingIntent. Its saved intent is what tapping the
        // notification would start.
        return shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
    }

    /** The user switches to another app and back. */
    private static void leaveAndReturn(HomeActivity home) {
        // Android's callback order for going to the background and back: pause and stop, then
        // restart, start and resume.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnStop(home);
        instrumentation.callActivityOnRestart(home);
        instrumentation.callActivityOnStart(home);
        instrumentation.callActivityOnResume(home);
    }

    /** The video titles of the feed on top of the container. */
    private static List<String> feed(HomeActivity home) {
        // Ad rows are skipped, so only video titles are collected. The list is empty when the top
        // fragment is not a BelratroFragment or has no adapter yet.
        List<String> titles = new ArrayList<>();
        ListView list = list(home);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            BelratroAdWrapper item = (BelratroAdWrapper) list.getAdapter().getItem(i);
            if (item.getType() == BelratroAdWrapper.TYPE_VIX) {
                titles.add(item.getAsVix().title);
            }
        }
        return titles;
    }

    private static ListView list(HomeActivity home) {
        // Null unless the top fragment is a BelratroFragment; row and playingRow need it non-null.
        return current(home) instanceof BelratroFragment ? current(home).getView().findViewById(R.id.vtvList) : null;
    }

    private static View row(HomeActivity home, int i) {
        // The index counts child views on screen, not adapter positions, so 0 is the first visible
        // row.
        return list(home).getChildAt(i);
    }

    private static View playingRow(HomeActivity home) {
        ListView list = list(home);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row counts as playing when its pb_news_60 view is INVISIBLE. Rows without that
            // view are passed over, and null means none is playing yet.
            View pb = list.getChildAt(i).findViewById(R.id.pb_news_60);
            if (pb != null && pb.getVisibility() == View.INVISIBLE) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static Fragment current(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.belratro_container);
    }

    private static void tab(HomeActivity home, String title) {
        // Each bar child is read as a TextView, and every child whose text matches the title is
        // clicked.
        BottomBar bar = find(home.getWindow().getDecorView(), BottomBar.class);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (title.contentEquals(((TextView) bar.getChildAt(i)).getText())) {
                bar.getChildAt(i).performClick();
            }
        }
    }

    private static void search(HomeActivity home, String query) {
        home.findViewById(R.id.search).performClick();
        // The SearchView only appears after the search item is clicked, so it is polled. setQuery
        // with submit true sends the query.
        SearchView searchView = waitFor("the search field", () -> find(home.getWindow().getDecorView(), SearchView.class));
        searchView.setQuery(query, true);
    }

    /**
     * Depth-first search that checks the view before its children and returns the first match, or
     * null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A minimal ResolveInfo labelled Chat for the given package. Its activity name is the package
     * followed by .Share.
     */
    private static android.content.pm.ResolveInfo resolveInfo(String packageName) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = "Chat";
        return info;
    }

    private static long likes(String id) {
        String page = get("/app/api/liked?ids=" + id);
        // The greedy leading .* makes the regex capture the last media:like value in the page.
        // With no match the page is left as it is and parseLong throws NumberFormatException.
        return Long.parseLong(page.replaceAll("(?s).*\"media:like\":\"(\\d+)\".*", "$1"));
    }

    private static String get(String path) {
        // The body is read from the local server on DEFAULT_PORT. An IOException is rethrown as
        // AssertionError, so callers such as lambdas need no throws clause.
        try (InputStream in = new URL("http://127.0.0.1:" + StubServer.DEFAULT_PORT + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
