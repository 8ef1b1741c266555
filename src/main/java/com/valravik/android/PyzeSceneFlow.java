/*
 * Records time spent on each scene by appending the scene name and its seconds, rounded to one
 * decimal, to a single growing "sceneFlow" preference string, with the separators from Constants.
 */
package com.valravik.android;

import android.content.SharedPreferences;

import com.valravik.android.constants.Constants;

public class PyzeSceneFlow {
   public static void secondsOnScene(String sceneName, double secsOnScene ) {
   
	   // For example, 3.46 becomes "3.5".
	   String seconds= PyzeMetrics.concatDigits(secsOnScene,1);
	   SharedPreferences settings;		
	   StringBuilder screenValue = new StringBuilder();
	   settings = PyzeManager.getPyzePreferences(PyzeManager.getContext());
	   screenValue.append(settings.getString("sceneFlow", "")).append(Constants.screenSeparator).append(sceneName).append(Constants.screenAndSecondsSeparator).append(seconds);	    
	   PyzeManager.getPyzePreferences(PyzeManager.getContext()).edit().putString("sceneFlow", screenValue.toString()).commit();
       return ;
   }

}
