package com.t4l.frames;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.frames.editor.FRAudioEntryEditor;
import com.t4l.frames.editor.FRCanvasDurationEditor;
import com.t4l.frames.editor.FRCanvasGroupDurationEditor;
import com.t4l.frames.editor.FRCanvasGroupPreview;
import com.t4l.frames.editor.FRCropImageEditor;
import com.t4l.frames.editor.FRFillEditor;
import com.t4l.frames.editor.FRFlipEditor;
import com.t4l.frames.editor.FRFontEditor;
import com.t4l.frames.editor.FRLockEditor;
import com.t4l.frames.editor.FRMultiFilterEditor;
import com.t4l.frames.editor.FRRotatableEditor;
import com.t4l.frames.editor.FRShadowEditor;
import com.t4l.frames.editor.FRShapeHandleEditor;
import com.t4l.frames.editor.FRStrokeEditor;
import com.t4l.frames.editor.FRTextAlignmentEditor;
import com.t4l.frames.editor.FRTransparencyEditor;
import com.t4l.frames.editor.FRVolumeEditor;

import java.awt.Insets;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The Options tab of a Frames window: the editors of whatever is selected (frames, groups,
 * pictures, text, shapes, sounds), and the panels the editors, the transitions and the text
 * effects show in its place.
 */
public class FREditingPanel extends EditingPanel {
	
	FRWindow window;
	
	public FREditingPanel(FRWindow window) {
		super(window);
		// Set only after the superclass has built the editors from its argument.
		this.window = window;
	}
	
	public Insets getSeparatorInsets() {
		return new Insets(0, 0, 0, 0);
	}
	
	/**
	 * The editors appear in this order; the lock editor goes first so it is found.
	 */
	public Editor[] initEditors(ApplicationFrame appFrame) {
		FRWindow w = (FRWindow) appFrame;
		Vector editors = new Vector();
		editors.add(new FRLockEditor(w, this));
		editors.add(new FRCanvasDurationEditor(w));
		editors.add(new FRCanvasGroupDurationEditor(w));
		editors.add(new FRCanvasGroupPreview(w));
		editors.add(new FRAudioEntryEditor(w));
		editors.add(new FRVolumeEditor(w));
		editors.add(new CompoundObjectEditor(new Editor[] {
			new FRFontEditor(w, this),
			new FRTextAlignmentEditor(w)}));
		editors.add(new CompoundObjectEditor(new Editor[] {
			new FRFillEditor(w),
			new FRStrokeEditor(w, this),
			new FRShapeHandleEditor(w)}));
		editors.add(new FRTransparencyEditor(w));
		editors.add(new FRShadowEditor(w, this));
		editors.add(new FRMultiFilterEditor(w, this));
		editors.add(new FRCropImageEditor(w));
		editors.add(new CompoundObjectEditor(new Editor[] {
			new FRRotatableEditor(w),
			new FRFlipEditor(w)}));
		return (Editor[]) editors.toArray(new Editor[editors.size()]);
	}
	
	public int getMaximumWidth() {
		return 230;
	}
	
	/**
	 * Returns the panel of the first shown editor for a leading selection of the given class, or
	 * this panel when there is none.
	 */
	public JComponent getTabComponent(Class c) {
		Object lead = appFrame.getSelectionModel().getLeadingSelection();
		if (lead != null && c.isInstance(lead)) {
			Editor[] e = getObjectEditors();
			for (int i = 0; i < e.length; i++) {
				if (!e[i].shouldShow()) {
					continue;
				}
				JPanel p = e[i].getPanel();
				if (p != null && p.isShowing()) {
					return p;
				}
			}
		}
		return this;
	}
	
	/**
	 * Brings the Options tab forward with the editors of the selection, and scrolls to the first
	 * editor for a leading selection of the given class.
	 */
	public void openTab(Class c) {
		if (window != null) {
			window.rightTabs.setSelectedComponent(this);
		}
		if (!isShowing("main")) {
			updateMainContents();
		}
		JComponent comp = getTabComponent(c);
		if (comp != this) {
			comp.scrollRectToVisible(new java.awt.Rectangle(0, 0, comp.getWidth(), comp.getHeight()));
		}
	}
}
