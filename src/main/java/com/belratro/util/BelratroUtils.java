package com.belratro.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

/**
 * Shared helpers of the feed and settings screens.
 */
public class BelratroUtils {

    /**
     * Shows the page at url in a dialog with a Close button; links open inside it.
     */
    public static void ShowWebviewDialog(Context ctx, String title, String url) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

        alert.setTitle(title);

        WebView wv = new WebView(ctx);
        wv.loadUrl(url);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;
            }
        });

        alert.setView(wv);
        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Loop counts in short form: 999 stays "999", 1234 gives "1.2K", 2500000 gives "2.5M".
     */
    public static String getFormattedLoopCount(long count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        if (count < 1000000) {
            return String.format(Locale.US, "%.1fK", count / 1000.0);
        }
        return String.format(Locale.US, "%.1fM", count / 1000000.0);
    }

    /**
     * The server's count plus the local change not yet posted, as a plain number ("30" and 1 give
     * "31"); a count that is not a number is given back as it is.
     */
    public static String getNewsDigestFinalCount(String serverCount, int localCount) {
        try {
            return String.valueOf(Long.parseLong(serverCount.trim()) + localCount);
        } catch (NumberFormatException e) {
            return serverCount;
        }
    }
}
