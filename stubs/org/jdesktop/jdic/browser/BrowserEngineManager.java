/*
 * Stand-in for org.jdesktop.jdic.browser.BrowserEngineManager of JDIC, a native embedded web
 * browser that this machine cannot have. It only lets the project's code compile: on Linux
 * VisualSWFMember paints its own preview panel, and no browser engine is ever active here.
 */
package org.jdesktop.jdic.browser;

public class BrowserEngineManager
{
  public static final String IE = "Internet Explorer";
  public static final String MOZILLA = "Mozilla";
  public static final String WEBKIT = "WebKit";

  private static BrowserEngineManager instance = new BrowserEngineManager();

  private String activeEngine;

  private BrowserEngineManager()
  {
  }

  public static BrowserEngineManager instance()
  {
    return instance;
  }

  public void setActiveEngine(String engine)
  {
    activeEngine = engine;
  }

  /** No engine can be loaded on this machine. */
  public IBrowserEngine getActiveEngine()
  {
    throw new UnsupportedOperationException("No native browser engine is available: " + activeEngine);
  }
}
