/*
 * An undoable replacement of an image's contents, stored as before and after snapshots of its
 * cached image paths, bounds and transform. The constructor saves the image and captures the old
 * state. The first doWork calls prep to capture the new state once the image has changed. Later
 * redoes and undoes reapply one snapshot or the other inside a cache and uncache pair. The image
 * is looked up by ID through the document root on each use, and finalize deletes the old cache
 * files of an action that is not undone.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.File;

public class ChangeImageAction extends Action
{
   Object oldCachedImage;
   Object newCachedImage;
   Object oldResampledCachedImage;
   Object newResampledCachedImage;
   /**
    * Merge key; null prevents merging.
    */
   Object key;

   DocumentNode root;
   Rectangle2D oldBounds;
   Rectangle2D newBounds;
   AffineTransform oldTransform;
   AffineTransform newTransform;

   long id;

   /**
    * Set by undoWork and cleared by doWork; it is volatile because finalize reads it on the
    * finalizer thread.
    */
   private volatile boolean undone;

   public ChangeImageAction(final DocumentEditor docEditor, final VisualImage image)
   throws LockedException
   {
      this(docEditor, image, null);
   }

   public ChangeImageAction(final DocumentEditor docEditor, final VisualImage image, Object key)
   throws LockedException
   {
      super(docEditor, new DocumentNode[]
            {image});
      image.save(true);

      this.key = key;
      oldCachedImage = image.getTransientValue("cached image path");
      oldResampledCachedImage = image.getTransientValue("RESAMPLED CACHED IMAGE PATH");
      id = image.getID();
      root = image.getDocument().getRoot();
      oldBounds = image.getBounds();
      oldTransform = image.getTransform();
   }

   public DocumentNode[] getChangedObjects()
   {
      // Resolves the image by its stored ID on every call instead of holding on to the node.
      return new DocumentNode[]
         {root.getDocument().getObjectID(id)};
   }

   protected void doWork()
   throws Exception
   {
      VisualImage image = (VisualImage) getChangedObjects()[0];

      undone = false;

      // A null newCachedImage marks the first run, which records the current state as the after
      // snapshot; later runs restore that snapshot.
      if (newCachedImage == null)
      {
         prep();
      }
      else
      {
         image.cache();
         image.setTransientValue("cached image path", newCachedImage);
         image.setTransientValue("RESAMPLED CACHED IMAGE PATH", newResampledCachedImage);
         image.setBounds(newBounds);
         image.setTransform(newTransform);

         image.uncache();
      }
   }
   
   public void prep()
   {
      VisualImage image = (VisualImage) getChangedObjects()[0];
         image.save( true );
         newCachedImage = image.getTransientValue("cached image path");
         newResampledCachedImage = image.getTransientValue("RESAMPLED CACHED IMAGE PATH");
         newBounds = image.getBounds();
         newTransform = image.getTransform();
   }

   protected void undoWork()
   throws Exception
   {
      VisualImage image = (VisualImage) getChangedObjects()[0];

      image.cache();
      image.invalidateShadow();
      image.cacheResampled();
      image.setTransientValue("cached image path", oldCachedImage);
      image.setTransientValue("RESAMPLED CACHED IMAGE PATH", oldResampledCachedImage);
      image.setBounds(oldBounds);
      image.setTransform(oldTransform);
      // Undo also clears the originalFile transient value and passes the restored BufferedImage to
      // ImageUtilities.prepImageForTiger.
      image.setTransientValue( "originalFile", null, true );
      image.uncache();

      ImageUtilities.prepImageForTiger(image.getBufferedImage(), false);
      undone = true;
   }

   protected boolean concatenateAfter(Action earlierAction)
   {
      ChangeImageAction other = (ChangeImageAction) earlierAction;
      if ((key == null) || (other.key == null))
      {
         return false;
      }
      else
      {
         if (key.equals(other.key))
         {
            oldBounds = other.oldBounds;
            oldTransform = other.oldTransform;
            oldCachedImage = other.oldCachedImage;
            oldResampledCachedImage = other.oldResampledCachedImage;
            // Clears the earlier action's old paths so its finalize does not delete files that
            // this merged action now needs for undo.
            other.oldCachedImage = null;
            other.oldResampledCachedImage = null;
            return true;
         }
         else
         {
            return false;
         }
      }
   }

   /**
    * When the action is collected while not undone, the files for the old cached paths are deleted. Any failure is
    * ignored.
    */
   protected void finalize()
   {
      super.finalize();

      try
      {
         File f = null;

         if (!undone && oldCachedImage != null)
         {
            f = new File(oldCachedImage.toString());
            f.delete();
         }

         if (!undone && oldResampledCachedImage != null)
         {
            f = new File(oldResampledCachedImage.toString());
            f.delete();
         }
      }
      catch (Throwable e)
      {
      }
   }
}
