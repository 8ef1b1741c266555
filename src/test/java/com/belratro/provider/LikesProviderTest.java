/*
 * Checks the like storage that ContentProviderUtils offers, using a Robolectric application
 * context. It covers liking items, liking one again, asking whether an id is liked, listing the
 * liked ids and items, unliking, and clearing by age.
 */
package com.belratro.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.belratro.io.model.Newsin60Items;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The likes kept through content://com.belratro/ReadItems, as the feed's like button and the
 * liked-videos tab use them.
 */
@RunWith(RobolectricTestRunner.class)
public class LikesProviderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void likeUnlikeAndListTheLikedVideos() {
        // Before any like, the ids come back as an empty string, not null.
        assertEquals("", ContentProviderUtils.fetchLikedItemsIds(ctx));
        ContentProviderUtils.updateReadStatus(ctx, "4", "Four", "img4", "media4", "link4");
        ContentProviderUtils.updateReadStatus(ctx, "9", "Nine", "img9", "media9", "link9");
        // Liking item 4 a second time, with a new title, must not add a row: the count below stays
        // at 2.
        ContentProviderUtils.updateReadStatus(ctx, "4", "Four again", "img4", "media4", "link4");

        assertTrue(ContentProviderUtils.IsItemRead(ctx, "4"));
        assertFalse(ContentProviderUtils.IsItemRead(ctx, "5"));
        assertEquals(2, ContentProviderUtils.fetchLikedItemsIds(ctx).split(",").length);
        Newsin60Items liked = ContentProviderUtils.fetchLikedItems(ctx);
        assertEquals(2, liked.mNews60List.size());

        ContentProviderUtils.unLike(ctx, "4");
        assertFalse(ContentProviderUtils.IsItemRead(ctx, "4"));
        assertEquals("9", ContentProviderUtils.fetchLikedItemsIds(ctx));
    }

    @Test
    public void cleaningKeepsLikesYoungerThanTheAge() {
        ContentProviderUtils.updateReadStatus(ctx, "12", "Twelve", "img", "media", "link");

        // An age of 1 keeps a like made just now, and an age of 0 removes it.
        ContentProviderUtils.CleanDB(ctx, 1);
        assertTrue(ContentProviderUtils.IsItemRead(ctx, "12"));
        ContentProviderUtils.CleanDB(ctx, 0);
        assertFalse(ContentProviderUtils.IsItemRead(ctx, "12"));
    }
}
