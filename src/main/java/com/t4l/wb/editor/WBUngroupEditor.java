/*
 * Offers an ungroup panel: a read-only, word-wrapped text explaining the action and a button that
 * calls the inherited ungroup(). The static accepts test decides which groups qualify, and
 * WBTransparencyEditor calls the same test to refuse those groups. updateContextualMenu only
 * prints a line to standard output, and updateObjectMenu adds nothing.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.GroupingEditor;
import com.t4l.i18n.Localizable;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

public class WBUngroupEditor extends GroupingEditor {

	static class SimplePanel extends JPanel implements Localizable {
		JTextArea text;
		JButton button;
		final WBUngroupEditor owner;

		public SimplePanel(WBUngroupEditor editor) {
			super(new GridBagLayout());
			this.owner = editor;
			text = new JTextArea(Strings.getDefaultStrings().get("UNGROUP_TEXT"));
			button = new JButton(Strings.getDefaultStrings().get("UNGROUP_BUTTON"));
	    	GridBagConstraints c = new GridBagConstraints();
	    	c.gridx = 0;
	    	c.gridy = 0;
	    	c.weightx = 1.0;
	    	c.weighty = 1.0;
	    	c.insets = normalInsets;
	    	c.fill = GridBagConstraints.BOTH;
	    	add(text, c);
	        c.gridy++;
	    	c.anchor = GridBagConstraints.CENTER;
	    	c.fill = GridBagConstraints.NONE;
			add(button, c);
			// These settings make the text area look and wrap like a multi-line label rather than
			// an input field.
			text.setOpaque(false);
			text.setLineWrap(true);
			text.setEditable(false);
			text.setWrapStyleWord(true);
			text.setFont(preferedFont);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					owner.ungroup();
				}
			});
		}

		/**
		 * Setting the locale on the shared default strings changes lookups for every other user of
		 * that object too.
		 */
		public void updateLocale(Locale l) {
			Strings.getDefaultStrings().setLocale(l);
			text.setText(Strings.getDefaultStrings().get("UNGROUP_TEXT"));
			button.setText(Strings.getDefaultStrings().get("UNGROUP_BUTTON"));
		}

	}

	/**
	 * Built during field initialization, before the constructor body runs; the button reaches
	 * owner only when it is clicked.
	 */
	SimplePanel simplePanel = new SimplePanel(this);

	public WBUngroupEditor(ApplicationFrame f) {
		super(f.getSelectionModel(), f.getDocumentManager(), false);
	}

	@Override
	public boolean acceptsObject(Object obj) {
		return accepts(obj);
	}

	/**
	 * All checks must pass: the object must be a VisualGroup, must not be a netcast, channel or
	 * episode, must not be a button, and must report itself ungroupable.
	 */
	public static boolean accepts(Object obj) {
		if (!(obj instanceof VisualGroup)) return false;
		if ((obj instanceof VisualNetcast) || (obj instanceof VisualNetcastChannel) ||
			(obj instanceof VisualNetcastEpisode)) return false;
		VisualGroup g = (VisualGroup)obj;
		if (g.isButton()) return false;
		return g.isUngroupable();
	}

	@Override
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		System.out.println("updating contextual menu from WBUngroupEditor");
	}

	@Override
	public void updateObjectMenu(JMenu objectMenu) {
	}

	@Override
	public JPanel getPanel() {
		return simplePanel;
	}

}
