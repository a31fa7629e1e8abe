/*
 * Loads a theme package once into a shared master canvas group, then builds pages by cloning its
 * named template canvases and putting visuals made from user files in place of each template's
 * member named "image". getGroup drives the flow: it loads the theme, optionally adds the title
 * and contents pages, then adds one page per source file in sorted order, reporting progress and
 * checking for cancellation through the monitor. The mastergroup field is the shared state:
 * loadTheme returns at once while it is set, and setTheme or a failed validity check clears it so
 * the next use reloads. Static helpers turn files into visual members, localize text boxes, swap
 * members and build a preview canvas by reading the package directly, without touching the master
 * group.
 */
package com.t4l.themes;

import com.t4l.NonReportableException;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualPackageImageToolkit;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This provides functionality for loading the theme
 * templates.
 */
public class ThemeReader {

	public static final String THEME_KEY = "theme";

	/**
	 * Names given to the title and contents pages in getGroup, looked up in the default strings
	 * each time a reader is constructed.
	 */
	String HOME_PAGE = Strings.getDefaultStrings().get("themeHomePage");
	String TABLE_OF_CONTENTS = Strings.getDefaultStrings().get("themeTableOfContents");

	/**
	 * Template canvases are matched against these keys ignoring case, in getCanvas, updateTheme
	 * and checkThemeValidity.
	 */
	public static String TITLE_KEY = "title";
	public static String CONTENTS_KEY = "contents";

	/**
	 * PAGE_KEY names the fallback canvas, and IMAGE_KEY names the placeholder member that file
	 * visuals replace.
	 */
	public static String PAGE_KEY = "page";
	public static String PORTRAIT_KEY = "portrait";
	public static String TEXT_KEY = "text";
	public static String LANDSCAPE_KEY = "landscape";
	public static String IMAGE_KEY = "image";

	/**
	 * After loadTheme this holds the URL of a local temporary copy, while originalTheme keeps the
	 * URL that was passed in.
	 */
	URL theme;
	URL originalTheme;
	File source;
	File[] sourceList;
	boolean includeTitlePage = true;
	boolean includeTOC = false;
	/**
	 * Null means the theme is not loaded yet; every canvas lookup goes through loadTheme, which
	 * fills it.
	 */
	VisualCanvasGroup mastergroup = null;

	/**
	 * Establish a default reader. This will construct, but
	 * not fill in the defaults
	 */
	public ThemeReader() {
	}

	/**
	 * Create a theme reader
	 */
	public ThemeReader( URL theme, File source ) {
		this.source = source;
		this.theme = theme;
		originalTheme = theme;
		// A directory source is expanded into its listing, while a plain file leaves sourceList
		// null so getGroup builds a single page from source itself.
		if ( source != null && source.isDirectory() ) {
			// File.listFiles returns null on an I/O error, and sortSourcelist tolerates that.
			sourceList = source.listFiles();
		}
		sortSourcelist();
	}

	public ThemeReader( URL theme, File sources[] ) {
		this.theme = theme;
		originalTheme = theme;
		// The source field stays null, so getGroup takes the list branch.
		sourceList = sources;
		sortSourcelist();
	}

	// sorts the source files in natural order
	private void sortSourcelist() {

		// A null list, from a file source or a failed listing, is left as is.
		if ( sourceList == null ) return;

		NaturalFileComparator c = new NaturalFileComparator();
		// The array is copied into a Vector because Collections.sort needs a List; the sorted
		// result replaces the array in the order NaturalFileComparator gives.
		Vector v = new Vector( sourceList.length );
		for ( int i=0; i<sourceList.length; i++ ) {
			v.add( sourceList[i] );
		}
        Collections.sort ( v, c );
        sourceList = ( File[] ) v.toArray( new File[v.size()] );
	}

	public VisualCanvasGroup getGroup(FeedbackMonitor monitor) throws Exception {

		if(monitor != null) {
			// The bar spins while the theme loads, then becomes determinate once the file count is
			// known.
			monitor.setIndeterminate(true);
		}
		loadTheme(monitor);

		VisualCanvasGroup group = new VisualCanvasGroup( true );
		// Same 76x57 thumbnail size as preloadShadows.
		Dimension thumbnailSize = new Dimension( 76, 57 );
		VisualCanvas c = null;
		if (  includeTitlePage ) {
			c = getCanvas( TITLE_KEY );
			if ( c != null ) {
				// The clone keeps the template's "title" name unless renamed here; each page gets
				// its thumbnail rendered and checked in and is cached before insertion.
				c.setName( HOME_PAGE );
				if ( thumbnailSize != null ) ImageUtilities.checkinImage(c.getThumbnail(null,thumbnailSize,false));
				c.cache();
				group.insert( c );
			}
		}
		if ( includeTOC ) {
			c = getCanvas( CONTENTS_KEY );
			if ( c != null ) {
				c.setName( TABLE_OF_CONTENTS );
				if ( thumbnailSize != null ) ImageUtilities.checkinImage(c.getThumbnail(null,thumbnailSize,false));
				c.cache();
				group.insert( c );

			}
		}


		// If source and sourcelist are both null, only
		// create a single default canvas if the group is still empty
		if(source == null && sourceList == null) {
			// With no sources at all, a blank page is made only if neither a title nor a contents
			// page was added.
			if(group.getCanvasCount() <= 0) {
				// A null member makes getPageCanvas return the text page, or the page canvas if
				// the theme has no text page.
				c = getPageCanvas((VisualMember) null, (String) null, "");
				if(c != null) {
					if(thumbnailSize != null) {
						ImageUtilities.checkinImage(c.getThumbnail(null,thumbnailSize,false));
					}
					c.cache();
					group.insert(c);
				}
			}
		} else {

			if(monitor != null) {
				// A single source counts as one step, so the maximum is 1.
				int size = 1;
				if(sourceList != null) {
					size = sourceList.length;
				}
				monitor.setIndeterminate(false);
				monitor.setMaximum(size);
				monitor.setProgress(0);
			}

			// The list is used whenever there is no source or the source is not a regular file,
			// which covers the array constructor and directory sources.
			if ( sourceList != null && ( source == null || !source.isFile() ) ) {
				// we have a sourcelist, use it!
				Vector list = new Vector();
				for ( int i=0; i< sourceList.length; i++ ) {
					// Update monitor...
					if(monitor != null) {
						monitor.setNote(Strings.getDefaultStrings().get("themeLoadingFileMessage") + " " + sourceList[i].getName());
						// Progress is set to the index before that file loads, so with 3 files the
						// bar shows 0, 1 and 2.
						monitor.setProgress(i);

						if(monitor.isCancelled()) {
							// Cancelling throws before the loop ends, so canvases already built
							// for this call are dropped rather than added.
							throw new UserCancelledException();
						}
					}
					c = getPageCanvas( sourceList[i], null );
					if ( c != null ) {
						if ( thumbnailSize != null ) ImageUtilities.checkinImage(c.getThumbnail(null,thumbnailSize,false));
						c.cache();
						list.add( c );
					}
				}
				// All file pages go into the group in one call after the loop.
				group.addAll( -1, list );
			} else {
				// Update monitor...
				if(monitor != null) {
					monitor.setProgress(1);
				}
				// A directory source whose listing failed reaches here and yields no page, since
				// getPageCanvas rejects directories.
				c = getPageCanvas( source, null );
				if ( c != null ) {
					if ( thumbnailSize != null ) ImageUtilities.checkinImage(c.getThumbnail(null,thumbnailSize,false));
					c.cache();
					group.insert( c );
				}
			}
		}
		return group;
	}

	public VisualCanvas getPageCanvas( File newfile, String pagetoUse ) {
		// Files that the Tech4Learning FRVBD filter accepts are skipped and produce no page.
		if ( Tech4Learning.getFRVBDFileFilter().accept( newfile.getParentFile(), newfile.getName() ) ) return null;
		// A null return tells getGroup to skip this file.
		if (  !newfile.canRead() || newfile.isHidden() || newfile.isDirectory() ) return null;

		// get Visual(s) from file...
		VisualMember t[] = null;

		try {
			// Any failure is treated the same as a file that yields no members.
			t = createVisualMember( newfile );
		} catch ( Exception e ) {
		}
		if ( t == null || t.length == 0 ) {
			System.out.println( "Unable to create any visualmember from " + newfile );
			return null;
		}
		// ...insert into page...
		VisualCanvas newCanvas = this.getPageCanvas( t, pagetoUse, newfile.getName() );

		// See if there's any audio annotations
		// attached to the last attachable object & add to the new
		// canvas...
		Object o = vpit.getLastDocumentRoot();
		// The document root comes from the shared static vpit rather than from t, and audio is
		// copied only when that root is a VisualComponent carrying an audio entry.
		if(o instanceof VisualComponent) {
			Object ae = ((VisualComponent) o).getValue(AudioUtilities.KEY_AUDIO);
			if(ae != null) {
				AudioEntry entry = (AudioEntry) ae;
				newCanvas.setValue(AudioUtilities.KEY_AUDIO, entry, true);
			}
		}

		localizeTextComponents( newCanvas );
		return newCanvas;
	}

   	public VisualCanvas getPageCanvas( VisualMember t, String pagetoUse, String defaultname ) {
		// A null member becomes a one-element array holding null, which selects the text page.
		return getPageCanvas( new VisualMember[] { t }, pagetoUse, defaultname );
	}

	public VisualCanvas getPageCanvas( VisualMember t[], String pagetoUse, String defaultname ) {

		// perform a load. It will simply do it again if it's not necessary...
		try {
			// Load errors are only printed here; getCanvas retries the load and throws
			// IllegalArgumentException if the theme is still missing.
			loadTheme( null );
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		// determine if pagetoUse is null. If so, make necessary adjustments
		VisualCanvas canvas = null;
		if ( pagetoUse == null ) {

			// When pagetoUse is null, t must have at least one element, since t[0] is read before
			// any length check.
			if ( t[0] == null ) {
				// no visuals: use the text page
				return getCanvas(TEXT_KEY);
			} else if ( t[0] instanceof VisualTextBox || t[0] instanceof VisualScrollPane ) {

				// special handler for text
				canvas = getCanvas( TEXT_KEY );

				{
					// The canvas takes the file name without its suffix, while the members keep
					// the full file name.
					String fname = com.t4l.io.MiscIO.getFileNameWithoutSuffix( defaultname );
					canvas.setName( fname );
					for (int i=0; i<t.length; ++i) {
						VisualMember vm = t[i];
						vm.setName( defaultname );
					}
					// A scroll pane stands for the text box it holds.
					VisualMember text = t[0];
					// A scroll pane stands in for the text box it holds.
					if ( text instanceof VisualScrollPane && ((VisualScrollPane)text).getMember() instanceof VisualTextBox )
						text = ((VisualScrollPane)text).getMember();
					if ( text instanceof VisualTextBox ) {
						((VisualTextBox)text).makeWebSafe();
						((VisualTextBox)text).hasFancyFills();
					}
					// Only top-level children of the canvas are checked, and only the first scroll
					// pane whose first child is a text box receives the text's attributes.
					for (int i=0; i< canvas.getChildCount(); ++i ) {
						VisualMember m = (VisualMember)canvas.getChildAt(i);
						if (( m instanceof VisualScrollPane ) && ((VisualScrollPane)m).getChildAt(0) instanceof VisualTextBox ) {
							// use "assign" to copy all attributes of the text onto the theme's text box
							((VisualMember)((VisualScrollPane)m).getChildAt(0)).assign( text );
							break;
						}
					}
					// The text path returns the template's own text box carrying the copied
					// attributes; t is never inserted and replaceVisualMember is not called.
					return canvas;
				}
			} else {
				// assume image
				if( t[0].getWidth() >= t[0].getHeight() ) {
					canvas = getCanvas( LANDSCAPE_KEY );
				} else {
					canvas = getCanvas( PORTRAIT_KEY );
				}
				// A theme without the matching orientation canvas falls back to the page canvas.
				if( canvas == null ) pagetoUse = PAGE_KEY;
			}
		}

		if ( canvas == null ) {
			canvas = getCanvas( pagetoUse );
		}

		// Depth-first search for the placeholder; a null canvas also yields null.
		VisualMember member = getMember( canvas, IMAGE_KEY );
		if ( member == null && t.length > 0 ) {
			// member was not found.
			// fall back to the default theme page, or else to the landscape page.

			if ( pagetoUse == PAGE_KEY ) {
				throw new NonReportableException( Strings.getDefaultStrings().get("themeLoaderError") );
			}

			System.out.println( "Unable to find a member named " + IMAGE_KEY + ", using default theme page" );

			// The page canvas is preferred; otherwise the landscape canvas is tried unless it was
			// the one just tried, in which case member stays null and replaceVisualMember leaves
			// the canvas unchanged.
			if ( getCanvas( PAGE_KEY ) != null ) {
				return getPageCanvas( t,PAGE_KEY,defaultname );
			} else if ( !LANDSCAPE_KEY.equals( pagetoUse ) ) {
				return getPageCanvas( t,LANDSCAPE_KEY,defaultname );
			}
		}

		// name the canvas and the members after the file
		for ( int i=0; i < t.length; ++i ) {
			// The canvas and every member take the file name without its suffix.
			VisualMember m = t[i];
			String fname = com.t4l.io.MiscIO.getFileNameWithoutSuffix( defaultname );
			canvas.setName( fname );
			m.setName( fname );
		}
		// put the members in place of the "image" member
		replaceVisualMember( canvas,t,member );
		// Localizes again after the swap, so inserted text boxes are localized too.
		localizeTextComponents( canvas );

		return canvas;
	}

    public void cache() {
    	// Requires a loaded theme; mastergroup is null before loadTheme and after setTheme.
    	mastergroup.cache();
    }

	// replaces the text of each text box with its localized string, looked up
	// by the text without spaces in lower case
	public static void localizeTextComponents( VisualComponent c ) {
		// The lookup key is the text with spaces removed, lower-cased, so "Click Here" is looked
		// up as "clickhere".
		if ( c instanceof VisualTextBox ) {
			try {
				VisualTextBox t = (VisualTextBox) c;
				String text = com.t4l.io.MiscIO.replaceText( t.getText()," ","",true ).toLowerCase();

				String loc = Strings.getDefaultStrings().get(text);
				// A missing or empty translation leaves the text unchanged, and any exception is
				// ignored.
				if ( loc != null && loc.length() > 0 )
					t.setText( loc );
			} catch ( Exception e ) {}
		}

		// Recurses into every VisualComponent child, including children of text boxes.
		int count = c.getChildCount();
		for(int i = 0; i < count; i++) {
			DocumentNode node = c.getChildAt(i);
			if(node instanceof VisualComponent) {
				localizeTextComponents((VisualComponent) node);
			}
		}
	}

	public static void replaceVisualMember( VisualCanvas canvas,VisualMember src[],VisualMember dst ) {
		// A missing placeholder leaves the canvas untouched.
		if ( dst == null ) return;
		dst.getBounds();
		// Position of the placeholder, where the new members will go.
		int index = canvas.getIndex( dst );

		// attach new members
		for (int i = 0; i < src.length; ++i) {
			VisualMember m = src[i];
			// The placeholder's attributes are applied to each new member before it is inserted.
			VisualMember.assignInterestingAttributes( dst,m,true );

			// Inserting at index+i keeps the order of src: with the placeholder at 2 and three
			// members, they land at 2, 3 and 4, pushing the placeholder to 5.
			canvas.insert( m,index+i,false );
		}
		// Removal is by reference, so the placeholder's shifted index does not matter.
		canvas.remove( dst );
	}

	public void loadTheme( FeedbackMonitor monitor ) throws Exception {

		// Once loaded, calls are no-ops, so getCanvas and getPageCanvas can call this freely.
		if ( mastergroup != null ) return;
		long st = System.currentTimeMillis();

		if(theme != null) {
			// The package is downloaded to a temporary file first, and theme then points at that
			// local copy.
			File localTheme = MiscIO.downloadURLToTempFile(theme, monitor);
			theme = (localTheme.toURI()).toURL();
		}

		XMLTag tag = null;
		Hashtable resources = null;

		XMLZipReader reader = new XMLZipReader( this.theme,-1L,null,new String[] { "large_preview.png","preview.png" },null );
		// The checksum from the read is stored on the group as a transient value after it is
		// built.
		long checksum = reader.read();
		tag = reader.getMainTag();
		resources = reader.resourceMap;

		st = System.currentTimeMillis();

		XMLTag document = tag.getTag( "document" );
		XMLTag type = document.getTag( "type" );
		mastergroup = null;

		// Three document types are accepted: a chapter becomes a multi-canvas group, a canvas
		// becomes a one-canvas group, and any other supported member type is wrapped in a canvas.
		if ( type.getValue().equalsIgnoreCase( "chapter" ) ) {
			mastergroup = new VisualCanvasGroup( document,resources,null,false,null,null );
			if ( Debugger.isDebugging() ) System.out.println( "themeReader vcg: " + ( System.currentTimeMillis() - st ) );
			st = System.currentTimeMillis();
		} else if ( type.getValue().equalsIgnoreCase( "canvas" ) ) {
			mastergroup = new VisualCanvasGroup( false );
			mastergroup.add( new VisualCanvas( document,resources,false,null,null ) );
			if ( Debugger.isDebugging() ) System.out.println( "themeReader vc: " + ( System.currentTimeMillis() - st ) );
			st = System.currentTimeMillis();
		} else if ( VisualMember.supportsXMLType( type.getValue() ) ) {
			VisualMember m = VisualMember.createVisualMember( document,resources,null );
			// Alpha 0 makes the wrapper canvas transparent, sized exactly to the member.
			VisualCanvas c = new VisualCanvas( new Color( 255,255,255,0 ),m.getWidth(),m.getHeight() );

			c.add( m );
			mastergroup = new VisualCanvasGroup( false );
			mastergroup.add( c );
			if ( Debugger.isDebugging() ) System.out.println( "themeReader other: " + ( System.currentTimeMillis() - st ) );
			st = System.currentTimeMillis();
		} else {
			throw new RuntimeException( Strings.getDefaultStrings().get("themeErrorUnsupportedObjectTypeMessage",type.getValue()) );
		}

		//update, solve template errors
		mastergroup.setTransientValue( "checksum",new Long( checksum ) );
		// Renaming a "page" canvas to "landscape" happens before the validity check, so a theme
		// that has only a page canvas still passes.
		updateTheme( mastergroup );
		if ( Debugger.isDebugging() ) System.out.println( "themeReader update: " + ( System.currentTimeMillis() - st ) );
		st = System.currentTimeMillis();

		// check for validity
		if ( mastergroup != null ) {
			boolean hits[] = checkThemeValidity( mastergroup );
			// Only flag 1 (a landscape canvas) and flag 2 (an image member in it) are required;
			// the title, portrait and text flags are not checked.
			boolean isValid = hits[1] && hits[2];

			if ( !isValid ) {
				if ( !hits[1] && !hits[2] ) {
					System.err.println( "The \"landscape\" page and the \"image\" page weren't found." );
				} else if ( !hits[1] ) {
					System.err.println( "The \"landscape\" page wasn't found." );
				} else if ( !hits[2] ) {
					System.err.println( "The \"image\" in \"landscape\" page wasn't found." );
				}
				MessageDialog.showErrorDialog( null,Strings.getDefaultStrings().get("themeLoaderError") );
				// Clearing the group makes the next call try the load again rather than use a
				// theme that failed.
				mastergroup = null;
				throw new UserCancelledException( Strings.getDefaultStrings().get("themeLoaderError") );
			}
		}

		if ( Debugger.isDebugging() ) System.out.println( "themeReader validity: " + ( System.currentTimeMillis() - st ) );
		st = System.currentTimeMillis();

		// preload the thumbnails of all theme pages
		preloadShadows();
		if ( Debugger.isDebugging() ) System.out.println( "themeReader shadows: " + ( System.currentTimeMillis() - st ) );
		st = System.currentTimeMillis();

		if ( mastergroup != null ) {
			mastergroup.cache();
			if ( Debugger.isDebugging() ) System.out.println( "themeReader rest: " + ( System.currentTimeMillis() - st ) );
			st = System.currentTimeMillis();
		} else {
			throw new IllegalArgumentException( Strings.getDefaultStrings().get("themeLoaderError") );
		}
	}

	private void preloadShadows() {
		// Renders and checks in a thumbnail for every template canvas at the same size getGroup
		// uses.
		Dimension thumbnailSize = new Dimension( 76, 57 );
		VisualCanvas vc[] = mastergroup.getCanvases();
		for (int i = 0; i < vc.length; i++) ImageUtilities.checkinImage(vc[i].getThumbnail(null,thumbnailSize,false));
	}

	public Dimension getSize() {
		// Returns null before loading and never triggers a load itself.
		if ( mastergroup == null ) return null;
		return new Dimension( mastergroup.getWidth(),mastergroup.getHeight() );
	}

	/**
	 * Update the theme.
	 * If no "landscape" canvas is found, the first "page" canvas is
	 * renamed to "landscape".
	 */
	private void updateTheme( VisualCanvasGroup g ) {
		// Only the first "page" canvas is renamed; any later one keeps its name, while a theme
		// with just one loses its PAGE_KEY canvas, so later page lookups return null.
		if ( g == null ) return;

		// find landscape
		boolean hasLandscape = false;
		for (int i = 0; i < g.getCanvasCount(); i++) {
			if ( g.getCanvas(i).getName().equalsIgnoreCase( LANDSCAPE_KEY ) ) {
				hasLandscape = true;
				break;
			}
		}
		// if landscape is found, we are good
		if ( hasLandscape ) return;
		// if landscape was not found, and page was found, assume landscape
		for (int i = 0; i < g.getCanvasCount(); i++) {
			if ( g.getCanvas(i).getName().equalsIgnoreCase( PAGE_KEY ) ) {
				g.getCanvas(i).setName( LANDSCAPE_KEY );
				return;
			}
		}
	}

	private VisualCanvas getCanvas( String name ) {
		// if the theme isn't loaded, we should load it
		// if the theme is loaded, this will just use the loaded one, and continue
		try {
			// Load errors are printed, and the null check below turns them into an
			// IllegalArgumentException.
			loadTheme( null );
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		if (mastergroup == null) throw new IllegalArgumentException( Strings.getDefaultStrings().get("themeErrorCanvasRetrieval") );

		// find the canvas and return a localized copy of it
		int count = mastergroup.getCanvasCount();
		for (int i = 0; i < count; i++) {
			VisualCanvas canvas = mastergroup.getCanvas(i);
			// The first canvas whose name matches, ignoring case, wins.
			if ( canvas.getName().equalsIgnoreCase( name ) ) {
				// A clone is returned so that edits to a page never change the template; the
				// template itself is cached.
				VisualCanvas r = (VisualCanvas) canvas.cloneNode();

				canvas.cache();
				localizeTextComponents( r );
				return r;
			}
		}

		// canvas isn't found
		// the theme doesn't have a text page: use the page canvas instead
		if(name.equalsIgnoreCase( TEXT_KEY )) {
			// A missing text page falls back to the page canvas; a missing page canvas returns
			// null without further recursion.
			return getCanvas( PAGE_KEY );
		} else {
			return null;
		}
	}

	// recursively look for the member in the canvas
	public static VisualMember getMember( VisualComponent c, String name ) {
		// Checks the node itself before its children, in order, returning the first match; members
		// with a null name never match, and every child is cast to VisualComponent.
		if ( c == null ) return null;
		if ( c instanceof VisualMember ) {
			if ( c.getName() != null && c.getName().equalsIgnoreCase( name ) ) {
				return (VisualMember)c;
			}
		}
		for (int i = 0; i < c.getChildCount(); i++) {
			VisualMember m = getMember( (VisualComponent)c.getChildAt(i),name );
			if ( m != null) return m;
		}
		return null;
	}

	public File getSource() {
		return source;
	}

	public void setSource( File source ) {
		this.source = source;
		// A plain file keeps any earlier sourceList, but getGroup ignores the list whenever source
		// is a file; a null source throws here.
		if ( source.isDirectory() ) {
			sourceList = source.listFiles();
		}
		sortSourcelist();
	}

	public URL getTheme() {
		return theme;
	}
	public URL getThemeSource() {
		return originalTheme;
	}
	public void setTheme( URL theme ) {
		// Passing the same URL object as either field keeps the loaded theme; any other value
		// clears mastergroup so the next use reloads it.
		if ( this.theme == theme || originalTheme == theme ) return;
		this.theme = theme;
		originalTheme = theme;
		mastergroup = null;
	}


	/**
	 * Shared by all readers: createVisualMember reads files through it and getPageCanvas takes the
	 * document root from it.
	 */
	static VisualPackageImageToolkit vpit = new VisualPackageImageToolkit();
	public static VisualMember[] createVisualMember( File file ) {

    	try {
		    VisualMember t[] = null;

    		// try an animation/media wrapper
    		if ( VisualAnimationMember.supportsFile( file ) ) {
				try {
					t = new VisualMember[] { VisualAnimationMember.createMember( file,null,null ) };
				} catch ( Exception e ) {
				}
    		}

		    // graphic files: read as a native image
    		if( Tech4Learning.getGraphicFileFilter().accept( file.getParentFile(),file.getName() ) ) {
				BufferedImage bi = (BufferedImage) ( vpit.createImage( file,null ) );
		        if ( bi != null ) t = new VisualMember[] { new VisualImage( bi ) };
    		}

		    // otherwise try a native image conversion
		    if ( t == null ) {
			    BufferedImage bi = ImageUtilities.createBufferedImage( vpit.createImage( file,null ) );
			    if ( bi != null ) t = new VisualMember[] { new VisualImage( bi ) };
		    }

			// Only failures from this generic factory are logged; animation failures are ignored
			// and an IOException makes the whole call return null.
			if (t == null) {
				try {
					t = VisualMember.createVisualMember(file,null);
				} catch ( Exception e ) {
					ErrorManager.println( e );
				}
			}

		    return t;
    	} catch ( IOException e ) { e.printStackTrace(); }
		return null;
	}

	public static VisualCanvas getPreviewCanvas( URL theme, File newfile ) {
		// A null file previews the title canvas with nothing inserted, and a file picks landscape
		// or portrait with the same width-and-height rule as getPageCanvas.
		String targetkey = PAGE_KEY;
		VisualMember t[] = null;
		if ( newfile == null ) {
			targetkey = TITLE_KEY;
		} else {
			if (  !newfile.canRead() || newfile.isHidden() ) return null;
			try {
				t = ThemeReader.createVisualMember( newfile );
			} catch ( Exception e ) {
			}
			if ( t == null || t.length == 0 ) return null;

			// set the correct targetkey
			if( t[0].getWidth() >= t[0].getHeight() ) {
				targetkey = LANDSCAPE_KEY;
			} else {
				targetkey = PORTRAIT_KEY;
			}
		}

		// read the preview canvas
		VisualCanvas canvas = null;
		try {
			Hashtable canvasTable = new Hashtable();
			XMLTag tag = null;
			Hashtable resources = null;
			// Reads the package directly on every call, with no download, master group, rename or
			// validity check, so "page" is never treated as "landscape" here.
			XMLZipReader reader = new XMLZipReader( theme,-1L,null,new String[] { "large_preview.png","preview.png" },null );
			reader.read();
			tag = reader.getMainTag();
			resources = reader.resourceMap;
			XMLTag document = tag.getTag( "document" );
			for (int i = 0; i < document.getTagCount(); i++) {
				XMLTag ctag = document.getTag(i);

				// Only top-level child tags are examined; the type must equal "canvas" exactly,
				// while the name match ignores case.
				if ( ctag.getName().toLowerCase().equals( "child" ) ) {
					// get document type
					String type = ctag.getTag( "type" ).getValue();

					if ( type.equals( "canvas" ) ) {
						// read keys to discover name
						canvasTable.clear();
						// Fills the table with the canvas's stored keys just to read its name.
						DocumentNode.loadKeys( ctag,resources,canvasTable );
						if ( canvasTable.get( "name" ) != null ) {

							String name = (String) canvasTable.get( "name" );
							if ( name.equalsIgnoreCase( targetkey ) ) {
								// we found it!
								canvas = new VisualCanvas( ctag,resources,false,null,null );
								break;
							}
						}
					}
				}
			}

			// if targetkey was not found, fall back to the page canvas
			if ( canvas == null ) {
				for ( int i = 0; i < document.getTagCount(); i++ ) {
					XMLTag ctag = document.getTag(i);

					if ( ctag.getName().toLowerCase().equals( "child" ) ) {
						// get document type
						String type = ctag.getTag( "type" ).getValue();

						if ( type.equals( "canvas" ) ) {
							// read keys to discover name
							canvasTable.clear();
							DocumentNode.loadKeys( ctag,resources,canvasTable );
							if ( canvasTable.get( "name" ) != null ) {
								String name = (String) canvasTable.get( "name" );

								if ( name.equalsIgnoreCase( PAGE_KEY ) ) {
									canvas = new VisualCanvas( ctag,resources,false,null,null );
									break;
								}
							}
						}
					}
				}
			}
		} catch ( Exception e ) {
		}
		if ( canvas != null ) {
			if ( t != null ) { // image
				//insert the image in
				VisualMember member = getMember( canvas, IMAGE_KEY );
				// A template without an image placeholder gives no preview.
				if ( member == null ) return null;

				replaceVisualMember( canvas,t,member );

			}
			return canvas;

		} else if ( t != null && t.length > 0 ) {
			System.err.println( "Missing canvas named \""+targetkey+"\"" );
			throw new RuntimeException( Strings.getDefaultStrings().get("themeErrorInvalidTheme") + targetkey + "\".)" );
		}

		return null;
	}

	public boolean isIncludeTitlePage() {
		return includeTitlePage;
	}

	public void setIncludeTitlePage( boolean includeTitlePage ) {
		this.includeTitlePage = includeTitlePage;
	}

	public boolean isIncludeTOC() {
		return includeTOC;
	}

	public void setIncludeTOC( boolean includeTOC ) {
		this.includeTOC = includeTOC;
	}

	// - a valid theme must have:
	//    1. landscape
	//    2. a member named "image" in landscape
	// - may have:
	//    1. portrait
	//    2. contents
	public static boolean[] checkThemeValidity( VisualCanvasGroup group ) {

		VisualCanvas vc[] = group.getCanvases();
		Vector          allObjects = new Vector();

		// hits: title, landscape, image in landscape, portrait, image in portrait, text
		boolean hits[] = new boolean[6];
		// Flags only ever become true, so a duplicate canvas cannot clear one, and canvases with
		// other names are ignored.
		for (int k=0; k< vc.length; ++k ) {
			String name = vc[k].getName().toLowerCase();

			if(name.equalsIgnoreCase(TITLE_KEY)) {
				hits[0] = true;
			} else if(name.equalsIgnoreCase(LANDSCAPE_KEY)) {
				hits[1] = true;
				VisualMember m[] = vc[k].getMembers();
				for (int i=0; i< m.length; ++i ) {
					String objName = m[i].getName() == null ? "" : m[i].getName().toLowerCase();
					if ( objName.equalsIgnoreCase( IMAGE_KEY ) ) {
						hits[2] = true;
					}
				}
			} else if ( name.equalsIgnoreCase( PORTRAIT_KEY ) ) {
				hits[3] = true;
				VisualMember m[] = vc[k].getMembers();
				for (int i=0; i< m.length; ++i ) {
					String objName = m[i].getName() == null ? "" : m[i].getName().toLowerCase();
					if ( objName.equalsIgnoreCase( IMAGE_KEY ) ) {
						hits[4] = true;
					}
				}
			} else if ( name.equalsIgnoreCase( TEXT_KEY ) ) {
				hits[5] = true;
			}
		}

		return hits;
	}

	public VisualCanvasGroup getMasterGroup() throws Exception {
		// Loads if needed and returns the shared template group itself, so changes to it alter
		// what later getCanvas clones contain.
		loadTheme( null );
		return this.mastergroup;
	}

}
