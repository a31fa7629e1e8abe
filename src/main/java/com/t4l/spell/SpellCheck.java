package com.t4l.spell;

import com.swabunga.spell.engine.Configuration;
import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.SpellDictionaryASpell;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.engine.Word;
import com.swabunga.spell.event.SpellCheckEvent;
import com.swabunga.spell.event.SpellCheckListener;
import com.swabunga.spell.event.SpellChecker;
import com.swabunga.spell.event.StringWordTokenizer;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.io.BetterFile;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceTextAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.zip.ZipInputStream;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Spell checking for visual text boxes: loads the dictionary for the current
 * locale, shows the spelling dialog and applies the chosen corrections.
 * While no dictionary is loaded, {@link #isActive()} returns false and the
 * checking methods do nothing.
 */
public class SpellCheck implements com.swabunga.spell.event.SpellCheckListener {        
	/**
	 * Set true only by DictionaryLoader after dict and dictLocale are assigned, and cleared by
	 * updateLocale. While it is false, getSpellChecker returns null and check() returns at once.
	 */
	static boolean ACTIVE = false;
    VisualTextBox text;
        
    public static boolean isActive() { return ACTIVE; }
    
    /** dictionary we'll use */
    static SpellDictionary dict = null;
    /**
     * Stays null until a load succeeds, so after a failed load updateLocale starts a new load for
     * any locale.
     */
    static Locale dictLocale = null;
	
    /** toplevel frame for this manager */
    Frame owner;
	DocumentManager docManager;
	private SpellDialog dlg = null;        
	
    /** configuration setting: ignore any words with uppercase letters in them */
    public static String SPELL_IGNOREUPPERCASE = "spellcheck.ignoreuppercase";
    /** configuration setting: ignore any internet addresses */
    public static String SPELL_IGNOREINTERNETADDRESSES = "spellcheck.ignoreinternetaddesses";
    /** configuration setting: ignore any words with digits in them */
    public static String SPELL_IGNOREDIGITWORDS = "spellcheck.ignoredigitwords";
    /** configuration setting: ignore sentence capitalization */
    public static String SPELL_IGNORESENTENCECAPITALIZATION = "spellcheck.ignoresentencecapitalization";
    /** configuration setting: key for the dictionary disk map */
    private static String DISKMAP_KEY = "spellcheck.diskmap";
    /** configuration setting: crc of the diskmap file */
    private static String DISKMAP_CRC_KEY = "spellcheck.diskmap.crc";
    /** preference key for inline spell checking */
    public static final String INLINE_SPELLHECK_PREF_KEY = "com.t4l.visual.spell.inline.active";
    public static boolean INLINE_SPELLCHECK_ALLOWED = true;
    public static boolean INLINE_SPELLCHECK_DEFAULT_ENABLED = true;

	/**
	 * Reads the whole file into a byte array, then builds an in-memory dictionary from the first
	 * zip entry, decoded as ISO-8859-1. The zip stream is closed right after construction, so the
	 * dictionary must finish reading before then.
	 */
	static SpellDictionary getDict(File file) throws IOException {
		FileChannel fc = new FileInputStream(file).getChannel();
		//get a MappedByteBuffer to read in the whole file
		ByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
		byte fb[] = new byte[bb.capacity()];
		bb.get(fb, 0, fb.length); 
		fc.close();

		//unzip the buffered input stream and get a reader from it
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(fb));                 
		// Only the first entry is read; any later entries in the archive are ignored.
		in.getNextEntry();

        SpellDictionaryASpell d = new SpellDictionaryHashMap(new InputStreamReader(in, "ISO-8859-1"));
		in.close();
		return d;        
	}

	static SpellDictionary getDict(URL url) throws IOException { 
		InputStream is = url.openStream();
		try {
			return getDict(is);
		} finally {
			is.close();
		}
	}

	/**
	 * The caller owns the stream, and it is not closed here. Unlike the File variant, the input is
	 * not unzipped and the result is a SpellDictionaryDiskBased.
	 */
	static SpellDictionary getDict(InputStream is) throws IOException { 
        MySpellDictionaryHashMap memDict = new MySpellDictionaryHashMap(new InputStreamReader(is, "ISO-8859-1"));
        return new SpellDictionaryDiskBased(memDict.getDictionary());
	}

	/** the empty initializer loads from the dictionaries directory */
	public static void initialize() {
		initialize(true);
	}

	/** initialize the spell dictionary */ 
	public static void initialize(boolean scheduleJob) {
		// Does nothing once a dictionary is loaded; updateLocale clears dict first so that this
		// call reloads.
		if (dict != null) return;
			final Runnable job = new DictionaryLoader();
			// The job only starts a separate Dictionary-Load thread, so the job manager is not
			// held up by the load. Without scheduling, the load runs on the caller's thread and
			// blocks it.
			if (scheduleJob) {
				Job bgJob = new Job() {
					public int getPriority() { return 50; }
					public void run() {
						new Thread(job, "Dictionary-Load").start();
					}
				};
				JobManager.initializer.addJob(bgJob);
			} else {
				job.run();
			}
	}		
            
    /** 
     * basic constructor.
     * @param docManager document manager supplying the top-level frame
     */
	public SpellCheck(DocumentManager docManager) {    	
		this.docManager = docManager;
		this.owner = docManager.getRootFrame();
	}
    
	/** check the given visual text box */
	public void check(VisualTextBox text) {
		// Kept in a field because spellingError, called back during check(), edits this box.
		this.text = text;
		check();
	}
	
	/** 
	 * Add a word to the running session's ignore list.
	 * @param word
	 */
	public static void ignore(String word) {
		// getSpellChecker returns null while no dictionary is loaded, so this method and learn
		// throw NullPointerException unless isActive() is true.
		getSpellChecker().ignoreAll(word);
	}

	/** 
	 * Add a word to the running session's custom dictionary.
	 * @param word
	 */
	public static void learn(String word) {
		SpellChecker checker = getSpellChecker();
		// Only words the checker rejects are added, so a known word is never added twice.
		if (!checker.isCorrect(word)) checker.addToDictionary(word);
	}

	/* User dictionary. */
	static String customDict = (SystemConfiguration.roamingPreferencesFolder + "custom.dic");
	private static SpellDictionary userDictionary;
	private static boolean userDictionaryLoaded = false;

	/** 
	 * Load the user's custom dictionary, creating the file if needed.
	 * @return the user dictionary, or null if it could not be loaded
	 */
	protected static SpellDictionary getUserDictionary() {
		// The flag is set before loading, so a failed load is not retried and the session runs
		// without a user dictionary.
		if (userDictionaryLoaded) return userDictionary;
		userDictionaryLoaded = true;
        File dictFile = new BetterFile(customDict);
        if (!dictFile.exists()) {        	
			try {
				File parent = dictFile.getParentFile();
				parent.mkdirs();
				dictFile.createNewFile();
			} catch (IOException e) {
				System.err.println("Unable to create a custom dictionary at: " + customDict);
				e.printStackTrace();
			}
        }
        // A file that cannot be both read and written leaves userDictionary null.
        if (dictFile.canRead() && dictFile.canWrite()) { 
            try {
            	userDictionary = new SpellDictionaryHashMap(dictFile);
			} catch (FileNotFoundException e) {
				System.err.println("File not found setting user directory to " + dictFile.getAbsolutePath());
			} catch (IOException e) {
				System.err.println("IO error setting user directory to " + dictFile.getAbsolutePath());
			}
        }
		return userDictionary;
	}

	
	private static SpellChecker spellCheck;
	
	/** 
	 * Get the shared spell checker, configured from the current preferences.
	 * @return the spell checker, or null if spell checking is not active
	 */
	public static SpellChecker getSpellChecker() {	
		if (!isActive()) return null;
		
		// Create the SpellChecker
		if (spellCheck == null) {				
			// Built once and shared by all SpellCheck instances until updateLocale clears it. The
			// user dictionary is attached only here.
			spellCheck = new SpellChecker(dict);
			SpellDictionary userDict = getUserDictionary();
			if (userDict != null) spellCheck.setUserDictionary(userDict);
		}
		
		// (Re)read the configuration
		Configuration config = spellCheck.getConfiguration();
		config.setBoolean("SPELL_IGNOREDIGITWORDS", 
				PreferenceManager.roaming.getBoolean(SPELL_IGNOREDIGITWORDS,false));
		
		config.setBoolean("SPELL_IGNOREINTERNETADDRESS", 
				PreferenceManager.roaming.getBoolean(SPELL_IGNOREINTERNETADDRESSES, true));
		
		config.setBoolean("SPELL_IGNOREMIXEDCASE", false);
		
		config.setBoolean("SPELL_IGNORESENTENCECAPTILIZATION", 
				PreferenceManager.roaming.getBoolean(SPELL_IGNORESENTENCECAPITALIZATION,false));
		
		config.setBoolean("SPELL_IGNOREUPPERCASE", 
				PreferenceManager.roaming.getBoolean(SPELL_IGNOREUPPERCASE, true));

		return spellCheck;                
	}
	
	/**
	 * Position of the checked fragment within the whole box text; event positions are relative to
	 * the fragment.
	 */
	int startOffset = 0;	// support for fragment checking.
	
    /** 
     * Initiate spell checking on this object's associated text box
     */	
	public void check() {                
		if (!isActive()) return;

		if (text == null)
			throw new IllegalArgumentException(Strings.getDefaultStrings().get("SpellCheck.MissingTextObjectError"));

		// A new modal dialog is built for each run, so labels changed by updateLocale appear in
		// the next run.
		dlg = new SpellDialog(this, owner, Strings.getDefaultStrings().get("SpellCheck.DialogTitle"), true);
		getSpellChecker();        
		// The checker is shared, so this instance listens only for the length of this run and is
		// removed again at the end.
		spellCheck.addSpellCheckListener(this);
		spellCheck.reset();

		String content = text.getTextBox().getText();
		startOffset = 0;
		
		// Get the fragment specified externally.
		int[] sel = text.getSelection();		
		// Only a non-empty selection narrows the check; an empty or reversed one checks all the
		// text. For a selection from 10 to 25, 15 characters are checked and startOffset is 10.
		if (sel[1] > sel[0]) {
			content = content.substring(sel[0], sel[1]);
			startOffset = sel[0];
		}
		StringWordTokenizer tokenizer = new StringWordTokenizer(content);
		
		// Blocks while each spellingError callback shows the modal dialog and applies the chosen
		// change.
		int exitStatus = spellCheck.checkSpelling(tokenizer);               
		
		// -1: no spelling errors were found
		if (exitStatus == -1) {

			MessageDialog.showDialog(owner, 
					Strings.getDefaultStrings().get("SpellCheck.DialogTitle"),
					MessageDialog.INFORMATION_ICON,
					noSpellingErrorsMsg, null, null,
					null, null, null, true);
		}
		spellCheck.reset();
		spellCheck.removeSpellCheckListener(this);
		dlg.dispose();
	}    
	
	/** support for display texts */
	static String noSpellingErrorsMsg = Strings.getDefaultStrings().get("SpellCheck.NoErrorsFound");
	static String ORG_STRING = Strings.getDefaultStrings().get("SpellCheck.OriginalLabel");
	static String WORD_STRING = Strings.getDefaultStrings().get("SpellCheck.WordLabel");
	static String SUG_STRING = Strings.getDefaultStrings().get("SpellCheck.SuggestionsLabel");
	static String CHANGE = Strings.getDefaultStrings().get("SpellCheck.ChangeButton");
	static String CHANGE_ALL = Strings.getDefaultStrings().get("SpellCheck.ChangeAllBUtton");
	static String IGNORE = Strings.getDefaultStrings().get("SpellCheck.IgnoreButton");
	static String IGNORE_ALL = Strings.getDefaultStrings().get("SpellCheck.IgnoreAllButton");
	static String ADD_WORD = Strings.getDefaultStrings().get("SpellCheck.AddWordButton");
	static String CANCEL = Strings.getDefaultStrings().get("SpellCheck.CancelButton");

	/**
	 * Modal dialog that hides itself after any form button. Hiding returns control from show() to
	 * spellingError with the event's action already set.
	 */
	static class SpellDialog extends JDialog implements ActionListener, WindowListener {
		private SpellForm form;
		private SpellCheckEvent event;
		final SpellCheck check;
		
		/**
		 * Construct the spelling dialog
		 * @param check owning {@link SpellCheck}
		 * @param owner parent frame
		 * @param title dialog title
		 * @param modal whether the dialog is modal
		 */
		public SpellDialog(SpellCheck check, Frame owner, String title, boolean modal) {  
			super(owner, title, modal);
			this.check = check;
			form = new SpellForm(check);
			event = null;
			
			getContentPane().add(form);
			form.addActionListener(this);
            addWindowListener(this);
			pack();
			pack();
            setLocationRelativeTo(null);
		}

		/** set param from SpellCheckEvent and show the dialog */
		public void show(SpellCheckEvent e) {
			event = e;
			form.setSpellEvent(e);
			setVisible(true);
		}

		public void actionPerformed(ActionEvent e) {
			setVisible(false);
			if (OSTricks.getOS() == 3) {
                try {
					Thread.sleep(100);
				} catch (Exception ex) {}
			}
		}
		
		public void windowOpened(WindowEvent e) {}
		/**
		 * Closing the window acts like the Cancel button.
		 */
		public void windowClosing(WindowEvent e) {
			if (event != null)
				event.cancel();
		}
		public void windowClosed(WindowEvent e) {}
		public void windowIconified(WindowEvent e) {}
		public void windowDeiconified(WindowEvent e) {}
		public void windowActivated(WindowEvent e) {}
		public void windowDeactivated(WindowEvent e) {}
	}

	/**
	 * Each button sets the action on the current SpellCheckEvent, then forwards the ActionEvent to
	 * the dialog, which hides.
	 */
	static class SpellForm extends JPanel implements java.awt.event.ActionListener,
	javax.swing.event.ListSelectionListener {
		JButton changeButton;
		JButton changeAllButton;
		JButton ignoreButton;
		JButton addWordButton;
		JButton cancelButton;        
		JLabel wrongWordLabel;
		JTextField checkText;
		JList suggestList;        
		protected SpellCheckEvent spellEvent;
		protected EventListenerList listenerList;
		final SpellCheck check;

		public SpellForm(SpellCheck check) {
			this.check = check;
			listenerList = new EventListenerList();
			wrongWordLabel = new JLabel();
			checkText = new JTextField();
			checkText.setToolTipText(Strings.getDefaultStrings().get("SpellCheck.ReplaceWordfieldTip"));
			suggestList = new JList();
			suggestList.addListSelectionListener(this);
			JSeparator vSep = new JSeparator(SwingConstants.VERTICAL);

			GridBagLayout gbl = new GridBagLayout();
			this.setLayout(gbl);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = gbc.EAST;
			gbc.fill = gbc.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new java.awt.Insets(6, 6, 6, 6);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			this.add(new JLabel(ORG_STRING), gbc);
			gbc.anchor = gbc.WEST;
			gbc.fill = gbc.HORIZONTAL;
			gbc.gridx = 1;
			gbc.weightx = 1.0;
			this.add(wrongWordLabel, gbc);
			gbc.anchor = gbc.CENTER;
			gbc.fill = gbc.BOTH;
			gbc.gridheight = 3;
			gbc.gridx = 2;
			gbc.weightx = 0.0;
			this.add(vSep, gbc);
			gbc.gridx = 3;
			this.add(buttonsPanel(), gbc);
			gbc.anchor = gbc.EAST;
			gbc.fill = gbc.NONE;
			gbc.gridheight = 1;
			gbc.gridx = 0;
			gbc.gridy = 1;
			this.add(new JLabel(WORD_STRING), gbc);
			gbc.anchor = gbc.WEST;
			gbc.fill = gbc.HORIZONTAL;
			gbc.gridx = 1;
			this.add(checkText, gbc);
			gbc.anchor = gbc.NORTHEAST;
			gbc.fill = gbc.NONE;
			gbc.gridx = 0;
			gbc.gridy = 2;
			this.add(new JLabel(SUG_STRING), gbc);
			gbc.anchor = gbc.NORTHWEST;
			gbc.fill = gbc.BOTH;
			gbc.gridx = 1;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			JScrollPane scroll = new JScrollPane(suggestList);
			scroll.setToolTipText("Suggestions for misspelled word.");
			this.add(scroll, gbc);
		}

		private JPanel buttonsPanel() {
			JPanel panel = new JPanel(new GridBagLayout());                
			changeButton = new JButton(CHANGE);
			changeAllButton = new JButton(CHANGE_ALL);
			ignoreButton = new JButton(IGNORE);
			addWordButton = new JButton(ADD_WORD);
			cancelButton = new JButton(CANCEL);
			changeButton.addActionListener(this);
			changeAllButton.addActionListener(this);
			ignoreButton.addActionListener(this);
			addWordButton.addActionListener(this);
			cancelButton.addActionListener(this);
			changeButton.setToolTipText(Strings.getDefaultStrings().get("SpellCheck.ChangeButtonTip"));
			changeAllButton.setToolTipText(Strings.getDefaultStrings().get("SpellCheck.ChangeAllButtonTip"));
			ignoreButton.setToolTipText(Strings.getDefaultStrings().get("SpellCheck.IgnoreButtonTip"));
			addWordButton.setToolTipText(Strings.getDefaultStrings().get("SpellCheck.AddButtonTip"));
			cancelButton.setToolTipText(Strings.getDefaultStrings().get("SpellCheck.CancelButtonTip"));

			GridBagConstraints gbc = new GridBagConstraints();                
			gbc.anchor = gbc.CENTER;
			gbc.fill = gbc.HORIZONTAL;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new java.awt.Insets(3, 3, 3, 3);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			panel.add(changeButton, gbc);
			gbc.gridy++;
			panel.add(changeAllButton, gbc);
			gbc.gridy++;
			panel.add(new JSeparator(SwingConstants.HORIZONTAL), gbc);
			gbc.gridy++;
			panel.add(ignoreButton, gbc);
			gbc.gridy++;
			panel.add(new JSeparator(SwingConstants.HORIZONTAL), gbc);
			gbc.gridy++;
			panel.add(addWordButton, gbc);
			gbc.gridy++;
			gbc.fill = gbc.BOTH;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			panel.add(new JPanel(), gbc);                
			gbc.gridy++;
			gbc.fill = gbc.HORIZONTAL;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			panel.add(cancelButton, gbc);
			return panel;
		}

		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();

			if (obj.equals(ignoreButton)) {
				spellEvent.ignoreWord(true);
			} else if (obj.equals(changeButton)) {
				spellEvent.replaceWord(checkText.getText(), false);
			} else if (obj.equals(changeAllButton)) {
				spellEvent.replaceWord(checkText.getText(), true);
			} else if (obj.equals(addWordButton)) {
				//if the user added the word and didn't make any changes, the re-use the misspelled word as the new word
				String inField = checkText.getText();                	
				// Suppose the invalid word is teh and the suggestion the is selected. An unchanged
				// field adds teh, while a field edited to tehh adds tehh. With no suggestions the
				// field starts as the invalid word, which is then added as typed.
				Object selObj = suggestList.getSelectedValue();
				String selected = (selObj == null) ? "" : selObj.toString ();                	                	
				String addString = (inField.equals(selected)) ? spellEvent.getInvalidWord() : inField; 
				spellEvent.addToDictionary(addString);
			} else if (obj.equals(cancelButton)) {
				spellEvent.cancel();                
			}
			fireActionEvent(e);
		}

		public void valueChanged(javax.swing.event.ListSelectionEvent e) {
			// Adjusting events are skipped. A settled selection is copied into the field, which
			// Change and Change All read.
			if (!e.getValueIsAdjusting()) {
				Object selectedValue = suggestList.getSelectedValue();
				if (selectedValue != null) {
					checkText.setText(selectedValue.toString());
				}
			}
		}

		public void addActionListener(ActionListener l) {
			EventListenerList listenerList = this.listenerList;                
			listenerList.add(ActionListener.class, l);
		}

		public void removeActionListener(ActionListener l) {
			EventListenerList listenerList = this.listenerList;                
			listenerList.remove(ActionListener.class, l);
		}

		protected void fireActionEvent(ActionEvent e) {
			// Guaranteed to return a non-null array
			Object[] listeners = listenerList.getListenerList();
			// Process the listeners last to first, notifying
			// those that are interested in this event
			for (int i = listeners.length-2; i>=0; i-=2) {
				if (listeners[i] ==  ActionListener.class) {
					((ActionListener)listeners[i+1]).actionPerformed(e);
				}
			}
		}

		public void setSpellEvent(SpellCheckEvent event) {
			// Suggestions are recased to match the invalid word. String entries are wrapped as
			// Word with cost 0 so the first entry can be read as a Word below.
			spellEvent = event;
			DefaultListModel model = new DefaultListModel();

			List suggestions = SpellCheck.matchCapitalization(event.getInvalidWord(), event.getSuggestions());
			
			for (int i = 0; i < suggestions.size(); i++) {
				Object obj = suggestions.get(i);
				if (obj instanceof String) obj = new Word((String) obj, 0);
				model.addElement(obj);
			}    
			suggestList.setModel(model);
			wrongWordLabel.setText(event.getInvalidWord());
			// With no suggestions the field holds the invalid word itself, so Change leaves the
			// text as it was.
			if (model.size() > 0) {
				suggestList.setSelectedIndex(0);
				checkText.setText(((Word) model.get(0)).getWord());
			} else {
				checkText.setText(event.getInvalidWord());
			}                
		}

	}

	/**
	 * Drops callbacks that arrive while a change is being applied.
	 */
	boolean inSpellingError = false;

	public void spellingError(SpellCheckEvent event) {
		if (inSpellingError) return;
		event.getSuggestions();
		// Worked example: startOffset 10, context position 3 and invalid word teh give start 13
		// and end 16 in the box text.
		int start = startOffset + event.getWordContextPosition();
		int end = start + event.getInvalidWord().length();
		dlg.show(event);
		// The flag is set only after the dialog returns, so it guards the text edit and the undo
		// action, not the dialog.
		inSpellingError = true;
		try {
			short res = event.getAction();
			if (res == 0) { // Ignore Once
			} else if (res == 1) { // Ignore All
			} else if (res == 2) { // Change Once				
				Paragraph newParagraph = replaceText(text.getTextBox().getParagraph(),
						new AttributedString(event.getReplaceWord()), start, end);
				// harness into undo/redo
				DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
				try {
					// With start 13 and replacement the, the caret goes to 16. The value -1 is
					// passed when the box is not being edited.
					int newSelectionPosition = 
						text.isEditing() ? start + event.getReplaceWord().length() : -1;
					// place the caret after the replaced word while editing
					ReplaceTextAction action = new ReplaceTextAction(
							docEditor, text, newParagraph, 
							newSelectionPosition, 
							newSelectionPosition,
							null);
					// A locked document swallows the change: the text stays as it is while
					// checking goes on.
					docEditor.getActionManager().perform(action);
				} catch (LockedException e) {
					// just don't do anything
				}
			} else if (res == 3) { // Change All
				// Works on the whole paragraph, not only the checked selection, and matches tokens
				// by exact, case-sensitive equality.
				String oldText = text.getTextBox().getParagraph().getText();
				Paragraph newText = replaceAllText(text.getTextBox().getParagraph(), event.getInvalidWord(),
						new AttributedString(event.getReplaceWord()));
				// harness into undo/redo
				DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

				try {
					ReplaceTextAction action = new ReplaceTextAction(
							docEditor, text, newText, 
							-1, -1, null);
					docEditor.getActionManager().perform(action);
					startOffset += countWordBefore(oldText, event.getInvalidWord(), startOffset)
							* (event.getReplaceWord().length() - event.getInvalidWord().length());
				} catch (LockedException e) {
					// just don't do anything
				}
			}
		} finally {
			inSpellingError = false;
		}
	}

	private static int countWordBefore(String content, String word, int limit) {
		StringWordTokenizer tokenizer = new StringWordTokenizer(content);
		int count = 0;
		while (tokenizer.hasMoreWords()) {
			if (tokenizer.nextWord().equals(word) && tokenizer.getCurrentWordEnd() <= limit) count++;
		}
		return count;
	}

	/**
	 * replace all instances of a word inside a paragraph with a string
	 * @param original text
	 * @param find string
	 * @param replace AttributedString
	 * @return the paragraph with replacements
	 */
	private Paragraph replaceAllText(Paragraph original, String find,
			AttributedString replace) {
		String text = original.getText();
		// push the replacements onto a stack so they don't mess our offsets
		StringWordTokenizer tokenizer = new StringWordTokenizer(text);            
		// In "teh cat teh" the matches are 0 to 3 and 8 to 11. The later one is replaced first, so
		// the earlier offsets still hold even when the replacement differs in length.
		Stack badPositions = new Stack();
		while (tokenizer.hasMoreWords()) {
			String w = tokenizer.nextWord();
			if (w.equals(find)) {
				int start = tokenizer.getCurrentWordPosition();
				int end = tokenizer.getCurrentWordEnd();
				badPositions.push(new int[] { start, end });
			}
		}
		// loop thru the stack
		Paragraph newParagraph = original;
		while (badPositions.size() > 0) {
			int[] badPosition = (int[]) badPositions.pop();
			newParagraph = replaceText(newParagraph, replace, badPosition[0], badPosition[1]);
		}
		return newParagraph;
	}

	/**
	 * insert a string inside a paragraph and replace a range in the original with another string.
	 * @param original text
	 * @param newString AttributedString
	 * @param start location
	 * @param end location
	 * @return the edited paragraph
	 */
	public static Paragraph replaceText(Paragraph original, AttributedString newString, int start, int end) {
		// An empty range returns the original unchanged, so this method cannot insert at a point.
		if (start == end) return original;
		// Edits a clone, so the original paragraph is left intact for the undo action.
		Paragraph result = (Paragraph) original.clone();
		result.delete(start, end);
		Paragraph newParagraph = new Paragraph(newString);
		// The replacement takes the style of the first replaced character, minus the misspelling
		// mark and alignment. The cast requires a mutable attribute set.
		AttributeSet attributes = original.getAttributes(start);
        ((MutableAttributeSet)attributes).removeAttribute(BasicElement.Misspelling);
        ((MutableAttributeSet)attributes).removeAttribute(StyleConstants.Alignment);
		newParagraph.setAttributes(0, newParagraph.getLength(), attributes);
		result.insert(newParagraph, start);
		return result;
	}

	public void explain(AttributedString attributed) {
		// Debug output. attributed must be non-empty, or charAt throws
		// StringIndexOutOfBoundsException.
		String plain = MiscAWT.getString(attributed);
		System.out.println("String \"" + plain + "\", last char='" + plain.charAt(plain.length()-1) + "'");
	}

	public static void updateLocale(Locale locale) {
		// Does nothing for the loaded locale. Otherwise the dictionary and shared checker are
		// dropped, and ACTIVE stays false while labels reload and canvases are rechecked. The
		// scheduled load picks its file from the stored locale preference, not from this argument.
		// The user dictionary is kept.
		if (locale.equals(dictLocale)) return;
		Strings.getDefaultStrings().setLocale(locale);
		ACTIVE = false;
		dict = null;
		dictLocale = null;
		spellCheck = null;
		noSpellingErrorsMsg = Strings.getDefaultStrings().get("SpellCheck.NoErrorsFound");        	
		ORG_STRING = Strings.getDefaultStrings().get("SpellCheck.OriginalLabel");
		WORD_STRING = Strings.getDefaultStrings().get("SpellCheck.WordLabel");
		SUG_STRING = Strings.getDefaultStrings().get("SpellCheck.SuggestionsLabel");
		CHANGE = Strings.getDefaultStrings().get("SpellCheck.ChangeButton");
		CHANGE_ALL = Strings.getDefaultStrings().get("SpellCheck.ChangeAllBUtton");
		IGNORE = Strings.getDefaultStrings().get("SpellCheck.IgnoreButton");
		IGNORE_ALL = Strings.getDefaultStrings().get("SpellCheck.IgnoreAllButton");
		ADD_WORD = Strings.getDefaultStrings().get("SpellCheck.AddWordButton");        
		CANCEL = Strings.getDefaultStrings().get("SpellCheck.CancelButton");     
		VisualCanvasPanel.checkCanvasesSpelling();
		initialize(true);
	}
	
	/**
	 * Given an incorrect word and a list of suggested replacements,
	 * match the capitalization of the suggestions to the capitalization
	 * of the incorrect word.
	 * 
	 * @param incorrectWord The incorrect word.
	 * @param suggestions a list of  String suggestions intended to replace the incorrect word.
	 * @return a new list with matching capitalization.
	 */
	public static java.util.List matchCapitalization(String incorrectWord, List suggestions) {
		// All caps wins over initial caps: TEH gives THE and Teh gives The. A word with neither
		// gets back the same list object. Converted entries become Strings, so Word costs are
		// lost; other types and empty strings pass through unchanged.
		boolean allCaps = isAllCaps(incorrectWord);
		boolean initialCaps = isInitialCaps(incorrectWord);
		if (!allCaps && !initialCaps) return suggestions;
		java.util.List newSuggestions = new ArrayList();
		Iterator iter = suggestions.iterator();
		while (iter.hasNext()) {
			Object item= iter.next();
			String suggestion;
			if (item instanceof String) {
				suggestion = (String) item;
			} else if (item instanceof Word) {
				suggestion = ((Word) item) .getWord();
			} else {
				// punt
				newSuggestions.add(item);
				continue;
			}
			if (suggestion.length() > 0) {
				if (allCaps) {
					newSuggestions.add(suggestion.toUpperCase());
				} else if (initialCaps){
					newSuggestions.add(
							"" + Character.toUpperCase(suggestion.charAt(0))
							+ suggestion.substring(1)
					);
				}
			} else {
				newSuggestions.add(suggestion);
			}
		}
		return newSuggestions;
	}

	/**
	 * Does the specified word have all of its letters capitalized?
	 *
	 * @param word the word to test.
	 * @return true if all the letters are capitalized; false, if not.
	 */
	protected static boolean isAllCaps(String word) {
		// Also true for words with no cased letters, such as 123 or an empty string, whose
		// suggestions are then uppercased.
		return word.toUpperCase().equals(word); 
	}

	/**
	 * Does the specified word have initial capitals?
	 *
	 * @param word the word to test.
	 * @return true if the first letter is capitalized; false, if not.
	 */
	protected static boolean isInitialCaps(String word) {
		if (word.length() > 0)
			return Character.isUpperCase(word.charAt(0));
		else
			return false;
	}
}
