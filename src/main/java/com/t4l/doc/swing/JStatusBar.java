package com.t4l.doc.swing;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A one-line bar along the bottom of a frame that shows a message.
 */
public class JStatusBar extends JPanel {
  JLabel label = new JLabel(" ");

  public JStatusBar() {
    super(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
    add(label, BorderLayout.CENTER);
  }

  /**
   * Shows the message; null or an empty message clears the bar.
   */
  public void setText(String s) {
    if (s == null || s.length() == 0) s = " ";
    label.setText(s);
  }
}
