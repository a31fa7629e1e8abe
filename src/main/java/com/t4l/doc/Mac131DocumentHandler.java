/*
 * Builds a dynamic proxy for the MRJ open-document handler interface and registers it with
 * MRJApplicationUtils, so files the system asks to open reach the DocumentOpener. A handleOpenFile
 * call with one File argument is forwarded to the opener. The proxy answers equals, hashCode and
 * toString by identity, and returns null for any other method. Class.forName, getMethod or invoke
 * fail where the MRJ classes are missing, and the constructor passes that failure on.
 */
package com.t4l.doc;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Passes the open-document requests of Mac OS X Java 1.3.1 (through
 * com.apple.mrj.MRJApplicationUtils) to a DocumentOpener. The MRJ classes are
 * reached by reflection, so constructing it fails where they are missing.
 */
public class Mac131DocumentHandler {
	final DocumentOpener opener;

	public Mac131DocumentHandler(DocumentOpener opener) throws Exception {
		this.opener = opener;
		Class handlerType = Class.forName("com.apple.mrj.MRJOpenDocumentHandler");
		Class utils = Class.forName("com.apple.mrj.MRJApplicationUtils");
		Object handler = Proxy.newProxyInstance(handlerType.getClassLoader(), new Class[] { handlerType }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("handleOpenFile") && args != null && args.length == 1) {
					if (args[0] instanceof File) {
						Mac131DocumentHandler.this.opener.openDocument((File) args[0]);
					}
					return null;
				} else if (name.equals("equals") && args != null && args.length == 1) {
					return Boolean.valueOf(proxy == args[0]);
				} else if (name.equals("hashCode")) {
					return Integer.valueOf(System.identityHashCode(proxy));
				} else if (name.equals("toString")) {
					return "Mac131DocumentHandler[" + Mac131DocumentHandler.this.opener + "]";
				}
				return null;
			}
		});
		// Registration comes last, after the opener is stored, so a request that arrives at once
		// already finds it set.
		utils.getMethod("registerOpenDocumentHandler", new Class[] { handlerType }).invoke(null, new Object[] { handler });
	}
}
