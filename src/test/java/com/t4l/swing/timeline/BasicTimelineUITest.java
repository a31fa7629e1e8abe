/*
 * Checks how BasicTimelineUI converts between time and pixels for one 4-second track. At zoom 0
 * the track width fits the duration; at zoom 1 the scale is the maximum, and times snap to frames.
 */
package com.t4l.swing.timeline;

import com.t4l.swing.JTimeline;

import java.awt.Rectangle;

import javax.swing.DefaultListModel;

import junit.framework.TestCase;

public class BasicTimelineUITest extends TestCase {

	public void testEntriesArePlacedByTime() {
		SimpleTimelineTrack track = new SimpleTimelineTrack();
		track.setDuration(4);
		DefaultListModel tracks = new DefaultListModel();
		tracks.addElement(track);
		JTimeline timeline = new JTimeline(tracks, 0, 10, null, null);
		BasicTimelineUI ui = timeline.getUI();
		// 400 pixels of track after the margins: zoom 0 fits the 4 seconds at 100 per second
		timeline.setSize(412, 100);
		assertEquals(100, ui.getPixelsPerSecond(), .001);
		// 2 seconds at 100 per second is 200 pixels, plus the 6-pixel left margin, giving 206.
		assertEquals(206, ui.getXForTime(2));
		assertEquals(2, ui.getTimeForX(206), .001);
		// An x left of the track clamps to time 0.
		assertEquals(0, ui.getTimeForX(-50), 0);
		Rectangle r = ui.getEntryBounds(0, 0);
		assertEquals(6, r.x);
		assertEquals(400, r.width);
		assertEquals(0, ui.getTrackForY(500));

		timeline.setZoom(1);
		assertEquals(BasicTimelineUI.MAX_PIXELS_PER_SECOND, ui.getPixelsPerSecond(), .001);
		// At the maximum scale, snapToFrame maps .123 to .1.
		assertEquals(.1, ui.snapToFrame(.123), 1e-9);
	}
}
