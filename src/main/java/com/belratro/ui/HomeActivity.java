/*
 * Hosts the main screen. A bottom bar with four tabs swaps fragments into belratro_container, a
 * search view in the action bar opens search results, and a menu item shows a filter dialog.
 * Navigation state lives in static fields (current category, current search, hideFilter) that
 * fragments and menu setup read. Each content fragment carries a back key, which onBackPressed
 * uses to choose between the home tab, popping a search, the category list, or finishing. On
 * create the activity also logs notification launches, registers with the Voc service when caching
 * is enabled, and starts the in-app notification library.
 */
package com.belratro.ui;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.akamai.android.sdk.VocRegistrationInfo;
import com.akamai.android.sdk.VocRegistrationStatus;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocServiceResult;
import com.valravik.android.Pyze;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnMenuTabClickListener;
import com.belratro.R;
import com.belratro.io.ConfigHandler;
import com.belratro.ui.fragments.BaseFragment;
import com.belratro.ui.fragments.FilterFragment;
import com.belratro.ui.fragments.LoadingFragment;
import com.belratro.ui.fragments.SettingsFragment;
import com.belratro.ui.fragments.BelratroFragment;
import com.belratro.util.AnalyticsWrapper;
import com.belratro.util.LogUtils;
import com.belratro.voc.VocServiceWrapper;

import static com.belratro.util.LogUtils.LOGD;

public class HomeActivity extends BelratroBaseActivity implements OnMenuTabClickListener {

    private static final String TAG = LogUtils.makeLogTag(HomeActivity.class);
    public  static final String QUERY_KEY ="query";

    /**
     * Read by checkCategory: when true, the filter item is hidden even on screens that would
     * otherwise show it.
     */
    public static boolean hideFilter;

    /**
     * Name of the screen now shown, set for example by CategoryFragment in onResume. checkCategory
     * compares it case-insensitively against fixed names and expects it to be set before the menu
     * is built.
     */
    public static String currContentCategory;
    public static String currContentUrl;

    public static final String PCD_SERVER_KEY = "YOUR_PCD_SERVER_KEY";
    /**
     * Last submitted query. It is cleared on every tab selection, and onCreateOptionsMenu reads it
     * to reopen the search view on a search result screen.
     */
    public  static String currSearch;

    private BottomBar mBottomBar;
    private SearchView searchView;
    private AnalyticsWrapper mAnalytics;
    /**
     * notiVixId and notiLaunch are both set from the vixID extra. notiLaunch makes the first home
     * tab selection open the notified item and is then cleared.
     */
    private String notiVixId ="";
    private boolean notiLaunch =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mAnalytics = AnalyticsWrapper.getAnalyticsWrapper(this);

        // NType marks a launch from a notification, and its value is sent as the event label.
        if (getIntent().hasExtra("NType")) {
        mAnalytics.sendEvent("AppLaunch","Notification",getIntent().getStringExtra("NType"));
        }

        if(getIntent().hasExtra("vixID")) {
            notiVixId= getIntent().getStringExtra("vixID");
            notiLaunch = true;
            mAnalytics.sendEvent("Deeplink","notification",notiVixId);
        }

        // attach with savedInstanceState lets the bar restore the state written in
        // onSaveInstanceState.
        mBottomBar = BottomBar.attach(this, savedInstanceState);
        mBottomBar.noNavBarGoodness();
        mBottomBar.useFixedMode();
        mBottomBar.setTextAppearance(R.style.BBBarTextSize);
        mBottomBar.setItems(R.menu.bottom_navigation);
        mBottomBar.setOnMenuTabClickListener(this);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference defaults to true when never set, so Voc registration is attempted on
        // first run.
        boolean fillCache = sharedPreferences.getBoolean("enableCaching", true);

        if(fillCache) {
            initVoc();
        }

        Pyze.initialize(getApplication());
        Pyze.showInAppNotificationUI(this, null);

    }


    /**
     * Registers only when the service reports an inactive registration, so an already registered
     * install skips register on each create.
     */
    private void initVoc()
    {
        VocServiceWrapper.getInstance(this);
        VocRegistrationStatus registrationStatus = VocServiceWrapper.getInstance(this).getRegistrationStatus();
        if (registrationStatus.isActive()) {
            LOGD(TAG, "VocRegistration status active");
        }
        else
        {
            register();
        }
    }
    /**
     * Registration is asynchronous. The handler wraps a Handler bound to the calling thread's
     * looper, so the callbacks, which only log, run on the main thread when register is called
     * from onCreate.
     */
    public void register() {
        VocRegistrationInfo regInfo = new VocRegistrationInfo(PCD_SERVER_KEY);
        VocServiceWrapper.getInstance(this).register(regInfo, new VocService.VocAysncResponseHandler(new Handler()) {

            @Override
            public void onSuccess() {
                LOGD(TAG, "VocRegistration successful");

            }

            @Override
            public void onFailure(String errorMsg) {
                LOGD(TAG, "VocRegistration Failure " + errorMsg);
            }
        });
    }

    public void unregister() {
        VocRegistrationInfo regInfo = new VocRegistrationInfo(PCD_SERVER_KEY);
        VocServiceWrapper.getInstance(this).unregister(new VocService.VocAysncResponseHandler(new Handler()) {

            @Override
            public void onSuccess() {
                LOGD(TAG, "Voc unRegistration successful");

            }

            @Override
            public void onFailure(String errorMsg) {
                LOGD(TAG, "Voc unRegistration Failure " + errorMsg);
            }
        });
    }



    /**
     * Starts a cache fill only while registration is active. Success or failure of
     * performCacheFill is only logged and is not returned to the caller.
     */
    public void fillCache() {

        LOGD(TAG, "call cache fill");
        VocRegistrationStatus registrationStatus = VocServiceWrapper.getInstance(this).getRegistrationStatus();
        if (registrationStatus.isActive()) {
            LOGD(TAG, "perform cache fill");
            VocServiceResult contentCacheResult = VocServiceWrapper.getInstance(this).performCacheFill();
            LOGD(TAG, "" + VocServiceWrapper.getInstance(this).isSyncInProgress());
            if (!contentCacheResult.isSuccess()) {
                LOGD(TAG, contentCacheResult.getErrorMessage());
            } else {
                LOGD(TAG, "" + contentCacheResult.isSuccess());
            }
        } else {
            LOGD(TAG, "Not registered");
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the BottomBar's state in the bundle.
        mBottomBar.onSaveInstanceState(outState);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Notifies the visible BelratroFragment through onOpen before the activity goes to the
        // background.
        onVixVisibiltyOut();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_home, menu);

        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(mOnQueryTextListener);

        MenuItem searchMenuItem = menu.findItem(R.id.search);


        // Empty when the container does not hold a BelratroFragment, so the search view starts
        // collapsed.
        String bk = "";
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.belratro_container);

        if (currentFragment instanceof BelratroFragment) {
            BelratroFragment vf = (BelratroFragment) currentFragment;
            bk = vf.BackKey;
        }

        // On a search result screen (back key S) with a stored query, the search view reopens
        // showing that query, widened to full width, and without focus so the keyboard stays
        // closed. Otherwise it is emptied and collapsed.
        if (bk.equalsIgnoreCase("S") && !TextUtils.isEmpty(currSearch)) {
            searchView.onActionViewExpanded();
            searchView.setQuery(currSearch, false);
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.clearFocus();
        } else {
            searchView.setQuery(null,false);
            searchMenuItem.collapseActionView();
            MenuItem menuItem = menu.findItem(R.id.search);
            SearchView sv = (SearchView) MenuItemCompat.getActionView(menuItem);
            sv.onActionViewCollapsed();

        }


        // Runs after inflation because it looks up the filter and search items in this menu.
        checkCategory(menu);

        return true;
    }

    /**
     * Example: on Categories or Settings, both filter and search are hidden. On My Liked Videos,
     * only filter is hidden. Anywhere else, filter follows hideFilter and search is shown.
     */
    public  void checkCategory(Menu actionMenu)
    {
        MenuItem filterItem ;

        if(currContentCategory.equalsIgnoreCase("My Liked Videos") || currContentCategory.equalsIgnoreCase("Categories") || currContentCategory.equalsIgnoreCase("Settings"))
        {
            filterItem = actionMenu.findItem(R.id.filter);
            filterItem.setVisible(false);
        }
        else if(hideFilter)
        {
            filterItem = actionMenu.findItem(R.id.filter);
            filterItem.setVisible(false);
        }
        else
        {
            filterItem = actionMenu.findItem(R.id.filter);
            filterItem.setVisible(true);
        }

        MenuItem searchItem ;
        if(currContentCategory.equalsIgnoreCase("Settings") || currContentCategory.equalsIgnoreCase("Categories") )
        {
            searchItem = actionMenu.findItem(R.id.search);
            searchItem.setVisible(false);
        }
        else
        {
            searchItem = actionMenu.findItem(R.id.search);
            searchItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal ;

        if (item.getItemId() == R.id.filter) {
            // The visible BelratroFragment is told through onOpen before the filter dialog covers it.
            onVixVisibiltyOut();
            FilterFragment ff = new FilterFragment();
            ff.show(getSupportFragmentManager(), "");
            retVal = true;
        } else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Every tab choice first clears the stored search. The home tab has three cases in priority
     * order: a notification launch opens the notified item once, the first selection shows
     * BelratroFragment directly, and later selections load through LoadingFragment with the home
     * URL.
     */
    @Override
    public void onMenuTabSelected(@IdRes int menuItemId) {

        LOGD(TAG, "Bottom Nav selected " + menuItemId);

        currSearch = "";
        switch (menuItemId) {
            case R.id.home:
                if(notiLaunch)
                {
                    loadNotificatons();
                    notiLaunch = false;
                }
                else if(firstLaunch)
                {
                    // firstLaunch is declared below and starts true for each activity instance, so
                    // a recreated activity takes this direct path again.
                    intialLoad("Belratro","E");

                    firstLaunch =false;
                }
                else
                {
                    loadBelratroHome();
                }
                break;
            case R.id.favs:
                loadFavs();
                break;
            case R.id.cats:
                loadCategories();
                break;
            case R.id.settings:
                loadSettings();
                break;
        }
    }

    /**
     * Opens BelratroFragment directly without fetching a URL; back key "E" makes back finish the
     * activity.
     */
    private  void  intialLoad(String Categoty, String backkey)
    {
        BelratroFragment fragment = new BelratroFragment();

        Bundle bundle = new Bundle();
        bundle.putString("category", Categoty);
        bundle.putString("BackKey", backkey);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.belratro_container, fragment).commit();
    }
    /**
     * LoadingFragment gets the home URL from ConfigHandler plus the same category and back key E
     * that intialLoad uses.
     */
    private void loadBelratroHome()
    {
        LoadingFragment fragment = new LoadingFragment();

        Bundle bundle = new Bundle();
        bundle.putString("category", "Belratro");
        bundle.putString("BackKey", "E");
        bundle.putString("url",ConfigHandler.getInstance(this,null).getHomeUrl());
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.belratro_container, fragment).commit();
    }

    private boolean firstLaunch = true;
    /**
     * Uses the favourites detail URL and the category name that checkCategory matches to hide the
     * filter item.
     */
    private void loadFavs() {

        LoadingFragment fragment = new LoadingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("category", "My Liked Videos");
        bundle.putString("url",ConfigHandler.getInstance(this,null).getConfig().getFavDetailUrl());
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.belratro_container, fragment).commit();

    }

    /**
     * Sends the notified id as vixID, together with the favourites detail URL and the home
     * category name.
     */
    private void loadNotificatons() {
        LoadingFragment fragment = new LoadingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("category", "Belratro");
        bundle.putString("category", "Belratro");
        bundle.putString("vixID", notiVixId);
        bundle.putString("url",ConfigHandler.getInstance(this,null).getConfig().getFavDetailUrl());
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.belratro_container, fragment).commit();
    }

    /**
     * No arguments and no back stack entry. CategoryFragment sets its own title and category name
     * in onResume.
     */
    private void loadCategories() {
        CategoryFragment fragment = new CategoryFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.belratro_container, fragment).commit();

    }

    private void loadSettings() {

        SettingsFragment fragment = new SettingsFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.belratro_container, fragment).commit();
    }


    /**
     * Reselecting a tab reloads it. Unlike onMenuTabSelected, home always goes through
     * loadBelratroHome, whatever the notification and first-launch state.
     */
    @Override
    public void onMenuTabReSelected(@IdRes int menuItemId) {

        LOGD(TAG, "Bottom Nav selected " + menuItemId);
        currSearch = "";
        switch (menuItemId) {
            case R.id.home:
                loadBelratroHome();
                break;
            case R.id.favs:
                loadFavs();
                break;
            case R.id.cats:
                loadCategories();
                break;
            case R.id.settings:
                loadSettings();
                break;
        }
    }

    final private SearchView.OnQueryTextListener mOnQueryTextListener =
            new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning true for every change consumes the event without acting, so
                    // nothing is searched until the query is submitted.
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Focus is cleared and the view collapsed before loading, which closes the
                    // keyboard.
                    searchView.clearFocus();
                    searchView.onActionViewCollapsed();


                    currSearch = query;

                    String searchUrl = ConfigHandler.getInstance(getApplication(), null).getConfig().getSearchUrl();
                    // Both placeholders are replaced; the query goes into the URL encoded.
                    searchUrl= searchUrl.replace("@size", ConfigHandler.getInstance(getApplication(), null).getConfig().getPageSize()).replace("@keyword",Uri.encode(query));

                    LoadingFragment fragment = new LoadingFragment();
                    setTitle(query);
                    mAnalytics.sendEvent("Search",query,"");
                    Bundle bundle = new Bundle();
                    bundle.putString("category",query);
                    bundle.putString("url",searchUrl);
                    // Back key S lets onBackPressed pop this result and lets onCreateOptionsMenu
                    // restore the query.
                    bundle.putString("BackKey","S");
                    fragment.setArguments(bundle);
                    String bk = "";
                    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.belratro_container);

                    if (currentFragment instanceof BelratroFragment) {
                        BelratroFragment vf = (BelratroFragment) currentFragment;
                        bk = vf.BackKey;
                    }


                    // A search replacing a search result does not add another back stack entry
                    if(bk.equalsIgnoreCase("s"))
                    {
                        // commitAllowingStateLoss lets the replace go through even after state was
                        // saved, at the cost of that change being lost if the activity is
                        // restored.
                        getSupportFragmentManager().beginTransaction().replace(R.id.belratro_container, fragment).commitAllowingStateLoss();
                    }
                    else {
                        getSupportFragmentManager().beginTransaction().replace(R.id.belratro_container, fragment).addToBackStack(null).commitAllowingStateLoss();
                    }
                    // Returning false leaves the submit event to the SearchView's default
                    // handling.
                    return false;
                }
            };


    /**
     * popBackStack is asynchronous, so the count does not change during the loop and one pop is
     * queued per entry present at the start.
     */
    private void clearFragmentBackStack()
    {
        FragmentManager fm = getSupportFragmentManager();
       for(int i = 0; i < fm.getBackStackEntryCount(); i++)
        {
            fm.popBackStack();
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves exactly like the back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment =getSupportFragmentManager().findFragmentById(R.id.belratro_container);

        if (currentFragment instanceof BelratroFragment) {
            BelratroFragment vf = (BelratroFragment)currentFragment;
            // The visible BelratroFragment is notified before the back key decides where to go.
            vf.onOpen();
        }


        // V selects tab 0, S clears the search text and pops the search transaction, C shows the
        // category list, E closes the activity, and any other key falls back to default back
        // handling.
        String backKey = ((BaseFragment)currentFragment).getBackKey();

        switch (backKey){
            case "V":
                mBottomBar.selectTabAtPosition(0,false);
                break;
            case "S":
                searchView.setQuery("",false);
                super.onBackPressed();
                break;
            case "C":
                loadCategories();
                break;
            case "E":
                finish();
                break;
            default:
                super.onBackPressed();
        }
    }


    /**
     * Sends onOpen to the visible BelratroFragment; onVixVisibiltyin sends onClose.
     */
    public void onVixVisibiltyOut()
    {
        Fragment currentFragment =getSupportFragmentManager().findFragmentById(R.id.belratro_container);

        if (currentFragment instanceof BelratroFragment) {
            BelratroFragment vf = (BelratroFragment)currentFragment;
            vf.onOpen();
        }
    }

    /**
     * Same lookup as onVixVisibiltyOut but sends onClose. Content that is not a BelratroFragment
     * is left alone.
     */
    public void onVixVisibiltyin()
    {
        Fragment currentFragment =getSupportFragmentManager().findFragmentById(R.id.belratro_container);

        if (currentFragment instanceof BelratroFragment) {
            BelratroFragment vf = (BelratroFragment)currentFragment;
            vf.onClose();
        }
    }


}
