/*
 * Edits netcast objects through a compact panel whose single button opens a detailed panel. The
 * detailed panel holds background, font and text-colour editors plus a subscription-links
 * checkbox. It is registered with the displayer at construction, and each time it is shown it is
 * first refreshed from the selection. The adjustingControls counter is raised during refreshes so
 * that the checkbox listener ignores changes the code makes itself. The nested fill editors map
 * each selected leaf up to its enclosing VisualNetcast before filtering, so editing a child styles
 * the whole netcast.
 */
package com.t4l.wb.editor;

import com.t4l.awt.HasFont;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.NetcastEditor;
import com.t4l.editor.gui.BasicBackgroundFillableEditor;
import com.t4l.editor.gui.BasicColorFillableEditor;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.ColorWell;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WBNetcastEditor
    extends NetcastEditor {
  SelectionModel selectionModel;
  SimplePanel simplePanel;
  DetailedPanel detailedPanel;
  DisplaysPanels displayer;
  NetcastFontEditor fontEditor;
  NetcastBasicBackgroundFillableEditor basicBackgroundFillableEditor;
  NetcastBasicColorFillableEditor basicColorFillableEditor;
  ApplicationFrame frame;
  /**
   * This is a nesting counter rather than a flag: each refresh increments and then decrements it,
   * and the checkbox listener acts only when it is zero.
   */
  int adjustingControls = 0;
  /**
   * Holds, as a Long, the time of the latest press on the edit button, or the current time when
   * the detailed panel loads.
   */
  Object eventKey;

  /**
   * Both this mouse listener and the key listener below are attached to the edit button, so clicks
   * and key presses each stamp eventKey with their event time.
   */
  MouseListener eventKeyMouseListener = new MouseAdapter() {

    public void mousePressed(MouseEvent e) {
      eventKey = new Long(e.getWhen());
    }
  };

  KeyListener eventKeyKeyListener = new KeyAdapter() {

    public void keyPressed(KeyEvent e) {
      eventKey = new Long(e.getWhen());
    }
  };

  static class SimplePanel
      extends JPanel
      implements Localizable {

    public void updateLocale(Locale l) {
      Strings.getDefaultStrings().setLocale(l);
      label.setText(Strings.getDefaultStrings().get("netcastEditorSettings"));
      edit.setText(Strings.getDefaultStrings().get("netcastEditorSettingsEdit"));
      edit.setToolTipText(Strings.getDefaultStrings().get(
          "netcastEditorSettingsEditTooltip"));
      updatePanel();
    }

    JLabel label;
    JButton edit;
    final WBNetcastEditor owner;

    public void updatePanel() {
      // nothing to update
      owner.adjustingControls++;
      owner.adjustingControls--;
    }

    public SimplePanel(final WBNetcastEditor te) {
      super(new GridBagLayout());
      owner = te;
      label = new JLabel();
      edit = new JButton();

      label.setFont(preferedFont);
      edit.setFont(preferedFont);

      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1.0;
      c.insets = normalInsets;

      c.anchor = GridBagConstraints.WEST;
      add(label, c);

      c.anchor = GridBagConstraints.EAST;
      add(edit, c);

      // On Mac the button gets a padded button UI. Making it focusable lets the key listener
      // record keyboard activation as well as mouse presses.
      if (com.t4l.OSTricks.usingMac)
        edit.setUI(new com.t4l.plaf.mac.PadButtonUI());
      edit.setFocusable(true);
      edit.addKeyListener(te.eventKeyKeyListener);
      edit.addMouseListener(te.eventKeyMouseListener);

      edit.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          // The detailed panel is refreshed before it is shown, so its controls reflect the
          // current selection rather than the state from when it was last opened.
          te.detailedPanel.updatePanel();

          te.displayer.showPanel(te.detailedPanel, "netcastEditor",
                                 Strings.getDefaultStrings().get(
              "netcastEditor"));
        }
      });

      // The labels are filled here rather than at creation, so the first text comes through the
      // same path as later locale changes.
      updateLocale(Locale.getDefault());

    }

  }

  static class DetailedPanel
      extends SaveablePanel
      implements Localizable {
    boolean liveInteraction;
    JCheckBox checkbox;
    ItemListener itemListener;
    final WBNetcastEditor owner;

    public DetailedPanel(final WBNetcastEditor editor, boolean liveInteract) {

      super();
      owner = editor;
      checkbox = new JCheckBox(Strings.getDefaultStrings().get(
          "netcastEditorLinks"));
      itemListener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          // Skips events fired while updatePanel is setting the checkbox, so a refresh from the
          // selection does not write the same value back to the netcast.
          if (editor.adjustingControls > 0)
            return;
          editor.setSubscriptionLinksVisible(checkbox.isSelected());
        }
      };
      liveInteraction = liveInteract;

      // The three sub-editors are created here and stored on the owning editor, which needs its
      // frame already set. The outer constructor's updatePanel and updateLocale depend on these
      // fields being filled.
      editor.fontEditor = new NetcastFontEditor(editor, editor.frame);
      editor.basicBackgroundFillableEditor =
          new NetcastBasicBackgroundFillableEditor(editor, editor.frame);
      editor.basicColorFillableEditor =
          new NetcastBasicColorFillableEditor(editor, editor.frame);

      setLayout(new GridBagLayout());
      checkbox.setFont(preferedFont);
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1.0;
      c.weighty = 0.0;
      c.anchor = GridBagConstraints.WEST;
      c.insets = normalInsets;

      // The controls are stacked in rows 0 to 3: background, font, text colour, then the links
      // checkbox, each stretched across the width.
      add(editor.basicBackgroundFillableEditor.getPanel(), c);
      c.gridy++;
      add(editor.fontEditor.getPanel(), c);
      c.gridy++;
      add(editor.basicColorFillableEditor.getPanel(), c);
      c.gridy++;
      add(checkbox, c);
      checkbox.setToolTipText(Strings.getDefaultStrings().get("netcastEditorLinksTooltip"));
      checkbox.addItemListener(itemListener);
    }

    public void updatePanel() {
      // The counter is raised around the whole refresh so that setSelected below does not trigger
      // the checkbox listener.
      owner.adjustingControls++;
      Object obj = owner.selectionModel.getLeadingSelection();
      // The checkbox is synced only when the leading selection is a VisualNetcast; otherwise it
      // keeps its previous state.
      if (obj instanceof com.t4l.visual.netcast.VisualNetcast) {
        checkbox.setSelected(((com.t4l.visual.netcast.VisualNetcast) obj).
                             isSubscriptionLinksVisible());
      }
      owner.fontEditor.updatePanel();
      owner.basicColorFillableEditor.updatePanel();
      owner.basicBackgroundFillableEditor.updatePanel();
      owner.adjustingControls--;
    }

    public void load() throws Exception {
      // Loading stamps eventKey with the current time and then refreshes every control from the
      // selection.
      owner.eventKey = new Long(System.currentTimeMillis());

      updatePanel();
    }

    public void updateLocale(Locale l) {
      Strings.getDefaultStrings().setLocale(l);
      checkbox.setText(Strings.getDefaultStrings().get("netcastEditorLinks"));
      checkbox.setToolTipText(Strings.getDefaultStrings().get("netcastEditorLinksTooltip"));
      owner.fontEditor.updateLocale(l);
      owner.basicColorFillableEditor.updateLocale(l);
      owner.basicBackgroundFillableEditor.updateLocale(l);
    }

    /**
     * Changes are applied through listeners as they happen, so the panel reports no pending edits
     * and save does nothing.
     */
    public boolean isDirty() {
      return false;
    }

    public boolean save() throws Exception {
      return false;
    }

  }

  static class NetcastBasicColorFillableEditor
      extends BasicColorFillableEditor
      implements Localizable {
    ApplicationFrame f;
    final WBNetcastEditor owner;

    public NetcastBasicColorFillableEditor(final WBNetcastEditor tee,
                                           ApplicationFrame f) {
      super(f);
      owner = tee;
      this.f = f;
    }

    public void updateEditorLocale(Locale l) {
      Strings.getDefaultStrings().setLocale(l);
      super.updateEditorLocale(l);
      updatePanel();
    }

    /**
     * Walks each leaf up its parent chain to the nearest VisualNetcast and puts that ancestor in
     * the leaf's slot. For example, a leaf whose grandparent is a VisualNetcast is replaced by
     * that grandparent. Leaves with no such ancestor stay as they are, and the result is then
     * narrowed to Fillable instances.
     */
    public DocumentNode[] getFillables() {
      DocumentNode[] f;
      f = owner.selectionModel.getLeafObjects();
      for (int i1 = 0; i1 < f.length; i1++) {
        DocumentNode node = f[i1];
        while (node != null &&
               ! (node instanceof VisualNetcast))
          node = node.getParent();
        if (node instanceof VisualNetcast)
          f[i1] = node;
      }
      return DocumentNodeUtils.isolateInstancesOf(f,
          com.t4l.awt.Fillable.class);
    }

    public boolean showFileFills() {
      return false;
    }

    public String getFillLabelText() {
      return Strings.getDefaultStrings().get("textColorLabel");
    }

    /**
     * Returns early while the colour wells are not built. Otherwise it gives the first two wells
     * the same tooltip before the base refresh runs, so it expects at least two wells.
     */
    public void updatePanel() {
      ColorWell[] c = getColorWells();
      if (c == null)
        return;
      c[0].setToolTipText(Strings.getDefaultStrings().get(
          "fillEditorColorWellToolTip"));
      c[1].setToolTipText(Strings.getDefaultStrings().get(
          "fillEditorColorWellToolTip"));
      super.updatePanel();
    }

  }

  static class NetcastFontEditor
      extends BasicFontEditor {
    final WBNetcastEditor owner;

    public NetcastFontEditor(final WBNetcastEditor tee, ApplicationFrame f) {
      super(f);
      owner = tee;
      // Hides the style controls, leaving only the font choice.
      setShowStyle(false);
    }

    /**
     * Prefers the leading selection's font when that object is a VisualNetcast, and otherwise uses
     * the first selected object that has a font. Returns null when no selected object has one.
     */
    public Font getSelectedFont() {
      Object obj = getSelectionModel().getLeadingSelection();
      if (obj instanceof VisualNetcast)
        return ( (VisualNetcast) obj).getFont();
      Object[] array = getSelectionModel().getSelection();
      for (int i = 0; i < array.length; i++)
        if (array[i] instanceof HasFont)
          return ( (HasFont) array[i]).getFont();
      return null;
    }

    /**
     * Accepts an object if it, or any ancestor reached through getParent, is a netcast, a channel
     * or an episode. The climb stops at null.
     */
    public boolean acceptsObject(Object obj) {
      while (obj != null) {
        if (obj instanceof VisualNetcast ||
            obj instanceof com.t4l.visual.netcast.VisualNetcastChannel ||
            obj instanceof com.t4l.visual.netcast.VisualNetcastEpisode)
          return true;
        obj = ( (DocumentNode) obj).getParent();
      }
      return false;
    }

    /**
     * Returns true only when the selection is non-empty and every selected object is accepted.
     */
    public boolean shouldShow() {
      Object[] obj = getSelectionModel().getSelection();
      for (int i = 0; i < obj.length; i++) {
        if (! acceptsObject(obj[i]))
          return false;
      }
      if (obj.length >= 1)
        return true;
      return false;
    }

    /**
     * Always returns true, whatever fonts are passed in.
     */
    protected boolean postEvent(HasFont[] hasFonts) {
      return true;
    }

  }

  static class NetcastBasicBackgroundFillableEditor
      extends BasicBackgroundFillableEditor
      implements Localizable {
    ApplicationFrame f;
    final WBNetcastEditor owner;

    public NetcastBasicBackgroundFillableEditor(final WBNetcastEditor tee,
                                                ApplicationFrame f) {
      super(f);
      owner = tee;
      this.f = f;
    }

    public void updateEditorLocale(Locale l) {
      Strings.getDefaultStrings().setLocale(l);
      super.updateEditorLocale(l);
      updatePanel();
    }

    public boolean showFileFills() {
      return false;
    }

    /**
     * The background fill can be switched off, and acceptsObject takes every object, leaving the
     * filtering to getBackgroundFillables.
     */
    public boolean isBackgroundFillOptional() {
      return true;
    }

    public boolean isMenuItemVisible() {
      return true;
    }

    public boolean acceptsObject(Object obj) {
      return true;
    }

    /**
     * Builds a SetBackgroundFillAction over the mapped selection, keeps the selection as it was
     * before the action, and performs it through the document editor's action manager. Returns
     * true only on success; the result is false if no document editor is selected, if a
     * LockedException occurs or if any RuntimeException is thrown.
     */
    public boolean setBackgroundFillActive(boolean b) {
      try {
        com.t4l.doc.DocumentEditor docEditor = f.getDocumentManager().
            getSelectedDocumentEditor();
        if (docEditor == null)
          return false;
        DocumentNode[] selection = getBackgroundFillables();
        try {
          com.t4l.awt.action.SetBackgroundFillAction action = new
              com.t4l.awt.action.SetBackgroundFillAction(docEditor, selection,
              b);
          action.setSelectionAfterAction(action.getSelectionBeforeAction());
          docEditor.getActionManager().perform(action);
          return true;
        }
        catch (com.t4l.action.LockedException e) {
        }
      }
      catch (RuntimeException e) {
        return false;
      }
      return false;
    }

    /**
     * Uses the same upward mapping as getFillables, but narrows the result to BackgroundFillable
     * instances.
     */
    public DocumentNode[] getBackgroundFillables() {
      DocumentNode[] f1;
      f1 = owner.selectionModel.getLeafObjects();
      for (int i1 = 0; i1 < f1.length; i1++) {
        DocumentNode node = f1[i1];
        while (node != null &&
               ! (node instanceof VisualNetcast))
          node = node.getParent();
        if (node instanceof VisualNetcast)
          f1[i1] = node;
      }
      return DocumentNodeUtils.isolateInstancesOf(f1,
          com.t4l.awt.BackgroundFillable.class);
    }

  }

  /**
   * The frame and selectionModel must be set before DetailedPanel is built. Its constructor hands
   * the frame to the sub-editors, and its updatePanel reads selectionModel.
   */
  public WBNetcastEditor(ApplicationFrame frame, DisplaysPanels displayer) {
    super(frame.getSelectionModel(), frame.getDocumentManager());
    this.frame = frame;
    this.selectionModel = frame.getSelectionModel();
    this.displayer = displayer;
    simplePanel = new SimplePanel(this);
    detailedPanel = new DetailedPanel(this, false);
    displayer.registerPanel(detailedPanel, "netcastEditor",
                            Strings.getDefaultStrings(), "netcastEditor",
                            Strings.getDefaultStrings().get("netcastEditor"));
  }

  public JPanel getPanel() {
    return simplePanel;
  }

  /**
   * Only the compact panel is refreshed here; the detailed panel refreshes itself when it is
   * opened or loaded.
   */
  public void updatePanel() {
    simplePanel.updatePanel();
  }

}
