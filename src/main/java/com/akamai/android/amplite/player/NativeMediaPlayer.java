/*
 * Declares what a native playback engine must offer: creating and initializing the engine,
 * receiving segment buffers along with their size and change flags, clearing and counting queued
 * buffers, reporting position, and pausing. It also covers shutdown. Stream events reach the
 * caller through a StreamPropertiesListener registered with setOnStreamPropertiesChange.
 */
package com.akamai.android.amplite.player;

import android.view.Surface;

import com.akamai.android.amplite.hls.PlayingSegmentInfo;

interface NativeMediaPlayer {

	//creating streaming engine: 
	boolean                 createStreamingMediaPlayer();
	boolean                 initNativeEngine();
	void                    initEventCallbacks(); 
	void 					setOnStreamPropertiesChange(StreamPropertiesListener streamPropertiesChangeListener);
	boolean                 enqueueBuffer(String url, byte[] videoBuffer, boolean dimensionChanged, boolean forceSensisitve, int segmentDuration, 
																		 boolean bitrateChanged, int width, int height);
	
	
	//media playback controls: 
	void                    clearBuffer();    
	void					setSurface(Surface videoSurface); 

	long 					getTimePosition();
	void 					setPlayingPauseState(boolean pausestate);
	
	int                     getBufferInQueue();
	
	
	int                     getBitrateOfLastSegmentPushed();  
	
	int                     getCurrentPosition(PlayingSegmentInfo psi);
	
	//Media journey ending:  
	void                    releasePlayer();          
	void                    close();
	void 					shutdownNativeMediaEngine();
}
