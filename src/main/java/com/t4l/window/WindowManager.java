/*
 * Runs the application's window handling through static methods. It tracks the foremost frame
 * through a shared window listener, places new frames by centering, cascading or maximizing them,
 * and gives frames distinct titles. Closing goes through tryToClose, which uses askToClose to ask
 * whether dirty documents should be saved; on the event dispatch thread it hands that work to one
 * background closing thread. Quitting goes through tryToQuit, which sets the shared tryingToQuit
 * flag, closes each showing frame in turn, waits for savingThreads to empty and then calls
 * forceQuit to shut down subsystems and exit. When the last showing frame closes, windowClosed
 * fires a closed-windows event, which either notifies registered listeners or starts a quit.
 */
package com.t4l.window;

import com.t4l.DebuggerException;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.HasDocumentEditor;
import com.t4l.doc.HasDocumentManager;
import com.t4l.doc.MutableDocumentManager;
import com.t4l.doc.Saveable;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.reflect.Reflection;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Nameable;
import com.t4l.util.Strings;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Handles the laying out & programmatical management of windows.  On Mac this
 * class also listens to the AWT queue and fixes windows that become taller than
 * the screen.
 */
public class WindowManager
{
    static {
        // The height watcher is installed only when OSTricks.usingMac is true; on other systems no
        // window events are listened to here.
        if (OSTricks.usingMac)
        {
            // For each window event, this listener checks the source window's height. An oversized
            // window is logged, its component tree is printed to stderr once, any combo boxes
            // taller than 100 pixels are shrunk, and the window is packed again.
            AWTEventListener l = new AWTEventListener() {
                // Both limits must be exceeded: the window must be taller than 768 pixels and
                // taller than the full screen height. On a 1050-pixel screen a 1100-pixel window
                // is fixed but a 900-pixel one is not. On a 700-pixel screen a 750-pixel window is
                // left alone, because 750 is not above 768.
                public void checkWindowHeight(Window w) {
                    if (w != null)
                    {
                        int height = w.getHeight();
                        int maxHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
    
                        if ((height > 768) && (height > maxHeight))
                        {                                                
                            fixWindowHeight(w);
                        }
                    }
                }
                
                private void fixWindowHeight(Window w)
                {
                    // The title stays null for a window that is neither a Frame nor a Dialog, and
                    // a null title selects the shorter log message below.
                    String title = null;
                    
                    if (w instanceof Frame)
                    {
                        title = ((Frame) w).getTitle();
                    }
                    else
                    {
                        if (w instanceof Dialog)
                        {
                            title = ((Dialog) w).getTitle();
                        }
                    }
                    
                    if (title == null)
                    {
                        System.err.println("A window height of " + w.getHeight() + " was detected for a " + w.getClass().getName());
                    }
                    else
                    {
                        System.err.println("A window height of " + w.getHeight() + " was detected for \"" + title + "\" (a " + w.getClass().getName() + ")");
                    }
                    
                    // Only windows with a root pane are changed, because the timestamp and the
                    // profiled flag are kept as client properties on their layered pane. Other
                    // windows are only logged.
                    if (w instanceof RootPaneContainer)
                    {
                        JLayeredPane pane = ((RootPaneContainer) w).getLayeredPane();
                        
                        String timeKey = "WindowManager.windowHeightFixTimeStamp";
                        // The client property holds the time of this window's last fix, and events
                        // arriving within 5000 ms of it are skipped. With a fix at t=10000, an
                        // event at 13000 differs by 3000 and is skipped; one at 16000 differs by
                        // 6000 and runs the fix again.
                        Number n = (Number) pane.getClientProperty(timeKey);
                        
                        long t = System.currentTimeMillis();
                        
                        if ((n == null) || (((t - n.longValue()) > 5000)))
                        {
                            // This flag lets the component tree be printed only on the first fix
                            // of a window, not on every later fix five seconds apart.
                            String profileKey = "WindowManager.windowHeightFixProfiledYet";
                            Object obj = pane.getClientProperty(profileKey);
                
                            if (obj == null)
                            {
                                pane.putClientProperty(profileKey, Boolean.TRUE);
                                profile(w, "");     
                            }
                            
                            // The timestamp is stored before the layout changes below, so any
                            // further event for this window within five seconds does nothing.
                            pane.putClientProperty(timeKey, new Long(t));
                            
                            boolean recenter = false;
                            
                            // For a JFrame the search starts at its content pane; for any other
                            // root-pane window it starts at the window itself.
                            if (w instanceof JFrame)
                            {
                                recenter = fixPanelHeight(((JFrame) w).getContentPane());
                            }
                            else
                            {
                                recenter = fixPanelHeight(w);                                
                            }
                            
                            // Invalidating, validating and packing make the window take on the
                            // smaller preferred sizes just set on its combo boxes.
                            w.invalidate();
                            w.validate();    
                            w.pack();

                            // The window is recentered only when a combo box was shrunk. Packing
                            // changes the window's size but leaves its location where it was.
                            if (recenter)
                            {
                                w.setLocationRelativeTo(null);
                            }
                        }
                    }
                }
                
                // Walks the component tree depth first and returns true if any combo box in this
                // subtree was shrunk. Every child is visited even after a match, so all oversized
                // combo boxes in the window are fixed in one pass.
                private boolean fixPanelHeight(java.awt.Component c)
                {
                    boolean returnValue = false;
                    
                    // A combo box taller than 100 pixels gets its preferred height forced to 27.
                    // Its preferred width stays as it was.
                    if (c instanceof JComboBox && (c.getHeight() > 100))
                    {
                        Thread.dumpStack();
                        Dimension d = c.getPreferredSize();
                        d.height = 27;
                        
                        ((JComboBox) c).setPreferredSize(d);
                        ((JComboBox) c).invalidate();
                        ((JComboBox) c).revalidate();
                        ((JComboBox) c).validate();
                        
                        ((JComboBox) c).invalidate();
                        ((JComboBox) c).revalidate();
                        ((JComboBox) c).validate();
                        
                        returnValue = true;
                    }
                    
                    // A component taller than 1000 pixels is only logged with its class and
                    // height; nothing about it is changed unless it is one of the combo boxes
                    // above.
                    if (c.getHeight() > 1000)
                    {
                        System.err.println(c.getClass() + " " + c.getHeight());
                    }
                    
                    if (c instanceof Container)
                    {
                        Container c2 = (Container) c;
                        
                        for (int a = 0; a < c2.getComponentCount(); a++)
                        {
                            if (fixPanelHeight(c2.getComponent(a)))
                            {
                                returnValue = true;
                            }
                        }
                    }
                    else
                    {
                        return returnValue;
                    }
                    
                    return returnValue;
                }
                
                // Prints one stderr line per component, giving its class name, its height and any
                // tooltip, indented by one tab per level of depth. A root-pane container is
                // replaced by its content pane at the same indent, so the root pane's own layers
                // are not printed.
                private void profile(java.awt.Component c, String indent)
                {
                    if (c instanceof RootPaneContainer)
                    {
                        profile(((RootPaneContainer) c).getContentPane(), indent);
                        return;
                    }
                    
                    String t = indent + c.getClass().getName() + " " + c.getHeight();
                
                    if (c instanceof JComponent)
                    {
                        JComponent jc = (JComponent) c;
                        
                        if (jc.getToolTipText() != null)
                        {
                            t += " " + jc.getToolTipText();
                        }
                    }
                    
                    System.err.println(t);
                    
                    if (c instanceof Container)
                    {
                        Container c2 = (Container) c;
                    
                        for (int a = 0; a < c2.getComponentCount(); a++)
                        {
                            profile(c2.getComponent(a), indent + "\t");
                        }
                    }
                    else
                    {
                        return;
                    }
                }
                
                // Events of any kind other than WindowEvent are ignored, even though the three
                // masks registered below deliver them.
                public void eventDispatched(AWTEvent e)
                {
                    if (e instanceof WindowEvent)
                    {
                        Window w = (Window) e.getSource();
                            
                        checkWindowHeight(w);
                    }
                }
            };
            
            // The same listener object is registered under three separate event masks. Every
            // delivered event passes through eventDispatched, which filters for window events.
            Toolkit.getDefaultToolkit().addAWTEventListener(l, 205L);        
            Toolkit.getDefaultToolkit().addAWTEventListener(l, 207L);        
            Toolkit.getDefaultToolkit().addAWTEventListener(l, 200L);        
        }
    }
    
    /**
     * Holds the last Frame activated while carrying windowListener, which handleNewFrame attaches.
     * It is null until such a frame is first activated.
     */
    protected static Frame foremost;
    
    /**
     * Whether the foremost frame, or a window it owns, has the focus.
     */
    public static boolean isForemostFocused() {
        // Uses the current foremost frame; when it is null the answer is false.
        return isForemostFocused(foremost);
    }

    /**
     * First checks the frame itself, then each owned window that is both visible and focused, then
     * recurses into owned windows that are Frames. Windows owned by an owned Dialog are not
     * searched. The recursion also enters owned Frames that are hidden, but only finds focus in
     * their visible children or in the frame itself.
     */
    private static boolean isForemostFocused(Frame f) {
        if (f == null)
            return false;            
            
        if (f.isFocused()) {
            return true;
        }
        
        Window[] w = f.getOwnedWindows();
        
        for (int a = 0; a < w.length; a++) {
            if (w[a].isVisible() && w[a].isFocused()) {
                return true;
            }
            
            if (w[a] instanceof Frame) {
                Frame f2 = (Frame) w[a];
                
                boolean b = isForemostFocused(f2);
                
                if (b) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    // Throws if another dialog was prepared less than 800 milliseconds ago.
    private static long lastBigDialog = -1;
    /**
     * The first call always passes, because lastBigDialog starts at -1 and the difference is huge.
     * With a successful call at t=1000, a call at 1500 throws (difference 500) and a call at 1900
     * passes. A call that throws leaves lastBigDialog unchanged, so the 800 ms window is measured
     * from the last call that passed.
     */
    public static void preparingDialog() throws DebuggerException {
        long t = System.currentTimeMillis();
        
        if ((t - lastBigDialog) < 800) {
            throw new DebuggerException();
        }
        
        lastBigDialog = t;
    }
    
    public static boolean isTryingToQuit() {
        // The flag is true from the start of a quit until a frame refuses to close. It stays true
        // while forceQuit runs.
        return tryingToQuit;
    }
    
    /**
     * Counts every Frame the runtime knows of that is currently showing, including frames never
     * registered through handleNewFrame. Dialogs are not counted.
     */
    public static int getOpenWindowCount() {
        int ctr = 0;
        Frame[] frames = Frame.getFrames();
        for (int a = 0; a < frames.length; a++) {
            if (frames[a].isShowing()) {
                ctr++;
            }
        }
        return ctr;
    }
    
    /**
     * Holds the frames registered through handleNewFrame, and is used for the cascade offsets
     * there. windowClosed removes a closed frame from it, except while a quit is under way.
     */
    public static Vector frames = new Vector();
    /**
     * The quit path polls this group's activeCount every 60 ms and calls forceQuit only once the
     * count reaches zero.
     */
    static ThreadGroup savingThreads = new ThreadGroup("Saving Threads");
    /**
     * Turns on the console tracing in this class. The listener below reloads it whenever the
     * Debugger's masks change, so tracing can be switched on at run time.
     */
    public static boolean debugging = Debugger.getMask(Debugger.WINDOW_MANAGER_MASK);
    /**
     * Declared volatile because the blocking wait in tryToQuit and the closer thread read it from
     * threads other than the one that changes it.
     */
    static volatile boolean tryingToQuit = false;
    static {
        Debugger.addStaticChangeListener( new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                debugging = Debugger.getMask(Debugger.WINDOW_MANAGER_MASK);
            }
        });
    }
    
    /**
     * Set by forceQuit before it shuts subsystems down. Any later forceQuit call then returns at
     * once.
     */
    public static boolean systemClosing = false;
    
    /**
     * With letUserSaveWindows false, no frame is prompted and the closer goes straight to
     * forceQuit. With blocking true, the closer runs on the calling thread, so the call returns
     * only if a frame refuses to close, because a successful quit ends in System.exit.
     */
    public static void tryToQuit(boolean letUserSaveWindows, final boolean blocking) {
        if (debugging) {
            System.out.println("tryToQuit(" + letUserSaveWindows + "," + blocking + ")");
        }
        
        if (debugging) {
            Thread.dumpStack();
        }
        
        // A second call while a quit is in progress never starts another closer. A blocking caller
        // polls every 100 ms until the first attempt either quits or is refused, and a
        // non-blocking caller returns at once.
        // The flag is set before the closer starts, so calls to windowClosed made while quitting
        // return early.
        boolean alreadyQuitting;
        synchronized (WindowManager.class) {
            alreadyQuitting = tryingToQuit;
            if (!alreadyQuitting)
                tryingToQuit = true;
        }
        if (alreadyQuitting) {
            while (blocking && tryingToQuit) {
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException interrupt) {
                    Thread.yield();
                }
            }
            return;
        }
        
        final boolean letUserSave = letUserSaveWindows;
        
        Thread closer = new Thread("Closing Windows") {
            public void run() {
                try {
                    if (debugging) {
                        System.out.println("Running the thread to close windows... letUsersSaveWindows=" + letUserSave);
                    }
                    
                    if (letUserSave) {
                        // getFrames also returns hidden frames, so only those showing at this
                        // moment are asked to close.
                        Frame[] frames = Frame.getFrames();
                        
                        for (int a = 0; a < frames.length; a++) {
                            boolean frameWasVisible = false;
                            
                            if (frames[a].isShowing()) {
                                if (debugging) {
                                    System.out.println("Trying to close: " + frames[a]);
                                }
                                
                                // The close runs inline either way. With blocking true, tryToClose
                                // skips its queue; otherwise the closer is its own thread rather
                                // than the event dispatch thread. So the isShowing check below
                                // sees the result of the prompt.
                                tryToClose(frames[a], true, blocking);
                                frameWasVisible = true;
                            }
                            
                            // A frame still showing means the user cancelled or its save failed.
                            // Setting a past the end stops the loop, and clearing tryingToQuit
                            // keeps the finally block from quitting and releases any caller
                            // blocked in the polling loop above.
                            if (frames[a].isShowing()) {
                                if (debugging) {
                                    System.out.println("Refused to close that window...");
                                }
                                
                                a = frames.length;
                                tryingToQuit = false;
                            }
                            else {
                                if (frameWasVisible && debugging) {
                                    System.out.println("That window closed successfully...");
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                
                finally {
                    // The finally block also runs after an exception in the loop; since the flag
                    // then stays true, the program still quits. With letUserSave false, the loop
                    // is skipped and control comes straight here.
                    if (tryingToQuit) {
                        while (savingThreads.activeCount() > 0) {
                            try {
                                Thread.sleep(60);
                            }
                            catch (Exception ee) {
                                Thread.yield();
                            }
                        }
                        
                        forceQuit();
                    }
                }
            }
        };
        
        if (blocking) {
            if (debugging) {
                System.out.println("The closer runnable was called run...");
            }
            closer.run();
        }
        else {
            if (debugging) {
                System.out.println("The closer thread was called started...");
            }
            closer.start();
        }
    }
    
    /**
     * Serializes forceQuit, so two callers cannot run the shutdown steps at the same time.
     */
    private static Object quittingLock =  new Object();
    
    /**
     * Each shutdown step catches Throwable, so a failure in one step still lets the remaining
     * steps and System.exit run. The three subsystems are reached through Reflection by class name
     * and method name.
     */
    public static void forceQuit() {
        // This check sits outside the lock; once systemClosing is set, every later caller returns
        // without doing anything.
        if (systemClosing)
            return;
        
        synchronized (quittingLock) {
            try {
                if (debugging)
                    System.out.println("WindowManager: asking FileManager to delete temp files.");
                FileManager.deleteTempFiles();
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            
            // The flag is set after the temporary files are deleted and before the subsystems are
            // shut down.
            systemClosing = true;
            
            try {
                if (debugging)
                    System.out.println("WindowManager: cancelling ActionManager timed events.");
                Reflection.invokeStaticMethod("com.t4l.action.ActionManager", "cancelTimedEvents");
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            
            try {
                if (debugging)
                    System.out.println("WindowManager: shutting down MovieUtilities.");
                Reflection.invokeStaticMethod("com.t4l.animation.MovieUtilities", "shutdown");
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            
            try {
                if (debugging)
                    System.out.println("WindowManager: shutting down AudioUtilities.");
                Reflection.invokeStaticMethod("com.t4l.audio.AudioUtilities", "shutdown");
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        
            if (debugging)
                System.out.println("WindowManager: calling System.exit(0).");
            System.exit(0);
        }
    }    
    
    /**
     * What a window's close box asks for: the frame that shows the document editor closes, after
     * the chance to save. An ApplicationFrame's close box has by then started a quit, which offers
     * that save itself, so nothing more is asked.
     */
    public static void requestClose(DocumentEditor docEditor, boolean canCancel, Frame frame) {
        if (tryingToQuit)
            return;
        // While a quit is running, the closer already handles every frame, so the close box is
        // ignored. When frame is non-null it is closed; docEditor is used only when frame is null.
        // The call is non-blocking, so on the event dispatch thread it is queued.
        tryToClose(frame != null ? (Object) frame : docEditor, canCancel);
    }

    public static void tryToClose(final Object obj, final boolean canCancel) {
        // This is the non-blocking form. Called on the event dispatch thread, it queues the close
        // for the closing thread and returns at once.
        tryToClose(obj, canCancel, false);
    }
    
    /**
     * Queue of pending close jobs. It is guarded by its own monitor, which also guards
     * closingThread.
     */
    private static Vector waitingRunnables = new Vector();

    /**
     * Drains waitingRunnables in FIFO order on one thread, so queued close requests never run at
     * the same time. The size check and each removal happen under the lock.
     */
    private static Runnable closingRunnable = new Runnable() {
        public void run() {
            while (true) {
                Runnable r;
                
                synchronized (waitingRunnables) {
                    if (waitingRunnables.size() == 0) {
                        // Clearing closingThread under the same lock as the emptiness check means
                        // tryToClose sees either a live thread that will take its job or null, in
                        // which case it starts a new thread.
                        closingThread = null;
                        return;
                    }
                    r = (Runnable) waitingRunnables.remove(0);
                }
                
                // The job runs outside the lock, so more closes can be queued while this one's
                // dialog is open.
                r.run();
            }
        }
    };
    /**
     * The thread currently draining waitingRunnables, or null when none is running.
     */
    private static Thread closingThread;
    
    /**
     * When obj has a MutableDocumentManager, every editor it manages is closed first, with a
     * prompt for the dirty ones; a cancel or a save error stops the whole close. Then askToClose
     * is used on obj itself. If it returns true, a Window is hidden and disposed, or a
     * DocumentEditor is removed from its manager.
     */
    public static void tryToClose(final Object obj, final boolean canCancel, boolean blocking) {
        if (debugging) {
            System.out.println("tryToClose(" + obj + "," + canCancel);
        }
        
        Runnable r = new Runnable() {
            public void run() {
                if (obj instanceof HasDocumentManager) {
                    Frame frame = null;
                    
                    if (obj instanceof Frame) 
                    {
                        frame = (Frame) obj;
                    }
                    
                    final DocumentManager t = ((HasDocumentManager) obj).getDocumentManager();
                    
                    // When obj is not itself a Frame, the manager's root frame serves as the
                    // parent for the save dialogs.
                    if (frame == null)
                      frame = t.getRootFrame();
                    
                    if (t instanceof MutableDocumentManager) {
                        MutableDocumentManager docManager = (MutableDocumentManager) t;
                        
                        if (debugging)
                          System.out.println("tryToClose a DocumentManager: closing " + docManager.getDocumentEditorCount() + " DocumentEditors...");
                        // Dirty editors are collected before any prompt because their count picks
                        // the route. More than one gets a single all-or-nothing dialog; zero or
                        // one goes through the ordinary prompt below.
                        java.util.LinkedList dirtyDocs = new java.util.LinkedList();
                        
                        for(int a = 0; a < docManager.getDocumentEditorCount(); a++) {
                            DocumentEditor e = docManager.getDocumentEditor(a);
                            
                            if (e.isDirty())
                                dirtyDocs.add(e);
                        }
                        
                        if (dirtyDocs.size() > 1) {
                            String title = Strings.getDefaultStrings().get("WindowManager.SaveBeforeClosingMessageDialogTitle");
                            String text = Strings.getDefaultStrings().get("WindowManager.SaveAllBeforeClosingMessage");
                            String[] options = {MessageDialog.CANCEL_TEXT, Strings.getDefaultStrings().get("MessageDialog.NoAll"), Strings.getDefaultStrings().get("MessageDialog.YesAll")};
                            
                            // A choice of -1 or 0 leaves every editor and the frame open. A choice
                            // of 1 drops all editors without saving and closes the frame. Any
                            // other value saves each dirty editor in turn and then closes the
                            // frame.
                            int choice = MessageDialog.showDialog(frame, title, MessageDialog.QUESTION_ICON, text, null, options, null, null, null, true);
                            
                            if (choice != -1) {
                                if (choice != 0) {
                                    if (choice == 1) {
                                        docManager.removeAllDocumentEditors();
                                    }
                                    else {
                                        // The selected editor is saved first when it is dirty.
                                        // With dirty editors [A, B, C] and C selected, i is 2 and
                                        // the order becomes [C, A, B]. An i of 0 or -1 keeps the
                                        // order.
                                        int i = dirtyDocs.indexOf(docManager.getSelectedDocumentEditor());
                                        
                                        if (i > 0) {
                                            dirtyDocs.remove(i);
                                            dirtyDocs.add(0, docManager.getSelectedDocumentEditor());
                                        }
                                        
                                        java.util.Iterator iter = dirtyDocs.iterator();
                                          
                                        while (iter.hasNext()) {
                                            DocumentEditor dirtyEditor = (DocumentEditor) iter.next();
                                            
                                            try {
                                                // Each editor is made the selected one before its
                                                // save is attempted.
                                                docManager.setSelectedDocumentEditor(dirtyEditor);
                                                
                                                // A save that returns false counts as a cancel. The
                                                // loop stops at the first cancel or error and leaves
                                                // the remaining editors and the frame open; editors
                                                // already saved and removed stay removed.
                                                if (dirtyEditor.save()) {
                                                    docManager.removeDocumentEditor(dirtyEditor);
                                                }
                                                else {
                                                    throw new UserCancelledException();
                                                }
                                            }
                                            catch (UserCancelledException cancelledException) {
                                                return;
                                            }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                                MessageDialog.showErrorDialog(frame, Strings.getDefaultStrings().get("WindowManager.SaveError1") + dirtyEditor.getName() + Strings.getDefaultStrings().get("WindowManager.SaveError2"));
                                                return;
                                            }
                                        }
                                        
                                        // Once every dirty editor is saved, the remaining clean
                                        // editors are removed as well.
                                        docManager.removeAllDocumentEditors();
                                    }
                                    
                                    // On this route the frame is hidden and disposed here, on the
                                    // current thread.
                                    frame.setVisible(false);
                                    frame.dispose();
                                }
                            }
                            
                            // The multiple-dirty route returns here in every case, so the general
                            // askToClose step below never runs for it.
                            return;
                        }
                        else {
                            
                            System.out.println("WindowManager: route 3");
                            // With exactly one dirty editor, it is selected and given the usual
                            // save prompt, with the frame as host. If the user cancels or the save
                            // fails, nothing is removed and the close stops.
                            if (dirtyDocs.size() > 0) {
                                DocumentEditor e = (DocumentEditor) dirtyDocs.get(0);
                                
                                docManager.setSelectedDocumentEditor(e);
                                
                                boolean b = askToClose(e, canCancel, frame);
                                
                                if (!b)
                                  return;
                                
                                if (debugging)
                                  System.out.println("calling docManager.removeDocumentEditor()...");
                            }
                            
                            // All editors are removed whether or not one was dirty. Control then
                            // falls through to the prompt for obj itself.
                            docManager.removeAllDocumentEditors();
                            
                            if (debugging)
                              System.out.println("tryToClose a DocumentManager: closed all DocumentEditors");
                        }
                    }
                }
                
                // For an obj that is not Saveable, or is not dirty, this returns true without a
                // prompt, so plain windows simply close.
                boolean b = askToClose(obj, canCancel, null);
                
                if ((obj instanceof Window) && b) {
                    if (debugging)
                      System.out.println("tryToClose: the obj is a Window, and askToClose returned true");
                    final Window w = (Window) obj;
                    
                    // Hiding and disposing run through invokeAndWait. When that call throws, for
                    // example because the current thread is the event dispatch thread itself, the
                    // runnable is run directly instead.
                    Runnable r = new Runnable() {
                        public void run() {
                            w.hide();
                            
                            try {
                                w.dispose();
                            }
                            catch (Throwable t) {
                                System.err.println("The window \"" + w + "\" (" + w.getClass().getName() +  ") could not be disposed:");
                                ErrorManager.println(t);
                            }
                        }
                    };
                    
                    try {
                        SwingUtilities.invokeAndWait(r);
                    }
                    catch (Throwable t) {
                        r.run();
                    }
                }
                else if ((obj instanceof DocumentEditor) && b) {
                    // Only a manager that is a MutableDocumentManager can drop the editor; with
                    // any other manager the approved editor stays registered.
                    DocumentEditor docEditor = (DocumentEditor) obj;
                    DocumentManager m = docEditor.getDocumentManager();
                    
                    if (m instanceof MutableDocumentManager)
                      ((MutableDocumentManager) m).removeDocumentEditor(docEditor);
                }    
            }
        };
        
        // Only non-blocking calls made on the event dispatch thread are queued; the dispatch
        // thread returns at once and the prompts run on the closing thread. Every other call runs
        // the job inline and returns when it is done.
        if ((!blocking) && EventQueue.isDispatchThread()) {
            if (debugging) {
                System.out.println("tryToClose invoked runnable in a separate thread");
            }
            
            synchronized (waitingRunnables) {
                waitingRunnables.add(r);
                
                // The check and the start happen under the same lock as the drainer's emptiness
                // check. isAlive also catches a thread that ended without clearing the field, such
                // as one stopped by an exception thrown from a job.
                if ((closingThread == null) || (!closingThread.isAlive())) {
                    closingThread = new Thread(closingRunnable);
                    closingThread.start();
                }
            }
        }
        else {
            if (debugging) {
                System.out.println("tryToClose invoked runnable in the thread \"" + Thread.currentThread().getName() + "\"");
            }
            
            r.run();
        }
    }
    
    /**
     * Searches all visible frames for the first document editor
     * to point at the specified file.  May return <code>null</code>
     */
    public static DocumentEditor getDocumentEditor(java.io.File file) {
        if (file == null)
            return null;
            
        // Check all the frames
        
        Frame[] f = Frame.getFrames();
        for (int a = 0; a < f.length; a++) {
            // A frame that has a document editor is checked only through that one editor, even if
            // it also has a document manager. File.equals compares path names, so two different
            // paths to the same file do not match.
            if (f[a].isShowing() && (f[a] instanceof HasDocumentEditor)) {
                DocumentEditor e = ((HasDocumentEditor) f[a]).getDocumentEditor();
                
                if (e instanceof FileDocumentEditor) {
                    java.io.File file2 = ((FileDocumentEditor) e).getSavedFile();
                    
                    if ((file2 != null) && (file2.equals(file)))
                        return e;
                }
            }
            else if (f[a].isShowing() && (f[a] instanceof HasDocumentManager)) {
                DocumentManager m = ((HasDocumentManager) f[a]).getDocumentManager();
                
                for (int b = 0; b < m.getDocumentEditorCount(); b++) {
                    DocumentEditor e = m.getDocumentEditor(b);
                    
                    if (e instanceof FileDocumentEditor) {
                        FileDocumentEditor f2 = (FileDocumentEditor) e;
                        java.io.File file2 = f2.getSavedFile();
                    
                        if ((file2 != null) && (file2.equals(file)))
                            return f2;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * A shared parent Frame for save prompts that have neither a host nor a Frame to use. It is
     * created on first need and reused for every later prompt.
     */
    private static Frame dialogParent;
    
    /**
     * Asks the <code>Saveable</code> whether it should be saved.  Saves it if
     * the user wants it saved.  Returns true if the user calls for it to be closed,
     * or if it closed already.  Otherwise, returns false.
     */
    public static boolean askToClose(Object obj, boolean canCancel, Frame host) {
        // An object that is not Saveable, or is not dirty, returns true with no dialog. A dirty
        // object gets a question dialog. A save that returns false, is cancelled or throws returns
        // false, and an error dialog is shown when it throws.
        if (debugging) {
            System.out.println("askToClose(" + obj + "," + canCancel + "), (obj instanceof Saveable): " + (obj instanceof Saveable));
        }
        
        if (!(obj instanceof Saveable))
          return true;
        
        Saveable s = (Saveable) obj;
        
        if (!s.isDirty()) {
            if (debugging) {
                System.out.println("leaving askToClose()... document not dirty.");
            }
            
            return true;
        }
        
        Frame frame = host;
        boolean useAsFrame = false;
        
        // The parent is chosen in this order: the host when given; otherwise the Saveable itself
        // when it is a Frame, in which case its title may name the document; otherwise the shared
        // dialogParent.
        if ((frame == null) && (s instanceof Frame)) {
            frame = (Frame) s;
            useAsFrame = true;
        }
        else {
            // With no host and no Frame to use, a shared hidden Frame becomes the dialog's parent.
            if (frame == null) {
                if (dialogParent == null)
                  dialogParent = new Frame();
                frame = dialogParent;
                
                if (Tech4Learning.frameIconImage != null)
                  frame.setIconImage(Tech4Learning.frameIconImage);
            }
        }
        
        if (s instanceof Window)
            ((Window) s).toFront();
        
        // The title carries a leading space and quotes so it can be placed inside the message. A
        // frame titled Notes gives ` "Notes"`. A Nameable's name replaces the frame title.
        String title = "";
        
        if (useAsFrame && !frame.getTitle().equals("")) {
            title = " \"" + frame.getTitle() + "\"";
        }
        
        if (s instanceof Nameable) {
            title = " \"" + ((Nameable) s).getName() + "\"";
        }
        
        boolean saved = false;
        boolean cancelled = false;
        
        if (canCancel) {
            // With cancel allowed, a choice of 0 or -1 cancels, 2 saves, and any other value
            // closes without saving.
            int choice = MessageDialog.showQuestionDialog(frame, Strings.getDefaultStrings().get("WindowManager.SaveBeforeClosingMessage", title), 1, Strings.getDefaultStrings().get("WindowManager.SaveBeforeClosingMessageDialogTitle"));
            
            if (choice == 0)
                cancelled = true;
            
            if (choice == 2)
                saved = true;
            
            if (choice == -1)
              cancelled = true;
        }
        else {
            // Without cancel, a choice of 1 saves, -1 cancels, and any other value closes without
            // saving.
            int choice = MessageDialog.showQuestionDialog(frame, Strings.getDefaultStrings().get("WindowManager.SaveBeforeClosingMessage", title), 2, Strings.getDefaultStrings().get("WindowManager.SaveBeforeClosingMessageDialogTitle"));
            
            if (choice == 1)
              saved = true;
            
            if (choice == -1)
              cancelled = true;
        }
        
        // Only a successful save returns true from this branch; every failure path returns false
        // and keeps the object open.
        if (saved) {
            try {
                boolean b = s.save();
                if (!b) {
                    return false;
                }
            }
            catch (UserCancelledException cancelledException) {
                return false;
            }
            catch (Exception e) {
                ErrorManager.println(e);
                MessageDialog.showErrorDialog(frame, Strings.getDefaultStrings().get("WindowManager.SaveError1") +  title + Strings.getDefaultStrings().get("WindowManager.SaveError2"));
                
                if (debugging) {
                    System.out.println("leaving askToClose()... error while saving; returning false");
                }
                
                return false;
            }
            
            if (debugging) {
                System.out.println("leaving askToClose()... save successful.  returning true");
            }
            
            return true;
        }
        
        if (cancelled) {
            if (debugging) {
                System.out.println("leaving askToClose()... user cancelled close.  returning false");
            }
            
            return false;
        }
        
        if (debugging) {
            System.out.println("leaving askToClose()... no action taken.  returning true");
        }

        // This is the don't-save answer: the close goes ahead and the unsaved changes are
        // discarded.
        return true;
    }

    /**
     * handleNewFrame attaches this listener to each frame it registers. The listener records the
     * foremost frame and schedules a repaint on activation, notices when the last showing frame
     * closes, and routes close-box presses.
     */
    public static final WindowListener windowListener = new WindowAdapter() {
        // Holds the components that already have a repaint pending. Both the adding and the
        // removing happen on the event dispatch thread.
        Vector v = new Vector();
        
        public void windowActivated(WindowEvent e) {
            Window window = e.getWindow();
            
            if (window instanceof Frame) {
                foremost = (Frame) window;        
                // The listeners receive an event whose source is the newly activated frame.
                fireWindowChangeListener(new ChangeEvent(foremost));
            }
            
            paint(window);
        }
        
        /**
         * Repaints the component about 100ms later, once per pending request.
         */
        private void paint(Component c) {
            // A component already waiting for a repaint gets no second request. The 100 ms wait
            // runs inside the runnable, on the event dispatch thread. The sleep loop recomputes
            // the time left on each pass, so an interrupt does not end the wait early, and k is
            // kept at least 1.
            if (v.contains(c))
                return;
            
            v.add(c);
            
            Runnable r = new Runnable() {
                public void run() {
                    long start = System.currentTimeMillis();
                    long delay = 100;
                    
                    while (System.currentTimeMillis() - start < delay) {
                        try {
                            long k = delay - (System.currentTimeMillis() - start);
                            
                            if (k <= 0)
                              k = 1;
                            
                            Thread.sleep(k);
                        }
                        catch (InterruptedException e) {
                            Thread.yield();
                        }
                    }
                    
                    // Asks for a repaint of the whole component within 50 ms.
                    c.repaint(50, 0, 0, c.getWidth(), c.getHeight());
                    
                    // The component is removed only after its repaint is requested, so a later
                    // activation can schedule a new one.
                    v.remove(c);
                }
            };
            
            SwingUtilities.invokeLater(r);
        }
        
        public void windowDectivated(WindowEvent e) {
            if (foremost == e.getWindow()) {
                foremost = null;
                fireWindowChangeListener(new ChangeEvent(foremost));
            }
        }
        
        // While quitting, this returns at once: the frame stays in frames and no closed-windows
        // event fires. Otherwise the frame is removed, and if no frame is showing any more,
        // fireClosedWindowsEvent runs.
        public void windowClosed(WindowEvent e) {
            if (debugging) {
                System.out.println("WindowClosed.  TryingToQuit: " + tryingToQuit);
            }
            
            if (tryingToQuit) {
                return;
            }
            
            Window w = e.getWindow();
            frames.remove(w);
            
            Frame[] f = Frame.getFrames();
            boolean windowVisible = false;
            
            for (int a = 0; a < f.length; a++) {
                if (f[a].isShowing()) {
                    windowVisible = true;
                    break;
                }
            }
            
            // tryingToQuit is checked again because another thread may have started a quit during
            // the scan.
            if (!windowVisible && !tryingToQuit) {
                fireClosedWindowsEvent();
            }
        }
        
        // Only a JFrame whose default close operation is DO_NOTHING_ON_CLOSE is acted on; windows
        // with other close operations are left to Swing's own handling.
        public void windowClosing(WindowEvent e) {
            if (debugging) {
                System.out.println("windowClosing... (w instanceof JFrame): " + (e.getWindow() instanceof JFrame));
            }
            
            
            Window w = e.getWindow();
            
            // Only JFrames that do nothing on close are handled here; closing the
            // MDI frame tries to quit the whole program. A quit already under way (an
            // ApplicationFrame's close box starts one) closes every frame itself.
            if (tryingToQuit)
                return;
            
            if (w instanceof JFrame) {
                if (((JFrame) w).getDefaultCloseOperation() == WindowConstants.DO_NOTHING_ON_CLOSE) {
                    if (w instanceof com.t4l.doc.swing.MDIApplicationFrame) {
                        // A blocking quit runs the closer inline. Starting it on a new thread
                        // keeps the dispatch thread free, and tryToClose then runs inline on that
                        // thread.
                        Thread t = new Thread() {
                            public void run() {
                                WindowManager.tryToQuit(true, true);
                            }
                        };

                        t.start();
                    }
                    else {
                        // This is the non-blocking form. Since window events arrive on the event
                        // dispatch thread, the close is queued for the closing thread.
                        tryToClose(w, true);
                    }
                }
            }
        }
    };
    
    /**
     * These fields cache the values from getScreenSize, which are already reduced there, and are
     * filled in by initializeScreenSize; -1 means not yet measured. center is half the cached
     * width and is used as the horizontal anchor for cascading.
     */
    private static int screenHeight = -1;
    private static int screenWidth = -1;
    private static int center = -1;
    
    public static Frame getForemost() {
        return foremost;
    }
    
    /**
     * Works in two passes. The first nulls out each frame that is not showing in the array
     * getFrames returned and counts the rest. The second copies the survivors, in order, into an
     * array of exactly that size.
     */
    public static Frame[] getVisibleFrames()
    {
        Frame[] frames = Frame.getFrames();
        
        int ctr = 0;
        for (int a = 0; a < frames.length; a++)
        {
            if (!frames[a].isShowing())
            {
                frames[a] = null;
            }
            else
            {
                ctr++;
            }
        }
        
        Frame[] visibleFrames = new Frame[ctr];
        
        ctr = 0;
        for (int a = 0; a < frames.length; a++)
        {
            if (frames[a] != null)
                visibleFrames[ctr++] = frames[a];
        }
        
        return visibleFrames;
    }
    
    /** Caches the screen size the first time it is needed.
     */
    private static void initializeScreenSize()
    {
        // A positive height means the values are already cached, so they are measured only once.
        if (screenHeight > 0) {
            return;
        }
        
        screenHeight = getScreenSize().height;
        screenWidth = getScreenSize().width;
        center = getScreenSize().width / 2;
    }
    
    /**
     * center takes priority over tile. Tiling cascades the frame below Java 1.4 and maximizes it
     * otherwise. Only the first call for a frame registers it and adds windowListener; later calls
     * for the same frame only show it.
     */
    public static void handleNewFrame(Frame f, boolean show, boolean center, boolean tile) 
    {
        initializeScreenSize();
        
        if (center) 
        {
            centerWindow(f);
        }
        else if (tile) 
        {
            if (!(SystemConfiguration.getJavaVersion() >= 1.4)) 
            {
                int v = 0;
                int xOffset = 0;
                int yOffset = 0;
                int newY = 15;
                // The cascade starts with the frame centered horizontally on the cached screen
                // width and 15 pixels from the top.
                int newX = (WindowManager.center - (f.getSize().width / 2));
                Frame t;
                
                // Each showing registered frame adds 20 to both offsets, and one that extends past
                // the cached screen size resets them to 0. With three showing frames all in
                // bounds, the offset is 60 and the frame goes to (newX+60, 75). If the second of
                // them overflows, the offsets run 20, then 0, then 20, giving (newX+20, 35).
                for (int a = 0; a < frames.size(); a++) 
                {
                    t = (Frame) frames.elementAt(a);
                    
                    if (t.isShowing()) 
                    {
                        xOffset += 20;
                        yOffset += 20;
                        
                        if (((t.getSize().width + t.getLocation().x) > screenWidth) || ((t.getSize().height + t.getLocation().y) > screenHeight)) 
                        {
                            xOffset = 0;
                            yOffset = 0;
                        }
                    }
                }
                
                f.setLocation(newX + xOffset, newY + yOffset);
            }
            else
            {
                // A maximized frame gets no location set.
                f.setState(Frame.MAXIMIZED_BOTH);
            }
        }
        
        // A frame that is already registered is only shown, so windowListener is never added to it
        // twice.
        if (frames.contains(f)) 
        {
            if (show) 
            {
                f.show();
            }
            
            return;
        }
        
        frames.add(f);
        f.addWindowListener(windowListener);
        
        if (show) 
        {
            f.show();
        }
    }
    
    /**
     * The screen size is read inside a runnable passed to MiscAWT.runInEventDispatchThread, and
     * the result comes back through a one-element array. When mrj.version starts with 3, or
     * os.version contains 10.2, the height is cut to 85% and the width to 90%: 1280x800 becomes
     * 1152x680. Otherwise only 50 pixels come off the height, so 1280x800 becomes 1280x750.
     */
    public static Dimension getScreenSize() 
    {
        final Dimension[] result = new Dimension[1];

        Runnable r = new Runnable() 
        {
            public void run() 
            {
                Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
                
                // os.version is examined only when mrj.version is set.
                if (System.getProperty("mrj.version") != null && (System.getProperty("mrj.version").startsWith("3") || (System.getProperty("os.version").toUpperCase().indexOf("10.2") != -1))) 
                {
                    d.height *= 0.85;
                    d.width *= 0.9;
                } 
                else 
                {
                    d.height -= 50;
                }
                
                result[0] = d;
            }
        };

        MiscAWT.runInEventDispatchThread(true, r);
        return result[0];
    }
    
    /**
     * Compares the action command with each frame's title and brings the first match to the front;
     * if that frame is already the foremost one, it is recentered first. Setting a to the array
     * length ends the search after the first match.
     */
    static AbstractAction summonWindow = new AbstractAction()
    {
        public void actionPerformed(ActionEvent e)
        {
            Frame[] f = Frame.getFrames();
            
            for (int a = 0; a < f.length; a++)
            {
                if (e.getActionCommand().equals(f[a].getTitle()))
                {
                    if (foremost == f[a])
                    {
                        centerWindow(f[a]);
                    }
                    
                    f[a].toFront();
                    a = f.length;
                }
            }
        }
    };
    
    /**
     * Created on the first add. A null list and an empty list both count as no listeners when the
     * closed-windows event fires.
     */
    private static Vector closedWindowsListeners = null;
    public static void addClosedWindowsListener(ClosedWindowsListener listener) 
    {
        if (closedWindowsListeners == null)
        {
            closedWindowsListeners = new Vector();
        }
        
        closedWindowsListeners.add(listener);        
    }
    
    public static void removeClosedWindowsListener(ClosedWindowsListener listener)
    {
        if (closedWindowsListeners == null) {
            return;
        }
        
        closedWindowsListeners.remove(listener);
    }
    
    protected static void fireClosedWindowsEvent() 
    {
        if (debugging) {
            System.out.println("Firing closedWindows event... ");
        }
        
        // With no listeners registered, the runnable starts a non-blocking quit. Otherwise each
        // listener is told in order of registration, and no quit is started here.
        Runnable r = new Runnable() 
        {
            public void run() 
            {
                if (closedWindowsListeners == null || closedWindowsListeners.size() == 0) 
                {
                    // Nobody handles the closed windows, so try to quit.
                    tryToQuit(true,false);
                }
                else 
                {
                    for (int a = 0; a < closedWindowsListeners.size(); a++)
                    {
                        ((ClosedWindowsListener) closedWindowsListeners.get(a)).windowsClosed();
                    }
                }
            }
        };
        
        MiscAWT.runOffEventDispatchThread(false, true, r);
    }
    
    /**
     * Each listener is stored wrapped in a WeaklyReferencedListener.
     */
    private static Vector windowChangeListeners = null;
    
    public static void addWindowChangeListener(ChangeListener l)
    {
        if (windowChangeListeners == null)
        {
            windowChangeListeners = new Vector();
        }
        
        windowChangeListeners.add(new com.t4l.util.WeaklyReferencedListener(l));
    }
    
    public static void removeWindowChangeListener(ChangeListener l)
    {
        if (windowChangeListeners == null) {
            return;
        }
        
        // Vector.remove deletes the first element equal to the new wrapper, so removal depends on
        // how WeaklyReferencedListener defines equals.
        windowChangeListeners.remove(new com.t4l.util.WeaklyReferencedListener(l));
    }
    
    public static void fireWindowChangeListener(ChangeEvent e)
    {
        if (windowChangeListeners == null) {
            return;
        }
        
        // Each stored wrapper is cast to ChangeListener and called in order of registration, on
        // whatever thread fires the event.
        for (int i = 0; i < windowChangeListeners.size(); i++)
        {
            ChangeListener changeListener = (ChangeListener) windowChangeListeners.get(i);
            
            if (changeListener != null)
            {
                changeListener.stateChanged(e);
            }
        }
    }
    
    /**
     * Centers the specified window in the center of the screen
     */
    public static void centerWindow(Window w) {
        // Passes 0.5 for both fractions, which splits the spare space evenly on each axis.
        centerWindow(w, 0.5f, 0.5f);
    }
    
    /**
     * Positions the specified window on the screen.  Each fraction (0.0f to 1.0f)
     * places the window within the space left over between the window and the
     * screen along that axis: 0.0f is the left or top edge, 1.0f the right or
     * bottom edge.
     */
    public static void centerWindow(Window w, float horizontalPosition, float verticalPosition) {
        // Uses the full toolkit screen size, not the reduced one from getScreenSize. A 1440x900
        // screen and an 800x600 window give (640*0.5+0.5)=320.5, so x is 320, and
        // (300*0.5+0.5)=150.5, so y is 150. For a window wider than the screen, a spare of -100
        // gives -49.5, which the cast truncates to -49.
        Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        Dimension windowSize = w.getSize();
        Point p = new Point(
            (int) ((((screenSize.width - windowSize.width) * horizontalPosition) + 0.5f) ),
            (int) ((((screenSize.height - windowSize.height) * verticalPosition) + 0.5f)));
        w.setLocation(p.x,p.y);
    }
    
    /**
     * Tries to set the frame's m_title of the specified frame.  If the m_title exists already
     * on an open frame, then a new m_title is selected, usually by appending a number
     * to the end of the m_title.
     */
    public static String setFrameTitle(Frame f, String s) {
        // A null frame returns an empty string and changes nothing. A null or empty title is set
        // as empty with no check for clashes. Hidden frames and f itself are never counted as
        // clashes.
        if (f == null) {
            return "";
        }
        
        if (s == null || s.equals("")) {
            f.setTitle("");
            WindowMenu.updateMenus();
            return "";
        }
        
        Frame[] list = Frame.getFrames();
        
        // Showing frames titled Doc and Doc 2 turn Doc into Doc 2 after the first clash, then into
        // Doc 3 after the rescan. Doc 3 clashes with nothing, so it is set.
        int run = 1;
        String t = s;
        
        for (int a = 0; a < list.length; a++) {
            if (list[a] == f) 
                continue;
            
            // On a clash, pick the next numbered title and rescan all frames.
            while (a != -1 && list[a].isShowing() && list[a].getTitle().equals(t)) {
                run++;
                t = s + " " + run;
                // Setting a to -1 ends the while through its first test, and the for loop's a++
                // restarts the scan at index 0.
                a = -1;
            }
        }
        
        // The window menus are updated after every title change, including the empty-title case
        // above.
        f.setTitle(t);
        WindowMenu.updateMenus();
        return t;
    }
    
    /**
     * Holds the setFocusableWindowState method that makeFloating finds by reflection. It stays
     * null until makeFloating succeeds in looking it up.
     */
    private static java.lang.reflect.Method focusable = null;
    
    /**
     * Calls <code>setFocusableWindowState(true)</code> on the specified window
     * through reflection, ignoring any failure.
     */
    public static void makeFloating(Window w) {
        try {
            // The Method is looked up once, from the first window's public methods, and
            // reused for later windows. Any failure, including on those later windows, is ignored.
            if (focusable == null) {
                Class c = w.getClass();
                Class[] t = new Class[1];
                t[0] = boolean.class;
                focusable = c.getMethod("setFocusableWindowState", t);
            }
            
            Object[] t2 = new Object[1];
            t2[0] = new Boolean(true);
            
            // The method is called with a single Boolean true, wrapped in an argument array as
            // reflection requires.
            focusable.invoke(w, t2);
        }
        catch (Throwable e) {
            
        }
    }
    
	/**
		A default window listener that does nothing.
	*/		
    public static WindowListener inactiveWindowListener = new WindowAdapter() {
    };
}
