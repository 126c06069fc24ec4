/*
 * Picks code page identifiers for the default locale's three-letter ISO language code: a language
 * driver id plus ANSI and OEM code pages, formatted as strings. The constructor fills a
 * language-to-entry map. getEncEntry looks the language up on every call, falls back to mDefault
 * for unmapped languages, and switches "zho" to mTradChinese when Codepage.isTraditionalChinese
 * accepts the default locale.
 */
package com.renveren.mobilemapperfield;

import com.renveren.mobilemapperfield.DataSource.Codepage;

import java.util.HashMap;
import java.util.Locale;

public class Shapefile {

  private class Encoding {
    public int mLDID;
    public int mAnsi;
    public int mOEM;

    public Encoding(int ldid, int ansi, int oem) {
      mLDID = ldid;
      mAnsi = ansi;
      mOEM = oem;
    }
  };

  private HashMap<String, Encoding> mMap = new HashMap<String, Encoding>();
  private Encoding mTradChinese = new Encoding(120, 950, 950);
  private Encoding mDefault = new Encoding(3, 1252, 850);

  public Shapefile() {
    insert("bul", 201, 1251, 866);
    insert("rus", 201, 1251, 866);
    {
      // Several codes share one entry; the name eur is reused in each block only as a local.
      String[] eur = new String[] { "ces", "srp", "hun", "pol", "ron" };
      insert(eur, 200, 1250, 852);
    }
    {
      String[] eur = new String[] { "grk", "ell", "gre" };
      insert(eur, 203, 1253, 737);
    }
    {
      // These entries equal mDefault, so listing them changes no result, but it records those
      // languages explicitly.
      String[] eur = new String[] { "dan", "fin", "fra", "deu", "ita", "nor", "nno", "nob", "por", "spa", "swe" };
      insert(eur, 3, 1252, 850);
    }
    insert("lit", 204, 1257, 775);
    insert("tur", 202, 1254, 857);
    insert("jpn", 19, 932, 932);
    insert("kor", 78, 949, 949);
    insert("zho", 77, 936, 936);
  }

  private void insert(String[] langs, int ldid, int ansi, int oem) {
    for (String lang : langs) {
      insert(lang, ldid, ansi, oem);
    }
  }

  private void insert(String lang, int ldid, int ansi, int oem) {
    mMap.put(lang, new Encoding(ldid, ansi, oem));
  }

  private Encoding getEncEntry() {
    Encoding entry = mDefault;
    // The locale is read on every call, so a locale change takes effect without rebuilding the
    // map.
    String lang = Locale.getDefault().getISO3Language();
    if (mMap.containsKey(lang)) {
      entry = mMap.get(lang);

      // special case traditional chinese
      if ((lang.equals("zho")) && Codepage.isTraditionalChinese(Locale.getDefault())) {
        entry = mTradChinese;
      }
    }
    return entry;
  }

  public String getCurrentLDIDEncoding() {
    // Locale.ENGLISH keeps the digits ASCII whatever the default locale is; for Russian this gives
    // "ENCODING=LDID/201".
    return String.format(Locale.ENGLISH, "ENCODING=LDID/%d", getEncEntry().mLDID);
  }

  public String getCurrentAnsiEncoding() {
    return String.format(Locale.ENGLISH, "%d", getEncEntry().mAnsi);
  }

  public String getCurrentOemEncoding() {
    return String.format(Locale.ENGLISH, "%d", getEncEntry().mOEM);
  }
}
