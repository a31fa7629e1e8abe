package com.t4l.swing;
public abstract class ScrollablePreview extends javax.swing.JPanel {
}
