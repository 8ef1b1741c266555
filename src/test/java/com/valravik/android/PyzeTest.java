/*
 * Tests the analytics SDK against a StubServer that the PyzeStandIn rule starts anew for each
 * test, with PyzeHost pointed at it. A test starts the SDK or writes cache files directly.
 * standIn.await then pumps the main looper until the collector holds the expected post, which
 * posts and post find by kind and key. Offline tests clear the active network so events land in
 * the storage folder. PyzeStorageEntity.syncCachedDataWithServer replays them, and cached counts
 * what is left by file-name prefix. The in-app message tests read the dialog and the metadata
 * lists built from the server's messages.
 */
package com.valravik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.akamai.android.sdk.VocService;
import com.sun.net.httpserver.HttpServer;
import com.valravik.android.constants.Constants;
import com.valravik.android.db.PyzeStorageEntity;
import com.valravik.android.inapp.dto.Message;
import com.valravik.android.inapp.dto.Metadata;
import com.valravik.android.inapp.dto.MetadataList;
import com.valravik.android.tags.PyzePersonalizationIntelligence;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK as the app starts it, against the stand-in collector and in-app servers.
 */
@RunWith(RobolectricTestRunner.class)
public class PyzeTest {
    /**
     * Before each test the rule clears the SDK preferences, sIsPyzeInitialized and the sync
     * status, so every Pyze.initialize starts as on a fresh install.
     */
    @Rule
    public final PyzeStandIn standIn = new PyzeStandIn();

    @Test
    public void initializeSendsInstallAndLaunch() throws Exception {
        // as the app starts: the pre-download SDK's accelerator opens every http URL, and the
        // collector keeps each post's "t" header
        VocService.createVocService(standIn.app);
        Pyze.initialize(standIn.app);
        // Waits for the first "i" post and for an "s" post whose "~ns" is "l"; both must carry the
        // same "paid".
        standIn.await(() -> !standIn.posts("i").isEmpty() && standIn.post("s", "~ns", "l") != null);

        JSONObject install = standIn.posts("i").get(0);
        assertEquals("placeholder-pyze-app-key", install.getString("pak"));
        assertEquals("com.belratro", install.getString("pkg"));
        assertEquals("Android", install.getString("os"));
        assertEquals("c", install.getString("~r"));
        assertEquals(install.getString("paid"), standIn.post("s", "~ns", "l").getString("paid"));
    }

    @Test
    public void appWithoutVersionNameOrLabelResourceIsInstalled() throws Exception {
        // A null versionName and labelRes 0 force the SDK to take the app name from
        // nonLocalizedLabel, which the install post's "an" must show.
        PackageInfo info = shadowOf(standIn.app.getPackageManager()).getInternalMutablePackageInfo(standIn.app.getPackageName());
        info.versionName = null;
        standIn.app.getApplicationInfo().labelRes = 0;
        standIn.app.getApplicationInfo().nonLocalizedLabel = "Belratro";
        Pyze.initialize(standIn.app);

        standIn.await(() -> !standIn.posts("i").isEmpty());
        assertEquals("Belratro", standIn.posts("i").get(0).getString("an"));
    }

    @Test
    public void eventIsPostedOnReleaseNamedByCodename() {
        // A release string that is a name rather than a number must not stop the event from being
        // posted.
        ShadowBuild.setVersionRelease("Baklava");
        Pyze.initialize(standIn.app);
        PyzeEvents.postCustomEvent("VideoPlayed");

        standIn.await(() -> standIn.post("e", "~e", "VideoPlayed") != null);
    }

    @Test
    public void eventIsPosted() throws Exception {
        Pyze.initialize(standIn.app);
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("category", "news");
        // The attributes end up as fields of the event body next to the SDK's own fields, such as
        // "pak".
        PyzeEvents.postCustomEventWithAttributes("VideoPlayed", attributes);

        standIn.await(() -> standIn.post("e", "~e", "VideoPlayed") != null);
        JSONObject event = standIn.post("e", "~e", "VideoPlayed");
        assertEquals("news", event.getString("category"));
        assertEquals("placeholder-pyze-app-key", event.getString("pak"));

        // The drone event is posted with the code "E7" and null extras, and its body must carry
        // "code".
        PyzeEvents.PyzeDrone.postDisconnected("E7", null);
        standIn.await(() -> standIn.post("e", "~e", "DroneDisconnected") != null);
        assertEquals("E7", standIn.post("e", "~e", "DroneDisconnected").getString("code"));
    }

    @Test
    public void discoverySearchCarriesResultCount() throws Exception {
        Pyze.initialize(standIn.app);
        // The count 12 is posted as the string "12", so getString reads it.
        PyzeEvents.PyzeCommerceDiscovery.postSearched("rain boots", 12, null);

        standIn.await(() -> standIn.post("e", "~e", "DiscoverySearch") != null);
        JSONObject search = standIn.post("e", "~e", "DiscoverySearch");
        assertEquals("rain boots", search.getString("searchString"));
        assertEquals("12", search.getString("resultCount"));
    }

    @Test
    public void screensAndBackgroundAreLogged() throws Exception {
        Pyze.initialize(standIn.app);
        // setup resumes and pause pauses the activity, giving "onResume" and "onPause" screen
        // posts. TRIM_MEMORY_UI_HIDDEN then triggers the "b" post, whose "~sf" must start with
        // "$$Activity~~".
        Robolectric.buildActivity(Activity.class).setup().pause();
        standIn.app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);

        standIn.await(() -> standIn.post("s", "~ns", "b") != null);
        assertNotNull(standIn.post("s", "~ns", "onResume"));
        assertNotNull(standIn.post("s", "~ns", "onPause"));
        assertTrue(standIn.post("s", "~ns", "b").getString("~sf").startsWith("$$Activity~~"));
    }

    @Test
    public void inAppMessagesShownWithNavigationAndButtonResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Pyze.initialize(standIn.app);
        List<Pyze.InAppStatus> results = new ArrayList<>();
        Pyze.showInAppNotificationUI(activity, results::add);

        // The dialog fragment is added before its texts are filled, so the wait also needs a
        // non-empty header.
        standIn.await(() -> activity.getFragmentManager().findFragmentByTag("dialog") != null
                && text(activity, R.id.headerTextview).length() > 0);
        View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog()
                .findViewById(R.id.msgTextview).getRootView();
        assertEquals("Welcome to Belratro", text(activity, R.id.headerTextview));
        assertEquals("1 of 2", text(activity, R.id.counter_textview).trim());
        assertEquals("Later", text(activity, R.id.secondButton));
        assertEquals(View.GONE, dialog.findViewById(R.id.thirdButton).getVisibility());
        // The main image loads on its own after the texts, so it needs a separate wait.
        standIn.await(() -> ((ImageView) dialog.findViewById(R.id.mainImage)).getDrawable() != null);

        // Next moves to message 2 of 2, which has no second button. Next on the last message stays
        // at "2 of 2", and previous goes back to message 1.
        dialog.findViewById(R.id.btn_next).performClick();
        assertEquals("Trending this week", text(activity, R.id.headerTextview));
        assertEquals("2 of 2", text(activity, R.id.counter_textview).trim());
        assertEquals(View.GONE, dialog.findViewById(R.id.secondButton).getVisibility());
        dialog.findViewById(R.id.btn_next).performClick();
        assertEquals("2 of 2", text(activity, R.id.counter_textview).trim());
        dialog.findViewById(R.id.btn_previous).performClick();
        assertEquals("Welcome to Belratro", text(activity, R.id.headerTextview));

        // The first button reports one InAppStatus at once, with the message id, button 1, its
        // deep link and status false. The call-to-action event with the campaign id in "cid"
        // reaches the collector later, hence the await.
        dialog.findViewById(R.id.firstButton).performClick();
        assertEquals(1, results.size());
        assertEquals("m-welcome", results.get(0).mId);
        assertEquals(1, results.get(0).buttonId);
        assertEquals("belratro://home", results.get(0).deeplinkUrl);
        assertFalse(results.get(0).status);
        standIn.await(() -> standIn.post("e", "~e", "Pyze.InAppCallToAction") != null);
        assertEquals("c-onboarding", standIn.post("e", "~e", "Pyze.InAppCallToAction").optString("cid"));
    }

    /**
     * Looks up the dialog fragment on each call, so it reads what the dialog shows now; it throws
     * if no "dialog" fragment exists.
     */
    private static String text(Activity activity, int id) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        return ((TextView) fragment.getDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void tagsFetched() {
        Pyze.initialize(standIn.app);
        List<HashSet<String>> answers = new ArrayList<>();
        // The callback gets a HashSet of all tags; areAllTagsSet then holds for the subset news
        // and sports.
        PyzePersonalizationIntelligence.getTags(answers::add);

        standIn.await(() -> !answers.isEmpty());
        assertEquals(new HashSet<>(Arrays.asList("news", "video", "sports")), answers.get(0));
        assertTrue(PyzePersonalizationIntelligence.areAllTagsSet(new String[] {"news", "sports"}));
    }

    @Test
    public void offlinePayloadsAreSavedAndReplayedInOrder() throws Exception {
        // Three events posted offline are each kept as a file, and none reaches the collector.
        postOffline("First", "Second", "Third");
        assertTrue(standIn.posts("e").isEmpty());

        // The sync posts every cached "e---" file and deletes it. The events must arrive as First,
        // Second, Third, the order in which they were posted.
        PyzeStorageEntity.syncCachedDataWithServer(standIn.app);
        standIn.await(() -> cached("e---").length == 0);
        List<String> names = new ArrayList<>();
        for (JSONObject event : standIn.posts("e")) {
            names.add(event.getString("~e"));
        }
        assertEquals(Arrays.asList("First", "Second", "Third"), names);
    }

    @Test
    public void refusedRecordIsSentOncePerSyncAndKept() throws Exception {
        postOffline("Refused");

        // a collector that answers every post with 503
        AtomicInteger tries = new AtomicInteger();
        // Port 0 gives a free port. Each request is counted and answered 503 with no body, where
        // -1 means no content.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            tries.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        refusing.start();
        // PyzeHost is pointed at the refusing server and put back in finally, so the later sync
        // and the rule's after() reach the StubServer again.
        Bundle metaData = shadowOf(standIn.app.getPackageManager())
                .getInternalMutablePackageInfo(standIn.app.getPackageName()).applicationInfo.metaData;
        String host = metaData.getString("PyzeHost");
        metaData.putString("PyzeHost", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
        try {
            PyzeStorageEntity.syncCachedDataWithServer(standIn.app);
            // After the first try, 1 s more of looper time shows whether a retry follows. There
            // must be exactly one try, and the refused record must stay cached.
            standIn.await(() -> tries.get() > 0);
            standIn.idle(1000);
        } finally {
            refusing.stop(0);
            metaData.putString("PyzeHost", host);
        }
        assertEquals(1, tries.get());
        assertEquals(1, cached("e---").length);

        // With the host restored, the next sync sends the kept record and removes its file.
        PyzeStorageEntity.syncCachedDataWithServer(standIn.app);
        standIn.await(() -> cached("e---").length == 0);
        assertNotNull(standIn.post("e", "~e", "Refused"));
    }

    @Test
    public void cacheFileWithBrokenContentDoesNotStopLaterSyncs() throws Exception {
        Pyze.initialize(standIn.app);
        // Waiting for the launch post and 300 ms more lets the SDK's own start-up work finish
        // before files are added by hand.
        standIn.await(() -> standIn.post("s", "~ns", "l") != null);
        standIn.idle(300);
        File folder = PyzeStorageEntity.getPyzeStoragePath(standIn.app);
        // a record cut short while it was written, then a whole one
        Files.write(new File(folder, "e---1700000000000---2").toPath(), "{\"~e\": \"Cut".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "e---1700000000001---2").toPath(), "{\"~e\": \"Whole\"}".getBytes(StandardCharsets.UTF_8));

        // The first sync meets the broken file, and the second must still empty the folder, the
        // broken file included, and post Whole.
        PyzeStorageEntity.syncCachedDataWithServer(standIn.app);
        standIn.idle(1000);
        PyzeStorageEntity.syncCachedDataWithServer(standIn.app);
        standIn.await(() -> cached("e---").length == 0);
        assertNotNull(standIn.post("e", "~e", "Whole"));
    }

    @Test
    public void fullCacheLosesItsOldestRecord() throws Exception {
        File folder = PyzeStorageEntity.getPyzeStoragePath(standIn.app);
        // Writes 1001 files, i from 0 to 1000, with timestamps one apart. Saving one more must
        // drop only the oldest, so the count stays 1001 + 1 - 1 = 1001.
        for (int i = 0; i <= 1000; i++) {
            Files.write(new File(folder, "e---" + (1700000000000L + i) + "---2").toPath(),
                    ("{\"~e\": \"Event" + i + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        PyzeStorageEntity latest = new PyzeStorageEntity();
        latest.setClassName("e");
        latest.setJsonData("{\"~e\": \"Latest\"}");
        latest.setTimestamp(1700000002000L);
        latest.setType(2);
        PyzeStorageEntity.save(standIn.app, latest);

        assertFalse(new File(folder, "e---1700000000000---2").exists());
        assertTrue(new File(folder, "e---1700000001000---2").exists());
        assertTrue(new File(folder, "e---1700000002000---2").exists());
        assertEquals(1001, cached("e---").length);
    }

    /** Starts the SDK, then posts the events with no network, which caches them, and goes online again. */
    private void postOffline(String... names) throws Exception {
        Pyze.initialize(standIn.app);
        standIn.await(() -> standIn.post("s", "~ns", "l") != null);
        standIn.idle(300);
        ConnectivityManager connectivity = (ConnectivityManager) standIn.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline posts.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the SDK see no connection, so each event is written to the
        // cache instead of posted.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (String name : names) {
            PyzeEvents.postCustomEvent(name);
            // The 2 ms pause gives each record a different timestamp, so file names differ and
            // keep the posting order.
            Thread.sleep(2);
        }
        assertEquals(names.length, cached("e---").length);
        shadowOf(connectivity).setActiveNetworkInfo(online);
    }

    private String[] cached(String prefix) {
        // Lists the file names in the SDK storage folder that start with prefix; File.list returns
        // null if the folder does not exist.
        return PyzeStorageEntity.getPyzeStoragePath(standIn.app).list((dir, file) -> file.startsWith(prefix));
    }

    @Test
    public void readMessagesLeaveTheUnreadList() throws Exception {
        Pyze.initialize(standIn.app);
        // Before any read, the unread list holds both server messages, m-welcome first.
        assertEquals(Arrays.asList("m-welcome", "m-trending"), mids(Constants.PyzeInAppMessageType.PyzeInAppTypeUnread));

        List<String> titles = new ArrayList<>();
        // The titles are checked right after the call, so the callback must run before getMessage
        // returns. Reading m-welcome moves it from the unread list to the read list, and the all
        // list then starts with m-trending.
        PyzeManager.getMessage("m-welcome", "c-onboarding", message -> titles.add(message.title));
        assertEquals(Arrays.asList("Welcome to Belratro"), titles);

        assertEquals(Arrays.asList("m-welcome"), mids(Constants.PyzeInAppMessageType.PyzeInAppTypeRead));
        assertEquals(Arrays.asList("m-trending"), mids(Constants.PyzeInAppMessageType.PyzeInAppTypeUnread));
        assertEquals(Arrays.asList("m-trending", "m-welcome"), mids(Constants.PyzeInAppMessageType.PyzeInAppTypeAll));
    }

    @Test
    public void messageLookupAfterReadListOfFreshInstall() throws Exception {
        Pyze.initialize(standIn.app);
        // On a fresh install the read list is empty.
        assertEquals(Collections.emptyList(), mids(Constants.PyzeInAppMessageType.PyzeInAppTypeRead));

        List<Message> found = new ArrayList<>();
        PyzeManager.getMessage("m-welcome", "c-onboarding", found::add);
        // The lookup then hands the callback a single null.
        assertEquals(Collections.singletonList(null), found);
    }

    /**
     * Requests the metadata of one type, waits until the callback delivers a list, and returns the
     * mids of the first list in its order.
     */
    private List<String> mids(Constants.PyzeInAppMessageType type) throws Exception {
        List<MetadataList> lists = new ArrayList<>();
        PyzeManager.getMetadataForGivenType(type, lists::add);
        standIn.await(() -> !lists.isEmpty());
        List<String> mids = new ArrayList<>();
        for (Metadata metadata : lists.get(0)) {
            mids.add(metadata.mid);
        }
        return mids;
    }
}
