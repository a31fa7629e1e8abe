/*
 * A FileLabel for library browsing that links a label to its ResourceObject. When the label's file
 * is missing, unreadable or has an unsupported suffix, it is disabled and given an unavailable
 * tooltip. Tooltip text is cached. The icon size follows the roaming view-mode preference. The
 * static pointAt gives this class and ITunesLibraryObject's container label the same hover
 * handling for a pointer position.
 */
package com.t4l.swing.library;

import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;

import javax.swing.ToolTipManager;

public class LibraryFileLabel extends FileLabel  implements LibraryResourceLabel
{
   /**.
    *this is the font which will be used. every file name label will have the same font
    **/
   Font nameFieldFont = new Font( "Default", Font.PLAIN, 11 );
   ResourceObject lo;
   String tooltip;
   int child_count = Integer.MIN_VALUE;
      
   public LibraryFileLabel(ResourceObject lo, LibraryPanel panel)
   {
     this.lo = lo;
     setFont( nameFieldFont );
     
     // Only File objects are checked; URLs and other objects leave the label enabled.
     Object o = lo.getObject();
     
     if (o instanceof File)
     {
         File f = BetterFile.getBetterFile( (File) o );
         String fileName = f.getAbsolutePath().toLowerCase();
         
         String suffix = MiscIO.getSuffix( fileName );
         // The suffix comes from the lower-cased absolute path, and the panel decides whether that
         // type is supported.
         boolean forbidden = !panel.isFileSuffixSupported(suffix);
         

         
         if ( (!f.exists() ||  !f.canRead() ) || forbidden)
          {
                 System.out.println(f.getAbsolutePath() + " " + f.exists() + " " + f.canRead());
      
                 String tip = "Resource is unavailable.";
       
       
                 // Goes through this class's setter, so orgTipText and setTipText are set.
                 setToolTipText(tip);
           
                 
          
                 setEnabled(false); 
              
          } 
       }
   }
    
   public void setSelected(boolean isSelected)
   {
     super.setSelected(isSelected);
   }

   
   /**
    * The first tooltip text ever set; later changes do not replace it.
    */
   private String orgTipText = null;
   /**
    * The latest text passed in; getToolTipText fills its cache from this.
    */
   private String setTipText = null;
   
        
   public void setToolTipText(String text)
   {
     if (orgTipText == null)
       orgTipText = text;
         
     // A different text clears the cached tooltip, so the next getToolTipText picks up the new
     // one.
     if ( (setTipText != null) && !setTipText.equals(text))
         tooltip = null;
     setTipText = text;
       
    ToolTipManager ttManager = ToolTipManager.sharedInstance();
     if (text != null)
      {
       // Register the component if it wasn't done yet.
          ttManager.registerComponent(this);
      } else
      {
       // Unregister component if the new text is null.
          ttManager.unregisterComponent(this);
      }
   }
   
   public String getToolTipText()
   {
       if ( (tooltip == null) && (setTipText != null))
       {
          String tt = setTipText;
          tooltip = tt;
       } 
       
       return tooltip;
   }
   
   
   public ResourceObject getLibraryObject()
   {
     return lo;
   }
         
   
   public com.t4l.io.BetterFile getThumbnailFile()
   {
       return super.getThumbnailFile();
   }
 
   
   public URL getThumbnailURL()
   {
     return super.getThumbnailURL();
   }
 
   
   
   public static final Dimension iconModeDimension = new Dimension( 64, 64 );
   public static final Dimension listModeDimension = new Dimension( 32, 32 );
   
   
   public Dimension getIconSize()
   {
      // The mode is read on every call, so a preference change takes effect without rebuilding
      // labels; a copy is returned so callers cannot alter the shared constants.
      int viewMode = PreferenceManager.roaming.getInt( LibraryPanel.MODE_KEY, ResourceLabelListCellRenderer.ICON_MODE);
  
      if (viewMode == ResourceLabelListCellRenderer.ICON_MODE)
          return (Dimension)iconModeDimension.clone();
        else
          return (Dimension)listModeDimension.clone();
       
   }
   
   
       
   /**
    * Static, so setFillIconColor changes the fill for every LibraryFileLabel at once.
    */
   public static Color fillColor = Color.white;
   
   protected Color fillIconColor()
   {
      return fillColor;
   }
   
   
   protected void setFillIconColor(Color c)
   {
      fillColor = c;
   }
 
 
   public void dispatchEvent(MouseEvent me)
   {
        super.dispatchEvent(me);
   }
   
   public LocalizedMenuItem[] getContextualMenuItems()
   {
          
       return null;
   }

   public void setPointer(Point p)
   {
       pointAt(this, p);
   }

   /**
    * The hover handling of a ResourceLabel for a pointer at p, as if the mouse
    * had moved there; null releases the label's buttons.
    */
   static void pointAt(ResourceLabel label, Point p)
   {
       if (p == null)
       {
           label.setPressed(false);
           label.setPlayPressed(false);
           return;
       }
       // Builds a MOUSE_MOVED event at p with no modifiers and passes it straight to mouseMoved,
       // so the label updates as if hovered.
       label.mouseMoved(new MouseEvent(label, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, p.x, p.y, 0, false));
   }
   

}
