package com.renveren.ublox;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Session {

	/*
	 * Tracks files names for G.rinex as well as Ublox.
	 * Also, appropriate file extensions can be obtained.
	 */

	// Called for u-blox file uRWfileName (.urw)
	public static String makeLinkFileName(String uRWfileName)
	{
		int dot_index = uRWfileName.lastIndexOf('.');
		if (dot_index < 0) {
			return uRWfileName + ".crw";
		} else {
			String fileExt = uRWfileName.substring(dot_index+1);
			if (fileExt.equals("urw")) {
				String corFileName = uRWfileName.substring(0, dot_index);
				return corFileName + ".crw";
			} else {
				// A name with a non-urw extension keeps its extension and has its first character
				// replaced by "A", e.g. "Gxyz.123" becomes "Axyz.123".
				String corFile = "A" + uRWfileName.substring(1);
				return corFile;
			}
		}
	}

	// Called for G.rinex file fileG
	String crwForGSession(String  fileG)
	{
		String crwForG = "A" + fileG.substring(1);
		return crwForG;
	}

	// Returns the first G file name (G????aa.fff) not yet present in dir
	String makeGName(String marker, String dir) throws IOException {
		Calendar now = Calendar.getInstance();
		// Determine next avail session
		String a = "", seq = "";
		String gRinexName = "";
		char asc_c = 'a';
		int yy = now.get(Calendar.YEAR)%100;
		int ddd = now.get(Calendar.DAY_OF_YEAR);
		File gRinexFile = null;
		// Suffixes run a..z, then za..zz, then zza..., until no file of that name exists. dir must
		// end with a separator because it is joined by plain concatenation.
		while (gRinexFile == null || gRinexFile.exists()) {
			seq = a + String.valueOf(asc_c);
			// e.g. marker "ABCD", suffix "a", yy 7, ddd 45 gives "GABCDa07.045".
			gRinexName      = String.format(Locale.ENGLISH, "G%s%s%02d.%03d", marker, seq, yy, ddd);
			gRinexFile      = new File(dir + gRinexName);
			if (asc_c == 'z') {
				a += String.valueOf(asc_c);
				asc_c = 'a';
			} else {
				asc_c++;
			}
		}

		return gRinexName;
	}

	// Returns the cRW file name
	String crwForUbxSession(String ubx)
	{
		String crw;
		int dot_index = ubx.lastIndexOf('.');
		// The name must contain a dot, or substring(0, -1) throws.
		String corfn = ubx.substring(0, dot_index);
		crw = corfn + ".crw";
		return crw;
	}

	String makeUbx(String marker, String dir)
	{
		String ubxfile = "";
		String curdate = marker + new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());

		String name;
		String full_name;

		int ftime = 0;

		// Tries counters 00 to 999; from 100 on the counter has three digits. If every name
		// exists, the empty string is returned.
		for(int i = 0; i < 1000; i++) {
			name = String.format(Locale.ENGLISH, "%s%02d", curdate, ftime);
			ftime = ftime + 1;
			full_name = dir + name + ".urw";
			File f = new File(full_name);

			if(!f.exists()) {
				return name + ".urw";
			}
		}
		return ubxfile;
	}

}
