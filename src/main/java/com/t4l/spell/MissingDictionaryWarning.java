/*
 * Shows the localized missing-dictionary warning, with no parent window, when run; the loader
 * passes itself in after a failed load.
 */
package com.t4l.spell;

import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

/** run to report missing dictionaries */
final class MissingDictionaryWarning implements Runnable {
	final DictionaryLoader loader;
	MissingDictionaryWarning(final DictionaryLoader loader) {
		this.loader = loader;
	}
	public void run() {
		MessageDialog
		.showWarningDialog(null, Strings.getDefaultStrings().get("SpellCheck.MissingDictionary"));
	}
}
