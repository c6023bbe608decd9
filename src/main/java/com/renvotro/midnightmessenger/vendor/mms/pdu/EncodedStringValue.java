package com.renvotro.midnightmessenger.vendor.mms.pdu;

import java.nio.charset.StandardCharsets;

/**
 * An Encoded-string-value: text with the MIBenum of its character set.
 */
public final class EncodedStringValue {
  private final int characterSet;
  private final byte[] text;

  /** Text to send; it is encoded as UTF-8. */
  public EncodedStringValue(String value) {
    this(CharacterSets.UTF_8, value.getBytes(StandardCharsets.UTF_8));
  }

  EncodedStringValue(int characterSet, byte[] text) {
    this.characterSet = characterSet;
    this.text = text;
  }

  int getCharacterSet() {
    return characterSet;
  }

  byte[] getTextString() {
    return text.clone();
  }

  public String getString() {
    return CharacterSets.decode(text, characterSet);
  }
}
