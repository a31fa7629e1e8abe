/*
 * A Swing panel that converts every readable image in a source folder into a destination folder in
 * one chosen file type, resizing each image through the options panel. The two folder panels share
 * a listener that enables Convert once both folders are set. Pressing Convert runs the batch on a
 * new thread: it scans the folder, asks once about name clashes, then converts file by file while
 * a progress card takes the place of the size options. The volatile running and cancelled flags
 * are shared between that thread and the cancel button, which either stops the loop between files
 * or, when idle, hides the window.
 */
package com.t4l.image;

import com.t4l.UserCancelledException;
import com.t4l.image.editors.GifImageToolkitEditor;
import com.t4l.image.editors.JpegImageToolkitEditor;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.visual.VisualPackageImageToolkit;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SimpleBatchConverter extends JPanel {
	private String welcomeText = Strings.getDefaultStrings().get("welcome");
	private String convertText = Strings.getDefaultStrings().get("convertButton");
	private String cancelText = Strings.getDefaultStrings().get("cancelButton");
	private String closeText = Strings.getDefaultStrings().get("closeButton");
	private String originalLabel = Strings.getDefaultStrings().get("originalLabel");
	private String destLabel = Strings.getDefaultStrings().get("destLabel");
	private String originalButtonTip = Strings.getDefaultStrings().get(
			"originalChooseButtonTip");
	private String destButtonTip = Strings.getDefaultStrings().get(
			"destChooseButtonTip");

	/**
	 * Codes returned by showWarningDialog; convert() compares the result only against CANCEL.
	 */
	int CANCEL = 0;
	int REPLACE = 2;

	ProgressPanel progressPanel = new ProgressPanel();
	JLabel welcomeLabel = new FixedLabel(welcomeText);
	FolderPanel sourcePanel = new FolderPanel("source", originalLabel,
			originalButtonTip, true);
	FolderPanel destPanel = new FolderPanel("dest", destLabel,
			destButtonTip, false);
	JButton convertButton = new JButton(convertText);
	JpegImageToolkitEditor jpegToolkitEditor = new JpegImageToolkitEditor(true, true);
	GifImageToolkitEditor gifToolkitEditor = new GifImageToolkitEditor(true, false, true);
	OptionsPanel optionsPanel = new OptionsPanel(jpegToolkitEditor,
			gifToolkitEditor);

	/**
	 * Fires on any folder change and once from the constructor, so Convert starts disabled until
	 * both a source and a destination folder are chosen.
	 */
	ChangeListener folderListener = new ChangeListener() {

		public void stateChanged(ChangeEvent e) {
			boolean canRun = (sourcePanel.getFolder() != null)
					&& (destPanel.getFolder() != null);
			convertButton.setEnabled(canRun);
		}
	};

	JButton cancelButton = new JButton(closeText);
    ActionListener actionListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == cancelButton)
				cancel();
			else if (src == convertButton) {
				// Conversion runs off the event thread so the progress panel can repaint and
				// Cancel can be pressed while files are written.
				Thread thread = new Thread() {
					public void run() {
						convert();
					}
				};
				thread.start();
			}
		}
	};

	public SimpleBatchConverter() {
		this(null);
	}

	public SimpleBatchConverter(String welcomeText) {
		super(new GridBagLayout());
		if (welcomeText != null)
			this.welcomeLabel.setText(welcomeText);
		jpegToolkitEditor.setDescriptionVisible(false);
		gifToolkitEditor.setDescriptionVisible(false);
		GridBagConstraints c = new GridBagConstraints();

		sourcePanel.addChangeListener(folderListener);
		destPanel.addChangeListener(folderListener);

		c.gridx = 0;
		c.gridy = 0;

		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1d;
		c.weighty = 0d;

		c.insets = new Insets(15, 5, 5, 5);
		add(welcomeLabel, c);

		c.gridy++;
		c.insets = new Insets(5, 5, 5, 5);
		add(new JSeparator(JSeparator.HORIZONTAL), c);

		c.gridy++;
		add(sourcePanel, c);

		c.gridy++;
		add(new JSeparator(JSeparator.HORIZONTAL), c);

		c.gridy++;
		add(destPanel, c);

		c.gridy++;
		add(new JSeparator(JSeparator.HORIZONTAL), c);

		c.gridy++;
		add(optionsPanel, c);

		// Registers the progress panel as an extra card in the size-options area, so convert() can
		// switch that area to it by the name progress.
		optionsPanel.sizeOptionsPanel.add(progressPanel, "progress");
		optionsPanel.cardLayout.addLayoutComponent(progressPanel, "progress");

		c.gridy++;
		JPanel buttonRow = new JPanel(new GridBagLayout());
		add(buttonRow, c);

		c.gridx = 0;
		c.weightx = 0d;
		c.weighty = 1d;

		c.weightx = 0d;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1d;
		c.fill = GridBagConstraints.HORIZONTAL;
		// An empty panel takes all the spare width, which pushes the two buttons to the right
		// edge.
		buttonRow.add(new JPanel(), c);

		c.gridx++;
		c.weightx = 0d;
		c.fill = GridBagConstraints.NONE;
		buttonRow.add(cancelButton, c);
		c.gridx++;
		buttonRow.add(convertButton, c);

		// Called with a null event to set the initial enabled state; the listener never reads its
		// argument.
		folderListener.stateChanged(null);
		optionsPanel.updateCurrentOptions();
		
		convertButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);
	}
	
	private volatile boolean cancelled = false;
	/**
	 * Sets the flag that the conversion loop checks before each file, so the current file still
	 * finishes. When nothing is running the button acts as Close and hides the enclosing window,
	 * which in main exits the program.
	 */
	public void cancel() {
		cancelled = true;
		if(!running) {
			Window window = SwingUtilities.getWindowAncestor(this);
			window.hide();
		}
	}

	private String scanningLabel = Strings.getDefaultStrings().get("scanningLabel");
	/**
	 * Held as a key rather than a looked-up string because the converting message is fetched for
	 * each file with the file name as its argument.
	 */
	private String convertingKey = ("convertingLabel");
	private volatile boolean running = false;
	public void convert() {
		cancelled = false;
		running = true;
		setControlsEnabled(false);

		try {
			progressPanel.setText(scanningLabel);
			progressPanel.setIndeterminate(true);
			optionsPanel.cardLayout.show(optionsPanel.sizeOptionsPanel, "progress");
			File sourceFolder = sourcePanel.getFolder();
			File[] files = sourceFolder.listFiles();
			File dest = destPanel.getFolder();
			// The chosen type becomes the destination suffix, and pict is written with the pct
			// extension.
			String suffix = optionsPanel.getFileType();
			if (suffix != null)
				suffix = suffix.toLowerCase();
			if (suffix.equalsIgnoreCase("pict"))
				suffix = "pct";
			// see if there are any conflicting files
			Vector conflictingFiles = new Vector();
			// Marks the files to convert: not hidden, not a directory, and readable either by
			// ImageUtilities for its type or by the extra toolkit.
			boolean visible[] = new boolean[files.length];
			int visiblefiles_count = 0;
			for (int i = 0; i < files.length; i++) {
				String type = MiscIO.getFileType(files[i], true);
				visible[i] = (!files[i].isHidden())
						&& (!files[i].isDirectory())
						&& (ImageUtilities.supportsReadingFileType(type) || VisualPackageImageToolkit.accepts(files[i]));
				if (visible[i])
					visiblefiles_count++;
			}
			if (visiblefiles_count == 0)
				MessageDialog.showErrorDialog(null, Strings.getDefaultStrings().get("batchconverter_folderempty"));
			// This first pass only collects destination files that already exist, so the user is
			// asked once for the whole batch rather than once per file.
			for (int i = 0; i < files.length; i++) {
				if (visible[i]) {
					String filename = MiscIO.getFileNameWithoutSuffix(files[i]);
					File newFile = new File(dest, filename + "." + suffix);
					if (newFile.exists())
						conflictingFiles.add(newFile);
				}
			}
			// Answering cancel here throws before any file is written; the catch swallows it and
			// the finally block restores the controls.
			if (conflictingFiles.size() > 0) {
				int choice = showWarningDialog();
				if (choice == CANCEL)
					throw new UserCancelledException();
			}

			progressPanel.setIndeterminate(false);
			// The maximum counts every listed file, hidden and unsupported ones included, and
			// setValue uses the raw index i, so skipped files still advance the bar.
			progressPanel.setMaximum(files.length);
			for (int i = 0; i < files.length; i++) {
				if(cancelled)
					throw new UserCancelledException();
				MiscIO.getFileType(files[i], false);
				if (visible[i]) {
					String filename = MiscIO.getFileNameWithoutSuffix(files[i]);
					progressPanel.setText(Strings.getDefaultStrings().get(convertingKey,
							filename));
					progressPanel.setValue(i);
					try {
						File newFile = new File(dest, filename + "." + suffix);
						if (newFile.exists()) {
							// remove is true only for names that clashed in the first pass. If
							// a.png and a.gif both map to a new a.jpg, the first writes a.jpg, and
							// the second finds it present but not listed and is written as "a
							// 2.jpg".
							boolean replace = conflictingFiles.remove(newFile);
							if (replace)
								convert(files[i], newFile, true);
							else
								convert(files[i], newFile, false);
						} else
							convert(files[i], newFile, false);
					} catch (Exception e) {
						// A failure on one file is only printed; the batch carries on with the
						// next file.
						e.printStackTrace();
					}
				}
			}
		} catch (UserCancelledException e) {
		} finally {
			// Runs after a normal end, a cancel or an error, so the controls and the Close label
			// come back in each case.
			running = false;
			optionsPanel.updateCurrentOptions();
			setControlsEnabled(true);
		}
	}

	VisualPackageImageToolkit extraToolkit = new VisualPackageImageToolkit();
	
	/**
	 * Reads original, resizes it and writes it to newFile in the type given by newFile's suffix.
	 * When replace is false and newFile exists, a space and a counter starting at 2 are appended
	 * until the name is free: photo.jpg becomes photo 2.jpg, then photo 3.jpg. A file that neither
	 * reader can decode is skipped without error.
	 */
	public void convert(File original, File newFile, boolean replace) throws Exception {
		String suffix = MiscIO.getSuffix(newFile).toLowerCase();
		if (newFile.exists() && !replace) {
			String name = MiscIO.getFileNameWithoutSuffix(newFile.getName());
			int ctr = 2;
			while (newFile.exists()) {
				newFile = new File(newFile.getParentFile(), name + " " + ctr
						+ "." + suffix);
				ctr++;
			}

		}
		BufferedImage bi = null;
		BufferedImage bi2 = null;
		try {
			bi = ImageUtilities.createBufferedImage(original);
			if (bi == null) {
				// Fallback reader for files ImageUtilities cannot decode; its result is cast to
				// BufferedImage.
				bi = (BufferedImage) extraToolkit.createImage(original, null);
				if (bi == null)
					return;
			}
			// A null result from resize means nothing is written for this file.
			bi2 = optionsPanel.resize(bi);
			if (bi2 != null) {
	        	// Only jpg and gif carry encoder settings; other types are written with null
	        	// settings.
	        	Map settings = null;
	        	if(suffix.equalsIgnoreCase("jpg"))
	        		settings = jpegToolkitEditor.getSettings();
	        	else if(suffix.equalsIgnoreCase("gif"))
	        		settings = gifToolkitEditor.getSettings();				
				ImageUtilities.writeImage(bi2, newFile, suffix, settings);
			}

		} finally {
			// resize may hand back the very image it was given, so the resized image is checked in
			// only when it is a different object.
			if (bi != bi2) {
				if (bi2 != null)
					ImageUtilities.checkinImage(bi2);
			}
			if (bi != null)
				ImageUtilities.checkinImage(bi);
			System.out.println("SimpleBatchConverter running gc");
			long start = System.currentTimeMillis();
			// A collection is forced after each file and its time is printed, releasing memory
			// between large images.
			System.gc();
			System.out.println("cleanMemory: "
					+ (System.currentTimeMillis() - start) + "ms");
		}
	}

	/**
	 * Also relabels the cancel button: Close while idle and Cancel while a batch runs, matching
	 * what cancel() does in each state.
	 */
	protected void setControlsEnabled(boolean b) {
		convertButton.setEnabled(b);
		destPanel.setEnabled(b);
		sourcePanel.setEnabled(b);
		optionsPanel.setEnabled(b);
		welcomeLabel.setEnabled(b);
		optionsPanel.setEnabled(b);

		if (b)
			this.cancelButton.setText(closeText);
		else
			this.cancelButton.setText(cancelText);
	}

	/**
	 * Standalone entry point, which sets up the session, the preferences and the image utilities
	 * before any panel is built.
	 */
	public static void main(String[] args) {
	    SessionManager.initialize("Blue Armadillo", 1f, true);
		// The preferences come first: the image toolkits read them as they start.
		PreferenceManager.initialize("Blue Armadillo.pref", "sysclock.cfg");
	    ImageUtilities.initialize(true);		
		setLookAndFeel();
		// Hiding this frame ends the process, which is how Close quits when the converter runs on
		// its own.
		JFrame frame = new JFrame() {
			public void hide() {
				System.exit(0);
			}
		};
		frame.getContentPane().add(new SimpleBatchConverter());
		frame.pack();
		frame.setTitle(Strings.getDefaultStrings().getString("windowName"));
		frame.setResizable(false);
		show(frame);
	}

	/**
	 * Centres the window from its current size, rounding half up: a 400-wide window on a 1280-wide
	 * screen is placed at x = (1280 - 400) * 0.5 = 440.
	 */
	public static void show(Window w) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension windowSize = w.getSize();
		Point p = new Point((int) (((screenSize.width - windowSize.width) * .5f) + .5f),
				(int) (((screenSize.height - windowSize.height) * .5f) + .5f));
		w.setLocation(p.x, p.y);
		w.pack();
		w.setVisible(true);
	}

	/**
	 * Builds a modal dialog around a new converter. Because the dialog is modal, show() does not
	 * return until it is hidden, so the caller gets the dialog back only after it closes.
	 */
	public static JDialog makeDialog(Frame owner, String titleName, String welcomeString) {
		JDialog dialog = new JDialog(owner, titleName, true);
		final SimpleBatchConverter sbc = new SimpleBatchConverter(welcomeString);
		dialog.getContentPane().add(sbc);
		dialog.addWindowListener(new WindowListener() {
			public void windowDeactivated(WindowEvent e) {
			}

			public void windowClosed(WindowEvent e) {
			}

			public void windowClosing(WindowEvent e) {
			}

			public void windowOpened(WindowEvent e) {
			}

			// Each time the dialog is activated, any chosen folder that no longer exists on disk
			// is cleared.
			public void windowActivated(WindowEvent e) {
				if (sbc.sourcePanel.getFolder() != null) {
					if (!sbc.sourcePanel.getFolder().exists())
						sbc.sourcePanel.setFolder(null);
				}
				if (sbc.destPanel.getFolder() != null) {
					if (!sbc.destPanel.getFolder().exists())
						sbc.destPanel.setFolder(null);
				}
			}

			public void windowDeiconified(WindowEvent e) {
			}

			public void windowIconified(WindowEvent e) {
			}
		});
		dialog.pack();
		dialog.setResizable(false);
		show(dialog);
		return dialog;
	}

	private static void setLookAndFeel() {
		try {
			String lf = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(lf);
		} catch (Throwable e) {
			System.err
					.println("SimpleBatchConverter: Couldn't use the system look and feel: "
									+ e);
		}
	}
	
	/**
	 * Walks up the window owners to the nearest Frame, which parents the warning dialog; returns
	 * null if there is none.
	 */
	private Frame getFrame() {
		Window w = SwingUtilities.getWindowAncestor(this);
		while(w != null) {
			if(w instanceof Frame)
				return (Frame) w;
			w = w.getOwner();
		}
		return null;
	}
	
	private String warningDialogName = Strings.getDefaultStrings().get("warningDialogName");
	private String question = Strings.getDefaultStrings().get("conflictingDialog");
	/**
	 * Maps the dialog's answer: button 1 means replace and any other result means cancel.
	 */
	public int showWarningDialog() {
		int choice = MessageDialog.showWarningDialog(getFrame(),
				question, warningDialogName,
				3);
		if (choice == 1)
			return REPLACE;
		else
			return CANCEL;

	}
}
