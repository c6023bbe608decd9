package com.renvotro.midnightmessenger.vendor.mms.pdu;

/**
 * One entry of a multipart body: its content type and headers, and its data.
 */
public final class PduPart {
  private byte[] contentType;
  private byte[] contentLocation;
  private byte[] contentId;
  private byte[] name;
  private int charset;
  private byte[] data;

  public byte[] getContentType() {
    return contentType;
  }

  public void setContentType(byte[] value) {
    contentType = value;
  }

  byte[] getContentLocation() {
    return contentLocation;
  }

  public void setContentLocation(byte[] value) {
    contentLocation = value;
  }

  byte[] getContentId() {
    return contentId;
  }

  public void setContentId(byte[] value) {
    contentId = value;
  }

  byte[] getName() {
    return name;
  }

  public void setName(byte[] value) {
    name = value;
  }

  /** The MIBenum of a text part's character set; 0 when none was given. */
  public int getCharset() {
    return charset;
  }

  public void setCharset(int value) {
    charset = value;
  }

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] value) {
    data = value;
  }
}
