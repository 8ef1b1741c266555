/*
 * Helpers that read one manifest meta-data value for the app and test class ancestry.
 */
package com.valravik.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class ReflectionUtils {
	
	@SuppressWarnings("unchecked")
	public static <T> T getMetaData(Context context, String name){
		try{
			// Any lookup failure or absent meta-data gives null; the cast is unchecked, so a wrong
			// T fails only where the caller uses the value.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    
	        if (ai.metaData != null){
	        	return (T)ai.metaData.get(name);
	        }
		}catch(Exception e){
			Log.w("Couldn't find meta-data: " + name);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Walks the superclass chain recursively, so a class is not its own subclass and interfaces
	 * never match.
	 */
	public static boolean isSubclassOf(Class<?> target, Class<?> superClass){
		if(target.getSuperclass() != null){
			if(target.getSuperclass().equals(superClass)){
				return true;
			}else{
				return isSubclassOf(target.getSuperclass(), superClass);
			}
		}else{
			return false;
		}
	}
}
