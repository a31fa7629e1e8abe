package com.t4l.swing;

import com.t4l.debug.Debugger;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.UIManager;

/**
 * This class displays a dialog with some message text and buttons for the
 * user to press.
 */
public class MessageDialog
{

	//Options
	public static final int YES_NO_OPTIONS = 0;
	/**
	 * Each constant selects a label array in interpretOptions. The dialog returns an index into
	 * that array: for CANCEL_NO_YES_OPTIONS, 0 is Cancel, 1 is No and 2 is Yes.
	 */
	public static final int CANCEL_NO_YES_OPTIONS = 1;
	public static final int NO_YES_OPTIONS = 2;
	public static final int CANCEL_OK_OPTIONS = 3;
	public static final int CANCEL_CHOOSEAGAIN_CONTINUE_OPTIONS = 4;
	
	//These can be used as the "icon" argument when showing the dialog.
	public static final Icon INFORMATION_ICON = UIManager.getIcon("OptionPane.informationIcon");
	public static final Icon ERROR_ICON = UIManager.getIcon("OptionPane.errorIcon");
	public static final Icon QUESTION_ICON = UIManager.getIcon("OptionPane.questionIcon");
	public static final Icon WARNING_ICON = UIManager.getIcon("OptionPane.warningIcon");
	
	/**
	 * Display a warning with a "Don't show again" option. If that option was
	 * previously selected for the given key, the stored response is returned
	 * without showing the dialog.
	 * 
	 * @return The index of the button the user selected.
	 */
	public static int showWarningDialog(Frame owner, String text, String dontShowAgainKey) {
		// Keeps isMessageShowing true from this point until the dialog has been created.
		constructingDialog = true;
		return showDialog(
				owner,
				Strings.getDefaultStrings().getString("MessageDialog.WarningTitle"), //$NON-NLS-1$
				WARNING_ICON, 
				text, 
				null, 
				null,
				null,
				null,
				dontShowAgainKey,
				true);
	}

	/**
	 * Display a warning with the buttons described by one of the option constants.
	 * 
	 * @return The index of the button the user selected.
	 */
	public static int showWarningDialog(Frame owner, String text, int options) {
		// An unknown options value throws IllegalArgumentException before any dialog is built.
		String[] s = interpretOptions(options);
		return showDialog(
				owner,
				Strings.getDefaultStrings().getString("MessageDialog.WarningTitle"), //$NON-NLS-1$
				WARNING_ICON, 
				text, 
				null, 
				s,
				null,
				null,
				null,
				true);
	}

	/**
	 * Display a warning with the given title and the buttons described by one of the option constants.
	 * 
	 * @return The index of the button the user selected.
	 */
	public static int showWarningDialog(Frame owner, String text, String title, int options) {
		String[] s = interpretOptions(options);
		return showDialog(
				owner,
				title,
				WARNING_ICON, 
				text, 
				null, 
				s,
				null,
				null,
				null,
				true);
	}
	
	
	/**
	 * Display a question with the buttons described by one of the option constants.
	 * 
	 * @return The index of the button the user selected.
	 */
	public static int showQuestionDialog(Frame owner, String text, int options) {
		return showQuestionDialog(owner, text, options, null);
	}
	
	
	/**
	 * Display a question with the buttons described by one of the option constants.
	 * @param text The question to be asked, such as "Would you like to save your changes?"
	 * @param options The choices for the user.
	 * @param title The dialog title, or null for the default question title.
	 * @return The index of the button the user selected, or -1 if the dialog was closed.
	 */
	public static int showQuestionDialog(Frame owner, String text, int options, String title) {
		if (title == null) title = Strings.getDefaultStrings().getString("MessageDialog.QuestionTitle");
		String[] s = interpretOptions(options);
		return showDialog(
				owner,
				title,
				QUESTION_ICON, 
				text, 
				null, 
				s,
				null,
				null,
				null,
				true);
	}
	
	
	/**
	 * Display a question with the given button labels.
	 * @param text The question to be asked, such as "Would you like to save your changes?"
	 * @param options The button labels.
	 * @param title The dialog title, or null for the default question title.
	 * @return The index of the button the user selected, or -1 if the dialog was closed.
	 */
	public static int showQuestionDialog(Frame owner, String text, String[] options, String title) {
		if (title == null) title = Strings.getDefaultStrings().getString("MessageDialog.QuestionTitle");
		return showDialog(
				owner,
				title,
				QUESTION_ICON, 
				text, 
				null, 
				options,
				null,
				null,
				null,
				true);
	}
	
	/**
	 * These cached labels change only through updateLocale. interpretOptions and the show methods
	 * read the strings again on every call. WARNING_TITLE_TEXT holds the error title.
	 */
	public static String WARNING_TITLE_TEXT = Strings.getDefaultStrings().getString("MessageDialog.ErrorTitle"); //$NON-NLS-1$
	public static String YES_TEXT = Strings.getDefaultStrings().getString("MessageDialog.Yes"); //$NON-NLS-1$
	public static String NO_TEXT = Strings.getDefaultStrings().getString("MessageDialog.No"); //$NON-NLS-1$
	public static String OK_TEXT = Strings.getDefaultStrings().getString("MessageDialog.OK"); //$NON-NLS-1$
	public static String CANCEL_TEXT = Strings.getDefaultStrings().getString("MessageDialog.Cancel"); //$NON-NLS-1$
	
	/**
	 * Builds a new array on each call, so the labels follow the current locale.
	 */
	public static String[] interpretOptions(int options) {
		switch (options) {
			case YES_NO_OPTIONS:
				return new String[]{
					Strings.getDefaultStrings().getString("MessageDialog.Yes"), //$NON-NLS-1$
					Strings.getDefaultStrings().getString("MessageDialog.No"), //$NON-NLS-1$
				};
			case CANCEL_NO_YES_OPTIONS:
				return new String[]{
					Strings.getDefaultStrings().getString("MessageDialog.Cancel"), //$NON-NLS-1$
					Strings.getDefaultStrings().getString("MessageDialog.No"), //$NON-NLS-1$
					Strings.getDefaultStrings().getString("MessageDialog.Yes"), //$NON-NLS-1$
				};
				
			case NO_YES_OPTIONS:
				return new String[]{
					Strings.getDefaultStrings().getString("MessageDialog.No"), //$NON-NLS-1$
					Strings.getDefaultStrings().getString("MessageDialog.Yes"), //$NON-NLS-1$
				};
					
			case CANCEL_OK_OPTIONS:
				return new String[]{
					Strings.getDefaultStrings().getString("MessageDialog.Cancel"), //$NON-NLS-1$
					Strings.getDefaultStrings().getString("MessageDialog.OK"), //$NON-NLS-1$
				};
				
			case CANCEL_CHOOSEAGAIN_CONTINUE_OPTIONS:
				return new String[]{
					Strings.getDefaultStrings().getString("MessageDialog.Cancel"), //$NON-NLS-1$
					Strings.getDefaultStrings().getString("MessageDialog.ChooseAgain"), //$NON-NLS-1$
					Strings.getDefaultStrings().getString("MessageDialog.Continue"), //$NON-NLS-1$					
				};
				
			default:
				throw new IllegalArgumentException("Unrecognized options value: " + options + ".  " + "This should be one of the static members of MessageDialog, such as YES_NO_OPTIONS.");			
		}
	}

	/**
	 * Re-reads the cached labels after the locale changes.
	 */
	public static void updateLocale(Locale l) {
		Strings.getDefaultStrings();
		Strings.updateLocale(l);
		WARNING_TITLE_TEXT = Strings.getDefaultStrings().getString("MessageDialog.ErrorTitle"); //$NON-NLS-1$
		YES_TEXT = Strings.getDefaultStrings().getString("MessageDialog.Yes"); //$NON-NLS-1$
		NO_TEXT = Strings.getDefaultStrings().getString("MessageDialog.No"); //$NON-NLS-1$
		OK_TEXT = Strings.getDefaultStrings().getString("MessageDialog.OK"); //$NON-NLS-1$
		CANCEL_TEXT = Strings.getDefaultStrings().getString("MessageDialog.Cancel"); //$NON-NLS-1$		
	}
	
	
	/**
	 * Display an error.
	 */
	public static void showErrorDialog(Frame owner, String text) {
		showDialog(
				owner,
				Strings.getDefaultStrings().getString("MessageDialog.ErrorTitle"), //$NON-NLS-1$
				ERROR_ICON, 
				text, 
				null, 
				null,
				null,
				null,
				null,
				true);
	}

	/**
	 * Uses the cached WARNING_TITLE_TEXT, which is the error title and follows a locale change
	 * only after updateLocale.
	 */
	public static void showErrorDialog(Frame owner, String text, String scrollingPanel) {
		showDialog(
				owner,
				WARNING_TITLE_TEXT,
				ERROR_ICON, 
				text, 
				scrollingPanel, 
				null,
				null,
				null,
				null,
				true);
	}
	
	
	/**
	 * Display a warning with an "OK" button.
	 */
	public static void showWarningDialog(Frame owner, String text) {
		showWarningDialog(owner, text, false);
	}
	/**
	 * Display a warning with either an "OK" button, or "Cancel" and "OK" buttons.
	 * 
	 * @return true if the user pressed "OK" (always true when no cancel is offered).
	 */
	public static boolean showWarningDialog(Frame owner, String text, boolean offerCancel) {
		return showWarningDialog(
				owner,
				text, 
				null,
				null,
				offerCancel);
	}

	/**
	 * Display a warning with a scrolling panel.
	 * 
	 * @param text The warning text.
	 * @param scrollingPanel Content to show in a scrolling panel under the warning text.
	 */
	public static boolean showWarningDialog(Frame owner, String text, String scrollingPanel, String warningPrefKey, boolean offerCancel) {
		if (offerCancel) {
			int i = showDialog(
					owner,
					Strings.getDefaultStrings().getString("MessageDialog.WarningTitle"), //$NON-NLS-1$
					WARNING_ICON, 
					text, 
					scrollingPanel, 
					new String[]{
						Strings.getDefaultStrings().getString("MessageDialog.Cancel"), //$NON-NLS-1$
						Strings.getDefaultStrings().getString("MessageDialog.OK"),//$NON-NLS-1$
					},
					null,
					null,
					warningPrefKey,					
					true);
			// Buttons are Cancel=0 and OK=1. Cancel, or closing the window (-1), writes null under
			// the key, so a stored response is not kept after refusing.
			if (i == 1) {
				return true;
			} else {
				if (warningPrefKey != null) {
					PreferenceManager.roaming.setString("messageDialog." + warningPrefKey, null); //$NON-NLS-1$					
				}
				return false;
			}
		} else {
			showDialog(
					owner,
					Strings.getDefaultStrings().getString("MessageDialog.WarningTitle"), //$NON-NLS-1$
					WARNING_ICON, 
					text, 
					scrollingPanel, 
					new String[]{
						Strings.getDefaultStrings().getString("MessageDialog.OK"),//$NON-NLS-1$
					},
					null,
					null,
					warningPrefKey,					
					true);
			// Without a cancel button the dialog's result is ignored.
			return true;
		}
	}
	
	/**
	 * Display a message dialog.
	 */
	public static void showMessageDialog(Frame owner, String text) {
		showDialog(
				owner,
				Strings.getDefaultStrings().getString("MessageDialog.MessageTitle"), //$NON-NLS-1$
				INFORMATION_ICON, 
				text, 
				null, 
				new String[]{
					Strings.getDefaultStrings().getString("MessageDialog.OK"),//$NON-NLS-1$
				},
				null,
				null,
				null,				
				true);
	}
	
	/**
	 * Clears all of the automatic choice settings, causing every warning to be shown.
	 */
	public static void clearAutomaticResponses() {
		// Removes every key that the "messageDialog" family returns, so every warning is asked
		// again.
		Properties p = PreferenceManager.roaming.getFamily("messageDialog"); //$NON-NLS-1$
		Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			String s = e.nextElement().toString();
			PreferenceManager.roaming.remove(s);
		}
	}	
	
	/**
	 * @return true if automatic warning responses are currently defined.
	 */
	public static boolean areAutomaticResponsesDefined() {
		Properties p = PreferenceManager.roaming.getFamily("messageDialog"); //$NON-NLS-1$
		if (p.size() > 0) return true;
		return false;
	}
	
	/**
	 * Use this to display the message dialog yourself as a modal window.
	 * 
	 * @returns Which button the user selected, the stored response if one is defined for dontShowAgainKey or alwaysApplyKey, or -1 if the dialog is closed without pressing a button.
	 * @param dialogTitle Title of the dialog
	 * @param icon Icon of the dialog (as different from the Title icon), such as INFORMATION_ICON, QUESTION_ICON, ERROR_ICON, or WARNING_ICON.
	 * @param text Message that you want the user to see.  The text will automatically word wrap.
	 * @param scrollingPanel Text that goes into a scrollable panel.  This can be null to not show a scrolling panel.
	 * @param buttons Button text array.  This can be null to display OK as the only button.
	 * @param font The font of the message, or null for the default dialog font.
	 * @param alwaysApplyKey Can be non-null to display an "always apply" checkbox; if selected, the chosen button is stored under this key.
	 * @param dontShowAgainKey Can be non-null to display a "Don't show again" checkbox at the bottom of the dialog.
	 * @param makeLastButtonDefault Whether you want the last button to be the default button.  If false, no button will be the default button.
	 */
	public static int showDialog(Frame owner, String dialogTitle, final Icon icon, String text, String scrollingPanel, String[] buttons, Font font, String alwaysApplyKey, String dontShowAgainKey, boolean makeLastButtonDefault) {
		constructingDialog = true;
		return showDialog(owner, dialogTitle, icon, text, scrollingPanel, buttons, font, alwaysApplyKey, dontShowAgainKey, makeLastButtonDefault, true);
	}
	
	private static JDialog currentDialog = null;
	private static boolean constructingDialog = false;
	
	public static int showDialog(Frame owner, String dialogTitle, Icon icon, String text, String scrollingPanel, String[] buttons, Font font, String alwaysApplyKey, String dontShowAgainKey, boolean makeLastButtonDefault, boolean equalizeButtons) {
		constructingDialog = true;
		// Stored keys get the "messageDialog." prefix, matching the family name that
		// clearAutomaticResponses and areAutomaticResponsesDefined use.
		if (dontShowAgainKey != null) dontShowAgainKey = "messageDialog." + dontShowAgainKey;
		if (alwaysApplyKey != null) alwaysApplyKey = "messageDialog." + alwaysApplyKey;
		
		// The don't-show-again key is checked before the always-apply key. A stored response is
		// returned without showing anything. With no roaming preferences, the dialog is always
		// shown.
		if (dontShowAgainKey != null && PreferenceManager.roaming != null && PreferenceManager.roaming.isDefined(dontShowAgainKey)) {
			constructingDialog = false;
			return PreferenceManager.roaming.getInt(dontShowAgainKey, -1);			
		} else if (alwaysApplyKey != null && PreferenceManager.roaming != null && PreferenceManager.roaming.isDefined(alwaysApplyKey)) {
			constructingDialog = false;
			return PreferenceManager.roaming.getInt(alwaysApplyKey, -1);			
		}
		
		// A one-element array lets the listener write the result. It stays -1 when the window is
		// closed without pressing a button.
		final int[] returnValue = new int[1];			
		final JDialog dialog;
		// While a modal message is open, the new dialog is owned by it so it appears above it.
		// Debug runs print where this happened.
		if (currentDialog != null && currentDialog.isModal()) {
			dialog = new JDialog(currentDialog, dialogTitle, true);
			if (Debugger.isDebugging()) { 
				System.err.println("Showing a message while another message is showing.");//$NON-NLS-1$
				Thread.dumpStack();
			}
		} else {
			dialog = new JDialog(owner,
				dialogTitle, true);
		}
			
		// A single static slot tracks the open dialog. A nested call replaces it, and the previous
		// dialog is restored after the modal display returns if it is still showing.
		final JDialog previousDialog = currentDialog;
		currentDialog = dialog;
		constructingDialog = false;
		
		returnValue[0] = -1;
		
		ActionListener buttonListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JButton b = (JButton)e.getSource();
				Container c = b.getParent();
				int i = 0;
				// Only JButton siblings are counted, so the spacer panel in the button row does
				// not shift the index. The result matches the position in the buttons array.
				for (int a = 0; a < c.getComponentCount(); a++) {
					Component c2 = c.getComponent(a);
					if (c2 instanceof JButton) {
						if (c2 == b) {
							returnValue[0] = i;
						} else {
							i++;
						}
					}
				}	
				// Hiding the modal dialog makes setVisible(true) below return.
				dialog.setVisible(false);
			}
		};
		
		MessagePanel mp = new MessagePanel(icon, text, scrollingPanel, font, alwaysApplyKey, dontShowAgainKey, buttons, makeLastButtonDefault, buttonListener, equalizeButtons);
		dialog.getContentPane().add(mp);
		mp.updateDefaultButton(dialog.getRootPane());
		
		dialog.pack();
		dialog.pack();
		// An iconified owner is restored so the dialog can be placed relative to a visible frame.
		if (owner != null && owner.getState() == Frame.ICONIFIED) {
			owner.setState(java.awt.Frame.NORMAL);
		}
		dialog.setLocationRelativeTo(owner);
		dialog.setResizable(false);

		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.getContentPane().repaint();
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException exc) {}
				
		// Blocks here until a button hides the dialog or the user closes it.
		dialog.setVisible(true);

		currentDialog = (previousDialog != null && previousDialog.isVisible()) ? previousDialog : null;
		// Choices are saved only when a button was pressed. "Don't show again" and "Always apply"
		// store the chosen index.
		if (returnValue[0] != -1) {
			if (dontShowAgainKey != null) {
				if (mp.isDontShowAgainSelected()) {
					PreferenceManager.roaming.setInt(dontShowAgainKey, returnValue[0]);			
				}						
			}
			if (alwaysApplyKey != null) {
				if (mp.isAlwaysApplySelected()) {
					PreferenceManager.roaming.setInt(alwaysApplyKey, returnValue[0]);
				}
			}
		}
		
		return returnValue[0];
	}

	/**
	 * True from the start of showDialog until the modal display returns.
	 */
	public static boolean isMessageShowing() {
		if (constructingDialog || currentDialog != null) {
			return true;
		}
		return false;
	}
}
