package com.t4l.doc.swing;

import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * A transparent glass pane that, while blocking, takes every mouse and key
 * event aimed at its frame and shows a busy (or given) cursor.
 */
public class BlockingWindow extends JComponent {

  public BlockingWindow() {
    setOpaque(false);
    setVisible(false);
    setFocusable(true);
    // Having listeners is what makes the glass pane receive the mouse events
    // instead of the components below it.
    MouseAdapter mouseEater = new MouseAdapter() {
      public void mousePressed(MouseEvent e) { e.consume(); }
      public void mouseReleased(MouseEvent e) { e.consume(); }
      public void mouseClicked(MouseEvent e) { e.consume(); }
      public void mouseDragged(MouseEvent e) { e.consume(); }
      public void mouseMoved(MouseEvent e) { e.consume(); }
    };
    addMouseListener(mouseEater);
    addMouseMotionListener(mouseEater);
    addMouseWheelListener(mouseEater);
    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) { e.consume(); }
      public void keyReleased(KeyEvent e) { e.consume(); }
      public void keyTyped(KeyEvent e) { e.consume(); }
    });
  }

  /**
   * Blocks input and shows the wait cursor.
   */
  public void block() {
    block(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  /**
   * Blocks input and shows the given cursor.
   */
  public void block(Cursor cursor) {
    setCursor(cursor);
    setVisible(true);
    requestFocusInWindow();
  }

  public void unBlock() {
    setVisible(false);
    setCursor(Cursor.getDefaultCursor());
  }
}
