/*
 * Builds and keeps current a per-frame Swing menu that minimizes the frame, switches tabs or slide
 * mode, and lists every titled visible frame and every open document as a summon item. createJMenu
 * lazily creates shared listeners, attaches a window listener to the frame, fills the menu and
 * records it in a shared list. Window events, document-manager changes and list-data changes all
 * call updateMenus, which re-runs updateMenu on every recorded menu on the event dispatch thread.
 * All menu mutation and listener work runs under synchronizationLock, and the adjusting flag
 * suppresses summon actions while selection states are being rewritten.
 */
package com.t4l.window;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.HasDocumentManager;
import com.t4l.doc.MutableDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.util.WatchableWeakStack;
import com.t4l.util.WeakReferenceKey;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Provides a set of static methods that manage a special menu for
 * choosing between open frames.
 */ 
public class WindowMenu {

    /**
     * Every menu made by createJMenu is appended here; updateMenusRunnable walks it and skips null
     * entries.
     */
    private static Vector menus = new WatchableWeakStack();
    
    public static String windowMenuTitle = Strings.getDefaultStrings().get("WindowMenu.Menu");
    public static String minimizeString = Strings.getDefaultStrings().get("WindowMenu.MinimizeMenuOption");
    public static String nextTabString = Strings.getDefaultStrings().get("WindowMenu.NextTab");
    public static String prevTabString = Strings.getDefaultStrings().get("WindowMenu.PrevTab");
    /**
     * The first character is the accelerator key; a non-empty string also adds Shift to the
     * accelerator (see createJMenu).
     */
    public static String nextTabShortcut = ".-shift";
    public static String prevTabShortcut = ",-shift";
    public static String cycleThroughWindowsString = Strings.getDefaultStrings().get("WindowMenu.CycleString");
    /**
     * A value of zero makes createJMenu skip the accelerator and mnemonic for the minimize item.
     */
    public static char minimizeShortcutChar = 'M';
    public static char cycleThroughWindowsChar = 0;
    public static String noWindowsString = Strings.getDefaultStrings().get("WindowMenu.NoWindows");
    public static String noDocumentsString = Strings.getDefaultStrings().get("WindowMenu.NoDocuments");
    
    /**
     * Shared monitor held by every listener, by createJMenu and by updateMenu, so menu rebuilding
     * and frame actions never interleave.
     */
    static Object synchronizationLock = new Object();
    /**
     * The platform's menu shortcut modifier, combined with each accelerator key below.
     */
    public final static int menuShortcutMask = Toolkit.getDefaultToolkit ().getMenuShortcutKeyMask();
    
    /**
     * Client property marking the next and previous tab items so updateMenu can find them and set
     * their enabled state.
     */
    private static String TAB_ITEM_KEY = "tab item";
    
    /**
     * Client property marking the slide mode item so updateMenu can switch its label between slide
     * and default mode.
     */
    private static String SLIDE_ITEM_KEY = "slide item";
    
    private static ActionListener minimizeListener;
    
    private static ActionListener cycleListener;
    
    private static ActionListener slideModeListener;
    
    private static ActionListener nextTabListener;
    
    private static ActionListener prevTabListener;
    
    /**
     * True while summon item selection is being rewritten; actionListener returns at once while it
     * is set, so those changes never summon a frame.
     */
    static boolean adjusting = false;
    
    private static ActionListener actionListener;
    
    private static boolean initialized = false;
    
    /**
     * Creates the shared listeners once; later calls return at once because of the initialized
     * flag, and both callers hold synchronizationLock when they call it.
     */
    private static void initialize() {
        
        if (initialized) return;
        initialized = true;
    
        windowListener = new WindowAdapter() {
        
            public void windowActivated(WindowEvent e) {
                // Records the activated frame so updateMenu can check the matching summon item.
                if (e.getSource() instanceof Frame)
                    foremost = (Frame) e.getSource();
                updateMenus();
            }
        
            public void windowOpened(WindowEvent e) {
                updateMenus();
            }
        
            public void windowClosed(WindowEvent e) {
                updateMenus();
            }
        
            public void windowDeactivated(WindowEvent e) {
                updateMenus();
            }
        
        };
        
        minimizeListener = new ActionListener() {
         
            public void actionPerformed(ActionEvent e) {
                
                synchronized (synchronizationLock) {
                    // The menu item carries its frame in the FRAME_KEY client property, which
                    // getFrame follows.
                    java.awt.Frame frame = WindowMenu.getFrame(e.getSource());
                    if (frame != null) frame.setState(Frame.ICONIFIED);
                }
                
            }
            
        };
        
        cycleListener = new ActionListener() {
         
            public void actionPerformed(ActionEvent e) {
                
                synchronized (synchronizationLock) {
                    Frame frame = WindowMenu.getFrame(e.getSource());
                    if (frame != null) frame.toBack();
                }
                
            }
            
        };
         
        slideModeListener = new ActionListener() {
         
            public void actionPerformed(ActionEvent e) {
                
                synchronized (synchronizationLock) {
                    // The cast holds because createJMenu adds this listener only to frames that
                    // are ApplicationFrame instances supporting slide mode; each click toggles
                    // between slide mode and the default mode.
                    ApplicationFrame frame = (ApplicationFrame) WindowMenu.getFrame(e.getSource());
                    if ("MDI_APPLICATION_FRAME_SLIDE_MODE".equals(frame.getMode()))
                        frame.setMode("DEFAULT_APPLICATION_FRAME_MODE");
                    else                    
                        frame.setMode("MDI_APPLICATION_FRAME_SLIDE_MODE");
                }
                
            }
            
        };
        
        nextTabListener = new ActionListener() {
         
            public void actionPerformed(ActionEvent e) {
                
                synchronized (synchronizationLock) {
                    Frame frame = WindowMenu.getFrame(e.getSource());
                    DocumentManager docManager = ((HasDocumentManager) frame).getDocumentManager();
                    int index = docManager.getSelectedDocumentEditorIndex();
                    // Wraps to the first editor, e.g. index 2 of 3 editors gives (2+1)%3 = 0.
                    // updateMenu enables this item only when more than one editor exists.
                    index = (index+1)%docManager.getDocumentEditorCount();
                    docManager.setSelectedDocumentEditor(index);
                }
                
            }
            
        };
        
        prevTabListener = new ActionListener() {
         
            public void actionPerformed(ActionEvent e) {
                
                synchronized (synchronizationLock) {
                    Frame frame = WindowMenu.getFrame(e.getSource());
                    DocumentManager docManager = ((HasDocumentManager) frame).getDocumentManager();
                    int index = docManager.getSelectedDocumentEditorIndex();
                    // Adding the count before the modulo keeps the result non-negative, e.g. index
                    // 0 of 3 editors gives (0-1+3)%3 = 2.
                    index = (index-1+docManager.getDocumentEditorCount())%docManager.getDocumentEditorCount();
                    docManager.setSelectedDocumentEditor(index);
                }
                
            }
            
        };
         
        actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Ignores actions fired while updateMenu or this handler is rewriting selection
                // states.
                if (adjusting) return;
                Runnable runnable = new Runnable() {
                    public void run() {
                        synchronized (synchronizationLock) {
                            adjusting = true;
                            SummonJMenuItem summonItem = (SummonJMenuItem) e.getSource();
                            // A click on an already-selected check item clears it, so it is
                            // selected again; otherwise the other summon items in the same menu or
                            // popup are cleared, giving radio-button behaviour.
                            if (!summonItem.isSelected()) {
                                summonItem.setSelected(true);
                            } else if (summonItem.getParent() instanceof JMenu) {
                                JMenu menu = (JMenu) summonItem.getParent();
                                for (int index = 0; index < menu.getItemCount(); index++) {
                                    Object obj = menu.getItem(index);
                                    if ((obj instanceof SummonJMenuItem) && (obj != summonItem)) {
                                        ((SummonJMenuItem) obj).setSelected(false);
                                    }
                                }
                            } else if (summonItem.getParent() instanceof JPopupMenu) {
                                JPopupMenu menu = (JPopupMenu) summonItem.getParent();
                                for (int index = 0; index < menu.getComponentCount(); index++) {
                                    Object obj = menu.getComponent(index);
                                    if ((obj instanceof SummonJMenuItem) && (obj != summonItem)) {
                                        ((SummonJMenuItem) obj).setSelected(false);
                                    }
                                }
                            }
                            
                            Frame       frame = summonItem.getFrame();
                            DocumentEditor docEditor = summonItem.getDocumentEditor();
                            
                            if (frame != null) {
                                // A background thread delays the raise by about 250 ms before
                                // handing the frame work back to the event dispatch thread.
                                Thread t = new Thread() {
                                    public void run() {
                                        long startTime = System.currentTimeMillis();
                                        // Wait about 250 ms before bringing the frame forward.
                                        while (System.currentTimeMillis()-startTime < 250) {
                                            try {
                                                // Each sleep lasts at least 100 ms; with no
                                                // interruption the first sleep is 250 ms and the
                                                // loop ends, while an interruption at 80 ms leads to
                                                // a second sleep of max(100, 170) = 170 ms.
                                                Thread.sleep(Math.max(100, 250-(System.currentTimeMillis()-startTime)));
                                            } catch (Exception tie) {
                                                Thread.yield();
                                            }
                                        }
                                        // The frame itself is changed in the event dispatch thread.
                                        SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                synchronized(synchronizationLock) {
                                                    // Clears only the iconified bit, so a frame that was
                                                    // also maximized keeps that state when it is
                                                    // restored.
                                                    if ((frame.getExtendedState() & Frame.ICONIFIED) != 0)
                                                        frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
                                                    frame.toFront();
                                                    // For a document item, the document is selected in
                                                    // its frame's manager and the frame is returned to
                                                    // the default mode, leaving slide mode if it was on.
                                                    if (docEditor != null) {
                                                        ((HasDocumentManager) frame).getDocumentManager().setSelectedDocumentEditor(docEditor);
                                                        ((ApplicationFrame) frame).setMode("DEFAULT_APPLICATION_FRAME_MODE");
                                                    }
                                                }
                                            }
                                        });
                                    }
                                };
                                t.start();
                            }
                            adjusting = false;
                        }
                    }
                };
                try {
                    // The selection work is queued on the event dispatch thread rather than done
                    // inside the action callback.
                    SwingUtilities.invokeLater(runnable);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        
    }
    
    /**
     * The last Frame reported by windowActivated; it stays null until some frame registered
     * through createJMenu is activated.
     */
    private static Frame foremost;
    
    public static Frame getForemost() {
        return foremost;
    }
    
    private static WindowListener windowListener;
    
    private static String FRAME_KEY = "com.t4l.window.menu.key";
    
    /**
     * Resolves a frame from a frame, from a component whose FRAME_KEY property names one, or by
     * climbing the parent chain. A parentless component that is not a frame throws
     * NullPointerException, and a non-component throws IllegalArgumentException.
     */
    public static Frame getFrame(Object obj) {
        
        if (obj instanceof Frame) {
            return (Frame) obj;
        } else if (obj instanceof JComponent && ((JComponent) obj).getClientProperty(FRAME_KEY) != null) {
            // The client property is resolved again, so it may hold a frame or another component
            // that leads to one.
            return getFrame(((JComponent) obj).getClientProperty(FRAME_KEY));
        } else if (obj instanceof Component) {
            if (((Component) obj).getParent() == null)
                throw new NullPointerException(Strings.getDefaultStrings().get("WindowMenu.TabError1")+obj.getClass().getName()+Strings.getDefaultStrings().get("WindowMenu.TabError2"));
            return getFrame(((Component) obj).getParent());
        } else {
            throw new IllegalArgumentException(Strings.getDefaultStrings().get("WindowMenu.FrameError1")+obj.getClass().getName()+Strings.getDefaultStrings().get("WindowMenu.FrameError2"));
        }
        
    }
    
    /**
     * Builds a new menu for one frame: minimize, then tab and slide items for tabbed
     * ApplicationFrames, then the summon list. The frame gains the shared window listener, so its
     * events refresh every recorded menu.
     */
    public static LocalizedMenu createJMenu(Frame frame) {
        
        LocalizedMenu menu;
        
        synchronized (synchronizationLock) {
        
            initialize();
            
            frame.addWindowListener(windowListener);
            
            menu = new LocalizedMenu(Strings.getDefaultStrings(), "WindowMenu.Menu");
            
            LocalizedMenuItem item = new LocalizedMenuItem(Strings.getDefaultStrings(), "WindowMenu.MinimizeMenuOption");
            if (minimizeShortcutChar != 0) {
               item.setAccelerator(KeyStroke.getKeyStroke(minimizeShortcutChar, menuShortcutMask));
               // Mnemonics are set only when not running on a Mac, where the accelerator alone is
               // used.
               if (!OSTricks.usingMac) item.setMnemonic(minimizeShortcutChar);
            }
            item.addActionListener(minimizeListener);
            // Lets the minimize listener find this menu's frame from the item that fired.
            item.putClientProperty(FRAME_KEY, frame);

            menu.add(item);

            if (frame instanceof ApplicationFrame && ((ApplicationFrame) frame).supportsTabbedDocuments())
            {
                menu.addSeparator();
                if (((ApplicationFrame) frame).supportsMode("MDI_APPLICATION_FRAME_SLIDE_MODE")) {
                    item = new LocalizedMenuItem(Strings.getDefaultStrings(), "WindowMenu.SlideMode");
                    item.addActionListener(slideModeListener);
                    item.putClientProperty(SLIDE_ITEM_KEY, "true");
                    item.putClientProperty(FRAME_KEY, frame);

                    menu.add(item);
                }

                item = new LocalizedMenuItem(Strings.getDefaultStrings(), "WindowMenu.NextTab");
                char nextTabChar = nextTabShortcut.charAt(0);
                // Adding 1 to the mask sets the bit that InputEvent.SHIFT_MASK uses, so with the
                // default "." the accelerator is menu shortcut plus Shift plus the period key.
                if (nextTabChar != 0) {
                    int menuMask = 0;
                    if (nextTabShortcut.length() > 0) menuMask = 1;
                    item.setAccelerator(KeyStroke.getKeyStroke(nextTabChar, menuShortcutMask+menuMask));
                }
                item.putClientProperty(TAB_ITEM_KEY, "true");
                item.putClientProperty(FRAME_KEY, frame);
                item.addActionListener(nextTabListener);
                menu.add(item);

                item = new LocalizedMenuItem(Strings.getDefaultStrings(), "WindowMenu.PrevTab");
                char prevTabChar = prevTabShortcut.charAt(0);
                if (prevTabChar != 0) {
                    int menuMask = 0;
                    if (nextTabShortcut.length() > 0) menuMask = 1;
                    item.setAccelerator(KeyStroke.getKeyStroke(prevTabChar, menuShortcutMask+menuMask));
                }
                item.putClientProperty(TAB_ITEM_KEY, "true");
                item.putClientProperty(FRAME_KEY, frame);
                item.addActionListener(prevTabListener);
                menu.add(item);
            }
            
            menu.addSeparator();
            
            // For one application name only, a talk check box is added that writes the talking
            // preference and is kept in sync with it by a TalkListener.
            if ("Pixie".equals(Application.getApplicationName())) {
                final LocalizedCheckBoxMenuItem talkItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "WindowMenu.talkItem");
                talkItem.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        PreferenceManager.roaming.setBoolean("application.talking", talkItem.isSelected());
                    }
                });
                final JSeparator talkSeparator = new JSeparator();
                menu.add(talkItem);
                menu.add(talkSeparator);
                PropertyChangeListener listener = new TalkListener(talkItem, talkSeparator);
                PreferenceManager.roaming.addPropertyChangeListener(listener);
                // Calling with a null event applies both the visibility and the checked state from
                // the current preferences before any change arrives.
                listener.propertyChange(null);
            }
            
            // Fills the summon items before the menu is recorded, so a new menu is complete when
            // first shown.
            updateMenu(menu);
            
            menus.add(menu);
        
        }
        
        return menu;
        
    }
    
    /**
     * Mirrors two roaming preferences onto the talk item: the toolbar preference (default true)
     * shows or hides the item and its separator, and the talking preference (default false) sets
     * the check mark.
     */
    static class TalkListener implements PropertyChangeListener {
        
        /**
         * Held through WeakReferenceKey so that this listener, once registered with the preference
         * manager, does not by itself keep the menu components reachable.
         */
        WeakReferenceKey menuItem;
        WeakReferenceKey separator;
        
        public TalkListener(JCheckBoxMenuItem i, JSeparator s) {
            menuItem = new WeakReferenceKey(i);
            separator = new WeakReferenceKey(s);
        }

        public void propertyChange(PropertyChangeEvent e) {
            // Once either component has been collected, every later event is ignored.
            if (menuItem.get() == null || separator.get() == null) return;
            if (e == null || e.getPropertyName().equals("application.talk.toolbar")) {
                boolean b = PreferenceManager.roaming.getBoolean("application.talk.toolbar", true);
                ((JCheckBoxMenuItem) menuItem.get()).setVisible(b);
                ((JSeparator) separator.get()).setVisible(b);
            }
            if (e == null || e.getPropertyName().equals("application.talking")) {
                boolean currentState = PreferenceManager.roaming.getBoolean("application.talking", false);
                ((JCheckBoxMenuItem) menuItem.get()).setSelected(currentState);
            }
        }

    }

    /**
     * Single shared runnable that refreshes every recorded menu under the lock.
     */
    private static Runnable updateMenusRunnable = new Runnable() {
        public void run() {
            synchronized (synchronizationLock) {
                for (int index = 0; index < menus.size(); index++) {
                    Object obj = menus.get(index);
                    if (obj != null) {
                        updateMenu((JMenu) obj);
                    }
                }
            }
        }
    };
    
    public static void updateMenus() {
        // Sends the refresh through MiscAWT's event-dispatch-thread helper, since it changes Swing
        // components.
        MiscAWT.runInEventDispatchThread(true, false, updateMenusRunnable);
    }
    
    /**
     * Rebuilds one menu: refreshes the tab and slide items, collects what to list, then either
     * leaves a single placeholder summon item or rebuilds the summon items in frame order, reusing
     * old ones.
     */
    private static void updateMenu(JMenu menu) {
        
        synchronized (synchronizationLock) {
        
            initialize();

            // Refresh the tab items' enabled state and the slide mode item's label.

            for (int index = 0; index < menu.getItemCount(); index++) {
                Object obj = menu.getItem(index);
                if (obj instanceof JMenuItem) {
                    if (((JMenuItem) obj).getClientProperty(TAB_ITEM_KEY) != null) {
                        ApplicationFrame frame = (ApplicationFrame) getFrame(obj);
                        // Tab items are disabled in slide mode, and otherwise enabled only when
                        // the frame's manager has at least two editors.
                        if ("MDI_APPLICATION_FRAME_SLIDE_MODE".equals(frame.getMode()))
                            ((JMenuItem) obj).setEnabled(false);
                        else {
                            DocumentManager docManager = frame.getDocumentManager();
                            boolean b = docManager.getDocumentEditorCount() > 1;
                            ((JMenuItem) obj).setEnabled(b);
                        }
                    }
                    if (((JMenuItem) obj).getClientProperty(SLIDE_ITEM_KEY) != null) {
                        ApplicationFrame frame = (ApplicationFrame) getFrame(obj);
                        if ("MDI_APPLICATION_FRAME_SLIDE_MODE".equals(frame.getMode()))
                            ((LocalizedMenuItem) obj).setKey("WindowMenu.DefaultMode");
                        else
                            ((LocalizedMenuItem) obj).setKey("WindowMenu.SlideMode");
                    }
                }
            }

            // Every Frame the application has created, visible or not, is considered.
            Frame frame[] = Frame.getFrames();

            Object[] elements = new Object[frame.length];
            // Copied into an Object array so each slot can be replaced by the frame's
            // DocumentManager, or by null for frames that are skipped.
            System.arraycopy(frame, 0, elements, 0, frame.length);
            
            int elementCtr = 0;
            
            for (int index = 0; index < elements.length; index++) {
                if (elements[index] instanceof HasDocumentManager) {
                    DocumentManager docManager = ((HasDocumentManager) elements[index]).getDocumentManager();
                    
                    if (docManager != null) {
                    
                        // Each manager receives the change and list-data listeners at most once;
                        // the check uses a fresh WeakReferenceKey, so it depends on how
                        // WeakReferenceKey compares entries.
                        if (!managersListenersHaveBeenAddedTo.contains(new WeakReferenceKey(docManager))) {
                            docManager.addChangeListener(docManagerChangeListener);
                            managersListenersHaveBeenAddedTo.add(new WeakReferenceKey(docManager));
                            if (docManager instanceof MutableDocumentManager)
                                ((MutableDocumentManager) docManager).addListDataListener(listDataListener);
                        }
                        elements[index] = docManager;
                        // A manager contributes one entry per editor; a plain frame contributes
                        // one entry when visible with a non-blank title and is otherwise set to
                        // null.
                        elementCtr += docManager.getDocumentEditorCount();

                    }
                } else if (!((Frame) elements[index]).isVisible() ||
                                ((Frame) elements[index]).getTitle() == null ||
                                ((Frame) elements[index]).getTitle().trim().length() == 0)
                    elements[index] = null;
                else
                    elementCtr++;
            }
            
            // With nothing to list, one summon item with no frame remains, unselected, and the
            // rest are removed; if the menu has none, a new one is added.
            if (elementCtr == 0) {
                
                // Get rid of all summon items except for the first one.
                
                boolean hit = false;
                for (int index = 0; index < menu.getItemCount(); ) {
                    Object obj = menu.getItem(index);
                    if (obj instanceof SummonJMenuItem) {
                        if (hit) {
                            // The index is not advanced after a removal because the next item has
                            // moved into this slot.
                            menu.remove(index);
                        } else {
                            hit = true;
                            ((SummonJMenuItem) obj).setFrame(null);
                            ((SummonJMenuItem) obj).setSelected(false);
                            index++;
                        }
                    } else
                        index++;
                }
                
                if (!hit) {
                    SummonJMenuItem j = new SummonJMenuItem((Frame) null);
                    j.addActionListener(actionListener);
                    menu.add(j);
                }
                
                return;
            }
            
            // When the active frame manages documents, its selected editor is the object compared
            // against each item, so that document's item is checked rather than the frame.
            Object foremost = getForemost();
            if (foremost instanceof HasDocumentManager) {
                DocumentManager docManager = ((HasDocumentManager) foremost).getDocumentManager();
                foremost = docManager.getSelectedDocumentEditor();
            }

            // Raised before selection states are rewritten so that actionListener ignores any
            // resulting events; the early return above exits before it is set.
            adjusting = true;
            
            int index;
            index = 0; elementCtr = 0;
            
            Vector menuItems = new Vector();
            
            // All summon items are pulled out, in order, and reused below; e.g. with three old
            // items and four entries needed, three are reused and one new item is made, while old
            // items beyond the count needed are dropped.
            while (index < menu.getItemCount()) {
                Object obj = menu.getItem(index);
                if (obj instanceof SummonJMenuItem) {
                    menuItems.add(obj);
                    menu.remove(index);
                } else {
                    index++;
                }
            }
            
            for (index = 0; index < elements.length; index++) {
                
                while (index < elements.length && elements[index] == null) index++;
                if (index < elements.length) {
                
                    Object current = elements[index];
                    if (current instanceof DocumentManager) {
                    
                        DocumentManager docManager = (DocumentManager) current;
                        
                        for (int index2 = 0; index2 < docManager.getDocumentEditorCount(); index2++) {
                            
                            DocumentEditor e = docManager.getDocumentEditor(index2);

                            SummonJMenuItem j;
                            // Reused items keep the action listener they already have; only new
                            // items get it here.
                            if (menuItems.size() > 0) {
                                j = (SummonJMenuItem) menuItems.remove(0);
                            } else {
                                j = new SummonJMenuItem();
                                j.addActionListener(actionListener);
                            }

                            j.setDocumentEditor(e);
                            j.setSelected(e == foremost);

                            menu.add(j);

                        }
                    } else if (current instanceof Frame) {
                        
                        SummonJMenuItem j;
                        if (menuItems.size() > 0) {
                            j = (SummonJMenuItem) menuItems.remove(0);
                        } else {
                            j = new SummonJMenuItem();
                            j.addActionListener(actionListener);
                        }

                        j.setFrame((Frame) current);
                        j.setSelected(current == foremost);

                        menu.add(j);
                        
                    }
                    
                }
                
            }
            
            adjusting = false;
        }
        
    }
    
    /**
     * The document managers that already have this class's listeners, tracked through
     * WeakReferenceKey entries.
     */
    private static Vector managersListenersHaveBeenAddedTo = new Vector();
    
    /**
     * Any change in a document manager refreshes all menus.
     */
    private static ChangeListener docManagerChangeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            updateMenus();
        }
    };
    
    // Make the menu state change when a document manager does.
    
    private static ListDataListener listDataListener = new ListDataListener() {
        // Additions, removals and content changes in a mutable manager's list all lead to the same
        // full refresh.
        public void contentsChanged(ListDataEvent e) {
            updateMenus();
        }

        public void intervalAdded(ListDataEvent e) {
            contentsChanged(e);
        }

        public void intervalRemoved(ListDataEvent e) {
            contentsChanged(e);
        }
     
    };

}
