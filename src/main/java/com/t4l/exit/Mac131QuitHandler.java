package com.t4l.exit;

import com.t4l.OSTricks;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Installs an ExitHandler as the Quit handler of the Mac OS Runtime for Java
 * (MRJ), the interface of the Mac's Java 1.3.1. The MRJ classes are reached
 * by reflection, because other systems don't have them; the constructor
 * throws when they are missing.
 */
public class Mac131QuitHandler implements InvocationHandler {
	final ExitHandler handler;

	public Mac131QuitHandler(ExitHandler handler) throws Exception {
		if (!OSTricks.usingMac)
			throw new UnsupportedOperationException("MRJ is only available on a Mac.");
		this.handler = handler;
		Class utils = Class.forName("com.apple.mrj.MRJApplicationUtils");
		Class quitHandlerType = Class.forName("com.apple.mrj.MRJQuitHandler");
		Object quitHandler = Proxy.newProxyInstance(quitHandlerType.getClassLoader(),
				new Class[] { quitHandlerType }, this);
		Method register = utils.getMethod("registerQuitHandler", new Class[] { quitHandlerType });
		register.invoke(null, new Object[] { quitHandler });
	}

	/**
	 * Receives MRJQuitHandler.handleQuit().
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getName().equals("handleQuit")) {
			handler.exit();
			return null;
		}
		if (method.getName().equals("equals"))
			return Boolean.valueOf(proxy == args[0]);
		if (method.getName().equals("hashCode"))
			return Integer.valueOf(System.identityHashCode(proxy));
		if (method.getName().equals("toString"))
			return "Mac131QuitHandler";
		return null;
	}
}
