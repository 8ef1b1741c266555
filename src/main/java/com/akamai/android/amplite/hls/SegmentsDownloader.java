/*
 * Keeps the cursor to the next segment of an HLS media playlist and hands segments out, while a
 * reload thread refreshes the playlist and a processing thread consumes the segments. loadPlaylist
 * replaces the parsed playlist and recomputes currentSegment. On the first load it starts from a
 * switch time, a DVR offset or the default start; on later loads it resumes after the last segment
 * handed out. seekTo places a pending seek in seekSegment, and getNextSegment consumes it and
 * advances the cursor. A ReentrantLock guards the cursor and playlist reads, startDownload
 * launches both threads, and stop cancels each one and joins it briefly.
 */
package com.akamai.android.amplite.hls;

import android.util.Log;

import com.akamai.android.amplite.utils.LogManager;

import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class SegmentsDownloader {

	public enum PlaylistType {
		LIVE,
		CACHED,
		HYBRID
	};

	private String primaryUrl;
	/**
	 * A null backupUrl means no backup: hasBackup returns false and switchPrimaryBackup keeps
	 * using the primary URL.
	 */
	private String backupUrl;
	private boolean usingPrimary = true;
	private PlayListParser playlistParser = null;
	/**
	 * Set to false when loadPlaylist receives content equal, ignoring case, to what the parser
	 * already holds, so callers can tell that nothing changed.
	 */
	private boolean newPlaylist = true;
	private boolean initialLoad = true;
	private boolean switchPending = false;
	/**
	 * lastSegmentUrl and lastSegmentTime are recorded by getNextSegment and read by the next
	 * loadPlaylist to resume after the last handed-out segment.
	 */
	private String lastSegmentUrl = null;
	private long lastSegmentTime = 0;
	private SegmentProcessingThread processingThread;
	private PlaylistReloadThread downloaderThread;
	/**
	 * Index of the next segment to hand out, or -1 while none has been chosen.
	 */
	private int currentSegment = -1;
	private int seekSegment = -1;
	/**
	 * seekOffset and runningOffset are written by findSegmentIndex and read right afterwards by
	 * seekTo and loadPlaylist.
	 */
	private int seekOffset;
	private Hashtable headers;
	private boolean threadsRunning = false;
	private int switchTime = -1;
	private int dvrDuration = -1;
	private MemoryBufferProcessor bufferProcessor;
	private int switchPosition = 0;
	private int switchOffset = 0;
	private int runningOffset;
	/**
	 * -1 means unset; getPositionByUrl latches the first DVR position it sees here.
	 */
	private int dvrStartPosition = -1;

	/**
	 * Reentrant, because seekTo and loadPlaylist call findSegmentIndex, which locks again, while
	 * they already hold the lock.
	 */
	private final Lock lock = new ReentrantLock();
	
	/**
	 * A non-null switchPlayList gives the new parser the previous stream's playlist. Both threads
	 * are created here but only started by startDownload.
	 */
	public SegmentsDownloader(MemoryBufferProcessor msr, String primaryUrl, String backupUrl, Hashtable h, PlayListParser switchPlayList, int switchOffset, int switchPosition, int seekSegment) {
		if (switchPlayList != null)
			this.playlistParser = new PlayListParser(switchPlayList, msr);
		else
			this.playlistParser = new PlayListParser(msr);
		this.primaryUrl = primaryUrl;
		this.backupUrl = backupUrl;
		this.headers = h;
		this.bufferProcessor = msr;
		this.switchOffset = switchOffset;
		this.switchPosition = switchPosition;
		this.seekSegment = seekSegment;
		
		LogManager.d("Android SDK HW - SegmentsDownloader", "Segments Downloader started. Primary: "+this.primaryUrl+", Backup: "+this.backupUrl);
		
		downloaderThread = new PlaylistReloadThread(this);
		processingThread = new SegmentProcessingThread(this);
	}
	
	private void stopSegmentProcessingThread() 
	{
		try {
			if (processingThread != null)
			{
				LogManager.d("Android SDK HW - SegmentsDownloader", "Stopping mSegmentProcessingThread");
				processingThread.cancel();
				// Waits at most 250 ms, so stop returns even if the thread has not finished.
				processingThread.join(250);
				LogManager.d("Android SDK HW - SegmentsDownloader", "The mSegmentProcessingThread is stopped");
			} 
		} catch (InterruptedException e) {
			Log.e("Android SDK HW - SegmentsDownloader", "stopSegmentProcessingThread: "+e.getMessage());
		}
	}
	
	/**
	 * Walks segment durations rounded to whole units and returns the index whose span contains
	 * time, or -1 when time is past the total. For example, with five 10-unit VOD segments and
	 * time 25, the running total reaches 20 at index 2, and 20+10>25 gives index 2 with seekOffset
	 * 5.
	 */
	private int findSegmentIndex(int time) {
		
		if (playlistParser == null || playlistParser.items() == null || playlistParser.items().size() == 0)
			return -1;
		
		int segmentIndex = -1;
		runningOffset = 0;
				
		try {
			lock.lock();
			//
			// If it is live, we won't allow to seek beyond live position and we won't allow 
			// less than 2 segment from live
			//
			int size = playlistParser.items().size();
			int duration = 0;
			//
			if (time == getDuration()) {
				if (isLive())
					segmentIndex = size - 3;
				else
					segmentIndex = size - 1;
				for (int i=0; i<segmentIndex; i++)
					runningOffset += Math.round(((SegmentInfo) playlistParser.items().get(i)).getDuration());
				// For VOD with 10-unit segments totalling 50, this gives index 4, runningOffset 40
				// and seekOffset 10. For live, playback starts at the segment's beginning.
				seekOffset = isLive() ? 0 : time - runningOffset;
			}
			else {
				for (int i=0; i<size; i++) {
					duration = Math.round(((SegmentInfo) playlistParser.items().get(i)).getDuration());
					if ((runningOffset + duration) > time) {
						seekOffset = 0;
						//
						if (isLive() && i > (size-3))
							segmentIndex = size - 3;
						else {
							segmentIndex = i;
							seekOffset = time - runningOffset;
						}
						//
						Log.d("Android SDK HW - SegmentsDownloader", "seekTo segment: "+segmentIndex+", offset(s): "+seekOffset);
						break;
					}
					runningOffset += duration;
				}
			}
		} finally {
			lock.unlock();
		}

		return segmentIndex;
	}
	
	private void stopSegmentDownloaderThread() 
	{
		try {
			if (downloaderThread != null)
			{
				LogManager.d("Android SDK HW - SegmentsDownloader", "Stopping mSegmentsDownloaderThread");
				downloaderThread.cancel();
				downloaderThread.join(250);
				LogManager.d("Android SDK HW - SegmentsDownloader", "The mSegmentsDownloaderThread is stopped");
			} 
		} catch (InterruptedException e) {
			Log.e("Android SDK HW - SegmentsDownloader", "stopSegmentDownloaderThread: "+e.getMessage());
		}
	}
	
	public int getDuration()
	{
		return playlistParser.getDuration();
	}
	
	/**
	 * Returns -1 when the URL is not in the current playlist.
	 */
	public int getStartTimeByUrl(String url)
	{
		lock.lock();
		try {
			SegmentInfo info = playlistParser.getItemByUrl(url);
			if (info == null)
				return -1;
			
			return info.getStartTime();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Looks up the URL in the current playlist, then in up to two earlier playlists through
	 * getLastPlaylist. It reports the DVR position and a wall-clock date for that position.
	 */
	public PositionResult getPositionByUrl(String url, int offset) {
		
		SegmentInfo info;
		lock.lock();
		
		PositionResult posResult = new PositionResult();
		
		try {
		
			info = playlistParser.getItemByUrl(url);
			PlayListParser lastParser = null;
			PlayListParser secondLastParser = null;
			//
			if (info == null) {
				lastParser = playlistParser.getLastPlaylist();
				if (lastParser != null)
					info = lastParser.getItemByUrl(url);
			}
			//
			if (lastParser != null && info == null) {
				secondLastParser = lastParser.getLastPlaylist();
				if (secondLastParser != null)
					info = secondLastParser.getItemByUrl(url);
			}
			//
			int dvrPosition = 0;
			int duration = 0;
			boolean found = false;;
			//
			if (info != null) {
				found = true;
				duration = Math.round(info.getDuration());
				dvrPosition = info.getDvrPosition();
			}
			
			Date now = new Date();

			if (found)
			{
				// If we're in the middle of segment, use the same position
				//
				if (dvrStartPosition == -1) 
					dvrStartPosition = dvrPosition;
				//
				if (Math.abs(dvrStartPosition-dvrPosition) <= duration) 
					dvrPosition = dvrStartPosition;
				else
					dvrStartPosition = dvrPosition;
				//
				posResult.setPositionInDVR(dvrPosition);
				//
				if (isLive()) {
					//
					int positionMillis = 0;
					// back is how far, in seconds, the segment lies behind the live edge. With
					// window 60 and position 45 it is 15, so the date is now minus 15000 ms; a
					// negative back is treated as live.
					int back = getDvrWindow() - dvrPosition;
					//
					if (back >= 0) 
						positionMillis = back * 1000;
					//
					Date d = new Date(now.getTime() - positionMillis);
					posResult.setPositionAsDate(d);
				}
				else {
					posResult.setPositionAsDate(now);
				}
			}
			else {
				if (isLive())
				{
					// When the URL is not found in a live stream, the position is taken as the
					// start of the DVR window.
					Date d = new Date(now.getTime() - getDvrWindow()*1000);
					posResult.setPositionAsDate(d);
					
				}
				else {
					posResult.setPositionAsDate(now);
				}
			}

		} finally {
			lock.unlock();
		}
	
		return posResult;
	}
	
	/**
	 * Accepts 0 through the duration for VOD, or 0 through getDvrWindow for live, and returns null
	 * outside that range or when no segment is found. On success the target segment carries the
	 * in-segment offset and a pending-seek flag.
	 */
	public SeekResult seekTo(int nTime)
	{
		if (!isLive())
		{
			if (nTime < 0 || nTime > getDuration()) {
				Log.e("Android SDK HW - SegmentsDownloader", "Invalid position: "+nTime+". Stream Duration: "+getDuration());
				return null;
			}
		}
		else { // LIVE stream
			int dvrDuration = getDvrWindow();
			if (nTime < 0 || nTime > dvrDuration) {
				Log.e("Android SDK HW - SegmentsDownloader", "Invalid position: "+nTime+". Segments before live duration: "+getDvrWindow());
				return null;
			}
		}
		
		SeekResult sr = null;
		
		try {
		
			lock.lock();
			
			seekSegment = findSegmentIndex(nTime);
			
			//
			// Cancel any active download since we're seeking to a different segment/stream
			//
			processingThread.cancelDownload();

			// seekSegment and currentSegment now hold the same index, so hasCurrentSegment's range
			// check on currentSegment also covers the pending seek.
			currentSegment = seekSegment;
			
			Log.d("Android SDK HW - SegmentsDownloader", "Seeking - CurrentSegment: "+currentSegment);
			
			if (currentSegment < 0) {
				Log.e("Android SDK HW - SegmentsDownloader", "seekTo failed");
				seekSegment = -1;
				return null;
			}
			
			sr = new SeekResult();
			
			SegmentInfo info = (SegmentInfo) playlistParser.items().get(currentSegment);
			
			info.setSeekOffset(seekOffset);
			info.setSeekPending(true);
			
			sr.SegmentUrl = info.getSegmentUrl();
			// Offset is the start of the chosen segment, not the requested time; the remainder
			// travels as the segment's seekOffset.
			sr.Offset = runningOffset;
			
			//
			// Reset the DVR position to let seek take the control of the position
			//
			dvrStartPosition = -1;
			//
			// Reset switch offset value if it was populated
			//
			switchOffset = 0;
			
			LogManager.d("Android SDK HW - SegmentsDownloader", "Seeking position: "+nTime+" mCurrentSegmentIndex: "+currentSegment+" "+sr.SegmentUrl);
			
		} finally {
				lock.unlock();
		}
		
		return sr;
	}
	
	/**
	 * A negative dvrDuration keeps the previous value. switchTime, dvrDuration and
	 * dvrStartPosition are stored before the threads start, and loadPlaylist's first load reads
	 * switchTime and dvrDuration.
	 */
	public void startDownload(int switchTime, int dvrPositionMs, int dvrDuration, boolean primary)
	{
		if (dvrDuration >= 0)
			this.dvrDuration = dvrDuration;
			
		this.usingPrimary = primary;
		this.switchTime = switchTime;
		dvrStartPosition = dvrPositionMs;
		if (!threadsRunning) {
			downloaderThread.start();
			processingThread.start();
		}
	}
	
	/**
	 * Returns true without touching the cursor when the content is unchanged. Returns false for an
	 * invalid or empty playlist, or when no segment could be chosen.
	 */
	public boolean loadPlaylist(String url, String content)
	{
		boolean result = false;
		
		if (playlistParser != null && playlistParser.getContentData() != null && playlistParser.getContentData().equalsIgnoreCase(content))
		{
			newPlaylist = false;
			return true;                    
		}
		
		lock.lock();
		newPlaylist = true;
		currentSegment = -1;
		
		try {
			playlistParser.load(url, content, headers);

			if(playlistParser.isValid() && playlistParser.items().size() != 0) 
			{
				int size = playlistParser.items().size();
				//
				if (initialLoad) {
				    boolean startFromBegin = true;
					// Resumes after the segment whose start time equals switchTime: with start
					// times 0,10,20,30 and switchTime 10, currentSegment becomes 2. A live match
					// on the last segment is skipped. A VOD match there sets the index past the
					// end, so hasCurrentSegment reports none.
					if (switchTime != -1) {
						for(int i=0; i<size; i++) {
							SegmentInfo segment = (SegmentInfo) playlistParser.items().get(i);
							if (segment.getStartTime() == switchTime) {
								if (i<(size-1)) {
									currentSegment = i+1;
				                	startFromBegin = false;
								}
								else if (!isLive()) {
									// VOD
									currentSegment = i+1;
				                	startFromBegin = false;
								}
							}
						}
					}
				    //
					if (dvrDuration != -1) {
						int dvrSegment = (dvrDuration < playlistParser.getDuration()) ? findSegmentIndex(dvrDuration) : -1;
						if (dvrSegment >= 0) {
							currentSegment = dvrSegment;
							switchOffset = ((SegmentInfo) playlistParser.items().get(currentSegment)).getDvrPosition();
							//
							switchPosition = switchOffset;
							//
							((SegmentInfo) playlistParser.items().get(currentSegment)).setSeekOffset(seekOffset);
							startFromBegin = false;
						}
						dvrDuration = -1;
					}
					//
					LogManager.d("Android SDK HW - SegmentsDownloader", "Switch to begin...");
					// The default start for live is three segments from the end, so six segments
					// give index 3; VOD starts at 0.
					if (startFromBegin) {
						if (isLive()) {
							if (size > 3)
								currentSegment = size - 3;
							else
								currentSegment = 0;
						}
						else
							currentSegment = 0;
						//
						SegmentInfo segment = (SegmentInfo) playlistParser.items().get(currentSegment);
						segment.setSeekPending(true);
					}					
					initialLoad = false;
				}
				else {
					// With a non-zero media sequence, this resumes at the first segment starting
					// after lastSegmentTime: last 20 and start times 10,20,30 give index 2.
					// Otherwise it matches the last URL and takes the next segment.
					for(int i=0; i<size; i++) {
						SegmentInfo segment = (SegmentInfo) playlistParser.items().get(i);
						//
						if (playlistParser.getMediaSequence() != 0) {
							if (segment.getStartTime() > lastSegmentTime)
							{
								currentSegment = i;
								break;
							}
						}
						else {
							String segmentUrl = segment.getSegmentUrl();
							if (segmentUrl.equalsIgnoreCase(lastSegmentUrl))
							{
								currentSegment = i+1;
								break;
							}
						}
					}
					
					// If nothing matched, the same default start rule applies as on the first
					// load.
					if (currentSegment == -1) {
						if (isLive()) {
							if (size > 3)
								currentSegment = size - 3;
							else
								currentSegment = 0;
						}
						else
							currentSegment = 0;
					}
				}
			}
			else
			{
				return false;
			}
			
			if (currentSegment == -1) {
				LogManager.d("Android SDK HW - SegmentsDownloader", "Invalid playback");
				return false;
			}
		
		} finally {
			lock.unlock();
		}
		
		result = true;
		
		return result;
	}
	
	public int getProcessingCount()
	{
		return processingThread.getBandwidth();
	}
	
	public long getBufferedTime()
	{
		return processingThread.getTotalBytes() + downloaderThread.getTotalBytes();
	}
	
	public boolean isPrimary()
	{
		return usingPrimary;
	}
	
	public boolean hasBackup()
	{
		return backupUrl != null;
	}
	
	public int getSeekSegment() 
	{
		return seekSegment;
	}

	public void stop() {
		stopSegmentDownloaderThread();
		stopSegmentProcessingThread();
	}
	


	/**
	 * For example, with six segments and the cursor at 4, two remain; the result is 0 while no
	 * segment has been chosen.
	 */
	public int getRemainingSegments() {
		return (currentSegment != -1) ? playlistParser.items().size() - currentSegment : 0;
	}

	/**
	 * Live means the playlist is neither complete nor of event type, and this decides the
	 * three-from-the-end rules and the DVR-based positions.
	 */
	public boolean isLive() {
		return !playlistParser.isComplete() && !playlistParser.isEvent();
	}

	public SegmentInfo getCurrentSegment() {
		
  		if (!hasCurrentSegment())
  			return null;			

  		lock.lock();
		try {
			// A pending seek takes priority over the cursor.
			int index = seekSegment != -1 ? seekSegment : currentSegment;
		    
		    return (SegmentInfo) playlistParser.items().get(index);
		} finally {
			lock.unlock();
		}
		
	}
	
	/**
	 * Consumes any pending seek, returns the segment at the cursor and advances it. It records the
	 * segment's start time and URL for the next reload, and marks one discontinuity after a
	 * primary/backup switch.
	 */
	public SegmentInfo getNextSegment()
	{
  		if (!hasCurrentSegment())
  			return null;
  		
  		lock.lock();
  		try {

  			if (seekSegment != -1) {
  				
  				if (currentSegment != seekSegment) {
  					currentSegment = seekSegment;
  				}
  				
				// Since, we're going to process the next segment for which seek was done,
				// we don't need to cancel the download. Just reset it. We may be in the middle
				// of downloading, so reset it.
  				processingThread.resetDownloadCancel();
				seekSegment = -1;
  			}

	  		SegmentInfo info = (SegmentInfo) playlistParser.items().get(currentSegment);
	  		currentSegment += 1;
	  		//
	  		lastSegmentTime = info.getStartTime();
	  		lastSegmentUrl = info.getSegmentUrl();
	  		//
	  		if (switchPending) {
	  			// Generate a discontinuity tag in the stream
	  			// since this segment is from switching stream
	  			//
	  			LogManager.d("Android SDK HW - SegmentsDownloader", "Next segment is from switch: forcing discontinuity");
	  			info.setDiscontinuity(true);
	  			switchPending = false;
	  		}

	  		return info;
  		} finally {
  			lock.unlock();
  		}
  	}
	
	/**
	 * Without a backup this forces the primary URL. With one, it toggles the URL and sets
	 * switchPending, which the next getNextSegment turns into a discontinuity.
	 */
	public synchronized void switchPrimaryBackup() 
	{
		if (backupUrl != null){ 
			usingPrimary = !usingPrimary;
			if (downloaderThread != null)
				downloaderThread.updateTimestamp();
			//
			lock.lock();
			try {
				switchPending = true;
			} finally {
				lock.unlock();
			}
			
			LogManager.d("Android SDK HW - SegmentsDownloader", "switchPrimaryBackup. Working with primary: "+usingPrimary);
		}
		else {
			usingPrimary = true;
		}
	}

	public void restartDownloader() {
		if (downloaderThread != null) {
			//
			// Refresh the playlist immediately, so that new segments can be
			// downloaded without waiting for the next scheduled refresh
			//
			downloaderThread.requestSwitch();
			downloaderThread.updateTimestamp();
		}
	}

	public boolean hasCurrentSegment()
	{
		try {
  		lock.lock();
  		// This is also false when the cursor has run past the last segment, for example after
  		// every segment has been handed out.
  		if (playlistParser == null || playlistParser.items() == null || playlistParser.items().size() == 0 || currentSegment == -1 || currentSegment >= playlistParser.items().size())
  			return false;
  		
  		return true;
		} finally {
  		lock.unlock();
		}
	}

	public boolean isPlaylistComplete() {
		return playlistParser != null && playlistParser.isValid() && playlistParser.isComplete();
	}

	public boolean isNewPlaylist() {
		return this.newPlaylist;
	}

	public Hashtable getHeaders() 
	{
		return this.headers;
	}
	
	public String getActiveUrl() {
		return usingPrimary ? primaryUrl : backupUrl;
	}
	
	public int getLastSegmentDuration()
	{
		return Math.round(((SegmentInfo) playlistParser.items().get(playlistParser.items().size() - 1)).getDuration());
	}
	
	public MemoryBufferProcessor getBufferProcessor()
	{
		return bufferProcessor;
	}

	/**
	 * The playlist total minus the last three segments' durations (all of them below three
	 * segments) is how far back a live seek may go. When items are null it falls back through up
	 * to two earlier playlists, and returns 0 if none have items.
	 */
	public int getDvrWindow() {
		int value = 0;
		lock.lock();
		try {
			PlayListParser currentParser = playlistParser;
			//
			if (currentParser.items() == null) {
				currentParser = currentParser.getLastPlaylist();
				if (currentParser != null) {
					if (currentParser.items() == null) {
						currentParser = currentParser.getLastPlaylist();
						if (currentParser == null || currentParser.items() == null)
							return value;		
					}
				}
				else
					return value;		
			}
			//
			int size = currentParser.items().size();
			int idx = 0;
			int dvr = 0;
			//
			if (size > 2)
				idx = size - 3;
			
			for (int i=idx; i<size; i++) {
				// Compound assignment truncates to int after each addition, so three 9.6 durations
				// sum to 27, not 28.
				dvr += ((SegmentInfo) currentParser.items().get(i)).getDuration();
			}
			//
			value =  currentParser.getDuration() - dvr; 
		}
		finally {
			lock.unlock();
		}
		//
		return value;
	}
	
	public int getSwitchPosition() {
		return switchPosition;
	}
	
	public int getSwitchOffset() {
		return switchOffset;
	}

	public PlayListParser getPlaylistParser() {
		return this.playlistParser;
	}

	public PlaylistType getPlaylistType() {
		return playlistParser != null ? playlistParser.getType() : null;
	}
}
