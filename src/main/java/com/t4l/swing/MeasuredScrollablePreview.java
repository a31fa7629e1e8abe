/*
 * Lays out a scrollable preview with a horizontal ruler above the content panel, a vertical ruler
 * beside it and a white corner filler where they meet, and holds the ruler units, resolution,
 * visibility, highlight span and an optional Guides object. The two nested Ruler panels read the
 * preview's units, resolution, highlight bounds and transform each time they paint, so the unit
 * and resolution setters store the value, fire a property event and repaint the rulers. Guides are
 * edited by pressing and dragging on a ruler or over the contents. The ruler's mouse listener
 * turns each drag step into a SetGuideAction and performs it through the subclass's ActionManager,
 * and a fresh eventKey per press lets the steps of one drag merge. paintGuides draws the guide
 * lines for any caller that paints the contents, while each ruler draws the knobs of the guides it
 * moves.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.Guides;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.SimpleTextBox;
import com.t4l.awt.SimpleTextBoxFactory;
import com.t4l.math.Fraction;
import com.t4l.math.UnitConversion;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

/** This class provides basic functionality to allow derived classes to have rulers,
 * guides and units.
 *
 */
public abstract class MeasuredScrollablePreview
    extends ScrollablePreview {

  /**
   * Knob images for guides: the horizontal ruler draws vertical guides with horizontalKnob and the
   * vertical ruler draws horizontal guides with verticalKnob, both scaled by knobScale.
   */
  private static BufferedImage verticalKnob;
  private static BufferedImage horizontalKnob;
  /**
   * Used while a ruler paints the knob of its selected guide, so the guide being dragged shows at
   * 70% opacity over what lies beneath it.
   */
  private static AlphaComposite draggingImageComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
      0.7f);
  /**
   * The static block below overwrites this with one half, so each knob is drawn at half its image
   * size in both directions.
   */
  private static float knobScale = 1.0f;

  static {
    knobScale = .5f;

    // Aqua-style knob images are loaded on the Mac and the plain ones elsewhere; they are loaded
    // once, in the static block, and shared by every instance.
    if (OSTricks.usingMac) {
      horizontalKnob = Tech4Learning.getImage("swing/resources/aquaHorizontalGuide.png");
      verticalKnob = Tech4Learning.getImage("swing/resources/aquaVerticalGuide.png");
    }
    else {
      horizontalKnob = Tech4Learning.getImage("swing/resources/horizontalGuide.png");
      verticalKnob = Tech4Learning.getImage("swing/resources/verticalGuide.png");
    }
  }

  public MeasuredScrollablePreview() {
    // Rulers start hidden unless the other constructor is asked for them.
    this(false);
  }

  /**
   * The grid is three columns by three rows: corner, horizontal ruler and vertical scroll bar
   * along the top; vertical ruler, content panel and the rest of that scroll bar in the middle;
   * the horizontal scroll bar under the first two columns.
   */
  public MeasuredScrollablePreview(boolean rulersVisible) {
    // Field initializers have already built hRuler, vRuler, corner and panelListener by this
    // point; removeAll drops any children already present so only the grid below remains.
    removeAll();
    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    c.gridx = 1;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    // Rulers get zero weight, so extra space goes only to the content panel added with weight 1;
    // each ruler stretches along its own axis and keeps its preferred thickness across it.
    add(hRuler, c);

    c.gridx = 0;
    c.gridy = 1;
    c.fill = GridBagConstraints.VERTICAL;
    add(vRuler, c);

    c.gridx = 2;
    c.gridy = 0;
    // Spanning two rows lets the scroll bar run beside both the top ruler and the content panel.
    c.gridheight = 2;
    c.fill = GridBagConstraints.VERTICAL;
    add(getVerticalScrollBar(), c);

    c.gridy = 2;
    c.gridx = 0;
    // The one constraints object is reused for every add, so gridheight must go back to 1 before
    // gridwidth 2 places the scroll bar under the vertical ruler and content columns.
    c.gridheight = 1;
    c.gridwidth = 2;
    c.fill = GridBagConstraints.HORIZONTAL;
    add(getHorizontalScrollBar(), c);

    c.gridx = 1;
    c.gridy = 1;
    // Only the content panel takes weight, so resizing the preview grows the contents while rulers
    // and scroll bars keep their size; the spans are reset because the constraints are shared.
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = 1;
    c.gridheight = 1;
    add(getContentPanel(), c);

    //add topleft corner filler
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.BOTH;
    add(corner, c);
    corner.setOpaque(true);
    corner.setBackground(Color.white);
    // Rulers are visible when built, so passing false hides both, which also hides the corner, and
    // fires the visibility events.
    setRulersVisible(rulersVisible);

    //set up default state
    setResolution(72);

    // resolution starts at 0, so the setResolution(72) call above always counts as a change and
    // fires a resolution event during construction.
    addPropertyChangeListener(panelListener);
  }

  /**
   * Guide edits are wrapped in actions with doWork and undoWork and handed to the manager returned
   * here.
   */
  public abstract ActionManager getActionManager();

  /**
   * A change to the center property repaints both rulers, which recompute their tick positions
   * from calculateTransform when they paint.
   */
  PropertyChangeListener panelListener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent e) {
      String s = e.getPropertyName();
      if (s.equals("center")) {
        hRuler.repaint();
        vRuler.repaint();
      }
    }
  };

  /**
   * Call this method to force all the rulers on this panel to repaint.
   */
  public void repaintRulers() {
    // Only repaints; tick spacing is recomputed inside paintComponent when its cache key differs.
    hRuler.repaint();
    vRuler.repaint();
  }

  //---------------     guides structure    --------------------
  private Guides guides;

  /**
   * A null value turns guides off: the three-argument paintGuides then draws nothing, the rulers
   * skip their knobs and drags are ignored; the whole preview is repainted because any guide line
   * may have moved.
   */
  public void setGuides(Guides g) {
    guides = g;
    MeasuredScrollablePreview.this.repaint();
  }

  /**
   * Any class that want to paint the guides needs to get the guides from this
   * method.  If getGuides() returns null, then no guides are allowed to be
   * drawn.
   */
  public final Guides getGuides() {
    return guides;
  }

  /**
   * This method should be implemented such that the subclass can constrain
   * all guide movements to be within its content.  Eg, if it has a selection
   * area, and the user is allowed to move the guide, the subclass could prevent
   * the guide from moving outside the selection area while it is being dragged.
   */
  public boolean isConstrainingGuidesToContents() {
    return false;
  }
  //---------------     /guides structure    --------------------

  //---------------     clear guides    --------------------
  static class ClearGuidesAction
      extends com.t4l.action.Action {
    /**
     * Snapshot taken before clearing so undoWork can put every guide back through assign; guides
     * is the live object that doWork empties.
     */
    Guides oldCopy;
    Guides guides;
    final MeasuredScrollablePreview preview;

    public ClearGuidesAction(MeasuredScrollablePreview preview, Guides g) throws LockedException {
      super(null, new DocumentNode[] {}, null);
      this.preview = preview;

      oldCopy = (Guides) g.clone();
      guides = g;
    }

    /**
     * Returns false, so a clear never merges with the action before it.
     */
    public boolean concatenateAfter(com.t4l.action.Action a) {
      return false;
    }

    public void doWork() {
      guides.clear();
      preview.repaint();
    }

    public void undoWork() {
      guides.assign(oldCopy);
      preview.repaint();
    }
  }

  /**
   * Removes all the guides.
   */
  public void clearGuides() {
    // A LockedException from building or performing the action is caught and ignored, so the call
    // returns without reporting it.
    try {
      ClearGuidesAction action = new ClearGuidesAction(this, guides);
      getActionManager().perform(action);
    }
    catch (LockedException e) {}
  }

  //---------------     /clear guides    --------------------

  //---------------     top left corner    --------------------
  public static final String CORNER_COLOR_PROPERTY = "corner color property";
  /**
   * Read directly by corner's paint override, so this field, not the panel background, decides the
   * corner's color.
   */
  Color topLeftCornerColor = Color.white;
  /**
   * This panel is used as a 'filler' for the corner between the horizontal and
   * vertical rulers.
   */
  JPanel corner = new JPanel() {
    // Fills the whole corner with topLeftCornerColor and paints nothing else, so children and
    // borders of this panel are never drawn.
    public void paint(Graphics g) {
      g.setColor(topLeftCornerColor);
      g.fillRect(0, 0, getWidth(), getHeight());
    }
  };

  /**
   * Changes the corner color to the color specified.  This color is used
   * to fill in the corner where the rulers meet.
   */
  public boolean setTopLeftCornerColor(Color c) {
    // Null is rejected before comparing; an equal color returns false and fires nothing.
    if (c == null) {
      throw new NullPointerException("the color provided was null");
    }
    if (c.equals(topLeftCornerColor)) {
      return false;
    }
    Color oldColor = topLeftCornerColor;
    topLeftCornerColor = c;
    corner.setBackground(c);
    firePropertyListeners(CORNER_COLOR_PROPERTY, oldColor, c);

    return true;
  }
  //--------------- /top left corner    --------------------

  //---------------     ruler units    --------------------
  public static final String RULER_UNITS_PROPERTY = "ruler units property";

  /** The units that the rulers use to draw. */
  public int getRulerUnits() {
    return rulerUnits;
  }

  /**
   * Ruler unit code checked by setRulerUnits; calculateTickSpacing throws for any code it has no
   * tick list for.
   */
  int rulerUnits = UnitConversion.INCHES;

  /** Call this to change the units that the rulers will
   * use to draw themselves.
   */
  public boolean setRulerUnits(int newUnits) {
    // Codes must be supported by UnitConversion, and the rulers only draw codes 0, 1, 2, 3 and 6.
    if (!UnitConversion.isUnitSupported(newUnits) || (newUnits > 3 && newUnits != 6)) {
      throw new IllegalArgumentException("Unrecognized ruler units: \"" + newUnits +
          "\".  The units should be supported by com.t4l.math.UnitConversion.");

    }
    // The old value is boxed before the equality check; setting the current units again returns
    // false without firing an event or repainting.
    Integer oldMode = new Integer(rulerUnits);
    if (rulerUnits == newUnits) {
      return false;
    }
    rulerUnits = newUnits;

    firePropertyListeners(RULER_UNITS_PROPERTY, oldMode, new Integer(newUnits));
    hRuler.repaint();
    vRuler.repaint();
    return true;
  }

  //--------------- /ruler units    --------------------

  //---------------     ruler resolution    --------------------
  public static final String RULER_RESOLUTION_PROPERTY = "ruler resolution";

  /** The resolution that the rulers use to draw themselves. */
  public boolean setResolution(double newResolution) {
    // Exact double comparison: only a different value fires RULER_RESOLUTION_PROPERTY and repaints
    // the rulers, which pass the resolution to UnitConversion when converting between pixels and
    // ruler units.
    if (resolution == newResolution) {
      return false;
    }

    double oldResolution = resolution;
    resolution = newResolution;

    firePropertyListeners(RULER_RESOLUTION_PROPERTY,
                          new Double(oldResolution),
                          new Double(newResolution));

    hRuler.repaint();
    vRuler.repaint();
    return true;
  }

  public double getResolution() {
    return resolution;
  }

  double resolution;
  //--------------- /ruler resolution    --------------------

  //---------------     visibility    --------------------
  public static final String RULER_HIGHLIGHT_BOUNDS_PROPERTY = "rulers highlight bounds property";
  public static final String RULERS_VISIBLE_PROPERTY = "rulers visible property";
  public static final String HORIZONTAL_RULER_VISIBLE_PROPERTY = "horizontal ruler visible property";
  public static final String VERTICAL_RULER_VISIBLE_PROPERTY = "vertical ruler visible property";
  public static final String INCLUDE_RULER_LINE_BORDERS_KEY = "include ruler line borders key";

  /**
   * Read by each ruler's paintComponent; when true the ruler adds gray lines along two of its
   * outer edges after drawing its ticks.
   */
  protected boolean includeRulerLineBorders;

  public boolean isIncludingRulerLineBorders() {
    return includeRulerLineBorders;
  }

  /**
   * Returns false when unchanged; otherwise fires through firePropertyChange with the matching
   * Boolean pair, and the rulers use the new value at their next paint.
   */
  public boolean setIncludeRulerLineBorders(boolean b) {
    if (b == includeRulerLineBorders) {
      return false;
    }
    includeRulerLineBorders = b;
    if (b) {
      firePropertyChange(INCLUDE_RULER_LINE_BORDERS_KEY, Boolean.FALSE, Boolean.TRUE);
    }
    else {
      firePropertyChange(INCLUDE_RULER_LINE_BORDERS_KEY, Boolean.TRUE, Boolean.FALSE);
    }
    return true;
  }

  /**
   * Returns whether both of the rulers are visible.
   */
  public boolean areRulersVisible() {
    // Both must be visible; one hidden ruler makes this false.
    if (hRuler.isVisible() && vRuler.isVisible()) {
      return true;
    }
    return false;
  }

  /**
   * Call this method to set *both* of the rulers to visible (or invisible).
   */
  public boolean setRulersVisible(boolean b) {
    // Hiding acts if either ruler is still visible and showing acts if either is hidden; the
    // per-ruler setters fire their own events and update the corner before the combined
    // RULERS_VISIBLE_PROPERTY event, whose old value is the opposite of b even when only one ruler
    // changed.
    if (!b && (hRuler.isVisible() || vRuler.isVisible())) {
      setHorizontalRulerVisible(false);
      setVerticalRulerVisible(false);
      firePropertyListeners(RULERS_VISIBLE_PROPERTY, Boolean.TRUE, Boolean.FALSE);
      return true;
    }
    else if (b && (!hRuler.isVisible() || !vRuler.isVisible())) {
      setHorizontalRulerVisible(true);
      setVerticalRulerVisible(true);
      firePropertyListeners(RULERS_VISIBLE_PROPERTY, Boolean.FALSE, Boolean.TRUE);
      return true;
    }
    return false;
  }

  /**
   * Returns false without firing when the ruler already has that visibility; afterwards the corner
   * is shown only when both rulers are visible, so it never fills the cell next to a single ruler.
   */
  public boolean setHorizontalRulerVisible(boolean b) {
    if (hRuler.isVisible() == b) {
      return false;
    }
    hRuler.setVisible(b);
    if (b) {
      firePropertyListeners(HORIZONTAL_RULER_VISIBLE_PROPERTY, Boolean.FALSE, Boolean.TRUE);
    }
    else {
      firePropertyListeners(HORIZONTAL_RULER_VISIBLE_PROPERTY, Boolean.TRUE, Boolean.FALSE);
    }
    corner.setVisible(hRuler.isVisible() && vRuler.isVisible());
    return true;
  }

  /**
   * Same rules as setHorizontalRulerVisible, for the ruler at the left.
   */
  public boolean setVerticalRulerVisible(boolean b) {
    if (vRuler.isVisible() == b) {
      return false;
    }
    vRuler.setVisible(b);
    if (b) {
      firePropertyListeners(VERTICAL_RULER_VISIBLE_PROPERTY, Boolean.FALSE, Boolean.TRUE);
    }
    else {
      firePropertyListeners(VERTICAL_RULER_VISIBLE_PROPERTY, Boolean.TRUE, Boolean.FALSE);
    }
    corner.setVisible(hRuler.isVisible() && vRuler.isVisible());
    return true;
  }
  //---------------     /visibility    --------------------

  //---------------     paint guides    --------------------
  public void paintGuides(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform) {
    // Guides are blue by default; when getGuides() is null nothing is drawn, whereas the overload
    // below throws.
    if (getGuides() != null) {
      paintGuides(g, Color.blue, screenTransform, abstractTransform);
    }
  }

  /**
   * Draws each guide as a line across the whole preview, horizontal guides at their screen y and
   * vertical guides at their screen x; invisible guides draw nothing, and the caller's transform
   * is restored at the end.
   */
  public void paintGuides(Graphics2D g, Paint guidePaint,
                          AffineTransform screenTransform,
                          AffineTransform abstractTransform) {

    Guides guides = getGuides();
    if (guides == null) {
      throw new RuntimeException("Illegal request to paint the guides when getGuides() returns null.");
    }

    if (!guides.areVisible()) {
      return;
    }
    g.setPaint(guidePaint);

    AffineTransform old = g.getTransform();
    g.setTransform(screenTransform);
    Point2D p = new Point2D.Double();

    int w = getWidth();
    int h = getHeight();

    double[] values = guides.getHorizontalGuides();

    // vRuler moves horizontal guides, so its selected index is skipped while disableGuide is true,
    // hiding a guide that is being created but has not yet entered the contents.
    for (int i = 0; i < values.length; i++) {
      if (i == vRuler.selectedGuide && (vRuler.disableGuide)) {
        continue;
      }
      // Both coordinates get the guide value because transformToScreen maps a point; only y is
      // used here, rounded by adding .5 before the int cast, so 12.6 draws on row 13.
      p.setLocation(values[i], values[i]);
      p = transformToScreen(p);

      int t = (int) (p.getY() + .5);

      g.drawLine(0, t, w, t);
    }
    values = guides.getVerticalGuides();
    for (int i = 0; i < values.length; i++) {

      // hRuler moves vertical guides, so its selection is the one hidden here.
      if (i == hRuler.selectedGuide && hRuler.disableGuide) {
        continue;
      }
      p.setLocation(values[i], values[i]);
      p = transformToScreen(p);

      int t = (int) (p.getX() + .5);

      g.drawLine(t, 0, t, h);
    }

    g.setTransform(old);
  }
  //---------------     paint guides    --------------------

  //---------------     ruler highlighting    --------------------
  Rectangle rulerHighlightBounds;

  /**
   * A copy is stored, so later changes to the caller's rectangle do not reach the rulers; null
   * clears the highlight. The rulers shade this span, and the hover line and snapping appear only
   * within 5 pixels of it.
   */
  public void setRulerHighlightBounds(Rectangle r) {
    Rectangle oldValue = rulerHighlightBounds;
    rulerHighlightBounds = r == null ? null : (Rectangle) r.clone();
    firePropertyListeners(RULER_HIGHLIGHT_BOUNDS_PROPERTY, oldValue, rulerHighlightBounds);
  }
  //---------------     ruler highlighting    --------------------

  //---------------     guide editing    --------------------

  public boolean areGuidesEditable() {
     return true;
  }

  public boolean showRulerPopup(MouseEvent e) {
    return false;
  }

  /**
   * Undoable change to one guide: it moves an existing guide, appends one when guideIndex is past
   * the end of its list, or removes one when built with the constructor that takes no value.
   */
  static class SetGuideAction
      extends com.t4l.action.Action {
    Guides guides;
    int guideIndex;
    boolean horizontal;
    /**
     * Target position in content coordinates, the ones calculateTransform maps to screen pixels.
     */
    float newValue;
    /**
     * Full list of this axis's guides taken once, just before the removal, so undo can restore
     * their order and values.
     */
    double[] oldGuides = null;
    /**
     * Value the guide had before this action first ran; set once by doWork, or copied from an
     * action merged by concatenateAfter.
     */
    Float oldValue;
    /**
     * Identifies the drag this action came from; only actions with equal non-null keys merge.
     */
    Object eventKey;
    /**
     * True when the guide did not exist at construction, so doWork appends it and undoWork removes
     * it again.
     */
    boolean addedThisGuide = false;
    boolean removedThisGuide = false;

    final MeasuredScrollablePreview preview;

    /**
     * Builds a removal: removedThisGuide is set and newValue stays 0, so doWork writes 0 into the
     * guide before removing it.
     */
    public SetGuideAction(MeasuredScrollablePreview preview,
                          Guides g, int guideIndex, boolean horizontal, Object eventKey) throws
        LockedException {
      super(null, new DocumentNode[] {}, null);
      this.preview = preview;
      this.eventKey = eventKey;
      this.guideIndex = guideIndex;
      guides = g;
      this.horizontal = horizontal;
      removedThisGuide = true;

    }

    /**
     * addedThisGuide is decided against the guide count at construction: index 3 with 3 horizontal
     * guides means doWork must append one.
     */
    public SetGuideAction(MeasuredScrollablePreview preview,
                          Guides g, int guideIndex, float newValue, boolean horizontal, Object eventKey) throws
        LockedException {
      super(null, new DocumentNode[] {}, null);
      this.preview = preview;

      this.eventKey = eventKey;
      this.guideIndex = guideIndex;
      guides = g;
      this.horizontal = horizontal;
      this.newValue = newValue;
      if (horizontal) {
        addedThisGuide = guideIndex >= guides.getHorizontalGuideCount();
      }
      else {
        addedThisGuide = guideIndex >= guides.getVerticalGuideCount();
      }
    }

    public void doWork() {
      if (horizontal) {

        // The second test means a repeated doWork, after the guide already exists, moves it rather
        // than appending another.
        if (addedThisGuide && guideIndex >= guides.getHorizontalGuideCount()) {
          guides.addHorizontalGuide(newValue);
        }

        // oldValue is captured only on the first run; when the guide was just appended it equals
        // newValue.
        if (oldValue == null) {
          oldValue = new Float(guides.getHorizontalGuide(guideIndex));
        }

        // prevValue is the position before this call, which can differ from oldValue on later
        // runs; both it and newValue get a thin repaint band so the old line is erased and the new
        // one drawn.
        float prevValue = (float) guides.getHorizontalGuide(guideIndex);

        guides.setHorizontalGuide(guideIndex, newValue);

        // The snapshot is taken after newValue is written, so it holds the guide at newValue;
        // undoWork corrects that entry with oldValue after restoring the list.
        if (removedThisGuide) {
          if (oldGuides == null) {
            oldGuides = guides.getHorizontalGuides();
          }
          guides.removeHorizontalGuide(guideIndex);
        }

        preview.repaintHorizontalSliver(prevValue);
        preview.repaintHorizontalSliver(newValue);
        preview.vRuler.repaint();
      }
      else {
        // Same steps for a vertical guide, repainting hRuler, which shows its knob.
        if (addedThisGuide && guideIndex >= guides.getVerticalGuideCount()) {
          guides.addVerticalGuide(newValue);
        }
        if (oldValue == null) {
          oldValue = new Float(guides.getVerticalGuide(guideIndex));
        }

        float prevValue = (float) guides.getVerticalGuide(guideIndex);

        guides.setVerticalGuide(guideIndex, newValue);

        if (removedThisGuide) {
          if (oldGuides == null) {
            oldGuides = guides.getVerticalGuides();
          }
          guides.removeVerticalGuide(guideIndex);
        }

        preview.repaintVerticalSliver(prevValue);
        preview.repaintVerticalSliver(newValue);
        preview.hRuler.repaint();
      }
    }

    /**
     * For a removal the saved list is restored first and the following set puts oldValue back at
     * guideIndex. For an added guide the value is set and then removed: with guides [10, 40] and a
     * drag that appended index 2, undo leaves [10, 40].
     */
    public void undoWork() {
      if (horizontal) {
        if (removedThisGuide) {
          if (oldGuides != null) {
            guides.setHorizontalGuides(oldGuides);
          }
          preview.repaint();
        }
        float prevValue = (float) guides.getHorizontalGuide(guideIndex);

        guides.setHorizontalGuide(guideIndex, oldValue.floatValue());
        if (addedThisGuide) {
          guides.removeHorizontalGuide(guideIndex);
        }

        preview.repaintHorizontalSliver(prevValue);
        preview.repaintHorizontalSliver(oldValue);
        preview.vRuler.repaint();
      }
      else {
        if (removedThisGuide) {
          if (oldGuides != null) {
            guides.setVerticalGuides(oldGuides);
          }
          preview.repaint();
        }

        float prevValue = (float) guides.getVerticalGuide(guideIndex);
        guides.setVerticalGuide(guideIndex, oldValue.floatValue());
        if (addedThisGuide) {
          guides.removeVerticalGuide(guideIndex);
        }

        preview.repaintVerticalSliver(prevValue);
        preview.repaintVerticalSliver(oldValue);
        preview.hRuler.repaint();
      }
    }

    /**
     * The action passed in is cast to SetGuideAction. Merging needs equal non-null eventKeys and
     * the same axis, index and Guides object; this action then takes that action's oldValue and
     * any snapshot, so undoing returns the guide to where the earlier action found it, and keeps
     * an add or remove flag from either.
     */
    public boolean concatenateAfter(com.t4l.action.Action action) {

      SetGuideAction other = (SetGuideAction) action;
      if (other.eventKey != null && eventKey != null && other.eventKey.equals(eventKey)) {
        if (other.horizontal != horizontal || other.guideIndex != guideIndex || other.guides != guides) {
          return false;
        }
        oldValue = other.oldValue;
        addedThisGuide = addedThisGuide || other.addedThisGuide;
        removedThisGuide = removedThisGuide || other.removedThisGuide;

        if (other.oldGuides != null) {
          oldGuides = other.oldGuides;
        }
        return true;
      }
      return false;
    }
  }

  /**
   * Implementation class for creating the ruler that appears
   * above or to the side of the component.
   */
  static class Ruler
      extends JPanel
      implements SwingConstants {
    SimpleTextBoxFactory textBoxFactory = new SimpleTextBoxFactory("Default",
        11f,
        Color.black,
        true,
        true);

    /**
     * SwingConstants.HORIZONTAL for the top ruler, which moves vertical guides, or VERTICAL for
     * the side ruler, which moves horizontal guides.
     */
    int direction;

    /**
     * Index of the guide being pressed or dragged; -1 means none, and a value equal to the guide
     * count means a new guide that the first drag step appends.
     */
    int selectedGuide = -1;
    /**
     * While true, paintGuides hides the selected guide's line; mousePressed sets it for a new
     * guide and a drag step or the center listener clears it.
     */
    protected boolean disableGuide = true;
    /**
     * Hover line position, null when none: set from the mouse in mouseEntered with the other axis
     * 0, and from the clamped guide position while dragging.
     */
    Point mouseLoc;
    Point clickLoc;
    /**
     * Fresh object per press, passed to every SetGuideAction of that drag.
     */
    Object eventKey;
    final MeasuredScrollablePreview preview;

    /**
     * minimumSize becomes both preferred and minimum size in each direction. The same listener is
     * added to the content panel and to this ruler, so hovering and pressing over the contents
     * also select and move guides.
     */
    public Ruler(MeasuredScrollablePreview preview, int minimumSize, int direction) {
      this.preview = preview;

      setPreferredSize(new Dimension(minimumSize, minimumSize));
      setMinimumSize(new Dimension(minimumSize, minimumSize));

      this.direction = direction;

      preview.getContentPanel().addMouseListener(mouseInputListener);
      preview.getContentPanel().addMouseMotionListener(
          mouseInputListener);

      addMouseListener(mouseInputListener);
      addMouseMotionListener(mouseInputListener);

      preview.addPropertyChangeListener(propertyChangeListener);
    }

    MouseInputListener mouseInputListener = new MouseInputListener() {
      public void mouseClicked(MouseEvent e) {

      }

      public void mouseEntered(MouseEvent e) {
        // A drag that passes over keeps its guide.
        if (SwingUtilities.isLeftMouseButton(e)) {
          return;
        }
        // Converted to content panel coordinates only to compare with rulerHighlightBounds; the
        // hover line itself keeps the event's own coordinates.
        Point snappingRulerHighlight = SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(),
            preview.getContentPanel());

        if (preview.rulerHighlightBounds != null) {
          // With a highlighted span from 100 to 200, x = 96 passes because 101 > 100 while x = 94
          // fails; with no highlight bounds, mouseLoc is left as it was.
          if ( (direction == HORIZONTAL && (snappingRulerHighlight.x + 5 > preview.rulerHighlightBounds.getMinX() &&
                                            snappingRulerHighlight.x - 5 < preview.rulerHighlightBounds.getMaxX())) ||
              (direction == VERTICAL && (snappingRulerHighlight.y + 5 > preview.rulerHighlightBounds.getMinY() &&
                                         snappingRulerHighlight.y - 5 < preview.rulerHighlightBounds.getMaxY()))) {
            Guides g = preview.getGuides();

            if (direction == HORIZONTAL) {
              mouseLoc = new Point(e.getPoint().x, 0);
              // With snapping on, the line jumps to the first vertical guide whose rounded screen
              // x is strictly within 6 pixels, so a guide at 100 catches x from 95 to 105 only.
              if (g != null && g.getSnapToGuides()) {
                double[] values = g.getVerticalGuides();
                int i = 0;
                for (i = 0; i < values.length; i++) {
                  Point2D p = new Point2D.Double(values[i], values[i]);
                  p = preview.transformToScreen(p);
                  int guideValue = (int) (p.getX() + .5);
                  if (guideValue - 6 < mouseLoc.x &&
                      guideValue + 6 > mouseLoc.x) {
                    mouseLoc.x = guideValue;
                    break;
                  }
                }
              }
            }
            else {
              mouseLoc = new Point(0, e.getPoint().y);
              if (g != null && g.getSnapToGuides()) {
                double[] values = g.getHorizontalGuides();
                int i = 0;
                for (i = 0; i < values.length; i++) {
                  Point2D p = new Point2D.Double(values[i], values[i]);
                  p = preview.transformToScreen(p);
                  int guideValue = (int) (p.getY() + .5);
                  if (guideValue - 6 < mouseLoc.y &&
                      guideValue + 6 > mouseLoc.y) {
                    mouseLoc.y = guideValue;
                    break;
                  }
                }
              }
            }

            // Hovering clears any selection, so a later press must find a guide near mouseLoc
            // again.
            selectedGuide = -1;
            MeasuredScrollablePreview.Ruler.this.repaint();
          }
        }
      }

      public void mouseExited(MouseEvent e) {
        // The hover line always goes away on exit.
        mouseLoc = null;
        // Leaving the content panel keeps the selection, and so does a drag out of the ruler, so a
        // drag continues after the mouse moves out. Leaving the ruler otherwise, or a null event,
        // clears the selection.
        if (e == null || (e.getSource() != preview.getContentPanel() && !SwingUtilities.isLeftMouseButton(e))) {
          selectedGuide = -1;
          repaint();
        }

        MeasuredScrollablePreview.Ruler.this.repaint();
      }

      public void mousePressed(MouseEvent e) {
        Guides g = preview.getGuides();
        // All the moves of one drag make one undo step.
        eventKey = new Object();
        // Nothing can be picked without a hover position, so a press selects only after
        // mouseEntered or mouseMoved has set mouseLoc, which needs rulerHighlightBounds.
        if (mouseLoc != null && g != null) {
          AffineTransform transform = preview.calculateTransform();

          Point2D p = new Point2D.Double();
          // The top ruler searches vertical guides by screen x and the side ruler horizontal
          // guides by screen y, each within 6 pixels after calculateTransform; the first hit is
          // selected and the hover line dropped.
          int guideCount = ( (direction == HORIZONTAL) ? g.getVerticalGuideCount() : g.getHorizontalGuideCount());
          try {
            for (int i = 0; i < guideCount; i++) {
              if (direction == HORIZONTAL) {
                p.setLocation(g.getVerticalGuide(i), g.getVerticalGuide(i));
                p = transform.transform(p, p);
                if (p.getX() - 6 < mouseLoc.x &&
                    p.getX() + 6 > mouseLoc.x) {
                  selectedGuide = i;
                  mouseLoc = null;
                  return;
                }
              }
              else {
                p.setLocation(g.getHorizontalGuide(i), g.getHorizontalGuide(i));
                p = transform.transform(p, p);
                if (p.getY()
                    - 6 < mouseLoc.y &&
                    p.getY() + 6 > mouseLoc.y) {
                  selectedGuide = i;
                  mouseLoc = null;
                  return;
                }
              }
            }
            // A press on the ruler away from every guide starts a new one, which the first drag
            // adds; it stays hidden until it enters the contents.
            if (e.getSource() == MeasuredScrollablePreview.Ruler.this) {
              // guideCount is one past the last index, which SetGuideAction reads as an append; a
              // press on the content panel that misses every guide leaves selectedGuide unchanged.
              selectedGuide = guideCount;
              disableGuide = true;
            }
          }
          finally {
            MeasuredScrollablePreview.Ruler.this.repaint();
          }
        }
      }

      // Any release clears both the hover line and the selection, which also makes the knob opaque
      // again.
      public void mouseReleased(MouseEvent e) {
        mouseLoc = null;
        selectedGuide = -1;
        repaint();
      }

      public void mouseDragged(MouseEvent e) {
        // Dragging does nothing unless a press has selected a guide or started a new one.
        if (preview == null || preview.getGuides() == null || selectedGuide == -1) {
          return;
        }
        repaint();

        Guides guides = preview.getGuides();

        // Points from either source are converted into content panel coordinates, then through the
        // inverse transform into content coordinates; a transform that cannot be inverted drops
        // this step.
        Point mouseLocation = SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(),
            preview.getContentPanel());

        Point2D p = new Point2D.Double(mouseLocation.x,
                                       mouseLocation.y);
        AffineTransform transform = preview.calculateTransform();

        try {
          p = transform.createInverse().transform(p, p);
        }
        catch (NoninvertibleTransformException ex) {
          return;
        }

        // the horizontal ruler moves vertical guides, the vertical ruler moves horizontal guides
        if (direction == HORIZONTAL) {
          // Clamped to the contents: with a contents width of 400, content x of -12 gives 0 and
          // 450 gives 400.
          if (p.getX() < 0) {
            p.setLocation(0, p.getY());
          }
          else if (p.getX() > preview.getContentsWidth()) {
            p.setLocation(preview.getContentsWidth(), p.getY());
          }
        }
        else {
          if (p.getY() < 0) {
            p.setLocation(p.getX(), 0);
          }
          else if (p.getY() > preview.getContentsHeight()) {
            p.setLocation(p.getX(), preview.getContentsHeight());
          }
        }

        // mouseLoc becomes the clamped position back in screen pixels, rounded, so the bounds test
        // below and the center listener use the clamp rather than the raw mouse.
        Point2D screenPoint = preview.transformToScreen(new Point2D.Double(p.getX(), p.getY()));
        mouseLoc = new Point((int) (screenPoint.getX() + .5), (int) (screenPoint.getY() + .5));

        // A hidden new guide is revealed on the first step when guides are not constrained, or
        // once the clamped point passes screenPointInBounds when they are.
        if (disableGuide) {
          if (preview.isConstrainingGuidesToContents()) {
            if (preview.screenPointInBounds(mouseLoc)) {
              disableGuide = false;
            }
          }
          else {
            disableGuide = false;
          }
        }

        try {
          // The ruler's axis decides value and guide type: the top ruler passes content x for a
          // vertical guide, the side ruler content y for a horizontal one. Each step performs its
          // own action, merged with the others of this drag by eventKey.
          SetGuideAction newAction = new SetGuideAction(preview, guides, selectedGuide,
                                                        ( (direction == HORIZONTAL) ?
                                                         (float) p.getX() : (float) p.getY()),
                                                        (direction != HORIZONTAL), eventKey);
          preview.getActionManager().perform(newAction);
        }
        catch (LockedException ex1) {
          ex1.printStackTrace();
        }
      }

      public void mouseMoved(MouseEvent e) {
        // Moving the mouse runs the same hover and snapping code as entering.
        mouseEntered(e);
      }
    };

    /**
     * This listener is used to find when the center is changed from being outside
     * the computed range to being inside.  If that happens, then the disableGuide property
     * is also changed to false.
     */
    PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
      // Acts only while a still hidden guide is being dragged with guides constrained. When the
      // center changes and the last drag position now lies inside the contents, the guide is set
      // straight on the Guides object, outside any action, and disableGuide is cleared even if the
      // transform cannot be inverted.
      public void propertyChange(PropertyChangeEvent evt) {
        String key = evt.getPropertyName();
        if (key.equals("center")) {
          if (preview == null || !preview.isConstrainingGuidesToContents() ||
              disableGuide == false || mouseLoc == null ||
              selectedGuide == -1) {
            return;
          }

          if (preview.screenPointInBounds(mouseLoc)) {
            Point2D p = new Point2D.Double(mouseLoc.x,
                                           mouseLoc.y);
            AffineTransform transform = preview.calculateTransform();
            AffineTransform inverse;
            try {
              inverse = transform.createInverse();
              p = inverse.transform(p, p);
              Guides g = preview.getGuides();
              if (direction == HORIZONTAL) {
                g.setVerticalGuide(selectedGuide, (float) p.getX());
              }
              else {
                g.setHorizontalGuide(selectedGuide, (float) p.getY());
              }
            }
            catch (NoninvertibleTransformException ex) {
              ex.printStackTrace();
            }
            finally {
              disableGuide = false;
            }
          }
        }
      }
    };

    /**
     * Cache key of the values the tick spacing depends on, from the last paint.
     */
    String lastKey = null;

    protected void paintComponent(Graphics g) {
      super.paintComponent(g);

      Guides guides = preview.getGuides();

      AffineTransform t = preview.calculateTransform();

      // If the magnification, ruler units, resolution or transform has changed
      String key = preview.getMagnification() + " " + preview.getRulerUnits() + " " +
          preview.getResolution() + " " + t.toString();
      // major is -1 until the first calculation, so the first paint always computes spacing; later
      // paints recompute only when the key text differs.
      if (major == -1 || lastKey == null || !lastKey.equals(key)) {
        calculateTickSpacing(direction == HORIZONTAL);
      }

      lastKey = key;
      // The background is filled white and a gray line drawn along the edge that meets the corner
      // before ticks go on top.
      g.setColor(Color.white);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(Color.gray);

      if (direction == HORIZONTAL) {
        g.drawLine(0, 0, 0, getHeight());
      }
      else {
        g.drawLine(0, 0, getWidth(), 0);
      }

      Graphics2D g2 = (Graphics2D) g;

      if (direction == HORIZONTAL) {
        drawHorizontalTicks(g2, t, guides);
        if (preview.includeRulerLineBorders) {
          g.setColor(Color.gray);
          g.drawLine(0, 0, getWidth() - 1, 0);
          g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());
        }
      }
      else {
        drawVerticalTicks(g2, t, guides);
        if (preview.includeRulerLineBorders) {
          g.setColor(Color.gray);
          g.drawLine(0, 0, 0, getHeight() - 1);
          g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
        }
      }
    }

    /**
     * Screen-pixel lengths of each candidate step, filled by calculateTickSpacing for this ruler's
     * own axis only.
     */
    double[] hTicks;
    double[] vTicks;

    /**
     * Chooses the major step as the first candidate longer than 50 screen pixels and the minor
     * step as the one before it. Example with percent, contents width 400 and scale 1: steps 1,
     * 10, 50, 100, 200, 500 become 4, 40, 200, 400, 800, 2000 pixels, so major is index 2 and
     * minor index 1.
     */
    protected void calculateTickSpacing(boolean horizontal) {
      AffineTransform t = preview.calculateTransform();
      double[] ticks;

      if (preview.rulerUnits == UnitConversion.INCHES) {
        ticks = new double[] {
            1. / 16.,
            1. / 8.,
            1. / 4.,
            1. / 2.,
            1.,
            5.
        };
      }
      else if (preview.rulerUnits == UnitConversion.PIXELS) {
        ticks = new double[] {
            1., 10., 50., 100., 200.,
            (double) 500, 1000.
        };
      }
      else if (preview.rulerUnits == UnitConversion.CENTIMETERS) {
        ticks = new double[] {
            .5, (double) 1, (double)5, (double)10, (double) 100
        };
      }
      else if (preview.rulerUnits == UnitConversion.POINTS) {
        ticks = new double[] {
            (double) 3, (double)6, (double) 12, (double)36, (double)72,
            (double)144, (double)288
        };
      }
      // percentage of the contents size
      else if (preview.rulerUnits == UnitConversion.PERCENT) {
        ticks = new double[] {
            (double) 1, (double)10, (double)50,
            (double)100, (double)200, (double)500
        };
      }
      else {
        // A unit with no candidate list here ends painting with an exception.
        throw new RuntimeException("Unsupported units type (" + preview.rulerUnits + ") \"" +
                                   UnitConversion.global.getUnitsName(preview.rulerUnits) + "\"");

      }

      // A new array is built on each call, so scaling it in place below never changes a shared
      // table.
      if (horizontal) {
        hTicks = ticks;
      }
      else {
        vTicks = ticks;
      }

      minor = -1;
      major = -1;

      for (int i = 0; i < ticks.length; i++) {
        if (preview.rulerUnits == UnitConversion.PERCENT) {
          int width = preview.getContentsWidth();
          int height = preview.getContentsHeight();
          // An unknown contents size falls back to 800 by 600 so percent ticks still get a
          // spacing.
          if (width <= 0) {
            width = 800;
          }
          if (height <= 0) {
            height = 600;
          }

          if (horizontal) {
            ticks[i] = (ticks[i] / 100.0) * (double) width;
          }
          else {
            ticks[i] = (ticks[i] / 100.0) * (double) height;
          }
        }
        else {
          ticks[i] = UnitConversion.convert(ticks[i],
                                            preview.rulerUnits,
                                            UnitConversion.PIXELS,
                                            preview.resolution);
        }
        // Both rulers scale by getScaleX; abs keeps lengths positive when the transform flips the
        // axis.
        ticks[i] *= t.getScaleX();
        ticks[i] = Math.abs(ticks[i]);
        if (ticks[i] > 50 && major == -1) {
          minor = i - 1;
          major = i;
        }
      }
      // When no candidate exceeds 50 pixels the two largest are used; when the very first one
      // does, minor would be -1, so indexes 0 and 1 are used instead.
      if (major == -1) {
        major = ticks.length - 1;
        minor = major - 1;
      }
      else if (minor == -1) {
        major = 1;
        minor = 0;
      }
    }

    /**
     * Indexes into hTicks or vTicks; -1 until calculateTickSpacing has run.
     */
    int minor = -1;
    int major = -1;

    Color reallyLightGray = new Color(240, 240, 240);

    /**
     * Draws ticks, labels and knobs for the top ruler; tick positions are tied to the content
     * origin, so labels stay aligned with content position 0 however the view scrolls.
     */
    private void drawHorizontalTicks(Graphics2D g, AffineTransform t, Guides guides) {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                         RenderingHints.VALUE_ANTIALIAS_OFF);

      // The highlighted span is shaded light gray with gray edges under the ticks.
      if (preview.rulerHighlightBounds != null) {
        int height = getHeight();
        int w = preview.rulerHighlightBounds.width;
        g.setColor(reallyLightGray);
        g.fillRect(preview.rulerHighlightBounds.x, 0, w, height);
        g.setColor(Color.gray);
        g.drawLine(preview.rulerHighlightBounds.x, 0, preview.rulerHighlightBounds.x, height);
        g.drawLine(preview.rulerHighlightBounds.x + w, 0, preview.rulerHighlightBounds.x + w, height);
      }

      // The hover line shows only while no guide is selected.
      if (mouseLoc != null && selectedGuide == -1) {
        g.setColor(Color.gray);
        g.drawLine(mouseLoc.x, 0, mouseLoc.x, getHeight());
      }

      g.setColor(Color.gray);

      double x = 0;
      origin.setLocation(x, x);

      t.transform(origin, origin);

      int w = getWidth();
      x = (origin.getX());
      // Example: origin at screen x 130 with a 40-pixel major step gives 130 - 120 - 40 = -30, so
      // ticks fall at -30, 10, 50, 90, 130 and one lands on the origin.
      x = (x - ( (int) (x / hTicks[major])) * hTicks[major]) - hTicks[major];

      double mini;
      int rounded;
      double z;
      SimpleTextBox scratch;
      // Each pass draws a major tick at the current x, minor ticks toward the next major position,
      // and the label for that next position, mapped back through the transform into content
      // pixels and then into ruler units.
      while (x < w) {
        mini = x;
        rounded = (int) (x + .5);
        x = x + hTicks[major];
        p.setLocation(x, x);
        try {
          t.inverseTransform(p, p);
        }
        catch (NoninvertibleTransformException ex) {}
        z = p.getX();
        z = UnitConversion.convert(z,
                                   UnitConversion.PIXELS,
                                   preview.rulerUnits,
                                   preview.resolution);

        boolean showText = true;
        // Percent labels appear only between 0 and 100 and only when the contents width is known.
        if (preview.rulerUnits == UnitConversion.PERCENT) {
          int width = preview.getContentsWidth();
          if (width <= 0) {
            width = 800;
          }
          z = (z / (double) width) * 100.0;
          if (z < 0.0 || z > 100.0 || preview.getContentsWidth() <= 0) {
            showText = false;
          }
        }

        g.drawLine(rounded, 0, rounded, majorTickSize);

        while (mini < x - .1) {
          mini += hTicks[minor];
          rounded = (int) (mini + .5);
          g.drawLine(rounded, 0, rounded, minorTickSize);
        }

        if (showText) {
          // The label is the unit value rounded by MeasuredDimension2D.round and written through
          // Fraction.expressWithFraction, centered on x just below the major ticks.
          scratch = textBoxFactory.get("" + Fraction.expressWithFraction(MeasuredDimension2D.round(z, 3)));
          double textW = scratch.getWidth(g) + 1f;
          double textH = scratch.getHeight(g);
          scratch.bounds = new Rectangle2D.Double(x - textW / 2.0, majorTickSize, textW, textH);
          // A label that would cross either end of the ruler is skipped; continue only skips its
          // drawing, since it is the last step of the pass.
          if (x - textW / 2.0 < 0 || x + textW / 2.0 > w) {
            continue;
          }
          scratch.draw(g, false, false);
        }
      }

      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                         RenderingHints.VALUE_ANTIALIAS_ON);
      if (guides == null || !guides.areVisible()) {
        return;
      }

      // Each guide value is turned into a screen x in this array before its knob is drawn, with
      // antialiasing back on.
      double[] values = guides.getVerticalGuides();
      for (int i = 0; i < values.length; i++) {
        p.setLocation(values[i], values[i]);
        t.transform(p, p);
        values[i] = p.getX();
        drawVerticalGuide(g, values[i], i == selectedGuide);
      }
    }

    /**
     * Centers the knob image on x at the top of the ruler, scaled by knobScale: an image 20 pixels
     * wide becomes a 10-pixel rectangle from x - 5. The selected knob is drawn translucent and the
     * previous composite is restored.
     */
    public void drawVerticalGuide(Graphics2D g, double x, boolean isSelected) {
    	Rectangle2D r = new Rectangle2D.Double(x - (float) horizontalKnob.getWidth() *
				preview.knobScale /
				2f,0,horizontalKnob.getWidth() * preview.knobScale,
				horizontalKnob.getHeight() * preview.knobScale);
      Composite originalComposite = g.getComposite();
      if (isSelected) {
        g.setComposite(draggingImageComposite);
      }

      VisualComponent.drawImage(g, horizontalKnob, r,null);
      g.setComposite(originalComposite);
    }

    /**
     * Same for the side ruler, centering the knob vertically on y at its left edge.
     */
    public void drawHorizontalGuide(Graphics2D g, double y, boolean isSelected) {
    	Rectangle2D r = new Rectangle2D.Double(0,y - (float) verticalKnob.getHeight() *
				preview.knobScale / 2f,
					verticalKnob.getWidth() * preview.knobScale,
					verticalKnob.getHeight() * preview.knobScale);
      Composite originalComposite = g.getComposite();
      if (isSelected) {
        g.setComposite(draggingImageComposite);
      }

      VisualComponent.drawImage(g, verticalKnob, r,null);
      g.setComposite(originalComposite);
    }

    int minorTickSize = 3;
    int majorTickSize = 5;
    /**
     * Scratch point reused on every paint to hold the content origin in screen space.
     */
    Point2D origin = new Point2D.Double();

    /**
     * Side ruler counterpart of drawHorizontalTicks, with the same start offset and unit
     * conversion and labels turned a quarter turn.
     */
    private void drawVerticalTicks(Graphics2D g, AffineTransform t, Guides guides) {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                         RenderingHints.VALUE_ANTIALIAS_OFF);

      // Here the highlight is shaded only while no guide is selected.
      if (preview.rulerHighlightBounds != null && selectedGuide == -1) {
        int width = getWidth();
        int h = preview.rulerHighlightBounds.height;
        g.setColor(reallyLightGray);
        g.fillRect(0, preview.rulerHighlightBounds.y, width, h);
        g.setColor(Color.gray);
        g.drawLine(0, preview.rulerHighlightBounds.y, width, preview.rulerHighlightBounds.y);
        g.drawLine(0, preview.rulerHighlightBounds.y + h, width, preview.rulerHighlightBounds.y + h);
      }

      if (mouseLoc != null && selectedGuide == -1) {
        g.setColor(Color.gray);
        g.drawLine(0, mouseLoc.y, getWidth(), mouseLoc.y);
      }

      g.setColor(Color.gray);

      double y = 0;
      origin.setLocation(y, y);

      t.transform(origin, origin);

      int h = getHeight();

      y = origin.getY();
      y = (y - ( (int) (y / vTicks[major])) * vTicks[major]) - vTicks[major];

      double mini;
      int rounded;
      double z;
      SimpleTextBox scratch;

      AffineTransform old = g.getTransform();

      while (y < h) {

        mini = y;
        rounded = (int) (y + .5);

        g.drawLine(0, rounded, majorTickSize, rounded);
        y = y + vTicks[major];
        while (mini < h - .1) {
          mini += vTicks[minor];
          rounded = (int) (mini + .5);

          g.drawLine(0, rounded, minorTickSize, rounded);
        }
        p.setLocation(y, y);
        try {
          t.inverseTransform(p, p);
        }
        catch (NoninvertibleTransformException ex) {}
        z = p.getY();
        z = UnitConversion.convert(z,
                                   UnitConversion.PIXELS,
                                   preview.rulerUnits,
                                   preview.resolution);

        // Percent labels hide below 0, above 100 after rounding, and when the contents height is
        // unknown.
        boolean showText = true;
        if (preview.rulerUnits == UnitConversion.PERCENT) {
          int height = preview.getContentsHeight();
          if (height <= 0) {
            height = 600;
          }
          z = (z / (double) height) * 100.0;
          if (z < 0.0 || (int) (z + .5) > 100 || preview.getContentsHeight() <= 0) {
            showText = false;
          }
        }

        // This label uses MeasuredDimension2D.roundString, with no fraction text.
        scratch = textBoxFactory.get("" + MeasuredDimension2D.roundString(z, 3));
        double textW = scratch.getWidth(g) + 1f;
        double textH = scratch.getHeight(g);

        // The label box is centered on y, half a text height in from the right edge; rotating by
        // -90 degrees about that center makes the text run bottom to top.
        double centerTextX = getWidth() - textH / 2.0;
        scratch.bounds = new Rectangle2D.Double(centerTextX - textW / 2.0, y - (textH / 2.0), textW, textH);

        rotate90.setToRotation( -Math.PI / 2.0, centerTextX, y);
        // temp starts from the saved transform on each pass, so rotations never accumulate.
        temp.setTransform(old);
        temp.concatenate(rotate90);
        g.setTransform(temp);

        // The text is rotated, so its width runs along y and fitting is tested with textW against
        // 0 and the ruler height.
        if (!(y - textW / 2.0 < 0) && !(y + textW / 2.0 > h) && showText) {
          scratch.draw(g, false, false);
        }

        g.setTransform(old);
      }

      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                         RenderingHints.VALUE_ANTIALIAS_ON);
      if (guides == null || !guides.areVisible()) {
        return;
      }

      // Knobs are drawn as on the top ruler, at each guide's screen y.
      double[] values = guides.getHorizontalGuides();
      for (int i = 0; i < values.length; i++) {
        p.setLocation(values[i], values[i]);
        t.transform(p, p);
        values[i] = p.getY();
        drawHorizontalGuide(g, values[i], (i == selectedGuide));
      }
    }

    /**
     * Scratch point for guide and label conversions, shared by both tick methods.
     */
    Point2D p = new Point2D.Double();

    /**
     * Scratch transforms reused for every label instead of allocating one per pass.
     */
    AffineTransform rotate90 = new AffineTransform();
    AffineTransform temp = new AffineTransform();
  }

  /**
   * Built while the preview's fields initialize, so each Ruler constructor needs getContentPanel
   * to work at that point.
   */
  Ruler hRuler = new Ruler(this, RULER_MINIMUM_SIZE, SwingConstants.HORIZONTAL);
  Ruler vRuler = new Ruler(this, RULER_MINIMUM_SIZE, SwingConstants.VERTICAL);

  /**
   * Read only when the two rulers are built, so a change affects previews created afterwards.
   */
  public static int RULER_MINIMUM_SIZE = 20;

  protected BasicStroke dottedStroke = new BasicStroke(1.0f,
                                             BasicStroke.CAP_BUTT,
                                             BasicStroke.JOIN_MITER,
                                             10.0f, new float[] { 0.0f, 1.0f }, 0.0f);
  /**
   * Shared scratch objects for the sliver repaints below, overwritten on every call.
   */
  Rectangle scratchRectangle = new Rectangle();
  Point2D scratchPoint = new Point2D.Float();

  /**
   * Maps a content y to screen and repaints a band 3 pixels tall starting one pixel above it,
   * across the content panel and then across the vertical ruler's width; a guide at screen y 40.7
   * gives rows 39 to 41.
   */
  private void repaintHorizontalSliver(float y) {
    AffineTransform t = calculateTransform();
    scratchPoint.setLocation(y, y);
    t.transform(scratchPoint, scratchPoint);
    scratchRectangle.y = (int) (scratchPoint.getY() - 1.);
    scratchRectangle.x = 0;
    scratchRectangle.height = 3;
    scratchRectangle.width = getContentPanel().getWidth();
    getContentPanel().repaint(scratchRectangle);
    scratchRectangle.width = vRuler.getWidth();
    vRuler.repaint(scratchRectangle);
  }

  /**
   * Vertical counterpart: a band 3 pixels wide starting one pixel left of the guide's screen x,
   * repainted on the content panel at its height and on vRuler at vRuler's height.
   */
  private void repaintVerticalSliver(float x) {
    AffineTransform t = calculateTransform();
    scratchPoint.setLocation(x, x);
    t.transform(scratchPoint, scratchPoint);
    scratchRectangle.x = (int) (scratchPoint.getX() - 1.);
    scratchRectangle.y = 0;
    scratchRectangle.width = 3;
    scratchRectangle.height = getContentPanel().getHeight();
    getContentPanel().repaint( (Rectangle) scratchRectangle.clone());
    scratchRectangle.height = vRuler.getHeight();
    vRuler.repaint( (Rectangle) scratchRectangle.clone());
  }
  //---------------     /guide editing    --------------------
}
