/*
 * Dialog where the user sets a print job's orientation, a scale (a typed percentage, fit to page
 * or fit to half a page), margins in inches or centimetres and a pages-per-sheet mode, with a
 * thumbnail of the first page redrawn after each change. load() fills the settings from roaming
 * preferences under keys ending in ".dialog". One shared action listener edits those settings, and
 * save() writes them under both the plain and the suffixed keys when OK or Print is pressed.
 * Margins are held in points in the Paper's unrotated coordinates, and the margin fields show them
 * divided by a per-unit factor and rotated when the page is landscape. Every preview or
 * automatic-scale computation rebuilds the shared PageFormat's imageable area from those margins,
 * and a Print object renders page 0 into a pooled image for the thumbnail.
 */
package com.t4l.print;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.NonReportedException;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedDialog;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTitledPanel;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatTextField;
import com.t4l.swing.IntegerPanel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Dialog used for setting the margins and scaling of a print job.
 */
public class PrintPageDialog
  extends LocalizedDialog
{

  /**
   * Preference key for the margin unit string held in mUnits.
   */
  protected static final String MARGINUNITS = "printpagedialog.marginunits";

  /**
   * Resource keys looked up in Print.getStrings() for the dialog title, panel titles, radio
   * buttons, margin labels and print-mode entries.
   */
  protected static final String pageDialogKey = "PrintPageDialog.DialogTitle";
  protected static final String pageOrientationLabelKey = "PrintPageDialog.Orientation";
  protected static final String printSizeLabelKey = "PrintPageDialog.Size";
  protected static final String marginSizeLabelKey = "PrintPageDialog.Margins";
  protected static final String pageOrientaionHorizontalKey = "PrintPageDialog.Landscape";
  protected static final String pageOrientaionVerticalKey = "PrintPageDialog.Portrait";
  protected static final String printSizeScaleKey = "PrintPageDialog.Scale";
  protected static final String printSizeFitToPageKey = "PrintPageDialog.FitToPage";
  protected static final String printSizeHalfPageKey = "PrintPageDialog.HalfPage";
  protected static final String marginTopKey = "PrintPageDialog.Top";
  protected static final String marginBottomKey = "PrintPageDialog.Bottom";
  protected static final String marginLeftKey = "PrintPageDialog.Left";
  protected static final String marginRightKey = "PrintPageDialog.Right";
  protected static final String inchesUnitsKey = "PrintPageDialog.InchUnit";
  protected static final String cmUnitsKey = "PrintPageDialog.CentimeterUnit";
  protected static final String unitsLabelKey = "PrintPageDialog.Units";
  protected static final String printModeKey = "PrintPageDialog.Mode";
  protected static final String printModeColonKey = "PrintPageDialog.ModeColon";
  protected static final String fullPageKey = "PrintPageDialog.FullPageMode";
  protected static final String tableTentKey = "PrintPageDialog.TableTent";
  protected static final String booklet2Key = "PrintPageDialog.Booklet2Mode";
  protected static final String booklet4Key = "PrintPageDialog.Booklet4Mode";
  protected static final String fourUpKey = "PrintPageDialog.ComicBookMode4";
  protected static final String sixUpKey = "PrintPageDialog.ComicBookMode6";
  protected static final String nineUpKey = "PrintPageDialog.TradingcardsMode";
  protected static final String twelveUpKey = "PrintPageDialog.ThumbnailsMode";

  protected static final String collapseSpaceLabelKey = "PrintPageDialog.CollapseSpace";

  /**
   * Suffix appended to every Print preference key this dialog reads, so its own remembered values
   * are kept apart from the plain keys that save() also writes.
   */
  private static final String DIALOG_KEY = ".dialog";

  LocalizedButton okButton = new LocalizedButton(Print.getStrings(),"PrintPageDialog.OKButton");
  LocalizedButton cancelButton = new LocalizedButton(Print.getStrings(),"PrintPageDialog.CancelButton");
  LocalizedButton printButton = new LocalizedButton(Print.getStrings(),"PrintPageDialog.PrintButton");
  LocalizedRadioButton orientationH;
  LocalizedRadioButton orientationV;
  LocalizedRadioButton sizeScale;
  LocalizedRadioButton sizePage;
  LocalizedRadioButton sizeHalf;
  LocalizedLabel modeLabel;
  LocalizedComboBox modeBox;
  LocalizedString fullpageLabel;
  LocalizedString tableTentLabel;
  LocalizedString booklet2Label;
  LocalizedString booklet4Label;
  LocalizedString comicBook4Label;
  LocalizedString comicBook6Label;
  LocalizedString tradingcardsLabel;
  LocalizedString thumbnailsLabel;
  PageFormat pageFormat;
  LocalizedLabel previewLabel;
  /**
   * Manual scale as a whole percentage; it is disabled while fit-to-page or half-page computes the
   * scale.
   */
  IntegerPanel intPanel = new IntegerPanel(10, 500, 100, 1);
  FloatTextField topMarginField;
  FloatTextField bottomMarginField;
  FloatTextField leftMarginField;
  FloatTextField rightMarginField;
  LocalizedComboBox unitComboBox;
  /**
   * Both formats use English symbols, so the decimal separator is always a period; inch values
   * show up to two decimals and centimetre values one.
   */
  DecimalFormat formatter = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH));
  DecimalFormat cmformatter = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.ENGLISH));

  /**
   * Last percentage typed by hand; it is restored into intPanel when Scale is reselected after an
   * automatic mode.
   */
  int scaleCache = 100;
  Print print;
  ImageIcon preview;
  /**
   * Pixel size of the preview page, set in updatePreview from the page's aspect ratio.
   */
  int ppWidth;
  int ppHeight;
  String mUnits;
  /**
   * Margins in points (1/72 inch) measured on the Paper, which is never rotated, so in landscape
   * they belong to different on-screen edges; see setupFields.
   */
  float mleft;
  float mtop;
  float mright;
  float mbottom;
  double ppScale = 1;
  /**
   * Scale actually handed to Print, as a fraction where 1.0 means 100%; it is either computed by
   * calculateScale or taken as scaleCache/100.
   */
  float cacheScale;
  /**
   * PageFormat orientation constant currently chosen; it drives the margin mapping and is pushed
   * into pageFormat before each layout.
   */
  int cacheOrientation;
  /**
   * Mode read from preferences, used only to select the matching combo entry; save() takes the
   * mode from the combo box instead.
   */
  int printMode;
  /**
   * load() and the listener keep at most one of these true; when both are false the manual
   * percentage applies.
   */
  boolean scalePage;
  boolean scaleHalfPage;
  /**
   * Padding for the orientation, size and pages-per-sheet panels, widened to 3 pixels on Mac.
   */
  Insets insets = new Insets(0,0,0,0);
  ApplicationFrame owner;
  /**
   * Chooses whether the size panel or the pages-per-sheet panel is laid out, and is passed to
   * Print as its scaling flag.
   */
  boolean showScale = true;
  Paintable[] paintable;
  /**
   * Pooled image currently shown in the preview; it is checked back into ImageUtilities when a
   * newer one replaces it.
   */
  private BufferedImage previewImage;


  /**
   * showScale must be assigned before initialize(), because contentPane() reads it to pick which
   * panel to add. setPaintable then loads preferences again and draws the first preview now that
   * print has content.
   */
  public PrintPageDialog(ApplicationFrame owner, Paintable[] paintable, boolean showScale)
  {
    super(owner, Print.getStrings(), pageDialogKey, true);
    this.owner = owner;
    this.showScale = showScale;
    initialize();
    setPaintable(paintable);
  }

  /**
   * Passes a null array, so calculateScale returns 1 until setPaintable supplies content; the size
   * panel is shown.
   */
  public PrintPageDialog(ApplicationFrame owner)
  {
    this(owner, (Paintable[]) null, true);
  }

  /**
   * Creates the Print renderer and the default PageFormat before building the UI, because load(),
   * run from contentPane(), reads pageFormat's paper for default margins and calls calculateScale,
   * which reads print.
   */
  private void initialize()
  {
    setResizable(false);
    if (OSTricks.usingMac)
    {
      insets = new Insets(3,3,3,3);
    }
    print = new Print(null);
    PrinterJob printerJob  = PrinterJob.getPrinterJob();

     // defaultPage can fail when no printer is available; on a non-Mac system a message naming
     // getDefaultPrinterName becomes the localized no-printer error, and any other failure is
     // wrapped as it is, both as NonReportedException.
     try {
        pageFormat = printerJob.defaultPage();
     } catch(Throwable t) {
       String message = t.getMessage();
       if(message != null && message.indexOf("getDefaultPrinterName") != -1 && !OSTricks.usingMac) {
         throw new NonReportedException(Print.getStrings().get("Print.WindowsNoPrinterError"));
       }

       throw new NonReportedException(t);
     }

    setContentPane(contentPane());
    pack();
    pack();
    // A null argument centres the dialog on the screen.
    setLocationRelativeTo(null);
  }

  /**
   * Wraps a single item in a one-element array.
   */
  public void setPaintable(Paintable paintable)
  {
    setPaintable(new Paintable[] { paintable });
  }

  /**
   * Stores the array, hands it to print, then reloads preferences so fit-to-page and half-page
   * scales are recomputed against the new content before the redraw.
   */
  public void setPaintable(Paintable[] paintable)
  {
    this.paintable = paintable;
    print.setPaintable(paintable);
    load();
    updatePreview();
  }

  /**
   * Copies saved settings into the fields and controls. actionHappening stays raised for the whole
   * method because selecting items in the combo boxes and setting the scale panel can fire events,
   * and the listener would otherwise treat them as user edits and redraw halfway through.
   */
  private void load()
  {
    actionHappening = true;
    // Landscape is the default orientation when nothing has been saved.
    int torientation = PreferenceManager.roaming.getInt(Print.ORIENTATION + DIALOG_KEY, PageFormat.LANDSCAPE);
    orientationH.setSelected(torientation == PageFormat.LANDSCAPE);
    orientationV.setSelected(torientation == PageFormat.PORTRAIT);

    // Fit-to-page is on by default, and it wins over half-page if both were stored true.
    scalePage = PreferenceManager.roaming.getBoolean(Print.SCALETOFITPAGE + DIALOG_KEY, true);
    scaleHalfPage = PreferenceManager.roaming.getBoolean(Print.SCALETOHALFPAGE + DIALOG_KEY, false);
    if (scalePage)
    {
      // The automatic scale is a fraction; the cast truncates, so 0.585 shows as 58.
      cacheScale = calculateScale(1);
      intPanel.setEnabled(false);
      intPanel.setInt((int) (cacheScale * 100));
      sizePage.setSelected(true);
    }
    else if (scaleHalfPage)
    {
      cacheScale = calculateScale(.5F);
      intPanel.setEnabled(false);
      intPanel.setInt((int) (cacheScale * 100));
      sizeHalf.setSelected(true);
    }
    else
    {
      // The saved scale is a fraction, defaulting to scaleCache*0.01, i.e. 1.0 when nothing is
      // stored; a stored 0.75 makes scaleCache 75.
      cacheScale = PreferenceManager.roaming.getFloat(Print.SCALE + DIALOG_KEY, scaleCache * .01f);
      scaleCache = (int) (cacheScale * 100);
      intPanel.setEnabled(true);
      intPanel.setInt(scaleCache);
      sizeScale.setSelected(true);
    }

    // The default unit is the localized inch string.
    mUnits = PreferenceManager.roaming.getString(MARGINUNITS + DIALOG_KEY, Print.getStrings().get(inchesUnitsKey));
    unitComboBox.setSelectedItem(mUnits);
    Paper paper = pageFormat.getPaper();
    // Default margins come from the printer's default paper, in points; the right margin is what
    // remains beside the imageable box, so a 612-point wide sheet with imageable x 72 and width
    // 468 gives a right margin of 72.
    mleft = PreferenceManager.roaming.getFloat(Print.MARGIN_LEFT + DIALOG_KEY,(float) paper.getImageableX());
    mtop = PreferenceManager.roaming.getFloat(Print.MARGIN_TOP + DIALOG_KEY,(float) paper.getImageableY());
    mright = PreferenceManager.roaming.getFloat(Print.MARGIN_RIGHT + DIALOG_KEY,(float) (paper.getWidth() - paper.getImageableWidth() - paper.getImageableX()));
    mbottom = PreferenceManager.roaming.getFloat(Print.MARGIN_BOTTOM + DIALOG_KEY, (float) (paper.getHeight() - paper.getImageableHeight() - paper.getImageableY()));

    cacheOrientation = torientation;
    // cacheOrientation is assigned just above, after the margins, so the calculateScale calls
    // earlier in this method used the previous orientation and margins; this call redoes the
    // automatic scale with the loaded values.
    calculateScale();
    printMode = PreferenceManager.roaming.getInt(Print.PRINT_MODE + DIALOG_KEY, Print.PRINT_NORMAL);

    // setupFields also selects the combo entry for printMode, which can fire an action event while
    // the guard is still up.
    setupFields();
    actionHappening = false;
  }

  /**
   * Refreshes the four margin fields from the point values for the current unit and orientation,
   * and selects the mode entry matching printMode; a mode with no matching entry leaves the combo
   * box as it was.
   */
  private void setupFields()
  {
    // Centimetres use one decimal and a step of 1; inches use two decimals and a step of 0.1.
    if (mUnits.equals(Print.getStrings().get(cmUnitsKey)))
    {
      topMarginField.setNumberFormat(cmformatter);
      bottomMarginField.setNumberFormat(cmformatter);
      leftMarginField.setNumberFormat(cmformatter);
      rightMarginField.setNumberFormat(cmformatter);
      topMarginField.setStepSize(1);
      bottomMarginField.setStepSize(1);
      leftMarginField.setStepSize(1);
      rightMarginField.setStepSize(1);
    }
    else //inches
    {
      topMarginField.setNumberFormat(formatter);
      bottomMarginField.setNumberFormat(formatter);
      leftMarginField.setNumberFormat(formatter);
      rightMarginField.setNumberFormat(formatter);
      topMarginField.setStepSize(.1F);
      bottomMarginField.setStepSize(.1F);
      leftMarginField.setStepSize(.1F);
      rightMarginField.setStepSize(.1F);
    }
    // Points per unit: 72 per inch, 28 per centimetre. A 72-point margin shows as 1 inch, or as
    // 72/28 = 2.57, which the one-decimal format shows as 2.6 cm.
    float d = 72F;
    if (mUnits.equals(Print.getStrings().get(cmUnitsKey)))
    {
      d = 28F;
    }
    if (cacheOrientation == PageFormat.PORTRAIT)
    {
      topMarginField.setFloat((mtop) / d);
      bottomMarginField.setFloat((mbottom) / d);
      leftMarginField.setFloat((mleft) / d);
      rightMarginField.setFloat((mright) / d);
    }
    else  // Landscape
    {
      // Paper margins stay in unrotated paper coordinates, so a landscape page's top edge is the
      // paper's left edge and its left edge is the paper's bottom; the listener applies the same
      // mapping in reverse.
      topMarginField.setFloat( (mleft) / d);
      bottomMarginField.setFloat((mright) / d);
      leftMarginField.setFloat((mbottom) / d);
      rightMarginField.setFloat((mtop) / d);
    }

    if (printMode == Print.PRINT_NORMAL)
    {
      modeBox.setSelectedItem(fullpageLabel);
    }
    else if  (printMode == Print.PRINT_GREETINGCARD)
    {
      modeBox.setSelectedItem(booklet2Label);
    }
    else if (printMode == Print.PRINT_BOOKLET )
    {
      modeBox.setSelectedItem(booklet4Label);
    }
    else if (printMode == Print.PRINT_TABLETENT )
    {
      modeBox.setSelectedItem(tableTentLabel);
    }
    else if (printMode == Print.PRINT_COMICBOOK4 )
    {
      modeBox.setSelectedItem(comicBook4Label);
    }
    else if (printMode == Print.PRINT_COMICBOOK6 )
    {
      modeBox.setSelectedItem(comicBook6Label);
    }
    else if (printMode == Print.PRINT_TRADINGCARDS )
    {
      modeBox.setSelectedItem(tradingcardsLabel);
    }
    else if (printMode == Print.PRINT_THUMBNAILS )
    {
      modeBox.setSelectedItem(thumbnailsLabel);
    }
  }

  /**
   * Writes every setting twice: under the plain Print keys and under the same keys with DIALOG_KEY
   * appended, which load() reads back. The mode comes from the combo box's current selection, and
   * the collapse-space flag is always stored as false.
   */
  private void save()
  {
    PreferenceManager.roaming.setInt(Print.ORIENTATION, cacheOrientation);
    PreferenceManager.roaming.setFloat(Print.SCALE, cacheScale);
    PreferenceManager.roaming.setBoolean(Print.SCALING, showScale);
    PreferenceManager.roaming.setBoolean(Print.SCALETOFITPAGE, scalePage);
    PreferenceManager.roaming.setBoolean(Print.SCALETOHALFPAGE, scaleHalfPage);
    PreferenceManager.roaming.setString(MARGINUNITS, mUnits);
    PreferenceManager.roaming.setFloat(Print.MARGIN_LEFT, mleft);
    PreferenceManager.roaming.setFloat(Print.MARGIN_TOP, mtop);
    PreferenceManager.roaming.setFloat(Print.MARGIN_RIGHT, mright);
    PreferenceManager.roaming.setFloat(Print.MARGIN_BOTTOM, mbottom);
    PreferenceManager.roaming.setInt(Print.PRINT_MODE, getSelectedPrintMode() );
    PreferenceManager.roaming.setBoolean(Print.COLLAPSESPACE, false);
    // save the same for our dialog
    PreferenceManager.roaming.setInt(Print.ORIENTATION + DIALOG_KEY, cacheOrientation);
    PreferenceManager.roaming.setFloat(Print.SCALE + DIALOG_KEY, cacheScale);
    PreferenceManager.roaming.setBoolean(Print.SCALING + DIALOG_KEY, showScale);
    PreferenceManager.roaming.setBoolean(Print.SCALETOFITPAGE + DIALOG_KEY, scalePage);
    PreferenceManager.roaming.setBoolean(Print.SCALETOHALFPAGE + DIALOG_KEY, scaleHalfPage);
    PreferenceManager.roaming.setString(MARGINUNITS + DIALOG_KEY, mUnits);
    PreferenceManager.roaming.setFloat(Print.MARGIN_LEFT + DIALOG_KEY, mleft);
    PreferenceManager.roaming.setFloat(Print.MARGIN_TOP + DIALOG_KEY, mtop);
    PreferenceManager.roaming.setFloat(Print.MARGIN_RIGHT + DIALOG_KEY, mright);
    PreferenceManager.roaming.setFloat(Print.MARGIN_BOTTOM + DIALOG_KEY, mbottom);
    PreferenceManager.roaming.setInt(Print.PRINT_MODE + DIALOG_KEY, getSelectedPrintMode() );
    PreferenceManager.roaming.setBoolean(Print.COLLAPSESPACE + DIALOG_KEY, false);
  }

  /**
   * Maps the selected combo entry back to a Print mode constant by reference comparison against
   * the LocalizedString objects added in contentPane; anything else, including no selection,
   * yields PRINT_NORMAL.
   */
  private int getSelectedPrintMode()
  {
    Object sel = modeBox.getSelectedItem();
    if (sel == fullpageLabel)
      return Print.PRINT_NORMAL;
    else if (sel == tableTentLabel)
      return Print.PRINT_TABLETENT;
    else if (sel == booklet2Label)
      return Print.PRINT_GREETINGCARD;
    else if (sel == booklet4Label)
      return Print.PRINT_BOOKLET;
    else if (sel == comicBook4Label)
      return Print.PRINT_COMICBOOK4;
    else if (sel == comicBook6Label)
      return Print.PRINT_COMICBOOK6;
    else if (sel == tradingcardsLabel)
      return Print.PRINT_TRADINGCARDS;
    else if (sel == thumbnailsLabel)
      return Print.PRINT_THUMBNAILS;
    else
      return Print.PRINT_NORMAL;
  }


  /**
   * Redraws the thumbnail from the current orientation, margins, scale and mode, returning at once
   * if the icon does not exist yet.
   */
  private void updatePreview()
  {
    if (preview == null)
    {
      return;
    }

    // Setting the orientation on pageFormat makes getWidth and getHeight below report the rotated
    // page size.
    if (pageFormat.getOrientation() != cacheOrientation)
    {
      try
      {
        pageFormat.setOrientation(cacheOrientation);
      }
      catch (IllegalArgumentException iae)
      {
        System.err.println("Unknown Page Orientation " + cacheOrientation + " passed to Print.");
      } // try

    } // fi

    Paper paper = pageFormat.getPaper();
    // The imageable area is rebuilt from the margins on the unrotated Paper, with width and height
    // truncated to whole points; getPaper returns a copy, so the edited Paper has to be set back.
    int imageableWidth = (int) (paper.getWidth() - mright - mleft);
    int imageableHeight = (int) (paper.getHeight() - mbottom - mtop);
    paper.setImageableArea(mleft, mtop, imageableWidth, imageableHeight);
    pageFormat.setPaper(paper);

    double pWidth = pageFormat.getWidth();
    double pHeight = pageFormat.getHeight();
    double piWidth = pageFormat.getImageableWidth();
    double piHeight = pageFormat.getImageableHeight();
    double px = pageFormat.getImageableX();
    double py = pageFormat.getImageableY();

    // The longer page side gets 200 pixels (150 in low resolution mode) and the other side follows
    // the aspect ratio; for a 792 by 612 landscape letter page, ppScale is 0.773, ppWidth 200 and
    // ppHeight 154.
    if (pWidth > pHeight)
    {
      ppScale = pHeight / pWidth;
      if (Application.LOW_RESOLUTION_MODE) {
        ppWidth = 150;
      } else {
        ppWidth = 200;
      }

      ppHeight = (int) (ppScale * ppWidth);
    }

    else
    {
      ppScale = pWidth / pHeight;
      if (Application.LOW_RESOLUTION_MODE) {
         ppHeight = 150;
       } else {
        ppHeight = 200;
        }
      ppWidth = (int) (ppScale * ppHeight);
    }

    // Five extra pixels each way leave room for the light gray shadow drawn offset by 5 under the
    // white page; the clip then keeps page content off the shadow.
    BufferedImage b = ImageUtilities.checkoutImage(ppWidth+5, ppHeight+5, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = b.createGraphics();
    g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
    g.setRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS, VisualComponent.VALUE_RENDER_SCALED_CONTROLS_TRUE);
    g.setColor(Color.lightGray);
    g.fillRect(5,5,ppWidth,ppHeight);
    g.setColor(Color.white);
    g.fillRect(0,0, ppWidth,ppHeight);
    g.setClip(0,0,ppWidth,ppHeight);

    // Scales page points to preview pixels, e.g. 200/792 = 0.253 for the letter page above;
    // setTransform replaces the graphics' current transform.
    double ratiox = ppWidth / pWidth;
    double ratioy = ppHeight / pHeight;
    AffineTransform t = AffineTransform.getScaleInstance(ratiox,ratioy);
    g.setTransform(t);

    // All current settings are pushed into print before page 0 is rendered, so the thumbnail
    // reflects the dialog's state rather than earlier values.
    print.setPaintable(paintable);
    print.setScale(cacheScale);
    print.setScaling(showScale);
    print.setOrientation(cacheOrientation);
    print.setPrintMode(getSelectedPrintMode(), cacheOrientation);

    print.print(g, pageFormat, 0);
    // The cyan rectangle outlines the imageable area in page coordinates, which makes the margins
    // visible.
    g.setColor(Color.cyan);
    g.drawRect((int) px, (int) py, (int) piWidth, (int) piHeight);
    g.dispose();
    preview.setImage(b);
    previewLabel.setIcon(preview);
    previewLabel.revalidate();
    // The previous pooled image is returned only after the label holds the new one, so the shown
    // icon never refers to a checked-in image.
    if (previewImage != null)
      ImageUtilities.checkinImage(previewImage);
    previewImage = b;
    repaint();
  }

  /**
   * Raised while load() or a listener call is running; the listener ignores events while it is
   * set, which stops its own control updates from re-entering it.
   */
  boolean actionHappening = false;

  /**
   * One listener for every control. Each branch updates the cached settings for its source,
   * automatic scales are recomputed where margins or orientation changed, and every event that
   * gets past the guard ends with a preview redraw. Events from the mode combo box match no branch
   * and only refresh the preview.
   */
  ActionListener actionListener = new ActionListener(){

    public void actionPerformed(ActionEvent e)
    {
      // needed to avoid infinite loops
      if (actionHappening)
        return;

      actionHappening = true;
      // Points per displayed unit, as in setupFields, used to turn field values back into points.
      float d = 72F;
      if (mUnits.equals(Print.getStrings().get(cmUnitsKey)))
      {
        d = 28F;
      }
      Object obj = e.getSource();
      if (obj == orientationH)
      {
        setOrientation(PageFormat.LANDSCAPE);
        calculateScale();
      }
      else if (obj == orientationV)
      {
        setOrientation(PageFormat.PORTRAIT);
        calculateScale();
      }
      else if (obj == sizeScale)
      {
        // Returning to a manual scale restores the last typed percentage instead of keeping the
        // automatic one.
        intPanel.setEnabled(true);
        intPanel.setInt(scaleCache);
        cacheScale = scaleCache * 0.01F;
        scalePage = false;
        scaleHalfPage = false;
      }
      else if (obj == sizePage)
      {
        scalePage = true;
        scaleHalfPage = false;
        calculateScale();
      }
      else if (obj == sizeHalf)
      {
        scalePage = false;
        scaleHalfPage = true;
        calculateScale();
      }
      else if (obj == intPanel)
      {
        scaleCache = intPanel.getInt();
        cacheScale = scaleCache * 0.01F;
      }
      else if (obj == topMarginField)
      {
        // Field value times d gives points, so 0.5 inch becomes 36; in landscape the on-screen top
        // is the paper's left margin. The automatic scale is redone because the imageable area
        // changed.
        if (cacheOrientation == PageFormat.PORTRAIT)
        {
          mtop = topMarginField.getFloat() * d;
        }
        else  // Landscape
        {
          mleft = topMarginField.getFloat() * d;
        }
        calculateScale();
      }
      else if (obj == bottomMarginField)
      {
        if (cacheOrientation == PageFormat.PORTRAIT)
        {
          mbottom = bottomMarginField.getFloat() * d;
        }
        else  // Landscape
        {
          mright = bottomMarginField.getFloat() * d;
        }
        calculateScale();
      }
      else if (obj == leftMarginField)
      {
        if (cacheOrientation == PageFormat.PORTRAIT)
        {
          mleft = leftMarginField.getFloat() * d;
        }
        else  // Landscape
        {
          mbottom = leftMarginField.getFloat() * d;
        }
        calculateScale();
      }
      else if (obj == rightMarginField)
      {
        if (cacheOrientation == PageFormat.PORTRAIT)
        {
          mright = rightMarginField.getFloat() * d;
        }
        else  // Landscape
        {
          mtop = rightMarginField.getFloat() * d;
        }
        calculateScale();
      }

      else if (obj == okButton)
      {
        // Saves and hides. Cancel only hides, and since setVisible(true) reloads preferences,
        // edits left unsaved are dropped the next time the dialog opens.
        save();
        setVisible(false);
      }
      else if (obj == cancelButton)
      {
        setVisible(false);
      }
      else if (obj == printButton)
      {

        // Settings are saved before printing; any exception from printing is only printed, and the
        // listener still finishes normally.
        save();
        setVisible(false);

        // on Mac, wait briefly after hiding the dialog before printing
        if (OSTricks.usingMac) {
          // The loop runs until at least 750 ms have passed, sleeping 100 ms per turn; an
          // interrupt prints a trace and the wait continues.
          long t = System.currentTimeMillis();
          while (System.currentTimeMillis() - t < 750) {
              try
              {
                Thread.sleep(100);
              }
              catch (InterruptedException e2)
              {
                e2.printStackTrace();
              }
          }
        }


        try
        {
          Print.printPaintable(owner, paintable, false);
        }
        catch (Exception e1)
        {
          e1.printStackTrace();
        }
      }
      // Runs even after OK, Cancel or Print has hidden the dialog.
      updatePreview();
      actionHappening = false;
    }
  };


  /**
   * Reacts to the unit combo box. The change is applied only when a non-null selection differs
   * from mUnits, which skips deselect events and repeated selections; only the displayed numbers
   * change, since the stored margins stay in points.
   */
  ItemListener itemListener = new ItemListener()
  {
      public void itemStateChanged(ItemEvent e) {
          String tunits = (String)unitComboBox.getSelectedItem();
          if ((!mUnits.equals(tunits)) && (tunits != null)) {
              mUnits = tunits;           // acquire new margin dimensions
              setupFields();
          }
      }
  };

  /**
   * Switches orientation and rotates the four paper margins by one edge so each on-screen field
   * keeps its value. For example, landscape with mleft 36 shows 0.5 inch in the top field; after
   * switching to portrait mtop becomes 36 and the top field still reads 0.5 inch.
   */
  private void setOrientation(int orientation)
  {
    // don't change anything if it's already set
    if (cacheOrientation == orientation)
      return;

    float t;

    // now rotate the landscape page so margins remain the same
    cacheOrientation = orientation;
    pageFormat.setOrientation(cacheOrientation);
    // Landscape to portrait moves each value one edge round; the else branch is the exact inverse.
    if (cacheOrientation == PageFormat.PORTRAIT) // we're landscape, switch to portrait
    {
      t = mleft;
      mleft = mbottom;
      mbottom = mright;
      mright = mtop;
      mtop = t;
    }
    else
    {
      t = mtop;
      mtop = mright;
      mright = mbottom;
      mbottom = mleft;
      mleft = t;
    }
  }

  /**
   * Recomputes cacheScale for fit-to-page or half-page and shows it, greyed out, in the scale
   * panel; in manual mode it does nothing, so the typed percentage stays.
   */
  private void calculateScale()
  {
    if (scalePage)
    {
      float s = calculateScale(1);
      cacheScale = s;
      intPanel.setEnabled(false);
      intPanel.setInt((int) (s * 100));
    }
    else if (scaleHalfPage)
    {
      float s = calculateScale(.5F);
      cacheScale = s;
      intPanel.setEnabled(false);
      intPanel.setInt((int) (s * 100));
    }
  }

  /**
   * Returns the scale that fits the first paintable inside a fraction of the imageable area, 1 for
   * the full area and 0.5 for half, or 1 when print or its paintables are missing. It also
   * rewrites pageFormat's orientation and imageable area from the current settings.
   */
  private float calculateScale(float scale)
  {
    if (print == null)
      return 1;

    Paintable[] paintable = print.getPaintable();
    if (paintable == null)
    {
      return 1;
    }
    if (pageFormat.getOrientation() != cacheOrientation)
    {
      try
      {
        pageFormat.setOrientation(cacheOrientation);
      }
      catch (IllegalArgumentException iae)
      {
        System.err.println("Unknown Page Orientation " + cacheOrientation + " passed to Print.");
      } // try

    } // fi

    Paper paper = pageFormat.getPaper();
    int imageableWidth = (int) (paper.getWidth() - mright - mleft);
    int imageableHeight = (int) (paper.getHeight() - mbottom - mtop);
    paper.setImageableArea(mleft, mtop, imageableWidth, imageableHeight);
    pageFormat.setPaper(paper);
    double pwidth = pageFormat.getImageableWidth() * scale;
    double pheight = pageFormat.getImageableHeight() * scale;
    double ratiox = (pwidth / paintable[0].getWidth()) ;
    double ratioy = (pheight / paintable[0].getHeight()) ;
    // The smaller ratio keeps both dimensions inside; for a 468 by 648 point area and an 800 by
    // 600 item, ratiox is 0.585 and ratioy 1.08, so the scale is 0.585, or 0.2925 for half a page.
    double ratio = Math.min(ratiox, ratioy);
    // For a VisualCanvas the ratio is divided by 72/resolution, so at resolution 144 the scale
    // doubles.
    if (paintable[0] instanceof VisualCanvas ) {
      VisualCanvas vc = (VisualCanvas)paintable[0];
      double res = vc.getResolution();
      ratio /= (72.0/res);
    }
    return (float) ratio;
  }

  /**
   * Creates every control, attaches it to the shared listeners and lays it out, then calls load();
   * all controls must exist before load(), which sets their states.
   */
  private JPanel contentPane()
  {
    // A 100 by 100 placeholder gives the icon an image before the first real preview and makes
    // updatePreview stop returning early.
    preview = new ImageIcon();
    BufferedImage bi = new BufferedImage(100,100, BufferedImage.TYPE_INT_RGB);
    preview.setImage(bi);
    // build orienation section
    orientationH = new LocalizedRadioButton(Print.getStrings(), pageOrientaionHorizontalKey);
    orientationV = new LocalizedRadioButton(Print.getStrings(), pageOrientaionVerticalKey);
    ButtonGroup g = new ButtonGroup();
    g.add(orientationH);
    g.add(orientationV);
    orientationH.setFont(Editor.preferedFont);
    orientationV.setFont(Editor.preferedFont);
    orientationH.addActionListener(actionListener);
    orientationV.addActionListener(actionListener);
    // size
    sizeScale = new LocalizedRadioButton(Print.getStrings(), printSizeScaleKey);
    sizePage = new LocalizedRadioButton(Print.getStrings(), printSizeFitToPageKey);
    sizeHalf = new LocalizedRadioButton(Print.getStrings(), printSizeHalfPageKey);
    sizeScale.setFont(Editor.preferedFont);
    sizePage.setFont(Editor.preferedFont);
    sizeHalf.setFont(Editor.preferedFont);
    ButtonGroup sg = new ButtonGroup();
    sg.add(sizeScale);
    sg.add(sizePage);
    sg.add(sizeHalf);
    sizeScale.addActionListener(actionListener);
    sizePage.addActionListener(actionListener);
    sizeHalf.addActionListener(actionListener);
    intPanel.addActionListener(actionListener);

    // number of pages per sheet
    modeLabel = new LocalizedLabel(Print.getStrings(), printModeColonKey);
    modeBox = new LocalizedComboBox();
    modeLabel.setFont(Editor.preferedFont);
    modeBox.setFont(Editor.preferedFont);
    fullpageLabel = new LocalizedString.Basic(Print.getStrings(), fullPageKey);
    tableTentLabel = new LocalizedString.Basic(Print.getStrings(), tableTentKey);
    booklet2Label = new LocalizedString.Basic(Print.getStrings(), booklet2Key);
    booklet4Label = new LocalizedString.Basic(Print.getStrings(), booklet4Key);
    comicBook4Label = new LocalizedString.Basic(Print.getStrings(), fourUpKey);
    comicBook6Label = new LocalizedString.Basic(Print.getStrings(), sixUpKey);
    tradingcardsLabel = new LocalizedString.Basic(Print.getStrings(), nineUpKey);
    thumbnailsLabel = new LocalizedString.Basic(Print.getStrings(), twelveUpKey);
    modeBox.addItem(fullpageLabel);
    modeBox.addItem(tableTentLabel);
    modeBox.addItem(booklet2Label);
    modeBox.addItem(booklet4Label);
    modeBox.addItem(comicBook4Label);
    modeBox.addItem(comicBook6Label);
    modeBox.addItem(tradingcardsLabel);
    modeBox.addItem(thumbnailsLabel);
    modeBox.addActionListener(actionListener);

    // units
    unitComboBox = new LocalizedComboBox(Print.getStrings(), "PrintPageDialog.UnitComboBox");
    unitComboBox.setFont(Editor.preferedFont);
    unitComboBox.addItem(inchesUnitsKey);
    unitComboBox.addItem(cmUnitsKey);
    unitComboBox.addItemListener(itemListener);
    // margins
    topMarginField = new FloatTextField(4, 0, 10);
    bottomMarginField = new FloatTextField(4, 0, 10);
    leftMarginField = new FloatTextField(4, 0, 10);
    rightMarginField = new FloatTextField(4, 0, 10);
    topMarginField.setFont(Editor.preferedFont);
    bottomMarginField.setFont(Editor.preferedFont);
    leftMarginField.setFont(Editor.preferedFont);
    rightMarginField.setFont(Editor.preferedFont);
    // Inch formatting is the starting state; setupFields switches it if centimetres were saved.
    topMarginField.setNumberFormat(formatter);
    bottomMarginField.setNumberFormat(formatter);
    leftMarginField.setNumberFormat(formatter);
    rightMarginField.setNumberFormat(formatter);
    topMarginField.setStepSize(0.1F);
    bottomMarginField.setStepSize(0.1F);
    leftMarginField.setStepSize(0.1F);
    rightMarginField.setStepSize(0.1F);
    topMarginField.addActionListener(actionListener);
    bottomMarginField.addActionListener(actionListener);
    leftMarginField.addActionListener(actionListener);
    rightMarginField.addActionListener(actionListener);

    // build ok cancel buttons
    // make print the default button
    getRootPane().setDefaultButton(printButton);
    okButton.addActionListener(actionListener);
    cancelButton.addActionListener(actionListener);
    printButton.addActionListener(actionListener);
    okButton.setFont(Editor.preferedFont);
    cancelButton.setFont(Editor.preferedFont);
    printButton.setFont(Editor.preferedFont);

    // build main panel
    GridBagConstraints gbc = new GridBagConstraints();
    JPanel p = new JPanel( new GridBagLayout() );

    // The preview spans both columns at the top and takes the extra height; orientation sits below
    // it on the left with the margins to its right across two rows; under orientation comes the
    // size panel or the pages-per-sheet panel, chosen by showScale; the buttons span the bottom
    // row.
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridheight = 1;
    gbc.gridwidth = 2;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(5,5,5,5);
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx= 1;
    gbc.weighty = 1;
    p.add(previewPanel(), gbc);

    gbc.gridwidth = 1;
    gbc.gridy++;
    gbc.weighty = 0;
    p.add(orientationPanel(), gbc);
    gbc.gridx++;
    gbc.gridheight = 2;
    p.add(marginsPanel(), gbc);

    gbc.gridx = 0;
    gbc.gridheight = 1;
    gbc.weightx = 0;
    gbc.gridy++;
    if (showScale)
      p.add(sizePanel(), gbc);
    else
      p.add(pagesPerSheetPanel(), gbc);
    gbc.weightx = 1;
    gbc.gridwidth = 2;
    gbc.gridx = 0;
    gbc.gridy++;
    p.add(buttonsPanel(), gbc);

    // load() runs here, after every control exists; the constructor runs it again through
    // setPaintable.
    load();
    return p;
  }

  /**
   * Cancel alone has horizontal weight and an east anchor, so the spare width collects to its left
   * and the three buttons sit together at the right edge; weightx-- drops the weight to 0 for the
   * other two.
   */
  private JPanel buttonsPanel()
  {
    JPanel p = new JPanel( new GridBagLayout() );
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.anchor = GridBagConstraints.EAST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(4,4,4,4);
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 1;
    gbc.weighty = 0;
    p.add(cancelButton, gbc);
    gbc.gridx++;
    gbc.weightx--;
    p.add(okButton, gbc);
    gbc.gridx++;
    p.add(printButton, gbc);
    MiscAWT.equalizeButtons(new JComponent[] {okButton, cancelButton, printButton});
    return p;
  }

  /**
   * Holds the thumbnail label in a tinted panel with a rounded border; the preferred size leaves
   * room for the 200-pixel preview (150 in low resolution mode) and its shadow.
   */
  private JPanel previewPanel()
  {
    JPanel p = new JPanel( new GridBagLayout() );
    if (Application.LOW_RESOLUTION_MODE) {
      p.setPreferredSize(new Dimension(350, 175));
    } else {
      p.setPreferredSize(new Dimension(350, 250));
    }
    Color bkgnd = MiscAWT.getDarkenedBackgroundColor();
    RoundedBorder roundedBorder = new RoundedBorder(bkgnd);
    p.setBorder(roundedBorder);
    MiscAWT.tintPanel(p,bkgnd);

    GridBagConstraints gbc = new GridBagConstraints();

    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(0,0,0,0);
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 0;
    gbc.weighty = 0;
    previewLabel = new LocalizedLabel(preview);
    p.add(previewLabel);
    return p;
  }


  /**
   * Puts both orientation buttons on one row; the trailing empty panel takes the spare width so
   * they stay at the left.
   */
  private JPanel orientationPanel()
  {
    LocalizedPanel p = new LocalizedTitledPanel( new GridBagLayout(), Print.getStrings(), pageOrientationLabelKey);
    ((TitledBorder)p.getBorder()).setTitleFont(Editor.preferedFont);


    GridBagConstraints gbc = new GridBagConstraints();

    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = insets;
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 0;
    gbc.weighty = 0;
    p.add(orientationH, gbc);
    gbc.gridx++;
    p.add(orientationV, gbc);

    gbc.gridx++;
    gbc.weightx = 1;
    p.add(new JPanel(), gbc);
    return p;
  }

  /**
   * Label and combo box share one row, with an empty panel below that takes the spare height so
   * the row stays at the top.
   */
  private JPanel pagesPerSheetPanel()
  {
    LocalizedPanel p = new LocalizedTitledPanel( new GridBagLayout(),Print.getStrings(), printModeKey);
    ((TitledBorder)p.getBorder()).setTitleFont(Editor.preferedFont);
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = insets;
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 0;
    gbc.weighty = 0;

    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.EAST;
    p.add(modeLabel, gbc);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridx++;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    p.add(modeBox, gbc);
    gbc.gridx = 0;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridy++;
    gbc.weighty = 1;
    p.add(new JPanel(), gbc);

    return p;

  }


  /**
   * The scale button and percentage panel share the first row, fit-to-page and half-page span both
   * columns below, and a weighted empty panel keeps them at the top.
   */
  private JPanel sizePanel()
  {
    LocalizedPanel p = new LocalizedTitledPanel( new GridBagLayout(),Print.getStrings(), printSizeLabelKey);
    ((TitledBorder)p.getBorder()).setTitleFont(Editor.preferedFont);
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = insets;
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.gridy = 0;
    p.add(sizeScale, gbc);
    gbc.gridx++;
    p.add(intPanel, gbc);
    gbc.gridy++;
    gbc.gridx = 0;
    gbc.gridwidth = 2;
    p.add(sizePage, gbc);
    gbc.gridy++;
    p.add(sizeHalf, gbc);
    gbc.gridy++;
    gbc.weighty = 1;
    p.add(new JPanel(), gbc);

    return p;
  }

  /**
   * Labels in column 0 and inputs in column 1, row by row: units, left, top, right, bottom; a
   * weighted empty panel at the end pushes the rows to the top.
   */
  private LocalizedPanel marginsPanel()
  {
    LocalizedPanel p = new LocalizedTitledPanel( new GridBagLayout(),Print.getStrings(), marginSizeLabelKey);
    ((TitledBorder)p.getBorder()).setTitleFont(Editor.preferedFont);
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.anchor = GridBagConstraints.EAST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(3, 3, 3, 3);
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 0;
    gbc.weighty = 0;
    LocalizedLabel unitsLabel = new LocalizedLabel(Print.getStrings(),unitsLabelKey);
    LocalizedLabel marginLeftLabel = new LocalizedLabel(Print.getStrings(),marginLeftKey);
    LocalizedLabel marginTopLabel = new LocalizedLabel(Print.getStrings(),marginTopKey);
    LocalizedLabel marginRightLabel = new LocalizedLabel(Print.getStrings(),marginRightKey);
    LocalizedLabel marginBottomLabel = new LocalizedLabel(Print.getStrings(),marginBottomKey);
    unitsLabel.setFont(Editor.preferedFont);
    marginLeftLabel.setFont(Editor.preferedFont);
    marginTopLabel.setFont(Editor.preferedFont);
    marginRightLabel.setFont(Editor.preferedFont);
    marginBottomLabel.setFont(Editor.preferedFont);

    p.add( unitsLabel, gbc);
    gbc.gridy++;;
    p.add(marginLeftLabel, gbc);
    gbc.gridy++;
    p.add(marginTopLabel, gbc);
    gbc.gridy++;
    p.add(marginRightLabel, gbc);
    gbc.gridy++;
    p.add(marginBottomLabel, gbc);



// one level over
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridy = 0;
    gbc.weightx = 1;
    gbc.gridx++;
    p.add(unitComboBox, gbc);
    gbc.gridy++;
    p.add(leftMarginField, gbc);
    gbc.gridy++;
    p.add(topMarginField, gbc);
    gbc.gridy++;
    p.add(rightMarginField, gbc);
    gbc.gridy++;
    p.add(bottomMarginField, gbc);
    gbc.gridy++;
    gbc.weighty = 1;
    p.add(new JPanel(), gbc);

    return p;
  }

  /**
   * Showing the dialog always reloads the saved settings and redraws the preview, discarding
   * values changed but not saved while it was last open; hiding does nothing extra.
   */
  public void setVisible(boolean b)
  {
    super.setVisible(b);
    if (b)
    {
      load();
      updatePreview();
    }
  }

}
