/*
 * Edits the image filter of the selected visual members through two Swing panels: a compact row
 * with an on/off checkbox and an edit button, and a detailed panel with sliders for chroma
 * tolerance, lightness, contrast, saturation, hue and sharpen. Edits become SetFilterActiveAction
 * or SetImageFilterAction objects performed by the document editor's action manager. The editor
 * listens to the document manager for those actions and reloads both panels, so the controls
 * follow the model. The detailed panel reads the leading member's MultiFilter, or a fresh one,
 * then clones it on save, writes the slider values and puts it back into the member's filter
 * array. A shared eventKey object, renewed on each mouse or key press on a wired control, is
 * passed to every action created here.
 */
package com.t4l.frames.editor;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.ColorObservable;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetImageFilterAction;

import java.awt.Component;
import java.awt.Dimension;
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
import java.util.Observable;
import java.util.Observer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Edits the multi-filter of the selected visual members. It listens to
 * the document manager so the panels are reloaded whenever a
 * SetFilterActiveAction or a SetImageFilterAction is performed.
 */
public class FRMultiFilterEditor extends Editor {

	/**
	 * Identity token handed to every action this editor creates; it stays the same object until
	 * the next mouse or key press on a wired control, so all actions from one press share a key.
	 * It is null until the first press.
	 */
	Object eventKey;
	
	// each new interaction gets its own event key
	MouseListener eventKeyMouseListener = new MouseAdapter() {
		public void mousePressed (MouseEvent e) {
			eventKey = new Object();
		}
	};
	KeyListener eventKeyKeyListener = new KeyAdapter() {
		public void keyPressed (KeyEvent e) {
			eventKey = new Object();
		}	
	};

	SimplePanel simplePanel;
	DetailedPanel detailedPanel;
	DisplaysPanels displayer;
	SelectionModel selectionModel;
	FRWindow frw;
	
	public FRMultiFilterEditor(FRWindow frw, EditingPanel displayer) {
		super(frw.getSelectionModel());	// listen to selection changes,
										// so we can update ourselves
										// whenever the selection changes
		this.frw = frw;

		// Must be assigned before the DetailedPanel is built, because that constructor adds a
		// change listener to owner.displayer.
		this.displayer = displayer;
		this.selectionModel = frw.getSelectionModel();

		// Reacts to every SetFilterActiveAction or SetImageFilterAction the document manager
		// reports, including the ones this editor performs itself, and reloads both panels.
		frw.getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				Object src = ae.getSource();
				if (src instanceof SetFilterActiveAction ||
					src instanceof SetImageFilterAction) {
						updatePanel();
				}
			}
		});

		simplePanel = new SimplePanel(this);
		// liveUpdate is true here, so this panel saves on every slider change; the displayer knows
		// it under the key "multifilter".
		detailedPanel = new DetailedPanel(this,true);
		displayer.registerPanel(detailedPanel,"multifilter",Strings.getDefaultStrings().get("FILTER_DISPLAY_NAME"));
	}
	
	/**
	 * Compact panel: the checkbox toggles whether the filter is active, and the button loads and
	 * shows the detailed panel.
	 */
	static class SimplePanel extends JPanel {
		JCheckBox	filterLabel;
		JButton		editButton;
		/**
		 * Set only while load runs; the action listener below does not read it.
		 */
		boolean		adjustingControls;
		ItemListener itemListener;
		ActionListener actionListener;
		
		final FRMultiFilterEditor owner;
		
		/**
		 * With no VisualMember in the selection the checkbox shows as selected, because
		 * isFilterActive defaults to true.
		 */
		public void load() {
			adjustingControls = true;
			filterLabel.setSelected(owner.isFilterActive());
			adjustingControls = false;
		}
		
		public SimplePanel(final FRMultiFilterEditor owner) {
			super(new GridBagLayout());
			this.owner = owner;
			adjustingControls = false;
			itemListener = new ItemListener() {
				public void itemStateChanged(ItemEvent ie) {
				}
			};
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					Object src = ae.getSource();
					// Reloads the detailed panel from the current selection before the displayer
					// shows it, so it never shows values from an earlier selection.
					if (src == editButton) {
						owner.detailedPanel.load();
						owner.displayer.showPanel(
							owner.detailedPanel,
							"multifilter",
							Strings.getDefaultStrings().get("FILTER_DISPLAY_NAME"));
					} else if (src == filterLabel) {
						// Swing fires ActionEvents on user clicks and not on setSelected, so load
						// never reaches this branch.
						owner.setFilterActive(filterLabel.isSelected());
					}
				}
			};


			editButton =
				new JButton(Strings.getDefaultStrings().get("FILTER_EDIT_BUTTON"));
			editButton.setToolTipText(
				Strings.getDefaultStrings().get("FILTER_EDIT_BUTTON_TIP"));
			editButton.setFont(preferedFont);
			if (OSTricks.usingMac) {
				editButton.setUI(new PadButtonUI());
				editButton.setBorder(null);
			}
			editButton.setText(Strings.getDefaultStrings().get("FILTER_EDIT_BUTTON"));

			// The checkbox sits in column 0 anchored west and the button in column 1 anchored
			// east; both have weight 1, so extra width is shared and they are pushed to opposite
			// edges.
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.anchor = GridBagConstraints.WEST;
			c.insets = normalInsets;
			filterLabel =
				new JCheckBox(Strings.getDefaultStrings().get("FILTER_DISPLAY_NAME"));
			filterLabel.setToolTipText(
				Strings.getDefaultStrings().get("FILTER_DISPLAY_TIP"));
			add(filterLabel,c);

			// next, buttons
			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			add(editButton, c);
			
			editButton.addActionListener(actionListener);
			filterLabel.addActionListener(actionListener);
			
			// Applies preferedFont across this panel's components after they are all added.
			Editor.setFont(this,preferedFont,null);
		}		
	}


	/**
	 * Reloads both panels from the current selection.
	 */
	public void updatePanel() {
		// Returns early in capture mode or when any selected object is not an image or group; in
		// that case both panels keep their old values. The detailed panel loads before the simple
		// one.
		if (!shouldShow()) return;
		detailedPanel.load();
		simplePanel.load();
	}

	JMenuItem menuItem;
	/**
	 * Adds a separator only when the menu already has items, then adds one cached menu item. That
	 * item is created once and reused on later calls.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		if (!shouldShow()) return;
		
		if (objectMenu.getItemCount() > 0) {
			objectMenu.addSeparator();
		}
		if (menuItem == null) {
			menuItem = new JMenuItem(Strings.getDefaultStrings().get("FILTER_MENU_ITEM"));
			menuItem.addActionListener(new ActionListener() {
				DetailedPanel p;
				public void actionPerformed(ActionEvent ae) {
					// The dialog panel is built once with liveUpdate false, so its slider and
					// reset changes do not save on their own; it is reloaded before every
					// showDialog.
					if (p == null) p = new DetailedPanel(FRMultiFilterEditor.this, false);
					p.load();
					p.showDialog(frw,Strings.getDefaultStrings().get("FILTER_DIALOG_NAME"));
				}
			});

		}
		objectMenu.add(menuItem);
	}
	
	/**
	 * Note: no question about active or not here
	 */
	public boolean shouldShow() {
		// no filtering during capture
		//
		if (frw.isCaptureMode()) 			return false;
		
		// every selected object must accept a filter
		//
		Object[] obj = getSelectionModel().getSelection();
		// An empty selection passes this loop, so shouldShow is true for it unless capture mode is
		// on.
		for (int i=0;i<obj.length;i++) {
			if (!acceptsObject(obj[i]))	return false;
		}
		return true;
	}
	
	public JPanel getPanel() {
		return simplePanel;
	}
	
	/**
	 * Prefers the leading selection; otherwise returns the first VisualMember in selection order,
	 * or null if none is found.
	 */
	public VisualMember getMember() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualMember) return (VisualMember)obj;
		Object[] selection = selectionModel.getSelection();
		for (int i=0;i<selection.length;i++) {
			if (selection[i] instanceof VisualMember) {
				return (VisualMember) selection[i];
			}
		}
		return null;
	}
	
	public boolean isFilterActive() {
		VisualMember m = getMember();
		// No member counts as active, so the controls default to the on state.
		if (m == null) return true;
		return m.isFilterActive();
	}
	
	public void setFilterActive(boolean active) {
		try {
			// Built from the document editor and the current eventKey; the active flag is the only
			// value this editor supplies.
			SetFilterActiveAction action = new SetFilterActiveAction(
				frw.getDocumentEditor(),
				active,
				eventKey);
			frw.getDocumentEditor().getActionManager().perform(action);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Detailed editor. With liveUpdate true it saves on each slider change or reset; with
	 * liveUpdate false its values are written only when save is called from elsewhere.
	 */
	static class DetailedPanel extends SaveablePanel {
		
		/**
		 * A counter rather than a flag: load increments it and decrements it again, and every
		 * listener returns while it is above zero, so values set by code never trigger a save.
		 */
		int adjustingControls;
		boolean liveUpdate;
		
		JLabel  filterLabel;
		
		JRadioButton onButton;
		JRadioButton offButton;
		
		FloatSlider chromaAmountSlider;		
		FloatSlider lightnessSlider;
		FloatSlider brightnessSlider;
		FloatSlider contrastSlider;
		FloatSlider saturateSlider;
		FloatSlider hueSlider;
		FloatSlider sharpenSlider;
		JButton		resetButton;
		ToolbarButton eyedropperButton;
		
		JCheckBox	chromaCheckBox;
		JLabel 		chromaColorLabel;
		JLabel 		chromaAmontLabel;
		JLabel 		lightnessLabel;
		JLabel 		brightnessLabel;
		JLabel 		contrastLabel;
		JLabel 		saturateLabel;
		JLabel 		hueLabel;
		JLabel 		sharpenLabel;
		JSeparator 	chromaSep;
		
		Observer colorWellObserver;
		ChangeListener changeListener;
		
		ActionListener actionListener;
		
		/**
		 * Holds the MultiFilter that getFilter last resolved; each call overwrites it.
		 */
		MultiFilter filter;
		
		final FRMultiFilterEditor owner;
		
		public MultiFilter getFilter() {
			// Uses the leading selection only. The cast assumes it is a VisualMember, and a null
			// selection returns null.
			VisualMember m = (VisualMember) owner.selectionModel.getLeadingSelection();
			if (m == null) return null;
			ImageFilter[] mf = m.getRealImageFilter();
			// The first MultiFilter in the member's real filter array is returned as it is, not
			// copied, which is why save clones it before changing it. For example, in [Chromakey,
			// MultiFilter] index 1 is picked. With no match, or an empty or null array, a new
			// filter is flagged to use chroma defaults.
			if (mf == null || mf.length == 0) {
				filter = new MultiFilter();
				filter.setChromaDefaults(true);
			} else {
				boolean found = false;
				for (int i=0;i<mf.length;i++) {
					if (mf[i] instanceof MultiFilter) {
						filter = (MultiFilter) mf[i];
						found = true;
						break;
					}
				}
				if (!found) {
					filter = new MultiFilter();
					filter.setChromaDefaults(true);
				}
			}

			// default chroma values are taken from the root filters
			if (filter.isChromaDefaults()) {
				// A filter flagged for chroma defaults gets its chroma values from the member's
				// root filters every time it is read.
				Chromakey.replaceChromaValues(m.getRootImageFilter(),new ImageFilter[] { filter });
			} 
			return filter;
		}
		
		public void updateFilter(MultiFilter filter, boolean makeActionTransparent) {
			VisualMember m = (VisualMember) owner.selectionModel.getLeadingSelection();
			
			// The chroma-defaults flag is recomputed: it is set only if some Chromakey or
			// MultiFilter among the root filters has the same chroma settings. A filter that
			// matches the root keeps following it, and one that differs keeps its own values.
			filter.setChromaDefaults(false);
			ImageFilter[] rf = m.getRootImageFilter();
			if (rf != null) {
				for (int i=0;i<rf.length;i++) {
					if (rf[i] instanceof Chromakey) {
						Chromakey c = (Chromakey)rf[i];
						if (c.chromaEquals(filter)) {
							filter.setChromaDefaults(true);
							break;
						}
					} else if (rf[i] instanceof MultiFilter) {
						MultiFilter c = (MultiFilter)rf[i];
						if (c.chromaEquals(filter)) {
							filter.setChromaDefaults(true);
							break;
						}
					}
				}
			}
			// Builds the new filter array: the first MultiFilter is replaced in place, or else the
			// filter is appended. For example, [A, B] with no MultiFilter becomes [A, B, filter]
			// of length 3, and a null or empty array becomes [filter].
			ImageFilter[] mf = m.getRealImageFilter();
			if (mf == null || mf.length == 0) {
				mf = new ImageFilter[] { filter };
			} else {
				boolean found = false;
				for (int i=0;i<mf.length;i++) {
					if (mf[i] instanceof MultiFilter) {
						mf[i] = filter;
						found = true;
						break;
					}
				}
				if (!found) {
					ImageFilter[] nf = new ImageFilter[mf.length+1];
					for (int i=0;i<mf.length;i++) {
						nf[i] = mf[i];
					}
					nf[nf.length-1] = filter;
					mf = nf;
				}
			}
			DocumentEditor docEditor = owner.frw.getDocumentEditor();
			try {
				// The action covers the whole selection, although the filter was derived from the
				// leading member only.
				SetImageFilterAction action = new SetImageFilterAction(
					docEditor,
					owner.selectionModel.getSelection(),
					mf,
					owner.eventKey,
					false);
				// Marked transparent only when save has already performed an on/off action in the
				// same call.
				if (makeActionTransparent) action.setTransparent(true);
				docEditor.getActionManager().perform(action);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public DetailedPanel(final FRMultiFilterEditor owner,boolean liveUpdate) {
			this.owner = owner;
			adjustingControls = 0;
			
			filterLabel = new JLabel(
				Strings.getDefaultStrings().get("FILTER_ON_OFF_LABEL"));
				
			onButton = new JRadioButton(
				Strings.getDefaultStrings().get("FILTER_ON_BUTTON"));
			offButton = new JRadioButton(
				Strings.getDefaultStrings().get("FILTER_OFF_BUTTON"));
				
			// Every slider spans -1 to 1; load and reset set 0 before applying any stored values.
			chromaAmountSlider =  new FloatSlider(-1.0f,1.0f);			
			lightnessSlider =  new FloatSlider(-1.0f,1.0f);
			brightnessSlider =  new FloatSlider(-1.0f,1.0f);
			contrastSlider =  new FloatSlider(-1.0f,1.0f);
			saturateSlider =  new FloatSlider(-1.0f,1.0f);
			hueSlider =  new FloatSlider(-1.0f,1.0f);
			sharpenSlider =  new FloatSlider(-1.0f,1.0f);	
			
			resetButton = new JButton(
				Strings.getDefaultStrings().get("FILTER_RESET_LABEL"));
			eyedropperButton = new ToolbarButton(Tech4Learning.getIcon("resources/eyedropper.gif"),
			null, null);
			chromaCheckBox = new JCheckBox(
				Strings.getDefaultStrings().get("FILTER_CHROMA_LABEL"));
			chromaColorLabel = new JLabel(
				Strings.getDefaultStrings().get("FILTER_CHROMA_COLOR_LABEL")+":");
			chromaAmontLabel = new JLabel(
				Strings.getDefaultStrings().get("FILTER_CHROMA_TOLERANCE_LABEL")+":");
				
			lightnessLabel = new JLabel(
				Strings.getDefaultStrings().get("FILTER_LIGHTNESS_LABEL")+":");
			brightnessLabel = new JLabel(
				Strings.getDefaultStrings().get("FILTER_BRIGHTNESS_LABEL")+":");
			contrastLabel = new JLabel(
				Strings.getDefaultStrings().get("FILTER_CONTRAST_LABEL")+":");
			saturateLabel = new JLabel(
				Strings.getDefaultStrings().get("FILTER_SATURATE_LABEL")+":");
			hueLabel = new JLabel(
				Strings.getDefaultStrings().get("FILTER_HUE_LABEL")+":");
			sharpenLabel = new JLabel(
				Strings.getDefaultStrings().get("FILTER_SHARPEN_LABEL")+":");
			
			chromaSep = new JSeparator(JSeparator.HORIZONTAL);
						
			// A colour change reported while no load is running ticks the chroma checkbox. It does
			// not save by itself.
			colorWellObserver = new Observer() {
				public void update(Observable o,Object arg) {
					if (adjustingControls > 0) return;
					chromaCheckBox.setSelected(true);
				}
			};
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent ce) {
					if (adjustingControls > 0) return;
					// Only FloatSlider sources save. The chroma checkbox also sends change events
					// here, but they are ignored, so a checkbox toggle is stored with the next
					// slider save or reset.
					if (ce.getSource() instanceof FloatSlider) {
						if (liveUpdate) save();
					}
				}
			};
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if (adjustingControls > 0) return;
					Object src = ae.getSource();
					// Enables or disables the other controls to match the radio buttons. With
					// liveUpdate, an action is performed only when the choice differs from the
					// model's state.
					if (src == onButton || src == offButton) {
						boolean active = onButton.isSelected();
						setControlsEnabled(active);
						if (liveUpdate && active != owner.isFilterActive()) {
							owner.setFilterActive(active);
						}
					} else if (src == resetButton) {
						// Reset zeroes every slider and restores the chroma checkbox from the
						// stored filter rather than clearing it.
						chromaAmountSlider.setFloatValue(0.0f);
						MultiFilter mf = getFilter();
						if (mf != null) chromaCheckBox.setSelected(mf.isChromaKeying());
						lightnessSlider.setFloatValue(0.0f);		
						brightnessSlider.setFloatValue(0.0f);
						contrastSlider.setFloatValue(0.0f);
						saturateSlider.setFloatValue(0.0f);
						hueSlider.setFloatValue(0.0f);
						sharpenSlider.setFloatValue(0.0f);		
						if (liveUpdate) {
							save();
						}
					}
				}
			};
			
			this.liveUpdate = liveUpdate;
			
			// Each DetailedPanel adds its own listener, including the dialog panel, so any
			// displayer change reloads both editor panels through updatePanel.
			owner.displayer.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent ce) {
					owner.updatePanel();
				}
			});
			
			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.setBorder(new EmptyBorder(0,0,0,0));
			weeToolbar.add(chromaCheckBox);
			// The eyedropper button is only shown in the live panel.
			if (liveUpdate) weeToolbar.add(eyedropperButton);
			chromaCheckBox.setOpaque(false);
			
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(1,3,1,3);
			c.anchor = GridBagConstraints.WEST;
			
			c.fill = GridBagConstraints.NONE;
			add(filterLabel,c);
			c.gridx++;
			// holds the on/off radio buttons
			JPanel topRow = new JPanel(new GridBagLayout());
			add(topRow,c);
			
			c.gridx = 0;
			c.gridy++;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.BOTH;
			add(new JSeparator(JSeparator.HORIZONTAL),c);
			c.gridy++;
			c.gridwidth = 2;
			add(weeToolbar,c);
			c.gridy++;
			c.gridwidth = 1;
			add(chromaAmontLabel,c);
			c.gridy++;
			c.gridwidth = 2;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(10,3,10,3);
			add(chromaSep,c);
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;	
			c.insets = new Insets(1,3,1,3);		
			add(lightnessLabel,c);
			c.gridy++;
			add(contrastLabel,c);
			c.gridy++;
			add(saturateLabel,c);
			c.gridy++;
			add(hueLabel,c);
			c.gridy++;
			add(sharpenLabel,c);
			c.gridx++;
			c.weightx = 1;
			// The slider column restarts at row 2 and is stepped so each slider lines up with its
			// label: tolerance on row 3, row 4 skipped for the separator, then lightness on row 5
			// through sharpen on row 9. Reset then lands on row 10.
			c.gridy = 2;
			Dimension size = lightnessSlider.getPreferredSize();
			// Keeps the slider's preferred height but fixes the width at 100, so the weighted
			// column sets the actual width.
			size.width=100;
			c.weightx = 1;

			chromaAmountSlider.setPreferredSize(size);	
			lightnessSlider.setPreferredSize(size);		
			brightnessSlider.setPreferredSize(size);	
			contrastSlider.setPreferredSize(size);	
			saturateSlider.setPreferredSize(size);	
			hueSlider.setPreferredSize(size);	
			sharpenSlider.setPreferredSize(size);			
			c.gridy++;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(chromaAmountSlider,c);
			c.gridy++;
			c.gridy++;
			add(lightnessSlider,c);
			c.gridy++;
			add(contrastSlider,c);
			c.gridy++;
			add(saturateSlider,c);
			c.gridy++;
			add(hueSlider,c);
			c.gridy++;
			add(sharpenSlider,c);
			
			c.gridy++;
			c.gridx = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.CENTER;
			c.gridwidth = 2;
			add(resetButton,c);
				
			// Each slider renews the owner's eventKey on press and saves through changeListener
			// when it changes.
			lightnessSlider.addMouseListener(owner.eventKeyMouseListener);
			lightnessSlider.addKeyListener(owner.eventKeyKeyListener);
			lightnessSlider.addChangeListener(changeListener);
			brightnessSlider.addMouseListener(owner.eventKeyMouseListener);
			brightnessSlider.addKeyListener(owner.eventKeyKeyListener);
			brightnessSlider.addChangeListener(changeListener);
			contrastSlider.addMouseListener(owner.eventKeyMouseListener);
			contrastSlider.addKeyListener(owner.eventKeyKeyListener);
			contrastSlider.addChangeListener(changeListener);
			saturateSlider.addMouseListener(owner.eventKeyMouseListener);
			saturateSlider.addKeyListener(owner.eventKeyKeyListener);
			saturateSlider.addChangeListener(changeListener);
			hueSlider.addMouseListener(owner.eventKeyMouseListener);
			hueSlider.addKeyListener(owner.eventKeyKeyListener);
			hueSlider.addChangeListener(changeListener);
			sharpenSlider.addMouseListener(owner.eventKeyMouseListener);
			sharpenSlider.addKeyListener(owner.eventKeyKeyListener);
			sharpenSlider.addChangeListener(changeListener);
			
			ButtonGroup group = new ButtonGroup();
			group.add(onButton);
			group.add(offButton);
			onButton.addActionListener(actionListener);			
			offButton.addActionListener(actionListener);			
			resetButton.addActionListener(actionListener);		
			resetButton.addMouseListener(owner.eventKeyMouseListener);
			resetButton.addKeyListener(owner.eventKeyKeyListener);		
			chromaCheckBox.addMouseListener(owner.eventKeyMouseListener);
			chromaCheckBox.addKeyListener(owner.eventKeyKeyListener);	
			chromaCheckBox.addChangeListener(changeListener);
			chromaAmountSlider.addMouseListener(owner.eventKeyMouseListener);
			chromaAmountSlider.addKeyListener(owner.eventKeyKeyListener);
			chromaAmountSlider.addChangeListener(changeListener);
			eyedropperButton.addActionListener(actionListener);
			eyedropperButton.addMouseListener(owner.eventKeyMouseListener);
			eyedropperButton.addKeyListener(owner.eventKeyKeyListener);
			
			Editor.setFont(this,preferedFont,null);
			// Resets the shared constraints for the inner row: on at column 1, off at column 2,
			// then an empty panel with weight 1 that takes the leftover width so the buttons stay
			// at the left.
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			c.gridx = 1;
			c.gridheight = 1;
			c.gridwidth = 1;
			topRow.add(onButton,c);
			c.gridx++;
			topRow.add(offButton,c);
			c.gridx++;
			c.weightx = 1;
			topRow.add(new JPanel(),c);
			
			onButton.setToolTipText(Strings.getDefaultStrings().get("FILTER_ON_BUTTON_TIP"));
			offButton.setToolTipText(Strings.getDefaultStrings().get("FILTER_OFF_BUTTON_TIP"));
			chromaCheckBox.setToolTipText(Strings.getDefaultStrings().get("FILTER_CHROMA_LABEL_TIP"));
			eyedropperButton.setToolTipText(Strings.getDefaultStrings().get("FILTER_CHROMA_COLOR_TIP"));
			chromaAmountSlider.setToolTipText(Strings.getDefaultStrings().get("FILTER_CHROMA_TOLERANCE_TIP"));
			resetButton.setToolTipText(Strings.getDefaultStrings().get("FILTER_RESET_BUTTON_TIP"));
			lightnessSlider.setToolTipText(Strings.getDefaultStrings().get("FILTER_LIGHTNESS_TIP"));
			brightnessSlider.setToolTipText(Strings.getDefaultStrings().get("FILTER_BRIGHTNESS_TIP"));
			contrastSlider.setToolTipText(Strings.getDefaultStrings().get("FILTER_CONTRAST_TIP"));
			saturateSlider.setToolTipText(Strings.getDefaultStrings().get("FILTER_SATURATE_TIP"));
			hueSlider.setToolTipText(Strings.getDefaultStrings().get("FILTER_HUE_TIP"));
			sharpenSlider.setToolTipText(Strings.getDefaultStrings().get("FILTER_SHARPEN_TIP"));

		}
		
		public void load() {
			// The counter is raised before any control is touched, so none of the setFloatValue or
			// setSelected calls below triggers a save.
			adjustingControls++;
			// Registered on every load; java.util.Observable does not add the same observer twice.
			ColorObservable.immediate.addObserver(colorWellObserver);
			MultiFilter f = getFilter();
			
			// reset
			//
			chromaAmountSlider.setEnabled(true);
			// Sliders are zeroed first so that, when no filter is found, they show 0 instead of
			// values from the previous selection.
			chromaAmountSlider.setFloatValue(0.0f);
			chromaAmountSlider.setEnabled(false);
			lightnessSlider.setFloatValue(0.0f);
			brightnessSlider.setFloatValue(0.0f);
			contrastSlider.setFloatValue(0.0f);
			saturateSlider.setFloatValue(0.0f);
			hueSlider.setFloatValue(0.0f);
			sharpenSlider.setFloatValue(0.0f);

			if (f != null) {
				chromaCheckBox.setSelected(f.isChromaKeying());
				chromaAmountSlider.setFloatValue(f.getChromaRange());		
				chromaAmountSlider.setEnabled(f.isChromaKeying());

				lightnessSlider.setFloatValue(f.getLightness());		
				brightnessSlider.setFloatValue(f.getBrightness());
				contrastSlider.setFloatValue(f.getContrast());
				saturateSlider.setFloatValue(f.getSaturate());
				hueSlider.setFloatValue(f.getHue());
				sharpenSlider.setFloatValue(f.getSharpen());		
			}	
			onButton.setSelected(owner.isFilterActive());
			offButton.setSelected(!owner.isFilterActive());
			
			// This enables every control when the filter is active, so the chroma tolerance slider
			// is disabled again afterwards if chroma keying is off.
			setControlsEnabled(owner.isFilterActive());
			if (f != null && !f.isChromaKeying()) chromaAmountSlider.setEnabled(false);
			adjustingControls--;
		}
		
		private void setControlsEnabled(boolean enabled) {
			// Enables or disables every child except the on/off label and radio buttons, which
			// must stay usable to turn the filter back on.
			MiscAWT.setEnabled(
				this,
				enabled,
				new Component[] {filterLabel, onButton, offButton});
		}
		
		public boolean save() {
			try {
				boolean madeOneActionAlready = false;
				// An on/off action is performed first, and only when the radio buttons disagree
				// with the model; the flag then makes the following filter action transparent.
				if (onButton.isSelected() && !owner.isFilterActive()) {
					owner.setFilterActive(true);
					madeOneActionAlready = true;
				} else if (offButton.isSelected() && owner.isFilterActive()) {
					owner.setFilterActive(false);
					madeOneActionAlready = true;
				} 

				// Cloning keeps the member's current filter unchanged until the
				// SetImageFilterAction replaces it. With no leading selection getFilter returns
				// null, the call throws, and save returns false.
				MultiFilter f = (MultiFilter) getFilter().clone();
				f.setChromaKeying(chromaCheckBox.isSelected());
				chromaAmountSlider.setEnabled(f.isChromaKeying());
				f.setChromaRange(chromaAmountSlider.getFloatValue());		
				f.setLightness(lightnessSlider.getFloatValue());
				f.setBrightness(brightnessSlider.getFloatValue());
				f.setContrast(contrastSlider.getFloatValue());
				f.setSaturate(saturateSlider.getFloatValue());		
				f.setHue(hueSlider.getFloatValue());		
				f.setSharpen(sharpenSlider.getFloatValue());		
				updateFilter(f, madeOneActionAlready);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		
		public boolean isDirty() {
			// Always false, since changes are either saved live or by an explicit save call.
			return false;
		}
		
	}
	
	/**
	 * Only VisualImage and VisualGroup objects accept a filter; shouldShow requires every selected
	 * object to pass this test.
	 */
	public boolean acceptsObject(Object obj) {
		if (!(obj instanceof VisualImage) &&
			!(obj instanceof VisualGroup)) {
			return false;
		}
		return true;
	}
}
