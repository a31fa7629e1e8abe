/*
 * Stand-in (small working replacement). Replaces com.bric.Timeline: a horizontal timeline
 * component with tick marks and a knob at the current index, which the user drags to seek. It
 * tells its ChangeListeners when the index changes, and shows the index in an optional label.
 */
package com.bric;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Timeline extends JComponent {
    int index;
    int totalTicks;
    int minorTickSpacing;
    int majorTickSpacing;
    boolean selectable = true;
    /** The selected range, shift-dragged when selectable; selectionStart -1 means none. */
    int selectionStart = -1;
    int selectionEnd = -1;
    boolean adjusting = false;
    JLabel timeIndicator;
    Vector listeners = new Vector();

    /**
     * @param index the first index.
     * @param totalTicks the number of ticks; the index runs from 0 to totalTicks.
     * @param minorTickSpacing ticks between short marks.
     * @param majorTickSpacing ticks between long marks.
     * @param height the preferred height in pixels.
     */
    public Timeline(int index, int totalTicks, int minorTickSpacing, int majorTickSpacing, int height) {
        this.totalTicks = Math.max(1, totalTicks);
        this.index = Math.max(0, Math.min(this.totalTicks, index));
        this.minorTickSpacing = minorTickSpacing;
        this.majorTickSpacing = majorTickSpacing;
        setPreferredSize(new Dimension(this.totalTicks*2+10, height));
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                adjusting = true;
                if(selectable && e.isShiftDown()) selectionStart = selectionEnd = indexAt(e.getX());
                setIndex(indexAt(e.getX()));
            }

            public void mouseDragged(MouseEvent e) {
                if(selectable && selectionStart!=-1) selectionEnd = indexAt(e.getX());
                setIndex(indexAt(e.getX()));
            }

            public void mouseReleased(MouseEvent e) {
                adjusting = false;
                fireChange();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    private int left() {
        return 5;
    }

    private int trackWidth() {
        return Math.max(1, getWidth()-10);
    }

    int indexAt(int x) {
        int i = Math.round((x-left())*(float)totalTicks/trackWidth());
        return Math.max(0, Math.min(totalTicks, i));
    }

    public void setTimeIndicator(JLabel label) {
        timeIndicator = label;
        updateIndicator();
    }

    private void updateIndicator() {
        if(timeIndicator!=null) timeIndicator.setText(index+" / "+totalTicks);
    }

    public void addChangeListener(ChangeListener l) {
        if(!listeners.contains(l)) listeners.add(l);
    }

    void fireChange() {
        ChangeEvent e = new ChangeEvent(this);
        for(int a = 0; a<listeners.size(); a++) {
            ((ChangeListener)listeners.get(a)).stateChanged(e);
        }
    }

    public int getIndex() {
        return index;
    }

    /** Moves the knob; listeners hear of it only if the index changes. */
    public void setIndex(int i) {
        i = Math.max(0, Math.min(totalTicks, i));
        if(i==index) return;
        index = i;
        updateIndicator();
        repaint();
        fireChange();
    }

    public int getTotalTicks() {
        return totalTicks;
    }

    /** Whether the user may shift-drag a selection; turning it off clears the selection. */
    public void setSelectable(boolean b) {
        selectable = b;
        if(!b) selectionStart = selectionEnd = -1;
        repaint();
    }

    /** True while the user drags the knob. */
    public boolean isValueAdjusting() {
        return adjusting;
    }

    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D)g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = trackWidth();
        int h = getHeight();
        int mid = h/2;
        if(selectionStart!=-1) {
            int x1 = left()+Math.min(selectionStart, selectionEnd)*w/totalTicks;
            int x2 = left()+Math.max(selectionStart, selectionEnd)*w/totalTicks;
            g.setColor(new Color(0x9dbbe0));
            g.fillRect(x1, mid-4, x2-x1, 8);
        }
        g.setColor(Color.gray);
        g.drawLine(left(), mid, left()+w, mid);
        for(int t = 0; t<=totalTicks; t++) {
            int x = left()+t*w/totalTicks;
            if(majorTickSpacing>0 && t%majorTickSpacing==0) g.drawLine(x, mid+2, x, h-1);
            else if(minorTickSpacing>0 && t%minorTickSpacing==0) g.drawLine(x, mid+2, x, mid+(h-mid)/2);
        }
        int x = left()+index*w/totalTicks;
        g.setColor(isEnabled() ? Color.darkGray : Color.lightGray);
        g.fillPolygon(new int[] {x-5, x+5, x}, new int[] {mid-8, mid-8, mid}, 3);
        g.dispose();
    }
}
