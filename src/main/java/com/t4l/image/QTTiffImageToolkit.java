/*
 * Writes a BufferedImage as TIFF through QuickTime, and reads nothing. writeImage first works out
 * a print size and resolution from the settings map and checks the resulting pixel size. It then
 * opens a QuickTime session, paints the image into an off-screen graphics world, exports it to a
 * temporary file at the chosen resolution and copies that file into the caller's stream. The
 * temporary file, the QuickTime objects and the session are released in the finally block whether
 * or not the export succeeds.
 */
package com.t4l.image;

import com.t4l.debug.Debugger;
import com.t4l.io.FileManager;
import com.t4l.qt.QTImage;
import com.t4l.util.Strings;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTConstants4;
import quicktime.std.image.GraphicsExporter;

public class QTTiffImageToolkit extends BasicRasterImageToolkit implements StdQTConstants, StdQTConstants4 {

	/**
	 * Empty, so this toolkit claims no readable types; createImage below throws if it is called
	 * anyway.
	 */
	public static final String[] readable = {};
	public static final String[] writeable = {"tif"};

	@Override
	public String[] getReadableFileTypes() {
		return readable;
	}

	@Override
	public String[] getWriteableFileTypes() {
		return writeable;
	}

	@Override
	public void writeImage(BufferedImage image, OutputStream out, String type, Map settings) throws IOException {
		if (Debugger.isDebugging()) {
			System.out.println("Using QTTiffImageToolkit to write file");
		}
		// Only values above zero override the defaults, so -1 marks a setting as absent.
		float ttwidth = getFloat(settings, "tiff width", -1);
		float ttheight = getFloat(settings, "tiff height", -1);
		if (Debugger.isDebugging()) {
			System.out.println("Thinking the stored dims are " + ttwidth + "x" + ttheight);
		}
		// With no settings the print size is the pixel size at 72 per inch; a 720 by 360 image
		// gives 10 by 5 inches.
		float resolution = 72;
		float printwidth = ((float) image.getWidth()) / resolution;
		float printheight = ((float) image.getHeight()) / resolution;
		String dimensionUnit = getString(settings, "tiff dimensions unit", TiffImageToolkit.TIFF_UNIT_INCHES);
		String resolutionUnit = getString(settings, "tiff resolution unit", TiffImageToolkit.TIFF_UNIT_INCHES);
		if (ttwidth > 0) {
			printwidth = ttwidth;
		}
		if (ttheight > 0) {
			printheight = ttheight;
		}
		// Centimetre dimensions are turned into inches at 0.393700787 inch per centimetre, so 10
		// cm becomes about 3.94 inches.
		if (dimensionUnit.equals(TiffImageToolkit.TIFF_UNIT_CM)) {
			printwidth *= 0.393700787;
			printheight *= 0.393700787;
		}
		// A resolution given per centimetre is multiplied by 2.54 to give a per-inch value; the 72
		// default stays when no positive resolution is set.
		float tres = getFloat(settings, "tiff resolution", -1);
		if (tres > 0) {
			resolution = tres;
			if (resolutionUnit.equals(TiffImageToolkit.TIFF_UNIT_CM)) {
				resolution *= 2.54;
			}
		}
		if (Debugger.isDebugging()) {
			System.out.println("Thinking the printwidth dims now are " + printwidth + "x" + printheight + " at resolution " + resolution);
		}
		// The pixel size is the print size times the resolution, truncated; a tiff width of 5 at a
		// tiff resolution of 300 gives 1500. Results below one are raised to one.
		int width = (int) (printwidth * resolution);
		int height = (int) (printheight * resolution);
		if (width <= 0) {
			width = 1;
		}
		if (height <= 0) {
			height = 1;
		}
		if (Debugger.isDebugging()) {
			System.out.println("Thinking the real dims are " + width + "x" + height);
		}
		// Either dimension over 6600 stops the write with an IllegalArgumentException before any
		// QuickTime work starts. These computed sizes are only checked; the export below still
		// uses the image's own pixel size.
		if (width > 6600) {
			throw new IllegalArgumentException(Strings.getDefaultStrings().get("TiffImageToolkit.WidthError") + width);
		}
		if (height > 6600) {
			throw new IllegalArgumentException(Strings.getDefaultStrings().get("TiffImageToolkit.HeightError") + height);
		}
		// The 'TIFF' file type code.
		int fileType = 1414088262;

		// Write the file.
		File dest = null;

		// Need the various temp vars for file copying, graphics, exporters, whatever.
		boolean opened = false;
		GraphicsExporter grex = null;
		QDGraphics gw = null;
		try {
			if (Debugger.isDebugging()) {
				System.out.println("entering qt land");
			}
			// The session is opened unconditionally here, and the finally block closes it once
			// opened is set.
			QTSession.open();
			opened = true;
			
			QDRect rect = new QDRect(image.getWidth(), image.getHeight());
			gw = new QDGraphics(rect);
			// QuickTime exports to a file, so the output goes to a temporary file that is later
			// copied into out and then deleted.
			dest = FileManager.createTempFile(null, "temp", null, true);
			grex = new GraphicsExporter(fileType);
			if (Debugger.isDebugging()) {
				System.out.println("Setting the GraphicsExporter resolution: " + ((int) resolution));
			}
			// The resolution is truncated to an int and applied to both axes, so 72.9 becomes 72.
			grex.setResolution((int) resolution, (int) resolution);
			// The image is painted into a graphics world sized to its pixels, which then becomes
			// the exporter's input.
			QTImage.paintImageInGWorld(image, gw);
			grex.setInputGWorld(gw);
			dest.createNewFile();
			grex.setOutputFile(QTImageToolkit.getQTFile(dest, true));
			grex.doExport();

			// Reading the new file.
			FileInputStream in = new FileInputStream(dest);

			// Copying the new file into the OutputStream.
			try {
				// Copies in 4096-byte chunks until read returns -1; out is left open for the
				// caller.
				int t = 0;
				byte[] scrap = new byte[4096];
				while (t != -1) {
					t = in.read(scrap);
					if (t != -1) {
						out.write(scrap, 0, t);
					}
				}
			} finally {
				in.close();
			}
			if (Debugger.isDebugging()) {
				System.out.println("After export resolution: " + grex.getHorizontalResolution() + ", " + grex.getVerticalResolution());	
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			IOException e2 = new IOException();
			e2.initCause(e);
			throw e2;
		} finally {
			// Runs on success and failure alike: the caller's image is flushed, the temporary file
			// deleted, and each QuickTime object disposed with disposal errors ignored.
			image.flush();
			// Get rid of our temporary file
			if (dest != null) {
				dest.delete();
			}
			if (gw != null) {
				try {
					gw.disposeQTObject();
				} catch (Exception e) {
				}
			}
			if (grex != null) {
				try {
					grex.disposeQTObject();
				} catch (Exception e) {
				}
			}

			// Close the QuickTime session we opened.
			if (opened) {
				QTSession.close();
			}
		}

	}

	/**
	 * Reading is not offered, matching the empty readable list.
	 */
	@Override
	public Image createImage(InputStream in, String expectedFileType) throws IOException {
		throw new UnsupportedOperationException();
	}
}
