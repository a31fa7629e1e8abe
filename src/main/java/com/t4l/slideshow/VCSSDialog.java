/*
 * Builds a tabbed dialog where the user picks the slides (open documents or a folder of images),
 * the timing, order and transition settings, and optional background music, and then starts or
 * exports a slide show. Three nested panels hold these choices. Each panel reads its starting
 * state from roaming preferences when it is built, and writes it back through save() only when the
 * "remember settings" box is checked. Show runs a worker thread that gathers and sorts the slides,
 * fills a VisualCanvasSlideShowSettings and hands both to SlideShow. Export builds an 800x600
 * SlideShowAnimation for an export dialog. The music preview is stopped on tab change, show,
 * cancel and hide by clicking the music tab's stop button from code.
 */
package com.t4l.slideshow;

import com.t4l.NonReportableException;
import com.t4l.animation.export.AnimationExportDialog;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.FakeModalDialog;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedTabbedPane;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.NaturalStringComparator;
import com.t4l.io.UnsupportedFileException;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualPackageImageToolkit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog holding the source, settings and music tabs plus the Cancel/Show row; the tabs reach back
 * into it through their dialog field for the host frame, each other and the visibility flag.
 */
public class VCSSDialog extends FakeModalDialog {
  LocalizedButton cancel = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.Cancel");
  LocalizedButton show = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.Show");
  LocalizedCheckBox checkbox = new LocalizedCheckBox(Strings.getDefaultStrings(),
      "VisualCanvasSlideShow.RememberSettings", true);
  LocalizedTabbedPane tabs = new LocalizedTabbedPane(Strings.getDefaultStrings());
  SourceTab sourceTab;
  SettingsTab settingsTab;
  MusicTab musicTab;
  JFrame host;
  /**
   * Slides used when the source is open documents. The start thread assigns this array to a
   * Slide[] and may sort it in place, so document order in the caller's array can change.
   */
  VisualCanvas[] openDocs;
  VisualPackageImageToolkit vpit = new VisualPackageImageToolkit();
  LocalizedButton export = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.Export");
  /**
   * Worker that is currently starting a show; the Show button ignores presses while it is alive,
   * and the worker clears the field itself on normal completion and on the empty-source errors.
   */
  Thread startSlideShowThread;

  /**
   * A null title falls back to the localized default. When allowOpenDocs is false, the source tab
   * hides its radio buttons and forces folder mode. openDocs must be non-null, because its length
   * is read below.
   */
  public VCSSDialog(JFrame host, String title, VisualCanvas[] openDocs, boolean allowOpenDocs) {
    super(host);
    if (title != null)
      setTitle(title);
    else
      setTitle(Strings.getDefaultStrings().getString("VisualCanvasSlideShow.SlideShowOptions"));
    this.host = host;
    this.openDocs = openDocs;
    // Row 0 holds the tabs, which span every column and take all the extra space; row 1 holds the
    // checkbox, which stretches, followed by Cancel and Show.
    getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(10, 10, 10, 10);
    getContentPane().add(tabs, c);
    c.gridy++;
    c.gridx = 0;
    c.gridwidth = 1;
    getContentPane().add(checkbox, c);
    c.gridx++;
    // With zero weight and no fill, Cancel and Show keep their natural size while the checkbox
    // absorbs the width.
    c.weightx = 0.0;
    c.fill = GridBagConstraints.NONE;
    getContentPane().add(cancel, c);
    c.gridx++;
    getContentPane().add(show, c);
    // The order matters: SettingsTab's constructor attaches listeners to dialog.sourceTab's radio
    // buttons, so sourceTab must already be assigned. Each tab also calls its own load() while it
    // is being built.
    sourceTab = new SourceTab(this, allowOpenDocs);
    settingsTab = new SettingsTab(this);
    musicTab = new MusicTab(this);
    checkbox.setToolTipText(Strings.getDefaultStrings().get("pictureView.rememberSettings"));
    tabs.add(sourceTab, "VisualCanvasSlideShow.Source");
    tabs.add(settingsTab, "VisualCanvasSlideShow.Settings");
    tabs.add(musicTab, "VisualCanvasSlideShow.Music");
    // Any tab switch stops a music preview, so sound from the music tab does not keep playing
    // elsewhere.
    tabs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        musicTab.stopButton.doClick();
      }
    });
    show.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Stops the preview first. A second Show press while a start thread is still running is
        // dropped rather than starting a second show.
        musicTab.stopButton.doClick();
        if (startSlideShowThread != null && startSlideShowThread.isAlive())
          return;
        startSlideShow();
      }
    });
    export.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        exportSlideShow();
      }
    });
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        musicTab.stopButton.doClick();
        VCSSDialog.this.hide();
      }
    });
    // Restores the last tab the user had open. A stored index outside the range, such as 5 with 3
    // tabs, falls back to the first tab.
    int i = PreferenceManager.roaming.getInt("slideshow.lastTabShown", 0);
    if (i < 0 || i >= tabs.getTabCount())
      i = 0;
    tabs.setSelectedIndex(i);
    show.setDefaultCapable(true);
    // With no open documents, folder mode is the only option, so the open-documents choice is
    // disabled and the folder radio is selected.
    if (openDocs.length == 0) {
      sourceTab.disableDocButton();
    }
    // Makes Enter trigger Show.
    getRootPane().setDefaultButton(show);
  }

  /**
   * Exports this slide show to an animation file of the user's choice.
   */
  public void exportSlideShow() {
    // Hides the dialog before the export dialog appears. The repeat setting picks the animation's
    // initial color: null when repeating, black otherwise.
    setVisible(false);
    Color initialColor = settingsTab.isLooping() ? null : Color.black;
    VisualCanvasSlideShowSettings settings = new VisualCanvasSlideShowSettings();
    // The tab reports milliseconds and the settings take seconds, so 2500 ms becomes 2.5f.
    settings.setDefaultSlideDurationInSecs(settingsTab.getDuration() / 1000.0f);
    settings.setWaitingForSound(true);
    settings.setTransitionName(settingsTab.getTransitionName());
    settings.setTransitionOption(settingsTab.getTransitionOption());
    File audioFile = musicTab.getFile();
    // A chosen track is kept when the include box is unchecked, but it is only passed on while the
    // box is checked.
    if (!musicTab.isActive()) audioFile = null;
    settings.setBackgroundSoundFile(audioFile);
    // Export always works from openDocs at a fixed 800x600 size; the folder choice on the source
    // tab is not consulted here.
    SlideShowAnimation animation = new SlideShowAnimation(new Dimension(800, 600), openDocs, settings, initialColor,
        false);
    // The parent frame must be an ApplicationFrame, or this cast throws ClassCastException.
    AnimationExportDialog d = new AnimationExportDialog((ApplicationFrame) getParent(), animation);
    d.show();
  }

  /**
   * Replaces the slides used by the next show or export; it does not change the enabled state of
   * the open-documents radio.
   */
  public void setOpenDocs(VisualCanvas[] openDocs) {
    this.openDocs = openDocs;
  }

  /**
   * Saves the selected tab index whether or not "remember settings" is checked, then stops any
   * preview. The start thread also calls this to close the dialog before the show begins.
   */
  public void hide() {
    PreferenceManager.roaming.setInt("slideshow.lastTabShown", tabs.getSelectedIndex());
    musicTab.stopButton.doClick();
    super.hide();
  }

  /**
   * Each call returns a fresh, unstarted thread. The name comparators live as fields of that
   * thread and are used only inside its run().
   */
  private Thread createStartThread() {
    return new Thread("startSlideShowThread") {
      // Shared by both name orderings below, so ascending and descending sorts compare names the
      // same way.
      Comparator stringComparator = new NaturalStringComparator(false);
      Comparator alphabetical = new Comparator() {
        Comparator base = new NaturalStringComparator();

        public int compare(Object obj1, Object obj2) {
          Slide vc1 = (Slide) obj1;
          Slide vc2 = (Slide) obj2;
          return stringComparator.compare(vc1.getName(), vc2.getName());
        }
      };
      Comparator alphabeticalInverse = new Comparator() {
        public int compare(Object obj1, Object obj2) {
          Slide vc1 = (Slide) obj1;
          Slide vc2 = (Slide) obj2;
          // Arguments are swapped relative to the ascending comparator, which reverses the order.
          return stringComparator.compare(vc2.getName(), vc1.getName());
        }
      };

      // In folder mode with no folder yet, this prompts for one. If the user cancels, the thread
      // just ends; because Show checks isAlive(), the finished thread does not block the next
      // press.
      public void run() {
        if (sourceTab.folderButton.isSelected() && sourceTab.getFile() == null) {
          sourceTab.chooseFolder();
          if (sourceTab.getFile() == null)
            return;
        }
        // Preferences are written only when "remember settings" is checked, and this happens
        // before any source validation, so even a failed start saves the choices.
        if (checkbox.isSelected()) {
          sourceTab.save();
          musicTab.save();
          settingsTab.save();
        }
        File musicFile = null;
        if (musicTab.isActive()) {
          musicFile = musicTab.getFile();
        }
        // Slides are prepared at the size of the default display mode, and the same mode is passed
        // to the settings.
        DisplayMode dm = SlideShow.getDefaultDisplayMode();
        Dimension d = new Dimension(dm.getWidth(), dm.getHeight());
        Slide[] canvases = openDocs;
        // The folder is used only when folder mode is selected and a folder is set; otherwise the
        // open documents are used.
        if (sourceTab.getFile() != null && sourceTab.useFolder()) {
          canvases = getSlides(sourceTab.getFile(), d);
          if (canvases.length == 0) {
            // The field is cleared before throwing so a later Show press starts a new worker; the
            // exception ends this thread's run().
            startSlideShowThread = null;
            throw new NonReportableException(Strings.getDefaultStrings().getString(
                "VisualCanvasSlideShow.NoSupportedImages")
                + sourceTab.getFile().getName() + "\"");
          }
        } else {
          if (canvases.length == 0) {
            startSlideShowThread = null;
            throw new NonReportableException(
                Strings.getDefaultStrings().getString("VisualCanvasSlideShow.NoOpenDocuments"));
          }
        }
        // The order box index picks the sort: 0 ascending, 1 descending. Index 2 is passed on
        // below as the random flag, and index 3 keeps the array as it is.
        if (settingsTab.isAlphabetical())
          Arrays.sort(canvases, alphabetical);
        else if (settingsTab.isInverseAlphabetical())
          Arrays.sort(canvases, alphabeticalInverse);
        VisualCanvasSlideShowSettings settings = new VisualCanvasSlideShowSettings();
        settings.setTransitionName(settingsTab.getTransitionName());
        settings.setTransitionOption(settingsTab.getTransitionOption());
        settings.setOrderRandom(settingsTab.isOrderRandom());
        settings.setDisplayMode(dm);
        settings.setLooping(settingsTab.isLooping());
        settings.setWaitingForSound(true);
        settings.setBackgroundSoundFile(musicFile);
        settings.setUsingBackgroundSound(musicFile != null);
        // The slide duration is set only in automatic mode; manual mode leaves the settings
        // default untouched and marks changing as manual.
        if (settingsTab.getMode() == AUTO_SLIDESHOW_MODE) {
          settings.setDefaultSlideDurationInSecs(settingsTab.getDuration() / 1000.0f);
        }
        settings.setChangingManually(settingsTab.getMode() != AUTO_SLIDESHOW_MODE);
        // The dialog closes before the show is created, so the options are gone from screen while
        // SlideShow starts.
        hide();
        SlideShow vcss = new SlideShow(host, canvases, settings);
        try {
          // Start failures are logged through ErrorManager and then rethrown with a localized
          // message built from two string halves around the cause's message.
          vcss.start();
        } catch (Exception e) {
          ErrorManager.println(e);
          throw new RuntimeException(Strings.getDefaultStrings().getString("VisualCanvasSlideShow.UnableToStart1")
              + e.getLocalizedMessage()
              + Strings.getDefaultStrings().getString("VisualCanvasSlideShow.UnableToStart2"));
        }
        startSlideShowThread = null;
      }
    };
  }

  /**
   * Starts the slide show with the currently specified options.
   */
  public void startSlideShow() {
    // Always creates and starts a new thread; the guard against overlapping starts lives in the
    // Show button's listener, not here.
    startSlideShowThread = createStartThread();
    startSlideShowThread.start();
  }

  /**
   * Returns a list of slides corresponding to all the recognized image files in the given directory. Directories are
   * not recursed.
   */
  public static Slide[] getSlides(File directory, Dimension d) {
    // listFiles() returns null when the path is not a readable directory. That case and an empty
    // directory both throw, whereas a directory that holds only unsupported files returns an empty
    // array, which the caller reports.
    File[] children = directory.listFiles();
    if (children == null || children.length == 0)
      throw new UnsupportedFileException(Strings.getDefaultStrings().getString(
          "VisualCanvasSlideShow.NoSupportedFilesDirectory"));
    // Files are sorted in natural order before the scan, so the result follows that order.
    Arrays.sort(children, new NaturalFileComparator(true));
    Vector v = new Vector();
    for (int i = 0; i < children.length; i++) {
      // Subdirectories are skipped, and a file counts if either image toolkit accepts it.
      if (!children[i].isDirectory()
          && (VisualPackageImageToolkit.accepts(children[i]) || ImageUtilities.accepts(children[i]))) {
        ImageFileSlide vc = new ImageFileSlide(children[i]);
        v.add(vc);
        // Each slide is cached as soon as it is found, so the caller blocks until every accepted
        // image in the folder has been processed.
        vc.cache();
      }
    }
    return (Slide[]) v.toArray(new Slide[v.size()]);
  }

  /**
   * Source tab: choose open documents or a folder. selectedFolder stays null until a folder is
   * picked or restored from preferences.
   */
  static class SourceTab extends SaveablePanel {
    LocalizedRadioButton openDocButton;
    LocalizedRadioButton folderButton;
    LocalizedButton selectFolder;
    LocalizedLabel folderLabel;
    LocalizedLabel label;
    File selectedFolder;
    final VCSSDialog dialog;

    /**
     * Disables the open-documents radio and moves the selection to folder mode so the group never
     * rests on a disabled choice.
     */
    protected void disableDocButton() {
      openDocButton.setEnabled(false);
      if (!openDocButton.isEnabled())
        folderButton.setSelected(true);
      updateEnabledState();
    }

    public SourceTab(VCSSDialog dialog, boolean allowOpenDocs) {
      this.dialog = dialog;
      openDocButton = new LocalizedRadioButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.UsingOpenDocuments");
      folderButton = new LocalizedRadioButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.UsingFolder");
      selectFolder = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.ChangeFolder");
      folderLabel = new LocalizedLabel(Strings.getDefaultStrings(), "VisualCanvasSlideShow.SelectedFolderNone");
      label = new LocalizedLabel(Strings.getDefaultStrings(), "VisualCanvasSlideShow.SelectPicturesForSlideShow");
      setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.insets = new Insets(5, 5, 5, 5);
      c.weightx = 1.0;
      c.weighty = 0.0;
      c.anchor = GridBagConstraints.WEST;
      add(label, c);
      // When open documents are not allowed, neither radio is shown. The stored preference is set
      // to false so that load(), run at the end of this constructor, keeps folder mode.
      if (allowOpenDocs) {
        c.gridy++;
        add(openDocButton, c);
        c.gridy++;
        add(folderButton, c);
      } else {
        folderButton.setSelected(true);
        PreferenceManager.roaming.setBoolean("slideshow.useOpenDocuments", false);
      }
      c.gridy++;
      // The extra left inset indents the folder label and button under the radios.
      c.insets = new Insets(5, 25, 5, 5);
      add(folderLabel, c);
      c.gridy++;
      add(selectFolder, c);
      c.gridy++;
      // An empty panel with all the vertical weight pushes the real rows to the top.
      c.weighty = 1.0;
      JPanel fluff = new JPanel();
      add(fluff, c);
      ButtonGroup g = new ButtonGroup();
      g.add(folderButton);
      g.add(openDocButton);
      selectFolder.setToolTipText(Strings.getDefaultStrings().get("pictureViewer.changeFolder"));
      // Picking folder mode with no folder opens the chooser right away; if the user cancels, the
      // selection falls back to open documents.
      folderButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateEnabledState();
          if (getFile() == null) {
            selectFolder.doClick();
            if (getFile() == null) {
              openDocButton.doClick();
            }
          }
        }
      });
      openDocButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateEnabledState();
        }
      });
      // Sets the initial enabled state; load() sets it again once the preferences are applied.
      updateEnabledState();
      selectFolder.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          chooseFolder();
        }
      });
      setOpaque(false);
      openDocButton.setOpaque(false);
      folderButton.setOpaque(false);
      selectFolder.setOpaque(false);
      fluff.setOpaque(false);
      load();
    }

    /**
     * May be called from the event thread (the button) or from the start thread. Off the event
     * thread, invokeAndWait runs the dialog on the event thread and blocks the caller until it
     * closes. Only an existing directory replaces the current choice; cancelling keeps the
     * previous folder.
     */
    public void chooseFolder() {
      Runnable r = new Runnable() {
        public void run() {
          File folder = MiscFileDialog.openFolderDialog(getFile(), dialog.host, Strings.getDefaultStrings().getString(
              "VisualCanvasSlideShow.SelectFolder"));
          if (folder != null && folder.isDirectory()) {
            setFile(folder);
          }
        }
      };
      if (SwingUtilities.isEventDispatchThread()) {
        r.run();
      } else {
        try {
          SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
          // A failure is only printed, so callers see getFile() unchanged and treat it as no
          // selection.
          e.printStackTrace();
        }
      }
    }

    public boolean isDirty() {
      return false;
    }

    /**
     * Defaults to open documents. A stored folder is restored only if it still exists, so a
     * deleted folder leaves getFile() null.
     */
    public void load() {
      openDocButton.setSelected(PreferenceManager.roaming.getBoolean("slideshow.useOpenDocuments", true));
      folderButton.setSelected(!openDocButton.isSelected());
      String s = PreferenceManager.roaming.getString("slideshow.folder", null);
      if (s != null) {
        File f = new File(s);
        if (f.exists())
          setFile(f);
      }
      updateEnabledState();
    }

    /**
     * The folder path is written only when one is set, so a previously stored path survives a save
     * made with no folder.
     */
    public boolean save() {
      PreferenceManager.roaming.setBoolean("slideshow.useOpenDocuments", openDocButton.isSelected());
      File f = getFile();
      if (f != null)
        PreferenceManager.roaming.setString("slideshow.folder", f.getAbsolutePath());
      return true;
    }

    public File getFile() {
      return selectedFolder;
    }

    public boolean useFolder() {
      return folderButton.isSelected();
    }

    /**
     * f must be non-null, because its name goes into the label.
     */
    public void setFile(File f) {
      selectedFolder = f;
      folderLabel.setText(Strings.getDefaultStrings().getString("VisualCanvasSlideShow.SelectedFolder") + f.getName());
    }

    /**
     * The folder label and button are usable only in folder mode.
     */
    final void updateEnabledState() {
      boolean b = folderButton.isSelected();
      folderLabel.setEnabled(b);
      selectFolder.setEnabled(b);
    }
  }

  /**
   * Settings tab: change mode, order, repeat, duration and transition, with a live transition
   * preview.
   */
  static class SettingsTab extends SaveablePanel {
    LocalizedLabel changeLabel;
    LocalizedLabel orderLabel;
    LocalizedLabel transitionNameLabel;
    LocalizedLabel transitionOptionLabel;
    LocalizedLabel durationLabel;
    LocalizedLabel previewLabel;
    LocalizedComboBox changeBox;
    LocalizedComboBox orderBox;
    JPanel previewContainer;
    LocalizedComboBox transitionNameBox;
    LocalizedComboBox transitionOptionBox;
    LocalizedCheckBox repeatCheckbox;
    FloatPanel durationSpinner;
    JPanel previewPanel;
    Transition[] transitions;
    /**
     * Repaints the preview about every 50 ms while the dialog is visible and ends once it is
     * hidden; a new painter thread is started each time the window opens.
     */
    Runnable transitionPainterRunnable;
    final VCSSDialog dialog;

    public SettingsTab(VCSSDialog dialog) {
      this.dialog = dialog;
      changeLabel = new LocalizedLabel(Strings.getDefaultStrings(), "VisualCanvasSlideShow.ChangePicture");
      orderLabel = new LocalizedLabel(Strings.getDefaultStrings(), "VisualCanvasSlideShow.PictureOrder");
      transitionNameLabel = new LocalizedLabel(Strings.getDefaultStrings(), "VisualCanvasSlideShow.TransitionType");
      transitionOptionLabel = new LocalizedLabel(Strings.getDefaultStrings(), "VisualCanvasSlideShow.Options");
      durationLabel = new LocalizedLabel(Strings.getDefaultStrings(), "VisualCanvasSlideShow.Duration");
      previewLabel = new LocalizedLabel(Strings.getDefaultStrings(), "VisualCanvasSlideShow.Preview");
      changeBox = new LocalizedComboBox(Strings.getDefaultStrings(), "VisualCanvasSlideShow.ChangeBox");
      orderBox = new LocalizedComboBox(Strings.getDefaultStrings(), "VisualCanvasSlideShow.OrderBox");
      transitionNameBox = new LocalizedComboBox();
      transitionOptionBox = new LocalizedComboBox();
      repeatCheckbox = new LocalizedCheckBox(Strings.getDefaultStrings(), "VisualCanvasSlideShow.RepeatSlideShow");
      // Holds the slide duration in seconds; getDuration() converts it to milliseconds.
      durationSpinner = new FloatPanel(2, 1f, 10f, 5f, 0.5f);
      previewPanel = new SlideShow.TransitionPreviewPanel(transitionNameBox, transitionOptionBox);
      transitionPainterRunnable = new Runnable() {
        public void run() {
          while (dialog.isVisible()) {
            try {
              Thread.sleep(50);
            } catch (Exception e) {
              Thread.yield();
            }
            previewPanel.repaint();
          }
        }
      };
      setLayout(new GridBagLayout());
      Insets normal = new Insets(5, 5, 5, 5);
      // The larger top inset separates groups of rows visually.
      Insets verticalIndent = new Insets(20, 5, 5, 5);
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0.0;
      c.weighty = 0.0;
      c.insets = normal;
      c.anchor = GridBagConstraints.EAST;
      add(changeLabel, c);
      c.gridy++;
      c.insets = verticalIndent;
      add(orderLabel, c);
      // Skips row 2, where the repeat checkbox sits in column 1.
      c.gridy += 2;
      add(transitionNameLabel, c);
      c.gridy++;
      c.insets = normal;
      add(transitionOptionLabel, c);
      // English symbols keep '.' as the decimal separator in every locale, and "#.##" shows at
      // most two decimals, so 2.5 shows as "2.5" and 5.0 as "5".
      durationSpinner.setNumberFormat(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH)));
      durationSpinner.setToolTipText(Strings.getDefaultStrings().get("pictureViewer.durationTip"));
      changeBox.setToolTipText(Strings.getDefaultStrings().get("pictureViewer.changeTip"));
      orderBox.setToolTipText(Strings.getDefaultStrings().get("pictureViewer.orderTip"));
      transitionNameBox.setToolTipText(Strings.getDefaultStrings().get("pictureViewer.transitionNameTip"));
      transitionOptionBox.setToolTipText(Strings.getDefaultStrings().get("pictureViewer.transitionOptionTip"));
      repeatCheckbox.setToolTipText(Strings.getDefaultStrings().get("pictureViewer.repeatTip"));
      // The item order defines the indices read later: for change, 0 is automatic and 1 is manual;
      // for order, 0 alphabetical, 1 inverse, 2 random, 3 document order.
      changeBox.addItem("VisualCanvasSlideShow.Automatically");
      changeBox.addItem("VisualCanvasSlideShow.Manually");
      orderBox.addItem("VisualCanvasSlideShow.Alphabetical");
      orderBox.addItem("VisualCanvasSlideShow.InverseAlphabetical");
      orderBox.addItem("VisualCanvasSlideShow.Random");
      orderBox.addItem("VisualCanvasSlideShow.DocumentOrder");
      // Null entries are dropped. The TreeSet sorts the transitions by their natural ordering and
      // drops duplicates that compare equal, so the list appears sorted in the combo box.
      transitions = TransitionManager.getTransitions(true, false, new int[1]);
      TreeSet set = new TreeSet();
      for (int i = 0; i < transitions.length; i++) {
        if (transitions[i] != null) {
          transitions[i].updateLocale(Strings.getDefaultStrings().getLocale());
          set.add(transitions[i]);
        }
      }
      transitions = (Transition[]) set.toArray(new Transition[set.size()]);
      for (int i = 0; i < transitions.length; i++) {
        transitionNameBox.addItem(transitions[i]);
      }
      // Fills the options box for whichever transition is selected first, before any preference is
      // applied.
      SlideShow.updateTransitionOptions((Transition) (transitionNameBox.getSelectedItem()), transitionOptionBox);
      c.gridy = 0;
      c.gridx = 1;
      c.insets = normal;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.WEST;
      add(changeBox, c);
      c.gridy++;
      c.insets = verticalIndent;
      add(orderBox, c);
      c.gridy++;
      c.insets = normal;
      add(repeatCheckbox, c);
      c.gridy++;
      c.insets = verticalIndent;
      add(transitionNameBox, c);
      c.gridy++;
      c.insets = normal;
      add(transitionOptionBox, c);
      c.gridy++;
      JPanel fluff = new JPanel();
      add(fluff, c);
      // Columns 2 and 3 hold the duration on row 0 and the preview from row 3, which lines up with
      // the transition name box.
      c.gridx = 2;
      c.gridy = 0;
      c.anchor = GridBagConstraints.EAST;
      c.insets = normal;
      add(durationLabel, c);
      c.gridy += 3;
      c.insets = verticalIndent;
      add(previewLabel, c);
      c.gridx = 3;
      c.gridy = 0;
      c.anchor = GridBagConstraints.WEST;
      c.insets = normal;
      c.fill = GridBagConstraints.NONE;
      add(durationSpinner, c);
      c.gridy += 3;
      c.fill = GridBagConstraints.NONE;
      c.weightx = 1.0;
      c.weighty = 1.0;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.insets = verticalIndent;
      // The preview container spans every remaining row and takes the spare space at its top-left.
      c.gridheight = GridBagConstraints.REMAINDER;
      previewContainer = new JPanel(new GridBagLayout());
      add(previewContainer, c);
      previewContainer.setBorder(new RoundedBorder());
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1.0;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.BOTH;
      c.insets = new Insets(2, 2, 2, 2);
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.gridheight = GridBagConstraints.REMAINDER;
      previewContainer.add(previewPanel, c);
      // Gives the preview a fixed 90x90 minimum and preferred size so it never collapses.
      previewPanel.setPreferredSize(new Dimension(90, 90));
      previewPanel.setMinimumSize(new Dimension(90, 90));
      // Duration only matters in automatic mode (index 0), so its label and spinner are disabled
      // for manual changes.
      changeBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          boolean b = changeBox.getSelectedIndex() == 0;
          durationLabel.setEnabled(b);
          durationSpinner.setEnabled(b);
        }
      });
      // Rebuilds the option list each time the transition changes; errors are printed and the old
      // options stay.
      transitionNameBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            SlideShow.updateTransitionOptions((Transition) transitionNameBox.getSelectedItem(), transitionOptionBox);
          } catch (Exception e2) {
            e2.printStackTrace();
          }
        }
      });
      dialog.addWindowListener(new WindowAdapter() {
        public void windowOpened(WindowEvent e) {
          Thread transitionPainter = new Thread(transitionPainterRunnable);
          transitionPainter.start();
        }
      });
      setOpaque(false);
      fluff.setOpaque(false);
      transitionNameBox.setOpaque(false);
      transitionOptionBox.setOpaque(false);
      durationSpinner.setOpaque(false);
      orderBox.setOpaque(false);
      changeBox.setOpaque(false);
      repeatCheckbox.setOpaque(false);
      previewContainer.setOpaque(false);
      // Keeps the order list in step with the source choice; these run alongside SourceTab's own
      // listeners on the same radios.
      dialog.sourceTab.openDocButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateOrderOptions();
        }
      });
      dialog.sourceTab.folderButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateOrderOptions();
        }
      });
      load();
    }

    public boolean isInverseAlphabetical() {
      if (orderBox.getSelectedIndex() == 1)
        return true;
      return false;
    }

    public boolean isAlphabetical() {
      if (orderBox.getSelectedIndex() == 0)
        return true;
      return false;
    }

    /**
     * "Document order" (index 3) is offered only for open documents. The item-count checks keep it
     * from being added twice or removed when it is already gone.
     */
    final void updateOrderOptions() {
      boolean showDocumentOrder = dialog.sourceTab.openDocButton.isSelected();
      if (showDocumentOrder) {
        if (orderBox.getItemCount() == 4)
          return;
        orderBox.addItem("VisualCanvasSlideShow.DocumentOrder");
      } else {
        if (orderBox.getItemCount() == 3)
          return;
        orderBox.removeItemAt(3);
      }
    }

    public boolean isDirty() {
      return false;
    }

    /**
     * Returns one of the two mode constants; callers only compare the result against
     * AUTO_SLIDESHOW_MODE.
     */
    public int getMode() {
      if (changeBox.getSelectedIndex() == 0)
        return AUTO_SLIDESHOW_MODE;
      return MANUAL_SLIDESHOW_MODE;
    }

    /**
     * Seconds to milliseconds, truncated: 2.5f becomes 2500 and 1.2345f becomes 1234.
     */
    public long getDuration() {
      float f = durationSpinner.getFloat();
      return (long) (f * 1000.0f);
    }

    public boolean isOrderRandom() {
      if (orderBox.getSelectedIndex() == 2)
        return true;
      return false;
    }

    public boolean isLooping() {
      return repeatCheckbox.isSelected();
    }

    public Transition getTransitionName() {
      return (Transition) transitionNameBox.getSelectedItem();
    }

    public TransitionOption getTransitionOption() {
      return (TransitionOption) transitionOptionBox.getSelectedItem();
    }

    /**
     * Each combo is restored by calling setSelectedItem with a probe object, so whether a stored
     * value matches depends on the probe's equals(). When nothing matches and nothing was
     * selected, the earlier index or 0 is used. Transitions default to the stored name "Random".
     */
    public void load() {
      try {
        int oldIndex = transitionNameBox.getSelectedIndex();
        if (oldIndex == -1)
          oldIndex = 0;
        transitionNameBox.setSelectedItem(new Transition(null, PreferenceManager.roaming.getString(
            "slideshow.transitionName", "Random"), null));
        if (transitionNameBox.getSelectedIndex() == -1)
          transitionNameBox.setSelectedIndex(oldIndex);
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        int oldIndex = transitionOptionBox.getSelectedIndex();
        if (oldIndex == -1)
          oldIndex = 0;
        // A failure restoring the option is ignored, leaving whatever selection the options box
        // already had.
        transitionOptionBox.setSelectedItem(new TransitionOption(null, PreferenceManager.roaming.getString(
            "slideshow.transitionOption", "")));
        if (transitionOptionBox.getSelectedIndex() == -1)
          transitionOptionBox.setSelectedIndex(oldIndex);
      } catch (Exception e) {
        // do nothing
      }
      try {
        int oldIndex = orderBox.getSelectedIndex();
        if (oldIndex == -1)
          oldIndex = 0;
        // Order and change are stored as the item key strings written by save(), so they match the
        // items added in the constructor.
        orderBox.setSelectedItem(PreferenceManager.roaming.getString("slideshow.order", null));
        if (orderBox.getSelectedIndex() == -1)
          orderBox.setSelectedIndex(oldIndex);
      } catch (Exception e) {
        // do nothing
      }
      try {
        int oldIndex = changeBox.getSelectedIndex();
        if (oldIndex == -1)
          oldIndex = 0;
        changeBox.setSelectedItem(PreferenceManager.roaming.getString("slideshow.change", null));
        if (changeBox.getSelectedIndex() == -1)
          changeBox.setSelectedIndex(oldIndex);
      } catch (Exception e) {
        // do nothing
      }
      // Repeat defaults to off and duration defaults to 5 seconds.
      repeatCheckbox.setSelected(PreferenceManager.roaming.getBoolean("slideshow.repeating", false));
      try {
      durationSpinner.setFloat(PreferenceManager.roaming.getFloat("slideshow.duration", 5f));
      } catch (Exception e) {
        // do nothing.
      }
      // Runs last so a restored "document order" is dropped again when the source is a folder.
      updateOrderOptions();
    }

    /**
     * Assumes a transition is selected. The option is stored only when one exists, so a transition
     * without options keeps the previous stored option.
     */
    public boolean save() {
      PreferenceManager.roaming.setString("slideshow.transitionName",
          ((Transition) transitionNameBox.getSelectedItem()).getName());
      if (transitionOptionBox.getSelectedItem() != null)
        PreferenceManager.roaming.setString("slideshow.transitionOption",
            ((TransitionOption) transitionOptionBox.getSelectedItem()).getName());
      PreferenceManager.roaming.setString("slideshow.order", (String) orderBox.getSelectedItem());
      PreferenceManager.roaming.setString("slideshow.change", (String) changeBox.getSelectedItem());
      PreferenceManager.roaming.setBoolean("slideshow.repeating", repeatCheckbox.isSelected());
      PreferenceManager.roaming.setFloat("slideshow.duration", durationSpinner.getFloat());
      return true;
    }
  }

  /**
   * Music tab: choose a bundled or external audio file and preview it with a SimpleAudioPlayer
   * that is created on first play.
   */
  static class MusicTab extends SaveablePanel {
    LocalizedCheckBox includeButton;
    JList list;
    LocalizedButton chooseButton;
    LocalizedButton playButton;
    LocalizedButton stopButton;
    JScrollPane scroll;
    LocalizedLabel label;
    File selectedFile;
    SlideShow.MusicList musicList;
    SimpleAudioPlayer sap;
    /**
     * Greater than zero while soundActionListener is running, so player change events fired by its
     * own start/stop calls are ignored; the handler sets the buttons itself when it finishes.
     */
    int adjustingControls;
    ChangeListener sapChangeListener;
    ActionListener soundActionListener;
    final VCSSDialog dialog;

    public MusicTab(VCSSDialog dialog) {
      this.dialog = dialog;
      includeButton = new LocalizedCheckBox(Strings.getDefaultStrings(), "VisualCanvasSlideShow.PlayBackgroundSound");
      list = new JList();
      chooseButton = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.UseAFile");
      playButton = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.PlaySound");
      stopButton = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.StopSound");
      scroll = new JScrollPane(list);
      label = new LocalizedLabel(Strings.getDefaultStrings(), "VisualCanvasSlideShow.SelectedAudioTrackNone");
      selectedFile = null;
      musicList = new SlideShow.MusicList();
      adjustingControls = 0;
      sapChangeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          if (adjustingControls > 0) {
            return;
          }
          if (sap == null) {
            return;
          }
          // Play and Stop share one grid cell, and only the one that fits the player's state is
          // visible.
          playButton.setVisible(!sap.isPlaying());
          stopButton.setVisible(sap.isPlaying());
        }
      };
      soundActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          adjustingControls++;
          if (e.getSource() == playButton) {
            if (getFile() != null) {
              // The current player is reused when it can handle the file; otherwise a new player
              // is created and the change listener is attached to it. Start and stop errors are
              // swallowed.
              if (sap != null && SimpleAudioPlayer.supportsFile(getFile())) {
                try {
                  sap.stop();
                  sap.setFile(getFile());
                } catch (Exception e1) {
                  // do nothing
                }
              } else {
                sap = SimpleAudioPlayer.getAudioPlayer(getFile());
                sap.addChangeListener(sapChangeListener);
              }
              try {
                sap.start();
              } catch (Exception e1) {
                // do nothing
              }
            }
          } else if (e.getSource() == stopButton) {
            if (sap != null)
              try {
                sap.stop();
              } catch (Exception e1) {
                // do nothing
              }
          }
          if (sap != null) {
            playButton.setVisible(!sap.isPlaying());
            stopButton.setVisible(sap.isPlaying());
          }
          adjustingControls--;
        }
      };
      setLayout(new GridBagLayout());
      // Fills the list with the bundled music files; each entry is read back later as a FileLabel.
      list.setListData(musicList.getMusicFiles());
      list.setCellRenderer(new ListCellRendererUI(true, 1));
      list.setVisibleRowCount(8);
      GridBagConstraints c = new GridBagConstraints();
      c.gridy = 0;
      c.gridx = 0;
      c.insets = new Insets(5, 5, 5, 5);
      c.anchor = GridBagConstraints.WEST;
      c.weightx = 1.0;
      c.weighty = 0.0;
      c.gridwidth = 2;
      add(includeButton, c);
      c.gridy++;
      c.insets = new Insets(5, 25, 5, 55);
      // gridy is advanced twice, which leaves row 1 empty.
      c.gridy++;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.NONE;
      // With no bundled music, an explanatory read-only text replaces the list, which is built but
      // never added.
      if (musicList.getMusicFiles().isEmpty()) {
        LocalizedTextArea text = new LocalizedTextArea(Strings.getDefaultStrings(),
            "VisualCanvasSlideShow.SlideShowMusicNotFound");
        text.setFont(label.getFont());
        text.setLineWrap(true);
        text.setOpaque(false);
        text.setWrapStyleWord(true);
        text.setEditable(false);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        add(text, c);
      } else {
        c.weightx = 1.0;
        c.fill = GridBagConstraints.BOTH;
        add(scroll, c);
      }
      c.anchor = GridBagConstraints.WEST;
      c.gridy++;
      c.weighty = 0;
      c.weightx = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridwidth = 1;
      c.insets = new Insets(5, 25, 5, 5);
      label.setPreferredSize(new Dimension(4, label.getPreferredSize().height)); // keeps long track names from
      // stretching the initial size out
      add(label, c);
      c.weightx = 0.0;
      c.fill = GridBagConstraints.NONE;
      c.gridx++;
      c.anchor = GridBagConstraints.EAST;
      c.insets = new Insets(5, 5, 5, 55);
      // Both buttons go into the same cell; Stop starts out hidden.
      add(playButton, c);
      add(stopButton, c);
      c.gridy++;
      c.anchor = GridBagConstraints.WEST;
      c.gridwidth = 2;
      c.gridx = 0;
      c.insets = new Insets(5, 25, 5, 55);
      add(chooseButton, c);
      chooseButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The file dialog is seeded with the current file unless that file is a bundled one. A
          // picked file is accepted only if its detected type is readable; otherwise an error
          // dialog names it.
          File file = getDialogFile();
          file = MiscFileDialog.openFileDialog(file, dialog.host, SimpleAudioPlayer.getFileFilter(),
              Strings.getDefaultStrings().getString("VisualCanvasSlideShow.SupportedAudioFiles"));
          if (file != null) {
            if (AudioUtilities.supportsReadingFileType(MiscIO.getFileType(file, true)))
              setSelectedFile(file, null);
            else
              MessageDialog.showErrorDialog(dialog.host, Strings.getDefaultStrings().getString(
                  "VisualCanvasSlideShow.CouldNotRead1")
                  + file.getName()
                  + Strings.getDefaultStrings().getString("VisualCanvasSlideShow.CouldNotRead2"));
          }
        }
      });
      playButton.setToolTipText(Strings.getDefaultStrings().get("pictureViewer.previewSoundTip"));
      stopButton.setToolTipText(Strings.getDefaultStrings().get("pictureViewer.stopSoundTip"));
      chooseButton.setToolTipText(Strings.getDefaultStrings().get("pictureViewer.useFileButtonTip"));
      // A list pick passes the entry's display text as the name, so setSelectedFile skips its own
      // lookup.
      list.addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          FileLabel l = (FileLabel) list.getSelectedValue();
          if (l == null)
            return;
          setSelectedFile(l.getFile(), l.getText());
        }
      });
      includeButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateEnabledState();
        }
      });
      playButton.addActionListener(soundActionListener);
      stopButton.addActionListener(soundActionListener);
      MiscAWT.equalizeButtons(new JComponent[] { playButton, stopButton });
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      updateEnabledState();
      setOpaque(false);
      chooseButton.setOpaque(false);
      includeButton.setOpaque(false);
      playButton.setOpaque(false);
      stopButton.setOpaque(false);
      stopButton.setVisible(false);
      MiscAWT.equalizeButtons(new JComponent[] { playButton, stopButton });
      load();
    }

    /**
     * Everything depends on the include box; Play also needs a file. Unchecking the box stops any
     * playing preview.
     */
    final void updateEnabledState() {
      boolean b = includeButton.isSelected();
      list.setEnabled(b);
      scroll.setEnabled(b);
      label.setEnabled(b);
      chooseButton.setEnabled(b);
      playButton.setEnabled(b && getFile() != null);
      if (!b) {
        if (sap != null) {
          try {
            sap.stop();
          } catch (Exception e) {
            // do nothing
          }
        }
      }
    }

    public File getFile() {
      return selectedFile;
    }

    public boolean isActive() {
      return includeButton.isSelected();
    }

    /**
     * Stops the preview first. With no name, it looks for a list entry with the same file, takes
     * its text as the name and selects that row, then falls back to the file's own name. Selecting
     * the row fires the list listener, which calls back into this method with a name, so the
     * lookup does not repeat. file must be non-null in that case.
     */
    public void setSelectedFile(File file, String name) {
      stopButton.doClick();
      selectedFile = file;
      if (name == null) {
        for (int i = 0; i < list.getModel().getSize(); i++) {
          FileLabel l = (FileLabel) (list.getModel().getElementAt(i));
          if (l.getFile().equals(file)) {
            name = l.getText();
            if (list.getSelectedIndex() != i)
              list.setSelectedIndex(i);
          }
        }
        if (name == null)
          name = selectedFile.getName();
      }
      Dimension d = label.getPreferredSize();
      label.setText(Strings.getDefaultStrings().get("VisualCanvasSlideShow.SelectedAudioTrack", name));
      // Caps the label at its size before the new text, so a long track name does not widen the
      // dialog.
      label.setMaximumSize(d);
      playButton.setEnabled(getFile() != null);
    }

    public boolean isDirty() {
      return false;
    }

    /**
     * The audio path is written only when a file is set, so an earlier stored path survives
     * otherwise.
     */
    public boolean save() {
      PreferenceManager.roaming.setBoolean("slideshow.audioOn", includeButton.isSelected());
      File file = getFile();
      if (file != null) {
        String s = file.getAbsolutePath();
        PreferenceManager.roaming.setString("slideshow.audioFile", s);
      }
      return true;
    }

    /**
     * Sound defaults to off. A stored file is restored only if it still exists, which also selects
     * its list row when it is a bundled track.
     */
    public void load() {
      includeButton.setSelected(PreferenceManager.roaming.getBoolean("slideshow.audioOn", false));
      String s = PreferenceManager.roaming.getString("slideshow.audioFile", null);
      if (s != null) {
        File f = new File(s);
        if (f.exists())
          setSelectedFile(f, null);
      }
      updateEnabledState();
    }

    final File getDialogFile() {
      File file = getFile();
      if (file == null)
        return null;
      // files from the bundled music folder don't seed the file dialog
      if (musicList != null && musicList.getDirectory() != null) {
        // The check is a substring test on absolute paths: with a bundled directory /app/music,
        // the file /app/music/a.mp3 gives null and /home/a.mp3 is returned.
        if ((file.getAbsolutePath().indexOf(musicList.getDirectory().getAbsolutePath()) != -1))
          return null;
        else
          return file;
      } else {
        return file;
      }
    }
  }

  /**
   * Values returned by SettingsTab.getMode(); the start thread only tests for equality with
   * AUTO_SLIDESHOW_MODE.
   */
  public static final int AUTO_SLIDESHOW_MODE = 1, MANUAL_SLIDESHOW_MODE = 0;
}
