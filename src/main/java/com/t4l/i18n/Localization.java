/*
 * Applies a locale change to the running Swing interface. reset maps the saved locale preference
 * to a Locale and hands it to updateAll. updateAll sets the JVM default and the static string
 * tables first, then walks every Frame and its menu bar. update recurses through containers, menu
 * items, popup entries and owned windows, calling updateLocale on each Localizable it meets.
 * UpdateAllMembers reaches objects held in fields rather than in the component tree, using
 * reflection.
 */
package com.t4l.i18n;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.FontAttributeSetChooser;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.TextContextualMenu;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

public class Localization {
    
    public static void reset() {
        // LOCALE_DEFAULT means the JVM's startup locale, LOCALE_ENGLISH_UK maps to Locale.UK, and
        // any other value is used as a language code for new Locale.
        String pref = PreferenceManager.roaming.getString(
                Strings.LOCALE_KEY, Strings.LOCALE_DEFAULT);
        Locale l;
        
        if (pref.equals(Strings.LOCALE_DEFAULT))
            l = Strings.DEFAULT_JVM_LOCALE;
        else if (pref.equals(Strings.LOCALE_ENGLISH_UK))
            l = Locale.UK;
        else
            l = new Locale(pref);
        
        updateAll(l);
    }
    
    /**
     * Tell all top level dialogs, JFrames to localize themselves.
     */
    public static void updateAll(Locale l) {
        
        // The default locale and the tables are switched before any component is visited, so each
        // updateLocale reads text in the new language; the OK text is fetched only after
        // Strings.updateLocale for the same reason.
        Locale.setDefault(l);
        Strings.updateLocale(l);
        UIManager.put("OptionPane.okButtonText", 
               Strings.getDefaultStrings().get("okButton"));
        MessageDialog.updateLocale(l);
        SpellCheck.updateLocale(l);  
        SaveablePanel.updateStaticLocale(l);  
        FontAttributeSetChooser.updateStaticLocale(l);  
        
        // Frame.getFrames returns every frame the application created, hidden ones included, so
        // frames that are not showing are updated too.
        Frame[] frames = Frame.getFrames();
        for (int i=0; i < frames.length; i++) {
            update(frames[i], l);
            
            if (frames[i] instanceof JFrame) {
                update( ( (JFrame) frames[i]).getJMenuBar(), l);
            }
        }
    }
    
    public static void update(Component c, Locale l) {
        update(c, l, "");
    }
    
    /**
     * Localize a component, placing the text for it from the relevant
     * string table.
     */
    public static void update(Component c, Locale l, String tab) {
        
        if (c == null)
            return;
        
        tab = tab + "   ";
        
        
        // A text component's context menu is held as a client property rather than as a child, so
        // the container walk would not reach it.
        if (c instanceof JTextComponent) {
            TextContextualMenu m = (TextContextualMenu) 
            ((JTextComponent) c).getClientProperty(
                    "com.t4l.swing.TextContextualMenu");
            if (m != null)
                m.updateLocale(l);
            
        }
        
        if (c instanceof Localizable) {
            ( (Localizable) c).updateLocale(l);
            // Invalidating lets the next layout or pack take the new text sizes into account.
            c.invalidate();
        }
        
        if (c instanceof Container) {
            Container container = (Container) c;
            for (int i=0; i < container.getComponentCount(); i++)
                update(container.getComponent(i), l, tab);
        }
        
        // A JMenu's items are not among its own children, so they are reached through getItem;
        // separators come back as null, which the null check at the top ignores.
        if (c instanceof JMenu) {
            JMenu m = (JMenu) c;
            
            for (int i=0; i < m.getItemCount(); i++)
                update(m.getItem(i), l, tab);
        }
        
        if (c instanceof JPopupMenu) {
            JPopupMenu m = (JPopupMenu) c;
            // Each sub-element is cast to Component, so every element of the popup must be one.
            MenuElement[] elements = m.getSubElements();
            
            for (int i=0; i < elements.length; i++)
                update((Component) elements[i], l, tab);
        }
        
        // Dialogs are not returned by Frame.getFrames, so they are reached here through their
        // owner window.
        if (c instanceof Window) {
            Window window = (Window) c;
            window.setLocale(l);
            
            Window[] ownedWindows = window.getOwnedWindows();
            for (int i=0; i < ownedWindows.length; i++)
                update(ownedWindows[i], l, tab);
            
            // The window size is saved before pack resizes the window to fit the new text.
            if (window instanceof ApplicationFrame)
                ( (ApplicationFrame) window).saveWindowSize();
            
            window.pack();
        }
    }
    
    
    
    
    /**
     * Apply localization objects in all the members of an Object that
     * accept localized objects.
     *
     * CATCHES EXCEPTIONS TO REDUCE CODE PROBLEMS.
     */
    public static void UpdateAllMembers(Object genericObject, Locale l) {
        
        // Goes up the class chain and stops before Object, so fields declared in every superclass
        // are visited; genericObject must not be null. Each field, private ones included, is made
        // accessible. Component values go through update, other Localizable values get
        // updateLocale, and null or other values are skipped. An exception on one field is printed
        // and the loop moves on to the next field.
        Class myClass = genericObject.getClass();
        
        while (myClass != null) {
            if (myClass.equals(Object.class))
                break;
            
            
            Field[] fields = myClass.getDeclaredFields();
            /*
             * For each field within the class.
             */
            for (int i=0; i < fields.length; i++)
                /*
                 * Assume that the field is for us, if it is trappable.
                 * We just make it localizable unless we can do better
                 * and update it immediately.
                 */
                try {
                    
                    fields[i].setAccessible(true);
                    Object fieldInstance = fields[i].get(genericObject);
                    if (fieldInstance instanceof Component)
                        update((Component) fieldInstance, l);
                    else if (fieldInstance instanceof Localizable)
                        ( (Localizable) fieldInstance).updateLocale(l);
                    
                } catch (Exception e) {
                    
                    // If not localizable, not to worry, otherwise it probably was.
                    System.err.println("Unable to localize: " +
                            myClass + ": " + e);
                }
            
            myClass = myClass.getSuperclass();
        }
    }
}
