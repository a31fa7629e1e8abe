/*
 * Turns edits and removals of netcast episodes into actions that the selected document editor's
 * action manager performs. acceptsObject decides whether the current selection is a netcast
 * episode. It unwraps a netcast to its channel and a scroll pane to its first child, and it
 * accepts a channel only when the channel has a selected episode. The constructor registers a
 * document listener that calls updatePanel on the event dispatch thread after each
 * SetNetcastEpisodeAction. The setter methods and removeEpisode read the selection model at call
 * time and do nothing when the leading selection is not accepted.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.action.SetNetcastEpisodeAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class NetcastEpisodeEditor extends Editor {

	/**
	 * Supplies the selected document editor for each action and the shared registry where this
	 * editor may publish itself.
	 */
	DocumentManager docManager;

	public static final String NETCAST_EPISODE_EDITOR_KEY = "netcast episode editor pointer";

	public NetcastEpisodeEditor(SelectionModel model, DocumentManager docManager) {
		super(model);
		this.docManager = docManager;
		docManager.addActionListener(new ActionListener() {
			// Created once per listener, so every SetNetcastEpisodeAction event queues the same
			// Runnable instance.
			Runnable updateRunnable = new Runnable() {
				public void run() {
					updatePanel();
				}
			};

			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src instanceof SetNetcastEpisodeAction) {
					// The action event is handled outside the update itself, and updatePanel runs
					// later on the event dispatch thread.
					SwingUtilities.invokeLater(updateRunnable);
				}
			}
		});

		// Only the first editor constructed for a given manager is stored under this key, and
		// later instances leave the entry unchanged.
		if (docManager.get(NETCAST_EPISODE_EDITOR_KEY, null) == null)
			docManager.set(NETCAST_EPISODE_EDITOR_KEY, this);
	}

	public boolean acceptsObject(Object obj) {
		// Unwraps in a fixed order, so a netcast whose channel is a scroll pane becomes the scroll
		// pane's first child before the channel test. An episode is accepted directly, and a
		// channel only when its selected episode is non-null.
		if (obj instanceof VisualNetcast)
			obj = ((VisualNetcast) obj).getChannel();

		if (obj instanceof VisualScrollPane)
			obj = ((VisualScrollPane) obj).getChildAt(0);

		if (obj instanceof VisualNetcastChannel) {
			return ((VisualNetcastChannel) obj).getSelectedEpisode() != null;

		}
		return obj instanceof VisualNetcastEpisode;
	}

	public JPanel getPanel() {
		return null;
	}

	public boolean shouldShow() {
		Object[] obj = getSelectionModel().getSelection();
		for (int i = 0; i < obj.length; i++) {
			if (!acceptsObject(obj[i]))
				return false;
		}
		if (obj.length > 0)
			return true;
		return false;
	}

	public void updatePanel() {

	}

	public void setName(String value) {
		set(SetNetcastEpisodeAction.TYPE_NAME, value);
	}

	public void setAuthro(String value) {
		set(SetNetcastEpisodeAction.TYPE_AUTHOR, value);
	}

	public void setCopyright(String value) {
		set(SetNetcastEpisodeAction.TYPE_COPYRIGHT, value);
	}

	public void setDescription(String value) {
		set(SetNetcastEpisodeAction.TYPE_DESCRIPTION, value);
	}

	public void setNetcastLink(String value) {
		set(SetNetcastEpisodeAction.TYPE_NETCASTLINK, value);
	}

	public void setPubdate(String value) {
		set(SetNetcastEpisodeAction.TYPE_PUBDATE, value);
	}

	/**
	 * Applies one property change, identified by type, to the whole selection. The change runs
	 * only when the selection is non-empty and its leading node is accepted. Any exception from
	 * building or performing the action is printed and not rethrown.
	 */
	private void set(int type, String value) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		DocumentNode[] objs = selectionModel.getSelection();
		if (objs.length < 1)
			return;

		DocumentNode lead = selectionModel.getLeadingSelection();
		if (!acceptsObject(lead))
			return;

		try {
			// The current time in milliseconds becomes the key passed to the action.
			Long key = new Long(java.lang.System.currentTimeMillis());
			SetNetcastEpisodeAction ta = new SetNetcastEpisodeAction(docEditor,
					objs, type, value, key);
			docEditor.getActionManager().perform(ta);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the selected episode of the channel that owns the leading selection, then selects
	 * the channel, its scroll pane and its netcast.
	 */
	public void removeEpisode() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		DocumentNode[] objs = selectionModel.getSelection();
		if (objs.length < 1)
			return;

		DocumentNode lead = selectionModel.getLeadingSelection();
		if (!acceptsObject(lead))
			return;

		VisualNetcastChannel channel = null;
		VisualNetcastEpisode episode = null;
		// Climbs from the lead to a channel. A scroll pane is resolved to its first child, a
		// netcast to its channel, and an episode to its owning channel.
		if (lead instanceof VisualScrollPane)
			lead = ((VisualScrollPane) lead).getChildAt(0);
		if (lead instanceof VisualNetcast)
			lead = (DocumentNode) ((VisualNetcast) lead).getChannel();
		// For an episode lead, the node removed is the owning channel's selected episode, which
		// need not be the clicked episode.
		if (lead instanceof VisualNetcastEpisode)
			lead = ((VisualNetcastEpisode) lead).getChannel();
		if (lead instanceof VisualNetcastChannel)
			channel = (VisualNetcastChannel) lead;
		if (channel != null)
			episode = channel.getSelectedEpisode();

		if (episode == null)
			return;

		try {
			RemoveAction action = new RemoveAction(docEditor,
					new DocumentNode[] { episode });

			// The casts rely on the channel sitting inside a VisualScrollPane whose parent is a
			// VisualNetcast. Any other layout throws ClassCastException, which the LockedException
			// handler does not catch.
			VisualScrollPane scroll = (VisualScrollPane) channel.getParent();
			VisualNetcast netcast = (VisualNetcast) scroll.getParent();
			action.setSelectionAfterAction(new DocumentNode[] { channel, scroll,
					netcast });
			docEditor.getActionManager().perform(action);

		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

}
