package com.t4l.prefs;

import com.t4l.doc.Saveable;
import com.t4l.i18n.Localizable;

import java.awt.Window;
import java.util.Locale;

import javax.swing.JPanel;

/**
 *
 * Base class for preferences.  Each <code>Preference</code> belongs to a
 * <code><A HREF="PreferenceGroup.html">PreferenceGroup</A></code>.
 *
 * All <code>Preference</code> objects also have a panel which will be displayed
 * in the User Interface of this program.  The panel will be contained in a <code><A HREF="PreferenceDialog.html">PreferenceDialog</A></code>.
 *
 *
 * @see PreferenceManager
 * @see PreferenceDialog
 */
public abstract class Preference implements Saveable, Localizable {
  /**
   * Save order in PreferenceDialog.save is HIGH, then MED, then LOW; a preference returning any
   * other value is not saved there.
   */
  public static int HIGH_PRIORITY = 0;
  public static int MED_PRIORITY = 1;
  public static int LOW_PRIORITY = 2;

  public static final String FONT_DEFAULT = "textbox.font.default";
  public static final String FONTSIZE_DEFAULT = "textbox.fontsize.default";
  public static final String ALIGNMENT_DEFAULT = "textbox.alignment.default";

  protected String name;
  protected PreferenceGroup group;
  /**
   * PreferenceDialog.showDialog sets this before it calls load, so load and the panel can open
   * modal windows on it.
   */
  Window host;

  public Preference(String name, PreferenceGroup group) {
    this.name = name;
    this.group = group;
  }

  /**
   * The name is the group's localized name at construction time. It changes on a later locale
   * change only if updatePreferenceLocale sets it again.
   */
  public Preference(PreferenceGroup group) {
    this.name = group.getLocalizedName();
    this.group = group;
  }

  public String getName() {
    return name;
  }

  public PreferenceGroup getGroup() {
    return group;
  }

  /**
   * Returns the window capable of containing this preference in a panel.
   * This is useful if preferences need to open other windows in a modal fashion.
   */
  public Window getHost() {
    return host;
  }

  /**
   * Sets the window capable of containing this preference in a panel.
   * This is useful if preferences need to open other windows in a modal fashion.
   */
  public void setHost(Window host) {
    this.host = host;
  }


  public abstract void load() throws Exception;
  public abstract JPanel getPanel();



  /**
   * Updates the natural language of the shared preference groups.
   */
  public static final void updateStaticLocale(Locale l) {
    // These shared groups are updated before any single preference, so preference code can rely on
    // their new names.
    PreferenceGroup.GENERAL_GROUP.updateLocale(l);
    PreferenceGroup.PROXY_GROUP.updateLocale(l);
    PreferenceGroup.LIBRARY_GROUP.updateLocale(l);
    PreferenceGroup.SPELLCHECK_GROUP.updateLocale(l);
    PreferenceGroup.TEXT_GROUP.updateLocale(l);
    PreferenceGroup.LANGUAGE_GROUP.updateLocale(l);
    PreferenceGroup.ACCESSIBILITY_GROUP.updateLocale(l);
    PreferenceGroup.RESET_GROUP.updateLocale(l);
  }



  /**
   * Calls <A HREF="#updateStaticLocale(java.util.Locale)">updateStaticLocale(l)</A> and <A HREF="#updatePreferenceLocale(java.util.Locale)">updatePreferenceLocale(l)</A>
   */
  public final void updateLocale(Locale l) {
    updateStaticLocale(l);
    this.updatePreferenceLocale(l);
  }


  /**
   * Called to update any natural language data for an individual preference.  <A HREF="#updateStaticLocale(java.util.Locale)">updateStaticLocale(l)</A> is always called before this method.
   */
  public abstract void updatePreferenceLocale(Locale l);


  /**
   * Preferences with HIGH_PRIORITY are saved first, then MED_PRIORITY, then LOW_PRIORITY.
   */
  public int getPriority() {
    return MED_PRIORITY;
  }
}
