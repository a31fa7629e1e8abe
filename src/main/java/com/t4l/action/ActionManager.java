/*
 * Keeps the undo and redo history of Action objects for one document editor. perform, undo and
 * redo push jobs onto the pending stack, and handlePending runs them. When called on the event
 * thread, handlePending runs the topmost jobs that want the AWT itself; whatever remains goes to a
 * worker thread, which passes AWT-bound jobs to the event thread and waits for each one.
 * processActionJob does or undoes each action, merges it with the previous one when concatenate
 * agrees, moves it between done and undone, trims done to undoLimit and notifies listeners.
 * savePerformed takes a snapshot of done, and isDirty compares against it. Static members run a
 * shared daemon Timer for timed runnables and an action log that a debugger mask switches on and
 * off.
 */
package com.t4l.action;

import com.t4l.TechnicalException;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileLogger;
import com.t4l.io.SessionManager;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.util.Strings;
import com.t4l.visual.action.ConstraintsException;
import com.t4l.window.WindowManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ActionManager {
	/**
	 * Shared by every instance; starts at 50 and is replaced from the roaming preferences when
	 * they exist.
	 */
	public static long undoLimit = 50L;
	static {
		// some code to set the undoLimit from preferences //

		if (PreferenceManager.roaming!=null) {
			// Changes to other keys are ignored. A null event or a null property name reloads the
			// value, so one listener covers both the first load and later edits.
			PropertyChangeListener limitListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					String name = evt==null ? null : evt.getPropertyName();
					if (name!=null && !name.equals(UndoLimitPreference.prefKey)) return;
					undoLimit = PreferenceManager.roaming.getLong(UndoLimitPreference.prefKey, 50L);
				}
			};
			// Passing null loads the stored limit once, when the class loads, before any change
			// arrives.
			limitListener.propertyChange(null);
			PreferenceManager.roaming.addPropertyChangeListener(limitListener);
		}
	}

	/**
	 * May be null. It is only used to switch the canvas mode and to number editors in the log.
	 */
	private DocumentEditor document;

	public static Preference createUndoLimitPanel() {
		return new UndoLimitPreference();
	}

/** determine where to log actions performed. */
	public static File actionLogFile;
	public static FileLogger logger;
	/**
	 * Puts the log beside the session file; any failure, such as no session file yet, gives null.
	 */
	private static File getActionLogFile(){
		try {
			return new File(SessionManager.getFile().getParentFile(), "Action Log.txt");
		}catch(Throwable t){
			return null;
		}
	}
	static {
		actionLogFile = null;
		logger = null;
		// Re-checks the action-log mask each time debugger settings change. The block below
		// applies the same check once at load. An IOException is only printed and leaves the
		// previous logger in place.
		Debugger.addStaticChangeListener( new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				try {
					if (Debugger.getMask( Debugger.ACTION_LOG_MASK)) {
						actionLogFile = getActionLogFile();
						logger = new FileLogger( actionLogFile, true, 1);
					}else {
						actionLogFile = null;
						logger = null;
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		});
		try {
			if (Debugger.getMask( Debugger.ACTION_LOG_MASK)) {
				actionLogFile = getActionLogFile();
				logger = new FileLogger( actionLogFile, true, 1);
			} else {
				actionLogFile = null;
				logger = null;
			}
		} catch (IOException ioe) { ioe.printStackTrace(); }
	}

	/**
	 * Pairs an action with one of the DO, UNDO, REDO or EXTRA constants. processActionJob compares
	 * the type by identity, so it must be one of those instances, not an equal new Integer.
	 */
	private static class ActionManagerJob {
		private Action action;
		private Integer type;

		public ActionManagerJob(Action action, Integer type) {
			if (action==null) throw new IllegalArgumentException("ActionManagerJob cannot be instantiated with null Action");
			this.action = action;
			this.type = type;
		}

		public Action getAction() { return action; }
		public Integer getType() { return type; }
	}

	/**
	 * When true, isDirty reports a change whatever the history says. trimDoneVector sets it,
	 * because dropped actions can no longer be matched against the saved snapshot.
	 */
	private boolean forcedDirty = false;

	public void setForcedDirty( boolean newState) {
		forcedDirty = newState;
	}

	/**
	 * This method will clear out most of the ActionManager's internal data.
	 */
	public void revertPerformed() {
		// Clears the save snapshot and both histories but leaves pending jobs and listeners alone.
		if(actionState!=null)actionState.clear();
		if(undone!=null)undone.clear();
		if(done!=null)done.clear();
		forcedDirty = false;
	}
	/**
	 * done holds performed actions, oldest first; undone has the most recently undone action last;
	 * pending is processed from its top, so the job added last runs first.
	 */
	Vector done = new Vector();
	Vector undone = new Vector();
	Vector actionListeners = new Vector();
	Vector preActionListeners = new Vector();
	Stack pending = new Stack();

	private Thread queueHandler;

	/**
	 * One timer and task table for the whole class. The timer is created on first use as a daemon
	 * so it never keeps the VM alive.
	 */
	private static Timer timer;
	private static Hashtable timerTasks;

	public static void scheduleTimedRunnable( Runnable r, long wait) {
		scheduleTimedRunnable( r, wait, true);
	}
	/**
	 * A runnable already registered as repeating is not scheduled twice. Only repeating tasks are
	 * recorded, so one-shot tasks can be queued many times and cannot be stopped through
	 * stopRunnable. Both kinds start with no delay, and wait is used only as the repeat period.
	 */
	public static void scheduleTimedRunnable( Runnable runnable, long wait,
											  boolean repeating) {
		// lazy instantiation of the timer
		if (timer==null) timer = new Timer( true);
		if (timerTasks!=null && timerTasks.get( runnable) != null) return;
		TimerTask task;
		if (runnable instanceof java.util.TimerTask) {
			task = (TimerTask) runnable;
		}else {
			task = new RunnableTimerTask( runnable);
		}
		if (repeating) {
			if (timerTasks==null) timerTasks = new Hashtable();
			timerTasks.put( runnable, task);
		}
		if (repeating) timer.scheduleAtFixedRate( task, 0L, wait);
		else timer.schedule( task, 0L);
	}

	/**
	 * Runs a single garbage collection and finalization pass on the timer thread and prints how
	 * long it took. Nothing is scheduled once the application is quitting.
	 */
	public static void cleanMemory() {
		TimerTask cleanMemory = new TimerTask() {
			public void run() {
				System.out.println( "ActionManager running gc");
				long start = System.currentTimeMillis();
				System.gc(); System.runFinalization();
				System.out.println( "cleanMemory: "
									+(System.currentTimeMillis()-start)+"ms");
			}
		};
		if (!WindowManager.isTryingToQuit()) {
			scheduleTimedRunnable( cleanMemory, 1L, false);
		}
	}

	/**
	 * Cancels and forgets a repeating runnable; null or unknown runnables are ignored.
	 */
	public static void stopRunnable( Runnable runnable) {
		if (timerTasks==null) return;
		if (runnable==null) return;
		TimerTask task = (TimerTask) timerTasks.get( runnable);
		if (task==null) return;
		task.cancel();
		timerTasks.remove( runnable);
	}

	public static boolean isRunning( Runnable r) {
		if (timerTasks==null) return false;
		TimerTask task = (TimerTask) timerTasks.get( r);
		if (task!=null) return true;
		return false;
	}

	public static void cancelTimedEvents() {
		if (timer!=null) timer.cancel();
	}

	/**
	 * Loads the thumbnail listener by name so that this class compiles without it. Any failure is
	 * only printed, and the manager works without that listener.
	 */
	public ActionManager() {
        /**
         *@see com.t4l.visual.action.ThumbnailActionListener
         */
        try{
            Class c = Class.forName("com.t4l.visual.action.ThumbnailActionListener");
            addActionListener((ActionListener)c.newInstance());
        }catch(Throwable e){
            e.printStackTrace();
        }
	}
	public void setDocumentEditor( DocumentEditor doc) { this.document = doc;
	}
	public DocumentEditor getDocumentEditor() { return document;
	}
	/**
	 * contains uses equals, so a listener equal to one already added is not added again.
	 */
	public void addActionListener( ActionListener a) {
		if (actionListeners.contains(a)) return;
		actionListeners.add(a);
	}
	/**
	 * Called after an action is done or undone. Each listener gets its own try block, so one
	 * failing listener does not stop the rest. The command string is the action's ShortDescription
	 * value.
	 */
	private void fireActionListeners( Action a) {
		for(int i=0;i<actionListeners.size();i++) {
			try {
				ActionListener al = (ActionListener) actionListeners.elementAt(i);
				al.actionPerformed( new ActionEvent( a, 0, (String) a.getValue("ShortDescription")));
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	public void addPreActionListener( ActionListener a) {
		if (preActionListeners.contains(a)) return;
		preActionListeners.add(a);
	}
	/**
	 * Same as fireActionListeners, but called before doAction or undoAction runs.
	 */
	private void firePreActionListeners( Action a) {
		for(int i=0;i<preActionListeners.size();i++) {
			try {
				ActionListener al = (ActionListener) preActionListeners.elementAt(i);
				al.actionPerformed( new ActionEvent( a, 0, (String) a.getValue("ShortDescription")));
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

/** return the number of actions that have yet to be completed */
	public int getPendingActionCount() { int a = pending.size(); return a; }
/** return the number of actions that have been completed */
	public int getPerformedActionCount() { return done.size(); }
/** return the number of actions that have been undone */
	public int getUndoneActionCount() { return undone.size(); }

	public boolean canUndo() { if (done.size()>0) return true; else return false; }
	public boolean canRedo() { if (undone.size()>0) return true; else return false; }

/** return the most recently performed action without actually popping it off the stack. */
	public Action peek() {
		if (done.size()==0) return null;
		return (Action) done.elementAt(done.size()-1);
	}
/** pop the most recently performed action off the stack and return it */
	public Action pop() {
		if (done.size()==0)return null;
		return (Action) done.remove( done.size()-1);
	}
/** pop the most recently undone action off the stack and return it */
	public Action popUndo() {
		if (undone.size()==0)return null;
		return (Action) undone.remove( undone.size()-1);
	}
	/**
	 * Gives the same answer as canUndo: true whenever done holds an action. It does not look at
	 * pending.
	 */
	public boolean isBusy() {
		if (done.size()>0) return true;
		return false;
	}

/** takes all the stuff off the undone stack, and does it. */
	public boolean redo() {
		if (logger!=null) {
			System.out.println( "redo");
			logger.println( "redo");
		}
		if (undone.size()<=0) return false;
		// Picks the first undone index to redo. If the entry under the top is transparent, it
		// walks down through that transparent run. Example: undone = [A, T1, T2, B] gives i = 1,
		// so T1, T2 and B are queued; since pending pops the last job first, B runs first, then
		// T2, then T1, which rebuilds done in the order undo removed them.
		int i = undone.size()-2;
		if (i>=0) {
			if ((((Action)undone.get(i)).isTransparent())) {
				while ((i-1) >= 0 && (((Action)undone.get(i-1)).isTransparent())) i--;
			}else i = undone.size()-1;
		}else i = 0;
		Action action;
		while (undone.size()>i) {
			action = (Action) undone.remove(i);
			pending.add(new ActionManagerJob(action,REDO));
		}
		handlePending();
		return true;
	}
/** undo whatever we most recently did. */
	public boolean undo() {
		if (logger!=null) {
			System.out.println( "undo");
			logger.println( "undo");
		}
		if (done.size()<=0) return false;
		int i;
		// Walks back over trailing transparent actions to the nearest non-transparent one, but
		// never past index 0. Example: done = [A, B, T1, T2] gives i = 1, so B, T1 and T2 are
		// queued, and because the top is popped first, T2 is undone first.
		for (i=done.size()-1;i>0&&((Action)done.get(i)).isTransparent();i--);
Action action;
		while (done.size()>i) {
			action = (Action) done.remove(i);
			pending.add(new ActionManagerJob(action,UNDO));
		}
		handlePending();
		return true;
	}

    /**
     * handlingLock guards the busy flag, so only one handlePending call does the work at a time.
     * The exception is while waitForActionsToFinish runs on the event thread: there the flag is
     * skipped, so the nested call from that loop can still process jobs. threadLock guards the
     * worker thread's state.
     */
    private Object handlingLock = new Object();
	private boolean isAlreadyHandlingPending;

	private Object threadLock = new Object();
	private boolean isThreadRunning = false;
	private Thread thread;

    protected void handlePending() {
        synchronized( handlingLock) {
            if (!waitingInsideAWT) {
                if (isAlreadyHandlingPending) return;
                isAlreadyHandlingPending = true;
            }
        }

        // process this code from the topmost entry in the queue that wants
        // to be run inside the AWT
        if (SwingUtilities.isEventDispatchThread() ) {
			boolean doTopmostActionsWantAWT = true;
			// Only on the event thread: keeps popping and running jobs while the top job wants the
			// AWT. It stops at the first job that does not, leaving that job and everything below
			// it for the worker.
			synchronized (pending) {
                while (pending.size() > 0 && doTopmostActionsWantAWT) {
                    ActionManagerJob job = (ActionManagerJob) pending.peek();
                    Action a = job.getAction();
					if (! a.shouldRunInsideAWT()) {
						doTopmostActionsWantAWT = false;
                    } else {
						pending.pop();
                        processActionJob(job);
					}
				}
			}
		}

        // if there is anything left in pending, then we need to start
        // up the thread to handle those actions
        boolean shouldThreadRun = false;
        if (pending.size()>0) {
            shouldThreadRun = true;
        }

        if (shouldThreadRun) {
            synchronized( threadLock) {
                // Starts a worker only when none is marked running. The worker clears the flag
                // itself, under the pending lock, when it finds the stack empty.
                if (!isThreadRunning || thread==null) {
                    startThread();
                    isThreadRunning = true;
                }
            }
        }

        synchronized( handlingLock) {
            if (!waitingInsideAWT) {
                isAlreadyHandlingPending = false;
            }
        }
	}

	/**
	 * Worker loop: pops one job at a time and runs non-AWT jobs on this thread. AWT jobs go to the
	 * event thread, or into waitingList if the event thread is blocked in waitForActionsToFinish,
	 * where invokeLater could not run. The worker then polls every 20 ms until that job reports it
	 * has finished.
	 */
	private Runnable handleActionsRunnable = new Runnable() {
        public void run() {
            // as long as we still have items in the queue, process them
            boolean run = true;
            while (run) {
                ActionManagerJob actionJob = null;
                synchronized (pending) {
                    int s = pending.size();
                    if (s==0) {
                        run = false;
                        // nothing left in the queue, so let the thread end
                        synchronized( threadLock) {
                            isThreadRunning = false;
                        }
                    } else {
                        actionJob = (ActionManagerJob) pending.pop();
                    }
                }
                if (actionJob!=null) {
                    Action a = actionJob.getAction();
                    if (a.shouldRunInsideAWT() ) {
                        ActionRunnable runnable = new ActionRunnable(actionJob);
						boolean added = false;
						synchronized (waitingLock) {
							if (waitingInsideAWT) {
								waitingList.add(runnable);
								added = true;
							}
						}
						if (!added) SwingUtilities.invokeLater(runnable);

                        // wait until the action is finished before going forward // 
						while (! runnable.isFinished()) {
							try { Thread.sleep(20L); } catch (Exception whatever) {
								Thread.yield();
							}
						}
					} else {
						processActionJob(actionJob);
					}
				}
			}
        }
    };
	/**
	 * Snapshot of done taken at the last save, as ActionRecords; it stays null until the first
	 * save.
	 */
	private Vector actionState;

    /**
     * Records the stack trace at the point the job was handed over, so a failure on the event
     * thread can show where the job came from. finished is set only if processActionJob returns
     * normally.
     */
    class ActionRunnable implements Runnable {
        ActionManagerJob job;
        boolean finished = false;
        String stackTrace; // for debug purposes
        public ActionRunnable( ActionManagerJob job){
            this.job = job;
            stackTrace = ErrorManager.getStackTrace(); // for debug purposes
        }
        public boolean isFinished(){
            return finished;
        }
        public void run(){
            try{
                processActionJob( job);
                finished = true;
            }catch(RuntimeException e){
                System.err.println("An exception occurred while processing a " +
                                   job.getAction().getClass().getName() +
                                   ".\nThis exception occurred in the event dispatch thread, but the following is the stack trace from when this action was invoked:\n"+stackTrace);
                throw e;
            }
        }
    }

    private void startThread(){
        thread = new Thread(handleActionsRunnable);
        thread.start();
    }

    private void processActionJob( ActionManagerJob actionJob) {
        Object type = actionJob.getType();
        Action action = actionJob.getAction();
        // DO, REDO and EXTRA all run doAction, but only DO and REDO try to merge with the previous
        // done action. When concatenate returns true, the previous action is popped from done and
        // this one takes its place.
        if ( type == DO || type == REDO || type == EXTRA ) {
            try {
                firePreActionListeners(action);
                boolean concatenate = false;
                if ( type == DO || type == REDO){
                    // try concatenating new action with the
                    // previous action.
                    Action a = peek();
                    if (a!=null && action.concatenate( a)) {
                        concatenate = true;
                        a = pop();
                    }
                }

                // make sure we're in the right mode //
                DocumentEditor docEditor = getDocumentEditor();
                // Switches the canvas to the mode recorded on the action before it runs; -1 means
                // no mode was recorded. Errors here are only logged, so they never block the
                // action.
                int actionMode = action.getActionMode();
                if (docEditor!=null &&
                    docEditor.getRootFrame() instanceof ApplicationFrame &&
                    actionMode!=-1) {
                    try {
                        if (((ApplicationFrame)docEditor.getRootFrame()).getVisualCanvasPanel().getMode()!=actionMode) {
                            ((ApplicationFrame)docEditor.getRootFrame())    .getVisualCanvasPanel().setMode(actionMode);
                        }
                    } catch (Throwable t) { ErrorManager.println(t); }
                }

                action.doAction();

                // Gives the action a second chance to merge, after doAction, if it did not merge
                // before running.
                if (!concatenate &&
                    (type == DO || type == REDO)) {
                    // try concatenating new action with the
                    // previous action.
                    Action a = peek();
                    if (a!=null && action.concatenate( a)) {
                        a = pop();
                    }
                }

                done.add(action);
                // Trimming happens after every add, so done never holds more than undoLimit
                // non-transparent actions.
                trimDoneVector();
                fireActionListeners( action);
            } catch (Exception e) {
                ErrorManager.println( e);
                // If doAction failed, undoAction is tried as a rollback and its own failure is
                // ignored. The error message falls back to a default string when it is empty or
                // the error is a TechnicalException, and ConstraintsException shows no dialog.
                try { action.undoAction(); } catch (Exception ex) {}
                String msg = e.getLocalizedMessage();
                if (msg==null || msg.length()<=0 || (e instanceof TechnicalException)) {
                    msg = Strings.getDefaultStrings().getString("ActionManager.ActionError");
                }
                if (!(e instanceof ConstraintsException))
                    ErrorManager.showErrorDialog( e, Strings.getDefaultStrings().getString("ActionManager.ActionErrorLabel")+" "+msg, false);
            }
        } else if (type == UNDO) {
            try {
                firePreActionListeners(action);
                action.undoAction();

                // make sure we're in the right mode //
                DocumentEditor docEditor = getDocumentEditor();
                int actionMode = action.getActionMode();
                if (docEditor!=null &&
                    docEditor.getRootFrame() instanceof ApplicationFrame &&
                    actionMode!=-1) {
                    try {
                        if (((ApplicationFrame)docEditor.getRootFrame()).getVisualCanvasPanel().getMode()!=actionMode) {
                            ((ApplicationFrame)docEditor.getRootFrame())    .getVisualCanvasPanel().setMode(actionMode);
                        }
                    } catch (Throwable t) { ErrorManager.println(t); }
                }

                undone.add(action);
                fireActionListeners( action);
            } catch (Exception e) {
                ErrorManager.println( e);
                // On a failed undo, doAction is tried to restore the previous state before the
                // error is shown.
                try { action.doAction(); } catch (Exception ex) {}
                ErrorManager.showErrorDialog( e, Strings.getDefaultStrings().getString("ActionManager.UndoActionError")+" "+e.getMessage(), false);
            }
        } else throw new IllegalArgumentException(Strings.getDefaultStrings().get("ActionManager.UnrecognizedActionError")+""+type);
        pending.remove(actionJob);
    }

    /**
     * trims the vector which stores the actions that have been done. Starts at the 0 index and
     * removes elements while the number of non-transparent actions is larger than the maximum
     * allotted undos.
     *
     * Only non-transparent actions that are removed count towards the undoLimit.
     */
    private void trimDoneVector(){
        // The number of non-transparent actions can never exceed done.size(), so a smaller size
        // means nothing needs trimming.
        if(done.size()<undoLimit){
            return;
        }

        int v = 0;

        for(int i = 0;i<done.size();i++){
            if(!((Action)done.get(i)).isTransparent())
                v++;
        }

        // Example: with undoLimit 50 and 52 non-transparent entries, needToTrim is 2. Entries are
        // removed from the front until two non-transparent ones are gone, and any transparent ones
        // in between go with them.
        if ( v > undoLimit ) {
            long needToTrim = (v - undoLimit);
            int c = 0;
            while (needToTrim > 0 && done.size() > 0) {
                Action a = ((Action)done.get(0));
                // counting towards undoLimit?
                if ( !a.isTransparent() ) {
                    needToTrim--;
                    setForcedDirty(true);
                }
                done.remove(0);
            }
        }
    }


    /**
     * Stores the action together with its lastCompleted value at save time, so isDirty can tell
     * when the same object has been completed again since the save.
     */
    private static class ActionRecord {
        private Action action;
        private long lastCompleted;

        public ActionRecord( Action action, long lastCompleted) {
            this.action = action;
            this.lastCompleted = lastCompleted;
        }

        public Action getAction() {
            return action;
        }

        public long getLastCompleted() {
            return lastCompleted;
        }
    }

	/**
	 * records the state of the completed actions when this document is saved.
	 */
	public void savePerformed() {
		forcedDirty = false;
		actionState = new Vector();
		for (int a=0;a<done.size();a++) {
			Action action = (Action) done.get(a);
			actionState.add( new ActionRecord( action, action.getLastCompleted()));
		}
	}

/** indicates whether the document has been modified or not. */
	public boolean isDirty( ){
		// debugThis is fixed at false, so none of the diagnostic prints run.
		boolean debugThis = false;
		if(forcedDirty) {
			if (debugThis) System.out.println( " isDirty() = true (1)");
			return true;
		}
		int actionStateSize = 0;
		if (actionState!=null) actionStateSize = actionState.size();
		int doneSize = done.size();

		while (doneSize>0&&((Action)done.get(doneSize-1)).isTransparent()) doneSize--;
		while (actionStateSize>0&&(((ActionRecord)actionState.get(actionStateSize-1)).getAction().isTransparent())) actionStateSize--;

		if (actionStateSize!=doneSize) {
			if (debugThis) System.out.println( " isDirty() = true (2)");
			return true;
		}

		if (actionState!=null) {
			// Pairs are compared by identity and by lastCompleted; pairs where both sides are
			// transparent are skipped. Example: after saving [A, B], undoing B and performing C
			// gives [A, C], which has the same size but differs at index 1, so the document is
			// dirty.
			for (int a = 0; a < actionStateSize; a++) {
				ActionRecord record = (ActionRecord) actionState.get(a);
				Action action = (Action) done.get(a);
				if ((record.getAction() != action
					|| action.getLastCompleted()!= record.getLastCompleted())
					&& !(action.isTransparent() && record.getAction().isTransparent())) {
						if (debugThis) System.out.println( " isDirty() = true (3)");
						return true;
				}
			}
		}
		if (debugThis) System.out.println( " isDirty() = false (4)");
		return false;
	}


	/**
	 * remove all references to actions performed.
	 */
	public void reset() {
		// Unlike revertPerformed, this also drops pending jobs, but it leaves forcedDirty as it
		// is.
		done.clear();
		pending.clear();
		undone.clear();
		if (actionState!=null) actionState.clear();
	}

	Object waitingLock = new Object();
	boolean waitingInsideAWT = false;
	Vector waitingList = new Vector();

    /**
     * On the event thread, this sets waitingInsideAWT, then runs the AWT jobs the worker left in
     * waitingList and calls handlePending itself. Off the event thread it only polls every 20 ms.
     * It returns once pending is empty, which can happen while a job the worker has already popped
     * is still running.
     */
    public void waitForActionsToFinish(){
        boolean activated = false;
        synchronized( waitingLock){
            if (SwingUtilities.isEventDispatchThread() ) {
                waitingInsideAWT = true;
                activated = true;
            }
        }
        while (pending.size()>0) {
            while (activated && waitingList.size()>0) {
                Runnable r= (Runnable) waitingList.remove( 0);
                r.run();
            }
            if (activated) {
                handlePending();
            }
            try { Thread.sleep( 20); } catch (Exception e) { Thread.yield(); }
        }
        synchronized( waitingLock) {
            if (activated) {
                waitingInsideAWT = false;
            }
        }
    }

	public void perform(Action action){
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor!=null && docEditor.getRootFrame() instanceof ApplicationFrame) {
            try {
                // Stores the current canvas mode on the action, so processActionJob can restore
                // that mode on undo and redo.
                action.setActionMode( ((ApplicationFrame)docEditor.getRootFrame()).getVisualCanvasPanel().getMode());
            } catch (Throwable t) { ErrorManager.println(t); }
        }
        if(logger!=null){
            // Each editor gets a number the first time it is logged, starting at 1 and shared by
            // all managers.
            Integer i = docEditor==null ? null : (Integer) editorTable.get( docEditor);
            if (i==null && docEditor!=null) {
                i = new Integer(editorCtr++);
                editorTable.put( docEditor, i);
            }
            String name = action.getClass().getName();
            if (name.indexOf( ".")!=-1) name = name.substring( name.lastIndexOf(".")+1);
            // A line is logged only when the action's short class name differs from the last one
            // logged, so repeated runs of the same class are logged once.
            if (!name.equals(lastName)) {
                lastName = name;
				// Used memory in hundredths of a percent: 25 free out of 100 total gives 10000 -
				// 2500 = 7500, printed as 75.0%.
				long fraction = 10000L-((10000L*Runtime.getRuntime().freeMemory())/Runtime.getRuntime().totalMemory());
				long ms = System.currentTimeMillis()-startingTime;
				// Time since class load as h:m:s, without zero padding. Example: 3,725,000 ms
				// gives s = 3725, then min = 62 and s = 5, then hr = 1 and min = 2, printed as
				// "1:2:5".
				long s = ms/1000L;
				long min = s/60L;
				s = s - min*60L;
				long hr = min/60L;
				min = min - hr*60L;
				String time = ""+hr+":"+min+":"+s;
                logger.println("doc: " + i + " action: " + name + " at "+
					((float)fraction/100f)+"% of "+Runtime.getRuntime().totalMemory()+" at "+time);
				System.out.println("doc: " + i + " action: " + name + " at "+
					((float)fraction/100f)+"% of "+Runtime.getRuntime().totalMemory()+" at "+time);
				if (action instanceof CombinedAction) {
					Action[] actions = ((CombinedAction)action).getActions();
					for (int a=0;a<actions.length;a++) {
						logger.println( "\t"+(a+1)+".  "+actions[a].getClass().getName());
						System.out.println( "\t"+(a+1)+".  "+actions[a].getClass().getName());
					}
				}
            }
        }
        // concatenate this action to the one before, if the one before
        // is also in the pending stack.
        synchronized( pending) {
            if (pending.size()>0) {
                Action lastDoneAction = null;
                ActionManagerJob lastDoneJob = null;
                // Finds the most recently queued DO job. If the new action concatenates with that
                // action, the queued job is dropped and the new action's lastCompleted is reset to
                // 0.
                for (int i=pending.size()-1;lastDoneAction==null&&i>=0;i--){
                    ActionManagerJob actionJob = (ActionManagerJob) pending.get(i);
                    if (actionJob.getType() == DO) {
                        lastDoneAction = actionJob.getAction();
                        lastDoneJob = actionJob;
                    }
                }
				if (action.concatenate( lastDoneAction)) {
					action.setLastCompleted( 0L);
					pending.remove( lastDoneJob);
				}
			}
		}
        // Only non-transparent actions clear the redo history; transparent ones are queued as
        // EXTRA, which never merges in processActionJob.
        if(! action.isTransparent()){
            pending.add(new ActionManagerJob(action,DO));
            if(undone.size() > 0){
                undone.clear();
            }
        } else {
            // transparent actions do not clear the undone stack
            pending.add(new ActionManagerJob(action, EXTRA));
        }
        handlePending();
    }

    /**
     * These instances are compared with ==, so jobs must use these exact objects.
     */
    private static final Integer DO=new Integer(1); // action is to be done
    private static final Integer UNDO=new Integer(2);//undo action
    private static final Integer REDO=new Integer(3);//redo action
    private static final Integer EXTRA= new Integer(4);

	/**
	 * Logging state shared by every manager: the last logged class name, the editor numbers and
	 * the start time used for elapsed times.
	 */
	static String lastName = "";
	static Hashtable editorTable = new Hashtable();
	static int editorCtr = 1;
	static long startingTime = System.currentTimeMillis();
}
