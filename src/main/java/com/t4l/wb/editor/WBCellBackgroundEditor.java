/*
 * Edits the background colour of table cells through a label and a colour well. A cell is any node
 * whose parent is a VisualTable: getMember resolves the leading selection to its cell for display,
 * while getMembers resolves every selected leaf for writing. Picking a colour runs a
 * SetValueAction on the "cell background" key. Any SetValueAction performed through the frame's
 * action manager refreshes the well, and the panel's adjusting counter keeps these refreshes from
 * being sent back as edits.
 */
package com.t4l.wb.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.ColorWell;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.SetValueAction;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Manages changes to the background color of table cells.
 */

public class WBCellBackgroundEditor extends Editor {

  /**
   * Built by a field initializer of the editor, so it runs before the editor's constructor assigns
   * its frame field.
   */
  static class SimplePanel extends JPanel implements Localizable {
    public SimplePanel(final WBCellBackgroundEditor editor) {
      super(new GridBagLayout());
      this.editor = editor;
      label = new JLabel();
      colorWell = new ColorWell(Color.blue);
      adjusting = 0;

  	  updateLocale(Locale.getDefault());  

      colorWell.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Ignores the action fired when updatePanel sets the well's colour, which would
          // otherwise write the current colour straight back.
          if (adjusting > 0) return;
          editor.setColor(colorWell.getColor());
        }
      });

      colorWell.addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
          // Every SetValueAction made until the next press carries this same key.
          editor.eventKey = new Long(System.currentTimeMillis());
        }
      });

      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0; c.gridy = 0; c.weightx = 0; c.weighty = 0;
      c.insets = normalInsets;
      add(label, c);
      c.gridx++;
      add(colorWell, c);
      c.gridx++; c.weightx = 1;
      add(new JPanel(), c);
      label.setFont(preferedFont);
    }

    WBCellBackgroundEditor editor;
    public void updatePanel() {
      adjusting++;
      colorWell.setColor(editor.getColor());
      adjusting--;
    }
    public void updateLocale(Locale l) {
    label.setText(Strings.getDefaultStrings().get("cellBackgroundColorLabel")); 
    colorWell.setToolTipText(Strings.getDefaultStrings().get("cellBackgroundColorToolTip")); 
    }
    JLabel label;
    ColorWell colorWell;
    int adjusting;
  }

  SimplePanel simplePanel = new SimplePanel(this);

  ApplicationFrame f;

  public WBCellBackgroundEditor(ApplicationFrame f) {
    super(f.getSelectionModelDelegate());
    this.f = f;

    // Refreshes the well after each SetValueAction, so the well follows colour changes from any
    // source.
    f.getActionManager().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src instanceof SetValueAction) {
          updatePanel();
        }
      }
    });
  }

  /**
   * Falls back in order: the cell's own value, then the parent table's fill if that fill is
   * active, then white; with nothing selected under a table it also returns white.
   */
  public Color getColor() {
    VisualMember m = getMember();
    if (m == null) return Color.white;
    Color c = (Color)m.getValue("cell background");
    if (c == null) {
      if (m.getParent() instanceof VisualTable) {
        VisualTable t = (VisualTable)m.getParent();
        if (t.isFillActive()) {
          return (Color)t.getFill();
        }
      }
      return Color.white;
    }
    return c;
  }

  public void setColor(Color c) {
    try {
      DocumentEditor docEditor = f.getDocumentEditor();
      Object[] m = getMembers();
      if (m.length > 0) {
        SetValueAction action =
      		new SetValueAction(docEditor, m, "cell background", c, eventKey);
      	// The hook receives the same member array the action writes to.
      	action.addActionHook(new ChildrenUpdate(m));
      	docEditor.getActionManager().perform(action);
      }
    } catch (LockedException e) {
      // On a locked member the edit is dropped and the well is reset to the stored colour.
      e.printStackTrace();
      updatePanel();
    }
  }

  Long eventKey;

  /**
   * Climbs from the leading selection to the first node, itself included, whose parent is a table;
   * returns null when there is no such node.
   */
  public VisualMember getMember() {
    Object leading = getSelectionModel().getLeadingSelection();
    DocumentNode node = (DocumentNode)leading;
    while (node != null && ! (node.getParent() instanceof VisualTable)) {
      node = node.getParent();
    }
    if (node != null) {
      return (VisualMember)node;
    }
    return null;
  }


  /**
   * Works in two passes: the first replaces each leaf with its cell, or with null, and counts the
   * hits; the second compacts the cells into an array. For leaves [a, b, c] where only a and c sit
   * under tables, ctr is 2 and the result is [cellA, cellC]. Leaves in the same cell yield that
   * cell more than once.
   */
  public VisualMember[] getMembers() {
    Object[] leaves = getSelectionModel().getLeafObjects();
    int ctr = 0;
    for (int i = 0; i < leaves.length; i++) {
      DocumentNode node = (DocumentNode)leaves[i];
      while (node != null && ! (node.getParent() instanceof VisualTable)) {
        node = node.getParent();
      }
      if (node == null || ! (node.getParent() instanceof VisualTable)) {
        leaves[i] = null;
      } else {
        leaves[i] = node;
        ctr++;
      }
    }
    VisualMember[] m = new VisualMember[ctr];
    ctr = 0;
    for (int i = 0; i < leaves.length; i++) {
      if (leaves[i] != null) {
        m[ctr++] = (VisualMember)leaves[i];
      }
    }
    return m;
  }

  /**
   * Every selected leaf must lie inside a table, and the selection must be non-empty.
   */
  public boolean shouldShow() {
    Object[] obj = getSelectionModel().getLeafObjects();
    for (int i = 0; i < obj.length; i++) {
      if (!acceptsObject(obj[i]))
        return false;
    }
    if (obj.length > 0)
      return true;
    return false;
  }

  /**
   * A table itself is rejected, but anything with a table ancestor at any depth is accepted; null
   * is rejected by the loop's first check.
   */
  public boolean acceptsObject(Object obj) {
    if (obj instanceof VisualTable)return false;
    DocumentNode node = (DocumentNode)obj;
    while (true) {
      if (node == null) return false;
      node = node.getParent();
      if (node instanceof VisualTable) break;
    }
    return true;
  }

  public JPanel getPanel() {
    return simplePanel;
  }

  public void updatePanel() {
    simplePanel.updatePanel();
  }
}
