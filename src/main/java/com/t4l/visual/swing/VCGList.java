package com.t4l.visual.swing;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.SimpleTextBox;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.image.DelegateImageFactory;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetNameAction;
import com.t4l.visual.job.RenderThumbnailJob;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.plaf.ListUI;

public class VCGList extends VisualList
{
	//-- BEGIN INSTANCE-LEVEL FIELDS ----------//
	
	/** The application frame associated with this list. */
	ApplicationFrame frame;
	
	/** Whether deletion is allowed. */
	protected boolean deletable = true;
	
	/** 
	 * The popup menu associated with this list, reused for every
	 * contextual menu request.
	 */
	protected JPopupMenu popup = new JPopupMenu();
	
	/** The renderer component. */
	ThumbnailComponent rendererComponent;
	
	/** The image factory used for rendered thumbnails. */
	ImageFactory myImageFactory = new DelegateImageFactory(true);
	
	/** The parent group. */
	VisualCanvasGroup parentGroup;
	
	/** Inset for thumbnails - affects size of thumbnail on screen. */
	Insets pad = new Insets(10, 10, 10, 10);
	
	/**
	 * Use this as flag for adjusting to parent group's model BY THIS LIST ONLY (in case parent group 
	 * removes/adds canvases that changes the index of any rendered canvas).
	 */
	private int adjustingGroup = 0;
	
	/** Set once the constructor has run. */
	private boolean constructed;
	
	//-- END INSTANCE-LEVEL FIELDS ------------//


	/**
	 * @param theGroup
	 */
	public VCGList(ApplicationFrame f, VisualCanvasGroup theGroup)
	{
		// The list shows the group's list-model view and mirrors the frame's shared selection
		// model, so selection here and elsewhere in the frame stay linked.
		super(theGroup.getListModelView(), f.getSelectionModelDelegate());

		frame = f;
		popup.setInvoker(this);
		parentGroup = theGroup;
		setCellRenderer(new ThumbnailRenderer(this));
		adjustingGroup = 0;
		setBackground(UIManager.getColor("Panel.background"));
		setOpaque(true);
		constructed = true;
		setDragEnabled(true);
		setFixedCellWidth(100);
        // Field initializers run before this constructor body, so actionListener is already built
        // here even though it is declared at the end of the class.
        f.getActionManager().addActionListener(actionListener);
	}

	public void setVisualCanvasGroup(VisualCanvasGroup group)
	{
		// The counter is raised around setModel so the model swap can be told apart from the group
		// adding or removing canvases.
		adjustingGroup++;
		parentGroup = group;
		setModel(group.getListModelView());
		adjustingGroup--;
	}
	
	/**
	 * Immediately copies these values to affect the insets padding the
	 * thumbnails around the canvas.
	 * 
	 */
	public void setThumbnailInsets(Insets i)
	{
		// Values are copied into the existing pad, so later changes to the caller's Insets have no
		// effect. The next thumbnail size computation uses the new values.
		pad.left = i.left;
		pad.right = i.right;
		pad.top = i.top;
		pad.bottom = i.bottom;
	}
	
	/**
	 * Provided for reference only, changes to the return value copy will
	 * not affect the insets.
	 */
	public Insets getThumbnailInsets()
	{
		return new Insets(pad.top, pad.left, pad.bottom, pad.right);
	}
	
	
	/**
	 * This list does not paint any decorations, outlines, rendering-related behavior.
	 * Extend this class to change this behavior.
	 */
	static float hue = 0;
	protected void paintDecorations(Graphics2D g, JComponent c, Object obj, Rectangle thumbnailBounds, 
		Rectangle2D textBounds)
	{
	}

	/**
	 * Computes the thumbnail size for the object, scaled to the cell width
	 * minus the insets.
	 */
	public Dimension getThumbnailSize(Object target, int cellWidth, Dimension dest)
	{
		// A caller may pass a Dimension to reuse. When dest is null, a new one is allocated and
		// returned.
		if (dest == null)
		{
			dest = new Dimension();
		}
				
		int objWidth;
		int objHeight;
		
		if (target instanceof VisualCanvas)
		{
			objWidth = ((VisualCanvas) target).getWidth();
			objHeight = ((VisualCanvas) target).getHeight();
		}
		else if (target instanceof VisualCanvasGroup)
		{
			VisualCanvasGroup group = (VisualCanvasGroup) target;
			// An empty group has no canvas to measure, so the parent group's proportions are used
			// instead.
			if(group.getCanvasCount() == 0)
			{
				/**
				 * Use the parent group's proportions for an empty group.
				 */
				objWidth = parentGroup.getWidth();
				objHeight = parentGroup.getHeight();				
			}
			else
			{
				// A non-empty group is sized by its first canvas only.
				objWidth = group.getCanvas(0).getWidth();
				objHeight = group.getCanvas(0).getHeight();
			}
		}
		else
		{
			throw new IllegalArgumentException(getClass().getName() + " cannot process getThumbnailSize() for " + target);
		}
		
		
		/**
		 * Now normalize to the cell width, using the insets (padding).
		 */
		dest.width = cellWidth - pad.left - pad.right;
		// For example, cell width 100 with left and right pads of 10 gives width 80. A 400x300
		// canvas then gives a proportion of 0.2 and a height of (int)(60 + 1) = 61.
		float widthProportion = ((float) dest.width) / objWidth;
		
		/**
		 * Keep the proportions of the source canvas.
		 */
		dest.height = (int) ((widthProportion * objHeight) + 1);
		
		return dest;
	}
	
	
	/**
	 * Returns the rectangle that mirrors the position of the name to paint when
	 * not editing.
	 */
	public Rectangle getNameFieldBounds(int index)
	{
		// A negative offset means the renderer has recorded no text position, so the base
		// placement at the bottom of the cell is used.
		if(rendererComponent.lastTextOffset < 0)
		{
			return super.getNameFieldBounds(index);
		}
		
		ListUI ui = getUI();
		Rectangle r = ui.getCellBounds(this, index, index);
		// The field is placed at the text offset the renderer last painted and is always 18 pixels
		// tall.
		r.y += rendererComponent.lastTextOffset;
		r.height = 18;
		
		return r;
	}
	
	/* Cached font for the name field. */
	Font nameFieldFont = new Font("Default", Font.PLAIN, 11);
	
	public Font getNameFieldFont(int index)
	{
		// Every row shares this one Font instance.
		return nameFieldFont;
	}
	
	
	public void setName(String newName, int index)
	{
		// Without a document editor or action manager the rename is dropped silently.
		DocumentEditor docEditor = frame.getDocumentEditor();
		ActionManager actionManager = frame.getActionManager();
		if ((docEditor == null) || (actionManager == null))
		{
			return;
		}

		try
		{
			DocumentNode node = (DocumentNode) getModel().getElementAt(index);
			SetNameAction action = new SetNameAction(docEditor,
				new DocumentNode[] { node }, newName, null);

			// The rename goes through the action manager as a SetNameAction. If the document is
			// locked, the trace is printed and the name is left unchanged.
			actionManager.perform(action);
		}
		catch (LockedException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sets whether deletion is allowed.
	 */
	public void setDeletable(boolean b)
	{
		deletable = b;
	}
	
	
	/**
	 * @return Whether deletion is allowed.
	 */
	public boolean isDeletable()
	{
		return deletable;
	}

	
	/**
	 * Deletes the items at the indices.
	 */
	public void delete(int[] indices)
	{
		// When deletion is disabled, the call is ignored before any node is resolved.
		if(!isDeletable())
		{
			return;
		}
		
		// Nodes are resolved from the indices first, because the indices only match the model as
		// it is before the removal.
		DocumentNode[] nodes = new DocumentNode[indices.length];
		ListModel model = getModel();
		
		for (int i = 0; i < indices.length; i++)
		{
			nodes[i] = (DocumentNode) model.getElementAt(indices[i]);
		}
		
		DocumentEditor docEditor = frame.getDocumentEditor();
		ActionManager actionManager = frame.getActionManager();
		if ((docEditor == null) || (actionManager == null))
		{
			return;
		}
		try
		{
			RemoveAction removeAction = new RemoveAction(actionManager.getDocumentEditor(), nodes);
			
			/* Select the nearest preceding item that is not selected after the removal. */
			for (int row = getLeadSelectionIndex() - 1; row >= 0; row--)
			{
				// Walks upward from the row above the lead and skips rows that are still selected.
				// The first unselected row becomes the selection after removal. If there is none,
				// no selection is set on the action.
				DocumentNode t = (DocumentNode) getModel().getElementAt(row);
				DocumentNode[] array =
				{
					t
				};

				if (!docEditor.getSelectionModel().contains(array))
				{
					removeAction.setSelectionAfterAction(array);
					break;
				}
			}
			
			actionManager.perform(removeAction);
		}
		catch (IllegalArgumentException e)
		{
			// An IllegalArgumentException from building or performing the removal is reported
			// through ErrorManager instead of propagating.
			ErrorManager.println(e);
		}
		catch(LockedException e)
		{
			e.printStackTrace();
		}

	}
	
	
    /**
      * Executes the drop operation, assuming it is legitimate.
      */
    public void drop(Object[] draggedObjects, int dropIndex)
    {
		DocumentEditor docEditor = frame.getDocumentEditor();
		ActionManager actionManager = frame.getActionManager();
		if ((docEditor == null) || (actionManager == null))
		{
			return;
		}

		// Only DocumentNodes are moved, but the insertion index is computed from all dragged
		// objects.
		DocumentNode[] draggedDocObjects = DocumentNodeUtils.isolateDocumentNodes(draggedObjects);
		// For example, with rows A B C D E, dragging B and D onto drop index 4 counts A and C,
		// which gives insertion index 2.
		int insertionIndex = determineInsertionIndex(draggedObjects, dropIndex);

		try
		{
			ChangeOrderAction changeOrder = new ChangeOrderAction(frame, ChangeOrderAction.TYPE_TO_INDEX,
			 	draggedDocObjects, insertionIndex);
			actionManager.perform(changeOrder);
		}
		catch (LockedException e)
		{
			e.printStackTrace();
		}
    }

    
    protected int determineInsertionIndex(Object[] draggedObjects, int dropIndex)
    {
		/**
		 * Projects the index into the actual space of movable indices
		 * to determine the insertion index. Spaces between dragged
		 * objects have to be traversed to determine this projection.
		 */
		Set draggedCanvases = new HashSet(Arrays.asList(draggedObjects));
		
		int index = 0;
		
		ListModel model = getModel();
		for(int i = 0; i < dropIndex; i++)
		{
			 // A dragged item leaves its slot, so it does not count toward the position. Only rows
			 // above the drop point that stay in place are counted.
			 if(!draggedCanvases.contains(model.getElementAt(i)))
			 {
			 	index++;
			 }
		}
		
		return index;
    }
    

	/**
	 * Shows the contextual popup menu. Consists of a list of Editors available in the EditingPanel
	 * that know how to handle the selected document object in the "contextual menu" menu style.
	 */
	public boolean showPopup(MouseEvent e, int index)
	{
		EditingPanel editingPanel = frame.getEditingPanel();
		
		// A null event or a click on no row shows nothing and reports the event as unhandled.
		if ((e == null) || (index == -1))
		{
			return false;
		}

		// The same popup is reused for every request, so items from the previous node are removed
		// first.
		popup.removeAll();

		/**
		 * Populate the contextual menu by finding Editors that can handle this 
		 * object.
		 */
		DocumentNode node = (DocumentNode) getModel().getElementAt(index);
		
		Editor[] editors = editingPanel.getObjectEditors();
		
		for (int i = 0; i < editors.length; i++)
		{
			if (editors[i].acceptsObject(node))
			{
				editors[i].updateContextualMenu(popup, node, new Point(0, 0));
			}
		}

		// If no editor added items, false is returned so the caller leaves the event unconsumed.
		if (popup.getComponentCount() == 0)
		{
			return false;
		}

		Point p = e.getPoint();
		popup.show(this, p.x, p.y);
		
		return true;
	}
	
	/* Text box for the empty group display. */
	private SimpleTextBox emptyGroupText;
	
	
	/*
	 * Creates a thumbnail image for an empty group.
	 */
	protected BufferedImage createEmptyGroupThumbnail(Dimension d)
	{
		// The text box is created on first use and reused for every empty-group thumbnail.
		if (emptyGroupText == null)
		{
			emptyGroupText = new SimpleTextBox("Default", 12, "Empty group.", Color.white, true);
			emptyGroupText.setHorizontalAlignment(0.5f);
			emptyGroupText.setVerticalAlignment(0.5f);
		}
		BufferedImage bi = ImageUtilities.checkoutImage(d.width, d.height,
		 BufferedImage.TYPE_INT_ARGB, true);

		Graphics2D g = bi.createGraphics();

		g.setColor(Color.black);

		g.fillRect(0, 0, d.width, d.height);

		// The bounds are reset on each call because d may differ. This leaves a 3-pixel margin on
		// each side.
		emptyGroupText.bounds = new Rectangle(3, 3, d.width - 6, d.height - 6);
		emptyGroupText.draw(g, false, false);

		g.dispose();
		return bi;
	}
	

    /** Listens for performed actions and re-renders the affected thumbnails. */
    ActionListener actionListener = new ActionListener()
    {
        
        public void actionPerformed(ActionEvent e)
        {
            Object src = e.getSource();
            
            if (src instanceof Action)
            {
                Action action = (Action) src;
                
                if(action.isVisual())
                {
                    // The changed objects are requested for the forward (non-undo) direction.
                    boolean isUndo = false;
                    
                    Object[] changed = action.getChangedObjects(isUndo);
                    
                    for (int i = 0; i < changed.length; i++)
                    {
                        if (changed[i] instanceof DocumentNode)
                        {
                            DocumentNode node = (DocumentNode) changed[i];
                            /**
                             * Find the ancestor that is a direct child of the parent group.
                             */
                            while(node != null)
                            {
                                // Climbs until the node whose parent is this list's group. A
                                // change outside the group ends at null and is skipped.
                                if(node.getParent() == parentGroup)
                                {
                                    break;
                                }
                                else
                                {
                                    node = node.getParent();
                                }
                            }
                            
                            if(node == null)
                            {
                                continue;
                            }
                            
                            DocumentNode top = node;
                            
                            /**
                             * Descend through nested groups to their first child.
                             */
                            while(top instanceof VisualCanvasGroup)
                            {
                                // A nested group is shown by its first canvas, so the descent
                                // follows first children.
                                top = top.getChildAt(0);
                            }
                            
                            
                            if (top instanceof VisualCanvas)
                            {
                                VisualCanvas vc = (VisualCanvas) top;
                                int width = getFixedCellWidth();
                                // The thumbnail is re-rendered at the fixed cell width, and the
                                // renderer's listener repaints it when done.
                                RenderThumbnailJob.guaranteeJobFor(frame, vc, 50,
                                 getThumbnailSize(vc, width, null),
                                 rendererComponent.repaintThumbJobListener,
                                 myImageFactory);
                            }
                            else
                            {
                                // Empty group change
                                repaintCell(parentGroup.getIndex(node));
                            }
                        }
                    }
                }
            }
        }
    };
}
