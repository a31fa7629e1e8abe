/*
 * Defines an undoable editor action that changes one aspect of how the chosen document nodes are
 * stroked: width, dash, cap, join, stroke kind, calligraphy angle, wave shape, paint, opacity or
 * whether the stroke is drawn. The constructors fix the target nodes and store the one argument
 * the chosen TYPE_CHANGE_ code needs. doWork records each node's prior state in originals once and
 * then applies the change through the public static helpers, which other code can also call
 * directly. undoWork puts the records back by position, and concatenateAfter lets repeated actions
 * with an equal event key share one set of records.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.CalligraphyStroke;
import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.HasStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.File;
import java.io.Serializable;
import java.util.Vector;

/*
 *  Stroke-setting action.
 *  The user can change the way that an object is stroked
*/

public class SetStrokeAction
    extends Action
{

    /**
     * Codes for the field type; each selects which stored argument doWork uses and what kind of
     * record it keeps for undo.
     */
    public final static int

    TYPE_CHANGE_WIDTH       = 0,
    TYPE_CHANGE_DASH        = 1,
    TYPE_CHANGE_PAINT       = 2,
    TYPE_CHANGE_JOIN        = 3,
    TYPE_CHANGE_STROKE      = 4,
    TYPE_CHANGE_CAP         = 5,
    TYPE_CHANGE_CALLIGRAPHY_ANGLE   = 6,
    TYPE_CHANGE_OPACITY     = 7,
    TYPE_CHANGE_ACTIVE      = 8,
    TYPE_CHANGE_WAVE_AMPLITUDE = 9,
    TYPE_CHANGE_WAVE_LENGTH = 10
    ;

    /**
     * Stroke kinds accepted by setStrokeType and by the TYPE_CHANGE_STROKE action.
     */
    public final static int
    STROKE_TYPE_DASHED              = 0,
    STROKE_TYPE_CALLIGRAPHY         = 1,
    STROKE_TYPE_WAVE                = 2,
    STROKE_TYPE_PLAIN               = 3
    ;

    /**
     * Merge key for concatenateAfter; null means this action never merges with another.
     */
    Object eventKey;
    int type;
    /**
     * Holds the argument for TYPE_CHANGE_WIDTH, TYPE_CHANGE_CALLIGRAPHY_ANGLE and both wave codes.
     */
    float floatValue;
    float[] dash;
    Paint paint;
    /**
     * Holds the argument for cap, join, stroke-kind and opacity changes.
     */
    int intValue;
    boolean active;
    /**
     * Undo records, one per changed node and in the same order as getChangedObjects, which
     * undoWork relies on to pair record i with node i.
     */
    Vector originals;

/**
* Constructor
*/
protected SetStrokeAction(DocumentEditor docEditor, DocumentNode[] objects, Object eventKey, int type)
    throws LockedException
{
    // The node array passed here is the set that doWork and undoWork later walk.
    super(docEditor, objects);
    this.eventKey = eventKey;
    this.type = type;
}

protected SetStrokeAction(DocumentEditor docEditor, Object eventKey, int type)
    throws LockedException
{
    // Uses the selection's leaf objects, filtered down to those that are HasStroke, so the
    // HasStroke casts in doWork hold.
    this(docEditor, isolateHasStrokes(docEditor.getSelectionModel().getLeafObjects()), eventKey, type);
}

public SetStrokeAction(DocumentEditor docEditor, Paint paint, Object eventKey)
    throws LockedException
{
    this(docEditor, eventKey, TYPE_CHANGE_PAINT);
    this.paint = paint;
}

public SetStrokeAction(DocumentEditor docEditor,
                       float[] dash, int type, Object eventKey)
    throws LockedException
{
    this(docEditor, eventKey, type);
    // The caller's array is copied, so later edits to it do not change what doWork applies; a null
    // dash fails here.
    this.dash = new float[dash.length];
    System.arraycopy(dash, 0, this.dash, 0, dash.length);
}

public SetStrokeAction(DocumentEditor docEditor,
                       int value, int type, Object eventKey)
    throws LockedException
{
    // Use this form only with codes that read intValue; for a float-based code the value would be
    // ignored and 0 used.
    this(docEditor, eventKey, type);
    this.intValue = value;
}

public SetStrokeAction(DocumentEditor docEditor,
                       float value, int type, Object eventKey)
    throws LockedException
{
    this(docEditor, eventKey, type);
    // Use this form only with codes that read floatValue; an int-based code would read intValue,
    // which stays 0.
    this.floatValue = value;
}

public SetStrokeAction(DocumentEditor docEditor,
                       DocumentNode[] objects,
                       float value,
                       int type,
                       Object eventKey)
    throws LockedException
{
    this(docEditor, objects, eventKey, type);
    this.floatValue = value;
}

/**
 * Set active action
 */
public SetStrokeAction(DocumentEditor docEditor, boolean active)
    throws LockedException
{
    // A null event key keeps show/hide actions from ever merging.
    this(docEditor, null, TYPE_CHANGE_ACTIVE);
    this.active = active;
}

public static DocumentNode[] isolateHasStrokes(DocumentNode[] list)
{
    // Keeps only HasStroke nodes from the given list.
    return DocumentNodeUtils.isolateInstancesOf(list, HasStroke.class);
}

public boolean concatenateAfter(Action action)
{
    // The cast assumes the earlier action is also a SetStrokeAction.
    SetStrokeAction other = (SetStrokeAction)action;
    if (other.eventKey == null || this.eventKey == null) return false;
    if (other.type != this.type) return false;
    if (!other.eventKey.equals(this.eventKey)) return false;

    // Taking the earlier records means one undo returns to the state before the first merged
    // action; once they exist, the null check in doWork skips taking a fresh snapshot.
    this.originals = other.originals; /* Keep the earlier action's stroke records */
    return true;
}

/**
* Do the stroke-set
*/
public void doWork()
{
    DocumentNode[] objects = getChangedObjects();
    // Records are taken only on the first run, so a redo does not overwrite the true originals
    // with already-changed values.
    if (originals == null)
    {
        this.originals = new Vector();
        switch (type)
        {
            case TYPE_CHANGE_ACTIVE:
                for (int i = 0; i < objects.length; i++)
                    originals.add(new Boolean(((HasStroke)objects[i]).isStrokeActive()));
                break;
            case TYPE_CHANGE_OPACITY:
            // Opacity changes only the paint, so the paint alone is enough to undo it.
            case TYPE_CHANGE_PAINT:
                for (int i = 0; i < objects.length; i++)
                {
                    originals.add(((HasStroke)objects[i]).getStrokePaint());
                }
                break;
            case TYPE_CHANGE_CALLIGRAPHY_ANGLE:
            case TYPE_CHANGE_WAVE_AMPLITUDE:
            case TYPE_CHANGE_WAVE_LENGTH:
            case TYPE_CHANGE_CAP:
            case TYPE_CHANGE_DASH:
            case TYPE_CHANGE_JOIN:
            case TYPE_CHANGE_STROKE:
            case TYPE_CHANGE_WIDTH:
                for (int i = 0; i < objects.length; i++)
                {
                    if (objects[i] instanceof HasMultipleStrokes)
                    {
                        // A clone can be restored into the live node only via Assignable.assign,
                        // which undoWork calls.
                        if (!(objects[i] instanceof Assignable))
                        {
                            throw new RuntimeException("The class \"" + objects[i].getClass().getName()
                                + "\" implements HasMultipleStrokes, but not Assignable.  This makes it impossible"
                                + " clone a copy to undo this SetStrokeAction.");
                        }
                        // Nodes with several strokes are cloned whole, since a single getStroke
                        // value would not capture all of them.
                        originals.add(objects[i].cloneNode());
                    }
                    else
                        originals.add(((HasStroke)objects[i]).getStroke());
                }
                break;
        }
    }
    for (int i = 0; i < objects.length; i++)
    {
        switch (type)
        {
            case TYPE_CHANGE_ACTIVE:    ((HasStroke)objects[i]).setStrokeActive(this.active); break;
            case TYPE_CHANGE_WIDTH:     setStrokeWidth(this.floatValue, (HasStroke)objects[i]); break;
            case TYPE_CHANGE_DASH:      setStrokeDash(this.dash, (HasStroke)objects[i]); break;
            case TYPE_CHANGE_CAP:       setStrokeCap(this.intValue, (HasStroke)objects[i]); break;
            case TYPE_CHANGE_JOIN:      setStrokeJoin(this.intValue, (HasStroke)objects[i]); break;
            case TYPE_CHANGE_STROKE:    setStrokeType(this.intValue, (HasStroke)objects[i]); break;
            case TYPE_CHANGE_PAINT:     setStrokePaint(this.paint, (HasStroke)objects[i]); break;
            case TYPE_CHANGE_OPACITY:   setStrokeOpacity(this.intValue, (HasStroke)objects[i]); break;
            case TYPE_CHANGE_CALLIGRAPHY_ANGLE: setStrokeAngle(this.floatValue, (HasStroke)objects[i]); break;
            case TYPE_CHANGE_WAVE_AMPLITUDE:    setStrokeWaveAmplitude(floatValue, (HasStroke)objects[i]); break;
            case TYPE_CHANGE_WAVE_LENGTH:       setStrokeWaveLength(floatValue, (HasStroke)objects[i]); break;
            // An unknown type changes nothing, and its record list stays empty.
            default: break;
        }
    }
    /* Serializable records are swapped out for files; undoWork reads them back */
    for (int i = 0; i < originals.size(); i++)
    {
        Object original = originals.get(i);
        // Colors, Booleans and Files stay in memory, and so does anything not Serializable; a File
        // means the record was already written out on an earlier run.
        if (!(original instanceof Serializable) || original instanceof Color
                || original instanceof Boolean || original instanceof File) continue;
        original = writeObject(original);
        originals.setElementAt(original, i);
    }
}

public static void setStrokeDash(float[] dash, HasStroke object)
{
    // Makes sure the stroke is a dashed BasicStroke first, so the cast below holds; the new dash
    // always starts at phase 0.
    setStrokeType(STROKE_TYPE_DASHED, object);
    BasicStroke b = (BasicStroke)object.getStroke();
    b = new BasicStroke(b.getLineWidth(), b.getEndCap(), b.getLineJoin(), b.getMiterLimit(), dash, 0);
    object.setStroke(b);
}

/**
 * Replaces the stroke with one of the same kind at the new width, throwing
 * IllegalArgumentException for unsupported kinds.
 */
public static void setStrokeWidth(float value, HasStroke object)
{
    Stroke stroke = object.getStroke();
    object.setStroke(setStrokeWidth(value, stroke));

}

public static Stroke setStrokeWidth(float value, Stroke stroke)
{

    // Each branch copies every other setting of the old stroke, so only the width changes.
    if (stroke instanceof BasicStroke)
    {
        BasicStroke b = (BasicStroke)stroke;
        b = new BasicStroke(value, b.getEndCap(), b.getLineJoin(), b.getMiterLimit(),
                b.getDashArray(), b.getDashPhase());
        return b;
    }
    if (stroke instanceof WaveStroke)
    {
        WaveStroke w = (WaveStroke)stroke;
        w = new WaveStroke(value, w.getWaveLength(), w.getWaveAmplitude(), w.getEndCap(), w.getLineJoin());
        return w;
    }
    if (stroke instanceof CalligraphyStroke)
    {
        CalligraphyStroke c = (CalligraphyStroke)stroke;
        c = new CalligraphyStroke(value, c.angle);
        return c;
    }
    throw new IllegalArgumentException("The stroke \""
        + stroke.getClass().getName()
        + "\" does not support changing widths within this program at this time.");
}

/**
 * Scales the current width, e.g. width 3 with factor 2 becomes 6, keeping all other settings;
 * unsupported stroke kinds throw IllegalArgumentException.
 */
public static void multipyStrokeWidth(float factor, HasStroke object)
{
    Stroke stroke = object.getStroke();
    if (stroke instanceof BasicStroke)
    {
        BasicStroke b = (BasicStroke)stroke;
        b = new BasicStroke(b.getLineWidth() * factor, b.getEndCap(),
            b.getLineJoin(), b.getMiterLimit(),
            b.getDashArray(), b.getDashPhase());
        object.setStroke(b);
    }
    else if (stroke instanceof WaveStroke)
    {
        WaveStroke w = (WaveStroke)stroke;
        w = new WaveStroke(w.getLineWidth() * factor, w.getWaveLength(), w.getWaveAmplitude(), w.getEndCap(), w.getLineJoin());
        object.setStroke(w);
    }
    else if (stroke instanceof CalligraphyStroke)
    {
        CalligraphyStroke c = (CalligraphyStroke)stroke;
        c = new CalligraphyStroke(c.getLineWidth() * factor, c.angle);
        object.setStroke(c);
    }
    else throw new IllegalArgumentException("The stroke \""
        + stroke.getClass().getName()
        + "\" does not support changing widths within this program at this time.");
}

public static void setStrokeType(int type, HasStroke object)
{
    // Used for every BasicStroke this method builds, so any earlier miter limit is lost on
    // conversion.
    final float miterLimit = 10.0f;
    Stroke stroke = object.getStroke();
    float width = getStrokeWidth(stroke);
    // getStrokeWidth gives -1 for unknown kinds; a zero or negative width becomes 2.0 so the new
    // stroke stays visible.
    if (width <= 0) width = 2.0f;
    switch (type)
    {
        case STROKE_TYPE_DASHED:
            if (stroke instanceof BasicStroke)
            {
                // Already dashed, so nothing changes and the existing dash pattern is kept.
                if (((BasicStroke)stroke).getDashArray() != null) return;
            }
            int endCap = BasicStroke.CAP_SQUARE, join = BasicStroke.JOIN_MITER;
            // Calligraphy strokes have no cap or join, so the lookups throw and the defaults above
            // are kept silently.
            try { endCap = getEndCap(stroke); join = getLineJoin(stroke); }
            catch (Exception e) { }
            // A new dashed stroke gets a pattern of 2 on, 2 off, e.g. a calligraphy stroke of
            // width 4 becomes a BasicStroke of width 4 with square caps and miter joins.
            object.setStroke(new BasicStroke(width, endCap, join, miterLimit, new float[] {2.0f, 2.0f}, 0.0f));
            break;
        case STROKE_TYPE_PLAIN:
            if (stroke instanceof BasicStroke)
            {
                // An undashed BasicStroke is already plain, so it is left as it is.
                if (((BasicStroke)stroke).getDashArray() == null) return;
            }
            endCap = BasicStroke.CAP_BUTT;
            join = BasicStroke.JOIN_MITER;
            try { endCap = getEndCap(stroke); join = getLineJoin(stroke); }
            catch (Exception e) { }
            object.setStroke(new BasicStroke(width, endCap, join, miterLimit));
            break;
        case STROKE_TYPE_CALLIGRAPHY:
            // An existing calligraphy stroke keeps its angle; a converted one starts at angle 0.
            if (stroke instanceof CalligraphyStroke) return;
            object.setStroke(new CalligraphyStroke(width, 0.0f));
            break;
        case STROKE_TYPE_WAVE:
            // Unlike the other cases, an existing WaveStroke is also replaced, so its wave length
            // and amplitude fall back to whatever the three-argument WaveStroke constructor sets.
            endCap = BasicStroke.CAP_SQUARE; join = BasicStroke.JOIN_MITER;
            try { endCap = getEndCap(stroke); join = getLineJoin(stroke); }
            catch (Exception e) { ErrorManager.printOnce(e); }
            object.setStroke(new WaveStroke(width, endCap, join));
            break;
        default: throw new IllegalArgumentException("Unrecognized stroke type.  The parameter to setStrokeType() should be"
            + " STROKE_TYPE_PLAIN, STROKE_TYPE_DASHED, STROKE_TYPE_WAVE, or STROKE_TYPE_CALLIGRAPHY.");
    }
}

public static void setStrokeJoin(int join, HasStroke object)
{
    Stroke stroke = object.getStroke();
    // BasicStroke and WaveStroke are rebuilt with the new join; any other kind is logged and left
    // unchanged rather than throwing.
    if (stroke instanceof BasicStroke)
    {
        BasicStroke b = (BasicStroke)stroke;
        b = new BasicStroke(b.getLineWidth(), b.getEndCap(),
            join, b.getMiterLimit(),
            b.getDashArray(), b.getDashPhase());
        object.setStroke(b);
    }
    else if (stroke instanceof WaveStroke)
    {
        WaveStroke w = (WaveStroke)stroke;
        w = new WaveStroke(w.getLineWidth(), w.getWaveLength(), w.getWaveAmplitude(), w.getEndCap(), join);
        object.setStroke(w);
    }
    else ErrorManager.printOnce("The stroke \""
        + stroke.getClass().getName()
        + "\" does not support changing joins within this program.");
}

public static void setStrokeCap(int cap, HasStroke object)
{
    Stroke stroke = object.getStroke();
    // Same pattern as setStrokeJoin: only BasicStroke and WaveStroke take a new cap.
    if (stroke instanceof BasicStroke)
    {
        BasicStroke b = (BasicStroke)stroke;
        b = new BasicStroke(b.getLineWidth(), cap,
            b.getLineJoin(), b.getMiterLimit(),
            b.getDashArray(), b.getDashPhase());
        object.setStroke(b);
    }
    else if (stroke instanceof WaveStroke)
    {
        WaveStroke w = (WaveStroke)stroke;
        w = new WaveStroke(w.getLineWidth(), w.getWaveLength(), w.getWaveAmplitude(), cap, w.getLineJoin());
        object.setStroke(w);
    }
    else ErrorManager.printOnce("The stroke \""
        + stroke.getClass().getName()
        + "\" does not support changing end caps within this program.");
}

public static void setStrokeAngle(float angle, HasStroke object)
{
    Stroke stroke = object.getStroke();
    CalligraphyStroke c;
    // A non-calligraphy stroke is converted first, keeping its width, so the angle can then be
    // set.
    if (!(stroke instanceof CalligraphyStroke))
    {
        setStrokeType(STROKE_TYPE_CALLIGRAPHY, object);
        c = (CalligraphyStroke) object.getStroke();
    }
    else c = (CalligraphyStroke)stroke;
    c = new CalligraphyStroke(c.getLineWidth(), angle);
    object.setStroke(c);
}

public static void setStrokeWaveAmplitude(float amplitude, HasStroke object)
{
    Stroke stroke = object.getStroke();
    WaveStroke w;
    // Converting first keeps the width; the resulting wave length comes from the new WaveStroke.
    if (!(stroke instanceof WaveStroke))
    {
        setStrokeType(STROKE_TYPE_WAVE, object);
        w = (WaveStroke)object.getStroke();
    }
    else w = (WaveStroke)stroke;
    w = new WaveStroke(w.getLineWidth(), w.getWaveLength(), amplitude, w.getEndCap(), w.getLineJoin());
    object.setStroke(w);
}

public static void setStrokeWaveLength(float length, HasStroke object)
{
    Stroke stroke = object.getStroke();
    WaveStroke w;
    if (!(stroke instanceof WaveStroke))
    {
        // Same conversion as for amplitude, after which only the wave length is replaced.
        setStrokeType(STROKE_TYPE_WAVE, object);
        w = (WaveStroke)object.getStroke();
    }
    else w = (WaveStroke)stroke;
    w = new WaveStroke(w.getLineWidth(), length, w.getWaveAmplitude(), w.getEndCap(), w.getLineJoin());
    object.setStroke(w);
}

public static void setStrokeOpacity(int opacity, HasStroke object)
{
    Paint paint = object.getStrokePaint();
    // Only plain Colors can take an alpha; gradients and other paints are left unchanged.
    if (paint instanceof Color)
    {
        Color c = (Color)paint;
        // Color expects alpha in 0 to 255 and throws outside it; e.g. red (255,0,0,255) with
        // opacity 128 becomes (255,0,0,128).
        paint = new Color(c.getRed(), c.getGreen(), c.getBlue(), opacity);
        object.setStrokePaint(paint);
    }
}

public static void setStrokePaint(Paint paint, HasStroke object)
{
    Paint old = object.getStrokePaint();
    if (old instanceof Color && paint instanceof Color)
    { /* Mix: maintain the old color's alpha */
        // E.g. an old color with alpha 128 and a new opaque blue give blue with alpha 128; a
        // non-Color paint on either side is set as given.
        int opacity = ((Color)old).getAlpha();
        Color c = (Color)paint;
        paint = new Color(c.getRed(), c.getGreen(), c.getBlue(), opacity);
    }
    object.setStrokePaint(paint);
}

/**
* Undo stroke-set
*/
public void undoWork()
{
    // The nodes are taken in the same order as when the records were made, so index i matches in
    // both lists.
    Object[] objects = getChangedObjects();
    for (int i = 0; i < originals.size(); i++)
    {
        Object original = originals.get(i);
        Object restoreTo = null;
        // Records written to disk are read back for this undo, and the File is kept so a later
        // undo can read it again.
        if (original instanceof File)
        {
            restoreTo = original;
            original = readObject((File)original);
        }
        // A whole-node clone is checked first so it is assigned back rather than matched by the
        // branches below; a record that matches no branch, such as a null paint, leaves its node
        // as it is.
        if (original instanceof HasMultipleStrokes)
        {
            ((Assignable)objects[i]).assign(original);
        }
        else if (original instanceof Paint) { ((HasStroke)objects[i]).setStrokePaint((Paint)original); }
        else if (original instanceof Boolean) { ((HasStroke)objects[i]).setStrokeActive(((Boolean)original).booleanValue()); }
        else if (original instanceof Stroke) { ((HasStroke)objects[i]).setStroke((Stroke)original); }
        if (restoreTo != null) originals.setElementAt(restoreTo, i);
    }
}

/**
 * Returns -1 for stroke kinds it does not know, which setStrokeType then treats as needing its 2.0
 * default width.
 */
public static float getStrokeWidth(Stroke stroke)
{
    if (stroke instanceof BasicStroke) return ((BasicStroke)stroke).getLineWidth();
    if (stroke instanceof CalligraphyStroke) return ((CalligraphyStroke)stroke).getLineWidth();
    if (stroke instanceof WaveStroke) return ((WaveStroke)stroke).getLineWidth();
    return -1.0f;
}

/**
 * Calligraphy and unknown strokes throw, which setStrokeType catches to fall back to a default
 * cap.
 */
public static int getEndCap(Stroke stroke)
    throws IllegalArgumentException
{
    if (stroke instanceof BasicStroke) return ((BasicStroke)stroke).getEndCap();
    if (stroke instanceof WaveStroke) return ((WaveStroke)stroke).getEndCap();
    throw new IllegalArgumentException("The stroke type \"" + stroke.getClass().getName()
        + "\" is not recognized as supporting an end cap style.");
}

/**
 * Like getEndCap, this throws for strokes with no join setting, and setStrokeType catches it.
 */
public static int getLineJoin(Stroke stroke)
    throws IllegalArgumentException
{
    if (stroke instanceof BasicStroke) return ((BasicStroke)stroke).getLineJoin();
    if (stroke instanceof WaveStroke) return ((WaveStroke)stroke).getLineJoin();
    throw new IllegalArgumentException("The stroke type \"" + stroke.getClass().getName()
        + "\" is not recognized as supporting a line join style.");
}
}
