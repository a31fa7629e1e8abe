/*
 * Builds a modal export dialog that previews a Paintable and lets the user pick an output format
 * from a fixed set of four image editors, each shown as a card beside the format pulldown. The
 * constructor registers the editors, lays out the preview, the format controls and the button row,
 * then links the pulldown to the selected editor index and to the visible card. A property
 * listener on "current file" swaps the preview between the in-memory Paintable and an image loaded
 * from disk by a background job, and refreshes the size label. Export calls the inherited save,
 * Cancel hides the dialog, and updateLocale supplies every visible string.
 */
package com.t4l.image.export;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.image.editors.BmpImageToolkitEditor;
import com.t4l.image.editors.GifImageToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.JpegImageToolkitEditor;
import com.t4l.image.editors.PngImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.JIdler;
import com.t4l.swing.ScrollablePaintable;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This is a simple export dialog for exporting images to disk.  The export
 * format is chosen from a pulldown of the known editors.
 * 
 */
public class SimpleExportDialog extends ExportDialog
{
  /**
   * Demo entry point that opens the dialog on a 1024x768 test image; the work is posted with
   * invokeLater so all Swing objects are built on the event thread.
   */
  public static void main(String[] args)
  {
    PreferenceManager.initialize("SimpleExportDialog","hidden");
    
    Runnable r = new Runnable()
    {
      public void run()
      {
        Paintable p = new Paintable()
        {
          public int getWidth() { return 1024; }
          public int getHeight() { return 768; }
          
          // Paints a cyclic red-to-yellow diagonal gradient, then overlays a vertical gradient
          // that cycles every 200 pixels from fully transparent red to opaque magenta.
          public void paint(Graphics g, boolean topleft)
          {
            GradientPaint p = new GradientPaint(0f,0f,Color.red,50f,50f,Color.yellow,true);
            ((Graphics2D)g).setPaint(p);
            g.fillRect(0,0,getWidth(),getHeight());
            
            p = new GradientPaint(0f,0f,new Color(255,0,0,0),0f,200f,new Color(255,0,255),true);
            ((Graphics2D)g).setPaint(p);
            g.fillRect(0,0,getWidth(),getHeight());
          }
        };
        
        JFrame f = new JFrame();
        f.pack();
        f.show();
        SimpleExportDialog d = new SimpleExportDialog(f,p);
        d.show();
      }
    };

    SwingUtilities.invokeLater(r);
  }

  JLabel sizeLabel = new JLabel();
  JComboBox comboBox = new JComboBox();
  /**
   * Declared without an initializer, so a value assigned during the superclass constructor is not
   * reset when this class's field initializers run; setPaintable creates it lazily.
   */
  ScrollablePaintable preview;
  JIdler idler;
  CardLayout cardLayout = new CardLayout();
  JPanel cardPanel = new JPanel(cardLayout);
  JButton exportButton = new JButton();
  JButton cancelButton = new JButton();
  JPanel padding = new JPanel();


  /**
   * Shared by both buttons and dispatched on the event source: Cancel only hides the dialog, and
   * Export hands off to the inherited save.
   */
  ActionListener buttonListener = new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      if (e.getSource() == cancelButton)
        setVisible(false);
      else if (e.getSource() == exportButton)
        save();
    }
  };
  
  

  public SimpleExportDialog(Frame parent, Paintable p)
  {
    super(parent,p);

    // add the editors to the list of known editors and instantiate them
    // with the idea that we'll add each editor to the card panel
    editors.add(new JpegImageToolkitEditor(true,false));
    editors.add(new BmpImageToolkitEditor(true));
    editors.add(new PngImageToolkitEditor(true,false,false));
    editors.add(new GifImageToolkitEditor(true,false,false));

    // create all the layouts
    getContentPane().setLayout(new GridBagLayout());

    // prebuild the preview
    preview.setForcedZoom("ZOOM TO FIT");

    GridBagConstraints c = new GridBagConstraints();

    // first row
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(5,5,5,5);

    // The preview row is the only row with a vertical weight, so it absorbs all extra height.
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    getContentPane().add(preview,c);

    c.gridy++;
    c.weighty = 0;

    c.weighty = 0;
    c.fill = GridBagConstraints.BOTH;
    JPanel panel = new JPanel(new GridBagLayout());
    getContentPane().add(panel,c);

    c.gridy++;
    JPanel buttonRow = new JPanel(new GridBagLayout());
    getContentPane().add(buttonRow,c);

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;

    panel.add(comboBox,c);
    c.gridy++;
    panel.add(sizeLabel,c);
    c.gridy++;

    // a little bit of a hack
    c.weighty = 1;
    c.weightx = 1;
    FontRenderContext frc = new FontRenderContext(new AffineTransform(),true,true);
    // Reserves room for the size label: the pixel width of "Size: Unknown" in the label's font
    // plus 20, at a height of 30, so the left column does not shrink below its widest likely text.
    padding.setMinimumSize(new Dimension((int)(sizeLabel.getFont().getStringBounds("Size: Unknown",frc).getWidth()+20),30));
    panel.add(padding,c);

    c.gridx++;
    c.weightx = 1;
    // The card panel sits in column 1 and spans every row of the small panel, from the pulldown
    // down to the padding.
    c.gridheight = GridBagConstraints.REMAINDER;
    c.gridy = 0;
    panel.add(cardPanel,c);

    // The idler comes from the job manager, and it sits at the far left of the button row; the
    // empty panel with weight 1 pushes Cancel and Export to the right.
    idler = manager.createIdler();

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0,5,5,5);
    c.anchor = GridBagConstraints.WEST;

    buttonRow.add(idler,c);
    c.gridx++;
    c.weightx = 1;
    buttonRow.add(new JPanel(),c);
    c.gridx++;
    c.weightx = 0;
    buttonRow.add(cancelButton,c);
    c.gridx++;
    buttonRow.add(exportButton,c);

    this.addPropertyChangeListener(new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent e)
      {
        String s = e.getPropertyName();
        
        // Only "current file" changes matter: with no file the preview falls back to the dialog's
        // own Paintable, otherwise a load job is queued so the disk read runs off the event
        // thread. The size label is refreshed in either case.
        if ((s != null) && (s.equals("current file")))
        {
          File f = getFile();

          if (f == null)
            preview.setPaintable(getPaintable());
          else
            manager.addJob(new LoadImageThread(SimpleExportDialog.this,file));
          
          updateLocale(null);
        }
      }
    });

    // Pulldown items and cards are added in the same order as editors, so a pulldown index is also
    // an editors index, and each card is named by its file suffix, so suffixes must be distinct
    // for the right card to show.
    for(int a=0;a<editors.size();a++)
    {
      ImageToolkitEditor e = (ImageToolkitEditor)editors.get(a);
      comboBox.addItem(e.getFileSuffix());
      cardPanel.add(e,e.getFileSuffix());
    }

    comboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        int a = comboBox.getSelectedIndex();
        setSelectedEditorIndex(a);

        ImageToolkitEditor e2 = (ImageToolkitEditor)editors.get(a);
        cardLayout.show(cardPanel,e2.getFileSuffix());
      }
    });

    // A stored index of -1 means no editor was chosen yet, so the first editor (JPEG) is the
    // default.
    int index = getSelectedEditorIndex();

    if (index == -1)
      index = 0;

    comboBox.setSelectedIndex(index);

    preview.setPreferredSize(new Dimension(640,480));

    getRootPane().setDefaultButton(exportButton);
    exportButton.addActionListener(buttonListener);
    cancelButton.addActionListener(buttonListener);

    // Ensures the dialog never stays with no selected editor, in case the stored index is still
    // -1.
    if (getSelectedEditorIndex() == -1)
      setSelectedEditorIndex(0);

    updateLocale(null);
    setResizable(false);
    this.pack();
    setLocationRelativeTo(null);
    
    // Runs last, after pack, so the preview is updated once the whole layout is in place.
    updatePreview();
  }
  
  /**
   * Loads the chosen file into the preview as a job the manager can cancel.
   */
  static class LoadImageThread extends Thread implements Cancellable
  {
    File file;
    boolean cancelled;
    FeedbackMonitor monitor;
    final SimpleExportDialog dialog;
    
    public LoadImageThread(SimpleExportDialog dialog, File f)
    {
      this.dialog = dialog;
      cancelled = false;
      file = f;
    }
    
    public void run()
    {
      // A job cancelled before it starts never reads the file; it ends by throwing
      // UserCancelledException.
      if (cancelled)
        throw new UserCancelledException();
      
      monitor = new FeedbackPanel("",0,100);
      BufferedImage bi = ImageUtilities.createBufferedImage(file,monitor);
      Paintable x = new BufferedImagePaintable(bi);
      dialog.preview.setPaintable(x);
    }
    
    /**
     * The monitor exists only once run has begun, so cancelling earlier just sets the flag, which
     * run checks first.
     */
    public void cancel()
    {
      if (monitor != null)
        monitor.cancel();
      
      cancelled = true;
    }
    
    public boolean isCancelled()
    {
      return cancelled;
    }
  }



  public void setPaintable(Paintable p)
  {
    super.setPaintable(p);

    if (preview == null)
      preview = new ScrollablePaintable();

    preview.setPaintable(p);
  }



  /**
   * The locale argument is not read; strings always come from the default string table. The size
   * label uses MB once the file reaches 1024 KB: 1,572,864 bytes gives 1536 KB, then 1.5 MB, and
   * is shown as "1.5". A file of 512,000 bytes gives 500.0 KB.
   */
  public void updateLocale(java.util.Locale l)
  {
    File file = getFile();

    if (file != null)
    {
      // compute the file size in KB and MB
      long size = file.length();
      double kb = ((double)size)/1024.0;
      double mb = kb/1024.0;

      if (mb >= 1.0)
        sizeLabel.setText(Strings.getDefaultStrings().get("ExportDialog.SizeMB",format(mb)));
      else
        sizeLabel.setText(Strings.getDefaultStrings().get("ExportDialog.SizeKB",format(kb)));
    } else
      sizeLabel.setText(Strings.getDefaultStrings().get("ExportDialog.SizeUnknown"));

    exportButton.setText(Strings.getDefaultStrings().get("ExportDialog.ExportButton"));
    cancelButton.setText(Strings.getDefaultStrings().get("ExportDialog.CancelButton"));
    exportButton.setToolTipText(Strings.getDefaultStrings().get("ExportDialog.ExportButtonTip"));
    cancelButton.setToolTipText(Strings.getDefaultStrings().get("ExportDialog.CancelButtonTip"));
    setTitle(Strings.getDefaultStrings().get("ExportDialog.ExportTitle"));
    comboBox.setToolTipText(Strings.getDefaultStrings().get("ExportDialog.TypePulldownTip"));
  }

  /**
   * Truncates toward zero rather than rounding: 2.37 becomes 23 tenths and prints "2.3", and 0.99
   * prints "0.9".
   */
  private String format(double d)
  {
    // truncate the double to one decimal place
    int i = (int)(d*10.0);
    return Double.toString(((double)i)/10.0);
  }
}
