/*
 * Supplies the shared panel and behaviour for editors that change the color of a ColorObservable.
 * The panel holds a color well and palette bound to the observable, plus an eyedropper toggle and
 * a color-dialog button. getPanel builds the panel lazily, and building it also creates the two
 * buttons, which send their clicks to one listener. The eyedropper keeps its state as a transient
 * value on the frame's canvas. The dialog uses a chooser panel cached per frame and pushes color
 * changes into the observable until it closes.
 */
package com.t4l.editor.gui;

import com.t4l.OSTricks;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.ColorObservable;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractColorObservableEditor extends Editor {

  ToolbarButton eyedropper;
  ToolbarButton colorDialog;
  
  /**
   * Toggles the canvas's eyedropper mode or opens the color dialog, depending on which button
   * fired.
   */
  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == eyedropper) {
        VisualCanvas vc = frame.getCanvas();

        if (vc != null) {
          boolean v = false;

          if (vc != null && vc.getValue("key.eyedropper.mode") != null) {
            v = ((Boolean) vc.getValue("key.eyedropper.mode")).booleanValue();
          }

          // Flips the current mode, treating an unset value as false, so the first click turns it
          // on.
          vc.setTransientValue("key.eyedropper.mode", new Boolean(!v));

          // The marker value means only one property listener is added per canvas, however often
          // the button is clicked.
          if (vc.getTransientValue("key.eyedropper.listener") == null) {
            // Keeps the button's selected state in step with the canvas's eyedropper mode whenever
            // that property changes.
            vc.addPropertyChangeListener(new PropertyChangeListener() {
              public void propertyChange(PropertyChangeEvent e) {

                VisualCanvas vc = (VisualCanvas) e.getSource();

                if (e.getPropertyName().equals("key.eyedropper.mode")) {
                  boolean v = ((Boolean) vc.getValue("key.eyedropper.mode")).booleanValue();
                  eyedropper.setSelected(v);
                }
              }
            });
            vc.setTransientValue("key.eyedropper.listener", "added");
          }
        }

      } else if (e.getSource() == colorDialog) {
        showDialog();
      }
    }
  };

  ApplicationFrame frame;

  /**
   * Lays out the color well above a vertical toolbar holding the two buttons. The palette sits to
   * their right, spans three rows and takes the spare width.
   */
  static class SimplePanel extends JPanel implements Localizable {

    EditorColorWell colorWell;
    EditorColorPalette colorPalette;
    final AbstractColorObservableEditor owner;
    public void updatePanel() {
    }
    public SimplePanel(AbstractColorObservableEditor editor) {

      super(new GridBagLayout());

      owner = editor;
      int pad;

      // Button padding is 0 on Windows and Linux and 1 elsewhere.
      if (OSTricks.usingWindows || OSTricks.usingLinux) {
        pad = 0;
      } else {
        pad = 1;
      }

      // Creating a panel assigns the editor's button fields, so the action listener can only match
      // these buttons once a panel exists.
      editor.eyedropper = new ToolbarButton("editor/gui/resources/eyedropper.png", "", Strings.getDefaultStrings().get("eyedropperToolTip"), pad, false, true);
      editor.eyedropper.addActionListener(editor.actionListener);
      
      editor.colorDialog = new ToolbarButton("editor/gui/resources/colorwheel.png", "", Strings.getDefaultStrings().get("colorDialogToolTip"), pad, false, false);
      editor.colorDialog.addActionListener(editor.actionListener);

      colorWell = new EditorColorWell(null, editor.observable);
      colorWell.setOpaque(false);
      colorPalette = new EditorColorPalette(editor.observable);
      colorPalette.setOpaque(false);

      JToolBar weeToolbar = new JToolBar();
      weeToolbar.setOrientation(SwingConstants.VERTICAL);
      weeToolbar.setFloatable(false);
      weeToolbar.add(editor.eyedropper);
      weeToolbar.add(editor.colorDialog);

      JPanel innerPanel = new JPanel(new GridBagLayout());

      GridBagConstraints c = new GridBagConstraints();

      c.gridx = 0; c.gridy = 0;
      c.insets = normalInsets;
      c.weightx = 0; c.weighty = .5;
      c.fill = GridBagConstraints.BOTH;
      innerPanel.add(colorWell, c);

      c.gridy++;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.NORTH;
      c.gridheight = 2;
      c.weighty = 1;

      innerPanel.add(weeToolbar, c);

      c.gridx++;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill = GridBagConstraints.BOTH;
      c.gridheight = 3;
      innerPanel.add(colorPalette, c);

      c.gridx = 0; c.gridy = 0; c.gridheight = 1; c.gridwidth = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1; c.weighty = 0;
      c.anchor = GridBagConstraints.SOUTH;
      add(innerPanel, c);

    }
    public void updateLocale(Locale l) {

    }

  }

  ColorObservable observable;

  public AbstractColorObservableEditor(ApplicationFrame frame, ColorObservable observable) {
    super(frame.getSelectionModel());
    this.frame = frame;
    this.observable = observable;
  }

  public ColorObservable getObservable() {
    return observable;
  }

  /**
   * An existing panel is rebuilt so its well and palette bind to the new observable. With no panel
   * yet, getPanel builds one later.
   */
  public void setObservable(ColorObservable observable) {
    this.observable = observable;
    if (simplePanel != null) {
      simplePanel = new SimplePanel(this);
    }
  }
  
  public abstract boolean acceptsObject(Object obj);

  SimplePanel simplePanel;
  public JPanel getPanel() {
    if (simplePanel==null) {
      simplePanel = new SimplePanel(this);
    }

    return simplePanel;
  }

  /**
   * Needs the panel to exist already, because it writes straight into the palette's grid.
   */
  public void setColor(Color c) {
    simplePanel.colorPalette.grid.setColor(c);
  }

  /**
   * Checks leaf objects rather than the raw selection, and requires at least one of them.
   */
  public boolean shouldShow() {
    Object[] obj = getSelectionModel().getLeafObjects();

    for (int i=0; i<obj.length; i++) {
      if (!acceptsObject(obj[i])) {
        return false;
      }
    }

    if (obj.length>0) return true;
    return false;
  }

  public void updatePanel() {
    if (simplePanel==null) return;
    
    simplePanel.updatePanel();
  }

  /**
   * Caches one chooser panel per frame. A null frame is stored under nullKey because Hashtable
   * does not accept null keys.
   */
  static Hashtable colorChooserTable = new Hashtable();

  static Object nullKey = new Object();

  private static SimpleColorChooserPanel getColorChooserPanel(javax.swing.JFrame w) {
    Object hashKey = w;

    if (hashKey == null) {
      hashKey = nullKey;
    }

    SimpleColorChooserPanel p =
         (SimpleColorChooserPanel) colorChooserTable.get(hashKey);

    if (p == null) {
      p = new SimpleColorChooserPanel(Color.black);
      colorChooserTable.put(hashKey, p);
    }

    return p;
  }

  /**
   * The observable's current paint is saved first, so a cancelled dialog can put it back even when
   * it is not a plain Color.
   */
  public void showDialog() {
    SimpleColorChooserPanel colorChooserPanel = getColorChooserPanel(frame);

    Paint oldColor = observable.getColor();

    if (oldColor instanceof Color) {
      colorChooserPanel.setSavedColor( (Color) oldColor);
    }

    // While the dialog is showing, dialogListener copies each color change into the observable.
    // Removing it in finally keeps the shared cached panel from collecting listeners across
    // dialogs.
    colorChooserPanel.addChangeListener(dialogListener);

    int i;
    try {
      i = colorChooserPanel.showDialog(frame, colorChooserPanel.getDialogTitle(),
           true, false);
    } finally {
      colorChooserPanel.removeChangeListener(dialogListener);
    }

    // 1 means the dialog was confirmed; otherwise restore the old color
    if (i == 1) {
      observable.setColor(colorChooserPanel.getSavedColor());
    } else {
      observable.setColor(oldColor);
    }
  }

  ChangeListener dialogListener = new ChangeListener() {
    public void stateChanged(ChangeEvent e) {
      Object src = e.getSource();
      if (src instanceof SimpleColorChooserPanel) {
        observable.setColor( ( (SimpleColorChooserPanel) src).getColor());
      }
    }
  };
}
