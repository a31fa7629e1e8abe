/*
 * Keeps a toolbar button's label and tooltip in step with a Strings table: each constructor hands
 * its visual arguments to ToolbarButton, then init stores the table and key and applies the
 * table's current locale. updateLocale looks up the label under key+"Button", key+"Menu", then the
 * bare key, and the tooltip under key+"Tip", falling back to the action's short description.
 * setKey and setStrings only store values, so a caller that changes either must call updateLocale
 * afterwards to see new text.
 */
package com.t4l.i18n;

import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;

public class LocalizedToolbarButton
    extends ToolbarButton
    implements Localizable {
  /*
   * Fields ---------------------------------------------------------------
   */

  Strings strings;
  String key;

  /*
   * Constructors: defer to parent with string, key constructors doing
   * updateLocale() ---------------------------------------------------
   */

  public LocalizedToolbarButton(Action action, Strings strings, String key) {
    super(action);

    init(strings, key);
  }

  /**
   * Runs last in every constructor, so localized text replaces what the parent set; strings must
   * be non-null here, because its locale is read before updateLocale's null check.
   */
  private void init(Strings strings, String key) {
    this.strings = strings;
    this.key = key;
    updateLocale(strings.getLocale());
  }

  public LocalizedToolbarButton(Action action, int inset,
                                boolean borderAlwaysPainted, boolean toggle,
                                boolean minimizeInSmallScreenMode,
                                Strings strings, String key) {
    super(action, inset, borderAlwaysPainted, toggle, minimizeInSmallScreenMode);

    init(strings, key);
  }

  public LocalizedToolbarButton(String imageFile, String text,
                                String tip, Strings strings, String key) {
    super(imageFile, text, tip);

    init(strings, key);
  }

  public LocalizedToolbarButton(String imageFile, String text,
                                String tip, int inset,
                                boolean borderAlwaysPainted, boolean toggle,
                                Strings strings, String key) {
    super(imageFile, text, tip, inset, borderAlwaysPainted, toggle);

    init(strings, key);
  }

  public LocalizedToolbarButton(Icon icon, String tip, Strings strings,
                                String key) {
    super(icon, tip);

    init(strings, key);
  }

  public LocalizedToolbarButton(Icon icon, String text, String tip,
                                Strings strings, String key) {
    super(icon, text, tip);

    init(strings, key);
  }

  public LocalizedToolbarButton(Icon icon, String text, String tip,
                                int inset, boolean borderAlwaysPainted,
                                boolean toggle, Strings strings,
                                String key) {
    super(icon, text, tip, inset, borderAlwaysPainted, toggle);

    init(strings, key);
  }

  /*
   * Operations -----------------------------------------------------------
   */

  public void setKey(String key) {
    // Only stores the key; the displayed text changes at the next updateLocale call.
    this.key = key;
  }

  public void setStrings(Strings strings) {
    this.strings = strings;
  }

  public void updateLocale(Locale locale) {

    // Without both a table and a key there is nothing to look up, so the button keeps its current
    // text and tooltip.
    if (strings == null || key == null) {
      return;
    }

    // Changes the locale of the Strings object itself, which any other holder of the same object
    // also sees.
    strings.setLocale(locale);

    // Example: for key "open" the label tries "openButton", then "openMenu", then "open"; if all
    // three are missing the current text is kept.
    String claim = strings.get(key + "Button");

    if (claim == null) {
      claim = strings.get(key + "Menu");
    }

    if (claim == null) {
      claim = strings.get(key);
    }

    if (claim != null) {
      setText(claim);
    }

    // Unlike the label, the tooltip is always set: with no "Tip" entry and no action description,
    // null is passed, which removes the tooltip.
    claim = strings.get(key + "Tip");

    if (claim == null) {
      final Action a = getAction();

      if (a != null) {
        claim = (String)a.getValue(Action.SHORT_DESCRIPTION);
      }
    }

    setToolTipText(claim);

    // Items of an attached popup menu are localized to the same locale.
    if (getPopupMenu() != null) {
      Localization.update(getPopupMenu(), locale);
    }
  }
}
