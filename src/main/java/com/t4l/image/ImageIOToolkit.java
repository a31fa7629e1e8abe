/*
 * Reads and writes images through the javax.imageio API, reporting progress and honouring
 * cancellation through an optional FeedbackMonitor. Decoding picks the first ImageIO reader for
 * the stream and reads image 0. When that image is larger than ImageUtilities.maximumSize it goes
 * to createScaledImage, which reads the source in tiles and draws them scaled into a pooled image.
 * Writing first flattens the image onto white in TYPE_INT_RGB, then picks a writer by MIME type
 * and applies the JPEG quality setting. Conversion buffers and scaling tiles are passed to
 * ImageUtilities.checkinImage when done, and the two listener classes turn ImageIO progress events
 * into monitor calls.
 */
package com.t4l.image;

import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.debug.Debugger;
import com.t4l.io.FileManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.stream.FileCacheImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class ImageIOToolkit extends ImageToolkit {
	/**
	 * Shared instance; creating it runs the constructor, which switches ImageIO to a disk cache
	 * for the whole JVM.
	 */
	public static final ImageIOToolkit instance = new ImageIOToolkit();
	
	/**
	 * Encodes the image to a new temporary .jpeg file and returns that file; quality goes to the
	 * JPEG writer, which accepts 0 to 1, and IOExceptions come back wrapped in RuntimeException.
	 */
	public File writeJPEG(BufferedImage bi, float quality) {
		Hashtable settings = new Hashtable();
		settings.put("JPEG Quality",new Float(quality));
		FileOutputStream out = null;
		try {
			File file = FileManager.createTempFile(null,"image","jpeg",true);
			file.createNewFile();
			out = new FileOutputStream(file);
			writeImage(bi,out,"jpeg",settings,null);
			return file;
		} catch (IOException ex)  {
			throw new RuntimeException(ex);
		} finally {
			try { out.close(); } catch (Throwable noIdea) { }
		}
	}

	/**
	 * The expected file type is not used; ImageIO chooses the decoder from the stream's contents.
	 */
	public Image createImage(InputStream in, String expectedFileType, FeedbackMonitor monitor) throws IOException {
		return createBufferedImage(in,monitor);
	}
	/**
	 * The stream is closed by the InputStream overload and again here.
	 */
	public static Dimension getBounds(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			return getBounds(in);
		} catch (IOException ex) {
			RuntimeException e = new RuntimeException();
			e.initCause(ex);			
			throw e;
		} finally {
			try { in.close(); } catch (Exception ex) { }
		}
	}
	
	/**
	 * Asks the first matching reader for the width and height of image 0 without calling read; the
	 * reader, the ImageIO stream and the caller's stream are all closed before returning.
	 */
	public static Dimension getBounds(InputStream in) {
		ImageInputStream stream = null;
		ImageReader reader = null;
		try {
			stream = ImageIO.createImageInputStream(in);
			Iterator iter = ImageIO.getImageReaders(stream);
			reader = iter.hasNext() ? (ImageReader)iter.next() : null;

			if (reader == null) {
				// No registered reader recognised the data.
				throw new UnsupportedOperationException(Strings.getDefaultStrings().get("UnsupportedImage"));
			}
			reader.setInput(stream,false);

			int w = reader.getWidth(0);
			int h = reader.getHeight(0);
			
			return new Dimension(w,h);
		} catch (IOException ex) {
			RuntimeException e = new RuntimeException();
			e.initCause(ex);			
			throw e;
		} finally {
			if (reader != null) reader.dispose();
			try { if (stream != null) stream.close(); } catch (Exception ex) { }
			try { in.close(); } catch (Exception ex) { }
		}
	}
	/**
	 * Decodes image 0 at full size when it fits within ImageUtilities.maximumSize, else scaled
	 * down to fit; the reader and ImageIO stream are released either way, but the caller's stream
	 * is left open.
	 */
	public static BufferedImage createBufferedImage(InputStream in, FeedbackMonitor monitor) throws IOException {		
		if (monitor != null) {
			monitor.setNote(Strings.getDefaultStrings().get("ReadingData"));
			monitor.setIndeterminate(true);
			if (monitor.isCancelled()) throw new UserCancelledException();
		}
		ImageInputStream stream = ImageIO.createImageInputStream(in);
		Iterator iter = ImageIO.getImageReaders(stream);
		ImageReader reader = iter.hasNext() ? (ImageReader)iter.next() : null;

		if (reader == null) {
			try { stream.close(); } catch (Exception ex) { }
			throw new UnsupportedOperationException(Strings.getDefaultStrings().get("UnsupportedImage"));
		}
		try {
		reader.setInput(stream,false);

		int w = reader.getWidth(0);
		int h = reader.getHeight(0);

		// Both dimensions must fit: a 3000x1000 source against a 2000x2000 limit goes to
		// createScaledImage.
		if (ImageUtilities.maximumSize.width >= w && ImageUtilities.maximumSize.height >= h) {
			ImageReadParam param = reader.getDefaultReadParam();

			if (monitor != null) {
				ToolkitProgressListener l = new ToolkitProgressListener(monitor);
				// With min 0 and weight 1, the listener reports the reader's own percentage
				// unchanged, as this single read covers the whole job.
				l.reset(0,1);
				reader.addIIOReadProgressListener(l);
			}
			BufferedImage bi = reader.read(0,param);
			if (monitor != null) {
				if (monitor.isCancelled()) throw new UserCancelledException();
				monitor.finish();
			}
			return bi;
		}
		return createScaledImage(reader,ImageUtilities.maximumSize,monitor);
		} finally {
			reader.dispose();
			try { stream.close(); } catch (Exception ex) { }
		}
	}
	
	/**
	 * Manual check: shows a frame, turns on memory debugging, asks for a file and decodes it while
	 * a feedback dialog is open; the dialog's monitor is not passed to the decoder.
	 */
	public static void main(String[] args) {
		JFrame f = new JFrame();
		f.pack();
		f.show();
		MemoryMonitor.initialize();
		Debugger.setMask(Debugger.MEMORY_MASK,true);
		
		FileDialog fd = new FileDialog(f);
		fd.show();
		if (fd.getFile() == null) return;
		
		File file = new File(fd.getDirectory()+fd.getFile());		
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			FeedbackPanel monitor = new FeedbackPanel("Reading \""+file.getName()+"\"",0,100);
			JDialog d = monitor.createDialog(f,"Dialog Name",1000);
			d.pack();
			d.show();
			BufferedImage bi = createBufferedImage(in, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try { in.close(); } catch (Exception ex) { }
		}
	}
	

	
	/**
	 * Maps the percentage of one read onto overall progress as 100*(min + weight*p/100), so min
	 * .25, weight .25 and p 50 report 37. A cancelled monitor aborts the reader at the next start
	 * or progress event.
	 */
	static class ToolkitProgressListener implements IIOReadProgressListener {
		float min;
		float weight;
		FeedbackMonitor m;
		
		public ToolkitProgressListener(FeedbackMonitor m) {
			this.m = m;
		}
		
		public void reset(float min, float weight) {
			this.min=min;
			this.weight=weight;
		}
		
		public void imageComplete(ImageReader source) { }
		public void imageProgress(ImageReader source, float percentageDone) {
			if (m.isCancelled()) source.abort();
			
			m.setIndeterminate(false);
			m.setProgress((int)(100*(min+weight*percentageDone/100)));
		}
		public void imageStarted(ImageReader source, int imageIndex) {
			if (m.isCancelled()) source.abort();
		}
		public void readAborted(ImageReader source) { }
		public void sequenceComplete(ImageReader source) { }
		public void sequenceStarted(ImageReader source, int minIndex) { }
		public void thumbnailComplete(ImageReader source) { }
		public void thumbnailProgress(ImageReader source, float percentageDone) { }
		public void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex) { }
	}
	/**
	 * Passes the writer's percentage straight to the monitor and aborts the writer once the
	 * monitor is cancelled.
	 */
	static class ToolkitWriterListener implements IIOWriteProgressListener {
		FeedbackMonitor m;
		public ToolkitWriterListener(FeedbackMonitor m) { this.m=m; }
		
		public void imageComplete(ImageWriter source) { };
		public void imageProgress(ImageWriter source, float percentageDone) {
			if (m.isCancelled()) source.abort();
			m.setIndeterminate(false);
			
			m.setProgress((int)percentageDone);
		}
		public void imageStarted(ImageWriter source, int imageIndex) { };
		public void thumbnailComplete(ImageWriter source) { };
		public void thumbnailProgress(ImageWriter source, float percentageDone) { };
		public void thumbnailStarted(ImageWriter source, int imageIndex, int thumbnailIndex) { };
		public void writeAborted(ImageWriter source) { };		
	}


	public static BufferedImage createScaledImage(ImageReader reader, Dimension maxSize) throws IOException {
		return createScaledImage(reader,maxSize,null);
	}
	/**
	 * Reads image 0 scaled by r, the smaller of the two size ratios, so the aspect ratio is kept;
	 * a source that already fits is read at full size.
	 */
	protected static BufferedImage createScaledImage(ImageReader reader, Dimension maxSize,FeedbackMonitor monitor) throws IOException {
		if (reader == null) {
			throw new UnsupportedOperationException(Strings.getDefaultStrings().get("UnsupportedImage"));
		}
		if (monitor != null) {
			if (monitor.isCancelled()) throw new UserCancelledException();
			monitor.setIndeterminate(true);
		}

		
		int w = reader.getWidth(0);
		int h = reader.getHeight(0);
		
		//get the ratio to the old image
		float wR = ((float)maxSize.width)/w;
		float hR = ((float)maxSize.height)/h;

		// For 4000x3000 into 1000x1000, wR is .25 and hR .333, so r is .25 and the result below is
		// 1000x750.
		float r = Math.min(wR,hR);

		if (r >= 1) {
			if (monitor != null) {
				monitor.setNote(Strings.getDefaultStrings().get("ReadingData"));
			}
			ImageReadParam param = reader.getDefaultReadParam();
			BufferedImage bi = reader.read(0,param);
			if (monitor != null) {
				if (monitor.isCancelled()) throw new UserCancelledException();
				monitor.finish();
			}
			return bi;			
		}

		if (monitor != null) {
			monitor.setNote(Strings.getDefaultStrings().get("ScalingImage"));
		}
		
		ToolkitProgressListener listener = null;
		if (monitor != null) {
			listener = new ToolkitProgressListener(monitor);
			reader.addIIOReadProgressListener(listener);
		}
		int newW = (int)(w*r+0.5);
		int newH = (int)(h*r+0.5);
		
		// The scaled result is taken from the ImageUtilities pool, unlike the full-size results,
		// which come straight from the reader.
		BufferedImage bi = ImageUtilities.checkoutImage(newW, newH);
		Graphics2D g = bi.createGraphics();
		
		// Tiles are drawn at source coordinates and the transform shrinks them, so with r at .25 a
		// tile at x 512 lands at 128.
		g.transform(new AffineTransform(r,0,0,r,0,0));
		BufferedImage tile = null;
		int tileWidth = 512;
		int tileHeight = 512;
		
		// BMP sources are read as one tile covering the whole image.
		if (reader.getFormatName().equalsIgnoreCase("bmp")) {
			tileWidth = w;
			tileHeight = h;
		}
		try {
			ImageReadParam param = reader.getDefaultReadParam();
			// The loop steps by the first tile's size; tile is null until the first read, but the
			// step expression only runs after the body has set it.
			for (int y=0; y<h; y+=tile.getHeight()) {
				int th = Math.min(tileHeight,h-y);
				
				for (int x=0; x<w; x+=tile.getWidth()) {
					if (monitor != null && monitor.isCancelled()) throw new UserCancelledException();
					int tw = Math.min(tileWidth,w-x);
					
					if (listener != null) {
						// Gives the listener this tile's share of the total: for a 1024x1024
						// source in 512 tiles, the tile at x 512, y 0 gets min .25 and weight .25.
						listener.reset((y*w+x*th)/((float)(w*h)),(th*tw)/((float)(w*h)));
					}
					param.setSourceRegion(new Rectangle(x,y,tw,th));
					
					BufferedImage t = reader.read(0,param);
					// The first tile read becomes the destination for later reads, so one buffer
					// is reused for every region.
					if (tile == null) {
						tile = t;
						param.setDestination(tile);
					}
					g.drawImage(tile,x,y,null);
				}
			}
			return bi;
		} finally {
			g.dispose();
			ImageUtilities.checkinImage(tile);
			if (monitor != null) {
				if (monitor.isCancelled()) throw new UserCancelledException();
				monitor.finish();
			}
		}
	}
	
	/**
	 * Buffers the encoded data in a temporary file before it reaches out; closing the cache
	 * flushes it to out without closing out.
	 */
	public void writeImage(BufferedImage image, OutputStream out, String type, Map settings, FeedbackMonitor monitor) throws IOException {
		ImageOutputStream cache = new FileCacheImageOutputStream(out,FileManager.getTempDirectory());
		try {
			writeImage(image,cache,type,settings,monitor);
		} finally {
			cache.close();
		}
	}
	
	/**
	 * Images already in INT_RGB are returned as is; others are drawn over white into a pooled
	 * INT_RGB image, so transparent areas come out white.
	 */
	private BufferedImage convertToRGB(BufferedImage i) {
		if (i.getType() == BufferedImage.TYPE_INT_RGB) return i;
		
		BufferedImage bi = ImageUtilities.checkoutImage(i.getWidth(),i.getHeight(),BufferedImage.TYPE_INT_RGB,false);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0,0,bi.getWidth(),bi.getHeight());
		g.drawImage(i,0,0,null);
		g.dispose();
		
		return bi;
	}
	/**
	 * Encodes the image as the given type, treating jpg as jpeg; the writer is the first one
	 * ImageIO lists for the MIME type image/ plus type, so an unknown type ends in
	 * NoSuchElementException.
	 */
	public void writeImage(BufferedImage image, ImageOutputStream out, String type, Map settings, FeedbackMonitor monitor) throws IOException {
		if (monitor != null) {
			monitor.setNote(Strings.getDefaultStrings().get("WritingImage"));
			monitor.setIndeterminate(true);
			if (monitor.isCancelled()) throw new UserCancelledException();
		}
		
		BufferedImage image2 = convertToRGB(image);

		IIOImage img = new IIOImage(image2,null,null);

		
		
		type = type.toLowerCase();
		if (type.equals("jpg")) type="jpeg";

		ImageWriter iw = ImageIO.getImageWritersByMIMEType("image/"+type).next();
		ImageWriteParam iwParam = iw.getDefaultWriteParam();
		if (type.equals("jpeg")) {
			// Quality comes from the settings' JPEG Quality entry through getFloat, with .8 as the
			// fallback; values outside 0 to 1 are rejected by setCompressionQuality, then logged
			// and rethrown.
			float quality = getFloat(settings,"JPEG Quality",.8f);
			iwParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			try {
				iwParam.setCompressionQuality(quality);
			} catch (IllegalArgumentException ex) {
				System.err.println("quality = "+quality);
				throw ex;
			}		
		}
		iw.setOutput(out);
		if (monitor != null) {
			iw.addIIOWriteProgressListener(new ToolkitWriterListener(monitor));
		}
		iw.write(null,img,iwParam);
		if (monitor != null) {
			if (monitor.isCancelled()) throw new UserCancelledException();
			monitor.finish();
		}
		
		// Only the converted copy goes back to the pool; the caller's image is left to the caller.
		if (image2 != image) {
			ImageUtilities.checkinImage(image2);
		}
	}
	public String[] getReadableFileTypes() {
		return new String[] { "png", "bmp", "jpg", "jpeg" };
	}
	/**
	 * BMP writing is offered only on Java 1.5 or later.
	 */
	public String[] getWriteableFileTypes() { 
		if (SystemConfiguration.getJavaVersion() >= 1.5f) { 
			return new String[] { "bmp", "png", "jpg" }; 
		}  
		return new String[] { "png", "jpg" };
	}
	
	/**
	 * Sets ImageIO, for the whole JVM, to cache streams on disk in the FileManager temporary
	 * directory.
	 */
	public ImageIOToolkit() {
		ImageIO.setUseCache(true);
		ImageIO.setCacheDirectory(FileManager.getTempDirectory());
	}
}
