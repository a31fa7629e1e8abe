/*
 * Supplies a panel holding a label and a small non-floating toolbar of two icon buttons, whose
 * shared listener calls the editor's flipHorizontal or flipVertical. acceptsObject decides which
 * visual members a flip applies to, judging a scroll pane by its first child. updateContextualMenu
 * adds the inherited flip entries only when no text box is being edited and no selected item,
 * unwrapped the same way, is a text box.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.FlippableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * BasicFlipEditor is a FlippableEditor that supplies a panel with
 * horizontal and vertical flip buttons to be added to the frame.
 */
public class BasicFlipEditor extends FlippableEditor {

	ApplicationFrame frame;

	static class SimplePanel extends JPanel implements Localizable {

		/* (non-Javadoc)
		 * @see com.t4l.i18n.Localizable#updateLocale(java.util.Locale)
		 */
		public void updateLocale(Locale locale) {
			// The label gets visible text, while the buttons get only tooltips because they show
			// icons.
			flipLabel.setText(Strings.getDefaultStrings().get("FLIP_LABEL"));
			horizontalButton.setToolTipText(Strings.getDefaultStrings().get("FLIP_HORIZONTAL_TIP"));
			verticalButton.setToolTipText(Strings.getDefaultStrings().get("FLIP_VERTICAL_TIP"));
		}
		
		final BasicFlipEditor owner;
		public SimplePanel(BasicFlipEditor owner) {
			super(new GridBagLayout());
			this.owner = owner;
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object source = e.getSource();
					// One listener serves both buttons.
					if (source == horizontalButton) owner.flipHorizontal();
					else if (source == verticalButton) owner.flipVertical();
				}
			};
			flipLabel = new JLabel();
						
			// Resources resolve relative to its package, under com/t4l/editor/gui/resources/.
			ImageIcon flipHIcon = ImageUtilities.getIcon(BasicFlipEditor.class.getResource("resources/flip_horiz.png"));
			ImageIcon flipVIcon = ImageUtilities.getIcon(BasicFlipEditor.class.getResource("resources/flip_vert.png"));
			
			// The buttons are non-opaque and drawn without borders, so only their icons show in
			// the toolbar.
			horizontalButton = new JButton(flipHIcon);
			verticalButton = new JButton(flipVIcon);
			horizontalButton.setOpaque(false);
			verticalButton.setOpaque(false);
			
			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);

			weeToolbar.add(horizontalButton);
			weeToolbar.add(verticalButton);
			
			

			// The label keeps its natural width. The toolbar column takes all extra width (weightx
			// 1), but with fill NONE and anchor WEST it stays at its preferred size on the left.
			GridBagConstraints c2 = new GridBagConstraints();
			c2.gridx = 0;
			c2.gridy = 0;
			c2.weightx = 0;
			c2.weighty = 1;
			c2.fill = GridBagConstraints.NONE;
			c2.anchor = GridBagConstraints.WEST;
			c2.insets = normalInsets;
			this.add(flipLabel, c2);
			c2.gridx++;
			c2.weightx = 1;
			add(weeToolbar, c2);
			

			horizontalButton.addActionListener(actionListener);
			verticalButton.addActionListener(actionListener);
			
			horizontalButton.setBorderPainted(false);
			verticalButton.setBorderPainted(false);

			// Fonts and texts are applied last, after every child has been created and added.
			Editor.setFont(this, preferedFont, null);
			updateLocale(Locale.getDefault());

		}

		JButton horizontalButton;
		JButton verticalButton;
		ActionListener actionListener;
		JLabel flipLabel;
	}

	SimplePanel simplePanel = new SimplePanel(this);

	public BasicFlipEditor(ApplicationFrame frame) {
		super(frame.getSelectionModel(), frame.getDocumentManager(), true);
		this.frame = frame;
	}

	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualMember) {
			// A scroll pane is judged by its first child, so a scroll pane holding a table is
			// rejected just like the table itself.
			if (obj instanceof VisualScrollPane) {
				obj = ((VisualScrollPane) obj).getChildAt(0);
			} 
			
			if (obj instanceof VisualTable) {
				return false;
			}
			
			if (
					
					(obj instanceof VisualNetcast) 
					|| (obj instanceof VisualNetcastChannel)
					|| (obj instanceof VisualNetcastEpisode)
			) {
				return false;
			}
			if (obj instanceof VisualAnimationMember) {
				return false;
			}
			
			if (obj instanceof VisualTextBox) {
				return false;
			}
			
			// Any other visual member can be flipped. Objects that are not visual members never
			// can.
			return true;
		}
		return false;
	}

	public JPanel getPanel() {
		return simplePanel;
	}
	
	/**
	 * No separator is requested ahead of this editor's contextual menu entries.
	 */
	public boolean isIncludingContextualMenuSeparator()
	{
		return false;
	}
	
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p)
	{
		// No flip entries are added while a text box is in editing mode.
		if (frame.isTextBoxInEditingMode()) {
			return;
		}
		// Scroll panes in the selection array are replaced in place by their first child before
		// the text-box test, matching acceptsObject. A single text box anywhere in the selection
		// suppresses the entries for the whole menu.
		Object[] selection = getSelectionModel().getSelection();
		for (int index = 0; index < selection.length; index++)
		{
			Object obj = selection[index];
			if (obj instanceof VisualScrollPane) {
				selection[index] = ((VisualScrollPane)obj).getChildAt(0);
			}
			if (selection[index] instanceof VisualTextBox) {
				return;
			}
		}
		// The inherited menu logic runs only after every selected item has passed the text-box
		// test.
		super.updateContextualMenu(menu, clickedObject, p);
	}
}
