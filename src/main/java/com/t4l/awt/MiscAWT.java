package com.t4l.awt;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.SecondaryLoop;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.StringTokenizer;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

/** Static helpers for AWT and Swing work shared across the programs:
 * bounds and painting of document objects, image caching to disk, threading,
 * colors, focus rings and panel tinting.
 */
public class MiscAWT {

    /** A component that tintPanel() leaves (with its children) as it is. */
    public static interface Untintable {
    }

    /** The padding, in pixels, added around objects when their controls (handles) are included. */
    private static final int CONTROLS_PADDING = 5;

    /** The padding, in pixels, that the blur of a drop shadow adds on each side. */
    private static final double SHADOW_PADDING = 13;

    /*------------------------------------------------------------------------
      Bounds
      ------------------------------------------------------------------------*/

    /** Returns the union of the bounds of the objects, without shadows, or null if none of them has bounds. */
    public static Rectangle2D getBounds(Object[] objects) {
        return getBounds(objects, null, false, false);
    }

    /** Returns the union of the bounds of the objects, or null if none of them has bounds.
     * @param includeShadow whether active drop shadows are included.
     */
    public static Rectangle2D getBounds(Object[] objects, boolean includeShadow) {
        return getBounds(objects, null, includeShadow, false);
    }

    /** Returns the union of the bounds of the objects, or null if none of them has bounds.
     * @param transform an optional transform applied to the bounds of each object.
     * @param includeShadow whether active drop shadows are included.
     * @param includeControls whether room for the selection handles is included.
     */
    public static Rectangle2D getBounds(Object[] objects, AffineTransform transform, boolean includeShadow, boolean includeControls) {
        if (objects == null) return null;
        Rectangle2D sum = null;
        for (int a = 0; a < objects.length; a++) {
            Rectangle2D r = getObjectBounds(objects[a], includeShadow);
            if (r == null) continue;
            if (transform != null) r = transform.createTransformedShape(r).getBounds2D();
            if (sum == null) {
                sum = new Rectangle2D.Double();
                sum.setRect(r);
            } else {
                sum.add(r);
            }
        }
        if (sum != null && includeControls) {
            sum.setRect(sum.getX() - CONTROLS_PADDING, sum.getY() - CONTROLS_PADDING, sum.getWidth() + 2 * CONTROLS_PADDING, sum.getHeight() + 2 * CONTROLS_PADDING);
        }
        return sum;
    }

    private static Rectangle2D getObjectBounds(Object obj, boolean includeShadow) {
        Rectangle2D r = null;
        if (obj instanceof VisualComponent) {
            r = ((VisualComponent) obj).getBounds();
        } else if (obj instanceof HasBounds) {
            r = ((HasBounds) obj).getBounds();
        } else if (obj instanceof Shape) {
            r = ((Shape) obj).getBounds2D();
        }
        if (r == null) return null;
        r = (Rectangle2D) r.clone();
        if (includeShadow && obj instanceof HasDropShadow && ((HasDropShadow) obj).isShadowActive()) {
            HasDropShadow s = (HasDropShadow) obj;
            double dx = s.getShadowOffset() * Math.cos(s.getShadowTheta() - Math.PI / 2);
            double dy = s.getShadowOffset() * Math.sin(s.getShadowTheta() - Math.PI / 2);
            Rectangle2D shadow = new Rectangle2D.Double(r.getX() - SHADOW_PADDING + dx, r.getY() - SHADOW_PADDING + dy,
                    r.getWidth() + 2 * SHADOW_PADDING, r.getHeight() + 2 * SHADOW_PADDING);
            r.add(shadow);
        }
        return r;
    }

    /** Returns the exact bounds of a shape (curves are measured at their extremes, not at their control points).
     * @param transform an optional transform to apply to the shape first.
     * @param dest the rectangle to store the result in, or null to create one.
     * @throws EmptyShapeException if the shape has no points.
     */
    public static Rectangle2D getBounds(Shape shape, AffineTransform transform, Rectangle2D dest) {
        PathIterator i = shape.getPathIterator(transform);
        double[] c = new double[6];
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        double lastX = 0, lastY = 0, moveX = 0, moveY = 0;
        boolean defined = false;
        double[] e = new double[8];
        while (!i.isDone()) {
            int k = i.currentSegment(c);
            int n = 0;
            if (k == PathIterator.SEG_MOVETO) {
                e[n++] = c[0]; e[n++] = c[1];
                moveX = c[0]; moveY = c[1];
                lastX = c[0]; lastY = c[1];
            } else if (k == PathIterator.SEG_LINETO) {
                e[n++] = c[0]; e[n++] = c[1];
                lastX = c[0]; lastY = c[1];
            } else if (k == PathIterator.SEG_QUADTO) {
                e[n++] = c[2]; e[n++] = c[3];
                double tx = quadExtreme(lastX, c[0], c[2]);
                double ty = quadExtreme(lastY, c[1], c[3]);
                if (tx > 0 && tx < 1) { e[n++] = quad(lastX, c[0], c[2], tx); e[n++] = quad(lastY, c[1], c[3], tx); }
                if (ty > 0 && ty < 1) { e[n++] = quad(lastX, c[0], c[2], ty); e[n++] = quad(lastY, c[1], c[3], ty); }
                lastX = c[2]; lastY = c[3];
            } else if (k == PathIterator.SEG_CUBICTO) {
                e[n++] = c[4]; e[n++] = c[5];
                double[] t = new double[4];
                int tc = cubicExtremes(lastX, c[0], c[2], c[4], t, 0);
                tc = cubicExtremes(lastY, c[1], c[3], c[5], t, tc);
                for (int j = 0; j < tc; j++) {
                    double x = cubic(lastX, c[0], c[2], c[4], t[j]);
                    double y = cubic(lastY, c[1], c[3], c[5], t[j]);
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                }
                lastX = c[4]; lastY = c[5];
            } else if (k == PathIterator.SEG_CLOSE) {
                lastX = moveX; lastY = moveY;
            }
            for (int j = 0; j < n; j += 2) {
                defined = true;
                minX = Math.min(minX, e[j]); maxX = Math.max(maxX, e[j]);
                minY = Math.min(minY, e[j + 1]); maxY = Math.max(maxY, e[j + 1]);
            }
            i.next();
        }
        if (!defined) throw new EmptyShapeException("The shape is empty.");
        if (dest == null) dest = new Rectangle2D.Double();
        dest.setFrame(minX, minY, maxX - minX, maxY - minY);
        return dest;
    }

    private static double quad(double p0, double p1, double p2, double t) {
        return (1 - t) * (1 - t) * p0 + 2 * t * (1 - t) * p1 + t * t * p2;
    }

    /** Returns the t where the derivative of the quadratic is zero, or -1. */
    private static double quadExtreme(double p0, double p1, double p2) {
        double d = p0 - 2 * p1 + p2;
        if (d == 0) return -1;
        return (p0 - p1) / d;
    }

    private static double cubic(double p0, double p1, double p2, double p3, double t) {
        double u = 1 - t;
        return u * u * u * p0 + 3 * t * u * u * p1 + 3 * t * t * u * p2 + t * t * t * p3;
    }

    /** Stores the t values in (0,1) where the derivative of the cubic is zero, starting at index, and returns the new count. */
    private static int cubicExtremes(double p0, double p1, double p2, double p3, double[] dest, int index) {
        // derivative: a*t^2 + b*t + c
        double a = 3 * (-p0 + 3 * p1 - 3 * p2 + p3);
        double b = 6 * (p0 - 2 * p1 + p2);
        double c = 3 * (p1 - p0);
        if (Math.abs(a) < 1e-12) {
            if (b != 0) {
                double t = -c / b;
                if (t > 0 && t < 1) dest[index++] = t;
            }
            return index;
        }
        double det = b * b - 4 * a * c;
        if (det < 0) return index;
        double r = Math.sqrt(det);
        double t1 = (-b + r) / (2 * a);
        double t2 = (-b - r) / (2 * a);
        if (t1 > 0 && t1 < 1) dest[index++] = t1;
        if (t2 > 0 && t2 < 1) dest[index++] = t2;
        return index;
    }

    /** Returns true if outer contains inner, allowing inner to stick out by the tolerance on each side. */
    public static boolean contains(Rectangle2D outer, Rectangle2D inner, float tolerance) {
        return inner.getMinX() >= outer.getMinX() - tolerance && inner.getMinY() >= outer.getMinY() - tolerance
                && inner.getMaxX() <= outer.getMaxX() + tolerance && inner.getMaxY() <= outer.getMaxY() + tolerance;
    }

    /** Rounds each edge of the rectangle to the nearest integer. */
    public static Rectangle round(Rectangle2D r) {
        return round(r, false);
    }

    /** Rounds a rectangle to integer coordinates.
     * @param enclose if true the result is the smallest integer rectangle that contains r;
     * otherwise each edge is rounded to the nearest integer.
     */
    public static Rectangle round(Rectangle2D r, boolean enclose) {
        int x1, y1, x2, y2;
        if (enclose) {
            x1 = (int) Math.floor(r.getMinX());
            y1 = (int) Math.floor(r.getMinY());
            x2 = (int) Math.ceil(r.getMaxX());
            y2 = (int) Math.ceil(r.getMaxY());
        } else {
            x1 = (int) Math.round(r.getMinX());
            y1 = (int) Math.round(r.getMinY());
            x2 = (int) Math.round(r.getMaxX());
            y2 = (int) Math.round(r.getMaxY());
        }
        return new Rectangle(x1, y1, x2 - x1, y2 - y1);
    }

    /*------------------------------------------------------------------------
      Geometry
      ------------------------------------------------------------------------*/

    /** Returns the point mirrored across the vertical center line of r. */
    public static Point2D flipHorizontal(Point2D p, Rectangle2D r) {
        return new Point2D.Double(r.getMinX() + r.getMaxX() - p.getX(), p.getY());
    }

    /** Returns the point mirrored across the horizontal center line of r. */
    public static Point2D flipVertical(Point2D p, Rectangle2D r) {
        return new Point2D.Double(p.getX(), r.getMinY() + r.getMaxY() - p.getY());
    }

    /** Moves p so that the angle of the line from anchor to p is a multiple of angleStep.
     * The distance from the anchor is kept.
     */
    public static void snapPoint(Point2D anchor, Point2D p, double angleStep) {
        double dx = p.getX() - anchor.getX();
        double dy = p.getY() - anchor.getY();
        double distance = Math.sqrt(dx * dx + dy * dy);
        if (distance == 0) return;
        double angle = Math.atan2(dy, dx);
        angle = Math.round(angle / angleStep) * angleStep;
        p.setLocation(anchor.getX() + distance * Math.cos(angle), anchor.getY() + distance * Math.sin(angle));
    }

    /** Returns a copy of the shape moved by (dx, dy). */
    public static Shape translate(Shape shape, double dx, double dy) {
        if (shape == null) return null;
        GeneralPath path = new GeneralPath(shape);
        path.transform(AffineTransform.getTranslateInstance(dx, dy));
        return path;
    }

    /** Returns the paint moved by (dx, dy). Paints that do not depend on position are returned as they are. */
    public static Paint translate(Paint paint, double dx, double dy) {
        if (paint instanceof GradientPaint) {
            GradientPaint g = (GradientPaint) paint;
            Point2D p1 = g.getPoint1();
            Point2D p2 = g.getPoint2();
            return new GradientPaint((float) (p1.getX() + dx), (float) (p1.getY() + dy), g.getColor1(),
                    (float) (p2.getX() + dx), (float) (p2.getY() + dy), g.getColor2(), g.isCyclic());
        } else if (paint instanceof CachingTexturePaint) {
            CachingTexturePaint t = (CachingTexturePaint) paint;
            Rectangle2D r = t.getAnchorRect();
            return new CachingTexturePaint(t.getImage(), new Rectangle2D.Double(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight()));
        } else if (paint instanceof TexturePaint) {
            TexturePaint t = (TexturePaint) paint;
            Rectangle2D r = t.getAnchorRect();
            return new TexturePaint(t.getImage(), new Rectangle2D.Double(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight()));
        } else if (paint instanceof CircularGradientPaintExt) {
            return ((CircularGradientPaintExt) paint).translate(dx, dy);
        }
        return paint;
    }

    /** Reads a shape written as path text: commands "m" (move), "l" (line), "q" (quadratic),
     * "c" (cubic) and "z" (close), each followed by its coordinates, separated by spaces or commas.
     * Upper-case commands are read the same way.
     */
    public static Shape inputShape(String s) {
        GeneralPath path = new GeneralPath();
        StringTokenizer st = new StringTokenizer(s, " ,\t\r\n");
        char command = 0;
        double[] d = new double[6];
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            char c = Character.toLowerCase(token.charAt(0));
            if (c == 'm' || c == 'l' || c == 'q' || c == 'c' || c == 'z') {
                command = c;
                token = token.substring(1);
                if (c == 'z') {
                    path.closePath();
                    if (token.length() == 0) continue;
                }
                if (token.length() == 0) token = st.nextToken();
            }
            int count = command == 'q' ? 4 : (command == 'c' ? 6 : 2);
            if (command == 0 || command == 'z') {
                throw new IllegalArgumentException("Unexpected text \"" + token + "\" in a shape.");
            }
            d[0] = Double.parseDouble(token);
            for (int a = 1; a < count; a++) {
                d[a] = Double.parseDouble(st.nextToken());
            }
            if (command == 'm') {
                path.moveTo((float) d[0], (float) d[1]);
            } else if (command == 'l') {
                path.lineTo((float) d[0], (float) d[1]);
            } else if (command == 'q') {
                path.quadTo((float) d[0], (float) d[1], (float) d[2], (float) d[3]);
            } else {
                path.curveTo((float) d[0], (float) d[1], (float) d[2], (float) d[3], (float) d[4], (float) d[5]);
            }
        }
        return path;
    }

    /*------------------------------------------------------------------------
      Painting objects
      ------------------------------------------------------------------------*/

    /** Paints the objects into a new image exactly as large as their bounds. */
    public static BufferedImage paint(Object[] objects, Color background, boolean includeControls, boolean ignoreTransparency, boolean includeShadow) {
        return paint(objects, background, includeControls, ignoreTransparency, includeShadow, false);
    }

    /** Paints the objects into a new image exactly as large as their bounds.
     * @param background the color to fill the image with first, or null for a transparent image.
     * @param includeControls whether the objects' controls (handles, cursors) are painted.
     * @param ignoreTransparency whether objects are painted fully opaque, whatever their alpha.
     * @param includeShadow whether drop shadows are painted.
     * @param previewMode whether hidden objects are painted too (members then skip their shadow).
     */
    public static BufferedImage paint(Object[] objects, Color background, boolean includeControls, boolean ignoreTransparency, boolean includeShadow, boolean previewMode) {
        float[] alphas = new float[objects.length];
        boolean[] shadows = new boolean[objects.length];
        for (int a = 0; a < objects.length; a++) {
            if (ignoreTransparency && objects[a] instanceof HasTransparency) {
                alphas[a] = ((HasTransparency) objects[a]).getAlpha();
                ((HasTransparency) objects[a]).setAlpha(1);
            }
            if (!includeShadow && objects[a] instanceof HasDropShadow) {
                shadows[a] = ((HasDropShadow) objects[a]).isShadowActive();
                if (shadows[a]) ((HasDropShadow) objects[a]).setShadowActive(false);
            }
        }
        try {
            Rectangle2D r = getBounds(objects, null, includeShadow, includeControls);
            if (r == null) throw new IllegalArgumentException("None of the objects can be painted.");
            Rectangle bounds = round(r, true);
            BufferedImage bi = new BufferedImage(Math.max(1, bounds.width), Math.max(1, bounds.height), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bi.createGraphics();
            if (background != null) {
                g.setColor(background);
                g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
            }
            g.setRenderingHints(VisualComponent.qualityHints);
            g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS,
                    includeControls ? VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE : VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);
            g.translate(-bounds.x, -bounds.y);
            for (int a = 0; a < objects.length; a++) {
                if (objects[a] instanceof VisualMember) {
                    ((VisualMember) objects[a]).paint(g, false, true, previewMode);
                } else if (objects[a] instanceof Paintable) {
                    ((Paintable) objects[a]).paint(g, false);
                }
            }
            g.dispose();
            return bi;
        } finally {
            for (int a = 0; a < objects.length; a++) {
                if (ignoreTransparency && objects[a] instanceof HasTransparency) {
                    ((HasTransparency) objects[a]).setAlpha(alphas[a]);
                }
                if (shadows[a]) ((HasDropShadow) objects[a]).setShadowActive(true);
            }
        }
    }

    /*------------------------------------------------------------------------
      Image caching
      ------------------------------------------------------------------------*/

    /** Identifies the start of a cached image. */
    private static final int CACHE_MAGIC = 0x54344c49;

    /** Writes the image to a new temporary file (deleted when the session ends) and returns the file. */
    public static File cache(BufferedImage image) throws IOException {
        File file = File.createTempFile("cache", ".img");
        file.deleteOnExit();
        cache(image, file);
        return file;
    }

    /** Writes the pixels of one area of the image to a new temporary file and returns the file. */
    public static File cache(BufferedImage image, Rectangle area) throws IOException {
        Rectangle r = area.intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
        return cache(image.getSubimage(r.x, r.y, r.width, r.height));
    }

    /** Writes the image to the file, replacing its contents. */
    public static void cache(BufferedImage image, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            cache(image, out);
        } finally {
            out.close();
        }
    }

    /** Writes the image to the stream (which stays open). uncache() reads it back. */
    public static void cache(BufferedImage image, OutputStream out) throws IOException {
        Deflater deflater = new Deflater();
        DeflaterOutputStream zip = new DeflaterOutputStream(out, deflater);
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(zip));
        int w = image.getWidth();
        int h = image.getHeight();
        data.writeInt(CACHE_MAGIC);
        data.writeInt(w);
        data.writeInt(h);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            image.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                data.writeInt(row[x]);
            }
        }
        data.flush();
        zip.finish();
        deflater.end();
        out.flush();
    }

    /** Reads an image written by cache().
     * @param dest an image to read the pixels into if it has the same size, or null.
     * @param key a name for the image, used in error messages.
     * @return dest, or a new image if dest was null or of another size.
     */
    public static BufferedImage uncache(BufferedImage dest, File file, String key) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return uncache(dest, in, key);
        } catch (IOException e) {
            IOException e2 = new IOException("The cached image " + (key == null ? file.getName() : "\"" + key + "\"") + " could not be read: " + e.getMessage());
            e2.initCause(e);
            throw e2;
        } finally {
            in.close();
        }
    }

    /** Reads an image written by cache() from the stream, which stays open. */
    public static BufferedImage uncache(BufferedImage dest, InputStream in, String key) throws IOException {
        return uncache(dest, in, key, false);
    }

    /** Reads an image written by cache() from the stream.
     * @param closeStream whether the stream is closed afterwards.
     */
    public static BufferedImage uncache(BufferedImage dest, InputStream in, String key, boolean closeStream) throws IOException {
        try {
            DataInputStream data = new DataInputStream(new BufferedInputStream(new InflaterInputStream(in)));
            if (data.readInt() != CACHE_MAGIC) {
                throw new IOException("The data " + (key == null ? "" : "for \"" + key + "\" ") + "is not a cached image.");
            }
            int w = data.readInt();
            int h = data.readInt();
            if (dest == null || dest.getWidth() != w || dest.getHeight() != h) {
                dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            }
            int[] row = new int[w];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    row[x] = data.readInt();
                }
                dest.setRGB(0, y, w, 1, row, 0, w);
            }
            return dest;
        } finally {
            if (closeStream) in.close();
        }
    }

    /*------------------------------------------------------------------------
      Threads
      ------------------------------------------------------------------------*/

    /** Runs r in the event dispatch thread: directly if this is that thread.
     * @param wait whether to block until r has run.
     */
    public static void runInEventDispatchThread(boolean wait, Runnable r) {
        runInEventDispatchThread(wait, false, r);
    }

    /** Runs r in the event dispatch thread.
     * @param wait whether to block until r has run.
     * @param queueInEventThread whether r is queued even when this is already the event dispatch thread.
     */
    public static void runInEventDispatchThread(boolean wait, boolean queueInEventThread, Runnable r) {
        if (EventQueue.isDispatchThread()) {
            if (queueInEventThread) {
                EventQueue.invokeLater(r);
            } else {
                r.run();
            }
        } else if (wait) {
            try {
                EventQueue.invokeAndWait(r);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                if (t instanceof RuntimeException) throw (RuntimeException) t;
                if (t instanceof Error) throw (Error) t;
                throw new RuntimeException(t);
            }
        } else {
            EventQueue.invokeLater(r);
        }
    }

    /** Runs r outside the event dispatch thread without waiting for it. */
    public static void runOffEventDispatchThread(boolean newThread, Runnable r) {
        runOffEventDispatchThread(newThread, false, r);
    }

    /** Runs r outside the event dispatch thread.
     * @param newThread whether r always gets its own thread; otherwise it runs directly when this is not the event dispatch thread.
     * @param wait whether to block until r has run. In the event dispatch thread, events keep
     * being dispatched while waiting.
     */
    public static void runOffEventDispatchThread(boolean newThread, boolean wait, final Runnable r) {
        if (!newThread && !EventQueue.isDispatchThread()) {
            r.run();
            return;
        }
        if (!wait) {
            new Thread(r, "Background Runnable").start();
            return;
        }
        final Throwable[] error = new Throwable[1];
        if (EventQueue.isDispatchThread()) {
            final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            Thread t = new Thread("Background Runnable") {
                public void run() {
                    try {
                        r.run();
                    } catch (Throwable e) {
                        error[0] = e;
                    } finally {
                        loop.exit();
                    }
                }
            };
            t.start();
            loop.enter();
        } else {
            Thread t = new Thread("Background Runnable") {
                public void run() {
                    try {
                        r.run();
                    } catch (Throwable e) {
                        error[0] = e;
                    }
                }
            };
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        if (error[0] instanceof RuntimeException) throw (RuntimeException) error[0];
        if (error[0] instanceof Error) throw (Error) error[0];
    }

    /*------------------------------------------------------------------------
      Components
      ------------------------------------------------------------------------*/

    /** Gives all the components the same preferred size: the largest width and height among them. */
    public static void equalizeButtons(JComponent[] c) {
        int w = 0, h = 0;
        for (int a = 0; a < c.length; a++) {
            if (c[a] == null) continue;
            c[a].setPreferredSize(null);
            Dimension d = c[a].getPreferredSize();
            w = Math.max(w, d.width);
            h = Math.max(h, d.height);
        }
        for (int a = 0; a < c.length; a++) {
            if (c[a] == null) continue;
            Dimension d = new Dimension(w, h);
            c[a].setPreferredSize(d);
            c[a].setMinimumSize(d);
        }
    }

    /** Enables or disables a component and everything inside it. */
    public static void setEnabled(Container c, boolean b) {
        setEnabled(c, b, new Component[0]);
    }

    /** Enables or disables everything inside a container except the given components, which stay enabled.
     * The container itself stays enabled, so that the exceptions can still be used.
     */
    public static void setEnabled(Container c, boolean b, Component[] exceptions) {
        if (exceptions.length == 0) c.setEnabled(b);
        Component[] children = c.getComponents();
        for (int a = 0; a < children.length; a++) {
            if (contains(exceptions, children[a])) {
                children[a].setEnabled(true);
                continue;
            }
            children[a].setEnabled(b);
            if (children[a] instanceof Container) {
                setEnabled((Container) children[a], b, exceptions);
            }
        }
    }

    private static boolean contains(Component[] array, Component c) {
        for (int a = 0; a < array.length; a++) {
            if (array[a] == c) return true;
        }
        return false;
    }

    /** Enables or disables the items of the menu (and its submenus) that use the given action. */
    public static void setEnabled(JMenu menu, Action action, boolean b) {
        for (int a = 0; a < menu.getItemCount(); a++) {
            JMenuItem item = menu.getItem(a);
            if (item == null) continue;
            if (item instanceof JMenu) {
                setEnabled((JMenu) item, action, b);
            } else if (item.getAction() == action) {
                item.setEnabled(b);
            }
        }
    }

    /** Adds the listener to every item of the menu and its submenus. */
    public static void addActionListener(JMenu menu, ActionListener listener) {
        for (int a = 0; a < menu.getItemCount(); a++) {
            JMenuItem item = menu.getItem(a);
            if (item == null) continue;
            if (item instanceof JMenu) {
                addActionListener((JMenu) item, listener);
            } else {
                item.addActionListener(listener);
            }
        }
    }

    /** Sets the background of the component and of the panels, toolbars and small controls inside it.
     * Components that implement Untintable are skipped, with everything inside them.
     */
    public static void tintPanel(JComponent c, Color color) {
        tint(c, color);
    }

    private static void tint(Component c, Color color) {
        if (c instanceof Untintable) return;
        if (c instanceof JPanel || c instanceof JToolBar || c instanceof JViewport || c instanceof JCheckBox
                || c instanceof JRadioButton || c instanceof JSlider) {
            c.setBackground(color);
        }
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int a = 0; a < children.length; a++) {
                tint(children[a], color);
            }
        }
    }

    /** Sets the font size of the container and of everything inside it. */
    public static void setFontSize(Container c, int size, boolean bold) {
        Font f = c.getFont();
        if (f != null) {
            c.setFont(f.deriveFont(bold ? Font.BOLD : Font.PLAIN, (float) size));
        }
        Component[] children = c.getComponents();
        for (int a = 0; a < children.length; a++) {
            if (children[a] instanceof Container) {
                setFontSize((Container) children[a], size, bold);
            } else if (children[a].getFont() != null) {
                children[a].setFont(children[a].getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN, (float) size));
            }
        }
    }

    /** Returns the Frame that contains the component, or null. */
    public static Frame getFrameAncestor(Component c) {
        while (c != null && !(c instanceof Frame)) {
            if (c instanceof Window && ((Window) c).getOwner() != null) {
                c = ((Window) c).getOwner();
            } else {
                c = c.getParent();
            }
        }
        return (Frame) c;
    }

    /** Returns the size of the font that dialogs use. */
    public static float getDialogFontSize() {
        Font f = UIManager.getFont("Label.font");
        if (f == null) return 12;
        return f.getSize2D();
    }

    /*------------------------------------------------------------------------
      Colors
      ------------------------------------------------------------------------*/

    /** Returns the panel background color, slightly darkened. */
    public static Color getDarkenedBackgroundColor() {
        Color c = getColor("Panel.background", new Color(238, 238, 238));
        return blendColors(c, Color.black, .07f);
    }

    /** Returns the UIManager color for the key, or the default if there is none. */
    public static Color getColor(String key, Color defaultColor) {
        Color c = UIManager.getColor(key);
        if (c == null) return defaultColor;
        return new Color(c.getRGB(), true);
    }

    /** Returns the system color as a plain Color, or the default if there is none. */
    public static Color getColor(SystemColor c, Color defaultColor) {
        if (c == null) return defaultColor;
        return new Color(c.getRGB(), true);
    }

    /** Returns c1 mixed with c2: a fraction of 0 gives c1, and 1 gives c2. */
    public static Color blendColors(Color c1, Color c2, float fraction) {
        float f1 = 1 - fraction;
        return new Color((int) (c1.getRed() * f1 + c2.getRed() * fraction + .5f),
                (int) (c1.getGreen() * f1 + c2.getGreen() * fraction + .5f),
                (int) (c1.getBlue() * f1 + c2.getBlue() * fraction + .5f),
                (int) (c1.getAlpha() * f1 + c2.getAlpha() * fraction + .5f));
    }

    /** Returns the opposite color (each channel subtracted from 255), with the same alpha. */
    public static Color invert(Color c) {
        return new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue(), c.getAlpha());
    }

    /** Returns the color as six upper-case hex digits, like "FF8000". */
    public static String RGBtoHex(Color c) {
        String s = Integer.toHexString(c.getRGB() & 0xffffff).toUpperCase();
        while (s.length() < 6) s = "0" + s;
        return s;
    }

    /** Returns the color of a pixel on the screen, or null if the screen cannot be read. */
    public static Color getScreenPixelColor(int x, int y) {
        try {
            return new Robot().getPixelColor(x, y);
        } catch (AWTException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /** Returns the color focus rings are painted in, with the given alpha (0 to 1). */
    public static Color getFocusColor(float alpha) {
        Color c = UIManager.getColor("Focus.color");
        if (c == null) c = new Color(64, 128, 255);
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) (255 * alpha + .5f));
    }

    /*------------------------------------------------------------------------
      Focus rings
      ------------------------------------------------------------------------*/

    public static void paintFocus(Graphics2D g, Shape shape) {
        paintFocus(g, shape, false);
    }

    /** Paints a focus ring around the shape in the focus color.
     * @param heavy whether the ring is wider.
     */
    public static void paintFocus(Graphics2D g, Shape shape, boolean heavy) {
        paintFocus(g, shape, getFocusColor(1), heavy);
    }

    /** Paints a soft ring around the outside of the shape: several strokes, widest and faintest first. */
    public static void paintFocus(Graphics2D g, Shape shape, Color color, boolean heavy) {
        Paint oldPaint = g.getPaint();
        Stroke oldStroke = g.getStroke();
        Object oldAA = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int steps = heavy ? 5 : 3;
        for (int a = steps; a >= 1; a--) {
            float alpha = color.getAlpha() / 255f * (steps + 1 - a) / (steps + 1);
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) (255 * alpha * .6f)));
            g.setStroke(new BasicStroke(2 * a, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(shape);
        }
        g.setPaint(oldPaint);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA);
    }

    /*------------------------------------------------------------------------
      Text
      ------------------------------------------------------------------------*/

    /** Returns the plain text of a String, AttributedString, CharacterIterator, Document or char array.
     * Anything else gives its toString(), and null gives "".
     */
    public static String getString(Object obj) {
        if (obj == null) return "";
        if (obj instanceof String) return (String) obj;
        if (obj instanceof AttributedString) return getString(((AttributedString) obj).getIterator());
        if (obj instanceof CharacterIterator) {
            CharacterIterator i = (CharacterIterator) obj;
            StringBuffer sb = new StringBuffer(i.getEndIndex() - i.getBeginIndex());
            for (char c = i.first(); c != CharacterIterator.DONE; c = i.next()) {
                sb.append(c);
            }
            return sb.toString();
        }
        if (obj instanceof Document) {
            Document d = (Document) obj;
            try {
                return d.getText(0, d.getLength());
            } catch (BadLocationException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
        if (obj instanceof char[]) return new String((char[]) obj);
        return obj.toString();
    }

    private static RTFEditorKit rtfEditorKit;

    /** Returns a shared RTFEditorKit. */
    public static synchronized RTFEditorKit getRTFEditorKit() {
        if (rtfEditorKit == null) rtfEditorKit = new RTFEditorKit();
        return rtfEditorKit;
    }
}
