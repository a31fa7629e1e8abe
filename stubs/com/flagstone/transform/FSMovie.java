/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces com.flagstone.transform.FSMovie
 * of the Transform SWF 2 API: an SWF movie as a list of FS* tags plus frame size and rate. Writing
 * builds a 3.0.2 Movie with a MovieHeader; reading decodes a file and wraps each tag in its FS*
 * class.
 */
package com.flagstone.transform;

import com.flagstone.transform.shape.DefineShape3;
import com.flagstone.transform.sound.DefineSound;
import com.flagstone.transform.sound.SoundStreamBlock;
import com.flagstone.transform.sound.SoundStreamHead2;
import com.flagstone.transform.sound.StartSound;
import com.flagstone.transform.text.DefineTextField;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

public class FSMovie {
    FSBounds frameSize = new FSBounds(0, 0, 0, 0);
    float frameRate = 12f;
    ArrayList objects = new ArrayList();
    /** The last identifier handed out or read; 3.0.2 has no allocator of its own. */
    int identifier = 0;

    public FSMovie() {
    }

    /** Reads the movie in the given SWF file. */
    public FSMovie(String path) throws IOException, DataFormatException {
        Movie movie = new Movie();
        movie.decodeFromFile(new File(path));
        List tags = movie.getObjects();
        for(int a = 0; a<tags.size(); a++) {
            MovieTag tag = (MovieTag)tags.get(a);
            if(tag instanceof MovieHeader) {
                MovieHeader header = (MovieHeader)tag;
                frameSize = new FSBounds(header.getFrameSize());
                frameRate = header.getFrameRate();
            } else {
                if(tag instanceof DefineTag)
                    identifier = Math.max(identifier, ((DefineTag)tag).getIdentifier());
                objects.add(wrap(tag));
            }
        }
    }

    private static FSMovieObject wrap(MovieTag tag) {
        if(tag instanceof ShowFrame) return new FSShowFrame();
        if(tag instanceof Place) return new FSPlaceObject((Place)tag);
        if(tag instanceof Place2) return new FSPlaceObject2((Place2)tag);
        if(tag instanceof Remove2) return new FSRemoveObject2((Remove2)tag);
        if(tag instanceof DoAction) return new FSDoAction((DoAction)tag);
        if(tag instanceof StartSound) return new FSStartSound((StartSound)tag);
        if(tag instanceof SoundStreamHead2) return new FSSoundStreamHead2(tag);
        if(tag instanceof SoundStreamBlock) return new FSSoundStreamBlock(tag);
        if(tag instanceof DefineShape3) return new FSDefineShape3((DefineShape3)tag);
        if(tag instanceof DefineSound) return new FSDefineSound((DefineSound)tag);
        if(tag instanceof DefineTextField) return new FSDefineTextField((DefineTextField)tag);
        if(tag instanceof DefineTag) return new FSDefineObject((DefineTag)tag);
        return new FSMovieObject(tag);
    }

    public void setFrameSize(FSBounds bounds) {
        frameSize = bounds;
    }

    public FSBounds getFrameSize() {
        return frameSize;
    }

    public void setFrameRate(float rate) {
        frameRate = rate;
    }

    public float getFrameRate() {
        return frameRate;
    }

    /** A new identifier, one above any used so far. */
    public int newIdentifier() {
        return ++identifier;
    }

    public void add(FSMovieObject object) {
        objects.add(object);
    }

    /** The tags in order; the list is the movie's own, so changes to it change the movie. */
    public ArrayList getObjects() {
        return objects;
    }

    /** Writes the movie as a compressed SWF file. */
    public void encodeToFile(String path) throws IOException {
        Movie movie = new Movie();
        MovieHeader header = new MovieHeader();
        header.setFrameSize(frameSize.bounds);
        header.setFrameRate(frameRate);
        int frames = 0;
        for(int a = 0; a<objects.size(); a++) {
            if(objects.get(a) instanceof FSShowFrame) frames++;
        }
        header.setFrameCount(frames);
        movie.add(header);
        for(int a = 0; a<objects.size(); a++) {
            movie.add(((FSMovieObject)objects.get(a)).getTag());
        }
        try {
            movie.encodeToFile(new File(path));
        } catch(DataFormatException e) {
            IOException e2 = new IOException(e.getMessage());
            e2.initCause(e);
            throw e2;
        }
    }
}
