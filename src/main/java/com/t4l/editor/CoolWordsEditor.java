/*
 * Abstract base for editors that fill a text box, or a scroll pane wrapping one, with an image
 * texture. setFill picks an image file, opening a file dialog when none is given. It then narrows
 * the selection to a single text box and builds a CachingTexturePaint sized to that box's bounds
 * before passing it to setFillToTexturePaint.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;

public abstract class CoolWordsEditor extends FillableEditor {
	ApplicationFrame frame;
	public CoolWordsEditor(ApplicationFrame frame) {
		super(frame.getSelectionModel(), frame.getDocumentManager());
		this.frame = frame;
	}
	/**
	 * Returns what setFillToTexturePaint reports. A cancelled dialog throws
	 * UserCancelledException, and a selection with no text box throws a RuntimeException with a
	 * localized message.
	 */
	public boolean setFill(File file) {
		if (file==null) {
			java.io.FilenameFilter filter = ImageUtilities.getFilenameFilter();
			file = MiscFileDialog.openFileDialog(null, frame, filter, Strings.getDefaultStrings().getString("CoolWordsEditor.SupportedImages"));
			if (file==null) {
				throw new UserCancelledException();
			}
		}
		BufferedImage bi;
			bi = ImageUtilities.createBufferedImage(file);
		SelectionModel model = getSelectionModel();
		DocumentNode lead = model.getLeadingSelection();
		// A scroll pane is replaced by its first child before the type test, so a wrapped text box
		// still counts.
		if (lead instanceof VisualScrollPane)
			lead = ((VisualScrollPane)lead).getChildAt(0); 
		if (!(lead instanceof VisualTextBox)) {
			lead = null;
			DocumentNode[] obj = model.getSelection();
			// The loop stops at the first text box by pushing i past the end of the array.
			for (int i=0; i<obj.length; i++) {
				if (obj[i] instanceof VisualScrollPane)
					obj[i] = ((VisualScrollPane)obj[i]).getChildAt(0); 
				if (obj[i] instanceof VisualTextBox) {
					lead = obj[i];
					i=obj.length;
				}
			}
		}
		if (lead==null)
			throw new RuntimeException(Strings.getDefaultStrings().getString("CoolWordsEditor.SelectionDidNotContainTextBox"));
		// The selection is narrowed to the single text box before the fill is applied.
		model.setSelection(new DocumentNode[]{lead});
		VisualTextBox tb = (VisualTextBox)lead;
		Rectangle2D r = tb.getBounds(false,true);
		// The texture rectangle matches the box's bounds truncated to whole pixels. For example,
		// 120.7 by 40.2 gives a 120 by 40 rectangle at the origin.
		CachingTexturePaint texturePaint = new CachingTexturePaint(bi, new Rectangle(0,0,(int)r.getWidth(),(int)r.getHeight()));
		boolean worked = setFillToTexturePaint(texturePaint, null);
		return worked;
	}
	
	public void recordFill(Object obj) {
	}

	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualScrollPane)
			obj = ((VisualScrollPane)obj).getChildAt(0); 
		return (obj instanceof VisualTextBox);
	}

	/**
	 * Every selected node must be, or wrap, a text box. An empty selection returns true.
	 */
	public boolean shouldShow() {
		Object[] obj = getSelectionModel().getSelection();
		for (int i=0; i<obj.length; i++) {
			if (!acceptsObject(obj[i]))
				return false;
		}
		return true;
	}
}
