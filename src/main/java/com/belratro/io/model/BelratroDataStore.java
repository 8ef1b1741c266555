/*
 * Process-wide cache of the category list and of news pages keyed by category. Page 1 of a feed
 * replaces the stored entry, later pages append to it, and mergeCounts folds the local like, share
 * and loop deltas into the stored totals. setCategories also rebuilds a lowercase name set that
 * isFilterCategory reads. The checked flags on the categories drive getSelectedCategoires and are
 * reset by clearSelectedCategoires.
 */
package com.belratro.io.model;

import com.belratro.util.LogUtils;
import com.belratro.util.BelratroUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BelratroDataStore {
    private static BelratroDataStore instance = null;

    public List<Category> categories;

    private Map<String, Newsin60Items> belratroStore = new ConcurrentHashMap<String, Newsin60Items>();

    private BelratroDataStore() {
    }

    public static BelratroDataStore getInstance() {
        if (instance == null) {
            instance = new BelratroDataStore();
        }

        return instance;
    }

    /**
     * Holds lowercase names only; catInit only adds to it, so names from an earlier category list
     * remain.
     */
    public Set<String> categoryNames = new HashSet<String>();

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> c) {

        this.categories = c;
        // Must run after the assignment, since catInit walks the new list; a null list throws
        // here.
        catInit();

    }

    public Newsin60Items getNewsin60Items(String category) {
        return belratroStore.get(category);
    }

    /**
     * page is not used; the entry for the category is always replaced.
     */
    public void setNewsin60Items(String category, Newsin60Items newsin60Items, int page) {
        belratroStore.put(category, newsin60Items);
    }

    public void clearNewsin60Items(String category) {
        belratroStore.remove(category);
    }


    public void appendNewsin60Items(String category, Newsin60Items newsin60Items, int page) {
        // Page 2 onward appends to the existing entry, which must already exist or this throws
        // NullPointerException; page 1 or lower stores a fresh entry. For example, page 1 then
        // page 2 with 10 items each leaves 20 items under the key.
        if (page > 1) belratroStore.get(category).appeendItems(newsin60Items);
        else belratroStore.put(category, newsin60Items);
    }

    /**
     * Rewrites each item's string share and like from the server value and the local delta, adds
     * videoLoopCount to loopCount, then zeroes the deltas so a second call adds nothing. Any
     * exception, such as no entry for the category, is swallowed and can leave the list partly
     * merged.
     */
    public void mergeCounts(String category) {

        try {
            Newsin60Items items = belratroStore.get(category);
            for (NewsIn60 tmp : items.mNews60List) {

                tmp.share = BelratroUtils.getNewsDigestFinalCount(tmp.share, tmp.shareCount);
                tmp.shareCount = 0;
                tmp.like = BelratroUtils.getNewsDigestFinalCount(tmp.like, tmp.likesCount);
                tmp.likesCount = 0;
                tmp.loopCount = tmp.loopCount + tmp.videoLoopCount;
                tmp.videoLoopCount = 0;
            }
        } catch (Exception e) {
        }

    }

    /**
     * For each old item with more than one share or like, copies its shareCount and loopCount onto
     * every new item with the same id; likesCount is not copied.
     */
    private void checkCounts(List<NewsIn60> oldList, List<NewsIn60> newlist) {
        for (NewsIn60 oitm : oldList) {
            LogUtils.LOGD("Counts", "" + oitm.shareCount + "      " + oitm.likesCount);
            if (oitm.shareCount > 1 || oitm.likesCount > 1)
                for (NewsIn60 nitm : newlist) if ((nitm.id.equals(oitm.id))) {
                    nitm.shareCount = oitm.shareCount;
                    nitm.loopCount = oitm.loopCount;
                }
        }
    }

    public void catInit() {
        for (Category category : categories) {
            categoryNames.add(category.name.toLowerCase());
        }
    }

    private boolean isCategory(String category) {
        return categoryNames.contains(category.toLowerCase());
    }

    /**
     * "Belratro" always counts, regardless of case.
     */
    public boolean isFilterCategory(String category) {

        // category must be non-null; it is lowercased to match the names catInit stored.
        return category.equalsIgnoreCase("Belratro") || categoryNames.contains(category.toLowerCase());
    }

    /**
     * Joins the category_id of each checked category with commas; checked ids 3 and 7 build
     * ",3,7", and substring(1) drops the leading comma to give "3,7". With nothing checked the
     * result is an empty string.
     */
    public String getSelectedCategoires() {
        StringBuffer selCat = new StringBuffer();;
        for (Category category : categories) {
            if (category.isChecked()) {
                selCat.append("," + category.category_id);
            }
        }

        return selCat.length() > 0 ? selCat.substring(1) : "";


    }

    /**
     * Unchecks every category; a null list leaves nothing to do.
     */
    public void clearSelectedCategoires() {
        if (categories != null) {
            StringBuffer selCat = new StringBuffer();;
            for (Category category : categories) {
                category.checked = false;
            }
        }

    }
}
