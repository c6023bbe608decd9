package com.renvotro.midnightmessenger.vendor.mms.pdu;

/**
 * An m-send-req: the MMS this app hands to the MMSC, encoded by PduComposer.
 */
public final class SendReq {
  private EncodedStringValue[] to;
  private byte[] contentType;
  private PduBody body;
  private long date;
  private int deliveryReport;
  private int readReport;

  public EncodedStringValue[] getTo() {
    return to;
  }

  public void setTo(EncodedStringValue[] value) {
    to = value;
  }

  public byte[] getContentType() {
    return contentType;
  }

  public void setContentType(byte[] value) {
    contentType = value;
  }

  public PduBody getBody() {
    return body;
  }

  public void setBody(PduBody value) {
    body = value;
  }

  /** Seconds since 1970; 0 leaves the Date header out. */
  public long getDate() {
    return date;
  }

  public void setDate(long value) {
    date = value;
  }

  /** 128 (yes) or 129 (no); 0 leaves the header out. */
  public int getDeliveryReport() {
    return deliveryReport;
  }

  public void setDeliveryReport(int value) {
    deliveryReport = value;
  }

  public int getReadReport() {
    return readReport;
  }

  public void setReadReport(int value) {
    readReport = value;
  }
}
