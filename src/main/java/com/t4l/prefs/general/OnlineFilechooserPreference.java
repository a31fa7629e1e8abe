/*
 * Builds a settings panel with two checkboxes that turn online media sources on or off for the
 * file chooser, each with an italic notice label under it, and keeps them in step with the roaming
 * preference store. load checks each source's state: a source that is expired or unreachable gets
 * a disabled checkbox and a visible notice; otherwise its checkbox is enabled and checked from the
 * stored value, which defaults to true. save writes back only enabled checkboxes, so a disabled
 * source keeps whatever value was stored before. Call load before save so the enabled states
 * reflect current status.
 */
package com.t4l.prefs.general;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.novel.NovelLibraryPanel;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.MediaServer;
import com.t4l.swing.library.Pics4Learning;
import com.t4l.util.Strings;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OnlineFilechooserPreference extends
        Preference
{
  static Strings strings = Strings.getDefaultStrings();

  JCheckBox onlineResources = new JCheckBox(strings.get("prefsOnlineResources"));
  JLabel expiredLabel = new JLabel();

  JCheckBox picsResources = new JCheckBox("Pics4Learning");
  JLabel picsErrorLabel = new JLabel();

  JPanel panel;

  ApplicationFrame frame;

  boolean showOnlineResources = false;

  public OnlineFilechooserPreference(ApplicationFrame frame)
  {
    super(strings.get("Preference.OnlineMedia"), PreferenceGroup.FILECHOOSER_GROUP);

    this.frame = frame;

    // Set up tooltips
    onlineResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", strings.get("prefsOnlineResourceName")));
    picsResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", "Pics4Learning"));

    // Initialize the preference panel
    panel = new JPanel(new GridBagLayout());

    // Set up the font for the warning labels
    Font font = expiredLabel.getFont();
    // Both notice labels take their italic font from expiredLabel's base font, so they look the
    // same.
    expiredLabel.setFont(font.deriveFont(Font.ITALIC));
    picsErrorLabel.setFont(font.deriveFont(Font.ITALIC));

    // Preference check boxes
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(3,3,3,3);

    constraints.gridx = 0;
    // gridy is increased before each add, so row 0 stays empty and the four controls sit in rows 1
    // to 4 of column 0.
    constraints.gridy = 0;
    constraints.weightx = 0;
    constraints.weighty = 0;
    constraints.fill = GridBagConstraints.NONE;

    // MediaServer
    constraints.gridy++;
    constraints.insets = new Insets(3,6,3,6);

    panel.add(onlineResources, constraints);

    // MediaServer expired label
    constraints.gridy++;
    // The wider left inset of 16 indents each notice under its checkbox, which uses 6.
    constraints.insets = new Insets(3,16,3,6);

    panel.add(expiredLabel, constraints);

    // Pics4Learning
    constraints.gridy++;
    constraints.insets = new Insets(3,6,3,6);

    panel.add(picsResources, constraints);

    // Pics4Learning error label
    constraints.gridy++;
    constraints.insets = new Insets(3,16,3,6);

    panel.add(picsErrorLabel, constraints);

    // Use a pretend preference panel to put all the JComponents at the top of the preference dialog
    constraints.gridx++;
    // The filler goes in column 1 of the last row, and its weights of 1 take the panel's spare
    // space, so the controls keep their preferred size on the left.
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;
    panel.add(new JPanel(), constraints);

    // Hide the labels initially
    expiredLabel.setVisible(false);
    // The labels stay hidden until load decides whether a notice is needed.
    picsErrorLabel.setVisible(false);
  }

  @Override
  public void load() throws java.lang.Exception
  {
    // Get the days to expiration of the MediaServer
    int daysToExpiration = MediaServer.getDaysToExpiration();

    // If MediaServer has expired
    if (daysToExpiration <= 0)
    {
      // A disabled checkbox keeps its previous selection, and save skips it, so the stored value
      // is not changed.
      onlineResources.setEnabled(false);

      // If we know the status of MediaServer
      if ((MediaServer.getStatus() != MediaServer.STATUS_UNCONNECTED) &&
          (MediaServer.getStatus() != MediaServer.STATUS_UNKNOWN) &&
          (MediaServer.getStatus() != MediaServer.STATUS_ERROR))
      {
        expiredLabel.setText(strings.get("prefsOnlineResourcesExpired"));
      }

      // The status is unknown
      else
      {
        // Unconnected, unknown and error states mean expiry cannot be confirmed, so an "unknown"
        // notice is shown instead of the expired one.
        expiredLabel.setText(strings.get("prefsOnlineResourcesUnknown"));
      }

      expiredLabel.setVisible(true);
    }

    // The MediaServer hasn't expired
    else
    {
      onlineResources.setEnabled(true);

      // The stored key goes through NovelLibraryPanel.getNovelKey; if nothing is stored yet, the
      // box starts checked.
      onlineResources.setSelected(PreferenceManager.roaming.getBoolean(NovelLibraryPanel.getNovelKey(LibraryPanel.KEY_MEDIASERVER), true));

      expiredLabel.setVisible(false);
    }

    // If Pics have any problems
    if ((Pics4Learning.getStatus() == Pics4Learning.STATUS_UNCONNECTED) ||
        (Pics4Learning.getStatus() == Pics4Learning.STATUS_UNKNOWN) ||
        (Pics4Learning.getStatus() == Pics4Learning.STATUS_ERROR))
    {
      picsResources.setEnabled(false);
      picsErrorLabel.setText(strings.get("prefsOnlineResourcesPics4LearningUnknown"));
      picsErrorLabel.setVisible(true);
    }

    // We have a connection to Pics4Learning
    else
    {
      picsErrorLabel.setVisible(false);

      picsResources.setEnabled(true);
      
      picsResources.setSelected(PreferenceManager.roaming.getBoolean(NovelLibraryPanel.getNovelKey(LibraryPanel.KEY_PICS4LEARNING), true));
    }
  }

  @Override
  public boolean save() throws java.lang.Exception
  {
    // Only enabled boxes are written, so a source that is expired or unreachable keeps its saved
    // choice.
    if (onlineResources.isEnabled())
    {
      PreferenceManager.roaming.setBoolean(NovelLibraryPanel.getNovelKey(LibraryPanel.KEY_MEDIASERVER), onlineResources.isSelected());
    }

    if (picsResources.isEnabled())
    {
      PreferenceManager.roaming.setBoolean(NovelLibraryPanel.getNovelKey(LibraryPanel.KEY_PICS4LEARNING), picsResources.isSelected());      
    }

    // Always reports success; the writes above are the only effect.
    return true;
  }

  public boolean isDirty()
  {
    // Returns false whatever the checkboxes show.
    return false;
  }

  public JPanel getPanel()
  {
    return panel;
  }

  public void updatePreferenceLocale(Locale locale)
  {
    // strings is static, so the new locale applies to every instance of this class.
    strings.setLocale(locale);

    onlineResources.setText(strings.get("prefsOnlineResources"));
    onlineResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", strings.get("prefsOnlineResources")));
    // The Pics4Learning checkbox text is a fixed name, so only its tooltip is fetched again.
    picsResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", "Pics4Learning"));
  }
}
