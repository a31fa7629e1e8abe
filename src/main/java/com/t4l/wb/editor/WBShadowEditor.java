/*
 * Edits the drop shadow of the selected visual members through two panels that share one editor: a
 * compact panel with an on/off checkbox and a button that opens a detailed panel, and the detailed
 * panel with on/off, opacity, blur, angle/displacement and global controls. Every change becomes a
 * SetShadowAction run by the document editor's action manager, and a LockedException drops that
 * change without notice. Text boxes and scroll panes inside a button group are redirected to the
 * group, which carries the shadow. updatePanel reloads both panels, and a menu item opens a
 * separate non-live copy of the detailed panel as a dialog.
 */
package com.t4l.wb.editor;

import com.t4l.OSTricks;
import com.t4l.action.LockedException;
import com.t4l.awt.HasDropShadow;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetShadowAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.Editor;
import com.t4l.editor.ShadowEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBShadowEditor extends ShadowEditor {
	/**
	 * Field initializers run in textual order, and both panels built below read editor.strings in
	 * their constructors, so this declaration must stay above them or they would see null.
	 */
	Strings strings = Strings.getDefaultStrings();

	/**
	 * Holds the time of the last mouse or key press on a slider or the angle panel, as a Long, and
	 * stays null until the first press. Every live change from the detailed panel passes it along,
	 * so all changes from one drag or one run of key presses carry the same key.
	 */
	Object eventKey;

	MouseListener eventKeyMouseListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			eventKey = Long.valueOf(e.getWhen());
		}
	};
	KeyListener eventKeyKeyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			eventKey = Long.valueOf(e.getWhen());
		}
	};

	/**
	 * Built during field initialization, after the listeners above exist; the detailed panel
	 * attaches eventKeyMouseListener and eventKeyKeyListener, so those fields must be declared
	 * before it. This one is live, so its controls change the document at once.
	 */
	SimplePanel simplePanel = new SimplePanel(this);
	DetailedPanel detailedPanel = new DetailedPanel(this, true);
	/**
	 * The editing panel the detailed panel was registered with; the edit button asks it to show
	 * that panel again.
	 */
	DisplaysPanels displayer;
	SelectionModel selectionModel;
	ApplicationFrame frw;
	/**
	 * Created lazily by updateObjectMenu, so it is null until the object menu is first built, and
	 * every user checks for that.
	 */
	JMenuItem shadowItem;

	public WBShadowEditor(ApplicationFrame f, EditingPanel ep) {
		super(f.getSelectionModel(), f.getDocumentManager());
		this.frw = f;
		// The key "shadow" must match the one the edit button passes to showPanel.
		ep.registerPanel(detailedPanel, "shadow",
				strings, "SHADOW_DISPLAY_NAME",
				strings.get("SHADOW_DISPLAY_NAME"));
		displayer = ep;
		this.selectionModel = f.getSelectionModel();
	}

	/**
	 * A single row with the on/off checkbox on the left and the edit button on the right.
	 */
	static class SimplePanel extends JPanel implements Localizable {
		JCheckBox shadowButton;
		JButton editButton;
		/**
		 * Set while load pushes the document's state into the checkbox, so that the item listener
		 * does not write the same value straight back as a new action.
		 */
		boolean adjustingControls;
		ItemListener itemListener;
		ActionListener actionListener;
		final WBShadowEditor editor;
		
		public void updateLocale(Locale l) {
			Strings.getDefaultStrings().setLocale(l);
			editButton.setText(editor.strings.get("SHADOW_EDIT_BUTTON"));
			editButton.setToolTipText(editor.strings.get("SHADOW_EDIT_BUTTON_TIP"));
			shadowButton.setText(editor.strings.get("SHADOW_BUTTON"));
			shadowButton.setToolTipText(editor.strings.get("SHADOW_BUTTON_TIP"));
		}

		public void load() {
			adjustingControls = true;
			shadowButton.setSelected(editor.isShadowActive());
			adjustingControls = false;
		}

		public SimplePanel(final WBShadowEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			adjustingControls = false;
			itemListener = new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (adjustingControls)
						return;
					// Uses the one-argument setShadowActive; the two-argument form in this class
					// also needs an event key.
					editor.setShadowActive(shadowButton.isSelected());
				}
			};
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					WBShadowEditor dse = editor;
					// Shows the registered detailed panel in the editing panel, using the same
					// "shadow" key as the constructor.
					dse.displayer.showPanel(dse.detailedPanel, "shadow",
							dse.strings.get("SHADOW_DISPLAY_NAME"));
				}
			};
			editButton = new JButton(editor.strings.get("SHADOW_EDIT_BUTTON"));
			editButton
					.setToolTipText(editor.strings.get("SHADOW_EDIT_BUTTON_TIP"));
			editButton.setFont(preferedFont);
			editButton.setText(editor.strings.get("SHADOW_EDIT_BUTTON"));

			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.anchor = GridBagConstraints.WEST;
			c.insets = normalInsets;
			shadowButton = new JCheckBox(editor.strings.get("SHADOW_BUTTON"));
			shadowButton
					.setToolTipText(editor.strings.get("SHADOW_BUTTON_TIP"));
			add(shadowButton, c);
			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			add(editButton, c);
			shadowButton.addItemListener(itemListener);
			editButton.addActionListener(actionListener);
			Editor.setFont(this, preferedFont, null);
			// On the Mac look the edit button loses its border and is drawn with PadButtonUI
			// instead.
			if (OSTricks.usingMac) {
				editButton.setBorder(null);
				editButton.setUI(new PadButtonUI());
			}
		}
	}

	/**
	 * Does nothing unless the leading selection is a VisualMember and some shadow target exists.
	 * The cast is sound, because getShadowObject only returns results of getButtonGroup, which are
	 * VisualMembers. Both panels load after recordShadow(m), so the getters they call see what
	 * recordShadow has stored.
	 */
	public void updatePanel() {

		Object sel = getSelectionModel().getLeadingSelection();
		if (!(sel instanceof VisualMember))
			return;
		VisualMember m = (VisualMember) getShadowObject();
		if (m == null)
			return;
		recordShadow(m);
		detailedPanel.load();
		simplePanel.load();
	}

	/**
	 * Maps a selected member to the node whose shadow is edited, or null. A member this editor
	 * rejects gives null. A text box or scroll pane gives its parent group only when that group is
	 * a button; for example, a scroll pane accepted by the base class but not inside a button
	 * gives null. Any other accepted member gives itself.
	 */
	protected VisualMember getButtonGroup(VisualMember m){
		if(acceptsObject(m)){
			if((m instanceof VisualTextBox)||(m instanceof VisualScrollPane)){
				VisualGroup g=m.getParentGroup(m);
		
				if(g!=null && g.isButton()){
					return g;
				}
			}
			else
			{
				return m;
			}
		}
		return null;
	}
	
	/**
	 * Tries the leading selection first, then falls back to the first entry of getShadowObjects.
	 * It returns null when neither yields a HasDropShadow target.
	 */
	public DocumentNode getShadowObject() {
		DocumentNode lead = getSelectionModel().getLeadingSelection();
		if (lead instanceof VisualMember) {
			VisualMember obj = getButtonGroup((VisualMember) lead);
			// If the mapped lead is not a HasDropShadow, control falls through to the search of
			// all leaf objects.
			if(obj instanceof HasDropShadow)
			return obj;
		}

		DocumentNode[] s = getShadowObjects();
		
		if (s != null && s.length > 0)
			return s[0];
		return null;
	}

	/**
	 * Walks the selection's leaf objects and maps each one through getButtonGroup. It returns null
	 * rather than an empty array when nothing qualifies.
	 */
	public DocumentNode[] getShadowObjects() {
		Vector v = new Vector();
		DocumentNode[] s = selectionModel.getLeafObjects();
		for (int a = 0; a < s.length; a++) {
			if (s[a] instanceof VisualMember) {
				VisualMember obj = getButtonGroup((VisualMember) s[a]);
				// Several text boxes in one button group map to the same group, so the contains
				// check keeps that group in the list only once.
				if ((obj instanceof HasDropShadow) && !v.contains(obj))
					v.add(obj);
			}
		}
		if (v.size() == 0) {
			return null;
		}
		return DocumentNodeUtils.toDocumentNodeArray(v);
	}

	/**
	 * Turns the shadow on or off for every target in getShadowObjects as one action.
	 */
	public void setShadowActive(boolean b, Object eventKey) {

		DocumentEditor docEditor = this.frw.getDocumentEditor();
		
		try {
			DocumentNode[] obj = getShadowObjects();
			SetShadowAction action = new SetShadowAction(docEditor, obj,
					b, eventKey);
			// The selection after the action is set to the selection before it, so running the
			// action leaves the selection as it was.
			action.setSelectionAfterAction(action.getSelectionBeforeAction());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// do nothing
		}
	}

	/**
	 * Colour, opacity, blur and position setters share one shape. In global mode they call
	 * setShadow with the current values, one value replaced, and active forced to true. Otherwise
	 * they throw a RuntimeException when the selection holds no target, and then apply only the
	 * one property.
	 */
	public void setShadowColor(Color color, Object eventKey) {
		
		if (isGlobal()) {
			setShadow(true, true, getShadowAlpha(), getShadowDiffusion(),
					color, getShadowTheta(), getShadowOffset(), eventKey);
			return;
		}
		DocumentEditor docEditor = this.frw.getDocumentEditor();
		DocumentNode hds = getShadowObject();
		
		if (hds == null) {
			throw new RuntimeException(
					"No shadowed object is in the current selection.");
		}
		try {
			DocumentNode[] obj = getShadowObjects();
			SetShadowAction action = new SetShadowAction(docEditor, obj,
					color, eventKey);
			action.setSelectionAfterAction(action.getSelectionBeforeAction());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// do nothing
		}
	}

	public void setShadowAlpha(float alpha, Object eventKey) {
		if (isGlobal()) {
			setShadow(true, true, alpha, getShadowDiffusion(),
					getShadowColor(), getShadowTheta(), getShadowOffset(),
					eventKey);
			return;
		}
		DocumentEditor docEditor = this.frw.getDocumentEditor();
		DocumentNode hds = getShadowObject();
		if (hds == null) {
			throw new RuntimeException(
					"No shadowed object is in the current selection.");
		}
		try {
			DocumentNode[] obj = getShadowObjects();
			SetShadowAction action = new SetShadowAction(docEditor, obj,
					alpha, 2, eventKey);
			action.setSelectionAfterAction(action.getSelectionBeforeAction());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// do nothing
		}
	}

	public void setShadowDiffusion(float diffusion, Object eventKey) {
		if (isGlobal()) {
			setShadow(true, true, getShadowAlpha(), diffusion,
					getShadowColor(), getShadowTheta(), getShadowOffset(),
					eventKey);
			return;
		}
		DocumentEditor docEditor = this.frw.getDocumentEditor();
		DocumentNode hds = getShadowObject();
		if (hds == null) {
			throw new RuntimeException(
					"No shadowed object is in the current selection.");
		}
		try {
			DocumentNode[] obj = getShadowObjects();
			SetShadowAction action = new SetShadowAction(docEditor, obj,
					diffusion, 1, eventKey);
			action.setSelectionAfterAction(action.getSelectionBeforeAction());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// do nothing
		}
	}

	/**
	 * setShadow takes angle before displacement, while this method's SetShadowAction constructor
	 * takes offset before angle, so the two calls order the arguments differently.
	 */
	public void setShadowPosition(float offset, float angle, Object eventKey) {
		if (isGlobal()) {
			setShadow(true, true, getShadowAlpha(), getShadowDiffusion(),
					getShadowColor(), angle, offset, eventKey);
			return;
		}
		DocumentEditor docEditor = this.frw.getDocumentEditor();
		DocumentNode hds = getShadowObject();
		if (hds == null) {
			throw new RuntimeException(
					"No shadowed object is in the current selection.");
		}
		try {
			DocumentNode[] obj = getShadowObjects();
			SetShadowAction action = new SetShadowAction(docEditor, obj,
					offset, angle, eventKey);
			action.setSelectionAfterAction(action.getSelectionBeforeAction());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// do nothing
		}
	}

	/**
	 * Writes every shadow property, including the global flag, to all targets in one action, so
	 * they are undone together.
	 */
	public void setShadow(boolean global, boolean active, float transparency,
			float diffusion, Color color, float angle, float displacement,
			Object eventKey) {
		DocumentEditor docEditor = this.frw.getDocumentEditor();
		DocumentNode hds = getShadowObject();
		if (hds == null) {
			throw new RuntimeException(
					"No shadowed object is in the current selection.");
		}
		try {
			DocumentNode[] obj = getShadowObjects();
			SetShadowAction action = new SetShadowAction(docEditor, obj,
					global, active, transparency, diffusion, color, angle,
					displacement, eventKey);
			action.setSelectionAfterAction(action.getSelectionBeforeAction());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// do nothing
		}
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	static class DetailedPanel extends SaveablePanel implements Localizable {
		int adjustingControls; // number of reasons for which controls should
		// not have listeners notified
		JCheckBox globalCheckbox;
		JLabel onLabel;
		JRadioButton onButton;
		JRadioButton offButton;
		JLabel transparencyLabel;
		JSlider transparencySlider; // 0 -- 100
		JLabel diffusionLabel;
		JSlider diffusionSlider; // 0 -- 100
		JLabel angleLabel;
		AnglePanel anglePanel;

		ItemListener itemListener;
		ChangeListener changeListener;

		/**
		 * True for the panel registered with the editing panel and false for the menu dialog,
		 * which applies everything at once in save.
		 */
		boolean liveInteraction;
		final WBShadowEditor editor;
		
		public void updateLocale(Locale l) {
			Strings.getDefaultStrings().setLocale(l);
			globalCheckbox.setText(editor.strings.get("SHADOW_GLOBAL_CHECKBOX"));
			onLabel.setText(editor.strings.get("SHADOW_LABEL"));
			onButton.setText(editor.strings.get("SHADOW_ON_BUTTON"));
			offButton.setText(editor.strings.get("SHADOW_OFF_BUTTON"));
			transparencyLabel.setText(editor.strings.get("SHADOW_OPACITY_LABEL"));
			diffusionLabel.setText(editor.strings.get("SHADOW_BLUR_LABEL"));
			angleLabel.setText(editor.strings.get("SHADOW_DISPLACEMENT_LABEL"));
			onButton.setToolTipText(editor.strings.get("SHADOW_ON_BUTTON_TIP"));
			offButton.setToolTipText(editor.strings.get("SHADOW_OFF_BUTTON_TIP"));
			transparencySlider.setToolTipText(editor.strings.get("SHADOW_OPACITY_TIP"));
			diffusionSlider.setToolTipText(editor.strings.get("SHADOW_BLUR_TIP"));
			anglePanel.setToolTipText(editor.strings.get("ROTATE_ANGLEPANEL_TIP"));
			globalCheckbox.setToolTipText(editor.strings.get("SHADOW_GLOBAL_TIP"));
			if (editor.shadowItem != null)
				editor.shadowItem.setText(editor.strings.get("SHADOW_MENU_ITEM"));
		}

		private HasDropShadow[] getSelectedShadowedObjects() {
			Object[] obj = editor.selectionModel.getSelection();
			int ctr = 0;
			for (int a = 0; a < obj.length; a++) {
				if (obj[a] instanceof HasDropShadow)
					ctr++;
			}
			HasDropShadow[] h = new HasDropShadow[ctr];
			ctr = 0;
			for (int a = 0; a < obj.length; a++) {
				if (obj[a] instanceof HasDropShadow)
					h[ctr++] = (HasDropShadow) obj[a];
			}
			return h;
		}

		/**
		 * If liveInteraction is true then changes to the controls are applied
		 * to the document immediately. If it's false then the setShadow method
		 * is called when the panel is saved.
		 */
		public DetailedPanel(final WBShadowEditor editor,
				boolean liveInteraction) {
			this.editor = editor;
			adjustingControls = 0;
			globalCheckbox = new JCheckBox(
					editor.strings.get("SHADOW_GLOBAL_CHECKBOX"));
			onLabel = new JLabel(editor.strings.get("SHADOW_LABEL"));
			onButton = new JRadioButton(editor.strings.get("SHADOW_ON_BUTTON"));
			offButton = new JRadioButton(
					editor.strings.get("SHADOW_OFF_BUTTON"));
			transparencyLabel = new JLabel(
					editor.strings.get("SHADOW_OPACITY_LABEL"));
			transparencySlider = new BetterSlider(0, 100);
			diffusionLabel = new JLabel(editor.strings.get("SHADOW_BLUR_LABEL"));
			diffusionSlider = new BetterSlider(0, 100);
			angleLabel = new JLabel(
					editor.strings.get("SHADOW_DISPLACEMENT_LABEL"));
			anglePanel = new AnglePanel(true);

			// The dependent controls are enabled or disabled before the guard, so they follow the
			// on/off buttons even during load and in the dialog. The two radio buttons share a
			// ButtonGroup, so selecting off also deselects on, and the onButton event covers both
			// directions.
			itemListener = new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					boolean enabled = onButton.isSelected();
					transparencyLabel.setEnabled(enabled);
					transparencySlider.setEnabled(enabled);
					diffusionLabel.setEnabled(enabled);
					diffusionSlider.setEnabled(enabled);
					anglePanel.setEnabled(enabled);
					angleLabel.setEnabled(enabled);
					globalCheckbox.setEnabled(enabled);
					if (adjustingControls > 0 || !liveInteraction) {
						return;
					}
					if (e.getSource() == onButton) {
						editor.setShadowActive(enabled);
					} else if (e.getSource() == globalCheckbox) {
						// Toggling global rewrites every property with the current values and a
						// null event key, and keeps the shadow on.
						editor.setShadow(globalCheckbox.isSelected(), true,
								editor.getShadowAlpha(), editor
										.getShadowDiffusion(), editor
										.getShadowColor(), editor.getShadowTheta(),
								editor.getShadowOffset(), null);
					}
				}
			};
			changeListener = new ChangeListener() {
				public void stateChanged(final ChangeEvent e) {
					if (adjustingControls > 0 || !liveInteraction)
						return;

					// The document change is deferred with invokeLater, so it runs on a later turn
					// of the event queue, after this change notification has returned; e is final
					// so the Runnable can read its source.
					Runnable r = new Runnable() {
						public void run() {
							Object src = e.getSource();
							if (src == diffusionSlider) {
								// slider range maps onto a blur of 0 to 25
								float d = 25.0f
										* (diffusionSlider.getValue() - diffusionSlider
												.getMinimum())
										/ (diffusionSlider.getMaximum() - diffusionSlider
												.getMinimum());
								editor.setShadowDiffusion(d,
										editor.eventKey);
							} else if (src == anglePanel) {
								float theta = anglePanel.getAngle();
								// The angle panel's displacement is scaled by 50 into the document
								// offset; load divides by 50 to go back.
								float offset = 50.0f
										* anglePanel.getDisplacement();
								editor.setShadowPosition(offset, theta,
										editor.eventKey);
							} else if (src == transparencySlider) {
								// Opacity is the slider's fraction of its range, so a value of 75
								// gives 0.75.
								float t = ((float) (transparencySlider
										.getValue() - transparencySlider
										.getMinimum()))
										/ (transparencySlider.getMaximum() - transparencySlider
												.getMinimum());
								editor.setShadowAlpha(t,
										editor.eventKey);
							}
						}
					};
					SwingUtilities.invokeLater(r);
				}
			};
			this.liveInteraction = liveInteraction;
			// add controls

			BufferedImage grayGradient = new BufferedImage(200, 25,
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g = grayGradient.createGraphics();
			g.setPaint(new GradientPaint(0, 0, Color.lightGray,
					grayGradient.getWidth(), 0, Color.black));
			g.fillRect(0, 0, grayGradient.getWidth(), grayGradient.getHeight());
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(1, 3, 1, 3);
			// The ButtonGroup makes on and off mutually exclusive.
			ButtonGroup group = new ButtonGroup();
			group.add(onButton);
			group.add(offButton);
			JPanel row1 = new JPanel(new GridBagLayout());
			c.weightx = 0.0;
			row1.add(onLabel, c);
			c.gridx++;
			row1.add(onButton, c);
			c.gridx++;
			row1.add(offButton, c);
			c.gridx++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			// This empty panel takes all spare width in row 1, which keeps the label and both
			// radio buttons at the left.
			row1.add(new JPanel(), c);
			c.gridx = 0;
			c.fill = GridBagConstraints.NONE;
			JPanel row2 = new JPanel(new GridBagLayout());
			c.weightx = 0.0;

			c.fill = GridBagConstraints.HORIZONTAL;
			row2.add(transparencyLabel, c);
			c.gridy++;

			c.fill = GridBagConstraints.HORIZONTAL;
			// Both sliders share one preferred size, 100 pixels wide and as tall as the opacity
			// slider wants.
			Dimension d = transparencySlider.getPreferredSize();
			d.width = 100;
			c.weightx = 1.0;
			transparencySlider.setPreferredSize(d);
			diffusionSlider.setPreferredSize(d);
			row2.add(transparencySlider, c);

			c.gridx = 0;
			c.fill = GridBagConstraints.NONE;
			JComponent row5 = angleLabel;

			JComponent row6 = anglePanel;
			anglePanel.setPreferredSize(new Dimension(100, 100));

			JComponent row7 = diffusionLabel;

			JComponent row8 = diffusionSlider;

			// Rows are stacked down the panel, one per gridy, with the constraints reset first so
			// that settings from the rows built above do not leak in.
			JPanel contents = this;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(3, 3, 3, 3);
			contents.add(row1, c);
			c.gridy++;
			contents.add(row2, c);
			c.gridy++;
			contents.add(row5, c);
			c.gridy++;
			contents.add(row6, c);
			c.gridy++;
			contents.add(row7, c);
			c.gridy++;
			contents.add(row8, c);
			c.gridy++;
			contents.add(globalCheckbox, c);
			// The press listeners record eventKey when a press starts, before the change events of
			// that gesture, so the key is already set when the deferred change runs.
			transparencySlider.addMouseListener(editor.eventKeyMouseListener);
			transparencySlider.addKeyListener(editor.eventKeyKeyListener);
			diffusionSlider.addMouseListener(editor.eventKeyMouseListener);
			diffusionSlider.addKeyListener(editor.eventKeyKeyListener);
			anglePanel.addMouseListener(editor.eventKeyMouseListener);
			anglePanel.addKeyListener(editor.eventKeyKeyListener);
			transparencySlider.addChangeListener(changeListener);
			diffusionSlider.addChangeListener(changeListener);
			anglePanel.addChangeListener(changeListener);

			onButton.addItemListener(itemListener);
			offButton.addItemListener(itemListener);
			globalCheckbox.addItemListener(itemListener);
			Editor.setFont(this, preferedFont, null);
			onButton
					.setToolTipText(editor.strings.get("SHADOW_ON_BUTTON_TIP"));
			offButton.setToolTipText(editor.strings
					.get("SHADOW_OFF_BUTTON_TIP"));
			transparencySlider.setToolTipText(editor.strings
					.get("SHADOW_OPACITY_TIP"));
			diffusionSlider.setToolTipText(editor.strings
					.get("SHADOW_BLUR_TIP"));
			anglePanel.setToolTipText(editor.strings
					.get("ROTATE_ANGLEPANEL_TIP"));
			globalCheckbox.setToolTipText(editor.strings
					.get("SHADOW_GLOBAL_TIP"));
		}

		/**
		 * The counter is raised so that the setSelected and setValue calls below do not trigger
		 * the listeners and create new actions.
		 */
		public void load() {
			adjustingControls++;
			boolean active = editor.isShadowActive();
			onButton.setSelected(active);
			offButton.setSelected(!active);
			MiscAWT.setEnabled(this, active, new Component[] { onButton,
					offButton, onLabel });
			// The inverse of the listener's blur scaling, rounded. For example, a diffusion of 10
			// gives 4 * 10 + 0.5 = 40.5, which becomes a slider value of 40.
			diffusionSlider.setValue((int) (4.0f
					* editor.getShadowDiffusion() + 0.5f));
			// An alpha of 0.75 gives 75.5, which becomes 75.
			transparencySlider.setValue((int) (100.0f
					* editor.getShadowAlpha() + 0.5f));
			globalCheckbox.setSelected(editor.isGlobal());
			anglePanel.setAngle(editor.getShadowTheta());
			anglePanel.setDisplacement(editor.getShadowOffset()
					/ 50.0f);
			adjustingControls--;
		}

		/**
		 * Called for the non-live dialog. It converts all control values the same way the live
		 * listeners do, and keeps the current shadow colour, which the dialog does not edit.
		 */
		public boolean save() {
			// Uses a null event key, so the whole dialog applies as one action with no key.
			editor.setShadow(
					globalCheckbox.isSelected(),
					onButton.isSelected(),
					transparencySlider.getValue() / 100.0f,
					diffusionSlider.getValue()
							* 25.0f / 100.0f, editor.getShadowColor(),
					anglePanel.getAngle(), anglePanel.getDisplacement() * 
					50.0f, null);
			return true;
		}

		/**
		 * Always reports dirty, so save always runs and applies the values even when nothing was
		 * changed.
		 */
		public boolean isDirty() {
			return true;
		}
	}

	/**
	 * Adds a separator only when the menu already has items. The menu item is created once and
	 * reused on later rebuilds.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		if (shadowItem == null) {
			shadowItem = new LocalizedMenuItem(strings,
					"SHADOW_MENU_ITEM");
			shadowItem.addActionListener(new ActionListener() {
				DetailedPanel dp;

				public void actionPerformed(ActionEvent e) {
					// The dialog's panel is built on first use with liveInteraction false and then
					// reused. load runs before each showing, so the dialog opens with the current
					// shadow values.
					if (dp == null)
						dp = new DetailedPanel(WBShadowEditor.this,
								false);
					dp.load();
					dp.showDialog(frw,
							strings.get("SHADOW_DIALOG_TITLE"));
				}
			});
		}
		objectMenu.add(shadowItem);
	}

	public void updateEditorLocale(Locale l) {
		if (shadowItem != null)
			((LocalizedMenuItem) shadowItem).updateLocale(l);
	}

	/**
	 * The order of checks matters. Anything the ungroup editor accepts is rejected first. Next,
	 * any member inside a button group is accepted, including text boxes that the later checks
	 * would reject: a text box inside a button gives true and a text box on its own gives false.
	 * Tables, GIF animations and netcast objects are rejected, and a scroll pane is rejected when
	 * its first child is a text box. Everything left goes to the base class.
	 */
	public boolean acceptsObject(Object obj) {
		
		if (WBUngroupEditor.accepts(obj)) {
			return false;
		}
		if (obj instanceof VisualMember) {
			VisualGroup g = ((VisualMember) obj).getParentGroup((VisualMember) obj);
			if(g!=null && g.isButton())
				return true;
		}
		if (obj instanceof VisualTable) {
			return false;
		}
		
		if (obj instanceof VisualTextBox) {
			return false;
		}
		
		if (obj instanceof VisualScrollPane
				&& ((VisualScrollPane) obj).getChildAt(0) instanceof VisualTextBox) {
			return false;
		}
		if (obj instanceof VisualGIFAnimationMember) {
			return false;
		}
		
		if (obj instanceof VisualNetcast) {
			return false;
		}

		if (obj instanceof VisualNetcastChannel) {
			return false;
		}

		if (obj instanceof VisualNetcastEpisode) {
			return false;
		}
		
		return super.acceptsObject(obj);
	}
}
