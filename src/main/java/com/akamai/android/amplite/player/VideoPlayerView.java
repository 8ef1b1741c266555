/*
 * Public contract of a video player view, covering license setup, playback of URLs at a chosen
 * bitrate, status and statistics queries, bitrate switching, Activity lifecycle hooks and tuning
 * switches. It also holds the integer constants its setters take. SegmentTimer drives it from a
 * background thread: it polls getCurrentSegmentUrl, isPlaying and isSeeking, and calls back
 * onSegmentProgress.
 */
package com.akamai.android.amplite.player;

import android.view.SurfaceHolder;
import android.view.View;

import java.util.Date;

public interface VideoPlayerView {

	/**
	 * Every field declared in an interface is implicitly public static final, so VERSION and all
	 * the constants below are compile-time constants shared by every implementation.
	 */
	static final String VERSION = "5.1.4b3";
	
	  /*
	   * Initialize
	   */
	  void                     setLicense(String license);	  
	  Date                     getLicenseExpirationDate();
	  String                   getLicensePackageName();
	  boolean                  isLicenseExpired();
	  
  /* 
   * Control   
   */
  void                     playUrl(String url);
  void                     playUrl(String url, int bitrate);
  
  void                     playAudioUrl(String url);
  void                     playAudioUrl(String url, int bitrate);
  
  void                     seek(int timeMs, int bitrate);
  void                     seekToLive();
  
  void                     pause();
  void                     resume();
  void                     stop();

  // ==============================================================================
  // 0 =  NO DROPPING, PLAY ALL PACKETS (VOD AND LIVE)
  // 1 =  DROP WRONG TIMESTAMPS PACKETS ON NON LIVE STREAMS ONLY (VOD ONLY)
  // 2 =  DROP WRONG TIMESTAMPS PACKETS IN LIVE AND VOD
  // ==============================================================================
  void                     setDropWrongTimestampPacketsMode(int mode);
  /**
   * Values for setDropWrongTimestampPacketsMode, matching the 0 to 2 modes listed in the comment
   * above.
   */
  int                      DROP_WRONG_TIMESTAMP_PACKETS_NEVER = 0;
  int                      DROP_WRONG_TIMESTAMP_PACKETS_ONLY_VOD = 1;
  int                      DROP_WRONG_TIMESTAMP_PACKETS_ALWAYS = 2;

  void                     setAdjustTimestamps(boolean adjust);
  
  /*
   * Status 
   */
  int                      getVideoWidth();
  int                      getVideoHeight();
  
  int                      getDuration();
  long                     getTimePositionMS();
  int                      getTimePosition();
  
  long                     getDVRLength();   
  int                      getPositionInDVR();
  
  long                     getFPS();
  long                     getAvgFPS();
  boolean                  isLive();
  boolean                  isFullScreen();
  int                      getFullScreenMode();
  
  /**
   * SegmentTimer advances and reports its count only while isPlaying is true and isSeeking is
   * false.
   */
  boolean                  isPlaying();
  boolean                  isAudioOnly();
  boolean                  isSeeking();
  boolean                  isFinished();
  boolean                  isError();
  boolean                  isPaused();
  
  long                     getBytesLoaded();

  void                     setNetSessionMode(int mode);
  void                     setRebufferingMode(int mode);
  void                     setManualSwitching(boolean manualSwitching);
  
  /* Indicates if the player is trying to resume after the
   * Activity has been paused.
   */
  boolean                  isResumingAfterActivityResume();

  /*
   *  <<< Pause/Resume after onPause()/onResume() >>>
   */
  /* Must be called within Activity OnResume() method */
  void                     onResume(SurfaceHolder surfaceHolder);
  /* Must be called within Activity OnPause() method */
  void                     onPause();  
  /* Must be called within Activity OnDestroy() method */
  void                     onDestroy();
  
  void                     setAutoResume(boolean autoResume);
  
  /**
   * SegmentTimer calls equals on this result on each tick and treats an empty string as no segment
   * yet, so an implementation must return an empty string rather than null.
   */
  String                   getCurrentSegmentUrl();
  String                   getProtocol();
  String                   getStreamUrl();
  
  void                     setHLSStartingAlgorithm(int algorithm);
  
  void                     setUseBufferingWhenStarting(boolean enabled);
  
  void                     setHardwareSeekingProtection(boolean enabled);
  
  /* Log Level */
  void                     setLogEnabled(boolean enabled);
  
  /* Timestamps */
  Date                     getTimePositionAsDate();
  void                     setInitialSeekingPosition(int miliseconds);
  
  /* Bitrates */
  int                      getBitratesCount();  
  int                      getBitrateByIndex(int index);
  int                      getIndexByBitrate(int bitrate);
  
  /**
   * Returns a boxed Boolean, so a caller that unboxes it into a boolean gets a
   * NullPointerException if an implementation returns null.
   */
  Boolean				   isBitrateSupported(int bitrate);
  
  /* Bitrates switching */
  void                     setBitrateToPlay(int bitrate) throws Exception;
  
  void                     switchBitrateUp() throws Exception;
  void                     switchBitrateDown() throws Exception;
  
  long                     getCurrentBitrate();

  /* 
   * <<<< PROGRESS BAR (SEEK BAR) control >>>>
   */  
  void                     setProgressBarControl(View progressBarControl);
  View                     getProgressBarControl();
  
  /*
   * Video Quality
   */
  void                     setVideoQuality(int videoQualityValue);
  /**
   * Values 0 to 3 for setVideoQuality, with AUTO as 3.
   */
  int                      MEDIA_VIDEO_QUALITY_LOW = 0;
  int                      MEDIA_VIDEO_QUALITY_MEDIUM = 1;
  int                      MEDIA_VIDEO_QUALITY_HIGH = 2;
  int                      MEDIA_VIDEO_QUALITY_AUTO = 3;

  /*
   * Full Screen Mode
   */
  int                      FULLSCREEN_MODE_NONE = 1;
  int                      FULLSCREEN_MODE_KEEP_ASPECT_RATIO = 2;
  int                      FULLSCREEN_MODE_TOTAL = 3;
  
  /*
   * Starting algorithm
   */
  int                      HLS_STARTING_ALGORITHM_AKAMAI = 0;
  int                      HLS_STARTING_ALGORITHM_APPLE = 1;
  int                      HLS_STARTING_ALGORITHM_VOC = 2;
  /*
   * Media Rebuffering Mode
   */
  int MEDIA_REBUFFERING_MODE_MANUAL = 0;
  int MEDIA_REBUFFERING_MODE_AUTOMATIC = 1;
  
  /*
   * Netsession Mode
   */
  int NETSESSION_MODE_DISABLED = 0;
  /**
   * Values 0 to 2 for setNetSessionMode.
   */
  int NETSESSION_MODE_ALLOWED = 1;
  int NETSESSION_MODE_REQUIRED = 2;
  
  /*
   * Listener
   */
  void                setEventsListener(IPlayerEventsListener listener);
  
  void                setSegmentInfoListener(ISegmentInfoListener iSegmentInfoListener);
  
  void                setUseMultiThread(boolean enabled);
  
  void 				  setDefaultAudioConfig(int sampleRate, int channelCount);
  /*
   * AKAMAI Algorithm 
   */
  /* Set a factor reduction for balancing between playback smoothness and latency */
  void                setAkamaiAlgorithmValue(int factor);
  
  /*
   * Error Codes
   */
  int               	ERROR_SUCCESS  = 0x0;
  int               	ERROR_NETWORK_UNAVAILABLE = 0x1;
  int               	ERROR_NETWORK_RESOURCE_DONT_EXIST  = 0x2;
  int               	ERROR_NETWORK_SECURITY_ISSUE = 0x3;
  int               	ERROR_FORMAT_UNKNOWN = 0x4;
  int               	ERROR_RESOURCES_ISSUE = 0x5;
  static final int 		ERROR_TS_SEGMENT_INVALID = 6;

  /*
   * Properties
   */
  int                      getLastHttpErrorCode();  // available only on error
  int                      getLastErrorCode();
  
  int                      getLastMeasuredBandwidth(); // unit is bit per second
  String                   getStreamsInfo();           // for logging
  int                      getBitratesSwitchesUp();    // update count
  int                      getBitratesSwitchesDown();  // update count
  int                      getRebuffers();
  double                   getRebufferingTime();       // sec  
  long                     getLastPTS();                    
  double                   getEncodedFPS();    
  
  String                   getServerIp();
  int                      getServerPort();
  
  void                     clearRenderBuffer();
  
  /*
   * PlayerVersion 
   */
  String         			about();
  public String getVersionDescription();
  
  /*
   * Buffer 
   */
  int                      getBufferingPercentage();      /* 0-100 */
  
  /* 
   * DEVELOPERS USAGE - NOT NEEDED BY DEFAULT
   */
  void                  setForceFormatChange(boolean enabled); 
  void                  setAvoidAudioOnlyStreams(boolean enabled);
  void                  setAvoidIncompatibleVideoResolutions(boolean enabled);
  void                  setAvoidIncompatibleVideoProfiles(boolean enabled);
  void                  setMaxBitrate(int value);
  void                  setStartingBitrateIndex(int index);
  
  /* Rebuffering timer */
  void                  setRebufferingSize(int size); 
  
  void                  setDisableDynamicAudioFeature(boolean enabled);  
  
  /* Drop buffers */
  void                  setDropFrames(boolean enabled);  
  
  /**
   * SegmentTimer calls this on its executor thread. The second argument is the elapsed time
   * SegmentTimer has counted in milliseconds, not the segment's length, and it starts at -50.
   */
  void onSegmentProgress(String hlsUrl, int duration);

  boolean isPlaybackProcessInterrupted();
  
}
