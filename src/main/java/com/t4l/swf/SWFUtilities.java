/*
 * Shares one filter that accepts files by the swf suffix.
 */
package com.t4l.swf;

import com.t4l.io.SuffixFileFilter;

import java.io.FilenameFilter;

public class SWFUtilities {
   private static final FilenameFilter FILENAME_FILTER = new SuffixFileFilter( "swf" );

   public static FilenameFilter getFilenameFilter() {
      return FILENAME_FILTER;
   }
}
