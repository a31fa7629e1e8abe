/*
 * Shows a list of tracks as a horizontal timeline and checks and applies moves and resizes of
 * their entries. The track list comes from a ListModel; a ListDataListener keeps a cached track
 * count in step with it and tells the UI to recompute. Geometry is delegated to a BasicTimelineUI,
 * and edits go through the DocumentEditor's action manager as undoable actions. The static proof
 * methods check a planned move or resize for overlap before it is made. A limiting track, if set,
 * fixes the total duration, is left out of select-all and is never mutable.
 */
package com.t4l.swing;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.swing.timeline.BasicTimelineUI;
import com.t4l.swing.timeline.MutableTimelineTrack;
import com.t4l.swing.timeline.TimelineTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.ComponentUI;

public class JTimeline extends JComponent {
	
	public static final String SELECTED_TIME_PROPERTY = "selected time";
	public static final String SELECTED_START_TIME_PROPERTY = "selected start time";
	public static final String SELECTED_END_TIME_PROPERTY = "selected end time";
	public static final String ZOOM_PROPERTY = "timeline zoom";
	public static final String TIME_SELECTION_ENABLED = "time selection enabled";
	public static final String TICK_PROPERTY = "tick property";
	public static final String FPS_PROPERTY = "fps property";
	public static final String TRACK_COUNT_PROPERTY = "track count property";
	public static final String LIMITING_TRACK_PROPERTY = "limiting track property";
	public static final String PAINT_THUMB_TIME_PROPERTY ="paint thumb time";
	public static final String INVERTED_TRACKS_PROPERTY = "inverted tracks";
	
	/**
	 * Source of the tracks; each element is expected to be a TimelineTrack. Replace it only
	 * through setTracks so the listener moves with it.
	 */
	ListModel tracks;

	private int fps;
	
	private float zoom;
	
	/**
	 * Returns false if any moved entry, shifted by timeDisplacement seconds and trackDisplacement
	 * tracks, would touch or overlap an entry that is not itself being moved. Both ends are
	 * inclusive, so entries that only meet at an edge are rejected too. Example: an entry at 2.0
	 * lasting 1.0 moved by 0.5 covers 2.5 to 3.5; a destination entry at 3.0 to 4.0 holds 3.5, so
	 * the result is false.
	 */
	public static boolean proofTranslation(DocumentNode[] entries, JTimeline timeline, float timeDisplacement, int trackDisplacement) {
		double startDisplacement = timeDisplacement;
		
		for (int entryNo = 0; entryNo < entries.length; entryNo++) {
			TimelineTrack track = (TimelineTrack)entries[entryNo].getParent();
			int index = track.getIndex(entries[entryNo]);
			for (int trackNo = 0; trackNo < timeline.getTrackCount(); trackNo++) {
				if (timeline.getTimelineTrack(trackNo) == track) {
					TimelineTrack destTrack = timeline.getTimelineTrack(trackNo + trackDisplacement);
					double time1 = track.getStartTimeOfChild(index) + startDisplacement;
					double time2 = time1 + track.getDurationOfChild(index);
					// Children of the destination track are cast to AudioEntry, so only tracks
					// holding AudioEntry children can be checked.
					for (int childNo = 0; childNo < destTrack.getChildCount(); childNo++) {
						AudioEntry destEntry = (AudioEntry)destTrack.getChildAt(childNo);
						// entries that are moved themselves don't block the move
						boolean start3 = false;
						for (int elim = 0; elim < entries.length; elim++) {
							if (entries[elim] == destEntry) {
								start3 = true;
							}
						}
						if (start3) continue;
						double dest1 = destEntry.getStartTime();
						double dest2 = destEntry.getStartTime() + destEntry.getDuration();
						if (time1 >= dest1 && time1 <= dest2) return false;
						if (time2 >= dest1 && time2 <= dest2) return false;
						if (time1 < dest1 && time2 > dest2) return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns true if the span from startTime lasting duration fits on the track without meeting
	 * any other child; entry itself is skipped so a resize is not blocked by its own old extent.
	 * The start is tested against a half-open span and the end against a closed one. Example: with
	 * a child at 4 to 6, a span 6 to 7 is allowed (6 is not below 6), but 3 to 4 is rejected
	 * because its end 4 lies in 4 to 6.
	 */
	public static boolean proofInsertion(TimelineTrack track, DocumentNode entry, double startTime, double duration) {
			for (int a = 0; a < track.getChildCount(); a++) {
				AudioEntry child = (AudioEntry)track.getChildAt(a);
				if (child == entry) {
					continue;
				}
				double time1 = child.getStartTime();
				double time2 = child.getStartTime() + child.getDuration();
				if (startTime >= time1 && startTime < time2) return false;
				if (startTime + duration >= time1 && startTime + duration <= time2) return false;
				if (startTime < time1 && (startTime + duration) > time2) return false;
			}
			return true;
	}

	private int tickLength = 5;
	
	/**
	 * Cached copy of tracks.getSize(), updated only by refreshTrackInfo.
	 */
	private int trackCount = 0;
	private TimelineTrack limitingTrack;
	
	private double selectedTime;
	private double selectionStartTime;
	private double selectionEndTime;
	private boolean paintingThumbTime = true;
	
	private boolean inverted = false;
	
	/**
	 * Every change to the track model, of any kind, refreshes the track count and the UI time
	 * layout.
	 */
	private ListDataListener listDataListener = new ListDataListener() {
		public void contentsChanged(ListDataEvent e) {
			refreshTrackInfo();
		}
		public void intervalAdded(ListDataEvent e) {
			refreshTrackInfo();
		}
		public void intervalRemoved(ListDataEvent e) {
			refreshTrackInfo();
		}
	};

	DocumentEditor docEditor;

	boolean timeSelectionEnabled = false;
	
	BasicTimelineUI ui;

	/**
	 * This can change over time, the list model can be replaced, too.
	 */
	public void setTracks(ListModel v) {
		// The same model is ignored. Otherwise the listener moves from the old model to the new
		// one and a synthetic contentsChanged over the whole new range refreshes the count.
		if (v == tracks) return;
		if (tracks != null) {
			tracks.removeListDataListener(listDataListener);
		}
		this.tracks = v;
		tracks.addListDataListener(listDataListener);
		listDataListener.contentsChanged(new ListDataEvent(this, 0, 0, v.getSize()));
	}

	public void setTickLength(int newTickLength) {
		int oldTickLength = tickLength;
		tickLength = newTickLength;
		if (oldTickLength != newTickLength) firePropertyChange(TICK_PROPERTY, oldTickLength, tickLength);
	}
	
	public int getTickLength() {
		return tickLength;
	}

	public TimelineTrack getLimitingTrack() {
		return limitingTrack;
	}
	
	public int getFPS() {
		return fps;
	}
	
	public void setFPS(int newFPS) {
		int oldFPS = fps;
		fps = newFPS;
		if (fps != oldFPS) firePropertyChange(FPS_PROPERTY, oldFPS, fps);
	}
	
	/**
	 * Returns -1 when no limiting track is set or it is no longer in the model.
	 */
	public int getLimitingTrackIndex() {
		return indexOf((DocumentNode)limitingTrack);
	}

	private int indexOf(DocumentNode obj) {
		if (obj == null) return -1;
		for (int index = 0; index < tracks.getSize(); index++) {
			// Compares by identity against the node itself. The result is -1 for null or no match.
			if (tracks.getElementAt(index) == obj) return index;
		}
		return -1;
	}
	
	public boolean isInverted() {
		return inverted;
	}
	
	public boolean isFocusTraversable() {
		return true;
	}
	
	public double getSelectedTime() {
		return selectedTime;
	}

	public double getSelectionStartTime() {
		return selectionStartTime;
	}

	public double getSelectionEndTime() {
		return selectionEndTime;
	}

	public void setSelectedTime(double time) {
		double oldSelectedTime = selectedTime;
		selectedTime = time;
		if (oldSelectedTime != selectedTime) firePropertyChange(SELECTED_TIME_PROPERTY, oldSelectedTime, selectedTime);
	}

	public void setSelectionStartTime(double time) {
		double oldSelectionStart = selectionStartTime;
		selectionStartTime = time;
		if (oldSelectionStart != selectionStartTime) firePropertyChange(SELECTED_START_TIME_PROPERTY, oldSelectionStart, selectionStartTime);
	}

	public void setSelectionEndTime(double time) {
		double oldSelectionEnd = selectionEndTime;
		selectionEndTime = time;
		if (oldSelectionEnd != selectionEndTime) firePropertyChange(SELECTED_END_TIME_PROPERTY, oldSelectionEnd, selectionEndTime);
	}

	/**
	 * Returns whether the value changed; on a change it also fires the property and asks the UI to
	 * recompute.
	 */
	public boolean setInverted(boolean value) {
		if (inverted == value) return false;
		inverted = value;
		firePropertyChange(INVERTED_TRACKS_PROPERTY, new Boolean(!value), new Boolean(value));
		notifyTimeChanged();
		return true;
	}
	
	public float getZoom() {
		return zoom;
	}
	
	public void setZoom(float newZoom) {
		float oldZoom = zoom;
		zoom = newZoom;
		if (oldZoom != zoom) firePropertyChange(ZOOM_PROPERTY, oldZoom, zoom);
	}

	/**
	 * Gathers the children of every track except the limiting track and makes them the whole
	 * selection. Throws when there is no DocumentEditor, as getSelectionModel is then null.
	 */
	public void selectAll() {
		Vector nodes = new Vector();
		for (int trackIndex = 0; trackIndex < getTrackCount(); trackIndex++) {
			if (trackIndex != getLimitingTrackIndex()) {
				TimelineTrack track = getTimelineTrack(trackIndex);
				for (int childIndex = 0; childIndex < track.getChildCount(); childIndex++) {
					nodes.add(track.getChildAt(childIndex));
				}
			}
		}
		SelectionModel selection = getSelectionModel();
		if (selection == null) {
			throw new RuntimeException("No selection model available.");
		}else {
			selection.setSelection(DocumentNodeUtils.toDocumentNodeArray(nodes));
		}
	} 
	
	public boolean showContextualMenu(MouseEvent e) {
		return false;
	}

	/**
	 * Maps a point to a track through the UI and finds the child whose span holds that time. The
	 * bounds are strict, so a point exactly on an entry's start or end gives null.
	 */
	public Object getObjectAt(int x, int y) {
		double time = ui.getTimeForX(x);
		int trackIndex = ui.getTrackForY(y);
		TimelineTrack track = ((TimelineTrack)(tracks.getElementAt(trackIndex)));
		if (track == null) return null;
		for (int childIndex = 0; childIndex < track.getChildCount(); childIndex++) {
			double start = track.getStartTimeOfChild(childIndex);
			if (time > start && time < (start + track.getDurationOfChild(childIndex))) return track.getChildAt(childIndex);
		}
		return null;
	}

	public void setTimeSelectionEnabled(boolean b) {
		boolean oldB = timeSelectionEnabled;
		timeSelectionEnabled = b;
		if (b != oldB) firePropertyChange(TIME_SELECTION_ENABLED, new Boolean(oldB), new Boolean(b));
	}

	public void setLimitingTrack(TimelineTrack track) {
		TimelineTrack oldLimitingTrack = limitingTrack;
		limitingTrack = track;
		if (track != oldLimitingTrack) firePropertyChange(LIMITING_TRACK_PROPERTY, oldLimitingTrack, track);
	}

	/**
	 * The new duration is endTime minus startTime. If the span would overlap another entry nothing
	 * is done and nothing is reported. Otherwise a ChangeAudioEntryAction is performed, with a
	 * hook registered to call notifyTimeChanged, and any exception is printed.
	 */
	public void resizeEntry(TimelineTrack t, int entryIndex, double startTime, double endTime) {
		if (proofInsertion(t, (AudioEntry)t.getChildAt(entryIndex), startTime, endTime - startTime)) {
			try {
				ChangeAudioEntryAction action = new ChangeAudioEntryAction(
						docEditor, 
						(AudioEntry)t.getChildAt(entryIndex),
						startTime,
						(endTime - startTime),
						(AudioTrack)t);
				action.addActionHook(new Runnable() {
					public void run() {
						notifyTimeChanged();
					}
				});
				docEditor.getActionManager().perform(action);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Performs a TranslateEntryAction through the action manager; the time shift is narrowed to
	 * float on the way. Failures go to ErrorManager.
	 */
	public void translateEntries(List list, double timeDisplacement, int trackDisplacement, Object eventKey) {
		try {
			Action action = new TranslateEntryAction(
					docEditor,
					this,
					list,
					(float)timeDisplacement,
					trackDisplacement,
					eventKey);
			docEditor.getActionManager().perform(action);
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}
	
	
	/**
	 * Only entries of an AudioTrack with an index inside its child range can be dragged.
	 */
	public boolean isDraggingSupported(int trackIndex, int entryIndex) {
		TimelineTrack track = (TimelineTrack)tracks.getElementAt(trackIndex);
		if (track instanceof AudioTrack) {
			if (entryIndex >= 0 && entryIndex < track.getChildCount()) {
				return true;
			}
		}
		return false;
	}

	public int getTrackCount() {
		return trackCount;
	}

	/**
	 * The limiting track is never mutable; any other track is mutable only if it is a
	 * MutableTimelineTrack.
	 */
	public boolean isTrackMutable(int trackIndex) {
		TimelineTrack track = getTimelineTrack(trackIndex);
		if (getLimitingTrack() == track) return false;
		if (track instanceof MutableTimelineTrack) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * When a limiting track is set its duration wins; otherwise the longest track's duration is
	 * used, and 0 when there are no tracks.
	 */
	public double getDuration() {
		if (limitingTrack != null) return getTrackDuration(limitingTrack);
		double max = 0;
		for (int trackIndex = 0; trackIndex < tracks.getSize(); trackIndex++) {
			double duration = getTrackDuration(getTimelineTrack(trackIndex));
			if (duration > max) max = duration;
		}
		return max;
	}
	
	/**
	 * Uses the end of the child with the highest index, so this is the track's end only when
	 * children are kept in time order. An empty track gives 0.
	 */
	public double getTrackDuration(TimelineTrack track) {
		int lastIndex = track.getChildCount() - 1;
		if (lastIndex == -1) return 0;
		return track.getStartTimeOfChild(lastIndex) + track.getDurationOfChild(lastIndex);		
	}
	
	/**
	 * A null element gives a NullPointerException naming the index, and any other node type a
	 * ClassCastException naming its class.
	 */
	public TimelineTrack getTimelineTrack(int index) {
		DocumentNode obj = (DocumentNode)tracks.getElementAt(index);
		if (obj instanceof TimelineTrack) {
			return (TimelineTrack)obj;
		} else if (obj == null) {
			throw new NullPointerException("There was no track at index " + index + ".");
		} else {
			throw new ClassCastException("Illegal object type \"" + obj.getClass().getName() + "\"");
		}
	}


	public int getIndexOf(TimelineTrack t) {
		return indexOf((DocumentNode)t);
	}

	public boolean isPaintingThumbTime() {
		return paintingThumbTime;
	}

	/**
	 * Returns whether the value changed, and fires the property only then.
	 */
	public boolean setPaintingThumbTime(boolean value) {
		if (value == paintingThumbTime) return false;
		paintingThumbTime = value;
		firePropertyChange(PAINT_THUMB_TIME_PROPERTY, new Boolean(!value), new Boolean(value));
		return true;
	}

	/**
	 * Does nothing while the component is not showing. Otherwise the UI recomputation and repaint
	 * are queued on the event thread. This early return is what lets the constructor trigger it
	 * before the UI exists.
	 */
	public void notifyTimeChanged() {
		if (!isShowing()) return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ui.notifyTimeChanged();
				repaint();
			}
		});
	}


	public BasicTimelineUI getUI() {
		return ui;
	}


	/**
	 * The field is assigned before super.setUI runs installUI. Any UI that is not a
	 * BasicTimelineUI throws ClassCastException here.
	 */
	public void setUI(ComponentUI ui) {
		this.ui = (BasicTimelineUI)ui;
		super.setUI(ui);
	}


	public Icon getIconForEntry(DocumentNode n) {
		return null;
	}


	/**
	 * Fires the track-count property and relayouts only when the count really changed.
	 */
	private void refreshTrackInfo() {
		notifyTimeChanged();
		int oldTrackCount = trackCount;
		trackCount = tracks.getSize();
		if (oldTrackCount != trackCount) {
			firePropertyChange(TRACK_COUNT_PROPERTY, oldTrackCount, trackCount);
			invalidate();
			revalidate();
		}
	}


	/**
	 * The listener is attached to the model current at call time and receives a ChangeEvent from
	 * this timeline for every list change. Exceptions it throws are printed rather than passed on.
	 */
	public void addTrackChangeListener(final ChangeListener listener) {
		tracks.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				contentsChanged(e);
			}
			public void intervalRemoved(ListDataEvent e) {
				contentsChanged(e);
			}
			public void contentsChanged(ListDataEvent e) {
				try {
					listener.stateChanged(new ChangeEvent(JTimeline.this));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Tracks are set first so the count is known; limitingIndex -1 means no limiting track. The UI
	 * is built after that, and docEditor is assigned after it, so getSelectionModel is null while
	 * the UI is being constructed; the selection model is passed to the UI directly.
	 */
	public JTimeline(ListModel tracks, int limitingIndex, int fps, SelectionModel selectionModel, DocumentEditor docEditor) {
		super();
		setTracks(tracks);
		setFPS(fps);
		if (limitingIndex != -1) {
			setLimitingTrack((TimelineTrack)tracks.getElementAt(limitingIndex));
		}
		refreshTrackInfo();
		setRequestFocusEnabled(true);
		setFocusable(true);
		setUI(new BasicTimelineUI(this, selectionModel));
		this.docEditor = docEditor;
		// Repaints after any ChangeAudioEntryAction, whether performed alone or inside a
		// CombinedAction that contains one by class name.
		if (docEditor != null) docEditor.getActionManager().addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				boolean repaint = false;
				Object src = e.getSource();
				if (src instanceof CombinedAction) {
					CombinedAction action = (CombinedAction)src;
					if (action.containsAction(ChangeAudioEntryAction.class.getName())) {
						repaint = true;
					}
				} 
				if (src instanceof ChangeAudioEntryAction) {
					repaint = true;
				}
				if (repaint) repaint();
			}
		});
	}

	public boolean isTimeSelectionEnabled() {
		return timeSelectionEnabled;
	}

	public SelectionModel getSelectionModel() {
		if (docEditor == null) {
			return null;
		} else {
			return docEditor.getSelectionModel();
		}
	}
	
}
