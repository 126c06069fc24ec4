package com.renveren.mobilemapperfield.DataSource;

/**<p>dBase LDID and ANSI/OEM code pages of one language.</p>
 * */
class Encoding {

	/**
	 * The fields are package-visible and read directly by Codepage.
	 */
	int mLDID;
	int mAnsi;
	int mOEM;
	
	Encoding(int ldid, int ansi, int oem) {
		mLDID = ldid;
		mAnsi = ansi;
		mOEM = oem;
	}
}
