/*
 * An abstract editor that flips the selected Flippable objects horizontally or vertically. It can
 * do so from object-menu items, when includeMenuItems is set, or from contextual-menu items built
 * on first use. Both flip methods first call proofSelection, which swaps each selected image that
 * has a shaped ImageSelection child for that selection. They then offer the flip to the
 * VisualTransformControls stored in the document editor, and fall back to performing a FlipAction
 * on the selection's leaves through the action manager. The contextual items flip the clicked
 * object, or the whole selection when it contains that object.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.Flippable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.action.FlipAction;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public abstract class FlippableEditor extends Editor
	{
	public final boolean includeMenuItems;
	LocalizedMenuItem flipHorizontalItem;
	LocalizedMenuItem flipVerticalItem;
	SelectionModel selectionModel;
	DocumentManager docManager;
	/**
	 * Shared by both object-menu items. Any source other than the vertical item flips
	 * horizontally.
	 */
	ActionListener actionListener =
		new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				Object src = e.getSource();
				if(src == flipVerticalItem)
					flipVertical();
				else
					flipHorizontal();
				}
			};
	LocalizedMenuItem horizontalContextualItem, verticalContextualItem;

	protected VisualTransformControls getVisualTransformControls()
		{
		DocumentEditor d = docManager.getSelectedDocumentEditor();
		if(d == null) return null;
		// Returns the controls stored under "visualTransformControls" in the selected document
		// editor. It returns null when no document is open or nothing is stored there.
		return (VisualTransformControls)d.get("visualTransformControls", null);
		}
		
	/**
	 * Rewrites the selection before a flip. A VisualImage whose first child is an ImageSelection
	 * with a shape is replaced by that ImageSelection, so the flip targets the selected region.
	 * All other entries are kept, and the selection is always reset to the array.
	 */
	private void proofSelection()
		{
		DocumentNode[] selected = getSelectionModel().getSelection();
		for(int i = 0; i < selected.length; i++)
			{
			if(selected[i] instanceof VisualImage)
				{
				if(((VisualImage)selected[i]).getChildAt(0) instanceof ImageSelection)
					{
					ImageSelection is = (ImageSelection)((VisualImage)selected[i]).getChildAt(0);
					if(is.hasShape())
						selected[i] = is;
					}
				}
			}
		getSelectionModel().setSelection(selected);
		}
	
	public void flipHorizontal()
		{
		proofSelection();
		VisualTransformControls vtc = getVisualTransformControls();
		if(vtc != null)
			{
			// When the transform controls report that they handled the flip, no FlipAction is
			// created. This avoids flipping the selection twice.
			if(vtc.flipHorizontal())
				return;
			}
		try
			{
			FlipAction action = 
				new FlipAction
					(
						docManager.getSelectedDocumentEditor(),
						selectionModel.getLeafObjects(),
						true);
			docManager.getSelectedDocumentEditor().getActionManager().perform(action);
			}
		catch (LockedException le)
			{
			return;
			}
		}
	
	public void flipVertical()
		{
		proofSelection();
		VisualTransformControls vtc = getVisualTransformControls();
		if(vtc != null)
			{
			if(vtc.flipVertical())
				return;
			}
		try
			{
			FlipAction action = new FlipAction
				(
					docManager.getSelectedDocumentEditor(),
					selectionModel.getLeafObjects(),
					false);
			docManager.getSelectedDocumentEditor().getActionManager().perform(action);
			}
		catch (LockedException le)
			{
			return;
			}
		}

	public FlippableEditor(
		SelectionModel selectionModel,
		DocumentManager docManager,
		boolean includeMenuItems)
		{
		super(selectionModel);
		this.selectionModel = selectionModel;
		this.docManager = docManager;
		this.includeMenuItems = includeMenuItems;
		if(includeMenuItems)
			{
			flipHorizontalItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "FlippableEditor.Horizontal");
			flipVerticalItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "FlippableEditor.Vertical");
			flipHorizontalItem.addActionListener(actionListener);
			flipVerticalItem.addActionListener(actionListener);
			}
		}

	public void updateObjectMenu(JMenu objectMenu)
		{
		if(!shouldShow())
			return;
		if(!includeMenuItems)
			return;
		// A separator is added only when the menu already has items, so it never leads an
		// otherwise empty menu.
		if(objectMenu.getItemCount() > 0)
		objectMenu.addSeparator();
		objectMenu.add(flipHorizontalItem);
		objectMenu.add(flipVerticalItem);
		}
		
	public void updatePanel()
		{
		}
	
	public JPanel getPanel()
		{
		return null;
		}
	
	public boolean shouldShow()
		{
		if(docManager.getRootFrame() instanceof ApplicationFrame)
			{
			VisualCanvasPanel vcp = 
				((ApplicationFrame)docManager.getRootFrame()).getVisualCanvasPanel();
			if(vcp != null)
				{
				// Marquee mode hides the editor whatever the selection holds.
				int mode = vcp.getMode();
				if(mode == vcp.MARQUEE_MODE)
					return false;
				}
			}
			
		// Leaves are checked one by one. An empty selection passes this loop, so outside marquee
		// mode shouldShow returns true with nothing selected.
		Object[] obj = getSelectionModel().getLeafObjects();
		for(int i = 0; i < obj.length; i++)
			{
			if(!acceptsObject(obj[i]))
				return false;
			}
		return true;
		}
	
	public boolean acceptsObject(Object obj)
		{
		return (obj instanceof Flippable);
		}

	/*
	 * Used in contextual menu.
	 */
	DocumentNode[] contextualArray = new DocumentNode[0];

	public void updateContextualMenu(
		JPopupMenu menu,
		DocumentNode clickedObject,
		Point2D p)
		{
		// Starts from the clicked object. It is widened to the whole selection below when the
		// selection contains it.
		contextualArray = new DocumentNode[] { clickedObject };
		if(horizontalContextualItem == null)
			{
			horizontalContextualItem = 
				new LocalizedMenuItem(Strings.getDefaultStrings(), "FlippableEditor.Horizontal");
			verticalContextualItem = 
				new LocalizedMenuItem(Strings.getDefaultStrings(), "FlippableEditor.Vertical");
			ActionListener actionListener =
				new ActionListener()
					{
					// The listener reads the field contextualArray when the item is clicked, so
					// each menu opening's array is used even though the listener is created once.
					// It passes the array to select before flipping, because the flip methods work
					// from the selection model, not from this array.
					public void actionPerformed(ActionEvent e)
						{
						Object src = e.getSource();
						select(contextualArray, true);
						if(src == horizontalContextualItem)
							flipHorizontal();
						else if(src == verticalContextualItem)
							flipVertical();
						}
					};
			horizontalContextualItem.addActionListener(actionListener);
			verticalContextualItem.addActionListener(actionListener);
			}
		boolean shouldShow;
		SelectionModel model = getSelectionModel();
		// When the clicked object is part of the selection, the whole selection is the target, and
		// the items show if at least one selected object is Flippable. Otherwise the clicked
		// object must itself be Flippable and must not be the canvas.
		if(model.contains(contextualArray))
			{
			contextualArray = model.getSelection();
			shouldShow = false;
			for(int i = 0; i < contextualArray.length; i++)
				{
				Object obj = contextualArray[i];
				if(obj instanceof Flippable)
					shouldShow = true;
				}
			}
		else
			{
			shouldShow =
				(clickedObject instanceof Flippable)
				&&
				!(clickedObject instanceof VisualCanvas);
			}
		if(!shouldShow)
			return;
		if(menu.getComponentCount() > 0 && isIncludingContextualMenuSeparator())
			menu.addSeparator();
		// The items are enabled if any target is an unlocked VisualComponent. Targets that are not
		// VisualComponents never enable them.
		boolean enabled = false;
		for(int i = 0; i < contextualArray.length; i++)
			{
			if(contextualArray[i] instanceof VisualComponent)
				{
				VisualComponent vc = (VisualComponent)contextualArray[i];
				if(!vc.isLocked())
					enabled = true;
				}
			}
		horizontalContextualItem.setEnabled(enabled);
		verticalContextualItem.setEnabled(enabled);
		menu.add(horizontalContextualItem);
		menu.add(verticalContextualItem);
		}
	
	/**
	 * Each pair of items is null-checked because the contextual items exist only after the first
	 * contextual menu is built, and the object-menu items exist only when includeMenuItems was
	 * set.
	 */
	public void updateEditorLocale(Locale l)
		{
		if(horizontalContextualItem != null)
			{
			horizontalContextualItem.updateLocale(l);
			verticalContextualItem.updateLocale(l);
			}
		if(flipHorizontalItem != null)
			{
			flipHorizontalItem.updateLocale(l);
			flipVerticalItem.updateLocale(l);
			}
		}
		
	public abstract boolean isIncludingContextualMenuSeparator();
	}
