/*
 * Adapts the stroke editor to a frames window with a compact side panel (checkbox, color well,
 * width slider) and an object-menu section whose items turn the stroke on or off, open a width
 * dialog or a color chooser, and extract the stroke. Panel edits call
 * setStrokeWidth/setStrokePaint with the shared eventKey, so the steps of one drag carry the same
 * key. Dialog saves pass null instead. The stroke submenu is rebuilt whenever the document manager
 * reports a SetStrokeAction, so its on/off items follow the current state. The editor hides itself
 * in capture mode and turns down VisualMember objects that carry a "library member" value or are
 * VisualGroups.
 */
package com.t4l.frames.editor;

import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.editor.StrokeEditor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.ColorWell;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

public class FRStrokeEditor extends StrokeEditor {
  /**
   * Key passed with live-panel edits. It is null right after a press on the color well or slider;
   * the next slider change stores a fresh Object here, and later changes reuse it until the next
   * press.
   */
  Object eventKey ;

  /**
   * Registered on the color well and the slider by SimplePanel. It must be initialized before
   * simplePanel, which it is because it is declared earlier.
   */
  MouseListener eventKeyMouseListener =
  new MouseAdapter() {
    public void mousePressed(MouseEvent e) {
      eventKey = null ;
    }
  };
  /**
   * Enabled in updatePanel only when the stroke is active and the leading selection is not a
   * HasMultipleStrokes.
   */
  JMenuItem extractStroke = new JMenuItem(Strings.getDefaultStrings().get("STROKE_EXTRACT_MENU")) ;
  ActionListener menuItemListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      Object src = e.getSource() ;
      if(src == extractStroke) extractStroke() ;
    }
  };
  
  /**
   * The submenu and its four items are created on the first updateObjectMenu call. They stay null
   * until then, which the document-manager listener checks.
   */
  JMenu strokeMenu ;
  JMenuItem onItem ;
  JMenuItem offItem ;
  JMenuItem colorItem ;
  JMenuItem widthItem ;
  DisplaysPanels displayer ;
  
  /**
   * Dialog content for typing a stroke width. load copies the editor's width in, and save writes
   * the field back.
   */
  static class WidthPanel extends SaveablePanel {
    FloatPanel widthField ;
    JLabel strokeLabel ;
    JLabel pixelsLabel ;
    final FRStrokeEditor editor ;
    
    public WidthPanel(FRStrokeEditor editor) {
      this.editor = editor ;
      widthField = new FloatPanel(6,0.2f,40f,5,.5f) ;
      strokeLabel = new JLabel(Strings.getDefaultStrings().get("STROKE_LABEL_TEXT")) ;
      pixelsLabel = new JLabel(Strings.getDefaultStrings().get("STROKE_PIXELS_TEXT")) ;
      setLayout(new GridBagLayout()) ;
      GridBagConstraints c = new GridBagConstraints() ;
      c.gridx = 0 ;
      c.gridy = 0 ;
      c.weightx = 0 ;
      c.weighty = 1 ;
      c.insets = new Insets(3,3,3,3) ;
      add(strokeLabel,c) ;
      c.gridx++ ;
      add(widthField,c) ;
      c.gridx++ ;
      add(pixelsLabel,c) ;
      c.gridx++ ;
      c.weightx = 1 ;
      // This empty panel takes weightx 1, so all spare width goes to it and the label, field and
      // unit label stay packed at the left.
      add(new JPanel(),c) ;
    }
    protected String getRevertText() {
      return null ;
    }
    public void load() {
      widthField.setFloat(editor.getStrokeWidth()) ;
    }
    public boolean isDirty() {
      // Exact float comparison: any difference from the editor's width, however small, counts as
      // dirty.
      if(widthField.getFloat() != editor.getStrokeWidth()) return true ;
      return false ;
    }
    public boolean save() {
      // The null key keeps a dialog save separate from any key a slider drag has set.
      editor.setStrokeWidth(widthField.getFloat(),null) ;
      return true ;
    }
  }
  /**
   * Builds the submenu and its shared listener once, then on every call refreshes the submenu's
   * items and appends it and the extract item to objectMenu.
   */
  public void updateObjectMenu(JMenu objectMenu) {
    if(strokeMenu == null) {
      strokeMenu = new JMenu(Strings.getDefaultStrings().get("STROKE_MENU_TITLE")) ;
      onItem = new JMenuItem(Strings.getDefaultStrings().get("STROKE_TURN_ON")) ;
      offItem = new JMenuItem(Strings.getDefaultStrings().get("STROKE_TURN_OFF")) ;
      colorItem = new JMenuItem(Strings.getDefaultStrings().get("STROKE_COLOR")) ; 
      widthItem = new JMenuItem(Strings.getDefaultStrings().get("STROKE_WIDTH")) ; 
      ActionListener actionListener = new ActionListener() {
        // Both dialog panels are created on first use and reused by later clicks.
        WidthPanel widthPanel ;
        SimpleColorChooserPanel scc ;
        public void actionPerformed(ActionEvent e) {
          Object src = e.getSource() ;
          if(src == onItem) setStrokeActive(true) ;
          else if(src == offItem) setStrokeActive(false) ;
          else if(src == widthItem) {
            if(widthPanel == null) widthPanel = new WidthPanel(FRStrokeEditor.this) ;
            // Reloading on each opening makes the dialog show the current width rather than what
            // was left from an earlier opening.
            widthPanel.load() ;
            widthPanel.showDialog(frw,Strings.getDefaultStrings().get("STROKE_WIDTH_DIALOG_TITLE")) ;
          } else if(src == colorItem) {
            if(scc == null) scc = new SimpleColorChooserPanel() ;
            Paint p = getStrokePaint() ;
            // Gray is shown when the stroke paint is not a plain Color, including when it is null.
            Color c = Color.gray ;
            if(p instanceof Color) c = (Color)p ;
            scc.setColor(c) ;
            scc.load() ;
            int i = scc.showDialog(frw, Strings.getDefaultStrings().get("STROKE_COLOR_DIALOG_TITLE")) ; 
            // Only a dialog result of 1 applies the chosen color. Any other result leaves the
            // paint as it was.
            if(i == 1) {
              setStrokePaint(scc.getColor(),null) ;
            }
          }
    
        }
      };
      onItem.addActionListener(actionListener);
      offItem.addActionListener(actionListener);
      colorItem.addActionListener(actionListener);
      widthItem.addActionListener(actionListener);
    }
    // Rebuilt on every call, so the on/off item matches the stroke state at the moment the menu is
    // shown.
    updateStrokeMenu() ;
    objectMenu.add(strokeMenu) ;
    objectMenu.add(extractStroke) ;
  }
  
  /**
   * removeAll first keeps repeated calls from stacking duplicate items. When active the order is
   * off, separator, color, width; when inactive only the on item is shown.
   */
  private void updateStrokeMenu() {
    strokeMenu.removeAll() ;
    if(isStrokeActive()) {
      strokeMenu.add(offItem) ;
      strokeMenu.addSeparator() ;
      strokeMenu.add(colorItem) ;
      strokeMenu.add(widthItem) ;
    } else {
      strokeMenu.add(onItem) ;
    }
  }
  
  /**
   * Live side panel. While load runs, adjustingControls is true, so the listeners ignore the
   * changes load makes to the checkbox, well and slider instead of writing them back to the
   * editor.
   */
  public static class SimplePanel extends JPanel {

    boolean adjustingControls ;

    JCheckBox checkbox ;
    JLabel colorLabel ;
    JLabel sliderLabel ;
    ColorWell colorWell ;
    FloatSlider slider ;
    ChangeListener changeListener ;
    ActionListener actionListener ;
    final FRStrokeEditor editor ;

    public void load() {
        adjustingControls = true ;
        boolean active = editor.isStrokeActive() ;
        checkbox.setSelected(active) ;
        MiscAWT.setEnabled(this,active,new Component[] { checkbox }) ;
        Paint p = editor.getStrokePaint() ;
        Dimension d = slider.getPreferredSize() ;
        // Each load forces a preferred width of 50, overriding the 40 set in the constructor.
        d.width = 50 ;
        slider.setPreferredSize(d) ;

        // Only a plain Color can be shown in the well. For any other paint the well and its label
        // are hidden rather than showing a stale color.
        if(p instanceof Color) {
          colorWell.setColor((Color) p) ;
          colorWell.setVisible(true) ;
          colorLabel.setVisible(true) ;
        } else {
          colorWell.setVisible(false) ;
          colorLabel.setVisible(false) ;
        }


        float width = editor.getStrokeWidth() ;
        // Widths below 0.2, the low value the slider is built with, show as 0.2. For example, a
        // width of 0 puts the slider at 0.2.
        slider.setFloatValueSafely(Math.max(.2f, width)) ;

        adjustingControls = false ;
    }

    public SimplePanel(FRStrokeEditor editor) {
        super(new GridBagLayout()) ;

        this.editor = editor ;

        adjustingControls = false ;

        checkbox = new JCheckBox(
                  Strings.getDefaultStrings().get("STROKE_LABEL")) ;
        colorLabel = new JLabel(Strings.getDefaultStrings().get(
                  "STROKE_COLOR_LABEL")) ;
        sliderLabel = new JLabel(Strings.getDefaultStrings().get(
                  "STROKE_WIDTH_LABEL")) ;
        colorWell = new ColorWell(Color.black) ;
        slider = new FloatSlider(0.2f,20f) ;

        changeListener = new ChangeListener() {
          public void stateChanged(ChangeEvent e) {
            // Skips the events that load's own writes fire.
            if(adjustingControls) return ;
            // A press on the slider clears eventKey; the first move then sets a new one, which
            // the later moves of the same drag share.
            if(editor.eventKey == null) editor.eventKey = new Object() ;
            editor.setStrokeWidth(slider.getFloat(),editor.eventKey) ;
          }
        };

        actionListener = new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if(adjustingControls) return ;
            Object src = e.getSource() ;
            if(src == colorWell) {
              // The color well does not create a key. It passes whatever eventKey holds, which is
              // null right after a press.
              editor.setStrokePaint(colorWell.getColor(),editor.eventKey) ;

            } else if(src == checkbox) {
              // The other controls' enabled state follows this change only on the next load.
              editor.setStrokeActive(checkbox.isSelected()) ;
            }
          }
        };

        // A press on either control clears eventKey, so each new gesture starts a new key.
        colorWell.addMouseListener(editor.eventKeyMouseListener) ;
        slider.addMouseListener(editor.eventKeyMouseListener) ;

        GridBagConstraints c = new GridBagConstraints() ;

        c.anchor = GridBagConstraints.WEST ;

        c.gridx = 0 ;
        c.gridy = 0 ;
        c.weightx = 1 ;
        c.weighty = 1 ;
        c.insets = normalInsets ;
        // The checkbox spans both columns, above the label column and the control column.
        c.gridwidth = 2 ;
        add(checkbox,c) ;

        c.gridwidth = 1 ;
        c.gridy++ ;
        c.gridx = 0 ;
        c.anchor = GridBagConstraints.WEST ;
        c.insets = indentInsets ;
        c.weightx = 0 ;
        add(colorLabel,c) ;

        c.gridx++ ;
        c.anchor = GridBagConstraints.WEST ;
        c.insets = normalInsets ;
        add(colorWell,c) ;

        c.gridy++ ;
        c.gridx = 0 ;
        c.anchor = GridBagConstraints.WEST ;
        c.insets = indentInsets ;
        add(sliderLabel,c) ;

        c.gridx++ ;
        c.anchor = GridBagConstraints.WEST ;
        c.fill = GridBagConstraints.HORIZONTAL ;
        // The slider spans two columns, fills horizontally and takes weightx 1, so it absorbs the
        // remaining width of its row.
        c.gridwidth = 2 ;
        c.insets = normalInsets ;
        c.weightx = 1 ;
        add(slider,c) ;

        slider.addChangeListener(changeListener) ;

        colorWell.addActionListener(actionListener) ;
        checkbox.addActionListener(actionListener) ;

        MouseInputAdapter backgroundJobListener = new MouseInputAdapter() {
        };
        slider.addMouseListener(backgroundJobListener) ;
        slider.addMouseMotionListener(backgroundJobListener) ;

        Dimension d = slider.getPreferredSize() ;
        d.width = 40 ;
        slider.setPreferredSize(d) ;

        Editor.setFont(this,preferedFont,null) ;

        checkbox.setToolTipText(Strings.getDefaultStrings().get("STROKE_LABEL_TIP")) ;
        colorWell.setToolTipText(Strings.getDefaultStrings().get("STROKE_COLOR_TIP")) ;
        slider.setToolTipText(Strings.getDefaultStrings().get("STROKE_WIDTH_TIP")) ;

    }

  }

  /**
   * Built during field initialization, before the constructor body runs. The SimplePanel
   * constructor reads eventKeyMouseListener, which is already set because it is declared above. If
   * it were declared after this line, the panel would be handed null, and the key reset would be
   * lost.
   */
  SimplePanel simplePanel = new SimplePanel(this) ;
  DocumentManager docManager ;
  SelectionModel selectionModel ;
  FRWindow frw ;
  public FRStrokeEditor(FRWindow f, DisplaysPanels displayer) {
    super(f.getSelectionModel(),f.getDocumentManager(),displayer) ;
    this.frw = f ;
    this.selectionModel = f.getSelectionModel() ;
    this.displayer = displayer ;
    docManager = f.getDocumentManager() ;

    extractStroke.addActionListener(menuItemListener);
    docManager.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Object src = e.getSource() ;
        // strokeMenu is null until the first updateObjectMenu call, and there is nothing to
        // refresh before then.
        if(src instanceof SetStrokeAction && strokeMenu != null) {
          updateStrokeMenu() ;
        }
      }
    });
  }

  public boolean shouldShow() {
    if(frw.isCaptureMode()) return false ;
    return super.shouldShow() ;
  } 

  /**
   * The "library member" and VisualGroup checks apply only to VisualMember objects. Every other
   * object goes straight to the inherited test.
   */
  public boolean acceptsObject(Object obj) {
    if(obj instanceof VisualMember) {
      if(((VisualMember)obj).getValue("library member") != null) return false ;
      if(obj instanceof VisualGroup) return false ;
    }
    return super.acceptsObject(obj) ;
  } 

  public void updatePanel() {
    simplePanel.load() ;
    // A null leading selection is not a HasMultipleStrokes, so it does not block extraction.
    boolean isGroup = selectionModel.getLeadingSelection() instanceof HasMultipleStrokes ;
    extractStroke.setEnabled((isStrokeActive() && !isGroup)) ;
  }

  public JPanel getPanel() {
    return simplePanel ;
  }

}
