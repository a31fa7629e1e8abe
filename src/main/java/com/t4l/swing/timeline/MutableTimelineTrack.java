package com.t4l.swing.timeline;

/**
 * A TimelineTrack whose entries the user may move and resize on the
 * timeline (unless it is the timeline's limiting track). Other tracks are
 * shown as they are.
 */
public interface MutableTimelineTrack extends TimelineTrack {
}
