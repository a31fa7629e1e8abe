/*
 * Gives tool tips one shared UI that draws plain-text tips as several lines, split at each
 * newline, and passes tips starting with <html> to the basic Swing code. initialize registers the
 * class as the ToolTipUI in the UIManager defaults and turns the shared ToolTipManager on or off
 * from the roaming preference, which defaults to true. getPreferredSize and paint use the same
 * getLines split and the same padding, so the sized box fits the drawn text.
 */
package com.t4l.plaf;

import com.t4l.prefs.PreferenceManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * The tool tip look of these programs: tips may run over several lines
 * (split at line breaks), and tool tips can be turned off with the roaming
 * preference SHOW_TOOL_TIPS_KEY.
 */
public class PrefToolTipUI extends BasicToolTipUI {

	public static final String SHOW_TOOL_TIPS_KEY = "showToolTips";

	/**
	 * The class adds no instance fields, so createUI returns this one instance for every tool tip.
	 */
	private static PrefToolTipUI sharedInstance = new PrefToolTipUI();

	public static ComponentUI createUI(JComponent c) {
		return sharedInstance;
	}

	/** Makes this the tool tip UI of the look and feel, and applies the preference. */
	public static void initialize() {
		UIManager.put("ToolTipUI", PrefToolTipUI.class.getName());
		// Storing the class object under its own name lets UIDefaults get the class directly
		// instead of loading it by name.
		UIManager.put(PrefToolTipUI.class.getName(), PrefToolTipUI.class);
		boolean show = PreferenceManager.roaming.getBoolean(SHOW_TOOL_TIPS_KEY, true);
		ToolTipManager.sharedInstance().setEnabled(show);
	}

	private static String[] getLines(JToolTip tip) {
		String s = tip.getTipText();
		// A tip with no text gives no lines, and getPreferredSize still reserves one line's height
		// for it.
		if (s == null) return new String[0];
		// Example: "Save\nCtrl+S" gives two lines, and String.split drops a trailing empty line.
		return s.split("\n");
	}

	public Dimension getPreferredSize(JComponent c) {
		JToolTip tip = (JToolTip)c;
		String text = tip.getTipText();
		if (text != null && text.startsWith("<html>")) return super.getPreferredSize(c);
		Font font = c.getFont();
		Insets insets = c.getInsets();
		FontMetrics fm = c.getFontMetrics(font);
		String[] lines = getLines(tip);
		int w = 0;
		for (int a = 0; a < lines.length; a++) {
			w = Math.max(w, fm.stringWidth(lines[a]));
		}
		// The Math.max means a tip with no lines is still one line tall.
		int h = fm.getHeight() * Math.max(1, lines.length);
		// Adds 6 pixels of width and 2 of height; paint's offsets of 3 and 1 centre the text in
		// them. Example: a widest line of 80 with insets of 1 gives 80+1+1+6 = 88.
		return new Dimension(w + insets.left + insets.right + 6, h + insets.top + insets.bottom + 2);
	}

	public void paint(Graphics g, JComponent c) {
		JToolTip tip = (JToolTip)c;
		String text = tip.getTipText();
		if (text != null && text.startsWith("<html>")) {
			super.paint(g, c);
			return;
		}
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		Insets insets = c.getInsets();
		g.setFont(c.getFont());
		g.setColor(c.getForeground());
		FontMetrics fm = g.getFontMetrics();
		String[] lines = getLines(tip);
		// The first baseline is one ascent below the top inset plus 1, and each later line moves
		// down one full line height.
		int y = insets.top + 1 + fm.getAscent();
		for (int a = 0; a < lines.length; a++) {
			g.drawString(lines[a], insets.left + 3, y);
			y += fm.getHeight();
		}
	}
}
