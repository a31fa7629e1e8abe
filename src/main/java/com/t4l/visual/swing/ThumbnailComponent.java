/*
 * Draws one cell of a VCGList: a scaled canvas thumbnail with a soft shadow or focus outline, the
 * node's name shortened to fit under it, list decorations, and a fade for cells being dragged. The
 * renderer sets the node, selection and focus before each paint, and setObject makes sure a render
 * job exists when the canvas has no thumbnail. When a thumbnail is missing at paint time, the last
 * one is shown and render jobs are reprioritized so that visible cells render first, with a
 * listener that repaints just the matching cell when a job changes.
 */
package com.t4l.visual.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.job.RenderThumbnailJob;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ThumbnailComponent extends JComponent {
	
	private final VCGList list;
	
	public ThumbnailComponent(VCGList list) {
		this.list = list;
	}

	/**
	 * Vertical offset of the name text in the cell, updated on each paint; -1 before the first
	 * paint.
	 */
	int lastTextOffset = -1;
	DocumentNode n;

	boolean selected = false;
	boolean focused = false;

	public void setObject(DocumentNode t) {
		n = t;
		// The renderer replaces this with 20 by 20 right after the call.
		setPreferredSize(new Dimension(5, 5));

		// Groups are unwrapped through their first child until a non-group node is reached, so a
		// group shows its first canvas.
		while (t instanceof VisualCanvasGroup)
			t = t.getChildAt(0);

		if (t instanceof VisualCanvas) {
			VisualCanvas vc = (VisualCanvas) t;

			if (!vc.hasThumbnail()) {
				// A job is requested only when the canvas has no thumbnail, sized for the list's
				// fixed cell width.
				RenderThumbnailJob.guaranteeJobFor(list.frame, vc, 0, list.getThumbnailSize(vc, list.getFixedCellWidth(), null), null, list.myImageFactory);
			}
		}
	}

	public void setSelected(boolean b) {
		selected = b;
	}
	
	public void setFocused(boolean b){ 
		focused = b;
	}
	
	ChangeListener repaintThumbJobListener = new ChangeListener() {
	    public void stateChanged(ChangeEvent e) {
	    	RenderThumbnailJob j = (RenderThumbnailJob) e.getSource();
	    	VisualCanvas vc = j.getCanvas();

	    	// Posted with invokeLater, so the list is read on the event thread whatever thread
	    	// fires the change.
	    	SwingUtilities.invokeLater(new RepaintCanvas(vc));
	    }
	};
	class RepaintCanvas implements Runnable {
		
		VisualCanvas vc;

		public RepaintCanvas(VisualCanvas vc) {
			this.vc = vc;
		}
		
		public void run() {
			ListModel model = list.getModel();
			// Scans the model for the cell whose unwrapped node is vc and repaints only its
			// bounds; the scan stops at the first match.
			for (int a = 0; a < model.getSize(); a++) {
				DocumentNode obj = (DocumentNode) model.getElementAt(a);

				while (obj instanceof VisualCanvasGroup)
					obj = obj.getChildAt(0);

				if (obj == vc) {
					Rectangle r = list.getCellBounds(a, a);
					list.repaint(r);
					return;
				}
			}
		}
	}
	
	/**
	 * Visible cells' jobs get priority 100 and the repaint listener; their entries are nulled in
	 * the jobs array, so the last loop drops only the frame's other jobs to priority 0.
	 */
	private void reprioritizeRenderJobs() {
		int i = list.getFirstVisibleIndex();
		int i2 = list.getLastVisibleIndex();

		RenderThumbnailJob[] jobs = RenderThumbnailJob.getJobs(list.frame);

		for (int a = i; a <= i2; a++) {
			DocumentNode v = (DocumentNode) list.getModel().getElementAt(a);

			while (v instanceof VisualCanvasGroup)
				v = v.getChildAt(0);

			if (v instanceof VisualCanvas) {
				VisualCanvas vc = (VisualCanvas) v;
				RenderThumbnailJob job = RenderThumbnailJob.getJob(list.frame, vc);

				if (job != null) {
					job.addChangeListener(repaintThumbJobListener);
					job.setPriority(100);

					for (int b = 0; b < jobs.length; b++)
						if (jobs[b] != null && jobs[b].getCanvas() == vc)
							jobs[b] = null;
				}
			}
		}

		for (int b = 0; b < jobs.length; b++)
			if (jobs[b] != null)
				jobs[b].setPriority(0);
	}

	Dimension d = new Dimension();
	Color selectedColor = MiscAWT.getColor(SystemColor.textHighlight, Color.white);
	/**
	 * The Dimension and text box are reused on every paint, since this one component renders all
	 * cells.
	 */
	SimpleTextBox stb = new SimpleTextBox("Default", 11f, "Text", Color.black, true);

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		if (n == null) return;

		Graphics2D g2 = (Graphics2D) g;
		// Drawing is offset by the list padding; later translations undo it in two steps, left
		// first and then top.
		g2.translate(list.pad.left, list.pad.top);
		BufferedImage bi;

        // Fills d with the thumbnail size for this node at the component width; a zero width or
        // height skips everything but the debug overlay.
        list.getThumbnailSize(n, getWidth(), d);
        
        bi = null;
        if(d.width > 0 && d.height > 0){
        	DocumentNode t = n;
        	while (t instanceof VisualCanvasGroup) t = t.getChildAt(0);

        	// A node that does not unwrap to a canvas gets the list's empty group thumbnail
        	// instead.
        	if (t instanceof VisualCanvas) {
        		VisualCanvas vc = (VisualCanvas) t;

        		if (vc.hasThumbnail()) {
        			bi = vc.getThumbnail(null, d, false, list.myImageFactory);
        		}
        		else {
        			// Until a fresh thumbnail exists the last one is shown, and jobs are
        			// reprioritized only when this canvas's job is missing or not at 100, so it is
        			// not redone on every paint.
        			bi = vc.getLastThumbnail(null, d, false, list.myImageFactory);
        			RenderThumbnailJob j = RenderThumbnailJob.getJob(list.frame, vc);
        			if (j == null || j.getPriority() != 100) reprioritizeRenderJobs();
        		}
        	}
        	else
        		bi = list.createEmptyGroupThumbnail(new Dimension(d.width, d.height));
        	
        	//draw shadow
        	if (!selected) {
        		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        		g2.setColor(new Color(0, 0, 0, 20));
        		g2.setStroke(new BasicStroke(2));
        		// Two rounded outlines, 2 px at alpha 20 and then 1 px at alpha 30, form a soft
        		// shadow just outside the thumbnail.
        		g2.draw(new RoundRectangle2D.Float(-2, -1, d.width + 3, d.height + 2, 3, 3));
        		g2.setColor(new Color(0, 0, 0, 30));
        		g2.setStroke(new BasicStroke(1));

        		g2.draw(new RoundRectangle2D.Float(-1, 0, d.width + 1, d.height + 0, 3, 3));
            }
            else {
            	MiscAWT.paintFocus(g2, new RoundRectangle2D.Float(-1, 0, d.width + 1, d.height + 0, 3, 3));
            }

            //draw image
            if (bi != null) {
            	// The image is scaled to fit d and the scale is undone afterwards; a 200 by 150
            	// image in a 100 by 75 cell uses 0.5 on both axes.
            	float scaleX = (float) d.width / (float) bi.getWidth();
                float scaleY = (float) d.height / (float) bi.getHeight();
                g2.scale(scaleX, scaleY);
                g2.setRenderingHints( VisualCanvas.qualityHints );
                g2.drawImage(bi, 0, 0, null);
                g2.scale(1 / scaleX, 1 / scaleY);
                // After drawing, the image is handed back to the list's image factory.
                list.myImageFactory.checkinImage( bi );
                bi = null;
            }

            g2.translate(-list.pad.left, 0);

            String s = n.getName();
            // An empty name is replaced by a space before it is measured.
            if(s.length() == 0) s = " ";
            stb.setText(s);

            float h = stb.getHeight(g2, list.getWidth());

            //shorten the name until it fits the thumbnail width
            float w = stb.getWidth(g2);
            // A name that is too wide first loses its last word, then four characters at a time:
            // "Summer trip photo" becomes "Summer trip...", then "Summer...", then "Summe...", one
            // character fewer per pass until it fits or is "...".
            while (w >= d.width && !s.equals("...")) {
            	if (s.indexOf(' ') != -1) s = s.substring(0, s.lastIndexOf(' ')) + "...";
            	else if(s.length() > 5) s = s.substring(0, s.length() - 4) + "...";
            	else s = "...";

            	stb.setText(s);
            	w = stb.getWidth(g2);
            }

            // Thumbnail height plus a 3 px gap plus the top padding.
            lastTextOffset = d.height + 3 + list.pad.top;
            	
            // The text bounds extend 5 px past each side of the thumbnail, with text centred
            // horizontally and aligned to the top.
            stb.bounds = new Rectangle2D.Float(list.pad.left - 5, d.height + 3, d.width + 10, h);
            	
            stb.setHorizontalAlignment(0.5f);
            stb.setVerticalAlignment(0f);
            stb.draw(g2, false, false);

            //Draw the text box if not opaque
            if (!list.isOpaque()) {
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING , RenderingHints.VALUE_ANTIALIAS_ON );
            	
            	
                Shape textBackground = new RoundRectangle2D.Float((float) stb.bounds.getX() - 3f, 
                												(float) stb.bounds.getY() - 3f, 
                												(float) stb.bounds.getWidth() + 6f, 
                												(float) stb.bounds.getHeight() + 6f, 
                													8, 8);
            	
            	// DstOver paints the rounded background behind the text already drawn, and SrcOver
            	// is restored afterwards.
            	g2.setComposite( AlphaComposite.DstOver );
                g2.setColor(new Color(0, 0, 0, 50));
                g2.draw(textBackground);
                
                g2.setColor(SystemColor.textHighlight);
                g2.fill(textBackground);
                
                g2.setComposite(AlphaComposite.SrcOver);
            }
            
            g2.translate(0, -list.pad.top);
            

            Rectangle thumbnailBounds = new Rectangle(list.pad.left, list.pad.top, d.width, d.height);
            list.paintDecorations(g2, list, n, thumbnailBounds, stb.bounds);

            //fade out the cells that are being dragged
            if(list.isOpaque() && list.isDraggingNow() && list.getIndicatedPosition() != -1){
                    // White at alpha 200 covers the cell when this node is among the dragged
                    // objects, but only while the list is opaque, dragging and has an indicated
                    // position.
                    Object [] draggingObjects = list.getDraggingObjects();

                    for (int a = 0; a < draggingObjects.length; a++) {
                            if (n == draggingObjects[a]) {
                                    g2.setColor(new Color(255, 255, 255, 200));
                                    g2.fillRect(0, 0, list.getWidth(), list.getHeight());
                            }
                    }

            }
        }
        
        else
        	g2.translate(-list.pad.left, -list.pad.top);
        

        if (Debugger.getMask(Debugger.REPAINT_MASK)) {
        	// Debug repaints step a shared hue by 0.27 and wrap past 1 to 0, so successive
        	// repaints get clearly different tints.
        	VCGList.hue += .27f;

        	if (VCGList.hue > 1f) VCGList.hue = 0f;

        	Color c = Color.getHSBColor(VCGList.hue, 1f, 1f);
        	c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 60);
        	g.setColor(c);

        	g.fillRect(0, 0, list.getWidth(), list.getHeight());
        }
	}

}
