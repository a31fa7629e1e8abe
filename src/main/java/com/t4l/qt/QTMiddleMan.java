/*
 * Probes once per run whether the QuickTime Java classes load and a session opens, and caches the
 * results in static fields. Each public query calls initialize(), which runs the probe on the
 * event dispatch thread, directly or through invokeAndWait. The probe sets initialized at its end,
 * so later calls return the cached values. A Windows registry value or a roaming preference can
 * skip the probe, which leaves installed and working false. Classes are looked up by name through
 * reflection, so a missing class sets installed to false instead of failing.
 */
package com.t4l.qt;

import com.t4l.OSTricks;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.win32.registry.Registry;

import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

/**
 * Contains methods that determine whether the QT Java libraries are installed and functioning.
 */
public class QTMiddleMan
{
  private static Class sessionClass = null;
  private static boolean installed = false;
  private static boolean working = false;
  /**
   * Stays -1 unless a session opened and reported its version.
   */
  private static float version = -1.0f;
  private static boolean initialized = false;

  private static Runnable runnable = new Runnable()
  {
    public void run()
    {
      // Guards against a second run if two calls were queued before the first finished.
      if (initialized) return;
      installed = false;
      working = false;
      long startTime = System.currentTimeMillis();
      boolean test = true;

      // The registry is read only on Windows. Any Throwable is ignored and probing continues.
      if (OSTricks.usingWindows)
      {
        try
        {
          String ignoreValue = Registry.get(Registry.HKLM, Registry.PATH_T4L, "IGNOREQTJAVA");
          // Only the exact value "1" skips the probe.
          if (ignoreValue != null && ignoreValue.equals("1"))
          {
            test = false;
            System.out.println("QTMiddleMan Reports: Found registry key to ignore Quicktime initialization.");
          }
        }
        catch(Throwable t)
        {
        }
      }

      if (test && PreferenceManager.roaming.getBoolean("ignoreqtjava",false))
      {
        test = false;
        System.out.println("QTMiddleMan Reports: Found registry key to ignore Quicktime initialization.");
      }

      if (test)
      {
        try
        {

          System.out.println("QTMiddleMan Reports: Opening Quicktime session.");
          sessionClass = Class.forName("quicktime.QTSession");
          // Set as soon as the class loads, even if opening the session fails below.
          installed = true;

          try
          {
            // Null argument arrays select and call the no-parameter static methods.
            Method m = sessionClass.getMethod("open",null);
            m.invoke(null,null);
            m = sessionClass.getMethod("getQTVersion",null);
            Integer versionNumber = (Integer) m.invoke(null,null);

            // Dividing by 16777216 (2^24) makes the highest byte the whole number: 117440512
            // becomes 7.0.
            version = versionNumber.floatValue() / 16777216;
            working = true;
          }
          catch (Throwable t)
          {
            working = false;
          }
        }
        catch (Throwable t)
        {
          installed = false;
        }

        System.out.println("QTMiddleMan Reports: " +
          "installed=" + installed + ", working=" + working + ", internal version #=" + version + ", time=" + (System.currentTimeMillis() - startTime));
      }

      // Set even when the probe was skipped, so it is never retried.
      initialized = true;
    }
  };

  /**
   * Initializes the QuickTime session on the event dispatch thread.
   */
  private static void initialize()
  {
    if (initialized) return;

    if (SwingUtilities.isEventDispatchThread())
    {
      runnable.run();
    }
    else
    {
      try
      {
        // Blocks until the probe has finished on the event thread, so the caller reads settled
        // values.
        SwingUtilities.invokeAndWait(runnable);
      }
      catch (Exception e)
      {
        // On failure both flags are cleared but initialized stays false, so the next query tries
        // again.
        e.printStackTrace();
        working = false;
        installed = false;
      }
    }
  }

  public static boolean isQTJavaInstalled()
  {
    initialize();
    return installed;
  }

  public static boolean isQTJavaWorking()
  {
    initialize();
    return working;
  }

  /** Returns the QuickTime version number, or -1 if it could not be determined. */
  public static float getQTVersion()
  {
    initialize();
    return version;
  }
}
