/*
 * Turns a QuickTime sound data format code into a localized, readable description. The
 * SoundDescription overload reads the description's format code and hands it to the int overload.
 * That overload converts the code to its four-character text and compares it with known formats,
 * returning the matching entry from the default string table; codes it does not recognize fall
 * through to a logged fallback.
 */
package com.t4l.qt;

import com.t4l.util.Strings;

import quicktime.std.movies.media.SoundDescription;
import quicktime.util.QTUtils;

public class QTSoundInfo {
	public static String describe (SoundDescription sd) {
		return describe(sd.getDataFormat());
	}

	public static String describe (int fmt) {
		// Comparisons below are exact and case-sensitive, so "MAC3" matches but "mac3" would reach
		// the fallback branch.
		String fmtString = QTUtils.fromOSType(fmt);
		
		if (fmtString.equals("twos")) return Strings.getDefaultStrings().get("QTSoundInfo.Uncompressed");
		else if (fmtString.equals("in24")) return Strings.getDefaultStrings().get("QTSoundInfo.24Integer");
		else if (fmtString.equals("fl32")) return Strings.getDefaultStrings().get("QTSoundInfo.32Floating");
		else if (fmtString.equals("in32")) return Strings.getDefaultStrings().get("QTSoundInfo.32Integer");
		else if (fmtString.equals("fl64")) return Strings.getDefaultStrings().get("QTSoundInfo.64Floating");
		else if (fmtString.equals("alaw")) return Strings.getDefaultStrings().get("QTSoundInfo.ALaw");
		else if (fmtString.equals("samr")) return Strings.getDefaultStrings().get("QTSoundInfo.AMRNarrowBand");
		else if (fmtString.equals("alac")) return Strings.getDefaultStrings().get("QTSoundInfo.AppleLossless");
		else if (fmtString.equals("ima4")) return Strings.getDefaultStrings().get("QTSoundInfo.IMA41");
		else if (fmtString.equals("MAC3")) return Strings.getDefaultStrings().get("QTSoundInfo.MACE31");
		else if (fmtString.equals("MAC6")) return Strings.getDefaultStrings().get("QTSoundInfo.MACE61");
		else if (fmtString.equals("mp4a")) return Strings.getDefaultStrings().get("QTSoundInfo.MPEG4Audio");
		else if (fmtString.equals("QDM2")) return Strings.getDefaultStrings().get("QTSoundInfo.QDesignMusic");
		else if (fmtString.equals("Qclp")) return Strings.getDefaultStrings().get("QTSoundInfo.QualcommPureVoice");
		else if (fmtString.equals("ulaw")) return Strings.getDefaultStrings().get("QTSoundInfo.uLaw");
		else if (fmtString.equals("vdva")) return Strings.getDefaultStrings().get("QTSoundInfo.DV");
		else if (fmtString.equals("sowt")) return Strings.getDefaultStrings().get("QTSoundInfo.UncompressedAVI");
		else if (fmtString.equals("Qclq")) return Strings.getDefaultStrings().get("QTSoundInfo.QCELP");
		else {
			// An unrecognized code does not throw: its raw text is printed to standard error, and
			// the caller still receives the Unknown entry's string.
			System.err.println("Unrecognized data format \"" + fmtString + "\"");
			return Strings.getDefaultStrings().get("QTSoundInfo.Unknown");
		}
	}
}
