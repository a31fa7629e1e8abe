package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.DisplaysPanels;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.ConstraintsException;
import com.t4l.visual.action.ExtractStrokeAction;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base editor for the stroke of the selected objects.
 */
public abstract class StrokeEditor extends Editor {
	/**
	 * Stroke type codes accepted by setStrokeType.
	 */
	public static final int STROKE_TYPE_DASHED = 0;
	public static final int STROKE_TYPE_CALLIGRAPHY = 1;
	public static final int STROKE_TYPE_WAVE = 2;
	public static final int STROKE_TYPE_PLAIN = 3;
	

	/**
	 * The object which displays the panels.
	 */
	DisplaysPanels displayer;

	/**
	 * Reference to the document manager.
	 */
	DocumentManager docManager;
	
	/**
	 * Class names of the objects whose stroke has been recorded.
	 */
	Vector registeredTypes;

	/**
	 * The last paint set for the stroke.
	 */
	Paint paint;
	
	/**
	 * Utility to allow extraction of a stroke.
	 */
	public boolean extractStroke() {
		// Returns false only when the action manager is locked. Any other outcome, including a
		// successful extraction, returns true.
		try {
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			
			ExtractStrokeAction action = new ExtractStrokeAction(docEditor);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			return false;
		}
		return true;
	}

	/**
	 * Creates the editor and records the strokes of the selection whenever
	 * it or a stroke changes.
	 */
	public StrokeEditor(SelectionModel selectionModel, DocumentManager docManager,
			DisplaysPanels displayer) {
		super(selectionModel);
		
		this.displayer = displayer;
		this.docManager = docManager;
		
		// After a stroke is set or extracted, the panel is refreshed first. Then every selected
		// object is recorded again, so the stored stroke values match the new state.
		this.docManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src instanceof SetStrokeAction ||
						src instanceof ExtractStrokeAction) {
					updatePanel();
					DocumentEditor docEditor = 
						StrokeEditor.this.docManager.getSelectedDocumentEditor();
					Object [] obj = docEditor.getSelectionModel().getSelection();
					for (int index = 0; index < obj.length; index++) {
						recordStroke(obj[index]);
					}
				}
			}
		});
		// The selected objects are recorded first and the leading selection last. With no leading
		// selection, the null call clears every recorded key, including the ones just written.
		selectionModel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				DocumentEditor docEditor = 
					StrokeEditor.this.docManager.getSelectedDocumentEditor();
				if (docEditor == null) {
					return;
				}
				Object [] obj = docEditor.getSelectionModel().getSelection();
				for (int index = 0; index < obj.length; index++) {
					recordStroke(obj[index]);
				}
				recordStroke(docEditor.getSelectionModel().getLeadingSelection());
			}
		});
	}
	
	/**
	 * Records the stroke values of the object and its children in the
	 * document editor; a null object clears all recorded values.
	 */
	public void recordStroke(Object obj) {
		// Created on first use. It lists each class name once, so a later null call knows which
		// keys to clear.
		if (registeredTypes == null) {
			registeredTypes = new Vector();
		}
		String key = null;
		if (obj != null) {
			key = obj.getClass().getName();
			if (!registeredTypes.contains(key)) {
				registeredTypes.add(key);
			}
		}
		// Keys are per class, not per object. For a class named a.B the keys are "stroke.a.B",
		// "stroke.a.B.paint" and "stroke.a.B.active", so the last object of a class recorded wins.
		if (obj instanceof HasStroke) {
			DocumentEditor docEditor =
				docManager.getSelectedDocumentEditor();
			docEditor.set(
				"stroke." + key, ((HasStroke) obj).getStroke());
			docEditor.set(
				"stroke." + key + ".paint", ((HasStroke) obj).getStrokePaint());
			docEditor.set(
				"stroke." + key + ".active", new Boolean(((HasStroke) obj).isStrokeActive()));
		} else if (obj == null) {
			// A null object resets all three keys of every class registered so far.
			DocumentEditor docEditor =
				docManager.getSelectedDocumentEditor();
			for (int index = 0; index < registeredTypes.size(); index++) {
				key = (String) registeredTypes.get(index);
				docEditor.set(
					"stroke." + key, null);
				docEditor.set(
					"stroke." + key + ".paint", null);
				docEditor.set(
					"stroke." + key + ".active", null);
			}
		}
		// Children are visited whether or not the parent has a stroke, so strokes nested in groups
		// are recorded too.
		if (obj instanceof DocumentNode) {
			DocumentNode node = (DocumentNode) obj;
			int count = node.getChildCount();
			for (int index = 0; index < count; index++) {
				recordStroke(node.getChildAt(index));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean shouldShow() {
		// An empty leaf selection yields true.
		Object [] obj = getSelectionModel().getLeafObjects();
		for (int index = 0; index < obj.length; index++) {
			if (!acceptsObject(obj[index])) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean acceptsObject(Object obj) {
		if (obj == null) {
			return false;
		}
		return (obj instanceof HasStroke);
	}

	/**
	 * Fetch the current width for this stroke editor.
	 * 
	 * @return the width of the current stroke as a float.
	 */
	public float getStrokeWidth() {
		// getStroke returns null when no selected object has a stroke; that value is passed on
		// unchanged.
		return SetStrokeAction.getStrokeWidth(getStroke());
	}
	
	/**
	 * Change the width for this stroke editor.
	 * 
	 * @param strokeWidth the new width
	 * @param eventKey unique key (if this is an update) or null
	 */
	public void setStrokeWidth(float strokeWidth, Object eventKey) {
		DocumentEditor documentEditor;
		try {
			documentEditor = docManager.getSelectedDocumentEditor();
			
			// The requested width is first reduced to what constrained canvases allow, then
			// applied. Any failure, including a locked action manager, is silently ignored.
			strokeWidth = proofWidth(documentEditor.getSelectionModel().getSelection(),
					strokeWidth);
			
			SetStrokeAction action = new SetStrokeAction(documentEditor, strokeWidth,
					0, eventKey);
			
			documentEditor.getActionManager().perform(action);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reduces the stroke width so that the stroked shapes stay inside
	 * the bounds of canvases that constrain their children.
	 */
	protected float proofWidth(Object [] obj, float strokeWidth) {
	    VisualShape vs;
	    VisualCanvas vc;
	    Rectangle cb;
	    GeneralPath path = null;
	    Stroke s;
	    boolean problem;
	    Rectangle2D r = null;
	    float max;
	    float min;
	    
		// Only shapes whose stroke is already active matter here. The width that results for one
		// shape is the starting width for the next, so it can only shrink across the selection.
		for (int index = 0; index < obj.length; index++) {
		    if (obj[index] instanceof VisualShape &&
		            ((VisualShape) obj[index]).isStrokeActive()) {
                vs = (VisualShape) obj[index];
                vc = vs.getCanvas();
                s = vs.getStroke();
                // Canvas bounds in the canvas's own coordinates, with the origin at 0,0.
                cb = new Rectangle(0, 0, vc.getWidth(), vc.getHeight());
                if (vc.isConstrainingChildren()) {
                    // The path and the bounds rectangle are allocated once and reused for every
                    // shape.
                    if (path == null) {
                        path = new GeneralPath();
                        r = new Rectangle2D.Float();
                    }
                    vs.getOutline(false, path);
                    // The shape's own stroke keeps its other properties; only the width is
                    // replaced.
                    s = SetStrokeAction.setStrokeWidth(strokeWidth, s);
                    problem = !cb.contains(
                        MiscAWT.getBounds(s.createStrokedShape(path), null, r));
                    if (problem) {
                        // binary search for the largest width that fits
                        min = 0f;
                        max = strokeWidth;
                        // Each pass halves the interval. Starting from a width of 10, about 20
                        // passes bring it below 0.00001.
                        while (max - min > 0.00001) {
                            strokeWidth = (max + min) / 2f;
                            s = SetStrokeAction.setStrokeWidth(strokeWidth, s);
                            problem = !cb.contains(
                                MiscAWT.getBounds(s.createStrokedShape(path), null, r));
                            if (problem) {
                                max = strokeWidth;
                            } else {
                                min = strokeWidth;
                            }
                        }
                        strokeWidth = min;
                    }
                }
            }
		}
		return strokeWidth;
	}

	/**
	 * Checks that turning on the stroke of the given shapes keeps them inside
	 * the bounds of canvases that constrain their children.
	 */
	protected boolean proofStroke(Object [] object) {
	    VisualShape vs;
	    VisualCanvas vc;
	    Rectangle cb;
	    GeneralPath path = null;
	    Stroke s;
	    boolean problem;
	    Rectangle2D r = null;
	    
		// Only shapes whose stroke is currently off are tested, using the stroke they would show
		// when turned on.
		for (int index = 0; index < object.length; index++) {
		    if (object[index] instanceof VisualShape &&
		            !((VisualShape) object[index]).isStrokeActive()) {
                vs = (VisualShape) object[index];
                vc = vs.getCanvas();
                s = vs.getStroke();
                cb = new Rectangle(0, 0, vc.getWidth(), vc.getHeight());
                if (vc.isConstrainingChildren()) {
                    if (path == null) {
                        path = new GeneralPath();
                        r = new Rectangle2D.Float();
                    }
                    vs.getOutline(false, path);
                    problem = !cb.contains(
                        MiscAWT.getBounds(s.createStrokedShape(path), null, r));
                    // The first shape that would leave its canvas decides the result. An empty
                    // selection yields true.
                    if (problem) {
                        return false;
                    }
                }
            }
		}
		return true;
	}

	/**
	 * Change the size of dash for this stroke editor.
	 * Dashes and gaps both get the given size.
	 * 
	 * @param dashSize the size of the segment
	 * @param eventKey the key for this event or null if not a
	 * temporary modification
	 */
	public void setDashSize(float dashSize, Object eventKey) {
		DocumentEditor documentEditor;
		try {
			
			// Dash and gap share one length, so a size of 4 gives 4 units drawn and 4 units
			// skipped.
			float [] d = new float[2];
			d[0] = dashSize;
			d[1] = dashSize;
			
			documentEditor = docManager.getSelectedDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(documentEditor, d, 
					1, eventKey);
			documentEditor.getActionManager().perform(action);
		} catch (Exception e) {
		}
	}

	public void setStrokePaint(Paint strokePaint, Object eventKey) {
		// Kept even when the action below fails or the manager is locked.
		this.paint = strokePaint;
		DocumentEditor documentEditor;
		try {
			documentEditor = docManager.getSelectedDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(
					documentEditor, strokePaint, eventKey);
			documentEditor.getActionManager().perform(action);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Whether the stroke of the leading selection, or else of the first
	 * selected object with a stroke, is active.
	 *
	 * @return true if that stroke is active
	 */
	public boolean isStrokeActive() {
		// The leading selection takes precedence. After that comes the first selected object with
		// a stroke, and false if there is none.
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof HasStroke) {
			return ((HasStroke) obj).isStrokeActive();
		}
		Object [] selection = selectionModel.getSelection();
		for (int index = 0; index < selection.length; index++) {
			if (selection[index] instanceof HasStroke) {
				return ((HasStroke) 
						selection[index]).isStrokeActive();
			}
		}
		return false;
	}
	
	/**
	 * Find the current stroke for this editor.
	 * 
	 * @return the current Stroke for this editor
	 */
	public Stroke getStroke() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof HasStroke) {
			return ((HasStroke) obj).getStroke();
		}
		Object [] selection = selectionModel.getSelection();
		for (int index = 0; index < selection.length; index++) {
			if (selection[index] instanceof HasStroke) {
				return ((HasStroke) 
						selection[index]).getStroke();
			}
		}
		return null;
	}
	
	/**
	 * Set the stroke type.
	 * 
	 * @param strokeType the stroke type, one of the STROKE_TYPE constants
	 */
	public void setStrokeType(int strokeType) {
		DocumentEditor documentEditor;
		try {
			documentEditor = docManager.getSelectedDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(
				documentEditor, strokeType,
				4, null);
			documentEditor.getActionManager().perform(action);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Set the join type.
	 * 
	 * @param joinType the join type
	 */
	public void setJoinType(int joinType) {
		DocumentEditor documentEditor;
		try {
			documentEditor = docManager.getSelectedDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(
				documentEditor, joinType,
				3, null);
			documentEditor.getActionManager().perform(action);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Set the cap type.
	 * 
	 * @param capType the cap type
	 */
	public void setCapType(int capType) {
		DocumentEditor documentEditor;
		try {
			documentEditor = docManager.getSelectedDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(
				documentEditor, capType,
				5, null);
			documentEditor.getActionManager().perform(action);
		} catch (Exception e) {
		}
	}

	/**
	 * Whether anything is selected in the selected document.
	 */
	public boolean anySelected() {
		DocumentEditor doc = docManager.getSelectedDocumentEditor();
		return doc != null && doc.getSelectionModel().getSelection().length > 0;
	}

	/**
	 * Set whether or not the stroke is active.
	 * 
	 * @param isStrokeActive true if this member should have a stroke
	 */
	public void setStrokeActive(boolean isStrokeActive) {
		DocumentEditor doc = null;
		try {
			doc = docManager.getSelectedDocumentEditor();
			// With no document open the call does nothing.
			if (doc == null) {
				return;
			}
			// The check runs only when turning the stroke on. A refused change never reaches the
			// action manager.
			if (isStrokeActive && !proofStroke(doc.getSelectionModel().getSelection())) {
				throw new ConstraintsException();
			}
			SetStrokeAction action =
				new SetStrokeAction(doc,
						isStrokeActive);
			doc.getActionManager().perform(action);
		} catch (Exception e) {
			if (e instanceof ConstraintsException) {
				System.err.println("" +
						"Turning on the stroke to at least one object in the" +
						" selection would make an object lie off the page edges.");
				// The panel is refreshed so its controls show the state that was left in place.
				updatePanel();
				return;
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * Set the calligraphy angle.
	 *
	 * @param calligraphyAngle the angle
	 * @param eventKey key for this set if non-null or null
	 */
	public void setCalligraphyAngle(float calligraphyAngle, Object eventKey) {
		DocumentEditor documentEditor;
		try {
			documentEditor = docManager.getSelectedDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(
				documentEditor, calligraphyAngle,
				6, eventKey);
			documentEditor.getActionManager().perform(action);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Set the wave length.
	 *
	 * @param waveLength the wave length
	 * @param eventKey key for this set if non-null or null
	 */
	public void setWaveLength(float waveLength, Object eventKey) {
		DocumentEditor documentEditor;
		try {
			documentEditor = docManager.getSelectedDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(
				documentEditor, waveLength,
				10, eventKey);
			documentEditor.getActionManager().perform(action);
		} catch (Exception e) {
		}
	}

	/**
	 * Set the wave amplitude, at least 0.1.
	 *
	 * @param waveAmplitude the wave amplitude
	 * @param eventKey key for this set if non-null or null
	 */
	public void setWaveAmplitude(float waveAmplitude, Object eventKey) {
		// Amplitudes below 0.1, including zero and negatives, become 0.1.
		if (waveAmplitude < 0.1) {
			waveAmplitude = 0.1f;
		}
		DocumentEditor documentEditor;
		try {
			documentEditor = docManager.getSelectedDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(
				documentEditor, waveAmplitude,
				9, eventKey);
			documentEditor.getActionManager().perform(action);
		} catch (Exception e) {
		}
	}

	/**
	 * Set the opacity for a given event key.
	 * 
	 * @param percent the opacity
	 * @param eventKey key for this set if non-null or null
	 */
	public void setStrokeOpacity(int percent, Object eventKey) {
		DocumentEditor documentEditor;
		try {
			documentEditor = docManager.getSelectedDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(documentEditor,
					percent, 7,
					eventKey);
			documentEditor.getActionManager().perform(action);
		} catch (Exception e) {
		}
	}

	public Paint getStrokePaint() {
		// Same lookup order as isStrokeActive. Yields null when nothing selected has a stroke.
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof HasStroke) {
			return ((HasStroke) obj).getStrokePaint();
		}
		Object [] objects = selectionModel.getSelection();
		for (int index = 0; index < objects.length; index++) {
			if (objects[index] instanceof HasStroke) {
				return ((HasStroke) objects[index]).getStrokePaint();
			}
		}
		return null;
	}
}
