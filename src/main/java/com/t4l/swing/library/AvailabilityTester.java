/*
 * Runs the media server's subscription check on a background thread. It derives a hash and a short
 * prefix from the registration code and stores them in MediaServer so the validate query carries
 * them, then reads the day count from the reply's <value> line. The count sets MediaServer's
 * availability, status and days to expiry, and can start a notifier thread that warns later. Each
 * caught outcome maps to a status code, and availabilityTested is set last so
 * MediaServer.isAvailable stops waiting.
 */
package com.t4l.swing.library;

import com.t4l.awt.Encrypt;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.job.Job;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.NetworkException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;

final class AvailabilityTester implements Job
{
	private final String regcode;
	private final ApplicationFrame frame;

	AvailabilityTester (String regcode, ApplicationFrame frame)
	{
		this.regcode = regcode;
		this.frame = frame;
	}

	public int getPriority()
    {
		return 0;
	}
	public void run()
	{
		BufferedReader br = null;
		try
		{
			// With a null or empty code both values stay "trial". Otherwise the code loses its
			// dashes, is lower-cased, MD5-hashed and Base64-encoded, and its first four characters
			// become the prefix.
			String rhash = "trial";
			String trimcode = "trial";

			if ((regcode != null) && (regcode.length() > 0))
			{
				String pregcode = MiscIO.replaceText(regcode, "-", "", true).toLowerCase();
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.reset();
				md.update(pregcode.getBytes());
				byte[] digest = md.digest();
				rhash = Encrypt.base64Encode(digest);

				trimcode = regcode.substring(0, 4);
            }
			// These assignments must come before getQueryBase below, which reads the fields into
			// the regcode and appID parameters.
			MediaServer.regHash = rhash;
			MediaServer.regTrim = trimcode.toLowerCase();

			StringBuffer urlBuf = new StringBuffer();
			urlBuf.append(MediaServer.getQueryBase());
			urlBuf.append("&validate=true");
			URL url = new URL(urlBuf.toString());

			long startTime = System.currentTimeMillis();

			AuthenticatingURL aurl = new AuthenticatingURL(url);
			br = new BufferedReader(new InputStreamReader(aurl.openStream(),"ISO-8859-1"));

			String responseLine;
			String value = null;
			StringBuffer msgBuffer = new StringBuffer();

			while ((responseLine = br.readLine()) != null)
			{
				msgBuffer.append(responseLine + "\r\n");
				responseLine = responseLine.trim();
				// Offset 7 is the length of "<value>", so "<value>30</value>" yields "30". A line
				// without "</value>" throws and ends as STATUS_UNKNOWN.
				if (responseLine.startsWith("<value>"))
					value = responseLine.substring(7, responseLine.indexOf("</value>"));
			}
			br.close();

			int days = -1;
			if (value != null)
				days = Integer.parseInt(value);

			System.out.println("Maintenance/Subscription Server (days): " + days + " (" + (System.currentTimeMillis() - startTime) + "ms)");
			// With no <value> line, the whole reply goes into the NetworkException, which the
			// handler below turns into STATUS_ERROR.
			if (value == null)
			{
				StringBuffer msgBuf = new StringBuffer();
				msgBuf.append("Maintenance/Subscription Server Unexpected Response:\r\n");
				msgBuf.append(msgBuffer.toString());
				throw new NetworkException(msgBuf.toString());
			}

			MediaServer.days_till_exp = days;

			// Over 45 days is plainly OK. From 1 to 45 days still counts as available but warns,
			// so 30 starts a notifier for 30 days. Zero or less means expired.
			if (days > 45)
			{
				MediaServer.availabilityResult = true;
				MediaServer.status = MediaServer.STATUS_OK;
			}
			else if (days > 0)
			{
				if (regcode != null)
				{
					int expiredDays = days;
					Thread r = new ExpiringDaysNotifier(this, frame, expiredDays);
					r.start();
				}
				
				MediaServer.availabilityResult = true;
				MediaServer.status = MediaServer.STATUS_OK;
			}
			else
			{
				if (regcode != null)
				{
					Thread r = new ExpiredNotifier(this, frame);
					r.start();
				}
				
				MediaServer.availabilityResult = false;
				// An earlier status other than STATUS_UNKNOWN is kept.
				if (MediaServer.status == MediaServer.STATUS_UNKNOWN)	
					MediaServer.status = MediaServer.STATUS_EXPIRED;
			}
		}
		catch (NetworkException e)
		{
			ErrorManager.println(e);
			MediaServer.status = MediaServer.STATUS_ERROR;
		}
		catch (NumberFormatException e)
		{
			ErrorManager.println(e);
			MediaServer.status = MediaServer.STATUS_UNKNOWN;
		}
		catch (IOException e)
		{
			ErrorManager.println(e);
			MediaServer.status = MediaServer.STATUS_UNCONNECTED;
		}
		catch (Throwable e)
		{
			ErrorManager.println(e);
			MediaServer.status = MediaServer.STATUS_UNKNOWN;
		}
		finally
		{
			if (br != null)
				try { br.close(); } catch (IOException e) {};
		}

		MediaServer.availabilityTested = true;
	}
}
