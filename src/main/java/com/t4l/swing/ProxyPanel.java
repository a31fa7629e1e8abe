package com.t4l.swing;

import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.ProxyPreference;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Class extending SaveablePanel that loads and saves proxy preferences
 */
public class ProxyPanel extends SaveablePanel
{
    ProxyPreference proxyPanel = new ProxyPreference();
    
    /* (non-Javadoc)
     * @see com.t4l.swing.SaveablePanel#isDirty()
     */
    public boolean isDirty()
    {
        return proxyPanel.isDirty();
    }

    JButton ok = new JButton( "OK" );
    JButton revert = new JButton( "Revert" );
    JButton cancel = new JButton( "Cancel" );
    
    private boolean cancelled = false;
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // The cancel path hides and then matches no other button, so no load or save runs.
            if ( e.getSource() == cancel ) {
                cancelled = true;
                dialog.hide();
            }
            try {
	            if ( e.getSource() == revert ) {
	                load();
	            } 
	            
	            if ( e.getSource() == ok ) {
	               cancelled = false;
		            // If save throws, the hide below is skipped and the dialog stays open, with
		            // the stack trace printed and an error message shown.
		            save();
		            dialog.hide();
	            }
            }
            catch( Exception e2 )
            {
                e2.printStackTrace();
                JOptionPane.showMessageDialog( dialog, e2.toString(), Strings.getDefaultStrings().get( "MessageDialog.ErrorTitle" ), JOptionPane.ERROR_MESSAGE );
            }
        }};

    /* (non-Javadoc)
     * @see com.t4l.swing.SaveablePanel#load()
     */
    public void load() throws Exception
    {
        proxyPanel.load();
    }

    /* (non-Javadoc)
     * @see com.t4l.swing.SaveablePanel#save()
     */
    public boolean save() throws Exception
    {
        // A read-only panel never saves and reports false, so OK just closes it.
        if (!this.isEnabled()) return false;
        return proxyPanel.save();
    } 
    JDialog dialog;
    
    /** 
     * Constructor initializes the panel layout<br>
     * 
     */
    public ProxyPanel()
    {
        setLayout( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = c.BOTH;
        c.anchor = c.CENTER;
        c.insets = new Insets( 5, 5, 5, 5 );
        add( proxyPanel.getPanel(), c );
        
        c.gridy ++;
        // weighty 0 keeps the extra height in the top row.
        c.weighty = 0;
        c.fill = c.HORIZONTAL;
        
        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setHgap( 6 );
        flowLayout.setAlignment( FlowLayout.RIGHT );
        JPanel buttonRow = new JPanel( flowLayout );
        
        // Editing is allowed only when the non-roaming preferences are writable.
        setEnabled( PreferenceManager.nonroaming.canWrite() );
        if ( !this.isEnabled() ) {
            disablePanel( proxyPanel.getPanel() );
            
            this.add( new JLabel( "You must be an administrator to edit these settings." ), c );
            // Read-only mode offers just OK, since there is nothing to revert or cancel.
            buttonRow.add( ok );
        }
        else {
            buttonRow.add( cancel );
            buttonRow.add( revert );
            buttonRow.add( ok );
        }
        // The buttons go on row 2. Row 1 holds the notice only in read-only mode.
        c.gridy ++;
        add( buttonRow, c );
        
        ok.addActionListener( actionListener );
        cancel.addActionListener( actionListener );
        revert.addActionListener( actionListener );
        
        ok.setDefaultCapable( true );
    }

    /**
     * Iterates all the components of a Container c, recursively
     * invokes setEnabled(false) on each component.
     * @param c Container to disable
     */
    public static void disablePanel( Container c )
    {
        Component[] array = c.getComponents();
        for (int i = 0; i < array.length; i++)
        {
            array[i].setEnabled( false );
            // Every child is disabled, including those nested in sub-containers.
            if ( array[i] instanceof Container ) {
                disablePanel( (Container) array[i] );
            }
        }
    }

    /**
     * Displays the ProxyPanel in a dialog.<br>
     * @param host Parent frame of the dialog
     * @param name Name of the dialog
     * @param modal Indicates whether the dialog blocks input to other windows while it is displayed
     * @return 2 if the dialog was cancelled, otherwise 1
     */
    public int showDialog( JFrame host, String name, boolean modal )
    {
        dialog = new JDialog( host, name, modal );
        dialog.addWindowListener( new WindowAdapter() {
            public void windowClosing( WindowEvent e ) {
                cancelled = true;
            }
        } );
        JPanel contents = this;
        // Enter triggers OK.
        dialog.getRootPane().setDefaultButton( ok );
        dialog.setContentPane( contents );
        dialog.pack();
        WindowManager.centerWindow( dialog );
        
        dialog.show();  
        // For a modal dialog show() blocks, so this reflects the button pressed. Closing the
        // window with the title-bar control counts as cancelled.
        if ( cancelled ) return 2; 
        else return 1;
    }
}
