package com.t4l.image;

import com.t4l.io.MiscFileDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * One folder choice of the batch converter: a label, the chosen folder's path and a button that
 * opens a folder chooser. Each choice is stored in the roaming preferences under the panel's key.
 */
public class FolderPanel extends JPanel {
	String key;
	File folder;
	JLabel label;
	JLabel pathLabel = new JLabel(" ");
	JButton chooseButton = new JButton(Strings.getDefaultStrings().get("NovelFileChooser.ChooseFolder"));
	EventListenerList listeners = new EventListenerList();

	/**
	 * @param key the name under which the folder is stored, such as "source".
	 * @param labelText the text before the path.
	 * @param buttonTip the tooltip of the choose button.
	 * @param restoreSaved true to start with the folder chosen last time, if it still exists;
	 * false to start with no folder, so the user picks one each time.
	 */
	public FolderPanel(String key, String labelText, String buttonTip, boolean restoreSaved) {
		super(new GridBagLayout());
		this.key = "batchconverter." + key + ".folder";
		label = new JLabel(labelText);
		chooseButton.setToolTipText(buttonTip);
		chooseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				choose();
			}
		});

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		add(label, c);
		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(pathLabel, c);
		c.gridx++;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		add(chooseButton, c);

		if (restoreSaved && PreferenceManager.roaming != null) {
			File saved = PreferenceManager.roaming.getFile(this.key, null);
			if (saved != null && saved.isDirectory())
				setFolder(saved);
		}
	}

	/**
	 * Opens the folder chooser at the current folder; a cancelled chooser changes nothing.
	 */
	protected void choose() {
		Window w = SwingUtilities.getWindowAncestor(this);
		while (w != null && !(w instanceof Frame))
			w = w.getOwner();
		File f = MiscFileDialog.openFolderDialog(folder, (Frame) w,
				Strings.getDefaultStrings().get("ChooseFolderDialogTitle"));
		if (f != null && f.isDirectory()) {
			setFolder(f);
			if (PreferenceManager.roaming != null)
				PreferenceManager.roaming.setFile(key, f);
		}
	}

	public File getFolder() {
		return folder;
	}

	/**
	 * Sets the folder, or clears it with null, and tells the change listeners.
	 */
	public void setFolder(File f) {
		folder = f;
		pathLabel.setText(f == null ? " " : f.getAbsolutePath());
		pathLabel.setToolTipText(f == null ? null : f.getAbsolutePath());
		fireStateChanged();
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		label.setEnabled(b);
		pathLabel.setEnabled(b);
		chooseButton.setEnabled(b);
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(ChangeListener.class, l);
	}

	protected void fireStateChanged() {
		ChangeListener[] l = listeners.getListeners(ChangeListener.class);
		ChangeEvent e = new ChangeEvent(this);
		for (int i = 0; i < l.length; i++)
			l[i].stateChanged(e);
	}
}
