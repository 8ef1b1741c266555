package com.akamai.android.sdk.webserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.akamai.android.sdk.VocServiceResult;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.util.Random;

/**
 * This class is the management class for the HTTP server.
 * Its job is to start and stop the server.
 * It also makes the server port available to other classes so that they know the HTTP port.
 */
public class ServerRunner {

	private static ServerRunner instance = null;
	private final String TAG = "ServerRunner";
	
	//The running server, or null when stopped
	private WebServer server;

    // Returns a random port between 49152 and 65535 for the WEB server to use
    private int pickRandomPort() {
        return new Random().nextInt(65536-49152)+49152;
    }
    
    private ServerRunner(){
        //Constructor is private to 
    	//maintain singleton pattern
    }
    
    public synchronized static ServerRunner getInstance() {
        if (instance == null) {
            instance = new ServerRunner();
        }
        return instance;
    }
    
    public synchronized boolean isRunning(){
    	if(server == null)
    		return false;
    	else
    		return server.isAlive();
    }
    
    public synchronized VocServiceResult start(Context aContext){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);

    	boolean isRunning = isRunning();
    	VocServiceResult returnValue = new VocServiceResult();
    	
    	if(!isRunning){
    		int port = pickRandomPort();
    		
    		String localDirAbsPath = VocUtils.getMediaPath(aContext);
    		File localDir = new File(localDirAbsPath);
    		
    		//Create server
    		server = new WebServer(null, port, localDir, false);
    		
    		Log.d(TAG, "Starting server");
    		try {
    			server.start();
    			Log.d(TAG, "Server started successfully");
    			
    			//Save the port so the rest of the application knows the port
	    		SharedPreferences.Editor editor = prefs.edit();
	    		editor.putInt("server_port", server.getListeningPort());
	    		editor.commit();    			

    		} catch (Exception e) {
    			Log.e(TAG, "Failed to start server, exception = " + e);
    			returnValue.setSuccess(false);
    			returnValue.setErrorMessage(e.toString());
    			server = null;
    		}
    	}

    	
    	return returnValue;
    }
    
    public synchronized VocServiceResult stop(Context aContext){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
    	
    	boolean isRunning = isRunning();
    	VocServiceResult returnValue = new VocServiceResult();
    	
    	if(isRunning){
    		Log.d(TAG, "Stopping server");
    		try {
    			server.stop();
    			Log.d(TAG, "Server stopped successfully");
    		} catch (Exception e) {
    			Log.e(TAG, "Failed to stop server, exception = " + e);
    			returnValue.setSuccess(false);
    			returnValue.setErrorMessage(e.toString());
    		} finally {
    			server = null;
    			//Set the server port to -1 so no one tries using it.
    			SharedPreferences.Editor editor = prefs.edit();
    			editor.putInt("server_port", -1);
    			editor.commit();
    		}
    	}
    	return returnValue;
    }

}
