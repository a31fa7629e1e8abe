package com.t4l.datatransfer;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackPanel;
import com.t4l.util.Strings;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Vector;

/**
 * Lets a URI be placed onto the Clipboard.  This Transferable allows the
 * export of a URI in two ways:
 * <ul>
 *   <li>Input stream flavor - A DataFlavor of the mime type of the URI.
             The object returned will be an InputStream that represents the file pointed to by the URI.  This
 *           InputStream needs to be cleared after use.</li>
 *   <li>javaURIListFlavor - a representation of the URI similar to that used in javaFileListFlavor is returned.
             The object returned is a list holding a java.io.File or a java.net.URL.</li>
 * </ul>
 */
public class URITransferable implements Transferable, ClipboardOwner {

	/** The 'official' javaURIListFlavor is kept here. */
	public static DataFlavor javaURIListFlavor;

	static {
		try {
			// Same flavor FileTransferableToolkit matches when it decodes URI lists.
			javaURIListFlavor = new DataFlavor("text/uri-list;class=java.lang.String", null);
		} catch (Exception e) { // Should never happen
		}
	}

	/** The URI being transferred. */
	URI uri;

	/** The local file pointer to a local file. */
	File filePointer;

	/** The local file pointer to a remote file. */
	URL urlPointer;

	/** The guessy mime type of the source. */
	String mimeType;

	/** Keeps a set of flavors that are available. */
	HashSet set;

	/**
	 * The DataFlavor that mimics the local mime type (same as mimeType, but
	 * stored in DataFlavor).
	 */
	DataFlavor inputStreamFlavor;

	/**
	 * The flavor that represents the easy way to pass this URI around.
	 * Generally, this the javaURIListFlavor.
	 */
	DataFlavor listFlavor = javaURIListFlavor;

	/** If true, the downloaded file will be deleted upon lostOwnership. */
	boolean deleteWhenFinished;

	/**
	 * The local copy; if an attempt to download the file was successful, then
	 * this local copy contains a downloaded version of the file. If it is
	 * null, then either the file was local to begin with, or else the download
	 * failed. The local copy is created as a temp file through
	 * <code>com.t4l.io.FileManager</code>.
	 */
	File localDownload;

	/**
	 * The FeedbackPanel displays info about the ongoing download process. If set
	 * to null, then it doesn't display anything.
	 */
	FeedbackPanel monitor;

	/**
	 * The downloadRunnable will keep an eye on this boolean, which will be set
	 * to true when lostOwnership is called.
	 * 
	 */
	volatile boolean stopDownload = false;

	/**
	 * This is a Runnable that can be run in its own thread; it attempts to
	 * retrieve a remote file and store it as a temporary local file. The file
	 * is deleted when lostOwnership is called, if deleteWhenFinished is set.
	 * 
	 * @see #localDownload
	 */
	Runnable downloadRunnable = new Runnable() {
		public void run() {
			// Does nothing once a download has finished.
			if( localDownload==null ) {

				InputStream in = null;
				OutputStream out = null;
				File destination;
				try {

					String uriText = uri.toString();
					String suffix = "";
					String root = "";
					//in the URI, find the suffix
					if( uriText.length() > 5 && uriText.lastIndexOf( "." ) >= uriText.length() - 5 ) {
						suffix = uriText.substring( uriText.lastIndexOf( "." ) );
						uriText = uriText.substring( 0, uriText.length() - suffix.length() );
					}
					//test for weird DragAndDrop style file names
					if( uriText.indexOf( "/" ) != -1 ) {
						// Keeps only the last path segment as the temp file's base name.
						root = uriText.substring( uriText.lastIndexOf( "/" ) + 1 );
					} else {
						root = uriText;
					}

					//the suffix is taken from the URL's file
					String urlFile = urlPointer.getFile();
					root = MiscIO.getFileNameWithoutSuffix( root );
					// The suffix used for the temp file comes from the URL's path, not the
					// substring taken above.
					suffix = MiscIO.getSuffix( urlFile );

					//filter percent signs out of the name
					root = MiscIO.replaceText( root, "%", "" );

					//create a temp file that will be used on the way out.
					destination = FileManager.createTempFile( null, root, suffix, true );
					destination.createNewFile();

					//open an output stream to the temp file
					out = new FileOutputStream( destination );
					in = null;

					//open the remote connection
					URLConnection connection = urlPointer.openConnection();

					// getContentLength is -1 when the server doesn't say, which switches the
					// monitor to indeterminate below.
					int approxSize = connection.getContentLength();

					//open an input stream to the remote file
					in = connection.getInputStream();

					//read bytes until there are no bytes left, or I'm
					// stopped by the monitor    
					byte[] buffer = new byte[1024];
					int count = 0;
					long sum = 0;
					long startTime = System.currentTimeMillis();

					//set the monitor (if it exists) to the downloading message
					if( monitor != null ) {
						monitor.setNote( Strings.getDefaultStrings().getString( "IO.DownloadingFileMessage" ) );
					}

					//copy until the stream ends
					while( count != -1 ) {
						// Checked only between reads, so lostOwnership stops the copy at the next
						// chunk; a read that is already blocked is not interrupted.
						if( stopDownload ) {
							//we were told to stop, so clean up
							if( out != null )
								out.close();
							if( in != null )
								in.close();
							//cancel ourselves
							if( monitor != null )
								monitor.cancel();

							// Early return leaves localDownload null, so requests keep using the
							// remote URL and the partial temp file is never deleted by
							// lostOwnership.
							return;
						}

						//If no data arrived for too long, give up.
						if( System.currentTimeMillis() - startTime > MiscIO.TIME_THRESHOLD ) {
							//we're dead: clean up and leave
							System.err.println( "MiscIO: A file took over " + (System.currentTimeMillis() - startTime) + " ms to load.  " + "I was told to stop waiting at " + MiscIO.TIME_THRESHOLD + " ms.  Download aborted." );

							if( out != null )
								out.close();
							if( in != null )
								in.close();
							//cancel ourselves
							if( monitor != null )
								monitor.cancel();
							return;
						}

						//read more data
						count = in.read( buffer );
						if( count != -1 ) {
							out.write( buffer, 0, count );
							// Reset after each chunk, so TIME_THRESHOLD limits the time since the
							// last data, not the whole download.
							startTime = System.currentTimeMillis(); //reensure 
							//that the connection is alive if we read something
							sum += count;
						}

						//update the status report
						if( monitor != null ) {
							//display the downloading message
							monitor.setNote( Strings.getDefaultStrings().getString( "IO.DownloadingFileMessage" ) );

							if( approxSize > 0 ) {
								monitor.setIndeterminate( false );
								//display the KBytes read string
								monitor.getProgressBar().setString( "" + (sum / 1024) + " / " + ((approxSize + 1023) / 1024) + " KB" );
								//set the value of the monitor
								monitor.setProgress( (int)(sum * 100 / approxSize) );
							} else {
								//we don't know how much we have, so display a
								// "beachball"
								monitor.setIndeterminate( true );
							}
							//if the monitor is done with us, we should stop.
							if( monitor.isDone() )
								throw new UserCancelledException();
							// UserCancelledException is caught below like any failure, which
							// leaves localDownload null.
							if( monitor.isCancelled() )
								throw new UserCancelledException();
						}
					}
				} catch( Exception e ) {
					// On any failure localDownload stays null and later requests read the remote
					// URL directly.
					destination = null;
					ErrorManager.println( e );
				} finally {
					try {
						// in or out may still be null if the failure came before they were opened;
						// the exception from that is ignored.
						in.close();
					} catch( Exception e ) {}
					try {
						out.close();
					} catch( Exception e ) {}
				}

				// Set only after the copy has fully finished, so other methods never see a partial
				// file through localDownload.
				localDownload = destination;

				if( monitor != null )
					monitor.finish();
			}
		}
	};

	/**
	 * Instantiates with a URI to be copied.
	 * 
	 * @param mimeType
	 *            specifies the Mime Type of the tranferable data; if null, then
	 *            we'll try to guess.
	 */
	public URITransferable(URI uri, String mimeType, boolean deleteFileWhenFinished) {
		this.deleteWhenFinished = deleteFileWhenFinished;
		this.uri = uri;
		// filePointer or urlPointer is set whether or not a mimeType is given.
		this.mimeType = mimeType;
		File file = "file".equalsIgnoreCase( uri.getScheme() ) ? new File( uri ) : null;
		//if the URI points locally, then use the filePointer method
		if( file != null && file.exists() ) {
			filePointer = file;
			//if the mimetype isn't specified, guess.
			if( this.mimeType == null )
				this.mimeType = MimeTypes.getMimeType( filePointer );
		}
		else //  if the URI refers to a URL...
		{
			try {
				urlPointer = uri.toURL();
			} catch( MalformedURLException e ) {
				throw new IllegalArgumentException( "The uri \"" + uri + "\" cannot be read as a URL.", e );
			}
			//if the mimetype isn't specified, guess.
			if( this.mimeType == null )
				this.mimeType = MimeTypes.getMimeType( urlPointer.getFile() );
		}

		//create the mime type for this object
		set = new HashSet();
		try {
			// inputStreamFlavor is served by getTransferData and advertised through set.
			inputStreamFlavor = new DataFlavor( this.mimeType );
			set.add( inputStreamFlavor );
		} catch( ClassNotFoundException e ) {
			e.printStackTrace();
		}

		set.add( listFlavor );
	}

	/**
	 * Returns the requested representation of what is being dragged. If the
	 * <code>listFlavor</code> (javaURIListFlavor) is requested, then a list
	 * holding the local File, the local download, or the remote URL is returned.
	 * 
	 * If the <code>inputStreamFlavor</code> is requested, then an InputStream of
	 * the local file, the local download, or the remote URL is returned.
	 * 
	 * @param flavor
	 *            data flavor requested data to be returned in.
	 * @return data representation according to the requested <code> flavor</code>.
	 * 
	 * @exception UnsupportedFlavorException
	 *                if the requested data flavor is not supported.
	 * @exception IOException
	 *                if the data in the requested flavor can not be retrieved.
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		//if someone wants the contents of the file...
		if( flavor.equals( inputStreamFlavor ) ) {
			try {
				// Priority: original local file, then the finished download, then the remote URL.
				if( filePointer != null ) {
					return new FileInputStream( filePointer );
				} else if( localDownload != null ) {
					return new FileInputStream( localDownload );
				}
				else
				// Either this is a remote file, or else we didn't successfully
				// download a local copy
				{
					// Therefore, we'll just return an input stream of the remote
					// file.
					return urlPointer.openConnection().getInputStream();
				}
			} catch( IOException e ) {
				// The original IOException is attached as the cause.
				throw (IOException)new IOException( "The uri \"" + uri + "\" could not be read." ).initCause( e );
			}
		}
		//the DataFlavor indicates that we should return a list of Files
		else if( flavor.equals( listFlavor ) ) {
			// The list always holds exactly one element.
			Vector list = new Vector();
			if( filePointer != null ) {
				//then return the file
				list.add( filePointer );
			} else if( localDownload != null ) {
				//or return the local download
				list.add( localDownload );
			} else {
				//returns the remote URL as a URL
				list.add( urlPointer );
			}
			return list;
		} else {
			//our flavor is not available
			throw new UnsupportedFlavorException( flavor );
		}
	}

	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] dfArray = (DataFlavor[])set.toArray( new DataFlavor[set.size()] );
		return dfArray;
	}

	public boolean isDataFlavorSupported( DataFlavor dataFlavor ) {
		return set.contains( dataFlavor );
	}

	public void lostOwnership( Clipboard clipboard, Transferable contents ) {
		//since the clipboard has lost the contents, delete the local download
		//(assuming we should delete it)
		if( deleteWhenFinished && localDownload != null ) {
			// Only a finished download can be deleted here; one still running is halted through
			// stopDownload at its next check.
			localDownload.delete();
		}

		//halt any downloading process...
		stopDownload = true;
	}
}
