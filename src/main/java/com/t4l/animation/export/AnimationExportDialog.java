/*
 * Shows a dialog for exporting an Animation, either through a short list of presets (BasicPanel)
 * or through a tree of movie and still-image formats with size and codec settings (ExpertPanel),
 * switched by a CardLayout that also holds a progress card. The Export button runs export() on its
 * own thread. export() asks for a destination on the event dispatch thread, hands the active panel
 * a FeedbackMonitor and that file, and then offers to open the result. Both panels look up
 * exporters by file type through the dialog and share its PreferenceManager, which remembers
 * choices and per-type codec descriptions and is saved to its backup after each export. The last
 * basic or expert mode is kept in a static field, so the next dialog opens in it.
 */
package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.awt.EmptyIcon;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.FakeModalDialog;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.JIdler;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class AnimationExportDialog extends FakeModalDialog {

	/**
	 * Mode values are only compared with each other and passed to setMode, which rejects any other
	 * int.
	 */
	public static final int BASIC_MODE = 43;

	public static final int EXPERT_MODE = 44;

	public static final int PROGRESS_MODE = 49;

	/**
	 * Chooses the platform-specific file types and preset labels in BasicPanel.
	 */
	public static final boolean usingMac = OSTricks.usingMac;

	/**
	 * Holds every setting this dialog and its panels remember; export() writes it out through
	 * saveToBackups after each export.
	 */
	PreferenceManager preferences = new PreferenceManager(Strings.getDefaultStrings().getString("ExportDialogPreferencesTitle"), new Properties());
	{
		// Instance initializer, so every dialog's preferences get the roaming backup before any
		// panel reads from them.
		preferences.addBackup(PreferenceManager.roaming);
	}

	protected static final float SMALL_FONT_SIZE = 11.0f;

	static {
		// Runs once per class load, so the first "save movie" dialog opens in the user's video
		// folder.
		MiscFileDialog.setDefaultDirectory(Strings.getDefaultStrings().get("SaveMovieAs"), new File(SystemConfiguration.myvideos));
	}
	/**
	 * Shared by all dialogs; setMode stores BASIC_MODE or EXPERT_MODE here but never
	 * PROGRESS_MODE, so a new dialog reopens in the last settings view rather than in progress.
	 */
	private static int staticMode = BASIC_MODE;
	CardLayout cardLayout = new CardLayout();
	JPanel cardPanel = new JPanel(cardLayout);
	JPanel buttonRow = new JPanel(new GridBagLayout());

	/**
	 * Optional alternate window for the basic choice; when set, asking for basic mode hides this
	 * dialog and shows that one instead of the basic card.
	 */
	JDialog simpleDialog;
	JButton toggleButton = new JButton();
	JButton exportButton = new JButton(Strings.getDefaultStrings().get("Export"));
	JButton cancelButton = new JButton(Strings.getDefaultStrings().get("Cancel"));

	BasicPanel basicPanel;

	ExpertPanel expertPanel;

	JPanel progressPanel = new JPanel(new GridBagLayout());

	Animation animation;

	JFrame host;

	/**
	 * Only created when the host is not an ApplicationFrame; otherwise it stays null and export()
	 * borrows the frame's own monitor.
	 */
	FeedbackPanel feedbackMonitor;

	/**
	 * Same as the three-argument form with no alternate basic dialog.
	 */
	public AnimationExportDialog(JFrame container, Animation toExport) {
		this(container, toExport, null);
	}

	/**
	 * The animation must be set before the panels are built, because ExpertPanel reads its size
	 * when restoring the saved size preset.
	 */
	public AnimationExportDialog(JFrame container, Animation toExport, JDialog simpleDialog) {
		super(container, Strings.getDefaultStrings().get("ExportAnimation"));
		host = container;
		setAnimation(toExport);
		// Both panels need this dialog for preferences and exporters, so they are built here
		// before setMode, which adds them as cards on its first call.
		basicPanel = new BasicPanel(this);
		expertPanel = new ExpertPanel(this);

		this.simpleDialog = simpleDialog;
		setResizable(false);
		getContentPane().setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 5, 5, 5);
		// The card area sits in row 0 and takes the spare space; the button row below only
		// stretches horizontally.
		getContentPane().add(cardPanel, c);

		c.gridy++;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(buttonRow, c);

		// The same constraints object is reused inside buttonRow, where the empty panel with
		// weightx 1 pushes Cancel and Export to the right edge.
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(3, 3, 3, 3);
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0;
		c.weighty = 0;
		buttonRow.add(toggleButton, c);

		c.gridx++;
		c.weightx = 1;
		buttonRow.add(new JPanel(), c);

		c.gridx++;
		c.weightx = 0;
		buttonRow.add(cancelButton, c);

		c.gridx++;
		buttonRow.add(exportButton, c);

		// Reopens in whichever settings view the previous dialog last used.
		setMode(staticMode);

		toggleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Toggles between basic and expert; progress mode is ignored because the toggle is
				// disabled then anyway.
				if (getMode() == BASIC_MODE) {
					setMode(EXPERT_MODE);
				} else if (getMode() == EXPERT_MODE) {
					// With an alternate basic window, the switch hides this dialog and shows that
					// window, then re-applies expert mode so this dialog is still in expert mode
					// if shown again.
					if (AnimationExportDialog.this.simpleDialog != null) {
						AnimationExportDialog.this.setVisible(false);
						AnimationExportDialog.this.simpleDialog.setVisible(true);
						setMode(EXPERT_MODE);
					} else
						setMode(BASIC_MODE);
				}
			}
		});

		exportButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The flag is set inside the runnable, so a click while an export thread is
				// running starts nothing new.
				if (!exportInProgress) {
					Thread t = new Thread(exportRunnable, "export-thread");
					t.start();
				}
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// In the ApplicationFrame case this field is null, so Cancel only hides the
				// dialog.
				if (feedbackMonitor != null)
					feedbackMonitor.cancel();
				setVisible(false);
			}
		});

		// Closing the window cancels a running export the same way as the Cancel button.
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				if (feedbackMonitor != null)
					feedbackMonitor.cancel();
			}
		});

		// Only a standalone host gets a progress bar inside the dialog's progress card; an
		// ApplicationFrame shows its own monitor.
		if (!(host instanceof ApplicationFrame)) {
			feedbackMonitor = new FeedbackPanel(Strings.getDefaultStrings().get("Exporting"), 0, 100);

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.CENTER;
			progressPanel.add(feedbackMonitor, c);
		}

		// Packing after all cards and buttons are added sizes the dialog to its largest card, and
		// a null parent centres it on the screen.
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Set and cleared only by exportRunnable; the finally block clears it even when export()
	 * throws, for example on a cancelled file dialog.
	 */
	boolean exportInProgress = false;
	/**
	 * Wraps export() so it can run off the event dispatch thread without blocking the dialog.
	 */
	Runnable exportRunnable = new Runnable() {
		public void run() {
			exportInProgress = true;
			try {
				export();
			} finally {
				exportInProgress = false;
			}
		}
	};

	/**
	 * Runs on the export thread: picks the file type, asks for a destination, runs the active
	 * panel's export with a monitor, saves preferences, then shows a finished message. Throws
	 * UserCancelledException when no destination is chosen.
	 */
	public void export() {
		final String chosenType;
		final boolean isMovie;
		// The iDVD preset always writes a MOV, and the basic panel always yields a movie; only the
		// expert panel can choose a folder of frames.
		final boolean useIDVD = getMode() == BASIC_MODE && basicPanel.isIDVDSelected();
		FeedbackMonitor monitor = feedbackMonitor;
		if (useIDVD) {
			chosenType = "MOV";
			isMovie = true;
		} else if (getMode() == BASIC_MODE) {
			chosenType = basicPanel.getFileType();
			isMovie = true;
		} else {
			chosenType = expertPanel.getFileType();
			isMovie = expertPanel.isMovieMode();
		}
		final File[] dest = new File[1];
		// File dialogs must be shown on the event dispatch thread; the one-element array carries
		// the chosen file back to this thread.
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				if (useIDVD) {
					String home = SystemConfiguration.getUserHomePath();
					// The iDVD path skips the dialog and writes a uniquely named MOV under the
					// home Movies folder, named after the animation.
					dest[0] = MiscIO.getUniqueFile(new File(home + "/Movies/" + animation.getName() + ".MOV"));
				} else {
					String title = Strings.getDefaultStrings().get("SaveAs");
					if (isMovie)
						title = Strings.getDefaultStrings().get("SaveMovieAs");
					if (isMovie) {
						dest[0] = MiscFileDialog.saveFileDialog(null, host, title, animation.getName(), chosenType);
					} else {
						dest[0] = MiscFileDialog.saveFolderDialog(null, host, title, animation.getName());
					}
				}
			}
		});
		// A null destination means the user dismissed the dialog; the exception ends the export
		// thread, and the runnable's finally clears the in-progress flag.
		if (dest[0] == null)
			throw new UserCancelledException();
		// Under an ApplicationFrame the dialog hides and progress goes to the frame's monitor,
		// replacing the dialog's own null monitor.
		if (host instanceof ApplicationFrame) {
			setVisible(false);
			monitor = ((ApplicationFrame) host).showFeedbackMonitor(0, Strings.getDefaultStrings().get("Exporting..."), Strings.getDefaultStrings().get("Exporting"));
		}
		File exportedFile = null;
		boolean launch = false;
		boolean showDialog = true;
		// Mode is read again here because the file dialog ran in between; switching to
		// PROGRESS_MODE disables both the toggle and Export for the duration.
		if (getMode() == BASIC_MODE) {
			setMode(PROGRESS_MODE);
			exportedFile = basicPanel.export(monitor, dest[0]);
			setVisible(false);
			// iDVD exports skip the finished message and the launch offer.
			launch = !useIDVD;
			showDialog = !useIDVD;
		} else if (getMode() == EXPERT_MODE) {
			setMode(PROGRESS_MODE);
			exportedFile = expertPanel.export(monitor, dest[0]);
			setVisible(false);
			launch = expertPanel.isMovieMode();
		}
		// Finishing the monitor first lets isCancelled below report whether the user stopped the
		// export.
		monitor.finish();
		// Saves whatever the panels stored during this export, such as the basic preset index or
		// the cached codec descriptions.
		preferences.saveToBackups();
		if (!monitor.isCancelled() && showDialog) {
			String[] options;
			String text;
			if (launch) {
				options = new String[] { Strings.getDefaultStrings().get("Launch"), Strings.getDefaultStrings().get("OK") };
				text = Strings.getDefaultStrings().get("FinishedMessage");
			} else {
				options = new String[] { Strings.getDefaultStrings().get("OK") };
				text = Strings.getDefaultStrings().get("FinishedMessageNoLaunch");
			}
			// Option 0 is Launch only when launch is true; with a single OK button, index 0 means
			// OK and opens nothing.
			int c = MessageDialog.showDialog(host, Strings.getDefaultStrings().get("FinishedExportingDialogTitle"), MessageDialog.INFORMATION_ICON, text, null, options, null, null, null, true);
			if (c == 0 && launch) {
				if (!OSTricks.openFile(exportedFile)) {
					System.err.println(Strings.getDefaultStrings().get("OpenError", exportedFile.getAbsolutePath()));
				}
			}
		}
	}

	// created lazily on first request
	AnimationExporter[] exporters;

	/**
	 * Exporters are built on the first call and the same array is returned after that.
	 */
	protected AnimationExporter[] getAnimationExporters() {
		if (exporters != null)
			return exporters;
		// Order matters: QT, then GIF, then SWF, and getAnimationExporter returns the first one
		// that claims a type.
		Vector list = new Vector();
		try {
			// If the QT exporter cannot be built, it is simply left out, and only the other
			// exporters' types appear in the tree.
			list.add(new QTAnimationExporter());
		} catch (Throwable e) {
		}
		list.add(new GifAnimationExporter());
		try {
			list.add(new SWFAnimationExporter());
		} catch (Throwable e) {
		}
		// Shared by both panels and the tree, so every lookup sees the same exporter instances.
		exporters = (AnimationExporter[]) list.toArray(new AnimationExporter[list.size()]);
		return exporters;
	}

	/**
	 * Matches the type case-insensitively against each exporter's movie types, in creation order;
	 * returns null when no exporter lists the type.
	 */
	protected AnimationExporter getAnimationExporter(String fileType) {
		AnimationExporter[] available = getAnimationExporters();
		for (int i = 0; i < available.length; i++) {
			String types[] = available[i].getMovieTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(fileType))
					return available[i];
			}
		}
		return null;
	}

	public void setAnimation(Animation animation) {
		this.animation = animation;
	}

	int currentMode;

	public int getMode() {
		return currentMode;
	}

	/**
	 * Switches the visible card and the button states, adding the three cards on the first call
	 * only.
	 */
	public void setMode(int mode) {
		if (mode != BASIC_MODE && mode != EXPERT_MODE && mode != PROGRESS_MODE)
			throw new IllegalArgumentException("The mode must be " + "either BASIC_MODE " + "or EXPERT_MODE.");

		// Cards are added lazily because the constructor builds the panels before calling setMode
		// for the first time.
		if (cardPanel.getComponentCount() == 0) {

			cardPanel.add(basicPanel, "basic");
			cardPanel.add(expertPanel, "expert");
			cardPanel.add(progressPanel, "progress");
		}

		currentMode = mode;

		if (mode == BASIC_MODE) {
			// With an alternate basic window, that window is shown instead and currentMode stays
			// BASIC_MODE without updating staticMode.
			if (simpleDialog != null) {
				setVisible(false);
				simpleDialog.setVisible(true);
			} else {
				cardLayout.show(cardPanel, "basic");
				toggleButton.setText(Strings.getDefaultStrings().get("ExpertSettings"));
				toggleButton.setEnabled(true);
				exportButton.setEnabled(true);
				// Remembered for the next dialog; progress mode below deliberately leaves
				// staticMode alone.
				staticMode = currentMode;
			}
		} else if (mode == EXPERT_MODE) {
			cardLayout.show(cardPanel, "expert");
			toggleButton.setText(Strings.getDefaultStrings().get("BasicSettings"));
			toggleButton.setEnabled(true);
			exportButton.setEnabled(true);
			staticMode = currentMode;
		} else if (mode == PROGRESS_MODE) {
			cardLayout.show(cardPanel, "progress");
			toggleButton.setEnabled(false);
			exportButton.setEnabled(false);
		}
	}

	/**
	 * Tree-driven format picker: movie types come from the exporters, frame types are fixed image
	 * formats. Selection updates the size card and the codec text, which DescriptionJob fills in
	 * from cached preferences or by asking the exporter in the background.
	 */
	static class ExpertPanel extends JPanel {
		JTree tree = new JTree();

		JComboBox size = new JComboBox();

		CardLayout cardLayout = new CardLayout();

		JPanel sizePanel = new JPanel(cardLayout);

		JPanel resizePanel = new JPanel(new GridBagLayout());

		JPanel fixedPanel = new JPanel(new GridBagLayout());

		JLabel fixedWidth = new JLabel();

		JLabel fixedHeight = new JLabel();

		JSpinner width = new JSpinner(new SpinnerNumberModel(640, 1, 1920, 1));

		JSpinner height = new JSpinner(new SpinnerNumberModel(480, 1, 1080, 1));

		JScrollPane scrollPane = new JScrollPane(tree);

		JCheckBox constrain = new JCheckBox(Strings.getDefaultStrings().get("ConstraintProportions"));

		JLabel settingsLabel = new JLabel();

		JLabel settingDesc1 = new JLabel();

		JLabel settingDesc2 = new JLabel();

		JLabel settingInfo1 = new JLabel();

		JLabel settingInfo2 = new JLabel();

		SimpleTextBox stb = new SimpleTextBox(settingInfo1.getFont(), " ", Color.black, true);

		SimpleTextBoxComponent stbc = new SimpleTextBoxComponent(stb);

		JButton saveSettings = new JButton(Strings.getDefaultStrings().get("SaveSettings"));

		JLabel sizeLabel;

		/**
		 * Reacts to tree selection; changeSettings also calls it with a null event, which is fine
		 * because it only reads the tree's current selection.
		 */
		TreeSelectionListener treeListener = new TreeSelectionListener() {
			DefaultMutableTreeNode lastSelection;

			public void valueChanged(TreeSelectionEvent e) {
				TreePath p = tree.getSelectionPath();
				if (p != null) {
					DefaultMutableTreeNode selection = (DefaultMutableTreeNode) p.getLastPathComponent();
					// Branch nodes cannot be chosen: the selection is put back on the last leaf,
					// whose path is root, branch, leaf.
					if (!selection.isLeaf()) {
						tree.setSelectionPath(new TreePath(new Object[] { lastSelection.getParent().getParent(), lastSelection.getParent(), lastSelection }));
						return;
					}
					// Upper-cased so it matches the tree labels and the exporter lookup.
					String s = selection.getUserObject().toString().toUpperCase();
					if (selection.getParent() == frameNode) {
						settingsLabel.setText(Strings.getDefaultStrings().get("ImageSettings"));
						settingDesc1.setText(Strings.getDefaultStrings().get("Format"));
						settingInfo1.setText(Strings.getDefaultStrings().get("Images", s));
						settingDesc2.setText(Strings.getDefaultStrings().get("Audio"));
						settingInfo2.setText(Strings.getDefaultStrings().get("NotSupported"));
						changeButton.setEnabled(false);
						cardLayout.show(sizePanel, "resize");
						sizeLabel.setText(Strings.getDefaultStrings().get("ImageSize"));
					} else {
						settingsLabel.setText(Strings.getDefaultStrings().get("MovieSettings"));
						settingDesc1.setText(Strings.getDefaultStrings().get("Video"));
						settingInfo1.setText(Strings.getDefaultStrings().get("Searching"));
						settingDesc2.setText(Strings.getDefaultStrings().get("Audio"));
						settingInfo2.setText(Strings.getDefaultStrings().get("Searching"));
						// Codec text starts as "Searching" and is replaced by DescriptionJob once
						// a description is found.
						AnimationExporter exporter = dialog.getAnimationExporter(s);
						changeButton.setEnabled(exporter.isMovieTypeEditable(s));
						DescriptionJob descriptionJob = new DescriptionJob(s);
						// run(false) only uses cached preferences; if nothing is cached, the job
						// is queued so the slower exporter query runs in the background.
						if (!descriptionJob.run(false))
							JobManager.background.addJob(descriptionJob);
						sizeLabel.setText(Strings.getDefaultStrings().get("MovieSize"));
					}
					// Remembered so a later click on a branch node can restore this leaf.
					lastSelection = selection;
				}
			}
		};

		/**
		 * Fills in the video and audio codec text and the size card for one movie type. Only the
		 * most recently constructed job updates the panel, and each job keeps the idler running
		 * until it finishes.
		 */
		class DescriptionJob implements Job {

			String fileType;

			/**
			 * Compared with lastConstructedJob, so a job superseded by a newer selection does
			 * nothing when it finally runs.
			 */
			long constructed;

			boolean finished = false;

			/**
			 * Counting the job and starting the idler under the idler's lock keeps jobCtr
			 * consistent with the decrement in run(boolean), which may run on a background thread.
			 */
			public DescriptionJob(String s) {
				fileType = s;
				constructed = System.currentTimeMillis();
				lastConstructedJob = constructed;
				synchronized (idler) {
					jobCtr++;
					idler.start();
				}
			}

			String firstRun = null;

			/**
			 * Entry point for the background job queue. The first call records its stack trace;
			 * any later call prints both traces to stderr, then the call continues with waiting
			 * allowed.
			 */
			public void run() {
				if (firstRun == null)
					firstRun = ErrorManager.getStackTrace();
				else {
					System.err.println(firstRun);
					System.err.println(ErrorManager.getStackTrace());
				}
				run(true);
			}

			/**
			 * Returns true when the panel was updated or an error was shown, and false when
			 * nothing cached was found without waiting or the job is stale. Finished jobs return
			 * true immediately.
			 */
			public boolean run(boolean willingToWait) {

				if (finished)
					return true;

				String type = fileType.toLowerCase();
				boolean returnValue = false;
				try {
					// A newer selection has made this job stale; it is marked finished so the
					// counter below still drops.
					if (constructed != lastConstructedJob) {
						finished = true;
						return false;
					}
					String[] s = null;
					String key = "animation.export.dialog." + type + ".video";
					Dimension d = null;
					// A non-empty cached video description means this type was described before,
					// so the cached video, audio and size are used without asking the exporter.
					if (dialog.preferences.getString(key, "").length() > 0) {
						s = new String[2];
						s[0] = dialog.preferences.getString("animation.export.dialog." + type + ".video", null);
						s[1] = dialog.preferences.getString("animation.export.dialog." + type + ".audio", null);
						d = dialog.preferences.getDimension("animation.export.dialog." + type + ".size", null);
					} else if (willingToWait) {
						Object[] info = dialog.getAnimationExporter(fileType).getMovieTypeDescription(fileType, dialog.preferences);
						s = new String[2];
						s[0] = info[0].toString();
						s[1] = info[1].toString();
						d = (Dimension) info[2];
					}
					// A fixed size from the exporter switches to the read-only size card;
					// otherwise the spinners stay usable.
					if (d != null) {
						showFixedSize(d);
					} else {
						cardLayout.show(sizePanel, "resize");
					}
					// Caches what was shown, so the next selection of this type succeeds with
					// run(false) and needs no background job.
					if (s != null) {
						returnValue = true;
						settingInfo1.setText(s[0]);
						settingInfo2.setText(s[1]);
						dialog.preferences.setString("animation.export.dialog." + type + ".video", s[0]);
						dialog.preferences.setString("animation.export.dialog." + type + ".audio", s[1]);
						dialog.preferences.setDimension("animation.export.dialog." + type + ".size", d);
						finished = true;
					}
					return returnValue;
				} catch (Exception e) {
					ErrorManager.println(e);
					String UNKNOWN = Strings.getDefaultStrings().get("Unknown");
					settingInfo1.setText(UNKNOWN);
					settingInfo2.setText(UNKNOWN);
					finished = true;
					dialog.preferences.setString("animation.export.dialog." + type + ".video", UNKNOWN);
					dialog.preferences.setString("animation.export.dialog." + type + ".audio", UNKNOWN);
					return true;
				} finally {
					// Only finished jobs leave the count; when it reaches zero, the busy indicator
					// stops. Example: two quick selections start two jobs (count 2), and the idler
					// stops only after both have finished.
					synchronized (idler) {
						if (finished) {
							jobCtr--;

							if (jobCtr == 0)
								idler.stop();
						}
					}
				}
			}

			public int getPriority() {
				return 100;
			}
		}

		/**
		 * Construction time of the newest DescriptionJob; all older jobs treat themselves as
		 * stale.
		 */
		long lastConstructedJob = 0;

		/**
		 * Number of DescriptionJobs still unfinished, guarded by the idler's lock.
		 */
		int jobCtr = 0;

		JIdler idler = new JIdler();

		JButton changeButton = new JButton(Strings.getDefaultStrings().get("ChangeSettings"));

		/**
		 * Re-entrancy counter for the spinner listeners: while one listener is adjusting the other
		 * spinner, the nested change events return at once.
		 */
		int adjusting = 0;

		/**
		 * Width-to-height ratio kept while "constrain proportions" is on; -1 means unconstrained.
		 */
		float ratio = -1;

		DefaultMutableTreeNode movieNode = new DefaultMutableTreeNode(Strings.getDefaultStrings().get("Animation"));

		DefaultMutableTreeNode frameNode = new DefaultMutableTreeNode(Strings.getDefaultStrings().get("Frames"));

		final AnimationExportDialog dialog;

		public ExpertPanel(AnimationExportDialog dialog) {
			super(new GridBagLayout());
			this.dialog = dialog;
			JPanel options = new JPanel(new GridBagLayout());
			size.addItem(Strings.getDefaultStrings().get("ActualSize"));
			size.addItem(Strings.getDefaultStrings().get("WebOrPodcast"));
			size.addItem(Strings.getDefaultStrings().get("Phone"));
			size.addItem(Strings.getDefaultStrings().get("Presentation"));
			size.addItem(Strings.getDefaultStrings().get("CustomSize"));
			GridBagConstraints c = new GridBagConstraints();
			c.gridx++;
			c.gridy++;
			c.weightx = 0;
			c.weighty = 1;
			c.fill = GridBagConstraints.VERTICAL;
			scrollPane.setPreferredSize(new Dimension(160, 200));
			c.insets = new Insets(0, 0, 0, 20);
			add(scrollPane, c);
			c.gridx++;
			c.weightx = 1;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.NORTH;
			add(options, c);

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(0, 0, 0, 0);
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.HORIZONTAL;

			options.add(sizePanel, c);
			sizePanel.add(resizePanel, "resize");
			sizePanel.add(fixedPanel, "fixed");

			c.gridx = 0;
			c.gridwidth = 2;
			c.weightx = 0;
			c.gridy++;
			c.insets = new Insets(12, 3, 3, 3);
			JPanel settingsRow = new JPanel(new GridBagLayout());
			c.fill = GridBagConstraints.HORIZONTAL;
			options.add(settingsRow, c);
			c.insets = new Insets(3, 3, 3, 3);

			c.fill = GridBagConstraints.NONE;
			c.gridy++;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.EAST;
			c.weightx = 0;
			options.add(settingDesc1, c);
			c.gridy++;
			options.add(settingDesc2, c);
			c.gridx++;
			c.gridy--;
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1;
			options.add(settingInfo1, c);
			c.gridy++;
			options.add(settingInfo2, c);
			c.gridy++;
			options.add(changeButton, c);

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0, 0, 0, 0);
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			settingsRow.add(settingsLabel, c);
			c.gridx++;
			c.weightx = 0;
			c.anchor = GridBagConstraints.EAST;
			settingsRow.add(idler, c);

			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1;
			c.anchor = GridBagConstraints.EAST;
			c.insets = new Insets(3, 3, 3, 3);
			sizeLabel = new JLabel(Strings.getDefaultStrings().get("MovieSize"));
			resizePanel.add(sizeLabel, c);
			c.gridy++;
			resizePanel.add(new JLabel(Strings.getDefaultStrings().get("Width")), c);
			c.gridy++;
			resizePanel.add(new JLabel(Strings.getDefaultStrings().get("Height")), c);
			c.gridy = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1;
			resizePanel.add(size, c);
			c.gridy++;
			resizePanel.add(width, c);
			c.gridy++;
			resizePanel.add(height, c);
			c.gridy++;
			resizePanel.add(constrain, c);

			c.gridy = 0;
			c.weighty = 0;
			fixedPanel.add(new JLabel(Strings.getDefaultStrings().get("MovieSize")), c);
			c.gridy++;
			c.insets = new Insets(3, 23, 3, 3);
			fixedPanel.add(fixedWidth, c);
			c.gridy++;
			fixedPanel.add(fixedHeight, c);
			c.gridy++;
			c.weighty = 1;
			c.insets = new Insets(3, 3, 3, 3);
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			stb.setHorizontalAlignment(0f);
			fixedPanel.add(stbc, c);

			Font labelFont = settingInfo1.getFont().deriveFont(SMALL_FONT_SIZE);
			settingInfo1.setFont(labelFont);
			settingInfo2.setFont(labelFont);
			settingDesc1.setFont(labelFont);
			settingDesc2.setFont(labelFont);

			populateTree();
			tree.addTreeSelectionListener(treeListener);

			selectDefault();

			// Writes the selected type's QT export atom data into a Properties file, under a key
			// made from the type and OS kernel name; non-QT exporters get an error message
			// instead.
			saveSettings.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						String fileType = ((DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent()).getUserObject().toString();
						AnimationExporter exporter = dialog.getAnimationExporter(fileType);
						if (!(exporter instanceof QTAnimationExporter)) {
							MessageDialog
									.showErrorDialog(
											dialog.host,
											"This is a development tool available only for QT-supported image formats.  See Dana or Lee for more info.  This button will not be present in release candidates.");
							return;
						}
						QTAnimationExporter qt = (QTAnimationExporter) exporter;
						Properties p = new Properties();
						String os = OSTricks.getOSNameKernel();
						p.put("qt.export.defaults." + fileType.toLowerCase() + "." + os, qt.getAtomData(fileType, dialog.preferences));
						File dest = MiscFileDialog.saveFileDialog(null, dialog.host, fileType + " " + os + Strings.getDefaultStrings().get("Settings"), "prefs");
						dest.createNewFile();
						FileOutputStream out = new FileOutputStream(dest);
						p.store(out, fileType + " " + os + " " + SystemConfiguration.getUserName());
						out.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			});

			// Applies a preset size to the spinners. k holds the last handled index, so
			// re-selecting the same entry does nothing. Index 4 (custom) leaves the spinners as
			// they are.
			ActionListener sizeListener = new ActionListener() {
				int k = -1;

				public void actionPerformed(ActionEvent e) {
					int i = size.getSelectedIndex();
					if (i == k)
						return;
					k = i;

					// Proportions are turned off while both spinners are set, so setting the width
					// cannot rescale the height; turning them back on recomputes the ratio from
					// the new size, for example 320/240 = 1.333.
					boolean wasConstrainSelected = constrain.isSelected();
					constrain.setSelected(false);
					if (i == 0) {
						width.setValue(new Integer(dialog.animation.getWidth()));
						height.setValue(new Integer(dialog.animation.getHeight()));
					} else if (i == 1) {
						width.setValue(new Integer(320));
						height.setValue(new Integer(240));
					} else if (i == 2) {
						width.setValue(new Integer(176));
						height.setValue(new Integer(144));
					} else if (i == 3) {
						width.setValue(new Integer(640));
						height.setValue(new Integer(480));
					}
					// The chosen preset index is remembered and restored below when the panel is
					// next built.
					dialog.preferences.setInt("animation.export.expert.size.comboBox", i);
					constrain.setSelected(wasConstrainSelected);
				}
			};
			size.addActionListener(sizeListener);
			size.setSelectedIndex(dialog.preferences.getInt("animation.export.expert.size.comboBox", 0));

			width.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Ignores the event caused by the other spinner's listener setting this value.
					if (adjusting > 0)
						return;
					adjusting++;
					if (ratio != -1) {
						float w = ((Number) width.getValue()).floatValue();
						// Height is width divided by the ratio, rounded to nearest. With a ratio
						// of 1.333, a width of 800 gives 600.0 → 600, and a width of 100 gives 75.
						float h = w / ratio;
						height.setValue(new Integer((int) (h + 0.5f)));
					}
					// Re-selects the matching preset entry; the spinner events that selection
					// causes are ignored while adjusting is raised.
					proofDimensions();
					adjusting--;
				}
			});

			height.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (adjusting > 0)
						return;
					adjusting++;
					if (ratio != -1) {
						float h = ((Number) height.getValue()).floatValue();
						float w = h * ratio;
						width.setValue(new Integer((int) (w + 0.5f)));
					}
					proofDimensions();
					adjusting--;
				}
			});
			changeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					changeSettings();
				}
			});
			// The ratio is taken from whatever the spinners hold at the moment the box is ticked.
			constrain.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (constrain.isSelected()) {
						float w = ((Number) width.getValue()).floatValue();
						float h = ((Number) height.getValue()).floatValue();
						ratio = w / h;
					} else
						ratio = -1;
				}
			});
			// Defaults to constrained when no preference exists, which runs the listener above and
			// sets the ratio.
			constrain.setSelected(dialog.preferences.getBoolean("animation.export.constrain", true));

			// Adds 70 pixels of width to the options column.
			Dimension d = options.getPreferredSize();
			d.width += 70;
			options.setPreferredSize(d);
		}

		/**
		 * Opens the exporter's own settings editor for the selected movie type; frame types do
		 * nothing here.
		 */
		public void changeSettings() {
			TreePath p = tree.getSelectionPath();
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) p.getLastPathComponent();
			String s = n.getUserObject().toString();
			if (n.getParent() == movieNode) {
				AnimationExporter exporter = dialog.getAnimationExporter(s);
				exporter.editMovieType(s, dialog.host, dialog.animation, dialog.preferences);
				String key = "animation.export.dialog." + s.toLowerCase() + ".video";
				// The cached video and audio text are set to null before the refresh below, so the
				// description is looked up again after the user's edit.
				dialog.preferences.setString(key, null);
				dialog.preferences.setString("animation.export.dialog." + s.toLowerCase() + ".audio", null);
				// Re-runs the selection handler for the current leaf to start a new
				// DescriptionJob.
				treeListener.valueChanged(null);
			}
		}

		/**
		 * True when the selected leaf is under the movie branch; expects a selection to exist.
		 */
		public boolean isMovieMode() {
			TreePath p = tree.getSelectionPath();
			TreeNode parent = ((DefaultMutableTreeNode) p.getLastPathComponent()).getParent();
			if (parent == movieNode)
				return true;
			else
				return false;
		}

		public String getFileType() {
			TreePath p = tree.getSelectionPath();
			return ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject().toString();
		}

		/**
		 * Movies go to the exporter at the spinner size. Frame formats are written as numbered
		 * images into a new folder named after the chosen file's base name. For "Walk.png" with
		 * 120 frames, this gives folder "Walk" holding "Walk 001.png" to "Walk 120.png". The frame
		 * path returns null. A cancel is caught and printed here; on a write error the monitor is
		 * finished and the error is printed and rethrown as a RuntimeException.
		 */
		public File export(FeedbackMonitor monitor, File dest) {
			// Both paths export the animation scaled to the current spinner size.
			Animation scaledAnimation = new ScaledAnimation(dialog.animation, true, ((Number) width.getValue()).intValue(), ((Number) height.getValue()).intValue());
			TreePath p = tree.getSelectionPath();
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) p.getLastPathComponent();
			String s = n.getUserObject().toString();
			if (n.getParent() == movieNode) {
				AnimationExporter exporter = dialog.getAnimationExporter(s);
				return exporter.exportMovie(scaledAnimation, null, monitor, dest, dialog.preferences);
			} else {
				BufferedImage bi = ImageUtilities.checkoutImage(scaledAnimation.getWidth(), scaledAnimation.getHeight(), BufferedImage.TYPE_INT_ARGB, false);
				// A name without an extension gets the type appended, so "Walk" becomes "Walk.PNG"
				// and the split below still finds a dot.
				int i = dest.getName().lastIndexOf('.');
				if (i == -1) {
					dest = new File(dest.getParentFile(), dest.getName() + '.' + s);
					i = dest.getName().lastIndexOf('.');
				}
				// The suffix keeps its leading dot, so frames reuse the chosen file's extension.
				String prefix = dest.getName().substring(0, i);
				String suffix = dest.getName().substring(i);
				// The frame folder takes the base name and sits beside the chosen file.
				File parentFile = new File(dest.getParentFile(), prefix);
				parentFile.mkdir();

				// A trailing space separates the name from the frame number, as in "Walk 001.png".
				if (!prefix.endsWith(" "))
					prefix += " ";
				try {
					// Pads frame numbers to the digit count of the frame count: 120 frames gives 3
					// digits, so frame index 7 is written as "008".
					int numDigits = (scaledAnimation.getFrameCount() + "").length();
					monitor.setMaximum(scaledAnimation.getFrameCount());
					for (int frame = 0; frame < scaledAnimation.getFrameCount(); frame++) {
						if (monitor != null) {
							if (monitor.isCancelled())
								throw new UserCancelledException();
							monitor.setNote(Strings.getDefaultStrings().get("WritingFrame", frame + 1));
							monitor.setProgress(frame);
						}
						// The one buffer is reused for every frame, so it is cleared to
						// transparent before painting, or earlier frames would show through.
						Graphics2D g = bi.createGraphics();
						g.setComposite(AlphaComposite.Clear);
						g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
						g.setComposite(AlphaComposite.SrcOver);
						scaledAnimation.paint(g, frame);
						g.dispose();
						String number = (frame + 1) + "";
						while (number.length() < numDigits)
							number = 0 + number;
						// Only BMP, GIF, JPEG and PNG are written, matching the frame branch of
						// the tree.
						File f = new File(parentFile, prefix + number + suffix);
						if (s.equalsIgnoreCase("bmp"))
							ImageUtilities.writeBMP(bi, f);
						else if (s.equalsIgnoreCase("gif"))
							ImageUtilities.writeGIF(bi, f);
						else if (s.equalsIgnoreCase("jpeg"))
							ImageUtilities.writeJPEG(bi, f);
						else if (s.equalsIgnoreCase("png"))
							ImageUtilities.writePNG(bi, f);
					}
					return null;
				} catch (IOException e) {

					e.printStackTrace();
					monitor.finish();
					throw new RuntimeException(e);
				} catch (RuntimeException e) {
					e.printStackTrace();
				} finally {
					// Returns the pooled image however the loop ends.
					ImageUtilities.checkinImage(bi);
				}
				return null;
			}
		}

		/** Sometimes the movie size for a type cannot be specified */
		public void showFixedSize(Dimension d) {
			// The DVC type gets a different explanation next to the fixed size.
			if (getFileType().equalsIgnoreCase("dvc"))
				stbc.setText(Strings.getDefaultStrings().get("CannotChangeDimensions"));
			else
				stbc.setText(Strings.getDefaultStrings().get("ChangeDimensions"));
			fixedWidth.setText(Strings.getDefaultStrings().get("Width") + " " + d.width);
			fixedHeight.setText(Strings.getDefaultStrings().get("Height") + " " + d.height);
			cardLayout.show(sizePanel, "fixed");
		}

		/**
		 * Selects the preset entry matching the spinners, falling back to index 4 (custom). Actual
		 * size is checked first, so an animation that is itself 320×240 shows as actual size.
		 */
		protected void proofDimensions() {
			int w = ((Number) width.getValue()).intValue();
			int h = ((Number) height.getValue()).intValue();
			if (w == dialog.animation.getWidth() && h == dialog.animation.getHeight())
				size.setSelectedIndex(0);
			else if (w == 320 && h == 240)
				size.setSelectedIndex(1);
			else if (w == 176 && h == 144)
				size.setSelectedIndex(2);
			else if (w == 640 && h == 480)
				size.setSelectedIndex(3);
			else
				size.setSelectedIndex(4);
		}

		/**
		 * Selects the remembered movie or frame type. Node labels are upper case and are compared
		 * exactly, so a stored lower-case type would not match.
		 */
		private void selectDefault() {
			boolean preferMovie = dialog.preferences.getBoolean("animation.export.isMoviePreferred", true);
			Object root = ((DefaultTreeModel) tree.getModel()).getRoot();
			if (preferMovie) {
				String preferred = dialog.preferences.getString("animation.export.movie.type", null);
				// Tries the stored type first, then MOV, then SWF; a null stored type is skipped.
				String[] choices = { preferred, "MOV", "SWF" };
				for (int i = 0; i < choices.length; i++) {
					for (int j = 0; j < movieNode.getChildCount(); j++) {
						DefaultMutableTreeNode n = (DefaultMutableTreeNode) movieNode.getChildAt(j);
						if (choices[i] != null && n.getUserObject().equals(choices[i])) {
							tree.setSelectionPath(new TreePath(new Object[] { root, movieNode, n }));
							return;
						}
					}
				}
				// just select the first movie type.
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) movieNode.getChildAt(0);
				tree.setSelectionPath(new TreePath(new Object[] { root, movieNode, n }));
				return;
			} else {
				// Frame mode looks for the stored frame type, or JPEG when none is stored.
				String frameType = dialog.preferences.getString("animation.export.frame.type", "JPEG");
				for (int j = 0; j < frameNode.getChildCount(); j++) {
					DefaultMutableTreeNode n = (DefaultMutableTreeNode) frameNode.getChildAt(j);
					if (n.getUserObject().equals(frameType)) {
						tree.setSelectionPath(new TreePath(new Object[] { root, frameNode, n }));
						return;
					}
				}
				// just select the first frame type.
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) frameNode.getChildAt(0);
				tree.setSelectionPath(new TreePath(new Object[] { root, frameNode, n }));
				return;
			}
		}

		/**
		 * Builds a hidden root with a movie branch and a frame branch and expands both.
		 */
		private void populateTree() {
			AnimationExporter[] available = dialog.getAnimationExporters();
			// A TreeSet sorts the types and drops duplicates, so "mov" and "MOV" from two
			// exporters give one "MOV" node.
			TreeSet list = new TreeSet();
			for (int i = 0; i < available.length; i++) {
				String[] types = available[i].getMovieTypes();
				for (int j = 0; j < types.length; j++)
					list.add(types[j].toUpperCase());
			}
			Iterator it = list.iterator();
			while (it.hasNext()) {
				String type = (String) it.next();
				movieNode.add(new DefaultMutableTreeNode(type));
			}
			list.clear();

			String[] formats = { "bmp", "gif", "jpeg", "png" };
			for (int k = 0; k < formats.length; k++)
				list.add(formats[k].toUpperCase());

			it = list.iterator();
			while (it.hasNext()) {
				String format = (String) it.next();
				if (format.equals("JPEG") || format.equals("BMP") || format.equals("GIF") || format.equals("PNG"))
					frameNode.add(new DefaultMutableTreeNode(format));
			}
			// With the root hidden, row 0 is the movie branch and row 1 is the frame branch while
			// both are collapsed.
			tree.setRootVisible(false);
			DefaultMutableTreeNode root = new DefaultMutableTreeNode();
			((DefaultTreeModel) tree.getModel()).setRoot(root);
			((DefaultTreeModel) tree.getModel()).insertNodeInto(movieNode, root, 0);
			((DefaultTreeModel) tree.getModel()).insertNodeInto(frameNode, root, 1);
			tree.expandPath(new TreePath(new Object[] { root }));
			// The frame branch is expanded before the movie branch; expanding row 0 first would
			// push the frame branch below row 1.
			tree.expandRow(1);
			tree.expandRow(0);
			tree.setShowsRootHandles(true);
			// Zero-size icons remove the folder icons from the branch nodes.
			DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
			Icon emptyIcon = new EmptyIcon(0, 0);
			r.setOpenIcon(emptyIcon);
			r.setClosedIcon(emptyIcon);
			tree.setCellRenderer(r);
		}

	}

	// inner classes
	static class BasicPanel extends JPanel {
		/**
		 * Must exist before any Option is built, since each Option adds its radio button to it.
		 */
		ButtonGroup g;

		Option iDVD;

		Option podcast;

		Option web;

		Option presentation;

		Option full;

		Option gif;

		Option swf;

		Option swf320;

		Option swf480;

		Option swf800;

		Option swf1024;

		/**
		 * Order fixes the stored preference index and the layout order; index 3, the default, is
		 * the iDVD option.
		 */
		Option[] options;

		/**
		 * A radio button with an optional smaller caption beneath it, indented under the button.
		 */
		static class Option extends JPanel {

			JRadioButton radioButton;

			JLabel label;

			final BasicPanel basicPanel;

			public Option(BasicPanel panel, String radioButtonKey, String labelKey) {
				super(new GridBagLayout());
				basicPanel = panel;
				if (labelKey != null) {
					label = new LocalizedLabel(Strings.getDefaultStrings(), labelKey);
				}
				radioButton = new LocalizedRadioButton(Strings.getDefaultStrings(), radioButtonKey);
				Insets labelInsets = new Insets(0, 24, 12, 2);
				GridBagConstraints c = new GridBagConstraints();
				c.insets = new Insets(0, 0, 0, 0);
				c.gridx = 0;
				c.gridy = 0;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weightx = 1;
				c.weighty = 1;
				add(radioButton, c);
				if (label != null) {
					c.gridy++;
					c.insets = labelInsets;
					add(label, c);
					Font labelFont = label.getFont().deriveFont(SMALL_FONT_SIZE);
					label.setFont(labelFont);
				}
				// Joining the panel's group keeps only one preset selected at a time.
				panel.g.add(radioButton);
			}

			public boolean isSelected() {
				return radioButton.isSelected();
			}

			public void setSelected(boolean b) {
				radioButton.setSelected(b);
			}
		}

		/**
		 * Maps the selected preset to the file type offered by the save dialog, which differs by
		 * platform. Throws when no known option is selected.
		 */
		public String getFileType() {
			if (web.isSelected())
				return "MOV";
			else if (podcast.isSelected()) {
				if (usingMac)
					return "M4V";
				else
					return "MOV";
			} else if (presentation.isSelected() || full.isSelected()) {
				if (usingMac)
					return "MOV";
				else
					return "AVI";
			} else if (gif.isSelected())
				return "GIF";
			else if (swf.isSelected() || swf1024.isSelected() || swf320.isSelected() || swf480.isSelected() || swf800.isSelected())
				return "SWF";
			else
				throw new RuntimeException("Unrecognized selection.");
		}

		final AnimationExportDialog dialog;

		/**
		 * Builds the preset list, hides options that do not apply, and restores the remembered
		 * selection.
		 */
		public BasicPanel(AnimationExportDialog dialog) {

			super(new GridBagLayout());

			this.dialog = dialog;

			g = new ButtonGroup();

			iDVD = new Option(this, "iDVD", "iDVDLabel");
			podcast = new Option(this, "Podcast", usingMac ? "320x240M4V" : "320x240MOV");
			web = new Option(this, "Web", "320x240MOV");
			presentation = new Option(this, "Presentation", usingMac ? "640x480MOV" : "640x480AVI");
			full = new Option(this, "FullQuality", usingMac ? "ActualMOV" : "ActualAVI");
			gif = new Option(this, "AnimatedGIF", "ActualGIF");

			swf = new Option(this, "SWF", "ActualSWF");
			swf320 = new Option(this, "SWF320", null);
			swf480 = new Option(this, "SWF480", null);
			swf800 = new Option(this, "SWF800", null);
			swf1024 = new Option(this, "SWF1024", null);
			// The web option is built but is not part of this array, so it is neither laid out nor
			// stored as a preference.
			options = new Option[] { podcast, presentation, full, iDVD, gif, swf, swf320, swf480, swf800, swf1024 };

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			c.insets = new Insets(10, 0, 10, 10);
			c.anchor = GridBagConstraints.WEST;
			add(new JLabel(Strings.getDefaultStrings().get("ExportFor")), c);
			c.insets = new Insets(2, 37, 2, 2);

			for (int index = 0; index < options.length; index++) {
				c.gridy++;
				add(options[index], c);
			}
			c.gridy++;
			c.weighty = 1;
			c.fill = GridBagConstraints.VERTICAL;
			add(new JPanel(), c);

			// isIDVDAvailable returns false, so this always hides the iDVD option.
			if (!usingMac || !isIDVDAvailable())
				iDVD.setVisible(false);
			// When QT is working, the sized SWF variants are hidden; otherwise only those variants
			// remain visible.
			if (QTMiddleMan.isQTJavaWorking()) {
				swf320.setVisible(false);
				swf480.setVisible(false);
				swf800.setVisible(false);
				swf1024.setVisible(false);
			} else {
				podcast.setVisible(false);
				presentation.setVisible(false);
				iDVD.setVisible(false);
				web.setVisible(false);
				swf.setVisible(false);
				gif.setVisible(false);
				full.setVisible(false);
			}

			// Restores the stored index, with 3 (iDVD) as the default and as the fallback for an
			// index past the array's end.
			int i = dialog.preferences.getInt("animation.export.dialog.basic.selected.button", 3);
			if (i >= options.length)
				i = 3;
			// A hidden stored choice falls back to iDVD when iDVD is visible.
			if (!options[i].isVisible() && options[3].isVisible())
				i = 3;
			// Otherwise the loop stops at the first visible option. On a non-Mac system with QT
			// working, a stored 7 (SWF480) is hidden and the loop picks index 0, the podcast
			// option.
			if (!options[i].isVisible()) {
				for (int index = 0; index < options.length && !options[i].isVisible(); index++) {
					if (options[index].isVisible())
						i = index;
				}
			}
			options[i].setSelected(true);
		}

		public boolean isIDVDSelected() {
			return iDVD.isSelected();
		}

		public boolean isIDVDAvailable() {
			return false;
		}

		/**
		 * Prints the AppleScript to stderr, runs it through OSTricks and returns null; the file
		 * argument is not used by the script text.
		 */
		public String exportIDVD(File file) {

			String script1 = "on run\n\tset these_items to (choose file with prompt \"Pick a Movie:\") as list\n\topen these_items\nend run\n\non open these_items\n\ttry\n\t\tif the (count of these_items) is greater than 1 then\n\t\t\tquit\n\t\tend if\n\n\t\tmy make_project()\n\n\t\tset the item_info to (item 1 of these_items)\n\n\t\tset movie_file to item_info\n\t\tset movie_info to get info for movie_file\n\t\tset movie_name to the name of movie_info\n\t\ttell application \"iDVD\"\n\t\t\tactivate\n\t\t\tset quite mode to true\n\t\t\tset motion mode to false\n\t\t\tset the name of menu 1 to movie_name\n\t\t\tset current_menu to movie_name\n\t\tend tell\n\n\t\ttell application \"iDVD\"\n\t\tset this_movie to make new movie at end of movies of the current menu with properties {name:movie_name, path:movie_file}\n\t\tend tell\n\t\tset the menu_title to (\"Movie\") as string\n\t\ttell application \"iDVD\" to show object with name (get name of menu 1)\n\ton error error_message number error_number\n\tend try\nend open\n\non make_project()\n\ttell application \"iDVD\"\n\t\tactivate\n\t\tdisplay dialog \"Save the current project before closing?\" buttons {\"Cancel\", \"No\", \"Yes\"} default button 3\n\t\tif the button returned of the result is \"Yes\" then\n\t\t\tsave project\n\t\tend if\n\t\trepeat\n\t\tdisplay dialog \"Enter the name to use for the DVD disc created by the new project.\" & \u00ac\n\t\t\t\treturn & return & \"This name can be changed later in the Project Info panel accessed from the Project menu.\" default answer \"\"\n\t\t\tset the disc_name to (the text returned of the result) as string\n\t\t\tif the disc_name is \"\" then\n\t\t\t\tbeep\n\t\t\t\tdisplay dialog \"The DVD disc name cannot be an empty string.\" buttons {\"OK\"} default button 1\n\t\t\telse\n\t\t\t\texit repeat\n\t\t\tend if\n\t\tend repeat\n\t\tset the new_project to choose file name with prompt \"Name and location for the new project file:\"\n\t\tset the project_path to (POSIX path of the new_project) as string\n\t\tnew project save current \"NO\" path project_path name disc_name\n\tend tell\nend make_project";
			System.err.println("****\n" + script1 + "\n****");
			OSTricks.runAppleScript(script1);
			return null;
		}

		/**
		 * Scales the animation for the selected preset and hands it to the matching exporter, with
		 * a preset name such as "podcast" or "default". Returns whatever that exporter returns.
		 */
		public File export(FeedbackMonitor monitor, File dest) {
			Animation animation = dialog.animation;
			File returnValue = null;
			// Podcast and web use the MP4 exporter on Mac, although getFileType names M4V or MOV
			// for the save dialog.
			if (podcast.isSelected()) {
				animation = new ScaledAnimation(animation, true, 320, 240);
				AnimationExporter exporter = dialog.getAnimationExporter(usingMac ? "MP4" : "MOV");
				returnValue = exporter.exportMovie(animation, "podcast", monitor, dest, dialog.preferences);
			} else if (web.isSelected()) {
				animation = new ScaledAnimation(animation, true, 320, 240);
				AnimationExporter exporter = dialog.getAnimationExporter(usingMac ? "MP4" : "MOV");
				returnValue = exporter.exportMovie(animation, "web", monitor, dest, dialog.preferences);
			} else if (presentation.isSelected()) {
				animation = new ScaledAnimation(animation, true, 640, 480);
				AnimationExporter exporter = dialog.getAnimationExporter(usingMac ? "MOV" : "AVI");
				returnValue = exporter.exportMovie(animation, "presentation", monitor, dest, dialog.preferences);
			} else if (full.isSelected()) {
				AnimationExporter exporter = dialog.getAnimationExporter(usingMac ? "MOV" : "AVI");
				returnValue = exporter.exportMovie(animation, "fullQuality", monitor, dest, dialog.preferences);
			} else if (gif.isSelected()) {
				AnimationExporter exporter = dialog.getAnimationExporter("GIF");
				returnValue = exporter.exportMovie(animation, "factory", monitor, dest, dialog.preferences);
			} else if (iDVD.isSelected()) {
				AnimationExporter exporter = dialog.getAnimationExporter("MOV");
				returnValue = exporter.exportMovie(animation, "fullQuality", monitor, dest, dialog.preferences);
				monitor.finish();
				System.out.println("DEST: " + dest);
				exportIDVD(dest);
			} else if (swf.isSelected()) {
				AnimationExporter exporter = dialog.getAnimationExporter("SWF");
				returnValue = exporter.exportMovie(animation, "default", monitor, dest, dialog.preferences);
			} else if (swf320.isSelected()) {
				animation = new ScaledAnimation(animation, true, 320, 240);
				AnimationExporter exporter = dialog.getAnimationExporter("SWF");
				returnValue = exporter.exportMovie(animation, "default", monitor, dest, dialog.preferences);
			} else if (swf480.isSelected()) {
				animation = new ScaledAnimation(animation, true, 480, 360);
				AnimationExporter exporter = dialog.getAnimationExporter("SWF");
				returnValue = exporter.exportMovie(animation, "default", monitor, dest, dialog.preferences);
			} else if (swf800.isSelected()) {
				animation = new ScaledAnimation(animation, true, 800, 600);
				AnimationExporter exporter = dialog.getAnimationExporter("SWF");
				returnValue = exporter.exportMovie(animation, "default", monitor, dest, dialog.preferences);
			} else if (swf1024.isSelected()) {
				animation = new ScaledAnimation(animation, true, 1024, 768);
				AnimationExporter exporter = dialog.getAnimationExporter("SWF");
				returnValue = exporter.exportMovie(animation, "default", monitor, dest, dialog.preferences);
			} else {
				throw new RuntimeException("Couldn't identify the selected export type.");
			}
			// Stores the selected option's index so the constructor selects it next time; the
			// dialog then saves the preferences.
			for (int index = 0; index < options.length; index++) {
				if (options[index].isSelected())
					dialog.preferences.setInt("animation.export.dialog.basic.selected.button", index);
			}
			return returnValue;
		}

	}

}
