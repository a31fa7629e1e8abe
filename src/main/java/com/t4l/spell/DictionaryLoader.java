/*
 * Picks a dictionary file from the preferred locale, loads it into the shared static state of
 * SpellCheck and switches spell checking on. The locale comes from roaming preferences, or from
 * the JVM locale when preferences are absent or hold the default marker. If loading fails, the
 * error is logged, and a warning dialog is queued only when the configured media directory exists
 * and is readable. In every case the load time is printed and canvases are asked to recheck
 * spelling.
 */
package com.t4l.spell;

import com.t4l.SystemConfiguration;
import com.t4l.error.ErrorManager;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.io.UnsupportedFileException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.StartupDialogManager;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.io.File;
import java.util.Locale;

/** Job manager-compatible threading class for loading dictionaries */
final class DictionaryLoader implements Runnable {
	public void run() {
		long startTime = System.currentTimeMillis();
		// get the dictionary
		try {
			File dictDir = MiscIO.getMediaDirectory("Dictionaries");
			File file = null;
			String locale = null;
			// With no roaming preferences the default marker is used, which is then replaced by
			// the JVM locale's key.
			if (PreferenceManager.roaming == null) {
				locale = Strings.LOCALE_DEFAULT;
			} else {
				locale = PreferenceManager.roaming.getString(
						Strings.LOCALE_KEY, Strings.LOCALE_DEFAULT);
			}
			if (locale == null || locale.equals(Strings.LOCALE_DEFAULT)) {
				locale = Strings.LocaleToKey(Strings.DEFAULT_JVM_LOCALE);
			}
			// Only four keys are matched; any other key, such as a French JVM locale, loads
			// en_US.dic while dictLocale is still built from that key.
			if (locale.equals(Strings.LOCALE_ENGLISH)) {
				file = new File(dictDir, "en_US.dic");
			} else if (locale.equals(Strings.LOCALE_ENGLISH_UK)) {
				file = new File(dictDir, "en_UK.dic");
			} else if (locale.equals(Strings.LOCALE_POLISH)) {
				file = new File(dictDir, "pl.dic");
			} else if (locale.equals(Strings.LOCALE_SPANISH)) {
				file = new File(dictDir, "es.dic");
			} else {
				// default
				file = new File(dictDir, "en_US.dic");
			}

			// ACTIVE is set only after dict and dictLocale are assigned; if getDict throws, none
			// of the three changes.
			SpellCheck.dict = SpellCheck.getDict(file);
			SpellCheck.dictLocale = new Locale(locale);
			SpellCheck.ACTIVE = true;

		} catch (Exception e) {     	
			boolean showError = true;
			File mediaDir = new BetterFile(SystemConfiguration.mediaDirectory);
			// A missing or unreadable media directory suppresses the dialog, but both errors are
			// still logged.
			showError =
				(mediaDir != null && mediaDir.exists() && mediaDir.canRead());
			Exception dictError = new UnsupportedFileException(
					Strings.getDefaultStrings().get("SpellCheck.MissingDictionary")
			);
			if (showError) {
				StartupDialogManager
					.runDialog(new MissingDictionaryWarning(this));
			}
			ErrorManager.println(dictError);
			ErrorManager.println(e);
		}
		// Reached on success and on failure; after a failure dictLocale keeps its earlier value,
		// which may be null.
		long endTime = System.currentTimeMillis();
		System.out.println("Spell Checker Dictionary ("
				+ SpellCheck.dictLocale + ") Loaded: " 
				+ (endTime-startTime)
				+ "ms");
		VisualCanvasPanel.checkCanvasesSpelling();
	}
}
