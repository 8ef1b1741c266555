/*
 * Checks URLTokenFactory.generateURL, which adds a query parameter carrying an expiry in seconds
 * and an HMAC-SHA256 hex digest. The hmac helper recomputes the digest independently, so the
 * signature is verified against the key rather than against a stored string.
 */
package com.akamai.authentication.URLToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class URLTokenFactoryTest {

    /**
     * Each byte becomes two lower-case hex digits, the form the token is expected to carry.
     */
    private static String hmac(String key, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void signsThePathWithExpiryAndADigestThatVerifiesWithTheKey() throws Exception {
        // the call genURL makes, with -p unset (its default) and -f
        String url = new URLTokenFactory().generateURL("/media/clip.mp4", "__gda__", 300, "secret", "agent", 1000L, true);
        // The expiry is the start of 1000 plus the window of 300, giving 1300.
        String prefix = "/media/clip.mp4?__gda__=1300_";
        assertTrue(url, url.startsWith(prefix) && url.endsWith("&ext=.mp4"));
        String digest = url.substring(prefix.length(), url.indexOf("&ext="));
        // The signed message joins the path, the expiry and the agent string with colons. A
        // different key must give a different digest.
        assertEquals(hmac("secret", "/media/clip.mp4:1300:agent"), digest);
        assertNotEquals(hmac("other", "/media/clip.mp4:1300:agent"), digest);
    }

    @Test
    public void defaultsToTheDefaultParamAndNowAndAppendsToAQuery() {
        long now = System.currentTimeMillis() / 1000;
        // A null parameter name falls back to __gda__ and a start of 0 means now. The path already
        // has a query, so the token is joined with "&".
        String url = new URLTokenFactory().generateURL("/index.html?xxx=yyy", null, 20, "abc123", 0);
        assertTrue(url, url.startsWith("/index.html?xxx=yyy&__gda__="));
        // The expiry sits between "__gda__=" and the last underscore, which comes before the
        // digest.
        long expiry = Long.parseLong(url.substring(url.indexOf("__gda__=") + 8, url.lastIndexOf('_')));
        // Two seconds of slack cover a clock tick between reading now and generating the URL.
        assertTrue(expiry >= now + 20 && expiry <= now + 22);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAMissingWindow() {
        // genURL's window when -w is left out
        new URLTokenFactory().generateURL("/a.html", "__gda__", 0, "abc123", null, 0, false);
    }
}
