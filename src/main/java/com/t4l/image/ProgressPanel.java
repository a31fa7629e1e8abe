package com.t4l.image;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A line of text over a progress bar, for the batch converter. The setters may be called from any
 * thread; the components are changed on the event thread.
 */
public class ProgressPanel extends JPanel {
	JLabel label = new JLabel(" ");
	JProgressBar progressBar = new JProgressBar();

	public ProgressPanel() {
		super(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(3, 3, 3, 3);
		add(label, c);
		c.gridy++;
		add(progressBar, c);
	}

	private void run(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	public void setText(final String text) {
		run(new Runnable() {
			public void run() {
				label.setText(text);
			}
		});
	}

	public void setIndeterminate(final boolean b) {
		run(new Runnable() {
			public void run() {
				progressBar.setIndeterminate(b);
			}
		});
	}

	public void setMaximum(final int max) {
		run(new Runnable() {
			public void run() {
				progressBar.setMaximum(max);
			}
		});
	}

	public void setValue(final int value) {
		run(new Runnable() {
			public void run() {
				progressBar.setValue(value);
			}
		});
	}
}
