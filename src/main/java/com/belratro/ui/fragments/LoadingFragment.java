/*
 * Shows an animated loader while content is requested, then replaces itself in belratro_container
 * with a BelratroFragment on success or an ErrorFragment otherwise. onCreate reads the category,
 * URL, BackKey and an optional vixID from the arguments. Each onResume makes a new
 * DetachableResultReceiver bound to this fragment and starts a request, through fetchContent when
 * vixID is empty and fetchContentN otherwise. BelratroHandler reports back through
 * onReceiveResult, whose result code decides which fragment loadFragment installs.
 */
package com.belratro.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.belratro.R;
import com.belratro.helpers.DetachableResultReceiver;
import com.belratro.io.BelratroHandler;
import com.belratro.io.model.BelratroDataStore;
import com.belratro.ui.HomeActivity;
import com.belratro.ui.BelratroExcetpion;
import com.belratro.util.io.VolleyRequestQueue;

public class LoadingFragment extends BaseFragment implements
        DetachableResultReceiver.Receiver {

    Bundle bundle;
    String category;
    String contentUrl;
    BelratroHandler mBelratroHandler;
    protected DetachableResultReceiver mReceiver;
    private Activity mActivity;
    private String vixId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = getArguments();
        // Defaults apply when a key is absent: category "Belratro", BackKey "V" and an empty
        // vixID.
        category = bundle.getString("category", "Belratro");
        contentUrl = bundle.getString("url");
        BackKey = bundle.getString("BackKey", "V");
        vixId = bundle.getString("vixID", "");

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a BackKey of "S" keeps HomeActivity.currSearch; any other origin clears it.
        if (!BackKey.equalsIgnoreCase("S")) {
            HomeActivity.currSearch = "";
        }
        // A new receiver on each resume; Handler() is created here on the main thread, so results
        // are delivered on that thread.
        mReceiver = new DetachableResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        if (TextUtils.isEmpty(vixId)) {
            fetchContent();
        } else {
            fetchContentN();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so loadFragment can still reach a fragment manager through the activity if its
        // first attempt throws.
        mActivity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.belratro_loader_fragment, container, false);
        final ImageView imageView = (ImageView) view.findViewById(R.id.cat_loader);
        imageView.setBackgroundResource(R.drawable.vixtyloader);
        AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
        frameAnimation.start();
        return view;
    }

    private void fetchContent() {
        mBelratroHandler = new BelratroHandler(category, mReceiver);
        VolleyRequestQueue.getInstance(getActivity()).clearQueue();
        // "My Liked Videos" uses the overload that can throw BelratroExcetpion, shown as the error
        // screen; other categories use the overload given page 1.
        if (category.equalsIgnoreCase("My Liked Videos")) {
            try {
                mBelratroHandler.requestContent(getActivity(), contentUrl, true);
            } catch (BelratroExcetpion excetpion) {
                loadFragment(new ErrorFragment());
            }
        } else {
            mBelratroHandler.requestContent(getActivity(), contentUrl, 1, false);
        }
    }

    private void fetchContentN() {
        mBelratroHandler = new BelratroHandler(category, mReceiver);
        // Stored items for this category are cleared before requesting by vixID.
        BelratroDataStore.getInstance().clearNewsin60Items(category);
        VolleyRequestQueue.getInstance(getActivity()).clearQueue();
        try {
            mBelratroHandler.requestContent(getActivity(), contentUrl, true, vixId);
        } catch (BelratroExcetpion excetpion) {
            loadFragment(new ErrorFragment());
        }
    }

    void launchfragment() {
        BelratroFragment fragment;
        fragment = new BelratroFragment();
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        // BackKey is passed on unchanged, so "F" from FilterFragment reaches BelratroFragment,
        // where FilterFragment later reads it.
        bundle.putString("BackKey", BackKey);
        fragment.setArguments(bundle);
        loadFragment(fragment);
    }

    /**
     * commitAllowingStateLoss does not throw once the activity state is saved, so a late result
     * still swaps the fragment. If the fragment's own manager call throws, the swap is retried
     * through the stored activity, and a second failure is only logged to Crashlytics.
     */
    void loadFragment(Fragment fragment) {
        try {
            getFragmentManager().beginTransaction()
                    .replace(R.id.belratro_container, fragment)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            try {
                if (mActivity != null) {
                    ((HomeActivity) mActivity).getSupportFragmentManager().beginTransaction()
                            .replace(R.id.belratro_container, fragment)
                            .commitAllowingStateLoss();
                }
            } catch (Exception ex) {
                Crashlytics.log(ex.getMessage());
            }
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // RESULT_CONTENT_STORED means success; any other code shows the error screen.
        if (resultCode == BelratroHandler.RESULT_CONTENT_STORED) {
            launchfragment();
        } else {
            loadFragment(new ErrorFragment());
        }
    }
}
