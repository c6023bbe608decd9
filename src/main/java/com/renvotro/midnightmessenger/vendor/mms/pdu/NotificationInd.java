package com.renvotro.midnightmessenger.vendor.mms.pdu;

/**
 * An m-notification-ind: an MMS waiting at the MMSC, fetched from its content location.
 */
public final class NotificationInd {
  private EncodedStringValue from;
  private byte[] contentLocation;
  private long expiry;
  private long messageSize;

  public EncodedStringValue getFrom() {
    return from;
  }

  void setFrom(EncodedStringValue value) {
    from = value;
  }

  public byte[] getContentLocation() {
    return contentLocation;
  }

  void setContentLocation(byte[] value) {
    contentLocation = value;
  }

  /** When the MMSC drops the message, in seconds since 1970 (a relative expiry is made absolute). */
  public long getExpiry() {
    return expiry;
  }

  void setExpiry(long value) {
    expiry = value;
  }

  public long getMessageSize() {
    return messageSize;
  }

  void setMessageSize(long value) {
    messageSize = value;
  }
}
