package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JSeparator;

/**
 * Extends JMenu to add automatic translation capabilities of
 * the menu title.
 **/
public class LocalizedMenu extends JMenu implements Localizable {
   /**
    * Platform menu-shortcut modifier, read once from the default toolkit when the class loads.
    */
   static public int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

   Strings strings; // resource resolver for the menu texts
   String key;      // resource key of the menu name
   Action action = null;

   boolean tearoff = false;

    /**
     * Create a menu for use as a local menu (popup) menu.
     *
     * @param strings resources to control localization
     * @param key resource key for menu name
     * @see com.t4l.i18n.Localizable
     */
    public LocalizedMenu(Strings strings, String key)
    {
        // The resolved text is only the starting label; updateLocale below replaces it with the
        // "<key>Menu" resource when one exists.
        super( strings.get(key) );

        this.strings = strings;
        this.key = key;

        // Both fields are assigned before this call, so the null guard in updateLocale passes and
        // name, mnemonic and tooltip are applied now.
        updateLocale(strings.getLocale());
    }

    /**
     * Create a menu from a given action and resources to control titles.
     *
     * @param action action backing the menu
     * @param strings resources to control localization
     * @param key resource key for menu name
     * @see com.t4l.i18n.Localizable
     */
    public LocalizedMenu( Action action, Strings strings, String key ) {
        // The label first comes from the action; the resource lookup in updateLocale then
        // overrides it.
        super(action);

        this.action = action;
        this.strings = strings;
        this.key = key;

        updateLocale(strings.getLocale());
    }

    /**
     * Create a menu with an initial text and tear-off setting.
     * @param r String - initial menu text
     * @param tearOff boolean - whether the menu can be torn off
     * @param strings resources to control localization
     * @param key String - resource key for menu name
     */
    public LocalizedMenu( String r, boolean tearOff, Strings strings, String key ) {
        super(r,tearOff);

        this.strings = strings;
        this.key = key;

        // Kept so clone can rebuild a menu with the same tear-off setting.
        this.tearoff = tearOff;

        updateLocale(strings.getLocale());
    }

    /**
    * Get the String used to obtain the translation of the menu
    * label and tooltip text.
    * @return key to use for resolving this menu's name and tip
    */
    public String getKey() {
        return key;
    }
    /**
     * Set the String used to obtain the translation of the menu
     * label and tooltip text.
     * @param k String base key of menu labels and tip labels
     */
    public void setKey(String k) {
        key = k;
    }
    /**
     * Retrieve the resource key resolver strings for current menu.
     * @return current resource resolver
     */
    public Strings getStrings() {
        return strings;
    }
    /**
     * Set the resource key resolver for use in menu translations.
     * @param s Strings new resource resolver
     */
    public void setStrings(Strings s) {
        strings = s;
    }

    /**
    * Update the menu name, shortcut and tooltip according to localization.
    * @param l new Locale to use from now on
    */
    public void updateLocale(Locale l)
    {
        // Early Construction called with no setup yet!
        if (strings == null || key == null) {
            return;
        }

        strings.setLocale(l);

        // A null suffix means the name is used as is. Being a JMenu, this menu gets a mnemonic on
        // Windows and Linux but never an accelerator.
        LocalizedMenuItem.updateMenuItem(this, strings, key,null);
    }

    /**
     * Create a duplicate menu (and sub-menu) in the GUI.  This is useful
     * if the same menu must be put in multiple windows.
     */
    public Object clone() throws CloneNotSupportedException
    {
    LocalizedMenu   retval;

        // Rebuild from the action when there is one, otherwise from the current text; either way
        // the copy's constructor re-resolves its label from key.
        if (action != null)
            retval = new LocalizedMenu( action, strings, key);
        else
            retval = new LocalizedMenu( getText(), tearoff, strings, key);

        // Children are copied one by one because a Swing component can have only one parent.
        // Sub-menus recurse. Any type not handled below is reported and left out, so the copy can
        // have fewer entries.
        int numItems = getMenuComponentCount();
        for (int i=0; i < numItems; i++) {
        Component   priorItem = getMenuComponent(i);
            if (priorItem instanceof LocalizedMenu) {
                LocalizedMenu lm = (LocalizedMenu)priorItem;
                retval.add( (LocalizedMenu)lm.clone() );
            }
            else
            if (priorItem instanceof LocalizedMenuItem) {
                LocalizedMenuItem lmi = (LocalizedMenuItem)priorItem;
                retval.add( ( LocalizedMenuItem)lmi.clone() );
            }
            else
            if (priorItem instanceof LocalizedCheckBoxMenuItem) {
                LocalizedCheckBoxMenuItem lcbmi = (LocalizedCheckBoxMenuItem)priorItem;
                retval.add( (LocalizedCheckBoxMenuItem)lcbmi.clone() );
            }
            else // JSeparator
            if (priorItem instanceof JSeparator) {
              JSeparator js = (JSeparator)priorItem;
              // A fresh separator with the same orientation stands in for the original.
              retval.add( new JSeparator( js.getOrientation() ) );
            }
            else {
               System.err.println( "Unable to clone type: " + priorItem );
            }
        }
        return retval;
    }

 }
