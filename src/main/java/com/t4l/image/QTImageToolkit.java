package com.t4l.image;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.qt.QTImage;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.view.GraphicsImporterDrawer;
import quicktime.app.view.QTImageProducer;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTConstants4;
import quicktime.std.image.GraphicsExporter;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTHandle;

/**
 * An ImageToolkit that makes use of Java QuickTime.
 */
public class QTImageToolkit extends ImageToolkit implements StdQTConstants, StdQTConstants4 {

	/**
	 * Constructor.
	 * @throws QTException If QuickTime is not installed.
	 * @throws NoClassDefFoundError If QuickTime is not installed.
	 */
	public QTImageToolkit() throws QTException, NoClassDefFoundError {
		// This call is just to check that QT is installed
		boolean b = QTMiddleMan.isQTJavaWorking();
		// A false result becomes a QTException. Per the constructor's own doc, missing QuickTime
		// classes surface as NoClassDefFoundError from this same call.
		if (!b) {
			throw new QTException("QTJava is not installed");
		}
	}

	/**
	 * Creates an image from the given data.
	 * @param data The data the image is to be created from.
	 * @param expectedFileType The actual type of file the data contains (or null for unknown).
	 * @param monitor A FeedbackMonitor by which to communicate information back to the user.
	 * @return An image created from the data.
	 * @throws IOException If the image could not be read.
	 */
	@Override
	public Image createImage(byte[] data, int offset, int length, String expectedFileType, FeedbackMonitor monitor) throws IOException {
		// On non-Mac OSes PDF files are not read here.
		if (!OSTricks.usingMac && "pdf".equalsIgnoreCase(expectedFileType)) {
			// A null return means this toolkit declines the data; it is not an error.
			return null;
		}

		// A null type skips this check, so data of unknown type is still tried with QuickTime.
		// Types ImageUtilities rejects for this toolkit yield null rather than an IOException.
		if ( expectedFileType != null && !ImageUtilities.supportsReadingFileType(this, expectedFileType)) {
			return null;
		}

		// Report back to the user what's going on.
		if (monitor != null) {
			monitor.setNote(Strings.getDefaultStrings().get("ReadingData"));
			monitor.setIndeterminate(true);
			// Cancellation is checked before any QuickTime session is opened.
			if (monitor.isCancelled()) {
				throw new UserCancelledException();
			}
		}

		// Setup the initial vars.
		byte[] borrowedArray = null;
		// opened is set only after QTSession.open() succeeds, so finally closes only a session
		// that really was opened.
		boolean opened = false;
		Pict pict = null;
		DataRef ref = null;
		GraphicsImporter myGraphicsImporter = null;
		Image image;
		try {
			Image image1 = null;
			// Take care of future QTJava calls.
			QTSession.open();
			opened = true;

			// Check for a PICT format.
			if (expectedFileType != null && (expectedFileType.equalsIgnoreCase("pict") || expectedFileType.equalsIgnoreCase("pct"))) {
				try {
					// PICT data tries createImageFromPict first. Any failure there, including data
					// shorter than the ten header bytes it reads, is swallowed and the
					// GraphicsImporter path below runs instead. A successful early return still
					// runs the finally block.
					image1 = createImageFromPict(MiscIO.readInputStream(new ByteArrayInputStream(data, offset, length), null, -1));
					if (image1 != null) {
						return image1;
					}
				} catch (Exception e) {
					//pass
				}
			}

			// Read in the file data.
			byte[] array;
			// With offset 0 the caller's array goes to QuickTime as is; otherwise the slice is
			// copied into a buffer borrowed from Closet, which finally returns on every path.
			if (offset == 0 && length == data.length) {
				array = data;
			} else {
				borrowedArray = Closet.getByteArray(length);
				array = borrowedArray;
				System.arraycopy(data, offset, array, 0, length);
			}
			// Try to use a GraphicsImporter and some other QuickTime trickery.
			ref = new DataRef(new QTHandle(array));
			myGraphicsImporter = new GraphicsImporter(ref);
			pict = myGraphicsImporter.getAsPicture();

			// If we can paint it into a pict without nailing QuickTime over the head, then we do.
			try {

				QDRect r = myGraphicsImporter.getBoundsRect();
				image1 = QTImage.getImageFromPict(pict, new Dimension(r.getWidth(), r.getHeight()));
				image = image1;

			} catch (Throwable e) {
				// Any Throwable here, errors included, is logged and answered with a
				// producer-backed image from GraphicsImporterDrawer instead of failing.
				ErrorManager.println(e);
				// Use something that calls GraphicsImporterDrawer.draw() instead.
				GraphicsImporterDrawer myDrawer = new GraphicsImporterDrawer(myGraphicsImporter);
				Dimension imageSize = new Dimension(myDrawer.getOriginalSize().getWidth(), myDrawer.getOriginalSize().getHeight());
				QTImageProducer qtProducer = new QTImageProducer(myDrawer, imageSize);
				image1 = Toolkit.getDefaultToolkit().createImage(qtProducer);
				return image1;
			}
		} catch (QTException e) {
			// Callers only ever see IOException, with the QTException kept as its cause.
			IOException e2 = new IOException();
			e2.initCause(e);
			throw e2;
		} finally {
			// Get rid of any QTJava objects we were fiddling with.
			if (pict != null) {
				try {
					pict.disposeQTObject();
				} catch (QTException e) {
				}
			}
			if (myGraphicsImporter != null) {
				try {
					myGraphicsImporter.disposeQTObject();
				} catch (QTException e) {
				}
			}
			if (ref != null) {
				try {
					ref.disposeQTObject();
				} catch (QTException e) {
				}
			}
			// We're done with the byte[] returning it the the closet.
			if (borrowedArray != null) {
				Closet.putByteArray(borrowedArray);
			}
			// Close the QuickTime session we opened.
			if (opened) {
				QTSession.close();
			}
			// Report back to the user what we've done.
			if (monitor != null) {
				// Throwing here replaces whatever the try block returned or threw, so a
				// cancellation during reading always ends in UserCancelledException.
				if (monitor.isCancelled()) {
					throw new UserCancelledException();
				}
				monitor.finish();
			}
		}
		return image;
	}

	/**
	 * Creates an image from the given data.
	 * @param data The data the image is to be created from.
	 * @param expectedFileType The actual type of file the data contains (or null for unknown).
	 * @param monitor A FeedbackMonitor by which to communicate information back to the user.
	 * @return An image created from the data.
	 * @throws IOException If the image could not be read.
	 */
	@Override
	public Image createImage(byte[] data, String expectedFileType, FeedbackMonitor monitor) throws IOException {
		// data must not be null; the whole array is read.
		return createImage(data, 0, data.length, expectedFileType, monitor);
	}

	/**
	 * Creates an image from the given file.
	 * @param f The file to read from.
	 * @param monitor A FeedbackMonitor by which to communicate information back to the user.
	 * @return An image created from the file.
	 */
	@Override
	public Image createImage(File f, FeedbackMonitor monitor) throws IOException {
		// On non-Mac OSes PDF files are not read here.
		String type = getSuffix(f.getName());
		// getSuffix may give null for a name without a suffix; calling equalsIgnoreCase on the
		// constant lets null fall through to the next check.
		if (!OSTricks.usingMac && "pdf".equalsIgnoreCase(type)) {
			return null;
		}

		// A null type skips the support check, as in the byte[] form.
		if (type != null && !ImageUtilities.supportsReadingFileType(this, type)) {
			return null;
		}

		// Report back to the user what's going on.
		if (monitor != null) {
			monitor.setNote(Strings.getDefaultStrings().get("ReadingData"));
			monitor.setIndeterminate(true);
			if (monitor.isCancelled()) {
				throw new UserCancelledException();
			}
		}

		boolean opened = false;
		Pict pict = null;
		GraphicsImporter myGraphicsImporter = null;
		BufferedImage imageFromPict;
		try {
			// Take care of future QTJava calls.
			QTSession.open();
			opened = true;

			// Check for a PICT format.
			if (type != null && (type.equalsIgnoreCase("pict") || type.equalsIgnoreCase("pct"))) {
				try {
					FileInputStream fin = new FileInputStream(f);
					// The PICT shortcut reads the whole file; on any exception the
					// GraphicsImporter below opens the file afresh.
					return createImageFromPict(MiscIO.readInputStream(fin, null, -1));
				} catch (Exception e) {
					//pass
				}
			}

			// Try to use a GraphicsImporter and some other QuickTime trickery.
			myGraphicsImporter = new GraphicsImporter(new QTFile(f));
			pict = myGraphicsImporter.getAsPicture();

			// If we can paint it into a pict without nailing QuickTime over the head, then we do.
			try {
				QDRect r = myGraphicsImporter.getBoundsRect();
				imageFromPict = QTImage.getImageFromPict(pict, new Dimension(r.getWidth(), r.getHeight()));
			} catch (Throwable e) {
				// The fallback opens the file again through getQTFile, which requires it to exist,
				// and returns a producer-backed image.
				ErrorManager.println(e);
				QTFile imageFile = getQTFile(f, true);
				// Use something that calls GraphicsImporterDrawer.draw() instead.
				GraphicsImporterDrawer myDrawer = new GraphicsImporterDrawer(imageFile);
				QTImageProducer qtProducer = new QTImageProducer(myDrawer, new Dimension(myDrawer.getOriginalSize().getWidth(), myDrawer.getOriginalSize().getHeight()));
				return Toolkit.getDefaultToolkit().createImage(qtProducer);
			}

		} catch (QTException e) {
			// Callers only ever see IOException, with the QTException kept as its cause.
			IOException e2 = new IOException();
			e2.initCause(e);
			throw e2;
		} finally {
			// Get rid of any QTJava objects we were fiddling with.
			if (pict != null) {
				try {
					pict.disposeQTObject();
				} catch (Exception e) {
				}
			}
			if (myGraphicsImporter != null) {
				try {
					myGraphicsImporter.disposeQTObject();
				} catch (Exception e) {
				}
			}
			// Close the QuickTime session we opened.
			if (opened) {
				QTSession.close();
			}
			// Report back to the user what we've done.
			if (monitor != null) {
				// A cancellation found here replaces any return value or exception from the try
				// block.
				if (monitor.isCancelled()) {
					throw new UserCancelledException();
				}
				monitor.finish();
			}
		}
		return imageFromPict;
	}

	/**
	 * Creates an image from the given stream.
	 * @param in The stream to read from.
	 * @param expectedFileType The actual type of file the stream contains (or null for unknown).
	 * @param monitor A FeedbackMonitor by which to communicate information back to the user.
	 * @return An image created from the stream.
	 * @throws IOException If the image could not be read.
	 */
	@Override
	public Image createImage(InputStream in, String expectedFileType, FeedbackMonitor monitor) throws IOException {
		return createImageUsingFile(in, expectedFileType, monitor);
	}

	/**
	 * Creates an image from the given filename.
	 * @param filename The filename to read from.
	 * @param monitor A FeedbackMonitor by which to communicate information back to the user.
	 * @return An image created from the file.
	 * @throws IOException If the image could not be read.
	 */
	@Override
	public Image createImage(String filename, FeedbackMonitor monitor) throws IOException {
		// On non-Mac OSes PDF files are not read here.
		String type = getSuffix(filename);
		// Checked here as well, so a PDF name on a non-Mac system returns null without building a
		// File.
		if (!OSTricks.usingMac && "pdf".equalsIgnoreCase(type)) {
			return null;
		}
		return createImage(new File(filename), monitor);
	}

	/**
	 * Writes a BufferedImage.
	 * @param image The image to be written.
	 * @param out The OutputStream to write to.
	 * @param type The format to write into.
	 * @param settings Additional settings for the image.
	 * @param monitor A FeedbackMonitor by which to communicate information back to the user.
	 * @throws IOException If the image could not be written.
	 */
	@Override
	public void writeImage(BufferedImage image, OutputStream out, String type, Map settings, FeedbackMonitor monitor) throws IOException {
		// A null file makes writeImage2 export to a temporary file and copy it to out.
		writeImage2(image, null, out, type, settings, monitor);
	}

	/**
	 * Writes a Paintable.
	 * @param paintable The Paintable to be written.
	 * @param savedImageFile The file to write to.
	 * @param type The format to write into.
	 * @param settings Additional settings for the image.
	 * @param monitor A FeedbackMonitor by which to communicate information back to the user.
	 * @throws IOException If the image could not be written.
	 */
	@Override
	public void writeImage(Paintable paintable, File savedImageFile, String type, Map settings, FeedbackMonitor monitor) throws IOException {
		// If the Paintable is just a BufferedImage, don't make it into an image first.
		BufferedImage extraImage = null;
		BufferedImage image;
		// A BufferedImagePaintable's own image is written directly; anything else is painted into
		// a checked-out ARGB image.
		if (paintable instanceof BufferedImagePaintable) {
			image = ((BufferedImagePaintable) paintable).image;
		} else {
			// Else create a BufferedImage that is the size of the given Paintable's bounds.
			extraImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(), BufferedImage.TYPE_INT_ARGB, false);// Init with false because we're going to paint our own background.
			Graphics2D g = extraImage.createGraphics();
			// Fill in white.

			g.setColor(Color.white);
			// Any area the paintable leaves unpainted or paints translucently is exported over
			// this white.
			g.fillRect(0, 0, paintable.getWidth(), paintable.getHeight());

			paintable.paint(g, true);

			g.dispose();
			image = extraImage;
		}
		writeImage2(image, savedImageFile, null, type, settings, monitor);
		// extraImage is null when the paintable wrapped a BufferedImage.
		ImageUtilities.checkinImage(extraImage);
	}

	/**
	 * Handles the writing of a BufferedImage.
	 * @param image The image to be written.
	 * @param out The OutputStream to write to.
	 * @param type The format to write into.
	 * @param settings Additional settings for the image.
	 * @param monitor A FeedbackMonitor by which to communicate information back to the user.
	 * @throws IOException If the image could not be written.
	 */
	private void writeImage2(BufferedImage image, File file, OutputStream out, String type, Map settings, FeedbackMonitor monitor) throws IOException {
		// Formats match by substring of the lower-cased type: "tiff" matches but "tif" does not,
		// and "pict" or "pct" anywhere selects PICT. Unknown types throw
		// UnsupportedOperationException before the monitor or QuickTime is touched.
		String suffix = type.toLowerCase();
		int fileType;
		if (suffix.indexOf("psd") != -1) {
			fileType = 943870035;
		} else if (suffix.indexOf("bmp") != -1) {
			fileType = 1112363110;
		} else if (suffix.indexOf("pict") != -1 || suffix.indexOf("pct") != -1) {
			fileType = 1346978644;
		} else if (suffix.indexOf("tiff") != -1) {
			fileType = 1414088262;
		} else {
			System.err.println("The file format " + suffix + " is not supported by this image toolkit.");
			throw new UnsupportedOperationException();
		}

		// Write the file.
		File dest = null;

		// Report back to the user what's going on.
		if (monitor != null) {
			monitor.setNote(Strings.getDefaultStrings().get("WritingImage"));
			monitor.setIndeterminate(true);
			if (monitor.isCancelled()) {
				throw new UserCancelledException();
			}
		}

		boolean opened = false;
		QDGraphics gw = null;
		GraphicsExporter grex = null;
		try {
			// A session the caller already opened is reused and left open; only a session opened
			// here is closed in finally.
			if (!QTSession.isInitialized()) {
				Thread.dumpStack();
				QTSession.open();
				opened = true;
			}

			// The GWorld takes the image's pixel size, e.g. an 800x600 image exports at 800x600.
			QDRect rect = new QDRect(image.getWidth(), image.getHeight());
			gw = new QDGraphics(rect);
			File theRealDest = file;
			if (theRealDest == null) {
				// With no destination file the export goes to a temporary file whose contents are
				// then copied to out.
				theRealDest = FileManager.createTempFile(null, "temp", null, true);
				dest = theRealDest;
			}
			grex = new GraphicsExporter(fileType);
			QTImage.paintImageInGWorld(image, gw);
			grex.setInputGWorld(gw);
			// The file must exist before getQTFile is called with shouldExist true.
			theRealDest.createNewFile();
			grex.setOutputFile(getQTFile(theRealDest, true));
			grex.doExport();

			// When writing straight to a file nothing is copied; the finally block still runs.
			if (file != null) {
				return;
			}

			// Reading the new file.

			FileInputStream in = new FileInputStream(theRealDest);
			try {
				// Copying the new file into the OutputStream.
				int t = 0;
				byte[] scrap = new byte[1024];
				while (t != -1) {
					t = in.read(scrap);
					if (t != -1) {
						out.write(scrap, 0, t);
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// IOExceptions pass through unchanged; any other exception is wrapped with it as
			// cause.
			throw e;
		} catch (Exception e) {
			IOException e2 = new IOException();
			e2.initCause(e);
			throw e2;
		} finally {
			if (grex != null) {
				try {
					grex.disposeQTObject();
				} catch (QTException e) {
				}
			}
			if (gw != null) {
				try {
					gw.disposeQTObject();
				} catch (QTException e) {
				}
			}

			// Close QuickTime, but only if we opened the session ourselves.

			if (opened) {
				QTSession.close();
			}
		}

		// Get rid of our temporary file
		if (dest != null) {
			dest.delete();
		}
	}
	String[] readableTypes = null;

	/**
	 * Returns an array of file type extensions that the ImageToolkit can read.
	 */
	@Override
	public String[] getReadableFileTypes() {
		// Built on the first call and cached; the same array is returned every time, so changes to
		// it are seen by later callers. Mac systems also list pdf and pic.
		if (readableTypes == null) {
			if (OSTricks.usingMac) {
				readableTypes = new String[]{"tiff", "pict", "psd", "gif", "jpg", "jpeg", "bmp", "GIFf", "PNGf", "pct", "tif", "pdf", "BMPf", "pic"};
			} else {
				readableTypes = new String[]{"tiff", "pict", "psd", "gif", "jpg", "jpeg", "bmp", "GIFf", "PNGf", "pct", "tif", "BMPf"};
			}
		}
		return readableTypes;
	}
	/**
	 * These names match the substrings writeImage2 recognises.
	 */
	String[] writeableTypes =  {"psd", "bmp", "pict", "tiff"};

	/**
	 * Returns an array of file type extensions that the ImageToolkit can write.
	 */
	@Override
	public String[] getWriteableFileTypes() {
		return writeableTypes;
	}

	/**
	 * Opens and closes its own QuickTime session. raw_data must hold at least the ten header bytes
	 * read below, or an exception is thrown.
	 */
	public static Image createImageFromPict(byte raw_data[]) throws Exception {
		Image image = null;
		try {
			QTSession.open();

			Pict pict = new Pict(raw_data);
			// The picture frame's bottom and right edges, big-endian.
			int h = (raw_data[6] & 0xFF) * 256 + (raw_data[7] & 0xFF);
			int w = (raw_data[8] & 0xFF) * 256 + (raw_data[9] & 0xFF);
			image = QTImage.getImageFromPict(pict, new Dimension(w, h));
		} finally {
			QTSession.close();
		}
		return image;
	}

	/**
	 * Tries the File as given, then its absolute form, then its URL string without the "file:"
	 * prefix. A missing file with shouldExist true counts as a failed attempt, so all three are
	 * tried before the final QTException.
	 */
	public static QTFile getQTFile(File f, boolean shouldExist) throws QTException {
		try {
			QTFile file = new QTFile(f);
			if (shouldExist && !file.exists()) {
				throw new QTException("File doesn't exist.");
			}
			return file;
		} catch (QTException e) {
			try {
				QTFile file = new QTFile(f.getAbsoluteFile());
				if (shouldExist && !file.exists()) {
					throw new QTException("File doesn't exist.");
				}
				return file;
			} catch (QTException e2) {
				try {
					// For /tmp/a.tif the URL string is "file:/tmp/a.tif", and substring(5) leaves
					// "/tmp/a.tif".
					QTFile file = new QTFile(f.toURI().toURL().toString().substring(5));
					if (shouldExist && !file.exists()) {
						throw new QTException("File doesn't exist.");
					}
					return file;
				} catch (Exception e3) {
					throw new QTException("File could not be found: " + f);
				}
			}
		}
	}
}
