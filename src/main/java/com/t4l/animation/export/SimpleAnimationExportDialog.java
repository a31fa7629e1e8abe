/*
 * Offers a small export dialog with four presets (podcast, web, presentation, flash) and a button
 * that opens the expert export dialog. Clicking a preset picks a format, options and target size,
 * hides the dialog and starts ExportRunnable on its own thread. export then asks for a destination
 * on the event thread and gets a feedback monitor. It lets SimplePanel scale the animation if
 * needed and find the first exporter that lists the format, then offers to launch the result.
 * exportInProgress is set by the export thread and read by the preset listener, so clicks during
 * an export are ignored. flashFine is computed once from the animation's audio files and drives
 * the flash button's warning mark and a confirmation prompt.
 */
package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.FakeModalDialog;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.io.MiscFileDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class SimpleAnimationExportDialog extends FakeModalDialog {
	protected static final float SMALL_FONT_SIZE = 11.0f;

	PreferenceManager preferences = new PreferenceManager(Strings
			.getDefaultStrings().getString("ExportDialogPreferencesTitle"),
			new Properties());

	LocalizedButton cancelButton = new LocalizedButton(Strings
			.getDefaultStrings(), "AnimationExport.Cancel");

	/**
	 * Field initializers run in source order, so cancelButton above already exists when
	 * SimplePanel adds it; keep it declared first.
	 */
	SimplePanel simplePanel = new SimplePanel(this);

	Animation animation;

	JFrame host;

	FeedbackMonitor feedbackMonitor;

	/**
	 * Stays true only while every audio file of the animation is supported by the SWF exporter.
	 */
	boolean flashFine = true;

	public SimpleAnimationExportDialog(JFrame container, Animation animation) {
		super(container, Strings.getDefaultStrings().get(
				"SimpleExportAnimationTitle"));

		this.host = container;
		setAnimation(animation);

		// Roaming preferences back this in-memory store; export writes to them with saveToBackups.
		preferences.addBackup(PreferenceManager.roaming);

		setResizable(false);
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 5, 5, 5);

		getContentPane().add(simplePanel);

		QTMiddleMan.isQTJavaWorking();

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancelling stops a running export's monitor as well as closing the dialog.
				if (feedbackMonitor != null)
					feedbackMonitor.cancel();
				setVisible(false);
			}
		});

		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				if (feedbackMonitor != null)
					feedbackMonitor.cancel();
			}
		});

		// Without an ApplicationFrame host the dialog keeps its own 0 to 100 progress panel;
		// otherwise export asks the frame for a monitor.
		if (!(host instanceof ApplicationFrame)) {
			feedbackMonitor = new FeedbackPanel(Strings.getDefaultStrings().get(
					"Exporting"), 0, 100);
		}

		File[] audioFiles = animation.getAudioFiles();
		// The loop condition stops at the first unsupported file.
		for (int a = 0; a < audioFiles.length && flashFine; a++) {
			if (!SWFAnimationExporter.isAudioFileSupported(audioFiles[a])) {
				flashFine = false;
			}
		}

		simplePanel.flashIcon.setShowDecoration(!flashFine);
		if (!flashFine) {
			simplePanel.flashButton.setToolTipText(Strings.getDefaultStrings()
					.get("flash.export.unsupportedAudioTip"));
		}

		pack();
		setLocationRelativeTo(null);
	}

	boolean exportInProgress = false;

	static {
		// Sets the starting folder of the Save Movie As dialog once, when the class loads.
		MiscFileDialog.setDefaultDirectory(Strings.getDefaultStrings().get(
				"SaveMovieAs"), new File(SystemConfiguration.myvideos));
	}

	class ExportRunnable implements Runnable {
		String type;

		String options;

		int width;

		int height;

		public ExportRunnable(String type, String options, int width, int height) {
			this.type = type;
			this.options = options;
			this.width = width;
			this.height = height;
		}

		public void run() {
			exportInProgress = true;
			try {
				boolean scale = true;
				// A width of -1, as the presentation and flash presets pass, means export at the
				// animation's own size.
				if (width == -1) {
					scale = false;
				}

				export(type, options, scale, width, height);
			} finally {
				exportInProgress = false;
			}
		}
	}

	private void sleep(long time) {
		// Waits at least time milliseconds by polling with 1 ms sleeps; interrupts are swallowed,
		// so the wait is not cut short.
		long start = System.currentTimeMillis();
		while ((System.currentTimeMillis() - start) < time) {
			long e = time - (System.currentTimeMillis() - start);
			if (e < 1)
				e = 1;
			try {
				Thread.sleep(1);
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * @throws UserCancelledException
	 *             if the user cancels the save
	 */
	public void export(final String type, final String typeOptions,
			boolean scale, int width, int height) {

		FeedbackMonitor monitor = this.feedbackMonitor;
		boolean savingMovie = false;

		String fileType = type;
		// Any type other than GIF counts as a movie, which only changes the save dialog's title.
		savingMovie = !"GIF".equals(fileType);
		final String f_fileType = fileType;
		final boolean f_savingMovie = savingMovie;

		// The one-element array carries the chosen file out of the anonymous Runnable.
		final File[] dest = new File[1];
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				String title = Strings.getDefaultStrings().get("SaveAs");
				if (f_savingMovie)
					title = Strings.getDefaultStrings().get("SaveMovieAs");

				dest[0] = MiscFileDialog.saveFileDialog(null, host, title,
						animation.getName(), f_fileType);
			}
		});

		// A null destination means the save dialog was dismissed.
		if (dest[0] == null) {
			throw new UserCancelledException();
		}

		// With an ApplicationFrame host, this dialog is hidden and, after a 250 ms pause, the
		// frame's own progress monitor replaces the field's.
		if (host instanceof ApplicationFrame) {
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					setVisible(false);
				}
			});
			// Give everything a chance to settle
			sleep(250);
			monitor = ((ApplicationFrame) host).showFeedbackMonitor(0.0f,
					Strings.getDefaultStrings().get("Exporting..."), Strings
							.getDefaultStrings().get("Exporting"));
		}

		File exportedFile = null;
		long startTime = System.currentTimeMillis();
		exportedFile = simplePanel.export(monitor, dest[0], type, typeOptions,
				scale, width, height);
		setVisible(false);

		System.out.println("export took "
				+ ((System.currentTimeMillis() - startTime) / 1000.0)
				+ " seconds");
		// Null comes back when no exporter matches the type or the exporter returns none, and then
		// no Launch choice is offered.
		boolean launch = (exportedFile != null);

		if (monitor != null)
			monitor.finish();

		preferences.saveToBackups();

		// The finish message appears unless a monitor reports that the user cancelled.
		if (monitor == null || (!monitor.isCancelled())) {
			// Give the user a success message
			String[] options;
			String text;

			if (launch) {
				options = new String[] {
						Strings.getDefaultStrings().get("Launch"),
						Strings.getDefaultStrings().get("OK") };
				text = Strings.getDefaultStrings().get("FinishedMessage");
			} else {
				options = new String[] { Strings.getDefaultStrings().get("OK") };
				text = Strings.getDefaultStrings().get(
						"FinishedMessageNoLaunch");
			}

			int c = MessageDialog.showDialog(host, Strings
					.getDefaultStrings().get("FinishedExportingDialogTitle"),
					MessageDialog.INFORMATION_ICON, text, null, options, null,
					null, null, true);
			// Index 0 is Launch only when launch is true; otherwise the single option at index 0
			// is OK, hence the second test.
			if (c == 0 && launch) {
				if (!OSTricks.openFile(exportedFile)) {
					System.err.println(Strings.getDefaultStrings().get(
							"OpenError", exportedFile.getAbsolutePath()));
				}
			}
		}
	}

	AnimationExporter[] exporters;

	/**
	 * Built once and cached. QTAnimationExporter and SWFAnimationExporter are created inside
	 * catch-all blocks, so one that fails to load is left out, while GIF is always present; list
	 * order sets which exporter wins in getAnimationExporter.
	 */
	protected AnimationExporter[] getAnimationExporters() {
		if (exporters == null) {
			Vector list = new Vector();

			try {
				list.add(new QTAnimationExporter());
			} catch (Throwable e) {
			}
			list.add(new GifAnimationExporter());
			try {
				list.add(new SWFAnimationExporter());
			} catch (Throwable e) {
			}

			exporters = (AnimationExporter[]) list
					.toArray(new AnimationExporter[list.size()]);
		}

		return exporters;
	}

	/**
	 * Returns the first exporter whose movie types include fileType, ignoring case, or null when
	 * none does, so the order from getAnimationExporters decides between exporters sharing a type.
	 */
	protected AnimationExporter getAnimationExporter(String fileType) {
		AnimationExporter[] e = getAnimationExporters();
		for (int a = 0; a < e.length; a++) {
			String[] s = e[a].getMovieTypes();
			for (int b = 0; b < s.length; b++) {
				if (s[b].equalsIgnoreCase(fileType)) {
					return e[a];
				}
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

	static class SimplePanel extends JPanel {
		WarningIcon flashIcon;

		ActionListener exportListener;

		LocalizedButton advancedButton;

		LocalizedToolbarButton podcastButton, webButton, presentationButton, flashButton;

		final SimpleAnimationExportDialog dialog;

		public SimplePanel(final SimpleAnimationExportDialog dialog) {
			super(new GridBagLayout());
			this.dialog = dialog;

			exportListener = new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					boolean big = true;

					// Which button was clicked?
					String format = "";
					String options = "";
					int width = -1;
					int height = -1;
					// Podcast exports M4V on a Mac and MOV elsewhere at 320 by 240; web exports
					// MP4 or MOV at 480 by 360, each passing its preset name as options.
					if (e.getSource() == podcastButton) {
						format = OSTricks.usingMac ? "M4V" : "MOV";
						options = "podcast";
						if (big) {
							width = 320;
							height = 240;
						} else {
							width = 160;
							height = 120;
						}
					} else if (e.getSource() == webButton) {
						format = OSTricks.usingMac ? "MP4" : "MOV";
						options = "web";
						if (big) {
							width = 480;
							height = 360;
						} else {
							width = 320;
							height = 240;
						}
					} else if (e.getSource() == presentationButton) {
						// Presentation reads its format from roaming preferences, defaulting to
						// MOV; like flash it keeps the animation's size.
						format = PreferenceManager.roaming.getString("Presentation.Format", "MOV");
						options = "presentation";
						if (big) {
							width = -1;
							height = -1;
						} else {
							width = 640;
							height = 480;
						}
					} else if (e.getSource() == flashButton) {
						format = "SWF";
						if (big) {
							width = -1;
							height = -1;
						} else {
							width = 640;
							height = 480;
						}
					}

					// Clicks while an export runs do nothing. With unsupported audio, a flash
					// export first asks for confirmation, and declining leaves the dialog open.
					if (!dialog.exportInProgress) {
						if (!dialog.flashFine && format.equals("SWF")) {
							boolean b = MessageDialog
									.showWarningDialog(dialog.host, Strings
											.getDefaultStrings()
											.get(
													"flash.export.unsupportedAudioQuestion"),
											true);
							if (!b)
								return;
						}
						dialog.setVisible(false);
						// dialog.new binds the runnable to this panel's dialog, whose export it
						// calls on the new thread.
						Thread t = new Thread(dialog.new ExportRunnable(format,
								options, width, height), "export-thread");
						t.start();
					}
				}

			};

			advancedButton = new LocalizedButton(Strings.getDefaultStrings(),
					"ExpertSettings");
			podcastButton = new LocalizedToolbarButton(
					"animation/export/ipod_button.png", "", "", 5, false,
					false, Strings.getDefaultStrings(),
					"AnimationExport.Podcast");
			webButton = new LocalizedToolbarButton(
					"animation/export/web_button.png", "", "", 5, false, false,
					Strings.getDefaultStrings(), "AnimationExport.Web");
			presentationButton = new LocalizedToolbarButton(
					"animation/export/presentation_button.png", "", "", 5,
					false, false, Strings.getDefaultStrings(),
					"AnimationExport.Presentation");
			flashButton = new LocalizedToolbarButton(
					"animation/export/flash_button.png", "", "", 5, false,
					false, Strings.getDefaultStrings(),
					"AnimationExport.Flash");

			ButtonGroup formatButtons = new ButtonGroup();
			formatButtons.add(podcastButton);
			formatButtons.add(webButton);
			formatButtons.add(presentationButton);
			formatButtons.add(flashButton);

			podcastButton.addActionListener(exportListener);
			podcastButton.setOpaque(false);
			podcastButton.setRolloverEnabled(true);
			webButton.addActionListener(exportListener);
			webButton.setOpaque(false);
			webButton.setRolloverEnabled(true);
			presentationButton.addActionListener(exportListener);
			presentationButton.setOpaque(false);
			presentationButton.setRolloverEnabled(true);
			// The flash button's icon is wrapped in a WarningIcon so the dialog can switch its
			// warning mark on when audio is unsupported.
			flashIcon = new WarningIcon(Tech4Learning
					.getIcon("animation/export/flash_button.png"));
			flashButton.setIcon(flashIcon);
			flashButton.addActionListener(exportListener);
			flashButton.setOpaque(false);
			flashButton.setRolloverEnabled(true);

			Color bg = MiscAWT.getDarkenedBackgroundColor();
			JPanel p = new JPanel(new GridBagLayout());
			p.setBorder(new RoundedBorder(bg));
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(5, 5, 5, 5);
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.weightx = 0;
			c.weighty = 0;
			c.fill = GridBagConstraints.BOTH;
			p.add(podcastButton, c);
			c.gridx++;
			p.add(webButton, c);
			c.gridx++;
			p.add(presentationButton, c);
			c.gridx++;
			p.add(flashButton, c);
			MiscAWT.tintPanel(p, bg);

			// The preset strip spans six columns so that, in the row below, advancedButton sits at
			// column 0 and Cancel at column 5, anchored east.
			c.gridwidth = 6;
			c.gridx = 0;
			add(p, c);
			c.insets = new Insets(3, 3, 3, 3);
			c.fill = GridBagConstraints.NONE;
			c.gridy = 1;
			c.gridx = 0;
			c.gridwidth = 1;
			add(advancedButton, c);
			c.gridx = 5;
			c.anchor = GridBagConstraints.EAST;
			add(dialog.cancelButton, c);

			advancedButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The advanced button swaps this dialog for the expert-mode export dialog,
					// passing this dialog along.
					dialog.setVisible(false);
					// Show advanced dialog
					AnimationExportDialog d = new AnimationExportDialog(
							dialog.host, dialog.animation, dialog);
					d.setMode(AnimationExportDialog.EXPERT_MODE);
					d.pack();
					d.show();
					dialog.setVisible(false);
				}
			});
		}

		public File export(FeedbackMonitor monitor, File dest, String type,
				String options, boolean scale, int width, int height) {
			Animation t = dialog.animation;

			File returnValue = null;
			// Scaling wraps the animation in a ScaledAnimation of width by height; otherwise the
			// original is exported.
			if (scale) {
				t = new ScaledAnimation(t, true, width, height);
			}

			// An unknown type finds no exporter, so nothing is written and null is returned.
			AnimationExporter e = dialog.getAnimationExporter(type);
			if (e != null)
				returnValue = e.exportMovie(t, options, monitor, dest,
					dialog.preferences);

			return returnValue;
		}
	}
}
