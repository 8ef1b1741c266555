/*
 * Plain JUnit tests of AkaResponseHeaderParser, which turns a header map into an expiry in
 * milliseconds, a canDownload flag and a filtered header map. They also cover its HeaderParser
 * helpers that split Cache-Control directives and read second counts. The cases cover max-age
 * against Expires, no-cache and no-store, a Date that cannot be read, and number clamping.
 */
package com.akamai.android.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AkaResponseHeaderParserTest {

    private static AkaResponseHeaderParser parse(String... keyValues) {
        Map<String, String> headers = new HashMap<>();
        // Arguments alternate between name and value, so an odd count would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) headers.put(keyValues[i], keyValues[i + 1]);
        return new AkaResponseHeaderParser(headers);
    }

    @Test
    public void maxAgeWinsOverExpires() {
        AkaResponseHeaderParser p = parse("Cache-Control", "public, max-age=60",
                "Date", "Fri, 18 Dec 2026 10:00:00 GMT", "Expires", "Fri, 18 Dec 2026 11:00:00 GMT");
        // max-age=60 gives 60 × 1000 = 60000 ms, even though Expires is an hour after Date.
        assertEquals(60000L, p.getExpiry());
        assertTrue(p.canDownload());
    }

    @Test
    public void noCacheExpiresAtOnceAndNoStoreIsNotDownloaded() {
        AkaResponseHeaderParser noCache = parse("Cache-Control", "no-cache, max-age=60");
        // no-cache forces an expiry of 0 even with a max-age present, yet the response may still
        // be downloaded.
        assertEquals(0L, noCache.getExpiry());
        assertTrue(noCache.canDownload());
        // The header name is lower case here, so names must match regardless of case.
        AkaResponseHeaderParser noStore = parse("cache-control", "no-store");
        assertEquals(0L, noStore.getExpiry());
        assertFalse(noStore.canDownload());
    }

    @Test
    public void expiresCountsFromDateAndKeepsTheValidators() {
        AkaResponseHeaderParser p = parse("Date", "Fri, 18 Dec 2026 10:00:00 GMT",
                "Expires", "Fri, 18 Dec 2026 10:30:00 GMT", "ETag", "\"v1\"", "Transfer-Encoding", "chunked");
        // Expires is half an hour after Date: 30 × 60000 = 1,800,000 ms.
        assertEquals(30 * 60000L, p.getExpiry());
        Map bare = p.getBareHeaders();
        assertEquals("\"v1\"", bare.get("etag"));
        // Kept headers use lower-case names, and transfer-encoding is dropped.
        assertFalse(bare.containsKey("transfer-encoding"));
        // An Expires value that is not a date gives an expiry of 0.
        assertEquals(0L, parse("Expires", "0").getExpiry());
    }

    @Test
    public void anUnreadableDateCountsFromNow() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String inHalfAnHour = format.format(new Date(System.currentTimeMillis() + 30 * 60000L));
        // With Date unreadable, the expiry counts from the current clock. The window from 29 to 30
        // minutes allows for the seconds lost by the whole-second format and for time spent
        // running.
        long expiry = parse("Date", "today", "Expires", inHalfAnHour).getExpiry();
        assertTrue(String.valueOf(expiry), expiry > 29 * 60000L && expiry <= 30 * 60000L);
    }

    @Test
    public void splitsDirectivesAndParsesSeconds() {
        final List<String> seen = new ArrayList<>();
        // The quoted parameter keeps its inner comma, spaces around "=" are trimmed, and a
        // directive without a value gets a null parameter.
        AkaResponseHeaderParser.HeaderParser.parseCacheControl("private=\"a, b\", max-stale, max-age = 5",
                (directive, parameter) -> seen.add(directive + "|" + parameter));
        assertEquals("[private|a, b, max-stale|null, max-age|5]", seen.toString());
        // null reads as -1, a negative count clamps to 0, and a number too big for an int
        // saturates at Integer.MAX_VALUE.
        assertEquals(-1, AkaResponseHeaderParser.HeaderParser.parseSeconds(null));
        assertEquals(0, AkaResponseHeaderParser.HeaderParser.parseSeconds("-5"));
        assertEquals(Integer.MAX_VALUE, AkaResponseHeaderParser.HeaderParser.parseSeconds("99999999999999999999"));
    }
}
