/*
 * Builds Swing actions, toolbar buttons, popup menus and menu items from string resource keys,
 * taking labels, tooltips, shortcuts and icons from the default Strings table. makeAction creates
 * a DefaultAction wired to the shared ActionListener and stores its key under RESOURCE_NAME. Every
 * other builder reads that key back to find variants such as key+"Button", key+"Menu",
 * key+"Popup", key+"Tip", key+"Contextual" and key+"Shortcut". Most builders hold
 * synchronizationLock, which also guards useMenuIcons and menuItemTable, so setUsingMenuIcons can
 * add or strip icons on the menu items recorded so far.
 */
package com.t4l.util;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.EmptyIcon;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.swing.FixedPopupMenu;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.ToolbarWidget;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicMenuItemUI;

public abstract class ActionList {
    /**
     * Platform menu shortcut modifier from the AWT toolkit; updateJMenuItem adds it to every
     * accelerator it builds.
     */
    public static int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

    private static final String CONTEXTUAL_NAME = "contextual menu item name";
    /**
     * Action property key under which makeAction stores the resource key; the toolbar builders
     * throw when an action lacks it.
     */
    public static final String RESOURCE_NAME = "resource name";

    /**
     * Monitor for the builders and the icon state; Java monitors are reentrant, so
     * makeToolbarPopup can call makeToolbarButton while already holding it.
     */
    protected final Object synchronizationLock = new Object();

    /**
     * Set by a field initializer, so getPopupArrowIcon runs before any subclass constructor body
     * and must not rely on subclass fields.
     */
    public final ImageIcon popupArrow = getPopupArrowIcon();

    /**
     * Appended to the label of items whose action opens a dialog.
     */
    public final String openDialogSuffix = Strings.getDefaultStrings().get("openDialogSuffix");

    public abstract ImageIcon getPopupArrowIcon();

    /** The path of this list's resources, e.g. "com/t4l/frames/resources/actionlist". */
    public abstract String getResourceFilePath();

    boolean useMenuIcons = false;

    /**
     * Every action made by makeAction is added here.
     */
    private Vector registeredActions = new Vector();

    final ActionListener actionListener;

    /**
     * The listener given here is handed to each action that makeAction creates afterwards.
     */
    public ActionList(boolean useMenuIcons, ActionListener actionListener) {
        this.useMenuIcons = useMenuIcons;
        this.actionListener = actionListener;
        // iterate over the registered actions and give each the ActionListener
        for (int i=0; i<registeredActions.size(); i++) {
            ((DefaultAction) registeredActions.get(i)).setActionListener(actionListener);
        }
    }

    /**
     * Makes an AbstractAction for the resource key and registers it with this list's ActionListener.
     */
    public AbstractAction makeAction(String resource,String defaultIconPath) {
        // defaultIconPath must be a relative path to an image, e.g. Image/Stylesheet.gif

        synchronized(synchronizationLock) {

            DefaultAction action=null;
            String name = Strings.getDefaultStrings().get(resource);

            ImageIcon defaultIcon=null;
            // A null path skips all lookups and gives a blank EmptyIcon.
            if (defaultIconPath==null) {
                //get an empty icon instead
                defaultIcon = new EmptyIcon(32,2);
            }
            else {
                String iconPath = null;

                // Low-resolution mode and Mac each use a variant file next to the given one, so
                // the path is split into directory and file name to build it.
                if (Application.LOW_RESOLUTION_MODE || OSTricks.usingMac) {

                    // break apart defaultIconPath
                    String directory = "";
                    String filename = "";
                    String extension = "";
                    int lastSlash = defaultIconPath.lastIndexOf("/");
                    // With no slash the whole path is the file name and the directory stays empty,
                    // so "Stylesheet.gif" becomes "smaller/Stylesheet.gif" or "macStylesheet.gif".
                    if (lastSlash==-1) {
                        filename = defaultIconPath;
                    }
                    else {
                        // The directory keeps its trailing slash, so "Image/Stylesheet.gif" splits
                        // into "Image/" and "Stylesheet.gif".
                        directory = defaultIconPath.substring(0,lastSlash+1);
                        filename =  defaultIconPath.substring(lastSlash+1);
                    }

                    // Low-resolution mode is checked first, so on a Mac in that mode the
                    // "smaller/" variant wins, e.g. "Image/smaller/Stylesheet.gif".
                    if (Application.LOW_RESOLUTION_MODE) {
                        iconPath = directory+"smaller/"+filename;
                    }
                    else if (OSTricks.usingMac) {
                        iconPath = directory+"mac"+filename; // "Image/Stylesheet.gif" ==> "Image/macStylesheet.gif"
                    }

                }

                // A NullPointerException from the lookup is swallowed and leaves defaultIcon null,
                // which sends control on to the plain path below.
                if (iconPath!=null) {
                    try {
                        defaultIcon = Tech4Learning.getIcon(iconPath);
                    }
                    catch (NullPointerException e) {    }
                }
                // Reached when no variant was tried or the variant gave no icon.
                if (defaultIcon==null) {
                    try {
                        defaultIcon = Tech4Learning.getIcon(defaultIconPath);
                    }
                    catch (NullPointerException e) {    }
                }
                // When both lookups fail, the path is reported on standard error and a blank icon
                // is used, so the action never gets a null icon.
                if (defaultIcon==null) {
                    System.err.println("The icon path \""+defaultIconPath+"\" didn't link to a valid URL.");
                    defaultIcon = new EmptyIcon(32,2);
                }
            }

            if (defaultIcon!=null) // this really should not happen
                defaultIcon.setDescription(name);

            action = new DefaultAction(name,defaultIcon);
            action.setActionListener(actionListener);
            registeredActions.add(action);

            // A key+"Tip" string, e.g. "saveTip" for "save", replaces the name as the short
            // description; without one the name itself is used.
            String description = Strings.getDefaultStrings().get(resource+"Tip");

            if (description!=null)
                name = description;

            action.putValue(Action.SHORT_DESCRIPTION,name);
            // Stored so later builders can find the key's label, tooltip and shortcut variants
            // from the action alone.
            action.putValue(RESOURCE_NAME,resource);
            return action;
        }

    }

    /**
     * Returns the description associated with the resource key.
     */
    public String getShortDescription(String key) {
        // Reads the key as given, with no "Tip" suffix added.
        return Strings.getDefaultStrings().get(key);
    }

    /**
     * Maps each menu item passed through updateJMenuItem to its action's small icon; items whose
     * action has no small icon are never entered, so setUsingMenuIcons leaves them alone.
     */
    public Hashtable menuItemTable = new Hashtable();

    public void setUsingMenuIcons(boolean useMenuIcons) {
        synchronized (synchronizationLock) {
            this.useMenuIcons = useMenuIcons;

            // Turning icons on restores each recorded icon; turning them off clears the icon of
            // every recorded item.
            if (this.useMenuIcons) {
                Enumeration e = menuItemTable.keys();
                while (e.hasMoreElements()) {
                    JMenuItem item = (JMenuItem) e.nextElement();
                    ImageIcon smallIcon = (ImageIcon) menuItemTable.get(item);
                    item.setIcon(smallIcon);
                }
            }
            else {
                Enumeration e = menuItemTable.keys();
                while (e.hasMoreElements()) {
                    JMenuItem item = (JMenuItem) e.nextElement();
                    item.setIcon(null);
                }
            }
        }
    }

    public boolean isUsingMenuIcons() {
        synchronized (synchronizationLock) {
            return useMenuIcons;
        }
    }

    /**
     * Same as the five-argument form with minimizeInSmallScreenMode false.
     */
    public final ToolbarButton makeToolbarPopup(AbstractAction item,AbstractAction[] popup,boolean[] opensDialog,boolean small) {
        return makeToolbarPopup(item, popup, opensDialog, small, false);
    }

    /**
     * The main button is built with toggle false, then one menu item per popup action; opensDialog
     * is indexed in step with popup, so it must be at least as long.
     */
    public ToolbarButton makeToolbarPopup(AbstractAction item,AbstractAction[] popup,boolean[] opensDialog,boolean small,boolean minimizeInSmallScreenMode) {
       synchronized (synchronizationLock) {
           ToolbarButton button = makeToolbarButton(item,small,false,minimizeInSmallScreenMode);

           JPopupMenu menu = new FixedPopupMenu(button.getName());

           JMenuItem[] items = new JMenuItem[popup.length];
           for (int i=0; i<items.length; i++) {
               // A null key skips the "Popup" text override below, and the tooltip lookup then
               // concatenates to "nullTip".
               String key = (String) popup[i].getValue(RESOURCE_NAME);

               items[i] = new LocalizedMenuItem(popup[i],Strings.getDefaultStrings(),key);


               // On Windows each item gets a BasicMenuItemUI whose installDefaults re-reads the
               // accelerator font from "MenuItem.acceleratorFont", and the item font is set from
               // "Menu.font".
               if (OSTricks.usingWindows) { // patch needed to get the font to look good.
                   items[i].setUI(new BasicMenuItemUI() {
                       protected void installDefaults() {
                        super.installDefaults();
                        String prefix = "MenuItem";
                        acceleratorFont = UIManager.getFont(prefix + ".acceleratorFont");
                    }
                   });
                   items[i].setFont(UIManager.getFont("Menu.font"));
               }



               if (key!=null) {
                   String  name = Strings.getDefaultStrings().get(key+"Popup");

                   if (name!=null) {
                       items[i].setText(name);
                   }
               }
               // Tooltip precedence: key+"Tip", then the action's short description.
               String name = Strings.getDefaultStrings().get(key+"Tip");
               if (name==null) {
                   name = (String) popup[i].getValue(Action.SHORT_DESCRIPTION);
               }
               items[i].setToolTipText(name);

               // The suffix is added only when the text doesn't already end with it, so it is
               // never doubled.
               if (opensDialog[i]) {
                   String string = items[i].getText();
                   if (!string.endsWith(openDialogSuffix)) {
                       string+=openDialogSuffix;
                   }
                   items[i].setText(string);
               }
                menu.add(items[i]);
           }
           button.setPopupMenu(menu);
           return button;
       }
    }

    public final ToolbarButton makeToolbarButton(AbstractAction action,boolean smallButton,boolean toggle){
        return makeToolbarButton(action, smallButton, toggle, false);
    }

    public ToolbarButton makeToolbarButton(AbstractAction action,boolean smallButton,boolean toggle,boolean minimizeInSmallScreenMode) {

       // Normal buttons get an inset of 5, small ones 2.
       int inset = 5;
       if (smallButton) {
           inset = 2;
       }
       return makeToolbarButton(action, toggle, inset, minimizeInSmallScreenMode);
    }

    public ToolbarButton makeToolbarButton(AbstractAction action,boolean toggle,int inset,boolean minimizeInSmallScreenMode) {
        synchronized (synchronizationLock) {
            String key = (String) action.getValue(RESOURCE_NAME);

            ToolbarButton button = new LocalizedToolbarButton(action,inset,false,toggle,minimizeInSmallScreenMode,Strings.getDefaultStrings(),key);

            // The button is constructed before this check, so a missing key throws only after
            // construction and the button is discarded.
            if (key==null)
                throw new IllegalArgumentException("Could not create a ToolbarButton with the AbstractAction provided: there was no resource key available.");

            // Label precedence: key+"Button", then key+"Menu", then the bare key; e.g. for "save"
            // with only "saveMenu" defined, that text is shown.
            String name = Strings.getDefaultStrings().get(key+"Button");
            if (name==null)
                name = Strings.getDefaultStrings().get(key+"Menu");
            if (name==null)
                name = Strings.getDefaultStrings().get(key);
            button.setText(name);

            name = Strings.getDefaultStrings().get(key+"Tip");
            if (name==null)
                name = (String) action.getValue(Action.SHORT_DESCRIPTION);
            button.setToolTipText(name);
            return button;
        }
    }

    /**
     * Unlike makeToolbarPopup, items here are plain JMenuItems with no tooltip override, and the
     * suffix is appended without checking whether the text already ends with it.
     */
    public ToolbarWidget makeToolbarWidgetPopup(AbstractAction item,AbstractAction[] popup,boolean[] opensDialog) {
       synchronized (synchronizationLock) {
           ToolbarWidget button = makeToolbarWidgetButton(item,false);

           JPopupMenu menu = new FixedPopupMenu(button.getName());

           JMenuItem[] items = new JMenuItem[popup.length];
           for (int i=0; i<items.length; i++) {
               items[i] = new JMenuItem(popup[i]);
               String key = (String) popup[i].getValue(RESOURCE_NAME);
               if (key!=null) {
                   String name = Strings.getDefaultStrings().get(key+"Popup");
                   if (name!=null) {
                       items[i].setText(name);
                   }
               }
               if (opensDialog[i]) {
                   String string = items[i].getText();
                   string+=openDialogSuffix;
                   items[i].setText(string);
               }


                menu.add(items[i]);
           }
           button.setPopupMenu(menu);
           return button;
       }
    }
    public ToolbarWidget makeToolbarWidgetButton(AbstractAction action,boolean smallButton) {
        synchronized (synchronizationLock) {
            String key = (String) action.getValue(RESOURCE_NAME);
            ToolbarWidget button = new ToolbarWidget(action,15,15);

            if (key==null)
                throw new IllegalArgumentException("Could not create a ToolbarButton with the AbstractAction provided: there was no resource key available.");

            String name = Strings.getDefaultStrings().get(key+"Button");
            if (name==null)
                name = Strings.getDefaultStrings().get(key+"Menu");
            if (name==null)
                name = Strings.getDefaultStrings().get(key);
            button.setText(name);

            // The tooltip comes straight from the short description, which makeAction already
            // filled from key+"Tip" when that string exists.
            button.setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
            return button;
        }
    }

    /**
     * Not synchronized; starts from Action.NAME, lets key+"Contextual" replace it, then appends
     * the suffix when opensDialog is set.
     */
    public String getContextualMenuItemName(Action object,final boolean opensDialog) {
        String key = (String) object.getValue(RESOURCE_NAME);
        String name = (String) object.getValue(Action.NAME);
        String contextual = Strings.getDefaultStrings().get(key+"Contextual");
        if (contextual!=null)
            name = contextual;
        if (opensDialog) {
            name+=openDialogSuffix;
        }
        return name;
    }
    /**
     * Runs the static form under the lock, passing the default strings and this list's suffix.
     */
    public JMenuItem makeContextualMenuItem(Action object,final boolean opensDialog) {
        synchronized (synchronizationLock) {
            return makeContextualMenuItem(object,opensDialog,Strings.getDefaultStrings(),openDialogSuffix);
        }
    }
    /**
     * Null text and name become "Untitled", tooltip and icon are cleared, and key+"Contextual"
     * from the default strings replaces the text when present.
     */
    public static JMenuItem makeContextualMenuItem(Action object,final boolean opensDialog,Strings strings,String openDialogSuffix) {
        JMenuItem item = new LocalizedMenuItem(object,strings,(String) object.getValue(RESOURCE_NAME));
        String key = (String) object.getValue(RESOURCE_NAME);

        {
            if (item.getText()==null)
                item.setText("Untitled");
            if (item.getName()==null)
                item.setName("Untitled");
            item.setToolTipText(null);
            item.setIcon(null);
            String name = Strings.getDefaultStrings().get(key+"Contextual");
            if (name!=null)
                item.setText(name);

            if (opensDialog) {
                String string = item.getText();
                string+=openDialogSuffix;
                item.setText(string);
            }
            return item;
        }
    }

    /**
     * The opensDialog flag is stored on the action, not the item, so every item later updated from
     * the same action sees the most recent value.
     */
    public LocalizedMenuItem makeMenuItem(Action object,boolean opensDialog) {
        synchronized (synchronizationLock) {

            LocalizedMenuItem item = new LocalizedMenuItem(object,Strings.getDefaultStrings(),(String) object.getValue(RESOURCE_NAME));
            object.putValue("opensDialog",new Boolean(opensDialog));
            updateJMenuItem(item);
            return item;
        }
    }

    public void updateJMenuItem(JMenuItem item) {
        item.getText();
        Action action = item.getAction();
        // Items with no action are left unchanged.
        if (action==null) {
            return;
        }

        item.setToolTipText(null);

        String key = (String) action.getValue(RESOURCE_NAME);

        {
            if (item.getText()==null)
                item.setText("Untitled");
            if (item.getName()==null)
                item.setName("Untitled");


            if (action.getValue(Action.SMALL_ICON)!=null) {
                menuItemTable.put(item,action.getValue(Action.SMALL_ICON));
            }

            // Recorded icons stay in menuItemTable, so a later setUsingMenuIcons(true) can put
            // them back.
            if (!useMenuIcons) {
                item.setIcon(null);
            }

            // Shortcut format: an optional leading '*' is skipped, the next character is the key,
            // and any character after it adds Shift; "S" and "*S" give shortcut+S, "Sx" gives
            // shortcut+Shift+S. An empty string makes charAt(0) throw.
            String shortcut = Strings.getDefaultStrings().get(key+"Shortcut");
            if (shortcut!=null && shortcut!=null) {
                //calculate any extra modifiers
                int shiftyCount = 0;
                if (shortcut.charAt(0)=='*') {
                    shiftyCount++;
                }

                KeyStroke kstroke;
                char key1 = shortcut.charAt(shiftyCount);

                // The single character is parsed as a key name; when it parses, Windows and Linux
                // also use its key code as the mnemonic.
                kstroke = KeyStroke.getKeyStroke(""+key1);

                if (OSTricks.usingWindows || OSTricks.usingLinux) {
                    if (kstroke!=null) {
                        int mnemonic = kstroke.getKeyCode();
                        item.setMnemonic(mnemonic);
                    }
                }

                int modifier = 0;
                if (shortcut.length()>shiftyCount+1) {
                    modifier = InputEvent.SHIFT_MASK;
                }

                // The char widens to the int key-code overload, so uppercase letters and digits
                // map to their own keys ('S' is 83, VK_S); the Shift bit and the shortcut bit are
                // distinct, so adding them combines them.
                kstroke = KeyStroke.getKeyStroke(key1,shortcutKeyMask+modifier);
                item.setAccelerator(kstroke);
            }

            {
                // Menu text precedence: key+"Menu", then the bare key; with neither, the item
                // keeps its current or "Untitled" text.
                String menuName = Strings.getDefaultStrings().get(key+"Menu");
                if (menuName==null) {
                    menuName = Strings.getDefaultStrings().get(key);
                }

                if (menuName!=null) {
                    item.setText(menuName);
                }
            }


            // The suffix is added at most once, so calling updateJMenuItem again on the same item
            // doesn't repeat it.
            if (action.getValue("opensDialog")!=null && ((Boolean) action.getValue("opensDialog")).booleanValue()) {
                String string = item.getText();
                if (!string.endsWith(openDialogSuffix)) {
                    string+=openDialogSuffix;
                    item.setText(string);
                }
            }
        }
    }

}
