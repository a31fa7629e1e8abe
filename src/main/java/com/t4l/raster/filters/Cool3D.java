/*
 * Renders the image as a texture on a 3D shape with jPCT and replaces the image content with the
 * rendered frame. filter builds the world when none exists or when the scaled image size has
 * changed, and rebuilds the object when shape differs by reference from the last one built. It
 * then applies the pending static rotations, resets them to zero, places the camera CAM_LOC units
 * along x from the object, and renders into a FrameBuffer. Finally it clears the corners to
 * transparent and draws the frame over a cleared bi. The rotation and camera fields are static, so
 * they are shared by every instance.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.Cool3DEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.paint.FloodFiller;
import com.threed.jpct.Camera;
import com.threed.jpct.Config;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;
import com.threed.jpct.Primitives;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Cool3D extends ImageFilter{

  transient FloodFiller filler;
  transient Cool3DEditor editor;
      
  public Cool3D(){
    super();
    filler = new FloodFiller();
    filler.setFillType(FloodFiller.FILL_TYPE_SOLID);
    filler.setFillColor(new Color(0,0,0,0));
  }

  public String getName() {
    return "fxCool3D";
  }
  
  
  public ImageFilterEditor getEditor() {
    if(editor==null){
      editor = new Cool3DEditor(this);
    }
    return editor;
  }

  public void setEditor(ImageFilterEditor editor) {
    if(editor instanceof Cool3DEditor){
      this.editor = (Cool3DEditor)editor;
       editor.setImageFilter(this);
    }else{
      this.editor = new Cool3DEditor(this);
    }
  }  
  
  /**
   * filter compares shape with these constants using ==, so setShape must receive these exact
   * objects. An equal string with a different identity falls through to the cube branch.
   */
  public static String CUBE = "Cool3D.Cube";
  public static String SPHERE = "Cool3D.Sphere";
  public static String CONE = "Cool3D.Cone";
  public static String PYRAMID = "Cool3D.Pyramid";
  public static String GEM = "Cool3D.Gem";
  public static String CYLINDER = "Cool3D.Cylinder";
  public static String DOUBLECONE = "Cool3D.DoubleCone";

  /**
   * These are pending rotation increments in radians. filter applies each once and then resets it
   * to 0, so they act as one-shot turns shared across all instances; the defaults give the first
   * render a tilt.
   */
  public static float X_ROT = 0;
  public static float Y_ROT = 0.5f;
  public static float Z_ROT = -0.4f;
  /**
   * Distance of the camera from the object's centre along the x axis; it is re-applied on every
   * filter call.
   */
  public static int CAM_LOC = 100;

  private FrameBuffer buffer               = null;
  private World       theWorld   	       =  null;
  private Texture     object_texture       =  null;
  private Texture     backdrop_texture     =  null;
  private TextureManager     texMan 	   =  null;
  private Camera      camera               =  null;
  private Object3D    obj                  =  null;
  private Object3D    face1                =  null;
  private Object3D    face2                =  null;
  private Object3D    face3                =  null;
  private Object3D    face4                =  null;
  private Object3D    face5                =  null;
  private Object3D    face6                =  null;
  private String      current_shape        =  null;
  String  shape                  =  null;

  private int width;
  private int height;

  private Color bgcolor = Color.white;

  /**
   * Scales the frame buffer and the texture; at 1.0 a 400×300 image renders into a 400×300 buffer.
   */
  float sampleSize = 1.0f;

  /**
   * Sets static jPCT Config values, creates a new World with the object and backdrop textures and
   * two white lights, and allocates a FrameBuffer of the scaled size.
   */
  public void init(BufferedImage source){
    System.out.println("Building world..");
    width = (int)(source.getWidth() * sampleSize);
    height = (int)(source.getHeight() * sampleSize);
    Config.maxPolysVisible=10000;
    Config.tuneForOutdoor();
    theWorld = new World();  
    setupTexture(source);
    Config.fadeoutLight=false;
    theWorld.getLights().setOverbrightLighting(255);
    theWorld.addLight(new SimpleVector(1000, -150, -1000), Color.white);
    theWorld.addLight(new SimpleVector(1000, 0, 0), Color.white);
    buffer = new FrameBuffer(width, height, 0);
    buffer.enableRenderer(1);
    buffer.setBoundingBoxMode(false);
    buffer.optimizeBufferAccess();
    // Clearing current_shape forces the next filter call to build the object inside this new
    // world.
    current_shape = null;
  }

  /**
   * Texture names are fixed and the TextureManager is a singleton, so on later calls the existing
   * entries are replaced rather than added again.
   */
  private void setupTexture(BufferedImage source){
    texMan = TextureManager.getInstance();
    object_texture = imageToTexture(source);
    backdrop_texture = colorToTexture(bgcolor, 2,2);
    if (texMan.containsTexture("object_texture")) {
      texMan.replaceTexture("object_texture", object_texture);
    }else{
      texMan.addTexture("object_texture", object_texture);
    }
    if (texMan.containsTexture("backdrop_texture")) {
      texMan.replaceTexture("backdrop_texture", backdrop_texture);
    }else{
      texMan.addTexture("backdrop_texture", backdrop_texture);
    }
  }

  public static int getCAM_LOC() {
    return CAM_LOC;
  }

  public static void setCAM_LOC(int cam_loc) {
    CAM_LOC = cam_loc;
  }

  public static void setX_ROT(float x_rot) {
    X_ROT = x_rot;
  }

  public static void setY_ROT(float y_rot) {
    Y_ROT = y_rot;
  }

  public static void setZ_ROT(float z_rot) {
    Z_ROT = z_rot;
  }

  public String getShape() {
    return shape;
  }

  public void setShape(String shape) {
    this.shape = shape;
  }

  /**
   * Renders into bi, the full image, rather than into preview.
   */
  public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
    synchronized(syncLock){ 
      filter(bi);
    }  
    return false;
  }

  /**
   * Hold the old object's rotation and camera position so they survive when the shape is rebuilt
   * or the world is re-created.
   */
  Matrix cacheRotationMatrix = null;
  SimpleVector cacheCameraVector = null;

  /**
   * This lock is separate from syncLock; the preview path holds syncLock and then this lock.
   */
  Object synchLock = new Object();
  
  public void filter(BufferedImage bi) {
    synchronized(synchLock){
      cacheRotationMatrix = null;
      cacheCameraVector = null;
      if(theWorld!=null){
        Object3D cobj = theWorld.getObjectByName("main_object");
        if(cobj!=null){
          cacheRotationMatrix = cobj.getRotationMatrix();
        }
        camera =  theWorld.getCamera();
        cacheCameraVector  = camera.getPosition();
      }
      if(shape==null){
        shape = CUBE;
      }

      // The world is rebuilt when the size scaled by sampleSize changes; for example, going from
      // 400×300 to 500×300 at 1.0 triggers init.
      if(theWorld==null || (int)(bi.getWidth() * sampleSize) != width || (int)(bi.getHeight() * sampleSize) != height){
        init(bi);
      }

      // Reference comparison. The texture is re-read from bi only here or in init, so changes to
      // the image between calls appear only after a rebuild.
      if(shape!=current_shape){
        current_shape = shape;
        setupTexture(bi);
        theWorld.removeAllObjects();
        if (shape == SPHERE) {
          obj = Primitives.getSphere(20, 35f);
        } 
        else if (shape == CONE) {
          obj = Primitives.getCone(20, 35f);
        } 
        else if (shape == PYRAMID) {
          obj = Primitives.getPyramide(35f);
        } 
        else if (shape == DOUBLECONE){
          obj = Primitives.getDoubleCone(20, 35f);
        } 
        else if(shape == GEM) {
          obj = Primitives.getDoubleCone(4, 35f);
        } 
        else if (shape == CYLINDER) {
          obj = Primitives.getCylinder(20, 35f);
        } 
        else {
          // In the cube branch, obj is an empty plane that serves as the parent of six face
          // planes.
          obj = Primitives.getPlane(1,0f);
          make_cube(35f);
        }
        obj.setName("main_object");
        obj.setTexture("object_texture");
        obj.calcTextureWrapSpherical();
        obj.setCollisionMode(2);
        theWorld.addObject(obj);
        // The saved rotation is restored before build, so a shape change keeps the user's
        // orientation.
        if(cacheRotationMatrix!=null){
          obj.setRotationMatrix(cacheRotationMatrix);
        }
        obj.build();
        camera =  theWorld.getCamera();
        if(cacheCameraVector!=null){
          camera.setPosition(cacheCameraVector);
        }
        // With the centre at (0,0,0) and CAM_LOC 100, the camera sits at (100,0,0) looking at the
        // centre. lookAt is applied only when the object is built.
        SimpleVector camPos = obj.getTransformedCenter();
        SimpleVector xOffset = new SimpleVector( CAM_LOC, 0, 0);
        camPos.add(xOffset);
        camera.setPosition(camPos);

        camera.lookAt(obj.getTransformedCenter());
      }


      // The rotations are zeroed after use, so repeated calls without new setX/Y/Z_ROT calls don't
      // keep turning the object.
      obj.rotateX(X_ROT);
      obj.rotateY(Y_ROT);
      obj.rotateZ(Z_ROT);
      X_ROT = 0;
      Y_ROT = 0;
      Z_ROT = 0;

      // The position is recomputed on every call so that changes to CAM_LOC take effect without a
      // rebuild.
      camera =  theWorld.getCamera();
      SimpleVector camPos = obj.getTransformedCenter();
      SimpleVector xOffset = new SimpleVector( CAM_LOC, 0, 0);
      camPos.add(xOffset);
      camera.setPosition(camPos);

      buffer.clear(bgcolor);
      theWorld.renderScene(buffer);
      theWorld.draw(buffer);
      buffer.update();


      // Borrowed from ImageUtilities and handed back at the end of the block.
      BufferedImage frameimage = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = frameimage.createGraphics();
      buffer.display(g2);
      g2.dispose();
      // quickFill is started at each of the four corners with 0x00000000, so the background region
      // touching each corner becomes transparent before compositing.
      FloodFiller.quickFill(frameimage, 0,0, 0x00000000);
      FloodFiller.quickFill(frameimage, width-1,0, 0x00000000);
      FloodFiller.quickFill(frameimage, 0,height-1, 0x00000000);
      FloodFiller.quickFill(frameimage, width-1,height-1, 0x00000000);

      Graphics2D g = bi.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
      g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
      g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_QUALITY);
      // Clear wipes bi to transparent. SrcOver then draws the frame scaled from width×height to
      // bi's size, which matters when sampleSize is not 1.
      g.setComposite(AlphaComposite.Clear);
      g.fillRect(0,0,bi.getWidth(), bi.getHeight());
      g.setComposite(AlphaComposite.SrcOver);

      g.drawImage(frameimage, 0,0, bi.getWidth(), bi.getHeight(), 0,0, width,height,null);
      g.dispose();

      ImageUtilities.checkinImage(frameimage);
    }
  }

  /**
   * Clearing current_shape forces the next filter call to rebuild the object and re-read the
   * texture.
   */
  public void reset(){
    current_shape = null;
    super.reset();
  }


  /**
   * Builds six planes of size fsize, each rotated by about a quarter or half turn and moved half a
   * size from the centre; for fsize 35, the faces sit at ±17.5. Each face is made a child of obj
   * so rotating obj moves it, and is also added to the world and built on its own.
   */
  private void make_cube(float fsize) {
    float hfsize = fsize * 0.5f;
    face1 = Primitives.getPlane(1, fsize);
    face1.setTexture("object_texture");
    face1.translate(0, 0, -hfsize);

    face2 = Primitives.getPlane(1, fsize);
    face2.setTexture("object_texture");
    face2.rotateX(1.57f);
    face2.translate(0, -hfsize, 0);

    face3 = Primitives.getPlane(1, fsize);
    face3.setTexture("object_texture");
    face3.rotateX(3.14f);
    face3.translate(0, 0, hfsize);

    face4 = Primitives.getPlane(1, fsize);
    face4.setTexture("object_texture");
    face4.rotateX(-1.57f);
    face4.translate(0, hfsize, 0);

    face5 = Primitives.getPlane(1, fsize);
    face5.setTexture("object_texture");
    face5.rotateY(-1.57f);
    face5.translate(hfsize, 0, 0);

    face6 = Primitives.getPlane(1, fsize);
    face6.setTexture("object_texture");
    face6.rotateY(1.57f);
    face6.translate(-hfsize, 0, 0);



    obj.addChild(face1);
    obj.addChild(face2);
    obj.addChild(face3);
    obj.addChild(face4);
    obj.addChild(face5);
    obj.addChild(face6);

    theWorld.addObject(face1);
    face1.build();
    theWorld.addObject(face2);
    face2.build();
    theWorld.addObject(face3);
    face3.build();
    theWorld.addObject(face4);
    face4.build();
    theWorld.addObject(face5);
    face5.build();
    theWorld.addObject(face6);
    face6.build();
  }


  public Object clone() throws CloneNotSupportedException {
    // super.clone copies field references, so the world, buffer, camera and object are nulled out
    // to make the copy build its own on its first filter call. The copy also gets its own lock.
    Cool3D copy = (Cool3D) super.clone();
    copy.theWorld = null;
    copy.buffer = null;
    copy.camera = null;
    copy.obj = null;
    copy.current_shape = null;
    copy.editor = null;
    copy.synchLock = new Object();
    return copy;
  }

  /**
   * The image is scaled to 256×256 times sampleSize over white and written to a temporary JPEG,
   * then loaded by file name. The file is deleted once loaded. On an IOException this returns null.
   */
  private Texture imageToTexture(BufferedImage image) {
    Texture texture=null;
    // The texture side is 256 times sampleSize; 0.5 gives 128×128.
    int texwidth = (int)(256 * sampleSize);
    int texheight = (int)(256 * sampleSize);
    {
      BufferedImage tex = new BufferedImage(texwidth, texheight, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = (Graphics2D)tex.getGraphics();
      g.setColor(Color.white);
      g.fillRect(0,0,texwidth,texheight);
      g.drawImage(image, 0,0,texwidth,texheight, 0,0,image.getWidth(), image.getHeight(),null);
      g.dispose();
      try {
        File temp = File.createTempFile("texture", ".jpg");
        try {
          ImageIO.write(tex, "jpg", temp);
          texture = new Texture(temp.toString());
        } finally {
          // The temp file is deleted whether the write or the load succeeds or throws.
          temp.delete();
        }
      } catch (IOException e1) {
        e1.printStackTrace();
      }
      tex.flush();
    }
    return texture;
  }

  /**
   * Same temporary JPEG path as imageToTexture, for a solid colour; init uses it for a 2×2
   * backdrop in bgcolor.
   */
  private Texture colorToTexture(Color c, int texwidth, int texheight){
    Texture texture=null;
    {
      BufferedImage tex = new BufferedImage(texwidth, texheight, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = (Graphics2D)tex.getGraphics();
      g.setColor(c);
      g.fillRect(0,0,texwidth,texheight);
      g.dispose();
      try {
        File temp = File.createTempFile("texture", ".jpg");
        try {
          ImageIO.write(tex, "jpg", temp);
          System.out.println("wrote temp:"+temp.toString());
          texture = new Texture(temp.toString());
        } finally {
          temp.delete();
        }
      } catch (IOException e1) {
        e1.printStackTrace();
      }
      tex.flush();
    }
    return texture;
  }


}
