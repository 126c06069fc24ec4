package com.renveren.mobilemapperfield.DataSource;

import java.util.HashMap;
import java.util.Locale;

/**
 * Maps the three-letter ISO language of the default locale to a dBase LDID and ANSI/OEM code
 * pages. A language with no entry falls back to mDefault.
 */
public class Codepage {

	private HashMap<String, Encoding> mMap;
	private Encoding mTradChinese;
	private Encoding mDefault;

	public Codepage() {
		mMap = new HashMap<String, Encoding>();
		mTradChinese = new Encoding(0x78, 950, 950);
		mDefault = new Encoding(3, 1252, 850);

		// Cyrillic (Bulgarian, Russian)
		insert("bul", 0xc9, 1251, 866);
		insert("rus", 0xc9, 1251, 866);
		
		// Eastern European
		insert(new String[]{"ces", "srp", "hun", "pol", "ron"}, 0xc8, 1250, 852);
		
		// Greek
		insert(new String[]{"grk", "ell", "gre"}, 0xcb, 1253, 737);
		
		// Western European
		insert(new String[]{"dan", "fin", "fra", "deu", "ita", "nor", "nno", "nob", "por", "spa", "swe"}, 3, 1252, 850);
		
		// Baltic
		insert("lit", 0xcc, 1257, 775);

		// Turkish
		insert("tur", 0xca, 1254, 857);
		
		// Japanese
		insert("jpn", 0x13, 932, 932);

		// Korean
		insert("kor", 0x4e, 949, 949);

		// Simplified Chinese
		insert("zho", 0x4d, 936, 936);
	}
	
	private void insert(String[] languages, int ldid, int ansi, int oem) {
		
		for (String language : languages)
			insert(language, ldid, ansi, oem);
	}
	
	private void insert(String language, int ldid, int ansi, int oem) {
		mMap.put(language, new Encoding(ldid, ansi, oem));
	}
	
	private Encoding getEncEntry() {

		Encoding e = mDefault;
		// The keys are three-letter codes such as "rus", so two-letter codes never match. Greek is
		// listed under three alternative codes.
		String language = Locale.getDefault().getISO3Language();
		
		if (mMap.containsKey(language)) {
			e = mMap.get(language);

			// Traditional Chinese shares the "zho" code and switches to code page 950. Any other
			// Chinese locale keeps 936.
			if (language.equals("zho") && isTraditionalChinese(Locale.getDefault()))
				e = mTradChinese;
		}

		return e;
	}

	/**
	 * A Hant script, or without a script Taiwan, Hong Kong or Macau, means Traditional Chinese.
	 */
	public static boolean isTraditionalChinese(Locale loc) {
		String country = loc.getCountry();
		return loc.getScript().isEmpty()
				? (country.equals("TW") || country.equals("HK") || country.equals("MO"))
				: loc.getScript().equals("Hant");
	}
	
	public String getCurrentLDIDEncoding()
	{
		// For example, a Russian locale gives "ENCODING=LDID/201" (0xc9). Locale.ENGLISH keeps the
		// digits ASCII.
		return String.format(Locale.ENGLISH, "ENCODING=LDID/%d", getEncEntry().mLDID);
	}
	
	public String getCurrentAnsiEncoding()
	{
		return String.format(Locale.ENGLISH, "%d", getEncEntry().mAnsi);
	}
	
	public String getCurrentOemEncoding()
	{
		return String.format(Locale.ENGLISH, "%d", getEncEntry().mOEM);
	}
}
