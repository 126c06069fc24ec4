/*
 * Records locations as a GPX 1.1 track, one point per call. The file is created and emptied on the
 * first location. After each point the closing tags are written again, so the file on disk is
 * always a complete document.
 */
package com.renveren.mobilemapperfield.DataSource;

import android.location.Location;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Gpx implements Closeable {

	private String mPath;
	private RandomAccessFile mFile;
	/**
	 * Offset just past the last point, where the next point overwrites the closing tags; it is 0
	 * until the first point is written.
	 */
	private long mLastPos;

	private String mHead;
	private String mBody;
	private String mTail;

	public Gpx(String path) throws IOException {
		mPath = path;

		mHead =
				"<?xml version='1.0' encoding='utf-8'?>\n" +
				"<gpx version='1.1' \n" +
				"\tcreator='MMField'\n" +
				"\txmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'\n" +
				"\txmlns='http://www.topografix.com/GPX/1/1'\n" +
				"\txsi:schemaLocation='http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd'>\n" +
				"\t<trk>\n" +
				"\t\t<trkseg>\n";

		mBody =
				"\t\t\t<trkpt lat=\"%.8f\" lon=\"%.8f\">\n" +
				"\t\t\t\t<ele>%.3f</ele>\n" +
				"\t\t\t\t<time>%tFT%tTZ</time>\n" +
				"\t\t\t</trkpt>\n";

		mTail =
				"\t\t</trkseg>\n" +
				"\t</trk>\n" +
				"</gpx>";
	}

	public void onNewLocation(Location loc) throws IOException {

		// After `close` the field is null again, so the next location truncates the file and
		// starts a new track.
		if (mFile == null) {
			mFile = new RandomAccessFile(mPath, "rw");
			mFile.setLength(0);
			mLastPos = 0;
			mFile.write(mHead.getBytes());
		}

		if (mLastPos > 0) {
			mFile.seek(mLastPos);
		}

		// A GMT calendar makes the `%tF`/`%tT` fields print UTC, matching the literal Z suffix.
		Calendar mDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		mDate.setTimeInMillis(loc.getTime());

		String jsb = String.format(Locale.ENGLISH, mBody,
				loc.getLatitude(), loc.getLongitude(),
				loc.getAltitude(), mDate, mDate);

		mFile.write(jsb.getBytes());
		mLastPos = mFile.getFilePointer();

		// This is written after the saved offset, so the next call replaces it.
		mFile.write(mTail.getBytes());
	}
	
	@Override
	public void close() throws IOException {

		if (mFile != null) {
			mFile.close();
			mFile = null;
		}
	}
}
