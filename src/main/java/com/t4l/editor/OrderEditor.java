/*
 * Provides the four stacking-order commands, Bring Forward, Send Backward, Bring to Front and Send
 * to Back, in the object menu and in a per-click popup menu. Each command builds a
 * ChangeOrderAction from the root frame and a code from 0 to 3, then performs it through the
 * selected document editor's action manager. A document listener reruns updatePanel after every
 * ChangeOrderAction, so the enabled state follows the new order. The popup items are created on
 * the first popup and get one shared listener. Before each move, that listener passes the clicked
 * node to select.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class OrderEditor extends Editor {
	/**
	 * Object-menu items with keyboard shortcuts, built in the constructor. The contextual fields
	 * below hold separate, shortcut-free copies for the popup.
	 */
	LocalizedMenuItem moveUp;
	LocalizedMenuItem moveDown;
	LocalizedMenuItem toFront;
	LocalizedMenuItem toBack;

	DocumentManager docManager;
	/**
	 * Set to the same model that is handed to the superclass constructor.
	 */
	SelectionModel selectionModel;

	/**
	 * Each of the four move methods differs only in the code passed to ChangeOrderAction. A
	 * LockedException is swallowed, so a locked document makes the command do nothing.
	 */
	public void moveUp() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

		try {
			ChangeOrderAction action = new ChangeOrderAction(
					(ApplicationFrame) docManager.getRootFrame(),
					0);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {

		}

	}

	public void moveDown() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

		try {
			ChangeOrderAction action = new ChangeOrderAction(
					(ApplicationFrame) docManager.getRootFrame(),
					1);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {

		}

	}

	public void moveToFront() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try {
			ChangeOrderAction action = new ChangeOrderAction(
					(ApplicationFrame) docManager.getRootFrame(),
					2);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {

		}
	}

	public void moveToBack() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try {
			ChangeOrderAction action = new ChangeOrderAction(
					(ApplicationFrame) docManager.getRootFrame(),
					3);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {

		}

	}

	/**
	 * Field initializers run right after the superclass constructor returns, so this listener
	 * already exists when the private constructor attaches it to the four menu items.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();

			if (src == moveUp) {
				moveUp();
			}

			else if (src == moveDown) {
				moveDown();
			}

			else if (src == toFront) {
				moveToFront();
			}

			else if (src == toBack) {
				moveToBack();
			}
		}
	};
	ApplicationFrame frame;
	LocalizedMenuItem contextualToFront;
	LocalizedMenuItem contextualMoveUp;
	LocalizedMenuItem contextualToBack;
	LocalizedMenuItem contextualMoveDown;
	/**
	 * Ensures the popup listener is attached once, even though updateContextualMenu runs on every
	 * popup.
	 */
	boolean contextListenerAdded;

	/**
	 * The only public way to build this editor. frame is assigned after the delegated constructor
	 * returns, so it is still null inside that constructor but set for every later call such as
	 * updateContextualMenu.
	 */
	public OrderEditor(ApplicationFrame frame) {
		this(frame.getSelectionModel(), frame.getDocumentManager());
		this.frame = frame;
	}

	private OrderEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		// Rejects a missing model or manager immediately, rather than failing later in a menu
		// callback.
		if (selectionModel == null || docManager == null)
			throw new NullPointerException();

		this.docManager = docManager;
		this.selectionModel = selectionModel;

		// Each item gets its menu text and shortcut from the default strings, plus the text key
		// that updateLocale uses to relabel it.
		moveUp = makeMenuItem(Strings.getDefaultStrings().getString(
				"OrderEditor.BringForwardMenu"), Strings.getDefaultStrings()
				.getString("OrderEditor.BringForwardShortcut"), Strings
				.getDefaultStrings(), "OrderEditor.BringForwardMenu");

		moveDown = makeMenuItem(Strings.getDefaultStrings().getString(
				"OrderEditor.SendBackwardMenu"), Strings.getDefaultStrings()
				.getString("OrderEditor.SendBackwardShortcut"), Strings
				.getDefaultStrings(), "OrderEditor.SendBackwardMenu");

		toFront = makeMenuItem(Strings.getDefaultStrings().getString(
				"OrderEditor.BringToFrontMenu"), Strings.getDefaultStrings()
				.getString("OrderEditor.BringToFrontShortcut"), Strings
				.getDefaultStrings(), "OrderEditor.BringToFrontMenu");

		toBack = makeMenuItem(Strings.getDefaultStrings().getString(
				"OrderEditor.SendToBackMenu"), Strings.getDefaultStrings()
				.getString("OrderEditor.SendToBackShortcut"), Strings
				.getDefaultStrings(), "OrderEditor.SendToBackMenu");

		moveUp.addActionListener(actionListener);
		moveDown.addActionListener(actionListener);
		toFront.addActionListener(actionListener);
		toBack.addActionListener(actionListener);

		// Enablement is recomputed only after reorder actions. Other edits leave the items as they
		// were until the next ChangeOrderAction.
		docManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof ChangeOrderAction)
					updatePanel();
			}
		});

	}

	/**
	 * Returns whether or not the menu should be added to the list of menus.
	 * Returns false in marquee mode, when a canvas is selected, or when the
	 * selected nodes have different parents.
	 * 
	 */
	public boolean shouldShow() {
		if (docManager.getRootFrame() instanceof ApplicationFrame) {
			VisualCanvasPanel vcp = ((ApplicationFrame) docManager
					.getRootFrame()).getVisualCanvasPanel();
			if (vcp != null) {
				int mode = vcp.getMode();
				if (mode == VisualCanvasPanel.MARQUEE_MODE)
					return false;
			}
		}

		// Selection elements that are not DocumentNodes are skipped, and an empty selection falls
		// through to true.
		Object[] obj = getSelectionModel().getSelection();
		DocumentNode parent = null;
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof DocumentNode) {
				DocumentNode nodeParent = ((DocumentNode) obj[i]).getParent();

				if( obj[i] instanceof VisualCanvas)
					return false;
				
				// Example: two nodes under parent P pass, but a node under P followed by one under
				// Q returns false.
				if (parent != null && parent != nodeParent)
					return false;

				parent = nodeParent;
			}
		return true;

	}

	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualCanvas)
			return false;
		return obj instanceof DocumentNode;
	}

	public JPanel getPanel() {
		return null;
	}

	/**
	 * True when at least one distinct parent of the nodes reports that they can move up. Any
	 * locked VisualComponent among them forces false, and a selection with no parents stays false.
	 */
	public boolean canMoveUp(DocumentNode[] obj) {
		boolean canMoveUp = false;
		DocumentNode[] parents = DocumentNodeUtils.getParents(obj);

		if (parents.length != 0) {
			for (int i = 0; i < parents.length; i++) {
				if (parents[i].canMoveUp(obj))
					canMoveUp = true;
			}
		}
		// Runs after the parent checks, so a single locked node overrides a positive parent
		// answer.
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent) {
				if (((VisualComponent) obj[i]).isLocked())
					return false;
			}
		}
		return canMoveUp;
	}

	public boolean canMoveDown(DocumentNode[] obj) {
		boolean canMoveDown = false;
		DocumentNode[] parents = DocumentNodeUtils.getParents(obj);

		if (parents.length != 0) {
			for (int i = 0; i < parents.length; i++) {
				if (parents[i].canMoveDown(obj))
					canMoveDown = true;
			}
		}
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent) {
				if (((VisualComponent) obj[i]).isLocked())
					return false;
			}
		}
		return canMoveDown;
	}

	/**
	 * Reads the current selection, not the popup's clicked node.
	 */
	public void updatePanel() {
		DocumentNode[] obj = selectionModel.getSelection();
		setMoveUpEnabled(canMoveUp(obj));
		setMoveDownEnabled(canMoveDown(obj));
	}

	/**
	 * Bring Forward and Bring to Front always share one enabled state. setMoveDownEnabled pairs
	 * Send Backward with Send to Back the same way.
	 */
	public void setMoveUpEnabled(boolean b) {
		moveUp.setEnabled(b);
		toFront.setEnabled(b);
	}

	public void setMoveDownEnabled(boolean b) {
		moveDown.setEnabled(b);
		toBack.setEnabled(b);
	}

	public void updateObjectMenu(JMenu objectMenu) {
		if (!shouldShow())
			return;

		// A separator is added only when other editors have already put items in the menu.
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();

		objectMenu.add(toFront);
		objectMenu.add(moveUp);
		objectMenu.add(toBack);
		objectMenu.add(moveDown);
	}

	public void updateEditorLocale(Locale l) {
		moveUp.updateLocale(l);
		moveDown.updateLocale(l);
		toFront.updateLocale(l);
		toBack.updateLocale(l);
		// All four contextual items are created together on the first popup, so checking one is
		// enough to know the others exist.
		if (contextualToFront != null) {
			contextualToFront.updateLocale(l);
			contextualMoveUp.updateLocale(l);
			contextualToBack.updateLocale(l);
			contextualMoveDown.updateLocale(l);
		}

	}

	/**
	 * add menu items to bring front, move up, move to back, move down in the
	 * context menu
	 * @return true
	 */
	public boolean useContextualMenus() {
		return true;
	}

	/**
	 * Replaced on every popup. The shared listener reads it when clicked, so it always acts on the
	 * most recently clicked node.
	 */
	DocumentNode[] contextualObjectArray = new DocumentNode[0];

	public void updateContextualMenu(JPopupMenu menu,
			DocumentNode clickedObject, Point2D p) {
		if (!useContextualMenus())
			return;
		
		// When a text box is in editing mode, no order items are added to the popup.
		if (frame.isTextBoxInEditingMode())
			return;
		
		if (contextualToFront == null) {
			contextualToFront = makeMenuItem(Strings.getDefaultStrings()
					.getString("OrderEditor.BringToFrontMenu"), null, Strings
					.getDefaultStrings(), "OrderEditor.BringToFrontMenu");
			contextualMoveUp = makeMenuItem(Strings.getDefaultStrings()
					.getString("OrderEditor.BringForwardMenu"), null, Strings
					.getDefaultStrings(), "OrderEditor.BringForwardMenu");
			contextualToBack = makeMenuItem(Strings.getDefaultStrings()
					.getString("OrderEditor.SendToBackMenu"), null, Strings
					.getDefaultStrings(), "OrderEditor.SendToBackMenu");
			contextualMoveDown = makeMenuItem(Strings.getDefaultStrings()
					.getString("OrderEditor.SendBackwardMenu"), null, Strings
					.getDefaultStrings(), "OrderEditor.SendBackwardMenu");
		}

		// Enablement for the popup is computed for the clicked node alone, whatever else is
		// selected.
		contextualObjectArray = new DocumentNode[] { clickedObject };

		boolean canMoveUp = canMoveUp(contextualObjectArray);
		boolean canMoveDown = canMoveDown(contextualObjectArray);

		contextualMoveUp.setEnabled(canMoveUp);
		contextualToFront.setEnabled(canMoveUp);

		contextualMoveDown.setEnabled(canMoveDown);
		contextualToBack.setEnabled(canMoveDown);

		if (!contextListenerAdded) {
			contextListenerAdded = true;
			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The move methods take no nodes, so the clicked node is passed to select
					// before any of them runs.
					select(contextualObjectArray, false);

					if (e.getSource() == contextualMoveUp) {
						moveUp();
					} else if (e.getSource() == contextualMoveDown) {
						moveDown();
					} else if (e.getSource() == contextualToBack) {
						moveToBack();
					} else if (e.getSource() == contextualToFront) {
						moveToFront();
					}
				}
			};

			contextualToFront.addActionListener(actionListener);
			contextualToBack.addActionListener(actionListener);
			contextualMoveUp.addActionListener(actionListener);
			contextualMoveDown.addActionListener(actionListener);
		}
		// As in the object menu, a separator is added only when the popup already holds
		// components.
		if (menu.getComponentCount() > 0)
			menu.addSeparator();

		menu.add(contextualToFront);
		menu.add(contextualMoveUp);
		menu.add(contextualToBack);
		menu.add(contextualMoveDown);
	}
}
