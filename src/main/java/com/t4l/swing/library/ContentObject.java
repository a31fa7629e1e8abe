package com.t4l.swing.library;

import com.t4l.UserCancelledException;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;
import java.net.URL;

/**
 * Something chosen in the library (a file, an address, or an object such as
 * a camera snapshot) on its way to the document: it is put on the page, or
 * opened as a document of its own.
 */
public class ContentObject
{
	/** Put the content on the current page, at the point the user chose. */
	public static final int OPEN_ON_PAGE_LOCATION = 0;
	/** Open the content as a document in a window. */
	public static final int OPEN_IN_WINDOW_LOCATION = 1;

	String name;
	Object content;
	LibraryPanel library;

	ContentObject(String name, Object content, LibraryPanel library)
	{
		this.name = name;
		this.content = content;
		this.library = library;
	}

	public static ContentObject buildContentObject(String name, Object obj, LibraryPanel library)
	{
		return new ContentObject(name, obj, library);
	}

	/**
	 * Opens the content. On the page it is added at the point the document
	 * manager took last (or centered without one). In a window a file is
	 * opened as a document, and an address is downloaded first. It does not
	 * return until this is done, so it belongs on a thread of its own.
	 */
	public void open(DocumentManager doc, int location)
	{
		ApplicationFrame frame = library.frame;
		if (location == OPEN_IN_WINDOW_LOCATION)
		{
			File file = null;
			try
			{
				if (content instanceof File)
				{
					file = (File) content;
				}
				else if (content instanceof ExtendedURL || content instanceof URL)
				{
					URL url = (content instanceof ExtendedURL) ? ((ExtendedURL) content).getURL() : (URL) content;
					FeedbackMonitor pm = frame.showFeedbackMonitor(name, "Downloading File");
					try
					{
						file = MiscIO.downloadURLToTempFile(url, pm);
					}
					finally
					{
						pm.finish();
					}
				}
			}
			catch (UserCancelledException e)
			{
				return;
			}
			catch (Exception e)
			{
				ErrorManager.println(e);
				return;
			}
			if (file != null)
			{
				frame.openDocument(file);
				return;
			}
		}
		// on the page
		Object obj = content;
		if (obj instanceof URL)
			obj = new ExtendedURL((URL) obj);
		new AddLibraryMembersThread(library, obj, name, doc.takeMousePoint()).run();
	}
}
