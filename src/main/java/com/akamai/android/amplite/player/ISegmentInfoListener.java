/*
 * Segment-level notifications, kept apart from IPlayerEventsListener but sharing its integer
 * space: 2 here equals PLAYER_EVENT_TYPE_START_PLAYING there, so a type is read according to the
 * callback that received it. DrmPlayerBackend ignores the three-argument callback and uses the
 * first byte[] download after a reset as its prepared signal.
 */
package com.akamai.android.amplite.player;

public interface ISegmentInfoListener {
    /**
     * Contains the following information for the current segment in: path, offset, bitrate
     */
    public static final int PLAYER_EVENT_CURRENT_SEGMENT_INFO             = 2;
    /**
     * Informs the host application that the segment with name (URL) segmentUrl has been downloaded
     */
    public static final int PLAYER_EVENT_SEGMENT_DOWNLOADED               = 16;

    /**
     * Callback method to receive notification for segment being downloaded
     * @param type  The value should be: PLAYER_EVENT_CURRENT_SEGMENT_INFO
     * @param segmentUrl The URL of the segment .ts file
     * @param offset The position of the segment inside the stream
     * @return The value should be TRUE if user does not want the player to perform default action,
     *         in other cases this value could be ignored.
     */
    boolean onPlayerExtendedEvent(int type, String segmentUrl, int offset);
    /**
     * Callback method to receive notification for segment being downloaded
     * @param type  The value should be: PLAYER_EVENT_SEGMENT_DOWNLOADED
     * @param segmentUrl The URL of the segment .ts file
     * @param position The position of the segment inside the stream
     * @param data  Array of bytes containing the downloaded segment .ts file
     * @return The value should be TRUE if user does not want the player to perform default action,
     *         in other cases this value could be ignored.
     */
    boolean onPlayerExtendedEvent(int type, String segmentUrl, int position, byte[] data);
}
