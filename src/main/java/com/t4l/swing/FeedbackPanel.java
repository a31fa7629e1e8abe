/*
 * Shows a note label, a JIdler and a JProgressBar, and can wrap itself in a dialog with an icon
 * and a cancel button. Progress values go through setProgress, which only repaints the bar after
 * roughly one percent of the range has passed. cancel, finish and clearStatus change the done
 * state and fire change listeners, and the listener added by createDialog hides the dialog once
 * the panel is done. launchMonitoredRunnable wraps a Runnable, builds the panel and a modal
 * dialog, and starts the worker on its own thread. When the dialog returns, a cancelled panel is
 * passed on to the worker through setCancelled.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Note: set <code>setIndeterminate(true)</code> before using if want an
 * indefinite indicator. a JPanel with a JProgressBar and a JIdler.
 */
public class FeedbackPanel extends JPanel implements FeedbackMonitor {

  /**
   * Lays out the icon in column 0, this panel in column 1 filling horizontally, and the cancel
   * button on a second row spanning all columns. The content pane is held at 300x115 for both
   * preferred and minimum size.
   */
  public JDialog createDialog(JFrame owner, final String name,
      long minimumDisplayTime) {

    final JDialog d = new ProgressDialog(this, owner, name, minimumDisplayTime);

    if (d.getContentPane() instanceof JComponent) {
      JComponent jc = (JComponent) d.getContentPane();
      jc.setPreferredSize(new Dimension(300, 115));
      jc.setMinimumSize(new Dimension(300, 115));
    }

    JLabel iconLabel = new JLabel(MessageDialog.INFORMATION_ICON);

    GridBagConstraints c;

    d.getContentPane().setLayout(new GridBagLayout());

    c = new GridBagConstraints();

    c.insets = new Insets(9, 9, 9, 9);
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.anchor = GridBagConstraints.NORTH;

    d.getContentPane().add(iconLabel, c);
    c.gridx++;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weighty = 1;
    d.getContentPane().add(this, c);

    c.gridy++;
    c.gridx = 0;
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = GridBagConstraints.REMAINDER;

    c.weightx = 0;
    c.weighty = 0;

    // The button is created once and kept in the public field, so setCancelButtonVisible has an
    // effect only after this has run.
    if (cancel == null)
      cancel = new JButton(SaveablePanel.cancel);

    final JButton cancelButton = cancel;

    d.getContentPane().add(cancelButton, c);

    // Climbs the parent chain from the button to its JDialog, so the button must sit inside a
    // dialog. cancel() runs before the hide, and because it fires listeners the done-listener
    // below may already have hidden the dialog.
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Component c;
        for (c = (Component) e.getSource(); !(c instanceof JDialog); c = c
            .getParent())
          ;

        FeedbackPanel.this.cancel();

        ((JDialog) c).setVisible(false);

      }
    });

    // Closing the window from its frame counts as a cancel.
    d.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        FeedbackPanel.this.cancel();
      }
    });

    // The listener is registered on both the bar and the panel's own list. The event source is
    // therefore either myBar or this panel, and both lead up to the dialog.
    addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if (isDone()) {
          Runnable r = new Runnable() {
            public void run() {
              Component c;

              // The null check lets the walk stop quietly when the panel is not inside any dialog.
              for (c = (Component) e.getSource(); (c != null)
                  && !(c instanceof JDialog); c = c.getParent())
                ;

              if (c != null)
                ((JDialog) c).setVisible(false);
            }
          };

          if (SwingUtilities.isEventDispatchThread())
            r.run();
          else
            SwingUtilities.invokeLater(r);
        }
      }

    });

    d.setLocationRelativeTo(null);

    d.pack();
    return d;

  }

  /**
   * Exposed so callers can reach the dialog's button. It stays null until createDialog runs.
   */
  public JButton cancel = null;

  private JIdler idler;
  private JProgressBar myBar;
  JLabel noteLabel;

  private boolean done = false;

  /**
   * v holds the last value requested, even beyond max. lastDisp is the last value actually pushed
   * to the bar, and reportDelta is the smallest forward step that triggers a repaint.
   */
  private int v, min, max, lastDisp, reportDelta;
  private boolean updateLabel = true;
  private String note;
  private Vector listeners = new Vector();

  public FeedbackPanel(String note, int min, int max) {
    super(new GridBagLayout());

    // min must be set before setMaximum, which derives reportDelta from it. myBar must exist
    // before then too, since setMaximum updates the bar.
    this.min = min;

    idler = new JIdler();

    myBar = new JProgressBar(min, max) {

      public void paint(Graphics g) {
        try {
          super.paint(g);
        } catch (Exception e) {
          // painting errors are logged instead of propagated
          ErrorManager.println(e);
        }
      }
    };

    setMaximum(max);

    // The field keeps the caller's note, including null or empty. Only the label below gets a
    // single space in their place.
    this.note = note;

    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(5, 5, 5, 5);

    if (note == null || note.equals(""))
      note = " ";

    noteLabel = new JLabel(note);
    add(noteLabel, c);

    c.gridx++;
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0;
    add(idler, c);

    c.weightx = 1;
    c.gridx = 0;

    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = GridBagConstraints.REMAINDER;

    c.gridy++;
    add(myBar, c);

    // on Mac, keep the note label from growing wider than the bar allows
    if (OSTricks.usingMac)
      noteLabel.setUI(new StableLabelUI(FeedbackPanel.this));
  }

  /**
   * Caps the note label's preferred width so long text or the idler cannot widen the panel past
   * the bar.
   */
  static class StableLabelUI extends BasicLabelUI {

    final FeedbackPanel panel;

    StableLabelUI(FeedbackPanel panel) {
      this.panel = panel;
    }

    /**
     * With the bar 200 wide and a visible idler 16 wide, k = 200 - 16 - 10 = 174, so a label
     * wanting 250 gets 174. Before layout the bar width is 0, so its preferred width minus 5 is
     * used instead.
     */
    public Dimension getPreferredSize(JComponent c) {
      // disallow idler from pushing it forever
      Dimension d = super.getPreferredSize(c);

      int k = panel.myBar.getWidth();

      if (k == 0)
        k = panel.myBar.getPreferredSize().width - 5;
      if (panel.idler.isVisible())
        k = k - panel.idler.getWidth() - 10;
      if (d.width > k)
        d.width = k;
      return d;
    }
  }

  /**
   * With min 0 and max 1000, reportDelta is 10. With max 50 the division gives 0, which is raised
   * to 1 so every change is shown.
   */
  public void setMaximum(int i) {
    max = i;
    reportDelta = (max - min) / 100;
    if (reportDelta < 1)
      reportDelta = 1;
    myBar.setMaximum(max);
  }

  public void setCancelButtonVisible(boolean b) {

    if (cancel != null)
      cancel.setVisible(b);

  }

  public int getMaximum() {
    return max;
  }

  public void addChangeListener(ChangeListener c) {
    myBar.addChangeListener(c);
    listeners.add(c);
  }

  public void removeChangeListener(ChangeListener c) {
    myBar.removeChangeListener(c);
    listeners.remove(c);
  }

  public JProgressBar getProgressBar() {
    return myBar;
  }

  public int getProgress() {
    return myBar.getValue();
  }

  /**
   * With reportDelta 10 and lastDisp 20, a value of 25 is skipped, 30 is shown, and 15 is shown
   * because it moves backward. Reaching max is always shown, so the bar ends full.
   */
  public void setProgress(int nv) {
    v = nv;
    if (nv >= max)
      nv = max;

    if (isIndeterminate())
      return;

    if (nv >= lastDisp + reportDelta || nv < lastDisp || nv == max) {
      updateLabel = true;
      lastDisp = nv;
      if (myBar != null)
        myBar.setValue(nv);
    }

  }

  private boolean cancelled = false;

  /**
   * Fills the bar, marks the panel cancelled and sets the note. setDone(true) then fires the
   * listeners, which hide the dialog.
   */
  public void cancel() {
    myBar.setValue(myBar.getMaximum());
    updateLabel = true;
    cancelled = true;
    setNote("Operation Cancelled.");
    setDone(true);
  }

  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Resets the bar, the cancelled flag and the done flag so the panel can be reused.
   * setDone(false) notifies listeners of the reset.
   */
  public void clearStatus() {
    myBar.setValue(0);
    cancelled = false;
    myBar.setEnabled(true);
    updateLabel = true;
    setDone(false);

  }

  /**
   * Each listener gets a fresh ChangeEvent whose source is this panel. A throwing listener is
   * printed and skipped, so the rest still run.
   */
  final void fireListeners() {
    for (int a = 0; a < listeners.size(); a++) {
      try {
        ((ChangeListener) listeners.elementAt(a)).stateChanged(new ChangeEvent(
            this));
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  };

  String title = "";
  private boolean indeterminate;

  /**
   * null is stored as "". Listeners are notified only when the title actually changes.
   */
  public void setTitle(String s) {
    if (s == null)
      s = "";
    if (title.equals(s)) {
      return;
    }
    title = s;
    fireListeners();
  }

  public String getTitle() {
    return title;
  }

  /**
   * The flag is stored at once so setProgress and isIndeterminate see it even before the bar
   * update reaches the event dispatch thread. The method returns true in every case.
   */
  public boolean setIndeterminate(boolean b) {
    indeterminate = b;

    Runnable runnable = new Runnable() {
      public void run() {
        myBar.setIndeterminate(indeterminate);
      }
    };

    if (SwingUtilities.isEventDispatchThread())
      runnable.run();
    else
      SwingUtilities.invokeLater(runnable);
    return true;
  }

  public boolean isIndeterminate() {
    return indeterminate;
  }

  private void setDone(boolean d) {
    done = d;
    fireListeners();
  }

  public boolean isDone() {
    return done;
  }

  public void finish() {
    setDone(true);
  }

  public void setNote(final String note) {
    // This local shadows the field of the same name. It is true when the note is null or differs
    // from the current one.
    boolean updateLabel = (note == null || !note.equals(this.note));
    this.note = note;
    // The label text and listener notification happen on the event dispatch thread.
    Runnable t = new Runnable() {
      public void run() {
        // getNote() is read when the runnable runs, so a deferred update shows the newest note.
        if (noteLabel != null && updateLabel)
          noteLabel.setText(getNote());
        if (updateLabel)
          fireListeners();
      }
    };
    if (SwingUtilities.isEventDispatchThread())
      t.run();
    else
      SwingUtilities.invokeLater(t);
  }

  public String getNote() {
    return note;
  }

  /**
   * Halves only the widths, so a preferred width of 200 becomes 100 while the height is kept.
   */
  public void halfSize() {
    Dimension d = myBar.getPreferredSize();
    d.width /= 2;
    myBar.setPreferredSize(d);
    d = myBar.getMinimumSize();
    d.width /= 2;
    myBar.setMinimumSize(d);
  }

  /**
   * Bridges a worker to a FeedbackMonitor. run() always calls finish() afterwards, which closes
   * the dialog. monitor must be assigned before run starts.
   */
  public static abstract class MonitoredRunnable implements Runnable {
    private boolean cancelled = false;

    public abstract void execute();

    /**
     * A hook for subclasses to stop their work. setCancelled calls it after the monitor and flag
     * are updated.
     */
    public void cancel() {

    }

    protected final void setProgress(int status) {
      monitor.setProgress(status);
    }

    public final void run() {
      // finish() runs whether execute() returns normally or throws.
      try {
        execute();
      } finally {
        monitor.finish();
      }
    }

    protected boolean isCancelled() {
      return cancelled;
    }

    protected void setCancelled() {
      monitor.cancel();
      cancelled = true;
      cancel();
    }
    
    FeedbackMonitor monitor;

  }

  /**
   * Wraps r if needed and hands the dialog-building runnable to MiscAWT together with blockCaller.
   */
  public static void launchMonitoredRunnable(Runnable r, JFrame owner,
      final String dialogName, final String dialogNote, int minimumDisplayTime,
      boolean indeterminate, int start, int finish, boolean blockCaller) {

    MonitoredRunnable workerRunnable = getMonitoredRunnable(r);

    Runnable runFeedbackMonitor = createFeedbackMonitorRunnable(workerRunnable,
        owner, dialogName, dialogNote, minimumDisplayTime, indeterminate,
        start, finish);

    MiscAWT.runInEventDispatchThread(blockCaller, runFeedbackMonitor);

  }

  private static Runnable createFeedbackMonitorRunnable(
      final MonitoredRunnable workerRunnable, final JFrame owner,
      final String dialogName, final String dialogNote,
      final int minimumDisplayTime, final boolean indeterminate,
      final int start, final int finish) {

    Runnable runFeedbackMonitor = new Runnable() {

      // monitor is assigned before the worker starts, so setProgress and finish always have a
      // target. The dialog is built before the start so its done-listener is in place.
      public void run() {

        FeedbackPanel f = new FeedbackPanel(dialogNote, start, finish);

        if (indeterminate)
          f.setIndeterminate(true);

        workerRunnable.monitor = f;
        Thread worker = new Thread(workerRunnable);

        JDialog progressDialog = f.createDialog(owner, dialogName,
            minimumDisplayTime);
        worker.start();

        progressDialog.setModal(true);

        // The modal show blocks until the dialog is hidden, either by the worker finishing or by a
        // cancel.
        progressDialog.show();
        System.out.println("checking for cancelled (returned from monitor)");
        // Passes a user cancel on to the worker, which calls the worker's cancel() hook.
        if (f.isCancelled())
          workerRunnable.setCancelled();

      }
    };
    return runFeedbackMonitor;
  }

  /**
   * An existing MonitoredRunnable is used as is. Any other Runnable is wrapped so that its run()
   * becomes execute().
   */
  private static MonitoredRunnable getMonitoredRunnable(final Runnable r) {
    MonitoredRunnable myRunnable;

    if (r instanceof MonitoredRunnable) {
      myRunnable = (MonitoredRunnable) r;
    } else

      myRunnable = new MonitoredRunnable() {
        public void execute() {
          r.run();
        }
      };
    return myRunnable;
  }

  /**
   * A demo that counts to 100 in 100 ms steps and stops early when cancelled. It launches without
   * blocking, so "returned to caller" prints before the work ends.
   */
  public static void main(String[] args) {
    Strings.getDefaultStrings().get("hello");

    MonitoredRunnable r = new MonitoredRunnable() {

      // volatile because cancel() is called from the thread that closed the dialog, while the loop
      // reads the flag on the worker thread.
      volatile boolean isCancelled = false;

      public void cancel() {
        isCancelled = true;
      }

      public void execute() {
        for (int i = 0; i < 100 && !isCancelled; i++) {
          System.out.println(i);
          setProgress(i);
          try {
            Thread.sleep(100);
          } catch (Exception e) {
          }
        }
      }

    };

    final JFrame myFrame = new JFrame();
    myFrame.pack();
    myFrame.setVisible(true);

    myFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    Runnable go = new Runnable() {
      public void run() {
        try {
          FeedbackPanel.launchMonitoredRunnable(r, myFrame, "hello",
              "hello again", 0, false, 0, 100, false);
        } catch (Throwable e) {
          e.printStackTrace();
        }
        System.out.println("returned to caller");
      }
    };
    SwingUtilities.invokeLater(go);

  }

}
