package com.t4l.image.export;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.ScalablePaintable;
import com.t4l.border.RoundedBorder;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.image.editors.BmpImageToolkitEditor;
import com.t4l.image.editors.GifImageToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.JpegImageToolkitEditor;
import com.t4l.image.editors.PictImageToolkitEditor;
import com.t4l.image.editors.PngImageToolkitEditor;
import com.t4l.image.editors.TiffImageToolkitEditor;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.ScrollablePaintable;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.Toolbar;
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
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A basic implementation of ExportDialog.
 * This dialog shows the original image on the left, the exported image
 * preview on the right, and export configuration choices for a set of
 * formats (by default bmp, png, gif, jpeg).
 * <p>
 * To use this, use {@link #export} or create a BasicExportDialog directly,
 * pack it, and make it visible.
 * <blockquote><pre>
 * JFrame frame;
 * Paintable paintable;
 * BasicExportDialog dialog =
 *    new BasicExportDialog(frame, paintable);
 * dialog.pack();
 * dialog.setVisible(true);</pre></blockquote>
 * At this point the dialog will be visible until the user selects cancel or
 * export.  After the dialog is hidden, you may determine what the user did:
 * <blockquote><pre>
 * if (dialog.getResult() == BasicExportDialog.EXPORTED) {
 *    ...
 * }</pre></blockquote>
 * @see ExportDialog
 */
public class BasicExportDialog extends ExportDialog {
   /**
    * Values returned by getResult().
    */
   public static final int EXPORTED = 1;
   public static final int CANCELED = 2;
   public static final int VISIBLE = 3;

   /**
    * Exports a Paintable.
    * This will save a file to disk after asking the user for
    * specific export details (format, quality, etc...).
    * <p>
    * This must be called from outside the AWT thread, and will block
    * until the user finishes interacting with the dialog.
    * @param frame the frame to center the export dialog in
    * @param m a Paintable to export, or null
    * @return true if the paintable was exported, false if the user canceled or m is null.
    */
   public static boolean export(JFrame frame, Paintable m) {
      // A null paintable becomes an empty array, so the dialog is never shown and false is
      // returned.
      if (m == null) return export(frame, new Paintable[0]);
      return export(frame, new Paintable[] { m });
   }

   /**
    * Exports a Paintable array.
    * The dialog is shown for the first paintable.
    * <p>
    * If only one paintable is sent in, then the image will just be exported.
    * <p>
    * If more than one is sent in, the user picks a destination file and each
    * paintable is exported to that directory with the same base name,
    * followed by an index: 1, 2, 3, etc...  Each one is scaled by the same
    * ratio the user chose for the first one.
    * <p>
    * This must be called from outside the AWT thread, and will block until
    * the user finishes interacting with the dialog.
    * @param frame the frame to center the export dialog in
    * @param m the Paintables to export
    * @return true if paintables were exported, false if the user canceled,
    * the array is empty or the export failed.
    */
   public static boolean export(JFrame frame, Paintable m[]) {
      // The wait loop below would block the event thread that has to build and run the dialog, so
      // calling from it is refused.
      if (SwingUtilities.isEventDispatchThread()) {
         throw new RuntimeException("This method must be called from outside the AWT thread."); 
      }
      // An empty array returns before any dialog is created, so m[0] below always exists.
      if (m.length == 0) return false;
      // One-element arrays let the anonymous Runnable hand the dialog and the finished flag back,
      // since it cannot assign this method's locals.
      final BasicExportDialog dialog[] = new BasicExportDialog[1];
      final Boolean done[] = new Boolean[1];
      final JFrame frame2 = frame;
      final Paintable paintables[] = m;
      SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               dialog[0] = new BasicExportDialog(frame2, paintables[0]);
               // With automatic export off, the export button only stores settings; the file is
               // written below by save() or export2().
               dialog[0].setAutomaticExport(false);
               dialog[0].show();
               done[0] = Boolean.TRUE;
            }
         }
      );
      // done[0] is set only after show() returns inside the invokeLater Runnable, so this polls
      // every 50 ms until that call has come back.
      while (done[0] == null) {
         try { Thread.sleep(50); } catch (Exception e) { Thread.yield(); }
      }
      int result = dialog[0].getResult();
      // A single paintable is saved with the settings from the dialog; several go through
      // export2(), which asks for a destination file again.
      if (result == CANCELED) return false;
      else if (m.length == 1) { dialog[0].save();  return true; }
      else return dialog[0].export2(frame, m);
   }

   /**
    * Exports several Paintables to disk with the selected editor.
    * If anything fails, the files written so far are deleted.
    * @param frame the parent frame for the file dialog.
    * @param m the Paintables.
    * @return true if exported, false if not.
    * @throws UserCancelledException if the user cancels the file dialog.
    */
   private boolean export2(JFrame frame, Paintable m[]) {
      ImageToolkitEditor editor = getSelectedEditor();
      // The editor's suffix, lowercased, is offered as the default suffix in the save dialog.
      String ext = editor.getFileSuffix().toLowerCase();
      final File[] destFile= new File[1];
      final JFrame frame2 = frame; 
      final String ext2 = ext;
      MiscAWT.runInEventDispatchThread( true, 
         new Runnable() {
            public void run() {
               destFile[0] = MiscFileDialog.saveFileDialog(null, frame2, 
                  Strings.getDefaultStrings().getString("ExportDialog.DefaultExportImageName"), 
                  ext2
               ); 
            }
         }
      );
      File file = destFile[0];
      // This is thrown before the try block, so a cancelled file dialog propagates out of
      // export2() and export() instead of returning false.
      if (file == null) throw new UserCancelledException();
      String suffix = MiscIO.getSuffix(file);
      String name = MiscIO.getFileNameWithoutSuffix(file.getName()).trim();
      Dimension d = getExportSize();
      // Every paintable is scaled by the ratio chosen for the first one: if the first is 800x600
      // and the export size is 400x300, both ratios are 0.5.
      float widthRatio = (float)d.width / (float)m[0].getWidth();
      float heightRatio = (float)d.height / (float)m[0].getHeight();
      Vector files = new Vector();
      try {
         FeedbackMonitor monitor = new FeedbackPanel(
            Strings.getDefaultStrings().getString("ExportDialog.SavingProgressTitle"), 
            0, m.length
         );         
         for (int i = 0; i < m.length; i++) {
            if (monitor.isCancelled()) throw new UserCancelledException();
            // The scaling wrapper is skipped only when both ratios are exactly 1.
            if (widthRatio != 1 || heightRatio != 1) {
               // Adding .5f rounds to the nearest pixel, so with a ratio of 0.5 a 201x101
               // paintable becomes 101x51.
               Dimension newDimension = 
                  new Dimension( 
                     (int)((float)m[i].getWidth() * widthRatio + .5f), 
                     (int)((float)m[i].getHeight() * heightRatio + .5f) 
                  );
               // The caller's array is changed in place; after this call its entries may be
               // ScalablePaintable wrappers.
               m[i] = new ScalablePaintable(m[i], newDimension);
            }
            // Files are named from the chosen base name and suffix plus an index from 1, so
            // "Image.png" yields "Image 1.png", "Image 2.png", and so on, in the chosen file's
            // directory.
            File dest = new File(file.getParentFile(), 
               name + " " + (i+1) + "." + suffix
            );
            export(m[i], null, dest, editor);
            files.add(dest);
            // The progress value is the number of paintables written so far, so it ends at
            // m.length.
            monitor.setProgress(i+1);
         }
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         for (int i = 0; i < files.size(); i++) {
            try {
               File f2 = (File)files.get(i);
               f2.delete();
            } catch (Exception e2) {
            }
         }
      }
      return false;
   }
   
   /**
    * When true, the export button writes the file itself; when false, the caller saves after the
    * dialog closes.
    */
   boolean automaticExport = true;
   public void setAutomaticExport(boolean automatic) {
      automaticExport = automatic;
   }
   public boolean isAutomaticExport() {
      return automaticExport;
   }

   public static void main(String args[]) {
      JFrame frame = new JFrame();
      Paintable paintable = new Paintable() {
         public int getWidth() { return 800; }
         public int getHeight() { return 600; }
         public void paint(Graphics g, boolean onScreen) {
            Graphics2D g2 = (Graphics2D)g;
            g2.setPaint(new GradientPaint(0,0,Color.RED, getWidth(), getHeight(), Color.YELLOW));
            g2.fillRect(0, 0, getWidth(), getHeight());
         }
      };
      PreferenceManager.initialize("a","b");
      BasicExportDialog dialog = new BasicExportDialog(frame, paintable);
      dialog.pack();
      dialog.setVisible(true);
   }

   /**
    * The result returned by {@link #getResult() }: EXPORTED, CANCELED or VISIBLE.
    */
   int result = CANCELED; 
   /** A common listener for actions. */
   ActionListener actionListener = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source instanceof AbstractButton) {
               // Tool buttons are matched by their Action, while the export and cancel buttons
               // below are matched by the original event source.
               source = ((AbstractButton)source).getAction();
            }
            if (source == actions.magnifyTool) {
               handButton.setSelected(false);
               magnifyButton.setSelected(true);
               leftPreview.setMode(ScrollablePreview.ZOOM_IN_MODE);
               rightPreview.setMode(ScrollablePreview.ZOOM_IN_MODE);
            }
            else if (source == actions.handTool) {
               handButton.setSelected(true);
               magnifyButton.setSelected(false);
               leftPreview.setMode(ScrollablePreview.MOVE_MODE);
               rightPreview.setMode(ScrollablePreview.MOVE_MODE);
            }
            else if (e.getSource() == exportButton) {
               // The result is set to EXPORTED before hiding, because setVisible(false) turns a
               // result that is still VISIBLE into CANCELED.
               setResult(EXPORTED);
               setVisible(false);
               if (automaticExport) save();
               else saveSettings(); // so we know what format it was in
            }
            else if (e.getSource() == cancelButton) {
               setResult(CANCELED);
               setVisible(false);
            }
            else{
               System.out.println(e);
            }
         }
      };
   /** Actions for the hand and magnify tools. */
   ExportDialogActions actions = new ExportDialogActions(true, actionListener);
   /** Panel containing the two previews and their info panels. */
   JPanel split = new JPanel(new GridBagLayout());
   /** Toolbar with hand and magnifier. */
   Toolbar toolbar = new Toolbar(1);
   /** Hand button. */
   LocalizedToolbarButton handButton;
   /** Magnify tool. */
   LocalizedToolbarButton magnifyButton;
   /** Left preview. */
   ScrollablePaintable leftPreview;
   /** Right preview. */
   ScrollablePaintable rightPreview;
   /** Panel with width, height, etc... controls regarding the left preview. */
   FileInformationPanel leftInfo;
   /** Panel with width, height, etc... controls regarding the right preview. */
   FileInformationPanel rightInfo;
   /** Panel containing the format combo box, the editors and the buttons. */
   JPanel rightControls = new JPanel(new GridBagLayout());
   /** The editor panel containing the JpegImageToolkitEditor and others. */
   CardLayout cardLayout = new CardLayout();
   JPanel editorPanel = new JPanel(cardLayout);
   /** Export button. */
   JButton exportButton = new JButton();
   /** Cancel button. */
   JButton cancelButton = new JButton();
   /** Label for the combo box */
   JLabel formatLabel = new JLabel();
   /** This has the formats. */
   JComboBox comboBox = new JComboBox();

   /**
    * Creates an export dialog with the bmp, png, gif and jpg formats.
    * @param frame the parent frame.
    * @param paintable the object to be painted.
    */
   public BasicExportDialog(Frame frame, Paintable paintable) {
      this(frame, paintable, false,  null);
   }

   /**
    * Creates an export dialog with only specific image formats.
    * <p>
    * If you would like the dialog to save the file itself when the user
    * clicks export, leave {@link #setAutomaticExport(boolean)} set to true.
    * @param frame the parent frame.
    * @param paintable the object to be painted.
    * @param useSimpleText passed to the bmp, png, gif and jpeg editors.
    * @param suffixes list of suffixes to include, such as bmp, gif, png, jpg, jpeg, pic, pict, tif, tiff.
    *  If null, then bmp, png, gif and jpg are used.
    */
   public BasicExportDialog(Frame frame, Paintable paintable, boolean useSimpleText, String suffixes[]) {
      super(frame, paintable);
      if (suffixes == null) {
         suffixes = new String[] { "bmp", "png", "gif", "jpg" };
      }
      for (int i = 0; i < suffixes.length; i++) {
         String suffix = suffixes[i];
         // These are separate ifs, so every recognized suffix adds exactly one editor. Unknown
         // suffixes are skipped, and a repeated suffix (or both "jpg" and "jpeg") adds a second
         // editor of that kind.
         if (suffix.equalsIgnoreCase("bmp")) {
            editors.add(new BmpImageToolkitEditor(useSimpleText));
         }
         if (suffix.equalsIgnoreCase("png")) {
            editors.add(new PngImageToolkitEditor(useSimpleText, true, false));
         }
         if (suffix.equalsIgnoreCase("gif")) {
            editors.add(new GifImageToolkitEditor(useSimpleText, true, false));
         }
         if (suffix.equalsIgnoreCase("jpg") || suffix.equalsIgnoreCase("jpeg")) {
            editors.add(new JpegImageToolkitEditor(useSimpleText, true));
         }
         if (suffix.equalsIgnoreCase("pic") || suffix.equalsIgnoreCase("pict")) {
            editors.add(new PictImageToolkitEditor());
         }
         if (suffix.equalsIgnoreCase("tif") || suffix.equalsIgnoreCase("tiff")) {
            editors.add(new TiffImageToolkitEditor());
         }
      }
      // construct components
      Dimension paintableSize = new Dimension(paintable.getWidth(), paintable.getHeight());
      leftInfo = new FileInformationPanel(false, paintableSize);
      rightInfo = new FileInformationPanel(true, paintableSize);
      leftPreview = new ScrollablePaintable(paintable);
      // Until a file exists, the right preview shows the source scaled to the size held by
      // rightInfo; updateRightPreview() replaces it with the image read from disk.
      ScalablePaintable scaledPaintable = new ScalablePaintable(paintable);
      scaledPaintable.setWidth(rightInfo.getSize().width);
      scaledPaintable.setHeight(rightInfo.getSize().height);
      rightPreview = new ScrollablePaintable(scaledPaintable);
      handButton = (LocalizedToolbarButton)actions.makeToolbarButton(actions.handTool, true, true);
      magnifyButton = (LocalizedToolbarButton)actions.makeToolbarButton(actions.magnifyTool, true, true);
      toolbar.add(handButton);
      toolbar.add(magnifyButton);
  
      //adjust size and set layout
      getContentPane().setLayout (new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 0;
      constraints.gridheight = GridBagConstraints.REMAINDER;
      constraints.gridwidth = 1;
      constraints.anchor = GridBagConstraints.NORTH;
      constraints.insets = new Insets(4,4,4,4);
      getContentPane().add (toolbar, constraints);
      constraints.gridx++;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weighty = 1;
      constraints.weightx = 1;
      getContentPane().add (split, constraints);
      constraints.gridx++;
      getContentPane().add(rightControls, constraints);

      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 1;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weighty = 1;
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      split.add(leftPreview, constraints);
      constraints.gridx++;
      split.add(rightPreview, constraints);
      constraints.gridx = 0;
      constraints.gridy++;
      constraints.weighty = 0;
      split.add(leftInfo, constraints);
      constraints.gridx++;
      split.add(rightInfo, constraints);

      JPanel row = new JPanel(new GridBagLayout());
      JPanel buttonRow = new JPanel(new GridBagLayout());
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weighty = 0;
      constraints.weightx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      rightControls.add(row, constraints);
      constraints.gridy++;
      constraints.weighty = 1;
      constraints.fill = GridBagConstraints.BOTH;
      rightControls.add(editorPanel, constraints);
      constraints.gridy++;
      constraints.insets = new Insets(4,4,4,4);
      constraints.weighty = 0;
      constraints.fill = GridBagConstraints.NONE;
      rightControls.add(buttonRow, constraints);

      // Pressing Enter triggers the export button.
      getRootPane().setDefaultButton (exportButton);

      // tint
      Color bkgnd = MiscAWT.getDarkenedBackgroundColor();
      editorPanel.setBackground(bkgnd);
      editorPanel.setBorder(new RoundedBorder(bkgnd));
      
      // lots of glue for buttonRow
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.fill = GridBagConstraints.NONE;
      buttonRow.add(cancelButton, constraints);
      constraints.gridx++;
      buttonRow.add(exportButton, constraints);
      
      // lots of glue for row
      constraints.gridx = 0;
      constraints.anchor = GridBagConstraints.WEST;
      row.add(formatLabel, constraints);
      constraints.gridx++;
      row.add(comboBox, constraints);
      constraints.gridx++;
      constraints.weightx = 1;
      row.add(new JPanel(), constraints);
      
      // sizes must be consistent
      Dimension infoSize = new Dimension(300,120);
      // Both info panels get the same preferred and minimum size so the two preview columns line
      // up.
      if (Application.LOW_RESOLUTION_MODE) infoSize = new Dimension(220, 120);
      rightInfo.setPreferredSize(infoSize);
      leftInfo.setPreferredSize(infoSize);
      rightInfo.setMinimumSize(infoSize);
      leftInfo.setMinimumSize(infoSize);
      
      Dimension previewSize = new Dimension(300,300);
      if (Application.LOW_RESOLUTION_MODE) previewSize = new Dimension(200, 200);      
      leftPreview.setPreferredSize(previewSize);
      rightPreview.setPreferredSize(previewSize);
      leftPreview.setMinimumSize(previewSize);
      rightPreview.setMinimumSize(previewSize);

      if (Application.LOW_RESOLUTION_MODE) {
         // Low resolution mode lowers the minimum magnification to 0.15 and keeps the current
         // maximum.
         leftPreview.setMagnificationRange(0.15, leftPreview.getMagnificationRange()[1]);
         rightPreview.setMagnificationRange(0.15, rightPreview.getMagnificationRange()[1]);
      }
      
      // bind
      bind(leftPreview, leftInfo);
      bind(rightPreview, rightInfo);
      bind(leftPreview, rightPreview);
      rightInfo.showDownloadInfo(true);
      // 4 bytes per pixel
      leftInfo.updateFileBytes(paintableSize.width * paintableSize.height * 4);
      
      // hide the scrollbars
      leftPreview.setScrollbarVisible(false);
      rightPreview.setScrollbarVisible(false);
      
      // finish combo
      for (int i = 0; i < editors.size(); i++) {
         ImageToolkitEditor e = (ImageToolkitEditor)editors.get(i);
         comboBox.addItem(e.getFileSuffix());
      }
      // handButton already exists here, so the guarded text update runs and fills in the title,
      // labels and buttons.
      updateLocale(null);
      
      
      // finish the editors
      for (int i = 0; i < editors.size(); i++) {
         ImageToolkitEditor e = (ImageToolkitEditor)editors.get(i);
         // Each editor's card is named by its file suffix, the same string the combo box shows, so
         // the card can be found from the selected editor.
         editorPanel.add(e, e.getFileSuffix());
         MiscAWT.tintPanel(e, bkgnd);
      }
      // set the initially selected editor if necessary
      comboBox.addActionListener(
         new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               int i = comboBox.getSelectedIndex();
               // A selection of -1 is treated as the first editor.
               if (i == -1) i = 0;
               ImageToolkitEditor e2 = (ImageToolkitEditor)editors.get(i);
               cardLayout.show(editorPanel, e2.getFileSuffix());
               setSelectedEditorIndex(i);
            }
         }
      );
      // The stored editor index is restored, and -1 or an index past the last format falls back to
      // the first one.
      int i = getSelectedEditorIndex();
      if (i == -1) i = 0;
      if (i >= comboBox.getItemCount()) i = 0;
      // The action listener is added above so that this selection shows the matching editor card.
      // With no recognized suffixes the combo box is empty and JComboBox rejects index 0, so the
      // dialog cannot be built.
      comboBox.setSelectedIndex(i);
      
      Dimension editorSize = new Dimension(201, 300);
      editorPanel.setPreferredSize (editorSize);
      editorPanel.setMinimumSize (editorSize);
            
      // listeners
      addPropertyChangeListener(
         new PropertyChangeListener() {
            public void propertyChange (PropertyChangeEvent e) {
               String propertyName = e.getPropertyName();
               // A missing or not-yet-written file shows the idler right away, while the image is
               // reloaded later through the manager's job.
               if (propertyName.equals("current file")) {
                  File file = getFile();
                  if (file == null || !file.exists()) {
                     /* The right preview is not displaying the file's
                      * contents yet, so show the idler until it is loaded.
                      */
                     rightInfo.startIdler();
                     rightInfo.update(Strings.getDefaultStrings().get("ExportDialog.DestinationLabel"), null);
                  }
                  manager.addJob(
                     new Runnable() {
                        public void run() {
                           updateRightPreview();
                        }
                     }
                  );
               }
            }
         }
      );
      cancelButton.addActionListener(actionListener);
      exportButton.addActionListener(actionListener);

      // really finish
      updateRightPreview();
      updateZoom(leftPreview);
      updateZoom(rightPreview);
      leftInfo.update(Strings.getDefaultStrings().get("ExportDialog.OriginalLabel"), null);
      Runnable runnable = new Runnable() { 
            public void run() {
               BasicExportDialog.this.pack(); 
               BasicExportDialog.this.setLocationRelativeTo(null);
               // Clicking the hand button puts both previews into move mode through
               // actionListener.
               BasicExportDialog.this.handButton.doClick(); 
               BasicExportDialog.this.setResizable(false); 
            }
         };
      // Packing, placing and selecting the tool touch Swing components, so they run on the event
      // thread, later if the constructor was called from another thread.
      if (SwingUtilities.isEventDispatchThread()) 
         runnable.run();
      else
         SwingUtilities.invokeLater(runnable);
   }
   /** 
    * Updates the right preview with the image read from the current file.
    * If there is no file then nothing is done.
    */
   private void updateRightPreview() {
      File file = getFile();
      if (file != null) {
         BufferedImage image = ImageUtilities.createBufferedImage(file);
         rightInfo.stopIdler();
         // The paintable is swapped under the preview's lock, and the old image is passed to
         // checkinImage only after the new one is in place. The first scaled placeholder is not a
         // BufferedImagePaintable, so nothing is checked in for it.
         synchronized(rightPreview) {
            Paintable origPaintable = rightPreview.getPaintable();
            BufferedImagePaintable imagePaintable = new BufferedImagePaintable(image);
            rightPreview.setPaintable(imagePaintable);
            if (origPaintable instanceof BufferedImagePaintable) {
               BufferedImagePaintable oldPaintable = (BufferedImagePaintable)origPaintable;
               ImageUtilities.checkinImage(oldPaintable.getBufferedImage());
            }
         }
         rightInfo.update(
            Strings.getDefaultStrings().get("ExportDialog.DestinationLabel"), file
         );
         updateZoom(rightPreview);
      }
   }

   /** Sets the value returned by {@link #getResult()}. */
   protected void setResult(int result) {
      this.result = result;
   }
   /** Sets the result to VISIBLE and shows the dialog. */
   public void show() {
      result = VISIBLE;
      super.show();
   }
   /**
    * Hides or shows the dialog on the event dispatch thread.
    * Showing sets the result to VISIBLE; hiding while the result is still
    * VISIBLE sets it to CANCELED.  On Mac this pauses briefly after hiding.
    */
   public void setVisible(boolean value) {
      // Calls that would not change visibility return here, so showing an already visible dialog
      // does not reset the result.
      if (isVisible() == value) return;
      final boolean visible = value;
      Runnable runnable = new Runnable() { 
            public void run() {
               // Any hide while the result is still VISIBLE, such as closing the window, counts as
               // a cancel; the export and cancel buttons set their result before hiding, so it is
               // kept.
               if (visible) setResult(VISIBLE); else if (result == VISIBLE) setResult(CANCELED);
               setVisible2(visible);
               // On Mac the event thread is held for 500 ms after hiding.
               if (visible == false && OSTricks.usingMac) {
                  try { Thread.sleep(500); } catch (InterruptedException e) { Thread.yield(); }
               }
            }
      };
      if (SwingUtilities.isEventDispatchThread()) {
         runnable.run();
      }
      else {
         // Off the event thread this returns before the visibility has changed.
         SwingUtilities.invokeLater(runnable);
      }
   }
   private void setVisible2(boolean value) {
      super.setVisible(value);
   }
   /**
    * Returns the result of this dialog.
    * @return either {@link #CANCELED} or {@link #EXPORTED}.  This is only 
    * valid after the user has finished with the dialog.  If the dialog is
    * still visible, then {@link #VISIBLE} is returned.
    */
   public int getResult() {
      return result;
   }
   
   /** 
    * Binds the two previews so that a change in one updates the
    * magnification and center of the other.  A counter guards
    * against the change echoing back.
    */
   protected void bind(final ScrollablePreview panel1, final ScrollablePreview panel2) {
      PropertyChangeListener listener = new PropertyChangeListener() {
         int adjusting = 0;
         public void propertyChange (PropertyChangeEvent e) {
            // Setting magnification or center on the other preview fires this same listener, and
            // the counter stops that event from bouncing back.
            if (adjusting > 0) return;
            adjusting++;
            try {
               // The direction is taken from the leftPreview and rightPreview fields, not from
               // panel1 and panel2, so this listener only relates those two previews.
               ScrollablePreview from = leftPreview;
               ScrollablePreview to = rightPreview;
               if (e.getSource() == rightPreview) {
                  to = leftPreview; from = rightPreview;;
               }
               to.setMagnification(from.getMagnification());
               try {
                  // The center is scaled by the ratio of the two contents widths (and heights
                  // below), so both previews stay centered on the same part of the image.
                  to.setCenterX(from.getCenterX() / from.getContentsWidth() * to.getContentsWidth());
                  to.setCenterY(from.getCenterY() / from.getContentsHeight() * to.getContentsHeight());
               } catch (RuntimeException e2) {
                  // the centers are left unchanged if they can't be set
               }
            } finally {
               adjusting--;
            }
         }
      };
      panel1.addPropertyChangeListener(listener);
      panel2.addPropertyChangeListener(listener);
   }
   /** Updates the zoom in the file info panel. */
   private void updateZoom(ScrollablePreview preview) {
      // Magnification becomes a percentage, e.g. 1.5 gives 150; values under 0.01 truncate to 0
      // and are ignored.
      int zoom = (int)(preview.getMagnification() * 100);
      if (zoom <= 0) return;
      if (preview == leftPreview) leftInfo.setZoom(zoom);
      else rightInfo.setZoom(zoom);
   }


   /** Binds the preview panel and the file info panel together. */
   protected void bind(final ScrollablePreview preview, final FileInformationPanel info) {
      preview.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange (PropertyChangeEvent e) {
               String propertyName = e.getPropertyName();
               // Only magnification changes update the zoom shown in the info panel.
               if (propertyName.equals("magnification")) {
                  updateZoom (preview);
               }
            }
         }
      );
      info.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
               Dimension d = info.getDimensions();
               // Width and height typed in either info panel become the export size.
               setExportSize(d);
            }
         }
      );
   }
   
   /**
    * Updates the title, buttons and labels with the localized strings.
    *
    * @param locale the locale to use, or null to just update the text
    * with the current strings.
    */
   public void updateLocale(Locale locale) {
      // A non-null locale changes the shared default strings, not just this dialog.
      if (locale != null) Strings.getDefaultStrings().setLocale(locale);
      if (handButton != null) { // at least it's been created well enough
         if (locale != null) {
            handButton.updateLocale(locale);
            magnifyButton.updateLocale(locale);
         }
         setTitle (
            Strings.getDefaultStrings().get("ExportDialog.ExportTitle")
         );
         cancelButton.setText(Strings.getDefaultStrings().get("ExportDialog.CancelButton"));
         cancelButton.setToolTipText(Strings.getDefaultStrings().get("ExportDialog.CancelButtonTip"));
         exportButton.setText(Strings.getDefaultStrings().get("ExportDialog.ExportButton"));
         exportButton.setToolTipText(Strings.getDefaultStrings().get("ExportDialog.ExportButtonTip"));
         formatLabel.setText(Strings.getDefaultStrings().get("ExportDialog.FormatLabel"));
      }
   }
}
