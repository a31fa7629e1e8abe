package com.t4l.prefs.general;

import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.MediaServer;
import com.t4l.swing.library.Pics4Learning;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Library-group counterpart of the file chooser page. It uses the LibraryPanel keys directly,
 * takes its defaults from the frame, and has no expiration check.
 */
public class OnlineLibraryPreference extends Preference
{
  static Strings strings = Strings.getDefaultStrings();

  JCheckBox onlineResources = new JCheckBox(strings.get("prefsOnlineResources"));
  JLabel onlineErrorLabel = new JLabel();

  JCheckBox picsResources = new JCheckBox("Pics4Learning");
  JLabel picsErrorLabel = new JLabel();

  JPanel panel;
  Icon warningIcon;
  ApplicationFrame frame;

  boolean showOnlineResources = false;

  public OnlineLibraryPreference(ApplicationFrame frame)
  {
    super(strings.get("Preference.OnlineMedia"), PreferenceGroup.LIBRARY_GROUP);

    this.frame = frame;

    // Get the warning icon
    warningIcon = Tech4Learning.getIcon("resources/warning.gif");

    // Set up tooltips
    onlineResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", strings.get("prefsOnlineResourceName")));
    picsResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", "Pics4Learning"));

    // Initialize the preference panel
    panel = new JPanel(new GridBagLayout());

    // Set up the icon to warn the status of the MediaServer and Pics4Learning
    onlineErrorLabel.setIcon(warningIcon);
    picsErrorLabel.setIcon(warningIcon);

    // Preference check boxes
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    // All controls share row 0, with each check box in one column and its icon label in the next.
    c.insets = new Insets(3,3,3,0);

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.NONE;

    // MediaServer
    c.insets = new Insets(3,3,3,0);

    panel.add(onlineResources,c);
    c.gridx++;
    // Zero inner insets keep each warning icon against its check box.
    c.insets = new Insets(3,0,3,6);
    panel.add(onlineErrorLabel,c);
    c.gridx++;

    // Pics4Learning
    c.insets = new Insets(3,6,3,0);

    panel.add(picsResources,c);
    c.gridx++;
    c.insets = new Insets(3,0,3,3);

    panel.add(picsErrorLabel,c);

    // Use a pretend preference panel to put all the JComponents at the top of the preference dialog
    c.gridx++;
    c.gridy++;
    c.weightx = 1;
    // The filler takes the spare width so the controls stay at the left. In the row below, with
    // weighty 1, it takes the spare height so the controls stay at the top.
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    panel.add(new JPanel(),c);

    // Hide the labels initially
    onlineErrorLabel.setVisible(false);
    picsErrorLabel.setVisible(false);
  }

  @Override
  public void load() throws java.lang.Exception
  {
    // If MediaServer has any problems
    if ((MediaServer.getStatus() == MediaServer.STATUS_UNCONNECTED) ||
        (MediaServer.getStatus() == MediaServer.STATUS_UNKNOWN) ||
        (MediaServer.getStatus() == MediaServer.STATUS_ERROR))
    {
      // Availability here depends only on the status, and any of these three states disables the
      // box.
      onlineResources.setEnabled(false);

      // Display the error label
      onlineErrorLabel.setToolTipText(strings.get("prefsOnlineResourcesUnknown"));
      onlineErrorLabel.setVisible(true);
    }

    // We have a connection to the MediaServer
    else
    {
      onlineResources.setEnabled(true);

      // The default for a missing value comes from the frame, not a fixed true.
      onlineResources.setSelected(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_MEDIASERVER,
          frame.getMediaLibraryDefaultState(LibraryPanel.KEY_MEDIASERVER)));

      onlineErrorLabel.setVisible(false);
    }

    // If Pics have any problems
    if ((Pics4Learning.getStatus() == Pics4Learning.STATUS_UNCONNECTED) ||
        (Pics4Learning.getStatus() == Pics4Learning.STATUS_UNKNOWN) ||
        (Pics4Learning.getStatus() == Pics4Learning.STATUS_ERROR))
    {
      picsResources.setEnabled(false);

      // Display the error label
      picsErrorLabel.setToolTipText(strings.get("prefsOnlineResourcesPics4LearningUnknown"));
      picsErrorLabel.setVisible(true);
    }

    // We have a connection to Pics4Learning
    else
    {
      picsErrorLabel.setVisible(false);

      picsResources.setEnabled(true);

      picsResources.setSelected(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_PICS4LEARNING,
          frame.getMediaLibraryDefaultState(LibraryPanel.KEY_PICS4LEARNING)));
    }
  }

  @Override
  public boolean save() throws java.lang.Exception
  {
    // Only enabled boxes are saved, so an unreachable source keeps its stored value.
    if (onlineResources.isEnabled())
    {
      PreferenceManager.roaming.setBoolean(LibraryPanel.KEY_MEDIASERVER, onlineResources.isSelected());
    }

    if (picsResources.isEnabled())
    {
      PreferenceManager.roaming.setBoolean(LibraryPanel.KEY_PICS4LEARNING, picsResources.isSelected());
    }

    return true;
  }

  public boolean isDirty()
  {
    return false;
  }

  public JPanel getPanel()
  {
    return panel;
  }

  public void updatePreferenceLocale(Locale locale)
  {
    // The error tooltips are set only in load and keep the previous language until load runs
    // again.
    strings.setLocale(locale);

    onlineResources.setText(strings.get("prefsOnlineResources"));
    onlineResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", strings.get("prefsOnlineResources")));
    picsResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", "Pics4Learning"));
  }
}
