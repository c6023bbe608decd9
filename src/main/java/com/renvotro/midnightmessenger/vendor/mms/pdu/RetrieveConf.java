/*
 * Holds what PduParser read from an m-retrieve-conf; the setters are package-private, so only code
 * in this package fills it and others read it through the getters.
 */
package com.renvotro.midnightmessenger.vendor.mms.pdu;

/**
 * An m-retrieve-conf: a downloaded MMS with its headers and multipart body.
 */
public final class RetrieveConf {
  private int retrieveStatus;
  private EncodedStringValue from;
  /**
   * Null, not an empty array, when the PDU had no To header; cc follows the same rule.
   */
  private EncodedStringValue[] to;
  private EncodedStringValue[] cc;
  private EncodedStringValue subject;
  /**
   * The media type as ASCII bytes, whether it came as a table number or as text; null when absent.
   */
  private byte[] contentType;
  /**
   * For a type that is not multipart, one part holding the rest of the PDU.
   */
  private PduBody body;

  /** X-Mms-Retrieve-Status; 0 when the header is absent, 128 for Ok. */
  public int getRetrieveStatus() {
    return retrieveStatus;
  }

  void setRetrieveStatus(int value) {
    retrieveStatus = value;
  }

  public EncodedStringValue getFrom() {
    return from;
  }

  void setFrom(EncodedStringValue value) {
    from = value;
  }

  public EncodedStringValue[] getTo() {
    return to;
  }

  void setTo(EncodedStringValue[] value) {
    to = value;
  }

  public EncodedStringValue[] getCc() {
    return cc;
  }

  void setCc(EncodedStringValue[] value) {
    cc = value;
  }

  public EncodedStringValue getSubject() {
    return subject;
  }

  void setSubject(EncodedStringValue value) {
    subject = value;
  }

  public byte[] getContentType() {
    return contentType;
  }

  void setContentType(byte[] value) {
    contentType = value;
  }

  public PduBody getBody() {
    return body;
  }

  void setBody(PduBody value) {
    body = value;
  }
}
