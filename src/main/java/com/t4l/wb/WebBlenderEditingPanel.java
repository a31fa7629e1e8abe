/*
 * Fills WebBlender's editing side panel by subclassing EditingPanel. initEditors builds every
 * editor against the frame's selection model and document manager and returns them as one array in
 * the order they were added. Related editors are bundled into CompoundObjectEditor groups for
 * fill, appearance, text box, canvas, rotate/flip and netcast. When the frame reports share mode,
 * the image-mode, shadow, crop, grouping, table-cell, alignment, button-create and export editors
 * are left out. The panel also keeps a typed reference to its WebBlenderFrame, which
 * areNoDocuments reads to tell whether a canvas is loaded.
 */
package com.t4l.wb;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.AlignmentEditor;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.GroupingEditor;
import com.t4l.editor.OrderEditor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.util.Strings;
import com.t4l.wb.editor.WBAddToAllEditor;
import com.t4l.wb.editor.WBAltTagEditor;
import com.t4l.wb.editor.WBAnimationMemberEditor;
import com.t4l.wb.editor.WBBasicColorFillableEditor;
import com.t4l.wb.editor.WBBasicFlipEditor;
import com.t4l.wb.editor.WBBasicTextAlignmentEditor;
import com.t4l.wb.editor.WBButtonCreateEditor;
import com.t4l.wb.editor.WBButtonFillableEditor;
import com.t4l.wb.editor.WBButtonFontEditor;
import com.t4l.wb.editor.WBCanvasApplyToAllEditor;
import com.t4l.wb.editor.WBCanvasFillableEditor;
import com.t4l.wb.editor.WBCanvasNameEditor;
import com.t4l.wb.editor.WBCanvasViewEditor;
import com.t4l.wb.editor.WBCellBackgroundEditor;
import com.t4l.wb.editor.WBCropImageEditor;
import com.t4l.wb.editor.WBEditMenuEditor;
import com.t4l.wb.editor.WBExportVisualMemberEditor;
import com.t4l.wb.editor.WBFontEditor;
import com.t4l.wb.editor.WBImageModeEditor;
import com.t4l.wb.editor.WBLinkEditor;
import com.t4l.wb.editor.WBLockEditor;
import com.t4l.wb.editor.WBNetcastChannelEditor;
import com.t4l.wb.editor.WBNetcastEditor;
import com.t4l.wb.editor.WBNetcastEpisodeEditor;
import com.t4l.wb.editor.WBRotatableEditor;
import com.t4l.wb.editor.WBSWFEditor;
import com.t4l.wb.editor.WBScrollPaneEditor;
import com.t4l.wb.editor.WBShadowEditor;
import com.t4l.wb.editor.WBSitePreferenceEditor;
import com.t4l.wb.editor.WBSoundEditor;
import com.t4l.wb.editor.WBStrokeEditor;
import com.t4l.wb.editor.WBTableBorderColorEditor;
import com.t4l.wb.editor.WBTableCellEditor;
import com.t4l.wb.editor.WBTableMergeEditor;
import com.t4l.wb.editor.WBTableRowColumnEditor;
import com.t4l.wb.editor.WBTextBackgroundFillableEditor;
import com.t4l.wb.editor.WBTextCellVerticalAlignmentEditor;
import com.t4l.wb.editor.WBTextColorEditor;
import com.t4l.wb.editor.WBUngroupEditor;

import java.awt.Insets;
import java.util.Vector;

public class WebBlenderEditingPanel extends EditingPanel
{
	/**
	 * Same object that is passed to the superclass, kept with its WebBlender type; it stays null
	 * until the super(frame) call returns.
	 */
	WebBlenderFrame frame;
	/**
	 * The text-box group is the only compound editor kept in a field, and initEditors replaces it
	 * on every call.
	 */
	CompoundObjectEditor textBoxEditor;
	
	public WebBlenderEditingPanel(WebBlenderFrame frame)
	{
		super (frame);
		this.frame = frame;
	}

    public Insets getSeparatorInsets()
    {
    	// Zero on all four sides, so separators get no padding. A new Insets is returned on each
    	// call, so one caller changing it cannot affect another.
    	return new Insets(0, 0, 0, 0);
    }
    
    public boolean areNoDocuments()
    {
    	// True only when the frame and its preview both exist but the preview holds no canvas. If
    	// frame or preview is null the result is false, so a call made before the constructor has
    	// stored frame returns false instead of throwing.
    	return frame != null && frame.preview != null && frame.preview.getCanvas() == null;
    }

	public Editor[] initEditors(ApplicationFrame appFrame)
    {
		// Throws ClassCastException if appFrame is any ApplicationFrame other than a
		// WebBlenderFrame.
		WebBlenderFrame wf = (WebBlenderFrame)appFrame;
    	SelectionModel selection = appFrame.getSelectionModel();
		DocumentManager documents = appFrame.getDocumentManager();

		Editor lockEditor = new WBLockEditor(selection, documents, this);
    	
		Vector objectEditors = new Vector();
		objectEditors.add(lockEditor);
		objectEditors.add(new WBCanvasViewEditor(wf));
		objectEditors.add(new WBEditMenuEditor(wf));

		CompoundObjectEditor fillEditor = new CompoundObjectEditor(
				new Editor[] {
						new WBBasicColorFillableEditor(wf),
						new WBTextColorEditor(appFrame),
						new WBTextBackgroundFillableEditor(appFrame),
						new WBScrollPaneEditor(selection, documents),
						new WBStrokeEditor(wf, this)});

		objectEditors.add(new WBAnimationMemberEditor(selection, documents));
		objectEditors.add(new WBSWFEditor(selection, documents));
		Editor[] array;
		// In share mode the appearance group holds only the button font and button fill editors.
		// Otherwise the image-mode and shadow editors join them, for four in all.
		if (!wf.isShareMode()) {
			array = new Editor[] {
					new WBImageModeEditor(selection, documents),
					new WBButtonFontEditor(wf, this),
					new WBButtonFillableEditor(wf),
					new WBShadowEditor(wf, this)};
		} else {
			array = new Editor[] {
					new WBButtonFontEditor(wf, this),
					new WBButtonFillableEditor(wf)};
		}
		CompoundObjectEditor appearanceEditor = new CompoundObjectEditor(array);
		textBoxEditor = new CompoundObjectEditor(
				new Editor[] {
						new WBFontEditor(wf),
						new WBBasicTextAlignmentEditor(wf),
						new WBTextCellVerticalAlignmentEditor(wf)});
		CompoundObjectEditor canvasEditor = new CompoundObjectEditor(
				new Editor[] {  // the order here is the order in which the editors appear.
						new WBCanvasFillableEditor(wf),
						new WBCanvasApplyToAllEditor(selection, documents, wf.getRepaintable(), wf)});

		objectEditors.add(new WBSitePreferenceEditor(wf));
		objectEditors.add(new WBLinkEditor(wf, selection, documents, this));
		objectEditors.add(appearanceEditor);
		objectEditors.add(textBoxEditor);
		objectEditors.add(fillEditor);
		objectEditors.add(new WBTableBorderColorEditor(wf));
		objectEditors.add(new SpellCheckEditor(selection, documents, false, true));
		objectEditors.add(new OrderEditor(wf));

		CompoundObjectEditor frEditors;
		frEditors = new CompoundObjectEditor(new Editor[] {
					new WBRotatableEditor(wf),
					new WBBasicFlipEditor(wf)});
		objectEditors.add(frEditors);
		// Each share-mode check from here on drops one more editor or block. Tracing both paths,
		// the returned array holds 31 top-level editors normally and 22 in share mode.
		if (!wf.isShareMode())
			objectEditors.add(new WBCropImageEditor(wf));
		objectEditors.add(new WBUngroupEditor(wf));
		if (!wf.isShareMode())
			objectEditors.add(new GroupingEditor(selection, documents, false));
		CompoundObjectEditor netcastEditor = new CompoundObjectEditor(
				new WBNetcastEditor(wf, this),
				new WBNetcastChannelEditor(wf, this));
		objectEditors.add(netcastEditor);
		objectEditors.add(new WBNetcastEpisodeEditor(selection, documents));
		if (!wf.isShareMode()) {
			objectEditors.add(new WBTableCellEditor(wf));
			objectEditors.add(new WBTableRowColumnEditor(wf));
			objectEditors.add(new WBTableMergeEditor(wf));
			objectEditors.add(new WBCellBackgroundEditor(wf));
		}
		objectEditors.add(new WBAddToAllEditor(selection, documents, wf.getRepaintable(), wf));
		objectEditors.add(new WBCanvasNameEditor(wf));	
		objectEditors.add(new WBAltTagEditor(selection, documents));
		if (!wf.isShareMode())
			objectEditors.add(new AlignmentEditor(selection, documents));
		if (!wf.isShareMode()) {
			objectEditors.add(new WBButtonCreateEditor(selection, documents, wf.getRepaintable(), false));
			objectEditors.add(new WBExportVisualMemberEditor(selection, documents,
					Strings.getDefaultStrings().get("menuExportMemberSnippet"),
					Strings.getDefaultStrings(), "menuExportMemberSnippet"));
		}
		objectEditors.add(canvasEditor);
		objectEditors.add(new WBSoundEditor(selection, documents, wf));
		
		// The raw Vector needs this cast. Sizing the array to objectEditors.size() lets toArray
		// fill it directly, and it keeps the order of the add calls above.
		Editor[] editors = (Editor[])objectEditors.toArray(new Editor[objectEditors.size()]);
		
		return editors;
    }

	public int getMaximumWidth()
	{
		// A fixed width, the same no matter which editors initEditors built.
		return 230;
	}

}
