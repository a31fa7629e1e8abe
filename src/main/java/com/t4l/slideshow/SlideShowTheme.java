package com.t4l.slideshow;

import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.html.Links;
import com.t4l.image.ImageUtilities;
import com.t4l.io.UnsupportedFileException;
import com.t4l.job.JobManager;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.themes.ThemeReader;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeInterface;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.lang.ArrayUtils;

/**
 * This is the main Theme class. It contains all the data needed for each theme 
 * including, a model group, and a collection of layouts.
 */
public class SlideShowTheme
{
	/**
	 * Page types 0 to 3 index the landscapeViews and portraitViews arrays, which have
	 * NUMBER_OF_PAGE_TYPES entries.
	 */
	public final static int NO_BUTTONS 				= 0; 
	public final static int NORMAL_PAGE_BUTTONS 	= 1;
	public final static int FIRST_PAGE_BUTTONS 		= 2; 
	public final static int LAST_PAGE_BUTTONS 		= 3; 
	public final static int NUMBER_OF_PAGE_TYPES 	= 4; 
	
	protected final String LANDSCAPE_WIDTH_KEY 			= "SlideShowTheme.LandscapeWidth";
	protected final String LANDSCAPE_HEIGHT_KEY 			= "SlideShowTheme.LandscapeHeight";
	protected final String PORTRAIT_WIDTH_KEY 			= "SlideShowTheme.PortraitWidth";
	protected final String PORTRAIT_HEIGHT_KEY 			= "SlideShowTheme.PortraitHeight";
	protected final String THEMED_CANVAS_WIDTH_KEY 		= "SlideShowTheme.ThemedCanvasWidth";
	protected final String THEMED_CANVAS_HEIGHT_KEY 		= "SlideShowTheme.ThemedCanvasHeight";

	protected final int DEFAULT_LANDSCAPE_WIDTH 	= 1024; 
	protected final int DEFAULT_LANDSCAPE_HEIGHT 	= 768; 
	protected final int DEFAULT_PORTRAIT_WIDTH 	= 768; 
	protected final int DEFAULT_PORTRAIT_HEIGHT 	= 1024; 
	protected final int DEFAULT_THEMED_CANVAS_WIDTH 		= 400;
	protected final int DEFAULT_THEMED_CANVAS_HEIGHT 	= 300;
		
	//member data
	URL url;
	ThemeReader themeReader;
	Dimension size;
	
	
	public void dispose()
	{
		// Every filled slot is disposed and cleared. A later initializeThemeView call creates fresh views
		// for the cleared slots.
		for( int x = 0; x < NUMBER_OF_PAGE_TYPES; ++x )
		{
			if( landscapeViews[x] != null )
			{
				landscapeViews[x].dispose();
			}
			landscapeViews[x] = null;  
			
			if( portraitViews[x] != null )
			{
				portraitViews[x].dispose();
			}
			portraitViews[x] = null;  
		}
		
	}
	
	boolean viewsInitialized = false;

	SlideShowThemeView[] landscapeViews = new SlideShowThemeView[NUMBER_OF_PAGE_TYPES];
	SlideShowThemeView[] portraitViews = new SlideShowThemeView[NUMBER_OF_PAGE_TYPES];

	/**
	 * Creates a theme from a File or an ExtendedURL.
	 * Any other argument, or a failure while loading, results in an UnsupportedFileException.
	 * 
	 * @param urlOrFile a File or an ExtendedURL pointing to the theme
	 */
	public SlideShowTheme( Object urlOrFile, boolean lazyInitialization )
	{
		boolean successful = true;
		try {
			if( urlOrFile instanceof File )
			{
				init( ((File)urlOrFile).toURI().toURL(), lazyInitialization );
			}
			else if( urlOrFile instanceof ExtendedURL )
			{
				init( ((ExtendedURL)urlOrFile).getURL(), lazyInitialization );
			}
            else
            {
            	successful = false;
            }
		} catch ( Exception e ) {
			ErrorManager.println( e );
			successful = false;
		}
		if( ! successful )
		{
			throw new UnsupportedFileException( "Invalid argument to SlideShowTheme.constructor: " + urlOrFile );
		}
	}
	
	public SlideShowTheme( URL url, boolean printable, boolean lazyInitialization ) throws Exception
	{
		this( url, lazyInitialization ); 
		// Runs after init, so this value replaces the one set there for the default themes.
		setPrintable( printable );
	}
	
	public SlideShowTheme( URL url, boolean lazyInitialization ) throws Exception
	{
		init( url, lazyInitialization );
	}

	public String getName()
	{
		return url.toString();
	}
	
	public int getWidth()
	{
		// The size is read from the reader once and cached. It is never reset.
		if( size == null )
		{
			size = themeReader.getSize();
		}
 		return size.width;
	}
		
	public int getHeight()
	{
		if( size == null )
		{
			size = themeReader.getSize();
		}
 		return size.height;
	}
		
	public void init( URL themeURL, boolean lazyInitialization ) throws Exception
	{
		this.url = themeURL;
		themeReader = new ThemeReader( url, (File[])null );
		themeReader.getMasterGroup();

		// The two default themes are marked non-printable and given a fixed background before the
		// views are created.
		if( url.equals( SlideSorter.defaultThemeURL ) )
		{
			setPrintable( false );
			setBackgroundColor( Color.white );
		}

		if( url.equals( SlideSorter.defaultBlackThemeURL ) )
		{
			setPrintable( false );
			setBackgroundColor( Color.black );
		}
		
		initializeThemeViews( lazyInitialization );
	}
	
	/**
	 * Both orientations for one page type are built here. A slot is filled only after
	 * initializeView succeeds, so with lazy initialization the slot stays null until the
	 * background job has run. A second call before then creates and initializes another view and
	 * stores it in the slot; the background job then leaves a filled slot as it is.
	 */
	protected synchronized void initializeThemeView( final int pageType, boolean lazyInitialization )
	{
		/* 
		 * A view is only created when none exists yet for this page type; otherwise the variable stays null
		 * and nothing is done for that orientation. The views are created in the calling thread, only their
		 * initialization may be deferred to a background job.
		 */
		final SlideShowThemeView landscapeView;
		if( landscapeViews[pageType] == null )
		{
			// The view sizes are read from roaming preferences each time a view is created.
			// Landscape defaults to 1024x768, portrait to 768x1024, and the themed canvas to
			// 400x300.
			landscapeView = new SlideShowThemeView(
					this, ThemeReader.LANDSCAPE_KEY, 
					PreferenceManager.roaming.getInt( LANDSCAPE_WIDTH_KEY, DEFAULT_LANDSCAPE_WIDTH ), 
					PreferenceManager.roaming.getInt( LANDSCAPE_HEIGHT_KEY, DEFAULT_LANDSCAPE_HEIGHT ),					 
					PreferenceManager.roaming.getInt( THEMED_CANVAS_WIDTH_KEY, DEFAULT_THEMED_CANVAS_WIDTH ),
					PreferenceManager.roaming.getInt( THEMED_CANVAS_HEIGHT_KEY, DEFAULT_THEMED_CANVAS_HEIGHT ),
					pageType
					);
		}
		else
		{
			landscapeView = null;
		}
		
		final SlideShowThemeView portraitView;
		if( portraitViews[pageType] == null )
		{
			portraitView = new SlideShowThemeView(
					this, ThemeReader.PORTRAIT_KEY, 
					PreferenceManager.roaming.getInt( PORTRAIT_WIDTH_KEY, DEFAULT_PORTRAIT_WIDTH ), 
					PreferenceManager.roaming.getInt( PORTRAIT_HEIGHT_KEY, DEFAULT_PORTRAIT_HEIGHT ),
					PreferenceManager.roaming.getInt( THEMED_CANVAS_WIDTH_KEY, DEFAULT_THEMED_CANVAS_WIDTH ),
					PreferenceManager.roaming.getInt( THEMED_CANVAS_HEIGHT_KEY, DEFAULT_THEMED_CANVAS_HEIGHT ),
					pageType
					);
		}
		else
		{
			portraitView = null;
		}
		
		// One try block covers both orientations, so an exception in the landscape view also skips
		// the portrait view. Every failed slot stays null and is only logged.
		Runnable viewInitializer = new Runnable() {
			public void run() {
				synchronized( SlideShowTheme.this ) {
				try { 
					if( landscapeView != null && landscapeViews[pageType] == null )
					{
						landscapeView.initializeView();
						landscapeViews[pageType] = landscapeView;
					}
					if( portraitView != null && portraitViews[pageType] == null )
					{
						portraitView.initializeView();
						portraitViews[pageType] = portraitView;
					}
				} catch ( Exception e ) {
					ErrorManager.println( e );
				}
				}
			} 
		};

		
		if( lazyInitialization )
		{
			JobManager.background.addJob( viewInitializer );	
		}
		else
		{
			viewInitializer.run();
		}
	}
	
	protected void initializeThemeViews( boolean lazyInitialization )
	{
		for( int x = 0; x < NUMBER_OF_PAGE_TYPES; ++x )
		{
			initializeThemeView( x, lazyInitialization );
		}
	}
	
	public URL getURL()
	{
		return url;
	}
	
	public BufferedImage getImageWithTheme( VisualCanvas input, int pageType ) throws Exception
	{
		// Called with lazy initialization off, so a missing view for this page type is built and
		// stored before it is used below.
		initializeThemeView( pageType, false );
		
		// A square canvas (height equal to width) uses the landscape view.
		boolean useLandscape = input.getHeight() <= input.getWidth();
		SlideShowThemeView[] views = useLandscape ? landscapeViews : portraitViews;
		if( views[pageType] == null )
		{
			throw new Exception( "Theme view for page type " + pageType + " could not be initialized: " + url );
		}
		return views[pageType].getImageWithTheme( input );
	}
	
	/**
	 * Returns a themed canvas for each input canvas. Besides applying the theme, this replaces the
	 * text of the themed canvases, removes navigation buttons that do not fit the page position and
	 * prepends a title canvas when a title is given.
	 *  
	 * @param canvases the canvases to theme
	 * @param includeButtons whether navigation buttons are kept
	 * @param title text for the title canvas, or null for no title canvas
	 * @param indexNumber text placed into the themed canvases
	 * @return the themed canvases
	 */
	public VisualCanvas[] getThemedCanvases( VisualCanvas[] canvases, boolean includeButtons, String title, String indexNumber ) throws Exception 
	{
		ArrayList themedCanvases = new ArrayList();
		if( title != null )
		{
			VisualCanvas titleCanvas = getTitleCanvas( ( includeButtons ? NORMAL_PAGE_BUTTONS : NO_BUTTONS ), title );   
			themedCanvases.add( titleCanvas );
		}

		for (int x = 0; x < canvases.length; ++x) {
			int pageType = includeButtons ? NORMAL_PAGE_BUTTONS : NO_BUTTONS;
			if( pageType == NORMAL_PAGE_BUTTONS )
			{
				// The list is empty only for the first canvas when no title canvas was added. A
				// title canvas therefore takes the first position and keeps all buttons. With a
				// single canvas and no title, the first-page rule wins over the last-page rule.
				if( themedCanvases.isEmpty() )
				{
					pageType = FIRST_PAGE_BUTTONS;
				}
				else if( x+1 == canvases.length )
				{
					pageType = LAST_PAGE_BUTTONS;
				}
			}
			VisualCanvas themedCanvas = getThemedCanvas( canvases[x], pageType, indexNumber );
			themedCanvases.add( themedCanvas );
		}

		return  (VisualCanvas[])themedCanvases.toArray( new VisualCanvas[themedCanvases.size()] );
	}
	
	public VisualCanvas getTitleCanvas( int pageType, String title )
	{
		VisualCanvas canvas = themeReader.getPageCanvas( new VisualMember[0], ThemeReader.TITLE_KEY, null );
		removeButtons( canvas, pageType );
		replaceText(canvas, title );
		return canvas;
	}
	
	public VisualCanvas getThemedCanvas( Slide slide, int pageType, String indexNumber )
	{
		BufferedImage image = ImageUtilities.checkoutImage( slide.getWidth(), slide.getHeight() );
		Graphics2D g = image.createGraphics();
		slide.paint( g, true );
		g.dispose();
		VisualImage vi = new VisualImage( image );
		VisualCanvas themedCanvas = themeReader.getPageCanvas( vi, null, slide.getName() );
		removeButtons( themedCanvas, pageType );
		replaceText( themedCanvas, indexNumber );
		themedCanvas.setValue( AudioUtilities.KEY_AUDIO, slide.getAudioEntry() );
		return themedCanvas;
	}
	
	protected static void replaceText( VisualCanvas canvas, final String text )
	{
		// A null text clears every text box.
		final String textToUse = (text == null ? "" : text);
		canvas.accept( new DocumentNodeInterface.Visitor()
        {
			String replacementText = textToUse;
			
            public boolean visit( DocumentNode node )
            {
            	if( node instanceof VisualTextBox )
            	{
            		((VisualTextBox)node).setDeleteTextWhenEditingBegins( false );
            		((VisualTextBox)node).setText( replacementText );
            		// Only the first text box the visitor reaches gets the given text. Every later
            		// text box is cleared.
            		replacementText = "";  //replace all further text with empty string
            	}
                return true;
            }
        });
	}
	
	/**
	 * Every member with a non-null link type counts as a button. NO_BUTTONS removes all of them,
	 * FIRST_PAGE_BUTTONS removes first and previous links, and LAST_PAGE_BUTTONS removes next
	 * links. Any other value removes nothing.
	 */
	static void removeButtons( VisualCanvas canvas, final int pageType )
	{
		if( pageType == NORMAL_PAGE_BUTTONS )
		{
			return; //leave as is
		}

		final ArrayList buttons = new ArrayList();
		canvas.accept( new DocumentNodeInterface.Visitor()
        {
            public boolean visit( DocumentNode node )
            {
				if( node instanceof VisualMember && ((VisualMember)node).getLinkType() != null )
				{
					boolean removeThisMember = false;
					if( pageType == NO_BUTTONS )
					{
						removeThisMember = true;
					}
					else if( pageType == FIRST_PAGE_BUTTONS )
					{
						if( Links.LINK_FIRST.equals( ((VisualMember)node).getLinkType() ) ||   
							Links.LINK_PREVIOUS.equals( ((VisualMember)node).getLinkType() )
						)	
						{
							removeThisMember = true;
						}
					}
					else if( pageType == LAST_PAGE_BUTTONS )
					{
						if( Links.LINK_NEXT.equals( ((VisualMember)node).getLinkType() ) ) 	
						{
							removeThisMember = true;
						}
					}

					if( removeThisMember )
					{
						buttons.add( node );
					}
				}
                return true;
            }
        });

        // Buttons are only collected during the visit and removed afterwards, so the tree is not
        // changed while it is being walked.
        DocumentNode[] toRemove = DocumentNodeUtils.filterRootObjects( DocumentNodeUtils.toDocumentNodeArray( buttons ) );

        for (int x = 0; x < toRemove.length; ++x) {
        	toRemove[x].removeFromParent();
		}
	}
	
	boolean isPrintable = true;
	
	public boolean isPrintable()
	{
		return isPrintable;
	}

	public void setPrintable( boolean isPrintable )
	{
		this.isPrintable = isPrintable;
	}
	
	Color backgroundColor = null;
	
	public Color getBackgroundColor()
	{
		return backgroundColor;
	}

	public void setBackgroundColor( Color backgroundColor )
	{
		this.backgroundColor = backgroundColor;
	}
		
	public static void main(String[] args)
	{
		boolean convert = false;
		// An optional leading "convert" argument enables rewriting. At least one argument is
		// required, because args[0] is read unconditionally.
		if( "convert".equals( args[0] ) ){
			convert = true;
			args = (String[])ArrayUtils.remove( args, 0 );
		}
		
		//initialize Preference Manager
		PreferenceManager.initialize( "SlideShowThemeConverter.prefs", null );
		// After the preferences, which the image toolkits read as they start.
		ImageUtilities.initialize( false );

		for( int x = 0; x < args.length; x++ ) {
			try {
				System.out.println(  "processing " + args[x] );
				long startTime = System.currentTimeMillis();
				File themeFile = new File( args[x] ); 
				
				// Lazy initialization is off, so every view slot that initializes is filled before
				// saveToDocument is called on it.
				SlideShowTheme theme = new SlideShowTheme( themeFile, false );
				VisualCanvasGroup g = theme.themeReader.getMasterGroup(); 

				if( convert ) 
				{
					for (int j = 0; j < theme.landscapeViews.length; j++)
					{
						SlideShowThemeView v = theme.landscapeViews[j];
						if( v == null )
						{
							throw new Exception( "Landscape view " + j + " could not be initialized" );
						}
						v.saveToDocument();
					}

					for (int j = 0; j < theme.portraitViews.length; j++)
					{
						SlideShowThemeView v = theme.portraitViews[j];
						if( v == null )
						{
							throw new Exception( "Portrait view " + j + " could not be initialized" );
						}
						v.saveToDocument();
					}
					
		            // The converted theme overwrites the input file.
		            File destination = themeFile;
		            XMLZipWriter writer = new XMLZipWriter( destination ,  new XMLDocumentWrapper( g, themeFile.getName(), themeFile.getPath() ) , false );
		            writer.run();
				}
				
				long endTime = System.currentTimeMillis();
				System.out.println( "processing time: " + ( endTime - startTime ));  
			}
			catch (Exception e) {
				System.out.println( "Unable to modify " + args[x] );
				e.printStackTrace();
			}
		}			
		System.exit(0);
	}


}
