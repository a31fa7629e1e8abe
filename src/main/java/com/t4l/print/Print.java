package com.t4l.print;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.error.NonReportedException;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.mac.MacProxyPrintable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackPanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.print.PrintService;

/**
 * Printable that lays the paintables out in a grid of rows by columns per page. Page k holds
 * paintable[k*rows*columns] up to the next rows*columns entries, and the grid size depends on the
 * print mode.
 */
public class Print implements Printable
{
	public static final String PRINT_DEFAULT_KEY = "print.default";
	public static final String PRINT_FULL_KEY = "print.full";
	Paintable[] paintable;
	
	static public Strings getStrings() { return Strings.getDefaultStrings(); }
	
	public static float FIT_TO_PAGE = 1;
	public static float HALF_PAGE = 0.5f;
	
	public static String SCALE = "print.pageformat.scale";
	public static String SCALING = "print.pageformat.scaling";
	public static String SCALETOFITPAGE = "print.pageformat.scaletofitpage";
	public static String SCALETOHALFPAGE = "print.pageformat.scaletohalfpage";
	public static String ORIENTATION = "print.pageformat.orientation";
	public static String MARGIN_TOP = "print.pageformat.margin.top";
	public static String MARGIN_BOTTOM = "print.pageformat.margin.bottom";
	public static String MARGIN_LEFT = "print.pageformat.margin.left";
	public static String MARGIN_RIGHT = "print.pageformat.margin.right";
	public static String PRINT_MODE = "print.mode";
	public static String COLUMNS = "print.pageformat.columns";
	public static String ROWS = "print.pageformat.rows";
	public static String COLLAPSESPACE = "print.pageformat.collapsespace";
	
	public static int PRINT_NORMAL = 0;
	public static int PRINT_TABLETENT = 1;
	public static int PRINT_GREETINGCARD = 2;
	public static int PRINT_BOOKLET = 3;
	public static int PRINT_COMICBOOK4 = 4;
	public static int PRINT_COMICBOOK6 = 5;
	public static int PRINT_TRADINGCARDS = 6;
	public static int PRINT_THUMBNAILS = 7;
	/**
	 * A value of 0 or less means print_scaling applies no scale transform.
	 */
	float scale = 1.0f;
	int orientation = PageFormat.LANDSCAPE;
	int columns = 1;
	int rows = 1;
	boolean collapseSpace = true;
	int print_mode = PRINT_NORMAL;
	
	FeedbackPanel feedbackMonitor;
	boolean scaling = true;
	
	// Static Helper Methods
	
	/** 
	 * Stores the given print settings in the preferences and prints a single paintable
	 *
	 * @param paintable	The paintable to print
	 * @param s			The scale to print at
	 * @param o			The orientation to print at
	 * @param c			Number of paintable items wide (ignored if not positive)
	 * @param r			Number of paintable items tall (ignored if not positive)
	 * @param blocking	Whether to implement blocking printing or silent printing
	 */
	public static void printPaintable(Paintable paintable, float s,  int o, int c, int r, boolean blocking) throws Exception
	{
		// These settings stay in the roaming preferences and are read back when the job is set up,
		// so they also apply to later prints.
		PreferenceManager.roaming.setFloat(SCALE, s);
		PreferenceManager.roaming.setInt(ORIENTATION, o);
		if (c > 0)
			PreferenceManager.roaming.setInt(COLUMNS, c);
		if (r > 0)
			PreferenceManager.roaming.setInt(ROWS, r);
		printPaintable(paintable, blocking);
	}
	
	/**
	 * Prints a single paintable.
	 *
	 * @param paintable	The Paintable to print
	 * @param blocking	Whether to implement blocking printing or silent printing
	 */
	public static void printPaintable(Paintable paintable, boolean blocking) throws Exception
	{
		printPaintable(new Paintable[] { paintable }, blocking);
	}
	
	/**
	 * Prints provided array of paintables.
	 *
	 * @param p			An array of paintables to print
	 * @param blocking	Whether to implement blocking printing or silent printing
	 */
	public static void printPaintable(Paintable[] p, boolean blocking) throws Exception
	{
		printPaintable(null, p, blocking);
	}
	
	/**
	 * Prints provided array of paintables, showing the print dialog.
	 *
	 * @param owner			The frame in which the print is coming from
	 * @param p				An array of paintables to print
	 * @param blocking		Whether to implement blocking printing or silent printing
	 */
	public static void printPaintable(ApplicationFrame owner, Paintable[] p, boolean blocking) throws Exception
	{
		printPaintable(owner, p, blocking, true);
	}
	
	/**
	 * Prints the paintables using java's support for native printing.
	 * 
	 * @param owner The ApplicationFrame that will be parent to the feedback window; the feedback window is only shown for non-blocking prints with an owner
	 * @param p the paintables to print
	 * @param blocking	Whether to implement blocking printing or silent printing
	 * @param showPrintDialog If true, shows printer dialog. Otherwise goes direct to print.
	 * @throws Exception when there is no printer or in a situation where printing is not possible
	 */
	public static void printPaintable(final ApplicationFrame owner, Paintable[] p, final boolean blocking, final boolean showPrintDialog) throws Exception
	{
		// Check to see if a printer is available and fail if it isn't
		PrinterJob pj = null;
		PrintService ps = null;
		// Any failure while looking up the job or service is treated the same as having no
		// printer.
		try
		{
			pj = PrinterJob.getPrinterJob();
			ps = pj.getPrintService();
		}
		catch(Throwable e) { }
		if (pj == null || ps == null)
			throw new NonReportedException(getStrings().get("Print.WindowsNoPrinterError"));
		
		// Copy the array since entries may be replaced while printing
		final Paintable[] paintable = new Paintable[p.length];
		for(int a=0; a<p.length; a++)
		{
			paintable[a] = p[a];
		}

		Runnable runnable = new Runnable()
		{
			public void run()
			{
				// A fresh job is created here because this code may run on its own thread,
				// separate from the earlier availability check.
				PrinterJob printerJob = PrinterJob.getPrinterJob();

				String jobName = Application.getApplicationName() + " " + Print.getStrings().get("Print.JobName");
				if (owner != null && owner.getDocumentEditor() != null)
				{
					jobName += " - " + owner.getDocumentEditor().getName();
				}
				printerJob.setJobName(jobName);

				boolean b2 = false;
				if (showPrintDialog)
				{
					try
					{
						if (OSTricks.usingLinux)
						{
							// On Linux, a dialog that throws does not end the print if a print
							// service can still be found. In that case the dialog counts as
							// accepted. If no service can be found, the dialog's own error is
							// rethrown.
							Throwable org_t = null;
							boolean printSuccess = false;
							try
							{
								b2 = printerJob.printDialog();
								printSuccess = true;
							}
							catch(Throwable t)
							{
								ErrorManager.println(t);
								org_t = t;
							}
							if (org_t != null && !printSuccess)
							{
								try
								{
									printerJob.getPrintService(); // Ensure that an error will be thrown if there is no printer
									b2 = true;
								}
								catch(Throwable t)
								{
									throw org_t;
								}
							}
						}
						else // Windows or Mac
							b2 = printerJob.printDialog();
					}
					catch(Throwable t)
					{
						if (t.getMessage() != null && t.getMessage().indexOf("getDefaultPrinterName") != -1 && !OSTricks.usingMac)
						{
							ErrorManager.println(t);
							throw new NonReportedException(getStrings().get("Print.WindowsNoPrinterError"));
						}
						else
						{
							throw new NonReportedException(t);
						}
					}
				}
				else // we do have a ps at this point
				{
					try
					{
						printerJob.getPrintService(); // Ensure that an error will be thrown if there is no printer
						b2 = true;
					}
					catch(Throwable t)
					{
						if (t.getMessage() != null && t.getMessage().indexOf("getDefaultPrinterName") != -1 && !OSTricks.usingMac)
						{
							throw new NonReportedException(getStrings().get("Print.WindowsNoPrinterError"));
						}
						else
						{
							throw new NonReportedException(t);
						}
					}
				}

				// b2 is true when the dialog was accepted, or when no dialog was requested and a
				// print service was found.
				if (b2)
				{
					/** Display feedback monitor if necessary */
					FeedbackPanel feedbackMonitor = null;
					if (!blocking)
					{
						if (owner != null)
						{
							feedbackMonitor = owner.showFeedbackMonitor(getStrings().get("Print.DialogTitle"), getStrings().get("Print.DialogTitle"));
						}
					}
					if (feedbackMonitor != null)
					{
						try						{ Thread.sleep(250); } catch(InterruptedException e) { Thread.yield(); } // Wait a little to ensure that it has rendered
						feedbackMonitor.setMaximum(paintable.length);
					}

					// On Mac, VisualCanvas paintables are rasterized into BufferedImagePaintables before printing
					if (paintable.length > 0 && OSTricks.usingMac)
					{
						for(int i=0; i<paintable.length; i++)
						{
							if (feedbackMonitor != null)
							{
								if (feedbackMonitor.isCancelled())
									throw new UserCancelledException();
								feedbackMonitor.setNote(Print.getStrings().get("Print.DialogMessagePrepping1", i+1+"", paintable.length+""));
								feedbackMonitor.setProgress(i);
							}
							// A final copy of the index is needed because the inner Runnable reads
							// it.
							final int index = i;
							if (paintable[i] instanceof VisualCanvas)
							{
								try
								{
									Runnable r = new Runnable()
									{
										public void run()
										{
											VisualCanvas vc = (VisualCanvas)paintable[index];
											// Uncaching forces vc.paint to draw fresh at the
											// quality resolution. The cache is restored afterwards
											// so the on-screen state is unchanged.
											boolean isCached = vc.isCached();
											vc.uncache();
											// The checked-out image is returned to ImageUtilities
											// in the finally block after printing, through the
											// BufferedImagePaintable that replaces vc.
											BufferedImage image = ImageUtilities.checkoutImage(vc.getWidth(), vc.getHeight(), 2, true);
											Graphics2D g = image.createGraphics();
											g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
											vc.paint(g, true);
											g.dispose();
											BufferedImagePaintable bip = new BufferedImagePaintable(image);
											paintable[index] = bip;
											if (isCached)
												vc.cache();
										}
									};
									MiscAWT.runInEventDispatchThread(true, r);
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					}

					if (feedbackMonitor != null)
					{
						if (paintable.length == 1)
							feedbackMonitor.setNote(getStrings().get("Print.DialogMessagePrintingPage"));
						else
							feedbackMonitor.setNote(getStrings().get("Print.DialogMessagePrintingPages"));
					}

					PageFormat pageFormat = printerJob.defaultPage();

					// The constructor resets the mode to PRINT_NORMAL. The later setPrintMode call
					// then reorders p's own array, so the local paintable array keeps its
					// rasterized entries for check-in.
					Print p = new Print(paintable);
					// Set the paper attributes
					Paper paper = pageFormat.getPaper();
					float mleft = PreferenceManager.roaming.getFloat(MARGIN_LEFT, (float)paper.getImageableX());
					float mtop = PreferenceManager.roaming.getFloat(MARGIN_TOP, (float)paper.getImageableY());
					float mright = PreferenceManager.roaming.getFloat(MARGIN_RIGHT, (float)(paper.getWidth()-paper.getImageableWidth()-paper.getImageableX()));
					float mbottom = PreferenceManager.roaming.getFloat(MARGIN_BOTTOM, (float)(paper.getHeight()-paper.getImageableHeight()-paper.getImageableY()));
					// The imageable size is the paper size minus the margins, truncated to int.
					// For example, a 612x792 paper with 72 on each side gives 468x648. Margins
					// missing from preferences default to the paper's current margins.
					int imageableWidth = (int)(paper.getWidth() - mright - mleft);
					int imageableHeight = (int)(paper.getHeight() - mbottom - mtop);
					paper.setImageableArea(mleft, mtop, imageableWidth, imageableHeight);
					pageFormat.setPaper(paper);

					int orientation = PreferenceManager.roaming.getInt(ORIENTATION, PageFormat.LANDSCAPE);
					pageFormat.setOrientation(orientation);
					p.setOrientation(orientation);
					float scale = PreferenceManager.roaming.getFloat(SCALE, -1);
					if (scale <= 0)
					{
						double pwidth = pageFormat.getImageableWidth();
						double pheight = pageFormat.getImageableHeight();

						// With no stored scale, the first paintable is fitted into the imageable
						// area. For example, 600x400 in 468x648 gives min(0.78, 1.62) = 0.78.
						double ratiox = pwidth / paintable[0].getWidth();
						double ratioy = pheight / paintable[0].getHeight();
						scale = (float)Math.min(ratiox, ratioy);
					}
					p.setScale(scale);
					
					p.setScaling(PreferenceManager.roaming.getBoolean(SCALING, true));
					// This must run after the Print is constructed, because it replaces p's
					// paintable array and sets rows and columns from the mode.
					p.setPrintMode(PreferenceManager.roaming.getInt(PRINT_MODE, PRINT_NORMAL), orientation);
					p.setCollapseSpace(PreferenceManager.roaming.getBoolean(COLLAPSESPACE, true));

					try
					{
						pageFormat.setOrientation(orientation); 
					}
					catch(IllegalArgumentException e)
					{
						System.err.println("Unknown Page Orientation "+orientation+" passed to Print.");
					}

					printerJob.setPrintable(new MacProxyPrintable(p), pageFormat);

					try
					{
						p.setFeedbackMonitor(feedbackMonitor);
						try						{ Thread.sleep(250); } catch(InterruptedException e) { Thread.yield(); } // Wait a little to ensure that it has rendered
						// Printing is skipped if the user cancelled during the wait.
						if (feedbackMonitor == null || !feedbackMonitor.isCancelled())
						{
							printerJob.print();
						}
					}
					catch(PrinterException e)
					{
						throw new NonReportedException(e);
					}
					finally
					{
						// Check in the images that were checked out for rasterized copies to avoid a memory leak
						System.out.println("Closing progress dialog");
						// Placeholders are never BufferedImagePaintables, so only the image-backed
						// entries are checked in.
						for(int i=0; i<paintable.length; i++)
						{
							if (paintable[i] instanceof BufferedImagePaintable)
							{
								ImageUtilities.checkinImage(((BufferedImagePaintable)paintable[i]).getBufferedImage());
							}
						}
						if (feedbackMonitor != null)
						{
							feedbackMonitor.finish();
							feedbackMonitor.setVisible(false);
						}
					}
				}
				else
					System.out.println("PrintDialog was cancelled");
			}
		};
		// Non-blocking prints run on their own thread
		if (blocking)
			runnable.run();
		else
		{
			Thread t = new Thread(runnable);
			t.start();
		}
	}
	
	/**
	 * Throws UserCancelledException if cancellation happened before printing starts. Otherwise the
	 * progress range is set to the number of paintables.
	 */
	protected void setFeedbackMonitor(FeedbackPanel feedbackMonitor)
	{
		this.feedbackMonitor = feedbackMonitor;
		if (feedbackMonitor != null)
		{
			if (feedbackMonitor.isCancelled())
				throw new UserCancelledException();
			
			feedbackMonitor.setMaximum(paintable.length);
			if (!feedbackMonitor.isVisible())
				feedbackMonitor.setVisible(true);
			feedbackMonitor.setIndeterminate(false);
		}
	}
	
	// Instance Methods
	
	public Print(Paintable[] paintable)
	{
		setPaintable(paintable);
	}
	
	public int getOrientation() { return orientation; }
	public void setOrientation(int orientation) { this.orientation = orientation; }

	public float getScale() { return scale; }
	public void setScale(float scale) { this.scale = scale; }
	
	public int getColumns() { return columns; }
	public void setColumns(int columns) { this.columns = columns; }
	
	public int getRows() { return rows; }
	public void setRows(int rows) { this.rows = rows; }

	public boolean isCollapseSpace() { return collapseSpace; }
	public void setCollapseSpace(boolean collapseSpace) { this.collapseSpace = collapseSpace; }
	
	public boolean isScaling() { return scaling; }
	public void setScaling(boolean scaling) { this.scaling = scaling; }
	
	public int getPrintMode() { return print_mode; }
	
	// Current orientation is also sent, because repacement print modes may be dependent on orientation
	public void setPrintMode(int print_mode, int orientation)
	{
		// Do nothing if there is no change
		if (this.print_mode == print_mode)
			return;
		
		this.print_mode = print_mode;
		
		if (print_mode == PRINT_NORMAL)
		{
			setRows(1);
			setColumns(1);
		}
		else
		{
			// With two items per group, [A,B,C] becomes [B,A,placeholder,C]. The second item of
			// each pair lands in the top cell, which getCellPrintModeTransform rotates by 180
			// degrees.
			if (print_mode == PRINT_TABLETENT)
			{
				setRows(2);
				setColumns(1);
				
				// Paintables are reorganized so the top halves are placed on the bottom
				
				Vector np = new Vector();
				int size = paintable.length;
				for(int i=0; i<size; i+=2 )
				{
					if (i+1 < size)
						np.add(paintable[i+1]); // Add bottom half
					else
						np.add(placeholder); // Blank placeholder if there is no bottom half
					np.add(paintable[i]); // Add the top half
				}
				
				paintable = (Paintable[])np.toArray(new Paintable[np.size()]);
			}
			else if (print_mode == PRINT_GREETINGCARD)
			{
				setRows(2);
				setColumns(2);
				
				Vector np = new Vector();
				int size = paintable.length;
				for(int i=0; i<size; i+=2)
				{
					np.add(paintable[i]); // Front Cover in top left
					np.add(placeholder); // Inside Cover write your own message area
					np.add(placeholder); // Inside Cover back no message
					if (i+1 < size)
						np.add(paintable[i+1]); // Back cover placed in bottom right
					else
						np.add(placeholder); // Provide a blank image if an empty
				}
				
				paintable = (Paintable[])np.toArray(new Paintable[np.size()]);
			}
			else if (print_mode == PRINT_BOOKLET)
			{
				setRows(2);
				setColumns(2);
				
				Vector np = new Vector();
				int size = paintable.length;
				for(int i=0; i<size; i+=4)
				{
					np.add(paintable[i]); // Front Cover
					if (i+3 < size)
						np.add(paintable[i+3]);
					else
						np.add(placeholder);
					if (i+1 < size)
						np.add(paintable[i+1]);
					else
						np.add(placeholder);
					if (i+2 < size)
						np.add(paintable[i+2]);
					else
						np.add(placeholder);
				}
				
				paintable = (Paintable[])np.toArray(new Paintable[np.size()]);
			}
			else if (print_mode == PRINT_COMICBOOK4)
			{
				setRows(2);
				setColumns(2);
			}
			else if (print_mode == PRINT_COMICBOOK6)
			{
				if (orientation == PageFormat.PORTRAIT)
				{
					setRows(3);
					setColumns(2);
				}
				else
				{
					setRows(2);
					setColumns(3);
				}
			}
			else if (print_mode == PRINT_TRADINGCARDS)
			{
				setRows(3);
				setColumns(3);
			}
			else if (print_mode == PRINT_THUMBNAILS)
			{
				if (orientation == PageFormat.PORTRAIT)
				{
					setRows(4);
					setColumns(3);
				}
				else
				{
					setRows(3);
					setColumns(4);
				}
			}
		}
	}
	
	/**
	 * A zero-size paintable. print_no_scaling skips it, leaving its cell blank, and its paint
	 * draws nothing.
	 */
	Paintable placeholder = new Paintable()
	{
		public String toString() { return "Placeholder Paintable"; }
		public int getHeight() { return 0; }
		public int getWidth() { return 0; }
		public void paint(Graphics g, boolean topleft) { }
	};
	
	public void setPaintable(Paintable[] paintable)
	{
		this.paintable = paintable;
		setPrintMode(PRINT_NORMAL, 0);
	}
	
	public Paintable[] getPaintable()
	{
		return paintable;
	}

	/**
	 * This is a field because the result is written from inside the Runnable, which cannot assign
	 * a local of print.
	 */
	private int print_return = Printable.NO_SUCH_PAGE;
	
	/**
	 * Returning NO_SUCH_PAGE once pageIndex*rows*columns reaches the array length is what ends the
	 * job.
	 */
	public int print(final Graphics graphics, final PageFormat pageFormat, final int pageIndex)
	{
		if (paintable == null)
			return Printable.NO_SUCH_PAGE;
		
		try
		{
			Runnable r = new Runnable()
			{
				public void run()
				{
					try
					{
						if (scaling)
							print_return = print_scaling(graphics, pageFormat, pageIndex);
						else
							print_return = print_no_scaling(graphics, pageFormat, pageIndex);
					}
					catch(Exception e)
					{
						if (e instanceof UserCancelledException)
							print_return = Printable.NO_SUCH_PAGE;
						e.printStackTrace();
					}
				}
			};
			MiscAWT.runInEventDispatchThread(true, r);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return print_return;
	}
	
	/** This function handles the printing when no scaling is desired by the user.
	 * Each page is divided into rows and columns of cells and every paintable is fitted into its cell, keeping its aspect ratio.
	 * If collapse space is on, the cell size is reduced to fit the largest paintable's aspect ratio.
	 */
	private int print_no_scaling(Graphics _g, PageFormat pageFormat, int pageIndex)
	{
		double cellpadding = 2;
		if (getPrintMode() == PRINT_COMICBOOK4 || getPrintMode() == PRINT_COMICBOOK6)
			cellpadding = 0;
		
		// Pages are the paintables listed per page
		int ppp = rows * columns; // paintables per page
		// Assume the small space around the paintable is needed
		double cellwidth = (pageFormat.getImageableWidth() / ((double)columns)) - 1; // Rough cellwidth guess
		double cellheight = (pageFormat.getImageableHeight() / ((double)rows)) - 1; // Rough cellheight guess
		int currow = 0;
		int curcol = 0;
		
		// For example, a largest width of 300 and a largest height of 200 in a 233x323 cell give a
		// ratio of min(0.777, 1.615) = 0.777, so the cell becomes 233x155.3. Zero-size
		// placeholders never raise the maximums.
		if (isCollapseSpace())
		{
			// Find the max width/height of cells. If we are collapsing space, this method then
			// effectively releases a large mount of empty space on the page
			double maxwidth = 0;
			double maxheight = 0;
			for(int i=0; i<paintable.length; i++)
			{
				if (paintable[i].getWidth() > maxwidth)
					maxwidth = paintable[i].getWidth();
				if (paintable[i].getHeight() > maxheight)
					maxheight = paintable[i].getHeight();
			}
			
			// Calculate the cell ratio for maximum size the image can be without scaling
			double cellratio = Math.min(cellwidth/maxwidth, cellheight/maxheight);
			
			// Calc those windows sizes!
			cellwidth = maxwidth * cellratio;
			cellheight = maxheight * cellratio;
		}

		// Make the initial offsets equal the margins
		double ix = pageFormat.getImageableX();
		double iy = pageFormat.getImageableY();
		Paper paper = pageFormat.getPaper();
		// In landscape the page's left edge is the paper's bottom edge, so the paper's bottom
		// margin becomes the horizontal offset.
		if (pageFormat.getOrientation() == PageFormat.LANDSCAPE)
		{
			double mbottom = paper.getHeight() - paper.getImageableHeight() - paper.getImageableY();
			ix = mbottom;
		}
		
		if (pageIndex * ppp < paintable.length)
		{
			Graphics2D g = (Graphics2D)_g.create();
			g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
			g.setRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS, VisualComponent.VALUE_RENDER_SCALED_CONTROLS_TRUE);
			int intialpaintable = pageIndex * ppp;
			for(int i = intialpaintable; i < (intialpaintable+ppp) && i<paintable.length; i++)
			{
				if (feedbackMonitor != null)
				{
					if (feedbackMonitor.isCancelled())
						throw new UserCancelledException();

					if (i >= feedbackMonitor.getProgress()) // Do not rapidly update the feedbackMonitor progress if it's already at the correct value
						feedbackMonitor.setProgress(i);
				}

				double cx = ix + (curcol * cellwidth);
				double cy = iy + (currow * cellheight);
				
				Paintable p = paintable[i];

				// Make sure we unload all our rasterized images BEFORE the print operation is committed
				boolean isCached = false;
				if (p instanceof VisualComponent)
				{
					isCached = ((VisualComponent)p).isCached();
					((VisualComponent)p).uncache();
				}
				
				Rectangle2D bounds;
				boolean useUpperLeft;
				if (p instanceof HasBounds)
				{
					bounds = ((HasBounds)p).getBounds();
					useUpperLeft = false;
				}
				else
				{
					useUpperLeft = true;
					bounds = new Rectangle(0,0,p.getWidth(),p.getHeight());
				}
				
				// The padding moves the cell's top-left corner inward but trims the size by only
				// one padding. Comic book modes use a padding of 0.
				Rectangle2D cellRect = new Rectangle2D.Double(cx+cellpadding, cy+cellpadding, cellwidth-cellpadding, cellheight-cellpadding);

				// Paintable must have some size to be worthwhile printing
				if (!(bounds.getWidth() > 0) && !(bounds.getHeight() > 0))
				{
					System.err.println("Ignorning paintable "+p);
				}
				else
				{
					AffineTransform oldTransform = g.getTransform();

					// Scale to fit
					double centerX = cellRect.getCenterX();
					double centerY = cellRect.getCenterY();
					// For example, bounds of 300x200 in a 231x153 cell give a scale of min(0.77,
					// 0.765) = 0.765. The result is drawn at 229.5x153, centered in the cell.
					double scale = Math.min(cellRect.getWidth() / bounds.getWidth(),cellRect.getHeight() / bounds.getHeight());
					double pwidth = scale * bounds.getWidth();
					double pheight = scale * bounds.getHeight();
					Rectangle2D newRect = new Rectangle2D.Double(centerX-pwidth*0.5,centerY-pheight*0.5,pwidth,pheight);
					AffineTransform newTransform = new AffineTransform(oldTransform);
					newTransform.concatenate(AffineTransformUtils.createTransform(bounds, newRect));
					// The mode transform is concatenated last, so it acts in paintable
					// coordinates, and a rotation about the bounds center keeps the paintable in
					// its cell.
					newTransform.concatenate(getCellPrintModeTransform(curcol, currow, bounds));

					g.setTransform(newTransform); // From this point on, everything is in paintable coordinates

					Shape oldClip = g.getClip();
					// The clip is in paintable coordinates, so painting outside the bounds does
					// not spill into neighboring cells.
					g.clip(bounds);
					p.paint(g, useUpperLeft);
					g.setClip(oldClip);

					g.setTransform(oldTransform);

					if (isCached)
						((VisualComponent)p).cache();
				}

				// Draw border around comic book rows and columns
				if (getPrintMode() == PRINT_COMICBOOK4 || getPrintMode() == PRINT_COMICBOOK6)
				{
					g.setColor(Color.black);
					g.setStroke(new BasicStroke(2.0f));
					int x = (int)cellRect.getX();
					int y = (int)cellRect.getX();
					int width = (int)cellRect.getWidth();
					int height = (int)cellRect.getHeight();
					g.draw(cellRect);
				}
				
				// Only move cells if rows and columns are used, otherwise we cycle through the rows/columns repeatedly (use case: tabletent)
				if (rows > 1 || columns > 1)
				{
					curcol ++;
					if (curcol >= columns)
					{
						// New row
						curcol = 0;
						currow ++;
					}
					if (currow >= rows)
					{
						// New page
						currow = 0;
					}
				}
			}
			g.dispose();
			
			return Printable.PAGE_EXISTS;
		}
		else return Printable.NO_SUCH_PAGE;
	}
	
	/** This function handles the printing when scaling is desired by the user.
	 * Each paintable is painted at the chosen scale into its cell; VisualCanvas paintables are
	 * additionally scaled by 72 divided by their resolution.
	 */
	private int print_scaling(Graphics _g, PageFormat pageFormat, int pageIndex)
	{
		if (paintable == null)
			return Printable.NO_SUCH_PAGE;
		
		// Determine how much we can scale paintable images to fill paper
		double cellpadding = 5;
		// Pages are the paintables listed per page
		int ppp = rows * columns; // paintables per page
		// The usable width minus the gaps, split evenly. For example, 468 wide with 2 columns and
		// a padding of 5 gives (468 - 10 - 5) / 2 = 226.5.
		double cellwidth = ((pageFormat.getImageableWidth() - ((columns-1)*cellpadding*2) - cellpadding) / (double)columns); // Calc cellwidths
		double cellheight = ((pageFormat.getImageableHeight() - ((rows-1)*cellpadding*2) - cellpadding) / (double)rows); // Calc cellheights
		
		double printscale = scale;
		
		double celloffsetx = 0;
		double celloffsety = 0;
		int currow = 0;
		int curcol = 0;
			
		if (pageIndex * ppp < paintable.length)
		{
			Graphics2D g = (Graphics2D)_g.create();
			g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
			g.setRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS, VisualComponent.VALUE_RENDER_SCALED_CONTROLS_TRUE);
			int intialpaintable = pageIndex * ppp;
			for(int i = intialpaintable; i < (intialpaintable+ppp) && i<paintable.length; i++)
			{
				if (feedbackMonitor != null)
				{
					if (feedbackMonitor.isCancelled())
						throw new UserCancelledException();

					if (i >= feedbackMonitor.getProgress()) // Do not rapidly update the feedbackMonitor progress if it's already at the correct value
						feedbackMonitor.setProgress(i);
				}

				boolean isCached = false;
				if (paintable[i] instanceof VisualComponent)
				{
					isCached = ((VisualComponent)paintable[i]).isCached();
				}
				
				AffineTransform oldt = g.getTransform();
				AffineTransform at;
				Paper paper = pageFormat.getPaper();
				// In landscape the paper's bottom margin becomes the page's left offset, just as
				// in print_no_scaling.
				if (pageFormat.getOrientation() == PageFormat.LANDSCAPE)
				{
					// The width/height is swapped, so compensate
					float mright = (float)(paper.getWidth()-paper.getImageableWidth()-paper.getImageableX());
					float mbottom = (float)(paper.getHeight()-paper.getImageableHeight()-paper.getImageableY());
					at = AffineTransform.getTranslateInstance(mbottom, pageFormat.getImageableY());
				}
				else
					at = AffineTransform.getTranslateInstance(pageFormat.getImageableX(), pageFormat.getImageableY());

				double offx = 0;
				double offy = 0;
				// Assume that if rows and columns aren't being used, that the image SHOULD be repeatedly painted (ie. for tabletent mode)
				if (rows > 1 || columns > 1)
				{
					if (currow >= rows)
						currow = 0;
					if (curcol >= columns)
					{
						// New row
						curcol = 0;
						currow ++;
					}
					offx = (cellwidth*curcol) + celloffsetx;
					offy = (cellheight*currow) + celloffsety;
					at.concatenate(AffineTransform.getTranslateInstance(offx, offy));
					curcol ++;
				}
				
				if (printscale > 0)
				{
					double itemscale = printscale;
					if (paintable[i] instanceof VisualCanvas)
					{
						VisualCanvas vc = (VisualCanvas)paintable[i];
						double res = vc.getResolution();
						// For example, a canvas at resolution 144 with scale 1 is drawn at 0.5.
						// Page units are 1/72 inch.
						itemscale *= (72 / res);
					}
					at.concatenate(AffineTransform.getScaleInstance(itemscale, itemscale));
				}
				
				AffineTransform newt = new AffineTransform(oldt);
				newt.concatenate(at);
				
				Rectangle2D bounds = new Rectangle2D.Double(0,0,paintable[i].getWidth(),paintable[i].getHeight());
				newt.concatenate(getCellPrintModeTransform((rows > 1 || columns > 1) ? curcol - 1 : curcol, currow, bounds));

				Shape oldClip = g.getClip();
				if (paintable[i] instanceof HasBounds)
				{
					// Clip to the paintable's bounds
					HasBounds h = (HasBounds)paintable[i];
					Rectangle2D r = h.getBounds();
					g.setTransform(newt);
					// The clip starts at the origin because every paintable here is painted with
					// its top-left at (0,0).
					g.clip(new Rectangle2D.Double(0,0,r.getWidth(),r.getHeight()));
				}
				else
					g.setTransform(newt);
				
				paintable[i].paint(g, false);

				g.setTransform(oldt);
				g.setClip(oldClip);

				if (isCached)
					((VisualComponent)paintable[i]).cache();
			}
			g.dispose();
			
			return Printable.PAGE_EXISTS;
		}
		else return Printable.NO_SUCH_PAGE;
	}
	
	/**
	 * Returns a 180 degree rotation about the bounds center for the top cell in tablet tent mode.
	 * In greeting card and booklet modes it does so for both top-row cells. All other cells get
	 * the identity.
	 */
	private AffineTransform getCellPrintModeTransform(int col, int row, Rectangle2D bounds)
	{
		double cx = bounds.getCenterX();
		double cy = bounds.getCenterY();
		if (getPrintMode() == PRINT_TABLETENT)
		{
			if (col == 0 && row == 0)
			{
				return AffineTransform.getRotateInstance(Math.PI, cx, cy);
			}
		}
		else if (getPrintMode() == PRINT_GREETINGCARD || getPrintMode() == PRINT_BOOKLET)
		{
			if ((col == 0 || col == 1) && row == 0)
			{
				return AffineTransform.getRotateInstance(Math.PI, cx, cy);
			}
		}
		
		return new AffineTransform();
	}
	
	/**
	 * Only keys under print.pageformat are removed. PRINT_MODE's key, print.mode, does not start
	 * with that prefix.
	 */
	public static void resetPrefs()
	{
		// Remove all page format preferences
		Properties props = PreferenceManager.roaming.getFamily("print.pageformat");
		Enumeration e = props.keys();
		while(e.hasMoreElements())
		{
			PreferenceManager.roaming.remove((String)e.nextElement());
		}
	}
	
	private static void outPageFormatProperties(PageFormat pageFormat)
	{
		System.out.println("**********Page Properties**********");
		System.out.println("pageFormat.getWidth()="+pageFormat.getWidth());
		System.out.println("pageFormat.getHeight()="+pageFormat.getHeight());
		System.out.println("pageFormat.getImageableWidth()="+pageFormat.getImageableWidth());
		System.out.println("pageFormat.getImageableHeight()="+pageFormat.getImageableHeight());
		System.out.println("pageFormat.getImageableX()="+pageFormat.getImageableX());
		System.out.println("pageFormat.getImageableY()="+pageFormat.getImageableY());
		
		Paper paper = pageFormat.getPaper();
		System.out.println("paper.getWidth()="+paper.getWidth());
		System.out.println("paper.getHeight()="+paper.getHeight());
		System.out.println("paper.getImageableWidth()="+paper.getImageableWidth());
		System.out.println("paper.getImageableHeight()="+paper.getImageableHeight());
		System.out.println("paper.getImageableX()="+paper.getImageableX());
		System.out.println("paper.getImageableY()="+paper.getImageableY());
	}
}
