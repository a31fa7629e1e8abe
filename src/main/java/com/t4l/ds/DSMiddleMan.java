/*
 * Checks once, when the class loads, whether the dsj DirectShow library can be used, calling its
 * setup methods through reflection so this class still loads when the library is absent. The
 * static initializer runs evaluate, and isDSJavaWorking reports the result that DSMovieToolkit
 * checks before it is built. Outside Windows the check returns false at once without printing.
 */
package com.t4l.ds;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;

import java.lang.reflect.Method;

/**
 * Does things with reflection so that we can load the DSJavaLibs whether they exist or not.
 */
public class DSMiddleMan {

    /**
     * Set true only after every reflective call below succeeds.
     */
    private static boolean working = false;

    private static String version = null;

    static Class stringClass;

    static {
        evaluate();
    }

    private static void evaluate() {
        working = false;
        if (!OSTricks.usingWindows) {
            return;
        }
        try {
            // A ClassNotFoundException here means the library is absent; it is caught below
            // without printing.
            Class dsEnvironment = Class.forName("de.rennotro.dsj.DSEnvironment");
            
            Method method;
            method = dsEnvironment.getMethod("setSetupPath", 
                    new Class[] { (stringClass==null)?(stringClass=Class.forName("java.lang.String")):stringClass });
            // Both calls are static, so the target is null. The setup path is the roaming
            // preferences folder.
            method.invoke(null, new Object[] { SystemConfiguration.roamingPreferencesFolder });

            method = dsEnvironment.getMethod("unlockDLL", new Class[] { 
                    (stringClass==null)?(stringClass=Class.forName("java.lang.String")):stringClass, long.class, long.class, long.class });
            method.invoke(null, new Object[] { "licensee@licensing.example", new Long(-4120), new Long(1670715), new Long(134149) });
            // Just for giggles:
            method = dsEnvironment.getMethod("getDllVersion", null);
            // The version results are discarded, but an exception from either call still leaves
            // working false.
            method.invoke(null, null);
            method = dsEnvironment.getMethod("getJarVersion", null);
            method.invoke(null, null);

            method = dsEnvironment.getMethod("getVersionInfo", null);
            // Kept only for the status line printed below.
            version = (String) method.invoke(null, null);

            working = true;
        } catch (ClassNotFoundException e) {
            // This was expected - don't bother printing if it happens.
        } catch (Throwable e) {
            // Any other failure prints its stack trace and leaves working false.
            e.printStackTrace();
        }
        System.out.println("DSMiddleMan Reports Working:" + working + " Version:" + version);
    }

    public static boolean isDSJavaWorking() {
        return working;
    }
}
