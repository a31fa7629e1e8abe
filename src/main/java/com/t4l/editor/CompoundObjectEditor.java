/*
 * Combines several editors into one and forwards panel updates, menu building, locale changes and
 * acceptance checks to each of them in order. Its panel stacks the non-null panels of the member
 * editors in one column and is built by the first call to getPanel or updatePanel. showForObject
 * then shows or hides each member panel according to that editor's shouldShow. It hides the whole
 * panel when no member applies.
 */
package com.t4l.editor;

import com.t4l.Application;
import com.t4l.tree.DocumentNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class CompoundObjectEditor extends Editor {
	Editor[] list;
	protected JPanel myPanel;
	/**
	 * Takes the selection model from the first editor, so the array must be non-empty. The array
	 * is copied, so later changes to the caller's array do not alter the list.
	 */
	public CompoundObjectEditor(Editor[] array) {
		super(array[0].getSelectionModel());
		list = new Editor[array.length];
		System.arraycopy(array, 0, list, 0, array.length);
	}
	
	/**
	 * Each non-null panel gets its own row through gridy and fills horizontally.
	 * LOW_RESOLUTION_MODE halves the top and bottom insets with integer division, so a top inset
	 * of 5 becomes 2.
	 */
	protected JPanel createPanel(Editor[] array) {
		JPanel c = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx=0;
		gbc.gridy=0;
		gbc.weightx=1;
		gbc.weighty=1;
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.anchor=GridBagConstraints.NORTH;
		if (Application.LOW_RESOLUTION_MODE)
			gbc.insets = new Insets(normalInsets.top/2,0,normalInsets.bottom/2, 0);
		else
			gbc.insets = new Insets(normalInsets.top,0,normalInsets.bottom,0);
		for (int i=0; i<array.length; i++) {
			JPanel p = array[i].getPanel();
			if (p!=null) {
				c.add(p,gbc);
				gbc.gridy++;
			}
		}
		return c;
	}
	
	public CompoundObjectEditor(Editor editor1, Editor editor2) {
		this(new Editor[]{editor1, editor2});
	}
	
	public CompoundObjectEditor(Editor editor1, Editor editor2, Editor editor3) {
		this(new Editor[]{editor1, editor2, editor3});
	}

	public CompoundObjectEditor(Editor editor1, Editor editor2, Editor editor3, Editor editor4) {
		this(new Editor[]{editor1, editor2, editor3, editor4});
	}
	
	public CompoundObjectEditor(Editor editor1, Editor editor2, Editor editor3, Editor editor4, Editor editor5) {
		this(new Editor[]{editor1, editor2, editor3, editor4, editor5});
	}
	
	/**
	 * Builds the panel first if it does not exist yet, then updates every member editor in list
	 * order.
	 */
	public void updatePanel() {
		if (myPanel==null)
			myPanel = createPanel(list);
		for (int i=0; i<list.length; i++)
			list[i].updatePanel();
	}

	public JPanel getPanel() {
		if (myPanel == null)
			myPanel = createPanel(list);
		return myPanel;
	}
	
	/**
	 * Returns the internal array itself, so any change a caller makes to it reaches this editor.
	 */
	public Editor[] getEditors() {
		return list;
	}
	
	public void updateObjectMenu(JMenu objectMenu) {
		for (int i=0; i<list.length; i++)
			list[i].updateObjectMenu(objectMenu);
	}
				
	public void updateContextualMenu(JPopupMenu popup, DocumentNode clickedObject, Point2D p) {
		for (int i=0; i<list.length; i++)
			list[i].updateContextualMenu(popup, clickedObject, p);
	}
	
	public void updateEditorLocale(Locale l) {
		for (int i=0; i<list.length; i++)
			list[i].updateEditorLocale(l);
	}
	
	/**
	 * Returns true only if at least one member panel changed visibility. myPanel is dereferenced
	 * at the end, so getPanel or updatePanel must have run before this call.
	 */
	public boolean showForObject() {
		boolean hit = false;
		boolean returnValue = false;
		for (int i=0; i<list.length; i++) {
			JPanel p = list[i].getPanel();
			if (list[i].shouldShow()) {
				hit = true;
				if (p!=null) {
					if (!p.isVisible()) {
						p.setVisible(true);
						returnValue = true;
					}
				}
			}
			else {
				if (p!=null) {
					if (p.isVisible()) {
						p.setVisible(false);
						returnValue = true;
					}
				}
			}
		}
		myPanel.setVisible(hit);
		return returnValue;
	}
	
	/**
	 * True if any member editor would show. Every member is still consulted; the loop does not
	 * stop at the first match.
	 */
	public boolean shouldShow() {
		boolean returnVal = false;
		for (int i=0; i<list.length; i++) {
			if (list[i].shouldShow())
				returnVal = true;
		}
		return returnVal;
	}
	
	public boolean acceptsObject(Object obj) {
		boolean returnVal = false;
		for (int i=0; i<list.length; i++) {
			if (list[i].acceptsObject(obj))
				returnVal = true;
		}
		return returnVal;
	}
}
