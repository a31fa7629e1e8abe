package com.t4l.swing;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * JDialog that stays visible for at least a minimum display time before it hides
 * 
 */
public class ProgressDialog extends JDialog
{
    FeedbackMonitor monitor;

    /**
     * Minimum time, in milliseconds, the dialog stays visible after it is shown
     */
  long minimumDisplayTime;

    /**
     * constructor
     * @param monitor class implementing FeedbackMonitor interface
     * @param owner the owning frame
     * @param name dialog name
     * @param minimumDisplayTime minimum display time in milliseconds
     */
    public ProgressDialog( FeedbackMonitor monitor, JFrame owner, String name, long minimumDisplayTime )
    {
        super( owner, name );
        this.monitor = monitor;
        this.minimumDisplayTime = minimumDisplayTime;
    }

    long lastShownAt = -1;
    
    /**
     * @see JDialog#show()
     */
    public void show() {
        // Recording the show time first starts the minimum-display window that hide() and
        // setVisible(false) measure against.
        lastShownAt = System.currentTimeMillis();
        monitor.setProgress( 0 );
        monitor.clearStatus();
        
        super.show();
    }
    
    /**
     * @see JDialog#hide()
     */
    public void hide() {
        // Example: with a minimum of 2000 ms, hiding 500 ms after show defers the close by about
        // 1500 ms. Before the first show, lastShownAt is -1, so the elapsed time is huge and
        // hiding takes effect at once.
        if ( System.currentTimeMillis() - lastShownAt < minimumDisplayTime ) {
            closeSoon();
            return;
        }
        super.hide();
    }

    /**
     * Creates a thread, which waits until the minimum display time has passed and then hides the dialog
     * 
     */
    private void closeSoon() {
        Thread t = new Thread( "Closing Dialog" ) {
            public void run() {
                // This polls in 50 ms steps. Re-showing meanwhile resets lastShownAt and extends
                // the wait. An interrupt does not end the wait.
                while ( System.currentTimeMillis() - lastShownAt < minimumDisplayTime ) {
                    try {
                        sleep( 50 );
                    } catch ( InterruptedException e ) {
                        Thread.yield();
                    }
                }
                // By now the minimum has elapsed, so this hide reaches super.hide().
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        ProgressDialog.this.hide();
                    }
                } );
            }
        };
        t.start();

    }
    
    private void setVisible( boolean visible, boolean forReal ) {
        super.setVisible( visible );
    }
    /**
     * @see JDialog#setVisible(boolean)
     */
    public void setVisible( final boolean b )
    {
        if (b) {
            lastShownAt = System.currentTimeMillis();
        } else {
            if ( System.currentTimeMillis() - lastShownAt < minimumDisplayTime ) {
                closeSoon();
                return;
            }
        }
        
        // Progress and status are reset only when a hidden dialog becomes visible, not on a
        // repeated show.
        if ( b != isVisible() && b ) {
            monitor.setProgress( 0 );
            monitor.clearStatus();
        }
        
        if ( isModal() && b )
        {
            Thread t = new Thread( new Runnable()
            {
                public void run()
                {
                    // The two-argument overload goes straight to super.setVisible, bypassing the
                    // timing logic above.
                    ProgressDialog.this.setVisible( b, true );
                }
            } );
            // A modal show blocks until the dialog closes, so it is deferred to the event thread
            // and this call returns at once. The Thread is only used as a Runnable and is never
            // started.
            SwingUtilities.invokeLater( t );

        }
        else
        {
            super.setVisible( b );
        }
    }

}
