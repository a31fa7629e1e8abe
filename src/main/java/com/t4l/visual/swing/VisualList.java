package com.t4l.visual.swing;

import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.swing.DraggableList;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Nameable;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ListUI;

/**
 * Establishes reasonable default behaviors to presenting a visual list of
 * document objects.
 */
public abstract class VisualList extends DraggableList
{
	/**
	 * The selection model to map to the list's selection model.
	 * See syncListToModel() and syncModelToList().
	 */
	SelectionModel m;

	/**
	 * Whether to crawl up the tree to find the first ancestor
	 * that is in the list.
	 */
	boolean traceBack = true;

	/**
	 * The flag that indicates that events should be <B>not</B>
	 * propagated between the model and list.
	 */
	private int adjusting = 0;

	/**
	 * Whether to allow the use of the field for editing names
	 * in place.
	 */
	private boolean editingName = true;

	/**
	 * Syncs the list when the selection model changes.
	 */
	ChangeListener changeListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			syncListToModel();
		}
	};

	private TreeSet mini = new TreeSet();

	/**
	 * Maps the selection model selection to the list's selection model, crawling
	 * up the tree if necessary to match.
	 */
	private void syncListToModel()
	{
		// This stops the feedback loop, since syncModelToList changing the model would otherwise
		// call back into this method.
		if (adjusting > 0)
		{
			return;
		}
		
		// The TreeSet is reused. It keeps the rows ascending and free of duplicates.
		mini.clear();
		
		Object lead = m.getLeadingSelection();
		
		Object[] obj = m.getSelection();

		int leadingRow = -1;

		for (int a = 0; a < obj.length; a++)
		{
			Object t = obj[a];

			int row = indexOf(t);
			
			// A node that is not in the list climbs to its nearest listed ancestor. Several
			// selected children of one listed group map to a single row.
			while(traceBack && (row == -1) && (t != null))
			{
				t = ((DocumentNode) t).getParent();
				row = indexOf(t);
			}
		
			if (row != -1)
			{
				// The lead is compared with the original selected object, so a lead found through
				// an ancestor still marks that ancestor's row.
				if (lead == obj[a])
				{
					leadingRow = row;
				}

				Integer x = new Integer(row);

				if (!mini.contains(x))
				{
					mini.add(x);
				}
			}
		}

		adjusting++;
		try
		{
			ListSelectionModel lsm = getSelectionModel();
			// The intermediate clear and add events carry valueIsAdjusting, and
			// listSelectionListener ignores them.
			lsm.setValueIsAdjusting(true);
			lsm.clearSelection();

			Iterator it = mini.iterator();
			
			while (it.hasNext())
			{
				int k = ((Integer) it.next()).intValue();
				lsm.addSelectionInterval(k, k);
			}

			if (leadingRow != -1)
			{
				lsm.setLeadSelectionIndex(leadingRow);
			}
			
			// The final event still arrives while adjusting is above zero, so it does not write
			// back to the model.
			lsm.setValueIsAdjusting(false);
		}
		finally
		{
			adjusting--;
		}

	}

	boolean suspendModelChangesUntilReleased = true;
	boolean mouseIsDown = false;

	public boolean isMouseDown()
	{
		return mouseIsDown;
	}

	/**
	 * Maps actual nodes in the list to the selection model.
	 */
	final void syncModelToList()
	{
		ListModel listModel = getModel();

		int[] selected = getSelectedIndices();
		DocumentNode[] nodes = new DocumentNode[selected.length];

		for (int a = 0; a < nodes.length; a++)
		{
			int index = selected[a];

			nodes[a] = (DocumentNode) listModel.getElementAt(index);
		}

		ListSelectionModel lsm = getSelectionModel();
		adjusting++;
		try
		{
			m.setSelection(nodes);

			if (nodes.length > 0)
			{
				int k = lsm.getLeadSelectionIndex();
				// The lead index can point past the end of the model, so it is range-checked
				// first.
				if (k != -1 && k < getModel().getSize())
				{
					m.setLeadingSelection((DocumentNode) listModel.getElementAt(k));
				}
			}
		}
		catch(RuntimeException e)
		{
			// Failures are rethrown unless the list is empty, in which case they are only logged.
			if(listModel.getSize() > 0)
			{
				throw e;
			}
			else
			{
				ErrorManager.println(e);
			}
		}
		finally
		{
			adjusting--;
		}
	}

	/**
	 * Uses a text field to do in-place editing.
	 *
	 */
	protected JTextField field = new JTextField();

	/**
	 * The list's own mouse listener, added before any other mouse listener.
	 */
	MouseListener mouseListener;

    /**
     * Holds the index row in which the field is currently boxed on.
     */
  	private final static String EDITING_INDEX = "EDITING_INDEX";
  	
  	
	/**
	 * Saves the name when the field loses focus.
	 */
	FocusListener fieldFocusListener = new FocusListener()
	{
		public void focusGained(FocusEvent e)
        {
        }

		/**
		 * Losing focus signals the end of editing, thereby saving the name.
		 */
		public void focusLost(FocusEvent e)
		{
            saveName();
        }
	};
    
    /*
     * Hides the field without saving.
     */
    final void abortName()
    {
		// Hiding the field before focus leaves it makes the later focusLost call to saveName
		// return without saving.
		field.setVisible(false);
    }

	/**
	 * Passes the edited name to setName for the edited row and hides the field.
	 */
	final void saveName()
	{
		// A hidden field means the edit already ended. This keeps Enter and the focus loss that
		// follows from saving twice.
		if(!field.isVisible())
		{
			return;	
		}

		// Without a stored row index there is nothing to rename, so the field is only hidden.
		if (field.getClientProperty(EDITING_INDEX) == null)
		{
			field.setVisible(false);
			return; // Don't notify anything about any change when the
					// properties haven't been initialized yet.
		}
		else
		{
			int i = ((Integer) field.getClientProperty(EDITING_INDEX)).intValue();
			try
			{
				setName(field.getText(), i);
			}
			finally
			{
				// The field is hidden even if setName throws.
				field.setVisible(false);
			}
		}
	}
	
	/**
	 * Overwrite to field the name changes.
	 */
	public abstract void setName(String newName, int index);

	/**
	 *
	 * @param model
	 * @param inverted
	 */
	public VisualList(ListModel model, SelectionModel m, boolean inverted)
	{
		super(model, inverted);

		this.m = m;
		
		initializeVisualList(m);
	}
	
	public VisualList(ListModel model, SelectionModel m)
	{
		super(model);

		this.m = m;
		
		initializeVisualList(m);
	}
	
	/**
	 * The flag addedOurMouseListenerYet makes sure our own mouseListener is
	 * added once, before the first other listener.
	 */
    private boolean addedOurMouseListenerYet;
    
    public void addMouseListener(MouseListener l)
    {
    	// The listener is created on first use, so it exists whenever the first listener is added.
    	if(mouseListener == null)
    	{
    		mouseListener = new VisualListMouseListener(this);
    	}
        
        // This list's own listener is registered once, ahead of any other listener.
        if (!addedOurMouseListenerYet)
        {
            addedOurMouseListenerYet = true;
            super.addMouseListener(mouseListener);
        }

        super.addMouseListener(l);
    }
	
	
	/**
	 * Called on a single click on cell i. Does nothing by default.
	 */
	protected void handleSingleClick(MouseEvent e, int i)
	{
	}
	
	protected void updateSelection(MouseEvent e, int i)
	{
		/**
		 * Make this the leading selection object when appropriate.
		 */
		DocumentNode clicked = (DocumentNode) getModel().getElementAt(i);
		
		// The lead is set only when it changes, which avoids an extra model change event.
		if(clicked != m.getLeadingSelection())
		{
			m.setLeadingSelection(clicked);
		}
	}
	
	/**
	 * Handles double-click from inside VisualListMouseListener. Fires
	 * off the edit name event.
	 */
	protected void handleDoubleClick(MouseEvent e, int i)
	{
		// The double click is consumed only when in-place editing started.
		if(editCellName(i))
		{
			e.consume();
		}
	}

    /**
     * Uses the default name-providing rectangle, and uses the
     * text field as the editor. 
     * @return Whether the name can be edited on this cell.
     */
    public boolean editCellName(int row)
    {
        Rectangle r = getNameFieldBounds(row);
        
        // A null rectangle means the row cannot be edited in place.
        if(r != null)
        {
            field.setBounds(r);

    		/**
    		 * Must  set the visibility before we can request focus.
    		 */
    		field.setVisible(true);

    		// Sets the text and selects the whole thing for quick editing.
    		String s = ((Nameable) getModel().getElementAt(row)).getName();
    		// The whole name is selected, so typing replaces it.
    		field.setText(s);
    		field.setSelectionStart(0);
    		field.setSelectionEnd(s.length());
    		field.setFont(getNameFieldFont(row));

    		field.requestFocus();
    		field.grabFocus();

    		// Stores the row in which the field is associated with
    		// in case of a change, so that the objects changed can
    		// be resolved.
    		field.putClientProperty(EDITING_INDEX, new Integer(row));
            
            return true;
        }
        else
        {
            return false;
        }
    }
	
	/**
	 * Registers the listeners and sets up the name field.
	 */
	private void initializeVisualList(SelectionModel m)
	{
		addListSelectionListener(listSelectionListener);
		m.addChangeListener(changeListener);

		field.addFocusListener(fieldFocusListener);
		field.setHorizontalAlignment(JTextField.CENTER);
		field.addKeyListener(fieldKeyListener);
		add(field);
		field.setVisible(false);

		// The first sync makes the list start with the model's current selection.
		syncListToModel();

	}

	/**
	 * Handles the enter and escape keys in the field.
	 */
	KeyListener fieldKeyListener = new KeyListener()
	{

		public void keyTyped(KeyEvent e)
		{
		}

		public void keyPressed(KeyEvent e)
		{
			// Both the key char and the key code are checked for Enter and Escape.
			if ((e.getKeyChar() == KeyEvent.VK_ENTER) || (e.getKeyCode() == KeyEvent.VK_ENTER))
			{
				saveName();
				e.consume();
			}
			else if ((e.getKeyChar() == KeyEvent.VK_ESCAPE) || (e.getKeyCode() == KeyEvent.VK_ESCAPE))
			{
				abortName();
				e.consume();
			}
		}

		public void keyReleased(KeyEvent e)
		{
		}

	};

	/**
	 * Pushes list selection changes to the selection model, unless they are
	 * suspended while the mouse is down.
	 */
	ListSelectionListener listSelectionListener = new ListSelectionListener()
	{
		public void valueChanged(ListSelectionEvent e)
		{
			// Updates made by this list itself and intermediate events are ignored.
			if ((adjusting > 0) || (e.getValueIsAdjusting()))
			{
				return;
			}

			// While the mouse is held down, model updates wait for mouseReleased.
			if(suspendModelChangesUntilReleased && mouseIsDown)
			{
				return;
			}
			
			// Any selection change cancels an in-place edit without saving it.
			abortName();
			syncModelToList();
		}
	};

    /**
     * Whether the in-place name field is used.
     */
    public boolean isEditingNameSupported()
    {
        return editingName;
    }
    
    /**
     * @see isEditingNameSupported
     */
    public void setEditingNameSupported(boolean b)
    {
        editingName = b;
    }
	
	/**
	 * Sets whether to crawl up the tree for an ancestor that is in the list.
	 */
	public void setTraceBackSelection(boolean b)
	{
		traceBack = b;
	}
	
	/**
	 * @see setTraceBackSelection
	 */
	public boolean isTraceBackSelection()
	{
		return traceBack;
	}
	
    /**
     * Override. Returns the font to use for custom items.
     */
    public Font getNameFieldFont(int index)
    {
        // A new 12-point Font is created on every call. VCGList returns a cached 11-point font
        // instead.
        return new Font("Default", Font.PLAIN, 12);
    }
    
    /**
     * Returns the position where dragged objects would be dropped.
     */
    public int getIndicatedPosition()
    {
        return indicatedPosition;
    }
    
    /**
     * <P>Displays a contextual menu or equivalent menu that seems appropriate for the event
     * and location (index).
     * 
     * @return Whether the triggered event was handled successfully. It should return not
     * handled (false) if the event does not display a visible popup menu, and handled (true)
     * in all other cases.
     */
    public abstract boolean showPopup(MouseEvent e, int index);
    
    /**
     * Default is true.
     * 
     * While set to true, list selection changes are not applied to the selection
     * model until the mouse is released.
     */
    public void setSuspendingModelChangesUntilMouseReleased(boolean b)
    {
        suspendModelChangesUntilReleased = b;
    }
    
    /**
     * @see setSuspendingModelChangesUntilMouseReleased.
     */
    public boolean isSuspendingModelChangesUntilMouseReleased()
    {
        return suspendModelChangesUntilReleased;
    }
    
    /**
     * Places the name field at the bottom of the cell.
     */
    public Rectangle getNameFieldBounds(int index)
    {
        ListUI ui = getUI();
        Rectangle r = ui.getCellBounds(this, index, index);
        int fontHeight = getNameFieldFont(index).getSize();
        
        // For example, a cell at y 0 with height 120 and a 12-point font gives a field at y 102
        // with height 18.
        r.y = r.y + r.height - fontHeight - 6;
        r.height = fontHeight + 6;
        
        return r;
    }
}
