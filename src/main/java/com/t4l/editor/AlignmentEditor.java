/*
 * Moves a selection of document nodes so their edges or centers line up with the selection's
 * overall bounds, or spreads them out with equal gaps between them. A click on any of the eight
 * menu items goes through actionListener to align(mode). That method works out an x and y offset
 * for each node and hands them to an AlignmentAction, which is performed by the selected document
 * editor's action manager. The menu items are built once in the constructor and reused.
 * updatePanel enables them according to selection size, and it runs again whenever a
 * ChangeOrderAction passes through the document manager.
 */
package com.t4l.editor;

import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.AlignmentAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * It is an Editor class which responds to 
 * the alignment commands
 */
public class AlignmentEditor extends Editor {

	/**
	 * Built once in the constructor and reused by every menu rebuild. Their identity is what
	 * actionListener compares against.
	 */
	LocalizedMenuItem alignLeft;
	LocalizedMenuItem alignRight;
	LocalizedMenuItem alignTop;
	LocalizedMenuItem alignBottom;
	LocalizedMenuItem alignHorizontal;
	LocalizedMenuItem alignVertical;
	LocalizedMenuItem alignCenterHorizontal;
	LocalizedMenuItem alignCenterVertical;
	
	DocumentManager docManager;
	SelectionModel selectionModel;
	
	// alignment modes
	public static int RIGHT = 0;
	/**
	 * Mode codes passed to align and to HasBoundsComparator.setMode. Every branch tests them with
	 * ==, so each code must stay distinct.
	 */
	public static int LEFT = 1;
	public static int TOP = 2;
	public static int BOTTOM = 3;
	public static int HORIZONTAL = 4;
	public static int VERTICAL = 5;
	public static int CENTERH = 6;
	public static int CENTERV = 7;
	
	/**
	 * Every mode measures against one reference rectangle. The offsets are only computed here, and
	 * the AlignmentAction applies them.
	 */
	private void align(int mode) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		DocumentNode[] objs = selectionModel.getSelection();
		// A single node passes this check. Only an empty selection stops here.
		if (objs.length < 1) return;
		// Reference rectangle built over the whole selection; edge and center modes align each
		// node to it.
		Rectangle2D rect = MiscAWT.getBounds(objs, false);
		
		Rectangle2D cumrect = null;
		double averagespacing = 0;
		double sumoffset = 0;
		
		if (mode == HORIZONTAL || mode == VERTICAL) {
			
			// Distribute modes sort by center first, so nodes keep their left-to-right or
			// top-to-bottom order while the gaps are evened out.
			HasBoundsComparator comparator = new HasBoundsComparator();
			comparator.setMode(mode);
			// Arrays.asList is backed by objs, so the sort reorders that array in place before it
			// is copied back.
			List list = Arrays.asList(objs);
			Collections.sort(list, comparator);
			objs = DocumentNodeUtils.toDocumentNodeArray(list);
			// Only the summed width and height of this result are used below.
			cumrect = getCumBounds(objs);
			
			if (mode == HORIZONTAL) {
				// The free space is shared among the gaps. For example, with rect width 300 and
				// widths 50, 60 and 40 (sum 150), three nodes give (300-150)/2 = 75.
				averagespacing = (rect.getWidth()-cumrect.getWidth()) / (objs.length-1.0);
				// The first node keeps its place, and each later node starts after the running
				// offset.
				sumoffset = rect.getMinX();
			} else if (mode == VERTICAL) {
				averagespacing = (rect.getHeight()-cumrect.getHeight()) / (objs.length-1.0);
				sumoffset = rect.getMinY();
			}
		}
		
		double[] dxa = new double[objs.length];
		double[] dya = new double[objs.length];
		Long key = new Long(System.currentTimeMillis());
		
		for (int i = 0; i < objs.length; i++) {
			double dx = 0;
			double dy = 0;
			// Nodes without bounds get a zero offset but stay in the arrays, so indices still
			// match objs.
			if (objs[i] instanceof HasBounds) {
				HasBounds obj = (HasBounds) objs[i];
				Rectangle2D r = obj.getBounds();
				if (mode == RIGHT) {
					// For example, with rect maxX 200 and node maxX 150, dx is 50, so the right
					// edges meet.
					dx = rect.getMaxX() - r.getMaxX();
				} else if (mode == LEFT) {
					dx = rect.getMinX() - r.getMinX();
				} else if (mode == BOTTOM) {
					dy = rect.getMaxY() - r.getMaxY();
				} else if (mode == TOP){
					dy = rect.getMinY() - r.getMinY();
				} else if (mode == CENTERH) {
					dx = rect.getCenterX() - r.getCenterX();
				} else if (mode == CENTERV) {
					dy = rect.getCenterY() - r.getCenterY();
				} else if (mode == HORIZONTAL) {
					// move horizontally, spacing average from cumbounds
					if (i > 0) {
						// The previous node's bounds are read unmoved, and only its width matters.
						// Continuing the example, sumoffset becomes 0+50+75 = 125, and the second
						// node's left edge moves to 125.
						Rectangle2D prect = ((HasBounds)objs[i-1]).getBounds();
						sumoffset += prect.getWidth() + averagespacing;
						dx = sumoffset - r.getMinX();
					}
				} else if (mode == VERTICAL) {
					// move vertically, spacing average from cumbounds
					if (i > 0) {
						Rectangle2D prect = ((HasBounds)objs[i-1]).getBounds();
						sumoffset += prect.getHeight() + averagespacing;
						dy = sumoffset - r.getMinY();
					}
				}
			}
			// Every index gets a value, with zero meaning the node stays where it is.
			dxa[i] = dx;
			dya[i] = dy;
		}
	
		// Any exception from building or performing the action is caught and ignored here.
		try {
			AlignmentAction ta = new AlignmentAction(docEditor,
					objs, dxa, dya, key);
			docEditor.getActionManager().perform(ta);
		} catch (Exception e) {
			// do nothing
		}
	}
	
	/**
	 * Sums x, y, width and height over nodes with bounds. The summed x and y are not a real
	 * position, and align reads only the width and height.
	 */
	private Rectangle2D getCumBounds(Object[] objs) {
		
		double x = 0, y = 0, w = 0, h = 0;

		for (int i = 0; i < objs.length; i++) {

			if (objs[i] instanceof HasBounds) {
				Rectangle2D r = ((HasBounds) objs[i]).getBounds();
				x += r.getX();
				y += r.getY();
				w += r.getWidth();
				h += r.getHeight();
			}
		}

		return new Rectangle2D.Double(x, y, w, h);
	}
	
	/**
	 * Picks the mode by comparing the event source against each menu item by identity.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {

			Object src = e.getSource();
	
			if (src == alignLeft) {
				align(LEFT);
			} else if (src == alignRight) {
				align(RIGHT);
			} else if (src == alignTop) {
				align(TOP);
			} else if (src == alignBottom) {
				align(BOTTOM);
			} else if (src == alignHorizontal) {
				align(HORIZONTAL);
			} else if (src == alignVertical) {
				align(VERTICAL);
			} else if (src == alignCenterHorizontal) {
				align(CENTERH);
			} else if (src == alignCenterVertical) {
				align(CENTERV);
			}
		}
	};

	/**
	* Constructor method
	*/
	public AlignmentEditor(SelectionModel selectionModel,DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
		this.selectionModel = selectionModel;
		
		// Each item gets the resolved text plus the string table and key, so updateLocale can
		// resolve the text again later.
		alignLeft = makeMenuItem(Strings.getDefaultStrings().getString("AlignmentEditor.Left"), null, Strings.getDefaultStrings(), "AlignmentEditor.Left");
		alignRight = makeMenuItem(Strings.getDefaultStrings().getString("AlignmentEditor.Right"), null, Strings.getDefaultStrings(), "AlignmentEditor.Right");
		alignTop = makeMenuItem(Strings.getDefaultStrings().getString("AlignmentEditor.Top"), null, Strings.getDefaultStrings(), "AlignmentEditor.Top");
		alignBottom = makeMenuItem(Strings.getDefaultStrings().getString("AlignmentEditor.Bottom"), null, Strings.getDefaultStrings(), "AlignmentEditor.Bottom");
		alignCenterHorizontal = makeMenuItem(Strings.getDefaultStrings().getString("AlignmentEditor.CenterH"), null, Strings.getDefaultStrings(), "AlignmentEditor.CenterH");
		alignCenterVertical = makeMenuItem(Strings.getDefaultStrings().getString("AlignmentEditor.CenterV"), null, Strings.getDefaultStrings(), "AlignmentEditor.CenterV");
		alignHorizontal = makeMenuItem(Strings.getDefaultStrings().getString("AlignmentEditor.DistributeH"), null, Strings.getDefaultStrings(), "AlignmentEditor.DistributeH");
		alignVertical = makeMenuItem(Strings.getDefaultStrings().getString("AlignmentEditor.DistributeV"), null, Strings.getDefaultStrings(), "AlignmentEditor.DistributeV");

		alignLeft.addActionListener(actionListener); 
		alignRight.addActionListener(actionListener); 
		alignTop.addActionListener(actionListener); 
		alignBottom.addActionListener(actionListener); 
		alignHorizontal.addActionListener(actionListener); 
		alignVertical.addActionListener(actionListener); 
		alignCenterHorizontal.addActionListener(actionListener); 
		alignCenterVertical.addActionListener(actionListener); 
		

		// A reorder may change the selection, so the enabled states are recomputed.
		docManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof ChangeOrderAction) updatePanel();
			}	
		});
	}

	/**
	* Determines if the panel can be shown or not
	* considering the selection. It will register the panel,
	* or it will not.
	*
	* @return True if the panel is to be added to 
	*					the interfaces; false otherwise
	*/
	public boolean shouldShow() {
		// Nothing is offered while the canvas is in marquee mode.
		if (docManager.getRootFrame() instanceof ApplicationFrame) {
			VisualCanvasPanel vcp = ((ApplicationFrame) docManager.getRootFrame()).getVisualCanvasPanel();
			if (vcp != null) {
				int mode = vcp.getMode();
				if (mode == VisualCanvasPanel.MARQUEE_MODE) return false;
			}
		}
		Object[] selection = getSelection();
		// Aligning needs at least two nodes to compare.
		if (selection.length < 2) return false;
		for (int a = 0; a < selection.length; a++) {
			if (!acceptsObject(selection[a])) return false;
		}
		return true;
	}

	/**
	* Checks the object and determines if it accepts
	* this kind of panel/editor
	*
	* @return true if it accepts it, false otherwise
	*/
	public boolean acceptsObject(Object obj) {
		// The canvas itself is never aligned. Visual members are accepted only when they are not
		// inside a table.
		if (obj instanceof VisualCanvas) return false;
		if (obj instanceof VisualMember) {
			// members inside a table do not accept the editor
			if (((VisualMember)obj).getParentTable((VisualMember)obj) != null) return false;
			else return true;
		}
		return (obj instanceof HasBounds);
	}

	/**
	* Gets the panel (GUI) of this extension
	*
	* @return The panel of this extension; null if it does not
	* 					use a side panel, or has no selectedObject
	*/
	public JPanel getPanel() {
		// This editor works only through menus.
		return null;
	}

	/**
	* The model may change from time to time,
	* and therefore a update method is needed,
	* which will be called in such instances
	*/
	public void updatePanel() {
		Object[] obj = selectionModel.getSelection();
		// Edge and center alignment need two nodes. Distributing needs three, because with two
		// nodes the outer ones stay at the bounds and there are no gaps between them to even out.
		boolean enable = obj.length > 1;
		alignLeft.setEnabled(enable);
		alignRight.setEnabled(enable);
		alignTop.setEnabled(enable);
		alignBottom.setEnabled(enable);
		alignCenterHorizontal.setEnabled(enable);
		alignCenterVertical.setEnabled(enable);
		// Reuses the flag for the distribute items, which need more than two selected nodes.
		enable = obj.length > 2;
		alignHorizontal.setEnabled(enable);
		alignVertical.setEnabled(enable);
	}
	
	
	public void updateObjectMenu(JMenu objectMenu) {
	
		// The items are added to a new submenu on each call. Swing moves a component to its new
		// parent, so they appear only once.
		if (!shouldShow()) return;
		// object menu
		if (objectMenu.getItemCount() > 0) objectMenu.addSeparator();
		JMenu amenu = new JMenu(Strings.getDefaultStrings().getString("AlignmentEditor.Align"));
		amenu.add(alignLeft);
		amenu.add(alignRight);
		amenu.add(alignTop);
		amenu.add(alignBottom);
		amenu.add(alignCenterHorizontal);
		amenu.add(alignCenterVertical);
		amenu.addSeparator();
		amenu.add(alignHorizontal);
		amenu.add(alignVertical);
		objectMenu.add(amenu);
	}
	
	/**
	* Update components that have fixed text according to the
	* supplied locale
	*
	* @param l Locale to be used
	*/
	public void updateEditorLocale(Locale l) {
		// Each item looks its text up again from the key it was built with.
		alignLeft.updateLocale(l);
		alignRight.updateLocale(l);
		alignTop.updateLocale(l);
		alignBottom.updateLocale(l);
		alignHorizontal.updateLocale(l);
		alignVertical.updateLocale(l);
		alignCenterHorizontal.updateLocale(l);
		alignCenterVertical.updateLocale(l);
	}
	
	/**
	* Comparator class for HasBounds
	* For distribute spacing
	*/
	class HasBoundsComparator implements Comparator  {  
  
	  	/**
	  	 * Defaults to HORIZONTAL. Any mode other than HORIZONTAL or VERTICAL leaves both keys at
	  	 * 0, so every pair compares equal.
	  	 */
	  	private int cmode = HORIZONTAL;
	  	
	  	public void setMode(int cmode) {
	  		this.cmode = cmode;
	  	}
	  	
	    /**
	     * Orders nodes by the x or y of their center. Pairs where either node lacks bounds compare
	     * equal.
	     */
	    public int compare(Object a, Object b) {  
            if (a instanceof HasBounds && b instanceof HasBounds) {  
                double ca = 0, cb = 0;
                if (cmode == HORIZONTAL) {
                	ca = ((HasBounds) a).getCenter().getX();
                	cb = ((HasBounds) b).getCenter().getX();
                } else if (cmode == VERTICAL) {
                	ca = ((HasBounds) a).getCenter().getY();
                	cb = ((HasBounds) b).getCenter().getY();
                }
                if (ca < cb) return -1;
                else if (ca > cb) return 1;
                return 0;
            }  
            return 0;  
	    }  
	} 

}
