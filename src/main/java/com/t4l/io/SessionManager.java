/*
 * Sets up the application's session log, routes standard output and error through it, and can
 * upload that log to a configured bug-report address. The public initialize finds a writable log
 * file through getLogLocation, whose candidates are each probed by suitableFile. The private
 * initialize then opens the shared FileLogger, writes a timestamped session header and wraps
 * System.out and System.err. When asked, a queued job later runs filterLog, which rewrites the log
 * so that only recent sessions remain. canUploadSessionLog probes the upload address once on a
 * background thread and caches the result, and uploadSessionLog zips the current log file and
 * posts it.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.job.SleepJob;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.HttpClientFactory;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.MessageDialog;
import com.t4l.window.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 * A class that manages an application session; specifically, it re-directs 
 * System.out, System.err, and associates its output with the log.
 */
public final class SessionManager {	
	/**
	 * Seven days in milliseconds: 7*24*60*60*1000 = 604,800,000, which still fits in an int before
	 * it is widened to long. filterLog drops sessions whose header time is older than now minus
	 * this value.
	 */
	public static  long THRESHOLD_TIME = 7 * 24 * 60 * 60 * 1000;
	
	/**
	 * The log file of the current session.
	 */
	private static File file;
	/**
	 * Created by the private initialize. filterLog synchronizes on it, so initialize must have run
	 * before any filtering.
	 */
	protected static FileLogger logger;
	
	private static String SESSION_NAME = "Untitled";
	private static float SESSION_VERSION = -1f;
	/**
	 * Stays null when TrialPeriodRegistrar returns no code, and in that case no registration line
	 * is printed.
	 */
	private static String SESSION_REGCODE = null;
	
	/**
	 * Used as the value when the version string cannot be parsed.
	 */
	private static float javaVersion = 1.3f;
	static {
		// Keeps every digit and only the first dot, so "1.8.0_292" becomes "1.80292" and "11.0.2"
		// becomes "11.02". That is enough to compare the major version as a float.
		String javaVersionString = com.t4l.SystemConfiguration.getJavaVersionString();
		StringBuffer versionBuilder = new StringBuffer();
		boolean hitDecimal = false;
		for(int i = 0; i < javaVersionString.length(); i++) {
			char ch = javaVersionString.charAt(i);
			if(Character.isDigit(ch)) {
				versionBuilder.append(ch);
			} else if(ch == '.' && !hitDecimal) {
				versionBuilder.append(ch);
				hitDecimal = true;
			}
		}
		
		try {
			javaVersion = Float.parseFloat(versionBuilder.toString());
		} catch(Exception exc) {
			// don't have to recover
		}
	}
	
	/**
	 * Declared after the static block so that it reads the parsed javaVersion. The value 1.39
	 * separates 1.3 from 1.4 and later, so with the unparsed default of 1.3 this is false.
	 */
	public static boolean usingJava14OrHigher = javaVersion > 1.39f;
	
	public static File getFile() {
		return file;
	}
	
	/**
	 * Tries each location in order and returns the first one that suitableFile accepts: the INI
	 * "log.dir" folder, then Library/Logs under home on Mac or a Logs folder under home elsewhere,
	 * then the current directory, then the roaming preferences folder, and finally a temp file. If
	 * all of them fail it shows an error and exits the process. A ".txt" suffix is added when the
	 * name lacks one.
	 */
	protected static File getLogLocation(String logName) {
		if(!logName.endsWith(".txt")) {
			logName += ".txt";
		}
		
		// was the log directory specified in the INI file, if so, try and use it.
		try {
			if(SystemConfiguration.getDefaultProperty("log.dir") != null) {
				String logPath = SystemConfiguration.getDefaultProperty("log.dir");
				if(!logPath.endsWith(File.separator)) {
					logPath += File.separator;
				}
				logPath += logName;
				System.out.println("Session log path set to \"" + logPath + "\"");
				File logFile = new File(logPath);
				if(!logFile.exists()) {
					File parent = logFile.getParentFile();
					if(!parent.exists() && !parent.mkdirs()) {
						throw new IOException("The INI file indicated that the \"" + logName + "\" should be written at \"" + logPath + "\", but that path cannot be created.");
					}
				}
				if(suitableFile(logFile)) {
					return logFile;
				} else {
					throw new java.io.IOException("The INI file indicated that the \"" + logName + "\" should be written at \"" + logPath + "\", but that file cannot be created/modified.");
				}
			}
		} catch(java.io.IOException t) {
			// A bad INI path is reported to the user but does not stop the search, and control
			// falls through to the standard location.
			ErrorManager.showErrorDialog(t.getMessage());
		}
		
		// try and stick the log in its standard location
		try {
			String logPath = null;
			if(OSTricks.usingMac) {
				logPath = SystemConfiguration.getUserHomePath();
				if(!logPath.endsWith(File.separator)) {
					logPath += File.separator;
				}
				logPath += "Library" + File.separator + "Logs";
			} else {
				logPath = SystemConfiguration.getUserHomePath() + File.separator + "Logs";
			}
			File logsFolder = new File(logPath);
			if(!logsFolder.exists() && !logsFolder.mkdirs()) {
				throw new IOException("The path \"" + logPath + "\" could not be created.");
			}
			
			if(!logPath.endsWith(File.separator)) {
				logPath += File.separator;
			}
			logPath += logName;
	
			File logFile = new File(logPath);
			if(suitableFile(logFile)) {
				return logFile;
			} else {
				System.err.println("Could not write session log at \"" + logPath + "\"");
			}
		} catch(Exception t) {
			ErrorManager.println(t);
		}
		
		// can't stick it there, try to write the log in the current directory
		String logPath = MiscIO.getCurrentDirectory() + logName;
		File logFile = new File(logPath);
		if(suitableFile(logFile)) {
			return logFile;
		} else {
			System.err.println("Could not write session log at \"" + logPath + "\"");
		}
		
		// create a session log near the user's Roaming preferences
		logFile = new File(SystemConfiguration.roamingPreferencesFolder, logName);
		if(suitableFile(logFile)) {
			return logFile;
		} else {
			System.err.println("Could not write session log at \"" + SystemConfiguration.roamingPreferencesFolder + "\"");
		}
	
		// as a last resort, try to write a temporary file
		try {
			// This last resort is deleted when the JVM exits, so this session's log does not
			// outlive the process.
			logFile = File.createTempFile("session log", ".txt");
			logFile.deleteOnExit();
			if(suitableFile(logFile)) {
				return logFile;
			}
		} catch(IOException exc) {
			exc.printStackTrace();
		}
		MessageDialog.showErrorDialog(null, "An error occurred while creating a temporary file.  This program needs to be able to read and write temporary files.");
		System.exit(1);
		return null;
	}
	
	/**
	 * Returns false only when no log location comes back. Otherwise the private initialize runs
	 * first, so the version, OS and hardware lines printed afterwards go through the wrapped
	 * streams. The test* values time each stage and are printed only when debugging.
	 */
	public static boolean initialize(final String applicationName, final float applicationVersion, boolean emptyLogFile) {		
		SESSION_NAME = applicationName;
		SESSION_VERSION = applicationVersion;
		
		long start = System.currentTimeMillis();			
		File acceptableFile = getLogLocation(SESSION_NAME + " Session Log");
		long test1 = System.currentTimeMillis() - start;
		start = System.currentTimeMillis();
		
		if(acceptableFile == null) {
			return false;
		}
		initialize(acceptableFile, emptyLogFile);
		
		long test2 = System.currentTimeMillis() - start;
		start = System.currentTimeMillis();
		
		// The registrar is asked with the whole-number part of the version, so 2.7 is passed as 2.
		int rint = (int)Math.floor(applicationVersion);
		SESSION_REGCODE = TrialPeriodRegistrar.getCode(applicationName, rint, true);
		long test2b = System.currentTimeMillis() - start;
		start = System.currentTimeMillis();
		
		if(BuildInfo.buildDate != null && BuildInfo.buildNumber != null) {
			System.out.println("Application Version: " + SESSION_VERSION + " Build Date: " + BuildInfo.buildDate + " Build Number: " + BuildInfo.buildNumber);
		} else {
			System.out.println("Application Version: " + SESSION_VERSION);
		}
		if(SESSION_REGCODE != null) {
			System.out.println("Registration Code: " + SESSION_REGCODE);
		}
		
		long test3 = System.currentTimeMillis() - start;
		start = System.currentTimeMillis();
		
		System.out.println("Java Version: " + SystemConfiguration.getJavaVersionString() + " OS Name: \"" + OSTricks.getOSNameString() + " " + OSTricks.getOSVersionString() + "\"");
		long test4 = System.currentTimeMillis() - start;
		start = System.currentTimeMillis();
		
		System.out.println("Hardware: " + OSTricks.hwInfo());
		long test5 = System.currentTimeMillis() - start;
		
		SystemConfiguration.makeDefaultProperties(System.out);

		if(Debugger.isDebugging()) {
			System.out.println("SessionManager Startup times:");
			System.out.println("  getLogLocation: " + test1 + "ms");
			System.out.println("  initialize: " + test2 + "ms");
			System.out.println("  app version: " + test3 + "ms");
			System.out.println("  app reg: " + test2b + "ms");
			System.out.println("  java version: " + test4 + "ms");
			System.out.println("  hwInfo: " + test5 + "ms");
		}
		
		// Set up the HTTP user agent
		StringBuffer userAgent = new StringBuffer();
		// Builds a value such as "App/2.5(123; Java/1.8.0; <os name> <os version>)". The build
		// number and its "; " appear only when a build number exists.
		userAgent.append(SESSION_NAME);
		userAgent.append("/");
		userAgent.append(SESSION_VERSION);
		userAgent.append("(");
		if(BuildInfo.buildNumber != null) {
			userAgent.append(BuildInfo.buildNumber);
			userAgent.append("; ");
		}
		userAgent.append("Java/");
		userAgent.append(SystemConfiguration.getJavaVersionString());
		userAgent.append("; ");
		userAgent.append(OSTricks.getOSNameString());
		userAgent.append(" ");
		userAgent.append(OSTricks.getOSVersionString());
		userAgent.append(")");
		// http.agent is the standard property that the JDK's URL connections read for their
		// User-Agent header.
		System.setProperty("http.agent", userAgent.toString());
		
		return true;
	}
	
	public static void filterLog() {
		// Keeps only the sessions started within the last THRESHOLD_TIME milliseconds of the
		// current log file.
		filterLog(getFile(), System.currentTimeMillis() - THRESHOLD_TIME);
	}
	
	/**
	 * Renames the log to a unique temp file, recreates the original path empty, and copies back
	 * every line from the first session header whose stamp in parentheses is greater than
	 * threshold. The logger's frequency is raised to Integer.MAX_VALUE while this runs and is set
	 * back to 1 in finally. On any failure the original is deleted and recreated empty.
	 */
	private static void filterLog(File originalFile, long threshold) {
		
		// filter the output
		if(originalFile != null && originalFile.exists()) {
			File tempFile = null;
			InputStream fis = null;
			FileOutputStream fos = null;
			synchronized(logger) {
				logger.setLoggingFrequency(Integer.MAX_VALUE);
			}
			try {
				tempFile = com.t4l.io.MiscIO.getUniqueFile(originalFile);
				boolean result = originalFile.renameTo(tempFile);
				if(result != true) {
					throw new RuntimeException("Failed to filter the log, because the original file could not be renamed.");
				}
				originalFile.createNewFile();
				fos = new FileOutputStream(originalFile);
				fis = new FileInputStream(tempFile);
				
				long byteSize = 512 * 1024;
				// Only the last 512 KB (524,288 bytes) are read, and on Java older than 1.4 the
				// whole file is read. The skip can land mid-line, and that partial first line is
				// then treated like any other line.
				if(tempFile.length() > byteSize && usingJava14OrHigher) {
					fis.skip(tempFile.length() - byteSize);
				}
				
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
				String line = bufferedReader.readLine();
				boolean latestSession = false;
				String header = "";
				while(line != null) {
					if(!latestSession) {
						// Matches the header written by the private initialize, "Session Log for:
						// <date> (<millis>)". The text between the last "(" and the closing ")"
						// must parse as a long. With a threshold of 1000, a header stamped 900 is
						// skipped, while one stamped 1200 starts copying and every later line is
						// kept. Stamps that cannot be parsed are ignored.
						if(line.indexOf("Session Log for:") != -1 && line.endsWith(")") && line.indexOf("(") != -1) {
							String timeElement = line.substring(line.lastIndexOf("(") + 1, line.length() -1);
							try {
								long timeValue = Long.parseLong(timeElement);
								if(timeValue > threshold) {
									latestSession = true;
									line = "***********************************\n" + line;
								}
							} catch(Exception dontCare) {
							}
						} else if(line.indexOf("#####") != -1) {
							// Before the first kept session, "#####" banner lines are buffered. A
							// line ending in thirty '#' appends to the current banner, and any
							// other such line starts a new one. Later lines keep appending while a
							// banner is pending, and the banner is written just before the first
							// kept line.
							if(line.endsWith("##############################")) {
								header += line + "\r\n";
							} else {
								header = line + "\r\n";
							}
						} else if(header.length() > 0) {
							header += line + "\r\n";
						}
					}
					
					// readLine strips the original line endings, so every kept line is written
					// back with CRLF.
					line += "\r\n";
					if(latestSession) {
						if(header.length() > 0) {
							fos.write(header.getBytes());
							header = "";
						}
						fos.write(line.getBytes());
					}
					line = bufferedReader.readLine();
				}
			
				fis.close();
				fos.close();
				tempFile.delete();
			} catch(Throwable t) {
				ErrorManager.println(t);
				try {
					originalFile.delete();
					originalFile.createNewFile();
				} catch(IOException exc) {
				}
			} finally {
				try {
					if(fis != null) {
						fis.close();
					}
				} catch(Exception dontCare) {}
				try {
					if(fos != null) {
						fos.close();
					}
				} catch(Exception dontCare) {}
				try {
					if(tempFile != null) tempFile.delete();
				} catch(Exception dontCare) {}
				synchronized(logger) {
					logger.setLoggingFrequency(1);
				}
			}
		}
	}
	
	/**
	 * A target counts as suitable only if it exists or can be created, can be read and written,
	 * and an append of two bytes actually makes it longer. Each successful probe therefore leaves
	 * "\n\r" at the end of an existing log. Any exception gives false.
	 */
	private static boolean suitableFile(File target) {
		try {
			target.createNewFile();
			if(target.canWrite() == false) {
				return false;
			}
			if(target.canRead() == false) {
				return false;
			}
			
			long oldFileSize = target.length();
			FileOutputStream fos = new FileOutputStream(target.getAbsolutePath(), true);
			fos.write("\n\r".getBytes());
			fos.close();
			
			if(oldFileSize != target.length()) {
				return true;
			} else {
				return false;
			}
		} catch(Exception t) {
			ErrorManager.println(t);
			return false;
		}
	}
	/**
	 * Holds the lowercased messages already printed by printOnce. It lives for the whole process
	 * and only grows.
	 */
	private static Vector printedData;
	
	/**
	* Will do a <code>System.out.println()</code> of the provided message to STD OUT.  Will ignore duplicate information.
	* @return <code>true</code> if the message was actually logged, <code>false</code> otherwise.
	*/
	public static boolean printOnce(String message) {
		if(printedData == null) {
			printedData = new Vector();
		}
		// Matching ignores case, so "Disk Full" and "disk full" print once, shown with the first
		// spelling.
		String lowerCaseMessage = message.toLowerCase();
		if(printedData.contains(lowerCaseMessage)) {
			return false;
		} else {
			printedData.add(lowerCaseMessage);
			System.out.println(message);
			return true;
		}
	}
	
	/**
	 * Throws NullPointerException for a null file and RuntimeException if the file cannot be
	 * written after setup. The header it writes is the format that filterLog parses, so the two
	 * must change together. Each stream is wrapped only if it is not already a LogFilter, so a
	 * second call does not wrap twice, and ErrorManager.initialize runs only when a wrapper was
	 * added.
	 */
	private static void initialize(File logFile, boolean emptyLogFile) {
		long start = System.currentTimeMillis();	
		if(logFile == null) {
			throw new NullPointerException("The log file was null.");
		}
		if(logFile != null) {
			file = logFile;
			try {
				logger = new FileLogger(file, false, 1);
				file.createNewFile();
				Date d = new Date();
				logger.println("\n*****************************************\nSession Log for: " + d.toString() + " (" + d.getTime() + ")");
				logger.println("Log Location: " + file.getAbsolutePath());
			} catch(Exception exc) {
				exc.printStackTrace();
			}
			
			if(file.canWrite() == false) {
				throw new RuntimeException("The log file \"" + file.getAbsolutePath() + "\" cannot be written to.  There will be no log for this session.");
			}
		}
		
		long t1 = System.currentTimeMillis() - start;
		start = System.currentTimeMillis();
		
		boolean changed = false;
		if(!(System.out instanceof LogFilter)) {
			System.setOut(new LogFilter(System.out));
			changed = true;
		}
		long t2 = System.currentTimeMillis() - start;
		start = System.currentTimeMillis();
		
		if(!(System.err instanceof LogFilter)) {
			System.setErr(new LogFilter(System.err));
			changed = true;
		}
		long t3 = System.currentTimeMillis() - start;
		start = System.currentTimeMillis();
	
		if(changed) {
			ErrorManager.initialize();
		}
		long t4 = System.currentTimeMillis() - start;
		start = System.currentTimeMillis();
				
		// With emptyLogFile set, a 3000 ms SleepJob goes on the background manager. Another is
		// queued on the initializer manager ahead of the filter job, so the filter job is queued
		// behind a three-second sleep.
		if(emptyLogFile) {
			JobManager.background.addJob(new SleepJob(3000l));
			
			JobManager.initializer.addJob(new SleepJob(3000l));
			JobManager.initializer.addJob(new com.t4l.job.Job() {
				public void run() {
					com.t4l.io.SessionManager.filterLog();
				}
				
				public int getPriority() {
					return 0;
				}
			});
		}
		long t5 = System.currentTimeMillis() - start;
		start = System.currentTimeMillis();
		
		// Called so that the probe of the upload address starts early; its result is ignored here.
		canUploadSessionLog();
		
		long t6 = System.currentTimeMillis() - start;
		
		if(Debugger.isDebugging()) {
			System.out.println("SessionManager.initialize:" + t1 + " " + t2 + " " + t3 + " " + t4 + " " + t5 + " " +t6  );
		}
	}
	
	/**
	 * Zips the current log with best compression into a temp file and posts it as multipart form
	 * data to the "bugreport.url" address. The post also carries application, version, platform,
	 * JRE, error type and message fields. With blocking it runs on the caller's thread, and
	 * otherwise on a new thread. It does nothing when no log file has been set, and any failure is
	 * only logged through ErrorManager.
	 */
	public static void uploadSessionLog(final String errorType, final String message, boolean blocking) {
		Runnable uppy = new Runnable() {
			public void run() {
				final long maxBytes = 64000l;
				long startTime = System.currentTimeMillis();
				if(file == null) {
					return;
				}
				
				// flush the logger
				logger.saveLog();
			
				// boundary marker (unused)
				try {
					String sendData = "--------------------" + Long.toString(System.currentTimeMillis(), 16);
					String platform = OSTricks.getOSName();
					String jre = SystemConfiguration.getJavaVersionString();
					String application = SESSION_NAME;
					String version = SESSION_VERSION + "";
					if(com.t4l.debug.BuildInfo.buildNumber != null) {
						// The version then reads, for example, "2.5b123".
						version += "b" + com.t4l.debug.BuildInfo.buildNumber;
					}
					
					File zipLog = FileManager.createTempFile(null, "session_log", "zip", true);
					FileOutputStream fos = new FileOutputStream(zipLog);
					FileInputStream fis = null;
					try {
					fis = new FileInputStream(file);
					ZipOutputStream zipOut = new ZipOutputStream(fos);
					zipOut.setMethod(ZipOutputStream.DEFLATED);
					zipOut.setLevel(Deflater.BEST_COMPRESSION);
					
					// The zip holds a single entry named after the log file.
					zipOut.putNextEntry(new ZipEntry(file.getName()));

					byte[] buf = new byte[1024];
					int len;
					while((len = fis.read(buf)) > 0) {
						zipOut.write(buf, 0, len);
					}
					zipOut.closeEntry();
					zipOut.finish();
					} finally {
					fos.close();
					try { if(fis != null) fis.close(); } catch(Exception dontCare) {}
					}
					
					HttpClient httpClient = com.t4l.net.HttpClientFactory.getClient();
					PostMethod postMethod = new PostMethod(bugReport);
					
				    Part[] parts = {
				        new StringPart("application",application),
				        new StringPart("version",version),
				        new StringPart("platform",platform),
				        new StringPart("jre",jre), 
				        new StringPart("err_type",errorType),
				        new StringPart("message",message),
				        new FilePart("session_log", zipLog)
				    };

					postMethod.setRequestEntity(new MultipartRequestEntity(parts, postMethod.getParams()));

					try {
					// The status code is shown only in the debug dialog, and a status other than
					// success is not treated as an error.
					int status = httpClient.executeMethod(postMethod);
					
					BufferedReader in = new BufferedReader(new InputStreamReader(postMethod.getResponseBodyAsStream()));					
					StringBuffer buffer = new StringBuffer();
					String line = "";					
					while((line = in.readLine()) != null) {
						buffer.append(line);
					}
					
					System.out.println("Session Upload Completed: " + (System.currentTimeMillis() - startTime) + "ms");
					if(Debugger.isDebugging()) {
						MessageDialog.showDialog(WindowManager.getForemost(), "Server Response", MessageDialog.INFORMATION_ICON, "Response :" + status, buffer.toString(), new String[]{"OK"}, null, null, null, true);
					}
					} finally {
						// Runs on every path. It returns the connection to the
						// HttpClient.
						postMethod.releaseConnection();
					}
				} catch(Throwable throwable) {
					ErrorManager.println(throwable);
				}
			}
		};
		
		if(blocking) {
			uppy.run();
		} else {
			Thread thread = new Thread(uppy, "Uploading Session Log");
			thread.start();
		}
	}
	
	/**
	 * Volatile because the probe thread writes these fields while callers on other threads read
	 * them.
	 */
	private static volatile boolean uslTested = false;
	private static volatile boolean canUSL = false;
	// The INI setting "bugreport.url" names the address logs are uploaded to; without it no log
	// is uploaded and no host is asked.
	private static String bugReport = SystemConfiguration.getDefaultProperty("bugreport.url");
	
	/**
	 * Returns false when no upload address is configured, and the cached result once a probe has
	 * finished. Until then it starts a daemon probe thread and returns true. Each call made before
	 * uslTested is set starts another probe.
	 */
	public static boolean canUploadSessionLog() {
		if(bugReport == null) {
			return false;
		}
		if(uslTested) {
			return canUSL;
		}
		// use the other thread so we don't hang up
		Runnable runny = new Runnable() {
			public void run() {
				try {
					AuthenticatingURL url = new AuthenticatingURL(bugReport);
					url.connect();
					// Only HTTP 200 counts as reachable. Any other status becomes an exception
					// that is caught below.
					if(url.getStatus() != 200) {
						throw new IOException("Bug Reporter Error:" + url.toString() + " Status: " + url.getStatus());
					} else {
						url.disconnect();
						canUSL = true;
					}
				} catch(Throwable t) {
					if(Debugger.isDebugging())
						ErrorManager.println(t);
				} finally {
					// Set in finally, so a failed probe still settles the answer and leaves canUSL
					// false.
					uslTested = true;
				}
			}
		};	
		Thread testMod = new Thread(runny, "Testing Session Upload Ablility");
		testMod.setDaemon(true);
		testMod.start();
			
		return true;
	}	
}
