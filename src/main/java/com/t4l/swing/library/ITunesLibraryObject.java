package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.FileLabel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.StringSearch;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ITunesLibraryObject implements ResourceObject
{
    /**
     * When true, isMissing returns false for every track, so getResourceLabel enables track labels
     * without checking for a readable file.
     */
    public static boolean ALLOW_STREAMING_FILES = false;
    
    String name;
    String ID;
    /**
     * Track metadata from ITunesUtilities.getTrack, keyed by entries such as Name, Location,
     * Artist and Album; it stays null for the root and for playlists.
     */
    Map info;
    /**
     * Set by the constructor used: true for the root and playlists, false for tracks.
     */
    boolean isContainer = false;
    /**
     * Null only for the root object; the listing and search methods use this to tell the root from
     * a playlist.
     */
    ITunesLibraryObject parent;
    LibraryPanel library;
    /**
     * Created on the first getResourceLabel call and reused after that.
     */
    ResourceLabel label;
    Comparator defaultComparator;
    
    //used for top level object. it is supposed to be the only top level object
    public ITunesLibraryObject(LibraryPanel library, String name)
    {
        this.library = library;
        this.name = name;
        // The root has no ID or info; its children come from listPlayLists.
        isContainer = true;
    }
    
    //used for containers
    public ITunesLibraryObject(LibraryPanel library, String ID, ITunesLibraryObject parent)
    {
        this.library = library;
        this.ID = ID;
        // The name may come back null, in which case getName later reports iTunes.
        name = ITunesUtilities.getPlayListName( ID );
        this.parent = parent;
        isContainer = true;
    }
    
    
    /**
     * Builds a track object: the name argument is not stored, and the name is read from the
     * track's Name entry instead, so listChildren passes the ID in that slot and catches anything
     * this lookup throws.
     */
    public ITunesLibraryObject(LibraryPanel library, String name, String ID, ITunesLibraryObject parent)
    {
        this.library   = library;
        this.parent    = parent;
        this.ID        = ID;
        info           = ITunesUtilities.getTrack( ID );
        this.name      = (String)info.get( "Name" );
        isContainer    = false;
    }
    
    
    public String getName()
    {
        // Null for the root, and for a playlist or track whose lookup gave no name; from then on
        // these all read as iTunes.
        if (name == null)
        {
           name = "iTunes";
        }
        return name;
    }
    
    
    public boolean isResourceContainer()
    {
        return isContainer;
    }
    
    
    
    /**
     *@param lm listmodel on which the children are to be added. if null, the return value is used to construct
     * the node on the client.
     *@param cancellable Cancellable that can be used to abort the call.
     *@return array of ResourceObject representing the children.
     *<br>NOTE: If the return value contains children, this means that there
     *<BR>may have been added to lm, depending on the implementation of the renderer
     *<BR>using the returned value.
     **/
    public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable)
    {
        // Tracks have no children and return null rather than an empty array.
        if (!isResourceContainer() )
          return null;
        
        // The root returns every playlist as an array, ignoring lm and cancellable.
        if (parent == null)
        {
          String[] ids = ITunesUtilities.listPlayLists();
     
          ITunesLibraryObject[] children = new ITunesLibraryObject[ids.length];
          for (int i=0; i<ids.length; i++)
            children[i] =  new ITunesLibraryObject(library, ids[i], this);
          
          return children;
        } else
        {
            String[] ids = ITunesUtilities.getPlayListTracks( ID );
            // With a list model, each track is added to lm through library.addToList as soon as it
            // is built, and the method returns null instead of an array.
            if (lm != null)
            {
                for (int i=0; i<ids.length; i++)
                {
                      // Checked before each track; if cancelled, tracks already added stay in lm.
                      if (cancellable != null && cancellable.isCancelled() )
                        return null;
                     
                      // A track whose construction throws is skipped, and the loop goes on with
                      // the next ID.
                      try {
                          ITunesLibraryObject o = new ITunesLibraryObject(library, ids[i], ids[i], this);
                          library.addToList(lm, o, null);
                        
                      }
                      catch (Throwable e) {/*may be unsupported */}
                }
                return null;
            }
            // Without a list model, tracks are collected in ID order; a slot stays null when its
            // track failed to build, and cancelling returns null instead of the partial array.
            ITunesLibraryObject[] children = new ITunesLibraryObject[ids.length];
            for (int i=0; i<ids.length; i++)
            {
                  if (cancellable != null && cancellable.isCancelled() )
                    return null;
                 
                  try {
                      ITunesLibraryObject o = new ITunesLibraryObject(library, ids[i], ids[i], this);
                      children[i] = o;
                }
                catch (Throwable e) {/*may be unsupported */}
            }
            return children;
        }
     
    }
    
    
    /**
     *@return The number of children that that the instance has. for files, this will return -1;
     **/
    public int getChildCount()
    {
       // Tracks report -1; containers count IDs without building child objects, so a playlist's
       // count includes tracks that listChildren would skip.
       if (!isResourceContainer() )
          return -1;
        
        if (parent == null)
        {
           String[] ids = ITunesUtilities.listPlayLists();
           return  ids.length;
        } else
        {
            String[] ids = ITunesUtilities.getPlayListTracks( ID );
            
            return ids.length;
        }
     
    }
    
    /**
     *This method returns the object served by ResourceLabels.
     *@return the object representing the ResourceObject
     **/
    public Object getObject() 
    {
        // A container is returned as a TrackListFile that wraps this object.
        if (isResourceContainer())
          return new com.t4l.swing.library.TrackListFile(this);
        
        String path = (String)info.get( "Location" );
        if (path.startsWith( "file://localhost" ) )
        {
            path = path.substring( 16, path.length() );
            path = HTMLUtils.decode( path, true );
            return new File( path );
        }
        // Any other location becomes a URL; if parsing throws, url stays null and the ExtendedURL
        // is built from null.
        URL url = null;
        try {
          url = new URL( path );
        }
        catch (Exception e) {}
       
        return new ExtendedURL( url );
    }
    
    
    /**
     *@return the parent for the object
     **/
    public ResourceObject getParentObject()
    {
        return parent;
    }
    
    
    /**
     *@return the ResourceLabel for the object
     **/
    public ResourceLabel getResourceLabel()
    {
        if (label == null)
        {
           if (isResourceContainer() )
           { 
             label = new ITunesLibraryResourceLabel( this, this );
           }
           else
           {
              label = new ITunesLibraryFileLabel( this, this );
              // label is already assigned at this point, so isMissing, which reads the label
              // through getResourceLabel, gets this same instance instead of building another.
              label.setEnabled( !isMissing() );
           }
        }
        return label;
    }
    
    
    
    /**
     * Label for the root and for playlists; it shows the name and a preview image that the
     * constructor picks once.
     */
    static class ITunesLibraryResourceLabel extends ResourceLabel implements LibraryResourceLabel
    {
     
       ITunesLibraryObject lo;
       BufferedImage preview;
       final ITunesLibraryObject owner;
       
       public ITunesLibraryResourceLabel(ITunesLibraryObject object, ITunesLibraryObject lo)
       {
           super();
           
           owner = object;
           this.lo = lo;
           setText( lo.getName() );
           
           boolean playlistIcon = false;
           
           BufferedImage bi = null;
         
       
           // The root tries the iTunes program icon on Windows and falls back to the directory
           // image; elsewhere it uses /Applications/iTunes.app, then a relative Music Folder, then
           // the generic directory image.
           if (lo.parent == null)
           {
              String p = "Music Folder";
              File ipf = null;
              
              if (OSTricks.usingWindows)
              {
                ipf = new File("C:\\Program Files\\iTunes\\iTunes.exe");
                if (ipf.exists()) bi = ImageUtilities.getFileIconImage( ipf );
                if (bi == null)  bi = FileLabel.getDirectoryImage( null );
              } else
                ipf = new File( "/Applications/iTunes.app");
              
              if (bi == null)
              {
                 // If neither the application nor Music Folder is a directory, the generic
                 // directory image is used.
                 if ((ipf == null) || (!ipf.exists() )) ipf = new File(p);
                 if (ipf.isDirectory())
                   bi = FileLabel.getDirectoryImage(ipf);
                 else
                   bi = FileLabel.getDirectoryImage( null );
              }
              
           } else
           {
               // A playlist uses its own iTunes icon when one exists; playlistIcon records this so
               // the Mac branch below does not scale it to 128.
               bi = ITunesUtilities.getPlaylistIcon( lo.ID );
               playlistIcon = bi != null;
               if (bi == null)
               {
                  bi = FileLabel.getDirectoryImage( null );
               }
              
           }
           
           // On Mac, non-playlist icons are scaled to 128x128; otherwise an image over 64 on
           // either side is scaled to 64x64, and a smaller one is centred unscaled on a 64x64
           // canvas.
           if (OSTricks.usingMac && !playlistIcon)
           {
               preview =  ImageUtilities.createScaledImage(bi, 128, 128, true, true);
           }
           else 
           {
              if ((bi.getWidth() > 64) || (bi.getHeight() > 64))
              {
                  preview = ImageUtilities.createScaledImage(bi, 64, 64, true, true);
              }
              else
              {
                 // center the small image on a transparent 64x64 canvas
                 int nx = (int)((64-bi.getWidth())*0.5d);
                 // A 32x48 icon gives nx = (64-32)*0.5 = 16 and ny = (64-48)*0.5 = 8, which leaves
                 // equal margins on each side.
                 int ny = (int)((64-bi.getHeight())*0.5d);
                 
                 preview = ImageUtilities.checkoutImage(64,64);
                 Graphics2D g2 = preview.createGraphics();
                 g2.setRenderingHints(ImageUtilities.qualityHints);
                 // The Clear composite makes the whole canvas transparent whatever checkoutImage
                 // returned, and SrcOver then draws the icon over it.
                 g2.setComposite(AlphaComposite.Clear);
                 g2.fillRect(0, 0, 64, 64);
                 
                 g2.setComposite(AlphaComposite.SrcOver);
                 g2.drawImage(bi, nx, ny, null);
                 g2.dispose();
              }
           }
         
       }
       
       
       public Object getObject()
       {
          return lo.getObject();
       }
       
       
       public BufferedImage getPreview()
       {
         return preview;
       }
       
       
       protected boolean _isContainer()
       {
          return lo.isResourceContainer();
       }
       
       
       /**
        * Reports the label as current and updateIcon as doing nothing, so the preview made in the
        * constructor is the one shown.
        */
       public boolean isUpdated()
       {
          return   true;
       }
       
       
       public boolean updateIcon()
       {
          return false;
       }
       
       
       /**
        * Mouse events handed to this label are dropped; hover comes through setPointer instead.
        */
       public void dispatchEvent(MouseEvent me)
       {
          
       }
       
       public ResourceObject getLibraryObject()
       {
         return lo;
       }
       
       
       public LocalizedMenuItem[] getContextualMenuItems()
       {
           return null;
       }

       /**
        * Shares LibraryFileLabel's hover logic, which simulates a mouse move at p or, for null,
        * releases the pressed states.
        */
       public void setPointer(Point p)
       {
           LibraryFileLabel.pointAt(this, p);
       }
    }
    
    
    
    /**
     * Label for a track: the LibraryFileLabel constructor checks the file first, then this
     * constructor sets the caption and an HTML tooltip from the track info.
     */
    static class ITunesLibraryFileLabel extends LibraryFileLabel
    {
    
       BufferedImage preview;
       ITunesLibraryObject lo;
       final ITunesLibraryObject owner;
    
       public ITunesLibraryFileLabel(ITunesLibraryObject object, ITunesLibraryObject lo)
       {
           super(lo, object.library);
           owner = object;
           this.lo = lo;
           // A container is initialised with neither a file nor a URL.
           if (lo.isResourceContainer() )
             this.initialize(null, null);
           else
           {
             showText = true;
             String caption = (String)lo.getInfo().get( "Name" );
             String path = (String)lo.getInfo().get( "Location" );
             
             String artist = (String)lo.getInfo().get( "Artist" );
             String album  = (String)lo.getInfo().get( "Album" );
             
              // Same Location handling as getObject: a local path becomes a File, and the label is
              // disabled if that file is absent or unreadable; any other location is initialised
              // as a URL.
              if (path.startsWith( "file://localhost" ) )
              {
                  path = path.substring( 16, path.length() );
                  path = HTMLUtils.decode( path, true );
                  File f = new File( path );
                  initialize(f ,null);
                  if (!f.exists() || !f.canRead() ) setEnabled( false );
              } else
              {
                URL url = null;
                try {
                  url = new URL( path );
                }
                catch (Exception e) {}
                initialize(null, new ExtendedURL(url));
              }
             
             text = lo.getName();
             setText(caption);
               
             String tip = null;
             
             // Localised headings for the tooltip rows.
             String nl = Strings.getDefaultStrings().getString( "ITunesLibraryObject.Name" );
             String al = Strings.getDefaultStrings().getString( "ITunesLibraryObject.Artist" );
             String rl = Strings.getDefaultStrings().getString( "ITunesLibraryObject.Album" );
          
          
             // The album row appears only together with an artist; with no artist the tooltip
             // shows the name alone, even when the album is known.
             if ( (artist != null) && (album != null) )
             tip = "<html><body  leftmargin=4 topmargin=4 marginwidth=4 marginheight=4><b>" + nl + ":</b> " + caption + "<br><b>" + al + ":</b> " + artist + "<br><b>" + rl + ":</b> " + album + "</body></html>";
          else if (artist != null)
             tip = "<html><body  leftmargin=4 topmargin=4 marginwidth=4 marginheight=4><b>" + nl + ":</b> " + caption + "<br><b>" + al + ":</b> " + artist + "</body></html>";
          else
             tip = "<html><body  leftmargin=4 topmargin=4 marginwidth=4 marginheight=4><b>" + nl + ":</b> " + caption + "</body></html>";
          
          
          
            // Clearing the cached tooltip makes getToolTipText rebuild it from the text set next.
            tooltip = null;
            setToolTipText(tip);
           }
       }
    
       public boolean isContainer()
       {
          return lo.isResourceContainer();
       }
    
     
    }
    
    
    
    
     /**
      * Only the root matches playlist names; then every object, playlists included, scans all
      * library tracks, not only its own. With both lm and library set, matches go into lm and the
      * returned array stays empty; otherwise they are collected and returned.
      */
     public ResourceObject[] searchChildren(String query, SortedListModel lm,  boolean recursive, 
                                                boolean exactMatchesOnly,
                                                Cancellable cancellable)
    {
        Vector children = new Vector();
        if (parent == null)
        {
          String[] ids = ITunesUtilities.listPlayLists();
          for (int i=0; i<ids.length; i++)
          {
              int weight = StringSearch.weightedSearch(query, ITunesUtilities.getPlayListName( ids[i] ), true);
              // A negative weight counts as no match; exactMatchesOnly keeps only weight 0, and
              // otherwise any weight of 0 or more counts.
              if  ( (exactMatchesOnly && (weight == 0)) || (!exactMatchesOnly && (weight >= 0)) )
              {
                ResourceObject lo = new ITunesLibraryObject(library,  ids[i], this);
                if ((lm != null) && (library != null))
                  library.addToList(lm, lo, null);
                else 
                  children.add( lo );
              }
          }
          // Cancellation is checked once, after the whole playlist pass, and returns what has been
          // collected so far.
          if (cancellable != null && cancellable.isCancelled() ) 
           return (ResourceObject[])children.toArray( new ResourceObject[children.size()] );

        }
        
        Vector addedImages = new Vector();
        
        Map images = ITunesUtilities.listTracks();
        if (images != null)
        {
            Set imageKeys = images.keySet();
            Iterator keyIterator = imageKeys.iterator();
            while( keyIterator.hasNext() )
            {
                
                String imageKey = (String)keyIterator.next();
                Map image = (Map)images.get( imageKey );
                if (image != null)
                {
                    Set keys = image.keySet();
                    Iterator iter = keys.iterator();
                    
                    while( iter.hasNext() )
                    {
                        
                        String k = (String)iter.next();
                        
                        String searchable = null;
                        
                        // Every String field except Location and Track Type is searched, so a
                        // track can match on name, artist, album or other text; values that are
                        // not Strings are skipped.
                        if ( !k.equalsIgnoreCase( "Location" ) && ( !k.equalsIgnoreCase( "Track Type" ) ) && (image.get( k ) instanceof String) )
                        {
                            
                            searchable =((String)image.get( k ));
                           
                            
                        }
                        if (searchable != null)
                        {
                            int weight = StringSearch.weightedSearch(query, searchable, true);
                            if ( weight >= 0) 
                            {
                                String name = (String)image.get( "Name" );
                                ResourceObject lo = new ITunesLibraryObject(library,  name,  imageKey, this);
                                // addedImages stops a track from being added twice when several of
                                // its fields match; track matches accept any weight of 0 or more,
                                // whatever exactMatchesOnly says.
                                if (!addedImages.contains( imageKey ) )
                                {
                                  addedImages.add( imageKey );
                                  if ((lm != null) && (library != null))
                                    library.addToList(lm, lo, null);
                                  else
                                    children.add( lo );
                                }
                            }
                            
                          
                        }
                        
                    }
                }    
            
            }
            
            // Checked once, after all tracks have been scanned.
            if (cancellable != null && cancellable.isCancelled() ) 
             return (ResourceObject[])children.toArray( new ResourceObject[children.size()] );

        }
        
        
       return (ResourceObject[])children.toArray( new ResourceObject[children.size()] );
        
    }
    
    
    
    public Map getInfo()
    {
        return info;
    }
    
    
    public Comparator getSortOrderForChildren()
    {
        return null;
    }
    
    
    /**
     * Containers, and every object while ALLOW_STREAMING_FILES is set, are not missing; a track is
     * missing when its label has no File, as with a URL location, or when the file is absent or
     * unreadable.
     */
    public boolean isMissing()
    {
        if (isContainer || ALLOW_STREAMING_FILES ) return false;
        // The cast holds because track labels are ITunesLibraryFileLabel, a FileLabel subclass.
        FileLabel f = (FileLabel)getResourceLabel();
        File file = f.getFile();
        if ((file == null) || !file.exists() || !file.canRead() )
          return true;
        else
          return false;
    }
    
    
    /**
     *Must be set by the caller
     **/
    int weight = -1;
    
    /**
     * -1 means unset; LibraryFileLabelComparator turns -1 into Integer.MAX_VALUE, so unweighted
     * items sort after weighted ones.
     */
    public int getWeight()
    {
        return weight;
    }
    
    public void setWeight(int w)
    {
        weight = w;
    }
    
    
}
