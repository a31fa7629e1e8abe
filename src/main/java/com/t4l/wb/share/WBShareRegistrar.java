/*
 * Decides whether the share application is registered, locked or still in trial, and builds the
 * text for the registration dialog. Registration is found from registration keys in two preference
 * stores and, on Windows, from product codes in the registry. Each code is checked by isValid. The
 * answer is cached in a static field, so it is worked out once per process, and it feeds
 * isLockedDown and getText.
 */
package com.t4l.wb.share;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.prefs.PreferenceManager;
import com.t4l.registrar.Code;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.util.Strings;
import com.t4l.util.win32.registry.Registry;

import java.util.Enumeration;
import java.util.Properties;

public class WBShareRegistrar extends TrialPeriodRegistrar {
	/**
	 * A single shared instance.
	 */
	public static final WBShareRegistrar global = new WBShareRegistrar();
	
	public java.awt.image.BufferedImage getImage() { return Tech4Learning.getImage("wb/resources/regdialog.png"); }
	
	public int getApplicationVersion() { return 2; }
	public String getApplicationName() { return "WebBlender Share"; }
	public String getCompletionURL() { return "http://register.example/share.php?regcode="; }
	
	/**
	 * Cached in a private static field that only this method sets. Registration added later in the
	 * same run is therefore not seen.
	 */
	public boolean isRegistered() {
		if (registeredValue == null)
		{
			registeredValue = new Boolean(_isRegistered());
		}
		return ((Boolean)registeredValue).booleanValue();
	}

	private static Boolean registeredValue = null;

	/**
	 * The checks run in a fixed order. On Windows, a bad install returns false at once. Then the
	 * non-roaming preferences, then the hidden preferences, and on Windows last the registry.
	 */
	private boolean _isRegistered() {

		if (!isInstalledCorrectly() && OSTricks.usingWindows)
			return false;

		if (isRegistered(PreferenceManager.nonroaming))
			return true;
		if (isRegistered(PreferenceManager.hidden))
			return true;
		
		if (OSTricks.usingWindows) {
			String[] products = Registry.getSubkeys(Registry.PATH_T4L);
			for (int i = 0; i<products.length; i++){
				String application = products[i];
	
				// Tries version slots -1 through 9, eleven per product subkey. Codes of four
				// characters or fewer are skipped.
				for (int v = -1; v < 10; v++){
					String pregcode = Registry.getAppValue(application, v, Registry.VALUE_REGCODE);
					if (pregcode != null && pregcode.length() > 4){
						// The version comes from the code's third character alone; for "ABCDE"
						// that is "C", passed to Code.ordinal.
						int pversion = Code.ordinal(pregcode.substring(2, 3));
						if (isValid(application, pversion, pregcode))
							return true;
					}
				}
			}
			
			return false;
		} else
			return false;
	}
	
	/**
	 * Looks at every key ending in ".registrationKey". The text before the suffix is cut at its
	 * first dot to give the application name. Example: "paint.3.registrationKey" gives "paint.3",
	 * then "paint". The first valid code returns true.
	 */
	private boolean isRegistered(PreferenceManager manager) {
		String regsuffix = ".registrationKey";

		Properties data = manager.getData();
		Enumeration e = data.keys();
		while (e.hasMoreElements()) {
			String s = (String)e.nextElement();
			if (s.endsWith(regsuffix)) {
				String application_version = s.substring(0, s.indexOf(regsuffix));
				String application = application_version;
				if (application_version.indexOf(".")!=-1)
					application = application_version.substring(0, application_version.indexOf("."));

				String pregcode = (String)data.get(s);
				int pversion = Code.ordinal(pregcode.substring(2, 3));
				if (isValid(application, pversion, pregcode))
					return true;
			}
		}
		return false;
	}
	
	//  trial
	
	protected boolean checkForExpiring() { return isRegistered(); }
	
	/**
	 * On Windows a bad install locks the application, even when registered. Otherwise registration
	 * unlocks it, and the superclass trial rules decide the rest.
	 */
	public boolean isLockedDown() {
		if (!isInstalledCorrectly() && OSTricks.usingWindows) {
			return true;
		}
		if (isRegistered())
			return false;

		return super.isLockedDown();
	}
	
	//  can purchase
	
	public boolean isPurchasable() { return false; }
	
	
	//  text
	
    public String registrationDialogTitle() { return getApplicationName(); }
    
	/**
	 * Builds one of four messages, with blank lines between paragraphs. Both locked cases give the
	 * same expired notice. The two trial cases add the days left and two closing paragraphs, which
	 * differ only in the last one (4b or 4c).
	 */
	public String getText() {
		String appName = getApplicationName();
		int remainingDays = getDaysLeftInTrialPeriod();

		String text;
		if (isLockedDown() && !canRegister()) {
			text = Strings.getDefaultStrings().get("shareRegistrationExpiredMessage1");
			text = new StringBuffer().append(text).append("\n\n").toString();
			text =
				new StringBuffer()
					.append(text)
					.append(Strings.getDefaultStrings().get("shareRegistrationExpiredMessage2"))
					.append(" ")
					.append(appName)
					.append(" ")
					.append(Strings.getDefaultStrings().get("shareRegistrationExpiredMessage3"))
					.toString();
		} else if (isLockedDown()) {
			text = Strings.getDefaultStrings().get("shareRegistrationExpiredMessage1");
			text = new StringBuffer().append(text).append("\n\n").toString();
			text =
				new StringBuffer()
					.append(text)
					.append(Strings.getDefaultStrings().get("shareRegistrationExpiredMessage2"))
					.append(" ")
					.append(appName)
					.append(" ")
					.append(Strings.getDefaultStrings().get("shareRegistrationExpiredMessage3"))
					.toString();
		} else if (!canRegister()) {
			// One day left uses the "3a" wording; any other count, 0 included, uses "3b".
			if (remainingDays == 1) {
				text =
					new StringBuffer()
						.append(Strings.getDefaultStrings().get("shareRegistrationMessage1"))
						.append(" ")
						.append(appName)
						.append(" ")
						.append(Strings.getDefaultStrings().get("shareRegistrationMessage2"))
						.append(" ")
						.append(remainingDays)
						.append(" ")
						.append(Strings.getDefaultStrings().get("shareRegistrationMessage3a"))
						.toString();
			} else {
				text =
					new StringBuffer()
						.append(Strings.getDefaultStrings().get("shareRegistrationMessage1"))
						.append(" ")
						.append(appName)
						.append(" ")
						.append(Strings.getDefaultStrings().get("shareRegistrationMessage2"))
						.append(" ")
						.append(remainingDays)
						.append(" ")
						.append(Strings.getDefaultStrings().get("shareRegistrationMessage3b"))
						.toString();
			}

			text = new StringBuffer().append(text).append("\n\n").toString();
			text =
				new StringBuffer()
					.append(text)
					.append(Strings.getDefaultStrings().get("shareRegistrationMessage4"))
					.append(" ")
					.append(appName)
					.append(" ")
					.append(Strings.getDefaultStrings().get("shareRegistrationMessage4a"))
					.toString();
			text = new StringBuffer().append(text).append("\n\n").toString();
			text =
				new StringBuffer()
					.append(text)
					.append(Strings.getDefaultStrings().get("shareRegistrationMessage4b"))
					.append(" ")
					.append(appName)
					.append(".")
					.toString();

		} else {
			// As above, one day picks "5c" and any other count picks "5d".
			if (remainingDays == 1) {
				text =
					new StringBuffer()
						.append(Strings.getDefaultStrings().get("shareRegistrationMessage5a"))
						.append(" ")
						.append(appName)
						.append(" ")
						.append(Strings.getDefaultStrings().get("shareRegistrationMessage5b"))
						.append(" ")
						.append(remainingDays)
						.append(" ")
						.append(Strings.getDefaultStrings().get("shareRegistrationMessage5c"))
						.toString();
			} else {
				text =
					new StringBuffer()
						.append(Strings.getDefaultStrings().get("shareRegistrationMessage5a"))
						.append(" ")
						.append(appName)
						.append(" ")
						.append(Strings.getDefaultStrings().get("shareRegistrationMessage5b"))
						.append(" ")
						.append(remainingDays)
						.append(" ")
						.append(Strings.getDefaultStrings().get("shareRegistrationMessage5d"))
						.toString();
			}

			text = new StringBuffer().append(text).append("\n\n").toString();
			text =
				new StringBuffer()
					.append(text)
					.append(Strings.getDefaultStrings().get("shareRegistrationMessage4"))
					.append(" ")
					.append(appName)
					.append(" ")
					.append(Strings.getDefaultStrings().get("shareRegistrationMessage4a"))
					.toString();
			text = new StringBuffer().append(text).append("\n\n").toString();
			text =
				new StringBuffer()
					.append(text)
					.append(Strings.getDefaultStrings().get("shareRegistrationMessage4c"))
					.append(" ")
					.append(appName)
					.append(".")
					.toString();
		}

		return text;

	}
}
