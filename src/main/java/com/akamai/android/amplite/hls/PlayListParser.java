/*
 * Parses the text of an HLS M3U8 playlist, either a master list of variants or a media list of
 * segments, into SegmentInfo items plus playlist-level metadata. load resets the per-playlist
 * state, stores the URL and cookies, and runs parsePlaylist. parsePlaylist walks the lines in
 * order and collects per-segment tags in a map until a URI line turns them into a SegmentInfo
 * carrying a sequence number, a start offset and the current KeyInfo. Tag lines are handed to
 * parseMetaData, parseStreamInfo, parseByteRange and parseTypeLine, and relative URIs are resolved
 * against playlistUrl by makeItemUrl. Key tags may fetch key bytes through HttpDownloader or the
 * native wrapper, while the MemoryBufferProcessor receives the playlist text, downloaded keys and
 * DRM status.
 */
package com.akamai.android.amplite.hls;

import android.util.Log;

import com.akamai.android.amplite.media.AnaMediaJniWrapper;
import com.akamai.android.amplite.media.AnaMediaPlayer;
import com.akamai.android.amplite.utils.LogManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The Class PlayListParser.
 */
public class PlayListParser {
	
	/** The content data. */
	private String contentData;
	
	/** The meta data. */
	private Map  metaData;
	
	/** The items. */
	private ArrayList items;
	
	/** The items by url. */
	private Map itemsByUrl;
	
	/** The type. */
	private SegmentsDownloader.PlaylistType type = null;

	/** The duration. */
	private float duration;
	
	/** The valid. */
	private boolean valid;
	
	/** The has header. */
	private boolean hasHeader;
	
	/** The master playlist flag. */
	private boolean masterPlaylist;
	
	/** The playlist url. */
	private String playlistUrl;
	
	/** The last key url. */
	private String lastKeyUrl;
	
	/**
	 * Expiry of the last downloaded key as returned by the downloader; 0 means no known expiry, so
	 * the key is reused for as long as its URL stays the same.
	 */
	private long keyExpiration;
    
    /**
     * Sequence number for the next segment: it starts from the EXT-X-MEDIA-SEQUENCE value and
     * grows by one per URI line, so after a parse it is one past the last item's number.
     */
    private int mediaSequence;
    
    /** The decryption key. */
    private KeyInfo decryptionKey = null;

	/** The last playlist. */
	private PlayListParser lastPlaylist;
	
	/** The complete. */
	private boolean complete;

	/** The event flag. */
	private boolean event;
    
    /** The Constant MAX_ATTEMPTS. */
    private final int MAX_ATTEMPTS = 4;
    
    /** The cookies. */
    Hashtable cookies;
	
	/** The range offset. */
	private long rangeOffset;

	/**
	 * HTTP response code kept when a key download fails; parsePlaylist sets it back to 0 at the
	 * start of every parse.
	 */
	private int lastHttpErrorCode;
	
	/**
	 * Receives the segment playlist text, downloaded key bytes and native key status, and supplies
	 * the DRM type, billing headers and a type code; key handling calls it directly, so it must be
	 * non-null whenever an AES-128 key line is honored.
	 */
	private MemoryBufferProcessor bufferProcessor;
	
	/**
	 * Instantiates a new play list parser.
	 */
	public PlayListParser(MemoryBufferProcessor bufferProcessor){
		// An empty last key URL and a zero expiry make the first honored key line always fetch its
		// key.
		this.lastKeyUrl = "";
		this.keyExpiration = 0;
		this.rangeOffset = 0;
		this.lastPlaylist = null;
		this.duration = 0;
		this.mediaSequence = 0;
		this.complete = false;
		this.event = false;
		this.bufferProcessor = bufferProcessor;
	}
	
	/**
	 * Instantiates a new play list parser.
	 *
	 * @param lastPlaylist the last playlist
	 */
	public PlayListParser(PlayListParser lastPlaylist, MemoryBufferProcessor bufferProcessor){
		this.lastKeyUrl = "";
		this.keyExpiration = 0;
		this.rangeOffset = 0;
		this.lastPlaylist = null;
		this.duration = 0;
		this.mediaSequence = 0;
		this.lastPlaylist = lastPlaylist;
		// Only the complete and event flags carry over from the previous parser, which must be
		// non-null; items, key state and the range offset start fresh, so a key is fetched again
		// on its first key line.
		this.complete = this.lastPlaylist.isComplete();
		this.event = lastPlaylist.isEvent();
		this.bufferProcessor = bufferProcessor;
	}
	
	/**
	 * Parses the playlist.
	 *
	 * @param playlist the playlist
	 * @return true, if successful
	 */
	private boolean parsePlaylist(String playlist) {
        // Tags seen since the last URI line; the map is replaced after each URI, so a tag applies
        // only to the next segment.
        Map itemMeta = new HashMap();
        mediaSequence = 0;
        lastHttpErrorCode = 0;
		boolean ret = true;
        if (playlist == null) {
        	Log.e("Android SDK HW - PlayListParser", "Failed to split playlist");
            return false;
        }
		// Runs of line-break characters collapse into one split, so blank lines between entries
		// produce no elements.
		String lines[] = playlist.split("[\\r\\n|\\r|\\n]+");
        boolean keysAllowed = true;
        // Remote http or https URLs other than localhost count as LIVE and always honor key tags;
        // other playlists start as CACHED, and detectPlaylistType decides whether keys are honored
        // and whether the type becomes HYBRID.
        if(playlistUrl.startsWith("http") && !playlistUrl.startsWith("http://localhost")) {
        	type = SegmentsDownloader.PlaylistType.LIVE;
        	keysAllowed = true;
        } else {
        	type = SegmentsDownloader.PlaylistType.CACHED;
        	keysAllowed = detectPlaylistType(lines);
        }
        
        // Running sum of segment durations in seconds; each segment's start offset is this sum
        // rounded before its own duration is added, and the final sum becomes the playlist
        // duration.
        float integralPart = 0;
        // Set only when a key was actually fetched or stored during this parse, which gates the
        // DRM status report after the loop.
        boolean wasKey = false;
        int i = 0;
        for (i = 0; i < lines.length; i++) {
            String line = lines[i];
            boolean parseOk = true;
            // The header is recognized only as the exact first line; without it no tag is parsed,
            // so the first URI line of a media playlist then fails the duration check below.
            if (i == 0 && line.compareTo("#EXTM3U") == 0) {
                hasHeader = true;
            }
            
            if (hasHeader) {
            	String tag = line;
                if (tag.startsWith("#")) {
                    if (tag.startsWith("#EXTINF")) {
                        if (masterPlaylist == true) {
                            Log.e("Android SDK HW - PlayListParser", "Invalid format: #EXTINF");
                            return false;
                        }
                        // The duration is the float between the colon and the first comma, e.g.
                        // "#EXTINF:9.009," stores 9.009f under "duration".
                        parseOk = parseMetaData(line, itemMeta, "duration", true);
                    } else if (tag.startsWith("#EXT-X-TARGETDURATION")) {
                        if (masterPlaylist == true) {
                            Log.e("Android SDK HW - PlayListParser", "Invalid format: #EXT-X-TARGETDURATION");
                            return false;
                        }
                        else if (bufferProcessor != null)
                        	bufferProcessor.processSegmentPlaylist(playlistUrl, playlist);
                        if (metaData == null) {
                            metaData = new HashMap();
                        }
                        parseOk = parseMetaData(line, metaData, "target-duration", false);
                    } else if (tag.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                        if (masterPlaylist == true) {
                        	Log.e("Android SDK HW - PlayListParser", "Invalid format: #EXT-X-MEDIA-SEQUENCE");
                            return false;
                        }
                        if (metaData == null) {
                            metaData = new HashMap();
                        }
                        parseOk = parseMetaData(line, metaData, "media-sequence", false);
                        if(parseOk)
                        	mediaSequence = (Integer)metaData.get("media-sequence");
                    } else if (tag.startsWith("#EXT-X-ENDLIST")) {
                        // Nothing in this class clears the flag, so it stays set for this parser
                        // and is inherited by parsers built from it.
                        complete = true;
                    } else if (tag.startsWith("#EXT-X-BYTERANGE")) {
                        if (masterPlaylist == true) {
                            Log.e("Android SDK HW - PlayListParser", "Invalid format: #EXT-X-BYTERANGE");
                            return false;
                        }
                        parseOk = parseByteRange(line, itemMeta);
                    } else if (tag.startsWith("#EXT-X-DISCONTINUITY")) {
                        if (masterPlaylist == true) {
                            LogManager.d("Android SDK HW - PlayListParser", "Invalid format: #EXT-X-DISCONTINUITY");
                            return false;
                        }
                        // The flag ends up only in the next segment's metadata.
                        itemMeta.put("discontinuity", true);
                    } else if (tag.startsWith("#EXT-X-STREAM-INF")) {
                        // Any media-level tag would already have created metaData, so a variant
                        // entry after one means master and media content are mixed and the parse
                        // is rejected.
                        if (metaData != null) {
                            Log.e("Android SDK HW - PlayListParser", "Invalid format: #EXT-X-STREAM-INF: mMeta should be null here");
                            return false;
                        }
                        masterPlaylist = true;
                        parseOk = parseStreamInfo(line, itemMeta);
                    } else if (tag.startsWith("#EXT-X-KEY:") && keysAllowed == true) {
                        Map ivTable = new HashMap();
                        parseOk = parseStreamInfo(line, ivTable);
                        if (parseOk == false)
                            return false;
                        String method = (String)ivTable.get("method");
                        // The key format recorded in KeyInfo is the method string itself.
                        String key_format = method;
                        if (method.equalsIgnoreCase("aes-128")) {
                            String keyUrl = (String) ivTable.get("uri");
                            if (keyUrl == null) {
                            	Log.e("Android SDK HW - PlayListParser", "Invalid key URI");
                                return false;
                            }

                            byte iv[] = null;
                            String ivStr = (String)ivTable.get("iv");
                            if (ivStr != null) {
                                // An IV such as "0x000102…0F" becomes 16 bytes; without an IV
                                // attribute, the KeyInfo gets null.
                                iv = PlayListParser.hexToBytes(ivStr);
                                if (iv == null) {
                                	Log.e("Android SDK HW - PlayListParser", "Invalid IV attribute");
                                    return false;
                                }
                            }
                            Date now = new Date();
                            byte[] keyData = null;
                            // The key is fetched again when the URI differs or when a known expiry
                            // has passed; e.g. expiry 1000 and now 1500 refetch, while expiry 0
                            // never expires by time.
                            if (!lastKeyUrl.equals(keyUrl) || (now.getTime() > keyExpiration && this.keyExpiration > 0)) {
                            	Log.v("Android SDK HW - PlayListParser", "Updating key file.");
                            	Log.v("Android SDK HW - PlayListParser", "Last url: " + lastKeyUrl + ". New Url: " + keyUrl );
                            	Log.v("Android SDK HW - PlayListParser", "Last time: " + keyExpiration + ". Current Time: " + now.getTime() );
                                HttpDownloader d = new HttpDownloader();
                                if (cookies != null)
                                    d.setCookies(cookies);
                                
                                if(bufferProcessor.getDrmType() == AnaMediaPlayer.DRM_TYPE.VERIMATRIX) {
                                	// For this DRM type with processor type 1, the native layer
                                	// stores the key from its URL, keyData becomes an empty array,
                                	// and ret records whether the status was 0; for other
                                	// processor types under this DRM, no request is made and
                                	// keyData stays null.
                                	if(bufferProcessor.getType() == 1) {
										int keyStatus = AnaMediaJniWrapper.getInstance().storeKeyJ(keyUrl);
                                		if(keyStatus == 0x2A) { // Retry once after leaving offline mode
	                                			try {
													AnaMediaJniWrapper.getInstance().setOfflineModeJ(false);
													Thread.sleep(500);
													keyStatus = AnaMediaJniWrapper.getInstance().storeKeyJ(keyUrl);
												} catch (Exception e) { }
											}
                                		keyData = new byte[0];
                               			ret &= (keyStatus == 0);
                                	}
                                } else {
                                	try {
	                                    // The key URI is resolved against the playlist URL and
	                                    // requested with the stored cookies and the processor's
	                                    // billing headers.
	                                    keyData = d.loadFile(makeItemUrl(keyUrl), null, false, bufferProcessor.getBillingHeaders());
	                                    // In a HYBRID playlist a missing key is not fatal, and
	                                    // null key data is passed on to onKeyDownload and KeyInfo.
	                                    if (keyData == null &&
	                                    	type != SegmentsDownloader.PlaylistType.HYBRID) {
	                                    	Log.e("Android SDK HW - PlayListParser", "Failed to get key data");
	                                    	lastHttpErrorCode = d.getLastHttpResponseCode();
	                                        return false;
	                                    }
	                                    bufferProcessor.onKeyDownload(keyData);
	                                    keyExpiration = d.getExpiration();
                                	} catch (Exception e) {
                                		if (type != SegmentsDownloader.PlaylistType.HYBRID) {
                                			Log.e("Android SDK HW - PlayListParser", "Failed to get key data");
                                			lastHttpErrorCode = d.getLastHttpResponseCode();
                                			return false;
                                		}
                                	}
                                }
                                // The URI is stored even after a tolerated HYBRID failure, so no
                                // new attempt is made until the URI changes or a known expiry
                                // passes.
                                lastKeyUrl = keyUrl;
                                wasKey = true;
                            } else {
                            	// The same key URI keeps the key already loaded; the segments from
                            	// here on get a KeyInfo of their own with this line's IV, or null.
                            	keyData = decryptionKey.getKey();
                            }
                            // A new KeyInfo per key line lets later segments point to it while
                            // earlier segments keep the previous object.
                            decryptionKey = new KeyInfo(keyData, iv);
                            decryptionKey.setKeyUrl(keyUrl);
                            decryptionKey.setDrmType(bufferProcessor.getDrmType());
                            decryptionKey.setKeyFormat(key_format);
                        }
                    } else if (tag.startsWith("#EXT-X-PLAYLIST-TYPE:")) {
                    	parseTypeLine(line);
                    }
                }
                // A failure in any tag helper aborts the whole parse.
                if (parseOk == false) {
                    return false;
                }
            }
            if (line.startsWith("#") == false) {
                // Any line not starting with "#" is a URI; in a media playlist it needs a
                // preceding #EXTINF duration.
                if (masterPlaylist == false) {
                    if (itemMeta == null || itemMeta.get("duration") == null) {
                    	Log.e("Android SDK HW - PlayListParser", "Invalid format: invalid itemMeta");
                        String result = itemMeta == null ? "Is Null" : "OK";
                    	Log.e("Android SDK HW - PlayListParser", "ItemMeta: " + result);
                    	Log.e("Android SDK HW - PlayListParser", "Line: " +  line);
                    	Log.e("Android SDK HW - PlayListParser", "All: " + playlist);
                        return false;
                    }
                }
                if (items == null) {
                    // Both collections are created lazily at the first URI, so they stay null for
                    // a playlist without entries.
                    items = new ArrayList(2048);
                    itemsByUrl = new HashMap(2048);
                }
                SegmentInfo current_item = null;
                // Example: durations 10, 10 and 9.5 give start offsets 0, 10 and 20, and a total
                // of 29.5 that rounds to a duration of 30.
                current_item = new SegmentInfo(itemMeta, makeItemUrl(line), mediaSequence, Math.round(integralPart), decryptionKey, masterPlaylist);
                items.add(current_item);
                // Master variants are neither indexed by URL nor counted toward the duration.
                if (masterPlaylist == false) {
        			itemsByUrl.put(current_item.getSegmentUrl(), current_item);
                    integralPart += current_item.getDuration();
                }
                mediaSequence += 1;
                itemMeta = new HashMap();
            }
        }

		// Native key status is reported once per parse, only when a key line was actually
		// processed for this DRM type and processor type 1.
		if(wasKey && bufferProcessor.getDrmType() == AnaMediaPlayer.DRM_TYPE.VERIMATRIX)
			if(bufferProcessor.getType() == 1)
				bufferProcessor.setDrmKeyStatus(ret);
		
        if (masterPlaylist == false) {
            this.duration = Math.round(integralPart);
        }
		// A failed native key store is signalled only through setDrmKeyStatus; the parse itself
		// still succeeds.
		return true;
	}

	/**
	 * Parses the stream info.
	 *
	 * @param stream the stream
	 * @param dst the dst
	 * @return true, if successful
	 */
	private boolean parseStreamInfo(String stream, Map dst) {
        // Reads comma-separated NAME=VALUE pairs after the first colon, e.g.
        // BANDWIDTH=1280000,CODECS="avc1.4d401f,mp4a.40.2" stores bandwidth "1280000" and codecs
        // "avc1.4d401f,mp4a.40.2" as strings with lowercased names.
        int i = stream.indexOf(':');
        if (i < 0) {
            Log.e("Android SDK HW - PlayListParser", "parseStreamInfo: colon is missing");
            return false;
        }
        i = i + 1;
        String name;
        String value;
        while(i < stream.length()) {
            int k = stream.indexOf(",", i);
            if(k < 0) {
                k = stream.length();
            }

            //Skip commas inside quoted values
            int quote = stream.indexOf("\"", i);
            // When a quote opens before the next comma, the split point moves to the first comma
            // after the closing quote, so commas inside one quoted value stay in it.
            if (quote != -1 && quote < k) {
                quote = stream.indexOf("\"", quote + 1);
                k = stream.indexOf(",", quote);
                if (k < 0) {
                    k = stream.length();
                }
            }
            
            String line = new String(stream.getBytes(), i, k - i);
            line.trim();
            // The next pair starts just after the comma; a trailing comma simply ends the loop.
            i = k + 1;
            k = line.indexOf("=");
            // Pieces without "=" are dropped silently, and the method returns false only when the
            // colon is missing.
            if (k >= 0) {
                name = new String(line.getBytes(), 0, k).trim();
                value = new String(line.getBytes(), k + 1, line.length() - k - 1).trim();
                Log.d("Android SDK HW - PlayListParser", "key=_" + name + "_ value=" + value);
                dst.put(name.toLowerCase(), value.replace("\"",""));
            }
        }
        return true;
    }
	
	/**
	 * Parses the meta data.
	 *
	 * @param line the line
	 * @param dst the dst
	 * @param name the name
	 * @param IsFloat the is float
	 * @return true, if successful
	 */
	private boolean parseMetaData(String line, Map dst, String name, boolean IsFloat) {
        // Takes the text between the first colon and the first comma, or the line end, and stores
        // it under the given name as an Integer or Float; e.g. "#EXT-X-TARGETDURATION:10" stores
        // 10. It returns false on a missing colon or a non-numeric value.
        boolean retCode = false;
        int k = line.indexOf(":");
        if (k < 0) {
            Log.e("Android SDK HW - PlayListParser", "parseMetaData colon is missing");
        } else {
            String value = null;
            int l = line.indexOf(",");
            if(l != -1) {
            	k+=1;
                value = line.substring(k, l).trim();
            } else {
            	k+=1;
            	value = line.substring(k, line.length()).trim();
            }
            try {
            	if(IsFloat == false) {
	                int numberAsInt = Integer.valueOf(value).intValue();
	                dst.put(name, numberAsInt);
            	} else {
	                float numberAsFloat = Float.valueOf(value).floatValue();
	                dst.put(name,numberAsFloat);
            	}
                retCode = true;
            } catch (NumberFormatException e) {
            	Log.e("Android SDK HW - PlayListParser", "parseMetaData " + e.getMessage());
            }
        }
        return retCode;
    }

	/**
	 * Detect playlist type.
	 *
	 * @param lines the lines
	 * @return true, if successful
	 */
	private boolean detectPlaylistType(String lines[]) {
		boolean ok = true;
        boolean hasRemoteUrl = false;
        boolean hasLocalUrl = false;
        boolean hasRelativeUrl = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("file://")) {
                hasLocalUrl = true;
            } else if (line.startsWith("http://") || line.startsWith("https://")) {
                hasRemoteUrl = true;
            } else {
                hasRelativeUrl = true;
            }
        }
        if ((hasLocalUrl && hasRemoteUrl) ||
        		(hasRemoteUrl && hasRelativeUrl)) {
            type = SegmentsDownloader.PlaylistType.HYBRID;
        }
        else {
        	if(playlistUrl.startsWith("http://localhost")){
        		ok = true;
            } else
            	ok = false;
        }
        return ok;
    }
	
	/**
	 * Make item url.
	 *
	 * @param url the url
	 * @return the string
	 */
	private String makeItemUrl(String url) {
    	// Absolute http, https and file URIs are returned as they are; anything else is resolved
    	// against playlistUrl, and the method returns null when the base has none of those schemes
    	// or the URI is under 4 characters.
    	String result = url;
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
        	result = url;
        } else if (playlistUrl.startsWith("http://") || playlistUrl.startsWith("https://") || playlistUrl.startsWith("file://")) {
            if (url.length() < 4) {
                // suspicious
                Log.e("Android SDK HW - PlayListParser", "makeItemUrl: invalid URL: " + url);
                result = null;
            } else {
            	int len;
            	//Strip string from query parameters
            	if (playlistUrl.contains("?")) {
            		// This rewrites the playlistUrl field itself, so the query string is also gone
            		// for every later resolution and for the scheme checks in parsePlaylist.
            		playlistUrl = playlistUrl.substring(0, playlistUrl.indexOf('?'));
            	}
            	len = playlistUrl.length();
            	if (playlistUrl.charAt(len - 1) == '/') {
            		result = playlistUrl + url;
            	} else {
            		int k = playlistUrl.lastIndexOf('/');
            		if (url.charAt(0) == '/') {
            			int i = playlistUrl.indexOf("//") + 2;
            			int j = playlistUrl.indexOf('/', i);
            			result = playlistUrl.substring(0, j) + url;
            		} else if (k > 6) {
            			result = playlistUrl.substring(0, k) + "/" + url;
            		} else {
            			result = playlistUrl + "/" + url;
            		}
            	}
            }
        } else {
            Log.e("Android SDK HW - PlayListParser", "makeItemUrl: invalid base URL: " + playlistUrl);
            result = null;
        }
        return result;
    }
	
	/**
	 * Parses the byte range.
	 *
	 * @param line the line
	 * @param dst the dst
	 * @return true, if successful
	 */
	private boolean parseByteRange(String line, Map dst) {
		
		// Handles "n@o" and "n"; e.g. "1000@0" stores start 0 and the next offset becomes 1000,
		// then "500" stores start 1000 and the next offset becomes 1500. A non-numeric part throws
		// NumberFormatException, which this method does not catch.
		boolean ok = true;
		
		int i = line.indexOf(":");
        if (i < 0) {
            Log.e("Android SDK HW - PlayListParser", "parseMetaData colon is missing");
            return false;
        }
        
        int j = line.indexOf("@", i + 1);
        if(j != -1) {
			Long rangeSize = Long.valueOf(line.substring(i + 1, j).trim());
			dst.put("rangeSize",rangeSize);
			Long rangeStart = Long.valueOf(line.substring(j + 1).trim());
			dst.put("rangeStart",rangeStart);
			rangeOffset = rangeStart + rangeSize;
        }
        else {
        	Long rangeSize = Long.valueOf(line.substring(i + 1).trim());
			dst.put("rangeSize",rangeSize);
			dst.put("rangeStart",rangeOffset);
			rangeOffset = rangeOffset + rangeSize;
        }
        return ok;
	}
	
	/**
	 * Parses the type line.
	 *
	 * @param line the line
	 */
	private void parseTypeLine(String line) {
        // Only an EVENT value sets the flag, and nothing clears it, so an event flag inherited
        // from a previous parser stays set.
        int i = line.indexOf(":");
        if (i < 0) {
            Log.e("Android SDK HW - PlayListParser", "parseTypeLine colon is missing");
        } else {
            String value = line.substring(i + 1);
            if(value.equalsIgnoreCase("EVENT"))
            	event = true;
        }
    }
	
	/**
	 * Hex to bytes.
	 *
	 * @param hex the hex
	 * @return the byte[]
	 */
	private static byte[] hexToBytes(String hex) {
		// An optional 0x prefix is dropped and each pair of hex digits becomes one byte, e.g.
		// "0x0A1B" gives {0x0A, 0x1B}.
		if(hex.startsWith("0x") || hex.startsWith("0X")){
			hex = hex.substring(2);
		}
        
		int len = hex.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
	                             + Character.digit(hex.charAt(i+1), 16));
	    }
	    return data;
	}
	
	/**
	 * Appends a master-style entry with the bitrate stored as a string, sequence and offset 0, and
	 * no key; it is not indexed by URL, and items must already exist from a load.
	 */
	public void addVariant(String url, int bitrate) {
		Map itemMeta = new HashMap();
		itemMeta.put("bandwidth", String.valueOf(bitrate));
		SegmentInfo item = new SegmentInfo(itemMeta, url, 0, 0, null, true);
		items.add(item);
	}
    
	/**
	 * Clear items.
	 */
    public void clearItems() {
        // The collections are emptied but kept, and the sequence counter restarts; metadata, key
        // state and duration remain.
        if (items != null) {
            items.clear();
        }
        if (itemsByUrl != null) {
            itemsByUrl.clear();
        }
        mediaSequence = 0;
    }
    
    /**
     * The raw text passed to the last load.
     */
    public String getContentData() {
        return contentData;
    }
    
    /**
     * Gets the duration.
     *
     * @return the duration
     */
    public int getDuration() {
        // For a media playlist this is the rounded sum of segment durations; it stays at its
        // previous value, initially 0, for a master playlist.
        return Math.round(duration);
    }
    
    /**
     * Gets the item by url.
     *
     * @param url the url
     * @return the item by url
     */
    public SegmentInfo getItemByUrl(String url) {
    	// Lookup uses the resolved absolute URL, and only media segments are indexed, so master
    	// entries and unloaded parsers give null.
    	if(itemsByUrl != null) {
	        if(itemsByUrl.containsKey(url)) {
	        	return (SegmentInfo)itemsByUrl.get(url);
	        }
    	}
        return null;
	}
    
    /**
     * Non-zero only when a key download failed during the last parse.
     */
    public int getLastHTTPErrorCode() {
    	return lastHttpErrorCode;
    }
    
    /**
	 * Gets the latest playlist.
	 *
	 * @return the latest playlist
	 */
	public PlayListParser getLastPlaylist() {
		return lastPlaylist;
	}
    
    /**
     * After a parse, this is one past the last segment's sequence number; after clearItems it is
     * 0.
     */
    public int getMediaSequence() {
    	return mediaSequence;
    }
    
    /**
     * The type is null until a parse with non-null text has run.
     */
    public SegmentsDownloader.PlaylistType getType() {
    	return type;
    }
    
    /**
     * Checks if is complete.
     *
     * @return true, if is complete
     */
    public boolean isComplete() {
		return complete;
	}
    
    public boolean isEvent() {
		return event;
	}
  
    /**
     * Checks if is master playlist.
     *
     * @return true, if is master playlist
     */
    public boolean isMasterPlaylist() {
        // Becomes true once an EXT-X-STREAM-INF line is seen, and load resets it.
        return masterPlaylist;
    }
    
    /**
     * Checks if is valid.
     *
     * @return true, if is valid
     */
    public boolean isValid() {
        // The result of parsePlaylist in the last load.
        return valid;
    }
    
    /**
     * Items.
     *
     * @return the array list
     */
    public ArrayList items() {
        // Null before a load and when the playlist held no URI lines.
        return items;
    }
    
	/**
	 * Load.
	 *
	 * @param url the url
	 * @param contentData the content data
	 * @param cookies the cookies map
	 */
	public void load(String url, String contentData, Hashtable cookies) {
		String hls = contentData;
        // Everything parsePlaylist reads must be reset or stored before it runs; the key URL,
        // expiry, decryption key and the complete and event flags are kept, so a reload reuses a
        // key with an unchanged URI.
        playlistUrl = url;
        hasHeader = false;
        masterPlaylist = false;
        metaData = null;
        items = null;
        itemsByUrl = null;
        this.cookies = cookies;
        this.contentData = contentData;
        rangeOffset = 0;
        valid = parsePlaylist(hls);
        if (valid == false) {
            Log.e("Android SDK HW - PlayListParser", "Invalid format of M3U8 file");
        }
    }
	 
    /**
     * Meta.
     *
     * @return the map
     */
    public Map meta() {
        // Holds target-duration and media-sequence as Integers; it is null for a master playlist
        // or a playlist without those tags.
        return metaData;
    }
}
