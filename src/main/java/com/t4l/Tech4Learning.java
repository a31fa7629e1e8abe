/*
 * Holds the public suffix strings that identify the application's document and template files, and
 * hands out FilenameFilter objects that group them. Each getter builds its filter on the first
 * call and caches it in a private static field, then returns that same object on later calls. The
 * combined filters call the simpler getters, so they share those cached parts, and their texts
 * come from the default Strings table. The class also keeps a debugging flag in step with the
 * Debugger's DEBUG_MASK through a static listener, and loads images, icons and cursors from
 * class-path resources.
 */
package com.t4l;

import com.t4l.animation.MovieUtilities;
import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.util.Strings;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.FilenameFilter;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class does other assorted things.
 *
 **/
public class Tech4Learning
{

	/**
	 * The fields are public and not final, but each filter reads their current values into a new
	 * array when it is first built. A change made after a filter exists therefore does not reach
	 * that filter, and GRAPHIC_SUFFIXES takes its values at class initialization.
	 */
	public static String    WEBBLENDER_FILE              = "wbs";
	public static String    WEBBLENDER_TEMPLATE          = "wbx";
	public static String    WEBBLENDERSHARE_FILE         = "wbl";
	public static String    TXT_FILE                     = "txt";
	public static String    RTF_FILE                     = "rtf";
	public static String    BUTTON_FILE                  = "button";
	public static String    TWIST_FILE                   = "twi";
	public static String    TWIST_TEMPLATE               = "twx";
	public static String    IMAGEBLENDER_FILE            = "ibf";
	public static String    IMAGEBLENDER_TEMPLATE        = "ibx";
	public static String    PIXIE_FILE                   = "pxi";
	public static String    PIXIE_TEMPLATE               = "pxt";
	public static String    FR_FILE                      = "fra";
	public static String    VBD_FILE                     = "vbd";
	/**
	 * Each field stays null until its getter first runs, and from then on holds that filter. Every
	 * getter treats null as not built yet.
	 */
	private static FilenameFilter T4L_FILEFILTER          = null;
	private static FilenameFilter T4L_TEMPLATE_FILEFILTER = null;
	private static FilenameFilter TWIST_FILEFILTER        = null;
	private static FilenameFilter IB_FILEFILTER           = null;
	private static FilenameFilter PIXIE_FILEFILTER        = null;
	private static FilenameFilter WB_FILEFILTER           = null;
	private static FilenameFilter WB_TEMPLATE_FILEFILTER  = null;
	private static FilenameFilter FR_VBD_FILEFILTER       = null;
	private static FilenameFilter WBSHARE_FILEFILTER      = null;
	private static FilenameFilter BUTTON_FILEFILTER       = null;
	private static FilenameFilter SNIPPET_FILEFILTER      = null;
	private static FilenameFilter GRAPHIC_FILEFILTER      = null;
	private static FilenameFilter
	        GRAPHIC_AND_IMAGE_FILEFILTER               = null;
	private static FilenameFilter GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER =
	        null;
	private static FilenameFilter TEXT_FILEFILTER                        =
	        null;

	/**
	 * Accepts both the document suffix and the template suffix of one pair; getIBFileFilter and
	 * getPixieFileFilter follow the same pattern.
	 */
	public static FilenameFilter getTwistFileFilter()
	{
		if ( TWIST_FILEFILTER == null )
		{
			TWIST_FILEFILTER =
			        new SuffixFileFilter( new String[]{
				        TWIST_FILE, TWIST_TEMPLATE } );
		}
		return TWIST_FILEFILTER;
	}

	public static FilenameFilter getIBFileFilter()
	{
		if ( IB_FILEFILTER == null )
		{
			IB_FILEFILTER =
			        new SuffixFileFilter( new String[]{
				        IMAGEBLENDER_FILE, IMAGEBLENDER_TEMPLATE } );
		}
		return IB_FILEFILTER;
	}

	public static FilenameFilter getButtonFileFilter()
	{
		if ( BUTTON_FILEFILTER == null )
		{
			BUTTON_FILEFILTER =
			        new SuffixFileFilter( new String[]{ BUTTON_FILE } );
		}
		return BUTTON_FILEFILTER;
	}

	public static FilenameFilter getPixieFileFilter()
	{
		if ( PIXIE_FILEFILTER == null )
		{
			PIXIE_FILEFILTER =
			        new SuffixFileFilter( new String[]{
				        PIXIE_FILE, PIXIE_TEMPLATE } );
		}
		return PIXIE_FILEFILTER;
	}

	/**
	 * Accepts three suffixes, the share suffix included. By contrast, getWBShareFileFilter accepts
	 * only the template and share suffixes, and getWBTemplateFileFilter accepts only the template.
	 */
	public static FilenameFilter getWBFileFilter()
	{
		if ( WB_FILEFILTER == null )
		{
			WB_FILEFILTER =
			        new SuffixFileFilter( new String[]{
				        WEBBLENDER_FILE,
				        WEBBLENDER_TEMPLATE,
				        WEBBLENDERSHARE_FILE } );
		}
		return WB_FILEFILTER;
	}

	public static FilenameFilter getWBTemplateFileFilter()
	{
		if ( WB_TEMPLATE_FILEFILTER == null )
		{
			WB_TEMPLATE_FILEFILTER =
			        new SuffixFileFilter( new String[]{ WEBBLENDER_TEMPLATE } );
		}
		return WB_TEMPLATE_FILEFILTER;
	}

	public static FilenameFilter getFRVBDFileFilter()
	{
		if ( FR_VBD_FILEFILTER == null )
		{
			FR_VBD_FILEFILTER =
			        new SuffixFileFilter( new String[]{ FR_FILE, VBD_FILE } );
		}
		return FR_VBD_FILEFILTER;
	}

	public static FilenameFilter getWBShareFileFilter()
	{
		if ( WBSHARE_FILEFILTER == null )
		{
			WBSHARE_FILEFILTER =
			        new SuffixFileFilter( new String[]{
				        WEBBLENDER_TEMPLATE, WEBBLENDERSHARE_FILE } );
		}
		return WBSHARE_FILEFILTER;
	}

	/**
	 * These suffixes are literals, so "button" stays in this list even if BUTTON_FILE is
	 * reassigned. "blender" appears in no other suffix list in this class.
	 */
	public static FilenameFilter getSnippetFileFilter()
	{
		if ( SNIPPET_FILEFILTER == null )
		{
			SNIPPET_FILEFILTER =
			        new SuffixFileFilter( new String[]{
				        "button", "snippet", "snippets", "blender" } );
		}
		return SNIPPET_FILEFILTER;
	}

	/**
	 * Holds nine of the ten suffixes accepted by the parts of getGraphicFileFilter; the snippet
	 * filter's "blender" is the one not listed.
	 */
	public static final String[] GRAPHIC_SUFFIXES = { TWIST_FILE,
	                                                  TWIST_TEMPLATE,
	                                                  IMAGEBLENDER_FILE,
	                                                  IMAGEBLENDER_TEMPLATE,
	                                                  PIXIE_FILE,
	                                                  PIXIE_TEMPLATE, "snippet",
	                                                  "snippets", "button" };

	/**
	 * Each part comes from its own getter, so on a first call the four sub-filters are also built
	 * and cached. The text found under the SupportedImages key is passed to CombinedFilenameFilter
	 * along with them.
	 */
	public static FilenameFilter getGraphicFileFilter()
	{
		if ( GRAPHIC_FILEFILTER == null )
		{
			GRAPHIC_FILEFILTER =
			        new CombinedFilenameFilter(
			                new FilenameFilter[]{
			                        getTwistFileFilter(),
			                        getSnippetFileFilter(),
			                        getPixieFileFilter(),
			                        getIBFileFilter() },
			                Strings.getDefaultStrings()
			                        .get(
			                                "Tech4Learning.SupportedImages" ) );
		}
		return GRAPHIC_FILEFILTER;
	}

	/**
	 * Uses the same four parts as getGraphicFileFilter plus the WB and FR/VBD filters. It is a
	 * separate CombinedFilenameFilter rather than a wrapper around the graphic one, and it takes
	 * the same SupportedImages text.
	 */
	public static FilenameFilter getTech4LearningFileFilter()
	{
		if ( T4L_FILEFILTER == null )
		{
			T4L_FILEFILTER =
			        new CombinedFilenameFilter(
			                new FilenameFilter[]{
			                        getTwistFileFilter(),
			                        getSnippetFileFilter(),
			                        getPixieFileFilter(),
			                        getIBFileFilter(),
			                        getWBFileFilter(),
			                        getFRVBDFileFilter() },
			                Strings.getDefaultStrings()
			                        .get(
			                                "Tech4Learning.SupportedImages" ) );
		}
		return T4L_FILEFILTER;
	}

	/**
	 * Built straight from the four template suffixes rather than from the per-pair filters, so it
	 * shares no instance with them.
	 */
	public static FilenameFilter getTech4LearningTemplateFileFilter()
	{
		if ( T4L_TEMPLATE_FILEFILTER == null )
		{
			T4L_TEMPLATE_FILEFILTER =
			        new SuffixFileFilter( new String[]{
				        WEBBLENDER_TEMPLATE,
				        IMAGEBLENDER_TEMPLATE,
				        PIXIE_TEMPLATE,
				        TWIST_TEMPLATE } );
		}
		return T4L_TEMPLATE_FILEFILTER;
	}

	/**
	 * Wraps the cached graphic filter together with the image filter from ImageUtilities, under
	 * the SupportedFiles text.
	 */
	public static FilenameFilter getGraphicImageFileFilter()
	{
		if ( GRAPHIC_AND_IMAGE_FILEFILTER == null )
		{
			GRAPHIC_AND_IMAGE_FILEFILTER =
			        new CombinedFilenameFilter(
			                getGraphicFileFilter(),
			                ImageUtilities.getFilenameFilter(),
			                Strings.getDefaultStrings()
			                        .get(
			                                "Tech4Learning.SupportedFiles" ) );
		}
		return GRAPHIC_AND_IMAGE_FILEFILTER;
	}

	/**
	 * Looks up, on every call, the same text that the image and movie combined filters receive.
	 */
	public static String getSupportedFilesText()
	{
		return Strings.getDefaultStrings().get( "Tech4Learning.SupportedFiles" );
	}

	/**
	 * A first call builds the whole chain in order: the four graphic parts, then the graphic
	 * filter, then the graphic-and-image filter, then this filter with the MovieUtilities layer
	 * added.
	 */
	public static FilenameFilter getGraphicImageMovieFileFilter()
	{
		if ( GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER == null )
		{
			GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER =
			        new CombinedFilenameFilter(
			                getGraphicImageFileFilter(),
			                MovieUtilities.getFilenameFilter(),
			                Strings.getDefaultStrings()
			                        .get(
			                                "Tech4Learning.SupportedFiles" ) );
		}
		return GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER;
	}

	public static FilenameFilter getTextFileFilter()
	{
		if ( TEXT_FILEFILTER == null )
		{
			TEXT_FILEFILTER =
			        new SuffixFileFilter( new String[]{ TXT_FILE, RTF_FILE } );
		}
		return TEXT_FILEFILTER;
	}

	private static SuffixFileFilter SUPPORTED_PODCAST_FILES;

	/**
	 * Uses the two-argument SuffixFileFilter constructor with its own string key, and literal
	 * suffixes that match no field of this class. Unlike the other getters, it is returned as
	 * SuffixFileFilter.
	 */
	public static SuffixFileFilter getPodcastFileFilter()
	{
		if ( SUPPORTED_PODCAST_FILES == null )
		{
			SUPPORTED_PODCAST_FILES =
			        new SuffixFileFilter( new String[]{
				        "m4a", "mp3", "mov", "mp4", "m4v", "pdf" },
			                Strings.getDefaultStrings()
			                        .get( "netcastChannelEditorSupportedFiles" ) );
		}
		return SUPPORTED_PODCAST_FILES;
	}

	/**
	 * Starts false and changes either through setDebugging or through the Debugger listener
	 * registered below.
	 */
	private static boolean debugging = false;

	/**
	 * Runs once when the class loads. Each later Debugger change event copies the DEBUG_MASK
	 * setting into debugging, so a value set through setDebugging lasts only until the next such
	 * event.
	 */
	static
	{

		Debugger.addStaticChangeListener(
		        new ChangeListener()
		        {

			        public void stateChanged( ChangeEvent e )
			        {
				        setDebugging( Debugger.getMask( Debugger.DEBUG_MASK ) );
			        }
		        } );
	}

	public static boolean isDebugging()
	{
		return debugging;
	}

	public static void setDebugging( boolean b )
	{
		Tech4Learning.debugging = b;
	}

	/**
	 * Resolves the name through Class.getResource, so a relative name is looked up in this class's
	 * package and a name starting with "/" from the class-path root. Both failures throw
	 * NullPointerException with the localized missing-resource text. Only the second failure
	 * appends the quoted name, for example "...: \"icons/a.png\"".
	 */
	public static BufferedImage getImage( String filename )
	{
		if ( filename == null )
		{
			throw new NullPointerException(
			        Strings.getDefaultStrings()
			                .get( "Tech4Learning.MissingResourceError" ) );
		}

		URL url = Tech4Learning.class.getResource( filename );
		if ( url == null )
		{
			throw new NullPointerException(
			        ( Strings.getDefaultStrings()
			                .get( "Tech4Learning.MissingResourceError" ) )
			        + ": \"" + filename + "\"" );
		}

		return ImageUtilities.createBufferedImage( url );
	}

	public static Cursor createCursor(
	        String img,
	        Point hotspot,
	        String name )
	{
		BufferedImage bi;
		// getImage already throws when the resource is absent, so this branch is reached only if
		// ImageUtilities.createBufferedImage returns null.
		if ( ( bi = getImage( img ) ) == null )
		{
			throw new NullPointerException(
			        ( Strings.getDefaultStrings()
			                .get( "Tech4Learning.MissingResourceError" ) )
			        + ": \"" + img + "\"" );
		}

		Toolkit tk = Toolkit.getDefaultToolkit();
		// The platform's preferred cursor size near the image size decides the canvas. The image
		// is then drawn unscaled at the origin, so a 40x40 image with a best size of 32x32 loses
		// its right and bottom 8 pixels.
		Dimension bestSize =
		        tk.getBestCursorSize( bi.getWidth(), bi.getHeight() );

		BufferedImage cbi =
		        ImageUtilities.checkoutImage(
		                bestSize.width,
		                bestSize.height,
		                BufferedImage.TYPE_INT_ARGB,
		                true );
		Graphics2D g = cbi.createGraphics();
		g.drawImage( bi, 0, 0, null );
		g.dispose();

		// The hotspot is given in pixels of the cursor canvas.
		return tk.createCustomCursor( cbi, hotspot, name );
	}

	public static ImageIcon getIcon( String file )
	{
		BufferedImage i = getImage( file );
		return new ImageIcon( i );
	}

	/**
	 * Loads only the file chosen for the current platform, so a missing file throws through
	 * getImage even if the other file exists.
	 */
	public static ImageIcon getPIcon( String macFile, String pcFile )
	{
		if ( OSTricks.usingMac )
		{
			return new ImageIcon( getImage( macFile ) );
		}
		else
		{
			return new ImageIcon( getImage( pcFile ) );
		}
	}

	/**
	 * Never assigned in this class and null until code elsewhere sets it.
	 */
	public static Image frameIconImage = null;
}
