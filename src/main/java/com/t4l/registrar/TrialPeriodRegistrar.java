package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.util.win32.registry.Registry;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JFrame;

/**
 * A Registrar that implements a trial period.  The length of the evaluation
 * period (in days) defaults to 30, may be changed by a "trial.txt" resource,
 * and is capped at 120.<p>
 **/
abstract public class TrialPeriodRegistrar extends Registrar {

   /**
	* A flag that is set to true iff the registration information was found and
	* was valid.
    **/
   private boolean registered = false;

   /**
	* A flag that is set to true iff the trial period has expired.  Note that
	* this information is irrelevant if the app is registered.
    **/
   private boolean isTrialPeriodExpired = true;

   /**
	* A flag that is used to ensure that we only check for initialization once.
    **/
   private boolean isInitialized = false;

   /**
	* The number of days left in the evaluation period.
    **/
   private long daysInTrialPeriod;

   /**
	* A flag that is set to true iff the app was correctly recorded as having
	* been installed correctly.
    **/
   private boolean installedCorrectly = false;

   /**
	* The registration code.
    **/
   private String regCode = null;

   /**
	* Constructs a TrialPeriodRegistrar and checks the information to see if
	* this app is registered or not.
    **/
   protected TrialPeriodRegistrar() {
	  initialize();
   } // TrialPeriodRegistrar()


   /**
	* Returns true iff the installer recorded the fact that the software was
	* installed.
    **/
   public boolean isInstalledCorrectly() {
	  return installedCorrectly;
   } // isInstalledCorrectly()


   /**
	* For easy debugging.
    **/
   int debugLevel = 0;

   /**
	* The host window of this dialog.  It is used as the parent of warning
	* dialogs.
    **/
   JFrame host;

   /**
	* Initializes this object.
    **/
   private void initialize() {
	  if (Debugger.isDebugging())
		 debugLevel++;

	  if (!isInitialized) {

		 String appName = getApplicationName();
		 Date today =  new Date();
		 Date date1 = today;
		 Date date2 = today;
		 Date date3 = today;
		 Date installedDate = today;

		 // Get the install date
		 if (OSTricks.usingWindows) {

			// Was the application installed correctly?
			installedCorrectly = Registry.appExists(appName);

			// Try to get the install time from registry
			String regdat = Registry.getAppValue(appName, getApplicationVersion(), Registry.VALUE_INSTALL_DATE);

			if (regdat != null) {
			   try {
				  SimpleDateFormat sdf = new SimpleDateFormat("M.d.yyyy");
				  Date parsedDate = sdf.parse(regdat);
				  if (parsedDate != null)
					 installedDate = parsedDate;
			   } // try
			   catch (ParseException pe) {
				  if (debugLevel > 0) {
					 System.out.println(new StringBuffer()
							.append("Registrar: Windows Registry failed to parse the install date of \"")
							.append(regdat)
							.append("\"")
							.toString());
				  } // if
			   } // catch
			} // if

			else {
			   if (debugLevel > 0) {
				  System.out.println("Registrar: Windows Registry had no install date.");
			   } // if
			} // else

		 } // if
		 else if (OSTricks.usingMac) {
			File file = MiscIO.findFile("InstallDate.pref", null);

			if (debugLevel > 0) {
			   if (file == null)
				  System.out.println("Registrar: no file \"InstallDate.pref\" was found.");
			   else
				  System.out.println(new StringBuffer()
						 .append("Registrar: reading file (")
						 .append(file.getAbsolutePath())
						 .append(") exists = ")
						 .append(file.exists())
						 .append(" canRead = ")
						 .append(file.canRead())
						 .toString());
			} // if

			try {
			   if (file != null && file.exists()) {
				  String fileContents = MiscIO.readFile(file).toString();
				  if (debugLevel > 0) {
					 System.out.println(new StringBuffer()
							.append("Registrar: parsing \"")
							.append(fileContents)
							.append("\"")
							.toString());
				  } // if

				  StringTokenizer tokenizer = new StringTokenizer(fileContents, ". \t");

				  // Note here that the file has month, then day
				  String monthString = tokenizer.nextToken().trim();
				  String dayString = tokenizer.nextToken().trim();
				  String yearString = tokenizer.nextToken().trim();

				  int day = -1;
				  int month = -1;
				  int year = -1;

				  try {
					 day = Integer.parseInt(dayString);
					 month = Integer.parseInt(monthString);
					 year = Integer.parseInt(yearString);
				  } // try
				  catch (NumberFormatException e) {
					 ErrorManager.println(e);
				  } // catch

				  // A month of 13 is treated as invalid
				  if (month == 13) {
					 month = -1;
				  } // if

				  if (day > 0 && month > 0 && year > 0) {

					 // Java months start at 0
					 GregorianCalendar calendar = new GregorianCalendar(year, month-1, day);
					 installedDate = calendar.getTime();
					 installedCorrectly = true;
				  } // if
				  else
					 installedDate = today;
			   } // if
			   else
				  installedDate = today;
			} // try
			catch (Exception e) {
			   if (debugLevel > 0)
				  ErrorManager.println(e);
			   installedDate = today;
			} // catch
		 } // else if

		 if (debugLevel > 0) {
			System.out.println(new StringBuffer()
				   .append("Registrar: installed correcty = ")
				   .append(installedCorrectly)
				   .append(", date = ")
				   .append(installedDate)
				   .toString());
		 } // if

		 boolean suspicious = false;

		 String prefKey = new StringBuffer()
				.append(appName)
				.append(getApplicationVersion())
				.append(".trial.started")
				.toString();

		 if (PreferenceManager.protectedManager != null) {
			date1 = PreferenceManager.protectedManager.getDate(prefKey, today);
			if (debugLevel > 0) {
			   System.out.println(new StringBuffer()
					  .append("Registrar: roaming preferences mentioned this date: ")
					  .append(date1)
					  .toString());
			} // if
		 } // if
		 else {
			suspicious = true;
		 } // else

		 if (PreferenceManager.nonroaming != null) {
			date2 = PreferenceManager.nonroaming.getDate(prefKey, today);
			if (debugLevel > 0) {
			   System.out.println(new StringBuffer()
					  .append("Registrar: nonroaming preferences mentioned this date: ")
					  .append(date2)
					  .toString());
			} // if
		 } // if
		 else {
			suspicious = true;
		 } // else

		 if (PreferenceManager.hidden != null) {
			date3 = PreferenceManager.hidden.getDate(prefKey, today);
			if (debugLevel > 0) {
			   System.out.println(new StringBuffer()
					  .append("Registrar: hidden preferences mentioned this date: ")
					  .append(date3)
					  .toString());
			} // if
		 } // if
		 else {
			suspicious = true;
		 } // else

		 // Warn if some data is missing
		 if (suspicious)
			System.err.println("TrialPeriodRegistrar: Warning: part of the information used to collect and store trial period information is missing.");


		 // Take the earliest date found
		 Date earliest = today;
		 if (date1.compareTo(earliest) < 0)
			earliest = date1;
		 if (date2.compareTo(earliest) < 0)
			earliest = date2;
		 if (date3.compareTo(earliest) < 0)
			earliest = date3;
		 if (installedDate.compareTo(earliest) < 0)
			earliest = installedDate;

		 // Store the earliest date in every available preference set
		 if (PreferenceManager.protectedManager != null) {
			PreferenceManager.protectedManager.setDate(prefKey, earliest);
			PreferenceManager.protectedManager.save();
		 } // if

		 if (PreferenceManager.nonroaming != null) {
			PreferenceManager.nonroaming.setDate(prefKey, earliest);
			PreferenceManager.nonroaming.save();
		 } // if

		 if (PreferenceManager.hidden != null) {
			PreferenceManager.hidden.setDate(prefKey, earliest);
			PreferenceManager.hidden.save();
		 } // if


		 if (debugLevel > 0) {
			System.out.println(new StringBuffer()
				   .append("Registrar: final installed date = ")
				   .append(earliest)
				   .toString());
		 } // if


		 long totalDaysInTrialPeriod = 30;

		 // Cached class reference used to locate the trial.txt resource
		 Class cls = trialPeriodRegistrarClass;
		 if (cls == null) {
			 try {
				cls = Class.forName("com.t4l.registrar.TrialPeriodRegistrar");
			 }
			 catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			 }
             trialPeriodRegistrarClass = cls;
		 }
		 URL url = cls.getResource("trial.txt");

		 if (url != null) {
			InputStream stream = null;
			try {
			   stream = url.openStream();

			   BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			   String line = reader.readLine();

			   String condensed = getApplicationName();

			   int spaceIndex;

			   // reduce spaces
			   while (condensed.indexOf(' ') != -1) {
				  spaceIndex = condensed.indexOf(' ');
				  condensed = new StringBuffer()
						 .append(condensed.substring(0, spaceIndex))
						 .append(condensed.substring(spaceIndex+1))
						 .toString();
			   } // while

			   while (line != null) {
				  StringTokenizer tokenizer = new StringTokenizer(line);
				  line = tokenizer.nextToken();
				  try {
					 if (line.equalsIgnoreCase(condensed)) {
						line = tokenizer.nextToken();
						totalDaysInTrialPeriod = Integer.parseInt(line);
					 } // if
					 else { // Default (no name) match
						totalDaysInTrialPeriod = Integer.parseInt(line);
					 } // else
				  } // try
				  catch (NumberFormatException e) {
					 // This is okay.
				  } // catch

				  line = reader.readLine();
			   } // while loop

			} // try
			catch (Exception e) {
			   System.err.println("An error occurred while parsing the modified trial period length.  The default trial period length will be used insteand.");
			   ErrorManager.println(e);
			} // catch

			if (stream != null) {
			   try {
				  stream.close();
			   } // try
			   catch (IOException ignore) {
			   } // catch
			} // if
		 } // if


		 if (debugLevel > 0) {
			System.out.println(new StringBuffer()
				   .append("Registrar: total days in trial period = ")
				   .append(totalDaysInTrialPeriod)
				   .toString());
		 } // if


		 if (totalDaysInTrialPeriod > 120) {
			System.err.println(new StringBuffer()
							 .append("TrialPeriodRegistrar: Warning: the request number of days in this trial period was ")
							 .append(totalDaysInTrialPeriod)
							 .append(".")
							 .append("  The maximum number of days in a trial period is 120.")
							 .toString());
			totalDaysInTrialPeriod = 120;
		 } // if

		 long ms = totalDaysInTrialPeriod * 24 * 60 * 60 * 1000;
		 long daysPassed = (int)((today.getTime() - earliest.getTime()) / (24 * 60 * 60 * 1000));
		 daysInTrialPeriod = totalDaysInTrialPeriod - daysPassed;
		 isTrialPeriodExpired = ((earliest.getTime() + ms) < today.getTime());

		 if (debugLevel > 0) {
			System.out.println(new StringBuffer()
				   .append("Registrar: is trial period expired = ")
				   .append(isTrialPeriodExpired)
				   .toString());
		 } // if

		 registered = checkRegistration(appName);

		 isInitialized = true;
	  } // if

   } // initialize()



   /**
	* Checks to see if this product is registered, looking in the Windows
	* registry and the preferences, and falling back to the codes of other
	* products.
    **/
   protected boolean checkRegistration(String appName) {

	  boolean registered = false;

	  // The key used in registration is the application name appended
	  // with the version.  This allows several versions of the software
	  // to be run simultaneously without fear of registration mix-ups.
	  String key = new StringBuffer()
			.append(appName)
			.append(getRegistrationKey())
			.toString();

	  // The registration code
	  String s = null;

	  // First, check the registry
	  if (OSTricks.usingWindows) {
		 s = Registry.getAppValue(getApplicationName(), getApplicationVersion(), Registry.VALUE_REGCODE);

		 if (debugLevel > 0) {
			System.out.println(new StringBuffer()
				   .append("Registrar: Windows Registry reg code = \"")
				   .append(s)
				   .append("\"")
				   .toString());
		 } // if

		 if (isValid(getApplicationName(), getApplicationVersion(), s)) {
			registered = true;
		 } // if
		 else {
			s = null;
		 } // else
	  } // if

	  // Now check for non-roaming consistency
	  if (!registered && PreferenceManager.nonroaming != null) {

		 s = PreferenceManager.nonroaming.getString(key, "");
		 if (debugLevel > 0) {
			System.out.println(new StringBuffer()
				   .append("Registrar: nonroaming reg code = \"")
				   .append(s)
				   .append("\"")
				   .toString());
		 } // if

		 if (isValid(getApplicationName(), getApplicationVersion(),s)) {
			registered = true;
		 } // if
		 else { //See if another version of the same app is registered...
			Properties props = PreferenceManager.nonroaming.getFamily(appName);
			Enumeration e = props.keys();

			while (e.hasMoreElements()) {
			   Object keyObj = e.nextElement();
			   if (keyObj instanceof String) {
				  String keyS = (String) keyObj;

				  if (keyS.indexOf("registrationKey") != -1) {
					 String preference = PreferenceManager.nonroaming.getString(keyS, "");
					 if (isValid(getApplicationName(), getApplicationVersion(), preference)) {
						registered = true;
						s = preference;
					 } // if
				  } // if
			   } // if
			} // while

			if (!registered)
			   s = null;
		 } // else
	  } // if

	  // Now check for roaming consistency
	  if (!registered && PreferenceManager.protectedManager != null) {
		 s = PreferenceManager.protectedManager.getString(key, "");

		 if (debugLevel > 0) {
			System.out.println(new StringBuffer()
				   .append("Registrar: roaming reg code = \"")
				   .append(s)
				   .append("\"")
				   .toString());
		 } // if

		 if (isValid(getApplicationName(),getApplicationVersion(), s)) {
			registered = true;
		 } // if
		 else { //See if another version of the same app is registered...
			Properties props = PreferenceManager.protectedManager.getFamily(appName);
			Enumeration e = props.keys();

			while (e.hasMoreElements()) {
			   Object keyObj = e.nextElement();
			   if (keyObj instanceof String) {
				  String keyS = (String) keyObj;

				  if (keyS.indexOf("registrationKey") != -1) {
					 String preference = PreferenceManager.protectedManager.getString(keyS, "");
					 if (isValid(getApplicationName(), getApplicationVersion(), preference)) {
						registered = true;
						s = preference;
					 } // if
				  } // if
			   } // if
			} // while

			if (!registered)
			   s = null;
		 } // else
	  } // if

	  regCode = s;

	  if (s != null) {
		 if (PreferenceManager.protectedManager != null) {
			PreferenceManager.protectedManager.setString(key, s);
			boolean saved = PreferenceManager.protectedManager.save();
			if (debugLevel > 0) {
			   System.out.println(new StringBuffer()
					  .append("Registrar: saved reg code into roaming prefs (")
					  .append(saved)
					  .append(")")
					  .toString());
			} // if
		 } // if

		 if (PreferenceManager.nonroaming != null) {
			PreferenceManager.nonroaming.setString(key, s);
			boolean saved = PreferenceManager.nonroaming.save();
			if (debugLevel > 0) {
			   System.out.println(new StringBuffer()
					  .append("Registrar: saved reg code into nonroaming prefs (")
					  .append(saved)
					  .append(")")
					  .toString());
			} // if
		 } // if

		 if (OSTricks.usingWindows && s != null) {
			try {
			   Registry.putAppValue(getApplicationName(), getApplicationVersion(), Registry.VALUE_REGCODE, s);
			   if (debugLevel > 0) {
				  System.out.println("Registrar: saved reg code into Windows registry");
			   } // if
			} // try
			catch (Exception ignore) {
			} // catch
		 } // if
	  } // if

	  if (registered) {
		 if (debugLevel > 0)
			System.out.println("Registrar: registration appears valid/successful");
		 return registered;
	  } // if
	  else {
		 return checkBundleRegistration(appName);
	  } // else

   } // checkRegistration()


   /**
    * Returns true iff the serial registration number appears valid.
	* This protected method can be overriden to allow for versioned
	* registration codes.
    *
    * @param code the registration code
    * @return true iff the code appears valid and the returned status message
    * indicates that the registration number is okay
    **/
   protected static boolean isValid(String name, int version, String code) {
	  if (code == null)
		 return false;
	  String error = Code.checkCode(name, version, code);

	  boolean valid = (error == null);
	  return valid;
   } // isValid()


   /**
	* Each trial period registrar needs to implement the
	* getApplicationVersion() method.
	*
	* @see Registrar#getApplicationVersion()
	* @return the version of this product
    **/
   abstract public int getApplicationVersion();


   /**
    * The text that will be displayed in a dialog box describing the current
    * state of the registration.
    **/
   public String getText() {
	  String text;
	  String appName = getApplicationName();
	  int remainingDays = getDaysLeftInTrialPeriod();
	  if (isLockedDown() && !canRegister()) {
		 if (isExpiredLicense())
			text = Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
		 else
			text = Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiredMessage1");
		 text += new StringBuffer().append("\n").append("\n").toString();
		 text += new StringBuffer()
			   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiredMessage2Locked"))
			   .append(" ")
			   .append(appName)
			   .append(".")
			   .toString();
	  } // if
	  else if (isLockedDown()) {
		 if (isExpiredLicense())
			text = Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
		 else
			text = Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiredMessage1");
		 text += new StringBuffer().append("\n").append("\n").toString();
		 text += new StringBuffer()
			   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiredMessage2"))
			   .append(" ")
			   .append(appName)
			   .append(".")
			   .toString();
	  } // else if
	  else {
		 if (!canRegister()) {
			// The preferences cannot be written to.
			if (remainingDays == 1) {
			   text = new StringBuffer()
				   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.RemainingMessage1"))
				   .append(" ")
				   .append(appName)
				   .append(" ")
				   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.RemainingMessage2"))
				   .append(" ")
				   .append(remainingDays)
				   .append(" ")
				   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.RemainingMessage3Singular"))
				   .toString();
			} // if
			else {
			   text = new StringBuffer()
				   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.RemainingMessage1"))
				   .append(" ")
				   .append(appName)
				   .append(" ")
				   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.RemainingMessage2"))
				   .append(" ")
				   .append(remainingDays)
				   .append(" ")
				   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.RemainingMessage3Plural"))
				   .toString();
			} // else
			text += new StringBuffer().append("\n").append("\n").toString();
			text += new StringBuffer()
				   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ClickToEvaluate1"))
				   .append(" ")
				   .append(appName)
				   .append(".")
				   .toString();
			text += new StringBuffer().append("\n").append("\n").toString();
			text += new StringBuffer()
				   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ClickToEvaluate2Locked"))
				   .append(" ")
				   .append(appName)
				   .append(".")
				   .toString();
		 } // if
		 else {
			if (remainingDays == 1) {
			   text = new StringBuffer()
				   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.RemainingMessage1"))
				   .append(" ")
				   .append(appName)
				   .append(" ")
				   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.RemainingMessage2"))
				   .append(" ")
				   .append(remainingDays)
				   .append(" ")
				   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.RemainingMessage3Singular"))
				   .toString();
			} // if
			else {
			   text = new StringBuffer()
				   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.RemainingMessage1"))
				   .append(" ")
				   .append(appName)
				   .append(" ")
				   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.RemainingMessage2"))
				   .append(" ")
				   .append(remainingDays)
				   .append(" ")
				   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.RemainingMessage3Plural"))
				   .toString();
			} // else
			text += new StringBuffer().append("\n").append("\n").toString();
			text += new StringBuffer()
				   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ClickToEvaluate1"))
				   .append(" ")
				   .append(appName)
				   .append(".")
				   .toString();
			text += new StringBuffer().append("\n").append("\n").toString();
			text += new StringBuffer()
				   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ClickToEvaluate2"))
				   .append(" ")
				   .append(appName)
				   .append(".")
				   .toString();
		 } // else
	  } // else

	  return text;
   } // getText()


   /**
	* Returns the number of days left in the trial period.  The stored value
	* may be negative, but the returned value never is.
	*
	* @return the number of days left in the trial period (>= 0)
    **/
   public int getDaysLeftInTrialPeriod() {
	  return (int)Math.max(0, daysInTrialPeriod);
   } // getDaysLeftInTrialPeriod()


   /**
    * Registers this product if the specified serialNumber passes the
    * authentication check.  This method may/should do more than just
    * authentication checks, however.
    *
    * @param serialNumber a case-insensitive serial number
    * @param name         the product name
    * @param commit       if this is true, then the application will actually
    * be registered -- a value of false simply checks the serial number
    * @return null if the serial number is correct (belongs to this product),
    * otherwise a string describing the authentication error.
    **/
   public String register(String serialNumber, String name, boolean commit) {
	 serialNumber = normalize(serialNumber); 
	  
	  String error = Code.checkCode(getApplicationName(), getApplicationVersion(), serialNumber);
	  boolean success = (error == null);
	  
	  // If this is a valid type 'M' code, check to see if the code is good online.
	  if (success) {
      String typeChar = serialNumber.substring(3, 4).toUpperCase();
      if (typeChar.charAt(0) >= 'M') {
        try {
          int daysLeft = checkExpiringServer(serialNumber);
          if (daysLeft <= 0) {
            success = false;
    				error = Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
          }
        } catch(Throwable ignore) {}
      }    
  	  }

	  if (success != registered && commit) {
		 String key = new StringBuffer().append(getApplicationName()).append(getRegistrationKey()).toString();
		 String keyVersion = new StringBuffer().append(getApplicationName()).append(".registrationVersion").toString();
		 String keyDate = new StringBuffer().append(getApplicationName()).append(".registrationDate").toString();

		 if (PreferenceManager.protectedManager != null) {
			PreferenceManager.protectedManager.setString(key, serialNumber);
			PreferenceManager.protectedManager.setInt(keyVersion, getApplicationVersion());
			PreferenceManager.protectedManager.setDate(keyDate, new Date());
			PreferenceManager.protectedManager.save();
		 } // if

		 if (PreferenceManager.nonroaming != null) {
			PreferenceManager.nonroaming.setString(key, serialNumber);
			PreferenceManager.nonroaming.setInt(keyVersion, getApplicationVersion());
			PreferenceManager.nonroaming.setDate(keyDate, new Date());
			PreferenceManager.nonroaming.save();
		 } // if


		 if (OSTricks.usingWindows) {
			try {
			   Registry.putAppValue(getApplicationName(), getApplicationVersion(), Registry.VALUE_REGCODE, serialNumber);
			   Registry.putAppValue(getApplicationName(), getApplicationVersion(), Registry.VALUE_VERSION, new StringBuffer()
							   .append(getApplicationVersion())
							   .toString());
			} // try
			catch (Exception ignore) {
			} // catch
		 } // if
		 registered = success;
	  } // if

	  return error;
   } // register()


   /**
	* Retrieves the code for this application, localized.
	*
	* @see Registrar#getCode()
	* @return the code for this application
    **/
   public String getCode() {
	  return getCode(true);
   } // getCode()


   /**
	* Retrieves the code for this application, optionally localized.
	*
	* @see Registrar#getCode(boolean)
	* @param localized true iff this method should return a localized string
	* @return the code for this application
    **/
   public String getCode(boolean localized) {
	  return getCode(getApplicationName(), getApplicationVersion(), localized);
   } // getCode()


   /**
	* Retrieves the registration code for the given version of the app, or,
	* if no valid code is found and localized is true, the localized
	* evaluation version text.
	*
	* @return the code for an installed product
    **/
   public static String getCode(String applicationName, int version, boolean localized) {
	  String key = new StringBuffer().append(applicationName).append(getRegistrationKey(version)).toString();
	  String code = null;

	  if (PreferenceManager.protectedManager != null)
		 code = PreferenceManager.protectedManager.getString(key, null);

	  if (code == null && PreferenceManager.nonroaming != null)
		 code = PreferenceManager.nonroaming.getString(key, null);

	  if (code == null && OSTricks.usingWindows)
		 code = Registry.getAppValue(applicationName, version, Registry.VALUE_REGCODE);

	  if (code != null && code.length() == 0)
		 code = null;

	  if (code != null && !isValid(applicationName, version, code))
		 code = null;

	  if (localized && code == null)
		 return Strings.getDefaultStrings().get("TrialPeriodRegistrar.EvaluationVersionCode");
	  else
		 return code;

   } // getCode()


   /**
	* Returns the key that is used for getting/setting the registration key.
    **/
   private String getRegistrationKey() {
	  return getRegistrationKey(getApplicationVersion());
   } // getRegistrationKey()


   /**
	* Returns the key that is used for getting/setting the registration key.
    **/
   private static String getRegistrationKey(int version) {
	  return new StringBuffer().append(".").append(version).append(".registrationKey").toString();
   } // getRegistrationKey()


   /**
	* Specifies the host window of the dialog box when/if it is displayed.  The
	* host window is the parent of the dialog box if it's displayed.
	*
	* @param host the frame that hosts the dialog box
    **/
   public void setHost(JFrame host) {
	  this.host = host;
   } // setHost()


    
   /*
	 * Override Registrar to add the trial period check.
	 *
	 *
	 * @see Registrar#isRegistered()
	 * @return true iff the application has been registered
   */
   public boolean isRegistered() {
	  return isRegistered(null);
   } // isRegistered()


   /**
	* Returns true iff this software is registered now.
	*
	* @param host the host window, used for warnings/errors.
	* @see Registrar#isRegistered(JFrame)
	* @return true iff the application has been registered
    **/
   public boolean isRegistered(JFrame host) {
	  setHost(host);
    
	  // Make sure the app was installed correctly
	  if (!isInstalledCorrectly() && OSTricks.usingWindows) {
		 return false;
	  } // if
	  // Check whether an expiring license is still valid
     registered= checkForExpiring();
	   return registered;
    } // isRegistered()
	

   /**
    * Returns true iff this application can register itself provided it has been
    * successfully verified, that is, iff the preferences can be written.
    **/
   public boolean canRegister() {
	  if (PreferenceManager.nonroaming != null && PreferenceManager.nonroaming.canWrite())
		 return true;
	  if (PreferenceManager.protectedManager != null && PreferenceManager.protectedManager.canWrite())
		 return true;
	  return false;
   } // canRegister()


   /**
	* Shows the registration dialog box.  The splashScreen is closed before an
	* installation error is shown.
	*
	* @param splashScreen the splash screen
	* @param host the main window for the product, which is used as the host
	* for the dialog box
    **/
   public void showDialog(Window splashScreen, JFrame host) {
	  if (!isInstalledCorrectly() && OSTricks.usingWindows) {
		 String appName = getApplicationName();
		 if (splashScreen != null)
			splashScreen.dispose();
		 MessageDialog.showErrorDialog(host, new StringBuffer().append(appName).append(" ")
								   .append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.InstalledIncorrectlyMessage"))
								   .append(" ")
								   .append(appName)
								   .append(".").toString());
	  } // if
	  else {
		 super.showDialog(splashScreen, host);
	  } // else
   } // showDialog()


   /**
	* Returns true iff this application is locked.
	*
	* @see Registrar#isLockedDown()
	* @return true iff the application is locked down
    **/
   public boolean isLockedDown() {
	  if (!isInstalledCorrectly() && OSTricks.usingWindows) {
		 return true;
	  } // if
	  else if (registered) {
		 return false;
	  } // else if
	  else {
		 return isTrialPeriodExpired;
	  } // else
   } // isLockedDown()


   /**
	* Checks to see if this product is registered.  This method examines all
	* registration codes stored for any product, so a code entered for one
	* app may register another.
    **/
   protected boolean checkBundleRegistration(String appName) {

	  boolean registered = false;

	  // The key used in registration is the application name appended
	  // with the version.  This allows several versions of the software
	  // to be run simultaneously without fear of registration mix-ups.
	  String key = new StringBuffer().append(appName).append(getRegistrationKey()).toString();

	  // The registration code
	  String s = null;

	  // The list of registration codes
	  String[] nonroamingCodes = getRegcodes(PreferenceManager.nonroaming);

	  if (debugLevel > 0) {
		 System.out.println("Registrar: found these reg codes for different products:");
		 for (int n = 0; n < nonroamingCodes.length; n++) {
			System.out.println(new StringBuffer()
				   .append("\t\"")
				   .append(nonroamingCodes[n])
				   .append("\"")
				   .toString());
		 } // for

	  } // if

	  for (int i = 0; i < nonroamingCodes.length; i++) {
		 String res = register(nonroamingCodes[i], getApplicationName(), false);
		 if (res == null) {
			s = nonroamingCodes[i];
			registered = true;
			if (debugLevel > 0) {
			   System.out.println(new StringBuffer()
					  .append("Registrar: index ")
					  .append(i)
					  .append(" appears valid")
					  .toString());
			} // if

		 } // if
	  } // for


	  // Check the hidden preferences for other codes
	  if (!registered) {

		 String[] hiddenCodes = getRegcodes(PreferenceManager.hidden);

		 if (debugLevel > 0) {
			System.out.println("Registrar: found these reg codes for different products in the hidden prefs:");
			for (int n = 0; n < hiddenCodes.length; n++) {
			   System.out.println(new StringBuffer()
					  .append("\t\"")
					  .append(hiddenCodes[n])
					  .append("\"")
					  .toString());
			} // for

		 } // if

		 for (int h = 0; h < hiddenCodes.length; h++) {
			String res = register(hiddenCodes[h], getApplicationName(), false);
			if (res == null) {
			   s = hiddenCodes[h];
			   if (debugLevel > 0) {
				  System.out.println(new StringBuffer()
						 .append("Registrar: index ")
						 .append(h)
						 .append(" appears valid")
						 .toString());
			   } // if

			   registered = true;
			} // if
		 } // for
	  } // if

	  if (!registered && OSTricks.usingWindows) {
		 String[] products = Registry.getSubkeys(Registry.PATH_T4L);

		 if (products != null) {
			if (debugLevel > 0) {
			   System.out.println("Registrar: found these reg codes for different products in the Windows registry:");
			} // if

			for (int p = 0; p < products.length; p++) {
			   if (debugLevel > 0) {
				  System.out.println(new StringBuffer()
						 .append("\t\"")
						 .append(products[p])
						 .append("\"")
						 .toString());
			   } // if

			   String application = products[p];
			   String pregcode = Registry.getAppValue(application, getApplicationVersion(), Registry.VALUE_REGCODE);
			   if (pregcode != null) {
				  String res = register(pregcode, getApplicationName(), false);
				  if (res == null) {
					 s = pregcode;
					 if (debugLevel > 0) {
						System.out.println(new StringBuffer()
							   .append("Registrar: index ")
							   .append(p)
							   .append(" appears valid")
							   .toString());
					 } // if

					 registered = true;
				  } // if
			   } // if
			} // for
		 } // if
	  } // if

	  regCode = s;

	  // If it worked, register those registration codes
	  if (registered) {
		 if (PreferenceManager.protectedManager != null) {
			PreferenceManager.protectedManager.setString(key, s);
			boolean saved = PreferenceManager.protectedManager.save();
			if (debugLevel > 0) {
			   System.out.println(new StringBuffer()
					  .append("Registrar: saved roaming reg code = ")
					  .append(saved)
					  .toString());
			} // if
		 } // if

		 if (PreferenceManager.nonroaming != null) {
			PreferenceManager.nonroaming.setString(key, s);
			boolean saved = PreferenceManager.nonroaming.save();
			if (debugLevel > 0) {
			   System.out.println(new StringBuffer()
					  .append("Registrar: saved nonroaming reg code = ")
					  .append(saved)
					  .toString());
			} // if
		 } // if

		 if (OSTricks.usingWindows && s != null) {
			try {
			   Registry.putAppValue(getApplicationName(), getApplicationVersion(), Registry.VALUE_REGCODE, s);
			   if (debugLevel > 0) {
				  System.out.println("Registrar: saved reg code in Windows registry");
			   } // if
			} // try
			catch (Exception ignore) {
			} // catch
		 } // if
	  } // if

	  return registered;
   } // checkBundleRegistration()


   /**
	* Removes the registration info from this computer (it takes it out of the
	* preferences).
    **/
   public void unregister() {
	  register("", "", true);
	  unregister(PreferenceManager.roaming);
	  unregister(PreferenceManager.nonroaming);
	  unregister(PreferenceManager.hidden);

	  if (OSTricks.usingWindows) {
		 // Now check the registry and modify that too:
		 String[] products = Registry.getSubkeys(Registry.PATH_T4L);

		 if (products != null) {
			for (int i = 0; i < products.length; i++) {
			   String application = products[i];
			   String pregcode = Registry.getAppValue(application, getApplicationVersion(), Registry.VALUE_REGCODE);
			   if (isValid(getApplicationName(), getApplicationVersion(), pregcode)) {
				  try {
					 Registry.putAppValue(application, getApplicationVersion(), Registry.VALUE_REGCODE, "");
					 if (debugLevel > 0) {
						System.out.println(new StringBuffer()
							   .append("Registrar: Stripped \"")
							   .append(pregcode)
							   .append("\" from the registry.")
							   .toString());
					 } // if

				  } // try
				  catch (Exception e) {
					 e.printStackTrace();
				  } // catch
			   } // if
			} // for
		 } // if
	  } // if
   } // unregister()


   /**
    * Removes registration info from the given PreferenceManager.
    **/
   protected void unregister(PreferenceManager manager) {
	  if (manager == null)
		 return;

	  String regsuffix = getRegistrationKey();
	  String versuffix = ".registrationVersion";

	  boolean changed = false;

	  // Find all of the keys that end with regsuffix and remove them.
	  Properties data = manager.getData();
	  Enumeration e = data.keys();
	  String dateSuffix = new StringBuffer()
		 .append(getApplicationName())
		 .append(getApplicationVersion())
		 .append(".trial.started")
		 .toString();

	  while (e.hasMoreElements()) {
		 String s = (String)e.nextElement();

		 if (s.endsWith(regsuffix)) {
			String pregcode = (String)data.get(s);
			manager.getInt(new StringBuffer().append(getApplicationName()).append(versuffix).toString(), -1);

			if (isValid(getApplicationName(), getApplicationVersion(), pregcode)) {
			   changed = true;
			   manager.remove(s);
			   if (debugLevel > 0) {
				  System.out.println(new StringBuffer()
						 .append("Registrar: Stripped \"")
						 .append(pregcode)
						 .append("\" from the preferences.")
						 .toString());
			   } // if
			} // if
		 } // if
		 else if (s.endsWith(dateSuffix)) {
			manager.remove(s);
		 } // else if
	  } // while

	  if (changed)
		 manager.save();

   } // unregister()


   /**
    * Returns a list of the registration codes stored in the given
    * PreferenceManager.
    **/
   private String[] getRegcodes(PreferenceManager manager) {
	  Vector<String> ret = new Vector<String>();

	  if (manager == null)
		 return new String[0];

	  // Find all of the keys that end with regsuffix and collect their values.
	  String regsuffix = getRegistrationKey();
	  String versuffix = ".registrationVersion";

	  Properties data = manager.getData();
	  Enumeration e = data.keys();
	  while (e.hasMoreElements()) {
		 String s = (String)e.nextElement();

		 if (s.endsWith(regsuffix)) {
			String application = s.substring(0, s.indexOf(regsuffix));
			String pregcode = (String)data.get(s);
			manager.getInt(new StringBuffer().append(application).append(versuffix).toString(), -1);

			if (pregcode != null) {
			   ret.add(pregcode);
			} // if
		 } // if
	  } // while

	  return ret.toArray(new String[ret.size()]);

   } // getRegcodes()



   /**
    * True iff the registration code was reported as expired by the server.
    **/
   public boolean expiredLicense = false;


   /**
    * Returns true iff the registration code was reported as expired by the
    * server.
    **/
   public boolean isExpiredLicense() {
	  return expiredLicense;
   } // isExpiredLicense()


   /**
    * True once the expiring-license check has been done.
    **/
   private boolean checked = false;

    static Class trialPeriodRegistrarClass;

   /**
	* Checks with the server whether an expiring registration code is still
	* valid, warning the user when the license expires soon.
	*
	* @return true iff the application is still registered
    **/
   protected boolean checkForExpiring() {
	  if (regCode != null && !checked && registered) {
		 String typeChar = regCode.substring(3, 4).toUpperCase();
		 // Only codes of type 'M' or later can expire.
		 if (typeChar.charAt(0) >= 'M') {
		   try {
				int daysLeft = checkExpiringServer(regCode);

				// Tell them based on the response
				if (daysLeft >= 0) { // Still valid
				   if (daysLeft < 15) {
					 StringBuffer msg = new StringBuffer();
					 if (daysLeft == 0)
						msg.append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicenseToday"));

					 else {
						msg.append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicense"));
						msg.append(new StringBuffer().append(" ").append(daysLeft).append(" ").toString());
						if (daysLeft == 1)
						   msg.append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicenseTodayDay"));
						else
						   msg.append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicenseTodayDays"));
					 }
					 MessageDialog.showWarningDialog(host, msg.toString(), "registration.timedout");
				   }

				   checked = true;
				   return true;
				} // if
				else {
				   checked = true;
				   expiredLicense = true;
				   return false;
				}
		   }
		   catch (Throwable e) {
			  System.err.println(new StringBuffer()
							   .append("Trying to validate registration code ")
							   .append(regCode)
							   .append(" Server responded: ")
							   .append(e.getMessage())
							   .toString());
		   }
		 } // if

		 checked = true;
		 return registered;
	  } // if
	  else {
		 return registered;
	  } // else
   }
   /**
	* Gets the number of days left before the license expires, as reported by
	* the registration server.
    **/
  private int checkExpiringServer(String reg) throws Exception {

		URL url = new URL(new StringBuffer()
							 .append("http://register.vendor.example/exp_registration.php?regcode=")
							 .append(URLEncoder.encode(reg, "UTF-8"))
							 .toString());
		BufferedReader input = new BufferedReader(new InputStreamReader(url.openStream()));
		 // Now read the response

		StringBuffer response = new StringBuffer();
		String line;
		while ((line = input.readLine()) != null) {
		 response.append(line);
		} // while

		input.close();

		// The response is the number of days left
		int daysLeft = Integer.parseInt(response.toString().trim());
	  return  daysLeft;

  }
  
  /**
	* Makes a serial number consistent for evaluation (by capitalizing it and
	* inserting hyphens).
	* @param serialNumber the serial number to check
	* @return the normalized serial number, or null
	*/
	public String normalize(String serialNumber) {		
		if (serialNumber == null) { return null;}
		serialNumber = serialNumber.trim();

		if(Pattern.matches("^[A-Z]{6}-[A-Z]{6}-[A-Z]{6}$",serialNumber)==true) {			
			return serialNumber; // already normalized
			
		} else {
			// strip out the dashes and check length (dashes are optional)
			String stripped = serialNumber.replaceAll("-","");	
			if (stripped.length()==18){ // if it is 18 chars long but not all uppercase ...
				stripped = new StringBuffer()
			    .append(stripped.substring(0,6))
				.append("-")
				.append(stripped.substring(6,12))
				.append("-")
				.append(stripped.substring(12))
				.toString(); // ...insert the hyphens and upper case it
				return stripped.toUpperCase();
				
			} else {
				return serialNumber;
			}
		}
	} //normalize()
}
