/*
 * Provides a side-panel editor that sets alignment and size values on members placed inside a
 * VisualTable. A SimplePanel holds two rows of alignment buttons and a size slider, and their
 * listeners call setHorizontalAlignment, setVerticalAlignment or setCellSize on the owning editor.
 * Those methods build SetValueAction objects, combined with text-alignment actions when text boxes
 * are selected, over the members getCellChildren collects, and perform them through the document's
 * action manager. Each performed SetValueAction triggers updatePanel, which reads the first
 * member's values back into the controls while an adjusting counter keeps the slider from issuing
 * new edits. shouldShow and acceptsObject decide when the editor applies.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.VisualTextBoxEditor;
import com.t4l.editor.gui.BasicTextAlignmentEditor;
import com.t4l.i18n.Localizable;
import com.t4l.math.LinearFunction;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetAlignmentAction;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.action.TextVerticalAlignmentAction;
import com.t4l.visual.animation.VisualAnimationMember;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBTableCellEditor extends Editor {
  /**
   * Stores the size as a Float under "tableCellSize" on every collected cell child, passing the
   * slider's event key so the action manager can relate changes made during one drag or key press.
   * If the document is locked, the exception is printed and nothing is performed or thrown to the
   * caller.
   */
  public void setCellSize(float percentage, Object evkt) {
    Float fargInt = new Float(percentage);
    try {
      DocumentEditor ed = frame.getDocumentEditor();
      Object[] members = getCellChildren();
      SetValueAction sva = new SetValueAction(ed, members, "tableCellSize", fargInt, evkt);
      sva.addActionHook(new ChildrenUpdate(members));
      ed.getActionManager().perform(sva);
    } catch (LockedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Keeps only the members that are VisualTextBox instances, typed as a VisualTextBox array.
   */
  private VisualTextBox[] getTextBoxes(VisualMember[] sel) {
    return (VisualTextBox[]) DocumentNodeUtils.isolateInstancesOf(sel, VisualTextBox.class);
  }

  /**
   * Removes the text boxes from a copy of the selection; removeAll drops every equal entry, so a
   * text box listed twice is removed both times.
   */
  private VisualMember[] getNonTextBoxes(VisualMember[] sel) {
    ArrayList nonTextBoxes = new ArrayList();
    nonTextBoxes.addAll(Arrays.asList(sel));
    VisualMember[] textBoxes = getTextBoxes(sel);
    nonTextBoxes.removeAll(Arrays.asList(textBoxes));

    return (VisualMember[]) DocumentNodeUtils.toDocumentNodeArray(nonTextBoxes, VisualMember.class);
  }

  /**
   * Maps the Swing constant to two encodings: a fraction for "tableHAlign" on non-text members and
   * an index for text boxes, so LEFT gives 0 and 0, CENTER gives 0.5 and 1, and RIGHT gives 1 and
   * 2.
   */
  public void setHorizontalAlignment(int align) {
    Float fargInt;
    int textArg;
    if (align == SwingConstants.LEFT) {
      fargInt = new Float(0);
      textArg = 0;
    } else if (align == SwingConstants.RIGHT) {
      fargInt = new Float(1);
      textArg = 2;
    } else if (align == SwingConstants.CENTER) {
      fargInt = new Float(0.5f);
      textArg = 1;
    } else {
      throw new IllegalArgumentException("This must be LEFT, RIGHT, or CENTER");
    }
    try {
      DocumentEditor ed = frame.getDocumentEditor();
      VisualMember[] members = getCellChildren();
      VisualMember[] nonText = getNonTextBoxes(members);
      Action action = new SetValueAction(ed, nonText, "tableHAlign", fargInt, null);
      // The lengths differ only when some selected members are text boxes; for example three
      // members with one text box give nonText of length 2, so a SetAlignmentAction for the text
      // box is combined with the value action.
      if (nonText.length != members.length) {
        action = new CombinedAction(action, new SetAlignmentAction(ed, getTextBoxes(members), textArg));
        action.setSelectionAfterAction(getSelectionModel().getSelection());
      }
      action.addActionHook(new ChildrenUpdate(members));
      ed.getActionManager().perform(action);
    } catch (LockedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same scheme as the horizontal case, but text boxes receive the Swing constant itself, while
   * other members get 0 for TOP, 0.5 for CENTER and 1 for BOTTOM under "tableVAlign".
   */
  public void setVerticalAlignment(int align) {
    Float fargInt;
    if (align == SwingConstants.TOP) {
      fargInt = new Float(0);
    } else if (align == SwingConstants.BOTTOM) {
      fargInt = new Float(1);
    } else if (align == SwingConstants.CENTER) {
      fargInt = new Float(0.5f);
    } else {
      throw new IllegalArgumentException("This must be TOP, BOTTOM, or CENTER");
    }
    try {
      DocumentEditor ed = frame.getDocumentEditor();
      VisualMember[] members = getCellChildren();
      VisualMember[] nonText = getNonTextBoxes(members);
      Action action = new SetValueAction(ed, nonText, "tableVAlign", fargInt, null);
      if (nonText.length != members.length) {
        action = new CombinedAction(action, new TextVerticalAlignmentAction(ed, getTextBoxes(members), align));
        action.setSelectionAfterAction(members);
      }
      action.addActionHook(new ChildrenUpdate(members));
      ed.getActionManager().perform(action);
    } catch (LockedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Gets all of the cell children.
   */
  public VisualMember[] getCellChildren() {
    // Returns null, never an empty array, when the selection is empty or no selected member lies
    // inside a table, because the vector is created only when the first match is added.
    DocumentNode[] sel = getSelectionModel().getSelection();
    if (sel == null || sel.length == 0) {
      return null;
    }
    Vector vectorList = null;
    for (int i = 0; i < sel.length; i++) {
      if (!(sel[i] instanceof VisualMember)) {
        continue;
      }
      //needed for VisualScrollPane support
      if (sel[i] instanceof VisualScrollPane) {
        if (sel[i].getChildAt(0) instanceof VisualTextBox) {
          // A scroll pane wrapping a text box is replaced by that text box, so the table lookup
          // and the returned array work with the text box itself.
          sel[i] = sel[i].getChildAt(0);
        }
      }
      DocumentNode node = ((VisualMember) sel[i]).getParent();
      // Walks up the ancestors until a VisualTable is found or the root is passed; only members
      // with a table somewhere above them are kept.
      while (node != null && !(node instanceof VisualTable)) {
        node = node.getParent();
      }
      if (node instanceof VisualTable) {
        if (vectorList == null) {
          vectorList = new Vector();
        }
        // The contains check keeps a member once even if unwrapping a scroll pane makes it appear
        // twice.
        if (!vectorList.contains(sel[i])) {
          vectorList.add(sel[i]);
        }
      }
    }
    if (vectorList == null) {
      return null;
    }
    return (VisualMember[]) vectorList.toArray(new VisualMember[vectorList.size()]);
  }

  /**
   * The panel that holds all of this stuff. Used for the editor.
   */
  static class SimplePanel extends JPanel implements Localizable {
    /**
     * A null locale falls back to the JVM default. The locale is set on the shared default Strings
     * object before each label and tooltip is looked up, and both centre buttons use the same
     * "tableCellCenterTip" text.
     */
    public void updateLocale(Locale locale) {
      if (locale == null) {
        locale = Locale.getDefault();
      }
      Strings.getDefaultStrings().setLocale(locale);
      hLabel.setText(Strings.getDefaultStrings().get("tableCellAlignment"));
      vLabel.setText(Strings.getDefaultStrings().get("tableCellPlacement"));
      sizeLabel.setText(Strings.getDefaultStrings().get("tableCellSize"));
      leftAlign.setToolTipText(Strings.getDefaultStrings().get("tableCellLeftTip"));
      centerAlign.setToolTipText(Strings.getDefaultStrings().get("tableCellCenterTip"));
      rightAlign.setToolTipText(Strings.getDefaultStrings().get("tableCellRightTip"));
      vTopAlign.setToolTipText(Strings.getDefaultStrings().get("tableCellTopTip"));
      vCenterAlign.setToolTipText(Strings.getDefaultStrings().get("tableCellCenterTip"));
      vBottomAlign.setToolTipText(Strings.getDefaultStrings().get("tableCellBottomTip"));
    }

    JLabel hLabel;
    JLabel vLabel;
    JLabel sizeLabel;

    ToolbarButton leftAlign;
    ToolbarButton centerAlign;
    ToolbarButton rightAlign;

    ToolbarButton vTopAlign;
    ToolbarButton vCenterAlign;
    ToolbarButton vBottomAlign;

    FloatSlider slider;

    WBTableCellEditor editor;

    Toolbar hToolbar;
    Toolbar vToolbar;

    public SimplePanel(WBTableCellEditor editor) {
      super(new GridBagLayout());
      this.editor = editor;
      hLabel = new JLabel();
      vLabel = new JLabel();
      sizeLabel = new JLabel();
      leftAlign = new ToolbarButton(leftAlignIcon, "");
      centerAlign = new ToolbarButton(centerAlignIcon, "");
      rightAlign = new ToolbarButton(rightAlignIcon, "");

      vTopAlign = new ToolbarButton(vTopAlignIcon, "");
      vCenterAlign = new ToolbarButton(vCenterAlignIcon, "");
      vBottomAlign = new ToolbarButton(vBottomAlignIcon, "");

      // The slider's listeners are added here, but the change listener that edits the document is
      // registered further down after the layout is built.
      slider = new FloatSlider();

      // a new key per mouse press or key press groups the following slider changes
      slider.addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
          eventKey = new Long(System.currentTimeMillis());
        }
      });
      slider.addKeyListener(new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
          eventKey = new Long(System.currentTimeMillis());
        }
      });

      hLabel.setFont(preferedFont);
      vLabel.setFont(preferedFont);

      hToolbar = new Toolbar();
      hToolbar.add(leftAlign);
      hToolbar.add(centerAlign);
      hToolbar.add(rightAlign);

      vToolbar = new Toolbar();
      vToolbar.add(vTopAlign);
      vToolbar.add(vCenterAlign);
      vToolbar.add(vBottomAlign);

      // The panel grid puts the size row alone across the top, the two labels in column 0 of rows
      // 1 and 2, and the toolbars in column 1 with weightx 1 so they take the spare width.
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets = normalInsets;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      sizeRow = new JPanel(new GridBagLayout());
      add(sizeRow, constraints);
      constraints.gridy++;
      constraints.gridwidth = 1;
      add(hLabel, constraints);
      constraints.gridy++;
      add(vLabel, constraints);
      constraints.gridx++;
      constraints.gridy = 1;
      constraints.weightx = 1;
      add(hToolbar, constraints);
      constraints.gridy++;
      add(vToolbar, constraints);
      // The same constraints object is reset and reused for the inner size row, which holds the
      // label at column 0 and the slider at column 1.
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.insets = new Insets(0, 0, 0, normalInsets.right);
      sizeRow.add(sizeLabel, constraints);
      constraints.gridx++;
      constraints.insets = new Insets(0, normalInsets.left, 0, 0);
      constraints.weightx = 1;
      // A preferred width of 5 leaves the slider's width to the grid's weightx stretching instead
      // of its own default size.
      slider.setPreferredSize(new Dimension(5, slider.getPreferredSize().height));
      sizeRow.add(slider, constraints);

      // Each ButtonGroup makes its three buttons mutually exclusive; the variable is reused for
      // the vertical group.
      ButtonGroup g1 = new ButtonGroup();
      g1.add(leftAlign);
      g1.add(centerAlign);
      g1.add(rightAlign);
      g1 = new ButtonGroup();
      g1.add(vCenterAlign);
      g1.add(vTopAlign);
      g1.add(vBottomAlign);

      // buttonListener is a field initializer, and instance initializers run before this
      // constructor body, so it is already set when registered here.
      vTopAlign.addActionListener(buttonListener);
      vCenterAlign.addActionListener(buttonListener);
      vBottomAlign.addActionListener(buttonListener);

      centerAlign.addActionListener(buttonListener);
      rightAlign.addActionListener(buttonListener);
      leftAlign.addActionListener(buttonListener);
      sizeLabel.setFont(preferedFont);
      slider.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          // Values set by updatePanel raise change events too; while adjusting is above zero they
          // are ignored so refreshing the panel does not write to the document.
          if (adjusting > 0) {
            return;
          }
          // Turns the slider position into a fraction of its range: with a range of 0 to 1000 and
          // value 250, vdata is 0.25, which sliderFunction then converts into the stored size.
          float vdata = slider.getValue() - slider.getMinimum();
          vdata /= slider.getMaximum() - slider.getMinimum();
          editor.setCellSize((float) sliderFunction.evaluate(vdata), eventKey);
        }
      });
      updateLocale(null);
    }

    /**
     * A counter rather than a flag so nested updatePanel calls still suppress slider events until
     * the outermost one finishes.
     */
    int adjusting = 0;
    private JPanel sizeRow;
    ActionListener buttonListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (o == leftAlign) {
          editor.setHorizontalAlignment(SwingConstants.LEFT);
        } else if (o == rightAlign) {
          editor.setHorizontalAlignment(SwingConstants.RIGHT);
        } else if (o == centerAlign) {
          editor.setHorizontalAlignment(SwingConstants.CENTER);
        } else if (o == vTopAlign) {
          editor.setVerticalAlignment(SwingConstants.TOP);
        } else if (o == vCenterAlign) {
          editor.setVerticalAlignment(SwingConstants.CENTER);
        } else if (o == vBottomAlign) {
          editor.setVerticalAlignment(SwingConstants.BOTTOM);
        }
      }
    };

    /**
     * Only the first collected member is read, so a mixed selection shows that member's settings.
     * The finally block lowers adjusting even on the early return when nothing is selected.
     */
    public void updatePanel() {
      adjusting++;
      try {
        VisualMember[] members = editor.getCellChildren();
        if (members == null || members.length == 0) {
          return;
        }
        Number value = (Number) members[0].getValue("tableHAlign");
        float fval = 0.5f;
        if (value != null) {
          fval = value.floatValue();
        }
        // A stored fraction is snapped to a button: 0.2 selects left, 0.5 centre and 0.8 right; a
        // missing value counts as 0.5, so centre is shown.
        if (fval < 0.3f) {
          leftAlign.setSelected(true);
          centerAlign.setSelected(false);
          rightAlign.setSelected(false);
        } else if (fval > 0.7f) {
          leftAlign.setSelected(false);
          centerAlign.setSelected(false);
          rightAlign.setSelected(true);
        } else {
          leftAlign.setSelected(false);
          centerAlign.setSelected(true);
          rightAlign.setSelected(false);
        }
        value = (Number) members[0].getValue("tableVAlign");
        fval = 0.5f;
        if (value != null) {
          fval = value.floatValue();
        }
        if (fval < 0.3f) {
          vTopAlign.setSelected(true);
          vCenterAlign.setSelected(false);
          vBottomAlign.setSelected(false);
        } else if (fval > 0.7f) {
          vTopAlign.setSelected(false);
          vCenterAlign.setSelected(false);
          vBottomAlign.setSelected(true);
        } else {
          vTopAlign.setSelected(false);
          vCenterAlign.setSelected(true);
          vBottomAlign.setSelected(false);
        }
        // The size row is hidden whenever any text box is among the members; otherwise a missing
        // size counts as 1 and is mapped back through the inverse of sliderFunction.
        if (editor.getTextBoxes(members).length > 0) {
          sizeRow.setVisible(false);
        } else {
          sizeRow.setVisible(true);
          value = (Number) members[0].getValue("tableCellSize");
          fval = 1f;
          if (value != null) {
            fval = value.floatValue();
          }
          fval = (float) sliderFunction.evaluateInverse(fval);
          // The inverse fraction is scaled back into the slider range, the reverse of the change
          // listener, with the int cast truncating any remainder.
          slider.setValue((int) (fval * (slider.getMaximum() - slider.getMinimum())) + slider.getMinimum());
        }
      } finally {
        adjusting--;
      }
    }

    /**
     * Stays null until the first mouse or key press on the slider creates a key.
     */
    Object eventKey = null;
    LinearFunction sliderFunction = new LinearFunction(0, 0.1, 1, 1);
  }

  /**
   * The panel
   */
  SimplePanel simplePanel = new SimplePanel(this);

  /**
   * The frame
   */
  ApplicationFrame frame;

  /**
   * The document manager
   */
  DocumentManager docManager;

  /**
   * Any performed action whose source is a SetValueAction, from this editor or elsewhere,
   * refreshes the panel so the controls follow the document.
   */
  public WBTableCellEditor(ApplicationFrame frame) {
    super(frame.getSelectionModelDelegate());
    docManager = frame.getDocumentManager();
    this.frame = frame;
    frame.getActionManager().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (o instanceof SetValueAction) {
          updatePanel();
        }
      }
    });
  }

  /**
   * Images, groups, shapes and animation members must each be accepted and are counted; text
   * boxes, and scroll panes whose first child is a text box, are allowed but not counted. Any
   * other leaf, or a rejected counted leaf, hides the editor, and a selection of only text boxes
   * or no leaves at all returns false because count stays zero.
   */
  public boolean shouldShow() {
    Object[] o = getSelectionModel().getLeafObjects();
    int count = 0;
    for (int i = 0; i < o.length; i++) {
      if (o[i] instanceof VisualImage
          || o[i] instanceof VisualGroup
          || o[i] instanceof VisualShape
          || o[i] instanceof VisualAnimationMember) {
        if (acceptsObject(o[i])) {
          count++;
        } else {
          return false;
        }
      } else if (o[i] instanceof VisualTextBox
          || o[i] instanceof VisualScrollPane
          && ((VisualScrollPane) o[i]).getChildAt(0) instanceof VisualTextBox) {
        // text boxes are allowed but not counted
      } else {
        return false;
      }
    }
    return count >= 1;
  }

  /**
   * A scroll pane wrapping a text box is rejected; otherwise the original object is checked, and
   * the member or one of its VisualComponent ancestors must be a VisualTable, so a table itself is
   * accepted.
   */
  public boolean acceptsObject(Object o) {
    if (!(o instanceof VisualMember)) {
      return false;
    }
    VisualMember member = (VisualMember) o;
    if (member instanceof VisualScrollPane) {
      member = (VisualMember) ((VisualScrollPane) member).getChildAt(0);
      if (member instanceof VisualTextBox) {
        return false;
      }
    }
    member = (VisualMember) o;
    VisualComponent comp = member;
    while (comp != null) {
      if (comp instanceof VisualTable) {
        return true;
      }
      // The walk stops with false as soon as a parent is not a VisualComponent, including when
      // there is no parent.
      if (comp.getParent() instanceof VisualComponent) {
        comp = (VisualComponent) comp.getParent();
      } else {
        return false;
      }
    }
    return false;
  }

  public JPanel getPanel() {
    return simplePanel;
  }

  public void updatePanel() {
    simplePanel.updatePanel();
  }

  static ImageIcon vTopAlignIcon;
  static ImageIcon vCenterAlignIcon;
  static ImageIcon vBottomAlignIcon;

  static {
    // The icon paths are relative, so Class.getResource resolves them against the package of
    // BasicTextAlignmentEditor for the vertical icons and VisualTextBoxEditor for the horizontal
    // ones; all of them are the icons in com/t4l/editor/gui/resources.
    vTopAlignIcon = new ImageIcon(BasicTextAlignmentEditor.class.getResource("resources/valign_top.png"));
    // The static initializer runs before any instance exists, so SimplePanel's constructor finds
    // every icon set.
    vCenterAlignIcon = new ImageIcon(BasicTextAlignmentEditor.class.getResource("resources/valign_center.png"));
    vBottomAlignIcon = new ImageIcon(BasicTextAlignmentEditor.class.getResource("resources/valign_bottom.png"));

    leftAlignIcon = new ImageIcon(VisualTextBoxEditor.class.getResource("gui/resources/leftalign.png"));
    centerAlignIcon = new ImageIcon(VisualTextBoxEditor.class.getResource("gui/resources/centeralign.png"));
    rightAlignIcon = new ImageIcon(VisualTextBoxEditor.class.getResource("gui/resources/rightalign.png"));
  }

  /**
   * These fields are assigned in the static block above; they carry no initializer, since one
   * would run after the block and overwrite the loaded icons.
   */
  static ImageIcon leftAlignIcon;
  static ImageIcon centerAlignIcon;
  static ImageIcon rightAlignIcon;
}
