/*
 * Exercises dsj by hand. main runs testWriting, which writes an AVI of 360 solid colors, each held
 * for about one second at the graph's frame rate, then exits. testCap records from device entry
 * [1][0] for a given number of seconds, and test builds a window whose button does that and exits.
 */
package com.t4l.ds;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.plaf.PrefToolTipUI;
import com.t4l.util.Strings;

import de.rennotro.dsj.DSCapture;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.JavaSourceGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.UIManager;

public class DSTest extends JFrame {

    /**
     * Queried when the class loads, so loading DSTest already needs the library.
     */
    static DSFilterInfo[][] devices = DSCapture.queryDevices();

    private void test() {
        JButton b = new JButton("Record");
        b.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                testCap(5);
                System.exit(0);
            }
        });
        getContentPane().add(b);
        pack();
        setVisible(true);
    }

    public static void main(String[] args) {
        testWriting();
        System.err.println("Finished");
        System.exit(0);
    }

    public static void testCap(int time) {
        File dest = new File("C:\\temp.wav");
        // Fails with an exception if the device table has no entry at [1][0].
        System.out.println("Default device=:" + devices[1][0].getName());
        System.out.println("    " + devices[1][0].getCLSID());
        DSCapture dVC = new DSCapture(4, DSFilterInfo.doNotRender(), false, devices[1][0], null);
        dVC.setCaptureFile(dest.getAbsolutePath(), DSFilterInfo.doNotRender(), DSFilterInfo.doNotRender(), false);
        dVC.record();
        // Recording runs while this thread sleeps one second per step; a time of zero or less
        // stops right after record.
        if (time > 0) {
            for (int i = 0; i < time; i++) {
                System.out.println("..." + i);
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    Thread.yield();
                }
            }
        }
        dVC.stop();
        dVC.dispose();
    }

    /**
     * Sets the Quaqua look and feel on the Mac, otherwise the system look and feel.
     */
    protected static void setLookAndFeel() {
        // Falls back to the system look and feel when not on a Mac or when Quaqua fails to load.
        boolean laf_OK = false;
        if (OSTricks.usingMac) {
            // Use the Quaqua look and feel on the Mac.
            try {
                UIManager.setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
                laf_OK = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (!laf_OK) {
            try {
                String lookAndFeel = UIManager.getSystemLookAndFeelClassName();
                System.out.println("Setting UIManager look and feel to " + lookAndFeel); //NOI18N
                UIManager.setLookAndFeel(lookAndFeel);
            } catch (Throwable ex) {
                System.err.println("Application: Couldn't use the system look and feel: " + ex); //NOI18N
            }
        }
        // Translate these strings.
        UIManager.put("OptionPane.okButtonText", Strings.getDefaultStrings().get("okButton"));

        try {
            // Tooltip setup failures are logged and ignored.
            PrefToolTipUI.initialize();
        } catch (Throwable t) {
            ErrorManager.println(t);
        }
    }

    public static void testWriting() {
        // find file
        File dest = new File("test.avi");
        // Picks the first unused name: test.avi, then test 1.avi, test 2.avi and so on.
        int count = 1;
        while (dest.exists()) {
            dest = new File("test " + (count++) + ".avi");
        }
        testWriting(dest);
    }

    public static void testWriting(File dest) {
        PropertyChangeListener pcl = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
            }
        };
        DSFilterInfo fileInfo = DSFilterInfo.createFileInfo(dest.getAbsolutePath());

        JavaSourceGraph sourceGraph = DSGraph.createJavaSourceGraph(8, 1, 320, 240, 25.0f, dest.getAbsolutePath(), fileInfo, true, pcl);
        float fps = sourceGraph.getFrameRate();

        System.err.println("Framerate = " + fps);

        for (int i = 0; i < 360; i++) {
            // The hue steps once around the color circle in 360 steps.
            Color color = Color.getHSBColor(i / 360.0f, 1, 1);
            Graphics2D g2 = (Graphics2D) sourceGraph.getDrawingSurface();
            g2.setColor(color);
            g2.fillRect(0, 0, 320, 240);
            // Submits each color about one second's worth of times: 25 for fps 25.0, 30 for fps
            // 29.97.
            for (int time = 0; time < fps; time++) {
                sourceGraph.submitFrame();
                sourceGraph.step(1);
            }
        }
        sourceGraph.stop();
        sourceGraph.dispose();
    }
}
