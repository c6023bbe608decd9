package com.renvotro.midnightmessenger.vendor.mms.pdu;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * MMS names a text's character set by its IANA MIBenum (OMA-WAP-MMS-ENC, WAP-230-WSP Table 42).
 */
public final class CharacterSets {
  static final int ANY = 0;
  static final int US_ASCII = 3;
  static final int UTF_8 = 106;

  private static final int[] MIB = {ANY, US_ASCII, 4, 5, 6, 7, 8, 9, 10, 11, 12, 17, 18, 38, 39, UTF_8,
      109, 111, 113, 114, 1000, 1013, 1014, 1015, 2025, 2026, 2084, 2252};
  private static final String[] NAMES = {"*", "us-ascii", "iso-8859-1", "iso-8859-2", "iso-8859-3",
      "iso-8859-4", "iso-8859-5", "iso-8859-6", "iso-8859-7", "iso-8859-8", "iso-8859-9", "shift_jis",
      "euc-jp", "euc-kr", "iso-2022-jp", "utf-8", "iso-8859-13", "iso-8859-15", "gbk", "gb18030",
      "iso-10646-ucs-2", "utf-16be", "utf-16le", "utf-16", "gb2312", "big5", "koi8-r", "windows-1252"};

  private CharacterSets() {
  }

  /** The MIME name of a MIBenum; "*" for any character set. */
  public static String getMimeName(int mibEnum) throws UnsupportedEncodingException {
    for (int i = 0; i < MIB.length; i++) {
      if (MIB[i] == mibEnum) return NAMES[i];
    }
    throw new UnsupportedEncodingException("MIBenum " + mibEnum);
  }

  /** Decodes text in the given MIBenum; an unknown or unsupported set is read as UTF-8. */
  static String decode(byte[] text, int mibEnum) {
    try {
      return new String(text, java.nio.charset.Charset.forName(getMimeName(mibEnum)));
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      return new String(text, StandardCharsets.UTF_8);
    }
  }
}
