/*
 * Stand-in for org.jdesktop.jdic.browser.IWebBrowser of JDIC, a native embedded web browser that
 * this machine cannot have. It only lets the project's code compile: on Linux VisualSWFMember
 * paints its own preview panel, and no browser engine is ever active here.
 */
package org.jdesktop.jdic.browser;

import java.awt.Component;
import java.net.URL;

public interface IWebBrowser
{
  void setURL(URL url);

  Component asComponent();
}
