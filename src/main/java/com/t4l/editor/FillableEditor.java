/*
 * An abstract editor that changes the fill paint of the selected objects and keeps a per-document
 * record of the most recent fills. Each setter takes the Fillable leaves of the selection, wraps
 * the change in a SetFillAction, and performs it through the selected document editor's action
 * manager. The constructor adds listeners to the document manager and the selection model, and
 * adds this editor to a shared list. When a SetFillAction is performed, the listener refreshes the
 * panel and records the new fills. When the selection changes, the listener records the fill of
 * the lead Fillable. The public mouse and key listeners create a new eventKey on each press. Every
 * action built during one gesture then receives the same key.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasFont;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class FillableEditor extends Editor
	{
	private static final String FILE_KEY = " fi";
	public static final int MAX_COLORS_IN_GRADIENT = 10;
	public static final String FILLABLE_EDITOR_KEY = "fillable editor pointer";
	private static final String gradientKey = "gradient";
	private static final String otherKey = "other";
	Color lastUsedColor1 = Color.gray;
	Color lastUsedColor2 = Color.gray;
	/**
	 * The key is replaced on every mouse press and key press by the two listeners below. It stays
	 * null until the first press. setFill falls back to it when the caller passes no key.
	 */
	Object eventKey;
	/*
	 * Each mouse or key gesture starts a new event key.
	 */
	public MouseListener eventKeyMouseListener = 
		new MouseAdapter()
			{
			public void mousePressed(MouseEvent e)
				{
				eventKey = new Object();
				}
			};
	public KeyListener eventKeyKeyListener =
		new KeyAdapter()
			{
			public void keyPressed(KeyEvent e)
				{
				eventKey = new Object();
				}
			};
	DocumentManager docManager;
	SelectionModel selectionModel;
	
	/**
	 * This is queued with SwingUtilities.invokeLater, so the panel refreshes on the event dispatch
	 * thread after the action listener has returned, not in the middle of performing the action.
	 */
	Runnable updateRunnable = 
		new Runnable()
			{
			public void run()
				{
				updatePanel();
				}
			};
	/**
	 * Class names of every object passed to recordFill, created lazily and only ever added to. A
	 * null argument uses this list to clear all the stored fill keys.
	 */
	private Vector registeredTypes;
	/**
	 * The last paint given to setFill. getPaint returns it when the lead selection is not
	 * Fillable.
	 */
	Paint paint;
	
	public FillableEditor(ApplicationFrame frame)
		{
		this(frame.getSelectionModel(), frame.getDocumentManager());
		}
	
	public FillableEditor(SelectionModel selectionModel, DocumentManager docManager)
		{
		super(selectionModel);
		this.selectionModel = selectionModel;
		this.docManager = docManager;
		docManager.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				// Every action the document manager reports reaches this listener, so non-fill
				// actions are filtered out before the cast.
				Action a = (Action)e.getSource();
				if(!(a instanceof SetFillAction))
					return;
				SetFillAction fillAction = (SetFillAction)a;
				SwingUtilities.invokeLater(updateRunnable);
				Object[] obj = fillAction.getChangedObjects();
				for(int i = 0; i < obj.length; i++)
					{
					recordFill(obj[i]);
					}
				}
			});
		selectionModel
			.addChangeListener(
				new ChangeListener()
					{
					public void stateChanged(ChangeEvent e)
						{
						Object leading = getLeadFillable();
						recordFill(leading);
						}
					});
		
		// All FillableEditors built on the same DocumentManager share one Vector stored under
		// FILLABLE_EDITOR_KEY. The first editor creates the Vector and later editors append to it.
		Vector v = (Vector)docManager.get(FILLABLE_EDITOR_KEY, null);
		if(v == null)
			{
			v = new Vector();
			docManager.set(FILLABLE_EDITOR_KEY, v);
			}
		v.add(this);
		}
	
	/**
	 * Refreshes the panel of every editor in the Vector stored under FILLABLE_EDITOR_KEY in the
	 * given document editor. It does nothing when no Vector is stored there.
	 */
	public static void update(DocumentEditor docEditor)
		{
		Vector v = (Vector)docEditor.get(FILLABLE_EDITOR_KEY, null);
		if(v == null)
			return;
		for(int i = 0; i < v.size(); i++)
			{
			Editor editor = (Editor)v.get(i);
			editor.updatePanel();
			}
		}
	
	/**
	 * Returns false for an empty selection. Otherwise it returns true only if every leaf is
	 * accepted, so a single leaf that cannot be filled hides the editor.
	 */
	public boolean shouldShow()
		{
		Object[] obj = getSelectionModel().getLeafObjects();
		for(int i = 0; i < obj.length; i++)
			{
			if(!acceptsObject(obj[i]))
				return false;
			}
		if(obj.length > 0)
			return true;
		return false;
		}
	
	public boolean acceptsObject(Object obj)
		{
		if((obj instanceof Fillable) || (obj instanceof HasOptionalFill))
			return true;
		return false;
		}
	
	/*
	 * Stores the fill of the object (and of its children) in the selected
	 * document editor, keyed by the object's class name. A null object
	 * clears the values of all recorded types.
	 */
	public void recordFill(Object obj)
		{
		if(registeredTypes == null)
			registeredTypes = new Vector();
		String key = null;
		if(obj != null)
			{
			// Keys use the full class name. An object's fill is stored as "fill." plus that name,
			// with ".center" and ".active" variants, so all objects of one class share the same
			// entries.
			key = obj.getClass().getName();
			if(!registeredTypes.contains(key))
				registeredTypes.add(key);
			}
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if(docEditor == null) return;
		if(obj instanceof Fillable)
			{
			docEditor
				.set(
					"fill." + key,
					((Fillable)obj).getFill());
			/*
			 * The center is only stored for objects that have bounds.
			 */
			if(obj instanceof HasBounds)
				{
				docEditor
					.set(
						"fill." + key + ".center",
						((HasBounds)obj).getCenter());
				}
			}
		if(obj instanceof HasOptionalFill)
			{
			docEditor
				.set(
					"fill." + key + ".active",
					new Boolean(((HasOptionalFill)obj).isFillActive()));
			}
		// For a null object the instanceof tests above all fail. Only this loop runs, and it
		// clears all three keys for each type recorded so far.
		if(obj == null)
			{
			for(int i = 0; i < registeredTypes.size(); i++)
				{
				String typeName = (String)registeredTypes.get(i);
				docEditor.set("fill." + typeName, null);
				docEditor.set("fill." + typeName + ".center", null);
				docEditor.set("fill." + typeName + ".active", null);
				}
			}
		// Containers are recorded before their children. For a node with three children, the
		// node's entries are written first and then each child's, so children of the same class
		// overwrite one another and the last one wins.
		if(obj instanceof DocumentNode)
			{
			DocumentNode node = (DocumentNode)obj;
			int count = node.getChildCount();
			for(int i = 0; i < count; i++)
				recordFill(node.getChildAt(i));
			}
		else
			return;
		}

	/**
	 * Writes the given paint under every selected Fillable's class key, rather than each object's
	 * current fill. It skips objects that are not Fillable, and stores the center only for objects
	 * that have bounds.
	 */
	protected void recordFills(Paint fill)
		{
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if(docEditor == null)
			{
			return;
			}
		Object[] sel = selectionModel.getSelection();
		for(int i = 0; i < sel.length; i++)
			{
			Object obj = sel[i];
			String key = obj.getClass().getName();
			if(!(obj instanceof Fillable))
				continue;
			docEditor
				.set(
					"fill." + key,
					fill);
			/*
			 * The center is only stored for objects that have bounds.
			 */
			if(obj instanceof HasBounds)
				{
				docEditor
					.set(
						"fill." + key + ".center",
						((HasBounds)obj).getCenter());
				}
			}
		}
	
	public void setFill(Paint p)
		{
		setFill(p, eventKey);
		}
	
	public void setFill(Paint p, Object eventKey)
		{
		// A null key means the caller has no gesture of its own, so the change joins the gesture
		// of the most recent mouse or key press.
		if(eventKey == null)
			eventKey = this.eventKey;
		paint = p;
		try
			{
			// The record is written before the action is performed, so it holds the new paint even
			// if postEvent declines or performing fails.
			recordFills(p);
			DocumentNode[] f = getFillables();
			// postEvent may replace entries of f in place, so the SetFillAction receives the
			// replaced objects, not the raw leaves.
			if(postEvent(f))
				{
				DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
				SetFillAction action;
				action =
					new SetFillAction(docEditor, f, p, eventKey);
				docEditor.getActionManager().perform(action);
				}
			}
		catch(Exception re)
			{
			// Any exception thrown while recording or performing ends the call without a result.
			// Callers cannot tell that the fill did not change.
			return;
			}
		}
	
	/**
	 * This method returns true if the event should be posted on the selected objects
	 */
	protected boolean postEvent(Object[] sel)
		{
		for(int i = 0; i < sel.length; i++)
			{
			// A scroll pane whose first child has a font is swapped for that child in the caller's
			// array, so the checks below and the later action see the inner component.
			if
				(
					sel[i] instanceof VisualScrollPane
					&&
					((VisualScrollPane)sel[i]).getChildAt(0) instanceof HasFont
				)
				{
				sel[i] = (HasFont)((VisualScrollPane)sel[i]).getChildAt(0);
				}
			if(sel[i] instanceof VisualGroup)
				{
				// A group in the array returns true at once, and later entries are not examined.
				// For example, with a group at index 0 and an editing text box at index 1, the
				// result is still true.
				return true;
				}
			if(sel[i] instanceof VisualTextBox)
				{
				VisualTextBox textBox = (VisualTextBox)sel[i];
				// The fill is not applied when a text box is being edited and element 1 of its
				// selection is -1.
				if(textBox.isEditing() && textBox.getSelection()[1] == -1)
					{
					return false;
					}
				}
			}
		return true;
		}
	
	
	public boolean isFillRequired()
		{
		Object obj = getLeadFillable();
		// getLeadFillable returns only Fillable objects, so this is false only for a lead that
		// implements both interfaces. With no Fillable lead, the fill is reported as required.
		if(obj instanceof HasOptionalFill)
			return false;
		return true;
		}
	
	public boolean isFillActive()
		{
		Object obj = getLeadFillable();
		if(obj instanceof HasOptionalFill)
			{
			HasOptionalFill optional = (HasOptionalFill)obj;
			return optional.isFillActive();
			}
		// A plain Fillable always counts as active. With no Fillable lead, the result is false.
		if(obj instanceof Fillable)
			return true;
		return false;
		}
	
	public boolean showFileFills()
		{
		return false;
		}
	
	public Paint getPaint()
		{
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		// Returns black when no document is open, so callers such as chooseColor never get null in
		// that case.
		if(docEditor == null)
			return Color.black;
		Object obj = getLeadFillable();
		if(obj instanceof Fillable)
			return ((Fillable)obj).getFill();
		return paint;
		}
	
	/**
	 * Each setter below follows the same pattern. It returns false when no document editor is
	 * selected, when the action is locked, or when a runtime exception occurs, and true once the
	 * action manager has performed it.
	 */
	public boolean setNumberOfColors(int colors, Object eventKey)
		{
		try
			{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			if(docEditor == null)
				return false;
			DocumentNode[] selection = getFillables();
			try
				{
				SetFillAction action =
					new SetFillAction(docEditor, selection, 5, colors, eventKey);
				docEditor.getActionManager().perform(action);
				return true;
				}
			catch (LockedException le)
				{
				return false;
				}
			}
		catch (RuntimeException e)
			{
			return false;
			}
		}
	
	public boolean chooseTexturePaintFile()
		{
		return chooseTexturePaintFile(false);
		}
		
	public boolean chooseTexturePaintFile(boolean stretchToSelection)
		{
		JFrame frame = docManager.getRootFrame();
		Paint p;
		Rectangle2D r = null;
		Object leadingSelection = selectionModel.getLeadingSelection();
		Paint oldPaint = null;
		if(leadingSelection instanceof HasBounds)
			{
			// VisualMember bounds are taken through getBounds(false, false). Other HasBounds
			// objects use getBounds(). A lead without bounds leaves r null.
			if(leadingSelection instanceof VisualMember)
				r = ((VisualMember)leadingSelection).getBounds(false, false);
			else
				r = ((HasBounds)leadingSelection).getBounds();
			}
		if(leadingSelection instanceof Fillable)
			oldPaint = ((Fillable)leadingSelection).getFill();
		p = SetFillAction.getTexturePaint(null, oldPaint, r, frame, stretchToSelection);
		// A null paint from SetFillAction.getTexturePaint leaves the fill unchanged. Otherwise the
		// texture goes through setFill, so it is recorded and undoable like any other fill.
		if(p != null)
			{
			setFill(p);
			return true;
			}
		return false;
		}
	
	public boolean chooseColor(String dialogName)
		{
		// The chooser panel is created on first use and reused afterwards.
		if(scc == null)
			scc = new SimpleColorChooserPanel();
		Paint current = getPaint();
		// A gradient or texture has no single colour, so the chooser starts from gray in that
		// case.
		Color oldColor = Color.gray;
		if(current instanceof Color)
			oldColor = (Color)current;
		scc.setColor(oldColor); 		
		scc.load();
		// Every dialog result other than 1 ends the call without a change.
		if
			(
				scc.showDialog(docManager.getRootFrame(), dialogName)
				!= 
				1
			)
			{
			return false;
			}
		Color newColor = scc.getColor();
		// Picking the colour that was already shown creates no action, and the method returns
		// false.
		if(oldColor.equals(newColor))
			return false;
		setFill(newColor);
		return true;
		}
	
	public boolean setFillToTexturePaint(IsTexturePaint texturePaint, Object eventKey)
		{
		try
			{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			if(docEditor == null)
				return false;
			DocumentNode[] selection = getFillables();
			try
				{
				SetFillAction action =
					new SetFillAction(docEditor, selection, (Paint)texturePaint, eventKey);
				docEditor.getActionManager().perform(action);
				return true;
				}
			catch (LockedException le)
				{
				return false;
				}
			}
		catch (RuntimeException e)
			{
			return false;
			}
		}
		
	public boolean setColor(int fillType, Color c, Object eventKey)
		{
		try
			{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			if(docEditor == null)
				return false;
			// Also stores the colour under the plain "fill" key of the document editor, before the
			// action runs and whether or not it succeeds.
			docEditor.set("fill", c);
			DocumentNode[] selection = getFillables();
			try
				{
				SetFillAction action =
					new SetFillAction(docEditor, selection, fillType, c, eventKey);
				docEditor.getActionManager().perform(action);
				return true;
				}
			catch (LockedException le)
				{
				return false;
				}
			}
		catch (RuntimeException e)
			{
			return false;
			}
		}
	
	public boolean setOpacity(int fillType, float f, Object eventKey)
		{
		try
			{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			if(docEditor == null) return false;
			DocumentNode[] selection = getFillables();
			try
				{
				SetFillAction action =
					new SetFillAction(docEditor, selection, fillType, f, eventKey);
				docEditor.getActionManager().perform(action);
				return true;
				}
			catch (LockedException le)
				{
				return false;
				}
			}
		catch (RuntimeException e)
			{
			return false;
			}
		}
	
	/**
	 * @return true on success
	 */
	public boolean setFillActive(boolean isActive)
		{
		try
			{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			if(docEditor == null)
				return false;
			DocumentNode[] selection = getFillables();
			try
				{
				SetFillAction action =
					new SetFillAction(docEditor, selection, 4, isActive);
				docEditor.getActionManager().perform(action);
				return true;
				}
			catch (LockedException le)
				{
				return false;
				}
			}
		catch (RuntimeException e)
			{
			return false;
			}
		}
	
	public boolean setFillType(int fillType, Object eventKey)
		{
		try
			{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			if(docEditor == null)
				return false;
			DocumentNode[] selection = getFillables();
			try
				{
				SetFillAction action =
					new SetFillAction(docEditor, selection, 2, fillType, eventKey);
				docEditor.getActionManager().perform(action);
				return true;
				}
			catch (LockedException le)
				{
				return false;
				}
			}
		catch (RuntimeException e)
			{
			return false;
			}
		}
	
	public boolean setFillCyclic(boolean b)
		{
		try
			{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			if(docEditor == null)
				return false;
			DocumentNode[] selection = getFillables();
			try
				{
				SetFillAction action =
					new SetFillAction(docEditor, selection, 1, b);
				docEditor.getActionManager().perform(action);
				return true;
				}
			catch (LockedException le)
				{
				return false;
				}
			}
		catch (RuntimeException e)
			{
			return false;
			}
		}
	
	public boolean setFillCircular(boolean b)
		{
		try
			{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			if(docEditor == null)
				return false;
			DocumentNode[] selection = getFillables();
			try
				{
				SetFillAction action =
					new SetFillAction(docEditor, selection, 0, b);
				docEditor.getActionManager().perform(action);
				return true;
				}
			catch (LockedException le)
				{
				return false;
				}
			}
		catch (RuntimeException e)
			{
			return false;
			}
		}

	/**
	 * The result holds only the leaves that are Fillable.
	 */
	public DocumentNode[] getFillables()
		{
		DocumentNode[] leaves = selectionModel.getLeafObjects();
		// Keeps only the selected leaves that are Fillable instances. An empty selection gives an
		// empty array, and setters then perform an action over no objects.
		return DocumentNodeUtils.isolateInstancesOf(leaves, Fillable.class);
		}
	
	public Fillable getLeadFillable()
		{
		// Only the leading selection is considered. A Fillable elsewhere in the selection is
		// ignored, and the result is null.
		if(selectionModel.getLeadingSelection() instanceof Fillable)
			return (Fillable)selectionModel.getLeadingSelection();
		return null;
		}
	
	/**
	 * Holds the chooser panel that chooseColor creates lazily and reuses.
	 */
	private SimpleColorChooserPanel scc;
	}
