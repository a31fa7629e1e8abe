/*
 * Represents an embedded SWF movie as a visual member whose state lives in keyed values (bounds
 * shape, source file, preview image, looping flag) and transient values (cached preview file, live
 * component). setSourceFile parses the movie, finds an early frame that has placed objects,
 * renders it into a preview and seeds the bounds. Every geometry operation only rewrites the
 * bounds rectangle. Painting stretches the preview into the bounds and adds an overlay badge and a
 * border. getHeavyweightComponent lazily builds either a panel that repaints the preview or a
 * browser showing the movie. XML output and HTML export both copy the source file into a resource
 * manager under a unique name.
 */
package com.t4l.visual;

import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSPlaceObject;
import com.flagstone.transform.FSPlaceObject2;
import com.flagstone.transform.FSShowFrame;
import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swf.SWFRenderer;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;

import org.jdesktop.jdic.browser.BrowserEngineManager;
import org.jdesktop.jdic.browser.IWebBrowser;

public class VisualSWFMember extends HeavyweightVisualMember implements
        Serializable {

    // ========================================================================================
    // STATIC CONSTANTS
    // ========================================================================================

    public static final String BOUNDS_KEY = "bounds"; // returns java.awt.Shape

    /**
     * setSourceFile also records the preview and, if the bounds are missing, the bounds. Writing
     * only this key leaves both of those stale.
     */
    public static final String SOURCE_FILE_KEY = "src_file"; // VisualSWFMember.setSourceFile() updates most
    // keys...don't use setValue() to put values directly

    public static final String PREVIEW_KEY = "preview_image";

    /**
     * Key passed to cache() along with the preview. getPreview reloads through uncache when the
     * in-memory preview is null but this key has a value.
     */
    public static final String PREVIEW_FILE = "preview_file";

    /**
     * Holds a Boolean; when absent, isLooping reports true.
     */
    public static final String LOOPING_KEY = "looping";

    /**
     * Transient key for the lazily built component. assign clears it so that copies never share
     * one.
     */
    private static final String HEAVYWEIGHT_COMPONENT = "HEAVYWEIGHT_COMPONENT";

    /**
     * Written first by writeObject; readObject reads it and discards it.
     */
    private static final float version = 1.0f;

    // ========================================================================================
    // CONSTRUCTORS
    // ========================================================================================

    public VisualSWFMember(final VisualSWFMember other) {
        // Copies state through assign, which also leaves this copy without a component.
        this.assign(other);
    }

    /**
     * Throws when the movie cannot be parsed or rendered into a preview.
     */
    public VisualSWFMember(File swfFile) {
        if (!this.setSourceFile(swfFile))
            throw new IllegalArgumentException("Unable to read movie: " + swfFile);
    }

    /**
     * Records the file before parsing, so the key holds the file even when parsing fails and false
     * is returned. Any Throwable from parsing or rendering is printed and reported as false.
     */
    protected boolean setSourceFile(File swfFile) {
        setValue(SOURCE_FILE_KEY, swfFile);
        try {
            FSMovie movie = new FSMovie(swfFile.getAbsolutePath());
            FSBounds bounds = movie.getFrameSize();

            float width = bounds.getWidth();
            float height = bounds.getHeight();

            // The frame size is in twips, 20 per pixel; for example, 11000 by 8000 twips gives 550
            // by 400.
            width = width / 20;
            height = height / 20;

            Vector displayList = getDisplayList(movie);

            // Adding 0.5 before truncating rounds to the nearest pixel, so 99.6 becomes 100.
            int w = (int) (width + 0.5f);
            int h = (int) (height + 0.5f);

            AffineTransform initialTransform = new AffineTransform();
            // If either side is under 100 pixels, both the image size and the drawing transform
            // are scaled by 20. For example, a 40 by 30 movie gets an 800 by 600 preview, and,
            // when no bounds exist yet, 800 by 600 bounds as well.
            if ((w < 100) || (h < 100)) {
                w *= 20;
                h *= 20;
                initialTransform = new AffineTransform(20, 0, 0, 20, 0, 0); // swf
                                                                            // uses
                                                                            // TWIP
                                                                            // units
            }

            BufferedImage image = new BufferedImage(w, h,
                    BufferedImage.TYPE_INT_RGB);

            Graphics2D g = image.createGraphics();
            g.transform(initialTransform);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            // Only the display list trimmed to the chosen frame is rendered.
            SWFRenderer.render(displayList, new Dimension(w, h), g);

            g.dispose();

            // set up the default values
            if (this.getValue(BOUNDS_KEY) == null) {
                setValue(BOUNDS_KEY, new Rectangle2D.Float(0f,
                        0f, (float) w, (float) h));
            }

            setPreview(image);
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Counts show-frame markers and checks frames 1, 6, 11 and so on. The list is cut just after
     * the first checked marker reached once any place-object tag has been seen. For example, if
     * the first placement is in frame 3, frame 1 fails and the marker of frame 6 ends the list. If
     * no checked frame qualifies, the whole list is kept.
     */
    private Vector getDisplayList(FSMovie m) {
        // try to find the first interesting spot in the movie.
        int showFrame = 1;
        final ArrayList displayList = m.getObjects();
        int displayEnd = displayList.size() - 1;
        boolean hasPlaceObject = false;
        int showFrameIndexCount = 0;
        for (int i = 0; i < displayList.size(); ++i) {
            Object o = displayList.get(i);
            if (o instanceof FSShowFrame) {
                showFrameIndexCount++;
                if (showFrameIndexCount == showFrame) {
                    if (hasPlaceObject) {
                        displayEnd = i; // we found something interesting to look
                                        // at!
                        break;
                    }
                    else {
                        showFrame += 5; // every 5 frames ...
                    }
                }
            }
            if ((o instanceof FSPlaceObject) || (o instanceof FSPlaceObject2)) {
                hasPlaceObject = true;
            }
        }

        final Vector newDisplayList = new Vector();

        // The end of subList is exclusive, so displayEnd + 1 keeps the chosen marker itself.
        newDisplayList.addAll(displayList.subList(0, displayEnd + 1));
        return newDisplayList;
    }

    /**
     * Keeps the preview as a value and also hands it to cache() under the PREVIEW_FILE key.
     */
    protected void setPreview(BufferedImage preview) {
        setValue(PREVIEW_KEY, preview);
        this.cache(preview, PREVIEW_FILE);
    }

    // ========================================================================================
    // IO
    // ========================================================================================

    public VisualSWFMember(final XMLTag tag, final Hashtable resources,
            Cancellable cancel) {
        // Loads the keys from XML, then replaces the resource name stored in "file" with the real
        // file looked up in resources. Cancellation is checked before and after the work.
        super();

        if ((cancel != null) && cancel.isCancelled())
            throw new UserCancelledException();
        this.loadKeys(tag, resources);

        // The lock is lifted while values are rewritten and restored at the end, on the normal
        // path.
        boolean locked = this.isLocked();
        this.setLocked(false);

        String srcFileResource = (String) getValue("file");

        // Clearing "file" means the key exists only while outputXML runs.
        this.setValue("file", null);

        URL srcFileURL = (URL) resources.get(srcFileResource);

        File source = MiscFile.getFile(srcFileURL);
        // Construction fails only when the movie is unreadable and no bounds came from the XML;
        // such a member can still exist without a fresh preview.
        if (!this.setSourceFile(source) && (this.getValue(BOUNDS_KEY) == null))
            throw new IllegalArgumentException("Unable to read movie: " + source);

        this.setLocked(locked);
        if ((cancel != null) && cancel.isCancelled())
            throw new UserCancelledException();
    }

    /**
     * Registers the source file as a resource. It then puts the returned unique name into "file"
     * just long enough for the superclass to write it, and removes it again.
     */
    public void outputXML(final PrintStream out, final String offset,
            final ResourceManager manager) {
        // determine what the name of the resource should be.
        String name = this.getName();
        // The .swf suffix is added unless one is already present in any case, so "Intro" becomes
        // "Intro.swf" while "a.SWF" stays as it is.
        if (!name.toLowerCase().endsWith(".swf")) {
            name = name + ".swf";
        }

        final String fname = manager.addUniqueResource(name,
                new ResourceWriter() {
                    @Override
                    public boolean isComparable() {
                        return true;
                    }

                    public void outputResource(OutputStream fileOut)
                            throws java.io.IOException {
                        // The source file is read when the resource is written, not when it is
                        // registered.
                        File sourceFile = (File) VisualSWFMember.this
                                .getValue(SOURCE_FILE_KEY);
                        MiscIO
                                .writeFileToOutputStream(sourceFile,
                                        fileOut);
                    }
                });
        this.setValue("file", fname);

        super.outputXML(out, offset, manager);

        this.setValue("file", null);
    }

    /**
     * Copies the member state, the bounds, the source file and the cached preview file reference.
     * It never copies the live component.
     */
    public void assign(Object other) {
        final VisualSWFMember swf = (VisualSWFMember) other;
        super.assignMember(swf, false);

        // getBounds2D of a rectangle returns a new rectangle, so later edits here do not move the
        // other member.
        Rectangle2D r = ((Shape) swf.getValue(BOUNDS_KEY)).getBounds2D();

        setValue(BOUNDS_KEY, r);
        setValue(SOURCE_FILE_KEY, swf.getValue(SOURCE_FILE_KEY));

        this.setTransientValue(PREVIEW_FILE, swf
                .getTransientValue(PREVIEW_FILE));

        this.setTransientValue(HEAVYWEIGHT_COMPONENT, null); // ensure that the
                                                             // component is
                                                             // not shared
                                                             // between
                                                             // VisualSWFMember
                                                             // objects.
        this.setTransientValue("vcp_heavyweight_added",
                null);

    }

    /**
     * Both flags are ignored; the result is the bounds rectangle.
     */
    public Rectangle2D getBounds(boolean withrotation, boolean considerStroke) {
        Shape s = (Shape) this.getValue(BOUNDS_KEY);
        Rectangle2D r = s.getBounds2D();

        return r;
    }

    public Shape getMemberOutline(boolean considerStroke) {
        Shape s = (Shape) this.getValue(BOUNDS_KEY);
        Rectangle2D r = s.getBounds2D();

        return r;
    }

    /**
     * @see com.t4l.visual.HeavyweightVisualMember#getHeavyweightComponent()
     */
    public Component getHeavyweightComponent() {
        // Built on first use and stored as a transient value, so repeated calls return the same
        // component. Linux gets a painted panel; other systems get a browser.
        Component lightweightDelegate = (Component) this
                .getTransientValue(HEAVYWEIGHT_COMPONENT);

        if (lightweightDelegate == null) {
            try {
                if (OSTricks.usingLinux) {
                    lightweightDelegate = getPanelComponent();
                }
                else {
                    lightweightDelegate = getBrowserComponent();
                }
                this.setTransientValue(HEAVYWEIGHT_COMPONENT,
                        lightweightDelegate);
            } catch (MalformedURLException ex) {
                // Wrapped in an unchecked exception, keeping the URL error as its cause, because
                // this method declares none.
                RuntimeException rte = new RuntimeException();
                rte.initCause(ex);
                throw rte;
            }
        }

        return lightweightDelegate;
    }

    /**
     * Chooses a browser engine by operating system, points it at the source file's URL and wraps
     * its component in a heavyweight container. An unrecognised system throws.
     */
    private Component getBrowserComponent() throws MalformedURLException {
        File srcFile = (File) this.getValue(VisualSWFMember.SOURCE_FILE_KEY);

        URL srcFileURL = srcFile.toURL();

        // pick the browser engine for this OS
        BrowserEngineManager bem = BrowserEngineManager.instance();
        if (OSTricks.usingWindows) {
            bem.setActiveEngine(BrowserEngineManager.IE);
        }
        else if (OSTricks.usingLinux) {
            bem.setActiveEngine(BrowserEngineManager.MOZILLA);
        }
        else if (OSTricks.usingMac) {
            bem.setActiveEngine(BrowserEngineManager.WEBKIT);
        }
        else {
            throw new RuntimeException("Unknown OS");
        }

        IWebBrowser wb = bem.getActiveEngine().getWebBrowser(); // Get the
                                                                // webBrowser
        wb.setURL(srcFileURL);
        Component lightweightComponent = wb.asComponent();

        Component lightweightDelegate = new HeavyweightContainer(
                lightweightComponent);
        return lightweightDelegate;
    }

    private JPanel getPanelComponent() {
        // Paints the preview and the overlay scaled from the member bounds onto the panel's own
        // bounds, then restores the graphics transform.
        JPanel panel = new JPanel() {
            int i = 0;

            @Override
            public void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D) g;
                Rectangle dest = this.getBounds();

                Rectangle2D r = VisualSWFMember.this.getBounds();

                System.out.println(dest);
                System.out.println(r);

                // Maps the member bounds rectangle onto the panel rectangle.
                AffineTransform t = AffineTransformUtils.createTransform(r,
                        dest);

                AffineTransform af = g2d.getTransform();

                System.out.println(t);
                g2d.transform(t);

                VisualSWFMember.this.paintSWFPreview(g2d);
                VisualSWFMember.this.paintSWFOverlay(g2d);

                g2d.setTransform(af);
            }
        };

        return panel;
    }

    public GeneralPath getMemberOutline(boolean considerStroke,
            GeneralPath path) {
        // A given path is reset and reused; otherwise a new one is made. The bounds corners are
        // traced top-left, top-right, bottom-right, bottom-left.
        if (path == null)
            path = new GeneralPath();
        path.reset();
        Shape bounds = (Shape) this.getValue(BOUNDS_KEY);
        Rectangle2D r = bounds.getBounds2D();
        path.moveTo((float) r.getX(), (float) r.getY());
        path.lineTo((float) (r.getX() + r.getWidth()), (float) r.getY());
        path.lineTo((float) (r.getX() + r.getWidth()), (float) (r.getY() + r
                .getHeight()));
        path.lineTo((float) r.getX(), (float) (r.getY() + r.getHeight()));
        path.lineTo((float) r.getX(), (float) r.getY());
        path.closePath();
        return path;
    }

    /**
     * Only the bounds rectangle changes; the movie itself carries no transform.
     */
    public void setTransform(AffineTransform transform) {
        Rectangle2D r = ((Shape) this.getValue(BOUNDS_KEY)).getBounds2D();
        r = AffineTransformUtils.transform(transform, r);
        setValue(BOUNDS_KEY, r);
    }

    public void transform(AffineTransform transform) {
        Rectangle2D r = ((Shape) this.getValue(BOUNDS_KEY)).getBounds2D();
        r = AffineTransformUtils.transform(transform, r);
        setValue(BOUNDS_KEY, r);
    }

    /**
     * destOverSource reverses the paint order, so the overlay is drawn first and the preview goes
     * over it.
     */
    public void paintMember(Graphics2D g, boolean destOverSource) {
        if (destOverSource) {
            this.paintSWFOverlay(g);
            this.paintSWFPreview(g);
        }
        else {
            this.paintSWFPreview(g);
            this.paintSWFOverlay(g);
        }
    }

    /**
     * The badge fills the bottom-right 50 by 50 square only when both sides exceed 100, and the
     * border is drawn only when both exceed 10. For example, bounds of 0,0,200,150 put the badge
     * at 150,100 to 200,150.
     */
    final void paintSWFOverlay(Graphics2D g) {
        Rectangle2D r = getBounds();
        if (r.getWidth() > 100 && r.getHeight() > 100) {
            g.drawImage(FLASH_OVERLAY, (int) r.getMaxX() - 50, (int) r
                    .getMaxY()
                    - 50, (int) r.getMaxX(), (int) r.getMaxY(), 0, 0,
                    FLASH_OVERLAY.getWidth(), FLASH_OVERLAY.getHeight(), null);
        }
        if (r.getWidth() > 10 && r.getHeight() > 10) {
            // draw the border box
            g.setStroke(new BasicStroke(2));
            // must draw with 2 point wide stroke or a 1 point drawRect will be
            // clipped
            g.setColor(Color.black);
            // Insetting by 2 and shrinking by 4 keeps the 2-wide stroke inside the bounds; a 200
            // by 150 box draws the rectangle 2,2,196,146.
            g.drawRect((int) r.getMinX() + 2, (int) r.getMinY() + 2,
                    (int) r.getWidth() - 4, (int) r.getHeight() - 4);

        }
    }

    /**
     * With no preview, the bounds are filled dark gray. Otherwise the whole preview is stretched
     * to the bounds, with dark gray behind any transparent pixels.
     */
    final void paintSWFPreview(Graphics2D g) {
        Rectangle2D r = getBounds();

        // get and resize the preview
        BufferedImage preview = this.getPreview();

        if (preview == null) {
            g.setColor(Color.darkGray);
            g.fill(r);
        }
        else {
            g.drawImage(preview, (int) r.getX(), (int) r.getY(), (int) r
                    .getMaxX(), (int) r.getMaxY(), 0, 0, preview.getWidth(),
                    preview.getHeight(), Color.darkGray, null);
        }
    }

    /**
     * When the in-memory preview is gone but a preview file value exists, the preview is reloaded
     * through uncache and stored again via setPreview. An IOException is printed and null is
     * returned.
     */
    public BufferedImage getPreview() {
        BufferedImage image = (BufferedImage) getValue(PREVIEW_KEY);
        if (image == null && getValue(PREVIEW_FILE) != null) {
            try {
                image = uncache((BufferedImage) null, PREVIEW_FILE);
                setPreview(image);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return image;
    }

    /**
     * Writes an absolutely positioned div whose position and size are percentages of the canvas
     * bounds, holding an object and embed pair that load the copied movie. For example, x 100 and
     * width 200 on an 800-wide canvas give 12.5 and 25 before formatting.
     */
    @Override
    public void exportHTML(final BufferedWriter writer, final String offset,
            final ResourceManager resourceManager, StyleSheetManager css,
            Dimension canvasSize) throws java.io.IOException {

        final ResourceWriter res = new ResourceWriter() {
            public void outputResource(OutputStream out) throws IOException {
                // If the member was cached before the file copy, cache() is called again
                // afterwards.
                boolean wasCached = VisualSWFMember.this.isCached();
                File f = (File) VisualSWFMember.this
                        .getValue(SOURCE_FILE_KEY);
                MiscIO.writeFileToOutputStream(f, out);
                if (wasCached) {
                    VisualSWFMember.this.cache();
                }
            }

            public boolean isComparable() {
                return true;
            }
        };

        Rectangle2D r = this.getBounds(); // the drawing coordinates
        File src = (File) this.getValue(SOURCE_FILE_KEY);
        // The resource name is the source file name without its suffix, normalized, with its dots
        // removed, plus ".swf". For example, "my.clip.swf" yields "myclip.swf", apart from
        // whatever normalize changes.
        String fname = src.getName();
        fname = MiscIO.getFileNameWithoutSuffix(fname);

        fname = MiscIO.normalize(fname, true);
        fname = MiscIO.replaceText(fname, ".", "", true);
        fname = fname + ".swf";

        String displayName = resourceManager.addUniqueResource(fname, res);
        String altText = displayName.substring(6); // drop the resource name prefix
        if (this.getName() != null)
            altText = this.getName();
        // The alt text goes inside double-quoted attributes, so it is escaped.
        altText = escapeAttribute(altText);
        VisualCanvas vc = this.getCanvas();
        Rectangle2D area = vc.getBounds();

        String ptop = HTMLUtils.formatDouble(r.getY() / area.getHeight() * 100);
        String pleft = HTMLUtils
                .formatDouble(r.getX() / area.getWidth() * 100);
        String pwidth = HTMLUtils.formatDouble(r.getWidth() / area.getWidth()
                * 100);
        String pheight = HTMLUtils.formatDouble(r.getHeight()
                / area.getHeight() * 100);

        writer.write("\n");
        writer.write(offset + "<div id=\"" + displayName
                + "\" style=\"position:absolute; top:" + ptop + "%; left:"
                + pleft + "%; width:" + pwidth + "%; height:" + pheight
                + "%;\">\n");

        writer.write(offset
                + "<object CLASSID=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\""
                + " CODEBASE=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,40,0\""
                + " ID=\"" + displayName + "\""
                + " WIDTH=\"100%\" HEIGHT=\"100%\">\n");
        // The object params and the embed share one resource name and looping flag, so either
        // element loads the same settings.
        writer.write(offset + "\t<param name=\"movie\" value=\"" + displayName
                + "\">\n");
        writer.write(offset + "\t<param name=\"name\" value=\"" + altText
                + "\">\n");
        writer.write(offset + "\t<param name=\"alt\" value=\"" + altText
                + "\">\n");
        writer.write(offset + "\t<param name=\"loop\" value=\""
                + this.isLooping() + "\">\n");
        writer.write(offset + "\t<param name=\"quality\" value=\"best\">\n");
        writer.write(offset + "\t<param name=\"scale\" value=\"tofit\">\n");
        writer.write(offset
                + "\t<param name=\"wmode\" value=\"transparent\">\n");
        writer.write(offset + "\t<embed NAME=\"" + altText + "\" SRC=\""
                + displayName + "\" WIDTH=\"100%\" HEIGHT=\"100%\" LOOP=\""
                + isLooping()
                + "\" SWLIVECONNECT=\"true\" QUALITY=\"best\" WMODE=\"transparent\"></embed>\n");
        writer.write(offset + "</object>\n");
        writer.write("\n");
        writer.write(offset + "</div>\n");
        writer.write("\n");

    }

    /**
     * Escapes text for use inside a double-quoted HTML attribute.
     */
    private static String escapeAttribute(String s) {
        // Only &, <, > and the double quote are replaced; single quotes and every other character
        // pass through.
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            default:
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Moves the bounds origin and keeps the size; for example, (10,20) moved by 5 and -5 becomes
     * (15,15).
     */
    public void translateMember(double translateH, double translateV) {
        Rectangle2D r = ((Shape) this.getValue(BOUNDS_KEY)).getBounds2D();

        r.setFrame(r.getX() + translateH, r.getY() + translateV, r.getWidth(),
                r.getHeight());

        setValue(BOUNDS_KEY, r);
    }

    /**
     * Badge image for paintSWFOverlay, loaded once when the class initialises.
     */
    private static BufferedImage FLASH_OVERLAY = Tech4Learning
            .getImage("visual/resources/flash.png");

    /**
     * The version float is written before the superclass data, so readObject must read in the same
     * order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeFloat(version);

        super.writeObjectData(out);

    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        // The version is read only to advance the stream.
        in.readFloat();

        super.readObjectData(in);
    }

    /**
     * @see com.t4l.visual.VisualMember#cache()
     */
    @Override
    public void cache() {
        super.cache();
    }

    /**
     * @see com.t4l.tree.DocumentNode#getAllowsChildren()
     */
    @Override
    public boolean getAllowsChildren() {
        // A movie is a leaf node in the document tree.
        return false;
    }

    /**
     * @see com.t4l.visual.VisualMember#getXMLObjectType()
     */
    @Override
    public String getXMLObjectType() {
        return "swf";
    }

    /**
     * @see com.t4l.tree.DocumentNode#cloneNode()
     */
    public DocumentNode cloneNode() {
        return new VisualSWFMember(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.t4l.visual.VisualMember#flipHorizontal(java.awt.geom.Rectangle2D)
     */
    @Override
    public void flipHorizontal(Rectangle2D view) {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.t4l.visual.VisualMember#flipVertical(java.awt.geom.Rectangle2D)
     */
    @Override
    public void flipVertical(Rectangle2D view) {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @return TRUE if the SWF loops. Otherwise, FALSE. The default is TRUE.
     */
    public boolean isLooping() {
        Boolean b = (Boolean) this.getValue(LOOPING_KEY);
        // No stored value means looping.
        if (b == null)
            return true;
        return b.booleanValue();
    }

    /**
     * Sets the SWF looping setting for this object.
     * 
     * @param l TRUE if the SWF should loop. Otherwise, FALSE.
     */
    public void setLooping(boolean l) {
        // The value is stored only on a change, so calling this with true while the key is absent
        // stores nothing.
        if (l != this.isLooping()) {
            this.setValue(LOOPING_KEY, new Boolean(l));
        }
    }
}
