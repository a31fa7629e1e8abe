package com.t4l.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A wide, short bar showing how much of the heap is in use, with the used
 * and total sizes written over it. It refreshes itself every second while
 * it is showing.
 */
public class HorizontalMemoryPanel extends JPanel {

    Timer timer;

    /**
     * @param bordered whether to draw a line around the panel, as it needs
     * when it stands alone in a window without decorations.
     */
    public HorizontalMemoryPanel(boolean bordered) {
        if (bordered)
            setBorder(BorderFactory.createLineBorder(Color.darkGray));
        setPreferredSize(new Dimension(200, 18));
        setOpaque(true);
        setBackground(Color.white);

        timer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint();
            }
        });
        addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                if (isShowing())
                    timer.start();
                else
                    timer.stop();
            }
        });
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int x = 1, y = 1;
        int w = getWidth() - 2, h = getHeight() - 2;
        float used = MemoryMonitor.getPercentAvailable() / 100f;
        if (used < 0)
            used = 0;
        if (used > 1)
            used = 1;

        g.setColor(new Color(0xb0, 0xc8, 0xe8));
        g.fillRect(x, y, (int) (w * used), h);

        String text = MemoryMonitor.getUsedMB() + " / " + MemoryMonitor.getTotalMB();
        g.setColor(Color.black);
        int textW = g.getFontMetrics().stringWidth(text);
        int ascent = g.getFontMetrics().getAscent();
        g.drawString(text, x + (w - textW) / 2, y + (h + ascent) / 2 - 1);
    }
}
