package com.t4l.about;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.t4l.OSTricks;

/**
 * Installs an AboutDialogHandler as the handler of the About item in the Mac
 * application menu, through the Apple Java extensions (Java 1.4.1 and
 * later). The constructor throws when those extensions are not available.
 */
public class Mac141AboutHandler extends ApplicationAdapter
{
	final AboutDialogHandler handler;

	public Mac141AboutHandler( AboutDialogHandler handler )
	{
		if ( !OSTricks.usingMac )
		{
			throw new UnsupportedOperationException( "The Mac application menu is only available on a Mac." );
		}
		this.handler = handler;
		Application application = Application.getApplication();
		application.setEnabledAboutMenu( true );
		application.addApplicationListener( this );
	}

	public void handleAbout( ApplicationEvent e )
	{
		handler.aboutDialogRequested();
		e.setHandled( true );
	}
}
