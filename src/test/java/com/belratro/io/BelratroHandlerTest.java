/*
 * One StubServer serves stubs/data for the whole class. Each test builds a BelratroHandler whose
 * DetachableResultReceiver posts result codes to the main looper. awaitResults drives that looper
 * until the expected number of codes has arrived. The lists are then read back by category from
 * the BelratroDataStore singleton. Because that store outlives each test, every test uses its own
 * category.
 */
package com.belratro.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.belratro.helpers.DetachableResultReceiver;
import com.belratro.io.model.BelratroDataStore;
import com.belratro.io.model.Newsin60Items;
import com.belratro.provider.ContentProviderUtils;
import com.belratro.ui.HomeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * The video lists as BelratroHandler fetches them from the stand-in backend (12 videos): pages of
 * the config's size filled into @page/@size and stored under the category, result code 1 for a
 * stored page and 2 for a failed request, and all the liked videos fetched by their ids at once.
 */
@RunWith(RobolectricTestRunner.class)
public class BelratroHandlerTest {
    private static StubServer server;
    private static String api;

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so codes start empty every time. The data store
     * does not.
     */
    private final List<Integer> codes = new ArrayList<Integer>();

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = StubServer.start(port, Paths.get("stubs/data").toAbsolutePath());
        api = "http://127.0.0.1:" + port + "/app/api/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private BelratroHandler handler(String category) {
        // Results arrive through the main looper, so they appear in codes only when awaitResults
        // idles it.
        DetachableResultReceiver receiver = new DetachableResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver(new DetachableResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
            }
        });
        return new BelratroHandler(category, receiver);
    }

    private void awaitResults(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (codes.size() < count && System.currentTimeMillis() < end) {
            // idle runs the posted receiver callbacks; the sleep gives the background request
            // time. The exact-count check also fails if extra codes arrived.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, codes.size());
    }

    @Test
    public void pagesAreStoredUnderTheCategoryAndAppended() throws Exception {
        // The expected list sizes depend on the configured page size, so they are computed with
        // min against the 12 stored videos.
        int size = ConfigHandler.getInstance(ctx, null).getConfig().getPageSizeInt();
        String url = api + "home?size=@size&page=@page";
        BelratroHandler handler = handler("Paged");

        handler.requestContent(ctx, url, 1, false);
        awaitResults(1);
        Newsin60Items stored = BelratroDataStore.getInstance().getNewsin60Items("Paged");
        assertEquals(12, stored.total);
        // For example, with a page size of 5 the first page holds 5 items, and with 20 it holds
        // all 12.
        assertEquals(Math.min(size, 12), stored.mNews60List.size());
        assertEquals(url, HomeActivity.currContentUrl);
        assertEquals("Paged", HomeActivity.currContentCategory);

        handler.requestContent(ctx, url, 2);
        awaitResults(2);
        // Page 2 is appended: a page size of 5 gives 10, and a size of 10 is capped at 12.
        assertEquals(Math.min(2 * size, 12), BelratroDataStore.getInstance().getNewsin60Items("Paged").mNews60List.size());

        handler.requestContent(ctx, url, 1, false);
        awaitResults(3);
        // Asking for page 1 again replaces the list with a single page instead of appending.
        assertEquals(Math.min(size, 12), BelratroDataStore.getInstance().getNewsin60Items("Paged").mNews60List.size());
        assertEquals(Arrays.asList(1, 1, 1), codes);
    }

    @Test
    public void aFailedRequestSendsCodeTwoAndStoresNothing() throws Exception {
        // The stub has no such list, so the request fails.
        handler("Broken").requestContent(ctx, api + "no-such-list?page=@page", 1, false);
        awaitResults(1);
        assertEquals(Arrays.asList(2), codes);
        // A failed request must leave no entry under the category.
        assertNull(BelratroDataStore.getInstance().getNewsin60Items("Broken"));
    }

    @Test
    public void likedVideosComeByTheirIdsInOnePage() throws Exception {
        // Ids 101 to 112 are recorded through updateReadStatus, and the liked list below is
        // expected to return all twelve.
        for (int id = 101; id <= 112; id++) {
            ContentProviderUtils.updateReadStatus(ctx, String.valueOf(id), "title " + id, "", "", "");
        }

        handler("My Liked Videos").requestContent(ctx, api + "liked?ids=@ids&size=@size&page=@page", true);
        awaitResults(1);
        // All twelve arrive in one page, filled in through @ids.
        assertEquals(12, BelratroDataStore.getInstance().getNewsin60Items("My Liked Videos").mNews60List.size());
    }
}
