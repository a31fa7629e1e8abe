/*
 * Stand-in (small working replacement). Replaces
 * com.bric.image.transition.swf.SWFTransitionWriter: writes a slide show into an FSMovie. Each
 * still (a JPEG file) becomes an image and a shape, shown on one layer for as many frames as its
 * duration takes at the movie's frame rate. A transition is rendered frame by frame through
 * Transition.paint, and each frame is JPEG-encoded and shown the same way. Works through the
 * com.flagstone.transform FS* stand-ins.
 */
package com.bric.image.transition.swf;

import com.bric.image.transition.Transition;
import com.flagstone.transform.DoAction;
import com.flagstone.transform.FSDefineShape3;
import com.flagstone.transform.FSDoAction;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSMovieObject;
import com.flagstone.transform.FSPlaceObject2;
import com.flagstone.transform.FSRemoveObject2;
import com.flagstone.transform.FSShowFrame;
import com.flagstone.transform.action.BasicAction;
import com.flagstone.transform.util.FSImageConstructor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class SWFTransitionWriter {
    /** The JPEG quality of rendered transition frames. */
    static final float FRAME_QUALITY = 0.7f;
    static final int LAYER = 1;

    FSMovie movie;
    /** File -> Still, for the files added and not yet released. */
    Hashtable stills = new Hashtable();
    boolean layerUsed = false;
    boolean frameSizeSet = false;

    static class Still {
        BufferedImage image;
        int shapeId;
    }

    public SWFTransitionWriter(FSMovie movie) {
        this.movie = movie;
    }

    /** Defines the JPEG file's image and shape in the movie, once, and keeps it for later frames. */
    public void addFile(File jpeg) throws IOException {
        getStill(jpeg);
    }

    private Still getStill(File file) throws IOException {
        Still still = (Still)stills.get(file);
        if(still==null) {
            byte[] bytes = read(file);
            still = new Still();
            still.image = ImageIO.read(new ByteArrayInputStream(bytes));
            if(still.image==null) throw new IOException("Not an image: "+file);
            still.shapeId = define(bytes, still.image.getWidth(), still.image.getHeight());
            stills.put(file, still);
        }
        return still;
    }

    /** Adds the image and a shape showing it, with its top-left corner at the shape's origin. */
    private int define(byte[] jpeg, int width, int height) {
        FSImageConstructor constructor = new FSImageConstructor();
        constructor.setJPEGImage(width, height, jpeg);
        int imageId = movie.newIdentifier();
        int shapeId = movie.newIdentifier();
        movie.add(constructor.defineImage(imageId));
        FSDefineShape3 shape = constructor.defineEnclosingShape(shapeId, imageId, 0, 0, null);
        movie.add(shape);
        // The movie takes the size of the first picture, in twips.
        if(!frameSizeSet) {
            movie.setFrameSize(shape.getBounds());
            frameSizeSet = true;
        }
        return shapeId;
    }

    /** Puts a shape on the layer in place of whatever was shown there. */
    private void show(int shapeId) {
        if(layerUsed) movie.add(new FSRemoveObject2(LAYER));
        movie.add(new FSPlaceObject2(shapeId, LAYER, 0, 0));
        layerUsed = true;
    }

    /** Ends a frame, first adding the next block of each audio stream that still has one. */
    private void showFrame(Vector audio) {
        if(audio!=null) {
            for(int a = 0; a<audio.size(); a++) {
                Object o = audio.get(a);
                if(o instanceof Iterator && ((Iterator)o).hasNext()) {
                    Object block = ((Iterator)o).next();
                    if(block instanceof FSMovieObject) movie.add((FSMovieObject)block);
                }
            }
        }
        movie.add(new FSShowFrame());
    }

    private int frameCount(float seconds) {
        return Math.round(seconds*movie.getFrameRate());
    }

    /**
     * Shows the still for the given time, at least one frame. When more is false (the last
     * slide), the movie stops on this frame instead of looping.
     *
     * @param audio audio streams: Iterators whose next() gives the stream block of each frame.
     */
    public void addFrame(File jpeg, float seconds, boolean more, Vector audio) throws IOException {
        show(getStill(jpeg).shapeId);
        int frames = Math.max(1, frameCount(seconds));
        for(int f = 0; f<frames; f++) {
            if(!more && f==frames-1) movie.add(new FSDoAction(new DoAction().add(BasicAction.STOP)));
            showFrame(audio);
        }
    }

    /**
     * Renders the transition from one still to the other over the given time. The stills
     * themselves are not repeated: the frames run from just after progress 0 to just before 1.
     */
    public void addTransition(File from, File to, Transition transition, float seconds, Vector audio) throws IOException {
        BufferedImage a = getStill(from).image;
        BufferedImage b = getStill(to).image;
        int frames = frameCount(seconds);
        BufferedImage frame = new BufferedImage(a.getWidth(), a.getHeight(), BufferedImage.TYPE_INT_RGB);
        for(int f = 1; f<=frames; f++) {
            Graphics2D g = frame.createGraphics();
            transition.paint(g, a, b, f/(float)(frames+1));
            g.dispose();
            show(define(encode(frame), frame.getWidth(), frame.getHeight()));
            showFrame(audio);
        }
    }

    /** Forgets the still of the file; its definitions stay in the movie. */
    public void releaseFile(File file) {
        stills.remove(file);
    }

    private static byte[] encode(BufferedImage image) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(FRAME_QUALITY);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            ios.close();
            writer.dispose();
        }
        return out.toByteArray();
    }

    private static byte[] read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int k;
            while((k = in.read(buffer))!=-1) out.write(buffer, 0, k);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
