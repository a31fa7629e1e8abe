/*
 * Wraps a dsj DSCapture graph as a video capture source. getSetupError must run first: it queries
 * the devices once, builds the capture graph, and returns null. startPreviewing and
 * getPlaythroughImage use that graph, and getPlaythroughImage returns null while it is unset.
 * isRecording returns false and stopRecording returns null.
 */
package com.t4l.ds;

import com.t4l.animation.AbstractVideoCapture;

import de.rennotro.dsj.DSCapture;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;

public class DSVideoCapture extends AbstractVideoCapture {

    private DSFilterInfo[][] dsi;
    /**
     * Built in getSetupError and cast to DSCapture wherever it is used.
     */
    private DSFiltergraph dsfg;
    DSCapture.CaptureDevice vcd;

    /* (non-Javadoc)
     * @see com.t4l.animation.AbstractVideoCapture#dispose()
     */
    public void dispose() {
        if (dsfg != null) {
            dsfg.dispose();
        }
    }

    /* (non-Javadoc)
     * @see com.t4l.animation.AbstractVideoCapture#getPlaythroughImage()
     */
    public BufferedImage getPlaythroughImage() {
        if (dsfg == null) {
            return null;
        }
        return ((DSCapture) dsfg).getImage();
    }

    /* (non-Javadoc)
     * @see com.t4l.animation.AbstractVideoCapture#getSetupError(java.awt.Dimension)
     */
    public String getSetupError(Dimension videoSize) {
        // The device list is queried once and reused by later calls.
        if (dsi == null) {
            dsi = DSCapture.queryDevices();
        }

        // Any failure here surfaces as an exception, not as a returned message.
        dsfg = new DSCapture(0, dsi[0][1], false, DSFilterInfo.doNotRender(), null);
        return null;
    }

    /* (non-Javadoc)
     * @see com.t4l.animation.AbstractVideoCapture#isRecording()
     */
    public boolean isRecording() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.t4l.animation.AbstractVideoCapture#startPreviewing()
     */
    public void startPreviewing() throws Exception {
        ((DSCapture) dsfg).getActiveVideoDevice().activate();
    }

    /* (non-Javadoc)
     * @see com.t4l.animation.AbstractVideoCapture#startRecording()
     */
    public void startRecording() throws Exception {
    }

    /* (non-Javadoc)
     * @see com.t4l.animation.AbstractVideoCapture#stopPreviewing()
     */
    public void stopPreviewing() throws Exception {
    }

    /* (non-Javadoc)
     * @see com.t4l.animation.AbstractVideoCapture#stopRecording()
     */
    public File stopRecording() throws Exception {
        return null;
    }
}
