/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.util.FSImageConstructor of the Transform SWF 2 API: turns JPEG data into
 * an image definition (image.DefineJPEGImage2) and a rectangle shape filled with it
 * (util.image.ImageShape).
 */
package com.flagstone.transform.util;

import com.flagstone.transform.FSDefineObject;
import com.flagstone.transform.FSDefineShape3;
import com.flagstone.transform.FSLineStyle;
import com.flagstone.transform.image.DefineJPEGImage2;
import com.flagstone.transform.shape.DefineShape3;
import com.flagstone.transform.util.image.ImageShape;

public class FSImageConstructor {
    int width;
    int height;
    byte[] jpeg;

    public FSImageConstructor() {
    }

    /** Sets the image: its size in pixels and its JPEG-encoded bytes. */
    public void setJPEGImage(int width, int height, byte[] jpeg) {
        this.width = width;
        this.height = height;
        this.jpeg = jpeg;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public FSDefineObject defineImage(int imageId) {
        return new FSDefineObject(new DefineJPEGImage2(imageId, jpeg));
    }

    /**
     * A rectangle the size of the image, filled with the image imageId. The image's top-left
     * corner sits at (x, y) pixels from the shape's origin. The line style is not used; null
     * gives no border.
     */
    public FSDefineShape3 defineEnclosingShape(int shapeId, int imageId, int x, int y, FSLineStyle style) {
        // ImageShape takes the registration point inside the image, which is the opposite offset.
        DefineShape3 shape = (DefineShape3)new ImageShape().defineShape(shapeId, new DefineJPEGImage2(imageId, jpeg), -x, -y, null);
        return new FSDefineShape3(shape);
    }
}
