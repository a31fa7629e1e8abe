package com.t4l.image;

import javax.swing.JLabel;

/**
 * JLabel that always holds some text, so its preferred height does not collapse when cleared.
 */
class FixedLabel
    extends JLabel {
  public FixedLabel() {
    super();
  }

  public FixedLabel(String s) {
    super(s);
  }

  /*
   * Empty text is replaced by a single space.
   */
  public void setText(String s) {
    if (s == null || s.length() == 0) {
      s = " ";
    }

    super.setText(s);
  }
}
