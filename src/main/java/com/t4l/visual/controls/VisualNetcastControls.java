/*
 * Editing controls for a netcast component, laid out as netcast, scroll pane as its first child,
 * channel, then episodes. A mouse press on an episode selects that whole chain. Copy, delete and
 * paste act on an episode only when the selection is such a chain; otherwise copy and delete
 * report not handled and paste uses the leading netcast. Copy posts a flagged clone of the netcast
 * to the clipboard. Paste turns that flagged netcast or a single file into a new episode and adds
 * it to the netcast's channel through the editor's action manager.
 */
package com.t4l.visual.controls;

import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.List;

public class VisualNetcastControls extends VisualComponentControls {
	/**
	 * Transient-value key that marks a clipboard netcast as carrying a copied episode.
	 */
	private static final String COPIED_NETCAST_EPISODE = "COPIED_NETCAST_EPISODE";
	SelectionModel selectionModel;
	VisualCanvasPanel vcp;
	DocumentEditor docEditor;

	public VisualNetcastControls(VisualCanvasPanel vcp,DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
		this.selectionModel = docEditor.getSelectionModel();
	}

	// Empty Implementation

	public boolean contains(VisualComponent c, Point2D p) { return false; }

	public void eventWasConsumed(AWTEvent e) { }

	public boolean paint(Graphics2D g, VisualComponent c,AffineTransform screenTransform,AffineTransform abstractTransform) { return false; }

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p,AffineTransform screenTransform,AffineTransform abstractTransform) {
		// The point is cloned because mouseEvent transforms it in place.
		if (p!=null) { p=(Point2D)p.clone(); }
		vcp.getSelectionModel();
		VisualNetcast t=getVisualNetcast();
		// Events are handled only for the leading selection, when it is this member and unlocked.
		if (t==null || t!=m || t.isLocked()) { return false; }
		boolean consumed=false;
		if (e instanceof MouseEvent) { consumed=mouseEvent((MouseEvent)e,t,p); }
		else if (e instanceof KeyEvent) { consumed=keyEvent((KeyEvent)e,t); }
		return consumed;
	}

	private boolean keyEvent(KeyEvent e,VisualNetcast t) { return false; }

	private VisualNetcast getVisualNetcast() {
		Object obj=selectionModel.getLeadingSelection();
		if (obj instanceof VisualNetcast) {
		    return (VisualNetcast)obj;
		}
		return null;
	}

	public boolean mouseEvent(MouseEvent e,VisualNetcast t, Point2D p) {

		try {
			AffineTransform shapeTransform=t.getTransform();
			AffineTransform inverse=shapeTransform.createInverse();
			// Maps the point into the netcast's own coordinates; if the transform cannot be
			// inverted the point stays as it was.
			p=inverse.transform(p,p);
		}
		catch(NoninvertibleTransformException ex) { ex.printStackTrace(); }
		if (e.getID()==MouseEvent.MOUSE_PRESSED && t.getBounds(false,true).contains(p)) {
			VisualNetcastChannel channel=t.getChannel();
			VisualScrollPane scroll=(VisualScrollPane)t.getChildAt(0);
			scroll.getBounds();
			// The rows are laid out already scrolled and inset, so a row is hit where it is drawn;
			// only the part of the channel within the viewport is shown.
			Rectangle2D channelBounds=channel.getBounds().createIntersection(scroll.getViewport());
			scroll.getPosition();
			Point2D localPoint=(Point2D)p.clone();
			scroll.getInsets();
			if(channelBounds.contains(localPoint)) {
				// Episodes are tested in child order and the first whose bounds hold the point
				// wins; other children are skipped.
				for(int i=0;i<channel.getChildCount();i++) {
			   		if(channel.getChildAt(i) instanceof VisualNetcastEpisode) {
						VisualNetcastEpisode episode=(VisualNetcastEpisode)channel.getChildAt(i);
						Rectangle2D bounds=episode.getBounds(false,false);
						Point2D episodePoint=(Point2D)localPoint.clone();
						if(bounds.contains(episodePoint)) {
							// Selecting the whole chain lets getSelectedEpisode accept it for
							// copy, delete and paste.
							vcp.getSelectionModel().setSelection(new DocumentNode[] {t,scroll,channel,episode});
            	        	return true;
						}
					}
				}
			}
		}
		return false;
	}

	private static class EpisodeDescriptor {
		VisualNetcastEpisode episode;
		VisualNetcastChannel channel;
		VisualScrollPane scrollPane;
		VisualNetcast netcast;

		public EpisodeDescriptor(VisualNetcastEpisode episode,VisualNetcastChannel channel,VisualScrollPane scrollPane,VisualNetcast netcast) {
			this.episode = episode;
			this.channel = channel;
			this.scrollPane = scrollPane;
			this.netcast = netcast;
		}
	}

	/**
	 * Accepts only a selection of netcast, scroll pane, channel and episode types, each at most
	 * once, forming a parent chain: netcast, scroll pane, channel, episode passes, while adding a
	 * second episode returns null at that episode.
	 */
	private EpisodeDescriptor getSelectedEpisode() {
		VisualNetcastEpisode episode = null;
		VisualNetcastChannel channel = null;
		VisualScrollPane scrollPane = null;
		VisualNetcast netcast = null;

		Object selection[] = docEditor.getSelectionModel().getSelection();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualNetcastEpisode) {
				if (episode != null) { return null; }
				episode = (VisualNetcastEpisode)selection[i];
			}
			else if (selection[i] instanceof VisualNetcastChannel) {
				if (channel != null) { return null; }
				channel = (VisualNetcastChannel)selection[i];
			}
			else if (selection[i] instanceof VisualNetcast) {
				if (netcast != null) { return null; }
				netcast = (VisualNetcast)selection[i];
			}
			else if (selection[i] instanceof VisualScrollPane) {
				if (scrollPane != null) { return null; }
				scrollPane = (VisualScrollPane)selection[i];
			}
			else { return null; }
		}
		if (channel != null && episode != null && netcast != null &&
			episode.getParent() == channel && channel.getParent() == scrollPane &&
			scrollPane.getParent() == netcast) {
			return new EpisodeDescriptor(episode,channel,scrollPane,netcast);
     	}
     	return null;
	}

	/**
	 * Without an episode chain, the copied flag is cleared on the leading netcast and the base
	 * method's false is returned.
	 */
	public boolean copySelection() {
		EpisodeDescriptor episodeData = getSelectedEpisode();
		if (episodeData == null) {
			VisualNetcast netcast = getVisualNetcast();
			if (netcast != null) {
				netcast.setTransientValue(COPIED_NETCAST_EPISODE,null);
			}
			return super.copySelection();
		}

		VisualNetcast copiedNetcast = (VisualNetcast)episodeData.netcast.cloneNode();
		VisualNetcastEpisode copiedEpisode = (VisualNetcastEpisode)episodeData.episode.cloneNode();

		// The cloned netcast's channel is emptied and the cloned episode is added to the netcast
		// itself.
		copiedNetcast.getChannel().removeAll();
		copiedNetcast.add(copiedEpisode);
		copiedNetcast.setTransientValue(COPIED_NETCAST_EPISODE,Boolean.TRUE);

		ClipboardManager.postClipboardContents(copiedNetcast);

		return true;
	}

	public boolean deleteSelection() {
		try {
			EpisodeDescriptor episodeData = getSelectedEpisode();
			if (episodeData == null) { return false; }
			RemoveAction action = new RemoveAction(docEditor,new DocumentNode[] { episodeData.episode });

			// After removal the channel, scroll pane and netcast stay selected.
			action.setSelectionAfterAction(new DocumentNode[] {episodeData.channel, episodeData.scrollPane, episodeData.netcast});
			docEditor.getActionManager().perform(action);
			return true;
		} catch (LockedException e) {
			// If building the action throws LockedException, the trace is printed and false is
			// returned.
			e.printStackTrace();
			return false;
		}
	}

	private static final String[] CLIPBOARD_NETCAST_EPISODE_TYPES = { "java object","files" };
	public boolean pasteFromClipboard() {
		VisualNetcast selectedNetcast = null;
		// With an episode selected its index is passed to AddAction; otherwise 0 is passed.
		int selectedEpisodeIndex = 0;
		EpisodeDescriptor selectedEpisode = getSelectedEpisode();
		if (selectedEpisode != null) {
			selectedNetcast = selectedEpisode.netcast;
			selectedEpisodeIndex = selectedEpisode.channel.getIndex(selectedEpisode.episode);
		}
		else {
			selectedNetcast = getVisualNetcast();
	    }
		// Nothing is pasted without an unlocked netcast from the selection.
		if(selectedNetcast == null || selectedNetcast.isLocked()) return false;

		Object o = ClipboardManager.getClipboardContents(CLIPBOARD_NETCAST_EPISODE_TYPES);

		// A one-element list is unwrapped, so a single copied file works; longer lists match no
		// branch below and nothing is pasted.
		if (o instanceof List && ((List)o).size() == 1) { o = ((List)o).get(0); }

		VisualNetcastEpisode pastedEpisode = null;
		if (o instanceof VisualNetcast) {
			VisualNetcast clipboardNetcast = (VisualNetcast)o;
			// Only netcasts flagged by copySelection are accepted, and a fresh clone of the first
			// channel child is pasted rather than the clipboard node itself.
			if (clipboardNetcast.getTransientValue(COPIED_NETCAST_EPISODE) != null) {
				VisualNetcastEpisode copiedEpisode = (VisualNetcastEpisode)clipboardNetcast.getChannel().getChildAt(0);
				pastedEpisode = (VisualNetcastEpisode)copiedEpisode.cloneNode();
			}
		}
		else if (o instanceof File) {
			pastedEpisode = new VisualNetcastEpisode((File)o);
		}

		if (pastedEpisode != null) {
			try {
				AddAction action = new AddAction(docEditor,selectedNetcast.getChannel(),pastedEpisode,selectedEpisodeIndex,false,0);
				docEditor.getActionManager().perform(action);
				return true;
		    } catch (Exception e) {
		    	// Any failure while building or performing the add is reported and yields false.
		    	ErrorManager.println(e);
		    	return false;
			}
	    }
		return false;
	}


}
