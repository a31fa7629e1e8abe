/*
 * Pops up every shape in CoolShapes.global as a scrolling grid of thumbnails. A mouse selection
 * puts the canvas panel into drawing mode for that shape, or clears the mode when nothing is
 * selected; a key selection rescales the exported shape through the panel and adds it to the frame
 * at once. Either way the popup then hides, unless the panel has no canvas. The thumbnails follow
 * later changes to the global shape set, but the popup's size does not.
 */
package com.t4l.wb;

import com.t4l.awt.CoolShapes;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualMemberThumbnails;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A popup that shows the available extra shapes as thumbnails.
 */
 
class WBShapePopup extends JPopupMenu {
	private VisualMemberThumbnails extraShapesThumbs;
	private WebBlenderFrame wbFrame;
	
	/**
	 * Create the shape popup.
	 */
	public WBShapePopup(WebBlenderFrame frame) {
		this.wbFrame = frame;

		extraShapesThumbs=new VisualMemberThumbnails(7,35,35);
		extraShapesThumbs.setVisualMembers(CoolShapes.global.getVisualMembers());

		//put thumbnails into scroll panel.
		JScrollPane scrollPane=new JScrollPane(
				extraShapesThumbs,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
		);
		// A block scroll moves 105 pixels, three times the 35 used for the thumbnail size
		// arguments; a unit scroll moves 25.
		scrollPane.getVerticalScrollBar().setBlockIncrement(105);
		scrollPane.getVerticalScrollBar().setUnitIncrement(25);
		this.setLayout(new GridBagLayout());
		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx=0; c2.gridy=0;
		c2.weightx=1.0; c2.weighty=1.0;
		c2.fill=GridBagConstraints.BOTH;
		this.add(scrollPane,c2);
		
		// Sized once from the current count, seven to a row. For example, 5 shapes give 205 by 45,
		// and 10 give 275 by 80. Past 14 the size is fixed and the rest scrolls. Later changes to
		// the shapes do not resize the popup.
		int count = CoolShapes.global.getVisualMembers().length;
		Dimension d = null;
		if (count <= 7) {
			// With no shapes this gives 30 by 45.
			d = new Dimension((35*count)+30,45);
		}
		else if (count <= 14) {
			d = new Dimension(275,80);
		}
		else {
			d = new Dimension(275,115);
		}
		scrollPane.setPreferredSize(d);
		scrollPane.setMaximumSize(d);
		addListeners();
	}
	
	protected void addListeners() {
		//clear the selection and focus the thumbnails whenever the popup opens.
			addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuCanceled(PopupMenuEvent e) {}
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					// Clears any earlier choice so that each opening starts with no shape
					// selected.
					extraShapesThumbs.clearSelectedMember();
					// Focus is requested after pending events, once the popup is showing, so the
					// thumbnails receive keyboard input.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {		
							extraShapesThumbs.requestFocus();
						}
					});				
				}
			});
			
			extraShapesThumbs.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent action) {
					if ("Mouse Select".equals(action.getActionCommand())) {
						VisualMember member = extraShapesThumbs.getSelectedMember();
						VisualCanvasPanel vcp = wbFrame.getVisualCanvasPanel();
						// Returns before hiding, so with no canvas the popup stays open.
						if (vcp == null || vcp.getCanvas() == null) {
							return;
						}
						if (member != null) {
							vcp.setShapeMode(member);
						}
						else {
							vcp.setMode(VisualCanvasPanel.NO_MODE);
						}
					}
					else if ("Key Select".equals(action.getActionCommand())) {
						VisualMember member = extraShapesThumbs.exportSelectedMember();
						((WebBlenderPreview) wbFrame.getVisualCanvasPanel()).rescaleVisualMember(member);
						wbFrame.add(new VisualMember[] { member }, null, 0, true, false, false);
					}
					setVisible(false);
				}
			});
			
			CoolShapes.global.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Refreshes the thumbnails only; the scroll pane keeps the size computed in
					// the constructor.
					extraShapesThumbs.setVisualMembers(CoolShapes.global.getVisualMembers());
				}
			});
	}
}
