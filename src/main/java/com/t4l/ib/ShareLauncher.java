package com.t4l.ib;

import com.t4l.SystemConfiguration;

/**
 * Finds the program that a show saved for the web is opened with.
 */
public class ShareLauncher
{
	/** The full web program. */
	static final String WEBBLENDER = "WebBlender";
	/** The program that only shows and shares sites. */
	static final String WEBBLENDER_SHARE = "WebBlender Share";

	/**
	 * Returns the path of an installed program that opens shared sites, or
	 * null if none is installed.
	 * 
	 * @param allowWebBlender whether the full web program will do.
	 * @param allowShare whether the share program will do; the full program
	 *            is preferred when both are allowed.
	 */
	public static String getShareApplicationPath(boolean allowWebBlender, boolean allowShare)
	{
		String path = null;
		if (allowWebBlender)
			path = SystemConfiguration.getApplicationPath(WEBBLENDER);
		if (path == null && allowShare)
			path = SystemConfiguration.getApplicationPath(WEBBLENDER_SHARE);
		return path;
	}
}
