/*
 * Numeric event codes and the callbacks through which a player reports playback state to its host.
 * Codes are plain ints with no enum, so a receiver switches on them. They share a number space
 * with ISegmentInfoListener's codes: 2 is also ISegmentInfoListener's
 * PLAYER_EVENT_CURRENT_SEGMENT_INFO, and 16, skipped here, is its PLAYER_EVENT_SEGMENT_DOWNLOADED.
 * The meaning of a code therefore depends on which callback delivers it. DrmPlayerBackend handles
 * only some of these codes and returns true from both callbacks.
 */
package com.akamai.android.amplite.player;

/**
 * onPlayerEvent carries simple state changes. The extended overload adds two int values, such as
 * the seek target in seconds that DrmPlayerBackend reads for SEEKING_SUCCEDEED.
 */
public interface IPlayerEventsListener {
    /**
     * Indicates change in the playback position
     */
    public static final int PLAYER_EVENT_TYPE_POSITION_UPDATE           =  0;
    /**
     * Indicates end of playing current content
     */
    public static final int PLAYER_EVENT_TYPE_FINISHED                  =  1;
    /**
     * Indicates start playing in the case player was previosly paused
     */
    public static final int PLAYER_EVENT_TYPE_START_PLAYING             =  2;
    /**
     * Indicates error condition, the value of this notification can be any of the following:
     * 1 - if the error comes from player core
     * 5 - if the error is 404 or 401 from segment request
     */
    public static final int PLAYER_EVENT_TYPE_ERROR                     =  3;
    /**
     * Indicates change in the playback process from running to rebuffering
     */
    public static final int PLAYER_EVENT_TYPE_START_REBUFFERING         =  4;
    /**
     * Indicates change in the playback process from rebuffering to running
     */
    public static final int PLAYER_EVENT_TYPE_END_REBUFFERING           =  5;
    /**
     * Indicates change in the bitrate value initially and/or during the playback
     */
    public static final int PLAYER_EVENT_TYPE_SWITCH_REQUESTED          =  6;
    /**
     * Indicates player switching bitrate initially and/or during the playback
     */
    public static final int PLAYER_EVENT_TYPE_SWITCH                    =  7;
    /**
     * Indicates change in the playback process from paused to running
     */
    public static final int PLAYER_EVENT_TYPE_LOADING                   =  8;
    /**
     * DrmPlayerBackend takes no action on this code in either callback.
     */
    public static final int PLAYER_EXTENDED_EVENT_BANDWIDTH_MEASURE     =  9;
    /**
     * Informs the host application method seekTo() was succesful
     */
    public static final int PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED    = 10;
    /**
     * Falls to the default branch in DrmPlayerBackend.onPlayerEvent.
     */
    public static final int PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE   = 11;
    /**
     * Indicates that video size has changed during the playback process
     */
    public static final int PLAYER_EVENT_TYPE_SIZE_CHANGE              = 12;
    /**
     * This code and the two request codes that follow are ignored by DrmPlayerBackend.
     */
    public static final int PLAYER_EVENT_TYPE_LOAD_REQUESTED           = 13;
    public static final int PLAYER_EVENT_TYPE_RESUME_REQUESTED         = 14;
    public static final int PLAYER_EVENT_TYPE_PAUSE_REQUESTED          = 15;
    /**
     * Indicates that the content in being prepared to start playing
     */
    public static final int PLAYER_EVENT_TYPE_PREPARED                 = 17;
    /**
     * Indicates request for user input
     */
    public static final int PLAYER_EVENT_TYPE_REQUEST_USER_INPUT       = 18;

    /**
     * Callback method to receive change in the playback state notifications
     * @param type The value should be one of the following: PLAYER_EVENT_TYPE_POSITION_UPDATE,
     *             PLAYER_EVENT_TYPE_START_PLAYING, PLAYER_EVENT_TYPE_FINISHED,
     *             PLAYER_EVENT_TYPE_ERROR, PLAYER_EVENT_TYPE_START_REBUFFERING,
     *             PLAYER_EVENT_TYPE_END_REBUFFERING, PLAYER_EVENT_TYPE_SWITCH_REQUESTED,
     *             PLAYER_EVENT_TYPE_SWITCH, PLAYER_EVENT_TYPE_LOADING,
     *             PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE, PLAYER_EVENT_TYPE_SIZE_CHANGE,
     *             PLAYER_EVENT_TYPE_LOAD_REQUESTED, PLAYER_EVENT_TYPE_RESUME_REQUESTED,
     *             PLAYER_EVENT_TYPE_PAUSE_REQUESTED, PLAYER_EVENT_TYPE_PREPARED
     * @param value For received notification of type PLAYER_EVENT_TYPE_ERROR
     * @return The value should be TRUE if user does not want the player to perform default action,
     *         in other cases this value could be ignored.
     */
    boolean onPlayerEvent(int type, int value);

    /**
     * Callback method to receive notification for playback configuration change
     * @param type  The value should be one of the following: PLAYER_EVENT_TYPE_SWITCH_REQUESTED
     *              and PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED 
     * @param pos   The position where the playback will be continued
     * @param algorithmValue Depending on the value of the type constant it can contain the bitrate localy set for the player
     * @return The value should be TRUE if user does not want the player to perform default action,
     *         in other cases this value could be ignored.
     */
    boolean onPlayerExtendedEvent(int type, int pos, int algorithmValue);
}
