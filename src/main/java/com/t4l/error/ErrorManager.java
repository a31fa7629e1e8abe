/*
 * Routes throwables through a stack of ErrorHandler objects and shows errors in one shared Swing
 * dialog. Class initialisation wraps System.out and System.err, then registers the default,
 * ignorable and unsatisfied-link handlers; catchError asks them newest first until one returns
 * true. showErrorDialog queues a three-part message and schedules errorWatcher on the event
 * thread, which drains the queue into the dialog and may offer to upload a session log.
 * getStackTrace renders traces through one shared in-memory stream, and printOnce suppresses
 * repeats of an identical text.
 */
package com.t4l.error;

import com.t4l.UserCancelledException;
import com.t4l.debug.Debugger;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * The ErrorManager centralizes the error handling routines.
 * Implements simple methods to interface with the ErrorHandler instances
 * and display the errors.
 */
public final class ErrorManager {

    /**
     * A Vector of <code>ErrorHandler</code>s.
     */
    private static Vector errorHandlers = new Vector();

    /**
     * byteStream and carbonCopy form one in-memory sink that getStackTrace writes into and empties
     * on each call, under a lock on carbonCopy.
     */
    private static java.io.ByteArrayOutputStream byteStream = null;
    private static java.io.PrintStream carbonCopy = null;

    /**
     * Every text printed by printOnce, compared with equals; created on first use and never
     * cleared.
     */
    private static Vector printedMessages;

    //a Frame to be used for the error dialog when no other frame is available
    static Frame errorFrame;

    /**
     * These dialog components are built once by showErrorDialog and then reused by errorWatcher
     * for every later dialog.
     */
    static javax.swing.JPanel errorPanel;
    static javax.swing.JLabel warningLabel;
    static javax.swing.JTextArea textArea;
    static javax.swing.JScrollPane scrollPane;
    static javax.swing.JLabel introLabel;
    static{
        // The tN values time each step and are printed only when debugging is on.
        long start = System.currentTimeMillis();
        long t9 = System.currentTimeMillis()-start;start = System.currentTimeMillis();
        byteStream = new ByteArrayOutputStream();
        long t8 = System.currentTimeMillis()-start;start = System.currentTimeMillis();
        carbonCopy = new PrintStream(byteStream);
        // Wrapping is skipped when the stream is already an ErrorFilter, so filters do not nest.
        if (!(System.out instanceof ErrorFilter))
            System.setOut(new ErrorFilter(System.out));
        long t1 = System.currentTimeMillis()-start;start = System.currentTimeMillis();
        if (!(System.err instanceof ErrorFilter))
            System.setErr(new ErrorFilter(System.err));
        long t2 = System.currentTimeMillis()-start;start = System.currentTimeMillis();

        // Because handlers are tried newest first, this one is consulted last, after the ignorable
        // and unsatisfied-link handlers have declined.
        addErrorHandler(new DefaultErrorHandler());
        long t3 = System.currentTimeMillis()-start;start = System.currentTimeMillis();

        addErrorHandler(new IgnorableErrorHandler());
        long t4 = System.currentTimeMillis()-start;start = System.currentTimeMillis();
        addErrorHandler(new UnsatisfiedLinkPrintBugHandler());
        long t5 = System.currentTimeMillis()-start;
        if (Debugger.isDebugging())System.out.println("ErrorManager {} init:"+t9+" "+t8+" "+t1+" "+t2+" "+t3+" "+t4+" "+t5);
    }
    public static void dumpOnce(){
        // The trace of a fresh exception includes this call's own stack, so a given call path
        // prints only the first time it is reached.
        String s = com.t4l.error.ErrorManager.getStackTrace();
        com.t4l.error.ErrorManager.printOnce(s);
    }
    /**
     * Calling this static method forces the class to initialise, which runs the static block
     * above.
     */
    public static void initialize(){
        
    }
    /**
     * Add a new ErrorHandler to the manager.
     * Error handlers are searched in the reversed order in which they are added
     * when an error is caught.
     * @param e The instance of the handler to be added.
     */
    public static void addErrorHandler(ErrorHandler e) {
        errorHandlers.add(e);
    }

    /**
     * Removes an ErrorHandler from the manager.
     * @param e The instance to be removed.
     */
    public static void removeErrorHandler(ErrorHandler e) {
        errorHandlers.remove(e);
    }

    /**
     * The main interface to catching errors. Errors that are caught
     * elsewhere and should be reported are forwarded here.
     * @param t The Throwable to analyze.
     */
    public static void catchError(Throwable t) {
    	// ThreadDeath and user cancellations are dropped before any handler sees them.
    	if ((t instanceof ThreadDeath)||(t instanceof UserCancelledException)) return;
        for (int i = errorHandlers.size() - 1; i >= 0; i--) {
            ErrorHandler h = (ErrorHandler) errorHandlers.get(i);
            if (h.handleThrowable(t))
                return;
        }
        // Reached only if every registered handler returned false, or none is registered.
        System.err.println("The ErrorManager wasn't correctly initialized, so " +
            "the error "+t+" "+
            "was not correctly reported.");
    }
    /**
     * Returns the message and stack trace of a new generic Exception.
     * @return String
     */
    public static String getStackTrace() {
        return getStackTrace(new Exception("Stack Trace"));
    }
    /**
     * The first line falls back from the localized message to toString and then to a localized
     * unknown-error label with the class name; the trace follows after a newline. Failures while
     * printing are written into the same buffer instead of propagating.
     */
    public static String getStackTrace(Throwable n1) {
        String firstLine = "";
        String stackTrace = "";
        // Holding this lock keeps two threads from mixing their traces in the shared buffer
        // between the write and the reset.
        synchronized (carbonCopy) {
            try {
                firstLine = n1.getLocalizedMessage();
                if (firstLine==null||firstLine.equals(""))
                    firstLine = n1.toString();
                if (firstLine==null||firstLine.equals(""))
                    firstLine = Strings.getDefaultStrings().get("ErrorManager.UnknownError")+
                                ": "+n1.getClass().getName();
                n1.printStackTrace(carbonCopy);
            } catch (Throwable n2) {
                try {
                    carbonCopy.println("A serious error occurred while trying to describe a " +
                        n1.getClass().getName() + ":\n");
                    n2.printStackTrace(carbonCopy);
                } catch (Throwable n3) {
                    carbonCopy.println("Two serious errors occurred while trying to describe an error.");
                }
            }
            stackTrace = byteStream.toString();
            // Emptied so the next call starts with a clean buffer.
            byteStream.reset();
        }
        return firstLine+"\n"+stackTrace;
    }

    public static void println(Throwable n1) {
        System.err.println(getStackTrace(n1));
    }

    public static boolean printOnce(Throwable t) {
        return printOnce(getStackTrace(t));
    }
    /**
     * Prints to standard error and returns true the first time a string is seen; for any equal
     * string afterwards it prints nothing and returns false.
     */
    public static boolean printOnce(String s) {
        if (printedMessages==null) {
            printedMessages = new Vector();
        }
        if (printedMessages.contains(s)) {
            return false;
        }
        printedMessages.add(s);
        System.err.println(s);
        return true;
    }
    /**
     * The message falls back from the localized message to the plain one, then to the localized
     * unknown-error text, and to toString only if that lookup gives null.
     */
    public static void showErrorDialog(Throwable t,boolean fatal,boolean printTraceToo) {
    	if (printTraceToo) println(t);
        String msg = t.getLocalizedMessage();
        if (msg==null) msg = t.getMessage();
        if (msg==null||msg.length()==0) msg = Strings.getDefaultStrings().get("unknownError");
        if (msg==null) msg = t.toString();
        showErrorDialog(t, msg, fatal);
    }
    public static void showErrorDialog(String error){
        showErrorDialog(null, error, false);
    }
    public static void flush(){
    	System.out.println("ERRORMANAGER.FLUSH _ IMPLEMENTATION");
    }
    static boolean showingError = false;
    static Object errorDialogLock = new Object();
    static Vector errors = new Vector();
    /**
     * Runs on the event thread. Each pass drains the queue, appending each summary line to the
     * text area, keeping the longest warning in the label, and remembering the first summary,
     * report and throwable. showOptionDialog is modal, so errors queued while it is open start
     * another run of this watcher; that run sees showingError, adds its text to the open dialog,
     * brings it forward and returns. After the dialog closes, the outer loop shows the dialog
     * again for anything still queued.
     */
    static Runnable errorWatcher = new Runnable() {
        public void run() {
            int choice;
            java.awt.Frame frame = WindowManager.getForemost();
            // With no foremost window, one hidden Frame is created and reused as the dialog
            // parent.
            if (frame==null) {
                if (errorFrame==null)errorFrame = new Frame();
                frame = errorFrame;
            }
            String userSummary=null;
            String report=null;
            Throwable t1=null;
            while (errors.size()>0) {
                StringBuffer sb = new StringBuffer();
                while (errors.size()>0) {
                    ErrorHolder err = (ErrorHolder) errors.remove(0);
                    Throwable t = err.t;
                    String[] msg = err.msg;
                    sb.append(msg[0]+"\n");
                    if (msg[1].length()>warningLabel.getText().length()) {
                       warningLabel.setText(msg[1]);
                    }
                    if (userSummary==null) userSummary = msg[0];
                    if (report==null) report = msg[2];
                    if (t1==null) t1=t;
                }
                textArea.setText(textArea.getText()+sb.toString()+"\n");

                if (showingError) {
                    java.awt.Window w = SwingUtilities.getWindowAncestor(textArea);
                    if (w!=null)w.toFront();
                    return;
                }
                synchronized (errorDialogLock) {
                    // No dialog is shown while the application is quitting, although the queued
                    // errors have already been drained.
                    if (!WindowManager.isTryingToQuit()) {
                        showingError=true;
                        float fontSize = com.t4l.awt.MiscAWT.getDialogFontSize();

                        introLabel.setFont(introLabel.getFont().deriveFont(fontSize));
                        warningLabel.setFont(introLabel.getFont());
                        textArea.setFont(introLabel.getFont());
                        scrollPane.setAutoscrolls(true);
                        scrollPane.getVerticalScrollBar().setValue(0);



                        java.util.ArrayList possibleValues = new java.util.ArrayList();
                        possibleValues.add(Strings.getDefaultStrings().get("ErrorManager.DialogButton"));
                        // The send-log button appears only when uploading is possible and
                        // ReportableErrorHandler judges the first throwable worth reporting.
                        if (com.t4l.io.SessionManager.canUploadSessionLog()&&ReportableErrorHandler.reportThrowable(t1)) {
                            possibleValues.add(Strings.getDefaultStrings().get("ErrorManager.DialogSendLog"));
                        }
                        if(Debugger.isDebugging())possibleValues.add("Terminate");

                        choice = javax.swing.JOptionPane.showOptionDialog(frame,errorPanel,Strings.getDefaultStrings().get("ErrorManager.DialogTitle"),              //Title in titlebar
                            javax.swing.JOptionPane.YES_NO_OPTION,              //Option type
                            javax.swing.JOptionPane.ERROR_MESSAGE,              //messageType
                            null,                                                             ////Icon
                            possibleValues.toArray(),                  //Options
                            possibleValues.get(0));              //Initial value
                        textArea.setText("");
                        showingError = false;
                        // Index 1 is the send-log button when present. The Terminate check covers
                        // a debug session without upload, where the options are OK and Terminate
                        // and index 1 means Terminate. Closing the dialog returns -1 and takes
                        // neither path.
                        if (choice==1&&!"Terminate".equals(possibleValues.get(choice))) {
                            if (report==null||report.length()==0) {
                                report = userSummary;
                            }
                            com.t4l.io.SessionManager.uploadSessionLog(report,userSummary,false);
                        }
                        if (Debugger.isDebugging()&&choice==possibleValues.indexOf("Terminate"))System.exit(1);
                    }
                }
            }
        }
    };
    /**
     * Resets the strings' locale on every call, builds the shared panel on first use under the
     * class lock, then queues the message and schedules errorWatcher. msg holds the summary, the
     * save-and-exit warning for fatal errors or empty text, and the throwable's toString or empty
     * text when t is null.
     */
    public static void showErrorDialog(Throwable t, String s,boolean fatal) {

        Strings.getDefaultStrings().setLocale(java.util.Locale.getDefault());

            synchronized (ErrorManager.class) {
            // Three rows: the intro label, the scroll pane that takes all extra height through
            // weighty 1, and the warning label.
            if (errorPanel == null) {
                errorPanel = new javax.swing.JPanel(new java.awt.GridBagLayout());

                textArea = new javax.swing.JTextArea(6, 20);
                textArea.setLineWrap(true);
                textArea.setWrapStyleWord(true);
                textArea.setEditable(false);
                textArea.setOpaque(false);
                textArea.setTabSize(2);
                textArea.setFont(new java.awt.Font("dialog",java.awt.Font.PLAIN, 10));

                    scrollPane = new javax.swing.JScrollPane(textArea
                    );


                java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();

                c.gridx = 0;
                c.gridy = 0;
                c.weightx = 1;
                c.weighty = 0;
                c.fill = java.awt.GridBagConstraints.HORIZONTAL;
                introLabel = new javax.swing.JLabel(Strings.getDefaultStrings().get("ErrorManager.DialogLabel")+":");
                errorPanel.add(introLabel,c);

                c.gridy = 1;
                c.weighty = 1;
                c.fill = java.awt.GridBagConstraints.BOTH;
                errorPanel.add(scrollPane,c);

                c.gridy = 2;
                c.weighty = 0;
                c.fill = java.awt.GridBagConstraints.HORIZONTAL;
                warningLabel = new javax.swing.JLabel();
                errorPanel.add(warningLabel,c);

            }
            }

            if (introLabel != null) {
                introLabel.setText(Strings.getDefaultStrings().get("ErrorManager.DialogLabel")+":");
            }
            String[] msg = new String[3];
            msg[0] = s;
            if (fatal) {
                msg[1] = Strings.getDefaultStrings().get("ErrorManager.SaveAndExitMessage");
            } else {
                msg[1] = "";
            }
            if (t!=null) {
                msg[2] = t.toString();
            } else {
                msg[2] = "";
            }
            // The panel exists before scheduling, so errorWatcher can use textArea and
            // warningLabel; errors is a Vector, so each add here and remove on the event thread is
            // synchronized.
            errors.add(new ErrorHolder(t,msg));

            javax.swing.SwingUtilities.invokeLater(errorWatcher);
    }
}
