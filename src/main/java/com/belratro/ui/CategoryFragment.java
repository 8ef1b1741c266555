/*
 * Fills a ListView of categories through a CategoryAdapter bound directly to a list. The list is
 * either the one kept in BelratroDataStore or the public categories field, which Volley responses
 * extend page by page. Each request fills the configured category URL template with the page size
 * and the current mPage. Scrolling to the end increments mPage and requests again. Once the loaded
 * count matches the server's total, the scroll listener is removed and the list is stored for
 * reuse.
 */
package com.belratro.ui;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belratro.R;
import com.belratro.io.ConfigHandler;
import com.belratro.io.model.Categories;
import com.belratro.io.model.Category;
import com.belratro.io.model.BelratroDataStore;
import com.belratro.ui.adapters.CategoryAdapter;
import com.belratro.ui.fragments.BaseFragment;
import com.belratro.util.AnalyticsWrapper;
import com.belratro.util.EndlessScrollListener;
import com.belratro.util.GsonRequest;
import com.belratro.util.LogUtils;
import com.belratro.util.io.VolleyRequestQueue;

import java.util.ArrayList;
import java.util.List;

import static com.belratro.util.LogUtils.LOGD;

/**
 * Lists categories, reusing the copy held in BelratroDataStore when present and otherwise loading
 * pages from the server as the list scrolls.
 */
public class CategoryFragment extends BaseFragment {

    private static final String TAG = LogUtils.makeLogTag(CategoryFragment.class);
    private ListView catListView;
    private CategoryAdapter categoryAdapter;
    ImageView imageView;
    private AnalyticsWrapper mAnalytics;

    int mPage = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalytics = AnalyticsWrapper.getAnalyticsWrapper(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        catListView = (ListView) view.findViewById(R.id.cat_list);
      // Cached path: the stored list is shown as is, with no loader and no scroll listener, so no
      // further pages are fetched on this visit.
      if(BelratroDataStore.getInstance().getCategories()!=null)
        {
            categoryAdapter = new CategoryAdapter(getActivity(), 0, BelratroDataStore.getInstance().getCategories());
            catListView.setAdapter(categoryAdapter);
            categoryAdapter.notifyDataSetChanged();


        }
        else
        {
            // The request is only queued here. Volley delivers the response later on the main
            // thread, after the loader and adapter below are set up, and the response handler
            // relies on both.
            fetchCategories();

            catListView.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    mPage++;
                    fetchCategories();
                }
            });

            imageView = (ImageView) view.findViewById(R.id.cat_loader);
            imageView.setBackgroundResource(R.drawable.vixtyloader);
            AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
            frameAnimation.start();

            imageView.setVisibility(View.VISIBLE);
            // The adapter wraps the categories field itself, so addAll in the response followed by
            // notifyDataSetChanged updates the shown list in place.
            categoryAdapter = new CategoryAdapter(getActivity(), 0,categories );
            catListView.setAdapter(categoryAdapter);
        }

        return view;
    }

    /**
     * Holds every fetched page in arrival order. Once complete, the same list object is stored in
     * BelratroDataStore.
     */
    public List<Category> categories =new ArrayList<Category>();
    private void fetchCategories() {


        String categoryUrl = ConfigHandler.getInstance(getActivity(), null).getCategoryUrl();
        LOGD(TAG, "categoryUrl " + categoryUrl);

        String requestUrl = categoryUrl;
        // Example: with a page size of 20 and mPage 2, the @size and @page placeholders in the
        // template become 20 and 2.
        requestUrl= requestUrl.replace("@size", ConfigHandler.getInstance(getActivity(), null).getConfig().getPageSize());
        requestUrl =requestUrl.replace("@page","" +mPage);

        LOGD(TAG, "requestUrl " + requestUrl);


        final String finalRequestUrl = requestUrl;
        GsonRequest<Categories> gsonRequest = new GsonRequest<>(requestUrl, Categories.class, null,
                new Response.Listener<Categories>() {
                    @Override
                    public void onResponse(Categories mCategories) {

                        // A response whose results is null changes nothing: no items are added and
                        // the loader stays visible.
                        if(mCategories.results!=null) {
                            LOGD(TAG, "Categories Fetched  for " + finalRequestUrl);

                            categories.addAll(mCategories.results);

                            // All pages loaded: stop requesting more, and keep the list for the next visit and the filter
                            if(mCategories.total==categories.size())
                            {
                                catListView.setOnScrollListener(null);
                                BelratroDataStore.getInstance().setCategories(categories);
                            }

                            categoryAdapter.notifyDataSetChanged();
                            // The loader is hidden after a successful page; on error it is hidden
                            // and a message is shown.
                            imageView.setVisibility(View.GONE);

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LOGD(TAG, "Categories fetch failed for " + finalRequestUrl);
                imageView.setVisibility(View.GONE);
                Toast.makeText(imageView.getContext(), "Could not load categories", Toast.LENGTH_SHORT).show();
            }
        });
        VolleyRequestQueue.getInstance(getActivity()).addToRequestQueue(gsonRequest);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the shared screen name that HomeActivity.checkCategory compares to hide both the
        // filter and search menu items on this screen.
        HomeActivity.currContentCategory ="Categories";
        getActivity().setTitle("Categories");
        mAnalytics.sendView("Category Listing");
    }
}
