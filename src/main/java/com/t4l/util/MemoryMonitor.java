package com.t4l.util;

import com.t4l.debug.Debugger;
import com.t4l.window.WindowManager;

import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Once initialized, a memory monitor window is shown whenever
 * Debugger.MEMORY_MASK is set.
 */
public class MemoryMonitor {

	// Just call initialize to make the monitor work.
	public static void initialize() {
		// One window per listener. It is rebuilt, and the old one disposed, whenever the foremost
		// window changes, so the monitor is always owned by the current foremost window.
		Debugger.addStaticChangeListener(new ChangeListener() {
			JWindow window;
			public void stateChanged(ChangeEvent e) {
				if (Debugger.getMask(Debugger.MEMORY_MASK)) {
					if ((window==null) || window.getOwner()!=WindowManager.getForemost()) {
						if (window!=null) {
							window.dispose();
						}

						window = new JWindow(WindowManager.getForemost());
						window.getContentPane().add(new HorizontalMemoryPanel(true));
					}

					window.pack();
					window.show();
				}
				else {
					if (window!=null) {
						window.hide();
					}
				}
			}
		});
	}

	private static long startingTime = System.currentTimeMillis();

    public static float getPercentAvailable() {
        // Integer math in hundredths keeps two decimals. Free 25 of total 100 gives
        // 10000-2500=7500, and 7500/100 gives 75.0.
        long r = 10000 - ((long) 10000*Runtime.getRuntime().freeMemory())/Runtime.getRuntime().totalMemory();

        return r/100.0F; // get percent
    }

    public static long getTotal() {
        return Runtime.getRuntime().totalMemory();
    }

    /**
     * Gets the total memory.
     * Example
     * 		30.2 MB
     */
    public static String getTotalMB() {
        return formatMB(getTotal());
    }

    private static String formatMB(long k) {
        // Truncates to tenths of a megabyte. 31,667,000 bytes gives 316,670,000/1,048,576 = 302,
        // which is shown as "30.2 MB".
        long l = 10*k/1024/1024;
        float r=l;
        r/=10;
        return ""+r+" MB";
    }

    /**
     * Gets the memory in use.
     * Example
     * 		30.2 MB
     */
    public static String getUsedMB() {
        long k = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        return formatMB(k);
    }

    /**
     * Returns a panel containing a memory monitor used by a horizontal
     * layout.
     */
    public static JPanel createHorizontalPanel() {
        return new HorizontalMemoryPanel(false);
    }
}
