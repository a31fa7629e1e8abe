/*
 * Gives background-fill editors a compact panel. It shows a color well beside a label, or, when
 * the fill is optional, a checkbox that turns the fill on beside a second well. User edits go to
 * setFillOn or setBackgroundFill, while updatePanel pushes the owner's current fill state back
 * into the controls under a guard so those writes are not taken as edits. Setting a fill while a
 * text box is being edited starts a timed runnable that keeps returning focus to the canvas
 * content panel.
 */
package com.t4l.editor.gui;

import com.t4l.action.ActionManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.BackgroundFillableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.ColorWell;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class represents the basic fill editing field.
 *
 * Extends BackgroundFillableEditor.
 */
public abstract class BasicBackgroundFillableEditor extends BackgroundFillableEditor {

  static class SimplePanel extends JPanel implements Localizable {

    /**
     * Counts nested updatePanel calls. While the count is above zero, control events are ignored,
     * so programmatic changes are not written back as edits.
     */
    int adjusting;
    JPanel row1, row2;
    JLabel label;
    JCheckBox checkBox;
    ColorWell well1, well2;
    final BasicBackgroundFillableEditor owner;
    ActionListener actionListener;
    CardLayout cardLayout;

    public SimplePanel(final BasicBackgroundFillableEditor editor) {

      owner = editor;
      adjusting = 0;

      row1 = new JPanel(new GridBagLayout());
      row2 = new JPanel(new GridBagLayout());
      label = new JLabel();
      checkBox = new JCheckBox();
      well1 = new ColorWell(Color.black);
      well2 = new ColorWell(Color.black);
      actionListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            if (adjusting > 0) {
              return;
            }

            // Events are also ignored while the owner is undoing an edit.
            if (owner.isUndoingEdit()) {
              return;
            }

            if (e.getSource() == checkBox) {
              owner.setFillOn(checkBox.isSelected());
            } else if (e.getSource() == well1 || e.getSource() == well2) {
              owner.setBackgroundFill( ( (ColorWell) e.getSource()).getColor());
            }
          }

      };

      // Two cards share the panel: "normal" holds the label and well1, and "optional" holds the
      // checkbox and well2. updatePanel picks which one shows.
      cardLayout = new CardLayout();
      setLayout(cardLayout);

      add(row1, "normal");
      add(row2, "optional");

      well1.addActionListener(actionListener);
      well2.addActionListener(actionListener);
      checkBox.addActionListener(actionListener);

      well1.addMouseListener(editor.eventKeyMouseListener);
      well1.addKeyListener(editor.eventKeyKeyListener);

      well2.addMouseListener(editor.eventKeyMouseListener);
      well2.addKeyListener(editor.eventKeyKeyListener);

      GridBagConstraints c = new GridBagConstraints();

      c.gridx = 0; c.gridy = 0;
      c.weightx = 0; c.weighty = 1;
      c.anchor = GridBagConstraints.WEST;
      c.insets = editor.getLabelInsets();

      row1.add(label, c);
      row2.add(checkBox, c);

      c.gridx++;
      c.insets = BasicBackgroundFillableEditor.normalInsets;
      row1.add(well1, c);
      row2.add(well2, c);

      // An empty panel takes all the spare width, which keeps the label or checkbox and the well
      // pinned to the left.
      c.gridx++;
      c.weightx = 1;
      row1.add(new JPanel(), c);
      row2.add(new JPanel(), c);

      // A null locale fills in the texts without changing the current locale.
      updateLocale(null);
      checkBox.setFont(preferedFont);
      label.setFont(preferedFont);

    }

    public void updateLocale(Locale l) {
      if (l != null) {
        Strings.getDefaultStrings().setLocale(l);
      }
      label.setText(Strings.getDefaultStrings().get("backgroundLabel"));
      checkBox.setText(Strings.getDefaultStrings().get("backgroundLabel"));
      well1.setToolTipText(Strings.getDefaultStrings().get("backgroundToolTip"));
      well2.setToolTipText(Strings.getDefaultStrings().get("backgroundToolTip"));
      checkBox.setToolTipText(Strings.getDefaultStrings().get("backgroundCheckboxTip"));
    }

    public void updatePanel() {
      // The counter is raised before the updates and lowered in finally, so the guard is released
      // even if reading the owner throws.
      adjusting ++;

      try {
        if (owner.isBackgroundFillOptional()) {
          cardLayout.show(this, "optional");
        } else {
          cardLayout.show(this, "normal");
        }

        // Both wells get the same color, so switching cards never shows a stale value.
        well1.setColor(owner.getBackgroundFill());
        well2.setColor(owner.getBackgroundFill());

        checkBox.setSelected(owner.isBackgroundFillActive());
      } finally {
        adjusting--;
      }
    }
  }

  public abstract boolean isBackgroundFillOptional();

  protected String getLabelText() {
    return Strings.getDefaultStrings().get("backgroundLabel");
  }


  SimplePanel simplePanel = new SimplePanel(this);

  ApplicationFrame frame;

  public BasicBackgroundFillableEditor(ApplicationFrame f) {
    super(f.getSelectionModelDelegate(), f.getDocumentManager());
    frame = f;
  }



  /**
   * Time of the last fill set during text editing. The focus runnable measures its 750 ms window
   * from this value.
   */
  long lastFillSet = 0;

  /**
   * While a text box is being edited, focus is repeatedly moved
   * back to the canvas content panel for a short time after the
   * fill changes.
   */
  public void setBackgroundFill(Color newPaint) {
    super.setBackgroundFill(newPaint);

    if (isEditingTextBox()) {
      lastFillSet = System.currentTimeMillis();
      // Each new fill moves lastFillSet forward, which extends the window.
      ActionManager.scheduleTimedRunnable(stealFocusRunnable, 50);
    }
  }

  Runnable stealFocusRunnable =
      new Runnable() {
    public void run() {

      frame.getVisualCanvasPanel().getContentPanel().requestFocus();

      // stop once the time has passed...
      if (System.currentTimeMillis() - lastFillSet > 750) {
        // For example, after a fill set at 1000 ms, focus requests continue until a run sees a
        // time of 1751 ms or later, and then the runnable stops itself.
        ActionManager.stopRunnable(stealFocusRunnable);
      }
    }
  };

  protected Insets getLabelInsets() {
    return normalInsets;
  }

  public JPanel getPanel() {
    return simplePanel;
  }

  public void updatePanel() {
    if (simplePanel != null) {
      simplePanel.updatePanel();
    }
  }
}
