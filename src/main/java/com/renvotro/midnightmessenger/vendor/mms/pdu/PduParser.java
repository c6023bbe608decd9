package com.renvotro.midnightmessenger.vendor.mms.pdu;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the two PDUs an MMS client receives (OMA-WAP-MMS-ENC section 6, encoded with the WSP rules
 * of WAP-230-WSP section 8.4): m-notification-ind and m-retrieve-conf. parse() returns a
 * NotificationInd or a RetrieveConf, or null for another message type or a PDU it cannot read.
 */
public final class PduParser {
  // Header field codes (OMA-WAP-MMS-ENC Table 12), written as Short-integers (code | 0x80).
  static final int CC = 0x02;
  static final int CONTENT_LOCATION = 0x03;
  static final int CONTENT_TYPE = 0x04;
  static final int DATE = 0x05;
  static final int DELIVERY_REPORT = 0x06;
  static final int EXPIRY = 0x08;
  static final int FROM = 0x09;
  static final int MESSAGE_TYPE = 0x0C;
  static final int MMS_VERSION = 0x0D;
  static final int MESSAGE_SIZE = 0x0E;
  static final int READ_REPORT = 0x10;
  static final int SUBJECT = 0x16;
  static final int TO = 0x17;
  static final int TRANSACTION_ID = 0x18;
  static final int RETRIEVE_STATUS = 0x19;

  // X-Mms-Message-Type values.
  static final int SEND_REQ = 128;
  static final int NOTIFICATION_IND = 130;
  static final int RETRIEVE_CONF = 132;

  // From-value tokens, and the address type suffix of a device address.
  static final int ADDRESS_PRESENT = 128;
  static final int INSERT_ADDRESS = 129;
  static final String PLMN = "/TYPE=PLMN";

  // Part header codes (WSP Table 39) and content-type parameters (WSP Table 38).
  static final int PART_CONTENT_LOCATION = 0x0E;
  static final int PART_CONTENT_DISPOSITION = 0x2E;
  static final int PART_CONTENT_ID = 0x40;
  static final int PART_CONTENT_DISPOSITION_2 = 0x45;
  static final int PARAMETER_Q = 0x00;
  static final int PARAMETER_CHARSET = 0x01;
  static final int PARAMETER_NAME = 0x05;
  static final int PARAMETER_FILENAME = 0x06;
  static final int PARAMETER_TYPE = 0x09;
  static final int PARAMETER_START = 0x0A;
  static final int PARAMETER_NAME_2 = 0x17;
  static final int PARAMETER_FILENAME_2 = 0x18;

  // Well-known media types by their WSP assigned number (WSP Table 40).
  static final String[] CONTENT_TYPES = {
      "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml", "text/x-vCalendar",
      "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript", "text/vnd.wap.wta-event",
      "multipart/*", "multipart/mixed", "multipart/form-data", "multipart/byteranges",
      "multipart/alternative", "application/*", "application/java-vm",
      "application/x-www-form-urlencoded", "application/x-hdmlc", "application/vnd.wap.wmlc",
      "application/vnd.wap.wmlscriptc", "application/vnd.wap.wta-eventc", "application/vnd.wap.uaprof",
      "application/vnd.wap.wtls-ca-certificate", "application/vnd.wap.wtls-user-certificate",
      "application/x-x509-ca-cert", "application/x-x509-user-cert", "image/*", "image/gif",
      "image/jpeg", "image/tiff", "image/png", "image/vnd.wap.wbmp", "application/vnd.wap.multipart.*",
      "application/vnd.wap.multipart.mixed", "application/vnd.wap.multipart.form-data",
      "application/vnd.wap.multipart.byteranges", "application/vnd.wap.multipart.alternative",
      "application/xml", "text/xml", "application/vnd.wap.wbxml", "application/x-x968-cross-cert",
      "application/x-x968-ca-cert", "application/x-x968-user-cert", "text/vnd.wap.si",
      "application/vnd.wap.sic", "text/vnd.wap.sl", "application/vnd.wap.slc", "text/vnd.wap.co",
      "application/vnd.wap.coc", "application/vnd.wap.multipart.related",
  };

  // A multipart part may hold a multipart body itself; deeper nesting than this is refused.
  private static final int MAX_NESTING = 4;

  private final byte[] pdu;
  private final boolean strict;
  private int pos;

  /**
   * @param strict when true, a PDU missing a header its message type requires (a notification's
   *     content location, size and expiry; a retrieved message's content type) or naming an unknown
   *     well-known media type is refused; when false, what is missing or unknown is left empty.
   */
  public PduParser(byte[] pdu, boolean strict) {
    this.pdu = pdu;
    this.strict = strict;
  }

  public Object parse() {
    try {
      pos = 0;
      return parsePdu();
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  private Object parsePdu() {
    // X-Mms-Message-Type comes first in every PDU.
    require(next() == (0x80 | MESSAGE_TYPE));
    final int type = next();
    if (type != NOTIFICATION_IND && type != RETRIEVE_CONF) return null;
    EncodedStringValue from = null;
    EncodedStringValue subject = null;
    byte[] contentLocation = null;
    byte[] contentType = null;
    long expiry = -1;
    long messageSize = -1;
    int retrieveStatus = 0;
    PduBody body = null;
    final List<EncodedStringValue> to = new ArrayList<>();
    final List<EncodedStringValue> cc = new ArrayList<>();
    while (pos < pdu.length) {
      final int field = next();
      if ((field & 0x80) == 0) {
        // Application-header: Token-text name, then a Text-string value.
        pos--;
        readText();
        readText();
        continue;
      }
      switch (field & 0x7F) {
        case FROM:
          from = readFrom();
          break;
        case TO:
          to.add(readAddress());
          break;
        case CC:
          cc.add(readAddress());
          break;
        case SUBJECT:
          subject = readEncodedString();
          break;
        case CONTENT_LOCATION:
          contentLocation = readText();
          break;
        case EXPIRY:
          expiry = readExpiry();
          break;
        case MESSAGE_SIZE:
          messageSize = readLongInteger();
          break;
        case RETRIEVE_STATUS:
          retrieveStatus = next();
          break;
        case CONTENT_TYPE:
          // Content-Type is the last header; the body takes the rest of the PDU.
          final PduPart whole = new PduPart();
          contentType = readContentType(whole);
          body = readBody(contentType, whole, pdu.length, 0);
          pos = pdu.length;
          break;
        default:
          skipValue();
      }
    }
    if (type == NOTIFICATION_IND) {
      if (strict) require(contentLocation != null && messageSize >= 0 && expiry >= 0);
      final NotificationInd notification = new NotificationInd();
      notification.setFrom(from);
      notification.setContentLocation(contentLocation);
      notification.setExpiry(Math.max(expiry, 0));
      notification.setMessageSize(Math.max(messageSize, 0));
      return notification;
    }
    if (strict) require(contentType != null);
    final RetrieveConf retrieved = new RetrieveConf();
    retrieved.setRetrieveStatus(retrieveStatus);
    retrieved.setFrom(from);
    retrieved.setTo(to.isEmpty() ? null : to.toArray(new EncodedStringValue[0]));
    retrieved.setCc(cc.isEmpty() ? null : cc.toArray(new EncodedStringValue[0]));
    retrieved.setSubject(subject);
    retrieved.setContentType(contentType);
    retrieved.setBody(body);
    return retrieved;
  }

  // A multipart type gets its entries; any other type is one part holding the rest.
  private PduBody readBody(byte[] contentType, PduPart whole, int end, int depth) {
    if (isMultipart(contentType)) return readMultipart(end, depth);
    final PduBody body = new PduBody();
    whole.setContentType(contentType);
    whole.setData(Arrays.copyOfRange(pdu, pos, end));
    body.addPart(whole);
    return body;
  }

  static boolean isMultipart(byte[] contentType) {
    if (contentType == null) return false;
    final String type = new String(contentType, StandardCharsets.US_ASCII).toLowerCase(java.util.Locale.ROOT);
    return type.startsWith("multipart/") || type.startsWith("application/vnd.wap.multipart.");
  }

  // WSP 8.5: nEntries, then per entry HeadersLen, DataLen, ContentType, Headers, Data.
  private PduBody readMultipart(int end, int depth) {
    require(depth < MAX_NESTING);
    final PduBody body = new PduBody();
    final long entries = readUintvar();
    for (long i = 0; i < entries; i++) {
      final long headersLength = readUintvar();
      final long dataLength = readUintvar();
      final long headersEnd = pos + headersLength;
      require(headersEnd <= end);
      final PduPart part = new PduPart();
      final byte[] partType = readContentType(part);
      part.setContentType(partType);
      readPartHeaders(part, (int) headersEnd);
      pos = (int) headersEnd;
      require(pos + dataLength <= end);
      final int dataEnd = (int) (pos + dataLength);
      if (isMultipart(partType)) {
        final PduBody nested = readMultipart(dataEnd, depth + 1);
        for (int n = 0; n < nested.getPartsNum(); n++) body.addPart(nested.getPart(n));
      } else {
        part.setData(Arrays.copyOfRange(pdu, pos, dataEnd));
        body.addPart(part);
      }
      pos = dataEnd;
    }
    return body;
  }

  private void readPartHeaders(PduPart part, int end) {
    while (pos < end) {
      final int field = next();
      if ((field & 0x80) == 0) {
        pos--;
        final String name = new String(readText(), StandardCharsets.US_ASCII);
        final byte[] value = readText();
        if (name.equalsIgnoreCase("Content-Location")) part.setContentLocation(value);
        if (name.equalsIgnoreCase("Content-ID")) part.setContentId(value);
        continue;
      }
      switch (field & 0x7F) {
        case PART_CONTENT_LOCATION:
          part.setContentLocation(readText());
          break;
        case PART_CONTENT_ID:
          part.setContentId(readText());
          break;
        case PART_CONTENT_DISPOSITION:
        case PART_CONTENT_DISPOSITION_2:
          // Value-length, then the disposition token and parameters (a filename names the part).
          final int dispositionEnd = valueEnd();
          skipValue();
          while (pos < dispositionEnd) readParameter(part);
          pos = dispositionEnd;
          break;
        default:
          skipValue();
      }
    }
  }

  // Content-type-value: Constrained-media, or Value-length Media-type *(Parameter).
  private byte[] readContentType(PduPart part) {
    final int first = peek();
    if (first >= 0x80) {
      next();
      return wellKnownType(first & 0x7F);
    }
    if (first > 31) return readText();
    final int end = valueEnd();
    final byte[] media;
    final int kind = peek();
    if (isInteger(kind)) {
      media = wellKnownType((int) readIntegerValue());
    } else {
      media = readText();
    }
    while (pos < end) readParameter(part);
    pos = end;
    return media;
  }

  private byte[] wellKnownType(int number) {
    if (number >= 0 && number < CONTENT_TYPES.length) {
      return CONTENT_TYPES[number].getBytes(StandardCharsets.US_ASCII);
    }
    require(!strict);
    return "application/octet-stream".getBytes(StandardCharsets.US_ASCII);
  }

  private void readParameter(PduPart part) {
    final int first = peek();
    if (first < 0x80 && first > 30) {
      // Untyped-parameter: Token-text, then Integer-value or Text-value.
      final String name = new String(readText(), StandardCharsets.US_ASCII);
      if (isInteger(peek())) {
        final long value = readIntegerValue();
        if (name.equalsIgnoreCase("charset")) part.setCharset((int) value);
      } else {
        final byte[] value = readText();
        if (name.equalsIgnoreCase("name") || name.equalsIgnoreCase("filename")) part.setName(value);
      }
      return;
    }
    switch ((int) readIntegerValue()) {
      case PARAMETER_CHARSET:
        // Any-charset is the octet 128, which reads as 0.
        part.setCharset((int) readIntegerValue());
        break;
      case PARAMETER_NAME:
      case PARAMETER_NAME_2:
      case PARAMETER_FILENAME:
      case PARAMETER_FILENAME_2:
        part.setName(readText());
        break;
      case PARAMETER_Q:
        readUintvar();
        break;
      default:
        skipValue();
    }
  }

  // From-value: Value-length (Address-present-token Encoded-string-value | Insert-address-token).
  private EncodedStringValue readFrom() {
    final int end = valueEnd();
    EncodedStringValue from = null;
    if (next() == ADDRESS_PRESENT) from = withoutAddressType(readEncodedString());
    pos = end;
    return from;
  }

  private EncodedStringValue readAddress() {
    return withoutAddressType(readEncodedString());
  }

  // A device address carries its type ("+15551234567/TYPE=PLMN"); callers get the address alone.
  private static EncodedStringValue withoutAddressType(EncodedStringValue value) {
    final String text = value.getString();
    final int type = text.toUpperCase(java.util.Locale.ROOT).lastIndexOf("/TYPE=");
    if (type < 0) return value;
    return new EncodedStringValue(CharacterSets.UTF_8, text.substring(0, type).getBytes(StandardCharsets.UTF_8));
  }

  // Expiry-value: Value-length (Absolute-token Date-value | Relative-token Delta-seconds-value).
  private long readExpiry() {
    final int end = valueEnd();
    final int token = next();
    final long value = token == 128 ? readLongInteger() : readIntegerValue();
    pos = end;
    return token == 128 ? value : System.currentTimeMillis() / 1000 + value;
  }

  // Encoded-string-value: Text-string, or Value-length Char-set Text-string.
  private EncodedStringValue readEncodedString() {
    if (peek() > 31) return new EncodedStringValue(CharacterSets.UTF_8, readText());
    final int end = valueEnd();
    final int charset = (int) readIntegerValue();
    final byte[] text = readText();
    pos = end;
    return new EncodedStringValue(charset, text);
  }

  // Text-string or Quoted-string: an optional quote octet, then text up to a zero octet.
  private byte[] readText() {
    if (peek() == 127 || peek() == 34) pos++;
    final int start = pos;
    while (next() != 0) {
      // next() throws at the end of the PDU, so an unterminated string is refused.
    }
    return Arrays.copyOfRange(pdu, start, pos - 1);
  }

  // A Short-integer, or the Short-length (1..30) that starts a Long-integer; 0 is No-value text.
  private static boolean isInteger(int first) {
    return first >= 0x80 || (first >= 1 && first <= 30);
  }

  // Integer-value: Short-integer or Long-integer.
  private long readIntegerValue() {
    if (peek() >= 0x80) return next() & 0x7F;
    return readLongInteger();
  }

  // Long-integer: Short-length, then that many octets, most significant first.
  private long readLongInteger() {
    final int length = next();
    require(length >= 1 && length <= 8);
    long value = 0;
    for (int i = 0; i < length; i++) value = (value << 8) | next();
    require(value >= 0);
    return value;
  }

  private long readUintvar() {
    long value = 0;
    for (int i = 0; i < 5; i++) {
      final int octet = next();
      value = (value << 7) | (octet & 0x7F);
      if ((octet & 0x80) == 0) return value;
    }
    throw new IllegalArgumentException("uintvar too long");
  }

  // Value-length: Short-length (0..30), or Length-quote (31) and a uintvar. Returns where it ends.
  private int valueEnd() {
    final int first = next();
    final long length = first == 31 ? readUintvar() : first;
    require(first <= 31 && pos + length <= pdu.length);
    return (int) (pos + length);
  }

  // Skips any header or parameter value by its first octet's class (WSP 8.4.1.2).
  private void skipValue() {
    final int first = peek();
    if (first <= 31) {
      pos = valueEnd();
    } else if (first < 0x80) {
      readText();
    } else {
      pos++;
    }
  }

  private int peek() {
    require(pos < pdu.length);
    return pdu[pos] & 0xFF;
  }

  private int next() {
    require(pos < pdu.length);
    return pdu[pos++] & 0xFF;
  }

  private static void require(boolean condition) {
    if (!condition) throw new IllegalArgumentException("Malformed MMS PDU");
  }
}
