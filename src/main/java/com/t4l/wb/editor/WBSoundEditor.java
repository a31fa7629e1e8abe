/*
 * Lets the user attach a sound to the selected canvas: no sound, an audio file that is browsed for
 * or recorded, or a text-to-speech entry tied to a text box on that canvas. SimplePanel holds a
 * combo box that switches a card layout, and each choice becomes a SetAudio action performed
 * through the selected document editor's action manager. Its updatePanel reads the canvas's audio
 * value back into the controls while adjustingControls is true, so the shared listener ignores the
 * events that refresh fires. Playback runs on a separate thread that polls the volatile
 * stopSoundRunning flag to stop or loop. The last file sound is kept as a transient canvas value,
 * so switching to no sound and back to sound restores it.
 */
package com.t4l.wb.editor;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.SimpleJavaAudioCaptureDialog;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.ds.DSMiddleMan;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.io.MiscFileDialog;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.AbbreviatedLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetAudio;
import com.t4l.wb.WebBlender;
import com.t4l.wb.WebBlenderFrame;

import java.awt.CardLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class WBSoundEditor extends Editor
{
   /**
    * Localized labels are read once per instance. They are not final because
    * SimplePanel.updateLocale reassigns each of them from the strings for the new locale.
    */
   String NONE = Strings.getDefaultStrings().get ("soundEditorNone");
   String SOUND = Strings.getDefaultStrings().get ("soundEditorSound");
   String TTSSTRING = Strings.getDefaultStrings().get("soundEditorTTS");
   String UNSUPPORTEDSSTRING = Strings.getDefaultStrings().get("soundEditorUnsupported");
   String CATEGORY = Strings.getDefaultStrings().get("soundEditorCategoryLabel");
   String TTSOBJECTSTRING = Strings.getDefaultStrings().get("soundEditorTextObjectLabel");
   String TTSTEXT = Strings.getDefaultStrings().get("soundEditorTextLabel");
   String SOUNDPLAY = Strings.getDefaultStrings().get("soundEditorPlayButtonLabel");
   String SOUNDSTOP = Strings.getDefaultStrings().get("soundEditorStopButtonLabel");
   String SOUNDLOOP = Strings.getDefaultStrings().get("soundEditorLoopLabel");
   String TTSPLAY = Strings.getDefaultStrings().get("soundEditorPreviewButtonlabel");
    /**
     * Key under which cacheSelectedAudioEntry stores the last file or recorded sound on the
     * canvas, so choosing Sound again can bring it back.
     */
    protected static final String CACHED_LAST_SELECTED_SOUND = "wbSoundEditorLastSelectedSound";
    String RECORDEDSOUND = Strings.getDefaultStrings().get("soundEditorRecrodedSoundLabel");
   String RECORDSTRING = Strings.getDefaultStrings().get("soundEditorRecoordButtonLabel");
   String BROWSESTRING = Strings.getDefaultStrings().get("soundEditorBrowseButtonLabel");
   String CURSTRING = Strings.getDefaultStrings().get("soundEditorCurrentSoundLabel");

   /**
    * Card names used both when changingPanel.add registers a card and when cardLayout.show picks
    * one; the two uses must match.
    */
   private static final String noneKey = "none";
   private static final String soundKey = "sound";
   private static final String ttsKey = "tts";

   WebBlenderFrame frame;
   Object eventKey;

   /**
    * Object IDs of the text boxes, kept parallel to ttsComboBox: the item at combo index i belongs
    * to the ID at index i. updatePanel clears and refills both lists together.
    */
   Vector ttsIDs = new Vector();

   MouseListener eventKeyMouseListener = new MouseAdapter()
   {
   };
   KeyListener eventKeyKeyListener = new KeyAdapter()
   {
   };

   SimplePanel simplePanel;
   DocumentManager docManager;
   SelectionModel selectionModel;

   Runnable updateRunnable;
   {
      updateRunnable = new Runnable()
      {
         public void run ()
         {
            updatePanel();
         }
      };
   }

   /**
    * Each action the document manager performs reaches this listener, but only SetAudio actions
    * refresh the panel. The panel is built last, so the listener can run before simplePanel
    * exists; the outer updatePanel's null check covers that case.
    */
   public WBSoundEditor (SelectionModel selectionModel, DocumentManager docManager, WebBlenderFrame frame)
   {
      super (selectionModel);
      this.frame = frame;
      this.selectionModel = selectionModel;
      this.docManager = docManager;

      docManager.addActionListener (new ActionListener ()
         {
            public void actionPerformed (ActionEvent e)
            {
               // Casts the event source to Action, so an event whose source is not an Action would
               // throw ClassCastException here.
               Action action = (Action)e.getSource();
               if (action instanceof SetAudio)
               {
                  updatePanel ();
               }
            }
         });
      simplePanel = new SimplePanel (this);
   }

   /**
    * Returns the value stored under AudioUtilities.KEY_AUDIO, or null when no sound is set. A
    * value of any other type would fail the cast.
    */
   public static AudioEntry getAudioEntry (VisualComponent c)
   {
      Object obj = c.getValue (AudioUtilities.KEY_AUDIO);
      if (obj != null)
      {
         return (AudioEntry)obj;
      }
      else
      {
         return null;
      }
   }

      /**
       * Stores whatever audio is set at this moment. If none is set, it stores null, which empties
       * the cache.
       */
      protected static void cacheSelectedAudioEntry (VisualComponent c) {
         AudioEntry ae = getAudioEntry (c);
         c.setTransientValue (CACHED_LAST_SELECTED_SOUND, ae);
      }
      protected static AudioEntry getCachedSelectedAudioEntry (VisualComponent c) {
         return (AudioEntry) c.getTransientValue (CACHED_LAST_SELECTED_SOUND);
      }


   /**
    * Shared between the event thread, which sets it from the play/stop button, and the playback
    * thread, which polls it. It is volatile so the polling loop sees those writes.
    */
   volatile boolean stopSoundRunning = false;

   static class SimplePanel extends LocalizedPanel
   {
      JLabel soundLabel;
      JLabel ttsLabel;

      JCheckBox soundLoopCheckbox;

      JComboBox comboBox;
      JComboBox ttsComboBox;

      CardLayout cardLayout;
      JPanel changingPanel;

      JPanel soundPanel;
      JPanel ttsPanel;

      JButton soundPlay;
      JButton soundStop;
      JButton soundRecord;
      JButton soundBrowse;

      JLabel currentLabel;

      JLabel currentSound;

      JLabel noneOptionLabel;
      JLabel soundOptionLabel;
      JLabel ttsOptionLabel;
      JLabel unsupportedOptionLabel;

      Runnable playSoundRunnable;

      ActionListener actionListener;
      final WBSoundEditor editor;

      /**
       * A null file from the capture dialog means nothing was recorded, so the method returns at
       * once. Any exception while capturing is printed and leaves recording null, so the canvas
       * stays unchanged.
       */
      final void doSoundRecord ()
      {
         File recordedFile = null;
         AudioEntry recording = null;
         try
         {
            SimpleJavaAudioCaptureDialog cap = new SimpleJavaAudioCaptureDialog (editor.frame);
            cap.setVisible (true);
            recordedFile = cap.getFile();

            if (recordedFile ==  null) return;

            recording = new AudioEntry (recordedFile);
         }
         catch (UnsupportedOperationException e)
         {
            e.printStackTrace();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }

         if (recording != null)
         {
            recording.setName (editor.RECORDEDSOUND);
            recording.setLooping(false);
            // The recording is resampled to low quality before the action, so the stored entry is
            // the resampled one.
            String quality = AudioUtilities.VALUE_QUALITY_LOW;
            AudioUtilities.resampleAudioEntry(recording, quality);
            try
            {
               // Exceptions from performing the action are swallowed. In that case the label, the
               // buttons and the cache keep their earlier state.
               DocumentEditor docEditor = editor.docManager.getSelectedDocumentEditor();
               SetAudio action = new SetAudio (null, new Object[] {editor.frame.getCanvas()}, docEditor.getSelectionModel(), recording, editor.eventKey);
               docEditor.getActionManager().perform (action);

               currentSound.setText (recording.getName());
               soundPlay.setEnabled (true);
               soundLoopCheckbox.setEnabled (true);
                // Caching runs after the action, so the cache now holds the new recording.
                WBSoundEditor.cacheSelectedAudioEntry (editor.frame.getCanvas());
            }
            catch (Exception e) {
            }
         }
      }

      /**
       * Maps combo index i to a text box through ttsIDs. An index past the end returns silently,
       * which is what happens when the canvas has no text boxes.
       */
      final void setTTSEntry (int i)
      {
         if (i >= editor.ttsIDs.size()) return;


         VisualCanvas vc = editor.frame.getCanvas();

         // For example, combo index 2 reads ttsIDs.get(2) and looks that ID up in the canvas
         // document.
         long ttsid = ( (Long) editor.ttsIDs.get (i)).longValue();

         DocumentNode node = vc.getDocument().getObjectID (ttsid);
         // Text boxes inside scroll panes are stored by the scroll pane's ID, so the box is its
         // first child.
         if (node instanceof VisualScrollPane) node = ( (VisualScrollPane) node).getChildAt (0);

         if (node instanceof VisualTextBox)
         {
            // The entry records the document root and the text box's ID rather than the text
            // itself, so later reads follow the box by its ID.
            TTSEntry ttsent = new TTSEntry();
            ttsent.setTextBoxRoot(vc.getDocument());
            ttsent.setLooping(false);
            ttsent.setTextBoxID(((VisualTextBox)node).getID());
            try
            {
               DocumentEditor docEditor = editor.docManager.getSelectedDocumentEditor();
               SetAudio action = new SetAudio (null, new Object[] {vc}, docEditor.getSelectionModel(), ttsent, editor.eventKey);
               docEditor.getActionManager().perform (action);
               soundPlay.setEnabled (true);
               soundLoopCheckbox.setEnabled (true);
            }
            catch (Exception e) {
            }
         }
         else
            throw new IllegalArgumentException (Strings.getDefaultStrings().get ("soundEditorTTSTextObjectError") + node.getClass());
      }

      public SimplePanel (final WBSoundEditor editor)
      {
         super (new GridBagLayout());
         this.editor = editor;


         soundLabel = new JLabel (editor.SOUND + ":");
         ttsLabel = new JLabel (editor.TTSOBJECTSTRING);
         soundLoopCheckbox = new JCheckBox (editor.SOUNDLOOP);
         currentLabel = new JLabel (editor.CURSTRING);
           currentSound = new AbbreviatedLabel (30);

         // Runs on its own thread for each press of the play button. File sounds get an end time
         // computed from their natural duration. TTS entries have no end time and play until
         // stopSoundRunning is set by the stop button.
         playSoundRunnable = new Runnable()
         {
            public void run()
            {
               AudioEntry ae = getAudioEntry (editor.frame.getCanvas());

               if (ae != null)
               {
                   boolean isTTS = ae instanceof TTSEntry;
                  // -1 is only a placeholder for TTS entries, whose duration is never computed or
                  // compared.
                  long start = System.currentTimeMillis(), dummyDuration = -1;
                  double duration = dummyDuration;
                  if (!isTTS) {
                     // The natural duration times 1000 is compared with milliseconds. For example,
                     // 2.5 gives 2500, and with the 100 ms margin endtime becomes start + 2600.
                     duration = 1000 * AudioUtilities.getNaturalDuration(ae);
                  }
                  double endtime = start + duration + 100; // Stop playing a little after the natural end
                  ae.play(true, System.currentTimeMillis());

                  // This thread is not the Swing event thread, so the button's label changes are
                  // posted with invokeLater.
                  SwingUtilities.invokeLater (new Runnable()
                  {
                     public void run()
                     {
                        soundPlay.setText (editor.SOUNDSTOP);
                        soundPlay.setToolTipText(Strings.getDefaultStrings().get("WBSoundEditor.StopSoundButtonToolTip"));
                     }
                  });
                  // The flag is cleared before the loop so that a true left over from the previous
                  // playback does not end this one at once.
                  editor.stopSoundRunning = false;
                  while (!editor.stopSoundRunning)
                  {
                     // When a looping file sound passes its end time, the end time is recomputed
                     // and the sound is started again. A non-looping sound sets the flag and
                     // leaves the loop.
                     if (!isTTS) {
                        if (ae.isLooping()) {
                           if (endtime < System.currentTimeMillis()) {
                              start = System.currentTimeMillis();
                              endtime = start + duration + 100;
                              ae.play(false, System.currentTimeMillis());
                           }
                        }
                        else
                           if (endtime < System.currentTimeMillis()) {
                              editor.stopSoundRunning = true;
                              break;
                           }

                     }
                        // The loop polls every 100 ms. An interrupt only yields and the loop keeps
                        // going.
                        try { Thread.sleep (100L); }
                        catch (InterruptedException e)
                        {
                           Thread.yield();
                        }
                     }
                     // Both ways out of the loop end here, so the flag is left true, playback
                     // stops, and the button goes back to its play label.
                     editor.stopSoundRunning = true;
                     ae.stopPlaying();
                     SwingUtilities.invokeLater (new Runnable()
                     {
                        public void run()
                        {
                           soundPlay.setText (editor.SOUNDPLAY);
                           soundPlay.setToolTipText(Strings.getDefaultStrings().get("WBSoundEditor.PlaySoundButtonToolTip"));
                        }
                     });
               }
            }
         };

         // One listener serves every control and dispatches on the event source. It returns at
         // once while adjustingControls is set, so selections made by updatePanel do not perform
         // actions.
         actionListener = new ActionListener()
         {
            public void actionPerformed (ActionEvent e)
            {
               if (editor.adjustingControls) return;


               Object source = e.getSource();

               if (source == comboBox)
               {
                  // Any sound that is playing is stopped before the sound type changes.
                  AudioEntry ae = getAudioEntry (editor.frame.getCanvas());
                  if (ae != null) ae.stopPlaying();

                  Object obj = comboBox.getSelectedItem();
                  if (obj == noneOptionLabel)
                  {
                     cardLayout.show (changingPanel, noneKey);
                     soundPlay.setVisible (false);
                     soundLoopCheckbox.setVisible (false);
                     try
                     {
                        DocumentEditor docEditor = editor.docManager.getSelectedDocumentEditor();
                        // A SetAudio with a null entry and a null selection model removes the
                        // canvas's sound.
                        SetAudio action = new SetAudio (null, new Object[] {editor.frame.getCanvas()}, null, null, editor.eventKey);
                        docEditor.getActionManager().perform (action);
                     }
                     catch (Exception e1) {}
                  }
                  else if (obj == soundOptionLabel)
                  {
                     cardLayout.show (changingPanel, soundKey);
                     // The play button is shown only when one of the two playback back ends
                     // reports it is working.
                     soundPlay.setVisible (QTMiddleMan.isQTJavaWorking() || DSMiddleMan.isDSJavaWorking());
                     soundLoopCheckbox.setVisible (true);

                    { // restore the last selected sound

                         // Restores the cached file sound when there is one. If the action fails,
                         // the error is printed once and the sound controls are cleared and
                         // disabled.
                         AudioEntry lastSelectedSound = WBSoundEditor.getCachedSelectedAudioEntry (editor.frame.getCanvas());
                         if (lastSelectedSound != null) {
                            try
                            {
                               SetAudio action = new SetAudio (null, new Object[] {editor.frame.getCanvas()},
                                                             (editor.docManager.getSelectedDocumentEditor()).getSelectionModel(),
                                                             lastSelectedSound, editor.eventKey);
                               editor.docManager.getSelectedDocumentEditor().getActionManager().perform (action);

                               currentSound.setText (lastSelectedSound.getName());
                               soundPlay.setEnabled (true);
                               soundLoopCheckbox.setEnabled (true);
                            }
                            catch (Exception ex) {
                               ErrorManager.printOnce (ex);
                               currentSound.setText ("");
                               soundPlay.setEnabled (false);
                               soundLoopCheckbox.setEnabled (false);
                            }
                         }
                    }

                  }
                  else if (obj == ttsOptionLabel)
                  {
                     cardLayout.show (changingPanel, ttsKey);
                     soundPlay.setVisible (true);
                     soundLoopCheckbox.setVisible (true);
                     // A canvas that does not already have a TTS entry gets one for the first text
                     // box. If the list is empty, setTTSEntry does nothing.
                     ae = getAudioEntry (editor.frame.getCanvas());
                     if (! (ae instanceof TTSEntry)) setTTSEntry (0);
                  }
               }
               else if (source == soundPlay)
               {
                  AudioEntry ae = getAudioEntry (editor.frame.getCanvas());

                  if (ae != null)
                  {
                     // The same button plays and stops, and its current text decides which.
                     // updatePanel and the playback thread set that text back to SOUNDPLAY.
                     if (soundPlay.getText().equals (editor.SOUNDPLAY)) {
                     Thread play = new Thread (playSoundRunnable);
                     play.start();
                     }
                     else
                     {
                        // Setting the flag makes the playback thread leave its loop, and
                        // stopPlaying ends the sound at once.
                        editor.stopSoundRunning = true;
                        ae.stopPlaying();
                        soundPlay.setText (editor.SOUNDPLAY);
                     }
                  }
               }
               else if (source == soundStop)
               {

                  AudioEntry ae = getAudioEntry (editor.frame.getCanvas());

                  if (ae != null)
                  {
                     ae.stopPlaying();
                  }
               }
               else if (source == soundBrowse)
               {
                  AudioEntry ae = getAudioEntry (editor.frame.getCanvas());

                  if (ae != null)
                  {
                     ae.stopPlaying();
                  }
                  // If frame.addAudio reports success, the file's name is shown and the sound is
                  // cached. A cancelled dialog throws UserCancelledException out of
                  // actionPerformed.
                  File file = MiscFileDialog.openFileDialog (null, editor.frame,
                     WebBlender.SUPPORTED_AUDIO_FILES,
                     Strings.getDefaultStrings().get ("soundEditorAudioFilesFilter"));
                  if (file != null)
                  {
                     if (editor.frame.addAudio (file, file.getName()))
                     {
                        currentSound.setText (file.getName());
                        soundPlay.setEnabled (true);
                        soundLoopCheckbox.setEnabled (true);
                        WBSoundEditor.cacheSelectedAudioEntry (editor.frame.getCanvas());
                     }
                  }
                  else
                     throw new UserCancelledException();
               }
               else if (source == soundLoopCheckbox)
               {
                  AudioEntry ae = getAudioEntry (editor.frame.getCanvas());

                  if (ae != null)
                  {
                     // The looping state is changed on the same entry, and a SetAudio is performed
                     // only when the checkbox differs from the entry, so the change goes through
                     // the action manager.
                     boolean looping = ae.isLooping();
                     if (looping != soundLoopCheckbox.isSelected())
                     {
                        try
                        {
                           ae.setLooping (soundLoopCheckbox.isSelected());
                           DocumentEditor docEditor = editor.docManager.getSelectedDocumentEditor();
                           SetAudio action = new SetAudio (null, new Object[] {editor.frame.getCanvas()}, docEditor.getSelectionModel(), ae, editor.eventKey);
                           docEditor.getActionManager().perform (action);
                        }
                        catch (Exception e1) {}
                     }
                  }
               }
               else if (source == soundRecord)
               {
                  doSoundRecord();
               }
               else if (source == ttsComboBox)
               {
                  String ttsString = null;
                  Object ttsLinkObject = null;

                  // getSelectedIndex is -1 when nothing is selected, for example after
                  // removeAllItems, so no entry is set then.
                  int i = ttsComboBox.getSelectedIndex();
                  if (i >= 0) setTTSEntry (i);
               }
            }
         };

         noneOptionLabel = new JLabel (editor.NONE, Tech4Learning.getIcon ("wb/resources/blankIcon.png"), SwingConstants.LEADING);
         soundOptionLabel = new JLabel (editor.SOUND, Tech4Learning.getIcon ("wb/resources/soundIcon.png"), SwingConstants.LEADING);
         ttsOptionLabel = new JLabel (editor.TTSSTRING, Tech4Learning.getIcon ("wb/resources/ttsIcon.png"), SwingConstants.LEADING);
         unsupportedOptionLabel = new JLabel ("<" + editor.UNSUPPORTEDSSTRING + ">");
         unsupportedOptionLabel.setFont (unsupportedOptionLabel.getFont().deriveFont (Font.ITALIC));

         comboBox = new JComboBox();
         comboBox.setToolTipText(Strings.getDefaultStrings().get("WBSoundEditor.PulldownToolTip"));
         noneOptionLabel.setFont (preferedFont);
         soundOptionLabel.setFont (preferedFont);
         ttsOptionLabel.setFont (preferedFont);
         comboBox.setFont (preferedFont);
         comboBox.addItem (noneOptionLabel);
         comboBox.addItem (soundOptionLabel);

         // The TTS choice is added to the combo box only on Windows.
         if (OSTricks.usingWindows) {
             comboBox.addItem (ttsOptionLabel);
         }


         // The combo items are JLabels with icons, so a label renderer draws them.
         comboBox.setRenderer (getLabelCellRenderer());
         comboBox.addActionListener (actionListener);

         soundRecord = new JButton (editor.RECORDSTRING);
         soundRecord.setToolTipText(Strings.getDefaultStrings().get("WBSoundEditor.RecordSoundButtonToolTip"));
         soundBrowse = new JButton (editor.BROWSESTRING);
         soundBrowse.setToolTipText(Strings.getDefaultStrings().get("WBSoundEditor.BrowseButtonToolTip"));
         soundBrowse.addActionListener (actionListener);
         soundRecord.addActionListener (actionListener);

         currentSound.setToolTipText(Strings.getDefaultStrings().get("WBSoundEditor.CurrentSoundLabelToolTip"));

         ttsComboBox = new JComboBox();
         ttsComboBox.setToolTipText(Strings.getDefaultStrings().get("WBSoundEditor.TTSPulldownToolTip"));
         ttsComboBox.setFont (preferedFont);
         ttsComboBox.addActionListener (actionListener);

         soundPlay = new JButton (editor.SOUNDPLAY);
         soundPlay.setToolTipText(Strings.getDefaultStrings().get("WBSoundEditor.PlaySoundButtonToolTip"));
         soundPlay.addActionListener (actionListener);

         soundLoopCheckbox.addActionListener (actionListener);

         // One constraints object is reused for every add, which works because GridBagLayout keeps
         // its own copy. Fields carried over from earlier adds must be reset before each use.
         GridBagConstraints c = new GridBagConstraints();

         // Stuff for the top panel
         JPanel mini = new JPanel (new GridBagLayout());
         c.weightx = 0.0;
         c.weighty = 1.0f;
         c.fill = c.NONE;
         c.anchor = c.WEST;
         c.gridx = 0;
         c.gridy = 0;
         c.insets = normalInsets;
         mini.add (soundLabel, c);
         c.gridx++;
         mini.add (comboBox, c);
         c.gridx++;
         c.weightx = 1.0;
         c.fill = c.HORIZONTAL;
         // This empty panel takes the extra width, so the label and combo box stay at the left.
         mini.add (new JPanel(), c);

         c.gridx = 0;
         c.gridy = 0;
         c.weightx = 1.0f;
         c.weighty = 0.0;
         c.fill = c.NONE;
         c.insets = new Insets (0, 0, 0, 0);
         c.anchor = c.WEST;
         add (mini, c);

         // Going for the dynamic panel
         c.gridy++;
         c.weighty = 1.0f;
         c.fill = c.BOTH;
         cardLayout = new CardLayout();
         changingPanel = new JPanel (cardLayout);
         add (changingPanel, c);

         // The none card is an empty panel.
         changingPanel.add (new JPanel(), noneKey);

         // And adding the SOUND PLAY button
         c.gridy++;
         c.anchor = c.EAST;
         c.fill = c.NONE;
         c.gridwidth = c.REMAINDER;
         c.insets = new Insets (0, 0, 0, 0);
         add (soundPlay, c);

         // An empty panel with these insets adds spacing below the play button.
         c.insets = new Insets (3, 0, 23, 0);
         add (new JPanel(), c);

         // constructing the sound panel
         soundPanel = new JPanel (new GridBagLayout());
         c.anchor = c.WEST;
         c.insets = new Insets (0, 0, 0, 0);
         c.gridx = 0;
         c.gridy = 0;
         c.weightx = 0.0;
         c.weighty = 1.0;
         c.insets = normalInsets;
         c.gridwidth = 1;
         soundPanel.add (currentLabel, c);
         c.gridx++;
         c.gridwidth = c.REMAINDER;
         c.anchor = c.WEST;
         c.fill = c.HORIZONTAL;
         c.weightx = 1.0;
         c.insets = normalInsets;
         soundPanel.add (currentSound, c);

         c.gridy++;
         c.gridx = 0;
         c.weighty = 1.0f;
         c.insets = normalInsets;
         c.gridwidth = 1;

         c.gridwidth = c.REMAINDER;
         c.anchor = c.CENTER;
         c.fill = c.NONE;
         c.weighty = 2.0;
         // GridLayout(1, 0) places the browse and record buttons in one row with equal widths.
         JPanel weepanel = new JPanel (new GridLayout (1, 0));
         weepanel.add (soundBrowse);
         weepanel.add (soundRecord);
         soundPanel.add (weepanel, c);
         changingPanel.add (soundPanel, soundKey);

         // constructing the TTS panel
         ttsPanel = new JPanel (new GridBagLayout());
         c.anchor = c.WEST;
         c.gridx = 0;
         c.gridy = 0;
         c.weightx = 0.0;
         c.weighty = 1.0;
         c.insets = normalInsets;
         c.gridwidth = 1;
         ttsPanel.add (ttsLabel, c);
         c.gridy ++;
         c.gridwidth = c.REMAINDER;
         c.anchor = c.WEST;
         c.fill = c.HORIZONTAL;
         c.insets = indentInsets;
         ttsPanel.add (ttsComboBox, c);

         c.gridy++;
         c.gridx = 0;
         c.weightx = 0.0;
         c.weighty = 1.0f;
         c.insets = normalInsets;
         c.gridwidth = 1;

         c.gridwidth = c.REMAINDER;
         c.anchor = c.EAST;
         c.fill = c.BOTH;
         c.weightx = 1.0;
         c.weighty = 2.0;
         // This filler takes the remaining space, so the label and the TTS combo box sit at the
         // top.
         ttsPanel.add (new JPanel(), c);
         changingPanel.add (ttsPanel, ttsKey);

         // The loop checkbox starts hidden. updatePanel and the type combo box show it only for
         // sound or TTS.
         soundPlay.setVisible (true);
         soundLoopCheckbox.setVisible (false);

         soundLabel.setFont (preferedFont);
         ttsLabel.setFont (preferedFont);
         soundRecord.setFont (preferedFont);
         soundPlay.setFont (preferedFont);
         soundLoopCheckbox.setFont (preferedFont);
         soundBrowse.setFont (preferedFont);
         currentSound.setFont (preferedFont);
         currentLabel.setFont (preferedFont);

      }

      /**
       * Returns without changes when no document editor is open. Otherwise it rebuilds the TTS
       * list, then shows the card and selections for the canvas's current audio.
       */
      public void updatePanel()
      {
         if (editor.docManager.getDocumentEditorCount() == 0) return;

         editor.adjustingControls = true;

         currentSound.setText ("");
         soundPlay.setText (editor.SOUNDPLAY);

         Object obj = editor.frame.getCanvas();
         if (obj instanceof VisualCanvas)
         {
            ttsComboBox.removeAllItems();
             editor.ttsIDs.clear();

            // Texts of maxChar characters or more are cut to maxChar - 3 characters plus "...".
            // For example, a 30-character text on a non-Mac system becomes 21 characters plus
            // "...", 24 in total.
            int maxChar = 24;
            if (OSTricks.usingMac) {
               maxChar = 17;
            }
               if (OSTricks.usingWindows) {
                  VisualMember[] members = ( (VisualCanvas) obj).getMembers();
                  for (int i = 0; i < members.length; i++)
                  {
                     VisualMember m = members[i];
                     // Text boxes inside scroll panes are reached through the scroll pane's first
                     // child.
                     if (m instanceof VisualScrollPane) m = (VisualMember) m.getChildAt (0);
                     VisualTextBox[] t = null;
                     if (m instanceof VisualTextBox)
                     {
                        t = new VisualTextBox[] {
                                             (VisualTextBox) m}
                        ;
                     }
                     else if (m instanceof VisualTable)
                     {
                        Vector v = new Vector();
                        // Each table cell that is a text box, or a scroll pane holding one,
                        // becomes its own item.
                        DocumentNode[] cells = ( (VisualTable) m).getChildArray();
                        for (int cellIndex = 0; cellIndex < cells.length; cellIndex++)
                        {
                           DocumentNode node = cells[cellIndex];
                           if (node instanceof VisualScrollPane) node = node.getChildAt (0);
                           if (node instanceof VisualTextBox)
                           {
                              v.add (node);
                           }
                        }
                        if (v.size() > 0) t = (VisualTextBox[])v.toArray( new VisualTextBox[v.size()]);
                     }

                     if (t != null && t.length > 0)
                     {
                        int textIndex = 0;
                        for (textIndex = 0; textIndex < t.length; textIndex++)
                        {
                           // Each combo item and its ID are added in the same step, which keeps
                           // the indexes aligned with setTTSEntry. Identical texts produce
                           // identical items.
                           String s = t[textIndex].getTextBox().getText();
                           if (s.length() >= maxChar) {
                                 s = s.substring (0, maxChar - 3) + "...";
                           }
                           ttsComboBox.addItem (s);
                           long ttsid = t[textIndex].getID();
                           editor.ttsIDs.add (new Long (ttsid));
                        }
                     }
                  }
               } // is usingWindows


               // The unsupported entry is removed on each refresh and added back only when a TTS
               // entry is found on a system other than Windows.
               comboBox.removeItem (unsupportedOptionLabel);

            AudioEntry ae = getAudioEntry ( (VisualCanvas) obj);

            // A TTS entry whose text box can no longer be found is shown as no sound. The canvas
            // value itself is left as it is.
            if (ae != null && ae instanceof TTSEntry)
            {
               VisualMember ttsMember = ( (TTSEntry) ae).getTextBox (((VisualCanvas) obj).getDocument());
               if (ttsMember == null) {
                  ae = null;
               }
            }

            if (ae != null)
            {
               soundPlay.setEnabled (true);
               ae.stopPlaying();
               if (ae instanceof TTSEntry)
               {
                  // On Windows, a null text clears the canvas audio directly with setValue,
                  // without a SetAudio action.
                  String s = ( (TTSEntry) ae).getTTS();
                  if (OSTricks.usingWindows) {
                     if (s != null) {
                        cardLayout.show (changingPanel, ttsKey);
                        soundPlay.setVisible (true);
                        soundLoopCheckbox.setVisible (true);
                        soundLoopCheckbox.setEnabled (true);
                        soundLoopCheckbox.setSelected (ae.isLooping());
                        comboBox.setSelectedItem (ttsOptionLabel);
                        // The text is cut the same way as the list items, so setSelectedItem can
                        // find the matching string. When two items are equal, the first match is
                        // selected.
                        if (s.length() >= maxChar) {
                              s = s.substring (0, maxChar - 3) + "...";
                        }
                        ttsComboBox.setSelectedItem (s);
                     }
                     else {
                        System.err.println ("Error: Trying to get text from TTSEntry: " + ae);
                        cardLayout.show (changingPanel, noneKey);
                        soundPlay.setVisible (false);
                        soundLoopCheckbox.setVisible (false);
                        comboBox.setSelectedItem (noneOptionLabel);
                        soundLoopCheckbox.setEnabled (false);
                        ( (VisualCanvas) obj).setValue (AudioUtilities.KEY_AUDIO, null);
                     }
                  }
                  else {
                     // Outside Windows there is no TTS choice, so the unsupported entry is added
                     // and selected in its place.
                     cardLayout.show (changingPanel, noneKey);
                     soundPlay.setVisible (false);
                     soundLoopCheckbox.setVisible (false);
                     comboBox.addItem (unsupportedOptionLabel);
                     comboBox.setSelectedItem (unsupportedOptionLabel);
                  }

               }
               else  // SOUND
               {
                  cardLayout.show (changingPanel, soundKey);
                  soundPlay.setVisible (true);
                  soundLoopCheckbox.setVisible (true);
                  comboBox.setSelectedItem (soundOptionLabel);

                  if (ae != null)
                  {
                     currentSound.setText (ae.getName());
                      // Caching during the refresh keeps the cache on the file sound the canvas
                      // holds now.
                      WBSoundEditor.cacheSelectedAudioEntry (editor.frame.getCanvas());
                     soundLoopCheckbox.setEnabled (true);
                     soundLoopCheckbox.setSelected (ae.isLooping());
                  }
                  else
                  {
                     soundLoopCheckbox.setEnabled (false);
                     soundLoopCheckbox.setSelected (false);
                  }
               }
            }
            else
            {
               // With no audio, or with a TTS entry whose text box is gone, the none card is shown
               // and playback controls are hidden and disabled.
               cardLayout.show (changingPanel, noneKey);
               soundPlay.setVisible (false);
               soundPlay.setEnabled (false);
               soundLoopCheckbox.setVisible (false);
               comboBox.setSelectedItem (noneOptionLabel);
               soundLoopCheckbox.setEnabled (false);
            }
         }

         editor.adjustingControls = false;
      }

      /**
       * Sets the shared strings' locale, rereads every label into the editor's fields, then pushes
       * them into the widgets. The play button always ends with its play label.
       */
      public void updateLocale (Locale l)
      {
         Strings.getDefaultStrings().setLocale (l);

         editor.NONE = Strings.getDefaultStrings().get ("soundEditorNone");
         editor.SOUND = Strings.getDefaultStrings().get ("soundEditorSound");
         editor.TTSSTRING = Strings.getDefaultStrings().get("soundEditorTTS");
         editor.CATEGORY = Strings.getDefaultStrings().get("soundEditorCategoryLabel");
         editor.TTSOBJECTSTRING = Strings.getDefaultStrings().get("soundEditorTextObjectLabel");
         editor.TTSTEXT = Strings.getDefaultStrings().get("soundEditorTextLabel");
         editor.SOUNDPLAY = Strings.getDefaultStrings().get("soundEditorPlayButtonLabel");
         editor.SOUNDSTOP = Strings.getDefaultStrings().get("soundEditorStopButtonLabel");
         editor.SOUNDLOOP = Strings.getDefaultStrings().get("soundEditorLoopLabel");
            editor.TTSPLAY =  Strings.getDefaultStrings().get("soundEditorPreviewButtonlabel");
         editor.RECORDEDSOUND = Strings.getDefaultStrings().get("soundEditorRecrodedSoundLabel");
         editor.RECORDSTRING = Strings.getDefaultStrings().get("soundEditorRecoordButtonLabel");
         editor.BROWSESTRING = Strings.getDefaultStrings().get("soundEditorBrowseButtonLabel");
         editor.CURSTRING = Strings.getDefaultStrings().get("soundEditorCurrentSoundLabel");
         editor.UNSUPPORTEDSSTRING = Strings.getDefaultStrings().get("soundEditorUnsupported");

         soundLabel.setText (editor.SOUND + ":");
         soundLoopCheckbox.setText (editor.SOUNDLOOP);
         ttsLabel.setText (editor.TTSOBJECTSTRING);
         noneOptionLabel.setText (editor.NONE);
         soundOptionLabel.setText (editor.SOUND);
         ttsOptionLabel.setText (editor.TTSSTRING);
         unsupportedOptionLabel.setText ("<" + editor.UNSUPPORTEDSSTRING + ">");
         comboBox.setToolTipText(Strings.getDefaultStrings().get("WBSoundEditor.PulldownToolTip"));
         soundRecord.setText (editor.RECORDSTRING);
         soundRecord.setToolTipText(Strings.getDefaultStrings().get("WBSoundEditor.RecordSoundButtonToolTip"));
         soundBrowse.setText (editor.BROWSESTRING);
         soundBrowse.setToolTipText(Strings.getDefaultStrings().get("WBSoundEditor.BrowseButtonToolTip"));
         currentSound.setToolTipText(Strings.getDefaultStrings().get("WBSoundEditor.CurrentSoundLabelToolTip"));
         ttsComboBox.setToolTipText(Strings.getDefaultStrings().get("WBSoundEditor.TTSPulldownToolTip"));
         soundPlay.setText (editor.SOUNDPLAY);
         soundPlay.setToolTipText(Strings.getDefaultStrings().get("WBSoundEditor.PlaySoundButtonToolTip"));
      }
   }

   /**
    * Returns true only when the selection is not empty and every selected object is accepted. An
    * empty selection returns false.
    */
   public boolean shouldShow()
   {
      Object[] obj = getSelectionModel().getSelection();
      for (int a = 0; a < obj.length; a++)
         if (!acceptsObject (obj[a])) {
            return false;
      }

      if (obj.length > 0) return true;
      else return false;
   }

   /**
    * Only a VisualCanvas is accepted.
    */
   public boolean acceptsObject (Object obj)
   {
      if (obj instanceof VisualCanvas)
      {
         return true;
      }
      else return false;
   }

   public JPanel getPanel()
   {
      return simplePanel;
   }

   /**
    * Read by SimplePanel's listener, and set by both updatePanel methods while they change the
    * controls.
    */
   boolean adjustingControls = false;

   /**
    * The flag is held here as well as inside SimplePanel.updatePanel, so it stays set even when
    * that method returns early because no document editor is open.
    */
   public void updatePanel()
   {
      adjustingControls = true;
      if (simplePanel != null)
      {
         simplePanel.updatePanel();
      }
      adjustingControls = false;
   }
}
