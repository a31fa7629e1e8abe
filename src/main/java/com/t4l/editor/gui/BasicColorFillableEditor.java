/*
 * Provides a fill-color editor panel whose two color wells, one on each card of a CardLayout, are
 * kept showing the same color as the editor's current paint. SimplePanel shows a plain label card
 * when a fill is required and a checkbox card otherwise. Its single listener sends well changes to
 * setFill, checkbox changes to setFillActive and either file button to chooseTexturePaintFile.
 * updatePanel copies the editor's state back into the widgets under the adjusting counter so those
 * writes are not echoed back. When a fill changes while a text box is being edited, a timed
 * runnable keeps returning focus to the canvas.
 */
package com.t4l.editor.gui;

import com.t4l.OSTricks;
import com.t4l.action.ActionManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.ColorWell;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BasicColorFillableEditor extends FillableEditor {

	static class SimplePanel extends JPanel implements Localizable {

		final BasicColorFillableEditor owner;
		public SimplePanel(BasicColorFillableEditor owner) {
			this.owner = owner;
			labelPanel = new JPanel(new GridBagLayout());
			checkboxPanel = new JPanel(new GridBagLayout());
			colorWell1 = new ColorWell(Color.white);
			colorWell2 = new ColorWell(Color.white);
			fillLabel = new JLabel();
			fillCheckbox = new JCheckBox();
			row1 = new JPanel(new GridBagLayout());
			row2 = new JPanel(new GridBagLayout());
			chooseFile1 = new JButton();
			chooseFile2 = new JButton();
			// While adjusting is above zero, updatePanel is writing into the widgets, and the
			// listener returns early so those changes are not sent back to the editor.
			adjusting = 0;
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (adjusting != 0) {
						return;
					}
					// Each well copies its color into the other so both cards show the same value.
					// The event key passed to setFill is the well that changed.
					if (e.getSource() == colorWell1) {
						colorWell2.setColor(colorWell1.getColor());
						Paint p = owner.getPaint();
						if (p != colorWell2.getColor()) {
							owner.setFill(colorWell2.getColor(), colorWell1);
						}
					} else if (e.getSource() == colorWell2) {
						colorWell1.setColor(colorWell2.getColor());
						Paint p = owner.getPaint();
						if (p != colorWell2.getColor()) {
							owner.setFill(colorWell2.getColor(), colorWell2);
						}
					} else if (e.getSource() == fillCheckbox) {
						// Returning when the checkbox already matches the editor avoids a
						// redundant setFillActive call. The fill well on that card is enabled only
						// while the box is ticked.
						boolean active = fillCheckbox.isSelected();
						if (active == owner.isFillActive()) {
							return;
						}
						owner.setFillActive(active);
						boolean enabled = fillCheckbox.isSelected();
						colorWell2.setEnabled(enabled);
					} else if (e.getSource() == chooseFile1 || e.getSource() == chooseFile2) {
						owner.chooseTexturePaintFile();
					}
				}
			};

			fluff1 = new JPanel();
			fluff2 = new JPanel();
			
			cardLayout = new CardLayout();

			setLayout(cardLayout);

			// One constraint object lays out both cards column by column: the label or checkbox,
			// then the well, then a filler with weightx 1 that pushes the file button to the right
			// edge, then the file button.
			GridBagConstraints c = new GridBagConstraints();

			chooseFile1.setFont(preferedFont);
			chooseFile2.setFont(preferedFont);
			if (OSTricks.usingMac) {
				chooseFile1.setUI(new PadButtonUI());
				chooseFile2.setUI(new PadButtonUI());
			}
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0;
			c.insets = normalInsets;
			labelPanel.add(fillLabel, c);
			checkboxPanel.add(fillCheckbox, c);
			c.gridx += 1;
			labelPanel.add(colorWell1, c);
			checkboxPanel.add(colorWell2, c);
			c.anchor = GridBagConstraints.EAST;
			c.gridx += 1;
			c.weightx = 1;
			labelPanel.add(fluff1, c);
			checkboxPanel.add(fluff2, c);
			c.gridx += 1;
			c.weightx = 0;
			labelPanel.add(chooseFile1, c);
			checkboxPanel.add(chooseFile2, c);

			// These card names must match the ones passed to cardLayout.show in updatePanel.
			add(labelPanel, "Label");
			add(checkboxPanel, "Checkbox");

			colorWell1.addMouseListener(owner.eventKeyMouseListener);
			colorWell2.addMouseListener(owner.eventKeyMouseListener);

			colorWell1.addActionListener(actionListener);
			colorWell2.addActionListener(actionListener);
			fillCheckbox.addActionListener(actionListener);

			fillLabel.setFont(preferedFont);
			fillCheckbox.setFont(preferedFont);

			chooseFile1.addActionListener(actionListener);
			chooseFile2.addActionListener(actionListener);

			// updatePanel runs after the listeners are attached, so its adjusting guard is what
			// keeps any events it triggers from reaching the editor.
			updatePanel();

			updateLocale(null);

			chooseFile1.setFocusable(true);
			chooseFile2.setFocusable(true);
		}

		JPanel labelPanel;
		JPanel checkboxPanel;
		ColorWell colorWell1;
		ColorWell colorWell2;
		JLabel fillLabel;
		JCheckBox fillCheckbox;
		JPanel row1;
		JPanel row2;
		JButton chooseFile1;
		JButton chooseFile2;
		int adjusting;
		ActionListener actionListener;
		JPanel fluff1;
		JPanel fluff2;
		CardLayout cardLayout;

		/* (non-Javadoc)
		 * @see com.t4l.i18n.Localizable#updateLocale(java.util.Locale)
		 */
		public void updateLocale(Locale locale) {
			if(locale == null)
				locale = Locale.getDefault();
			// Captions come from Strings.getDefaultStrings() and owner.getFillLabelText(), so the
			// controls on both cards get the same texts.
			colorWell1.setToolTipText(Strings.getDefaultStrings().get("fillToolTip"));
			colorWell2.setToolTipText(Strings.getDefaultStrings().get("fillToolTip"));
			fillCheckbox.setText(owner.getFillLabelText());
			fillLabel.setText(owner.getFillLabelText());
			fillCheckbox.setToolTipText(Strings.getDefaultStrings().get("fillCheckboxTip"));

			chooseFile1.setText(Strings.getDefaultStrings().get("chooseFile"));
			chooseFile2.setText(Strings.getDefaultStrings().get("chooseFile"));
			chooseFile1.setToolTipText(Strings.getDefaultStrings().get("chooseFileTip"));
			chooseFile2.setToolTipText(Strings.getDefaultStrings().get("chooseFileTip"));
		}
		


		public void updatePanel() {
			adjusting++;
			// Only a Color paint can be shown in the wells. Any other paint, or null, fails the
			// instanceof test and shows black.
			Color c = Color.black;
			Paint p = owner.getPaint();
			if (p instanceof Color) {
				c = (Color) p;
			}
			colorWell1.setColor(c);
			colorWell2.setColor(c);
			// A required fill has no on/off choice, so the label card is shown. Otherwise the
			// checkbox card mirrors isFillActive and enables its well to match.
			if (owner.isFillRequired()) {
				cardLayout.show(this, "Label");
			} else {
				cardLayout.show(this, "Checkbox");
				fillCheckbox.setSelected(owner.isFillActive());
				colorWell2.setEnabled(fillCheckbox.isSelected());
			}
			// The file buttons on both cards follow showFileFills.
			chooseFile1.setVisible(owner.showFileFills());
			chooseFile2.setVisible(owner.showFileFills());
			adjusting--;
		}
	}

	SimplePanel simplePanel = new SimplePanel(this);
	ApplicationFrame frame;

	public BasicColorFillableEditor(ApplicationFrame frame) {
		super(frame.getSelectionModel(), frame.getDocumentManager());
		this.frame = frame;
	}

	/**
	 * Returns null if called before simplePanel is assigned; otherwise returns both wells, with
	 * the label card's well first.
	 */
	protected ColorWell[] getColorWells() {
		if (simplePanel == null) {
			return null;
		}
		return new ColorWell[] { simplePanel.colorWell1, simplePanel.colorWell2 };
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	public void updatePanel() {
		// Waits in 20 ms sleeps until simplePanel is set. A sleep that throws falls back to a
		// yield, and the loop keeps checking.
		while (simplePanel == null) {
			try {
				Thread.sleep(20);
			} catch (Exception e) {
				Thread.yield();
			}
		}
		simplePanel.updatePanel();
	}

	public String getFillLabelText() {
		return Strings.getDefaultStrings().get("fillLabel");
	}

	/**
	 * Time in milliseconds of the last fill change made while a text box was being edited;
	 * stealFocusRunnable measures its window from this value.
	 */
	long lastFillSet = 0;


	// Keeps pulling focus back to the canvas until 750 ms after the last fill change
	Runnable stealFocusRunnable = new Runnable() {
		public void run() {
			frame.getVisualCanvasPanel().getContentPanel().requestFocus();
			// Focus is requested before the check, so the final run still moves it. Example: with
			// lastFillSet at 1000 and a run at 1800, 800 is greater than 750, so the runnable
			// stops itself after that request.
			if (System.currentTimeMillis() - lastFillSet > 750) {
				ActionManager.stopRunnable(stealFocusRunnable);
			}
		}
	};
	
	public void setFill(Paint p, Object eventKey) {
		super.setFill(p, eventKey);
		// Outside text-box editing the fill is applied with no focus handling. Inside it, each
		// change resets the 750 ms window and schedules the runnable with 50.
		if (isEditingTextBox()) {
			lastFillSet = System.currentTimeMillis();
			ActionManager.scheduleTimedRunnable(stealFocusRunnable, 50);
		}
	}


}
