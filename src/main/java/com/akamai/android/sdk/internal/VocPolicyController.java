/*
 * Resolves and stores content policies held by the content provider under a policy id and a type.
 * getPolicy takes the id from the item, then from its first parent that has one, then from the
 * default preference, and looks up the normalised item type, then the part before a slash, then
 * "default". storePolicy inserts one provider row for each typed policy in a JSON array. Both
 * paths meet in the same columns, policyid and policytype.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.VocFeedPolicy;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

public class VocPolicyController
{
	/**
	 * Returns the first matching row or null; any exception while querying is logged and also
	 * yields null.
	 */
	private VocFeedPolicy queryPolicy(Context c, String policyId, String policyType)
	{
		VocFeedPolicy policy = null;
		String where = "policyid=" + quote(policyId) + " AND policytype=" + quote(policyType);
		try 
		{
			Cursor cursor = c.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEED_POLICY, null, where, null, null);
			if(cursor != null)
			{
				policy = (cursor.moveToFirst() ? new VocFeedPolicy(cursor) : null);
				cursor.close();
			}
		} 
		catch (Exception e) 
		{
			Log.e("VocPolicyController", "getPolicy: " + e);
			e.printStackTrace();
		}
		return policy;
	}
	private String getDefaultPolicyId(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString("defaultContentPolicy", "");
	}
	/**
	 * Parent ids are comma separated; the first listed parent found with a non-empty policy id
	 * wins, and "" means none did.
	 */
	private String findParentPolicyId(Context context, AnaFeedItem item)
	{
		String pid = "";
		if(item != null && !TextUtils.isEmpty(item.getParentId()))
		{
			String parentIds[] = item.getParentId().split(",");
			for(String parentId : parentIds)
			{
				AnaFeedItem parentItem = AnaFeedController.getAnaFeedItem(context, parentId);
				if(parentItem != null && !TextUtils.isEmpty(parentItem.getPolicyId()))
				{
					pid = parentItem.getPolicyId();
					break;
				}
			}
		}
		return pid;
	}
	private String quote(String data)
	{
		StringBuilder sb = new StringBuilder();
		sb.append('\'');
		sb.append(data);
		sb.append('\'');
		return sb.toString();
	}
	public VocFeedPolicy getPolicy(Context context, AnaFeedItem feedItem)
	{
		VocFeedPolicy vocFeedPolicy = null;
		if(feedItem != null)
		{
			String policyId = feedItem.getPolicyId();
		    //get the parent policy ID if the current item has no specific policy ID 
			if(TextUtils.isEmpty(policyId))
				policyId = findParentPolicyId(context, feedItem);
			//if no policy ID found even parent, get the policy id from the default preference 
			if(TextUtils.isEmpty(policyId))
				policyId = getDefaultPolicyId(context);
			// An empty item type returns null even when a policy id was found.
			if(!TextUtils.isEmpty(policyId))
			{
				String policyType = feedItem.getType();
				if(!TextUtils.isEmpty(policyType))
				{
					//remove all white spaces and convert to lower case
					policyType = policyType.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
					//get the policy corresponding to its type
					vocFeedPolicy = queryPolicy(context, policyId, policyType);
					//if no policy found for the corresponding type, get the policy for more generic type
					if(vocFeedPolicy == null)
					{
						//remove the part of the filetype after the slash eg: video/mp4 results in video 
						if(policyType.contains("/"))
						{
							String newPolicyType = policyType.split("/")[0];
							vocFeedPolicy = queryPolicy(context, policyId, newPolicyType);
							if(vocFeedPolicy != null)
								return vocFeedPolicy;
						}
						vocFeedPolicy = queryPolicy(context, policyId, "default");
					}
				}
			}
		}
		return vocFeedPolicy;
	}
	public void storePolicy(Context context, JSONArray jsonArrPolicies)
	{
		// An exception in one array element abandons that element's remaining policies, but later
		// elements are still processed.
		for(int i = 0; i < jsonArrPolicies.length(); i++)
		{
			try
			{
				final JSONObject obj = jsonArrPolicies.getJSONObject(i);
				final String policyId = obj.getString("name");
				if(!TextUtils.isEmpty(policyId))
				{
					
					//fetch the policy data
					JSONArray arrPolicies = obj.getJSONArray("policies");
					for(int j = 0; j < arrPolicies.length(); j++)
					{
						JSONObject underscoreObj = arrPolicies.getJSONObject(j);
						VocFeedPolicy underscorePolicy = new VocFeedPolicy(policyId, underscoreObj);
						// Policies without a type are skipped since lookups always match on type;
						// mincontentexpiry is always stored as 0 and displaywhenoffline as 1 or 0.
						if(!TextUtils.isEmpty(underscorePolicy.getPolicyType()))
						{
							ContentValues newValues = new ContentValues();
							newValues.put("policyid", underscorePolicy.getPolicyId());
							newValues.put("policytype", underscorePolicy.getPolicyType());
							newValues.put("displaywhenoffline", underscorePolicy.isDisplayWhenOffline() ? 1 : 0);
							newValues.put("mincontentexpiry", 0);
							context.getContentResolver().insert(AnaProviderContract.CONTENT_URI_FEED_POLICY, newValues);
						}
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
