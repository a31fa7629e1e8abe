package com.t4l.frames;

import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VCGList;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.FocusListener;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The Storyboard tab of a Frames window: every frame of the animation as a thumbnail with its
 * name, in playing order. It shares the window's selection, and it is where the transition and
 * text effect panels are opened from.
 */
public class FRStoryboard extends JPanel {
	
	final FRWindow window;
	
	/** The thumbnails; names are edited in place with editCellName. */
	VCGList list;
	
	JScrollPane scrollPane;
	
	public FRStoryboard(FRWindow window) {
		super(new BorderLayout());
		this.window = window;
		list = new VCGList(window, window.visualRoot) {
			/**
			 * A cell holds a thumbnail in the animation's proportions, with the name below it.
			 */
			public int getFixedCellHeight() {
				Insets pad = getThumbnailInsets();
				return getThumbnailSize(FRStoryboard.this.window.visualRoot, getFixedCellWidth(), null).height + pad.top + pad.bottom + 20;
			}
		};
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		list.setVisibleRowCount(-1);
		scrollPane = new JScrollPane(list);
		add(scrollPane, BorderLayout.CENTER);
	}
	
	/**
	 * A listener of the storyboard hears the focus of its list as well.
	 */
	public synchronized void addFocusListener(FocusListener l) {
		super.addFocusListener(l);
		if (list != null) {
			list.addFocusListener(l);
		}
	}
	
	public boolean hasFocus() {
		return super.hasFocus() || (list != null && list.hasFocus());
	}
	
	/**
	 * Selects every frame of the animation.
	 */
	public void selectAll() {
		VisualCanvas[] c = window.visualRoot.getCanvases();
		window.getSelectionModel().setSelection((DocumentNode[]) c);
		list.requestFocus();
	}
	
	/**
	 * Shows the transition panel in the Options tab for the selected frames, or returns the tab
	 * to the editors when the panel is already showing.
	 */
	public void toggleTransitionPanel() {
		if (window.editingPanel.isShowing("transitions")) {
			window.editingPanel.updateMainContents();
		} else {
			window.rightTabs.setSelectedIndex(0);
			window.transitionPanel.activate();
		}
	}
	
	/**
	 * Shows the text effect panel in the Options tab for the selected frames, or returns the tab
	 * to the editors when the panel is already showing.
	 */
	public void toggleTextEffectPanel() {
		if (window.editingPanel.isShowing(FRTextEffectPanel.TAG)) {
			window.editingPanel.updateMainContents();
		} else {
			window.rightTabs.setSelectedIndex(0);
			window.textEffectPanel.activate();
		}
	}
}
