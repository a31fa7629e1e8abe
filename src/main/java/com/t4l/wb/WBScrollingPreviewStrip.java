/*
 * Shows the frame's canvas group as a single horizontal row of thumbnails in a scroll pane, tied
 * to the frame's selection model, action manager and canvas panel. After each action the action
 * manager reports, any canvases in the frame's selection are mirrored into the list. Changes to
 * the canvas group only repaint the selected cell. A selection listener remembers the last valid
 * index so that an empty or out-of-range selection is replaced by a nearby item. Cut, copy and
 * paste on the list are forwarded to the frame's action listener, and delete goes through the
 * frame's delete.
 */
package com.t4l.wb;

import com.t4l.action.ActionManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VCGList;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A horizontally scrolling strip of canvas thumbnails
 * that you select from.
 */
public class WBScrollingPreviewStrip extends JPanel {
	
	JScrollPane scrollPane = new JScrollPane();
	VisualCanvasPanel vcp;
	SelectionModel selectionModel;
	WebBlenderFrame wb;
	VCGList list;
	ActionManager manager;
	JScrollPane scroll;
	int previewWidth = 35;
	int previewHeight = 35;
	
	public WBScrollingPreviewStrip(WebBlenderFrame wb,VisualCanvasGroup group) {				
		// Acquire our toolkit components passed to us
		// from the WebBlenderFrame.
		this.wb = wb;
		vcp = wb.getVisualCanvasPanel();
		selectionModel = wb.getSelectionModel();
		manager = wb.getActionManager();

		// Set up our list as a single row.
		list = new VCGList(wb,group) {
			// Does nothing unless deletable; otherwise the list items at the given indices become
			// the frame's selection and the frame deletes them.
			public void delete(int[] indices) {
				if (!isDeletable()) return;
				DocumentNode obj[] = new DocumentNode[indices.length];
				ListModel v = this.getModel();
				for(int a=0;a<indices.length;a++){
					obj[a]=(DocumentNode)v.getElementAt(indices[a]);
				}
				wb.selectionModel.setSelection(obj);
				wb.delete(true);
			}
		};
		// Width is fixed at 100; the height follows the viewport through syncCellHeight.
		list.setFixedCellWidth(100);
		list.setOpaque(true);
		list.setDragEnabled(true);
		list.setBackground(Color.white);
		// Horizontal wrap with one visible row lays every thumbnail out in a single row that
		// scrolls sideways.
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		list.setVisibleRowCount(1);
		// The group listened to is taken from the canvas panel's current canvas at construction
		// time.
		vcp.getCanvas().getCanvasGroup().addListDataListener(new ListDataListener() {
			public void contentsChanged(ListDataEvent e) {
				repaintList();
			}

			public void intervalAdded(ListDataEvent e) {
				repaintList();
			}

			public void intervalRemoved(ListDataEvent e) {
				repaintList();
			}
		});
		manager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				verifySelection();
			}
		});
		vcp.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent arg0) {
				// Any property change on the panel rechecks the mode, so dragging is off only
				// during playback.
				if (vcp.getMode()==VisualCanvasPanel.PLAYBACK_MODE) list.setDragEnabled(false);
				else list.setDragEnabled(true);
			}
		});
		ListSelectionModel lsm=list.getSelectionModel();
		lsm.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// setSelectedIndex below fires this listener again; the counter makes that nested
				// call return at once.
				if (adjustingControls > 0) return; //avoid reentry
				adjustingControls++;
				if (!e.getValueIsAdjusting()) {
					//remember the last valid selection
					int index=list.getSelectedIndex();
					int size=list.getModel().getSize();
					// Example: with previousindex 3 and the selection cleared (index -1) in a list
					// of 5, previousindex becomes 2 and item 2 is selected.
					if (index >= 0 && index < size) previousindex = index;
					//otherwise select the item before it, kept within the list bounds
					else {
						previousindex--;
						if (previousindex < 0) previousindex = 0;
						// Clamped to the last index, which is -1 when the list is empty.
						if (previousindex >= size) previousindex = size-1;
						list.setSelectedIndex(previousindex);
						list.validate();
					}
					list.ensureIndexIsVisible(list.getLeadSelectionIndex());
				}
				adjustingControls--;
			}
			// Starts at 0 and lives in this listener, not in the strip.
			int previousindex=0;
		});
		
		// Add our list to a viewport in a scroll pane.
		scrollPane.setViewportView(list);
		scrollPane.setVerticalScrollBarPolicy(
				JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		setBackground(Color.white);		
		setOpaque(true);
		scrollPane.getViewport().setBackground(Color.white);
		
		// The viewport keeps the list's preferred width but is forced to a height of 100.
		Dimension d = list.getPreferredScrollableViewportSize();
		d.height = 100;
		scrollPane.getViewport().setPreferredSize(d);
		scrollPane.getViewport().setMinimumSize(d);
		
		// Add our scroll pane to ourselves.
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		add(scrollPane,c);
		
		scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// Each cell's height follows the viewport height, so thumbnails fill the strip as
				// it resizes.
				syncCellHeight();
			}
		});
		
		// Keys are the standard transfer action names, so the list's existing cut, copy and paste
		// key bindings reach these actions.
		list.getActionMap().put( TransferHandler.getCutAction().getValue(Action.NAME), new ThumbnailAction( this, wb.actions.cut ) );
		list.getActionMap().put( TransferHandler.getCopyAction().getValue(Action.NAME), new ThumbnailAction( this, wb.actions.copy ) );
		list.getActionMap().put( TransferHandler.getPasteAction().getValue(Action.NAME), new ThumbnailAction( this, wb.actions.paste ) );
		
	}
		
	private void verifySelection() {
		List selectedCanvases = new ArrayList();
		// Items that are not canvases are ignored; with no canvases the list selection is left as
		// is but the lead is still scrolled into view.
		Object[] wbSelection = selectionModel.getSelection();
		for (int i = 0; i < wbSelection.length; i++) {
			if (wbSelection[i] instanceof VisualCanvas) selectedCanvases.add(wbSelection[i]);
		}
		if (selectedCanvases.size() > 0) list.setSelection(
			(VisualCanvas[])selectedCanvases.toArray(new VisualCanvas[0])
		);
		list.ensureIndexIsVisible(list.getLeadSelectionIndex());
	}

	private void repaintList() {
		//Skip repainting during playback.
		if (vcp.getMode()==VisualCanvasPanel.PLAYBACK_MODE) return;
		
		// Only the selected cell is repainted; with no selection nothing is.
		int sel = list.getSelectedIndex();
		if (sel != -1) {
			list.repaintCell(sel);
		}
	}

	// Forwards a list action to the frame's action listener,
	// using the wrapped action's name as the command.
	static class ThumbnailAction extends AbstractAction {
		AbstractAction a;
		final WBScrollingPreviewStrip strip;
		public ThumbnailAction(WBScrollingPreviewStrip strip,AbstractAction a) {
			this.strip=strip;
			this.a = a;
		}
		public void actionPerformed(ActionEvent e) {
			Object name = a.getValue(Action.NAME);
			// The name is passed on as the command string, or null when the wrapped action has
			// none.
			if (name != null) name = name.toString();
			strip.wb.actionListener.actionPerformed(
				new ActionEvent(a,0,(String)name));
		}
	}
	
	/**
	 * Reentry counter read and changed by the list selection listener.
	 */
	int adjustingControls=0;
	// This method keeps the cell height in sync with the scroll panes viewport.
	final void syncCellHeight() {
		list.setFixedCellHeight(scrollPane.getViewport().getHeight());
	}
	
	/**
	 * Set if the document page list is deletable.
	 */
	public void setDeletable(boolean b) {
		list.setDeletable(b);
	}
}
