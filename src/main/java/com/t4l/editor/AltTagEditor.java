package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.html.action.SetAltTagAction;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.CustomInputDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * It is an Editor class which allows the user
 * to edit the alt tag of selected objects.
 */
public class AltTagEditor extends Editor {
	
	JMenuItem editTag;
	DocumentManager docManager;
	
	SelectionModel selectionModel;
	
	/**
	 * Asks for one text value and sets it on every selected object. The dialog is seeded from the
	 * leading selection only.
	 */
	public void edit() {
	
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		Object[] objs = selectionModel.getSelection();
		if (objs.length < 1) return;

		Object lead = selectionModel.getLeadingSelection();
		// Without a VisualMember as leading selection, the dialog is never shown, even if other
		// selected objects would accept it.
		if (!(lead instanceof VisualMember)) {
			return;
		}

		String oldValue = ((VisualMember)lead).getName();
		String msg = Strings.getDefaultStrings().getString("AltTagEditor.DialogMessage");
		String title = Strings.getDefaultStrings().getString("AltTagEditor.Title");

		CustomInputDialog altTagEditorDialog = new CustomInputDialog(docEditor.getRootFrame(), title, msg, oldValue);
		Object newValue = altTagEditorDialog.getText();

		// A null text ends the edit quietly, before the return value is examined.
		if (newValue == null) {
			return;
		}
		// A return value of -1 or 0 counts as cancel. The exception is not caught here or in
		// actionListener, so it reaches whoever dispatched the event.
		if (altTagEditorDialog.getReturnVal() == -1
		|| altTagEditorDialog.getReturnVal() == 0) 
			throw new UserCancelledException();

		try {
			Long key = new Long(System.currentTimeMillis());
			// The new value is applied to the whole selection, not just the leading object.
			// Failures are reported to the user.
			SetAltTagAction ta = new SetAltTagAction(docEditor, objs, newValue.toString(), key);
			docEditor.getActionManager().perform(ta);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(docEditor.getRootFrame(), e.toString(), title, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {

			Object src = e.getSource();
	
			// Both items edit the current selection from the selection model.
			if (src == editTag) {
				edit();
			} else if (src == nameContextualItem) {
				edit();
			}
		}
	};

	/**
	* Constructor method
	*/
	public AltTagEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
		this.selectionModel = selectionModel;

		editTag = makeMenuItem(Strings.getDefaultStrings().getString("AltTagEditor.Title"), null, true, Strings.getDefaultStrings(), "AltTagEditor.Title");
		editTag.addActionListener(actionListener); 
	}

	/**
	* Determines if the panel can be shown or not
	* considering the selection. It will register the panel,
	* or it will not.
	*
	* @return True if the panel is to be added to 
	*					the interfaces; false otherwise
	*/
	public boolean shouldShow() {
		Object[] obj = getSelectionModel().getSelection();
		for (int a = 0; a < obj.length; a++) {
			if (!acceptsObject(obj[a])) return false;
		}
		// An empty selection is rejected even though the loop finds nothing to refuse.
		if (obj.length > 0) return true;
		return false;
	}

	/**
	* Checks the object and determines if it accepts
	* this kind of panel/editor
	*
	* @return true if it accepts it, false otherwise
	*/
	public boolean acceptsObject(Object obj) {
		// The netcast types are checked before the accepted types, so they are refused even if
		// they also match one of those types.
		if (obj instanceof VisualNetcast) {
			return false;
		} else if (obj instanceof VisualNetcastChannel) {
			return false;
		} else if (obj instanceof VisualNetcastEpisode) {
			return false;
		}
		else if (obj instanceof VisualImage) {
			return true;
		} else if (obj instanceof VisualAnimation) {
			return true;
		} else if (obj instanceof VisualAnimationMember) {
			return true;
		} else if (obj instanceof VisualBox) {
			return true;
		} else if (obj instanceof VisualGroup) {
			return true;
		} else if (obj instanceof VisualShape) {
			return true;
		}
		return false;
	}

	/**
	* Gets the panel (GUI) of this extension
	*
	* @return The panel of this extension; null if it does not
	* 					use a side panel, or has no selectedObject
	*/
	public JPanel getPanel() {
		return null;
	}

	/**
	* The model may change from time to time,
	* and therefore a update method is needed,
	* which will be called in such instances
	*/
	public void updatePanel() {
	}
	
	public void updateObjectMenu(JMenu objectMenu) {
	
		// object menu
		if (objectMenu.getItemCount() > 0) objectMenu.addSeparator();
		// The item is added whatever the selection, without consulting shouldShow.
		objectMenu.add(editTag);
	}
	
	JMenuItem nameContextualItem;
	DocumentNode[] contextualArray = new DocumentNode[0];
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
	
		contextualArray = new DocumentNode[] { clickedObject };
		// The contextual item is created on the first popup and reused afterwards.
		if (nameContextualItem == null) {
			nameContextualItem = makeMenuItem(Strings.getDefaultStrings().getString("AltTagEditor.Title"), null, true, Strings.getDefaultStrings(), "AltTagEditor.Title");
			nameContextualItem.addActionListener(actionListener); 
		}
		
		if (acceptsObject(clickedObject)) {
			// Locked objects still show the item, but it is disabled.
			boolean locked = ((VisualComponent)clickedObject).isLocked();
			nameContextualItem.setEnabled(!locked);
			if (menu.getComponentCount() > 0) menu.addSeparator();
			menu.add(nameContextualItem);
		}
	}
	
	/**
	* Update components that have fixed text according to the
	* supplied locale
	*
	* @param l Locale to be used
	*/
	public void updateEditorLocale(Locale l) {
		((LocalizedMenuItem)editTag).updateLocale(l);
		// The contextual item stays null until a popup has been built.
		if (nameContextualItem != null) {
			((LocalizedMenuItem)nameContextualItem).updateLocale(l);
		}
	}

}
