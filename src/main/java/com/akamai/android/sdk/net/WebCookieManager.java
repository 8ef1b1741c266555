package com.akamai.android.sdk.net;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cookie handler that keeps cookies in the WebKit cookie manager, except on API level 19 where
 * the java.net implementation is used.
 * <p>
 * Call the static method {@link #initialize(android.content.Context)} before use; it creates the
 * default instance and installs it as the default {@link CookieHandler}.
 */
@SuppressWarnings({"DefaultFileTemplate", "WeakerAccess"})
class WebCookieManager extends CookieManager {

  // default instance
  private static WebCookieManager instance;

  /**
   * Whether to use the java.net implementation (API level 19).
   */
  private static boolean useNativeCookies;
  private android.webkit.CookieManager webCookieManager;

  /**
   * Private init to be used solely from
   * {@link #initialize(android.content.Context)}
   */
  private WebCookieManager(final CookiePolicy cookiePolicy) {
    super(null, cookiePolicy);
    if (useNativeCookies) {
      // Dont need to initialize native cookie management
      return;
    }

    // Initialize WebKit cookie management
    webCookieManager = android.webkit.CookieManager.getInstance();
    // Care about cookies
    webCookieManager.setAcceptCookie(true);
  }

  /**
   * Create default instance WebCookieManager and set it as the default cookie handler.
   *
   * @param context ApplicationContext
   */
  public static synchronized void initialize(final Context context) {
    if (instance == null) {
      useNativeCookies = Build.VERSION.SDK_INT == 19;

      if (!useNativeCookies) {
        // Initialize WebKit cookie sync manager
        CookieSyncManager.createInstance(context.getApplicationContext());
      }

      // Create default WebCookieManager
      instance = new WebCookieManager(CookiePolicy.ACCEPT_ALL);

      // Set as the default cookie handler
      CookieHandler.setDefault(instance);
    }
  }

  @Override
  public Map get(final URI uri, final Map requestHeaders) throws IOException {
    if (uri == null || requestHeaders == null) {
      throw new IllegalArgumentException("Argument is null");
    }

    final Map result;
    if (useNativeCookies) {
      // Use native implementation
      result = super.get(uri, requestHeaders);
    } else {
      result = new HashMap();
      final String cookie = webCookieManager.getCookie(uri.toString());
      if (cookie != null) {
        // Return cookie
        result.put("Cookie", Collections.singletonList(cookie));
      }
    }

    return result;
  }

  /**
   * The cookie store is not exposed.
   */
  @Override
  public CookieStore getCookieStore() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void put(final URI uri, final Map responseHeaders) throws IOException {
    // validate
    if (uri == null || responseHeaders == null) {
      return;
    }

    // Store cookies
    if (useNativeCookies) {
      try {
        // Use native implementation
        super.put(uri, responseHeaders);
      } catch (IOException ignored) {
      }
    } else {
      // store cookies in the WebKit cookie manager
      for (String headerKey : (Set<String>) responseHeaders.keySet()) {
        // Ignore headers which aren't cookie related
        if ((headerKey == null) || (!headerKey.equalsIgnoreCase("Set-Cookie2")
            && !headerKey.equalsIgnoreCase("Set-Cookie"))) {
          continue;
        }

        // Process each of the headers
        for (String headerValue : (List<String>) responseHeaders.get(headerKey)) {
          webCookieManager.setCookie(uri.toString(), headerValue);
        }
      }
    }
  }
}
