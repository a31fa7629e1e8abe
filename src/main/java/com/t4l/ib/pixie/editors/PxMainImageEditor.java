package com.t4l.ib.pixie.editors;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.action.SetValueAction;

import java.awt.geom.AffineTransform;

/**
 * The main editor of the image program. Only what the files of this tree
 * call is here: flipping or turning a whole picture.
 */
public class PxMainImageEditor
{
	public static final int FLIP_HORIZONTAL = 0;
	public static final int FLIP_VERTICAL = 1;
	public static final int ROTATE_COUNTERCLOCKWISE = 2;
	public static final int ROTATE_CLOCKWISE = 3;

	/**
	 * Flips or turns every object of the canvas as one picture, as undoable
	 * actions of the document. A quarter turn also swaps the canvas's width
	 * and height when resizeCanvas is set.
	 * 
	 * @param type FLIP_HORIZONTAL, FLIP_VERTICAL, ROTATE_COUNTERCLOCKWISE or
	 *            ROTATE_CLOCKWISE.
	 * @param selectionAfterAction what is selected once the change is done.
	 */
	public static void transformCanvas(int type, VisualCanvas canvas, ApplicationFrame frame,
			DocumentEditor docEditor, boolean resizeCanvas, DocumentNode[] selectionAfterAction)
	{
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		AffineTransform t;
		boolean quarterTurn = false;
		if (type == FLIP_HORIZONTAL)
		{
			t = new AffineTransform(-1, 0, 0, 1, w, 0);
		}
		else if (type == FLIP_VERTICAL)
		{
			t = new AffineTransform(1, 0, 0, -1, 0, h);
		}
		else if (type == ROTATE_COUNTERCLOCKWISE)
		{
			// (x, y) goes to (y, w - x)
			t = new AffineTransform(0, -1, 1, 0, 0, w);
			quarterTurn = true;
		}
		else if (type == ROTATE_CLOCKWISE)
		{
			// (x, y) goes to (h - y, x)
			t = new AffineTransform(0, 1, -1, 0, h, 0);
			quarterTurn = true;
		}
		else
		{
			throw new IllegalArgumentException("Unknown transformation: " + type);
		}
		if (quarterTurn && !resizeCanvas)
		{
			// keep the turned picture centred on the unchanged canvas
			AffineTransform centre = AffineTransform.getTranslateInstance((w - h) / 2.0, (h - w) / 2.0);
			centre.concatenate(t);
			t = centre;
		}
		ActionManager actionManager = docEditor.getActionManager();
		Object eventKey = new Object();
		try
		{
			if (quarterTurn && resizeCanvas)
			{
				Object[] c = new Object[] { canvas };
				actionManager.perform(new SetValueAction(docEditor, c, VisualCanvas.WIDTH_KEY, new Integer(h), eventKey));
				actionManager.perform(new SetValueAction(docEditor, c, VisualCanvas.HEIGHT_KEY, new Integer(w), eventKey));
			}
			VisualMember[] members = canvas.getMembers();
			if (members.length > 0)
			{
				SetTransformAction action = new SetTransformAction(docEditor, members, t, false, eventKey);
				action.setSelectionAfterAction(selectionAfterAction);
				actionManager.perform(action);
			}
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
		}
	}
}
