package com.akamai.android.sdk.net;

import android.os.Build;
import android.util.Log;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Interface with the JVM object stream handlers that exist on android
 * already.
 */
class DefaultProtocolInit {
	// Provides access to the platform HttpHandler and HttpsHandler objects
	// and installs a URLStreamHandlerFactory for http and https.  If either
	// handler is missing, then neither is used.
	//
	// Older androids:
	// http: libcore.net.http.HttpHandler
	// https: libcore.net.http.HttpsHandler
	//
	// Android 4.4 onwards:
	// http: com.android.okhttp.HttpHandler
	// https: com.android.okhttp.HttpsHandler
	static boolean installed = false;

	/**
	 * Both remain null if the platform handler classes can't be created.
	 */
	final static URLStreamHandler secureHandler;
	final static URLStreamHandler plainHandler;

	static {
		secureHandler = createHandler(true);
		plainHandler = createHandler(false);

		if ((secureHandler == null) || (plainHandler == null)) {
			// No default handlers available; nothing is installed.
		} else {
			try {
				// Setting the factory may be done only once per JVM; a second attempt throws,
				// leaving installed false.
				URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {

					@Override
					public URLStreamHandler createURLStreamHandler(String protocol) {

						URLStreamHandler handler = null;

						if (protocol.equals("http") || protocol.equals("https")) {
							// Every http or https URL created after this point gets an
							// AkaURLStreamHandler; other protocols fall back to the defaults.
							boolean isHttps = protocol.equals("https") ? true : false;
							handler = new AkaURLStreamHandler(isHttps);
						}

						return handler;
					}
				});

				installed = true;
			} catch (Throwable e) {
				installed = false;
				Log.w("AkaDefProtocolInit", "TP monitoring will not work");
			}
		}
	}

	private static URLStreamHandler createHandler(boolean secure) {
		int sdkVersion = Build.VERSION.SDK_INT;

		String handlerClass = null;

		if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
			// KitKat aka 4.4.x and later use the okhttp handlers
			if (secure) {
				handlerClass = "com.android.okhttp.HttpsHandler";
			} else {
				handlerClass = "com.android.okhttp.HttpHandler";
			}
		}

		if (handlerClass == null) {
			// Prior to KitKat aka 4.4.x, default handlers were a single lib location
			if (secure) handlerClass = "libcore.net.http.HttpsHandler";
			else handlerClass = "libcore.net.http.HttpHandler";
		}

		URLStreamHandler ret = null;

		try {
			// Any failure to load or create the handler yields null, which disables installation.
			ret = (URLStreamHandler) Class.forName(handlerClass).newInstance();
		} catch (Exception e) {}

		return ret;
	}

	/**
	 * Calling this makes sure the static initializer of this class has run.
	 */
	static void logInit() {
			Log.d("AkaDefProtocolInit", "def protocol init");
	}
}
