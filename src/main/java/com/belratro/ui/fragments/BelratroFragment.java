/*
 * Shows a list of short videos for one category, mixed with native ads, and autoplays the video
 * whose media area is fully on screen. onActivityCreated wraps the stored videos in the adapter's
 * items list. A delayed PLAY_VIDEO message and each scroll stop run playVideoInFocus, which
 * downloads the focused video to the disk cache or plays the cached file through one shared
 * MediaPlayer. Scrolling near the end requests the next page, and onReceiveResult appends that
 * page's wrappers. Ads fetched in onResume are spread through the same items list. onPause sends
 * the like, share and loop counts and releases the player.
 */
package com.belratro.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.akamai.android.sdk.VocServiceResult;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.VocUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.reach.AdServiceManager;
import com.reach.IAdItem;
import com.reach.IAdService;
import com.reach.ICallback;
import com.reach.INativeAd;
import com.reach.IServiceCallback;
import com.belratro.R;
import com.belratro.helpers.DetachableResultReceiver;
import com.belratro.io.ConfigHandler;
import com.belratro.io.BelratroHandler;
import com.belratro.io.model.CountsHolder;
import com.belratro.io.model.ItemCountHolder;
import com.belratro.io.model.NewsIn60;
import com.belratro.io.model.BelratroAdWrapper;
import com.belratro.io.model.BelratroDataStore;
import com.belratro.io.model.Newsin60Items;
import com.belratro.ui.HomeActivity;
import com.belratro.ui.SplashActivity;
import com.belratro.ui.adapters.BelratroAdapter;
import com.belratro.util.AnalyticsWrapper;
import com.belratro.util.EndlessScrollListener;
import com.belratro.util.FileUtils;
import com.belratro.util.LogUtils;
import com.belratro.util.NewsIn60TextureView;
import com.belratro.util.BelratroUtils;
import com.belratro.util.io.InputStreamVolleyRequest;
import com.belratro.util.io.VolleyRequestQueue;
import com.belratro.voc.VocServiceWrapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 *
 * Fragment for the streaming video items
 */
public class BelratroFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener, DetachableResultReceiver.Receiver {

    /**
     * NEWS_IN_60 tags every download request, and PLAY_VIDEO is the message code that mHadHandler
     * reacts to.
     */
    public static final String NEWS_IN_60 = "NewsIn60Seconds";
    public static final int PLAY_VIDEO = 1001;
    private static final String TAG = LogUtils.makeLogTag(BelratroFragment.class);
    private static final String CACHE_DIR = "feeds_and_images";
    /**
     * Both markers are negative, so isAnyVideoInFocus reports no playable video for either of
     * them.
     */
    private static final int NO_VIEW_IN_FOCUS = -1;
    private static final int AD_VIEW_IN_FOCUS = -2;
    private static final String NETWORK_ERROR = "Network error";
    /**
     * The host activity, cast in onAttach and passed to the adapter for share clicks.
     */
    OnClickOfNewsIn60Share mOnClickOfNewsIn60Share;
    ListView mNewsIn60List;

    protected NewsIn60TextureView mCurrentVideo;
    View footerView;
    protected TextView mTimeout;
    /**
     * mCurrentVideoItem is set by the adapter's listener; mPlayingNewsIn60 is the item whose file
     * is loaded in mVideoPlayer, or null when none is loaded.
     */
    protected NewsIn60 mCurrentVideoItem, mPlayingNewsIn60;
    protected BelratroAdapter.Holder mPlayingVideoHolder;
    protected BelratroAdapter.SetCurrentItemListener mSetCurrentItemListener;
    protected DetachableResultReceiver mReceiver;
    public boolean mIsShareClicked = false;
    /**
     * media player to play the mp4 content
     */
    protected MediaPlayer mVideoPlayer;
    /**
     * Adapter position of the item loaded in the player, or -1. Resetting it to -1 makes the next
     * focus check reload the video, because -1 never equals a real position.
     */
    protected int mPlayingNewsIn60Index = -1;
    /**
     * Ids of videos that reached focus; its size is sent as the scroll depth on every pause.
     */
    HashSet<String> viewedSet = new HashSet<String>();
    /**
     * Replaced by the store's list in SetData; getCountsJson reports counts from this list.
     */
    List<NewsIn60> mVideoList = new ArrayList<NewsIn60>();
    BelratroAdapter belratroAdapter;
    boolean isSilent = false;
    boolean isCategory = false;
    boolean isNumbered = false;
    String category;
    String GA_Tag = "";
    INativeAd adList;
    /**
     * adsFillted is set when SetData places ads; adsFetched is set when the ad load reports 0;
     * adsInit is set when the load callback placed the ads itself.
     */
    private boolean adsFillted;
    boolean adsFetched = false;
    boolean adsInit = false;
    /**
     * Index of the next ad to take from adList; getAdItem advances it, so it also counts the ads
     * already inserted.
     */
    int currentAdPos = 0;
    /**
     * Backing list of the adapter: video wrappers and ad wrappers (type 1) in display order.
     */
    ArrayList<BelratroAdWrapper> items = new ArrayList<BelratroAdWrapper>();
    /**
     * Index in items of the last ad inserted; the next ad goes AdrepeatFeq + 1 places after it.
     */
    int lastAdspot = 0;
    private boolean isPaused = false;
    /**
     * Time of the last loop-count increment, used to count at most one loop every 4 seconds.
     */
    private long tStamp = System.currentTimeMillis();
    /**
     * PLAY_VIDEO messages come from the first-load delay, surface retries and finished downloads.
     * Each one re-runs the focus and playback check while the fragment is resumed; one that comes
     * after onPause is dropped, as onResume runs the check itself.
     */
    Handler mHadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isResumed()) {
                playVideoInFocus();
                getFocusedVideoIndex(mNewsIn60List);
            }
        }
    };
    /**
     * Creation time, checked in onResume to restart the app after one hour.
     */
    private long createTimer;
    private Activity mActivity;
    private ImageView menu;
    private View mCurrentView;
    private int preLast;
    private ProgressBar mProgressBar;
    private HashSet<String> unMutedVideos;
    private ImageView mNoNewsDigestMsgBg;
    private LinearLayout mTimerLayout;
    /**
     * Number of the last page requested; page 1 is the data already in the store when the list is
     * first built.
     */
    private int mPage = 1;
    /**
     * Both are -1 until fetchAds reads them from the config, and fillAdData is only called after
     * that.
     */
    private int Adfirstpos = -1;
    private int AdrepeatFeq = -1;
    private AnalyticsWrapper mAnalytics;
    private BelratroHandler belratroHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments bundle is dereferenced without a check, so the fragment must be created
        // with arguments.
        super.onCreate(savedInstanceState);

        createTimer = System.currentTimeMillis();
        Bundle bundle = getArguments();
        category = bundle.getString("category", "Belratro");
        BackKey = bundle.getString("BackKey", "E");
        // The adapter reports its current item through this listener; mCurrentVideoItem is the
        // item whose local path the player error handler clears.
        mSetCurrentItemListener = new BelratroAdapter.SetCurrentItemListener() {
            @Override
            public void setCurrentItem(NewsIn60 newsIn60Item) {
                mCurrentVideoItem = newsIn60Item;
            }

            @Override
            public void setLikesHashMap(String str) {

            }
        };

        mAnalytics = AnalyticsWrapper.getAnalyticsWrapper(getActivity());
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving state also frees the player and resets the playing index, so the next focus check
        // loads the video again.
        super.onSaveInstanceState(outState);
        releaseMediaPlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unmute choices last only until the next resume, so every video starts muted again after
        // returning.
        unMutedVideos = new HashSet<String>();
        // A new receiver, and at 205 a new BelratroHandler bound to it, so page results always
        // reach the current receiver.
        mReceiver = new DetachableResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        // Ads are fetched only when the config enables them and the static origin from
        // SplashActivity is "gmobi", ignoring case.
        if (ConfigHandler.getInstance(getActivity(), null).getConfig().isAdEnabled() && SplashActivity.orign.equalsIgnoreCase("gmobi")) {
            fetchAds();
        }

        belratroHandler = new BelratroHandler(category, mReceiver);

        if (mCurrentVideo != null) {
            mCurrentVideo.play();
        }

        // 1 * 60 * 60 * 1000 = 3,600,000 ms, one hour after onCreate; the app's launch intent is
        // started and the process exits.
        if (System.currentTimeMillis() - createTimer > 1 * 60 * 60 * 1000) {
            Intent i = getActivity().getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            System.exit(0);
        }

        if (mVideoList != null && mVideoList.size() > 0) {
            // onPause released the player, so the index is cleared and the focused video is
            // prepared again instead of being taken as already playing.
            mPlayingNewsIn60Index = -1;
            playVideoInFocus();
        }
        mAnalytics.sendView(GA_Tag + HomeActivity.currContentCategory);

        // The adapter exists here because onActivityCreated runs before the first onResume.
        belratroAdapter.notifyDataSetChanged();

        getActivity().setTitle(category);

        // Any exception from pausing is swallowed, including the one thrown when no player exists.
        try {
            mVideoPlayer.pause();
        } catch (Exception e) {

        }
    }

    @Override
    public void onPause() {
        // Order: stop the texture view, send scroll depth, post counts, then release the player.
        super.onPause();
        if (mCurrentVideo != null) {
            mCurrentVideo.pause();
        }

        mAnalytics.sendEvent("Scroll depth", HomeActivity.currContentCategory, "" + viewedSet.size());
        postLikeShare();

        releaseMediaPlayer();
    }

    public void postLikeShare() {
        // Uses the handler built in onResume, so this must not be called before the first
        // onResume.
        belratroHandler.postCounts(getActivity(), getCountsJson());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.news_in_60_layout, container, false);
        // The footer holds the progress bar shown while a further page loads.
        footerView = inflater.inflate(R.layout.footer_layout, null);
        initViews(v);
        initFooter(footerView);
        mReceiver = new DetachableResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        return v;

    }

    public void initViews(View view) {
        mNewsIn60List = (ListView) view.findViewById(R.id.vtvList);
        mNewsIn60List.setOnItemClickListener(this);
        mTimerLayout = (LinearLayout) view.findViewById(R.id.timer_layout);
        mNoNewsDigestMsgBg = (ImageView) view.findViewById(R.id.no_news_digest_msg_bg);
        mTimeout = (TextView) view.findViewById(R.id.tv_news_in_60_timeout);
    }

    public void initFooter(View view) {
        mProgressBar = (ProgressBar) view.findViewById(R.id.footer_progress);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // The host activity must implement OnClickOfNewsIn60Share, or this cast throws
        // ClassCastException.
        mOnClickOfNewsIn60Share = (OnClickOfNewsIn60Share) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both "Belratro" and "My Liked Videos" show numbered category items. A search ("S" back key)
        // hides the filter and records the search term globally.
        if (category.equalsIgnoreCase("Belratro") || category.equalsIgnoreCase("My Liked Videos")) {
            isCategory = true;
            isNumbered = true;
        }
        if (BackKey.equalsIgnoreCase("S")) {
            isCategory = true;
            HomeActivity.hideFilter = true;
            HomeActivity.currSearch = category;
        } else {
            HomeActivity.hideFilter = false;
            HomeActivity.currSearch = "";
        }
        // Builds the items list and adapter. It must follow the flag setup above, since the
        // adapter is created with isCategory and isNumbered.
        belratroLoader();

        // Replaces the listener field; a later onActivityCreated, as when the view is rebuilt,
        // passes this one to the new adapter in belratroLoader.
        mSetCurrentItemListener = new BelratroAdapter.SetCurrentItemListener() {
            @Override
            public void setCurrentItem(NewsIn60 newsIn60Item) {
                mCurrentVideoItem = newsIn60Item;
                Log.d("CURRENT", "setCurrentItem " + mCurrentVideoItem.title);
            }

            @Override
            public void setLikesHashMap(String str) {

            }
        };
    }

    private void belratroLoader() {
        setAdapter();
    }

    void fetchAds() {
        if (ConfigHandler.getInstance(getActivity(), null).getConfig().isAdEnabled()) {
            // The first ad position and the number of videos between ads are read before loading,
            // because fillAdData uses them.
            Adfirstpos = ConfigHandler.getInstance(getActivity(), null).getConfig().getFirstNativePos();
            AdrepeatFeq = ConfigHandler.getInstance(getActivity(), null).getConfig().getNativeFrequency();

            // The ad service arrives in a callback. Loading starts from there, and the result
            // comes back through the load listener below.
            AdServiceManager.get(getActivity(), new IServiceCallback<IAdService>() {
                @Override
                public void call(IAdService service) {
                    adList = service.getNativeAd("native.ad1", 400, 300, 10, null);
                    adList.setAutoplayMode(true);
                    adList.setOnLoadLisenter(new ICallback() {
                        @Override
                        public void call(int resultCode) {
                            LogUtils.LOGD(TAG, "Ad reach Fetch status  " + resultCode);

                            // A result code of 0 means the ads loaded. If the list was not filled
                            // with ads yet, they are spread over the items already present,
                            // starting from index 0, and the list is told of them.
                            if (resultCode == 0) {
                                adsFetched = true;
                                if (!adsFillted) {
                                    fillAdData(0);
                                    notifyDataSetChanged();
                                    adsInit = true;
                                }

                            }
                        }

                    });
                    adList.load();
                }
            });
        }
    }

    IAdItem getAdItem() {
        // Each call takes one ad and moves currentAdPos on, so an ad is never shown twice.
        return adList.getAdItem(currentAdPos++);
    }

    /**
     * Wraps videos from index strt onward, so only a newly loaded page is appended and earlier
     * wrappers are left alone. Ads are placed here only when they arrived before this data. If the
     * ad callback already filled the first page, page 0 is skipped to avoid a second set of ads.
     * While the store holds no list for the category, nothing is added.
     */
    void SetData(int strt) {
        Newsin60Items newsin60Items = BelratroDataStore.getInstance().getNewsin60Items(category);

        if (newsin60Items != null && newsin60Items.mNews60List != null) {
            // The store list holds every page loaded so far, which is why strt skips the videos
            // already wrapped.
            mVideoList = newsin60Items.mNews60List;
            setLocalCacheUrls(mVideoList);
            for (int i = strt; i < mVideoList.size(); i++) {
                items.add(new BelratroAdWrapper(i, 0, mVideoList.get(i)));
            }

            // Ads are placed only when some remain unused, meaning adList holds more ads than
            // currentAdPos.
            if (adsFetched && adList.getCount() > currentAdPos) {
                if (adsInit && strt == 0) {
                    LogUtils.LOGD(TAG, "Ads loaded on ad fetch");
                } else {
                    fillAdData(strt);
                    adsFillted = true;
                }

            }
        }


    }

    private void setLocalCacheUrls(List<NewsIn60> mVideoList) {
        // Keyed by remote file path. If two videos share a path, only the later one gets the local
        // path.
        HashMap<String, NewsIn60> newsIn60Map = new HashMap<>();
        for (NewsIn60 x : mVideoList) {
            newsIn60Map.put(x.filepath, x);
        }

        // get the Asset Cache Provider
        Uri mUri = AnaProviderContract.CONTENT_URI_FEEDS;
        Uri.Builder b = mUri.buildUpon();
        mUri = b.build();
        // get cursor containing all Asset Cache Items
        Cursor c = mActivity.getContentResolver().query(mUri, null, null, null, null, null);

        // move the cursor to the first entry
        if (c.moveToFirst()) {
            // iterate over the list of all entries in asset cache
            do {
                AnaFeedItem feedItem = new AnaFeedItem(c);
                if (newsIn60Map.containsKey(feedItem.getUrl())) {
                    NewsIn60 newsIn60Tmp = newsIn60Map.get(feedItem.getUrl());
                    if (newsIn60Tmp != null) {
                        newsIn60Tmp.localPath = VocUtils.getResourcePath(feedItem, getActivity());
                    }
                }
                // move to next record
            } while (c.moveToNext());
        }

        c.close();
    }

    private void fillAdData(int strt) {
        // The first ad goes in only once, at Adfirstpos. The loop then inserts one ad every
        // AdrepeatFeq + 1 slots until the list or the ads run out. Example: Adfirstpos 3,
        // AdrepeatFeq 4, 10 videos: ads go in at 3 and 8, and i = 13 exceeds the size of 12.
        if (currentAdPos == 0 && items.size() > Adfirstpos) {
            items.add(Adfirstpos, new BelratroAdWrapper(1, getAdItem()));
            lastAdspot = Adfirstpos;
        }
        // Because of the <= test, an ad may be appended at the very end. After a second page of 10
        // (size 22), ads go in at 13, 18 and 23.
        for (int i = lastAdspot + AdrepeatFeq + 1; i <= items.size() && adList.getCount() > currentAdPos; i = i + AdrepeatFeq + 1) {
            items.add(i, new BelratroAdWrapper(1, getAdItem()));
            lastAdspot = i;
        }
    }

    private void setAdapter() {
        // A view that comes back from the back stack is filled anew: the stored videos once, ads as
        // on the first show.
        items.clear();
        currentAdPos = 0;
        adsInit = false;
        SetData(0);


        belratroAdapter = new BelratroAdapter(getActivity(), R.layout.news_in_60_list_item, R.id.video_title, items, mSetCurrentItemListener, this, mOnClickOfNewsIn60Share, isCategory, isNumbered);
        mNewsIn60List.setAdapter(belratroAdapter);

        // The first focus check waits a second, so the list has laid out its children and their
        // surfaces.
        mHadHandler.sendEmptyMessageDelayed(PLAY_VIDEO, 1000);

        // Installs the scroll listener that loads later pages and starts playback when scrolling
        // stops.
        infiniteScroll();


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * creates media player
     * if exists then will not create a new one.
     */
    void createMediaPlayer() {

        // One player is reused for every video: reset between items, released only on pause or
        // when state is saved.
        if (mVideoPlayer == null) {
            mVideoPlayer = new MediaPlayer();
            mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    // The UI update waits 500 ms after start. It marks the item as playing, hides
                    // the spinner and applies the mute state remembered for this holder's id.
                    mHadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bringCurrentVideoToFront(true);
                            notifyDataSetChanged();
                            mPlayingVideoHolder.mProgressBar.setVisibility(View.INVISIBLE);

                            if (unMutedVideos.contains(mPlayingVideoHolder.mId)) {
                                if (mVideoPlayer != null) {
                                    mVideoPlayer.setVolume(1.0f, 1.0f);
                                }
                                mPlayingVideoHolder.mMute.setVisibility(View.GONE);
                            } else {
                                if (mVideoPlayer != null) {
                                    mVideoPlayer.setVolume(0.0f, 0.0f);
                                }
                                mPlayingVideoHolder.mMute.setVisibility(View.VISIBLE);
                            }
                            ((BelratroAdapter) mNewsIn60List.getAdapter()).notifyDataSetChanged();
                        }
                    }, 500);
                    // Playback starts muted, because playVideoInFocus set the volume to 0 before
                    // preparing; the delayed task may then unmute it.
                    mp.start();
                }
            });
            mVideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Restarting in this listener makes the video loop. The loop count rises at
                    // most once every 4 seconds: a 2-second clip is counted on about every third
                    // completion.
                    if (mPlayingNewsIn60 != null) {

                        // only perform action if 4 seconds have passed since last update
                        if (System.currentTimeMillis() > tStamp + (4 * 1000)) {
                            // refresh the last time stamp
                            tStamp = System.currentTimeMillis();
                            // increment the loop count for the video
                            mPlayingNewsIn60.videoLoopCount += 1;
                        }

                        // The label shows the server loop count plus the loops counted on this
                        // device.
                        mPlayingVideoHolder.mVideoLoops.setText(BelratroUtils.getFormattedLoopCount(mPlayingNewsIn60.loopCount + mPlayingNewsIn60.videoLoopCount));
                    }
                    mp.start();
                }
            });
            mVideoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // The error drops the loaded item and clears mCurrentVideoItem's local path.
                    // The focus check is then run again, which downloads a file when the focused
                    // item is not cached.
                    resetPreviouslyPlayingNewsIn60();
                    LogUtils.LOGD(TAG, "Media Player downloading video again");
                    mCurrentVideoItem.localPath = "";
                    playVideoInFocus();
                    return false;
                }
            });
        }
    }

    private void releaseMediaPlayer() {
        // The player is released and nulled, so the next createMediaPlayer builds a new one.
        mPlayingNewsIn60Index = -1;
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
    }

    private void playOrPausePlayer() {
        if (mVideoPlayer != null) {
            if (mVideoPlayer.isPlaying()) {
                mVideoPlayer.pause();
            } else {
                mVideoPlayer.start();
            }
        }
    }

    private void muteToggle() {
        if (mVideoPlayer != null) {
            // The mute icon's visibility is the mute state. Unmuted holder ids are kept, so a
            // video prepared again in onPrepared keeps its volume.
            if (mPlayingVideoHolder.mMute.getVisibility() == View.VISIBLE) {
                mVideoPlayer.setVolume(1.0f, 1.0f);
                unMutedVideos.add(mPlayingVideoHolder.mId);
                mPlayingVideoHolder.mMute.setVisibility(View.GONE);
            } else {
                mVideoPlayer.setVolume(0.0f, 0.0f);
                unMutedVideos.remove(mPlayingVideoHolder.mId);
                mPlayingVideoHolder.mMute.setVisibility(View.VISIBLE);
            }
        }
    }

    String getCountsJson() {
        List<ItemCountHolder> list = new ArrayList<>();
        // Analytics events are sent for each non-zero count on every call, and this runs on every
        // pause. Counts are therefore sent again each time.
        for (NewsIn60 tmp : mVideoList) {
            list.add(new ItemCountHolder(tmp.id, tmp.likesCount, tmp.shareCount, tmp.videoLoopCount));
            if (tmp.likesCount > 0) {
                mAnalytics.sendEvent("Like Count", "", tmp.title, tmp.likesCount);
            }
            if (tmp.shareCount > 0) {
                mAnalytics.sendEvent("Share Count", "", tmp.title, tmp.shareCount);
            }
            if (tmp.videoLoopCount > 0) {
                mAnalytics.sendEvent("Loop Count", "", tmp.title, tmp.videoLoopCount);
            }
        }

        CountsHolder countsHolder = new CountsHolder();
        countsHolder.videos = list;

        // Gson turns the holder into an object whose videos field lists one entry per video.
        Gson gson = new GsonBuilder().create();
        String jsonResponse = gson.toJson(countsHolder);
        LogUtils.LOGD(TAG, jsonResponse);
        return jsonResponse;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the video surface toggles mute, the shares view does nothing, and any other
            // clicked view acts as the back button.
            case R.id.vtv: {
                muteToggle();
            }
            break;
            case R.id.video_shares: {
                break;
            }
            default:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
        }
    }

    protected void playVideoInFocus() {

        boolean isServerRunning = false;
        int tries = 0;
        // Up to 10 attempts to start the media server, stopping early on success. An exception
        // ends the attempts at once and counts as a failure.
        while (!isServerRunning && (tries < 10)) {
            try {
                // start the media server
                VocServiceResult result = VocServiceWrapper.getInstance(getActivity()).startMediaServer();
                // did the server start or not?
                isServerRunning = result.isSuccess();
                // update value for retries so we can eventually stop
                tries++;
            } catch (Exception e) {
                LogUtils.LOGD(TAG, e.getMessage());
                isServerRunning = false;
                break;
            }
        }

        if (!isServerRunning) {
            LogUtils.LOGD(TAG, "Video cannot be played");
        } else {
            if (isAnyVideoInFocus()) {
                int currentVideoIndex = 0;
                try {
                    // This is the adapter position (first visible position plus child index). It
                    // stays 0 if the lookup throws.
                    currentVideoIndex = getNewsIn60InFocusIndex();
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, e.getMessage());
                }
                if (!isItAlreadyPlaying(currentVideoIndex)) {
                    // The old item is unloaded before the new one is looked up, so at most one
                    // item is ever marked as playing.
                    resetPreviouslyPlayingNewsIn60();
                    BelratroAdWrapper belratroAdWrapper = ((BelratroAdWrapper) mNewsIn60List.getAdapter().getItem(currentVideoIndex));
                    // type 1 marks an ad entry
                    if (belratroAdWrapper.getType() != 1) {

                        NewsIn60 newsIn60Item = ((BelratroAdWrapper) mNewsIn60List.getAdapter().getItem(currentVideoIndex)).getAsVix();
                        viewedSet.add(newsIn60Item.id);
                        if (!newsIn60Item.isPathEmpty()) {

                            // An uncached video is only queued for download; the download posts
                            // PLAY_VIDEO when done, and that message brings the flow back here.
                            if (!newsIn60Item.isCached()) {
                                cacheVideoAtIndex(newsIn60Item);
                            } else {
                                View focusedView = getNewsIn60InFocusView();

                                mPlayingVideoHolder = (BelratroAdapter.Holder) focusedView.getTag();

                                // The holder's TextureView may not have its surface yet, so the
                                // check is tried again 100 ms later.
                                if (mPlayingVideoHolder.mVtv.getSurfaceTexture() != null) {
                                    mPlayingNewsIn60Index = currentVideoIndex;
                                    createMediaPlayer();
                                    mPlayingNewsIn60 = newsIn60Item;
                                    try {
                                        Log.d("PLAYVIDEO", "PLAYING VIDEO:" + newsIn60Item.localPath);
                                        // Data source, surface, stream and zero volume must all be
                                        // set before prepareAsync; onPrepared then starts
                                        // playback.
                                        mVideoPlayer.setDataSource(newsIn60Item.localPath);
                                        mVideoPlayer.setSurface(new Surface(mPlayingVideoHolder.mVtv.getSurfaceTexture()));
                                        mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        mVideoPlayer.setVolume(0, 0);
                                        mVideoPlayer.prepareAsync();
                                    } catch (IOException e) {
                                        cacheVideoAtIndex(newsIn60Item);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        LogUtils.LOGD(TAG, e.getMessage());
                                    }
                                } else {
                                    mHadHandler.sendEmptyMessageDelayed(PLAY_VIDEO, 100);
                                }

                            }

                        }
                    }
                }
            } else {
                resetPreviouslyPlayingNewsIn60();
            }
        }

    }

    /**
     * Scans the visible rows from top to bottom and takes the first whose media container lies
     * strictly inside the list. Example: first visible position 7, second child fully visible,
     * result 8. A row with no container (an ad), or one that throws, sets -2, which stays unless a
     * later row matches. So -1 means no ad rows and no row fully in view.
     */
    public int getNewsIn60InFocusIndex() {

        int focusedView = NO_VIEW_IN_FOCUS;
        int count = mNewsIn60List.getChildCount();
        View visbleView;
        for (int index = 0; index < count; index++) {
            try {
                visbleView = mNewsIn60List.getChildAt(index);

                BelratroAdapter.Holder holder = (BelratroAdapter.Holder) visbleView.getTag();

                if (null != holder.mMultiMediaContainer) {

                    int listHeight = mNewsIn60List.getHeight();

                    int itemTop = visbleView.getTop() + holder.mMultiMediaContainer.getTop();

                    int itemBottom = visbleView.getTop() + holder.mMultiMediaContainer.getBottom();

                    // Both bounds are strict: a container whose top is exactly at the list's top
                    // edge does not count.
                    if ((itemTop > 0) && (itemBottom < listHeight)) {
                        focusedView = mNewsIn60List.getFirstVisiblePosition()
                                + index;
                        break;
                    }
                } else {
                    focusedView = AD_VIEW_IN_FOCUS;
                }
            } catch (Exception ignore) {
                focusedView = AD_VIEW_IN_FOCUS;
            }
        }

        return focusedView;
    }

    /**
     * checks if any video content is in focus
     * @return true if any video content is in focus
     */
    public boolean isAnyVideoInFocus() {
        int currentVideoIndex = getFocusedVideoIndex(mNewsIn60List);
        return (currentVideoIndex >= 0);
    }

    private void resetVideoItem() {
        mPlayingNewsIn60Index = -1;
        mPlayingNewsIn60 = null;
    }

    /**
     * Same visibility test as getNewsIn60InFocusIndex, but it returns the child index within the
     * visible rows, not the adapter position.
     */
    public int getFocusedVideoIndex(AbsListView listView) {
        int focusedView = NO_VIEW_IN_FOCUS;
        int count = listView.getChildCount();
        View fistView;
        for (int index = 0; index < count; index++) {
            try {
                fistView = listView.getChildAt(index);

                BelratroAdapter.Holder holder = (BelratroAdapter.Holder) fistView.getTag();
                int listHeight = listView.getHeight();
                if (null != holder.mMultiMediaContainer) {

                    int itemTop = fistView.getTop() + holder.mMultiMediaContainer.getTop();

                    int itemBottom = fistView.getTop() + holder.mMultiMediaContainer.getBottom();
                    if ((itemTop > 0) && (itemBottom < listHeight)) {
                        focusedView = index;
                        break;
                    }
                } else {
                    focusedView = AD_VIEW_IN_FOCUS;
                }
            } catch (Exception ignore) {
                focusedView = AD_VIEW_IN_FOCUS;
            }
        }
        return focusedView;
    }

    public boolean isItAlreadyPlaying(int currentVideoIndex) {
        // Compared with the adapter position, so it only matches while the same row remains loaded
        // in the player.
        return (currentVideoIndex == mPlayingNewsIn60Index);
    }

    void resetPreviouslyPlayingNewsIn60() {
        // Order matters: bringCurrentVideoToFront reads mPlayingNewsIn60, so it must run before
        // resetVideoItem clears it.
        if (null != mPlayingNewsIn60) {
            resetMediaPlayer();
            bringCurrentVideoToFront(false);
            resetVideoItem();
        }
    }

    private void resetMediaPlayer() {
        if (mVideoPlayer != null) {
            // reset returns the player to its idle state, so setDataSource can be called on it
            // again.
            mVideoPlayer.reset();
        }
        mPlayingNewsIn60Index = -1;
    }

    /**
     * brings the current video to front when starts playing
     */
    protected void bringCurrentVideoToFront(boolean state) {
        // Sets the playing flag on the item and refreshes the list, so that row is drawn again.
        if (null != mPlayingNewsIn60) {
            mPlayingNewsIn60.setCurrentPlaying(state);
            notifyDataSetChanged();
        }
    }

    private void notifyDataSetChanged() {
        if (null != belratroAdapter) {
            belratroAdapter.notifyDataSetChanged();
        }
    }

    /**
     * adds the video for caching
     */
    protected void cacheVideoAtIndex(NewsIn60 videoIndex) {
        LogUtils.LOGD(TAG, "call for caching video at " + videoIndex);
        VolleyRequestQueue.getInstance(getActivity()).getRequestQueue();
        final NewsIn60 newsIn60 = videoIndex;
        // isQued stops the same item from being queued twice while a download is running. It is
        // cleared when the written file is handed back in onPostExecute, or when the download
        // fails.
        if (!newsIn60.isAd() && !newsIn60.isCached() && !newsIn60.isQued) {
            Log.d("VIDEOCACHE", "CACHIN VIDEO:" + newsIn60.filepath);
            newsIn60.isQued = true;
            cacheVideo(getActivity(), newsIn60, new Response.Listener<byte[]>() {

                @Override
                public void onResponse(byte[] response) {

                    HashMap<String, Object> stat = new HashMap<String, Object>();

                    if (response != null) {
                        try {
                            // to rename the file
                            String filename = System.currentTimeMillis() + FileUtils.getExtension(newsIn60.filepath);

                            Log.d("DEBUG::RESUME FILE NAME", filename);

                            File file = null;

                            try {

                                // setting the values in bytes
                                long total = response.length;

                                // initializing the input stream
                                InputStream input = new ByteArrayInputStream(response);

                                // retrieving the path for file storage
                                File path = FileUtils.getDiskCacheDir(getActivity(), CACHE_DIR);

                                // creating the file for storage
                                file = new File(path, filename);

                                // putting the value to the hashmap for update info
                                stat.put("resume_path", file.toString());

                                // output stream to write the file to the sdcard
                                BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));

                                // data to hold the data
                                byte data[] = new byte[1024];
                                long total_progress = 0;
                                int count;
                                // Copies the response into the disk cache folder in blocks of up
                                // to 1024 bytes.
                                while ((count = input.read(data)) != -1) {

                                    // incrementing the total progress
                                    total_progress += count;

                                    // writing data to the file stream
                                    output.write(data, 0, count);
                                }

                                // flushing the stream and closing the relevant resources
                                output.flush();
                                output.close();
                                input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            final File finalFile = file;

                            // The local path is set in doInBackground. onPostExecute then runs on
                            // the main thread, where it posts PLAY_VIDEO and clears isQued, so the
                            // focus check finds the item cached.
                            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {

                                    if (finalFile != null) {
                                        newsIn60.localPath = finalFile.getAbsolutePath();
                                        LogUtils.LOGD(TAG, "Cached  video @" + newsIn60.localPath);
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    LogUtils.LOGD(TAG, "Cached" + " video");
                                    mHadHandler.sendEmptyMessageDelayed(PLAY_VIDEO, 0);
                                    newsIn60.isQued = false;
                                }
                            };
                            task.execute();
                        } catch (Exception e) {
                            Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                            e.printStackTrace();
                        }
                    }
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtils.LOGE(TAG, error.getMessage());
                    error.printStackTrace();
                    // Clearing the flag on failure lets a later focus check queue the download
                    // again.
                    newsIn60.isQued = false;
                }
            });

        }
    }

    protected void cacheVideo(Context ctx, NewsIn60 newsIn60, Response.Listener listener, Response.ErrorListener errorListener) {
        RequestQueue requestQueue = VolleyRequestQueue.getInstance(ctx).getRequestQueue();
        String filePath = newsIn60.filepath;
        if (filePath.contains("vine")) {
        }
        // building the request
        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, filePath,
                listener, errorListener, null);
        // 60-second timeout with one retry and a backoff multiplier of 1.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(60000, 1, 1);
        request.setRetryPolicy(policy);

        // setting tag for the request
        request.setTag(NEWS_IN_60);
        // adding it to the request queue
        requestQueue.add(request);
    }

    /**
     * Returns the first visible row whose media container is fully inside the list. If none is, it
     * returns the last row scanned, or null for an empty list. playVideoInFocus only calls it
     * after a fully visible row was found.
     */
    public View getNewsIn60InFocusView() {

        int count = mNewsIn60List.getChildCount();
        View visbleView = null;
        for (int index = 0; index < count; index++) {
            try {
                visbleView = mNewsIn60List.getChildAt(index);
                BelratroAdapter.Holder holder = (BelratroAdapter.Holder) visbleView.getTag();
                if (holder.mMultiMediaContainer != null) {


                    int listHeight = mNewsIn60List.getHeight();

                    int itemTop = visbleView.getTop() + holder.mMultiMediaContainer.getTop();

                    int itemBottom = visbleView.getTop() + holder.mMultiMediaContainer.getBottom();

                    if ((itemTop > 0) && (itemBottom < listHeight)) {
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }


        return visbleView;
    }

    private void setCurrentView(AbsListView listView) {
        // Called when scrolling stops, storing the top visible row.
        mCurrentView = listView.getChildAt(0);
    }

    public NewsIn60 getmNewsIn60Item() {
        return mCurrentVideoItem;
    }

    public void showPopup(Context ctx, View view) {
        PopupMenu popup = new PopupMenu(ctx, view);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    public void ShowWebviewDialog(Context ctx, String title, String url) {
        BelratroUtils.ShowWebviewDialog(ctx, title, url);
    }

    void clearFragmentBackStack() {
        FragmentManager fm = ((HomeActivity) getContext()).getSupportFragmentManager();
        // The count is re-read on each pass. Since popBackStack only queues the pop, one pop is
        // queued per entry present.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        HomeActivity activity = (HomeActivity) getActivity();
        LogUtils.LOGD(TAG, "onReceiveResult for page " + mPage + " of " + HomeActivity.currContentUrl + " @ " + ((mPage - 1) * ConfigHandler.getInstance(getActivity(), null).getConfig().getPageSizeInt()));
        // Appends the new page, starting after the pages already wrapped. Example: page size 10
        // and mPage 3 give a start of 20, so videos from index 20 on are added.
        SetData((mPage - 1) * ConfigHandler.getInstance(getActivity(), null).getConfig().getPageSizeInt());
        belratroAdapter.notifyDataSetChanged();
        mProgressBar.setVisibility(View.INVISIBLE);
        // Installs a fresh endless-scroll listener once the new rows are in the list.
        infiniteScroll();

    }

    public void onOpen() {
        // Pauses only when playing and remembers that it did, so onClose resumes only playback
        // that this method stopped.
        if (mVideoPlayer != null && mVideoPlayer.isPlaying()) {
            mVideoPlayer.pause();
            isPaused = true;
        }
    }

    public void onClose() {
        if (isPaused) {
            playOrPausePlayer();
            isPaused = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item already in the menu, so this screen shows none.
        menu.clear();
    }

    void infiniteScroll() {
        mNewsIn60List.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                HomeActivity activity = (HomeActivity) getActivity();

                // load more data if there is content to be fetched
                if (!HomeActivity.currContentCategory.equalsIgnoreCase("My Liked Videos") &&
                        (mPage * ConfigHandler.getInstance(getActivity(), null).getConfig().getPageSizeInt()) < BelratroDataStore.getInstance().getNewsin60Items(category).total) {
                    mPage++;
                    mProgressBar.setVisibility(View.VISIBLE);
                    belratroHandler.requestContent(getActivity(), HomeActivity.currContentUrl, mPage);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                switch (scrollState) {
                    // Playback is chosen only when scrolling stops; while dragging or flinging,
                    // the current video keeps playing.
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        setCurrentView(view);
                        playVideoInFocus();
                        break;
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                    case OnScrollListener.SCROLL_STATE_FLING:
                        break;
                }
            }
        });
    }


    @Override
    public void onDetach() {
        // Detaching only mutes the player; releasing it is left to onPause and
        // onSaveInstanceState.
        if (mVideoPlayer != null) {
            mVideoPlayer.setVolume(0, 0);
        }
        super.onDetach();
    }

    /**
     * The host activity must implement this; it is cast in onAttach and passed to the adapter for
     * share actions.
     */
    public interface OnClickOfNewsIn60Share {
        void onClickOfShare();

        void onVideoShare();

    }
}
