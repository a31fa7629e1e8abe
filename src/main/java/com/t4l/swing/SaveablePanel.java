package com.t4l.swing;

import com.t4l.i18n.Localizable;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A panel whose contents are loaded from and saved to a model. It can show itself in a
 * dialog with OK, Cancel and an optional Revert button.
 * <P>
 * showDialog returns 1 when OK saved the panel, and 0 when the dialog was cancelled or closed.
 */
public abstract class SaveablePanel extends JPanel implements Localizable {
	private static final long serialVersionUID = 1L;

	/** The shared button texts, read again by updateStaticLocale. */
	public static String ok = Strings.getDefaultStrings().get("okButton");
	public static String cancel = Strings.getDefaultStrings().get("cancelButton");

	protected JDialog dialog;
	protected JButton okButton, cancelButton, revertButton;
	private int result;

	public SaveablePanel() {
		super();
	}

	public SaveablePanel(LayoutManager layout) {
		super(layout);
	}

	/** Fill the controls from the model. */
	public abstract void load() throws Exception;

	/** Write the controls back to the model. Returns true if it was saved. */
	public abstract boolean save() throws Exception;

	/** True if the controls hold changes that save() has not written. */
	public abstract boolean isDirty();

	/**
	 * The text of the Revert button, or null for a dialog without one.
	 */
	protected String getRevertText() {
		return Strings.getDefaultStrings().get("revertButton");
	}

	protected String getRevertTipText() {
		return null;
	}

	/** Called by the Revert button: reloads the controls from the model. */
	protected void revert() {
		try {
			load();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateStaticLocale(Locale l) {
		ok = Strings.getDefaultStrings().get("okButton");
		cancel = Strings.getDefaultStrings().get("cancelButton");
	}

	public void updateLocale(Locale l) {
		if (okButton != null) okButton.setText(ok);
		if (cancelButton != null) cancelButton.setText(cancel);
		if (revertButton != null) {
			revertButton.setText(getRevertText());
			revertButton.setToolTipText(getRevertTipText());
		}
	}

	public int showDialog(Window host, String name) {
		return showDialog(host, name, true, false);
	}

	/**
	 * Shows this panel in a dialog. A modal dialog returns once it is closed; a modeless one
	 * returns 0 at once.
	 */
	public int showDialog(Window host, String name, boolean modal, boolean resizable) {
		if (dialog != null && dialog.isVisible()) {
			dialog.toFront();
			return 0;
		}
		JDialog old = dialog;
		if (host instanceof Frame) {
			dialog = new JDialog((Frame)host, name, modal);
		} else if (host instanceof Dialog) {
			dialog = new JDialog((Dialog)host, name, modal);
		} else {
			dialog = new JDialog((Frame)null, name, modal);
		}
		final JDialog d = dialog;
		if (old != null) old.dispose();
		result = 0;

		okButton = new JButton(ok);
		cancelButton = new JButton(cancel);
		String revertText = getRevertText();
		revertButton = revertText == null ? null : new JButton(revertText);

		ActionListener buttonListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == okButton) {
					try {
						if (save()) result = 1;
					} catch (Exception ex) {
						// A failed save leaves the dialog open.
						ex.printStackTrace();
						return;
					}
					d.setVisible(false);
				} else if (src == cancelButton) {
					result = 0;
					d.setVisible(false);
				} else if (src == revertButton) {
					revert();
				}
			}
		};
		okButton.addActionListener(buttonListener);
		cancelButton.addActionListener(buttonListener);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		if (revertButton != null) {
			revertButton.setToolTipText(getRevertTipText());
			revertButton.addActionListener(buttonListener);
			buttons.add(revertButton);
		}
		buttons.add(cancelButton);
		buttons.add(okButton);

		d.getContentPane().setLayout(new BorderLayout());
		d.getContentPane().add(this, BorderLayout.CENTER);
		d.getContentPane().add(buttons, BorderLayout.SOUTH);
		d.getRootPane().setDefaultButton(okButton);
		d.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		d.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				result = 0;
			}
		});
		d.setResizable(resizable);
		d.pack();
		d.setLocationRelativeTo(host);
		d.setVisible(true);

		if (!modal) return 0;
		// The panel is taken out so the next dialog can hold it.
		d.getContentPane().remove(this);
		d.dispose();
		return result;
	}
}
