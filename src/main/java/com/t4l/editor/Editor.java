package com.t4l.editor;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An Editor gives the user the ability to set certain attributes
 * pertaining to the objects that the Editor is designed for.
 */
public abstract class Editor implements Localizable {
	
	/**
	 * Updates the the editor and its children with the new locale.
	 * @param l the new Locale
	 */
	public final void updateLocale(Locale l) {
		// Final so that callers always go through updateEditorLocale, which subclasses override to
		// localize their own widgets.
		updateEditorLocale(l);
	}
	/**
	 * A null locale, or an editor without a panel, leaves everything unchanged.
	 */
	public void updateEditorLocale(Locale l) {
		if (l == null) return;
		JPanel panel = getPanel();
		if (panel == null) return;
		Localization.update(panel, l);
	}
	
	/**
	 * Read once when the class loads. makeMenuItem adds this modifier to every accelerator it
	 * builds.
	 */
	public static int shortcutKeyMask = 
						   Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	
	
	public static final Insets normalInsets = new Insets(3, 3, 3, 3);
	/**
	 * Same as normalInsets but 10 pixels further in on the left.
	 */
	public static final Insets indentInsets = new Insets(3, 13, 3, 3);
	
	SelectionModel selectionModel;
	
	/**
	 * Sets the font of the component and any of its descendents
	 * @param 	c 	The JComponent to set the fonts
	 * @param	font 	Sets the default font, although attributes of
	 *                       the default font may be updated to match
	 *                       some of the current font (bold, italic, etc.)
	 * @param exceptions An array of Component objects to leave alone, or null.
	 *                       If it's null or empty this is ignored.
	 */
	public static void setFont(JComponent c, Font font, Component[] exceptions) {
		// A null exceptions array is treated like an empty one.
		if (exceptions == null) exceptions = new Component[0];

		// Returning here also skips the excepted component's descendants, so they keep their
		// fonts.
		for (int i = 0; i < exceptions.length; i++)
			if (exceptions[i] == c) return;

		Font f = font;
		// A component whose current font is bold gets a bold version of the new font; likewise for
		// italic.
		if (c.getFont() != null && c.getFont().isBold()) f = f.deriveFont(Font.BOLD);
		if (c.getFont() != null && c.getFont().isItalic()) f = f.deriveFont(f.getStyle() | Font.ITALIC);
		c.setFont(f);
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component child = c.getComponent(i);
			if (child instanceof JComponent) {
				// Children get the original font, not f, so each one takes its style from its own
				// current font.
				setFont((JComponent)child, font, exceptions);
			}
		}
	}

	
	/**
	 * This should be called for JScrollPanes that contain JLists. Basically,
	 * if the size of the JScrollPane changes, inlcuding when it is made
	 * visible, the selection will be pulled in view
	 */
	public static void scrollListSelectionToVisible(JScrollPane c) {
		if (!(c.getViewport().getView() instanceof JList)) {
			throw new IllegalArgumentException("This can only be applied to lists.");
		}
		// The listener sits on the scroll pane and reacts only to resizing and showing; selection
		// changes alone do not scroll.
		c.addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) { }
			public void componentMoved(ComponentEvent e) { }
			public void componentResized(ComponentEvent e) {
				scrollRectToVisible(e); }
			public void componentShown(ComponentEvent e) {
				scrollRectToVisible(e); }
			private void scrollRectToVisible(ComponentEvent e) {
				JScrollPane c = (JScrollPane)e.getSource();
				JViewport v = c.getViewport();
				JList list = (JList)v.getView();
				// JList returns null here when nothing is selected, because both indexes are then
				// -1.
				Rectangle  r = list.getCellBounds(list.getMinSelectionIndex(),
								 list.getMaxSelectionIndex());
					
				if (r == null) return;
		 
				Rectangle r2 = v.getViewRect();


				// A selection that is already fully visible does not move the view.
				if (r2.contains(r)) return;

				// If the selection runs past the bottom, scroll just far enough to show its bottom
				// edge. For example, view y=100, height=200 and selection y=280, height=40 give
				// offset 20 and a new view y of 120. Otherwise the selection's top is aligned with
				// the view's top.
				if (r.y + r.height > r2.y + r2.height) {
					int offset = (r.y + r.height) - r2.y - r2.height;
					v.setViewPosition(new Point(r.x, r2.y + offset));
				} else
					v.setViewPosition(new Point(r.x, r.y));
			}
		});
	}

	/** Listens to changes in the selection: */
	private ChangeListener changeListener = new ChangeListener() {
		// One Runnable is reused for every selection change.
		Runnable ur = new Runnable() {
			public void run() {
				updatePanel();
			}
		};
		public void stateChanged(ChangeEvent e) {
			MiscAWT.runInEventDispatchThread(true, false, ur);
		}
	};
	
	/**
	 * A convenience method to create a LocalizedMenuItem.
	 * @see #makeMenuItem(String, String, boolean)
	 */
	public static LocalizedMenuItem makeMenuItem(String name, String shortcutString) {
		return makeMenuItem(name, shortcutString, false);
	}

	

	/**
	 * A convenience method to create a LocalizedMenuItem.
	 * @see #makeMenuItem(String, String, boolean)
	 */
	public static LocalizedMenuItem makeMenuItem(String name, String shortcutString,
		Strings strings, String key) {
		return makeMenuItem(name, shortcutString, false, strings, key);
	}

	
	/**
	 * Creates a MenuItem for a menu, assigning it the given shortcut. If the
	 * shortcut string begins with a * the * is removed.
	 * @param name The name of the menu item.
	 * @param shortcutString The string representations of the shortcut, like
	 * "N" for New Menu, or "[" and "]" for zooming, etc.
	 * @param opensDialog If true, "..." is added to the end of the menu
	 */
	public static LocalizedMenuItem makeMenuItem(String name, String shortcutString, boolean opensDialog) {
		return makeMenuItem(name, shortcutString, opensDialog, null, null);
	}

	
	/**
	 * Creates a MenuItem for a menu, assigning it the given shortcut. If the
	 * shortcut string begins with a * the * is removed.
	 * @param name The name of the menu item.
	 * @param shortcutString The string representations of the shortcut, like
	 * "N" for New Menu, or "[" and "]" for zooming, etc. If it is longer than
	 * one character, the shift key is added to the shortcut.
	 * @param opensDialog If true, "..." is added to the end of the menu
	 * @param strings The Strings object used for language translations.
	 * @param key The key used to look up the
 	 *	actual name of the menu item for the language.
	 */
	public static LocalizedMenuItem makeMenuItem(String name, 
		String shortcutString, boolean opensDialog, Strings strings, String key) {
		// A leading "*" is stripped before the length check below, so "*N" gets no shift.
		if (shortcutString != null && shortcutString.startsWith("*"))
			shortcutString = shortcutString.substring(1);
		
		String suffix = "";
		if (opensDialog) suffix = "...";
		LocalizedMenuItem item = new LocalizedMenuItem(strings, key, suffix);

        if (shortcutString != null) {
            // shortcutString must have at least one character after any "*" is stripped; only that
            // first character picks the key.
            char shortcutKey = shortcutString.charAt(0);
            KeyStroke ks;
          
			// Brackets are mapped to their key codes by hand; for other characters
			// getKeyStroke(String) returns null if it cannot parse the text, hence the null check
			// below.
			if (shortcutKey == '[') ks = KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, 0);
			else if (shortcutKey == ']') ks = KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, 0);
			else ks = KeyStroke.getKeyStroke(""+shortcutKey);

			// On Windows the shortcut key also serves as the mnemonic:
     	   			if (OSTricks.usingWindows && ks != null) {
                int i = ks.getKeyCode();
                item.setMnemonic(i);
            }
			
			int extraMask = 0;
			// Any string longer than one character adds shift, whatever the extra characters are.
			if (shortcutString.length() > 1) extraMask = InputEvent.SHIFT_MASK;
			
            // The char is widened to int, so this is getKeyStroke(int keyCode, int modifiers). For
            // 'A' to 'Z' and '0' to '9' the character value equals the VK_ constant.
            item.setAccelerator(KeyStroke.getKeyStroke(shortcutKey, Editor.shortcutKeyMask + extraMask));
        }
        return item;
    }

	
	
	/**
	 * Creates an editor that gets the selected objects
	 * from the selection model.
	 */
	public Editor(SelectionModel model) {
		this();
		// Registers changeListener, so every change in the model triggers updatePanel.
		setSelectionModel(model);
	}
	
	/**
	 * Sets the SelectionModel for this editor.
	 */
	public void setSelectionModel(SelectionModel m) {
		// Detach from the old model first so it no longer drives updatePanel. Passing null just
		// detaches.
		if (selectionModel != null)
			selectionModel.removeChangeListener(changeListener);
		selectionModel = m;
		if (m != null)
			m.addChangeListener(changeListener);
	}

	/**
	 * Returns the given value cut off after the specified number
	 * of decimal places.
	 */
	public static String round(double d, int places) {
		// This truncates toward zero rather than rounding. round(3.14159, 2): 314.159 becomes 314,
		// then 3.14. round(-2.567, 1) gives -2.5.
		for (int i = 0; i < places; i++) d *= 10;
		int x = (int)d;
		d = x;
		for (int i = 0; i < places; i++) d /= 10;
		return Double.toString(d);
	}

	/**
	 * Creates a new Editor.
	 */
	public Editor() {
	}
	
	/**
	 * The preferred font used in the Editor panel.
	 */
	public static Font preferedFont = UIManager.getFont("Label.font").deriveFont(11f);

	/**
	 * Selects the given object(s). Objects inside a VisualScrollPane
	 * are replaced by their scroll pane.
	 * @param objectsToSelect An array of the objects that should be selected.
	 * @param replaceSelection If this true, the selection will be updated even
	 * if this set of objects is already selected.
	 */
	public void select(DocumentNode[] objectsToSelect, boolean replaceSelection) {
		// Needs a selection model. The contains check runs on the array exactly as passed in.
		if (!replaceSelection && selectionModel.contains(objectsToSelect)) return;
		
		// The caller's array is changed in place: members sitting in a VisualScrollPane are
		// replaced by the pane.
		for (int i = 0; i < objectsToSelect.length; i++) {
			if (objectsToSelect[i].getParent() instanceof VisualScrollPane)
				objectsToSelect[i] = objectsToSelect[i].getParent();
		}
		selectionModel.setSelection(objectsToSelect);
	}

	/**
	 * Returns the SelectionModel that this editor listens to. You can use this
	 * in conjunction with updateContextualMenu().
	 */
	public SelectionModel getSelectionModel() {
		return selectionModel;
	}
	
	
	
	
	/**
	 * Returns 'true' if this component or any of its descendent components
	 * have focus. This is a convenient way to check if a component or any
	 * of its subcomponents has focus.
	 * 
	 */
	public static boolean hasFocus(JComponent c) {
		if (c.hasFocus()) return true;
		for (int i = 0; i < c.getComponentCount(); i++) {
			Object child = c.getComponent(i);
			if (child instanceof JComponent) {
				if (hasFocus( (JComponent)child)) return true;
			}
		}
		return false;
	}	  

	/**
	 * One static renderer is shared by every list. Non-JLabel values all reuse one spare label;
	 * JLabel values are drawn as themselves, and their borders and colours get changed.
	 */
	private static ListCellRenderer labelCellRenderer = new ListCellRenderer() {
		Border iconBorder, emptyBorder;
		JLabel spareLabel;
		public Component getListCellRendererComponent(JList list, 
			Object value, int index, boolean isSelected, boolean hasFocus) {
			JLabel label = null;
			if (value instanceof JLabel) label = (JLabel)value;
			else {
				if (spareLabel == null) spareLabel = new JLabel();
				label = spareLabel;
				// A null value is shown as the text "empty".
				String s = "empty";
					if (value != null) s = value.toString();
					label.setText(s);
					if (list != null) label.setFont(list.getFont());
			}
			if (iconBorder == null)
				iconBorder = new EmptyBorder(3, 3, 3, 3);
			if (emptyBorder == null)
				emptyBorder = new EmptyBorder(1, 1, 1, 1);
			// Labels with an icon get a 3-pixel border; labels without one get a 1-pixel border.
			if (label.getIcon() == null) label.setBorder(emptyBorder);
			else label.setBorder(iconBorder);
			label.setOpaque(true);
			if (isSelected) {
				label.setForeground(!com.t4l.OSTricks.usingLinux ? 
								SystemColor.textHighlightText :
								Color.black);
				label.setBackground(!com.t4l.OSTricks.usingLinux ?
								SystemColor.textHighlight : 
								UIManager.getColor("List.selectionBackground"));
			} else {
				label.setBackground(Color.white);
				label.setForeground(SystemColor.textText);
				// On Mac with a Java version above 1.39, unselected rows get an opaque light grey
				// background; elsewhere they are transparent.
				if (com.t4l.OSTricks.usingMac && 
					SystemConfiguration.getJavaVersion() > 1.39) {
					label.setOpaque(true);
					label.setBackground(new Color(244, 244, 244));
				} else label.setOpaque(false);
			}
			return label;
		}
	};



	/**
	 * Returns the union of all the selected VisualComponents.
	 *
	 */
	public Rectangle2D getSelectionRectangle() {
		if (selectionModel == null)
			throw new NullPointerException("This editor needs an established "+
				"SelectionModel to get the bounds of the selection.");
		// Stays null, and is returned as null, when no VisualComponent is selected.
		Rectangle2D r = null;
		Object[] selection = selectionModel.getSelection();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualComponent) {
				VisualComponent v = (VisualComponent)selection[i];
				if (r == null) r = v.getBounds();
				else r.add(v.getBounds());
			}
		}
		return r;
	}

	/**
	 * Returns the renderer used by the panels.
	 */
	public static ListCellRenderer getLabelCellRenderer() {
		return labelCellRenderer;
	}
	
	
	/**
	 * Returns the panel used by the Editor. If the Editor has no need for a 
	 * panel, null may be returned.
	 */
	public abstract JPanel getPanel();

	/**
	 * Updates the panel appropriately to reflect any changes in
	 * the objects this Editor works with. This changes the panel
	 * to reflect the selected objects.
	 */
	public abstract void updatePanel();

	/**
	 * Adds menu items to the menu for clickedObject, if possible.
	 * The clickedObject is the object that was right-clicked to
	 * bring up the menu.
	 *
	 * Most editors don't need to do anything; by default this does nothing.
	 *
	 * @param menu The JComponent that a caller should add menu items to.
	 * @param clickedObject The object that was clicked on.
	 * @param clickedPoint The point of the right-click that launched the menu.
	 */
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D clickedPoint) {
		
	}
	
	/** 
	 * Adds the menu items for this editor to the menu. An Editor should
	 * do nothing if it doesn't support any objects in the SelectionModel.
	 * By default this does nothing.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
	}
	
	
	/**
	 * Returns true if the Editor should show up in the editors panel,
	 * and false otherwise.
	 */
	public abstract boolean shouldShow();

	/**
	 * Returns true if this editor knows how to handle objects
	 * of the specified object's type, and false otherwise.
	 */
	public abstract boolean acceptsObject(Object obj);

	
	/**
	 * Checks to see if the user is currently editing a text box.
	 * If it is an editable text box and it has been clicked on, it might
	 * be showing a cursor. If the user were to start typing, the 
	 * text might go into the text box. It is important to not send the
	 * current key events to the document (so it doesn't cause all 
	 * objects to be deleted, etc.) in this case, so if this method
	 * returns true, the user is possibly editing a text box.
	 * @return true if the user is editing a text box.
	 */
	public boolean isEditingTextBox() {
		DocumentNode obj = selectionModel.getLeadingSelection();
		// The pane is unwrapped because select() puts scroll panes in place of the text boxes they
		// hold. A null leading selection gives false.
		if (obj instanceof VisualScrollPane) obj = ((VisualScrollPane)obj).getChildAt(0);
		if (obj instanceof VisualTextBox) {
			VisualTextBox t = (VisualTextBox)obj;
			if (t.isEditing()) return true;
		}
		return false;
	}
	
	/**
	 * Gets the leading selection of the SelectionModel.
	 * This is the same as calling getSelectionModel().getLeadingSelection().
	 */
	public DocumentNode getLeadingSelection() {
		return getSelectionModel().getLeadingSelection();
	}
	
	/**
	 * Get the selected objects. This is the same as calling
	 * getSelectionModel().getSelection().
	 */
	public DocumentNode[] getSelection() {
		return getSelectionModel().getSelection();
	}

	/**
	 * Gets an alignment value, like LEFT, CENTER, TOP, etc., that defines
	 * the position of the main editing panel.
	 * @return TOP, by default.
	 */
	public int getEditingPanelAlignment() {
		return SwingConstants.TOP;
	}

	/**
	 * Adds the items for this editor to the menu, for all
	 * the Editors that are supplied in this array.
	 */
	public static void updateContextualMenuFromEditors(Editor[] editors,
		JPopupMenu contextMenu, DocumentNode targetObject,  Point2D targetPoint) {
		// Each editor adds items only for objects it accepts; a null editors array adds nothing.
		if (editors == null) return;
		for (int i = 0; i < editors.length; i++)
			if (editors[i].acceptsObject(targetObject))
				editors[i].updateContextualMenu(contextMenu, targetObject, targetPoint);
		
	}
}
