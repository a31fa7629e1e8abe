/*
 * Builds a LocalizedDialog around an ImagePanel, with the about text and a session-log link laid
 * over the image and an Unregister button below it. The button shows only while the Debugger's
 * UNREGISTER_MASK is set. The dialog is built once in the constructor and reused.
 * aboutDialogRequested packs it and starts a thread that loads the image lazily, refreshes the
 * registration line and shows the dialog. Mouse and key listeners on the image close the dialog on
 * an ordinary click, and offer hidden paths to the debugger password prompt and to the session
 * log.
 */
package com.t4l.about;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;
import com.t4l.i18n.LocalizedDialog;
import com.t4l.i18n.LocalizedLink;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.SessionManager;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.ImagePanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class provides the simple visual form for the about dialog handler.
 * It shows an image with the about text laid over it and, once registered,
 * a copyright line ("AboutDialogManager.infoCopyright2") formatted with the
 * registration code.
 * 
 **/
/*package*/class SimpleAboutDialogHandler implements AboutDialogHandler
{
	JDialog dialog;
	JFrame host;
	JButton unregisterButton = new JButton( "Unregister" );
	SimpleTextBoxComponent stbc;
	private ChangeListener debuggerListener;

	/**
	 * A two-step gesture: a press with Alt held within 16 pixels of the left edge sets stage 1,
	 * then a press there with Control held asks for the debugger password. Any other press resets
	 * stage to 0, and presses are ignored while debugging is already on.
	 */
	static class ImageMouseListener extends MouseAdapter
	{
		int stage;

		final SimpleAboutDialogHandler handler;

		ImageMouseListener( SimpleAboutDialogHandler handler )
		{
			this.handler = handler;
			stage = 0;
		}

		public void mousePressed( MouseEvent e )
		{
			if ( !Debugger.isDebugging() )
			{
				if ( stage == 0 && e.isAltDown() && e.getX() < 16 )
				{
					stage = 1;
				}
				else if ( stage == 1 && e.isControlDown() && e.getX() < 16 )
				{
					handler.dialog.hide(); // hide the About dialog before asking for the password
					stage = 0;
					Debugger.askPassword( handler.host );
				}
				else
				{
					stage = 0;
				}
			}
		}

		/**
		 * An ordinary click leaves stage at 0, so its release closes the dialog. After the first
		 * Alt-press stage is 1, which keeps the dialog open for the second step.
		 */
		public void mouseReleased( MouseEvent e )
		{
			if ( stage == 0 )
			{
				handler.dialog.hide();
			}
		}
	};

	TrialPeriodRegistrar registrar;
	ImagePanel imagePanel;
	LocalizedString localizedText;

	public SimpleAboutDialogHandler(
	        JFrame host,
	        URL imgSource,
	        TrialPeriodRegistrar registrar,
	        Strings strings,
	        String dialogNameKey,
	        LocalizedString text )
	{
		dialog = new LocalizedDialog( host, strings, dialogNameKey, true );
		this.localizedText = text;
		this.registrar = registrar;
		final LocalizedLink link =
		        new LocalizedLink(
		                Strings.getDefaultStrings(),
		                "AboutDialogManager.OpenSessionLog",
		                null );
		// Opens the file reported by SessionManager through OSTricks. On failure it only prints
		// the absolute path to standard output.
		link.addActionListener(
		        new ActionListener()
		        {
			        public void actionPerformed( ActionEvent e )
			        {
				        boolean result =
				                OSTricks
				                        .openFile( SessionManager.getFile() );
				        if ( !result )
				        {
					        System.out.println( "OSTricks could not open \""
					                + SessionManager.getFile()
					                        .getAbsolutePath() + "\"" );
				        }
			        }
		        } );

		this.host = host;
		JPanel contentPane = new JPanel( new GridBagLayout() );
		GridBagConstraints c1 = new GridBagConstraints();
		c1.gridx = 0;
		c1.gridy = 0;
		c1.weightx = 1;
		c1.weighty = 1;
		c1.fill = GridBagConstraints.NONE;

		imagePanel = new ImagePanel( imgSource )
		{
			// Returning true lets the panel take keyboard focus, which the key listener below
			// needs in order to receive events.
			public boolean isFocusTraversable()
			{
				return true;
			}
		};
		imagePanel.addKeyListener(
		        new KeyListener()
		        {
			        int progress = 0;

			        static final int ACTION_LETTER_L = 76;

			        static final int ACTION_LETTER_G = 71;

			        public void keyTyped( KeyEvent e )
			        {
			        }

			        public void keyPressed( KeyEvent e )
			        {
			        }

			        // Sequence: release L with Ctrl and Alt held to reach 1, then G with both held
			        // to reach 2, then G again with modifiers not checked, which opens the session
			        // log and resets. Any other release resets progress to 0, a modifier's own
			        // release included, so Ctrl and Alt must stay held between the steps.
			        public void keyReleased( KeyEvent e )
			        {
				        if ( progress == 0
				                && e.getKeyCode() == ACTION_LETTER_L
				                && e.isAltDown()
				                && e.isControlDown() )
				        {
					        progress = 1;
				        }
				        else if ( progress == 1
				                && e.getKeyCode() == ACTION_LETTER_G
				                && e.isAltDown()
				                && e.isControlDown() )
				        {
					        progress = 2;
				        }
				        else if ( progress == 2
				                && e.getKeyCode() == ACTION_LETTER_G )
				        {
					        boolean result =
					                OSTricks
					                        .openFile( SessionManager.getFile() );
					        progress = 0;
					        if ( !result )
					        {
						        System.out.println( "OSTricks could not open \""
						                + SessionManager.getFile()
						                        .getAbsolutePath()
						                + "\"" );
					        }
				        }
				        else
				        {
					        progress = 0;
				        }
			        }
		        } );

		contentPane.add( imagePanel, c1 );

		Font f =
		        UIManager.getFont( "Panel.font" );
		SimpleTextBox stb =
		        new SimpleTextBox(
		                f,
		                text.getLocalizedText() + "\n ",
		                Color.black,
		                true );

		c1.insets = new Insets( 4, 4, 4, 4 );
		c1.gridy++;

		// Takes its first visibility from the mask, and the listener below keeps it in step
		// afterwards.
		unregisterButton.setVisible( Debugger.getMask( Debugger.UNREGISTER_MASK ) );
		contentPane.add( unregisterButton, c1 );
		// Without a registrar the button is disabled, because its action listener calls methods on
		// registrar.
		if ( this.registrar == null )
		{
			unregisterButton.setText( "No registrar available." );
			unregisterButton.setEnabled( false );
		}

		debuggerListener =
		        new ChangeListener()
		        {
			        public void stateChanged( ChangeEvent e )
			        {
				        boolean showUnregisterButton =
				                Debugger.getMask( Debugger.UNREGISTER_MASK );
				        // Repacks only when the visibility actually changes, so the dialog resizes
				        // to add or drop the button's row.
				        if ( unregisterButton.isVisible() != showUnregisterButton )
				        {
					        unregisterButton
					                .setVisible( showUnregisterButton );
					        dialog.pack();
				        }
			        }
		        };
		// Registered once for each handler, because it refers to this instance's button and
		// dialog.
		Debugger.addInstanceChangeListener( debuggerListener );

		unregisterButton
		        .addActionListener(
		                new ActionListener()
		                {
			                public void actionPerformed( ActionEvent e )
			                {
				                if ( SimpleAboutDialogHandler.this.registrar
				                        .isRegistered() )
				                {
					                SimpleAboutDialogHandler.this.registrar
					                        .unregister();
					                MessageDialog
					                        .showMessageDialog(
					                                SimpleAboutDialogHandler.this.host,
					                                "Registration information has been removed." );
					                dialog.repaint();
				                }
				                else
				                {
					                MessageDialog
					                        .showMessageDialog(
					                                SimpleAboutDialogHandler.this.host,
					                                "There was no registration information to remove." );
				                }
			                }
		                } );

		imagePanel.setLayout( new GridBagLayout() );
		stb.setHorizontalAlignment( 0.0f );
		this.stbc = new SimpleTextBoxComponent( stb, 300.0f );

		// c1 is reused across two layouts: GridBagLayout copies constraints on each add, so
		// changing c1 afterwards does not move earlier components. By default the image sits at
		// row 0 and the button at row 1 of contentPane. The text then goes at row 2 and column 0
		// inside imagePanel, and the link at row 2 and column 1. If the body constraints are
		// supplied but the link constraints are not, c1 is never advanced to row 2, so the link
		// lands at row 1 and column 1.
		if ( Application.ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS != null )
		{
			imagePanel
			        .add(
			                stbc,
			                Application.ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS );
		}
		else
		{
			c1.insets = new Insets( 6, 6, 6, 6 );
			c1.anchor = GridBagConstraints.SOUTHWEST;
			c1.gridy++;
			c1.fill = GridBagConstraints.HORIZONTAL;
			c1.weightx = 1;
			c1.gridwidth = GridBagConstraints.REMAINDER;
			imagePanel.add( stbc, c1 );
		}

		if ( Application.ABOUT_DIALOG_LINK_CONSTRAINTS != null )
		{
			imagePanel.add(
			        link,
			        Application.ABOUT_DIALOG_LINK_CONSTRAINTS );
		}
		else
		{
			c1.insets = new Insets( 6, 6, 6, 6 );
			c1.fill = GridBagConstraints.NONE;
			c1.weightx = 0;
			c1.gridx++;
			c1.anchor = GridBagConstraints.SOUTHEAST;
			c1.gridwidth = GridBagConstraints.REMAINDER;
			imagePanel.add( link, c1 );
		}

		dialog.getContentPane().add( contentPane );

		imagePanel.addMouseListener( new ImageMouseListener( this ) );
	}

	final void updateRegCode()
	{
		if ( registrar != null && registrar.isRegistered() )
		{
			String regcode = registrar.getCode();

			regcode = registrar.normalize( regcode );

			String t =
			        localizedText.getLocalizedText() + "\n"
			                + getCopyrightLine( regcode );

			stbc.setText( t );
		}
	}

	/**
	 * Tries the key made of the generic key plus "." and the application name, passing regcode as
	 * the argument; for an application named "X" that is "AboutDialogManager.infoCopyright2.X".
	 * Only if that lookup returns null does it fall back to the generic key.
	 */
	private String getCopyrightLine( String regcode )
	{
		String t =
		        Strings.getDefaultStrings().get( new StringBuffer().append( "AboutDialogManager.infoCopyright2." )
		                .append( Application.getApplicationName() )
		                .toString(), regcode );
		if ( t == null )
		{
			t =
			        Strings.getDefaultStrings().get(
			                "AboutDialogManager.infoCopyright2",
			                regcode );
		}
		return t;
	}

	public void aboutDialogRequested()
	{
		// Requests made while the dialog is already showing are ignored.
		if ( !dialog.isVisible() )
		{

			dialog.pack();
			// The dialog is packed once before the thread starts. After the thread's lazy image
			// load and registration update it is packed again, so its size fits the loaded image
			// and the final text before it is placed relative to host and shown.
			Thread aboutLoader =
			        new Thread( "Show About Dialog" )
			        {
				        public void run()
				        {
					        imagePanel.callLazyConstructor();
					        updateRegCode();
					        dialog.invalidate();
					        dialog.validate();
					        dialog.pack();
					        dialog.setResizable( false );
					        dialog.setLocationRelativeTo( host );
					        dialog.setVisible( true );
				        }
			        };
			aboutLoader.start();
		}
	}
}
