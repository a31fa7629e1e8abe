/*
 * Provides the appearance editor for selected visual members: a small panel with an Edit button,
 * plus menu items, opens a detailed panel in the WebBlender editing area. The detailed panel
 * renders one unfiltered snapshot of the edited member into memberImage, and three PreviewPanels
 * (normal, rollover, pressed) each repaint that snapshot through the filters stored in their own
 * mode. Filter and opacity edits are written to the member by switching its mode for a moment and
 * then restoring it. adjustingControls stays above zero while updatePanel pushes values into the
 * controls, so the listeners skip the writes during that time. ClipboardSnippet carries one mode's
 * filters and alpha between previews by drag and drop or the system clipboard, and acceptsObject
 * and shouldShow decide which selections the editor serves.
 */
package com.t4l.wb.editor;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.ImageModeEditor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.raster.filters.BrightnessContrast;
import com.t4l.raster.filters.HSLAdjust;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualPackageImageToolkit;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.wb.WebBlenderFrame;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** This editor manages changes to the current mode of image. */
public class WBImageModeEditor extends ImageModeEditor {

	/**
	 * Opacity control in the range 0 to 1; it is created by the DetailedPanel constructor, so it
	 * stays null until the detailed panel is first built.
	 */
	FloatSlider opacitySlider;
	JMenuItem appearanceItem;

	/**
	 * A second item for the popup menu, because a Swing component has only one parent and
	 * appearanceItem already lives in the object menu.
	 */
	JMenuItem contextualAppearanceItem;
	/**
	 * Replaced on each popup with a one-element array holding the node that was clicked.
	 */
	Object contextualArray[] = new Object[0];
	/**
	 * Builds the detailed panel on first use, reloads it from the leading selection, registers it
	 * with the editing panel only once and then shows it. load throws IllegalArgumentException
	 * when the leading selection is not a VisualMember, so the menu items and the Edit button must
	 * only be enabled for such selections.
	 */
	protected ActionListener showDialoglListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (detailedPanel == null) {
				detailedPanel = new DetailedPanel(WBImageModeEditor.this);
			}
			// Pins the currently computed preferred size as an explicit one; fixHeight later sets
			// it back to null so that the layout can recompute it.
			detailedPanel.setPreferredSize(detailedPanel.getPreferredSize());
			detailedPanel.load();
			// The displayer is cached after the first registration, which assumes the root frame
			// is a WebBlenderFrame and does not change.
			if (displayer == null) {
				displayer = ((WebBlenderFrame) docManager.getRootFrame()).getEditingPanel();
				displayer.registerPanel(detailedPanel, "appearance", Strings.getDefaultStrings(),
						"imageModeEditorAppearanceLabel", Strings.getDefaultStrings().get("imageModeEditorAppearanceLabel"));
			}
			displayer.showPanel(detailedPanel, "appearance", Strings.getDefaultStrings().get("imageModeEditorAppearanceLabel"));
			((WebBlenderFrame) docManager.getRootFrame()).showEditingPanel();
		}
	};
	SimplePanel simplePanel;
	DisplaysPanels displayer;
	DetailedPanel detailedPanel;
	/**
	 * Nesting counter rather than a flag: it is nonzero while updatePanel copies member state into
	 * the controls, and the change listeners only write back to the member when it is zero.
	 */
	int adjustingControls = 0;
	/**
	 * Preview size in pixels; memberImage, each preview image and the preview panels' minimum and
	 * preferred sizes all use these two values.
	 */
	int previewWidth = 68;
	int previewHeight = 68;
	/**
	 * The node being edited, already mapped through getButtonGroup; load and updatePanel set it,
	 * and most handlers below read it without a null check.
	 */
	VisualMember member;
	/**
	 * Unfiltered, fully opaque snapshot shared by all three previews; each preview copies it and
	 * filters its own copy.
	 */
	BufferedImage memberImage;
	PreviewPanel normalPanel;
	PreviewPanel rolloverPanel;
	PreviewPanel pressedPanel;
	public DocumentEditor docEditor;

	/** Creates a new instance of WBImageModeEditor */
	public WBImageModeEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel, docManager, true);
		// Captured once at construction and not refreshed when another document becomes selected.
		docEditor = docManager.getSelectedDocumentEditor();
		appearanceItem = makeMenuItem(Strings.getDefaultStrings().get("imageModeEditorAppearanceLabel"), null, true, Strings
				.getDefaultStrings(), "imageModeEditorAppearanceLabel");
		contextualAppearanceItem = makeMenuItem(Strings.getDefaultStrings().get("imageModeEditorAppearanceLabel"), null, true, Strings
				.getDefaultStrings(), "imageModeEditorAppearanceLabel");
		appearanceItem.addActionListener(showDialoglListener);
		contextualAppearanceItem.addActionListener(showDialoglListener);
		// The SimplePanel constructor wires its Edit button to showDialoglListener, which the
		// field initializers have already created by this point.
		simplePanel = new SimplePanel(this);
	}

	/** So we can adust the appearance menu item that is on the toplevel bar */
	public void updateObjectMenu(JMenu objectMenu) {
		// A separator is added only when the menu already has items, so the menu never starts with
		// a separator.
		if (objectMenu.getItemCount() > 0) {
			objectMenu.addSeparator();
		}
		// A leading selection that is null or not a VisualComponent counts as locked, which leaves
		// the item disabled.
		Object obj = getLeadingSelection();
		boolean isLocked = true;
		if (obj instanceof VisualComponent) {
			isLocked = ((VisualComponent) obj).isLocked();
		}
		appearanceItem.setEnabled(!isLocked);
		objectMenu.add(appearanceItem);
	}

	/** To handle the contextual menu. */
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		contextualArray = new Object[] { clickedObject };
		boolean isLocked = true;
		if (clickedObject instanceof VisualComponent) {
			isLocked = ((VisualComponent) clickedObject).isLocked();
		}
		contextualAppearanceItem.setEnabled(!isLocked);
		// Same rule as the object menu: a separator only when the popup already has entries.
		if (menu.getComponentCount() > 0) {
			menu.addSeparator();
		}
		menu.add(contextualAppearanceItem);
	}

	/**
	 * Sets the locale on the shared Strings instance; the casts rely on makeMenuItem having
	 * returned LocalizedMenuItem objects.
	 */
	public void updateEditorLocale(java.util.Locale l) {
		Strings.getDefaultStrings().setLocale(l);
		((LocalizedMenuItem) appearanceItem).updateLocale(l);
		((LocalizedMenuItem) contextualAppearanceItem).updateLocale(l);
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	/**
	 * Reads detailedPanel when it runs on the event thread, not when it is queued.
	 */
	Runnable updateRunnable = new Runnable() {
		public void run() {
			detailedPanel.updatePanel();
		}
	};

	public void updatePanel() {
		if (detailedPanel != null) {
			// Deferred with invokeLater so that the refresh runs on the event thread after the
			// current event finishes; nothing is queued before the detailed panel exists.
			SwingUtilities.invokeLater(updateRunnable);
		}
	}

	/**
	 * Maps each selected member to its button group, then drops nested entries: when one entry is
	 * a descendant of another, the ancestor's slot becomes null and the descendant stays. Example:
	 * with [A, B] and B inside A, at i=1 and j=0 B is a descendant of A, so array[0] becomes null
	 * and the result is [B].
	 */
	protected VisualMember[] getMembers() {
		VisualMember array[] = super.getMembers();
		for (int i = 0; i < array.length; i++) {
			array[i] = getButtonGroup(array[i]);
			for (int j = 0; j < i; j++) {
				array[j] = getButtonGroup(array[j]);
				// Look for parent/child relationship here...
				DocumentNode child = array[i], parent = array[j];
				if ((child != null) && (parent != null) && (child.isDescendantOf(parent))) {
					array[j] = null;
				} else if ((child != null) && (parent != null) && (parent.isDescendantOf(child))) {
					array[i] = null;
				}
			}
		}
		// Count them...
		int ctr = 0;
		// The two passes compact the array, first counting the non-null entries and then copying
		// them in their original order.
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null)
				ctr++;
		}
		VisualMember array2[] = new VisualMember[ctr];
		// Transfer them...
		ctr = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null)
				array2[ctr++] = array[i];
		}
		return array2;
	}

	public boolean shouldShow() {
		// True only when every non-null leaf of the selection is accepted; an empty selection
		// yields true.
		Object array[] = getSelectionModel().getLeafObjects();
		for (int i = 0; i < array.length; i++) {
			if ((array[i] != null) && !acceptsObject(array[i]))
				return false;
		}
		return true;
	}

	/**
	 * Compact panel returned by getPanel: the label takes the spare width at column 0, anchored
	 * west, and the Edit button sits at column 1, anchored east.
	 */
	static class SimplePanel extends JPanel implements Localizable {
		JButton edit;
		JLabel appearanceLabel;
		public void updateLocale(Locale l) {
			Strings.getDefaultStrings().setLocale(l);
			edit.setText(Strings.getDefaultStrings().get("imageModeEditorEdit"));
			appearanceLabel.setText(Strings.getDefaultStrings().get("imageModeEditorAppearanceLabel"));
			edit.setToolTipText(Strings.getDefaultStrings().getString("ImageModeEditor.EditButtonTooltip"));
			// Also relabels the editor's two menu items, since they show the same string as the
			// label.
			owner.appearanceItem.setText(Strings.getDefaultStrings().get("imageModeEditorAppearanceLabel"));
			owner.contextualAppearanceItem.setText(Strings.getDefaultStrings().get("imageModeEditorAppearanceLabel"));
		}

		final WBImageModeEditor owner;

		public void updatePanel() {
		}

		public SimplePanel(WBImageModeEditor editor) {
			super(new GridBagLayout());
			owner = editor;
			edit = new JButton(Strings.getDefaultStrings().get("imageModeEditorEdit"));
			appearanceLabel = new JLabel(Strings.getDefaultStrings().get("imageModeEditorAppearanceLabel"));
			edit.setFont(preferedFont);
			edit.setToolTipText(Strings.getDefaultStrings().getString("ImageModeEditor.EditButtonTooltip"));
			// On the Mac the button gets the pad look and no border.
			if (OSTricks.usingMac) {
				edit.setUI(new PadButtonUI());
				edit.setBorder(null);
			}
			GridBagConstraints c = new GridBagConstraints();
			c.fill = c.NONE;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			c.anchor = c.WEST;
			c.insets = normalInsets;
			appearanceLabel.setFont(preferedFont);
			add(appearanceLabel, c);
			c.weightx = 0;
			c.gridx++;
			c.anchor = c.EAST;
			c.fill = GridBagConstraints.NONE;
			add(edit, c);
			edit.addActionListener(editor.showDialoglListener);
		}
	}

	/**
	 * The full editor: a button-states checkbox, a row of three previews and a grid of opacity and
	 * filter sliders. Edits go to the member at once, which is why save returns true and isDirty
	 * returns false.
	 */
	static class DetailedPanel extends SaveablePanel implements Localizable {
		JLabel rolloverLabel, pressedLabel, normalLabel, opacityLabel;
		JCheckBox buttonStates;
		MultiFilterEditor multiFilterEditor;
		Object eventKey;
		JPanel topPanel;
		/**
		 * Mode whose filter multiFilterEditor is showing and into which changeListener writes; it
		 * is -1 until the first load.
		 */
		int currentMode;
		ChangeListener changeListener, sliderchangeListener;
		MouseListener mouseListener, eventListener;
		KeyListener keyListener;
		/**
		 * Set to 3 in the constructor; loadUnfilteredImage uses both insets to size the snapshot.
		 */
		int HORIZONTAL_INSET;
		int VERTICAL_INSET;
		/**
		 * Compared by identity in updatePanel to notice that a different object is now selected,
		 * which resets the previews and re-renders the snapshot.
		 */
		Object lastLeadSelection;

		final WBImageModeEditor owner;

		public void updateLocale(Locale l) {
			Strings.getDefaultStrings().setLocale(l);
			Strings.getDefaultStrings().setLocale(l);
			buttonStates.setText(Strings.getDefaultStrings().get("ImageModeEditor.ButtonStatesCheckbox"));
			buttonStates.setToolTipText(Strings.getDefaultStrings().get("ImageModeEditor.ButtonStatesCheckboxTip"));
			owner.normalPanel.setToolTipText(Strings.getDefaultStrings().getString("ImageModeEditor.NormalPreviewTooltip"));
			owner.rolloverPanel.setToolTipText(Strings.getDefaultStrings().getString("ImageModeEditor.RolloverPreviewTooltip"));
			owner.pressedPanel.setToolTipText(Strings.getDefaultStrings().getString("ImageModeEditor.ClickedPreviewTooltip"));
			rolloverLabel.setText(Strings.getDefaultStrings().getString("ImageModeEditor.RolloverLabel"));
			pressedLabel.setText(Strings.getDefaultStrings().getString("ImageModeEditor.ClickedLabel"));
			normalLabel.setText(Strings.getDefaultStrings().getString("ImageModeEditor.NormalLabel"));
			owner.opacitySlider.setToolTipText(Strings.getDefaultStrings().getString("imageModeEditorOpacityTip"));
			multiFilterEditor.updateLocale(l);
		}

		/** Return 0 if there are no button states, otherwise the mode of the selected preview */
		public int getMode() {

			// Returns 1 for the rollover preview and 2 for the pressed one. When the checkbox is
			// on but no preview is selected, it selects the normal preview as a side effect and
			// returns 0.
			if (!buttonStates.isSelected()) {
				return 0;
			}
			int mode = 0;
			if (owner.rolloverPanel.isSelected()) {
				mode = 1;
			} else if (owner.pressedPanel.isSelected()) {
				mode = 2;
			} else if (!owner.normalPanel.isSelected()) {
				owner.normalPanel.setSelected(true);
			}
			return mode;
		}

		public boolean save() {
			return true;
		}

		public VisualMember getMember() {
			return owner.member;
		}

		public ImageFilter[] getImageFilter(int mode) {
			// Reads the filters of another mode by switching the member's mode and restoring it;
			// the array is returned as the member hands it out, so ClipboardSnippet clones the
			// entries before keeping them.
			int savedMode = owner.member.getMode();
			owner.member.setMode(mode);
			ImageFilter filters[] = owner.member.getImageFilter();
			owner.member.setMode(savedMode);
			return filters;
		}

		/** Load the selected member into the panel */
		public void load() {
			Object obj = owner.getLeadingSelection();
			if (!(obj instanceof VisualMember)) {
				throw new IllegalArgumentException("Mode editing is not allowed for object type: " + (obj == null ? "null" : obj.getClass().getName()));
			}
			// Button members are edited through their button group, so all three previews show the
			// whole button.
			owner.member = owner.getButtonGroup((VisualMember) obj);

			loadUnfilteredImage();
			// The normal preview is selected before updatePanel so that getMode returns 0 and the
			// filter editor starts on the normal mode.
			owner.normalPanel.setSelected(true);
			currentMode = 0;
			updatePanel();
		}
			
		/**
		 * Paints the member, scaled to fit and centered, into a new previewWidth by previewHeight
		 * image. With 68 pixels and insets of 3, size is min(62, 62) = 62; for bounds of 124 by 62
		 * the ratio is 0.5, giving 62 by 31, so the translation is (34 - 31, 34 - 15.5) = (3,
		 * 18.5) before scaling by 0.5.
		 */
		private void loadUnfilteredImage()
		{
			// render the member in normal mode without any filters
			AffineTransform transform = new AffineTransform();
			int cacheMode = owner.member.getMode();
			// Normal mode with no filters and alpha forced to 1 below, so the snapshot is neutral
			// and each preview applies its own mode's filters and opacity later.
			owner.member.setMode(VisualMember.MOUSE_NULL);
			
			ImageFilter[] cachedFilters = owner.member.getImageFilter();
			owner.member.setImageFilter(null);
			owner.member.setDirty(true);
			
			int size = Math.min(owner.previewWidth
								- 2 * HORIZONTAL_INSET, owner.previewHeight
								- 2 * VERTICAL_INSET);
			int x = owner.previewWidth / 2 - size / 2 - HORIZONTAL_INSET;
			int y = owner.previewHeight / 2 - size / 2 - VERTICAL_INSET;
			Rectangle rect = new Rectangle(x, y, size, size);
			
			Rectangle2D bounds = owner.member.getBounds();
			float ratio = (float)((float)size / Math.max(bounds.getWidth(), 
								  bounds.getHeight()));
			float smallWidth = (float) (bounds.getWidth() * ratio);
			float smallHeight = (float) (bounds.getHeight() * ratio);
			
			transform.translate(owner.previewWidth * .5 - smallWidth * .5, 
								owner.previewHeight * .5 - smallHeight * .5);
			transform.scale(ratio, ratio);
			
			// A fresh image is checked out on every call and replaces the previous snapshot.
			owner.memberImage = ImageUtilities.checkoutImage(owner.previewWidth, 
						owner.previewHeight, BufferedImage.TYPE_INT_ARGB, true);
			Graphics2D g = owner.memberImage.createGraphics();
			g.setRenderingHints(ImageUtilities.qualityHints);
			g.setTransform(transform);
			
			float oldAlpha = owner.member.getAlpha();
			owner.member.setAlpha(1.0f);
			owner.member.paint(g, true);
			owner.member.setAlpha(oldAlpha);
			
			g.dispose();
			
			// restore old member state
			owner.member.setImageFilter(cachedFilters);
			owner.member.setMode(cacheMode);
		}

		/** Deselect all previews */
		public void unload() {
			// Leaves no preview selected; getMode then reselects the normal preview on its next
			// call.
			owner.normalPanel.setSelected(false);
			owner.rolloverPanel.setSelected(false);
			owner.pressedPanel.setSelected(false);
		}

		public DetailedPanel(WBImageModeEditor editor) {
			owner = editor;
			multiFilterEditor = new MultiFilterEditor();
			topPanel = new JPanel(new GridBagLayout());
			currentMode = -1;

			// Skipped while updatePanel is filling the controls, so values loaded from the member
			// are not written straight back. Otherwise it stores the edited filter, or null, as a
			// one-element array in currentMode's slot and refreshes the panel.
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (owner.adjustingControls == 0) {
						ImageFilter filter = multiFilterEditor.getImageFilter();
						// Store the edited filter in the mode that is shown
						int cacheMode = owner.member.getMode();
						owner.member.setMode(currentMode);
						owner.member.setImageFilter(filter == null ? null : new ImageFilter[] { filter });
						owner.member.setMode(cacheMode);
						updatePanel();
					}
				}
			};
			sliderchangeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Tooltip shows whole percent, e.g. 0.734 gives "73%"; the previews are marked
					// dirty and repainted even while the controls are being adjusted.
					owner.opacitySlider.setToolTipText("" + (int) (100 * owner.opacitySlider.getFloatValue()) + "%");
					if (owner.adjustingControls == 0)
						owner.setTransparency(owner.opacitySlider.getFloatValue(), getMode());
					owner.normalPanel.setDirty(true);
					owner.normalPanel.repaint();
					owner.rolloverPanel.setDirty(true);
					owner.rolloverPanel.repaint();
					owner.pressedPanel.setDirty(true);
					owner.pressedPanel.repaint();
				}
			};
			// Makes the clicked preview the only selected one, then reloads the filter editor for
			// that preview's mode.
			mouseListener = new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					owner.normalPanel.setSelected(e.getSource() == owner.normalPanel);
					owner.rolloverPanel.setSelected(e.getSource() == owner.rolloverPanel);
					owner.pressedPanel.setSelected(e.getSource() == owner.pressedPanel);
					updatePanel();
					fixHeight(DetailedPanel.this);
				}
			};
			// On mouse release the slider value is written again for the current mode, whether or
			// not the controls were being adjusted.
			eventListener = new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					owner.setTransparency(owner.opacitySlider.getFloatValue(), getMode());
				}
			};
			keyListener = new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					// Arrow keys pressed on a preview without Alt or Meta are consumed;
					// combinations with those modifiers are passed on untouched.
					if ((e.getModifiers() & (InputEvent.ALT_MASK | InputEvent.META_MASK)) != 0)
						return;
					if ((e.getKeyCode() == KeyEvent.VK_LEFT) || (e.getKeyCode() == KeyEvent.VK_UP) || (e.getKeyCode() == KeyEvent.VK_RIGHT)
							|| (e.getKeyCode() == KeyEvent.VK_DOWN)) {
						e.consume();
					}
				}
			};
			HORIZONTAL_INSET = 3;
			VERTICAL_INSET = 3;
			lastLeadSelection = null;
		
			setLayout(new GridBagLayout());
			setSize(60, 100);
			// The checkbox starts checked; updatePanel later sets it from whether the rollover or
			// pressed modes have filters.
			buttonStates = new JCheckBox(Strings.getDefaultStrings().get("ImageModeEditor.ButtonStatesCheckbox"), true);
			buttonStates.setToolTipText(Strings.getDefaultStrings().get("ImageModeEditor.ButtonStatesCheckboxTip"));
			Dimension pDim = new Dimension(owner.previewWidth, owner.previewHeight);
			// The preview panels are stored on the owner, so building a second DetailedPanel would
			// replace them; showDialoglListener builds this panel only once.
			owner.normalPanel = new PreviewPanel(editor, VisualMember.MOUSE_NULL);
			owner.normalPanel.setMinimumSize(pDim);
			owner.normalPanel.setPreferredSize(pDim);
			owner.rolloverPanel = new PreviewPanel(editor, VisualMember.MOUSE_ROLLOVER);
			owner.rolloverPanel.setMinimumSize(pDim);
			owner.rolloverPanel.setPreferredSize(pDim);
			owner.pressedPanel = new PreviewPanel(editor, VisualMember.MOUSE_PRESSED);
			owner.pressedPanel.setMinimumSize(pDim);
			owner.pressedPanel.setPreferredSize(pDim);
			owner.normalPanel.setToolTipText(Strings.getDefaultStrings().getString("ImageModeEditor.NormalPreviewTooltip"));
			owner.rolloverPanel.setToolTipText(Strings.getDefaultStrings().getString("ImageModeEditor.RolloverPreviewTooltip"));
			owner.pressedPanel.setToolTipText(Strings.getDefaultStrings().getString("ImageModeEditor.ClickedPreviewTooltip"));

			owner.normalPanel.addMouseListener(mouseListener);
			owner.rolloverPanel.addMouseListener(mouseListener);
			owner.pressedPanel.addMouseListener(mouseListener);
			owner.normalPanel.addKeyListener(keyListener);
			owner.rolloverPanel.addKeyListener(keyListener);
			owner.pressedPanel.addKeyListener(keyListener);
			multiFilterEditor.addChangeListener(changeListener);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.weightx = 0;
			gbc.weighty = 0;

			opacityLabel = new LocalizedLabel(Strings.getDefaultStrings(), "imageModeEditorOpacityLabel");
			rolloverLabel = new JLabel(Strings.getDefaultStrings().getString("ImageModeEditor.RolloverLabel"));
			pressedLabel = new JLabel(Strings.getDefaultStrings().getString("ImageModeEditor.ClickedLabel"));
			normalLabel = new JLabel(Strings.getDefaultStrings().getString("ImageModeEditor.NormalLabel"));
			topPanel.add(normalLabel, gbc);
			gbc.gridx++;
			topPanel.add(rolloverLabel, gbc);
			gbc.gridx++;
			topPanel.add(pressedLabel, gbc);

			gbc.anchor = gbc.CENTER;
			gbc.fill = gbc.NONE;
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.weightx = 1;
			gbc.weighty = 1;
			gbc.insets = new Insets(3, 3, 3, 3);
			topPanel.add(owner.normalPanel, gbc);
			gbc.gridx++;
			topPanel.add(owner.rolloverPanel, gbc);
			gbc.gridx++;
			topPanel.add(owner.pressedPanel, gbc);
			
			JPanel controlPanel = new JPanel(new GridBagLayout());
			owner.opacitySlider = new FloatSlider(0.0f, 1.0f);
			owner.opacitySlider.addChangeListener(sliderchangeListener);
			owner.opacitySlider.addMouseListener(eventListener);
			// The filter editor's labels and sliders fill rows 1 onward, one per row, below the
			// opacity label and slider in row 0.
			JLabel[] labels = multiFilterEditor.getLabels();
			JSlider[] sliders = multiFilterEditor.getSliders();
			GridBagConstraints gbc2 = new GridBagConstraints();
			gbc2.gridx = 0;
			gbc2.gridy = 0;
			gbc2.weightx = 0;
			gbc2.weighty = 1;
			gbc2.anchor = GridBagConstraints.EAST;
			
			controlPanel.add(opacityLabel, gbc2);
			for (int i = 0; i < labels.length; i++) {
				gbc2.gridy++;
				controlPanel.add(labels[i], gbc2);
			}
			Dimension sliderSize = owner.opacitySlider.getPreferredSize();
			// Only the width is narrowed to 50; the slider keeps its preferred height and gains
			// width through weightx 1 with horizontal fill.
			sliderSize.width = 50;
			owner.opacitySlider.setPreferredSize(sliderSize);
			owner.opacitySlider.setToolTipText(Strings.getDefaultStrings().getString("OpacityEditor.SliderTooltip"));
			gbc2.gridx++;
			gbc2.gridy = 0;
			gbc2.weightx = 1;
			gbc2.fill = gbc2.HORIZONTAL;
			controlPanel.add(owner.opacitySlider, gbc2);
			for (int i = 0; i < sliders.length; i++) {
				gbc2.gridy++;
				controlPanel.add(sliders[i], gbc2);
			}

			// Put it all together
			gbc.gridy++;
			gbc.gridx = 0;
			gbc.weighty = 0;
			gbc.gridwidth = gbc.REMAINDER;
			gbc.fill = gbc.HORIZONTAL;
			gbc.insets = normalInsets;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.anchor = gbc.WEST;
			gbc.fill = gbc.BOTH;
			gbc.gridheight = 1;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			// The constraints are reset from scratch: row 0 holds the checkbox, row 1 the preview
			// row and row 2 the control grid, all spanning the remaining width.
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = normalInsets;
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			
			add(buttonStates, gbc);
			gbc.gridy++;			
			add(topPanel, gbc);
			gbc.weightx = 1;
			gbc.gridy++;
			gbc.fill = gbc.HORIZONTAL;
			add(controlPanel, gbc);
			gbc.gridy++;
			gbc.insets = indentInsets;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			
			
			buttonStates.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent ae) {
					// Button states exist while the rollover and pressed modes have filters
					int cacheMode = owner.member.getMode();
					for (int state = 1; state <= 2; state++) {
						owner.member.setMode(state);
						if (!buttonStates.isSelected()) {
							owner.member.setImageFilter(null);
						} else if (owner.member.getImageFilter() == null) {
							owner.member.setImageFilter(new ImageFilter[] { new MultiFilter(0, 0, 0, 0, 0) });
						}
					}
					owner.member.setMode(cacheMode);
					updatePanel();
					fixHeight(DetailedPanel.this);
				}
			});
			Editor.setFont(this, preferedFont, null);
		}
		
		/** Set the various visibility things. */
		public void updatePanel() {
			// Incremented first and decremented on both exit paths, so every listener fired from
			// inside sees a nonzero count.
			owner.adjustingControls++;

			Object currentLeadSelection = owner.getSelectionModel().getLeadingSelection();
			if ((currentLeadSelection instanceof VisualMember)) {
				currentLeadSelection = owner.getButtonGroup((VisualMember) currentLeadSelection);
			} else {
				owner.adjustingControls--;
				return;
			}

			// A new lead selection resets to the normal preview and re-renders the snapshot from
			// the new member.
			if (currentLeadSelection != lastLeadSelection) {
				owner.normalPanel.setSelected(true);
				owner.rolloverPanel.setSelected(false);
				owner.pressedPanel.setSelected(false);
				lastLeadSelection = currentLeadSelection;
				owner.member = (VisualMember) currentLeadSelection;
				loadUnfilteredImage();
			}

			boolean isButton = currentLeadSelection instanceof VisualGroup && ((VisualGroup) currentLeadSelection).isButton();

			currentMode = getMode();
			
			// The filters of a button are only editable for its rollover and pressed modes.
			multiFilterEditor.setEnabled(!isButton || currentMode != 0);
			
			int cacheMode = owner.member.getMode();
			owner.member.setMode(currentMode);
			ImageFilter vifilters[] = owner.member.getImageFilter();
			// A mode without filters is shown as a MultiFilter with zero arguments; it is stored
			// in the member only when the editor is enabled, so a button's normal mode is left
			// without filters.
			if ((vifilters == null) || (vifilters.length == 0)) {
				vifilters = new ImageFilter[] { new MultiFilter(0, 0, 0, 0, 0) };
				if( multiFilterEditor.isEnabled()) {
					owner.member.setImageFilter(vifilters);
				}
			}
			owner.member.setMode(cacheMode);
			// Only the first filter is edited; any others are left in the member and the warning
			// is printed once.
			if (vifilters.length > 1) {
				ErrorManager.printOnce("WBImageModeEditor: *** WARNING: this version of " + "WebBlender does not support multiple filters. "
						+ " (" + vifilters.length + ")");
			}
			ImageFilter filter = vifilters[0];
			if (filter instanceof BrightnessContrast) {
				BrightnessContrast bcFilter = (BrightnessContrast) filter;
				// Example: brightness 0.75 and contrast 0.5 become 0.5 and 0 through value * 2 -
				// 1. The converted filter is only shown; it reaches the member when the user
				// changes a slider and changeListener stores it.
				filter = new MultiFilter(0, bcFilter.getBrightness() * 2 - 1, bcFilter.getContrast() * 2 - 1, 0, 0);
			} else if (filter instanceof HSLAdjust) {
				HSLAdjust hslFilter = (HSLAdjust) filter;
				// The saturation is doubled and clamped to +/- 1.0
				float s = hslFilter.getSat() * 2;
				if (s > 1) {
					s = 1;
				}
				if (s < -1) {
					s = -1;
				}
				filter = new MultiFilter(0, hslFilter.getLig(), 0, hslFilter.getHue(), s);
			}
			if (filter instanceof MultiFilter) {
				multiFilterEditor.setImageFilter(filter);
			} else {
				// Filter types that cannot be converted leave the editor with no filter.
				ErrorManager.printOnce("WBImageModeEditor: *** WARNING: WebBlender was not able " + "to convert the filter "
						+ filter.getClass().getName());
				multiFilterEditor.setImageFilter(null);
			}
			multiFilterEditor.updatePanel();

			owner.normalPanel.setDirty(true);
			owner.rolloverPanel.setDirty(true);
			owner.pressedPanel.setDirty(true);
			// Set while adjustingControls is nonzero, so sliderchangeListener refreshes the
			// tooltip and previews but does not call setTransparency.
			owner.opacitySlider.setFloatValue(owner.getTransparency(getMode()));
			// Visibility
			boolean hasModes = false;
			// hasModes is true when the rollover or pressed mode holds a non-null filter array,
			// including an empty one.
			int oldMode = owner.member.getMode();
			owner.member.setMode(VisualMember.MOUSE_ROLLOVER);
			if (owner.member.getImageFilter() != null) {
				hasModes = true;
			}
			owner.member.setMode(VisualMember.MOUSE_PRESSED);
			if (owner.member.getImageFilter() != null) {
				hasModes = true;
			}
			owner.member.setMode(oldMode);

			// If true then enable all modes...
			topPanel.setVisible(true);
			owner.rolloverPanel.setEnabled(hasModes);
			owner.pressedPanel.setEnabled(hasModes);
			rolloverLabel.setEnabled(hasModes);
			pressedLabel.setEnabled(hasModes);
			// setSelected on a JCheckBox fires no ActionEvent, so this does not run the checkbox's
			// action listener again.
			buttonStates.setSelected(hasModes);

			fixHeight(this);

			owner.adjustingControls--;
		}

		/**
		 * Clears the explicit preferred size on the panel and on each JPanel ancestor, then
		 * revalidates the topmost one, whose parent is not a JPanel or is null.
		 */
		private void fixHeight(JPanel p) {
			p.setPreferredSize(null);
			if( !(p.getParent() instanceof JPanel)) {
				p.revalidate();
			} else {
				fixHeight( (JPanel)p.getParent());
			}
		}

		public boolean isDirty() {
			return false;
		}
	}

	/**
	 * Handle copying and pasting.
	 */
	class ClipboardSnippet implements Paintable, Serializable {

		/**
		 * The mode the snippet was copied from; the class is an inner class, so it is created
		 * through an editor instance and reads that editor's detailedPanel and member.
		 */
		int mode;
		ImageFilter filter[];
		float alpha;
		/**
		 * Transient and not written by writeObject, so a snippet read back from a stream has
		 * filters, mode and alpha but no picture.
		 */
		transient BufferedImage bi;

		public ImageFilter[] getFilter() {
			// Hands out fresh clones on each call, so pasting one snippet into several modes never
			// shares a filter object; a filter that cannot be cloned turns into a
			// RuntimeException.
			ImageFilter array[] = new ImageFilter[filter.length];
			for (int i = 0; i < array.length; i++) {
				try {
					array[i] = (ImageFilter) filter[i].clone();
				} catch (CloneNotSupportedException e) {
					// Dont swallow, mask it as RuntimeException
					throw new RuntimeException(filter[i].getClass().getName() + " does not support cloning.");
				}
			}
			return array;
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			// readObject must read the same three values in this exact order: filter array, mode,
			// alpha.
			out.writeObject(filter);
			out.writeInt(mode);
			out.writeFloat(alpha);
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			filter = (ImageFilter[]) in.readObject();
			mode = in.readInt();
			alpha = in.readFloat();
		}

		public ClipboardSnippet(int mode) {
			this.mode = mode;
			ImageFilter filters[] = detailedPanel.getImageFilter(mode);
			// A mode without filters is copied as an empty filter list
			if (filters == null) {
				filters = new ImageFilter[0];
			}
			filter = new ImageFilter[filters.length];
			for (int i = 0; i < filter.length; i++) {
				try {
					// Unlike getFilter, a clone failure here only prints the stack trace and
					// leaves a null entry in the array.
					filter[i] = (ImageFilter) filters[i].clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
			// Filters come from the edited member via detailedPanel, and alpha and the picture
			// come from that same edited member.
			VisualMember lead = member;
			int oldMode = lead.getMode();
			lead.setMode(mode);
			alpha = lead.getAlpha();
			// The member is painted in the copied mode; getWidth, getHeight and paint all read
			// this image.
			bi = MiscAWT.paint(new Object[] { lead }, null, false, true, false);
			lead.setMode(oldMode);
		}

		public int getHeight() {
			return bi.getHeight();
		}

		public int getWidth() {
			return bi.getWidth();
		}

		public void paint(Graphics g, boolean topleft) {
			g.drawImage(bi, 0, 0, null);
		}

		public String toString() {
			// Example: alpha 0.5 with no filters gives "ClipboardSnippet[ alpha=0.5,]", since trim
			// removes the trailing space before the bracket is added.
			String s = "ClipboardSnippet[ alpha=" + alpha + ", ";
			for (int i = 0; i < filter.length; i++) {
				s = s + filter[i] + " ";
			}
			s = s.trim() + "]";
			return s;
		}
	}

	/**
	 * Draw shapes and things.
	 */
	public static class PreviewPanel extends JPanel implements Localizable {
		Color selColor;
		JPopupMenu menu;
		JMenuItem copyItem;
		JMenuItem pasteItem;
		JMenuItem resetItem;
		JMenuItem assignFileItem;
		DragSource dragSource;
		DropTarget dropTarget;
		Transferable transferable;
		DragGestureRecognizer dragRecognizer;
		FilenameFilter graphicFilter;

		VisualPackageImageToolkit vpit;

		DragGestureListener dragListener;
		DragSourceListener dragSourceListener;
		DropTargetListener dropTargetListener;
		ActionListener menuItemListener;
		MouseListener mouseListener;
		MouseMotionListener mouseMotionListener;

		/**
		 * Checked out on first paint at the preview size and refilled whenever isDirty is set.
		 */
		BufferedImage image;
		/**
		 * The member mode slot this preview shows and writes to on drop, paste and reset.
		 */
		int mode;

		boolean selected;
		boolean isDirty;
		Vector listeners;

		public void updateLocale(Locale l) {
			Strings.getDefaultStrings().setLocale(l);
			copyItem.setText(Strings.getDefaultStrings().get("Copy"));
			pasteItem.setText(Strings.getDefaultStrings().get("Paste"));
			resetItem.setText(Strings.getDefaultStrings().get("Reset"));
			assignFileItem.setText(Strings.getDefaultStrings().get("AssignFile"));
		}

		/** Utility to flatten lists. */
		final List flattenList(List list) {
			int size = list.size();
			Vector flat = new Vector();
			for (int i = 0; i < size; i++) {
				Object item = list.get(i);
				if (item instanceof List) {
					flat.addAll(flattenList((List) item));
				} else {
					flat.add(item);
				}
			}
			return flat;
		}

		final WBImageModeEditor owner;

		public ApplicationFrame getApplicationFrame() {
			// Returns null when the panel is not yet in a window or its window is not an
			// ApplicationFrame.
			Window w = SwingUtilities.getWindowAncestor(this);
			if (w instanceof ApplicationFrame) {
				return (ApplicationFrame) w;
			}
			return null;
		}

		/** Creates a new instance of PreviewPanel */
		public PreviewPanel(WBImageModeEditor editor, int mode) {
			owner = editor;
			selColor = new Color(152, 184, 254);
			dragSource = new DragSource();
			graphicFilter = Tech4Learning.getGraphicFileFilter();
			vpit = new VisualPackageImageToolkit();
			// Flavor used to move a mode's appearance between previews
			final DataFlavor snippetFlavor = new DataFlavor(ClipboardSnippet.class, "ClipboardSnippet");
			dragListener = new DragGestureListener() {
				public void dragGestureRecognized(DragGestureEvent dge) {
					// Only a left-button gesture starts a drag.
					if ((dge.getTriggerEvent().getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
						return;
					}
					// The snippet captures this preview's mode at the moment the drag starts.
					final ClipboardSnippet snippet = owner.new ClipboardSnippet(PreviewPanel.this.mode);
					transferable = new Transferable() {
						public DataFlavor[] getTransferDataFlavors() {
							return new DataFlavor[] { snippetFlavor };
						}

						public boolean isDataFlavorSupported(DataFlavor flavor) {
							return snippetFlavor.equals(flavor);
						}

						public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
							if (!isDataFlavorSupported(flavor)) {
								throw new UnsupportedFlavorException(flavor);
							}
							return snippet;
						}
					};
					// Do not drop onto ourselves
					dropTarget.setActive(false);
					dge.startDrag(DragSource.DefaultMoveDrop, transferable, dragSourceListener);
				}
			};
			dragSourceListener = new DragSourceAdapter() {
				public void dragDropEnd(DragSourceDropEvent dsde) {
					dropTarget.setActive(true);
				}
			};
			dropTargetListener = new DropTargetAdapter() {
				public void drop(DropTargetDropEvent event) {
					if (!event.isDataFlavorSupported(snippetFlavor)) {
						event.rejectDrop();
						return;
					}
					// Drops are applied to this preview's mode with cloned filters and the
					// snippet's alpha; the source preview keeps its own filters, since dragDropEnd
					// only reactivates the drop target.
					event.acceptDrop(event.getDropAction());
					try {
						ClipboardSnippet snippet = (ClipboardSnippet) event.getTransferable().getTransferData(snippetFlavor);
						int cacheMode = owner.member.getMode();
						owner.member.setMode(PreviewPanel.this.mode);
						owner.member.setImageFilter(snippet.getFilter());
						owner.member.setAlpha(snippet.alpha);
						owner.member.setMode(cacheMode);
						owner.updatePanel();
						event.dropComplete(true);
					} catch (UnsupportedFlavorException ufe) {
						ufe.printStackTrace();
						event.dropComplete(false);
					} catch (IOException ioe) {
						ioe.printStackTrace();
						event.dropComplete(false);
					}
				}
			};

			menuItemListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (e.getSource() == copyItem) {
						// Copy places a fresh snippet of this preview's mode on the system
						// clipboard with no clipboard owner.
						Clipboard clip = getToolkit().getSystemClipboard();
						final ClipboardSnippet snippet = owner.new ClipboardSnippet(PreviewPanel.this.mode);
						clip.setContents(new Transferable() {
							public DataFlavor[] getTransferDataFlavors() {
								return new DataFlavor[] { snippetFlavor };
							}

							public boolean isDataFlavorSupported(DataFlavor flavor) {
								return snippetFlavor.equals(flavor);
							}

							public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
								if (!isDataFlavorSupported(flavor)) {
									throw new UnsupportedFlavorException(flavor);
								}
								return snippet;
							}
						}, null);
					} else if (e.getSource() == pasteItem) {
						Clipboard clip = getToolkit().getSystemClipboard();
						Transferable trans = clip.getContents(PreviewPanel.this);
						// Paste does nothing when the clipboard is empty or holds something other
						// than a snippet.
						if (trans == null || !trans.isDataFlavorSupported(snippetFlavor))
							return;
						try {
							ClipboardSnippet snippet = (ClipboardSnippet) trans.getTransferData(snippetFlavor);
							int cacheMode = owner.member.getMode();
							owner.member.setMode(PreviewPanel.this.mode);
							owner.member.setImageFilter(snippet.getFilter());
							owner.member.setAlpha(snippet.alpha);
							owner.member.setMode(cacheMode);
							owner.updatePanel();
						} catch (UnsupportedFlavorException ufe) {
							ufe.printStackTrace();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					} else if (e.getSource() == resetItem) {
						// Reset clears this mode's filters and sets its alpha to 1, restoring the
						// member's mode afterward.
						int cacheMode = owner.member.getMode();
						owner.member.setMode(PreviewPanel.this.mode);
						owner.member.setImageFilter(null);
						owner.member.setAlpha(1);
						owner.member.setMode(cacheMode);
						owner.updatePanel();
					}
				}
			};
			mouseListener = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// The popup trigger is checked on both press and release because platforms
					// differ in which of the two events carries it.
					if (e.isPopupTrigger())
						showMenu(e);
				}

				public void mouseReleased(MouseEvent e) {
					if (e.isPopupTrigger())
						showMenu(e);
				}

				/** Show a popup menu of copy, paste etc */
				protected void showMenu(MouseEvent e) {
					menu.show(PreviewPanel.this, e.getX(), e.getY());
				}
			};
			mouseMotionListener = new MouseMotionAdapter() {
			};
			selected = false;
			// Starts dirty so that the first paint builds the image.
			isDirty = true;
			listeners = new Vector();
			this.mode = mode;
			// Build up the panel GUI stuff.

			setFocusable(true);
			setBorder(BorderFactory.createLoweredBevelBorder());
			addMouseListener(mouseListener);
			addMouseMotionListener(mouseMotionListener);
			dragRecognizer = dragSource.createDefaultDragGestureRecognizer(PreviewPanel.this, DnDConstants.ACTION_MOVE, dragListener);
			dropTarget = new DropTarget(PreviewPanel.this, dropTargetListener);
			copyItem = new JMenuItem(Strings.getDefaultStrings().get("Copy"));
			pasteItem = new JMenuItem(Strings.getDefaultStrings().get("Paste"));
			resetItem = new JMenuItem(Strings.getDefaultStrings().get("Reset"));
			assignFileItem = new JMenuItem(Strings.getDefaultStrings().get("AssignFile"));
			menu = new JPopupMenu();
			menu.add(copyItem);
			menu.add(pasteItem);
			menu.add(assignFileItem);
			menu.add(resetItem);
			copyItem.addActionListener(menuItemListener);
			pasteItem.addActionListener(menuItemListener);
			resetItem.addActionListener(menuItemListener);
			assignFileItem.addActionListener(menuItemListener);
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
			if (selected) {
				// Requesting focus lets keyListener receive the arrow keys on the selected
				// preview.
				requestFocus();
			}
			repaint();
		}

		public void setDirty(boolean b) {
			isDirty = b;
			repaint();
		}

		public void addChangeListener(ChangeListener c) {
			listeners.add(c);
		}

		public void fireChangeListener(ChangeEvent e) {
			for (int i = 0; i < listeners.size(); i++) {
				((ChangeListener) listeners.get(i)).stateChanged(e);
			}
		}

		public void paintComponent(Graphics g0) {

			if (image == null) {
				image = ImageUtilities.checkoutImage(owner.previewWidth, owner.previewHeight, BufferedImage.TYPE_INT_ARGB);
				isDirty = true;
			}

			// Clears the image to transparent, copies the snapshot in, then passes the image to
			// each filter of this preview's mode in array order, switching the member's mode
			// around the read.
			if (isDirty) {
				Graphics2D g2 = image.createGraphics();
				g2.setRenderingHints(ImageUtilities.qualityHints);
				g2.setComposite(AlphaComposite.Clear);
				g2.fillRect(0, 0, owner.previewWidth, owner.previewHeight);
		
				g2.setComposite(AlphaComposite.SrcOver);
				// memberImage must already exist; load renders it before the panel is shown.
				g2.drawImage(owner.memberImage, 0, 0, null);
				g2.dispose();
				
				int cacheMode = owner.member.getMode();
				owner.member.setMode(mode);
				if ((owner.member.getImageFilter() != null) && owner.member.getImageFilter().length > 0) {
					ImageFilter[] f = owner.member.getImageFilter();
					for (int i = 0; i < f.length; i++) {			
						f[i].filter(image);
					}
				}
				owner.member.setMode(cacheMode);
			}
			
			Color background = Color.white;
			if (isSelected())
				background = SystemColor.textHighlight;
			g0.setColor(background);
			g0.fillRect(0, 0, getWidth(), getHeight());
			Graphics2D g = (Graphics2D) g0;
			// Example: a disabled rollover preview with transparency 0.8 is drawn at 0.5 * 0.8 =
			// 0.4.
			float alpha = (isEnabled() ? 1.0f : 0.5f);
			alpha *= owner.getTransparency(mode);
			AlphaComposite c = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
			Composite oldComposite = g.getComposite();
			g.setComposite(c);
			// Centers the image in the panel; with a panel 80 pixels wide and a 68-pixel image, dx
			// is 40 - 34 = 6.
			float dx = getWidth() / 2.0f-image.getWidth()/2.0f;
			float dy = getHeight() / 2.0f-image.getHeight()/2.0f;
			
			if (image != null) {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
				g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g.translate(dx, dy);
				g.drawImage(image, 0, 0, null);
				g.translate(-dx, -dy);
			}
			g.setComposite(oldComposite);
		}
	}

	/** Return true if any of the selected objects is a button. */
	public boolean isButtonSelected() {
		// The leading selection is tested first, then every object in the selection.
		Object obj = getSelectionModel().getLeadingSelection();
		if (isButton(obj)) {
			return true;
		}
		Object t[] = getSelectionModel().getSelection();
		for (int i = 0; i < t.length; i++) {
			if (isButton(t[i])) {
				return true;
			}
		}
		return false;
	}

	private boolean isButton(Object obj) {
		if (!(obj instanceof VisualGroup)) {
			return false;
		}
		if (((VisualGroup) obj).isButton()) {
			return true;
		}
		return false;
	}

	/** Alternate to Java instanceof to do the answer for us */
	public boolean acceptsObject(Object obj) {
		// Members of a button group are accepted before the type checks below
		if (WBUngroupEditor.accepts(obj)) {
			// Anything WBUngroupEditor.accepts is refused before any other check, including
			// members of a button group.
			return false;
		}
		if (obj instanceof VisualMember) {
			// A member whose parent group is a button is accepted even if its own type is in the
			// exclusions below.
			VisualGroup g = ((VisualMember) obj).getParentGroup((VisualMember) obj);
			if (g != null && g.isButton()) {
				return true;
			}
		}
		if (obj instanceof VisualTable) {
			return false;
		}
		if (obj instanceof VisualTextBox) {
			return false;
		}
		// A scroll pane whose first child is a text box is refused like a text box.
		if (obj instanceof VisualScrollPane && ((VisualScrollPane) obj).getChildAt(0) instanceof VisualTextBox) {
			return false;
		}
		if (obj instanceof HeavyweightVisualMember) {
			return false;
		}
		if (obj instanceof VisualAnimationMember) {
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
		// Objects not excluded above are decided by ImageModeEditor.
		return super.acceptsObject(obj);
	}
}
