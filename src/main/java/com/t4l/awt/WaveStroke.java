package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.Serializable;

/** A stroke that draws a wavy line along the shape: the path is displaced sideways by a sine
 * wave, and the result is stroked like a BasicStroke.
 */
public class WaveStroke implements Stroke, Serializable {
    private static final long serialVersionUID = 1L;

    final float width, waveLength, amplitude;
    final int cap, join;

    /** Creates a wave whose length is 5 times the width and whose amplitude equals the width. */
    public WaveStroke(float width, int cap, int join) {
        this(width, 5 * width, width, cap, join);
    }

    /**
     * @param waveLength the distance along the path of one full wave.
     * @param amplitude the sideways distance from the path to the crest of a wave.
     * @param cap a BasicStroke CAP constant.
     * @param join a BasicStroke JOIN constant.
     */
    public WaveStroke(float width, float waveLength, float amplitude, int cap, int join) {
        this.width = width;
        this.waveLength = waveLength;
        this.amplitude = amplitude;
        this.cap = cap;
        this.join = join;
    }

    public float getLineWidth() { return width; }
    public float getWaveLength() { return waveLength; }
    public float getWaveAmplitude() { return amplitude; }
    public int getEndCap() { return cap; }
    public int getLineJoin() { return join; }

    public Shape createStrokedShape(Shape s) {
        GeneralPath wave = new GeneralPath();
        // Sample the wave at least 8 times per wave length.
        float step = Math.max(waveLength / 16f, 0.25f);
        PathIterator i = s.getPathIterator(null, Math.min(0.25, step / 4));
        float[] c = new float[6];
        float lastX = 0, lastY = 0, moveX = 0, moveY = 0;
        float distance = 0;
        while (!i.isDone()) {
            int k = i.currentSegment(c);
            if (k == PathIterator.SEG_MOVETO) {
                moveX = lastX = c[0];
                moveY = lastY = c[1];
                distance = 0;
                wave.moveTo(lastX, lastY);
            } else {
                float x = k == PathIterator.SEG_CLOSE ? moveX : c[0];
                float y = k == PathIterator.SEG_CLOSE ? moveY : c[1];
                float dx = x - lastX, dy = y - lastY;
                float length = (float) Math.sqrt(dx * dx + dy * dy);
                if (length > 0) {
                    float nx = -dy / length, ny = dx / length;
                    int n = Math.max(1, (int) Math.ceil(length / step));
                    for (int a = 1; a <= n; a++) {
                        float t = ((float) a) / n;
                        float d = distance + t * length;
                        float offset = (float) (amplitude * Math.sin(2 * Math.PI * d / waveLength));
                        wave.lineTo(lastX + t * dx + nx * offset, lastY + t * dy + ny * offset);
                    }
                    distance += length;
                }
                lastX = x;
                lastY = y;
            }
            i.next();
        }
        return new BasicStroke(width, cap, join).createStrokedShape(wave);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof WaveStroke)) return false;
        WaveStroke w = (WaveStroke) obj;
        return w.width == width && w.waveLength == waveLength && w.amplitude == amplitude && w.cap == cap && w.join == join;
    }

    public int hashCode() {
        return Float.floatToIntBits(width) + 31 * Float.floatToIntBits(waveLength) + 17 * Float.floatToIntBits(amplitude) + cap + join;
    }
}
