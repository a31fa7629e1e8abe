/*
 * Abstract base for the main document window. Files handed to open or load go into a queue that a
 * single background thread drains: it parses each file with parse and passes the resulting
 * document tree to the subclass's loadDocument. Edit commands such as copy, cut, paste, duplicate,
 * delete, select all and unselect first offer the work to the current VisualCanvasPanel. When the
 * panel declines, the frame performs AddAction or RemoveAction through the selected editor's
 * ActionManager. Progress for long operations appears as stacked FeedbackPanels in one shared
 * dialog, and window bounds and state are stored in roaming preferences. Static timers queue a
 * garbage-collection job after 20 seconds without events.
 */
package com.t4l.doc.swing;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.Repaintable;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.HasDocumentManager;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.io.MiscIO;
import com.t4l.io.UnsupportedFileException;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.ApplicationLibraryPreference;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.prefs.general.LanguagePreference;
import com.t4l.prefs.general.LargerDialogFontSizePreference;
import com.t4l.prefs.general.OnlineLibraryPreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.ProxyPreference;
import com.t4l.prefs.general.SpellCheckPreference;
import com.t4l.prefs.general.TextBoxPreference;
import com.t4l.prefs.general.TooltipsPreference;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.prefs.general.UserLibraryPreference;
import com.t4l.slideshow.SlideShow;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.PaintableVector;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipReader;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;

public abstract class ApplicationFrame extends JFrame implements HasDocumentManager,
    DocumentOpener, Localizable {
    /**
     * Key under which a VisualCanvas keeps its Repaintable among its transient values, and a
     * DocumentEditor among its stored values; RepaintableDelegate looks the target up by this key.
     */
    protected static final String KEY_REPAINTABLE = "Repaintable";

    /**
     * Assigned only in initialize, and only when useDefaultObjectMenu returns true; otherwise it
     * stays null, and getObjectMenu hands back that null.
     */
    LocalizedMenu objectMenu;

    public static final String SHOW_WHITEBOARD_TOOLS = "ApplicationFrame.ShowWhiteboardTools";

    /**
     Return a FeedbackPanel for the current ApplicationFrame,
     with this ApplicationFrame as the parent frame, at zero
     progress and with the specified initial note.
     
     @param initialText The initial text label of the progress bar
     @param dialogTitle The dialog title of the progress bar
     @return The newly-displayed FeedbackPanel
  */
    public FeedbackPanel showFeedbackMonitor(String initialText, String dialogTitle) {
        // Starts the bar at progress 0, which the other overload scales to 0 on its 0 to 100
        // range. This overload has the same restriction: it must not be called on the event
        // dispatch thread.
        return showFeedbackMonitor(0f, initialText, dialogTitle);
    }

    /**
     Return a FeedbackPanel for the current ApplicationFrame,
     with this ApplicationFrame as the parent frame, at the
     specified progress and with the specified initial note.
     This method must not be called from the event dispatch thread.
     
     @param initialProgress The initial progress of the progress bar
     @param initialText The initial text label of the progress bar
     @param dialogTitle The dialog title of the progress bar
     @return The newly-displayed FeedbackPanel
  */
    public FeedbackPanel showFeedbackMonitor(final float initialProgress, final String initialText,
                                             final String dialogTitle) {
    
        // The rest of the method queues the panel construction on the event thread and then polls
        // until it is done. On the event thread itself the queued runnable could never run, so the
        // polling loop would never end.
        if (SwingUtilities.isEventDispatchThread())
            throw new RuntimeException("This method should not be called "
                                       + "from the event dispatch thread, as it "
                                       + "invokes a modal dialog.");

        //If the feedback dialog has not been set up yet,
        if (progressBarPanel.getParent() == null) {
            // This branch runs only while progressBarPanel has no parent, which means on the first
            // call. The dialog layout, the Cancel button and the listeners are built once here and
            // reused by every later call.
            JButton cancel = new LocalizedButton(Strings.getDefaultStrings(),
                                                 "ApplicationFrame.CancelButton");
            // Cancel cancels every FeedbackMonitor currently stacked in the dialog, not just the
            // newest one, and repacks after each cancel.
            cancel.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        for (int i = 0; i < progressBarPanel.getComponentCount(); i++) {
                            Object obj = progressBarPanel.getComponent(i);
                            if (obj instanceof FeedbackMonitor) {
                                FeedbackMonitor m = (FeedbackMonitor)obj;
                                m.cancel();
                                feedbackDialog.pack();
                            }
                        }
                    }
                });
            // Dialog title and visibility follow the number of stacked panels. Removing the last
            // panel hides the dialog, and each add or remove picks either the single-operation
            // title or the multiple-operations title.
            progressBarPanel.addContainerListener(new ContainerListener() {
                    public void componentAdded(ContainerEvent e) {
                        adjustFeedbackDialogTitle();
                    }
                    public void componentRemoved(ContainerEvent e) {
                        if (progressBarPanel.getComponentCount() == 0) {
                            feedbackDialog.setVisible(false);
                        }
                        adjustFeedbackDialogTitle();
                    }
                });
            feedbackDialog.getContentPane().setLayout(new GridBagLayout());
            // Closing the window acts exactly like pressing Cancel, so every running operation is
            // cancelled rather than the dialog merely being hidden.
            feedbackDialog.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        cancel.doClick();
                    }
                });
            // Row 0 holds the stack of progress panels and takes all the vertical weight. Row 1 is
            // a 300 x 2 spacer that keeps the dialog at least 300 pixels wide. Row 2 right-aligns
            // the Cancel button with 5-pixel margins.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            feedbackDialog.getContentPane().add(progressBarPanel, c);
            c.gridy++;
            c.weighty = 0;
            JPanel widthEnforcer = new JPanel();
            widthEnforcer.setPreferredSize(new Dimension(300, 2));
            feedbackDialog.getContentPane().add(widthEnforcer, c);
            c.gridy++;
            c.weighty = 0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.EAST;
            c.insets = new Insets(5, 5, 5, 5);
            feedbackDialog.getContentPane().add(cancel, c);

            feedbackDialog.setResizable(false);
        }

        // This one-element array lets the runnable on the event thread hand the new panel back to
        // the calling thread, which polls it below until it is non-null.
        final FeedbackPanel[] monitor = new FeedbackPanel[1];
        Runnable runnable = new Runnable() {
                public void run() {
                    FeedbackPanel pm = null;
                    if (pm == null) {
                        // Every call creates its own FeedbackPanel with a 0 to 100 range, so
                        // operations running at the same time each get a separate row in the
                        // dialog.
                        pm = new FeedbackPanel(initialText,
                                               0, 100);
                        // Each change event may remove this panel from the stack. A panel that
                        // reports done or cancelled is removed and the dialog repacked, and that
                        // removal triggers the container listener above, which hides the dialog
                        // once it is empty.
                        pm.addChangeListener(new ChangeListener() {
                                class UpdateProgressDialogRunnable implements Runnable {
                                    Object obj;

                                    public UpdateProgressDialogRunnable(Object obj) {
                                        this.obj = obj;
                                    }
                                    
                                    public void run() {
                                        // The change source can be a child component of the
                                        // FeedbackPanel. In that case the code climbs exactly one
                                        // parent level before testing for a FeedbackPanel.
                                        if (!(obj instanceof FeedbackPanel)
                                            && obj instanceof Component) 
                                            obj = ((Component)obj).getParent();
                                        if (obj instanceof FeedbackPanel) {
                                            FeedbackPanel m = (FeedbackPanel)obj;
                                            if (m.isDone() || m.isCancelled()) {
                                                // More change events can arrive after a panel has
                                                // finished. The isAncestorOf test makes sure only
                                                // the first of them removes the panel and repacks.
                                                if (progressBarPanel.isAncestorOf(m)) {
                                                    progressBarPanel.remove(m);
                                                    feedbackDialog.pack();
                                                }
                                            }
                                            adjustFeedbackDialogTitle();
                                        }
                                        
                                    }
                                }
                                
                                public void stateChanged(ChangeEvent e) {
                                    /* Note: There is a possibility
                                       that this code will be called with
                                       another thread than the AWT thread.
                                       UpdateProgressDialogRunnable is then
                                       run later on the AWT event queue. */
                                    Runnable runnable = new UpdateProgressDialogRunnable(e.getSource());
                                    if (SwingUtilities.isEventDispatchThread()) {
                                        runnable.run();
                                    }
                                    else {
                                        SwingUtilities.invokeLater(runnable);
                                    }
                                }
                            });
                    } else {
                        pm.setMaximum(100);
                        pm.setIndeterminate(false);
                    }
                    monitor[0] = pm;
                    
                    GridBagConstraints c = new GridBagConstraints();
                    // gridy is set to the current number of rows, so each new panel goes directly
                    // below the ones already stacked.
                    c.gridy = progressBarPanel.getComponentCount();
                    c.insets = new Insets(5, 5, 5, 5);
                    c.gridx = 0;
                    c.weightx = 1;
                    c.weighty = 1;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    pm.clearStatus();
                    pm.setNote(initialText);
                    pm.setTitle(dialogTitle);
                    // initialProgress is a fraction. For example, 0.25 becomes setProgress(25) on
                    // the 0 to 100 scale, and the int cast truncates, so 0.999 gives 99.
                    pm.setProgress((int)(initialProgress * 100));
                    progressBarPanel.add(pm, c);
                    // Layout is brought up to date before pack, so the packed dialog size includes
                    // the newly added row.
                    progressBarPanel.revalidate();
                    progressBarPanel.invalidate();
                    progressBarPanel.validate();
                    progressBarPanel.revalidate();
                    progressBarPanel.invalidate();
                    progressBarPanel.validate();

                    feedbackDialog.pack();
                    
                    // The dialog is centered on screen and shown only when it is currently hidden.
                    // Later calls made while it is visible only add a row and repack.
                    if (!feedbackDialog.isVisible() && progressBarPanel.getComponentCount() > 0) {
                        feedbackDialog.setLocationRelativeTo(null);
                        
                        try {
                            
                            // Any exception thrown while showing the dialog is logged and
                            // swallowed, and the panel is still handed back to the caller.
                            feedbackDialog.setVisible(true);
                            
                        } catch (Exception e) {
                            ErrorManager.println(e);
                        }
                    }
                }
            };

        // Once the panel has been built on the event thread, this thread polls every 20 ms until
        // monitor[0] is set. By the time the method returns, the panel is already part of the
        // dialog.
        SwingUtilities.invokeLater(runnable);
        
        while (monitor[0] == null) {
            try {
                Thread.sleep(20);
            } catch (Exception e) {
                Thread.yield();
            }
        }

        return monitor[0];
    }

    private void adjustFeedbackDialogTitle() {
        // With no panels the title is empty, with one panel it is that panel's title, and with two
        // or more it is the localized multiple-operations title. setTitle is called only when the
        // text actually changes.
        int count = progressBarPanel.getComponentCount();
        String s = "";
        if (count != 0) {
            if (count == 1) 
                s = ((FeedbackMonitor)progressBarPanel.getComponent(0)).getTitle();
            else s = Strings.getDefaultStrings().get("ApplicationFrame.MultipleOperationsTitle");
        }
        String currentTitle = feedbackDialog.getTitle();
        if (currentTitle == null || !currentTitle.equals(s)) {
            feedbackDialog.setTitle(s);
        }
    }

    /**
     * One dialog per frame, shared by every progress operation started through
     * showFeedbackMonitor. progressBarPanel is the stack of rows inside it.
     */
    final JDialog feedbackDialog = new FakeModalDialog(this);
    JPanel progressBarPanel = new JPanel(new GridBagLayout());

    /*--------------------------------------------------*
     *      Constructors                                *
     *--------------------------------------------------*/
    public ApplicationFrame(String s) {
        // Both constructors call initialize. As a result, the subclass overrides it reaches, such
        // as getSimpleDocumentManager and getVisualCanvasPanel, run before the subclass's own
        // field initializers and constructor body.
        super(s);
        initialize();
    }

    public ApplicationFrame() {
        initialize();
    }

    /*
      Restores the saved frame state and bounds. If the saved
      bounds do not fit on the screen or are below the minimum
      size, a centered default size that fits on the screen
      is used instead.
    */
    public void pack() {
        // In low-resolution test mode the frame gets a fixed 900 x 550 size and is centered. The
        // method returns early, skipping both the saved state and saveWindowSize.
        if (Application.LOW_RESOLUTION_MODE
            && PreferenceManager.roaming.getBoolean("low.res.mode.test", false)) {
            int w = 900;
            int h = 550;
            setBounds(new Rectangle(0, 0, w, h));
            WindowManager.centerWindow(this);
            return;
        }

        boolean isMaximized = false;
        // Only on Windows is the saved extended state restored, and it defaults to maximized. Any
        // stored value other than maximized or normal, such as iconified, is treated as maximized.
        // A maximized frame skips the bounds restore below.
        if (OSTricks.usingWindows) {
            try {
                int state = PreferenceManager.roaming.getInt(getClass().getName() + ".frame.state",
                                                             MAXIMIZED_BOTH);
                if (state != MAXIMIZED_BOTH && state != NORMAL) state = MAXIMIZED_BOTH;
                isMaximized = state == MAXIMIZED_BOTH;
                setExtendedState(state);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (!isMaximized) {
            Dimension screenSize = WindowManager.getScreenSize();
            Rectangle screenRect = new Rectangle(0, 0, screenSize.width, screenSize.height);

            if (!OSTricks.usingMac) {
                // Outside the Mac, the usable area shrinks by 2.5% of its width and 5% of its
                // height, and the compound assignment truncates. For example, 1280 x 800 becomes
                // 1248 x 760. screenRect keeps the full size for the containment test.
                screenSize.width -= screenSize.width * 0.025;
                screenSize.height -= screenSize.height * 0.05;
            }

            // With the 1248 x 760 area above, the default rectangle is min(1024, 1248) by min(768,
            // 760), which is 1024 x 760. It is placed at x = (1248 - 1024) / 2 = 112 and y = 0.
            Dimension defaultSize = new Dimension(Math.min(1024, screenSize.width),
                                                  Math.min(768, screenSize.height));
            int x = (int)((screenSize.width - defaultSize.width) * 0.5);
            int y = (int)((screenSize.height - defaultSize.height) * 0.5);
            Rectangle defaultRect = new Rectangle(x, y, defaultSize.width, defaultSize.height);

            Rectangle framerect = PreferenceManager.roaming.getRectangle(getClass().getName() + ".frame.rect",
                                                                         defaultRect);

            // The saved rectangle is replaced by the default when it is not fully inside the full
            // screen, or when it is narrower or shorter than getApplicationFrameMinSize. For
            // example, a saved 700 x 650 fails the 730-pixel minimum width at normal resolution.
            if (!(screenRect.contains(framerect))
                || framerect.getWidth() < getApplicationFrameMinSize().width
                || framerect.getHeight() < getApplicationFrameMinSize().height)
                framerect = defaultRect;

            setBounds(framerect);
            setLocation(framerect.x, framerect.y);
            // On the Mac, a frame using the default rectangle is then recentered by WindowManager,
            // because the computed default ignores the menu-bar margin cut applied elsewhere.
            if (OSTricks.usingMac && framerect.equals(defaultRect)) 
                WindowManager.centerWindow(this);
        }
        // The applied bounds and state are written back immediately, so the preferences always
        // reflect the last restore.
        saveWindowSize();
    }

    public void hide() {
        // When called off the event thread, hide and show both go through setVisible, which moves
        // the change onto the event thread.
        if (SwingUtilities.isEventDispatchThread()) super.hide();
        else setVisible(false);
  
    }

    public void show() {
        if (SwingUtilities.isEventDispatchThread()) super.show();
        else setVisible(true);
        
    }

    public void setVisible(boolean b) {
        // Off the event thread, the change is queued with invokeLater, so it happens later and the
        // caller does not wait for it. In debug mode an AWTException is logged as a trace showing
        // which caller did this.
        if (SwingUtilities.isEventDispatchThread()) super.setVisible(b);
        else {
            if (Debugger.isDebugging()) {
                ErrorManager.println(new AWTException("Adjusting visibility from some thread other than the AWTThread."));
            }
            
            final boolean v = b;
            Runnable runnable = new Runnable() {
                    public void run() {
                        setVisible(v);
                    }
                };
            SwingUtilities.invokeLater(runnable);
            
        }
    }

    public void toFront() {
        super.toFront();
        
        // setAlwaysOnTop exists only from Java 1.5 onward. Switching it on and then off raises the
        // window to the top of the stacking order without leaving it pinned there.
        if (SystemConfiguration.getJavaVersion() > 1.4) {
            setAlwaysOnTop(true);
            setAlwaysOnTop(false);
        }
    }

    public boolean areRulersVisible() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null) return getVisualCanvasPanel().areRulersVisible();
        else return false;
    }

    public abstract boolean supportsTabbedDocuments();

    /**
     * Only DEFAULT_MODE is supported unless a subclass overrides this.
     */
    public boolean supportsMode(String applicationFrameMode) {
        return DEFAULT_MODE.equals(applicationFrameMode);
    }

    public void setRulersVisible(boolean b) {
        // Both the canvas panel and its canvas receive the new ruler setting, and either one may
        // be absent.
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null) getVisualCanvasPanel().setRulersVisible(b);
        VisualCanvas vc = getCanvas();
        if (vc != null) getCanvas().setRulersVisible(b);
    }

    //Controls whether objectMenu will be non-null
    public boolean useDefaultObjectMenu() {
        return true;
    }

    protected Dimension getApplicationFrameMinSize() {
        // This minimum content size is used both by pack's check of the saved bounds and by the
        // resize listener in initialize.
        if (Application.LOW_RESOLUTION_MODE)
            return new Dimension(600, 500);
        else
            return new Dimension(730, 600);
    }

    /*--------------------------------------------------*
     *      Listeners                                   *
     *--------------------------------------------------*/
    protected void initialize() {
        // objectMenu exists only if this hook allows it; menu-building code must accept a null
        // objectMenu when a subclass returns false.
        if (useDefaultObjectMenu()) 
            objectMenu = new LocalizedMenu(Strings.getDefaultStrings(),
                                       "ApplicationFrame.ObjectMenuName");

        // One listener receives three kinds of events: action events from the document manager,
        // list changes from the simple manager's editor list, and change events when the selected
        // editor changes. DocumentManagerListener shows what each one does.
        DocumentManagerListener documentManagerListener = new DocumentManagerListener();
        getDocumentManager().addActionListener(documentManagerListener);
        getSimpleDocumentManager().getList().addListDataListener(documentManagerListener);
        getDocumentManager().addChangeListener(documentManagerListener);

        // Any change in a selection model registered with the delegate refreshes the menus.
        getSelectionModelDelegate().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    updateMenus();
                }
            });

        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // Closing the frame exits the whole application, as the Exit command does.
                    // systemClosing is left to forceQuit, so a cancelled save keeps the program.
                    Application.exit();
                }
            });
        addComponentListener(new ComponentAdapter() {
                // When the content pane shrinks below the minimum, the frame grows by the
                // shortfall. For example, with a 730 x 600 minimum and a 700 x 600 content pane,
                // widthDiff is 30 and the frame widens by 30 pixels. Low-resolution mode skips
                // this.
                public void componentResized(ComponentEvent e) {
                    Dimension minInnerSize = getApplicationFrameMinSize();
                    // Until the frame is displayable its content pane is never laid out and
                    // reads 0 x 0, so the check waits for it.
                    if (!ApplicationFrame.this.isDisplayable()) return;
                    Dimension innerSize = ApplicationFrame.this.getRootPane().getContentPane().getSize();
                    if (!Application.LOW_RESOLUTION_MODE) {
                        //Adjust both width and height in regular-res mode
                        int widthDiff = (minInnerSize.width - innerSize.width);
                        int heightDiff = (minInnerSize.height - innerSize.height);
                        if (widthDiff > 0 || heightDiff > 0) {
                            Dimension frameSize = ApplicationFrame.this.getSize();
                            ApplicationFrame.this.setSize(frameSize.width + widthDiff, frameSize.height + heightDiff);
                        }
                    }
                }
            });
        // blockingWindow is a single static instance shared by all frames, and block,
        // block(Cursor) and unBlock all act on it.
        setGlassPane(blockingWindow);
        // The debug overlay is added to layer 10 of the layered pane, above the default content
        // layer 0. It stays hidden unless the repaint-testing debug flag is on.
        getRootPane().getLayeredPane().add(new RepaintPanel(this), new Integer(10));
    }

    /**
     * Debug overlay that tints the whole frame with a translucent colour whose hue changes on
     * every paint, so each repaint of the frame shows up as a change of colour.
     */
    static class RepaintPanel extends JComponent {
        boolean testingRepaint;
        float hue;
        private ChangeListener debuggerListener;

        final ApplicationFrame applicationFrame;
        RepaintPanel(ApplicationFrame applicationFrame) {
            this.applicationFrame = applicationFrame;
            testingRepaint = false;
            hue = 0;
            setBounds(0, 0, 1000, 1000);
            setVisible(false);
            setFocusable(false);
            // Whenever the Debugger instance changes, this listener copies DEBUG_TESTING_REPAINT
            // into both the paint flag and the overlay's visibility.
            debuggerListener = new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        testingRepaint = Debugger.DEBUG_TESTING_REPAINT;
                        RepaintPanel.this.setVisible(testingRepaint);
                    }
                };
            Debugger.addInstanceChangeListener(debuggerListener);
        }

        public void paint(Graphics g) {
            if (testingRepaint) paintMask(g);
        }

        private void paintMask(Graphics g) {
            // The bounds start at a fixed 1000 x 1000, so every paint first resizes the overlay to
            // match the frame.
            setBounds(0, 0, applicationFrame.getWidth(), applicationFrame.getHeight());

            // The hue advances by 0.27 on each paint and resets to 0 once it passes 1, giving the
            // cycle 0.27, 0.54, 0.81, 0. The colour is drawn at alpha 60 out of 255.
            hue += 0.27f;
            if (hue > 1f) {
                hue = 0f;
            }
            Color c = Color.getHSBColor(hue,
                                        1f,
                                        1f);

            c = new Color(c.getRed(),
                          c.getGreen(),
                          c.getBlue(),
                          60);
            g.setColor(c);
            g.fillRect(0, 0, getWidth(), getHeight());
        }

    }

    public JStatusBar getStatusBar() {return statusBar;}
    JStatusBar statusBar = new JStatusBar();
    JPanel contentPane = new JPanel();
    boolean showingStatusBar = false;

    public void setShowingStatusBar(boolean b) {
        // Only an actual change has any effect. pack here is this class's override, so toggling
        // the status bar reapplies the saved bounds and state and writes them back, instead of
        // sizing the frame to preferred sizes.
        if (showingStatusBar != b) {
            showingStatusBar = b;
            statusBar.setVisible(b);
            pack();
            repaint();
        }
    }

    public boolean isShowingStatusBar() {return showingStatusBar;}

    protected void lockInMinSize(final int minW, final int minH) {
        // On the Mac no listener is added. Elsewhere, any resize below the minimum widens or
        // heightens the frame itself (not the content pane) and keeps its position; for example,
        // 500 x 400 with a 640 x 480 minimum becomes 640 x 480.
        if (OSTricks.usingMac) return;
        final int minHeight = minH;
        final int minWidth = minW;
        ComponentListener listener = new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    Rectangle oldBounds = ApplicationFrame.this.getBounds();
                    if (oldBounds.width < minWidth || oldBounds.height < minHeight) {
                        int newWidth = Math.max(oldBounds.width, minWidth);
                        int newHeight = Math.max(oldBounds.height, minHeight);
                        ApplicationFrame.this.setBounds(oldBounds.x, oldBounds.y,
                                         newWidth, newHeight);
                    }
                }
            };
        addComponentListener(listener);
    }
    
    public LocalizedMenu getObjectMenu() {
        return objectMenu;
    }

    public VisualCanvas getCanvas() {
        // Returns null when the subclass has no canvas panel at the moment; many callers below
        // check for this.
        if (getVisualCanvasPanel() == null) return null;
        else {
            VisualCanvas vc = getVisualCanvasPanel().getCanvas();
            return vc;
        }
    }

    public abstract VisualCanvasPanel getVisualCanvasPanel();

    public abstract SimpleDocumentManager getSimpleDocumentManager();


    public DocumentManager getDocumentManager() {
        return getSimpleDocumentManager();
    }

    public abstract void setSelectedCanvas(VisualCanvas canvas);
    public abstract JMenuItem[][] getRulerContextualMenuItems();

    //Menu commands. Each one first gives the VisualCanvasPanel
    //the chance to handle the command itself.
    public void copy() {
        // copy, selectAll, unselect, duplicate, delete, paste and cut all follow this pattern: if
        // the panel reports true, the frame does nothing more.
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null) {
            boolean b = vcp.copySelection();
            if (b) return;
        }
        copySelection();
    }

    public void selectAll() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null) {
            boolean b = vcp.selectAll();
            if (b) return;
        }
        selectAllObjects();
    }

    protected void selectAllObjects() {
        // This method expects both the panel and the canvas to be present and does not check for
        // null.
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        VisualCanvas canvas = getCanvas();

        int ctr = 0;
        DocumentNode[] list;
        // When the canvas counts as an object, it goes first in the list, so a canvas with 3
        // children produces 4 selected nodes.
        if (vcp.isTreatingCanvasAsObject()) {
            list = new DocumentNode[1 + canvas.getChildCount()];
            list[ctr++] = canvas;
        } else {
            list = new DocumentNode[canvas.getChildCount()];
        }
        for (int i = 0; i < canvas.getChildCount(); i++) {
            list[ctr++] = canvas.getChildAt(i);
        }
        getSelectionModel().setSelection(list);
        vcp.getContentPanel().requestFocus();
    }

    public SelectionModel getSelectionModel() {
        return getSelectionModelDelegate();
    }

    public SelectionModelDelegate getSelectionModelDelegate() {
        return selectionModelDelegate;
    }

    public RepaintableDelegate getRepaintableDelegate() {
        return repaintableDelegate;
    }

  
    public void openDocument(File file) {
        // Both openDocument overloads drop any file whose name matches an entry in
        // DocumentOpener.ignorableNames, ignoring case. If every file is dropped, nothing is
        // opened.
        openDocument(new File[] { file });
    }

    public void openDocument(File[] files) {
        Vector filesToOpen = new Vector();
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i].getName();
            String[] ignore = DocumentOpener.ignorableNames;
            boolean ignored = false;
            for (int j = 0; j < ignore.length; j++) {
                if (ignore[j].equalsIgnoreCase(fileName)) {
                    ignored = true;
                }
            }
            if (!ignored) filesToOpen.add(files[i]);
        }

        if (filesToOpen.size() > 0) {
            open((File[])filesToOpen.toArray(new File[filesToOpen.size()]));
        }
    }

    public void open(File file) {
        open(new File[] { file });
    }

    public void open(File[] files) {
        // If a single file is already open in any window, its editor is selected when this frame
        // manages it and its window is raised when it is another one. A dirty FileDocumentEditor
        // triggers a question about reverting to the saved file. In every case the method returns
        // without loading the file again.
        if (files.length == 1) {
            File file = files[0];
            DocumentEditor existingEditor = WindowManager.getDocumentEditor(file);
            if (existingEditor != null) {
                if (getDocumentManager().containsDocumentEditor(existingEditor))
                    getDocumentManager().setSelectedDocumentEditor(existingEditor);


                Frame frame = ApplicationFrame.this;
                if (existingEditor instanceof VisualDocumentEditor) {
                    VisualCanvasPanel vcp = ((VisualDocumentEditor)existingEditor).getVisualCanvasPanel();
                    Window w = SwingUtilities.getWindowAncestor(vcp);
                    if (w != ApplicationFrame.this)
                        w.toFront();
                    if (w instanceof Frame) frame = (Frame)w;
                }

                if (existingEditor.isDirty() && existingEditor instanceof FileDocumentEditor) {
                    int i = MessageDialog.showQuestionDialog(frame,
                                                             (Strings.getDefaultStrings().get("ApplicationFrame.FileAlreadyOpenError1")
                                                              + file.getName()
                                                              + Strings.getDefaultStrings().get("ApplicationFrame.FileAlreadyOpenError2")),
                                                             JOptionPane.YES_NO_OPTION,
                                                             Strings.getDefaultStrings().get("ApplicationFrame.FileAlreadyOpenErrorTitle"));
                    // Only a yes answer reverts; a failed revert is printed and otherwise ignored.
                    if (i == JOptionPane.YES_OPTION) {
                        try {
                            ((FileDocumentEditor)existingEditor).revertFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                return;
            }
        }
        int ctr = 0;
        // With several files, the ones already open anywhere are skipped silently without being
        // raised. The rest are queued for loading with revert set to false.
        Vector filesToOpen = new Vector();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            DocumentEditor existingEditor = WindowManager.getDocumentEditor(file);
            if (existingEditor == null) {
                filesToOpen.add(file);
            }
        }

        if (filesToOpen.size() == 0) return;

        File[] openFiles = (File[])filesToOpen.toArray(new File[filesToOpen.size()]);
        boolean[] openReverting = new boolean[openFiles.length];
        Arrays.fill(openReverting, false);
        load(openFiles, openReverting);
    }

    public abstract boolean loadDocument(Object documentRoot, File file, boolean isReverting, String creator);

    public String getOpenDocumentName() {
        // The name is the saved file's name without its suffix when a FileDocumentEditor has a
        // saved file. Otherwise it is the editor's own name, or null when there is no selected
        // editor.
        DocumentEditor documentEditor = getDocumentEditor();

        final String docName;
        if (documentEditor instanceof FileDocumentEditor) {
            FileDocumentEditor docEditor = (FileDocumentEditor)documentEditor;
            File file = docEditor.getSavedFile();
            if (file != null) {
                docName = MiscIO.getFileNameWithoutSuffix(file);
            } else {
                docName = docEditor.getName();
            }
            return docName;
        }
        else if (documentEditor != null) {
            docName = documentEditor.getName();
            return docName;
        }
     
        return null;
    }
   public String updateFrameTitle() {
        // The title becomes "application - document", or just the application name when no
        // document is open. The returned name is available at once, even when the title change is
        // only queued on the event thread.
        final String docName = getOpenDocumentName();
        Runnable titleUpdater = new Runnable() {
                public void run() {
                    String appName = Application.getApplicationName();
                    if (docName != null) {
                        setTitle(appName
                                 + " - "
                                 + docName);
                    }
                    else {
                        setTitle(appName);
                    }
                }
            };
        if (SwingUtilities.isEventDispatchThread()) titleUpdater.run();
        else SwingUtilities.invokeLater(titleUpdater);
        return docName;
    }



    public abstract boolean isFileAddedToRecentDocuments(Object documentRoot, File file);


    /**
     * Queue of Object[] { File, Boolean revert } pairs, filled by load and emptied by
     * OpenDocumentsThread. Access is synchronized on the vector itself.
     */
    private Vector waitingDocuments = new Vector();
    /**
     * The worker currently draining the queue. load starts a new one only if this is null or has
     * finished.
     */
    private Thread openDocumentsThread = null;

    public void load(File file, boolean isReverting) {
        load(new File[] { file }, new boolean[] { isReverting });
    }

    public void load(File[] files, boolean[] isReverting) {
        // files and isReverting are read with the same index, so isReverting must be at least as
        // long as files. Entries are added to the end of the queue, and the worker processes them
        // one at a time in the order they were added.
        if (files == null) throw new NullPointerException(Strings.getDefaultStrings().get("ApplicationFrame.NoFileError"));
        synchronized (waitingDocuments) {
            Object[] toAdd = new Object[files.length];
            for (int i = 0; i < files.length; i++) {
                toAdd[i] = new Object[] { files[i], new Boolean(isReverting[i]) };
            }

            waitingDocuments.addAll(Arrays.asList(toAdd));
            if (openDocumentsThread == null || !(openDocumentsThread.isAlive())) {
                openDocumentsThread = new OpenDocumentsThread(this);
                openDocumentsThread.start();
            }
        }
    }

    /**
     * Worker that takes each queued file in turn, parses it, hands the tree to loadDocument, and
     * reports every failure together once the queue is empty.
     */
    static final class OpenDocumentsThread extends Thread {
        final ApplicationFrame applicationFrame;
        private OpenDocumentsThread(ApplicationFrame applicationFrame) {
            this.applicationFrame = applicationFrame;
        }
        public void run() {
            ApplicationFrame frame = applicationFrame;
            // Waits in 25 ms steps until the frame is visible, and stops waiting once the system
            // is closing.
            while (!frame.isVisible() && !WindowManager.systemClosing) {
                try {
                    sleep(25);
                } catch (Exception e) {
                    Thread.yield();
                }
            }
            FeedbackPanel pm = null;
            final boolean[] ready = new boolean[1];

            File file = null;
            // Maps each file that failed to its exception; the finally block below reads it to
            // build one combined error.
            Hashtable exceptions = new Hashtable();
            try {
                while (!WindowManager.systemClosing) {
                    try {
                        file = null;
                        boolean revert;
                        boolean moreDocumentsWaiting;
                        synchronized (applicationFrame.waitingDocuments) {
                            // The head of the queue is taken under the lock, and an empty queue
                            // ends the loop.
                            if (applicationFrame.waitingDocuments.size() <= 0) break;
                            Object[] array = (Object[])applicationFrame.waitingDocuments.remove(0);
                        
                            file = (File)array[0];
                            revert = ((Boolean)array[1]).booleanValue();
                            moreDocumentsWaiting = applicationFrame.waitingDocuments.size() > 0;
                        }
                        // Files accepted by the template filter have their lock checked as
                        // read-only; all other files are checked as if opened for writing.
                        boolean isTemplate = (Tech4Learning.getTech4LearningTemplateFileFilter()).accept(file.getParentFile(), file.getName());
                        boolean openForWriting = !(isTemplate);
                        boolean isLocked = MiscIO.isFileLocked(file, openForWriting);

                        if (isLocked) {
                            // The lock is reported as an OverlappingFileLockException, which the
                            // catch below records. The final report uses this type to choose the
                            // locked-file message.
                            throw new OverlappingFileLockException();
                        }
                    
                        if (!revert && isLocked) {
                            continue;
                        }
                        String creator = "unknown";
                        String text = Strings.getDefaultStrings().get("ApplicationFrame.OpeningDocumentTitle");
                        if (revert) text = Strings.getDefaultStrings().get("ApplicationFrame.RevertingDocumentTitle");
                        // All files handled by this worker share one feedback panel, created for
                        // the first file and set to indeterminate. parse is told not to finish it,
                        // so the panel lasts until the finally block.
                        if (pm == null) {
                            pm = applicationFrame.showFeedbackMonitor(0f, Strings.getDefaultStrings().get("ApplicationFrame.OpeningProgressMessageReading"), text);
                            pm.setIndeterminate(true);
                            if (frame instanceof MDIApplicationFrame) {
                                new Runnable() {
                                        public void run() {
                                            while (!ready[0]) {
                                                ((MDIApplicationFrame)applicationFrame).hibernate();
                                                try {
                                                    sleep(20);
                                                } catch (Exception e) {
                                                
                                                }
                                            }
                                        }
                                    };
                            }
                        }
                        DocumentNode documentRoot;
                        try {
                            documentRoot = applicationFrame.parse(file, pm, revert, false);
                        } finally {
                            // This check runs even when parse throws. If the user cancelled, the
                            // remaining queue is discarded and the worker returns, though the
                            // outer finally block still runs.
                            if (pm.isCancelled()) {
                                applicationFrame.waitingDocuments.clear();
                                return;
                            }
                        }
                        String fileName = MiscIO.getFileNameWithoutSuffix(file.getName());
                        // The document root takes the file's name without its suffix, replacing
                        // any name parse gave it.
                        documentRoot.setName(fileName);

                        // The subclass decides whether this file is added to the recent documents
                        // menu, stamped with the current time.
                        if (applicationFrame.isFileAddedToRecentDocuments(documentRoot, file)) {
                            RecentDocumentMenu.documentOpened(file, System.currentTimeMillis());
                        }
                    
                        // parse stores the creator as a transient value; a missing creator becomes
                        // "unknown".
                        creator = (String)documentRoot.getTransientValue("creator");
                        if (creator == null) 
                            creator = "unknown";
                        // A false result from loadDocument stops the whole batch: the queue is
                        // cleared and the worker returns.
                        if (!(frame.loadDocument((Object)documentRoot, file, revert, creator))) {
                            applicationFrame.waitingDocuments.clear();
                            return;
                        }
                        frame.proofCreator(creator);
                    } catch (Exception e) {
                        // A failure affects only its own file: it is recorded and the loop moves
                        // on to the next file. User cancellations are not recorded, so they never
                        // appear in the report.
                        if (file != null) {
                            synchronized(applicationFrame.waitingDocuments) {
                                applicationFrame.waitingDocuments.remove(file);
                            }
                            if (!(e instanceof UserCancelledException)) {
                                exceptions.put(file, e);
                            }
                        }
                    }
                }
            } finally {
                // If any file failed, the shared panel is cancelled and each failure is logged. An
                // UnsupportedFileException then lists the failed names; the locked-file message is
                // used only when every failure was a lock. Throwing ends the thread before the
                // cleanup steps below.
                if (exceptions.size() > 0) {
                    if (pm != null) pm.cancel();
                    String text = "";
                    int ctr = 0;
                    Enumeration e = exceptions.keys();
                    boolean allLockedExceptions = true;
                    while (e.hasMoreElements()) {
                        file = (File)e.nextElement();
                        // For example, failures for one.xml and two.xml produce "   one.xml\n
                        // two.xml". Hashtable keys come back in no fixed order, so the names may
                        // appear in any order.
                        if (ctr == 0) {
                            text = "   " + file.getName();
                        }
                        else {
                            text = text + "\n" + "   " + file.getName();
                        }
                        System.err.println("The file \"" + file.getName() + "\" could not be opened:");
                        Exception e2 = (Exception)exceptions.get(file);
                        ErrorManager.println(e2);
                        if (!(e2 instanceof OverlappingFileLockException)) {
                            allLockedExceptions = false;
                        }
                        ctr++;
                    }
                    if (allLockedExceptions) {
                        throw new UnsupportedFileException(Strings.getDefaultStrings().get("OpenErrorLocked", text));
                    } else {
                        throw new UnsupportedFileException(Strings.getDefaultStrings().get("OpenError", text));
                    }
                }

                // After a successful run, the panel shows the cleaning note while garbage
                // collection and finalization run, and then it is finished.
                if (pm != null) {
                    pm.setIndeterminate(true);
                    pm.setNote(Strings.getDefaultStrings().get("ApplicationFrame.OpeningProgressMessageCleaning"));
                }
                System.gc();
                System.runFinalization();
                if (pm != null) pm.finish();
                ready[0] = true;
            }
        }
    }

    /**
     * Added as a hook to every AddAction built by add(...), so focus returns to the canvas content
     * panel once the add has been performed.
     */
    Runnable shiftFocusToContentPanel = new Runnable() {
            public void run() {
                getVisualCanvasPanel().getContentPanel().requestFocus();
            }
        };


    ActionHook cacheAndUncache = new ActionHook() {
            // After an action, changed components on the canvas now shown drop their cache, while
            // changed components on any other canvas are cached.
            public void run(Action action) {
                //Uncache changed components on the current canvas, cache all others
                Object[] obj = action.getChangedObjects();
                VisualCanvas current = ApplicationFrame.this.getCanvas();
                for (int i = 0; i < obj.length; i++) {
                    if (obj[i] instanceof VisualComponent) {
                        VisualComponent c = (VisualComponent)obj[i];
                        if (c.getCanvas() == current) c.uncache();
                        else c.cache();
                    }
                }
            }
        };

    ActionHook resampleNewImages = new ActionHook() {
            // After an add, every VisualImage in the new selection resamples its cached preview
            // immediately instead of waiting for a later paint.
            public void run(Action action) {
                //Force the caches for any included images to be generated now
                Object[] obj = action.getSelectionAfterAction();
                for (int i = 0; i < obj.length; i++) {
                    if (obj[i] instanceof VisualImage) {
                        VisualImage vi = (VisualImage)obj[i];
                        getVisualCanvasPanel();
                        vi.resampleCachedPreview(true);
                    }
                }
            }
        };

    //Warns the user if the document was created by a newer version of this application.
    private void proofCreator(String s) {
        // The creator string is expected to look like "Name version". For example, "\"Editor
        // 3.5\"" loses its quotes, is split at the last space into "Editor" and "3.5", and
        // triggers a warning if the name matches this application (ignoring case) and 3.5 is
        // greater than the running version.
        s = MiscIO.replaceText(s, "\"", "");
        float currentVersion = Application.getApplicationVersion();
        int i = s.lastIndexOf(' ');
        // A creator without a space, from another application, or with a version that is not a
        // number produces no warning; a parse failure is swallowed by the catch below.
        if (i != -1) {
            String appName = s.substring(0, i);
            s = s.substring(i + 1);
            if (appName.equalsIgnoreCase(Application.getApplicationName())) {
                try {
                    float fileVersion = Float.parseFloat(s);
                    if (fileVersion > currentVersion) {
                        StringBuffer msg = new StringBuffer();
                        msg.append(Strings.getDefaultStrings().get("ApplicationFrame.WrongApplicationVersionError1"));
                        msg.append(" ");
                        msg.append(appName);
                        msg.append(Strings.getDefaultStrings().get("ApplicationFrame.WrongApplicationVersionError2"));
                        msg.append(" ");
                        msg.append(appName);
                        msg.append(" ");
                        msg.append(Strings.getDefaultStrings().get("ApplicationFrame.WrongApplicationVersionError3a"));
                        msg.append("\n\n");
                        msg.append(Strings.getDefaultStrings().get("ApplicationFrame.WrongApplicationVersionError3b") + " ");
                        msg.append(appName);
                        msg.append(" ");
                        msg.append(Strings.getDefaultStrings().get("ApplicationFrame.WrongApplicationVersionError4"));
                        MessageDialog.showWarningDialog(this, msg.toString(), "oldVersionWarning");
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public DocumentNode parse(File file, FeedbackPanel pm, boolean revert) throws Exception {
        // This overload finishes the monitor when parsing ends, unlike the worker thread, which
        // passes false.
        return parse(file, pm, revert, true);
    }

    public DocumentNode parse(File file, final FeedbackPanel pm, boolean revert, boolean shouldFinishMonitor) throws Exception {
        // Files named with an .xml suffix (case-sensitive match) are parsed directly, and their
        // checksum stays -1. Every other file is read as a zipped container by XMLZipReader.
        if (file == null) throw new NullPointerException(Strings.getDefaultStrings().get("ApplicationFrame.NoFileError"));
        XMLTag tag = null;
        Exception latentException = null;
        try {
            Hashtable resources = null;
            long checksum = -1;
            if (MiscIO.getSuffix(file).equals("xml")) {
                tag = new XMLParser(file).getTags();
            } else {
                XMLZipReader reader;
                // Containers under 18432 bytes (18 KiB) are read without progress reporting and
                // always resolve their files. Larger ones report to the monitor and follow
                // isResolvingFiles().
                if (file.length() < 18432) {
                    reader = new XMLZipReader(file, null, new String[] { "large_preview.png", "preview.png" }, true, null);
                    checksum = reader.read();
                } else {
                    if (pm != null) {
                        pm.setNote(Strings.getDefaultStrings().get("ApplicationFrame.OpeningDocumentStep1"));
                        if (revert) pm.setTitle(Strings.getDefaultStrings().get("ApplicationFrame.RevertingDocumentTitle"));
                        else pm.setTitle(Strings.getDefaultStrings().get("ApplicationFrame.OpeningDocumentTitle"));
                        if (SwingUtilities.isEventDispatchThread()) pm.repaint();
                        else {
                            // repaint is requested on the event thread. When running off it, this
                            // thread waits until that request has run before the long read begins.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                    public void run() {
                                        pm.repaint();
                                    }
                                });
                        }
                    }
                    reader = new XMLZipReader(file, pm, new String[] { "large_preview.png", "preview.png" },
                                              isResolvingFiles(), null);
                    try {
                        checksum = reader.read();
                    } catch (UserCancelledException e) {
                        // A cancellation is passed on unchanged. Any other read error is kept in
                        // latentException, so whatever main tag was recovered is still built into
                        // a document and the damage is reported afterwards.
                        throw e;
                    } catch (Exception e) {
                        //Keep whatever could be read, and report the damage later
                        latentException = e;
                        System.err.println("The following error occurred while parsing \"" + file.getName()
                                           + "\", but I continued as best I could.  Tree exists = "
                                           + (reader.getMainTag() != null));
                        ErrorManager.println(e);
                    }
                }
                tag = reader.getMainTag();
                resources = reader.resourceMap;
            }
            // No main tag at all means nothing could be recovered, and the file is rejected as
            // unsupported.
            if (tag == null)
                throw new UnsupportedFileException(Strings.getDefaultStrings().get("ApplicationFrame.UnsupportedFileMessage") + file + "\"");

            XMLTag document = tag.getTag("document");
            // Only the direct child tags of the document are scanned: a tag whose value is
            // "creator" marks the next tag's value as the creator. For example, child values
            // ["creator", "Editor 3.5"] give "Editor 3.5", and with no marker the creator remains
            // "Unknown".
            String creator = "Unknown";
            boolean hit = false;
            for (int i = 0; i < document.getTagCount(); i++) {
                XMLTag t = document.getTag(i);
                String s = t.getValue();
                if (s != null && s.equals("creator")) {
                    hit = true;
                } else if (hit) {
                    hit = false;
                    creator = s;
                }
            }
            XMLTag type = document.getTag("type");
            if (pm != null) {
                pm.setNote(Strings.getDefaultStrings().get("ApplicationFrame.OpeningDocumentStep2"));
                pm.setIndeterminate(false);
                // The progress maximum is the number of descendants of the document tag, and the
                // monitor is passed into the node constructors below.
                pm.setMaximum(document.getDescendantCount());
                pm.repaint();
            }
            DocumentNode documentRoot = null;
            // The type tag's value selects the root class, ignoring case: movie, chapter (with 76
            // x 57 thumbnails), canvas, or any type VisualMember supports. Anything else is
            // rejected with a RuntimeException naming the type.
            if (type.getValue().equalsIgnoreCase("movie")) {
                documentRoot = new VisualTreeAnimation(document, resources, pm);
            } else if (type.getValue().equalsIgnoreCase("chapter")) {
                Dimension thumbnailSize = new Dimension(76, 57);
                documentRoot = new VisualCanvasGroup(document, resources, thumbnailSize, false, pm, null);
            } else if (type.getValue().equalsIgnoreCase("canvas")) {
                documentRoot = new VisualCanvas(document, resources, false, pm, null);
            } else if (VisualMember.supportsXMLType(type.getValue())) {
                documentRoot = VisualMember.createVisualMember(document, resources, pm);
            } else {
                throw new RuntimeException(Strings.getDefaultStrings().get("ApplicationFrame.UnsupportedObjectMessage") + type.getValue() + "\"");
            }
            // The creator and checksum travel with the root as transient values;
            // OpenDocumentsThread later reads "creator".
            documentRoot.setTransientValue("creator", creator);
            documentRoot.setTransientValue("checksum", new Long(checksum));
            // For a damaged file, a monitor that is still running is cancelled and the error
            // dialog is shown from the current thread. The root is returned either way; when the
            // worker thread called parse, its isCancelled check then stops the batch.
            if (latentException != null) {
                final File theFile = file;
                Runnable showError = new Runnable() {
                        public void run() {
                            MessageDialog.showErrorDialog(ApplicationFrame.this,
                                                          Strings.getDefaultStrings().get("ApplicationFrame.DamagedFileMessage1")
                                                          + theFile.getName()
                                                          + Strings.getDefaultStrings().get("ApplicationFrame.DamagedFileMessage2"));
                        }
                    };
                if (pm != null && !pm.isDone()) {
                    pm.cancel();
                    showError.run();
                }
                return documentRoot;
            }
            if (pm != null && shouldFinishMonitor) pm.finish();
            return documentRoot;
        } catch (Exception e) {
            // On failure the monitor is finished if requested, and the recovered XML tree is
            // printed to standard error unless the user cancelled. The exception is then rethrown
            // unchanged.
            if (pm != null && shouldFinishMonitor) pm.finish();
            if (tag != null && !(e instanceof UserCancelledException)) {
                System.err.println("An error occurred while parsing the following document structure:");
                XMLUtils.println(System.err, tag, "\t");
            }
            throw e;
        }
    }

    /**
     * Passed to XMLZipReader for containers of 18432 bytes or more; subclasses can override it.
     */
    public boolean isResolvingFiles() { return true;}

    /*--------------------------------------------------*
     *      Commands                                    *
     *--------------------------------------------------*/
    public void zoomIn() {
        // Each zoom step adds or removes 0.5 of magnification, so 1.0 goes to 1.5 and then 2.0.
        // Every zoom command throws when no canvas panel is present.
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) 
            throw new RuntimeException(Strings.getDefaultStrings().get("ApplicationFrame.ZoomInError"));
        vcp.setMagnification(vcp.getMagnification() + 0.5);
    }

    public void zoomOut() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) 
            throw new RuntimeException(Strings.getDefaultStrings().get("ApplicationFrame.ZoomOutError"));
        vcp.setMagnification(vcp.getMagnification() - 0.5);
    }

    public void zoomEverything() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) 
            throw new RuntimeException(Strings.getDefaultStrings().get("ApplicationFrame.ZoomError"));
        // The three preset zooms pass named strings that VisualCanvasPanel interprets.
        vcp.setMagnification("ZOOM TO EVERYTHING");
    }

    public void zoomToFit() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) 
            throw new RuntimeException(Strings.getDefaultStrings().get("ApplicationFrame.ZoomError"));
        vcp.setMagnification("ZOOM TO FIT");
    }

    public void zoom100() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) 
            throw new RuntimeException(Strings.getDefaultStrings().get("ApplicationFrame.ZoomError"));
        vcp.setMagnification("ZOOM TO 100");
    }

    public void unselect() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null) {
            boolean b = vcp.unselect(); 
            if (b) return;
        }
        unselectObjects();
    }

    protected void unselectObjects() {
        // Clearing means setting an empty array rather than null; a missing selection model is
        // skipped.
        SelectionModel s = getSelectionModel(); 
        if (s != null) s.setSelection(new DocumentNode[0]);
    }

    public void add(VisualMember[] m,
                    Point2D loc,
                    int type) {
        // These overloads fill in the defaults of the six-argument add. Unless stated otherwise,
        // center is false, resize is true and transparent is false.
        add(m, loc, type, false, true, false);
    }

    public void add(VisualMember[] m,
                    Point2D loc,
                    int type,
                    boolean resize) {
        add(m, loc, type, false, resize, false);
    }

    public void add(VisualMember[] m,
                    int type, boolean center, boolean resize) {
        add(m, null, type, center, resize, false);
    }


    public void add(VisualMember m,
                    Point2D loc,
                    int type) {
        // For a single member, center defaults to true only when no location is given.
        add(new VisualMember[] { m }, loc, type, loc == null, true, false);    
    }

    public void add(VisualMember m,
                    Point2D loc, int type, boolean resize) {
        add(new VisualMember[] { m }, loc, type, false, resize, false);
    }

    public void add(VisualMember m,
                    Point2D loc) {
        add(new VisualMember[] { m }, loc, 0, loc == null, true, false);
    }

    public void add(VisualMember m,
                    int type, boolean center, boolean resize) {
        // Delegates to the array overload with no location.
        add(new VisualMember[] { m }, type, center, resize);
    }

    public abstract DefaultTreeModel getTreeModel();
    
    public String add(File file, boolean showErrorDialog) {
        String error = null;
        try {
            // A new feedback panel is opened for this file and parse finishes it. Calling this on
            // the event thread makes showFeedbackMonitor throw, and the catch below turns that
            // into the returned error.
            Object obj = parse(file, showFeedbackMonitor(Strings.getDefaultStrings().get("ApplicationFrame.LoadingFileProgressMessage"),
                                                         Strings.getDefaultStrings().get("ApplicationFrame.AddingFileTitle")), false);
            // The origin file is kept as the "source" transient value. A canvas is first converted
            // into a single member, and any other root type is rejected.
            if (obj instanceof VisualMember) {
                ((VisualMember)obj).setTransientValue("source", file);
                add((VisualMember)obj, null);
            } else if (obj instanceof VisualCanvas) {
                VisualMember m = ((VisualCanvas)obj).convertToVisualMember(true);
                if (m != null) {
                    m.setTransientValue("source", file);
                    add(m, null);
                }
                else throw new IllegalArgumentException(Strings.getDefaultStrings().get("ApplicationFrame.UnsupportedFileObjectCreationMessage", file.getName()));
            } else {
                throw new IllegalArgumentException(Strings.getDefaultStrings().get("ApplicationFrame.UnrecognizedObjectError") + obj.getClass().getName());
            }
        } catch (Exception e) {
            error = e.getMessage();
            ErrorManager.println(e);
            if (showErrorDialog) {
                // IllegalArgumentException messages are shown as they are; any other error is
                // replaced by a generic message naming the file. The method returns null on
                // success and the error text otherwise.
                if (!(e instanceof IllegalArgumentException)) {
                    error = Strings.getDefaultStrings().get("ApplicationFrame.FileLoadErrorMessage") + file.getName() + "\".";
                }
                MessageDialog.showErrorDialog(ApplicationFrame.this, error);
            }
        }
        return error;
    }

    public boolean isTextBoxInEditingMode() {
        VisualCanvas vc = getCanvas();
        if (vc == null) return false;
        for (int i = 0; i < vc.getChildCount(); i++) {
            Object obj = vc.getChildAt(i);
            // A text box wrapped in a scroll pane is found by unwrapping one level, to the pane's
            // first child.
            if (obj instanceof VisualScrollPane) {
                obj = ((VisualScrollPane)obj).getChildAt(0);
            }
            if (obj instanceof VisualTextBox) {
                VisualTextBox t = (VisualTextBox)obj;
                if (t.isEditing()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void formatDefaultTextbox(VisualTextBox m) {
        //Set the font to what it is on the roaming preferences at the moment, if possible.
        String font = PreferenceManager.roaming.getString("textbox.font.default", FontUtilities.defaultFont().getFamily());
        float size = PreferenceManager.roaming.getFloat("textbox.fontsize.default", 24);
        m.setFontName(font);
        m.setFontSize(size);
        
        VisualCanvas vc = getCanvas();
        if (vc != null) {
            Paint p = vc.getFill();
            // Only an active solid Color fill is considered. If its HSB brightness is below 0.5,
            // the box gets a white fill; for example, (0, 0, 100) has brightness about 0.39 and
            // turns the fill white.
            if (!(vc.isFillActive())) 
                p = null;
            if (p instanceof Color) {
                float[] hsb = new float[3];
                int r = ((Color)p).getRed();
                int g = ((Color)p).getGreen();
                int b = ((Color)p).getBlue();
                Color.RGBtoHSB(r, g, b, hsb);
                if (hsb[2] < 0.5)
                    m.setFill(Color.white);
            }
        }
    }

    public void add(VisualMember[] member,
                    Point2D loc,
                    int type,
                    boolean center,
                    boolean resize,
                    boolean transparent) {
        VisualCanvas canvas = getCanvas();
        // Throws when no canvas exists. Later, when no editor is selected, it throws inside the
        // try, and that exception is not caught there because only LockedException is.
        if (canvas == null)
            throw new NullPointerException(Strings.getDefaultStrings().get("ApplicationFrame.NoFrameError"));
        // With a location, each member's bounds are centered on it. Without one, center becomes
        // true unless type is 1; pasteObjects passes type 1, so pasted members keep their own
        // positions.
        if (loc != null) {
            for (int i = 0; i < member.length; i++) {
                VisualMember m = member[i];
                Rectangle2D r = m.getBounds(true, true);
                double cx = r.getCenterX();
                double cy = r.getCenterY();
                m.translate(loc.getX() - cx,
                            loc.getY() - cy);
                center = false;
            }
        } else {
            //Without a location, center the members unless type is 1.
            if (type != 1) center = true;
        }

        //If requested, resize and reposition the newly-added members to fit on
        //the containing canvas, if possible.
        if (resize) {
            // With resize, each member is shrunk to fit, centered on the location again, and then
            // pushed back inside the canvas. For example, on an 800-wide canvas a member spanning
            // x 750 to 850 gets tx = 800 - 850 = -50 and ends at 700 to 800.
            for (int i = 0; i < member.length; i++) {
                VisualMember m = member[i];
                fitMemberOnCanvas(canvas, m);
                if (loc != null) {
                    Rectangle2D r = m.getBounds(true, true);
                    double cx = r.getCenterX();
                    double cy = r.getCenterY();
                    m.translate(loc.getX() - cx,
                                loc.getY() - cy);
                    center = false;
                    r = m.getBounds(true, true);
                    double tx = 0;
                    double ty = 0;
                    if (r.getX() < 0) tx -= r.getX();
                    if (r.getY() < 0) ty -= r.getY();
                    if (r.getX() + r.getWidth() > canvas.getWidth()) tx += ((canvas.getWidth()) - (r.getX() + r.getWidth()));
                    if (r.getY() + r.getHeight() > canvas.getHeight()) ty += ((canvas.getHeight()) - (r.getY() + r.getHeight()));
                    if (tx != 0 || ty !=0 ) m.translate(tx, ty);
                }
            }
        }
    
        try {
            DocumentEditor docEditor = getDocumentEditor();
            if (docEditor == null)
                throw new NullPointerException(Strings.getDefaultStrings().get("ApplicationFrame.NoDocumentError"));

            // The members are inserted at addIndex. The three hooks run around the perform, and a
            // LockedException means nothing is added, with no message shown.
            AddAction addAction = new AddAction(docEditor, canvas, member, addIndex(), center, type);
            if (transparent)
                addAction.setTransparent(true);
            addAction.addActionHook(shiftFocusToContentPanel);
            addAction.addActionHook(cacheAndUncache);
            addAction.addActionHook(resampleNewImages);
            docEditor.getActionManager().perform(addAction);
        } catch (LockedException e) {
        }
    }

    protected int addIndex() {
        VisualCanvas canvas = getCanvas();
        // The default places new members after all existing children; subclasses can override it
        // to insert elsewhere.
        return canvas.getChildCount();

    }


    public void fitMemberOnCanvas(VisualCanvas c, VisualMember m) {
        // The available size is the canvas size minus 40 in each dimension larger than 80, and
        // otherwise the full size. For example, an 800 x 600 canvas and a 1600 x 900 member give
        // ratios 760/1600 = 0.475 and 560/900 ≈ 0.62, and 0.475 is used.
        Rectangle2D cbounds = c.getBounds();
        Rectangle2D mbounds = m.getBounds(true, true);

        double x = 20;
        double y = 20;

        double width = cbounds.getWidth() > (40 * 2) ? cbounds.getWidth() - (40) : cbounds.getWidth();
        double height = cbounds.getHeight()> (40 * 2) ? cbounds.getHeight()- (40) : cbounds.getHeight();

        double xratio = width / mbounds.getWidth();
        double yratio = height / mbounds.getHeight();
    
        //Step 1: Reduce objects to the local scale of the canvas;
        double ratio = Math.min(xratio, yratio);

        //Step 2: Compute how far the object lies off the canvas.
        double tx = 0;
        // tx and ty measure how far the member sits inside the 20-pixel left and top margins or
        // past the right and bottom edges; they only feed the condition below.
        double ty = 0;
        if (mbounds.getX() < x) tx = x - mbounds.getX();
        if (mbounds.getY() < y) ty = y - mbounds.getY();
        if (mbounds.getX() + mbounds.getWidth() > cbounds.getWidth()) tx = (cbounds.getWidth()) - (mbounds.getX() + mbounds.getWidth());
        if (mbounds.getY() + mbounds.getHeight() > cbounds.getHeight()) ty = (cbounds.getHeight()) - (mbounds.getY() + mbounds.getHeight());


        //Never scale up.
        ratio = Math.min(ratio, 1d);
        // The ratio is never above 1, and a ratio that is not positive, such as one from an empty
        // canvas, is reset to 1.
        if (ratio <= 0) ratio = 1;

        // The transform holds only a scale by ratio, applied about the origin, so a member's
        // coordinates shrink toward 0,0 as well as its size.
        if (ratio < 1 || tx != 0 || ty != 0) {
            AffineTransform t = new AffineTransform();
            t.scale(ratio, ratio);
            m.transform(t);
        }
    }

    public void duplicate() {
        // duplicateSelection(true) duplicates the selection of the selected editor, with each copy
        // offset by 20 pixels.
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null) { 
            boolean b = vcp.duplicateSelection();
            if (b) return;
        }
        duplicateSelection(true);
    }

    public ActionManager getActionManager() { 
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor != null) return docEditor.getActionManager();
        else return null;
    }
  
    public DocumentEditor getDocumentEditor() { return getDocumentManager().getSelectedDocumentEditor(); }
    protected boolean duplicateSelection(boolean offset) {
        return duplicateSelection(getDocumentEditor(), offset);
    }

    protected MagnificationSlider magnificationSlider;
    public abstract boolean usesMagnificationSlider();

    public boolean includeZoomToEverything() {
        return true;
    }

    public MagnificationSlider getMagnificationSlider() {
        // Frames that do not use a slider get null. Otherwise the slider is created on first
        // request and reused afterwards.
        if (!usesMagnificationSlider()) return null;
        if (magnificationSlider == null) {
            magnificationSlider = new MagnificationSlider(this);
        }
        return magnificationSlider;
    }

    public static boolean duplicateSelection(final DocumentEditor docEditor,
                                             boolean offset) {
        // The selection must not be empty, because its first element is read directly. A first
        // element that is not a VisualMember causes an IllegalArgumentException.
        SelectionModel selectionModel = docEditor.getSelectionModel();
        DocumentNode[] selection = selectionModel.getSelection();
        DocumentNode currentLead = selectionModel.getLeadingSelection();

        if (selection[0] instanceof VisualMember) {
            // The selection is sorted into the canvas's child order, indicators are cleared, and
            // the canvas used is that of the last VisualComponent in the selection.
            selection = ((VisualMember)selection[0]).getCanvas().sortChildren(selection);
            List newSelection = new ArrayList();
            VisualCanvas canvas = null;
            for (int i = 0; i < selection.length; i++) {
                if (selection[i] instanceof VisualComponent) {
                    canvas = ((VisualComponent)selection[i]).getCanvas();
                    ((VisualComponent)selection[i]).setIndicated(false);
                }
            }
            if (canvas == null) return false;
            // A marker key unique to this call tags the clone of the leading selection, so the
            // hook below can find that clone after the add.
            final String leadingKey = "leading" + System.currentTimeMillis();
            for (int i = 0; i < selection.length; i++) {
                for (int j = 0; j < canvas.getChildCount(); j++) {
                    // Only selected nodes that are direct children of the canvas are cloned, and
                    // each clone starts unlocked.
                    if (canvas.getChildAt(j).equals(selection[i])) {
                        if (selection[i] instanceof VisualMember) {
                            VisualMember newSelectedMember = (VisualMember)((VisualMember)selection[i]).cloneNode();
                            newSelection.add(newSelectedMember);
                            newSelectedMember.setLocked(false);
                            if (offset) {
                                int tx =  20;
                                int ty =  20;
                    
                                // On a constraining canvas, the offset shrinks so the copy stays
                                // inside. For example, with width 800 and a member maxX of 790,
                                // 790 + 20 exceeds 800 and tx becomes 10.
                                if (canvas.isConstrainingChildren()) {
                                    Rectangle2D bounds = newSelectedMember.getBounds();
                                    if (bounds.getMaxX() + 20 > canvas.getWidth())
                                        tx = (int)(canvas.getWidth() - bounds.getMaxX());

                                    if (bounds.getMaxY() + 20 > canvas.getHeight())
                                        ty = (int)(canvas.getHeight() - bounds.getMaxY());

                                }

                                newSelectedMember.translate(tx,
                                                            ty);
                            }
                            if (selection[i] == currentLead)
                                newSelectedMember.setTransientValue(leadingKey, Boolean.TRUE);
                        }
                    }
                }
            }

            try {
                // The duplicates are added without centering, with type 2, at the AddAction's
                // default index.
                AddAction addAction = new AddAction(docEditor,
                                                    canvas,
                                                    (VisualMember[])newSelection.toArray(new VisualMember[newSelection.size()]),
                                                    false,
                                                    2);
                ActionHook runnable = new ActionHook() {
                        public void run(Action action) {
                            // Only when the action state is STATE_FINISHED is the marked clone made the leading
                            // selection.
                            if (action.getState() == Action.STATE_FINISHED) {
                                DocumentNode[] obj = action.getSelectionAfterAction();
                                for (int i = 0; i < obj.length; i++) {
                                    if (obj[i].getTransientValue(leadingKey) != null)
                                        docEditor.getSelectionModel().setLeadingSelection(obj[i]);
                                }
                            }
                        }
                    };
                addAction.addActionHook(runnable);
                docEditor.getActionManager().perform(addAction);
            } catch (LockedException e1) {
            }
            // The method reports true even when a LockedException prevented the add.
            return true;
        } else {
            throw new IllegalArgumentException("Cannot duplicate selection of type: " + selection[0].getClass().getName());
        }
    }

    public void delete(boolean fromKey) {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null) {
            boolean b = vcp.deleteSelection(); 
            if (b) return;
        }
        deleteSelection(fromKey);
    }

    protected void deleteSelection(boolean fromKey) {
        DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
        if (docEditor == null)
            return;
        Object[] selection = docEditor.getSelectionModel().getSelection();
        // Nothing is removed when the selection is empty, or when a key press has only the canvas
        // itself selected. The menu and cut path passes false, so the canvas alone can still be
        // removed that way.
        if (selection.length == 0 || (selection.length == 1 && selection[0] == getCanvas() && fromKey)) {
            return;
        }
        try {
            RemoveAction removeAction = new RemoveAction(docEditor, docEditor.getSelectionModel().getSelection());
            docEditor.getActionManager().perform(removeAction);
        } catch (LockedException e) {
        }
    }
  

    /**
     * When false, the bounds are not saved; turning it off also clears the stored rectangle, so
     * the next pack falls back to the default size.
     */
    private boolean savingWindowSize = true;

    public void setSavingWindowSize(boolean b) {
        savingWindowSize = b;
        if (!b) 
            PreferenceManager.roaming.setRectangle(getClass().getName() + ".frame.rect", null);
    }

    public void saveWindowSize() {
        // The extended state is stored whenever Java is newer than 1.3, even when saving bounds is
        // turned off.
        Rectangle bounds = getBounds();

        if (savingWindowSize)
            PreferenceManager.roaming.setRectangle(getClass().getName() + ".frame.rect", bounds);
        if (SystemConfiguration.getJavaVersion() > 1.3) {
            try {
                int state = getExtendedState();
                // An iconified frame is stored as normal, so the next launch never starts
                // minimized. A maximized frame clears the stored rectangle, so leaving maximized
                // later restores the default size.
                if (state == ICONIFIED)
                    state = NORMAL;
                PreferenceManager.roaming.setInt(getClass().getName() + ".frame.state", state);
                if (state == MAXIMIZED_BOTH) {
                    PreferenceManager.roaming.setRectangle(getClass().getName() + ".frame.rect", null);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public void dispose() {
        // Size and state are saved before the frame is disposed. A call from another thread is
        // re-posted to the event thread and returns at once.
        if (SwingUtilities.isEventDispatchThread()) {
            saveWindowSize();
            super.dispose();
        }
        else {
            Runnable runnable = new Runnable() {
                    public void run() {
                        dispose();
                    }
                };
            SwingUtilities.invokeLater(runnable);
        }
    }

   
    //=============================================
    //
    // Mode support
    // 
    // Each mode may register a MainPanelComponent and an
    // OptionsPanelComponent; the main and options panels
    // show the components registered for the current mode.
    //
    //=============================================
    public final static String DEFAULT_MODE = "DEFAULT_APPLICATION_FRAME_MODE";
 
    /**
     * Base for per-mode cards in the main panel; updateMode is called on every registered
     * component whenever the mode changes.
     */
    public static class MainPanelComponent extends JPanel {
        public MainPanelComponent() { }
        public MainPanelComponent(boolean isDoubleBuffered) { super(isDoubleBuffered); }
        public MainPanelComponent(LayoutManager layout, boolean isDoubleBuffered) { super(layout, isDoubleBuffered); }
        public MainPanelComponent(LayoutManager layout) { super(layout); }
        public void updateMode(String oldMode, String newMode) { }
    }

    public static class OptionsPanelComponent extends JPanel {
        public OptionsPanelComponent() { }
        public OptionsPanelComponent(boolean isDoubleBuffered) { super(isDoubleBuffered); }
        public OptionsPanelComponent(LayoutManager layout, boolean isDoubleBuffered) { super(layout, isDoubleBuffered); }
        public OptionsPanelComponent(LayoutManager layout) { super(layout); }
        public void updateMode(String oldMode, String newMode) { }
    }


    /**
     * Each mode string is both the map key and the CardLayout card name, so showing currentMode
     * brings up the component registered for that mode.
     */
    CardLayout mainPanelLayout = new CardLayout();
    CardLayout optionsPanelLayout = new CardLayout();


    JPanel mainPanel = new JPanel(mainPanelLayout);
    JPanel optionsPanel = new JPanel(optionsPanelLayout);
    String currentMode = null;

    public JPanel getMainPanel() {
        return mainPanel;
    }

    public JPanel getOptionsPanel() {
        return optionsPanel;
    }

    Map mainPanelComponents = new HashMap();
    Map optionsPanelComponents = new HashMap();

    public void addMainPanelComponent(MainPanelComponent c, String mode) {
        // The map holds one component per mode, and a new put replaces the previous entry. After
        // adding, the card for the current mode is shown again.
        mainPanelComponents.put(mode, c);
        mainPanel.add(c, mode);
        mainPanelLayout.show(mainPanel, currentMode);
    }

    public void removeMainPanelComponent(MainPanelComponent c, String mode) {
        mainPanelComponents.remove(mode);
        mainPanel.remove(c);
        mainPanelLayout.show(mainPanel, currentMode);
    }

    public void addOptionsPanelComponent(OptionsPanelComponent c, String mode) {
        optionsPanelComponents.put(mode, c);
        optionsPanel.add(c, mode);
        optionsPanelLayout.show(optionsPanel, currentMode);
    }

    public void removeOptionsPanelComponent(OptionsPanelComponent c, String mode) {
        optionsPanelComponents.remove(mode);
        optionsPanel.remove(c);
        optionsPanelLayout.show(optionsPanel, currentMode);
    }

    public String getMode() {
        return currentMode;
    }

    protected void updateMode(String oldMode, String newMode) { }

    public final void setMode(final String newMode) {
        // Nothing happens when the mode does not change. currentMode is set before any callback,
        // so getMode already returns the new mode inside them. The order is: components, card
        // switch, then the subclass hook.
        if (currentMode == null || !currentMode.equals(newMode)) {
            final String oldMode = currentMode;
            currentMode = newMode;

            CollectionUtils.forAllDo(mainPanelComponents.values(),
                                     new Closure() {
                                             public void execute(Object o) {
                                                 ((MainPanelComponent)o).updateMode(oldMode, newMode);
                                             }
                                         });
            CollectionUtils.forAllDo(optionsPanelComponents.values(),
                                     new Closure() {
                                             public void execute(Object o) {
                                                 ((OptionsPanelComponent)o).updateMode(oldMode, newMode);
                                             }
                                         });
            mainPanelLayout.show(mainPanel, currentMode);
            optionsPanelLayout.show(optionsPanel, currentMode);
            updateMode(oldMode, newMode);
        }
    }
   
    
    //=============================================
    //
    // END Mode support
    //
    //=============================================

    public abstract EditingPanel getEditingPanel();


    //=============================================
    //
    // Copy-paste support
    //
    //=============================================
    /**
       Copy the selection.
       @return The objects that were actually copied to the clipboard.
    */
    protected DocumentNode[] copySelection() {
        // With no selected editor, nothing is posted and an empty array is returned.
        DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
        if (docEditor == null) {
            return new DocumentNode[0];
        }
        else {
            // The selection is sorted, reduced to root objects, and then each entry is replaced by
            // a clone detached from its parent, so later edits do not change what was copied.
            DocumentNode[] selection = DocumentNodeUtils.sort(docEditor.getSelectionModel().getSelection());
            DocumentNode[] copyableSelection = DocumentNodeUtils.filterRootObjects(selection);

            DocumentNode lead = docEditor.getSelectionModel().getLeadingSelection();
            // The first copied node acts as lead unless the actual leading selection is among the
            // copied nodes.
            DocumentNode copyableLead = copyableSelection.length > 0 ? copyableSelection[0] : null;
  

            //Replace each copied node with a detached clone
            for (int i=0; i < copyableSelection.length; i++) {
                DocumentNode obj = copyableSelection[i];
                if (obj == lead) {
                    copyableLead = obj;
                }
                obj = obj.cloneNode();
                obj.removeFromParent();
                copyableSelection[i] = obj;
            }
            Vector vector;
            // The lead travels with a PaintableVector. If building one fails, a plain Vector of
            // the same clones is posted without a lead.
            try {
                vector = new PaintableVector(copyableSelection, copyableLead);
            } catch (Exception e) {
                vector = new Vector();
                for (int i=0; i < copyableSelection.length; i++)
                    vector.add(copyableSelection[i]);
            }
            Object obj = vector;
            // A single text box, or a scroll pane wrapping one, is posted on its own rather than
            // inside a vector.
            if (copyableSelection.length == 1) {
                boolean isTextBox = copyableSelection[0] instanceof VisualTextBox;
                isTextBox = isTextBox || (copyableSelection[0] instanceof VisualScrollPane
                                          && ((VisualScrollPane)copyableSelection[0])
                                          .getChildAt(0) instanceof VisualTextBox);
                //specific support for textboxes
                if (isTextBox) 
                    obj = copyableSelection[0];
            }
        
            //Send this data to the clipboard
            ClipboardManager.postClipboardContents(obj);
            return copyableSelection;
        }
    }

    public void paste() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null) { 
            boolean b = vcp.pasteFromClipboard();
            if (b) return;
        }
        pasteClipboard();
    }

    protected void pasteAudioEntry(AudioEntry e) { }

    public void pasteObjects(Object[] obj) {
        // Pasted components are unlocked. Audio entries go to pasteAudioEntry and drop out, and a
        // canvas group aborts the paste with an error dialog.
        String appName = Application.getApplicationName();
        int canvasCtr = 0;
        int memberCtr = 0;
    
        VisualCanvas vc = getCanvas();
        if (vc == null) return;
        Rectangle canvasBounds = new Rectangle(0, 0, vc.getWidth(), vc.getHeight());
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualComponent) {
                ((VisualComponent)obj[i]).setLocked(false);
            } else if (obj[i] instanceof AudioEntry) {
                pasteAudioEntry((AudioEntry)obj[i]);
                obj[i] = null;
            }
            if (obj[i] == null) continue;
            if (obj[i] instanceof VisualCanvasGroup) {
                MessageDialog.showErrorDialog(this, appName + Strings.getDefaultStrings().get("ApplicationFrame.PasteError"));
                return;
            } else if (obj[i] instanceof VisualCanvas) {
                canvasCtr++;
            } else if (obj[i] instanceof VisualMember) {
                memberCtr++;
                VisualMember m = (VisualMember)obj[i];
                
                //If the member is being pasted off the canvas,
                //center it on the canvas.
                Rectangle2D memberBounds = m.getBounds();

                // A member not fully inside the canvas bounds is centered on the canvas.
                if (!(canvasBounds.contains(memberBounds))) {
                    vc.center(m);
                }
            } else if (obj[i] instanceof VisualMember[]) {
                memberCtr += ((VisualMember[])obj[i]).length;
            } else {
                // Any other object is converted to members and laid out like a fresh import. If
                // conversion fails, the paste stops with a clipboard-read error.
                Object oldObject = obj[i];
                obj[i] = null;
                try {
                    VisualMember[] m = VisualMember.createVisualMember(oldObject, null);
                    obj[i] = m;
                    layoutPastedObjects(m);
                    memberCtr += m.length;
                } catch (Exception e) {
                    ErrorManager.println(e);
                }
                if (obj[i] == null) {
                    System.err.println("Unsupported object class: " + oldObject.getClass().getName());
                    MessageDialog.showErrorDialog(this, appName + Strings.getDefaultStrings().get("ApplicationFrame.ClipboardReadError"));
                    return;
                }
            }
        }
        if (memberCtr == 0 && canvasCtr == 0) return;

        // Pages and page objects cannot be pasted together; such a mix is rejected with an error
        // dialog.
        if (memberCtr != 0 && canvasCtr != 0) {
            System.err.println("Cannot paste both page objects and pages at the same time (what goes where?  I'm not sure.)\nmemberCtr = " + memberCtr + " canvasCtr = " + canvasCtr);
            MessageDialog.showErrorDialog(this, appName + Strings.getDefaultStrings().get("ApplicationFrame.ClipboardPasteError"));
            return;
        }
        if (memberCtr > 0) {
            // Single members and member arrays are flattened into one array in clipboard order and
            // added as one action, using type 1, no location and no resize, so they keep their
            // positions.
            VisualMember[] m = new VisualMember[memberCtr];
            memberCtr = 0;
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] instanceof VisualMember) {
                    m[memberCtr++] = (VisualMember)obj[i];
                } else if (obj[i] instanceof VisualMember[]) {
                    VisualMember[] array = (VisualMember[])obj[i];
                    for (int j = 0; j < array.length; j++) {
                        m[memberCtr++] = array[j];
                    }
                }
            }
            add(m, null, 1, false, false, false);
            return;
        }
    }


    public void layoutPastedObjects(VisualMember[] m) {
        // Each member is shrunk to fit, centered on the canvas, and text boxes are spell-checked.
        VisualCanvas canvas = getCanvas();
        for (int i = 0; i < m.length; i++) {
            fitMemberOnCanvas(canvas, m[i]);
            canvas.center(m[i]);
            if (m[i] instanceof VisualTextBox) {
                VisualTextBox t = (VisualTextBox)m[i];
                t.checkSpelling();
            }
        }
    }


    public String[] getPreferredClipboardTypes() {
        // Null leaves the choice of clipboard formats to ClipboardManager; subclasses can return
        // their preferred types.
        return null;
    }


    protected void pasteClipboard() {
        // Objects posted inside the program take priority over the system clipboard. A List is
        // expanded into its elements.
        Object obj = ClipboardManager.javaObjects;
        if (obj == null) {
            obj = ClipboardManager.getClipboardContents(getPreferredClipboardTypes());
        }

        Object[] array;
        if (obj instanceof List) array = ((List)obj).toArray();
        else array = new Object[] { obj }; 
        for (int i = 0; i < array.length; i++) {
            // Document nodes are cloned before pasting, so the clipboard keeps its own copies and
            // pasting again creates new nodes each time.
            if (array[i] instanceof DocumentNode) {
                array[i] = ((DocumentNode)array[i]).cloneNode();
            }
        }

        pasteObjects(array);
  
    }
    //=============================================
    //
    // END Copy-paste support
    //
    //=============================================

  
    /*--------------------------------------------------*
     *      Menu Stuffs                                 * 
     *--------------------------------------------------*/
    public abstract void updateMenus();


    public void cut() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null) {
            boolean b = vcp.cutSelection(); 
            if (b) return;
        }
        // The fallback copies and then deletes with fromKey false, so even a selection holding
        // only the canvas goes on to removal.
        copy();
        delete(false);
    }

    /*--------------------------------------------------*
     *      SelectionModelDelegate/RepaintableDelegate  *
     *--------------------------------------------------*/

    SelectionModelDelegate selectionModelDelegate = new SelectionModelDelegate(this);
    /**
     * Forwards repaint requests to the Repaintable stored under KEY_REPAINTABLE, on the owning
     * canvas or on the selected editor.
     */
    RepaintableDelegate repaintableDelegate = new RepaintableDelegate();
    public class RepaintableDelegate implements Repaintable {
        RepaintableDelegate() { }

        public Rectangle getBounds(Object[] array) {
            // Every VisualComponent in the array must belong to the same canvas, or a
            // RuntimeException is thrown. Other objects are ignored, and an array without
            // components gives an empty rectangle.
            if (array == null || array.length == 0) return new Rectangle(0, 0, 0, 0);
            VisualCanvas parent = null;
            for (int i = 0; i < array.length; i++) {
                if (array[i] instanceof VisualComponent) {
                    VisualComponent c = (VisualComponent)array[i];
                    VisualCanvas vc = c.getCanvas();
                    if (parent == null) parent = vc;
                    else if (parent != vc) throw new RuntimeException(Strings.getDefaultStrings().get("ApplicationFrame.IllegalPaintError"));
                }
            }
            if (parent == null) return new Rectangle(0, 0, 0, 0);
            else return ((Repaintable)parent.getTransientValue(KEY_REPAINTABLE)).getBounds(array);
        }

        public void repaintAll() {
            // Only the canvas of the current panel is repainted.
            VisualCanvas parent = getVisualCanvasPanel().getCanvas();
            if (parent == null) return;
            else {
                ((Repaintable)parent.getTransientValue(KEY_REPAINTABLE)).repaintAll();
            }
        }

        public void repaint(Object obj) {
            if (obj == null) return;
            VisualCanvas parent = null;
            // A component's parents are followed up to the nearest VisualCanvas, and nothing
            // happens if none is found. A non-component goes to the selected editor's Repaintable.
            if (obj instanceof VisualComponent) {
                VisualComponent c = (VisualComponent)obj;
                while (c != null && !(c instanceof VisualCanvas)) c = (VisualComponent)c.getParent();
                parent = (VisualCanvas)c;
                if (parent == null) return;
                else ((Repaintable)parent.getTransientValue(KEY_REPAINTABLE)).repaint(obj);
            } else {
                DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
                ((Repaintable)docEditor.get(KEY_REPAINTABLE, null)).repaint(obj);
            }
        }

        public void repaint(Rectangle r) {
            DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
            ((Repaintable)docEditor.get(KEY_REPAINTABLE, null)).repaint(r);
        }

        /**
         * Same one-canvas rule as getBounds: an array that mixes canvases throws, and one with no
         * components does nothing.
         */
        public void repaint(Object[] array) {
            if (array == null || array.length == 0) return;
            VisualCanvas parent = null;
            for (int i = 0; i < array.length; i++) {
                if (array[i] instanceof VisualComponent) {
                    VisualComponent c = (VisualComponent)array[i];
                    VisualCanvas vc = c.getCanvas();
                    if (parent == null) parent = vc;
                    else if (parent != vc) throw new RuntimeException(Strings.getDefaultStrings().get("ApplicationFrame.IllegalPaintError"));
                }
            }
            if (parent == null) return;
            else {
                ((Repaintable)parent.getTransientValue(KEY_REPAINTABLE)).repaint(array);
            }
        }
    }

    protected void proofLinks() {
        // Only visual editors are checked; the walk starts at the document root of the current
        // canvas and covers the whole tree.
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor instanceof VisualDocumentEditor) {
            VisualCanvasPanel vcp = ((VisualDocumentEditor)docEditor).getVisualCanvasPanel();
            if (vcp == null) return;
            VisualCanvas vc = vcp.getCanvas(); 
            if (vc == null) return;
            DocumentNode n = vc.getDocument().getRoot();
            if (n instanceof DocumentNode) {
                DocumentNode root = n;
                proofLinks(root, root);
            }
        }
    }
 


    private void proofLinks(DocumentNode node, DocumentNode root) {
        if (node instanceof VisualComponent) {
            VisualComponent c = (VisualComponent)node;
            // A link to a node whose ID is not in this document is turned into its numeric ID. If
            // another node holds that ID, the link is pointed at that node. A numeric link is
            // turned back into the node once a node with that ID exists.
            Object link = c.getLink();
            if (link instanceof DocumentNode) {
                DocumentNode linkedNode = (DocumentNode)link;
                Object child = root.getDocument().getObjectID(linkedNode.getID());
                if (child == null) { //The linked node is not in this document; keep the link by ID.
                    c.setLink(new Long(linkedNode.getID()));
                } else {
                    //A different node with this ID exists in the document.  Link to it instead.
                    if (child != linkedNode) {
                        c.setLink(child);
                    }
                }
            } else if (link instanceof Number) {
                long id = ((Number)link).longValue();
                Object child = root.getDocument().getObjectID(id);
                if (child != null) {
                    //This specific node exists on the current root.  Link it again.
                    c.setLink(child);
                }
            }
        }
        // Children are visited depth-first, and every child must be a DocumentNode, because each
        // one is cast before recursing.
        int childCount = node.getChildCount();
        if (node instanceof DocumentNode) {
            childCount = node.getChildCount();
        }
        for (int i = 0; i < childCount; i++) {
            Object child = node.getChildAt(i);
            proofLinks((DocumentNode)child, root);
        }
    }

    public abstract String[] getMediaLibraryKeys();
    DocumentManagerListener docManagerListener = new DocumentManagerListener();
  
    /**
     * Keeps the frame in step with its document manager, as set up in initialize.
     */
    class DocumentManagerListener implements ListDataListener, ChangeListener, ActionListener {
        public void actionPerformed(ActionEvent e) {
      
            // After any document-manager action, the menus refresh and focus moves off an editing
            // text box onto the content panel. Add and remove actions also trigger proofLinks,
            // because links may now point at nodes that were added or removed.
            updateMenus();

            if (e != null && isTextBoxInEditingMode()) {
                VisualCanvasPanel vcp = getVisualCanvasPanel();
                vcp.getContentPanel().requestFocus();
            }
      
            Object obj = e.getSource();
            if (obj instanceof AddAction || obj instanceof RemoveAction) {
                proofLinks();
            }
        }
    
        public void stateChanged(ChangeEvent e) {

            DocumentManager documentManager = getDocumentManager();
            String name = "";
            DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
            VisualCanvas newCanvas = null;

            if (docEditor != null) {
                SelectionModel sm = docEditor.getSelectionModel();
                selectionModelDelegate.addSelectionModel(sm);
                newCanvas = (VisualCanvas)docEditor.get("VisualCanvas", null);
                if (newCanvas != null) {
                    name = newCanvas.getName();
                    name = MiscIO.getFileNameWithoutSuffix(name);
                    
                    newCanvas.uncache();
                }
            }
            for (int i = 0; i < documentManager.getDocumentEditorCount(); i++) {
                docEditor = documentManager.getDocumentEditor(i);
                // Every editor in the manager is expected to store its canvas under
                // "VisualCanvas".
                VisualCanvas c = (VisualCanvas)docEditor.get("VisualCanvas", null);
                if (c != newCanvas) {
                    c.cache();
                }
            }
            updateFrameTitle();
            VisualCanvas vc = getCanvas();
            if (vc != null) {
                setSelectedCanvas(vc);
                MagnificationSlider ms = getMagnificationSlider();
                if (ms != null) 
                    ms.setVisualCanvasPanel(getVisualCanvasPanel());
            }
            updateMenus();
            selectionModelDelegate.fireListeners();
        }
    
        public void contentsChanged(ListDataEvent e) {
            // Adding, removing or changing editors in the list only refreshes the menus.
            updateMenus();
        }
        public void intervalAdded(ListDataEvent e) {
            contentsChanged(e);
        }
        public void intervalRemoved(ListDataEvent e) {
            contentsChanged(e);
        }
    }

    //Removes the unlocked members that lie entirely outside the current canvas.
    public void removeOutlyingMembers() {
        VisualCanvas vc = getCanvas();
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor == null || vc == null) return;
        Rectangle canvasBounds = vc.getBounds().getBounds();
        Vector outlying = new Vector(vc.getChildCount());
        for (int i = 0; i < vc.getChildCount(); i++) {
            // Every child of the canvas is treated as a VisualMember. A member is removed only if
            // it is unlocked and its bounds share no area with the canvas, so members partly on
            // the canvas stay.
            VisualMember m = (VisualMember)vc.getChildAt(i);
            Rectangle memberBounds = m.getBounds().getBounds();
            if (!canvasBounds.intersects(memberBounds) && !m.isLocked()) {
                outlying.add(m);
            }
        }
        if (outlying.size() > 0) {
            VisualMember[] children = (VisualMember[])outlying.toArray(new VisualMember[outlying.size()]);
            try {
                RemoveAction removeAction = new RemoveAction(docEditor, children);
                removeAction.setTransparent(true);
                docEditor.getActionManager().perform(removeAction);
            } catch (LockedException e) {
                e.printStackTrace();
            }
        }
    }

    public abstract boolean getMediaLibraryDefaultState(String key);

 
    /**
     * A single instance serves every frame; initialize installs it as the glass pane.
     */
    private static final BlockingWindow blockingWindow = new BlockingWindow();

  
    /**
     * Queues a garbage collection job once no event has been
     * seen for 20 seconds.
     */
    static Runnable idleTimeRunnable = new Runnable() {
            // Runs every 10000 ms from the static block, and measures from the later of the last
            // event and the last window activation. The job is therefore queued between 20 and 30
            // seconds after activity stops.
            public void run() {
                long comparisonTime = lastEventTime;
                if (lastWindowActivated > lastEventTime) 
                    comparisonTime = lastWindowActivated;
                if (System.currentTimeMillis() - comparisonTime > 20000) {
                    // Resetting lastEventTime means the next queue requires another full 20
                    // seconds. Nothing is queued while a slide show is playing or when no visible
                    // frame wants the job.
                    lastEventTime = System.currentTimeMillis();
                    if (readyForGCJob() && !(SlideShow.isPlaying())) 
                        JobManager.background.addJob(gcJob);
                }
            }
        };

    /**
     * Used by idleTimeRunnable as another reference time when it is later than lastEventTime.
     */
    static long lastWindowActivated;

    /**
     * Forces a collection and finalization and prints how many milliseconds that took.
     */
    private static Job gcJob = new Job() {
            public void run() {
                System.out.println("ApplicationFrame running gc");
                long start = System.currentTimeMillis();
                System.gc();
                System.runFinalization();
                System.out.println("cleanMemory: " + (System.currentTimeMillis() - start) + "ms");
            }
            public int getPriority() {
                return 0;
            }
        };

    private static boolean readyForGCJob() {
        // At least one visible ApplicationFrame must agree through shouldRunGCJob, which by
        // default means it is the active window.
        Frame[] frames = WindowManager.getVisibleFrames(); 
        for (int i = 0; i < frames.length; i++) { 
            if (frames[i] instanceof ApplicationFrame) { 
                ApplicationFrame frame = (ApplicationFrame)frames[i]; 
                if (frame.shouldRunGCJob()) {
                    return true; 
                }
            } 
        }
        return false;
    }

    protected boolean shouldRunGCJob() {
        return isActive();
    }

    public void block() {
        blockingWindow.block();
    }

    public void block(Cursor cursor) {
        blockingWindow.block(cursor);
    }

    public void unBlock() {
        blockingWindow.unBlock();
    }

    public static String OSX_LAUNCH_FILELIST = SystemConfiguration.getUserHomePath() + ".webblender_list.list";

    /**
     * Keeps track of when an ApplicationFrame was last used
     */
    static long lastEventTime = System.currentTimeMillis();

    static {
        // Scheduled once, when the class loads, so all frames share one timer and one
        // lastEventTime.
        ActionManager.scheduleTimedRunnable(idleTimeRunnable, 10000);
    }

    protected static PreferenceDialog prefDialog;

    public void showPreferences() {
        // The dialog is static and shared by every frame. It is built with the defined preferences
        // of whichever frame creates it first. Load errors are ignored, and the dialog is still
        // shown.
        if (prefDialog == null) {
            prefDialog = new PreferenceDialog(this,
                                              getDefinedPreferences());
        }
        try {
            prefDialog.load();
        } catch (Exception e) {
        }
    
        prefDialog.showDialog(this, Strings.getDefaultStrings().get("dialogPreferencesTitle"));
        // The event and the subclass hook are fired each time the dialog has been shown, whether
        // or not any preference changed.
        firePropertyChange("preferences.updated", PreferenceManager.roaming,  PreferenceManager.roaming);
        handlePreferencesUpdate();
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // The old and new values are the same object, and Component.firePropertyChange skips equal
        // non-null values. For that reason listeners for "preferences.updated" are called directly
        // here.
        if (propertyName.equals("preferences.updated")) {
            PropertyChangeListener[] listeners = getPropertyChangeListeners();
            PropertyChangeEvent evt = new PropertyChangeEvent(this,
                                                              propertyName,
                                                              oldValue,
                                                              newValue);
            for (int i = 0; i < listeners.length; i++) {
                PropertyChangeListener pcl = listeners[i];
                pcl.propertyChange(evt);
            }
        }
        super.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     Override this method to indicate which preferences are shown
     in the preference dialog.
     
     @return The preferences to show.
  */
    protected abstract Collection getDefinedPreferences();

    protected abstract void handlePreferencesUpdate();

    protected void preferencesPrepare() {
        // Only when no dialog exists: a background job at priority 100 queues the construction
        // onto the event thread, where prefDialog is assigned.
        if (prefDialog == null) {
            JobManager.background.addJob(new Job() {
                    public int getPriority() {
                        return 100;
                    }

                    public void run() {
                        Runnable runnable = new Runnable() {
                                public void run() {
                                    long startTime = System.currentTimeMillis();	 
                                    prefDialog = new PreferenceDialog((JFrame)ApplicationFrame.this, 
                                                                      getDefinedPreferences());
                                    System.out.println("Preferences constructed: " + (System.currentTimeMillis() - startTime) + "ms");
                                }
                            };
                        SwingUtilities.invokeLater(runnable);
                    }
                });
        }
    }

    protected void processEvent(AWTEvent e) {
        // Every AWT event handled by any frame resets the shared idle clock used by
        // idleTimeRunnable.
        lastEventTime = System.currentTimeMillis();
        super.processEvent(e);
    }

    //Builds the general preferences shared by ApplicationFrames.
    public static Vector makeGeneralPrefs(ApplicationFrame frame) {
        // Twelve general preferences; the three library preferences are bound to the given frame.
        Vector v = new Vector();
        v.add(new LanguagePreference());
        v.add(new ApplicationLibraryPreference(frame));
        v.add(new OnlineLibraryPreference(frame));
        v.add(new UserLibraryPreference(frame));
        v.add(new ProxyPreference());
        v.add(new TextBoxPreference());
        v.add(new SpellCheckPreference(true));
        v.add(new UndoLimitPreference());
        v.add(new PrintHandlingPreference());
        v.add(new HandleSizePreference());
        v.add(new LargerDialogFontSizePreference());
        v.add(new TooltipsPreference(true));
        return v;
    }

    public void updateLocale(Locale newLocale) {
        // The cached dialog is dropped so it can be rebuilt with strings for the new locale.
        Strings.updateLocale(newLocale);
        prefDialog = null;
        preferencesPrepare();
    }

    /**
     * Diagonal step in pixels between candidate positions tried for a new text box.
     */
    public static int NEW_TEXT_BOX_OFFSET = 40;

    /**
     Calculate the best place to put a new textbox
     @return Point2D best place to put a new textbox, or null if that location houses
     a text box that is programmed to delete itself when editing begins.
     If this method returns null, it also selects that textbox.
  */
    protected Point2D getCenterForNewTextBox() {
        // A 200 x 200 box centered on the canvas is tried first. Each candidate upper-left with an
        // existing text box within 40 pixels moves both points 40 down and right, and the search
        // stops when the box would reach the bottom or right edge.
        if(getCanvas() == null){
            return null;
        }        
        Point2D desiredCenter = getCanvas().getCenter();
        Point2D desiredUpperLeft = new Point2D.Double(desiredCenter.getX() - 100, desiredCenter.getY() - 100);
        // For example, on an 800 x 600 canvas with boxes at each candidate, upper-left y steps
        // 200, 240 up to 400, where 600 > 600 fails. The center then steps back one from (600,
        // 500) and (560, 460) is returned.
        while ((getCanvas().getHeight() > desiredUpperLeft.getY() + 200) &&
               (getCanvas().getWidth() > desiredUpperLeft.getX() + 200)
               ) {
            VisualTextBox textBox = getTextBoxNear(desiredUpperLeft, 40);
            if (textBox == null) {
                return desiredCenter;
            } else if (textBox.isDeleteTextWhenEditingBegins()) {
                //ok to cancel text box addition if user does not see preloaded text
                getSelectionModel().setLeadingSelection(textBox);
                getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
                return null;
            } else {
                desiredCenter.setLocation(desiredCenter.getX() + NEW_TEXT_BOX_OFFSET, desiredCenter.getY()  + NEW_TEXT_BOX_OFFSET);
                desiredUpperLeft.setLocation(desiredUpperLeft.getX() + NEW_TEXT_BOX_OFFSET, desiredUpperLeft.getY()  + NEW_TEXT_BOX_OFFSET);
            }
           
        }
        desiredCenter.setLocation(desiredCenter.getX() - NEW_TEXT_BOX_OFFSET, desiredCenter.getY()  - NEW_TEXT_BOX_OFFSET);
        return desiredCenter;
    }

    //return textbox that should be edited if text currently present
    private VisualTextBox getTextBoxNear(Point2D desiredUpperLeft, int fudgeRadius) {
        // Corners are compared using the outer element's bounds, which is the scroll pane when the
        // text box is wrapped. The first child in canvas order within the radius wins.
        DocumentNode[] currentElements = getVisualCanvasPanel().getCanvas().getChildArray();
        for (int i = 0; i < currentElements.length; i++) {
            if (currentElements[i] instanceof VisualTextBox ||
                (currentElements[i] instanceof VisualScrollPane && currentElements[i].getChildAt(0) instanceof VisualTextBox)) 
                {
                    VisualMember element = (VisualMember)currentElements[i];
                    VisualTextBox textBox = null;
                    if (element instanceof VisualTextBox) {
                        textBox = (VisualTextBox)element;
                    }
                    if (element instanceof VisualScrollPane) {
                        textBox = (VisualTextBox)element.getChildAt(0);
                    }
                    Rectangle2D bounds = element.getBounds();
                    Point2D upperLeft = new Point2D.Double(bounds.getX(), bounds.getY());
                    if (desiredUpperLeft.distance(upperLeft) < fudgeRadius) {
                        return textBox;
                    }
                }
        }
        return null;
    }
  
}
