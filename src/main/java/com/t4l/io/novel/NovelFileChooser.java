/*
 * Shows a modal file chooser for opening and saving that puts a list of special folders, a
 * parent-folder path and, when saving, a name field beside a NovelLibraryPanel; when the panel
 * offers no special folders it falls back to the MiscFileDialog dialogs. The static openFileDialog
 * and saveFileDialog keep one shared open chooser and one shared save chooser, build a new one
 * when the calling frame changes, set the filter, title and name, and then call openDialog or
 * saveDialog. Those calls block on the modal dialog while the shared actionListener writes
 * retValue and retObject and hides the dialog; the caller then turns retObject into its result.
 * Listeners on the panel, the folder list and the path combo box call one another, so the
 * adjustingControls counter makes them ignore events raised while controls are being changed in
 * code. The constructor must create the controls and the dialog before setMode runs, because
 * setMode shows or hides the save-as panel that getDialog builds.
 */
package com.t4l.io.novel;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.job.JobManager;
import com.t4l.net.ExtendedURL;
import com.t4l.plaf.mac.CircleButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FixedJList;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.library.DVCameraLibraryObject;
import com.t4l.swing.library.FileLibraryObject;
import com.t4l.swing.library.LibraryFileLabelComparator;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.swing.library.LibrarySeparator;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.swing.library.PaddedIcon;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.Strings;
import com.t4l.util.jni.WinJNI;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class NovelFileChooser {

    /**
     * Mode values passed to the constructor, setMode and shouldShow; setMode throws for any other
     * value, and the save-only controls are shown only in SAVE_DIALOG.
     */
    public static int OPEN_DIALOG = 0;
    public static int SAVE_DIALOG = 1;

    /**
     * Initialize the novel filechooser. If this is not called, then
     * openFileDialog creates the chooser when it is first needed.
     */
    public static void initialize(final ApplicationFrame frame) {
        // Builds the open chooser and then the save chooser on the event dispatch thread, so
        // openFileDialog and saveFileDialog need not build them at first use. Each is rebuilt only
        // when it is missing or tied to another frame, so calling again for the same frame keeps
        // the existing dialogs. Any exception is ignored; a chooser that was not built stays null
        // and is created later on demand.
        Runnable r = new Runnable() {
            @Override
			public void run() {
                try {
                    long start = System.currentTimeMillis();
                    MiscAWT.runInEventDispatchThread(true,
                                             new Runnable() {
                                                 @Override
												public void run() {
                                                     if (novelFileChooser == null || novelFileChooser.frame != frame) {
                                                         novelFileChooser = new NovelFileChooser(frame, null, null, OPEN_DIALOG);
                                                     }
                                                 }
                                             });
                    
                    MiscAWT.runInEventDispatchThread(true,
                                             new Runnable() {
                                                 @Override
												public void run() {
                                                     if (novelSaveFileChooser == null || novelSaveFileChooser.frame != frame) {
                                                         novelSaveFileChooser = new NovelFileChooser(frame, null, null, SAVE_DIALOG);
                                                     }
                                                 }
                                             });
                    // Prints how many milliseconds building both choosers took to standard output.
                    System.out.println("Novel FileChooser: " + (System.currentTimeMillis() - start) + "ms");
                } catch (Exception e) {
                    
                }
            }
        };
        // The Runnable runs directly on the calling thread; only the chooser construction inside
        // it is passed to the event dispatch thread.
        r.run();
    }

    /**
     * Rebuild the choosers when the locale changes.
     */
    public static void updateLocale(Locale newLocale) {
        // The frame comes only from the open chooser. If only the save chooser exists, both are
        // dropped here and rebuilt only when next needed, with strings for the new default locale.
        ApplicationFrame frame = null;
        if (novelFileChooser != null) {
            frame = novelFileChooser.frame;
        }
        novelFileChooser = null;
        novelSaveFileChooser = null;
        if (frame != null) {
            initialize(frame);
        }
    }

    /**
     * Note that this may not return immediately, for example, if
     * there is a camera being accessed.
     */
    public static Object[] openFileDialog(ApplicationFrame frame, String title, FilenameFilter filter, String description) {
    	// A chooser is built for one frame, and its dialog is parented to and centred on that
    	// frame, so a different frame gets a new chooser. The filter, description and title are
    	// written on every call because one chooser is shared by all callers.
    	if (novelFileChooser == null || novelFileChooser.frame != frame) {
            novelFileChooser = new NovelFileChooser(frame, filter, description, OPEN_DIALOG);
        }
        novelFileChooser.filter = filter;
        novelFileChooser.description = description;
        novelFileChooser.openTitle = title;
        novelFileChooser.libraryPanel.setSupportedFilenameFilter(filter);
        
        // The panel takes its strings from the current default locale each time, so a locale
        // change shows up even when the chooser is reused.
        novelFileChooser.libraryPanel.updateLocale(Locale.getDefault());
        
        // shouldShow also switches the panel to open mode. The fallback sets retValue the same way
        // the custom dialog does: OK_OPTION (0) for a choice and 1 for a cancel.
        if (novelFileChooser.shouldShow(OPEN_DIALOG)) {
            return novelFileChooser.openDialog(frame);
        } else {
            Object retObject = MiscFileDialog.openFileDialog(null, frame, filter, description);
            if (retObject != null) {
                novelFileChooser.retValue = JOptionPane.OK_OPTION;
            } else {
                novelFileChooser.retValue = 1;
            }
            // As from the chooser, a cancel gives null and a choice a one-element array.
            return retObject == null ? null : new Object[] { retObject };
        }
    }

    /**
     * @param frame the dialog will center on this frame
     */
    public static Object saveFileDialog(File f,
                                        ApplicationFrame frame,
                                        String title,
                                        FilenameFilter filter,
                                        String name,
                                        String suffix) {
        // The save chooser is built with no filter and with the title as its description; the
        // filter given by the caller is set just below.
        if (novelSaveFileChooser == null || novelSaveFileChooser.frame != frame) {
            novelSaveFileChooser = new NovelFileChooser(frame, null, title, SAVE_DIALOG);
        }
        if (filter == null) {
            filter = nullFilenameFilter;
        }
        novelSaveFileChooser.filter = filter;
        novelSaveFileChooser.description = title;
        novelSaveFileChooser.libraryPanel.setSupportedFilenameFilter(filter);
        
        novelSaveFileChooser.libraryPanel.updateLocale(Locale.getDefault());
        
        // reset to the default dir if there is one . . 
        File setCurrentDirectory = MiscFileDialog.getDefaultDirectory(title);
        // Starting folders are remembered per title through MiscFileDialog, so each kind of save
        // opens where the last one of that kind ended. With no stored folder the last folder from
        // any save is used; before the first save lastLibraryDir is still null.
        if (setCurrentDirectory != null) {
        	// set the directory in the lib panel.
        	novelSaveFileChooser.libraryPanel.populateList(new FileLibraryObject(novelSaveFileChooser.libraryPanel, setCurrentDirectory), true);
        } else {
        	// otherwise go back to the last library object that was shown.
        	novelSaveFileChooser.libraryPanel.populateList(novelSaveFileChooser.lastLibraryDir, true);
        }
        // Preset the suggested name each time, because the shared chooser still holds the text
        // from the last save.
        novelSaveFileChooser.saveAsName.setText(name);
        
        // select all, so the user can either append to the name or type over it.
        novelSaveFileChooser.saveAsName.requestFocus();
        novelSaveFileChooser.saveAsName.selectAll();
        
        // Stored for the Browse button, which passes them to the native save dialog, and for the
        // commit code, which adds saveSuffix to typed names.
        novelSaveFileChooser.saveFile = f;
        novelSaveFileChooser.saveTitle = title;
        novelSaveFileChooser.saveName = name;
        novelSaveFileChooser.saveSuffix = suffix;
        // Special folders are made read-only on Windows only for the time the custom dialog is
        // shown; saveDialog blocks until the dialog is hidden, so they become writable again right
        // after.
        if (novelSaveFileChooser.shouldShow(SAVE_DIALOG)) {
            // the special folders are read-only while the save dialog is shown
        	if (OSTricks.usingWindows) {
        		MiscIO.setSpecialFoldersReadOnly(true);
        	}
            Object ret = novelSaveFileChooser.saveDialog(frame);
            if (OSTricks.usingWindows) {
            	MiscIO.setSpecialFoldersReadOnly(false);
            }
            
            // remember the last directory that the user was on.
            novelSaveFileChooser.lastLibraryDir = novelSaveFileChooser.libraryPanel.currentDirectory;
            // A File result stores its parent folder as the default for this title; for example
            // choosing /data/stories/a.txt stores /data/stories. A result with no parent that is a
            // folder is stored itself. Any error while storing is ignored and does not change the
            // result.
            if (ret instanceof File) {
            	try {
            		File newFile = (File)ret;
            		// cache the parent directory.
            		File p = newFile.getParentFile();
            		if (p == null && newFile.isDirectory()) {
            			p = newFile;
            		}
            		if (p != null) {
            			MiscFileDialog.setDefaultDirectory(title, p);
            		}            		
            	} catch (Throwable e) {
            	}
            }
            return ret;
        } else {
            // Fallback when the panel has no special folders: the native save dialog gets the
            // caller's arguments directly, and retValue follows the same 0 or 1 rule as the custom
            // dialog.
            Object retObject = MiscFileDialog.saveFileDialog(f, frame, title, name, suffix);
            if (retObject != null) {
                novelSaveFileChooser.retValue = JOptionPane.OK_OPTION;
            } else {
                novelSaveFileChooser.retValue = 1;
            }
            return retObject;
        }
    }

    /**
     * Refreshes whichever choosers exist; the refresh runs at once on the event dispatch thread
     * and is queued there from any other thread.
     */
    public static void rebuildDialogs() {
        Runnable r = new Runnable() {
            @Override
			public void run() {
                if (novelFileChooser != null) {
                    novelFileChooser.libraryPanel.update();
                }
                if (novelSaveFileChooser != null) {
                    novelSaveFileChooser.libraryPanel.update();
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    public static void setLibraryViewMode(int mode) {
    	
    }
    
    //////////////////////////////////////////////////////////////
    // Internal
    //

    static NovelFileChooser novelFileChooser, novelSaveFileChooser;

    private static FilenameFilter nullFilenameFilter = new FilenameFilter() {
            @Override
			public boolean accept(File dir, String name) {
                return false;
            }
        };

    ////////////////////////////////////////////////////////
    // Non-static

    ApplicationFrame frame;
    
    /**
     * Modal dialog holding all the controls; built by getDialog, which also creates saveAsPanel.
     */
    MinSizeDialog dialog;
    /**
     * the whole shebang
     */
    NovelLibraryPanel libraryPanel;
    /**
     * Folder shown when the last custom save dialog closed; saveFileDialog returns to it when no
     * default folder is stored for the title.
     */
    Object lastLibraryDir = null;
    
    /**
     * This section is copied from the libraryPanel; we move it here so
     * that we can swap around the different components.
     */
    JPanel searchPanel;
    /**
     * Left-hand list of special folders, filled by updateLists; selecting an entry loads it into
     * the library panel.
     */
    FixedJList dirList;
    /**
     * Sorted model behind dirList that checks in FileLabels as they are removed.
     */
    ImageySortedListModel dirModel;
    JScrollPane dirPane;
    /**
     * Path of the current folder: index 0 is the current folder and each higher index is one more
     * parent up, filled by the panel's property listener.
     */
    JComboBox dirPath;
    /**
     * Goes one folder up by selecting index 1 of dirPath.
     */
    LocalizedToolbarButton dirUp;
    
    //* filter using during the open dialog
    FilenameFilter filter;
    String description;
    String openTitle;
    
    /**
     * Used during a SAVE_DIALOG
     */
    File saveFile;
    /**
     * Arguments of the current save, kept for the commit code and the Browse button.
     */
    String saveTitle, saveName, saveSuffix;

    LocalizedButton browseButton, folderButton,
        cancelButton, commitButton;

    LocalizedLabel saveAsLabel;
    JTextField saveAsName;
    LocalizedButton expandSaveAsButton;
    JSeparator separator = new JSeparator();
    JPanel saveAsPanel;
    
    /**
     * Above zero while code itself is changing controls; the listeners return early then, so
     * changes made in code do not start more loads. It is a counter rather than a flag so that
     * nested changes undo correctly.
     */
    private int adjustingControls = 0; // avoids get in weird loops where 1 action causes another.
    
    /**
     * Right-click menu on the folder list; its one item lets the user add a folder to the special
     * folders.
     */
    JPopupMenu directoryMenu;
    LocalizedMenuItem addDirectory;
    // setup stuff that does not change with open or save
    NovelFileChooser(ApplicationFrame frame, FilenameFilter filter, String description, int mode) {
        // Parts are built in numbered steps. getDialog in step 5 must run before setMode, because
        // setMode shows or hides saveAsPanel, which only getDialog creates.
        this.frame = frame;
        this.filter = filter;
        this.description = description;
        //
        // 1: create the library panel
        libraryPanel = new NovelLibraryPanel(frame, filter, mode);
        // "lists.updated" refreshes the folder list, "fileSelected" commits the selection, and
        // every other property from the panel is taken as a change of folder and rebuilds the
        // dirPath chain.
        libraryPanel.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
				public void propertyChange(PropertyChangeEvent e) {
                    if (adjustingControls > 0) {
                        return;
                    }
                    if (e.getPropertyName().equals("lists.updated")) {
                        // manually update the dirModel from the minimalist library panel
                        if (dialog == null || !dialog.isVisible()) {
                            return;
                        }
                        updateLists();
                        return;
                    } else if (e.getPropertyName().equals("fileSelected")) {
                    	// When saving, the chosen file's label text goes into the name field
                    	// first, so the commit that follows saves over that name.
                    	if (NovelFileChooser.this.mode == SAVE_DIALOG) {
                    		LibraryResourceLabel obj = (LibraryResourceLabel)
                                libraryPanel.getSelectedValue();
                    		if (obj != null) {
                    			saveAsName.setText(obj.getText());
                    		}
                    	}
                    	// adjustingControls is zero here, as checked above, so doClick reaches the
                    	// commit code in actionListener.
                    	commitButton.doClick();
                        return;
                    } else {
                        // Raised while dirPath is emptied and refilled, so that the action events
                        // those changes fire are ignored by actionListener and do not load the
                        // folder again.
                        adjustingControls++;
                        if (dirPath == null) {
                            return;
                        }
                        Object oldV = e.getOldValue(); 
                        if (oldV instanceof ResourceObject) {
                            oldV = ((ResourceObject)oldV).getName();
                        }
                        Object newV = e.getNewValue();
                        if (newV instanceof ResourceObject) {
                            newV = ((ResourceObject)newV).getName();	 
                        }
                        dirPath.removeAllItems();

                        // set up the dirPath.
                        Object obj = e.getNewValue();
                        // A search result has no parent chain, so the path control is disabled
                        // instead of filled.
                        if (obj instanceof LibraryPanel.LibraryQuery) {
                            // disable -- don't want to use .. with query here
                            dirPath.setEnabled(false);;
                        } else {
                            dirPath.setEnabled(true);
                            ResourceObject o = null;
                            ResourceObject newValue = (ResourceObject) e.getNewValue();
                            if (newValue != null) {
                                // Each parent found is appended, for example current folder C
                                // inside B inside A gives items [C, B, A]; index 0 is selected,
                                // and dirUp later selects B at index 1.
                                dirPath.addItem(newValue.getResourceLabel());
                                ResourceObject prevO = (ResourceObject) libraryPanel.getParentObject(newValue);
                                while (prevO != null) {
                                    o = prevO;
                                    dirPath.addItem(o.getResourceLabel());
                                    prevO = (ResourceObject) libraryPanel.getParentObject(prevO);
                                }
                                dirPath.setSelectedIndex(0);
                            }
                        }

                        // The number of path items decides whether dirUp is enabled, and the new
                        // folder decides whether save is allowed.
                        updateControls();
                        adjustingControls--;
                    }
                }
            });
        // Selecting files in the panel changes which buttons are enabled.
        this.libraryPanel.addListSelectionListener(new ListSelectionListener() {
            @Override
			public void valueChanged(ListSelectionEvent e) {
                updateControls();
            }
        });      

        // copy the search panel
        this.searchPanel = libraryPanel.makeSearchPanel();

        // Fixed at 200 pixels wide for both minimum and preferred size, matching the folder list
        // below it.
        Dimension d = this.searchPanel.getPreferredSize();
        d.width = 200;
        this.searchPanel.setMinimumSize(d);
        this.searchPanel.setPreferredSize(d);
        
        // (2) setup the list: Copy the list into a new one. 
        dirModel = new ImageySortedListModel(this);
        // Entries are kept sorted by the library's label comparator, not in the order updateLists
        // adds them.
        dirModel.setComparator(new LibraryFileLabelComparator());
        dirList = new FixedJList(dirModel);

        // List cells show 24 by 24 pixel icons with 12 point text and no add hotspot; font
        // antialiasing is turned off on Windows unless getOS returns 11.
        ResourceLabelListCellRenderer renderer = new ResourceLabelListCellRenderer(ResourceLabelListCellRenderer.LIST_MODE, dirList);
        renderer.setRenderingSize(new Dimension(24, 24));
        renderer.setShowAddHotspot(false);
        renderer.setFontSize(12);
        if (OSTricks.usingWindows && OSTricks.getOS() != 11) {
            renderer.setAntialiasFont(false);
        }
        dirList.setCellRenderer(renderer);
        dirList.setBackground(Color.white);
        dirList.setOpaque(true);
        dirList.setVisibleRowCount(-1);
        dirList.setValueIsAdjusting(true);
        // Only one folder can be selected, since selecting one replaces what the library panel
        // shows.
        dirList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Selecting a folder loads it into the panel; the counter keeps the selection changes made
        // by updateLists from loading anything.
        this.dirList.addListSelectionListener(new ListSelectionListener() {
            @Override
			public void valueChanged(ListSelectionEvent e) {
                if (adjustingControls > 0) {
                    return;
                }
                adjustingControls++;
                loadSelectedDir();
                adjustingControls--;
            }
        });

        // setup the popup handler for the dirlist.
        directoryMenu = new JPopupMenu();
        // The menu item is handled by actionListener, which asks for a folder and stores it in the
        // roaming preferences.
        addDirectory = new LocalizedMenuItem(Strings.getDefaultStrings(),
                "NovelFileChooser.AddDirectory");
        addDirectory.addActionListener(actionListener);
        directoryMenu.add(addDirectory);

        // The list never scrolls sideways, which with the fixed 200 pixel width keeps it narrow;
        // the vertical bar is always shown.
        dirPane = new JScrollPane(dirList);
        dirPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        dirPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        dirList.addMouseListener(new MouseAdapter() {
                @Override
				public void mouseClicked(MouseEvent e) {
                    // With nothing selected, the clicked row is selected, which loads it through
                    // the selection listener. sel still holds -1 then, and JList gives null bounds
                    // for an invalid index, so the reload below is skipped.
                    int sel = dirList.getSelectedIndex();
                    if (sel == -1) {
                        int index = dirList.locationToIndex(e.getPoint());
                        dirList.setSelectedIndex(index);
                    }
                    // A click on the row that was already selected reloads it, since selecting it
                    // again fires no selection event.
                    Rectangle selBounds = dirList.getCellBounds(sel, sel);
                    if (selBounds != null && selBounds.contains(e.getPoint())) {
                        // clicking the selected cell reloads it.
                        loadSelectedDir();
                    }
                }
                @Override
				public void mousePressed(MouseEvent e) {
                    maybeShowPopup(e);
                }
                @Override
				public void mouseReleased(MouseEvent e) {
                    maybeShowPopup(e);
                }
                // Called on both press and release because Swing platforms differ on which of them
                // is the popup trigger. A trigger while the menu is already showing is consumed;
                // otherwise the menu is shown after the current event has been handled.
                private void maybeShowPopup(MouseEvent e) {
                    if (LibraryUtils.isPopupTrigger(e)) {
                        if (directoryMenu.isVisible()) {
                            // the menu is already showing
                            e.consume();
                        } else {
                            SwingUtilities.invokeLater(new Runnable() {
                                    @Override
									public void run() {
                                        directoryMenu.show(dirList, e.getX(), e.getY());
                                    }
                                });
                        }
                    }
                }
            });

        // Same fixed 200 pixel width as the search panel in the column above.
        d = dirPane.getPreferredSize();
        d.width = 200;
        dirPane.setMinimumSize(d);
        dirPane.setPreferredSize(d);
        
        // (3) setup the path that goes on top.
        dirPath = new JComboBox();
        // The combo box only offers the parent chain; choosing an item reaches the dirPath branch
        // of actionListener, which loads that folder.
        dirPath.setEditable(false);
        dirPath.addActionListener(actionListener);
        
        // make a style for the dirPath.
        ResourceLabelListCellRenderer r= new ResourceLabelListCellRenderer(ResourceLabelListCellRenderer.LIST_MODE);
        // Smaller 18 pixel icons, with no cell background or decorations, so the closed combo box
        // looks like a plain path label.
        r.setRenderingSize(new Dimension(18, 18));
        r.setFontSize(12);
        r.setPaintbackground(false);
        r.setPaintDecorations(false);
        if (OSTricks.usingWindows && OSTricks.getOS() != 11) {
            r.setAntialiasFont(false);
        }
        dirPath.setRenderer(r);
        
        // The back arrow button gets an inset of 4 pixels on Mac and 1 pixel elsewhere.
        int inset = 1;
        if (OSTricks.usingMac) {
        	inset = 4;
        }
        ImageIcon icon = Tech4Learning.getIcon("io/novel/resources/dialogBackArrow.png");
        dirUp = new LocalizedToolbarButton(icon, /* disabledIcon */ null,
                                                                   /* pressedIcon */ null, inset,
                                                                   /* paint border */ false,
                                                                   /* paint background */ false,
                                                                   /* strings */ Strings.getDefaultStrings(), "");
        dirUp.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                                                                               "NovelFileChooser.UpDirToolTip"));
        dirUp.addActionListener(actionListener);
        
        // (4) setup the Save As control.
        // create the buttons.
        browseButton = new LocalizedButton(Strings.getDefaultStrings(),
                "NovelFileChooser.Browse");
        folderButton = new LocalizedButton(Strings.getDefaultStrings(),
                "NovelFileChooser.ChooseFolder");
        cancelButton = new LocalizedButton(Strings.getDefaultStrings(),
                "NovelFileChooser.Cancel");
        commitButton = new LocalizedButton(Strings.getDefaultStrings(),
                "NovelFileChooser.Open");

        browseButton.addActionListener(actionListener);
        folderButton.addActionListener(actionListener);
        cancelButton.addActionListener(actionListener);
        commitButton.addActionListener(actionListener);

        // make the strings.
        saveAsLabel = new LocalizedLabel(Strings.getDefaultStrings(),
                "NovelFileChooser.SaveAs");
        // Every edit rechecks the buttons, so the save button is disabled while the name is empty.
        saveAsName = new JTextField(20);
        saveAsName.getDocument().addDocumentListener(new DocumentListener() {
            @Override
			public void changedUpdate(DocumentEvent arg0) {
                updateControls();
            }
            @Override
			public void insertUpdate(DocumentEvent arg0) {
                updateControls();
            }
            @Override
			public void removeUpdate(DocumentEvent arg0) {
                updateControls();
            }
        });
        
        // make the down arrow
        downIcon = makeArrowIcon(false);
        upIcon = makeArrowIcon(true);
        expandSaveAsButton = new LocalizedButton(downIcon);
        // Round button style with the value 20 passed to CircleButtonUI.
        expandSaveAsButton.setUI(new CircleButtonUI(20.0f));
        expandSaveAsButton.addActionListener(actionListener);
        
        // (5) Put it all together
        if (this.dialog == null || this.frame != frame) {
            this.frame = frame;
            this.dialog = getDialog();
            // enter default
            this.dialog.getRootPane().setDefaultButton(commitButton);
            this.dialog.pack();
        }
        
        // mode starts at -1, so this first call always applies the labels and visibility. Lists
        // are not filled here; openDialog and saveDialog fill them before showing.
        this.setMode(mode, /* do not update lists */ false);
    }

    /**
     * Row that was selected before the last load; loadSelectedDir compares with it to tell the
     * direction of travel when a separator is selected.
     */
    int previousIndex = -1;
    /**
     * Manually reset the selection if a separator is selected.
     */
    final void loadSelectedDir() {
        // Separators are not folders. Selecting one moves the selection one more row in the same
        // direction, for example from row 3 to separator row 2 moves on to row 1, and from row 1
        // to row 2 moves on to row 3. The move is deferred until after the current selection
        // event, and the new selection then loads through the listener.
        Object ob = dirList.getSelectedValue();
        if (ob instanceof JSeparator) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
				public void run() {
                    int curIndex = dirList.getSelectedIndex();
                    if (previousIndex > curIndex) {
                        curIndex--;
                    } else {
                        curIndex++;
                    }
                    dirList.setSelectedIndex(curIndex);
                }
            });
        } else {
            // previousIndex is updated only for real folders, so stepping over a separator still
            // compares against the last folder row.
            loadObject(ob);
            previousIndex = dirList.getSelectedIndex();
        }
    }

    Icon downIcon;
    Icon upIcon;        
    /**
     * Draws a dark grey triangle on a 14 by 14 image with 2 pixel padding: up is (2,12), (12,12),
     * (7,2) and down is (2,4), (12,4), (7,14). One pixel of padding on each side makes the icon 16
     * pixels wide.
     */
    private Icon makeArrowIcon(boolean up) {
        final int iconSize = 14;
        final int pad = 2;
        BufferedImage bi = ImageUtilities.checkoutImage(iconSize, iconSize);
        Graphics2D g2 = bi.createGraphics();
        g2.setRenderingHints(ImageUtilities.qualityHints);
        g2.setColor(Color.darkGray);
        Polygon arrow = new Polygon();
        if (up) {
            arrow.addPoint(pad, iconSize-pad);
            arrow.addPoint(iconSize - pad, iconSize - pad);
            arrow.addPoint((int)(iconSize*0.5), pad);    
        } else {
            arrow.addPoint(pad, pad+pad);
            arrow.addPoint(iconSize - pad, pad+pad);
            arrow.addPoint((int)(iconSize*0.5), iconSize - 0);    
        }
        g2.fillPolygon(arrow);
        g2.dispose();
        // pad the image horizontally.
        return new PaddedIcon(new ImageIcon(bi), 
                new Insets(0, 1, 0, 1));
    }
    public boolean shouldShow(int mode)  {
        // Switching the panel's mode first makes getSpecialFolders return the folders for that
        // mode.
        libraryPanel.setMode(mode);
        Vector v = libraryPanel.getSpecialFolders();
        // if there are any objects other than separators in the specialFolders, show.
        int ctr = 0;
        // Counts only ResourceObjects whose object is not a LibrarySeparator. An empty list or a
        // list of separators gives 0, so the caller uses the native dialog instead.
        for (int i = 0; i < v.size(); i++) {
            Object o = v.get(i);
            if (o instanceof ResourceObject) {
                ResourceObject ro = (ResourceObject) o;
                if (ro.getObject() instanceof LibrarySeparator) {
                    continue;
                }
                ctr++;
            }
        }
        if (ctr > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * -1 matches neither mode, so the first setMode call always runs in full.
     */
    int mode = -1;
    public void setMode(int mode, boolean updateLists) {
        // Asking for the current mode again does nothing, not even updateLists; openDialog and
        // saveDialog therefore call updateLists themselves after this.
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
            
        if (mode == OPEN_DIALOG) {
            browseButton.setText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                                                                                        "NovelFileChooser.Browse"));
            folderButton.setText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                                                                                        "NovelFileChooser.ChooseFolder"));
            folderButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                                                                                    "NovelFileChooser.ChooseFolderTip"));
            cancelButton.setText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                                                                                   "NovelFileChooser.Cancel"));
            cancelButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                                                                              "NovelFileChooser.CancelOpenTip"));
            commitButton.setText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                                                                                  "NovelFileChooser.Open"));
            commitButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                                                                               "NovelFileChooser.OpenTip"));
            
        } else if (mode == SAVE_DIALOG) {
        	browseButton.setText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                                                                                        "NovelFileChooser.Browse"));
            folderButton.setText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                                                                                        "NovelFileChooser.NewFolder"));
            folderButton.setToolTipText(Strings.getDefaultStrings().getString("NovelFileChooser.NewFolderTip"));
            cancelButton.setText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                                                                                   "NovelFileChooser.Cancel"));
            cancelButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                                                                               "NovelFileChooser.CancelSaveTip"));
            commitButton.setText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                                                                                  "NovelFileChooser.Save"));
            commitButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                                                                               "NovelFileChooser.SaveTip"));
        } else {
            throw new RuntimeException("Cannot set file chooser to mode: " + mode);
        }

        
        // Only one of the save-as panel and the search panel is visible at a time, and pack then
        // fits the dialog to the controls now shown.
        saveAsPanel.setVisible(mode == SAVE_DIALOG);
        searchPanel.setVisible(mode == OPEN_DIALOG);
        libraryPanel.setMode(mode);
        if (updateLists) {
            updateLists();
        }
        if (dialog != null) {
            dialog.pack();
        }
    }

    /**
     * This does not necessarily happen immediately.
     * The list is always repopulated from the special folders.
     */
    public void updateLists() {
        // Quits when the model does not exist yet. The work runs at once on the event dispatch
        // thread and is queued there otherwise, so from another thread the list is not filled yet
        // when this returns.
        if (dirModel == null) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
			public void run() {
                adjustingControls++;
                // Raised so that the selection changes from clearing and filling the model do not
                // load folders. removeAllElements also checks in the old FileLabels.
                dirModel.removeAllElements();
            
                // The panel may be shared with a call made for another mode, so its mode is set
                // back before its special folders are read.
                if (libraryPanel.getMode() != mode) {
                    libraryPanel.setMode(mode);
                }
                Vector v = libraryPanel.getSpecialFolders();
                for (int i = 0; i < v.size(); i++) {
                    ResourceObject lo = (ResourceObject) v.get(i);
                    // A separator is stored as its raw object, which loadSelectedDir skips over;
                    // every other entry becomes the label of a new library object.
                    if (lo instanceof LibrarySeparator.LibrarySeparatorResourceObject) {
                        dirModel.add(lo.getObject());
                    } else {
                        ResourceLabel l = libraryPanel.createLibraryObject(null, lo).getResourceLabel(); 
                        dirModel.add(l);
                    }
                }
                updateControls();
                adjustingControls--;
                
                // Only open dialogs list the camera. If it has not been tested, the test runs as a
                // background job and then calls updateLists again, which moves back to the event
                // dispatch thread.
                if (mode == OPEN_DIALOG) {
                    final DVCameraLibraryObject cameraLibraryObject = libraryPanel.getCameraLibraryObject();
                    if (!cameraLibraryObject.isTested()) {
                        JobManager.background.addJob(new Runnable() {
                                @Override
								public void run() {
                                    DVCameraLibraryObject cameraLibraryObject = libraryPanel.getCameraLibraryObject();
                                    // test the camera in the background, then refresh.
                                    cameraLibraryObject.isMissing();
                                    updateLists();
                                }
                            });
                    }
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
    
    /**
     * Populate the list with the selected object, updating the status
     * as necessary.
     */
    private void loadObject(Object sel) {
        // Null, such as an empty selection, is ignored. Loading is always deferred with
        // invokeLater so it runs after the current event has finished.
        if (sel == null) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
			public void run() {
                // Handles four kinds of entry: a ResourceObject loads directly, a library label
                // loads its library object, and a FileLabel loads only a folder or a query URL.
                // Anything else, such as a separator, does nothing.
                if (sel instanceof ResourceObject) {
                    libraryPanel.populateList(sel);
                } else if (sel instanceof LibraryResourceLabel) {
                    ResourceObject lo = ((LibraryResourceLabel) sel).getLibraryObject();
                    if (lo != null) {
                        libraryPanel.populateList(lo, false);
                    }
                } else if (sel instanceof FileLabel) {
                    FileLabel label = (FileLabel) sel;
                    File file = label.getFile();
                    ExtendedURL url = label.getExtendedURL();
                    if (file != null) {
                        if (file.isDirectory()) {
                            libraryPanel.populateList(file);
                        }
                    } else if (url != null) {
                        if (libraryPanel.urlIsQuery(url.getURL())) {
                            libraryPanel.populateList(url);
                        }
                    }
                }
            }
        };
        SwingUtilities.invokeLater(r);
    }
    
	/**
	 * Handles the buttons, the path combo box, the up button, the expand toggle and the menu item.
	 * The counter is raised for the whole handler, and the finally block lowers it again even
	 * after an early return or an exception.
	 */
	ActionListener actionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// this gets called a LOT to do other updates.
			if (adjustingControls > 0) {
				return;
			}
			adjustingControls++;
			try {
				Object src = e.getSource();
				// Commit in open mode. A single container outside camera mode is opened in the
				// panel and the dialog stays open; anything else becomes the result, and
				// openDialog turns it into files.
				if (src == commitButton) {
					if (mode == OPEN_DIALOG) {
						Object[] sel = libraryPanel.getSelectedValues();
						if (sel == null) {
							return;
						}

						LibraryResourceLabel[] objs = new LibraryResourceLabel[sel.length];
						for (int i = 0; i < sel.length; i++) {
							objs[i] = (LibraryResourceLabel) sel[i];
						}

						// a single container is opened in the dialog instead of returned
						if (objs.length == 1 && objs[0].getLibraryObject().isResourceContainer()
								&& !libraryPanel.isCameraMode()) {
							loadObject(objs[0]);
						} else {
							// return the objects; it's up to the caller to resolve them.
							retObject = new ResourceObject[objs.length];
							for (int i = 0; i < objs.length; i++) {
								retObject[i] = objs[i].getLibraryObject();
							}
							retValue = JOptionPane.OK_OPTION;
							dialog.setVisible(false);
						}
					} else if (mode == SAVE_DIALOG) {
						// Commit in save mode saves into the folder the panel is showing; with no
						// current folder nothing happens.
						Object obj = libraryPanel.currentDirectory;
						if (obj != null) {
							// many library objects represent folders.
							File f = getFile(obj);
							String newName = saveAsName.getText();
							// The suffix is added with a dot when the name does not end with it,
							// for example "notes" with suffix "txt" becomes "notes.txt".
							if (!newName.endsWith(saveSuffix)) {
								newName = newName + "." + saveSuffix;
							}
							// if it's an absolute file, DON'T append it.
							File testFile = new File(newName);
							File newFile;
							// A typed absolute path replaces the current folder: "/data/a.txt"
							// gives folder /data and name a.txt.
							if (testFile.isAbsolute()) {
								f = testFile.getParentFile();
								newName = testFile.getName();
								newFile = testFile;
							} else {
								// this is a directory
								newFile = new File(f, newName);
							}
							// shouldWriteNewFile decides the outcome: 1 keeps the dialog open, 2
							// closes it as a cancel, and any other value returns newFile.
							int check = MiscFileDialog.shouldWriteNewFile(frame, f, newName, /*
																							 * not adding a
																							 * folder
																							 */false);
							if (check != 1) {
								if (check == 2) {
									retObject = null;
									retValue = 1;
									dialog.setVisible(false);
								} else {
									retObject = new Object[] { newFile };
		                            retValue = JOptionPane.OK_OPTION;
		                            dialog.setVisible(false);
								}
							}
						}
					}
				} else if (src == cancelButton) {
					// retValue 1 and a null result tell openDialog and saveDialog that the user
					// cancelled.
					retValue = 1;
					retObject = null;
					libraryPanel.stopCameraPreview();
					dialog.setVisible(false);
				} else if (src == folderButton) {

					libraryPanel.stopCameraPreview();
					if (mode == OPEN_DIALOG) {
						LibraryResourceLabel obj = (LibraryResourceLabel) libraryPanel.getSelectedValue();
						if (obj != null && obj.getLibraryObject().isResourceContainer()) {
							retValue = JOptionPane.OK_OPTION;
							retObject = new Object[] { obj.getLibraryObject() };
							dialog.setVisible(false);
						}
					} else if (mode == SAVE_DIALOG) {
						createNewDirectory();
					}
				} else if (src == browseButton) {
					libraryPanel.stopCameraPreview();
					dialog.setVisible(false);
					// pause on older Mac systems before showing the native dialog.
					if (OSTricks.usingMac && OSTricks.getOS() <= 3) {
						try {
							Thread.sleep(800);
						} catch (Exception ex) {
							Thread.yield();
						}
					}

					if (mode == OPEN_DIALOG) {
						retObject = new Object[] {
								MiscFileDialog.openFileDialog(null, frame, filter, description) };
					} else if (mode == SAVE_DIALOG) {
						// With an empty name field the native dialog gets the name the caller
						// first suggested.
						String newName = saveAsName.getText();
						if (newName == null || newName.length() <= 0) {
							newName = saveName;
						}
						retObject = new Object[] { MiscFileDialog.saveFileDialog(saveFile, frame, saveTitle, newName,
								saveSuffix) };

					}
					// A native cancel leaves a null element; it becomes a null result with
					// retValue 1, the same as Cancel.
					if (retObject != null && retObject[0] != null) {
						retValue = JOptionPane.OK_OPTION;
					} else {
						retValue = 1;
						retObject = null;
					}
				} else if (src == dirPath) {
					// Choosing an item in the path loads that folder, for example choosing A in
					// [C, B, A] goes two levels up.
					Object sel = dirPath.getSelectedItem();
					loadObject(sel);
				} else if (src == dirUp) {
					// select the parent directory at index 1
					int size = dirPath.getModel().getSize();
					if (size > 1) {
						adjustingControls--;
						dirPath.setSelectedIndex(1);
						adjustingControls++;
					}
				} else if (src == expandSaveAsButton) {
					// Toggles between the full save dialog and the name-only form.
					expandSaveAsDialog(!expanded);
				} else if (src == addDirectory) {
					// Cancelling the folder picker throws UserCancelledException out of the
					// handler; the finally block still lowers the counter.
					File file = MiscFileDialog.openFolderDialog(null, frame, null);
					if (file == null) {
						throw new UserCancelledException();
					}
					// The folder is stored in the roaming preferences under the novel directories
					// key plus "." plus its absolute path, with the path as value. For
					// /data/stories the key ends in "./data/stories". Then the panel and the
					// folder list are rebuilt to show it.
					String key = file.getAbsolutePath();
					PreferenceManager.roaming.setString(NovelLibraryPanel.getNovelKey(LibraryPanel.KEY_DIRECTORIES) + "."
							+ key, key);
					libraryPanel.update();
					updateLists();
				}
			} finally {
				adjustingControls--;
			}
		}
	};

	/**
	 * previousDim is the expanded size, brought back when expanding again; previousMin is the
	 * expanded minimum size.
	 */
	private Dimension minDimension;
    private Dimension previousDim;
    private Dimension previousMin;
    boolean expanded = true;
    /**
     * The icon is set even when the state does not change, which is how saveDialog's first call
     * with true just sets the icon. Collapsing hides the folder controls and shrinks to the packed
     * size; expanding brings back the stored size.
     */
    private void expandSaveAsDialog(boolean expand) {
        if (expand) {
            expandSaveAsButton.setIcon(this.upIcon);
        } else {
            expandSaveAsButton.setIcon(this.downIcon);
        }
        if (expanded == expand) { return; }
        if (previousDim == null) {
            // Only a first value; the real expanded size is stored at the first collapse, before
            // the dialog shrinks.
            previousDim = dialog.getMinimumSize();
        }
        if (previousMin == null) {
            previousMin = dialog.getMinimumSize();
        }
        
        // set the different components visible
        this.dirPath.setVisible(expand);
        this.dirUp.setVisible(expand);
        this.dirPane.setVisible(expand);
        this.libraryPanel.getDisplayPanel().setVisible(expand);
        this.folderButton.setVisible(expand);
        
        if (expand) {
            Point p = dialog.getLocation();
            // Keeps the dialog centred: going back from 400 to 800 pixels wide gives widthChange
            // -400, which moves x 200 to the left.
            int widthChange = dialog.getSize().width - previousDim.width;
            dialog.setMinimumSize(previousMin);
            dialog.setSize(previousDim);
            // keep the dialog horizontally centered.
            dialog.setLocation(p.x + ((int) (widthChange * 0.5)), p.y);
        } else {
            Point p = dialog.getLocation();
            // The expanded size is stored before packing so a later expand brings it back. For
            // example 800 wide shrinking to 400 gives widthChange 400, which moves x 200 to the
            // right.
            previousDim = dialog.getSize();
            dialog.pack();
            dialog.pack();
            Dimension newDim = dialog.getPreferredSize();
            int widthChange = previousDim.width - newDim.width;
            // The collapsed preferred size also becomes the minimum, and the dialog can be resized
            // only when expanded.
            dialog.setMinimumSize(newDim);
            dialog.setSize(newDim);
            dialog.setLocation(p.x + ((int) (widthChange * 0.5)), p.y); 
        }
        expanded = expand;
        dialog.setResizable(expand);
    }
    
    /**
     * Will take the current directory and make a new folder
     */
    private void createNewDirectory() {
        // The new folder goes into the folder selected in the path, index 0 after each change of
        // folder. A path item that is not a local file goes in as null.
        Object obj = dirPath.getSelectedItem();
        if (obj != null) {
            File f = getFile(obj);
            // On Mac the base name uses a different string from the one on other systems, and the
            // numbering style differs too.
            String defaultName = Strings.getDefaultStrings().getString("NovelFileChooser.NewFolder");
            if (OSTricks.usingMac) {
                defaultName = Strings.getDefaultStrings().getString(
                        "NovelFileChooser.UntitledFolder");
            }
            String folderName = defaultName;
            
            // loop until the name is available
            boolean exists = MiscFileDialog.exists(new File(f, folderName));
            int ctr = 2;
            while (exists) {
                if (OSTricks.usingMac) {
                    // change the name
                    folderName = defaultName + " " + ctr++;
                } else {
                    // change the name
                    folderName = defaultName + " (" + ctr++ + ")";                    
                }
                exists = MiscFileDialog.exists(new File(f, folderName));
            }
            
            // The free name is offered as an editable default; a cancelled or empty answer makes
            // no folder.
            String newFolderName = (String)JOptionPane.showInputDialog(frame, 
                    Strings.getDefaultStrings().getString("NovelFileChooser.NewFolderName"),
                    Strings.getDefaultStrings().getString("NovelFileChooser.NewFolder"),
                                                 JOptionPane.PLAIN_MESSAGE, 
                                                 null, 
                                                 null,
                                                 folderName);
            if (newFolderName != null && newFolderName.length() > 0) {
                // With a value of 1 or 2 from shouldWriteNewFile no folder is made; any other
                // value goes on to mkdir.
                int check = MiscFileDialog.shouldWriteNewFile(frame, f, newFolderName, /* adding a folder */ true);
                if (check == 1 || check == 2) {
                    return;
                }
                // good to go. . .
                File newDirectory = new File(f, newFolderName);
                boolean b = newDirectory.mkdir();
                // The new folder is opened in the panel when it is made; otherwise the error
                // dialog shows its full path.
                if (b) {
                    // populate the dir.
                    ResourceObject ro = libraryPanel.createLibraryObject(null, newDirectory);
                    loadObject(ro);
                } else {
                    ErrorManager.showErrorDialog(Strings.getDefaultStrings().getString("NovelFileChooser.CreateDirectoryError") + newDirectory.getAbsolutePath());
                }
            }
        }
    }
    /**
     * Go through and make sure that the buttons are all enabled
     * properly.
     */
    private void updateControls() {
        // Every button starts disabled and is enabled only by the rules below. The null checks let
        // this run before the controls exist.
        boolean enableDirUp = false;
        boolean enableCommitButton = false;
        boolean enableFolderButton = false;

        if (dirPath != null) {
            // dirUp is enabled only when the path has at least one parent item, that is two or
            // more items.
            enableDirUp = dirPath.getItemCount() > 1;
        }
        if (mode == SAVE_DIALOG) {
            // When saving, a path item that is not a local file leaves commit enabled and new
            // folder disabled. For a local folder both follow whether it exists and can be
            // written, checked through WinJNI on Windows.
            enableCommitButton = true;
            Object obj = dirPath.getSelectedItem();
            if (obj != null) {
                File f = getFile(obj);
                if (f != null) { // it was a folder 
                    boolean enableButtons = false;
                    if (OSTricks.usingWindows) {
                        enableButtons = (f.exists()
                                && WinJNI.canWrite(f));
                    } else {
                        enableButtons = (f.exists()
                                && f.canWrite());
                    }
                    enableCommitButton = enableButtons;
                    enableFolderButton = enableButtons;
                }
            }

            // don't allow empty file name
            enableCommitButton = enableCommitButton && saveAsName.getText().length() > 0;
        } else {
            // When opening, commit follows whether the selected entry is enabled, and folder also
            // needs it to be a local directory. Camera mode always enables commit.
            LibraryResourceLabel obj = (LibraryResourceLabel) libraryPanel.
                getSelectedValue();
            if (obj != null) {
                Object o = obj.getLibraryObject();
                enableFolderButton = objectIsLocalFolder(o) && obj.isEnabled();
                enableCommitButton = obj.isEnabled();
            }
            if (this.libraryPanel.isCameraMode()) {
                enableCommitButton = true;
            }
        }
        
        if (this.commitButton != null) this.commitButton.setEnabled(enableCommitButton);
        if (this.folderButton != null) this.folderButton.setEnabled(enableFolderButton);
        if (this.dirUp != null) this.dirUp.setEnabled(enableDirUp);
    }

    /**
     * Result of the last dialog: OK_OPTION (0) for a choice and 1 for a cancel, -1 before any
     * dialog. retObject holds the chosen objects, or null on cancel.
     */
    int retValue = -1;
    Object[] retObject;

    boolean downloadingFile = false;
    /**
     * NB, this should be called from within the swing event queue.
     * @return null if the user cancels the open. 
     */
    public Object[] openDialog(ApplicationFrame frame) {
        // Must run on the event dispatch thread. The dialog is rebuilt when another frame is
        // passed, the same rule as the static methods use.
        if (this.dialog == null || this.frame != frame) {
            this.frame = frame;
            this.dialog = getDialog();
            // enter default
            this.dialog.getRootPane().setDefaultButton(commitButton);
            this.dialog.pack();
        }
        this.setMode(OPEN_DIALOG, /* update lists */ true);
        // Bounds saved at the last close are reused. With none, the dialog is centred on the
        // frame: a frame at (100,100) of 1000 by 800 and a dialog of 600 by 400 give (300,300), 2
        // pixels larger each way.
        Rectangle prect = PreferenceManager.roaming.getRectangle("novel.file.chooser.open.bounds", null);
        if (prect != null) {
            this.dialog.setBounds(prect);
        } else {
            // make sure that the dialog knows its preferred size before centering
            this.dialog.invalidate();
            this.dialog.validate();
            this.dialog.pack();            
            // center on the frame
            Rectangle db = this.dialog.getBounds();
            Rectangle fb = frame.getBounds();
            int cx = fb.x + ((int) (fb.width * 0.5));
            int cy = fb.y + ((int) (fb.height * 0.5));
            int nx = cx - ((int) (db.width * 0.5));
            int ny = cy - ((int) (db.height * 0.5));
            db.setFrame(nx, ny, db.width + 2, db.height + 2);
            this.dialog.setBounds(db);
        }
        // The panel is refreshed and the folder list rebuilt on every show, because setMode
        // returned early when the mode was unchanged.
        this.libraryPanel.update();
        this.updateLists(); 
        int sel = dirList.getSelectedIndex();
        // restore the last selected directory
        if (sel == -1) {
            // With no selection, the folder row from the last open is selected again, row 0 the
            // first time, which loads it through the selection listener. The stored index is
            // shared by all choosers.
            this.dirList.setSelectedIndex(lastOpenIndex);
        }
        updateControls();
        if (libraryPanel.isCameraMode()) {
            this.libraryPanel.startCameraPreview();
        } else {
            this.libraryPanel.refresh();
        }
        // Reset before showing so that closing the window without a button counts as a cancel.
        retValue = 1;
        retObject = null;
        this.dialog.setTitle(this.openTitle);
        // Blocks until the action handler or window closing hides the modal dialog.
        this.dialog.setVisible(true);
        PreferenceManager.roaming.setRectangle("novel.file.chooser.open.bounds", this.dialog.getBounds());
        lastOpenIndex = dirList.getSelectedIndex();
        if (retObject == null) {
            return null;
        } else {
            // Files and VisualMembers are kept as they are, ResourceObjects are turned into files
            // and URLs by addResourceObject, and results of any other type are left out.
            Vector returnVector = new java.util.Vector();

            for (int i = 0; i < retObject.length; i++) {
                if (retObject[i] instanceof File || retObject[i] instanceof VisualMember) {
                    returnVector.add(retObject[i]);
                } else if (retObject[i] instanceof ResourceObject) {
                    addResourceObject((ResourceObject) retObject[i], returnVector, true);
                }
            }
            libraryPanel.stopCameraPreview();
        
            return returnVector.toArray();
        }
    }
    
    /**
     * Shared by all choosers, so the open and save choosers for any frame start from the same
     * stored row.
     */
    private static int lastOpenIndex = 0, lastSaveIndex = 0;
    
    /**
     * Files and VisualMembers are added as they are, and a plain URL is wrapped in an ExtendedURL.
     * An ExtendedURL container is expanded one level only, because children are added with
     * recursive false, so a nested container adds its own URL. Objects of other types are skipped.
     */
    private void addResourceObject(ResourceObject resObject, Vector v, boolean recursive) {
        Object obj = resObject.getObject();
        if (obj instanceof File || obj instanceof VisualMember) {
            v.add(obj);
        } else if (obj instanceof ExtendedURL) {
            if (recursive && resObject.isResourceContainer()) {
                ResourceObject[] list = resObject.listChildren(null,null);
                for (int i = 0; i < list.length; i++) {
                    addResourceObject(list[i], v, /* stop recursing */ false);
                }
            } else {
                v.add(obj);
            }
        } else if (obj instanceof URL) {
            v.add(new ExtendedURL((URL) obj));
        }
    }

    /**
     * Returns null if cancelled, otherwise the chosen destination.
     */
    public Object saveDialog(ApplicationFrame frame) {
        // Same rebuild rule as openDialog. Must run on the event dispatch thread so updateLists
        // finishes before the dialog is shown.
        if (this.dialog == null || this.frame != frame) {
            this.frame = frame;
            this.dialog = getDialog();
            // enter default
            this.dialog.getRootPane().setDefaultButton(commitButton);
            this.dialog.pack();
        }
        this.setMode(SAVE_DIALOG, /* update lists */ true);
        
        Rectangle prect = PreferenceManager.roaming.getRectangle("novel.file.chooser.save.bounds", null);
        boolean ex = PreferenceManager.roaming.getBoolean("novel.file.chooser.save.expanded", false);
        // Saved bounds are reused only when the dialog was expanded last time; a collapsed size
        // comes from pack instead.
        if (prect != null && ex) {
            this.dialog.setBounds(prect);
        } else {
            // center on the frame
            this.dialog.pack();
            Rectangle db = this.dialog.getBounds();
            Rectangle fb = frame.getBounds();
            int cx = fb.x + ((int) (fb.width * 0.5));
            int cy = fb.y + ((int) (fb.height * 0.5));
            int nx = cx - ((int) (db.width * 0.5));
            int ny = cy - ((int) (db.height * 0.5));
            db.setFrame(nx, ny, db.width, db.height);
            this.dialog.setBounds(db);
        }
        this.libraryPanel.update(); 
        this.updateLists();

        this.updateControls();
        // Expanding first makes sure the full layout is showing, so a collapse that follows stores
        // the expanded size in previousDim.
        this.expandSaveAsDialog(true);
        if (!ex) {
            // currently collapsed, so need to update and collapse it.
            this.expandSaveAsDialog(ex);
        }
        // Reset so that closing the window without a button counts as a cancel.
        this.retValue = 1;
        this.retObject = null;
        this.dialog.setTitle(this.saveTitle);
        this.dialog.setVisible(true);
        // Stores the expanded state and bounds so the next save opens the same way.
        PreferenceManager.roaming.setBoolean("novel.file.chooser.save.expanded", expanded);
        PreferenceManager.roaming.setRectangle("novel.file.chooser.save.bounds", this.dialog.getBounds());
        lastSaveIndex = dirList.getSelectedIndex();
        // The first element is either the File built by commit or whatever the native save dialog
        // returned through Browse.
        if (retObject == null || retObject.length == 0) {
            return null;
        } else {
            return retObject[0];
        }
    }

    /**
     * True only for local files that are directories; URLs and other objects are never local
     * folders.
     */
    private boolean objectIsLocalFolder(Object obj) {
        File f = getFile(obj);
        if (f != null) {
            return f.isDirectory();
        } else {
            return false;
        }
    }
    
    /** 
     * Returns the local file that the object represents.
     * If null, then the object is not a local file.
     */
    private File getFile(Object obj) {
        // Unwraps a library label to its library object, a FileLabel to its File, and a
        // ResourceObject to the object it holds; any other value gives null.
        if (obj instanceof LibraryResourceLabel) {
            obj = ((LibraryResourceLabel) obj).getLibraryObject();
        }
        if (obj instanceof FileLabel) {
            FileLabel label = (FileLabel) obj;
            obj = label.getFile();
        }
        if (obj instanceof ResourceObject) {
            obj = ((ResourceObject) obj).getObject();
        }
        if (obj instanceof File) {
            return (File) obj;
        } else {
            return null;
        }
    }
    
    private MinSizeDialog getDialog() {
        // Stopping the camera preview on close, closing and iconify keeps it from running while
        // the dialog is not in use.
        MinSizeDialog d = new MinSizeDialog(this, frame);
        
        // stop the camera preview whenever the dialog goes away.
        d.addWindowListener(new WindowAdapter() {
                @Override
				public void windowClosed(WindowEvent arg0) {
                    libraryPanel.stopCameraPreview();
                }
                @Override
				public void windowClosing(WindowEvent arg0) {
                    libraryPanel.stopCameraPreview();
                }
                @Override
				public void windowIconified(WindowEvent arg0) {
                    libraryPanel.stopCameraPreview();
                }
            });
        d.setModal(true);
        
        // One GridBagConstraints object is changed and reused for every add, so each placement
        // depends on the settings left by the one before.
        JPanel contents = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(5, 5, 5, 5);
        c.weightx = 10;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.NORTH;

        // The save-as row puts the label, name field and toggle at y 0 and a full-width separator
        // at y 1. Because c.gridy stays at 1, saveAsPanel goes in row 1 of contents.
        saveAsPanel = new JPanel(new GridBagLayout());
            JPanel subPanel = new JPanel();
                subPanel.add(saveAsLabel);
                subPanel.add(saveAsName);
                subPanel.add(expandSaveAsButton);
            saveAsPanel.add(subPanel, c);
            c.gridy += 1;
            c.weightx = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            saveAsPanel.add(this.separator, c);
        c.insets = new Insets(0, 0, 0, 0);
        contents.add(saveAsPanel, c);

        // set the insets
        c.insets = new Insets(5, 5, 5, 5);

        c.weightx = 10;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx = 0;
        c.anchor = GridBagConstraints.NORTH;
        
        c.gridheight = 1;
        c.gridwidth = 1;
        c.gridx = 0;
        // Row 2 holds the search panel, the path, which takes the extra width, and the up button.
        c.gridy += 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.CENTER;
        contents.add(searchPanel, c);
        c.gridx += 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        contents.add(dirPath, c);
        
        c.gridx += 1;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        JToolBar tb = new JToolBar();
        tb.add(dirUp);
        contents.add(dirUp, c);
        
        c.gridx = 0;
        c.gridy += 1;
        // Row 3 holds the folder list and the library display and takes all extra height, since
        // weighty stays 1 only for this row.
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        contents.add(dirPane, c);
        c.gridx += 1;
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        contents.add(libraryPanel.getDisplayPanel(), c);
        
        c.gridx = 0;
        // Row 4 holds Browse in the first column and a button panel spanning the rest.
        c.gridy += 1;
        c.weightx = 0;
        c.weighty = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        contents.add(browseButton, c);

        JPanel buttons = new JPanel(new GridBagLayout());
        c.gridx += 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        contents.add(buttons, c);

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.gridwidth = 1;
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        buttons.add(folderButton, c);

        // fill in the middle
        c.gridx += 1;
        c.weightx = 1;
        buttons.add(new JPanel(), c);
        c.insets = new Insets(0, 8, 0, 0);

        c.gridx += 1;
        c.weightx = 0;
        c.anchor = GridBagConstraints.EAST;
        buttons.add(cancelButton, c);

        c.gridx += 1;
        c.anchor = GridBagConstraints.WEST;
        buttons.add(commitButton, c);

        d.getContentPane().add(contents);
        d.pack();
        // The first packed size becomes the minimum, which the dialog's resize listener enforces.
        d.setMinimumSize(d.getPreferredSize());
        return d;
    }

    /**
     * Dialog that is hard coded to not allow resizing below the
     * minimum size.
     */
    static class MinSizeDialog extends JDialog {
        /**
         * Minimum size set through setMinimumSize; while it is null the normal JDialog minimum is
         * used.
         */
        Dimension minimumSize;
        final NovelFileChooser chooser;
        public MinSizeDialog(NovelFileChooser chooser, Frame frame) throws HeadlessException {
            super(frame);
            this.chooser = chooser;
            // After a resize below the minimum the dialog snaps back on that axis only: with a
            // minimum of 500 by 400, a drag to 450 by 420 becomes 500 by 420.
            this.addComponentListener(new ComponentAdapter() {
                    @Override
					public void componentResized(ComponentEvent e) {
                        int minWidth = chooser.dialog.getMinimumSize().width;
                        int minHeight = chooser.dialog.getMinimumSize().height;
                        chooser.dialog.setSize((chooser.dialog.getWidth()<minWidth)?
                                    minWidth:
                                        chooser.dialog.getWidth(), 

                                    (chooser.dialog.getHeight()<minHeight)?
                                            minHeight:
                                                    chooser.dialog.getHeight());
                    }
            });
        }
        /**
         * Returns the explicitly set minimum size, if there is one.
         */
        @Override
		public Dimension getMinimumSize() {
            // This override is what the resize listener and expandSaveAsDialog read.
            if (minimumSize == null) {
                return super.getMinimumSize();
            } else {
                return minimumSize;
            }
        }
        @Override
		public void setMinimumSize(Dimension minimumSize) {
            // Only the field is set; the JDialog setter is not called, so the minimum is enforced
            // only by the resize listener above.
            this.minimumSize = minimumSize;
        }
    }
    
    /**
     * Checks in file labels as they are removed from the list.
     */
    static class ImageySortedListModel extends SortedListModel {
        /**
         * The chooser that owns this model; removeAllElements reads the entries through its
         * dirModel, which is this model once the constructor has set it.
         */
        final NovelFileChooser chooser;
        ImageySortedListModel(NovelFileChooser chooser) {
            this.chooser = chooser;
        }
        /**
         * Only FileLabels are checked in; separators and other entries are left alone.
         */
        private void checkIn(Object o) {
            if (o instanceof FileLabel) {
                ((FileLabel) o).checkIn();
            }
        }
        @Override
		public void removeAllElements() {
            // Every entry is checked in before the list is cleared, so updateLists releases the
            // old labels on each rebuild.
            int s = chooser.dirModel.getSize();
            for (int i = 0; i < s; i++) {
                checkIn(chooser.dirModel.getElementAt(i));
            }
            super.removeAllElements();
        }
        @Override
		public boolean removeElement(Object element) {
            // An entry removed on its own is checked in as well, even when it is not in the list.
            checkIn(element);
            return super.removeElement(element);
        }
    }
}
