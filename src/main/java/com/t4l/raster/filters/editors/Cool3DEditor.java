/*
 * Builds a Swing panel that edits a Cool3D filter: six toggle buttons choose a shape, and eight
 * push buttons change rotation and camera location, repeating for as long as the mouse is held
 * down. The editor owns the button fields and the adjustingControls flag, and its nested
 * SimplePanel creates the buttons, writes them back into those fields and lays them out. Shape
 * buttons and the repeat thread both feed one ActionListener. Each action writes X, Y and Z
 * rotation and camera location through Cool3D's static setters, then calls fireChangeListener.
 */
package com.t4l.raster.filters.editors;

import com.t4l.OSTricks;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.plaf.mac.SquareButtonUI;
import com.t4l.plaf.windows.RoundedXPButtonUI;
import com.t4l.raster.filters.Cool3D;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A class to control Cool3D
 */
public class Cool3DEditor extends ImageFilterEditor {
  /**
   * Tooltip keys for the control buttons, each wrapped with Strings.getDefaultStrings(); the
   * numbers follow the 3x3 grid in rotationControls, where position 5, the centre cell, gets no
   * button.
   */
  private static String CONTROL_BUTTON1_TIP = "Cool3D.CounterClockwise";
  private static String CONTROL_BUTTON2_TIP = "Cool3D.Up";
  private static String CONTROL_BUTTON3_TIP = "Cool3D.Clockwise";
  private static String CONTROL_BUTTON4_TIP = "Cool3D.Left";
  private static String CONTROL_BUTTON6_TIP = "Cool3D.Right";
  private static String CONTROL_BUTTON7_TIP = "Cool3D.Out";
  private static String CONTROL_BUTTON8_TIP = "Cool3D.Down";
  private static String CONTROL_BUTTON9_TIP = "Cool3D.In";
  
  /**
   * Keys handed to LocalizedLabel for the two row captions on the left side of the panel.
   */
  String SHAPELABEL_KEY = "Cool3D.Shape"; 
  String CONTROLSLABEL_KEY = "Cool3D.Controls"; 

  /**
   * Kept next to the superclass's filter field; setImageFilter replaces both together so the two
   * references stay the same object.
   */
  Cool3D filter;
  /**
   * Starting shape that setupShapeButtons matches against the Cool3D constants, so with this
   * default the cube toggle starts selected.
   */
  String shape = Cool3D.CUBE;
  float xrot = 0.0f;
  float yrot = 0.0f;
  float zrot = 0.0f;
  int camloc = 0;
    
  /**
   * Amount written to one rotation axis by each control action; the button picks the sign, e.g.
   * CONTROL_BUTTON1 sets X to -0.15 and CONTROL_BUTTON3 sets it to +0.15.
   */
  float rotspeed = 0.15f;
  int EFFECT_MIN = 0;
  int EFFECT_MAX = 100;
  int EFFECT_INIT = 50;

  /**
   * Null until the SimplePanel constructor assigns them, which happens inside this editor's
   * constructor.
   */
  LocalizedToggleButton CUBE_BUTTON;
  LocalizedToggleButton SPHERE_BUTTON;
  LocalizedToggleButton CONE_BUTTON;
  LocalizedToggleButton PYRAMID_BUTTON;
  LocalizedToggleButton GEM_BUTTON;
  LocalizedToggleButton CYLINDER_BUTTON;

  /**
   * Grid positions 1 to 9 as placed by rotationControls; every field except CONTROL_BUTTON5 is
   * created and placed by SimplePanel.
   */
  LocalizedButton CONTROL_BUTTON1;
  LocalizedButton CONTROL_BUTTON2;
  LocalizedButton CONTROL_BUTTON3;
  LocalizedButton CONTROL_BUTTON4;
  LocalizedButton CONTROL_BUTTON5;
  LocalizedButton CONTROL_BUTTON6;
  LocalizedButton CONTROL_BUTTON7;
  LocalizedButton CONTROL_BUTTON8;
  LocalizedButton CONTROL_BUTTON9;
  
  SimplePanel simplePanel;
    
  /**
   * The panel is built last and writes its buttons back into this editor, so all button fields are
   * set once construction returns.
   */
  public Cool3DEditor(Cool3D filter) {
    super(filter);
    this.filter = filter;

    simplePanel = new SimplePanel(this);
  }
  
  /**
   * Raised while an action runs or while updatePanel resets the filter; both listeners return
   * early while it is true, so events arriving during that work are dropped rather than handled
   * twice.
   */
  boolean adjustingControls = false;
    
  /**
   * Holds the listeners and the repeat thread that connect the buttons to the editor; one instance
   * is made per editor.
   */
  static class SimplePanel extends JPanel {
    final Cool3DEditor editor;
    FloatSlider amountSlider;
    ActionListener actionListener;
    /**
     * Volatile because the Swing event thread writes it on press and release while the repeat
     * thread reads it on every loop pass.
     */
    volatile boolean mousePressed;
    /**
     * The event the repeat thread replays; its source is the pressed control button, which is what
     * actionListener compares against.
     */
    ActionEvent mouseActionEvent;
    MouseAdapter mouseAdapter;
    Thread controlButtonPressed;
    /**
     * Used only as the Runnable for the new Thread made on each press, since a started Thread
     * object cannot be started again.
     */
    Thread repeater;
    ChangeListener changeListener;

    /**
     * The guard wraps reset so that any action or change event that comes in during the reset is
     * ignored by the listeners.
     */
    public void updatePanel() {
      editor.adjustingControls = true;
      editor.filter.reset();
      editor.adjustingControls = false;
    }
                
    public SimplePanel(final Cool3DEditor editor) {
      super(new GridBagLayout());
      this.editor = editor;
                        
      // Runs on the event thread for shape buttons and on the repeat thread for control buttons,
      // and compares the event source against the editor's button fields.
      actionListener = new ActionListener() {
	  public void actionPerformed(ActionEvent e) {
	    if (editor.adjustingControls) {
	      return;
	    }
	    editor.adjustingControls = true;
                                
	    Object source = e.getSource();

	    // Stays null when a control button is the source, so the filter's shape is left as it is.
	    String nshape = null;
	    if (source == editor.CUBE_BUTTON) { nshape = Cool3D.CUBE; }
	    if (source == editor.SPHERE_BUTTON) { nshape = Cool3D.SPHERE; }
	    if (source == editor.CONE_BUTTON) { nshape = Cool3D.CONE; }
	    if (source == editor.PYRAMID_BUTTON) { nshape = Cool3D.PYRAMID; }
	    if (source == editor.GEM_BUTTON) { nshape = Cool3D.GEM; }
	    if (source == editor.CYLINDER_BUTTON) { nshape = Cool3D.CYLINDER; }
	    if (nshape != null) { // set the shape
	      editor.filter.setShape(nshape);
	    }

	    // Each action starts every axis at zero, so only the pressed button's axis is non-zero;
	    // e.g. CONTROL_BUTTON4 gives X 0, Y 0.15, Z 0.
	    float xrot = 0.0f;
	    float yrot = 0.0f;
	    float zrot = 0.0f;
	    // Camera location is read from the current static value and stepped by 10, e.g. 0 becomes
	    // 10 after one CONTROL_BUTTON7 action and 0 again after one CONTROL_BUTTON9 action.
	    int camloc = Cool3D.getCAM_LOC();
	    if (source == editor.CONTROL_BUTTON1) { xrot = -editor.rotspeed; }
	    if (source == editor.CONTROL_BUTTON2) { zrot =  editor.rotspeed; }
	    if (source == editor.CONTROL_BUTTON3) { xrot =  editor.rotspeed; }
	    if (source == editor.CONTROL_BUTTON4) { yrot =  editor.rotspeed; }
	    if (source == editor.CONTROL_BUTTON6) { yrot = -editor.rotspeed; }
	    if (source == editor.CONTROL_BUTTON7) { camloc += 10; }
	    if (source == editor.CONTROL_BUTTON8) { zrot = -editor.rotspeed; }
	    if (source == editor.CONTROL_BUTTON9) { camloc -= 10; }
                                
	    // All four values are written even when a shape button was the source, so a shape change
	    // also sets all three rotations to zero.
	    Cool3D.setX_ROT(xrot);
	    Cool3D.setY_ROT(yrot);
	    Cool3D.setZ_ROT(zrot);
	    Cool3D.setCAM_LOC(camloc);
	    // The event's source is this listener object, not the panel or the button.
	    editor.fireChangeListener(new ChangeEvent(this));
                                
	    editor.adjustingControls = false;
	  }
	};
      mousePressed = false;
        
      // Fitted only to control buttons; a press starts repeated actions and the release stops
      // them.
      mouseAdapter = new MouseAdapter() {
          public void mousePressed(MouseEvent e) {
            // Consumed so other listeners on the button can see it has already been handled.
            e.consume();
            // Rebuilds the mouse press as an ActionEvent with the same source, time and modifiers,
            // so actionListener can tell which control button is held.
            mouseActionEvent = new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, null, e.getWhen(), e.getModifiers());
            // Set before the thread starts so its loop runs at least once and the first action
            // fires right away.
            mousePressed = true;
            controlButtonPressed = new Thread(repeater);
            controlButtonPressed.start();
          }
                                
          public void mouseReleased(MouseEvent e) {
            // Clearing the flag and interrupting cuts the current 50 ms sleep short, so the loop
            // sees false and ends without another action.
            mousePressed = false;
            controlButtonPressed.interrupt();
          }
	};

      // repeats the pressed control button's action while the mouse is held down
      controlButtonPressed = repeater = new Thread() {
	  // The flag is checked before each action, so a release between actions ends the loop.
	  public void run() {
	    while (mousePressed) {
	      actionListener.actionPerformed(mouseActionEvent);
	      try {
		// A 50 ms pause gives about 20 actions per second; holding CONTROL_BUTTON7 for one second
		// moves camera location by about 200.
		sleep(50);
	      } catch (InterruptedException iex) {
		// The interrupt only ends the sleep early; the loop condition decides whether to go on.
		;
	      }
	    }
	  }
	};

      // Passes events on to the editor unless the guard flag is raised.
      changeListener = new ChangeListener() {
	  public void stateChanged(ChangeEvent e) {
	    if (editor.adjustingControls) {
	      return;
	    }
	    editor.fireChangeListener(e);
	  }
	};

      // Row captions; the shape label sits on row 0 and the controls label on row 1.
      JLabel shapeslabel = new LocalizedLabel(editor.SHAPELABEL_KEY);
      shapeslabel.setOpaque(false);
      JLabel controlslabel = new LocalizedLabel(editor.CONTROLSLABEL_KEY);
      controlslabel.setOpaque(false);

      // Each shape button loads its icon from a resource beside the Cool3D class, takes its
      // tooltip from the matching shape constant, and shares actionListener.
      editor.CUBE_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(
            Cool3D.class.getResource("resources/cool3d/cool3d_cube_button.png")));
      editor.CUBE_BUTTON.addActionListener(actionListener);
      editor.CUBE_BUTTON.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), com.t4l.raster.filters.Cool3D.CUBE));
      editor.CUBE_BUTTON.setOpaque(false);

      editor.SPHERE_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(
            Cool3D.class.getResource("resources/cool3d/cool3d_sphere_button.png")));
      editor.SPHERE_BUTTON.addActionListener(actionListener);
      editor.SPHERE_BUTTON.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), com.t4l.raster.filters.Cool3D.SPHERE));
      editor.SPHERE_BUTTON.setOpaque(false);

      editor.PYRAMID_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(
            Cool3D.class.getResource("resources/cool3d/cool3d_pyramid_button.png")));
      editor.PYRAMID_BUTTON.addActionListener(actionListener);
      editor.PYRAMID_BUTTON.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), com.t4l.raster.filters.Cool3D.PYRAMID));
      editor.PYRAMID_BUTTON.setOpaque(false);

      editor.CONE_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(
            Cool3D.class.getResource("resources/cool3d/cool3d_cone_button.png")));
      editor.CONE_BUTTON.addActionListener(actionListener);
      editor.CONE_BUTTON.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), com.t4l.raster.filters.Cool3D.CONE));
      editor.CONE_BUTTON.setOpaque(false);

      editor.GEM_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(
            Cool3D.class.getResource("resources/cool3d/cool3d_gem_button.png")));
      editor.GEM_BUTTON.addActionListener(actionListener);
      editor.GEM_BUTTON.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), com.t4l.raster.filters.Cool3D.GEM));
      editor.GEM_BUTTON.setOpaque(false);

      editor.CYLINDER_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(
            Cool3D.class.getResource("resources/cool3d/cool3d_cylinder_button.png")));
      editor.CYLINDER_BUTTON.addActionListener(actionListener);
      editor.CYLINDER_BUTTON.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), com.t4l.raster.filters.Cool3D.CYLINDER));
      editor.CYLINDER_BUTTON.setOpaque(false);

      // The group keeps at most one shape toggle selected, so selecting one clears the others.
      ButtonGroup group = new ButtonGroup();
      group.add(editor.CUBE_BUTTON);
      group.add(editor.SPHERE_BUTTON);
      group.add(editor.PYRAMID_BUTTON);
      group.add(editor.CONE_BUTTON);
      group.add(editor.GEM_BUTTON);
      group.add(editor.CYLINDER_BUTTON);
                        
      // Called after the buttons exist and are grouped, so selecting the starting shape deselects
      // the rest through the group.
      setupShapeButtons();

      // Control buttons get the mouse adapter instead of an action listener, so they act on press
      // and repeat while held rather than firing once on click.
      editor.CONTROL_BUTTON1 = new LocalizedButton(ImageUtilities.getIcon(
            Cool3D.class.getResource("resources/cool3d/cool3d_spin_left_button.png")));
      editor.CONTROL_BUTTON1.addMouseListener(mouseAdapter);
      editor.CONTROL_BUTTON1.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), CONTROL_BUTTON1_TIP));
      editor.CONTROL_BUTTON1.setOpaque(false);

      editor.CONTROL_BUTTON2 = new LocalizedButton(ImageUtilities.getIcon(
            Cool3D.class.getResource("resources/cool3d/cool3d_rot_up_button.png")));
      editor.CONTROL_BUTTON2.addMouseListener(mouseAdapter);
      editor.CONTROL_BUTTON2.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), CONTROL_BUTTON2_TIP));
      editor.CONTROL_BUTTON2.setOpaque(false);

      editor.CONTROL_BUTTON3 = new LocalizedButton(ImageUtilities.getIcon(
            Cool3D.class.getResource("resources/cool3d/cool3d_spin_right_button.png")));
      editor.CONTROL_BUTTON3.addMouseListener(mouseAdapter);
      editor.CONTROL_BUTTON3.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), CONTROL_BUTTON3_TIP));
      editor.CONTROL_BUTTON3.setOpaque(false);

      editor.CONTROL_BUTTON4 = new LocalizedButton(ImageUtilities.getIcon(
            Cool3D.class.getResource("resources/cool3d/cool3d_rot_left_button.png")));
      editor.CONTROL_BUTTON4.addMouseListener(mouseAdapter);
      editor.CONTROL_BUTTON4.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), CONTROL_BUTTON4_TIP));
      editor.CONTROL_BUTTON4.setOpaque(false);

      editor.CONTROL_BUTTON6 = new LocalizedButton(ImageUtilities.getIcon(
            Cool3D.class.getResource("resources/cool3d/cool3d_rot_right_button.png")));
      editor.CONTROL_BUTTON6.addMouseListener(mouseAdapter);
      editor.CONTROL_BUTTON6.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), CONTROL_BUTTON6_TIP));
      editor.CONTROL_BUTTON6.setOpaque(false);

      editor.CONTROL_BUTTON7 = new LocalizedButton(ImageUtilities.getIcon(
            Cool3D.class.getResource("resources/cool3d/cool3d_zoom_out_button.png")));
      editor.CONTROL_BUTTON7.addMouseListener(mouseAdapter);
      editor.CONTROL_BUTTON7.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), CONTROL_BUTTON7_TIP));
      editor.CONTROL_BUTTON7.setOpaque(false);

      editor.CONTROL_BUTTON8 = new LocalizedButton(ImageUtilities.getIcon(
            Cool3D.class.getResource("resources/cool3d/cool3d_rot_down_button.png")));
      editor.CONTROL_BUTTON8.addMouseListener(mouseAdapter);
      editor.CONTROL_BUTTON8.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), CONTROL_BUTTON8_TIP));
      editor.CONTROL_BUTTON8.setOpaque(false);

      editor.CONTROL_BUTTON9 = new LocalizedButton(ImageUtilities.getIcon(
            Cool3D.class.getResource("resources/cool3d/cool3d_zoom_in_button.png")));
      editor.CONTROL_BUTTON9.addMouseListener(mouseAdapter);
      editor.CONTROL_BUTTON9.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), CONTROL_BUTTON9_TIP));
      editor.CONTROL_BUTTON9.setOpaque(false);
                        
      // OSTricks.usingMac decides which button UI is applied; all fourteen shape and control
      // buttons get the same kind in either branch.
      if (OSTricks.usingMac) {
	editor.CUBE_BUTTON.setUI(new SquareButtonUI(editor.CUBE_BUTTON, false, false));
	editor.SPHERE_BUTTON.setUI(new SquareButtonUI(editor.SPHERE_BUTTON, false, false));
	editor.PYRAMID_BUTTON.setUI(new SquareButtonUI(editor.PYRAMID_BUTTON, false, false));
	editor.CONE_BUTTON.setUI(new SquareButtonUI(editor.CONE_BUTTON, false, false));
	editor.GEM_BUTTON.setUI(new SquareButtonUI(editor.GEM_BUTTON, false, false));
	editor.CYLINDER_BUTTON.setUI(new SquareButtonUI(editor.CYLINDER_BUTTON, false, false));
	editor.CONTROL_BUTTON1.setUI(new SquareButtonUI(editor.CONTROL_BUTTON1, false, false));
	editor.CONTROL_BUTTON2.setUI(new SquareButtonUI(editor.CONTROL_BUTTON2, false, false));
	editor.CONTROL_BUTTON3.setUI(new SquareButtonUI(editor.CONTROL_BUTTON3, false, false));
	editor.CONTROL_BUTTON4.setUI(new SquareButtonUI(editor.CONTROL_BUTTON4, false, false));
	editor.CONTROL_BUTTON6.setUI(new SquareButtonUI(editor.CONTROL_BUTTON6, false, false));
	editor.CONTROL_BUTTON7.setUI(new SquareButtonUI(editor.CONTROL_BUTTON7, false, false));
	editor.CONTROL_BUTTON8.setUI(new SquareButtonUI(editor.CONTROL_BUTTON8, false, false));
	editor.CONTROL_BUTTON9.setUI(new SquareButtonUI(editor.CONTROL_BUTTON9, false, false));
      } else {
	editor.CUBE_BUTTON.setUI(new RoundedXPButtonUI());
	editor.SPHERE_BUTTON.setUI(new RoundedXPButtonUI());
	editor.PYRAMID_BUTTON.setUI(new RoundedXPButtonUI());
	editor.CONE_BUTTON.setUI(new RoundedXPButtonUI());
	editor.GEM_BUTTON.setUI(new RoundedXPButtonUI());
	editor.CYLINDER_BUTTON.setUI(new RoundedXPButtonUI());
	editor.CONTROL_BUTTON1.setUI(new RoundedXPButtonUI());
	editor.CONTROL_BUTTON2.setUI(new RoundedXPButtonUI());
	editor.CONTROL_BUTTON3.setUI(new RoundedXPButtonUI());
	editor.CONTROL_BUTTON4.setUI(new RoundedXPButtonUI());
	editor.CONTROL_BUTTON6.setUI(new RoundedXPButtonUI());
	editor.CONTROL_BUTTON7.setUI(new RoundedXPButtonUI());
	editor.CONTROL_BUTTON8.setUI(new RoundedXPButtonUI());
	editor.CONTROL_BUTTON9.setUI(new RoundedXPButtonUI());
      }
      
      // One constraints object is reused for every cell, so each add only changes the fields that
      // differ from the previous cell.
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = editor.normalInsets;
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
                        
      // Labels anchor to the top-right of column 0 and the button groups to the top-left of column
      // 1, which lines captions up against their controls.
      gbc.anchor = GridBagConstraints.NORTHEAST;
      add(shapeslabel, gbc);
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.gridx++;
      add(shapeControls(), gbc);
                        
      gbc.anchor = GridBagConstraints.NORTHEAST;
      gbc.gridx = 0;
      gbc.gridy++;
      add(controlslabel, gbc);
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.gridx++;
      add(rotationControls(), gbc);
                        
      // An empty filler panel with weight 1 takes all spare space below and to the right, keeping
      // both rows packed at the top-left.
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      gbc.gridx = 0;
      gbc.gridy++;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridheight = GridBagConstraints.REMAINDER;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      add(new JPanel(), gbc);
      setOpaque(false);
    }
                
    /**
     * Shape toggles go in a non-floating toolbar laid out as two rows of three; the second row
     * uses gridy 2, and with nothing in row 1 that row takes no height.
     */
    private JComponent shapeControls() {
      JToolBar b = new JToolBar();
      b.setFloatable(false);
      b.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = editor.normalInsets;
      gbc.gridwidth = 1;
      gbc.gridy = 0;
      gbc.gridx = 0;
      b.add(editor.CUBE_BUTTON, gbc);
      gbc.gridx = 1;
      b.add(editor.SPHERE_BUTTON, gbc);
      gbc.gridx = 2;
      b.add(editor.PYRAMID_BUTTON, gbc);
      gbc.gridy = 2;
      gbc.gridx = 0;
      b.add(editor.CONE_BUTTON, gbc);
      gbc.gridx = 1;
      b.add(editor.GEM_BUTTON, gbc);
      gbc.gridx = 2;
      b.add(editor.CYLINDER_BUTTON, gbc);
      return b;
    }

    /**
     * Control buttons form a 3x3 grid: spin and up on top, left and right in the middle with the
     * centre empty, zoom out, down and zoom in on the bottom.
     */
    private JComponent rotationControls() {
      JToolBar b = new JToolBar();
      b.setFloatable(false);
      b.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = editor.normalInsets;
      gbc.gridwidth = 1;
      gbc.gridy = 0;
      gbc.gridx = 0;
      b.add(editor.CONTROL_BUTTON1, gbc);
      gbc.gridx = 1;
      b.add(editor.CONTROL_BUTTON2, gbc);
      gbc.gridx = 2;
      b.add(editor.CONTROL_BUTTON3, gbc);
      gbc.gridy++;
      gbc.gridx = 0;
      b.add(editor.CONTROL_BUTTON4, gbc);
      gbc.gridx = 2;
      b.add(editor.CONTROL_BUTTON6, gbc);
      gbc.gridy++;
      gbc.gridx = 0;
      b.add(editor.CONTROL_BUTTON7, gbc);
      gbc.gridx = 1;
      b.add(editor.CONTROL_BUTTON8, gbc);
      gbc.gridx = 2;
      b.add(editor.CONTROL_BUTTON9, gbc);
      return b;
    }
                
    /**
     * Selects the toggle whose constant matches editor.shape; when none matches, no toggle starts
     * selected.
     */
    private void setupShapeButtons() {
      if (editor.shape == Cool3D.CUBE) {
	editor.CUBE_BUTTON.setSelected(true);
      }
      if (editor.shape == Cool3D.SPHERE) {
	editor.SPHERE_BUTTON.setSelected(true);
      }
      if (editor.shape == Cool3D.CONE) {
	editor.CONE_BUTTON.setSelected(true);
      }
      if (editor.shape == Cool3D.PYRAMID) {
	editor.PYRAMID_BUTTON.setSelected(true);
      }
      if (editor.shape == Cool3D.GEM) {
	editor.GEM_BUTTON.setSelected(true);
      }
      if (editor.shape == Cool3D.CYLINDER) {
	editor.CYLINDER_BUTTON.setSelected(true);
      }
    }
  }
    
  public JPanel getPanel() {
    return simplePanel;
  }
    
  /**
   * Delegates so that the panel's guard flag is raised around the filter reset.
   */
  public void updatePanel() {
    simplePanel.updatePanel();
  }
    
  /**
   * Both this editor's field and the superclass's field are set, so both point at the new filter;
   * a non-Cool3D filter is rejected, and a null argument fails when getName is called in the error
   * message.
   */
  public void setImageFilter(ImageFilter filter) {
    if (filter instanceof Cool3D) {
      this.filter = (Cool3D) filter;
      super.filter = filter;
    } else {
      throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
    }
  }
}
