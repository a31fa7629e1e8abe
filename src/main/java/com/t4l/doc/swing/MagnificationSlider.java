/*
 * A zoom control that keeps a slider, a percent field and the current VisualCanvasPanel showing
 * one magnification between 0.1 and 10. A slider or field edit goes through setMagnification,
 * which stores the value, rewrites both widgets and pushes the value to the current panel. The
 * adjusting counters make the widgets' own change events ignored while the code sets them, so an
 * update does not feed back into itself. A WeakHashMap remembers each panel's last magnification,
 * so switching panels restores it. The round button opens a popup of zoom commands, which, like
 * the zoom methods, pass the call on to the ApplicationFrame.
 */
package com.t4l.doc.swing;

import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.IntegerPanel;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class MagnificationSlider extends JPanel {

  LocalizedLabel label = new LocalizedLabel(Strings.getDefaultStrings(),
                                            "ApplicationFrame.ZoomLabel");

  FloatSlider slider = new FloatSlider(0.0f, 1.0f);

  /**
   * The field holds a percentage, so 10 to 1000 matches the 0.1 to 10 magnification range that
   * setMagnification clamps to.
   */
  IntegerPanel intPanel= new IntegerPanel(10 /*min*/,
                                          1000 /*max*/,
                                          100 /*curr*/,
                                          5 /*width*/);

  Icon moreIcon;
  JButton moreButton;

  JPopupMenu popup = new JPopupMenu();
  
  /**
   * Lays out label, slider, field and button in one row, with only the slider taking extra width.
   */
  public MagnificationSlider(ApplicationFrame frame) {
    super(new GridBagLayout());

		moreIcon = new ImageIcon(MagnificationSlider.class.getResource("resources/small_round_button.png"));
    moreButton = new JButton(moreIcon);

    this.frame = frame;

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 0;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets = new Insets(3, 3, 3, 3);
    add(label, constraints);

    constraints.gridx++;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    add(slider, constraints);

    constraints.gridx++;
    constraints.weightx = 0;
    constraints.fill = GridBagConstraints.NONE;
    add(intPanel, constraints);

    constraints.gridx++;
    add(moreButton, constraints);

    moreButton.setBorderPainted(false);
    moreButton.setContentAreaFilled(false);

    slider.addChangeListener(sliderListener);
    intPanel.addChangeListener(intPanelListener);
    
    // set up that little popup menu

    zoomToEverything = new JMenuItem(Strings.getDefaultStrings().get("ApplicationFrame.ZoomToEverthingMenu"));
    zoomToFit = new JMenuItem(Strings.getDefaultStrings().get("ApplicationFrame.ZoomToFitMenu"));
    zoomToSize = new JMenuItem(Strings.getDefaultStrings().get("ApplicationFrame.ZoomToSizeMenu"));

    if (frame.includeZoomToEverything()) {
      popup.add(zoomToEverything);
    }
    popup.add(zoomToFit);
    popup.add(zoomToSize);

    zoomToEverything.addActionListener(popupListener);
    zoomToFit.addActionListener(popupListener);
    zoomToSize.addActionListener(popupListener);

    // Keeps the slider's preferred height but fixes its preferred width at 100 pixels.
    Dimension size = slider.getPreferredSize();
    size.width = 100;
    slider.setPreferredSize(size);

    moreButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (popup.isVisible()) {
          popup.setVisible(false);
        } else {
          Dimension dim = popup.getPreferredSize();
          // A negative y equal to the popup's height places the menu directly above the button
          // instead of covering it.
          popup.show(moreButton, 0, 0-dim.height);
        }
      }
    });
  }

    /**
     * Nonzero only while setSliderValue runs, so sliderListener ignores the change events caused
     * by its own setFloatValue calls.
     */
    private int adjustingSlider = 0;
      
  /**
   * Maps the 0 to 1 slider onto two linear halves: 0 to 0.5 gives 0.1 to 1, and 0.5 to 1 gives 1
   * to 10. For example, 0.25 gives (0.5 * 90 + 10) / 100 = 0.55, and 0.75 gives (0.5 * 900 + 100)
   * / 100 = 5.5.
   */
  public float getSliderValue() {
    float value = slider.getFloatValue();

    if (value < 0.5) {
      value *= 2;
      value *= 90;
      value += 10;
      return value / 100f;
    }
    
    // Upper half: 0.5 maps to 1.0 and 1.0 maps to 10.0.
    value = value - 0.5f;

    value *= 2;

    value *= 900;

    value += 100;

    return value / 100f;
  }

  /**
   * Inverse of getSliderValue. 0.55 gives (0.45 / 0.9) / 2 = 0.25, and 5.5 gives (4.5 / 9) / 2 +
   * 0.5 = 0.75.
   */
  public void setSliderValue(float magnification) {
    adjustingSlider++;

    // Clamps to the range the slider can show, so out-of-range values pin the knob to an end.
    if (magnification < 0.1f) magnification = 0.1f;
    if (magnification > 10f) magnification = 10f;

    if (magnification < 1) {
      float value = magnification;
      value -= .1f;
      value = (float)(value / .9);
      slider.setFloatValue(value / 2);
    }
    else {
      float value = magnification;
      value -= 1f;
      value /= 9f;
      slider.setFloatValue((value / 2) + .5f);
    }

    adjustingSlider--;
  }

  /**
   * Updates the magnification only for user moves of the slider, not for moves made by
   * setSliderValue.
   */
  ChangeListener sliderListener = new ChangeListener() {
    public void stateChanged(ChangeEvent e) {
      if (adjustingSlider > 0) return;
      setMagnification(getSliderValue());
    }
  };

  /**
   * Nonzero only while setMagnification writes the field, so intPanelListener ignores that write.
   */
  private int adjustingIntPanel = 0;
  
  ChangeListener intPanelListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if (adjustingIntPanel > 0) return;
          // Turns the percent into a magnification, so 250 becomes 2.5.
          float value = intPanel.getInt() / 100f;
          setMagnification(value);
      }
  };

  float magnification = 1f;

  public float getMagnification() {
    return magnification;
  }
  
  public void setMagnification(float newMagnification) {
    setMagnification(newMagnification, false);
  }


  private int adjustingVCP = 0;
  /**
   * Maps each VisualCanvasPanel seen so far to its last known magnification as a Float. Weak keys
   * let a discarded panel drop out of the map.
   */
  WeakHashMap table = new WeakHashMap();
  VisualCanvasPanel currentVCP;

  /**
   * Records a magnification change from any panel that has been attached, but moves the widgets
   * only when it comes from the current panel. Forcing the update makes sure both widgets get
   * rewritten.
   */
  PropertyChangeListener vcpListener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent e) {

      if (e.getPropertyName().equals("magnification")) {
        VisualCanvasPanel vcp = (VisualCanvasPanel)e.getSource();
        table.put(vcp, new Float(vcp.getMagnification()));
        if (vcp == currentVCP) {
          setMagnification((float)vcp.getMagnification(), true);
        }
      }
    }
  };
  
  /**
   * Without forceUpdate, an unchanged value returns at once. Otherwise it updates the field, the
   * slider and the current panel, writing to the panel only when the panel's value differs and
   * lies in 0.1 to 10.
   */
  private void setMagnification(float newMagnification,
                                boolean forceUpdate) {

    if ((!forceUpdate) && (newMagnification == magnification)) {
      return;
    }

    magnification = newMagnification;

    setSliderValue(newMagnification);

    adjustingIntPanel++;

    // Rounds to the nearest percent, so 1.234 becomes 123.4 + 0.5 = 123.9, which gives 123. It
    // then clamps to the field's range.
    int intValue = (int)((newMagnification * 100f) + .5f);

    if (intValue < 10) intValue = 10;
    if (intValue > 1000) intValue = 1000;

    intPanel.setInt(intValue);

    adjustingIntPanel--;

    if (currentVCP != null) {

      float vcpMagnification = (float)currentVCP.getMagnification();

      // Skipping equal values avoids needless writes when the panel itself reported this
      // magnification through vcpListener.
      if ((vcpMagnification != newMagnification) &&
          (newMagnification >= .1) && (newMagnification <= 10)) {
          adjustingVCP++;
          currentVCP.setMagnification(newMagnification);
          adjustingVCP--;
      }
    }
    else {
      // The widgets and the stored value have already changed, but no panel receives the new
      // magnification.
      System.out.println("Can't set magnification, the current VCP is null.");
    }
  }

  /**
   * A null panel disables the whole control. Otherwise the control shows that panel's
   * magnification.
   */
  public void setVisualCanvasPanel(VisualCanvasPanel vcp) {
    currentVCP = vcp;

    MiscAWT.setEnabled(this, vcp != null);

    if (vcp == null) return;

    Float cached = (Float)table.get(vcp);
    // On first sight of a panel, cache it and listen for its changes. The listener is added only
    // here, so each panel gets it once.
    if (cached == null) {
      table.put(vcp, new Float(vcp.getMagnification()));
      vcp.addPropertyChangeListener(vcpListener);
      setMagnification((float)vcp.getMagnification(), true);
    }
    else {
      // Uses the cached value, which vcpListener keeps in step with the panel's own changes.
      setMagnification(cached.floatValue(), true);
    }
  }

  protected Vector listeners;

  public void addChangeListener(ChangeListener l) {
    if (listeners == null) listeners = new Vector();
    listeners.add(l);
  }

  public void removeChangeListener(ChangeListener l) {
    if (listeners == null) return;
    listeners.remove(l);
  }

  /**
   * Sends each registered listener a new event with this panel as source. A failing listener only
   * prints its stack trace, and the rest are still called.
   */
  protected void fireChangeListener() {
    if (listeners == null) return;

    for (int i = 0; i < listeners.size(); i++) {
      ChangeListener l = (ChangeListener)listeners.get(i);
      try {
        l.stateChanged(new ChangeEvent(this));
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  JMenuItem zoomToEverything, zoomToFit, zoomToSize;

  /**
   * Works out which menu item fired by comparing identity with the three item fields.
   */
  ActionListener popupListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // nothing to zoom without a current VCP
        if (currentVCP == null) return;
        // get the source of the action event
        Object src = e.getSource();

        if (src == zoomToEverything) {
          zoomEverything();
        }
        else if (src == zoomToFit) {
          zoomToFit();
        }
        else if (src == zoomToSize) {
          zoom100();
        }
      }
    };

  ApplicationFrame frame;

  /**
   * The zoom methods do no work here and pass each request on to the frame.
   */
  public void zoomEverything() {
    frame.zoomEverything();
  }

  public void zoomToFit() {
    frame.zoomToFit();
  }

  public void zoom100() {
    frame.zoom100();
  }

  public void zoomIn() {
    if (Tech4Learning.isDebugging())
      System.out.println("Magnification Slider: received request to zoom in");

    frame.zoomIn();
  }

  public void zoomOut() {
    if (Tech4Learning.isDebugging())
      System.out.println("Magnification Slider: received request to zoom out");

    frame.zoomOut();
  }
  
}
