package com.valravik.android.tags;

import com.valravik.android.PyzeManager;
import com.valravik.android.PyzeMetrics;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Public class for accessing tags
 * 
 */
public class PyzePersonalizationIntelligence {

	/**
	 * Set of tags for this app/paid combination
	 */
	private static HashSet<String> sPersonalizedTagSet = new HashSet<String>();

	/**
	 * Returns the set of tags in memory from the last call to
	 * getTags(listener).
	 * 
	 * @return HashSet<String> The current set of tags
	 */
	public static HashSet<String> getTags() {
		// Returns the live shared set, not a copy, so callers see later clears and replacements.
		return sPersonalizedTagSet;
	}

	/**
	 * Triggers an async request to get the set of tags and returns them in a
	 * callback.
	 * 
	 * @param listener
	 *            The callback to retrieve the tags
	 */
	public static void getTags(final TagsManager.OnRequestTagsListener listener) {
		// The old tags are cleared before the request starts, so until the callback runs every
		// query below returns false.
		if (sPersonalizedTagSet != null)
			sPersonalizedTagSet.clear();
		TagsManager.getTags(PyzeMetrics.getPyzeAppKey(PyzeManager.getContext()), PyzeMetrics.getPyzeAppInstanceId(PyzeManager.getContext()),
				PyzeMetrics.getPyzeAppInstanceId2(PyzeManager.getContext()), new TagsManager.OnTagsDownloadListener() {

					@Override
					public void onTagsDownloaded(HashSet<String> tags) {
						// The downloaded set replaces the field and may be null when the download
						// fails, which the null checks below allow for.
						sPersonalizedTagSet = tags;
						listener.onTagsRequested(tags);
					}

				});
	}

	/**
	 * Quick test to see if a previously set (by @link getTags(listener)) tag is
	 * in the set of tags from the last call
	 * 
	 * @param tagName
	 *            The name of the tag to look for
	 * @return True if the tag has been set, false otherwise
	 */
	public static boolean isTagSet(String tagName) {
		// An empty or null set makes every lookup false without searching it.
		if (sPersonalizedTagSet != null && !sPersonalizedTagSet.isEmpty())
			return sPersonalizedTagSet.contains(tagName);
		else
			return false;
	}

	/**
	 * Quick test to see if a previously set (by @link getTags(listener)) tags
	 * are in the set of tags from the last call
	 * 
	 * @param tagNames
	 *            An array of tag names to look for
	 * @return True if any of the tags have been set, false otherwise
	 */
	public static boolean areAnyTagsSet(String[] tagNames) {
		// Stays false unless a match returns early; an empty tagNames array also gives false.
		boolean toReturn = false;
		if (sPersonalizedTagSet != null && !sPersonalizedTagSet.isEmpty())
			for (String tagName : tagNames) {
				if (sPersonalizedTagSet.contains(tagName))
					return true;
			}
		return toReturn;
	}

	/**
	 * Quick test to see if a previously set (by @link getTags(listener)) tags
	 * are in the set of tags from the last call
	 * 
	 * @param tagNames
	 *            An array of tag names to look for
	 * @return True if all of the tags have been set, false otherwise
	 */
	public static boolean areAllTagsSet(String[] tagNames) {
		// An empty tagNames array returns false here when no tags are loaded, but true once any
		// tags are loaded.
		if (sPersonalizedTagSet != null && !sPersonalizedTagSet.isEmpty())
			return sPersonalizedTagSet.containsAll(Arrays.asList(tagNames));
		else
			return false;
	}

}
