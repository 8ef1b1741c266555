/*
 * Shares the video that the visible list currently shows. The share button sends its page link and
 * a long press sends its file path, both through the same dialog of apps. getCurrentItem reads the
 * item from the BelratroFragment in belratro_container and records the share on it before the
 * dialog opens. share builds a plain-text SEND intent, lists the activities that resolve it, and
 * starts the chosen one by its explicit class name.
 */
package com.belratro.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;

import com.belratro.R;
import com.belratro.io.model.NewsIn60;
import com.belratro.ui.fragments.BelratroFragment;
import com.belratro.util.share.ShareApp;
import com.belratro.util.share.ShareItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screen that hosts the video lists: shares the list's current video, its page from a
 * tap on share and its video file from a long press on the video, through a list of the apps
 * that can share text.
 */
public class BelratroBaseActivity extends BaseActivty implements BelratroFragment.OnClickOfNewsIn60Share {

    @Override
    public void onClickOfShare() {
        NewsIn60 item = getCurrentItem();
        if (item != null) {
            // The item is null when another fragment fills the container or no video is current;
            // then no dialog opens.
            share(toShareItem(item, item.link, "page"));
        }
    }

    @Override
    public void onVideoShare() {
        NewsIn60 item = getCurrentItem();
        if (item != null) {
            share(toShareItem(item, item.filepath, "video"));
        }
    }

    /**
     * The video the visible list last made current; its share count goes up by one.
     */
    private NewsIn60 getCurrentItem() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.belratro_container);
        if (!(fragment instanceof BelratroFragment)) {
            return null;
        }
        BelratroFragment belratroFragment = (BelratroFragment) fragment;
        NewsIn60 item = belratroFragment.getmNewsIn60Item();
        if (item != null) {
            // The flag and the count change on the in-memory item before the user picks an app, so
            // they stay changed even if the dialog is cancelled.
            belratroFragment.mIsShareClicked = true;
            item.shareCount++;
        }
        return item;
    }

    private ShareItem toShareItem(NewsIn60 item, String link, String contentType) {
        ShareItem shareItem = new ShareItem();
        shareItem.link = link;
        shareItem.title = item.title;
        shareItem.category = item.category;
        shareItem.itemID = item.id;
        // itemType is always "video"; contentType is what tells a page link from a video file.
        shareItem.itemType = "video";
        shareItem.contentType = contentType;
        return shareItem;
    }

    private Intent shareIntent(ShareItem shareItem) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, shareItem.title);
        // Title and link go on two lines, so apps that read only EXTRA_TEXT still get both.
        intent.putExtra(Intent.EXTRA_TEXT, shareItem.title + "\n" + shareItem.link);
        return intent;
    }

    /**
     * The apps that take a shared text, as the user picks from.
     */
    private List<ShareApp> getShareApps(Intent intent) {
        PackageManager pm = getPackageManager();
        List<ShareApp> apps = new ArrayList<ShareApp>();
        // Flag 0 lists every matching activity, including ones not marked as default handlers.
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            ShareApp app = new ShareApp();
            app.title = String.valueOf(info.loadLabel(pm));
            app.icon = info.loadIcon(pm);
            app.packageName = info.activityInfo.packageName;
            app.activityName = info.activityInfo.name;
            apps.add(app);
        }
        return apps;
    }

    private void share(ShareItem shareItem) {
        final Intent intent = shareIntent(shareItem);
        final List<ShareApp> apps = getShareApps(intent);
        // The titles keep the order of apps, so the index the dialog hands back picks the same
        // app; with no apps the dialog has only its title.
        String[] titles = new String[apps.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = apps.get(i).title;
        }
        new AlertDialog.Builder(this).setTitle(R.string.share_title)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShareApp app = apps.get(which);
                        // The intent is copied and aimed at one app's activity, so the system
                        // chooser is skipped.
                        startActivity(new Intent(intent).setClassName(app.packageName, app.activityName));
                    }
                }).show();
    }
}
