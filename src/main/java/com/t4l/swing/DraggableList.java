/*
 * A Swing list whose rows can be reordered by drag and drop and removed with the Delete key, while
 * subclasses decide what a drop or a delete does to the data. A mouse press records the selected
 * values in draggedObjects. The first drag motion after that press starts a drag, which carries
 * the toolkit's encoding of those values and, where supported, a translucent image of the visible
 * rows. While the drag runs, the source listener starts timers that scroll the enclosing scroll
 * pane. The drop target listener keeps the insertion index in indicatedPosition, which paint draws
 * as a gray bar. On drop, the abstract drop method runs while the model is locked, and the moved
 * values are selected again.
 */
package com.t4l.swing;

import com.t4l.datatransfer.JavaClipboardToolkit;
import com.t4l.error.ErrorManager;
import com.t4l.util.WeaklyReferencedComponent;
import com.t4l.util.WeaklyReferencedListener;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ListUI;
import javax.swing.plaf.basic.BasicListUI;

/**
 * A list in which the elements can be re-ordered using drag-and-drop.
 */
public abstract class DraggableList extends FixedJList {
	/**
	 * Shared by every instance: it encodes dragged values into a Transferable and decodes values
	 * from drops that come from outside the list.
	 */
	static JavaClipboardToolkit toolkit = new JavaClipboardToolkit();
	/**
	 * The wrapping model created in the constructor; all index lookups and inversion go through
	 * it.
	 */
	private SimpleListModel model;
	
    /**
     * Constructor: Creates a list backed by the given model that is not inverted.
     * @param	model	The ListModel to associate with this list.
     */
    public DraggableList(ListModel model) {
        this(model, false);
    }
    /**
     * Matches by identity (==), not equals, so an equal but distinct element is not found; returns
     * the first match, or -1 after a linear scan.
     */
    public int indexOf(Object obj) {
    	int size = model.getSize();
    	for (int index=0; index<size; index++)
    		if (model.getElementAt(index) == obj) return index;
    	return -1;
    }
    private boolean draggable = false;
    /**
     * When true, drops are accepted even when no drag from this list is in progress and even when
     * dragging is disabled.
     */
    private boolean acceptingAllDrops = false;
    /**
     * Called on mouse release, on drop and at drag end, so no auto-scroll timer keeps firing once
     * the gesture is over.
     */
    private void stopScrollers(){
    	scrollUp.stop();
    	scrollDown.stop();
    	scrollLeft.stop();
    	scrollRight.stop();
    }
    /**
     * Adds a mouse listener, except for the drag gesture recognizer installed
     * by BasicListUI, so that this list handles its own dragging.
     */
    public void addMouseListener(MouseListener l) {
    	// Matched by class name; skipping this listener keeps BasicListUI's own drag gesture from
    	// starting a second drag.
    	String s = l.getClass().getName();
    	if (s.equals("javax.swing.plaf.basic.BasicListUI$ListDragGestureRecognizer"))
    		return;
    	super.addMouseListener(l);
    }
    /**
     * Adds a mouse motion listener, except for the drag gesture recognizer installed
     * by BasicListUI, so that this list handles its own dragging.
     */
    public void addMouseMotionListener(MouseMotionListener l) {
    	String s = l.getClass().getName();
    	if (s.equals("javax.swing.plaf.basic.BasicListUI$ListDragGestureRecognizer"))
    		return;
    	super.addMouseMotionListener(l);
    }

    /**
     * Stands in for BasicListUI's mouse handler: the super calls keep its selection behaviour, and
     * this class adds dragging of the selected values. dragLock serializes mouseDragged, and
     * startedDragYet together with dragEvent allows only one startDrag per press.
     */
    private class DraggableListMouseListener extends BasicListUI.MouseInputHandler{
		Object dragLock;
		boolean startedDragYet;

		public DraggableListMouseListener(BasicListUI ui) {
			// Qualified superclass constructor call, required because MouseInputHandler is an
			// inner class of BasicListUI.
			ui.super();
			dragLock=new Object();
			startedDragYet=false;
		}
		Point clickLoc;
		Point anchorDraggingPoint;
		long whenPressed;

		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			// Releasing the mouse ends any pending drag, so a later drag needs a fresh press to
			// capture values again.
			indicatedPosition=-1;
			draggedObjects=null;
			stopScrollers();
		}
		public void mouseDragged(MouseEvent e) {
			// No values were captured at the press (dragging disabled or empty selection), so the
			// UI's ordinary drag-to-select behaviour applies.
			if (draggedObjects==null){
				super.mouseDragged(e);
				return;
			}
			synchronized (dragLock) {
				// dragEvent is cleared on each press; once it is set, later motion events for the
				// same press do nothing.
				if (dragEvent==null&&getDragEnabled()){
					if (startedDragYet)
						return;
					Point p=e.getPoint();
					if (dragEvent==null){
						Transferable t=toolkit.encodeTransferable(draggedObjects);
						Vector list=new Vector();
						list.add(e);
						// The gesture event is built here from the triggering mouse event, because
						// dragListener does not start drags itself.
						dragEvent=new DragGestureEvent(dragRecognizer, DnDConstants.ACTION_COPY,
						e.getPoint(), list){};
						try {
							startedDragYet=true;
							if (dragSource.isDragImageSupported()){
								BufferedImage im=getImage(draggedObjects);
								// s aliases clickLoc, so the conversion below changes clickLoc to
								// screen coordinates in place.
								Point s=clickLoc;
								SwingUtilities.convertPointToScreen(s, (Component)e.getSource());
								
								// Offset of the image from the cursor. Example: click at screen
								// (300,200), 20 px right of and 10 px below the rows' top-left
								// corner, gives anchor (276,189) after the inset of 4 and 1, so
								// the translation is (-24,-11).
								Point translation=new Point(
								anchorDraggingPoint.x-s.x,
								anchorDraggingPoint.y-s.y
								);
								dragEvent.startDrag(null, im, translation, t, new WeaklyReferencedListener(dragSourceListener));
							}
							else
								dragEvent.startDrag(null, t, new WeaklyReferencedListener(dragSourceListener));
						} catch (InvalidDnDOperationException ex) {ErrorManager.println(ex);}
					}
				}
			}
		}
		public void mousePressed(MouseEvent e) {
			// super runs first so the selection is updated before getSelectedValues reads it.
			super.mousePressed(e);
			startedDragYet=false;
			clickLoc=e.getPoint();
			if (!getDragEnabled())
				return;
			whenPressed=System.currentTimeMillis();
			dragEvent=null;
			Point p=e.getPoint();
			// Values, not indices, are kept; drop and setSelection find them again by identity.
			draggedObjects=getSelectedValues();
			if (draggedObjects.length==0){
				draggedObjects=null;
				return;
			}
			// Union of the selected rows' bounds in list coordinates.
			Rectangle r=getCellBounds(draggedObjects);
			anchorDraggingPoint=e.getPoint();
			SwingUtilities.convertPointToScreen(anchorDraggingPoint, (Component)e.getSource());
			// Moves the screen click point back to that union's top-left corner, then imageInset
			// pixels further left and 1 pixel up.
			anchorDraggingPoint.x+=-(p.x-r.x)-imageInset;
			anchorDraggingPoint.y+=-(p.y-r.y)-1;
		}
		
	}

    /**
     * Replaces the UI's MouseInputHandler in both the mouse and the motion listener lists with one
     * DraggableListMouseListener. The UI must be a BasicListUI, otherwise the cast throws
     * ClassCastException.
     */
    protected void fixListeners() {
		MouseInputListener m=new DraggableListMouseListener((BasicListUI)getUI());
		MouseListener[] ml=getMouseListeners();
		for (int i=0; i<ml.length; i++)
			if (ml[i] instanceof BasicListUI.MouseInputHandler)
				removeMouseListener(ml[i]);
		addMouseListener(m);
		MouseMotionListener[] mm=getMouseMotionListeners();
		for (int i=0; i<mm.length; i++)
			if (mm[i] instanceof BasicListUI.MouseInputHandler)
				removeMouseMotionListener(mm[i]);
		addMouseMotionListener(m);
	}
    /**
     * A negative index repaints the whole bounds; if the UI throws while computing cell bounds,
     * the same fallback is used.
     */
    public void repaintCell(int ind){
    	Rectangle b;
    	if (ind<0) 
    		b=getBounds();
    	else{
    		try{
				ListUI ui=getUI();
				b=ui.getCellBounds(this, ind, ind);
    		}
    		catch(Exception e){
    			b=getBounds();
    		}
    	}
    	if (b!=null)
    	repaint(b);
    }
    public void	setInverted(boolean b){
    	model.setInverted(b);
    }
    public boolean isInverted(){
    	return model.isInverted();
    }
    /**
     * Constructor: Creates a list backed by the given model.
     * @param	model	The ListModel to associate with this list.
     * @param	inverted	Whether the list model is inverted.
     */
    public DraggableList(ListModel model, boolean inverted) {
    	// The given model is wrapped; getModel returns the wrapper, which the model field keeps.
    	super(new SimpleListModel(model, inverted));
    	this.model=(SimpleListModel) getModel();
    	setInverted(inverted);
    	int act=DnDConstants.ACTION_MOVE;
    	// Imports are allowed only while this list has its own drag in progress; the only source
    	// action offered is MOVE.
    	setTransferHandler(new TransferHandler(){
    		public boolean canImport(JComponent c, java.awt.datatransfer.DataFlavor[] flavors){
    			if (draggedObjects==null)
    				return false;
    			return true;
    		}
    		public int getSourceActions(JComponent c){
    			return act;
    		}
    	});
    	fixListeners();
    	
    	// The recognizer's listener does nothing; the recognizer serves only as the source of the
    	// hand-built gesture events.
    	dragRecognizer =
    	dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE , 
    	new WeaklyReferencedListener(dragListener));
    	addKeyListener(new WeaklyReferencedListener(keyListener));
    	setDragEnabled(true);
    	// Adding an interval that is already fully selected deselects it instead.
    	setSelectionModel(new DefaultListSelectionModel(){
    		// True only when every index from from to to inclusive is already selected; -1 means
    		// no index. Example: with rows 2 to 4 selected, (2,4) gives true, but (2,5) gives
    		// false if row 5 is unselected.
    		protected boolean isEqual(int from, int to){
    			if (from==-1||to==-1) return false;
    			int lower=Math.min(from, to);
    			int upper=Math.max(from, to);
    			boolean equal=true;
    			for (int i=lower; i<=upper; i++)
					if (!isSelectedIndex(i)) return false;
    			return equal;
    		}
    		public void addSelectionInterval(int from, int to){
    			if (isEqual(from, to)) {
    				removeSelectionInterval(from, to);
    			}
    			else
    				super.addSelectionInterval(from, to);
    		}

    		// Removes indices one at a time; negative bounds are ignored.
    		public void removeSelectionInterval(int from, int to){
    			if (from<0||to<0) return;
    			int lower=Math.min(from, to);
    			int upper=Math.max(from, to);
    			if (lower>=0)
    			for (int i=lower; i<=upper; i++)
    				super.removeSelectionInterval(i, i);
    		}
    	}
    	);
    	dropTargetListener = new DropTargetListener() {
            public void dragEnter(DropTargetDragEvent e) {
            }

            /**
             * Called by the component that manages drop targets when a drag operation
             * ends or is canceled. Clears the indicated drop position.
             *
             * @param e	The <code>DropTargetEvent</code> describing the event.
             */
            public void dragExit(DropTargetEvent e) {
                // Repaints only if a position was being shown.
                int lastIndicatedPosition=indicatedPosition;
                indicatedPosition=-1;
                if (indicatedPosition!=lastIndicatedPosition)
                repaint();
            }

            /**
             * Called by the component that manages drop targets when a drag moves over a
             * new location within the controlled component. Checks whether the drag can
             * be accepted, and updates the indicated drop position accordingly.
             *
             * @param e	The <code>DropTargetDragEvent</code> describing the event.
             */
            public void dragOver(DropTargetDragEvent e) {
				// Rejected when neither dragging is enabled nor outside drops are accepted.
				if (!getDragEnabled()&&!isAcceptingAllDrops()){
					e.rejectDrag();
					return;
				}
				// Also rejected when only the list's own drags are allowed and none is in
				// progress.
				if (!isAcceptingAllDrops()&&getDragEnabled()&&draggedObjects==null){
					e.rejectDrag();
					return;
				}
            	e.acceptDrag(e.getDropAction());
            	{
            		Point p=new Point(e.getLocation());
            		p=new Point(e.getLocation());
            		// Converts the location from the drop target's component to this list's
            		// coordinates.
            		p=SwingUtilities.convertPoint(e.getDropTargetContext().getComponent(), p, DraggableList.this);
            		int lastIndicatedPosition=indicatedPosition;
            		indicatedPosition=getIndicatedPosition(p);
            		if (indicatedPosition!=lastIndicatedPosition)
            		repaint();
            	}
            }

            /**
             * Called by the component that manages drop targets when a drag operation ends
             * on the controlled component. If the drop is accepted, the dragged objects are
             * passed to <code>drop(Object[], int)</code> at the indicated position.
             *
             * @param e	The <code>DropTargetDropEvent</code> describing the event.
             */
            public void drop(DropTargetDropEvent e) {
            	stopScrollers();
            	if (!getDragEnabled()&&!isAcceptingAllDrops()){
					e.rejectDrop();
					return;
				}
				if (!isAcceptingAllDrops()&&getDragEnabled()&&draggedObjects==null){
					e.rejectDrop();
					return;
				}
            	Point p=e.getLocation();
    			SwingUtilities.convertPoint(SwingUtilities.getWindowAncestor(DraggableList.this), p, DraggableList.this);
    			indicatedPosition=getIndicatedPosition(p);
            	// draggedObjects being non-null means the drop comes from this list's own drag.
            	if (draggedObjects!=null){
            		e.acceptDrop(e.getDropAction());
            		if (indicatedPosition==-1)
            			throw new RuntimeException("An error occurred while dropping an object in this list: I couldn't find the correct position to insert the element.");
            		// The subclass drop runs while holding the model's monitor, so other code that
            		// synchronizes on the model cannot interleave with it.
            		synchronized (model){
            			DraggableList.this.drop(draggedObjects, indicatedPosition);
            		}
            		// Reselects the moved values by identity at their new rows.
            		setSelection(draggedObjects);
            		e.dropComplete(true);
            		draggedObjects=null;
            	}
            	else {
            		// A drop from outside the list, let through above only while all drops are
            		// accepted. Its transferable holds the objects the way this list's own drags
            		// do (a Vector from the toolkit), and they are passed to drop() the same way.
            		e.acceptDrop(e.getDropAction());
            		Object data=null;
            		try {
            			data=toolkit.decodeTransferable(e.getTransferable(), null);
            		} catch (Exception ex) {ErrorManager.println(ex);}
            		if (data instanceof Vector){
            			synchronized (model){
            				DraggableList.this.drop(((Vector)data).toArray(), indicatedPosition);
            			}
            		}
            		// Success is reported only when decoding produced a Vector.
            		e.dropComplete(data instanceof Vector);
            	}
            	
            	indicatedPosition=-1;
            	draggedObjects=null;
            	repaint();
            }

            public void dropActionChanged(DropTargetDragEvent e) {
            }

        };
        new DropTarget(new WeaklyReferencedComponent(this), new WeaklyReferencedListener(dropTargetListener));
    }
    
    /**
     * locationToIndex gives the nearest row. While a position is already shown, a point past that
     * row's midpoint (in y when vertical, in x otherwise) moves the insertion to after it.
     * Example: a row spanning y 60 to 80 with p.y 75, past the midpoint 70, gives index + 1.
     */
    private int getIndicatedPosition(Point p){
    	int i=locationToIndex(p);
		if (indicatedPosition>=0){
			ListUI ui=getUI();
			Rectangle r=ui.getCellBounds(this, i, i);
			if (isVertical()){
				if (p.y>r.y+r.height/2) i++;
			}else{
				if (p.x>r.x+r.width/2) i++;
			}
		}
		return i;
    }
    /**
     * Subclasses insert obj at position; the list calls this with the model locked.
     */
    public abstract void drop(Object[] obj, int position);
    /**
     * All changes happen inside setValueIsAdjusting so listeners see one change. Values that are
     * not found give -1, which DefaultListSelectionModel ignores. Because addSelectionInterval
     * toggles, a duplicate value in obj deselects its row again.
     */
    public void setSelection(Object[] obj){
    	ListSelectionModel selectionModel=getSelectionModel();
    	selectionModel.setValueIsAdjusting(true);
    	selectionModel.clearSelection();
    	if (obj!=null)
    	for (int index=0; index<obj.length; index++){
    		int i=indexOf(obj[index]);
    		selectionModel.addSelectionInterval(i, i);
    	}
    	selectionModel.setValueIsAdjusting(false);
    }

    private DropTargetListener dropTargetListener;

    /**
     * -1 means no position is shown; otherwise it is the insertion index drawn by paint.
     */
    protected int indicatedPosition=-1;
    /**
     * Set at a press with a non-empty selection, and cleared by release, drop or drag end.
     */
    protected Object[] draggedObjects=null;

    DragGestureRecognizer dragRecognizer;
    /**
     * Non-null once a drag has begun for the current press.
     */
    private DragGestureEvent dragEvent=null;
    /** 
     * Gesture listener for the default drag gesture recognizer; dragging is started by the mouse listener instead.
     */
    private DragGestureListener dragListener = new DragGestureListener() {
    	public void dragGestureRecognized(DragGestureEvent e){
    		//Nothing to do
    	}
    
    };

    private static DragSource dragSource = DragSource.getDefaultDragSource();
    private DragSourceListener dragSourceListener = new DragSourceListener() {

        // Runs whatever the outcome of the drag and clears all drag state.
        public void dragDropEnd(DragSourceDropEvent dsde) {
        	draggedObjects=null;
        	indicatedPosition=-1;
        	stopScrollers();
        	repaint();
        }

        public void dragEnter(DragSourceDragEvent dsde) {
        }
        // Updating the scrollers here keeps scrolling going when the cursor leaves past an edge.
        public void dragExit(DragSourceEvent dse) {
        	updateScrollers(dse);
        	indicatedPosition=-1;
        	repaint();
        }
        public void dragOver(DragSourceDragEvent dsde) {
        	updateScrollers(dsde);
        }

        // Converts the cursor to scroll pane coordinates. Above the top or left edge, or below the
        // bottom or right edge, the matching timer starts. Speed depends on distance: up to 40 px
        // gives 1, 41 to 100 px gives 2, beyond that gives 4. Example: 50 px below the bottom
        // gives multiplier 2 for scrollDown.
        private void updateScrollers(DragSourceEvent dsde){
    		JScrollPane pane=getScrollPane(DraggableList.this);
    		if (pane!=null){
    			Point p=dsde.getLocation();
    			SwingUtilities.convertPointFromScreen(p, pane);
    			if (p.y<=0) {
    				if (p.y<-100)
    					verticalMultiplier=4;
    				else if (p.y<-40)
    					verticalMultiplier=2;
    				else
    					verticalMultiplier=1;
    				scrollUp.start();
    				scrollDown.stop();
    			}
    			else if (p.y>=pane.getHeight()) {
					p.y-=pane.getHeight();
					if (p.y>100)
						verticalMultiplier=4;
					else if (p.y>40)
						verticalMultiplier=2;
					else
						verticalMultiplier=1;
					scrollUp.stop();
					scrollDown.start();
				}
    			else{
    				verticalMultiplier=0;
    				scrollUp.stop();
    				scrollDown.stop();
    			}
    			if (p.x<=0) {
    				if (p.x<-100)
    					horizontalMultiplier=4;
    				else if (p.x<-40)
    					horizontalMultiplier=2;
    				else
    					horizontalMultiplier=1;
    					
    				scrollLeft.start();
    				scrollRight.stop();
    			}
    			else if (p.x>=pane.getWidth()) {
    				p.x-=pane.getWidth();
					if (p.x>100)
						horizontalMultiplier=4;
					else if (p.x>40)
						horizontalMultiplier=2;
					else
						horizontalMultiplier=1;
					scrollLeft.stop();
					scrollRight.start();
				}
    			else{
    				scrollLeft.stop();
    				scrollRight.stop();
    			}
    		}
        }
        public void dropActionChanged(DragSourceDragEvent dsde) {
        }
    };

	/**
	 * Factors applied to the block increment on each timer tick.
	 */
	float verticalMultiplier;
	float horizontalMultiplier;
	
	/**
	 * Every 100 ms the value steps back by block increment × multiplier, rounded, and is clamped
	 * at 0. Example: block increment 30 and multiplier 2 give 60 per tick.
	 */
	Timer scrollUp=new Timer(100, new ActionListener(){
		public void actionPerformed(ActionEvent e){
			JScrollBar s=getVerticalScrollBar();
        	if (s!=null){
        		int v=s.getValue();
        		int i=s.getBlockIncrement();
        		i=(int)(i*verticalMultiplier+.5f);
        		v=Math.max(0, v-i);
        		s.setValue(v);
        	}
		}
	}
	);
	/**
	 * Same step as scrollUp, forward, clamped at the bar's maximum.
	 */
	Timer scrollDown=new Timer(100, new ActionListener(){
		public void actionPerformed(ActionEvent e){
			JScrollBar sb=getVerticalScrollBar();
        	if (sb!=null){
        		int v=sb.getValue();
        		int i=sb.getBlockIncrement();
        		i=(int)(i*verticalMultiplier+.5f);
        		v=Math.min(sb.getMaximum(), v+i);
        		sb.setValue(v);
        	}
		}
	}
	);
	Timer scrollLeft=new Timer(100, new ActionListener(){
		public void actionPerformed(ActionEvent e){
			JScrollBar s=getHorizontalScrollBar();
        	if (s!=null){
        		int v=s.getValue();
        		int i=s.getBlockIncrement();
        		i=(int)(i*horizontalMultiplier+.5f);
        		v=Math.max(0, v-i);
        		s.setValue(v);
        	}
		}
	}
	);
	Timer scrollRight=new Timer(100, new ActionListener(){
		public void actionPerformed(ActionEvent e){
			JScrollBar sb=getHorizontalScrollBar();
        	if (sb!=null){
        		int v=sb.getValue();
        		int i=sb.getBlockIncrement();
        		i=(int)(i*horizontalMultiplier+.5f);
        		v=Math.min(sb.getMaximum(), v+i);
        		sb.setValue(v);
        	}
		}
	}
	);

	/**
	 * Walks up from c itself to the nearest enclosing JScrollPane, or returns null.
	 */
	private static JScrollPane getScrollPane(Component c){
		for (;c!=null; c=c.getParent())
			if (c instanceof JScrollPane)
				return (JScrollPane)c;
		return null;
	}
	private JScrollBar getVerticalScrollBar(){
		JScrollPane s=getScrollPane(this);
		if (s!=null){
			return s.getVerticalScrollBar();
		}
		return null;
	}
	private JScrollBar getHorizontalScrollBar(){
		JScrollPane s=getScrollPane(this);
		if (s!=null){
			return s.getHorizontalScrollBar();
		}
		return null;
	}

    /**
     * Subclasses remove the rows at the given indices, which are taken from getSelectedIndices.
     */
    public abstract void delete(int[] ind);
    public final void delete(int i){
    	delete(new int[]{i});
    }

    // The Delete key removes the selected elements.
    KeyListener keyListener = 
    	new KeyListener() {
		public void keyPressed(KeyEvent e){
			// The Delete key acts only when something is selected.
			if (e.getKeyCode()==KeyEvent.VK_DELETE) {
				int i[]=getSelectedIndices();
				if (i.length>0)
					delete(i);
			}
		}
		public void keyReleased(KeyEvent e){
		}
		public void keyTyped(KeyEvent e){
		}
};

protected BufferedImage bi;

/**
 * Horizontal pixels between the rows' left edge and the anchor used to place the drag image.
 */
protected int imageInset=4;

	public boolean isAcceptingAllDrops() {
		return acceptingAllDrops;
	}

	/**
	 * If true, then this list will accept dropping of things from sources outside of the list.
	 */
	public void setAcceptingAllDrops(boolean b) {
		acceptingAllDrops = b;
	}
    /**
     * Union of the rows holding the values, found by identity; returns null for an empty array.
     */
    public Rectangle getCellBounds(Object[] obj){
    	Rectangle r=null;
    	ListUI ui=getUI();
    	for (int index=0; index<obj.length; index++){
    		int i=indexOf(obj[index]);
    		if (r==null)
    			r=ui.getCellBounds(this, i, i);
    		else
    			r=r.union(ui.getCellBounds(this, i, i));
    	}
    	return r;
    }
	/**
	 * With no position, returns an empty rectangle off-screen at (-10,-10). Otherwise returns a 2
	 * px bar along the top (vertical) or left edge of the target row, moved back 1 px to straddle
	 * the boundary. Past the last row, cell bounds are null, so the loop walks back to the last
	 * existing row and places the bar at its bottom or right. Example: with 5 rows, position 5
	 * uses row 4's bottom.
	 */
	private Rectangle getIndicatedRectangle(){
		ListUI ui=getUI();
		if (indicatedPosition<0){
			return new Rectangle(-10, -10, 0, 0);
		}
		Rectangle r=ui.getCellBounds(this, indicatedPosition, indicatedPosition);
		if (r==null&&indicatedPosition>=0){
			int ctr=0;
			while(r==null){
				r=ui.getCellBounds(this, indicatedPosition-ctr, indicatedPosition-ctr);
				ctr++;
			}
			if (isVertical())
				r.y+=r.height;
			else
				r.x+=r.width;
		}
		if (isVertical()){
			r.height=2;
			r.y--;
		}else{
			r.width=2;
			r.x--;
		}
			return r;
	}
	// Anything but HORIZONTAL_WRAP, or any reflection failure, counts as vertical.
	private boolean isVertical(){
		Class cls = JList.class;

		try{
			Method m=cls.getMethod("getLayoutOrientation");
		Integer orientation=(Integer)m.invoke(this);
			Field f=cls.getField("HORIZONTAL_WRAP");
			Integer horizontalWrap=(Integer)f.get(new Object[]{this});
			if (!orientation.equals(horizontalWrap)){
				return true;
			}
	
			return false;
		}catch (Throwable t){
			return true;
		}
	}
	public void paint(Graphics g){
		// The bar is drawn after the list content; a -1 coordinate is moved to 0 so a bar above
		// the first row stays visible.
		super.paint(g);
		Rectangle r=getIndicatedRectangle();
		g.setColor(Color.gray);
		if(r.x<0) r.x++;
		if(r.y<0) r.y++;
		g.fillRect(r.x, r.y, r.width, r.height);
			int orientation=getLayoutOrientation();
		// In HORIZONTAL_WRAP, a bar at the start of a line (x 0) is also drawn at the right edge
		// of the line above. In vertical layouts, a bar at y 0 is also drawn at the bottom of the
		// previous column.
		if (orientation==JList.HORIZONTAL_WRAP){
				if (r.x==0){
					r.y-=r.height;
					r.x=getWidth()-r.width;
					g.fillRect(r.x, r.y, r.width, r.height);
				}
			}
		else if (orientation==JList.VERTICAL||orientation==JList.VERTICAL_WRAP){
				if (r.y==0){
					r.x-=r.width;
					r.y=getHeight()-r.height;
					g.fillRect(r.x, r.y, r.width, r.height);
				}
			}
	}
    /**
     * Determines if this list is in the midst of dragging its children elsewhere.
     */
	public boolean isDraggingNow() {
		// True only when draggedObjects is non-null and non-empty.
		if (this.draggedObjects==null)
			return false;
		else if (draggedObjects.length>0)
			return true;
		else
			return false;
	}
	public Object[] getDraggingObjects() {
		if (draggedObjects==null)
			return new Object[0];
		// Returns a new array, so callers cannot change the list's own array; the elements are the
		// same objects.
		Object[] n=new Object[draggedObjects.length];
		System.arraycopy(draggedObjects, 0, n, 0, draggedObjects.length);
		return n;
	}
/**
* Renders the visible dragged objects as a translucent BufferedImage.
* @param obj The objects being dragged.
* @return the image to show while dragging.
*/
protected BufferedImage getImage(Object[] obj) {
	ListUI ui=getUI();
	Vector mini=new Vector();
	Rectangle finalRect=null;
	// parentRect is the visible part of the list when it sits in a viewport, and the full bounds
	// otherwise; rows outside it are left out of the image.
	Container c=getParent();
	Rectangle parentRect;
	if (c instanceof JViewport){
		JViewport vp=(JViewport)c;
		parentRect=vp.getViewRect();
	}
	else
		parentRect=new Rectangle(0, 0, getWidth(), getHeight());
	for (int index=0; index<obj.length; index++){
		int i;
		// When inverted, the index is mirrored: with size 10, index 2 becomes row 7.
		if (isInverted())
		i=model.getSize()-indexOf(obj[index])-1;
		else
		i=indexOf(obj[index]);
		Rectangle r=ui.getCellBounds(this, i, i);
		if (r.intersects(parentRect)){
		mini.add(obj[index]);
		if (finalRect==null)
			finalRect=r;
		else
			finalRect=finalRect.union(r);
	}}
	// Null when no dragged row is visible.
	if (finalRect==null)
		return null;
	BufferedImage bi=new BufferedImage(
	finalRect.width, finalRect.height, BufferedImage.TYPE_INT_ARGB);
	Graphics g=bi.createGraphics();
	// Maps finalRect's top-left corner to the image origin.
	g.translate(-finalRect.x, -finalRect.y);
	for (int index=0; index<mini.size(); index++){
		Object t=mini.get(index);
		int row;
		row=indexOf(t);
		if (isInverted())
			row=model.getSize()-row-1;
		Component renderer=getCellRenderer().getListCellRendererComponent(this, t, row, true, true);
		Rectangle r=ui.getCellBounds(this, row, row);
		// Opaque renderers are painted transparent so their backgrounds stay out of the image;
		// opacity is restored afterwards because the renderer component is reused.
		boolean wasOpaque=false;
		if (renderer instanceof JComponent){
			if (((JComponent)renderer).isOpaque()){
				wasOpaque=true;
				((JComponent)renderer).setOpaque(false);
			}
		}
		renderer.setSize(r.width, r.height);
		g.translate(r.x, r.y);
		renderer.paint(g);
		g.translate(-r.x, -r.y);
		if (wasOpaque){
			((JComponent)renderer).setOpaque(true);
		}
	}
	// Undoes the translation so the fill covers exactly the image's own area.
	g.translate(finalRect.x, finalRect.y);
	((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, .65f));
	g.setColor(Color.white);
	g.fillRect(0,0,bi.getWidth(),bi.getHeight());
	g.dispose();
	
	return bi;
}
}
