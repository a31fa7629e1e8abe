/*
 * Adapts the generic lock editor to the WebBlender editing panel. It refreshes that panel's main
 * contents after lock-setting actions, and it offers an unlock panel with a message and a button
 * that clears the lock. It also narrows which selected objects the editor handles. The document
 * manager listener keeps the display in step with lock changes, while shouldShow and acceptsObject
 * together decide when the editor appears.
 */
package com.t4l.wb.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.LockEditor;
import com.t4l.i18n.Localizable;
import com.t4l.util.Strings;
import com.t4l.wb.WebBlenderEditingPanel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class WBLockEditor
    extends LockEditor
{
  WebBlenderEditingPanel tep;

  public WBLockEditor(SelectionModel selMod, DocumentManager docMan,
                      WebBlenderEditingPanel tep) {
    super(selMod, docMan);
    this.tep = tep;

    docMan.addActionListener( new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // The source is matched by its lower-cased class name containing "setlockaction", so any
        // such action class triggers a refresh. A null source, or a source of any other class, is
        // ignored.
        if (source != null && source.getClass().getName().toLowerCase().indexOf("setlockaction") != -1)
          WBLockEditor.this.tep.updateMainContents();
      }

    });
  }

  /**
   * Built once per editor, the panel holds a reference back to this editor so that its button can
   * clear the lock.
   */
  UnlockPanel unlockPanel = new UnlockPanel(this);

  static class UnlockPanel extends JPanel implements Localizable {
    JButton unlockButton;
    JTextArea textBox;
    ActionListener actionListener;
    final WBLockEditor owner;

    /**
     * The shared default string table is switched to the new locale first, and then the same three
     * keys read by the constructor are applied again.
     */
    public void updateLocale(Locale l) {
      Strings.getDefaultStrings().setLocale(l);
      unlockButton.setText(Strings.getDefaultStrings().get(
          "lockEditorUnlockLabel"));
      textBox.setText(Strings.getDefaultStrings().get(
          "lockEditorAllLockedMessage"));
      unlockButton.setToolTipText(Strings.getDefaultStrings().get(
          "lockEditorUnlockLabelTooltip"));
    }

    public UnlockPanel(WBLockEditor le) {
      super(new GridBagLayout());
      owner = le;
      unlockButton = new JButton(Strings.getDefaultStrings().get(
          "lockEditorUnlockLabel"));
      textBox = new JTextArea(Strings.getDefaultStrings().get(
          "lockEditorAllLockedMessage"));
      actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Unlocking goes through the owning editor's setLocked rather than acting on the
          // selection directly.
          owner.setLocked(false);
        }
      };
      unlockButton.setToolTipText(Strings.getDefaultStrings().get(
          "lockEditorUnlockLabelTooltip"));

      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.insets = normalInsets;

      c.weightx = 1.0;
      c.weighty = 0.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridwidth = 1;
      add(textBox, c);
      c.gridy++;
      c.fill = GridBagConstraints.NONE;
      add(unlockButton, c);

      // The text area is made read-only and transparent so that it reads as a wrapped label. The
      // 200 by 50 minimum size keeps the message from collapsing in the grid.
      textBox.setEditable(false);
      textBox.setOpaque(false);
      textBox.setLineWrap(true);
      textBox.setWrapStyleWord(true);
      textBox.setFont(new Font("Default", Font.PLAIN, 12));
      Dimension d = new Dimension(200, 50);
      textBox.setMinimumSize(d);
      unlockButton.addActionListener(actionListener);
    }
  }

  public boolean showContextualItemsForCanvas() {
    return false;
  }

  public JPanel getUnlockPanel() {
    return unlockPanel;
  }

  /**
   * Returns true only for a non-empty selection in which every object is accepted. An empty
   * selection passes the loop but still returns false.
   */
  public boolean shouldShow() {

    Object[] obj = getSelectionModel().getSelection();
    for (int i = 0; i < obj.length; i++) {
      if (! acceptsObject(obj[i]))
        return false;
    }
    if (obj.length > 0)
      return true;
    return false;
  }

  /**
   * Canvases and canvas groups are always rejected, and tables are always accepted. A member
   * nested under a table is rejected, and every other object falls through to the base lock
   * editor's rule.
   */
  public boolean acceptsObject(Object obj) {

    if (obj instanceof com.t4l.visual.VisualCanvasGroup)
      return false;
    if (obj instanceof com.t4l.visual.VisualCanvas)
      return false;

    if (obj instanceof com.t4l.visual.VisualTable)
      return true;
    if (obj instanceof com.t4l.visual.VisualMember) {
      com.t4l.visual.VisualMember member = (com.t4l.visual.VisualMember) obj;
      if (member.isDescendantOf(com.t4l.visual.VisualTable.class))
        return false;

    }
    return super.acceptsObject(obj);
  }

}
