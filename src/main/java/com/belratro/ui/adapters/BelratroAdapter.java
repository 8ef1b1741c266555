/*
 * Backs a list that mixes video news rows with native ad rows, and picks the row kind from each
 * wrapped item's type. News rows are inflated once and their child views are cached in a Holder
 * kept as the view tag. Each getView call then rebinds the row: text, colours from the config,
 * like state from the content provider, and click, touch and long-press handlers. Holder sends
 * taps on the video, like and share views back through the listeners given to the constructor, and
 * reads the bound item from view tags. The constructor fills static context and analytics fields
 * that the static updateDB methods and Holder rely on, so an adapter must be built before any of
 * them runs.
 */
package com.belratro.ui.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.reach.IAdItem;
import com.belratro.R;
import com.belratro.io.ConfigHandler;
import com.belratro.io.model.NewsIn60;
import com.belratro.io.model.BelratroAdWrapper;
import com.belratro.provider.ContentProviderUtils;
import com.belratro.ui.HomeActivity;
import com.belratro.ui.fragments.LoadingFragment;
import com.belratro.ui.fragments.BelratroFragment;
import com.belratro.util.AnalyticsWrapper;
import com.belratro.util.NewsIn60TextureView;
import com.belratro.util.BelratroUtils;
import com.belratro.util.io.VolleyRequestQueue;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Custom Adapter the populates List with Belratro Data
 */
public class BelratroAdapter extends BaseAdapter {
    /**
     * Application context, static so that the static updateDB methods and the static Holder class
     * can reach it; each new adapter overwrites it.
     */
    private static Context context;
    /**
     * The context as passed in, used to start browser activities and, cast to HomeActivity, to
     * swap fragments.
     */
    private final Context mContext;
    /**
     * Shared by all rows; set by each constructor and read by Holder's click handlers.
     */
    private static AnalyticsWrapper mAnalytics;
    HashMap<String, String> mLikesMap;
    private LayoutInflater layoutInflater;
    private ArrayList<BelratroAdWrapper> objectList;
    private View.OnClickListener mOncOnClickListener;
    /**
     * Notified on share taps and on long presses of the video from any row.
     */
    private BelratroFragment.OnClickOfNewsIn60Share mOnClickOfNewsIn60Share;
    /**
     * Receives setCurrentItem on every news bind and on shares, and setLikesHashMap on every like
     * toggle.
     */
    private SetCurrentItemListener mSetCurrentItemListener;
    /**
     * Supplies the category colour codes and the category url template read during binding.
     */
    private ConfigHandler mConfigHandler;
    /**
     * When true, the coloured category header is shown and opens a category list on tap; otherwise
     * it is hidden.
     */
    private boolean isCategory = false;
    /**
     * When true, the two-digit item number is shown for the first ten items.
     */
    private boolean isnumbered = false;

    /**
     * Keeps a reference to the caller's list, so later changes to it appear after
     * notifyDataSetChanged; also loads the config singleton and the analytics wrapper.
     */
    public BelratroAdapter(Context ctx, int resource, int video_title, ArrayList<BelratroAdWrapper> objects, SetCurrentItemListener listener, View.OnClickListener clickListener, BelratroFragment.OnClickOfNewsIn60Share onClickOfNewsIn60Share, boolean showLabel, boolean showNumber) {
        objectList = objects;
        layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSetCurrentItemListener = listener;
        mConfigHandler = ConfigHandler.getInstance(ctx, null);
        mOncOnClickListener = clickListener;
        mOnClickOfNewsIn60Share = onClickOfNewsIn60Share;
        context = ctx.getApplicationContext();
        mContext = ctx;
        mAnalytics = AnalyticsWrapper.getAnalyticsWrapper(context);
        isCategory = showLabel;
        isnumbered = showNumber;
    }

    /**
     * Called from Holder when a tap likes a video; passes the item's id, title, image, file path
     * and link to ContentProviderUtils.updateReadStatus.
     */
    static void updateDB(String id, String title, String thumbnail, String media, String link) {
        ContentProviderUtils.updateReadStatus(context, id, title, thumbnail, media, link);
    }

    /**
     * Called from Holder when a tap unlikes a video; hands the id to ContentProviderUtils.unLike.
     */
    static void updateDB(String id) {
        ContentProviderUtils.unLike(context, id);
    }

    /**
     * Type 0 items are news rows bound through a cached Holder, and any other type is handled as
     * an ad. The list recycles views by getItemViewType, so a non-null convertView here was built
     * for the same type and already carries the matching tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BelratroAdWrapper item = objectList.get(position);
        // Here we can store our ad in holder, or do anything else as per our requirement
        if (item.getType() == 0) {
            if (convertView == null) {
                convertView = getNewsView(position, convertView, parent);
            }
            // The Holder comes from the tag set in getNewsView, whether the view was just inflated
            // or recycled.
            Holder holder = (Holder) convertView.getTag();
            setBelratroData(holder, position);
        } else {
            NativeHolder holder = new NativeHolder();
            if (convertView == null) {
                // An ad view is inflated only when there is nothing to recycle; the ad content is
                // bound below on every call.
                convertView = getAdView(convertView, item.getAsAdItem(), holder);
            }
            // Now convertView holds our ad view, so we only need to bind the data to it
            setAdData(convertView, item.getAsAdItem());
        }

        return convertView;
    }

    private View getAdView(View convertView, IAdItem nativeAd, NativeHolder holder) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_ad_item, null);
            convertView.setTag(holder);
        }

        return convertView;
    }

    /**
     * Maps the ad's "title" and "media.container" fields to the ad_title and container views by
     * matching array index; a null ad leaves the view as it was.
     */
    private void setAdData(View convertView, IAdItem nativeAd) {
        if (nativeAd != null) {
            nativeAd.bind(
                    convertView,
                    new String[]{"title", "media.container"},
                    new int[]{R.id.ad_title, R.id.container});

        }
    }

    @Override
    public int getCount() {
        return objectList.size();
    }

    @Override
    public Object getItem(int position) {
        return objectList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids do not stay with an item when the list changes.
        return position;
    }

    /**
     * Inflates the news layout and caches every child view in a new Holder, then wires Holder's
     * own click handlers through init; a recycled view just returns its existing Holder.
     */
    private View getNewsView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.news_in_60_list_item, null);
            holder = new Holder(mSetCurrentItemListener, mOncOnClickListener, mOnClickOfNewsIn60Share);
            holder.mVideoNumber = (TextView) convertView.findViewById(R.id.video_number);
            holder.mVideoSection = (TextView) convertView.findViewById(R.id.video_section);
            holder.mHeaderBorder = (LinearLayout) convertView.findViewById(R.id.header_border);
            holder.mSoruce = (TextView) convertView.findViewById(R.id.s_content);
            holder.mCredits = (TextView) convertView.findViewById(R.id.c_content);
            holder.mSoruceLabel = (TextView) convertView.findViewById(R.id.s_label);
            holder.mCreditsLabel = (TextView) convertView.findViewById(R.id.c_label);
            holder.mVideoTitle = (TextView) convertView.findViewById(R.id.video_title);
            holder.mVideoLikes = (TextView) convertView.findViewById(R.id.video_likes);
            holder.mVideoShares = (TextView) convertView.findViewById(R.id.video_shares);
            holder.mMultiMediaContainer = (FrameLayout) convertView.findViewById(R.id.news_video_view);
            holder.mVideoLoops = (TextView) convertView.findViewById(R.id.video_loops);
            // Registers a layout listener that sizes the media box once its width is known.
            updateVideoViewHeight(holder.mMultiMediaContainer);
            holder.mVideoThumbnail = (NetworkImageView) convertView.findViewById(R.id.iv_newsin60sec_thumbnail);
            holder.mMute = (ImageView) convertView.findViewById(R.id.mute);
            holder.mVtv = (NewsIn60TextureView) convertView.findViewById(R.id.vtv);
            holder.mProgressBar = (ImageView) convertView.findViewById(R.id.pb_news_60);
            holder.mVinelogo = (ImageView) convertView.findViewById(R.id.vine_logo);
            holder.mSourceImage = (ImageView) convertView.findViewById(R.id.s_image);
            // init must come after the findViewById calls, since it sets listeners on mVtv,
            // mVideoLikes and mVideoShares.
            holder.init();
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ViewGroup.LayoutParams params = holder.mMultiMediaContainer.getLayoutParams();
        // Width divided by 1.3333 gives a 4:3 box; a width of 1080 gives a height of 810.
        params.height = (int) (convertView.getWidth() / 1.3333);

        return convertView;
    }

    /**
     * This method sets the Item type VIX.
     *
     * @param holder   - ViewHolder pattern
     * @param position - position of the item
     */
    private void setBelratroData(final Holder holder, int position) {
        final NewsIn60 item = ((BelratroAdWrapper) getItem(position)).getAsVix();

        // First we bring the video to front if it is currently playing, otherwise the thumbnail
        bringVideoToFront(holder, item);

        if (item != null) {
            holder.mId = item.id;
            // itemPos is zero based and is shown one based with at least two digits: itemPos 0
            // shows "01", 8 shows "09", 9 shows "10" and 99 shows "100".
            if (item.itemPos < 9) {
                holder.mVideoNumber.setText("0" + (item.itemPos + 1));
            } else {
                holder.mVideoNumber.setText("" + (item.itemPos + 1));
            }
            // The loader animation is set and restarted on each bind; the drawable must be an
            // AnimationDrawable or the cast below fails.
            holder.mProgressBar.setBackgroundResource(R.drawable.vixtyloader);
            final AnimationDrawable frameAnimation = (AnimationDrawable) holder.mProgressBar.getBackground();

            frameAnimation.start();
            holder.mVideoSection.setText(item.category);
            holder.mVideoTitle.setText(item.title);
            // Credits are shown when the item has them and hidden otherwise, so a recycled row
            // does not keep the credits of an earlier item.
            if (!TextUtils.isEmpty(item.credits)) {
                holder.mCredits.setText(item.credits);
                holder.mCredits.setVisibility(View.VISIBLE);
                holder.mCreditsLabel.setVisibility(View.VISIBLE);
            } else {
                holder.mCredits.setVisibility(View.GONE);
                holder.mCreditsLabel.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(item.source)) {
                // Without a story link the source text has its click listener cleared, so a
                // recycled row does not keep the listener, and link, of an earlier item.
                if (!TextUtils.isEmpty(item.storylink)) {
                    holder.mSoruce.setText(item.source);
                    holder.mSoruce.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openLink(item.storylink);
                            mAnalytics.sendEvent("Source", item.source, item.id);
                        }
                    });
                } else {
                    holder.mSoruce.setText(item.source);
                    holder.mSoruce.setOnClickListener(null);
                }
                // The source label is shown whenever the item has a source, including the Vine
                // case.
                holder.mSoruce.setVisibility(View.VISIBLE);
                holder.mSoruceLabel.setVisibility(View.VISIBLE);
                // For a Vine source the text is made INVISIBLE, keeping its space, while the label
                // stays; the logo and source image are shown instead, and a tap on the image opens
                // the same story link and logs a "Vine" source event.
                if (item.source.equalsIgnoreCase("vine")) {
                    holder.mVinelogo.setVisibility(View.VISIBLE);
                    holder.mSoruce.setVisibility(View.INVISIBLE);
                    holder.mSourceImage.setVisibility(View.VISIBLE);
                    holder.mSourceImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openLink(item.storylink);
                            mAnalytics.sendEvent("Source", "Vine", item.id);
                        }
                    });
                } else {
                    holder.mSourceImage.setVisibility(View.INVISIBLE);
                    holder.mVinelogo.setVisibility(View.INVISIBLE);
                }
            } else {
                // With no source, all four source views become INVISIBLE and keep their layout
                // space.
                holder.mSoruce.setVisibility(View.INVISIBLE);
                holder.mSoruceLabel.setVisibility(View.INVISIBLE);
                holder.mVinelogo.setVisibility(View.INVISIBLE);
                holder.mSourceImage.setVisibility(View.INVISIBLE);
            }

            int catColor;
            // Colour falls back from the category's own code, to the "default" code, to black.
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // the config must hold valid colour strings.
            if (mConfigHandler.getConfig().getColorCode(item.category) != null) {
                catColor = Color.parseColor(mConfigHandler.getConfig().getColorCode(item.category));
            } else if (mConfigHandler.getConfig().getColorCode("default") != null) {
                catColor = Color.parseColor(mConfigHandler.getConfig().getColorCode("default"));
            } else {
                catColor = Color.parseColor("#000000");
            }

            // Numbers show only when numbering is on and itemPos is 0 to 9, which are the labels
            // "01" to "10".
            if (isnumbered && item.itemPos < 10) {
                holder.mVideoNumber.setVisibility(View.VISIBLE);
            } else {
                holder.mVideoNumber.setVisibility(View.GONE);
            }
            holder.mVideoNumber.setTextColor(catColor);
            holder.mVideoSection.setTextColor(catColor);
            holder.mHeaderBorder.setBackgroundColor(catColor);
            holder.mSoruce.setTextColor(catColor);
            holder.mSoruce.setLinkTextColor(catColor);
            holder.mVtv.mVideoItem = item;
            // Returns true for every event, so the container consumes the touches it receives, and
            // it toggles only on ACTION_UP. A visible mute icon means muted: one tap clears
            // isSilent and hides the icon, and the next tap sets it and shows the icon again.
            holder.mMultiMediaContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getActionMasked() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                    if (holder.mMute.getVisibility() == View.VISIBLE) {
                        item.isSilent = false;
                        holder.mMute.setVisibility(View.INVISIBLE);
                    } else {
                        item.isSilent = true;
                        holder.mMute.setVisibility(View.VISIBLE);
                    }

                    return true;
                }
            });
            holder.mVideoThumbnail.setDefaultImageResId(R.drawable.belratro_holder);
            // Loads the full image through Volley's shared ImageLoader and shows belratro_holder
            // until the image arrives.
            holder.mVideoThumbnail.setImageUrl(item.fullImage, VolleyRequestQueue.getInstance(context).getImageLoader());
            if (!isCategory) {
                holder.mHeaderBorder.setVisibility(View.GONE);
            } else {
                holder.mHeaderBorder.setVisibility(View.VISIBLE);
                // A tap puts a LoadingFragment into belratro_container, passing the category name
                // and the url from buildCategoryUrl; mContext must be a HomeActivity or the cast
                // fails at tap time.
                holder.mHeaderBorder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment fragment = new LoadingFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("category", item.category);
                        bundle.putString("url", buildCategoryUrl(item));
                        fragment.setArguments(bundle);
                        mAnalytics.sendEvent("category Slug Click", item.category, "");
                        ((HomeActivity) mContext).getSupportFragmentManager().beginTransaction()
                                .replace(R.id.belratro_container, fragment)
                                .commit();
                    }
                });
            }

            /**
             * Using content provider to check whether the news is liked or not.
             */
            if (item.isLiked || ContentProviderUtils.IsItemRead(context, item.id)) {
                // An item counts as liked if its flag is set or the content provider has a record
                // for its id; either way likesCount is forced to 1 before the count text below is
                // built.
                holder.mVideoLikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_on, 0, 0, 0);
                item.likesCount = 1;
            } else {
                // The icon is reset here so a recycled row does not keep an earlier item's like
                // icon.
                holder.mVideoLikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_off, 0, 0, 0);
                holder.mVideoLikes.setEnabled(true);
            }

            // Count texts change only when like or share is non-null; otherwise a recycled row
            // keeps the text it already had.
            if (item.like != null) {
                holder.mVideoLikes.setText(BelratroUtils.getNewsDigestFinalCount(item.like, item.likesCount));
            }
            if (item.share != null) {
                holder.mVideoShares.setText(BelratroUtils.getNewsDigestFinalCount(item.share, item.shareCount));
            }

            /**
             * This method is used to display the loop count of a BelraTro news.
             */
            setLoopCount(holder, item);
            // Holder's click handlers read these tags, so they must be set on every bind.
            holder.mVideoLikes.setTag(item);
            holder.mVideoShares.setTag(item);
            // Runs on every bind, so the listener's current item is the most recently bound row.
            mSetCurrentItemListener.setCurrentItem(item);
        }
    }

    /**
     * This method is called to open the source link of the news
     *
     * @param url
     */
    private void openLink(String url) {
        // Null or empty urls are ignored. ActivityNotFoundException is caught, so a link that no
        // installed app can open only prints a stack trace.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            mContext.startActivity(browserIntent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method that sets the loop count of a particular news item
     * from its loop count and video loop count.
     *
     * @param holder
     * @param item
     */
    private void setLoopCount(Holder holder, NewsIn60 item) {
        try {
            // The sum is passed to Long.valueOf and then formatted; if that throws
            // NumberFormatException, the raw loopCount is shown instead.
            holder.mVideoLoops.setText(BelratroUtils.getFormattedLoopCount(Long.valueOf(item.loopCount + item.videoLoopCount)));
        } catch (NumberFormatException nfe) {
            holder.mVideoLoops.setText(item.loopCount + "");
            nfe.printStackTrace();
        }
    }

    /**
     * This method sets the height of the view to a 4:3 ratio of its width
     * once it has been laid out.
     *
     * @param view
     */
    private void updateVideoViewHeight(final View view) {
        // Width is known only after layout, so the height is set in a global layout pass.
        // removeOnGlobalLayoutListener exists from Jelly Bean on, so on older versions the
        // listener stays registered and reapplies the height on every layout.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = (int) (view.getWidth() / 1.3333);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * This method brings the textureview to front, if the video of the current item is playing
     *
     * @param holder   - holder pattern
     * @param belratroNew - belratro item to be checked
     */
    private void bringVideoToFront(Holder holder, NewsIn60 belratroNew) {
        // A playing item has its texture view raised above the thumbnail; otherwise the thumbnail
        // is raised and made visible so that it covers the video view.
        if (belratroNew.isCurrentPlaying()) {
            Log.d("LASTITEM", belratroNew.title + " PLAYING ");
            holder.mVtv.bringToFront();
        } else {
            Log.d("LASTITEM", belratroNew.title + " NOT PLAYING");
            holder.mVideoThumbnail.bringToFront();
            holder.mVideoThumbnail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The wrapper's type is also the view type index, so it must be 0 or 1 to fit
     * getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        BelratroAdWrapper item = objectList.get(position);
        return item.getType();
    }

    @Override
    public int getViewTypeCount() {
        // One view type for news rows and one for ads.
        return 2;
    }

    /**
     * This method builds the url to be loaded for category list, when user clicks on category slug
     *
     * @param mNewsIn60 - item on which user clicked
     * @return formatted url to get the belratro list of particular category
     */
    private String buildCategoryUrl(NewsIn60 mNewsIn60) {
        // Fills the config's category detail url template: "@size" becomes the page size and
        // "@category_id" the item's category id. For example, a template ending
        // "?c=@category_id&n=@size" with page size "20" and id "7" ends "?c=7&n=20".
        String url = ConfigHandler.getInstance(context, null).getConfig().getCategoryDetailUrl();
        url = url.replace("@size", ConfigHandler.getInstance(context, null).getConfig().getPageSize());
        return url.replace("@category_id", mNewsIn60.category_id);
    }

    // Content container for ad object
    private static class NativeHolder {
        public IAdItem nativeAd;
    }

    /**
     * Implemented by the host; setLikesHashMap receives the id of the item whose like was just
     * toggled.
     */
    public interface SetCurrentItemListener {
        void setCurrentItem(NewsIn60 newsIn60);

        void setLikesHashMap(String key);
    }

    /**
     * This class hold all the view id's of a view
     * To avoid calling findViewbyId each time when we inflate a view, since it is an costly operation
     */
    public static class Holder implements View.OnClickListener, View.OnLongClickListener {
        public TextView mVideoNumber;
        public TextView mVideoSection;
        public LinearLayout mHeaderBorder;
        public TextView mSoruce;
        public TextView mCredits;
        public TextView mSoruceLabel;
        public TextView mCreditsLabel;
        public TextView mVideoTitle;
        public TextView mVideoLikes;
        public TextView mVideoShares;
        public FrameLayout mMultiMediaContainer;
        public TextView mVideoLoops;
        public NetworkImageView mVideoThumbnail;
        public ImageView mMute;
        public NewsIn60TextureView mVtv;
        public View.OnClickListener onClickListener;
        public SetCurrentItemListener mSetCurListener;
        public RelativeLayout mAdcontainerVideo;
        public Button madbtnVideoCta;
        public TextView mAdtvVideoTitle;
        public String mId;
        public boolean mPaused;
        public ImageView mProgressBar;
        public ImageView mVinelogo;
        public ImageView mSourceImage;
        private final BelratroFragment.OnClickOfNewsIn60Share mOnClickOfNewsIn60Share;

        /**
         * Keeps the adapter's listeners; getNewsView assigns the views afterward and then calls
         * init.
         */
        Holder(SetCurrentItemListener listener, View.OnClickListener clickListener, BelratroFragment.OnClickOfNewsIn60Share onClickOfNewsIn60Share) {
            mSetCurListener = listener;
            onClickListener = clickListener;
            mOnClickOfNewsIn60Share = onClickOfNewsIn60Share;
        }

        public void init() {
            mVtv.setOnClickListener(this);
            mVideoLikes.setOnClickListener(this);
            mVideoShares.setOnClickListener(this);
            mVtv.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tags read below are set on every bind in setBelratroData, so each tap acts on the
            // item shown in this row now.
            switch (v.getId()) {
                case R.id.vtv:
                    // Video taps go to the adapter's click listener when one was given; a null
                    // listener is allowed and the tap is ignored.
                    if (onClickListener != null) {
                        onClickListener.onClick(v);
                    }
                    break;
                case R.id.video_likes:
                    NewsIn60 newsIn60 = (NewsIn60) mVideoLikes.getTag();
                    // The database decides whether this tap likes or unlikes the video
                    if (!ContentProviderUtils.IsItemRead(context, newsIn60.id)) {
                        // A like sets isLiked and a count of 1, shows like_on, tells the host and
                        // stores the item through updateDB. The unlike branch mirrors it with 0,
                        // like_off and the unLike call.
                        mAnalytics.sendEvent("Like", newsIn60.id, "");
                        newsIn60.isLiked = true;
                        newsIn60.likesCount = 1;
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_on, 0, 0, 0);
                        mSetCurListener.setLikesHashMap(newsIn60.id);
                        ((TextView) v).setText(BelratroUtils.getNewsDigestFinalCount(newsIn60.like, newsIn60.likesCount));
                        v.setEnabled(true);
                        updateDB(newsIn60.id, newsIn60.title, newsIn60.fullImage, newsIn60.filepath, newsIn60.link);
                    } else {
                        mAnalytics.sendEvent("UnLike", newsIn60.id, "");
                        newsIn60.isLiked = false;
                        newsIn60.likesCount = 0;
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_off, 0, 0, 0);
                        mSetCurListener.setLikesHashMap(newsIn60.id);
                        ((TextView) v).setText(BelratroUtils.getNewsDigestFinalCount(newsIn60.like, newsIn60.likesCount));
                        v.setEnabled(true);
                        updateDB(newsIn60.id);
                    }
                    break;
                case R.id.video_shares:
                    // The item becomes the host's current item before onClickOfShare, so the share
                    // acts on this row; the share count text is then refreshed from the same item.
                    NewsIn60 newsIn601 = (NewsIn60) mVideoShares.getTag();
                    mAnalytics.sendEvent("Share", "Tap", newsIn601.id);
                    mSetCurListener.setCurrentItem((NewsIn60) mVideoShares.getTag());
                    mOnClickOfNewsIn60Share.onClickOfShare();
                    mVideoShares.setText(BelratroUtils.getNewsDigestFinalCount(newsIn601.share, newsIn601.shareCount));
                    break;
            }
        }

        /**
         * Only mVtv gets this listener in init, so a long press on the video shares it through
         * onVideoShare, using the item tagged on mVideoShares, and returns true to consume the
         * press.
         */
        @Override
        public boolean onLongClick(View v) {
            NewsIn60 newsIn60 = (NewsIn60) mVideoShares.getTag();
            mAnalytics.sendEvent("Share", "Long Press", newsIn60.id);
            mSetCurListener.setCurrentItem((NewsIn60) mVideoShares.getTag());
            mOnClickOfNewsIn60Share.onVideoShare();
            mVideoShares.setText(BelratroUtils.getNewsDigestFinalCount(newsIn60.share, newsIn60.shareCount));
            return true;
        }
    }
}
