package com.akamai.android.amplite.hls;

import android.util.Log;

import com.akamai.android.amplite.media.AnaMediaJniWrapper;
import com.akamai.android.amplite.media.AnaMediaPlayer;
import com.akamai.android.amplite.utils.FileUtils;
import com.akamai.android.amplite.utils.LogManager;

import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SegmentProcessingThread extends Thread {
    /**
     * Fetch attempts per segment; with 200 ms between them, about 8 seconds of sleeping.
     */
    private final int maxRetries = 40;
    /**
     * Queued-buffer cap before fetching pauses; it is halved to 2 once the downloader has reported
     * running out of memory.
     */
    private final int bufferLimit = 4;
    /**
     * Volatile because cancel sets it from another thread while run polls it.
     */
    private volatile boolean stopped;
    private HttpDownloader httpDownloader;
    private SegmentsDownloader segmentsDownloader;
    private long totalBytes;

    /**
     * The %s is filled with the URL-encoded segment URL when the proxy is used.
     */
    private String proxyUrlTemplate = "http://127.0.0.1:9421/api?function=serveFile&url=%s";
    /**
     * Reset to true at the start of run. In proxy mode 1 the first failed attempt clears it, and
     * it then stays false for the rest of the run.
     */
    private boolean useNetsession = true;

    public SegmentProcessingThread(SegmentsDownloader downloader) {
        segmentsDownloader = downloader;
        httpDownloader = new HttpDownloader();
    }

	/**
	 * Returns the decrypted bytes, or null when the AES path throws one of the caught errors. Keys
	 * of the DRM type checked below go to the native decryptJ; all others use AES-CBC with the raw
	 * key from keyInfo.getKey().
	 */
	private byte[] decryptSegment(SegmentInfo segment, byte[] segmentData) {
        byte[] decryptedSegment = null;
        KeyInfo keyInfo = segment.getDrmKeyInfo();
        byte[] iv;

        iv = keyInfo.getIv();
        // Without an IV in the key info, a 16-byte IV is built: bytes 0..11 stay zero, and bytes
        // 12..15 hold the segment start time, most significant byte first. A start time of
        // 0x01020304 gives 01 02 03 04 in the last four bytes.
        if(iv == null){
            iv = new byte[16];
    		int t = segment.getStartTime();
    		iv[15-3] = (byte)(t >>> 24);
    		iv[15-2] = (byte)(t >>> 16);
    		iv[15-1] = (byte)(t >>>  8);
    		iv[15-0] = (byte)(t);
        }
        
		if(keyInfo.getDrmType() == AnaMediaPlayer.DRM_TYPE.VERIMATRIX) {
			if(segmentData.length > Integer.MAX_VALUE){
				decryptedSegment = new byte[segmentData.length];
				int index = 0;
				int parts = segmentData.length / Integer.MAX_VALUE;
				byte chunks[];
				byte decryptedChunk[];
				for(int i = 0; i < parts; i++){
					if(i>0){
						int ivDst = 15;
						int ivSrc = index - 1;
						for(int j=0; j<16; j++){
							iv[ivDst--] = segmentData[ivSrc--];
						}
					}
					int indexD = i*Integer.MAX_VALUE;
					index = indexD + Integer.MAX_VALUE;
					chunks = Arrays.copyOfRange(segmentData, indexD, index);
					Log.d("SegmentProcessingThread", "Decrypting chunk " + i + " len " + (chunks.length));
					decryptedChunk = AnaMediaJniWrapper.getInstance().decryptJ(chunks,
							chunks.length, keyInfo.getKeyFormat(), keyInfo.getKeyUrl(), iv, 16);
					System.arraycopy(decryptedChunk, 0, decryptedSegment, indexD, Integer.MAX_VALUE);

				}
				chunks = Arrays.copyOfRange(segmentData, index, segmentData.length);
				if(chunks.length > 0){
					int ivDst = 15;
					int ivSrc = index - 1;
					for(int j=0; j<16; j++){
						iv[ivDst--] = segmentData[ivSrc--];
					}
					Log.d("SegmentProcessingThread", "Decrypting chunk " + Integer.MAX_VALUE + " chunks "+
							(chunks.length));
					decryptedChunk = AnaMediaJniWrapper.getInstance().decryptJ(chunks,
							chunks.length, keyInfo.getKeyFormat(), keyInfo.getKeyUrl(), iv, 16);
					System.arraycopy(decryptedChunk, 0, decryptedSegment, ivSrc, decryptedChunk.length);
				}
			}
			else{
				// The whole segment goes to the native decryptJ in one call, with the 16-byte IV.
				decryptedSegment =
						AnaMediaJniWrapper.getInstance().decryptJ(segmentData,
								segmentData.length, keyInfo.getKeyFormat(),
								keyInfo.getKeyUrl(), iv, 16);
			}
		} else {
            try {
                // PKCS7 padding is stripped by doFinal, so the result can be up to 16 bytes
                // shorter than the input.
                Cipher c = Cipher.getInstance("AES/CBC/PKCS7PADDING");
                SecretKeySpec keySpec = new SecretKeySpec(keyInfo.getKey(), "AES");
                IvParameterSpec ivspec = new IvParameterSpec(iv);
                c.init(Cipher.DECRYPT_MODE, keySpec, ivspec);
                decryptedSegment = c.doFinal(segmentData);
            } catch (NoSuchPaddingException e1) {
                LogManager.e("SegmentProcessingThread", e1.getLocalizedMessage());
            } catch (NoSuchAlgorithmException e1) {
                LogManager.e("SegmentProcessingThread", e1.getLocalizedMessage());
            } catch (InvalidKeyException e1) {
                LogManager.e("SegmentProcessingThread", e1.getLocalizedMessage());
            } catch (InvalidAlgorithmParameterException e1) {
                LogManager.e("SegmentProcessingThread", e1.getLocalizedMessage());
            } catch (BadPaddingException e1) {
                LogManager.e("SegmentProcessingThread", e1.getLocalizedMessage());
            } catch (IllegalBlockSizeException e1) {
                LogManager.e("SegmentProcessingThread", e1.getLocalizedMessage());
                e1.printStackTrace();
            } catch (OutOfMemoryError e) {
                LogManager.e("SegmentProcessingThread", e.getLocalizedMessage());
            }
		}
        return decryptedSegment;
    }
	
	/**
	 * Sets stopped so run exits. The download is cancelled on a new thread, so cancel returns
	 * without waiting.
	 */
	public void cancel() {
        stopped = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                httpDownloader.cancelDownload();
            }
        }).start();
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Clears the cancel flag so the next loadFile is not treated as cancelled.
     */
    public void resetDownloadCancel() {
        httpDownloader.resetCancelDownload();
    }

    public int getBandwidth() {
        return httpDownloader.getBandwidth();
    }

    /**
     * Cancels only the current fetch. run sees getDownloadCanceled, resets the flag and moves on
     * to the next segment without stopping.
     */
    public void cancelDownload() {
        httpDownloader.cancelDownload();
    }

    private byte[] cachedBytes = null;
    @Override
    public void run() {
        super.run();

        LogManager.d("SegmentProcessingThread", "Running Segment Processing Thread: " + stopped);
        totalBytes = 0;
        useNetsession = true;
        MemoryBufferProcessor bufProc = segmentsDownloader.getBufferProcessor();

        boolean switchPlaylist = false;
        while (!stopped) {
            try {
                SegmentInfo segment = null;

                boolean noSegment = !segmentsDownloader.hasCurrentSegment();

                // For type 0 processors on hybrid playlists, the processor is asked before the
                // segment is taken, and only for remote http URLs that are not on localhost. A
                // refusal stops the downloader and turns this pass into a wait.
                if(bufProc.getType() == 0 &&
                        segmentsDownloader.getPlaylistType() == SegmentsDownloader.PlaylistType.HYBRID
                        && !noSegment) {
                    segment = segmentsDownloader.getCurrentSegment();
                    if (segment != null) {
                        String currentUrl = segment.getUrl();
                        if (currentUrl != null && currentUrl.startsWith("http")
                                && !currentUrl.startsWith("http://localhost")
                                && !bufProc.downloadNextSegment((int)(segment.getDuration())))
                        {
                            noSegment = true;
                            segmentsDownloader.stop();
                        }
                    }
                }

                // Waits while there is no segment or the queue is full. With bufferLimit 4 it
                // waits at 4 queued buffers, or at 2 after an out-of-memory. forceBufferProcessing
                // overrides the full-queue wait.
                if (noSegment || (bufProc.getBuffersInQueue() >= ((httpDownloader.isOutOfMemoryRaised())?(bufferLimit/2):bufferLimit)
                        && !bufProc.forceBufferProcessing())) {
                    Thread.sleep(200);
                    continue;
                }

                // Can still return null; the pass then only sleeps and loops.
                segment = segmentsDownloader.getNextSegment();

                if (segment == null) {
                    Thread.sleep(200);
                }

                if (segment != null) {
                	// notify the buffer processor about the next segment that will be downloaded
                    if( bufProc.getType() == 1 && !bufProc.downloadNextSegment((int)(segment.getDuration())) ) {
                    	segmentsDownloader.stop();
                    	return;
                    }
                    // Read for each segment, so a mode change takes effect from the next segment
                    // on.
                    int switchNetSessionMode  = segmentsDownloader.getBufferProcessor().getNetsessionMode();
                    httpDownloader.setCookies(segmentsDownloader.getHeaders());


                    int retries = 0;
                    // mode 2 always uses the local proxy, mode 1 only until it fails once
                    String usedUrl = (switchNetSessionMode == 2 ||
                            (switchNetSessionMode == 1 &&
                                    useNetsession)) ? String.format(proxyUrlTemplate, URLEncoder.encode(segment.getUrl(), "UTF-8")) : segment.getUrl();

                    boolean errorOccurred = false;
                    byte[] data = null;
                    boolean localFile = false;
                    while (retries < maxRetries && !stopped) {
                    	String path;
                    	if( usedUrl.startsWith("file://") ) {
                    		localFile = true;
                    		int i = usedUrl.indexOf(":");
                            if( i < 0 ) {
                                Log.e("SegmentProcessingThread", "parseMetaData colon is missing");
                                break;
                            }
                    		path = usedUrl.substring(i+3, usedUrl.length()).trim();
		                    LogManager.d("SegmentProcessingThread", "Downloading: " + path);
		                    data = FileUtils.readFileToByteArray(path);
                    	}
                    	else {
		                    LogManager.d("SegmentProcessingThread", "Downloading: " + usedUrl);
		                    HashMap<String, String> billingParams = bufProc.getBillingHeaders();
		                    data = httpDownloader.loadFile(usedUrl, segment.getRangeHeader(), false, billingParams);
                    	}
                        // Checked right after the fetch, so a download cut off by cancel is not
                        // retried.
                        if (stopped) {
                            break;
                        }
                        // A zero-length body becomes null and sets errorOccurred, so it is retried
                        // and counts toward the backup switch like a 404.
                        if (data != null && data.length == 0) {
                            data = null;
                            errorOccurred = true;
                            LogManager.e("SegmentProcessingThread", "Segment data size is 0");
                        }

                        // A cancelled download is not retried. After the loop the flag is reset
                        // and this segment is dropped.
                        if (httpDownloader.getDownloadCanceled()) {
                            LogManager.d("SegmentProcessingThread", "Download canceled (" + usedUrl + "). Going to next segment");
                            break;
                        }

                        if (data == null) {
                            retries++;
                            LogManager.e("SegmentProcessingThread", "Failed to load media segment: "
                                    + segment.getSegmentUrl() + " (" + usedUrl + "). Number of retries: "
                                    + retries + ". Last HTTP code: " + httpDownloader.getLastHttpResponseCode());

                            // In mode 1 the first failure falls back to the direct segment URL for
                            // all remaining attempts.
                            if(switchNetSessionMode == 1 && useNetsession) {
                                LogManager.d("SegmentProcessingThread", "There was an error while using the netsession interface");
                                useNetsession = false;
                                usedUrl = segment.getUrl();
                            }
                            localFile = false;
                            // On a 404 or empty body, and only with a backup stream, the 20th attempt
                            // ends the loop and asks for a primary/backup restart instead of
                            // retrying to 40.
                            if ((httpDownloader.getLastHttpResponseCode() == 404 || errorOccurred)
                            		&& segmentsDownloader.hasBackup()) {
                                if (retries == (maxRetries / 2)) {
                                    errorOccurred = false;
                                    switchPlaylist = true;
                                    break;
                                }
                            }
                        } else {
                            break;
                        }
                        sleep(200);
                    }
                    
                    if(stopped) {
                        return;
                    }
                    if (httpDownloader.getDownloadCanceled()) {
                        httpDownloader.resetCancelDownload();
                        continue;
                    }
                    // After restartDownloader, the thread waits up to 5 seconds (20 x 250 ms),
                    // checking for stop, before it takes segments again.
                    if (switchPlaylist) {
                    	switchPlaylist = false;
                        LogManager.d("SegmentProcessingThread", "Primary/backup switch requested by thread processing segments");

                        segmentsDownloader.restartDownloader();
                        for ( int i=0; i<20; i++) {
                            if(stopped) {
                                break;
                            }
                            sleep(250);
                        }
                        continue;
                    }
                    
                    if( data != null ) {
                        // Counts the bytes as fetched, before any decryption.
                        totalBytes += data.length;
                        // Only remote segments for type 0 processors are decrypted here; local
                        // files and type 1 data are passed on as fetched. A failed decryption ends
                        // the thread.
                        if (segment.getDrmKeyInfo() != null && !localFile
                                && bufProc.getType() == 0) {
                            data = decryptSegment(segment, data);
                            if (data == null) {
                                LogManager.e("SegmentProcessingThread", "Failed to decrypt media segment: "
                                    + (segment.getSegmentUrl()));
                                return;
                            }
                        }
                        // A cancel that arrives during decryption drops the segment.
                        if (httpDownloader.getDownloadCanceled()) {
                            httpDownloader.resetCancelDownload();
                            continue;
                        }
                        LogManager.d("SegmentProcessingThread", "Processing... " + segment.getUrl());
                        // True only when the playlist is complete and no segment is left after
                        // this one.
                        boolean lastPlaylistSegment = (segmentsDownloader.isPlaylistComplete() && !segmentsDownloader.hasCurrentSegment());
                        if( lastPlaylistSegment)
                            LogManager.d("SegmentProcessingThread", "Last segment of the stream");


                        // Both processor types make the same call; a false return ends this
                        // thread.
                        if (bufProc.getType() == 0) {
                            if (!bufProc.processBuffer(segment.getSegmentUrl(), data, bufProc.getBandwidth(),
                                    lastPlaylistSegment, segment.isDiscontinuity(), segment.getDvrPosition(), 
                                    segment.getSeekOffset(), segment.isSeekPending(), Math.round(segment.getDuration()))) {
                                LogManager.d("SegmentProcessingThread", "Returning...");
                                return;
                            }
                        }
                        else{
                            if (!bufProc.processBuffer(segment.getSegmentUrl(), data, bufProc.getBandwidth(),
                                    lastPlaylistSegment, segment.isDiscontinuity(), segment.getDvrPosition(), 
                                    segment.getSeekOffset(), segment.isSeekPending(), Math.round(segment.getDuration()))) {
                            	LogManager.d("SegmentProcessingThread", "Returning...");
                                return;
                            }
                        }
                        // The pending seek is cleared only after processBuffer has accepted the
                        // segment that carried it.
                        segment.setSeekPending(false);
                    }
                    else {
                        LogManager.e("SegmentProcessingThread", "Failed to load media segment: "
                                + segment.getSegmentUrl());
                        // Reached when all attempts failed without a cancel or a switch. The last
                        // HTTP code is recorded and the thread ends.
                        bufProc.setLastErrorCode(0, httpDownloader.getLastHttpResponseCode());
                        return;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                // The error code is recorded only while running. The loop then goes on to the next
                // segment, so the one that threw is not fetched again.
                if( stopped == false ) {
                    LogManager.e("SegmentProcessingThread", "Unexpected exception");
                    bufProc.setLastErrorCode(0, httpDownloader.getLastHttpResponseCode());
                }
                continue;
            }
        }

        LogManager.d("SegmentProcessingThread", "Segment Processing Returning");
    }
}
