/*
 * Plays HLS streams through a MediaCodec-based native player. A play request resets the per-stream
 * state and asks listeners whether the load may go ahead. After a 50 ms delay it checks the
 * license, creates the native streaming player and loads the master playlist on an AsyncTask, then
 * starts the HLS client at the bitrate the selector picks. Segment data arrives through
 * processBuffer, which enqueues it, moves the state to playing on the first accepted buffer and
 * reports bandwidth; when a bitrate switch or a queued seek is due, it schedules that work on a
 * timer that waits for the timestamp base. Play, stop and seek requests that arrive mid-load or
 * mid-switch are parked in fields and replayed later. bufferLock serialises buffer, seek and
 * switch work, and playerLock guards play, stop and native teardown.
 */
package com.akamai.android.amplite.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.akamai.android.amplite.hls.BandwidthManager;
import com.akamai.android.amplite.hls.HlsClient;
import com.akamai.android.amplite.hls.MemoryBufferProcessor;
import com.akamai.android.amplite.hls.PlayingSegmentInfo;
import com.akamai.android.amplite.hls.PositionResult;
import com.akamai.android.amplite.hls.SeekResult;
import com.akamai.android.amplite.hls.VariantItem;
import com.akamai.android.amplite.media.AnaMediaPlayer;
import com.akamai.android.amplite.utils.LicenseManager;
import com.akamai.android.amplite.utils.LogManager;
import com.akamai.android.amplite.utils.SegmentTimer;
import com.akamai.android.amplite.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Passed as the buffer processor to the HlsClient it creates and registered as the native player's
 * stream-properties listener, so download, decoder and caller threads all reach its fields.
 */
public class VideoPlayerViewHardwareAdvanced implements MemoryBufferProcessor, VideoPlayerView, StreamPropertiesListener {

	private static final String TAG = "VideoPlayerViewHardwareAdvanced";

	/**
	 * Cap for bufferedSegmentCount: processBuffer stops incrementing the count at 10, but it still
	 * enqueues segments past that point.
	 */
	private static final int MAX_ENQUEUED_SEGMENTS = 10;


    /**
     * Carries a bitrate switch across buffers: processBuffer sets SWITCH_REQUESTED when it
     * schedules switch or seek work, the timer task sets SWITCH_PROCESSED once it issues a switch,
     * and the next buffer consumes SWITCH_PROCESSED as a force-play-next flag and returns to
     * NO_SWITCH.
     */
    private enum SwitchState {
    	NO_SWITCH, // no pending switches
    	SWITCH_REQUESTED, // a switch has been scheduled
        SWITCH_PROCESSED // the switch has been issued, the next buffer starts the new stream
    }
    
    /**
     * IS_INITIALIZED on construction, IS_MAIN_PLAY_LIST_OBTAINED after variants load,
     * IS_WAITING_FOR_START once the HLS client is started, IS_PLAYING after the first accepted
     * buffer, and IS_STOPPED after a stop, a failed load or an activity pause. processBuffer
     * accepts data only in the waiting and playing states.
     */
    private enum PlayerState {
    	IS_INITIALIZED,
    	IS_STOPPED,
    	IS_MAIN_PLAY_LIST_OBTAINED,
    	IS_WAITING_FOR_START,
    	IS_PLAYING
    }

    private VideoPlayerViewHardwareAdvanced selfReference;
    
    private HlsClient hlsClient;

    /**
     * License validation manager
     */
    private LicenseManager licenseManager;
    /**
     * Measured bandwidth values calculator
     */
    private BandwidthManager bandwidthManager;

    private SegmentTimer segmentTimer;

    /**
     * Called in insertion order for every event; setEventsListener appends without a duplicate
     * check, so a listener added twice hears each event twice.
     */
    private ArrayList<IPlayerEventsListener> eventsListeners;

    private ArrayList<ISegmentInfoListener> segmentInfoListeners;

    /**
     * Null until loadMasterPlaylist succeeds; the index used by the selector,
     * calculateBestBitrate, getBandwidth and the index/bitrate lookups is the position in this
     * array.
     */
    private VariantItem[] variants;
    private String streamUrl;
    /**
     * Written by the background thread in resolveHostAddress; until it finishes serverIp is empty
     * and serverPort is 80. URL.getPort returns -1 when the URL names no port, so serverPort can
     * become -1.
     */
    private String serverIp;
    private int serverPort;
    /**
     * Attached only to PLAYER_EVENT_TYPE_ERROR events; each playInternalUrl resets it to
     * ERROR_SUCCESS.
     */
    private int lastErrorCode;
    private int lastHttpErrorCode;
    /**
     * Set to true by initialize and playInternalUrl and cleared only by resume, so isPlaying stays
     * false after the first buffer sets playing until resume is called.
     */
    private boolean paused;
    /**
     * True from playInternalUrl until the first accepted buffer or a failed load; while it is set,
     * play and stop requests are parked and seeks are queued.
     */
    private boolean loading;
	private int startIndex;
    private boolean manualSwitching;
    private boolean finished;
    /**
     * Start position handed to hlsClient.start; -1 when the caller gave no starting index.
     */
    private int startingPosition;
	private int startOffset;
	private boolean streamingPlayerCreated;
	private boolean playing;
	private int initialTimePosition; // Initial time in seconds of the stream position (used for Live streams)
	private Date initialTimeDate; // Date when the initial time position was taken (used for Live streams)
	private int positionInDvr; // Position in DVR window
	private Date timePositionDate; // Position in DVR window (as timestamp)
	/**
	 * Last VOD position in seconds sent as POSITION_UPDATE; -1 makes sure the first tick reports,
	 * since a position read before playing yields 0.
	 */
	private int lastTimePosition;
	private String license;
	private boolean licenseValid;
	/**
	 * The bandwidth manager's estimate after the latest buffer; 0 after each new play request.
	 */
	private int lastMeasuredBandwidth;
	/**
	 * 2 by default; isFullScreen reports true for every value except 1.
	 */
	private int fullScreenMode;
	private SurfaceHolder surfaceHolder;
	private View progressBarView;
	private int netsessionMode;
	/**
	 * Set when a listener vetoes LOAD_REQUESTED. resume then starts the load instead of unpausing,
	 * and onPause and onResume do nothing while it is set.
	 */
	private boolean playbackInterrupted;
	private PlayerState playerState;
	private int bufferedSegmentCount;
	private int videoWidth;
	private int videoHeight;
	private int encodedFps;
	
	/**
	 * Filled from the default display in initialize; all three stay 0 when no window manager or
	 * display is available, which makes isResolutionSupported accept everything.
	 */
	private int displayWidth;
	private int displayHeight;
	private int displayDpi;

	private boolean pendingSwitch;

	private BitrateSelector bitrateSelector;
	private SwitchState switchState;
	private boolean audioOnly;
	private long lastBitrate;
	private boolean destroyed; // if true, the delayed tasks do nothing
	private boolean hlsStarted;
	private boolean resumeAfterSeek;
	/**
	 * Native timestamp of playback start minus the HLS start offset; 0 means not yet known.
	 * getTimePositionMS fills it lazily and onError resets it. seek defers, and the switch timer
	 * task waits, until it is non-zero.
	 */
	private long segmentTsOffset;
	/**
	 * Handed to each BitrateSelector built in loadMasterPlaylist; setMaxBitrate also updates a
	 * selector that already exists.
	 */
	private int maxBitrate;

	private NativeMediaPlayer nativePlayer;
	
	
	/**
	 * When set, a buffer treated as a discontinuity (or as the first buffer after a seek) is also
	 * enqueued with the force-play-next flag.
	 */
	private boolean forceFormatChange;
	
	/**
	 * When set, seek completion is reported 3 seconds after the first post-seek buffer on a
	 * separate thread, and seeking stays true until then.
	 */
	private boolean hardwareSeekingProtection;
	private boolean seeking;
	private boolean seekTargetReached; // true once the first post-seek buffer has arrived
	
	private Hashtable pendingParams;
	private String pendingTag;
	private boolean pendingFlag;
	
	/**
	 * Non-null from a successful hlsClient.seekTo until the next buffer consumes its Offset; seek
	 * refuses new requests while it is set.
	 */
	private SeekResult seekResult;
	/**
	 * Integer.MIN_VALUE means no queued seek; any other value is a seek that seek could not run
	 * yet, to be run or folded into a switch by processBuffer's timer task.
	 */
	private int pendingSeekPosition;
	
	/**
	 * With autoResume, onPause records the position in seconds and tears the player down, and
	 * onResume rebuilds it and replays the stream from that position; pausedPosition -1 means
	 * there is nothing to resume.
	 */
	private boolean autoResume;
	private boolean pausedByActivity;
	private int pausedPosition;
	
	private HashMap billingHeaders;
	private AnaMediaPlayer.DRM_TYPE drmType;
	
	/**
	 * Handed to the BitrateSelector to choose how the starting bitrate is picked; 1 by default.
	 */
	private int startingAlgorithm;
	
	private int akamaiAlgorithmValue;
	
	private long lastPts;
	
	private Context context;
	
	/**
	 * A play request parked while loading and replayed from processBuffer once the first buffer
	 * starts playback. setPendingUrl clears stopRequested and requestStopAfterLoad clears
	 * pendingUrl, so whichever of play or stop arrives last wins.
	 */
	private String pendingUrl;
	private boolean pendingAudioOnly;
	private int pendingIndex;
	private boolean stopRequested;
	
	/**
	 * Guards playInternalUrl, stop and native teardown in onDestroy, so none of them interleave.
	 */
	private Object playerLock;
	
	/**
	 * downloadNextSegment calls it without a null check, so it needs to be set before that call.
	 */
	private MediaPlayer.OnInfoListener onInfoListener;

    /**
     * While true, startPlayback skips PLAYER_EVENT_TYPE_LOADING and the first buffer skips
     * START_PLAYING; it is cleared when playback starts or an error ends the load.
     */
    private boolean startingFromPlay;
    
    /**
     * Set by onResume and cleared at the end of every playInternalUrl call, including the one
     * onResume itself makes.
     */
    private boolean resumingAfterActivity;
	
	
    /**
     * Async task used to load the first playback list file
     */
	private class PlaylistLoadTask extends AsyncTask<String, Integer, String>
	{
		/**
		 * The task keeps its own player reference and calls loadMasterPlaylist on it from the
		 * AsyncTask worker thread.
		 */
		private VideoPlayerViewHardwareAdvanced player;
		
		public PlaylistLoadTask(VideoPlayerViewHardwareAdvanced player)
		{
			this.player = player;
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			// execute in playInternal passes exactly one URL, so params[0] is always present for
			// this task.
			String url = params[0];

			player.loadMasterPlaylist(url);
			
			return url;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
		}

	}
	
    /**
     * Sets the defaults that re-initialisation must not touch, such as the state machine, the
     * Integer.MIN_VALUE and -1 sentinels and the bitrate settings, then calls initialize. The
     * surface holder must be non-null, because initialize reads its surface at once.
     */
    public VideoPlayerViewHardwareAdvanced(Context context, SurfaceHolder surfaceHolder, AnaMediaPlayer.DRM_TYPE drmType, HashMap billingHeaders) {
    	playerLock = new Object();
    	eventsListeners = new ArrayList<IPlayerEventsListener>();
    	segmentInfoListeners = new ArrayList<ISegmentInfoListener>();
    	
    	paused = false;
    	streamingPlayerCreated = false;
    	playing = false;
    	initialTimePosition = -1;
    	initialTimeDate = null;
    	playbackInterrupted = false;
    	serverIp = "";
        serverPort = 80;

        startOffset = 0;
        
        startIndex = 0;
        
        fullScreenMode = 2;
        
        // set the initial state
    	playerState = PlayerState.IS_INITIALIZED;

    	// The video width and height are unknown
    	videoWidth = 0;
    	videoHeight = 0;
    	encodedFps = 0;
    	
    	bufferedSegmentCount = 0;
    	
    	this.drmType = drmType;
    	this.billingHeaders = billingHeaders;
    	
    	pendingSwitch = false;
    	switchState = SwitchState.NO_SWITCH;
    	lastBitrate = -1;
    	
    	destroyed = false;
    	hlsStarted = false;
    	maxBitrate = 8000000; // use 8 Mbps as a default value
    	startingAlgorithm = 1;
    	pendingSeekPosition = Integer.MIN_VALUE;
    	startingPosition = -1;
    	license = "";
    	pausedPosition = -1;
    	// Default value handed to the BitrateSelector; setAkamaiAlgorithmValue ignores negatives.
    	akamaiAlgorithmValue = 300000;
    	lastPts = -1;
    	
    	initialize(context, surfaceHolder);
    }

    /**
     * Initializes the service
     * 
     * @param context
     */
    public void initialize(Context context, SurfaceHolder surfaceHolder) {
    	// onResume calls this again after onPause released everything, so the native player,
    	// license, bandwidth, HLS and timer helpers are replaced with new ones, and playback flags
    	// are reset.
    	this.context = context;
        selfReference = this;
        destroyed = false;
        loading = false;
        seekResult = null;
        paused = true;
		playing = false;
		audioOnly = false;
		resumeAfterSeek = false;
		
		seeking = false;
		
		this.surfaceHolder = surfaceHolder;
		
      	Log.d(TAG, "Using MediaCodec HW Adv decoding module");
      	// The native player gets the surface before its callbacks and engine are initialised;
      	// playInternal sets the surface again for video before it creates the streaming player.
      	nativePlayer = new MediaCodecHelper();
      	nativePlayer.setSurface(surfaceHolder.getSurface());
      	nativePlayer.initEventCallbacks();
      	nativePlayer.initNativeEngine();
      	// Registers this instance as the native player's stream-properties listener.
      	nativePlayer.setOnStreamPropertiesChange(this);
        
        licenseManager = new LicenseManager(this.context);
        

        bandwidthManager = new BandwidthManager();
                
        // The HLS client receives this instance, which is the MemoryBufferProcessor whose
        // processBuffer takes the segment data.
        hlsClient = new HlsClient(this);
        
        segmentTimer = new SegmentTimer(this);
        segmentTimer.start("");

        // Width and height are in pixels for the display's current rotation; isResolutionSupported
        // orders them into a long side and a short side itself.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
	    	Display display = wm.getDefaultDisplay();
	    	if(display != null) {
	    		displayWidth = display.getWidth();
	    		displayHeight = display.getHeight();
	    		DisplayMetrics metrics = new DisplayMetrics();
	    		display.getMetrics(metrics);
	    		displayDpi = metrics.densityDpi;
	    	}
	    	LogManager.d(TAG, "Display dimensions "+displayWidth+"x"+displayHeight);
        }
    }
    
    /**
     * Accepts when the display density or the current video size is unknown (0), when the density
     * is 240 dpi, or when the video fits in 800x600. Otherwise the video width must fit the
     * display's long side and its height the short side: on a 720x1280 portrait display, gt=1280
     * and lt=720, so 1920x1080 fails and 1280x720 passes.
     */
    private Boolean isResolutionSupported(VariantItem variantItem) {
		Boolean ret = true;
		// If the display is in HD and the item has bitrate HD - we need to check the display
		// Same if variant is SD and display SD
		if (displayDpi == 0 || videoHeight == 0 || videoWidth == 0) {
			// We cannot proceed - leave the bitrate as is.
			ret = true;
		}
		else if (displayDpi == 240 || (videoWidth <= 800 && videoHeight <= 600) ) {
			// Display is SD - everything is supported
			ret = true;
		}
		else {
			// Display HD
			int gt, lt;
			if (displayWidth > displayHeight) {
				gt = displayWidth;
				lt = displayHeight;
			}
			else {
				gt = displayHeight;
				lt = displayWidth;
			}
			ret = (videoWidth <= gt && videoHeight <= lt) ? true:false;
		}
		return ret;
	}

    
    /**
     * Compatible when the profile string is empty or exactly "Baseline", compared
     * case-sensitively; "Main" or "baseline" give false. getVideoProfile must not return null,
     * since its length is read.
     */
    private Boolean isProfileCompatible(VariantItem variantItem) {
		Boolean ret = true;
		if ( !( variantItem.getVideoProfile().length() > 0 && !"Baseline".equals(variantItem.getVideoProfile()) ) ) {
			ret = true;
			// MediaPlayer supports only this profile
		}
		else {
			ret = false;
		}
		return ret;
	}

    /**
     * Puts the server in a state to start getting segments
     */
	private void startPlayback() {
		
        // Clears the bandwidth history so estimates from a previous stream do not affect the new
        // recommendation.
        bandwidthManager.reset();

        if(!startingFromPlay) {
            notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_LOADING);
        }
                
        // get the server IP address asynchronously
        resolveHostAddress();
        
        // Locks this instance's monitor, which is separate from playerLock.
        synchronized(this) {
	        // Post the delayed play task
	        playbackHandler.postDelayed(mPlayDelayTask, 50);
        }
	}
	
	/**
	 * Resolves only URLs starting with "http", which includes https. Lookup and URL errors are
	 * printed and leave the previous serverIp and serverPort in place.
	 */
	private void resolveHostAddress() {
		new Thread() {
			@Override
			public void run() {
				try {
					if(streamUrl.startsWith("http")) {
						URL url = new URL(streamUrl);
						InetAddress address = InetAddress.getByName(url.getHost());
						serverIp = address.getHostAddress();
						serverPort = url.getPort();
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
    
    /**
     * Applies the current video size to the surface holder unless the player has been destroyed.
     */
    private Runnable mSurfaceSizeDelayTask = new Runnable() {
		public void run() {
			if(!destroyed) {
				LogManager.d(TAG,"setting Video size!!!");
				LogManager.d(TAG, "Setting size of the video surface");
				surfaceHolder.setFixedSize(videoWidth, videoHeight);
			}
		}
	};
	
	
	/**
	 * Runs on playbackHandler's thread. The destroyed check drops a play that was posted before
	 * onDestroy, and streamUrl is read when the task runs, not when it was posted.
	 */
	private Runnable mPlayDelayTask = new Runnable() {
		public void run() {
			if(!destroyed) {
				LogManager.d(TAG,"Playing!!!");
				playInternal(startOffset, startIndex, streamUrl);
			}
		}
	};

    
    /**
     * Checks the license first; a failure sends raw event code 3 and clears loading. Otherwise it
     * attaches the surface for video, creates the native streaming player and starts
     * PlaylistLoadTask with the URL.
     */
    private void playInternal(int startOffset, int startIndex, String streamURL) {
        LogManager.d(TAG, "playInternal");

        licenseValid = licenseManager.checkLicense();
        
        if(!licenseValid)
        {
	        LogManager.e("AkamaiPlayer", "There was an error while checking the license");
        	notifyPlayerEvent(3);
			loading = false;
        }
        else
        {
            // attach surface if possible
        	try
        	{
	            if(!audioOnly) {
	            	Surface surface = surfaceHolder.getSurface();
	            	if(surface != null) {
	            		nativePlayer.setSurface(surface);
	            	}
	            }
	            
	            // create the player
            	streamingPlayerCreated = nativePlayer.createStreamingMediaPlayer();
            	// A false result is only logged; the playlist load still goes ahead.
            	if(!streamingPlayerCreated) {
            		LogManager.e(TAG,"Error while creating the native media player");
            	}

            	PlaylistLoadTask playlistLoadTask = new PlaylistLoadTask(this);
            	// The load runs in doInBackground; this method returns at once, and loading stays
            	// true until the first buffer or a failure.
            	playlistLoadTask.execute(streamURL);
        	}
        	catch(Exception e) {
        		LogManager.e(TAG,"Error while creating the native media player: "+e.getMessage());
        		notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
    			loading = false;
    			startingFromPlay = false;
        	}
	        
        }
    }


	private void setSwitchState(SwitchState switchState) {
		this.switchState = switchState;
		// Listeners are told (PLAYER_EVENT_TYPE_SWITCH_REQUESTED) only when a switch is requested,
		// not when it is processed or cleared.
		if(switchState == SwitchState.SWITCH_REQUESTED) {
			notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SWITCH_REQUESTED);
		}
	}
	
    /*
     * Loads the Master playlist with available bitrates and starts the HLS client with the starting bitrate
     */
	    private void loadMasterPlaylist(String streamURL) {
		
		LogManager.d(TAG,"Loading the master playlist");
		variants = hlsClient.loadMainPlaylist(streamURL);
		if(variants != null) {
			for(VariantItem item : variants) {
				LogManager.d(TAG,"Bitrate: "+item.getBitrate());
			}
		}

		if(variants == null || variants.length == 0) {
			LogManager.e(TAG,"There was an error while trying to load the master playlists or the playlist was empty");
    		if(!finished) {
    			playerState = PlayerState.IS_STOPPED;
    			notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
    		}
			loading = false;
		}
		else {
			playerState = PlayerState.IS_MAIN_PLAY_LIST_OBTAINED;

	    	// Select the bitrate to play
			bitrateSelector = new BitrateSelector(hlsClient, variants, maxBitrate, startingAlgorithm, akamaiAlgorithmValue);
	    	bitrateSelector.setManualBitrateSwitching(manualSwitching);
			int startBitrate = bitrateSelector.getStartingBitrate();
			if(startBitrate < 0) {
				LogManager.e(TAG,"There was an error while trying to set the starting bitrate");
	    		if(!finished) {
	    			playerState = PlayerState.IS_STOPPED;
	    			notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
	    		}
				loading = false;
			}
			else {
				LogManager.d(TAG, "Starting playing bitrate: " + startBitrate);
				playerState = PlayerState.IS_WAITING_FOR_START;
		    	// Starts fetching at the chosen bitrate and at startingPosition; data then arrives
		    	// through processBuffer, which needs the IS_WAITING_FOR_START state set just
		    	// above.
		    	hlsClient.start(startBitrate, -1, -1, this.startingPosition, true);
			}
		}
    }
    
    /**
     * Overwrites any earlier parked request, so only the latest play made during a load is
     * replayed.
     */
    private void setPendingUrl(String url, boolean isAudioOnly, int startPosition) {
    	pendingUrl = url;
    	pendingAudioOnly = isAudioOnly;
    	pendingIndex = startPosition;
    	
    	stopRequested = false;
    }
    
    /**
     * Always stops the HLS client with the same force flag, but only a forced stop also pauses and
     * releases the native player. playing is cleared either way, while playerState is left to the
     * caller.
     */
    private void stopPlayer(boolean force) {
        LogManager.d(TAG, "Stopping player ("+force+")");
        
        hlsClient.stop(force);
        
        if(force) {
            
	        if(nativePlayer != null) {
	        	nativePlayer.setPlayingPauseState(false);

	        	nativePlayer.releasePlayer();
					        	
	        }
	        
        }
        
        playing = false;
        
    }
    

    
	/**
	 * The progress view is updated through mUIHandler, so this may be called from worker threads,
	 * while listeners run directly on the calling thread. The result is true only if every
	 * listener returned true; after the first false, && skips the remaining listeners, and with no
	 * listeners it returns true.
	 */
	private boolean notifyPlayerEvent(int status) {
		if(progressBarView != null) {
			mUIHandler.sendEmptyMessage(status);
		}
		boolean ret = true;
		for(int listenerIndex = 0; listenerIndex < eventsListeners.size(); ++listenerIndex) {
			// The error code is attached only to PLAYER_EVENT_TYPE_ERROR events. Other events carry 0.
			ret = ret && eventsListeners.get(listenerIndex).onPlayerEvent(status, (status == IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR)?lastErrorCode:0);
		}
		return ret;
    }
	
	/**
	 * Same all-must-agree rule as notifyPlayerEvent: listeners after the first false are not
	 * called.
	 */
	private boolean notifyPlayerExtendedEvent(int type, int arg1, int arg2) {
		boolean ret = true;
		for(int listenerIndex = 0; listenerIndex < eventsListeners.size(); ++listenerIndex) {
			ret = ret && eventsListeners.get(listenerIndex).onPlayerExtendedEvent(type, arg1, arg2);
		}
		return ret;
    }
	
	/**
	 * Segment listeners are called in order until one returns false.
	 */
	private boolean notifySegmentEvent(int type, String url, int position) {
		boolean ret = true;
		for(int listenerIndex = 0; listenerIndex < segmentInfoListeners.size(); ++listenerIndex) {
			ret = ret && segmentInfoListeners.get(listenerIndex).onPlayerExtendedEvent(type, url, position);
		}
		return ret;
    }
	
	private boolean notifySegmentEventWithData(int type, String url, int position, byte[] data) {
		boolean ret = true;
		for(int listenerIndex = 0; listenerIndex < segmentInfoListeners.size(); ++listenerIndex) {
			ret = ret && segmentInfoListeners.get(listenerIndex).onPlayerExtendedEvent(type, url, position, data);
		}
		return ret;
    }

	
	/**
	 * Segment playlists are not used here; only segment data in processBuffer reaches the native
	 * player.
	 */
	@Override
	public void processSegmentPlaylist(String chunkUrl, String segmentPlaylist) {
	}
	
	/**
	 * Bound to the Looper of the thread that constructed this object, and msg.what is the event
	 * code. Start playing, error and end of rebuffering hide the progress view, start of
	 * rebuffering shows it, and other codes leave it alone.
	 */
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case IPlayerEventsListener.PLAYER_EVENT_TYPE_START_PLAYING: // playback started
				if(progressBarView != null)
				{
					progressBarView.setVisibility(View.GONE);
				}
				break;
			case IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR: // playback error
				if(progressBarView != null)
				{
					progressBarView.setVisibility(View.GONE);
				}
				break;
			case IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING: // buffering started
				if(progressBarView != null)
				{
					progressBarView.setVisibility(View.VISIBLE);
				}
				break;
			case IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING: // buffering finished
				if(progressBarView != null)
				{
					progressBarView.setVisibility(View.GONE);
				}
				break;
			// playbackInterrupted is read when the message is handled, not when it was sent.
			case IPlayerEventsListener.PLAYER_EVENT_TYPE_LOAD_REQUESTED: // before load start
				if(progressBarView != null && !playbackInterrupted)
				{
					progressBarView.setVisibility(View.VISIBLE);
				}
				break;
			}
			super.handleMessage(msg);

		}
	};
	
	/**
	 * Message 1 is a self-rescheduling tick, started when playback begins. Every 500 ms while
	 * playing it updates the DVR position for live streams or reports a changed VOD position; once
	 * playing is false it still runs the bitrate check once but stops rescheduling.
	 */
	private Handler playbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				if(playing) {
					if(isLive()) {
						updateDvrPosition();
					}
					else {
						// Check if position changed
						if(lastTimePosition != getTimePosition()) {
							lastTimePosition = getTimePosition();
							notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE);
						}
					}
					sendMessageDelayed(obtainMessage(1), 500); // Position change and bitrate switch check will be generated every half a second only
				}
				// lastBitrate is set when processBuffer schedules a switch; the first tick that
				// sees a different bitrate for the last pushed segment reports SWITCH once and
				// resets it to -1.
				if(lastBitrate != -1 && lastBitrate != getCurrentBitrate()) {
					// Bitrate changed
					lastBitrate = -1;
					notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SWITCH);
				}
				break;
				
			}
		}
	};
	
	/**
	 * Shared by processBuffer, seekInternal and the switch timer task so they never run at the
	 * same time. It has to be reentrant because the timer task holds it while it calls
	 * seekInternal, which locks it again.
	 */
	private final Lock bufferLock = new ReentrantLock();
	
	/**
	 * Handles each incoming segment under bufferLock and returns false when the native player is
	 * gone, the state rejects data, or a bitrate switch was scheduled. It returns true after
	 * replaying a parked play or stop, or after scheduling a seek alone, and otherwise returns the
	 * enqueue result.
	 */
	@Override
	public boolean processBuffer(String url, byte[] data, int duration, boolean isContinuous, boolean isDiscontinuity, int bandwidth, int bufferType, boolean adjustTimestamp, int segmentIndex) {
		try
		{
			bufferLock.lock();
	
			boolean isDisco = false;
			boolean forcePlayNext = false;
			boolean seekIndication = false;
			int seekOffset = 0;
			
			Log.d(TAG, "processBuffer start: "+url+", POSITION = "+bandwidth);
	
			
			// With no native player the buffer is dropped. A parked stop is honoured here, and
			// loading is cleared first so stop does not park it again.
			if(nativePlayer == null) {
				LogManager.d(TAG,"Process Buffer returning. mNativeMediaPlayer is null");
				if(stopRequested) {
					loading = false;
					stop();
					stopRequested = false;
				}
				return false;
			}
			
			if(playerState != PlayerState.IS_PLAYING && playerState != PlayerState.IS_WAITING_FOR_START) {
				LogManager.d(TAG,"Process Buffer returning. State: "+playerState);
				return false;
			}
			
			// A timestamp-adjusting buffer flushes the MediaCodec queue first and, unless the user
			// paused, sets the player playing again.
			if(adjustTimestamp && nativePlayer instanceof MediaCodecHelper) {
				nativePlayer.clearBuffer();
				if(!paused) {
					nativePlayer.setPlayingPauseState(true);
				}
			}
			
			// First buffer after a successful seekInternal: undoes seek's hard pause unless the
			// user paused, marks the target reached so this and later buffers are enqueued, and
			// keeps the offset for the completion event.
			if(seekResult != null) {
				
				if(!paused) {
					nativePlayer.setPlayingPauseState(true);
				}
				
				seekIndication = true;
				seekTargetReached = true;
				seekOffset = seekResult.Offset;
				seekResult = null;
				
			}
			// A final copy is needed because the delayed-completion Runnable below captures it.
			final int reportedSeekOffset = seekOffset;
			
			// Check if we have pending switches
			if(getSwitchState() == SwitchState.SWITCH_PROCESSED) {
	
				forcePlayNext = true;
				setSwitchState(SwitchState.NO_SWITCH);
			}
			
			
			// A post-seek buffer counts as a discontinuity unless a processed switch already
			// forces play-next. A seek alone gives isDisco true and forcePlayNext false; a seek
			// right after a processed switch gives isDisco false and forcePlayNext true.
			if(seekIndication && !forcePlayNext) {
				isDisco = true;
			}
			
			if(isDiscontinuity) {
				isDisco = true;
			}
			
			if(isDisco && forceFormatChange) {
				forcePlayNext = true;
			}
			
			boolean enqueueSuccessful;
			// Segments are not enqueued while a seek is requested
			if(seeking && !seekTargetReached && !adjustTimestamp) {
				LogManager.d(TAG,"Enqueue buffer: ignoring segment while seek is requested");
				// A buffer skipped this way still counts as successful, so it can move the state
				// from waiting to playing.
				enqueueSuccessful = true;
			}
			else {
				enqueueSuccessful = nativePlayer.enqueueBuffer(url, data, isDisco, forcePlayNext, duration, isContinuous, bandwidth, bufferType);
			}
			
			if(bufferedSegmentCount < MAX_ENQUEUED_SEGMENTS) {
				++bufferedSegmentCount;
			}
			
			if(seekIndication) {
	
				notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
				
				// seek resumed a paused player to run the seek, so pausing here restores it; pause
				// also clears pendingSeekPosition, seekResult and seeking.
				if(resumeAfterSeek) {
					resumeAfterSeek = false;
					pause();
				}
				
				if(!hardwareSeekingProtection) {
					notifyPlayerExtendedEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED, reportedSeekOffset, 0);
					
					notifySegmentEventWithData(ISegmentInfoListener.PLAYER_EVENT_SEGMENT_DOWNLOADED, url, bandwidth, data);
					
					seeking = false;
				}
				else {
					// Completion is delayed 3 seconds on a new thread. seeking stays true
					// meanwhile, so seek refuses new requests and updateDvrPosition holds back
					// position events. The delayed events run outside bufferLock.
					Thread t = new Thread(new Runnable() {
									
						@Override public void run() {
							
							try {
								Thread.sleep(3*1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							seeking = false;
							
							notifyPlayerExtendedEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED, reportedSeekOffset, 0);
							
							notifySegmentEventWithData(ISegmentInfoListener.PLAYER_EVENT_SEGMENT_DOWNLOADED, url, bandwidth, data);
							
						}
					});
					t.start();
				}
			}
			else {
				
				notifySegmentEventWithData(ISegmentInfoListener.PLAYER_EVENT_SEGMENT_DOWNLOADED, url, bandwidth, data);
			}
			
			
			if(enqueueSuccessful) {
				Log.d(TAG,"processBuffer - Server State: "+playerState);
				// Only the first accepted buffer of a load changes the state; later buffers find
				// IS_PLAYING and skip this block.
				if(playerState == PlayerState.IS_WAITING_FOR_START) {
					
					LogManager.d(TAG, "Starting playback");
					
					// Set state
					playerState = PlayerState.IS_PLAYING;
					
			    	playing = true;
			    	// When the load was started through startingFromPlay, PLAYER_EVENT_TYPE_START_PLAYING is
			    	// suppressed here, as PLAYER_EVENT_TYPE_LOADING was in startPlayback().
			    	if(!startingFromPlay) {
			    		notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_PLAYING);
			    	}
			    	startingFromPlay = false;
			    	
			    	loading = false;
			    	
			    	// A play parked during the load replaces this stream at once. loading is
			    	// already false, so playInternalUrl runs it instead of parking it again, and
			    	// the position tick and bandwidth reporting are skipped.
			    	if(pendingUrl != null) {
			    		// We send the URL request to the first segment loaded
			    		playInternalUrl(pendingUrl, pendingAudioOnly, pendingIndex);
			    		return true;
			    	}
			    		    	
			    	// A stop parked during the load runs now that loading is false, so stop goes
			    	// through instead of deferring again.
			    	if(stopRequested) {		    		
			    		stopRequested = false;
			    		stop();
			    		return true;
			    	}
			    	
			    	// Handle the position messages
		          	Message msgPosition = playbackHandler.obtainMessage(1);
		        	playbackHandler.sendMessage(msgPosition);
		        	
			    }
			}
		    		    
		    // Notify the listeners of the measured bandwidth
	    	// and the recommended bitrate
			int measuredBandwidth = hlsClient.getClientBandwidth()*1000;

			Log.d(TAG, "processBuffer: Current bandwidth: "+measuredBandwidth);
	    	bandwidthManager.addMeasurement(measuredBandwidth);
	    	this.lastMeasuredBandwidth = bandwidthManager.getEstimatedBandwidth();
	    	int recommendedIndex = calculateBestBitrate(lastMeasuredBandwidth);
	    	notifyPlayerExtendedEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_BANDWIDTH_MEASURE, lastMeasuredBandwidth, recommendedIndex);
	    	
	    	final boolean bitrateSwitchNeeded = bitrateSelector.isBitrateSwitchNeeded(url, measuredBandwidth);
	    	
	    	LogManager.d(TAG,"Bitrate switch needed: "+bitrateSwitchNeeded);
	    	
	    	// Most buffers end here: timer work is needed only for a switch or a queued seek.
	    	if(!bitrateSwitchNeeded && pendingSeekPosition == Integer.MIN_VALUE) {
	    		return enqueueSuccessful;
	    	}
	    	
    		// Add a timer to wait for the PTS to be set
	    	final Timer timer = new Timer();
	    	TimerTask timerTask = new TimerTask() {
	    		
				@Override
				public void run() {
	    			try {
	    				
	    				bufferLock.lock();
	    				
	    				// Wait for segmentTsOffset to receive its value or for the playback to finish
	    				while(segmentTsOffset == 0 && !finished) {
	    					try {
	    						Thread.currentThread().sleep(20);
	    					} catch (InterruptedException e) {
	    						e.printStackTrace();
	    					}
	    				}

	    				// A switch takes priority: a queued seek position is handed to
	    				// doSwitchBitrate instead of being run as a seek, and -1 is passed when no
	    				// seek is queued.
	    				if(bitrateSwitchNeeded) {
	    					setSwitchState(SwitchState.SWITCH_PROCESSED);
			        		
			    			if(pendingSeekPosition != Integer.MIN_VALUE) {
				    			LogManager.d(TAG,"Doing bitrate switch with position ("+pendingSeekPosition+"): "+url);
				    			bitrateSelector.doSwitchBitrate(url, pendingSeekPosition);
			    			}
			    			else {
				    			LogManager.d(TAG,"Doing bitrate switch: "+url);
			    				bitrateSelector.doSwitchBitrate(url, -1);
			    			}
	    				}
	    				else if(pendingSeekPosition != Integer.MIN_VALUE) {
	    					LogManager.d(TAG,"Doing async seek");
	    			    	seekInternal(pendingSeekPosition);
	    				}
	    			}
	    			finally {
	    				bufferLock.unlock();
	    				timer.cancel();
	    			}
				}
			};
			
			timer.schedule(timerTask, 200);
			
	    	// Set last bitrate
	    	lastBitrate = getCurrentBitrate();
	    	
	    	// Set while this thread still holds bufferLock, so the timer task, which needs that
	    	// lock, always sets SWITCH_PROCESSED after this. A seek-only job also fires
	    	// SWITCH_REQUESTED to listeners.
	    	setSwitchState(SwitchState.SWITCH_REQUESTED);
			LogManager.d(TAG,"Process Buffer returning. isBitrateSwitchNeeded: "+bitrateSwitchNeeded);
			
			return (bitrateSwitchNeeded)?false:true;
		}
		finally {
			bufferLock.unlock();
		}
	}// processBuffer()
	
	
	@Override
	public void setDefaultAudioConfig(int frequency, int channels) {
	}
	
	@Override
	public void setRebufferingMode(int rebufferingMode) {
	}
	
	@Override
	public void setRebufferingSize(int rebufferingSize) {
	}
	
	@Override
	public void setUseMultiThread(boolean useMultiThread) {
	}
	
	@Override
	public void setUseBufferingWhenStarting(boolean useBufferingWhenStarting) {
	}
	
	@Override
	public void setDrmKeyStatus(boolean drm) {
	}
	
	@Override
	public int getFullScreenMode() {

		return fullScreenMode;
	}
	
	@Override
	public void setLogEnabled(boolean enabled) {

		LogManager.setLogEnabled(enabled);
		
	}
	
	/**
	 * The native player reports the playing segment into segmentInfo; a return of 0 counts as
	 * success, and anything else gives the empty string.
	 */
	@Override
	public String getCurrentSegmentUrl() {
		String ret = "";
		
		PlayingSegmentInfo segmentInfo = new PlayingSegmentInfo();
		
		if(nativePlayer.getCurrentPosition(segmentInfo) == 0) {
			ret = segmentInfo.path;
		}
		
		return ret;
	}

	@Override
	public long getDVRLength() {
		return hlsClient.getDVRLength();
	}
	
	@Override
	public String getLicensePackageName()
	{
		return this.licenseManager.getLicensePackageName();
	}
	
	@Override
	public Date getLicenseExpirationDate()
	{
		return this.licenseManager.getLicenseExpirationDate();
	}

	@Override
	public void clearRenderBuffer() {

	}
	
	@Override
	public boolean forceBufferProcessing() {
		// Not supported on this player
		return false;
	}
	
	@Override
	public long getLastPTS() {
		return 0;
	}

	@Override
	public void setDisableDynamicAudioFeature(boolean drm) {
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		onInfoListener = l;
	}

	@Override
	public long getFPS() {
		return 0;
	}
	
	@Override
	public void setVideoQuality(int quality) {

	}
	
	@Override
	public void setNetSessionMode(int mode) {
		
	}
	
	@Override
	public int getNetsessionMode() {
		return netsessionMode;
	}
	
	@Override
	public String getServerIp() {
		return serverIp;
	}

	@Override
	public int getServerPort() {
		return serverPort;
	}
	
	@Override
	public int getBufferingPercentage() {
		return 0;
	}

	@Override
	public long getAvgFPS() {
		return 0;
	}

	@Override
	public void setHLSStartingAlgorithm(int algorithm) {
		startingAlgorithm = algorithm;
	}
	
	@Override
	public void setForceFormatChange(boolean format) {
		forceFormatChange = format;
	}
	
	@Override
	public long getBytesLoaded() {
		return hlsClient.getNumberOfBytesDownloaded();
	}
	
	/**
	 * Stops fetching and clears the native queue through reset, then releases the timer and the
	 * native player. With destroy true it also runs onDestroy, which stops playback, shuts down
	 * the native engine and drops nativePlayer.
	 */
	public void release(boolean destroy) {
		LogManager.d(TAG, "Releasing HLS player");
		reset();
		if(segmentTimer != null) {
			segmentTimer.release();
		}
		if(nativePlayer != null) {
	    	nativePlayer.releasePlayer();
		}
		if(destroy) {
				onDestroy();
	    }		
	}
	
	@Override
	public void setHardwareSeekingProtection(boolean protect) {
		this.hardwareSeekingProtection = protect;
	}
	
	@Override
	public void setInitialSeekingPosition(int initialSeekingPosition) {
	}
	
	@Override
    public String about() {
    	return null;
    }
	
	@Override
	public String getVersionDescription() {
		return "Java Lib Version: " + "5.1.4b3";
	}

	@Override
	public boolean isAudioOnly() {
		return false;
	}
	
	@Override
	public View getProgressBarControl() {
		
		return progressBarView;
	}

	@Override
	public void setProgressBarControl(View progressBarControl) {

		progressBarView = progressBarControl;
	}
	
	@Override
	public int getLastErrorCode() {
		return lastErrorCode;
	}

	@Override
	public boolean isLicenseExpired() {

		return !licenseValid;
	}
	
	/**
	 * A null license is ignored; playInternal later replaces licenseValid with the result of the
	 * no-argument check.
	 */
	@Override
	public void setLicense(String license) {

		if(license != null) {
			this.license = license;
			licenseValid = licenseManager.checkLicense(this.license);
		}
	}

	@Override
	public void setSegmentInfoListener(ISegmentInfoListener segmentInfoListener) {
		 segmentInfoListeners.add(segmentInfoListener);
	}
	
	/**
	 * No duplicate check: adding the same listener twice makes it receive every event twice.
	 */
	@Override
	public void setEventsListener(IPlayerEventsListener playerEventsListener) {
		eventsListeners.add(playerEventsListener);
	}
	
	@Override
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}
	
	/**
	 * Acts only with autoResume set and a load that is neither vetoed nor finished. It then
	 * records the position in seconds, tears down the native player and helpers, and marks the
	 * player stopped; otherwise pausedPosition -1 makes onResume skip the restart.
	 */
	@Override
	public void onPause() {
		
		if(!autoResume || playbackInterrupted || isFinished()) {
			pausedPosition = -1;
			return;
		}
		
		pausedByActivity = true;
		pausedPosition = getTimePosition();
		
		release(true);
		playerState = PlayerState.IS_STOPPED;

	}

	/**
	 * destroyed is set first so delayed tasks still queued do nothing. If a load is running, stop
	 * only parks a request. The native shutdown runs under playerLock so it cannot interleave with
	 * play or stop, and nativePlayer becomes null, which later calls check for.
	 */
	@Override
	public void onDestroy() {
		destroyed = true;
		stop();
		if(segmentTimer != null) {
			segmentTimer.release();
		}
		if(nativePlayer != null) {
			synchronized(playerLock) {
				nativePlayer.shutdownNativeMediaEngine();
				nativePlayer.close();
				nativePlayer = null;
			}
		}
		releaseSurface();
	}
	
	/**
	 * Kept for selectors built by later loads, and also applied to the current selector if one
	 * exists.
	 */
	@Override
	public void setMaxBitrate(int bitrate) {
		if(bitrateSelector != null) {
			bitrateSelector.setMaxBitrate(bitrate);
		}
		maxBitrate = bitrate;
		
	}

	@Override
	public void setManualSwitching(boolean manual) {
		if(bitrateSelector != null) {
			bitrateSelector.setManualBitrateSwitching(manual);
		}
		manualSwitching = manual;
	}

	/**
	 * Runs only after an onPause that tore the player down. It rebuilds everything through
	 * initialize with the new holder and replays the stored URL, using pausedPosition (seconds) as
	 * the starting index.
	 */
	@Override
	public void onResume(SurfaceHolder surfaceHolder) {

		if(!autoResume || !pausedByActivity || playbackInterrupted) {
			return;
		}
		
		resumingAfterActivity = true;
		
		if(pausedPosition != -1) {
			this.surfaceHolder = surfaceHolder;
	        // Initialize the service
	        if(this.surfaceHolder != null) {
	        	initialize(this.context, this.surfaceHolder);
	        	playUrl(getStreamUrl(), pausedPosition);
	        }
	        else {
	        	Log.e(TAG, "onResume - surface holder null!!!");
	        }
		}
	}
	
	/**
	 * Stops fetching and empties the native queue but leaves playerState and the flags unchanged.
	 */
	public void reset() {
		LogManager.d(TAG, "Resetting HLS player");
		if(hlsClient != null) {
			hlsClient.stop(true);
		}
		if(segmentTimer != null) {
			segmentTimer.cancel();
		}
		if(nativePlayer != null) {
			nativePlayer.setPlayingPauseState(false);
			nativePlayer.clearBuffer();
		}
	}

	/**
	 * Requires a loaded playlist, since variants and bitrateSelector are dereferenced without
	 * checks.
	 */
	@Override
	public void setBitrateToPlay(int recommendedBitrate) {
		
		for(VariantItem item : variants) {
			Log.d(TAG,"Bitrate:"+item);
		}
		
		bitrateSelector.setBitrateToPlay(recommendedBitrate);
	}

	@Override
	public void switchBitrateDown() {
		if(bitrateSelector != null) {
			bitrateSelector.switchBitrateDown();
		}
	}

	@Override
	public void switchBitrateUp() {
		if(bitrateSelector != null) {
			bitrateSelector.switchBitrateUp();
		}
	}

	@Override
	public boolean isPlaying() {
		return playing && !paused;
	}

	@Override
	public boolean isPaused() {
		return paused;
	}

	@Override
	public boolean isResumingAfterActivityResume() {
		return resumingAfterActivity;
	}
	
	@Override
	public long getCurrentBitrate() {
		if(nativePlayer != null) {
			return nativePlayer.getBitrateOfLastSegmentPushed();
		}
		else {
			return 0;
		}
	}

	@Override
	public int getBuffersInQueue() {
		if(nativePlayer != null) {
			return nativePlayer.getBufferInQueue();
		}
		else {
			return 0;
		}
	}

	/**
	 * Besides pausing output, this drops any queued seek and clears the seek flags, then sends
	 * PAUSE_REQUESTED.
	 */
	@Override
	public void pause() {
		paused = true;
		if(nativePlayer != null) {
			nativePlayer.setPlayingPauseState(false);
		}
		pendingSeekPosition = Integer.MIN_VALUE;
		seekResult = null;
		seeking = false;
		
		notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_PAUSE_REQUESTED);
	}

	/**
	 * After a vetoed load, resume starts the load through startPlayback and leaves paused
	 * unchanged; otherwise it unpauses and sends RESUME_REQUESTED.
	 */
	@Override
	public void resume() {
		
		if(playbackInterrupted) {
			LogManager.d(TAG,"Calling resume after plugin paused load request. Intializing playback...");
			playbackInterrupted = false;
			startPlayback();
			return;
		}
		
		paused = false;
		if(nativePlayer != null) {
			nativePlayer.setPlayingPauseState(true);
		}

		notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_RESUME_REQUESTED);
	}

	
	private void seekInternal(int position) {
		
		try {
			bufferLock.lock();

	    	// A null result means the position is not seekable. The seeking flag is then cleared
	    	// here, since no post-seek buffer will arrive to clear it, and the hard pause of seek()
	    	// is undone unless the user paused, so playback goes on from the buffer it has.
	    	seekResult = hlsClient.seekTo(position);
	    	
	    	// On success the native queue is cleared so frames from before the seek are not
	    	// played, and the next buffer, seeing seekResult, completes the seek.
	    	if(seekResult != null) {
	    		LogManager.d(TAG,"Seek result. Offset: "+seekResult.Offset+". Url: "+seekResult.SegmentUrl);
	    		if(nativePlayer != null)
	    		{
	    			nativePlayer.clearBuffer();
	    		}
	    		bufferedSegmentCount = 0;
	    		pendingSeekPosition = Integer.MIN_VALUE;
	    	}
	    	else
	    	{
	    		LogManager.d(TAG,"Seek operation not valid");
	    		if(nativePlayer != null && !isPaused())
	    			nativePlayer.setPlayingPauseState(true);
	    		seeking = false;
	    		seekResult = null;
	    		pendingSeekPosition = Integer.MIN_VALUE;
	    	}
		}
		finally
		{
			bufferLock.unlock();
		}
	}


	/**
	 * Refused with no native player or while a seek is in flight. Output is hard-paused only once
	 * the timestamp base is known. The seek is queued for processBuffer's timer when a processed
	 * switch, a running load or an unknown timestamp base blocks it; otherwise a paused player is
	 * resumed for it and seekInternal runs on a new thread.
	 */
	@Override
	public void seek(final int position, int flags) {
		if(nativePlayer == null) {
			// ignore this operation if the player is not initialized
			return;
		}
		
		LogManager.d(TAG,"Seek operation received: "+position);
		
		if(seeking || seekResult != null) {
			LogManager.d(TAG,"Seek operation ignored: processing a previous seek");
			return;
		}
		
		if (segmentTsOffset != 0)
			nativePlayer.setPlayingPauseState(false); // hard pause to ensure nothing is playing
																	
		seeking = true;
		seekTargetReached = false;

		if(getSwitchState() == SwitchState.SWITCH_PROCESSED || loading || segmentTsOffset == 0) {
			LogManager.d(TAG,"Delaying the seek: "+position+", state="+getSwitchState()+", mIsLoading="+loading+", mSegmentTSoffset="+segmentTsOffset);	    	
			pendingSeekPosition = position;
			notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);
		}
		else {
			
			if(isPaused()) {
				resumeAfterSeek = true;
				resume();
			}

	    	// Notify of the buffer empty event
	    	LogManager.d(TAG,"Doing the seek: "+position);
	    	
	    	new Thread(new Runnable() {
				
	    		// Copied into a field of the Runnable so the new thread seeks to the position
	    		// given to this call.
	    		int target = position;
	    		
				@Override
				public void run() {
		            notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);
			    	seekInternal(target);
				}
			}).start();
		}
	}

	/**
	 * While loading, stop becomes a request that processBuffer honours later. The state check
	 * makes repeated stops no-ops, and setting finished stops later failure callbacks from sending
	 * error events.
	 */
	@Override
	public void stop() {
		
		synchronized (playerLock) {
			if(loading) {
				Log.d(TAG,"Media is loading: delaying stop");
				requestStopAfterLoad();
				return;
			}
			
			if(playerState != PlayerState.IS_STOPPED) {
				
				finished = true;
				playerState = PlayerState.IS_STOPPED;
				stopPlayer(true);
				
				pendingSeekPosition = Integer.MIN_VALUE;
				seekResult = null;
				seeking = false;
				playerState = PlayerState.IS_STOPPED;
			}
		}
	}
	
	/**
	 * Clearing pendingUrl makes this stop win over a play parked earlier in the same load.
	 */
	private void requestStopAfterLoad() {
		pendingUrl = null;
		stopRequested = true;
	}

	@Override
	public int getVideoWidth() {
		return videoWidth;
	}

	@Override
	public int getVideoHeight() {
		return videoHeight;
	}

	@Override
	public HashMap getBillingHeaders() {
		return billingHeaders;
	}
    
	@Override
	public AnaMediaPlayer.DRM_TYPE getDrmType() {
		return drmType;
	}
	
	@Override
	public String getStreamUrl() {		
		return streamUrl;
	}

    /**
     * The cast applies before the division: -1 ms when not playing gives 0 seconds, and 12345 ms
     * gives 12.
     */
    @Override
    public int getTimePosition() {
                
		return (int)getTimePositionMS()/1000;
    }

    /**
     * Returns -1 unless playing with a native player. The first non-zero native time becomes the
     * base, shifted by the start offset: native 5000 with start offset 30 gives base
     * 5000-30000=-25000, so a later native 7000 yields 32000 ms. Filling the base also unblocks
     * seeks and the switch timer task.
     */
    @Override
    public long getTimePositionMS() {
    	long timePosition = -1;
			
		if(playerState == PlayerState.IS_PLAYING && nativePlayer != null) {
			if(segmentTsOffset == 0) {
				segmentTsOffset = nativePlayer.getTimePosition();
				if(segmentTsOffset != 0 ) {
					segmentTsOffset -= hlsClient.getStartPositionOffset()*1000;  // We need to adjust the offset to match the specified offset by the user
				}
			}
			long timePositionTS = nativePlayer.getTimePosition();

			timePosition = timePositionTS - segmentTsOffset;
		}
		
		return timePosition;
    }	
    
    @Override
    public boolean isLive() {
    	return hlsClient.isLive();
    }
    
    /**
     * initialTimePosition is captured while it is not positive. While playing, it maps the playing
     * segment and offset to a DVR position and dates it back from now by its distance to the
     * window end: DVR length 600 and position 540 give (600-540)*1000 = 60000 ms before now.
     */
    private void updateDvrPosition() {
    	if(initialTimePosition <= 0) {
    		// save the initial time of the stream
    		initialTimePosition = getTimePosition();
    		initialTimeDate = new Date();
    		LogManager.d(TAG, "Time - Initial time position: "+initialTimePosition);
    		LogManager.d(TAG, "Time - Initial time date: "+initialTimeDate);
    	}
    	
    	// If we are playing - attempt to get the current position in the playlist to calculate the distance from the end
    	if(isPlaying()) {
    		
    		PlayingSegmentInfo segmentInfo = new PlayingSegmentInfo();
    		if(nativePlayer != null) {
    			// Without a native player, segmentInfo keeps its defaults and the HLS client is
    			// asked about those.
    			nativePlayer.getCurrentPosition(segmentInfo);
    		}
    		PositionResult position = hlsClient.getPosition(segmentInfo.path, segmentInfo.offset);
    		boolean changed = false;
    		int newPositionDvr;
    		Date newTimeDate;
    		if(position != null) {
    			newPositionDvr = position.getPositionInDVR();
    			newTimeDate = new Date();
    			newTimeDate.setTime(newTimeDate.getTime() - (hlsClient.getDVRLength()-newPositionDvr)*1000);
    		}
    		else {
    			// An unknown position is treated as the end of the DVR window, dated now.
    			newPositionDvr = hlsClient.getDVRLength();
    			newTimeDate = new Date();
    		}
    		if(newPositionDvr != positionInDvr) {
    			changed = true;
    		}
    		// Compare in seconds level
        	if(Utils.equalDatesSecondLevel(newTimeDate, timePositionDate) == false) {
        		changed = true;
        	}        	
    		if(changed) {
    			positionInDvr = newPositionDvr;
    			timePositionDate = newTimeDate;
    			if(!isSeeking()) {
    				notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE);
    			}
    		}
    		
    	}
    }
    
    @Override
    public int getPositionInDVR() {
    	return positionInDvr;
    }
    
    @Override
    public Date getTimePositionAsDate() {
    	return timePositionDate;
    }
    
    /**
     * Seeking to the DVR length targets the end of the live window, through the normal seek path
     * with its deferral rules.
     */
    @Override
    public void seekToLive() {
    	if(isLive()) {
    		int dvrLength = (int)getDVRLength();
    		seek(dvrLength, 0);
    	}
    }
    
    @Override
    public void playAudioUrl(String contentUrl) {
        playInternalUrl(contentUrl, true, -1);
    }
    
    @Override
    public void playAudioUrl(String contentUrl, int startingIndex) {
        playInternalUrl(contentUrl, true, startingIndex);
    }

    
    @Override
    public void playUrl(String contentUrl) {
    	playInternalUrl(contentUrl, false, -1);
    }

    @Override
    public void playUrl(String contentUrl, int startingIndex) {
    	playInternalUrl(contentUrl, false, startingIndex);
    }
    
    public void playInternalUrl(String contentUrl, boolean isAudioOnly, int startingIndex) {
        
        // Under playerLock a play made during a load is parked, and the latest one wins. Otherwise
        // any earlier parked URL is discarded and the per-stream state is reset.
        synchronized (playerLock) {
	    	LogManager.d(TAG, "Android SDK 5.1.4b3. URL: "+contentUrl);
	    	
	    	if(loading) {
	    		Log.d(TAG, "Media is loading: delaying playback");
	    		setPendingUrl(contentUrl, isAudioOnly, startingIndex);
	    		return;
	    	}
	    	else {
	    		pendingUrl = null;
	    	}
	        
	        // A player that is waiting, playing or mid-load is force-stopped first; playerState
	        // itself is left for loadMasterPlaylist to set.
	        if(playerState != PlayerState.IS_INITIALIZED && playerState != PlayerState.IS_STOPPED) {
	        	LogManager.d(TAG, "playInternalUrl: Invalid service state: "+playerState);
	        	stopPlayer(true);
	        }
	        
	        loading = true;

	        finished = false;
	        // The new stream starts paused; paused is cleared only by resume.
	        paused = true;

	        streamUrl = contentUrl;
	        
	        this.audioOnly = isAudioOnly;			
			
	        lastHttpErrorCode = 0;
	        lastErrorCode = ERROR_SUCCESS;

	        initialTimePosition = -1;
	        initialTimeDate = null;
	        playing = false;
	        bufferedSegmentCount = 0;
	        
	        videoWidth = 0;
	        videoHeight = 0;
	        encodedFps = 0;
	    	
	        lastTimePosition = -1;
	        
	        lastMeasuredBandwidth = 0;
	        
	        resumeAfterSeek = false;
	        
	        pendingSeekPosition = Integer.MIN_VALUE;
	        
	        // Negative values, such as -1 from the one-argument playUrl, are passed to the HLS
	        // client unchanged.
	        startingPosition = startingIndex;
	        
	        lastPts = -1;

	        // Any listener returning false for PLAYER_EVENT_TYPE_LOAD_REQUESTED vetoes the load.
	        // Playback then starts only from resume().
	        playbackInterrupted = !  notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_LOAD_REQUESTED);
	        
	        if(!playbackInterrupted) {
	        	// Start here. Otherwise it will be started from the resume call
	    		startPlayback();
	        }

	        // Cleared even when the load is vetoed, so only an onResume that returns before
	        // calling playUrl leaves it true.
	        resumingAfterActivity = false;
        }
    	
    }
    
    
	@Override
	public String getStreamsInfo() {
		String streamInfo = "";
		if(variants != null) {
			for(int i = 0; i < variants.length; ++i) {
				streamInfo += "Bandwidth: "+variants[i].getBitrate()+" Kbps; ";
			}
		}
		return streamInfo;
	}
	
	
	/**
	 * Releases the surface of the surface holder
	 */
	private void releaseSurface() {

		// Release runs only when the holder yields a surface; reflection failures are printed and
		// ignored, so teardown continues.
		if(surfaceHolder != null) {
			Surface surface  = surfaceHolder.getSurface();
			
			if(surface != null) {
				try {
					// Call the hidden release() method through reflection
					surface.getClass().getDeclaredMethod("release").invoke(surface);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Returns the last index before the first variant whose bitrate times 1.1 reaches the
	 * measurement. For bitrates 500, 1000, 2000 and a measurement of 1500: 550 and 1100 are below
	 * it and 2200 is not, so the result is 1. If every variant stays below, it is the last index;
	 * if the first one reaches it, 0.
	 */
	private int calculateBestBitrate(int measuredBandwitdh) {
		
		// Calculate the best bitrate for the measured bandwidth
		
		int recommendedIndex = 0;
		
		if (variants == null) {
			Log.e(TAG, "calculateBestBitrate - mAvailableBandwidths == null");
		}
		
		for(int i = 0; i < variants.length; ++i) {
			double kFactor = 1.1;
			if(variants[i].getBitrate()*kFactor >= measuredBandwitdh) {
				break;
			}
			recommendedIndex = i;
		}
		
		return recommendedIndex;
	}
	
	
	private SwitchState getSwitchState() {
		return switchState;
	}
	
	private int mapHttpErrorToCode(int httpCode) {
   		
   			// 403 maps to its own code. Other 4xx/5xx map to ERROR_NETWORK_RESOURCE_DONT_EXIST,
   			// everything else to ERROR_NETWORK_UNAVAILABLE.
   			if(httpCode == 403) {
   				return ERROR_NETWORK_SECURITY_ISSUE;
   			}
   			else if(httpCode >= 400 && httpCode < 600) {
   				return ERROR_NETWORK_RESOURCE_DONT_EXIST;
   			}
   			else {
   				return ERROR_NETWORK_UNAVAILABLE;
   			}
   	}

	/**
	 * True from the moment seek is accepted until completion is reported, including the 3-second
	 * protection delay.
	 */
	@Override
	public boolean isSeeking() {
		return (seekResult != null || seeking);
	}
	
	@Override
	public boolean isError() {
		return false;
	}	

	/**
	 * Shows the progress view through the REBUFFERING event; the return value is always 0.
	 */
	@Override
	public int onStartBuffering() {
		LogManager.d(TAG, "onStartBuffering java called!");

		notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);
		
		return 0;
	}


	@Override
	public int onEndBuffering() {
		LogManager.d(TAG, "onEndBuffering java called!");
		notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
		
		return 0;
	}


	@Override
	public int onAudioPropertiesChange(int sampleRate, int channels, int bitDepth) {
		LogManager.d(TAG, "onAudioPropertiesChange java called!");
		return 0;
	}


	/**
	 * Stores the new video size and frame rate, which isResolutionSupported and the getters then
	 * use, and sends SIZE_CHANGE.
	 */
	@Override
	public int onVideoPropertiesChange(int width, int height, int fps,
			int bitrate) {
		LogManager.d(TAG, "onVideoPropertiesChange java called!");
		
		videoWidth = width;
		videoHeight = height;
        encodedFps = fps;
		
		notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SIZE_CHANGE);
		return 0;
	}


	// Method called by the MediaCodec helper class
	@Override
	public int onError(Exception e) {
		if (!audioOnly) {
			Log.d(TAG, "onError() MediaCodec");

			segmentTsOffset = 0;
			
			if(e instanceof IllegalStateException)
			{
				lastErrorCode = ERROR_RESOURCES_ISSUE;
			}
	        
        	notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
		}
		else {
			Log.d(TAG, "onError MediaCodec: stopping playback");
	        
			if(!finished)
			{
		        lastErrorCode = ERROR_TS_SEGMENT_INVALID;
		        
	        	notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
	        	loading = false;
	
	        	stop();
			}
		}
	
		return 0;
	}


	/**
	 * Clearing playing ends the position tick after its next run; setting finished suppresses
	 * later error events.
	 */
	@Override
	public int onPlaybackFinished() {
		LogManager.d(TAG, "onPlaybackFinished java called!");

		playing = false;
		finished = true;
		
        notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED);
        
        return 0;
	}

    @Override
    public void onKeyDownload(byte[] contentKey) {
    }
    
    @Override
    public void onSegmentProgress(String url, int position) {
        notifySegmentEvent(ISegmentInfoListener.PLAYER_EVENT_CURRENT_SEGMENT_INFO, url, position);
    }
	
	@Override
	public void setDropFrames(boolean dropFrames) {
	}
	
	/**
	 * A finished player sends no error event; otherwise clearing loading and startingFromPlay lets
	 * later play and stop calls run immediately.
	 */
	@Override
	public void setLastErrorCode(int errorCode, int httpCode) {
		this.lastHttpErrorCode = httpCode;
		// errorCode -1 maps to ERROR_FORMAT_UNKNOWN regardless of the HTTP status.
		if(errorCode == -1) {
			lastErrorCode = ERROR_FORMAT_UNKNOWN;
		}
		else {
			
			lastErrorCode = mapHttpErrorToCode(this.lastHttpErrorCode);
		}
		
        if(!finished)
        {
        	notifyPlayerEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
			loading = false;
			startingFromPlay = false;
        }
	}

	@Override
	public void setStartingBitrateIndex(int startingBitrateIndex) {
	}
	
	@Override
	public void setAvoidIncompatibleVideoResolutions(boolean avoid) {
		
	}
	@Override
	public void setAvoidAudioOnlyStreams(boolean avoid) {
		
	}
	@Override
	public void setAvoidIncompatibleVideoProfiles(boolean avoid) {
		
	}

	@Override
	public boolean isFullScreen() {
		return (fullScreenMode != 1);
	}

	// Whether the playback process is interrupted (true) or not.
	@Override
	public boolean isPlaybackProcessInterrupted() {
		return playbackInterrupted;
	}



	@Override
	public boolean isFinished() {
		return finished;
	}

	/**
	 * The holder must be non-null; its surface goes to the native player at once when one exists.
	 */
	public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
		this.surfaceHolder = surfaceHolder;
		if(nativePlayer != null) {
			nativePlayer.setSurface(surfaceHolder.getSurface());
		}
		else {
			Log.d(TAG, "setSurfaceHolder() - codec helper null");
		}
	}

	@Override
	public void setAdjustTimestamps(boolean adjust) {
	}

	@Override
	public int getDuration() {
		return hlsClient.getDuration();
	}

	@Override
	public double getEncodedFPS() {
		return encodedFps;
	}
	
	/**
	 * A negative current index falls back to the starting index.
	 */
	@Override
	public int getBandwidth() {
		int ret = 0;
		if(variants != null && bitrateSelector != null)
		{			
			int bitrateIndex = bitrateSelector.getCurrentBitrate();
			if(bitrateIndex < 0)
			{
				bitrateIndex = bitrateSelector.getStartingBitrate();
			}
			// The index is bounds-checked at both ends. A negative starting index yields 0.
			if(bitrateIndex >= 0 && bitrateIndex < variants.length)
			{
				ret = variants[bitrateIndex].getBitrate();
			}
		}
		return ret;
	}

	/**
	 * Scans all variants and keeps the last index whose bitrate does not exceed the argument; for
	 * 500, 1000, 2000 and an argument of 1200 it returns 1, and it returns 0 when none match or
	 * nothing is loaded.
	 */
	@Override
	public int getIndexByBitrate(int bitrate) {
		int ret = 0;
		if(variants != null)
		{
			for(int i = 0; i < variants.length; ++i)
			{
				if(bitrate >= variants[i].getBitrate())
				{
					ret = i;
				}
			}
		}
		return ret;
	}

	/**
	 * When variants are loaded the index must be within range, since it is used directly.
	 */
	@Override
	public int getBitrateByIndex(int index) {
		int ret = 0;
		if(variants != null)
		{
			ret = variants[index].getBitrate();
		}
		return ret;
	}
	
	/**
	 * An out-of-range index gives false; an in-range one needs both the resolution and the profile
	 * checks to pass.
	 */
	@Override
    public Boolean isBitrateSupported(int index) {
		Boolean ret = true;
		if(index >= 0 && index < variants.length) {
			VariantItem item = variants[index];
			if(isResolutionSupported(item) && isProfileCompatible(item))
			{
				ret = true;
			}
			else
			{
				ret = false;
			}
		}
		else
		{
			ret = false;
		}
		return ret;
	}
	
	@Override
	public int getBitratesSwitchesUp() {
		return 0;
	}
	
	@Override
	public int getBitratesSwitchesDown() {
		return 0;
	}

	@Override
	public int getRebuffers() {
		return 0;
	}

	@Override
	public double getRebufferingTime() {
		return 0;
	}
	

	@Override
	public int getBitratesCount() {
		return (variants != null)?variants.length:0; 
	}

	@Override
	public String getProtocol() { return "HLS"; }

	@Override
	public int getLastHttpErrorCode() {
		return lastHttpErrorCode;
	}
	
	@Override
	public int getLastMeasuredBandwidth() {
		return lastMeasuredBandwidth;
	}

	@Override
	public int getType() { return 0; }

	/**
	 * Negative values are ignored; the value applies to selectors built by later loads.
	 */
	@Override
	public void setAkamaiAlgorithmValue(int value) {
		if(value >= 0 ) {
			akamaiAlgorithmValue = value;
		}
	}

	@Override
	public void setDropWrongTimestampPacketsMode(int mode) {
		
	}

	/**
	 * Forwards to onInfoListener with a null player, a fixed info code and -1, returning the
	 * listener's answer.
	 */
	@Override
	public boolean downloadNextSegment(int position) {
        return onInfoListener.onInfo(null, 18, -1);
	}

}
