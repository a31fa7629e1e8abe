/*
 * Offers a site-preferences dialog from the object menu and from the right-click menu of a
 * VisualCanvas. The constructor builds two menu items that share one listener, plus one
 * PreferenceDialog holding the info, publishing and hyperlink panes. Choosing either item
 * refreshes the dialog's locale and reloads its values before showing it. When the dialog returns
 * 1, the frame's action manager is forced dirty so the document reads as changed. The editor has
 * no inspector panel of its own and works only through these menu items.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.prefs.PreferenceDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.wb.preferences.HyperlinkSitePreference;
import com.t4l.wb.preferences.InfoSitePreference;
import com.t4l.wb.preferences.PublishingSitePreference;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Menu is added to configure the site-specific preferences.
 *  
 */
public class WBSitePreferenceEditor extends Editor {
    ApplicationFrame frame;    
    
    JMenuItem menuItem;
    /**
     * A Swing component can sit in only one parent at a time, so the popup menu needs its own item
     * rather than sharing menuItem with the object menu.
     */
    JMenuItem contextualMenuItem;
    
    /**
     * Built once in the constructor and reused for every opening; showPreference reloads it each
     * time instead of creating a new dialog.
     */
    PreferenceDialog sitePrefDialog;
    
    public WBSitePreferenceEditor(ApplicationFrame frame) {
        super(frame.getSelectionModel());
        this.frame = frame;
        menuItem = makeMenuItem(Strings.getDefaultStrings().get("sitePrefs"),null, true, Strings.getDefaultStrings(), "sitePrefs");
        menuItem.addActionListener(actionListener);
        
        contextualMenuItem = makeMenuItem(Strings.getDefaultStrings().get("sitePrefs"),null, true, Strings.getDefaultStrings(), "sitePrefs");
        contextualMenuItem.addActionListener(actionListener);        

        sitePrefDialog = new PreferenceDialog(frame);
        sitePrefDialog.addPreference(new InfoSitePreference(frame));
        sitePrefDialog.addPreference(new PublishingSitePreference(frame));
        sitePrefDialog.addPreference(new HyperlinkSitePreference(frame));
    }
    
    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor attaches it to both menu items.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {  
            showPreference();
        }
    };
       
    /**
     * Should I show up when this object is selected?
     */
    public boolean acceptsObject(Object obj) {
        return(obj instanceof VisualCanvas);
    }
    
    public javax.swing.JPanel getPanel() {
        return(null);
    }
    
    public boolean shouldShow() {
        return(true);
    }
    
    public void updatePanel() {
        
    }
    
    private void showPreference() {
    
        //Refresh locale for the preferences.
        try {
        // If updating the locale throws, load() is skipped as well; either failure is swallowed
        // and the dialog still opens with whatever values it last held.
        sitePrefDialog.updateLocale(Locale.getDefault());
        //Update values of displayed preference by loading them again.
           sitePrefDialog.load();
        } catch (Exception e) {}
        
        int val = sitePrefDialog.showDialog(frame, Strings.getDefaultStrings().get("sitePreferencesTitle"));
        
        // Only a result of 1 touches the dirty state; any other result leaves the action manager
        // as it was.
        if (val == 1) {
           // Skipped when the frame has no action manager or the document is already dirty, so an
           // existing dirty state is not overwritten.
           if ((frame.getActionManager() != null) && (!frame.getActionManager().isDirty())) {
               frame.getActionManager().setForcedDirty(true); //Cheap but works.
           }
        }
        
        
    }
    
    public void updateObjectMenu(JMenu objectMenu) {
        // The separator is added only when the menu already has items, so an empty menu never
        // starts with a separator.
        if (objectMenu.getItemCount() > 0) {
            objectMenu.addSeparator();
        }
        objectMenu.add(menuItem);
    }
    
    /**
     * Add a corresponding context dependent menu item.
     */
    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
        // Same test as acceptsObject, so the contextual item appears only when a canvas itself was
        // clicked.
        if (!(clickedObject instanceof VisualCanvas)) {
            return;
        }

        if (menu.getComponentCount() > 0) {
            menu.addSeparator();
        }
        menu.add(contextualMenuItem);
    }    
    
    /**
     * Important to localize the menu items in the editor.
     * @param l
     */
    public void updateEditorLocale(Locale l) {
       ((LocalizedMenuItem) menuItem).updateLocale(l);
       ((LocalizedMenuItem) contextualMenuItem).updateLocale(l);
    } 
    
}
