package com.t4l.about;

import com.t4l.OSTricks;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Installs an AboutDialogHandler as the About handler of the Mac OS Runtime
 * for Java (MRJ), the interface of the Mac's Java 1.3.1. The MRJ classes are
 * reached by reflection; the constructor throws when they are missing.
 */
public class Mac131AboutHandler implements InvocationHandler
{
	final AboutDialogHandler handler;

	public Mac131AboutHandler( AboutDialogHandler handler ) throws Exception
	{
		if ( !OSTricks.usingMac )
		{
			throw new UnsupportedOperationException( "MRJ is only available on a Mac." );
		}
		this.handler = handler;
		Class utils = Class.forName( "com.apple.mrj.MRJApplicationUtils" );
		Class aboutHandlerType = Class.forName( "com.apple.mrj.MRJAboutHandler" );
		Object aboutHandler = Proxy.newProxyInstance( aboutHandlerType.getClassLoader(),
		        new Class[] { aboutHandlerType }, this );
		Method register = utils.getMethod( "registerAboutHandler", new Class[] { aboutHandlerType } );
		register.invoke( null, new Object[] { aboutHandler } );
	}

	/**
	 * Receives MRJAboutHandler.handleAbout().
	 */
	public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
	{
		if ( method.getName().equals( "handleAbout" ) )
		{
			handler.aboutDialogRequested();
			return null;
		}
		if ( method.getName().equals( "equals" ) )
		{
			return Boolean.valueOf( proxy == args[0] );
		}
		if ( method.getName().equals( "hashCode" ) )
		{
			return Integer.valueOf( System.identityHashCode( proxy ) );
		}
		if ( method.getName().equals( "toString" ) )
		{
			return "Mac131AboutHandler";
		}
		return null;
	}
}
