/*
 * A dialog that lets the user pick a sort order, a trending period and a category, then loads
 * content filtered by them. The choices live in one filterHolder that the spinner and list
 * listeners update. Before that, the query string of HomeActivity.currContentUrl is read to
 * preselect the current category, trend and sort. On Done, filterHolder.BuildUrl rewrites the
 * configured category-detail URL with those values, and a LoadingFragment given that URL replaces
 * the content of belratro_container.
 */
package com.belratro.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belratro.R;
import com.belratro.io.ConfigHandler;
import com.belratro.io.model.Category;
import com.belratro.io.model.BelratroDataStore;
import com.belratro.ui.HomeActivity;
import com.belratro.ui.adapters.CategoryFilterAdapter;
import com.belratro.util.AnalyticsWrapper;
import com.belratro.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterFragment extends DialogFragment {

    private AnalyticsWrapper mAnalytics;
    /**
     * Rows of the category list: index 0 is the added ALL entry and the rest are copied from the
     * data store in its order, so a list position is also an index into this list.
     */
    private List<Category> categories = new ArrayList<Category>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalytics = AnalyticsWrapper.getAnalyticsWrapper(getActivity());
        // Copied into this fragment's own list, so inserting ALL at index 0 does not change the
        // store's list.
        categories.addAll(BelratroDataStore.getInstance().categories);
        // Add All Category
        Category all = new Category();
        // An empty id means no category filter; BuildUrl then writes "category=" with no value,
        // and getPostion maps unmatched ids back to this entry.
        all.category_id = "";
        all.name = "ALL";
        categories.add(0, all);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The window feature has to be requested before the dialog gets its content, which
        // DialogFragment sets after onCreateView returns, so the request is made here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_filter, container, false);

        // Holds the current selections; it is final so the anonymous listeners below can update
        // it, and the Done handler reads it.
        final filterHolder fh = new filterHolder();

        Spinner sspinner = (Spinner) view.findViewById(R.id.sort_spinner);
        ArrayAdapter<CharSequence> sadapter = ArrayAdapter
                .createFromResource(getActivity(), R.array.sort_opts,
                        R.layout.spinner_item_text);
        sadapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        sspinner.setAdapter(sadapter);
        sspinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView,
                            View view, int position, long id) {
                        // The lowercased label becomes the order_on_field value, so the sort_opts
                        // labels must lowercase to the values matched near the end of this method:
                        // like, share and loop.
                        fh.sort = adapterView.getItemAtPosition(position)
                                .toString().toLowerCase();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

        Spinner tspinner = (Spinner) view.findViewById(R.id.trend_spinner);
        ArrayAdapter<CharSequence> tadapter = ArrayAdapter
                .createFromResource(getActivity(), R.array.trend_opts,
                        R.layout.spinner_item_text);
        tadapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        tspinner.setAdapter(tadapter);
        tspinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> adapterView, View view, int position, long id) {
                        fh.trend = adapterView.getItemAtPosition(position)
                                .toString().toLowerCase();
                        // The "all time" entry maps to an empty trending value, the same empty
                        // string that selects position 0 when preselecting; other labels are kept
                        // lowercased.
                        if (fh.trend.equalsIgnoreCase("all time")) {
                            fh.trend = "";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                }
        );

        final ListView catList = (ListView) view
                .findViewById(R.id.filter_category_list);
        CategoryFilterAdapter categoryFilterAdapter = new CategoryFilterAdapter(
                getActivity(), categories);
        catList.setAdapter(categoryFilterAdapter);
        // ALL starts checked; the query-string check below may move the check to the current
        // category.
        catList.setItemChecked(0, true);
        catList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        catList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                    long id) {
                // A tap only records the id; nothing loads until Done is pressed.
                fh.categoryID = categories.get(position).category_id;
                catList.setItemChecked(position, true);
            }
        });

        TextView cancel = (TextView) view.findViewById(R.id.filter_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog and calls onVixVisibiltyin on HomeActivity; the
                // content is left as it was.
                FilterFragment.this.dismiss();
                HomeActivity ha = ((HomeActivity)getActivity());
                ha.onVixVisibiltyin();
            }
        });

        TextView done = (TextView) view.findViewById(R.id.filter_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment;
                fragment = new LoadingFragment();
                Bundle bundle = new Bundle();
                // The event label joins both choices, for example "like/today", or "like/" for all
                // time.
                mAnalytics.sendEvent("Filter","Sort/trending", fh.sort+"/"+fh.trend);
                // BackKey "F" reaches the BelratroFragment that LoadingFragment opens, which is
                // what the check below reads on the next filter.
                bundle.putString("category", "Belratro");
                bundle.putString("url", fh.BuildUrl());

                bundle.putString("BackKey", "F");
                fragment.setArguments(bundle);
                String bk="";
                Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.belratro_container);
                if(currentFragment instanceof BelratroFragment){
                    bk= ((BelratroFragment)currentFragment).BackKey;
                }
                // If the shown fragment already came from a filter, it is replaced without a
                // back-stack entry, so repeated filtering leaves one back step to the pre-filter
                // screen rather than one per filter.
                if(bk.equalsIgnoreCase("f")){
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.belratro_container, fragment).commit();
                }else{
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.belratro_container, fragment).addToBackStack(null)
                            .commit();
                }



                FilterFragment.this.dismiss();

            }
        });

        Map<String, String> queryMap = null;
        try {
            // Everything after the first '?' is parsed; with no '?' indexOf gives -1, so
            // substring(0) parses the whole URL as the query.
            queryMap = StringUtils.splitQuery(((HomeActivity) getActivity()).currContentUrl
                    .substring(((HomeActivity) getActivity()).currContentUrl.indexOf('?') + 1));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (queryMap != null && queryMap.get("category") != null) {
            // An unknown id falls back to position 0 (ALL) through getPostion. fh.categoryID is
            // set too, so Done keeps the current category even if the user never taps the list.
            int catPos = getPostion(queryMap.get("category").toString());
            catList.setItemChecked(catPos, true);
            fh.categoryID = categories.get(catPos).category_id;
        } else {
            catList.setItemChecked(0, true);
        }

        if(queryMap!=null && queryMap.containsKey("trending")){
            // Trending values map to spinner positions in reverse: today 3, week 2, month 1, empty
            // 0; any other value leaves the spinner where it is.
            switch (queryMap.get("trending").toString()) {
                case "today":
                    tspinner.setSelection(3);
                    break;
                case "week":
                    tspinner.setSelection(2);
                    break;
                case "month":
                    tspinner.setSelection(1);
                    break;
                case "":
                    tspinner.setSelection(0);
                    break;
                default:
                    break;
            }
        }

        if(queryMap!=null && queryMap.containsKey("order_on_field")){
            // like is 2, share 1 and loop 0; any other value leaves the spinner where it is.
            switch (queryMap.get("order_on_field").toString()) {
                case "like":
                    sspinner.setSelection(2);
                    break;
                case "share":
                    sspinner.setSelection(1);
                    break;
                case "loop":
                    sspinner.setSelection(0);
                    break;
                default:
                    break;
            }
        }

        return view;
    }

    /**
     * Case-insensitive linear search by id that returns the first matching index, or 0 (the ALL
     * entry) when nothing matches. Example: with [ALL, id "7", id "12"], "12" gives 2 and "99"
     * gives 0.
     */
    public int getPostion(String id) {
        int i;
        for (i = 0; i < categories.size(); i++) {
            if (categories.get(i).category_id.equalsIgnoreCase(id)) {
                return i;
            }
        }
        i = 0;
        return i;
    }

    /**
     * Defaults mean sort by like, with no trending and no category filter, until the listeners or
     * the preselection above overwrite them.
     */
    class filterHolder {

        public String sort = "like";
        public String trend = "";
        public String categoryID = "";

        private String BuildUrl() {
            String url = ConfigHandler.getInstance(getActivity(), null).getConfig()
                    .getCategoryDetailUrl();
            url = url.replace("@size", ConfigHandler.getInstance(getActivity(), null).getConfig
                    ().getPageSize());

            Map<String, String> queryMap = null;
            String urlprefix = url.substring(0, url.indexOf('?') + 1);
            String urlSuffix = url.substring(url.indexOf('?') + 1);
            try {
                queryMap = StringUtils.splitQuery(urlSuffix);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            StringBuffer sb = new StringBuffer();
            for (Map.Entry<String, String> entry : queryMap.entrySet()) {
                if (entry.getKey().contains("order_on_field")) {
                    sb.append("&");
                    sb.append(entry.getKey());
                    sb.append("=");
                    sb.append(sort);
                    continue;
                }
                if (entry.getKey().contains("trending")) {
                    sb.append("&");
                    sb.append(entry.getKey());
                    sb.append("=");
                    sb.append(trend);
                    continue;
                }
                if (entry.getKey().contains("category")) {
                    sb.append("&");
                    sb.append(entry.getKey());
                    sb.append("=");
                    sb.append(categoryID);
                    continue;
                }
                sb.append("&");
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
            }
            // substring(1) drops the "&" added in front of the first parameter.
            String finalurl = sb.toString().substring(1);
            return urlprefix + finalurl;
        }

    }

}
