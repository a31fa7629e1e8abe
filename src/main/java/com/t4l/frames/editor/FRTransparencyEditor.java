/*
 * Adapts the transparency editor to the frames window with an opacity slider panel and an
 * object-menu item that opens a percent dialog. Slider positions 0..100 are divided down to 0..1
 * and sent to setTransparency with an eventKey that mouse presses and key presses on the slider
 * reset, so each gesture gets its own key. Dialog saves pass null instead. The slider reads alpha
 * from the leading selection when it implements HasTransparency, while the dialog reads the
 * editor's getTransparency. Both are hidden while the window is in capture mode.
 */
package com.t4l.frames.editor;

import com.t4l.awt.HasTransparency;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.editor.TransparencyEditor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRTransparencyEditor extends TransparencyEditor {

  DocumentManager docManager ;
  SelectionModel selectionModel ;
  FRWindow frw ;

  public FRTransparencyEditor (FRWindow f) {
    super(f.getSelectionModel(), f.getDocumentManager()) ;
    this.frw = f ;
    docManager = f.getDocumentManager() ;
    selectionModel = f.getSelectionModel() ;
  }

  /**
   * Null after a mouse or key press on the slider. The first change after that stores a fresh
   * Object here, and the following changes reuse it until the next press.
   */
  Object eventKey ;

  MouseListener eventKeyMouseListener =
  new MouseAdapter() {
    public void mousePressed(MouseEvent e) {
      eventKey = null ;
    }
  };

  KeyListener eventKeyKeyListener =
  new KeyAdapter() {
    public void keyPressed(KeyEvent e) {
      eventKey = null ;
    }
  };

  /**
   * Runs before the constructor body, after both listener fields above are set, since SimplePanel
   * registers them on the slider. selectionModel is still null at this point, but only updatePanel
   * reads it.
   */
  SimplePanel simplePanel = new SimplePanel(this) ;

  static class SimplePanel extends JPanel {

    boolean adjustingControls  ;

    JSlider slider ;
    ChangeListener changeListener ;

    final FRTransparencyEditor editor  ;

    public SimplePanel(final FRTransparencyEditor editor) {
        super(new GridBagLayout()) ;
        this.editor = editor ;

        adjustingControls  = false ;

        changeListener = new ChangeListener() {
          public void stateChanged(ChangeEvent e) {
            // Ignores the events that updatePanel's own setValue fires.
            if(adjustingControls) return ;
            // Maps the slider's 0..100 to 0..1; for example, position 75 gives 0.75.
            float transparency = slider.getValue()/100.0f ;
            if(editor.eventKey == null) editor.eventKey = new Object() ;
            editor.setTransparency(transparency, editor.eventKey) ;
          }
        };


        GridBagConstraints c = new GridBagConstraints() ;

        c.fill = GridBagConstraints.NONE ;
        c.gridx = 0 ;
        c.gridy = 0 ;
        c.weightx = 0 ;
        c.weighty = 1 ;
        c.insets = normalInsets ;

        add(new JLabel(Strings.getDefaultStrings().getString("OPACITY_LABEL")),c) ;
        // A 5-pixel left gap separates the label from the slider.
        c.insets = new Insets(0,5,0,0) ;
        c.gridx ++ ;

        c.fill = GridBagConstraints.BOTH ;
        slider = new BetterSlider(0,100) ;

        slider.addMouseListener(editor.eventKeyMouseListener) ;
        slider.addKeyListener(editor.eventKeyKeyListener) ;

        Dimension d = slider.getPreferredSize() ;
        d.width = 40 ;
        slider.setPreferredSize(d) ;
        c.weightx = 1 ;

        add(slider,c) ;

        slider.addChangeListener(changeListener) ;

        Editor.setFont(this,preferedFont,null) ;
        slider.setToolTipText(Strings.getDefaultStrings().get("OPACITY_TIP")) ;

    }

    public void updatePanel() {
      adjustingControls = true ;
      Object leading = editor.selectionModel.getLeadingSelection() ;
      // When the leading selection has no transparency, the slider keeps its previous position.
      if(leading != null && leading instanceof HasTransparency) {
        float alpha = ((HasTransparency)leading).getAlpha() ;
        // Rounds to the nearest step. For example, alpha 0.456 gives 45.6 + 0.5 = 46.1, which
        // truncates to 46.
        slider.setValue((int)(alpha * 100+.5)) ;
      }
      adjustingControls = false ;
    }
  }

  public boolean shouldShow() {
    if(frw.isCaptureMode()) return false ;
    return super.shouldShow() ;
  } 

  public JPanel getPanel() {
    return simplePanel ;
  }

  public void updatePanel() {
    simplePanel.updatePanel() ;
  }

  /**
   * Dialog content for typing opacity as a whole percent. load and isDirty both use
   * currentPercent, so they compare the same rounded value.
   */
  static class DialogPanel extends SaveablePanel {
    FloatPanel opacityField ;
    JLabel opacityLabel ;
    JLabel percentLabel ;
    final FRTransparencyEditor editor ;

    public DialogPanel(FRTransparencyEditor editor) {
      this.editor = editor ;
      opacityField = new FloatPanel(3,0,100,20,1) ;
      opacityLabel = new JLabel(Strings.getDefaultStrings().get("TRANSPARENCY_LABEL")) ;
      percentLabel = new JLabel(Strings.getDefaultStrings().get("TRANSPARENCY_PERCENT_LABEL")) ;
      setLayout(new GridBagLayout()) ;
      GridBagConstraints c = new GridBagConstraints() ;
      c.gridx = 0 ;
      c.gridy = 0 ;
      c.weightx = 0 ;
      c.weighty = 1 ;
      c.insets = new Insets(3,3,3,3) ;
      add(opacityLabel,c) ;
      c.gridx++ ;
      add(opacityField,c) ;
      c.gridx++ ;
      add(percentLabel,c) ;
      c.gridx++ ;
      c.weightx = 1 ;
      add(new JPanel(),c) ;
    }

    protected String getRevertText() {
      return null ;
    }

    private int currentPercent() {
      // Rounds to a whole percent and clamps it to 0..100: 1.2 gives 120, returned as 100.
      int i = (int)(editor.getTransparency() * 100 + .5) ;
      if(i < 0) i = 0 ;
      if(i > 100) i = 100 ;
      return i ;
    }

    public void load() {
      opacityField.setFloat(currentPercent()) ;
    }

    public boolean isDirty() {
      // A field left as loaded is not dirty. For example, transparency 0.456 loads as 46, and 46
      // == 46.
      if(opacityField.getFloat() != currentPercent()) return true ;
      return false ;
    }

    public boolean save() {
      // Percent back to a fraction, so 46 becomes 0.46. The null key keeps the dialog save apart
      // from slider gestures.
      editor.setTransparency(opacityField.getFloat() / 100.0f,null) ;
      return true ;
    }

  }

  JMenuItem menuItem ;
  public void updateObjectMenu(JMenu objectMenu) {
    // The separator is added only when items already exist, so the menu never starts with one.
    if(objectMenu.getItemCount() > 0) objectMenu.addSeparator() ;
    // The item and its listener are made once. The DialogPanel is created on the first click,
    // reused afterwards and reloaded before each showing.
    if(menuItem == null) {
      menuItem = new JMenuItem(Strings.getDefaultStrings().get("TRANSPARENCY_MENU_ITEM")) ;
      menuItem.addActionListener(new ActionListener() {
        DialogPanel dp ;
        public void actionPerformed(ActionEvent e) {
          if(dp == null) dp = new DialogPanel(FRTransparencyEditor.this) ;
          dp.load() ;
          dp.showDialog(frw,Strings.getDefaultStrings().get("TRANSPARENCY_DIALOG_TITLE")) ;
        }
      });
    }
    objectMenu.add(menuItem) ;
  }
}
