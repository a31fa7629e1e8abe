/*
 * A modal dialog that offers eight print layouts as icon buttons, plus Advanced and Cancel
 * buttons. The constructor fetches the printer's default page format, which print later reads for
 * paper size and imageable area. Choosing a layout writes the print mode, orientation and margins
 * into the roaming preferences. It then hides the dialog and passes the owner and paintables to
 * Print.printPaintable. All ten buttons share one listener, which dispatches on the event source.
 */
package com.t4l.print;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.NonReportedException;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedDialog;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;

import javax.swing.JPanel;

public class SimplePrintDialog extends LocalizedDialog {
	ApplicationFrame owner;
	Paintable[] paintable;
	PageFormat pageFormat;
        /**
         * Passed unchanged as the last argument to Print.printPaintable; the constructor
         * overwrites this default.
         */
        boolean showPrintDialog = true;
	LocalizedButton cancelButton, advancedButton;
	LocalizedToolbarButton fullpageButton, tabletentButton, greetingcardButton,
		bookletButton, comicbook4Button, comicbook6Button, tradingcardsButton, 
		thumbnailsButton;
        /**
         * Dispatch compares the event source by identity against each button field, so the fields
         * must hold the same instances that were registered with this listener.
         */
        ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if(src == fullpageButton) {
				print(Print.PRINT_NORMAL);
			} else if(src == tabletentButton) {
				print(Print.PRINT_TABLETENT);
			} else if(src == greetingcardButton) {
				print(Print.PRINT_GREETINGCARD);
			} else if(src == bookletButton) {
				print(Print.PRINT_BOOKLET);
			} else if(src == comicbook4Button) {
				print(Print.PRINT_COMICBOOK4);
			} else if(src == comicbook6Button) {
				print(Print.PRINT_COMICBOOK6);
			} else if(src == tradingcardsButton) {
				print(Print.PRINT_TRADINGCARDS);
			} else if(src == thumbnailsButton) {
				print(Print.PRINT_THUMBNAILS);
			} else if(src == cancelButton) {
				setVisible(false);
				// The exception is thrown out of actionPerformed after the dialog is hidden, so it
				// propagates into whatever dispatched the button event.
				throw new UserCancelledException();
			} else if(src == advancedButton) {
				setVisible(false);
				// On Mac, blocks for about 750 ms in 100 ms sleeps before opening the next dialog;
				// an interrupt only prints a trace and the loop keeps going until the time has
				// passed.
				if(OSTricks.usingMac) {
					long t = System.currentTimeMillis();
					while( (System.currentTimeMillis() - t) < 750) {
						try { Thread.sleep(100); }
						catch (InterruptedException ex) { ex.printStackTrace(); }
					}
				}
				PrintPageDialog ppd = new PrintPageDialog(owner, paintable, false);
				ppd.setVisible(true);
			}
                }
	};
	/**
	 * The steps run in a fixed order: zero margins are filled from the paper, then orientation is
	 * chosen, then the full-page modes zero the margins, then the comic modes overwrite the
	 * margins, then printing starts. A later step overrides what an earlier one stored.
	 */
	private void print(int mode) {
		PreferenceManager.roaming.setBoolean(Print.SCALING, false);
		PreferenceManager.roaming.setBoolean(Print.COLLAPSESPACE, false);
		Paper paper = pageFormat.getPaper();
                // A stored margin of 0, or a missing one (default 0), is replaced by the paper's
                // unprintable border. For example, paper 612 wide with imageableX 72 and
                // imageableWidth 468 gives a right margin of 612 - 468 - 72 = 72.
                if(PreferenceManager.roaming.getFloat(Print.MARGIN_LEFT, 0) == 0) {
			PreferenceManager.roaming.setFloat(Print.MARGIN_LEFT, (float)paper.getImageableX());
                }
		if(PreferenceManager.roaming.getFloat(Print.MARGIN_TOP, 0) == 0) {
			PreferenceManager.roaming.setFloat(Print.MARGIN_TOP, (float)paper.getImageableY());
		}
		if(PreferenceManager.roaming.getFloat(Print.MARGIN_RIGHT, 0) == 0) {
			PreferenceManager.roaming.setFloat(Print.MARGIN_RIGHT, 
				(float)(paper.getWidth() - paper.getImageableWidth() - paper.getImageableX()));
		}
		if(PreferenceManager.roaming.getFloat(Print.MARGIN_BOTTOM, 0) == 0) {
			PreferenceManager.roaming.setFloat(Print.MARGIN_BOTTOM,
				(float)(paper.getHeight() - paper.getImageableHeight() - paper.getImageableY()));
		}
		int orientation = PageFormat.PORTRAIT;
		// Only the first paintable decides orientation, so the array must have at least one
		// element; strictly wider than tall gives landscape, and square stays portrait.
		if(paintable[0].getHeight() < paintable[0].getWidth()) { orientation = PageFormat.LANDSCAPE; }
		PreferenceManager.roaming.setInt(Print.PRINT_MODE, mode);
		// When "print.full" is true, which is the default if unset, these five modes zero all four
		// margins and discard the values filled in above.
		if((PreferenceManager.roaming.getBoolean("print.full", true))
			&& (mode == Print.PRINT_GREETINGCARD || mode == Print.PRINT_TABLETENT
				|| mode == Print.PRINT_BOOKLET || mode == Print.PRINT_TRADINGCARDS
                                || mode == Print.PRINT_THUMBNAILS)) {
			PreferenceManager.roaming.setFloat(Print.MARGIN_LEFT, 0);
			PreferenceManager.roaming.setFloat(Print.MARGIN_TOP, 0);
			PreferenceManager.roaming.setFloat(Print.MARGIN_RIGHT, 0);
			PreferenceManager.roaming.setFloat(Print.MARGIN_BOTTOM, 0);
		}
		//booklet keeps the orientation chosen above
		if(mode == Print.PRINT_TABLETENT) {
			orientation = PageFormat.PORTRAIT;
		} else if(mode == Print.PRINT_THUMBNAILS || mode == Print.PRINT_COMICBOOK6) {
			orientation = PageFormat.PORTRAIT;
			if(paintable[0].getHeight() > paintable[0].getWidth()) { orientation = PageFormat.LANDSCAPE; }
		}
		PreferenceManager.roaming.setInt(Print.ORIENTATION, orientation);
		// Each comic page gets half the paper width and half its height, and the paintable is
		// scaled to fit, keeping its aspect ratio. The margins then centre a 2×2 grid. In
		// landscape the paintable's width and height are swapped against the unrotated paper.
		if(mode == Print.PRINT_COMICBOOK4) {
			double paperWidth = paper.getWidth(), paperHeight = paper.getHeight(), 
				mw, w, mh, h;
			if(orientation == PageFormat.PORTRAIT) {
				mw = paperWidth*0.5; mh = paperHeight*0.5; w = paintable[0].getWidth(); h = paintable[0].getHeight();
			} else {
				mw = paperWidth*0.5; mh = paperHeight*0.5; h = paintable[0].getWidth(); w = paintable[0].getHeight();
			}
			// Example: paper 612×792 with a 400×300 paintable gives landscape, so w=300 and h=400.
			// wratio is 306/300 = 1.02 and hratio is 396/400 = 0.99, so the ratio is 0.99, giving
			// w=297, h=396, xmargin 9 and ymargin 0.
			double wratio = (mw*1.)/(w*1.);
			double hratio = (mh*1.)/(h*1.);
			double ratio = Math.min(wratio, hratio);
			// Sizes are truncated to whole points before the leftover space is split into margins.
			w = (int)(w*ratio);
                        h = (int)(h*ratio);
			float xmargin = (float)((paperWidth - w*2)*0.5);
			float ymargin = (float)((paperHeight - h*2)*0.5);
			PreferenceManager.roaming.setFloat(Print.MARGIN_LEFT, xmargin);
			PreferenceManager.roaming.setFloat(Print.MARGIN_TOP, ymargin);
			PreferenceManager.roaming.setFloat(Print.MARGIN_RIGHT, xmargin);
			PreferenceManager.roaming.setFloat(Print.MARGIN_BOTTOM, ymargin);
		} else if(mode == Print.PRINT_COMICBOOK6) {
			// Same fitting as above, but with two columns and three rows, each row taking 0.33 of
			// the paper height. Example: paper 612×792 with a 400×300 paintable stays portrait.
			// The ratio is min(306/400, 261.36/300) = 0.765, so w=306 and h=229, giving xmargin 0
			// and ymargin (792 - 687)/2 = 52.5.
			double mw, w, mh, h;
			if(orientation == PageFormat.PORTRAIT) {
				mw = paper.getWidth()*0.5; mh = paper.getHeight()*0.33; w = paintable[0].getWidth(); h = paintable[0].getHeight();
			} else {
				mw = paper.getWidth()*0.5; mh = paper.getHeight()*0.33; h = paintable[0].getWidth(); w = paintable[0].getHeight();
			}
			double wratio = (mw*1.)/(w*1.);
			double hratio = (mh*1.)/(h*1.);
			double ratio = Math.min(wratio, hratio);
			w = (int)(w*ratio);
                        h = (int)(h*ratio);
			float xmargin = (float)((paper.getWidth() - w*2)*0.5);
			float ymargin = (float)((paper.getHeight() - h*3)*0.5);
			PreferenceManager.roaming.setFloat(Print.MARGIN_LEFT, xmargin);
			PreferenceManager.roaming.setFloat(Print.MARGIN_TOP, ymargin);
			PreferenceManager.roaming.setFloat(Print.MARGIN_RIGHT, xmargin);
			PreferenceManager.roaming.setFloat(Print.MARGIN_BOTTOM, ymargin);
		}
		// The dialog is hidden, with the same Mac delay as above, before the print call.
		setVisible(false);
		if(OSTricks.usingMac) {
			long t = System.currentTimeMillis();
			while( (System.currentTimeMillis() - t) < 750) {
				try { Thread.sleep(100); }
				catch (InterruptedException ex) { ex.printStackTrace(); }
			}
		}
                // Any exception from printing is printed and swallowed, so print returns normally
                // to the listener.
                try { Print.printPaintable(owner, paintable, false, showPrintDialog); }
                catch (Exception e1) { e1.printStackTrace(); }
	}    
    public SimplePrintDialog(ApplicationFrame owner, Paintable[] paintable, boolean showPrintDialog) {
            // The final true argument makes the dialog modal.
            super(owner, Print.getStrings(), "PrintPageDialog.SimpleDialogTitle", true);
            this.owner = owner;
            this.paintable = paintable;
            this.showPrintDialog = showPrintDialog;
            setResizable(false);        
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            try {
                    // If defaultPage throws, the dialog cannot be built. A message mentioning
                    // getDefaultPrinterName on a non-Mac system becomes a localized no-printer
                    // error. Any other Throwable, including one with a null message, is wrapped as
                    // is.
                    pageFormat = printerJob.defaultPage();
            } catch(Throwable t) {
                if(t.getMessage() == null || t.getMessage().indexOf("getDefaultPrinterName") == -1 || OSTricks.usingMac) {
                    throw new NonReportedException(t);
                } else {
                    throw new NonReportedException(Print.getStrings().get("Print.WindowsNoPrinterError"));
                }
            }
            cancelButton = new LocalizedButton(Print.getStrings(), "PrintPageDialog.CancelButton");
            advancedButton = new LocalizedButton(Print.getStrings(), "PrintPageDialog.AdvancedButton");
            cancelButton.addActionListener(actionListener);
            advancedButton.addActionListener(actionListener);

            fullpageButton = makeButton(Print.getStrings(), "PrintPageDialog.FullPageButton",
                "print/resources/dialogPrintPage1.png");
            
            tabletentButton = makeButton(Print.getStrings(), "PrintPageDialog.TableTentButton",
                "print/resources/dialogPrintTent2.png");
            
            greetingcardButton = makeButton(Print.getStrings(), "PrintPageDialog.GreetingCardButton",
                "print/resources/dialogPrintCard2.png");
            
            bookletButton = makeButton(Print.getStrings(), "PrintPageDialog.BookletButton",
                "print/resources/dialogPrintBooklet4.png");
            
            comicbook4Button = makeButton(Print.getStrings(), "PrintPageDialog.ComicBook4Button",
                "print/resources/dialogPrintComic4.png");
            
            comicbook6Button = makeButton(Print.getStrings(), "PrintPageDialog.ComicBook6Button",
                "print/resources/dialogPrintComic6.png");
            
            tradingcardsButton = makeButton(Print.getStrings(), "PrintPageDialog.TradingCardButton",
                "print/resources/dialogPrintCards9.png");
            
            thumbnailsButton = makeButton(Print.getStrings(), "PrintPageDialog.ThumbnailsButton",
                "print/resources/dialogPrintThumb12.png");
            
            Color bg = MiscAWT.getDarkenedBackgroundColor();

            // The layout buttons sit in a 4×2 grid, with weight 1 on every cell so extra space is
            // shared equally.
            JPanel p = new JPanel(new GridBagLayout());
            p.setBorder(new RoundedBorder(bg));
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridheight = 1;
            gbc.gridwidth = 1;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.ipadx = 0;
            gbc.ipady = 0;
            gbc.weightx = 1;
            gbc.weighty = 1;

            p.add(fullpageButton, gbc);
            gbc.gridx++;
            p.add(tabletentButton, gbc);
            gbc.gridx++;

            p.add(greetingcardButton, gbc);
            gbc.gridx++;

            p.add(bookletButton, gbc);
            gbc.gridx++;

            // The second row restarts at column 0; the last gridx++ on each row has no effect.
            gbc.gridy++;
            gbc.gridx = 0;

            p.add(comicbook4Button, gbc);
            gbc.gridx++;

            p.add(comicbook6Button, gbc);
            gbc.gridx++;

            p.add(tradingcardsButton, gbc);
            gbc.gridx++;

            p.add(thumbnailsButton, gbc);
            gbc.gridx++;

            MiscAWT.tintPanel(p, bg);
            // The outer panel reuses gbc. The grid spans four columns, Advanced sits at the left
            // of columns 0–1, and Cancel sits at the right of columns 2–3. Fill NONE and zero
            // weight keep both buttons at their natural size.
            JPanel p2 = new JPanel(new GridBagLayout());
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridheight = 1;
            gbc.gridwidth = 4;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.ipadx = 0;
            gbc.ipady = 0;
            gbc.weightx = 1;
            gbc.weighty = 1;

            p2.add(p, gbc);            
            gbc.gridy++;
            gbc.gridx = 0;
            gbc.gridwidth = 2;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 2;
            gbc.anchor = GridBagConstraints.WEST;
            p2.add(advancedButton, gbc);
            gbc.gridx = 2;
            gbc.anchor = GridBagConstraints.EAST;
            p2.add(cancelButton, gbc);
            
            setContentPane(p2);
            // The dialog is packed twice and then centred on the screen, since
            // setLocationRelativeTo is given null.
            pack();pack();setLocationRelativeTo(null);
    }
    /**
     * Each layout button gets its icon path, empty strings and the localized key, and is wired to
     * the shared listener. Making it non-opaque lets the tinted panel behind it show through.
     */
    private LocalizedToolbarButton makeButton(Strings strings, String key, String icon) {
        LocalizedToolbarButton lb = new LocalizedToolbarButton(icon, 
            "", "", 5, false, false, strings, key);
        lb.addActionListener(actionListener);
        lb.setOpaque(false);
        lb.setRolloverEnabled(true);
        return lb;        
    }
}
