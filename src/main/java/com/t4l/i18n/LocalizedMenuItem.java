package com.t4l.i18n;

import com.t4l.OSTricks;
import com.t4l.util.Strings;

import java.awt.Toolkit;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Extends JMenuItem to allow
 * resource-dictated changes in names of menu items.
 **/
public class LocalizedMenuItem extends JMenuItem implements Localizable {
    /**
     * Platform menu-shortcut modifier, read once at class load; every accelerator built below
     * starts from it.
     */
    static public int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

    /**
     * Locale last applied; null until the first updateLocale, so that first call is never skipped.
     */
    Locale myLocale = null;
    Strings strings;  // required resource
    String key;     // required resource
    /**
     * Appended to the displayed text only, never to the component name; may also be null.
     */
    String suffix = "";  // defaults to no suffix
    Action action = null;
    Icon   icon;    // Icon for appearance

    /**
    * Add a new menu item.
    * @param strings name resolver class handling all locales
    * @param key properties key corresponding to text
    */
    public LocalizedMenuItem( Strings strings, String key) {
        super(strings.get(key));

        this.strings = strings;
        this.key = key;
        updateLocale(strings.getLocale());
    }
    /**
    * Add a new menu item with an icon.
    * @param i    menu icon
    * @param strings properties object
    * @param key menu item label key
    */
    public LocalizedMenuItem( Icon i, Strings strings, String key) {
        super( strings.get(key), i );

        this.strings = strings;
        this.key = key;

        updateLocale(strings.getLocale());
    }

    /**
     * Create a menu item of constructed text.
     * @param strings properties object
     * @param key properties key corresponding to text
     * @param suffix text appended to each key's text
     */
    public LocalizedMenuItem( Strings strings, String key, String suffix) {
        super(strings.get(key));

        this.strings = strings;
        this.key = key;
        this.suffix = suffix;

        updateLocale( strings.getLocale() );
    }


    /**
     * Generate a menu item with a given text in current locale.
     * If language is switched, this text will change in this item.
     * @param a action to perform by user's selection
     * @param strings properties object
     * @param key already looked up proper property key.
     */
    public LocalizedMenuItem( Action a, Strings strings, String key ) {
    super (a);

        action = a;
        this.strings = strings;
        this.key = key;

        updateLocale(strings.getLocale());
    }

    /**
     * Create LocalizedMenuItem given a label and an icon.
     * @param label string for appearance
     * @param i icon to label menu item with
     * @param strings translation resources
     * @param key resources translation key
     */
    public LocalizedMenuItem( String label, Icon i, Strings strings, String key)
    {
        super(label, i);

        this.strings = strings;
        this.key = key;

        icon = i;

        updateLocale(strings.getLocale());
    }


    /**
     * Defines a <code>JMenuItem</code> with the specified text and keyboard
     * mnemonic.  If <code>mnemonic</code> is a lowercase <code>char</code>
     * and <code>text</code> contains that <code>char</code>, the first occurrence
     * of that <code>char</code> in the <code>text</code> will be underlined.  If
     * <code>mnemonic</code> is uppercase, or not a character in <code>text</code>,
     * the <code>text</code> will appear without any underlining.
     *
     * @param text  the text of the <code>JMenuItem</code>
     * @param mnemonic  the keyboard mnemonic for the <code>JMenuItem</code>
     * @param strings toolkit containing names
     * @param key resource key for access to name
     * @see Action
     * @see JMenu#setMnemonic
     */
    public LocalizedMenuItem(String text, int mnemonic, Strings strings, String key) {
        super(text,mnemonic);

        this.strings = strings;
        this.key = key;

        updateLocale(strings.getLocale());
    }

    /**
    * Retrieve property key use to retrieve name and tooltip values.
    * @return localized name's key for this button
    */
    public String getKey() {
        return key;
    }
    /**
    * If user want to change the base resource string used for this
    * menu item, then this updates the menu name and tooltip text.
    * @param k String new key for obtaining name and tooltip
    */
    public void setKey(String k) {
        key = k;
        // Refreshes at once, because updateLocale skips all work while the locale is unchanged.
        updateMenuItem(this, strings, key, suffix);
    }

    /**
    * Retrieve resource key resolver.
    * @return Strings translator used to find button name.
    */
    public Strings getStrings() {
        return strings;
    }
    /**
    * Set resource key resolver.
    * @param s New Strings object to use for filling in menu names.
    */
    public void setStrings(Strings s) {
        // No refresh here; new texts appear only on the next updateLocale with a different locale.
        strings = s;
    }
    /**
    * Used to eliminate multiple and needless locale changes
    * @return the locale last applied to this item
    */
    public Locale getLocale() {
        // Returns the locale recorded by updateLocale rather than the component's own locale.
        return myLocale;
    }

    /**
     * once menu has a resources key, converts tooltip, shortcut, and name
     * @param menu JMenuItem
     * @param strings Strings
     * @param key String
     * @param suffix text appended to the name, may be null
     */
    static public void updateMenuItem(JMenuItem menu, final Strings strings, final String key, final String suffix)
    {
        // The name must be set first: the mnemonic fallback in updateMenuShortcut reads the text
        // just set.
        updateMenuName(menu, strings,key, suffix);
        updateMenuShortcut(menu, strings, key);
        updateMenuTooltip(menu, strings, key);
    }

    /**
     * Update the tooltip for this menu.
     * @param menu JMenuItem
     * @param strings Strings
     * @param key String
     */
    static public void updateMenuTooltip(final JMenuItem menu, final Strings strings, final String key)
    {
    String toolTipKey;
    String tooltip;

        // The tip is only replaced when the item already shows a non-empty one. An item without a
        // tip never gains one here, and a missing "Tip" resource keeps the old text.
        if ( menu.getToolTipText() != null && ( menu.getToolTipText().length() > 0) ) {
            toolTipKey = key + "Tip";     // key to access key's ToolTip

            tooltip = strings.get(toolTipKey);
            if (tooltip != null)
                menu.setToolTipText(tooltip);

            }
    }

    /**
     * Re-assign menu's keyboard shortcut and mnemonic based on new locale.
     * @param menu JMenuItem
     * @param strings Strings for internationalization
     * @param key String
     */
    static public void updateMenuShortcut(final JMenuItem menu, final Strings strings, final String key)
    {
    String shortcutKey;
    String shortcut;
    KeyStroke ks;

        // Resource "<key>Shortcut" holds an optional leading '*', then the key character; anything
        // after that adds Shift. So "*S" gives the menu mask plus S, and "S+" gives the menu mask
        // plus Shift plus S.
        shortcutKey = key + "Shortcut";
        shortcut = strings.get( shortcutKey );

        if (shortcut != null && shortcut.length() > 0) {
        int cursor = 0;
        char c;
        int     extraMask = 0;

            // a leading '*' is skipped
            if (shortcut.charAt(cursor) == '*') {
                ++cursor;
            }

            c = shortcut.charAt(cursor);
            // If the character does not parse to a keystroke, ks is null and no mnemonic is set
            // from it.
            ks = KeyStroke.getKeyStroke(c+"");

            // Mnemonics are assigned only on Windows and Linux.
            if (OSTricks.usingWindows || OSTricks.usingLinux) {
                if (ks != null) {
                    int keyCode = ks.getKeyCode();
                    menu.setMnemonic(keyCode);
                }
            }

            // any characters after the shortcut key add modifier bit 1 (Shift)
            if (shortcut.length() > cursor+1)
                extraMask = 1;

            // Menus get no accelerator, only plain menu items do.
            if (menu instanceof JMenuItem) {
                // JMenu.setAccelerator throws an Error, so menus must never reach the else branch.
                if ( menu instanceof JMenu ) {
                    // no action
                }
                else {  // JMenuItem
                    // The char widens to an int key code, so it works only where its code equals a
                    // VK_ constant: 'S' is 83, which is VK_S. Adding 1 sets the Shift bit of the
                    // modifiers.
                    menu.setAccelerator( KeyStroke.getKeyStroke( c, shortcutKeyMask + extraMask ) );
                }
            }
        }

        // Everything below is the mnemonic pass, which only runs on Windows and Linux.
        if (!(OSTricks.usingWindows || OSTricks.usingLinux))
            return;

        // A "<key>Mnemonic" resource wins; otherwise the first character of the current text is
        // tried, so "Open" gives VK_O. When neither parses, the mnemonic set from the shortcut
        // stays.
        shortcutKey = key + "Mnemonic";
        shortcut = strings.get( shortcutKey );
        ks = null;

        if (shortcut != null)
            ks = KeyStroke.getKeyStroke(shortcut);
        else
        if (menu.getText() != null && "".equals(menu.getText()) == false )
            ks = KeyStroke.getKeyStroke( menu.getText().substring(0,1) );

        if (ks != null) {
            int keyCode = ks.getKeyCode();
            menu.setMnemonic(keyCode);
        }
    }

    /**
     * Name the menu given ordinary key and guaranteed unique name-passing key
     * @param menu menu we're naming
     * @param strings resource locator
     * @param key String
     * @param suffix text appended to the displayed name, may be null
     */
    static public void updateMenuName(JMenuItem menu, final Strings strings, final String key, final String suffix)
    {
    String         text;

        // A "<key>Menu" entry lets a menu carry a different label than other uses of the same key.
        text = strings.get(key + "Menu");     // use Menu text to localize menu!
        if (text == null) {
            text = strings.get(key);      // use regular item text
        }

        if (text != null)
        {
            if (suffix != null) {
                menu.setText( text + suffix );
            }
            else {
                menu.setText( text );
            }
            // The component name gets the text without the suffix.
            menu.setName( text );
        }
        else {
            // With no resource the key itself is shown, so the gap is visible in the menu.
            System.out.println("Missing resource key: " + key);

            if (suffix != null)
                menu.setText( key + suffix );
            else
                menu.setText( key );
            menu.setName( key );
        }

        // Actions whose "opensDialog" value is true get the "openDialogSuffix" text; the value
        // must be a Boolean or the cast fails. The endsWith test keeps repeated updates from
        // appending it twice.
        Action a = menu.getAction();
        if (a != null)
            if (a.getValue("opensDialog") != null)
                if ((Boolean)a.getValue("opensDialog"))
                {
                    text = menu.getText();
                    String openDialogSuffix = strings.get("openDialogSuffix");
                    if (openDialogSuffix != null && !text.endsWith(openDialogSuffix))
                    {
                        text += openDialogSuffix;
                        menu.setText(text);
                    }
                }
    }


    /**
    * Internal routine called to update the item's text, shortcut and
    * ToolTipText in the new destination Locale.
    * Supposed to have resource key loaded upon object construction.
    * @param l new Locale to begin using
    */
    public void updateLocale(Locale l)
    {
    	// Nothing is redone when l equals the locale last applied. myLocale is read back from the
    	// resolver, so later calls compare against what the resolver actually holds.
    	if (strings != null && key != null && l.equals(myLocale) == false) {
	    	strings.setLocale(l);
	        myLocale = strings.getLocale();
	        updateMenuItem(this,strings, key, suffix);
    	}
    }

    /**
     * Create a new menu item with the same action or key, icon and mnemonic.
     * @return copy LocalizedMenuItem
     * @throws CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException
    {
    // The copy is built from action or key and suffix only; icon and mnemonic are then copied over whatever
    // its own constructor resolved.
    LocalizedMenuItem retval;
        if (action != null)
            retval =  new LocalizedMenuItem( action, strings, key );
        else
            retval =  new LocalizedMenuItem( strings, key, suffix );

        if (this.getIcon() != null)
            retval.setIcon( this.getIcon() );

        if (this.getMnemonic() != -1)
            retval.setMnemonic( this.getMnemonic() );

        return retval;
    }
}
