/*
 * Turns a SendReq into the binary m-send-req an MMSC accepts. make() writes each header as its
 * field code with the top bit set, then Content-Type, then the body, all into one
 * ByteArrayOutputStream. A multipart body goes through multipart(), which builds each part's
 * headers in a scratch stream first so their length can come before them; contentType() does the
 * same with its parameters. The small writers at the end produce the WSP primitive encodings and
 * share nothing but the stream they are given.
 */
package com.renvotro.midnightmessenger.vendor.mms.pdu;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Encodes an m-send-req (OMA-WAP-MMS-ENC 6.1.1) with its multipart body (WAP-230-WSP 8.5). The
 * From header asks the MMSC to insert this line's address, so nothing is read from the device.
 */
public final class PduComposer {
  /**
   * Sent as the octet 0x92 once the Short-integer bit is added.
   */
  private static final int MMS_VERSION_1_2 = 0x12;

  private final SendReq request;

  public PduComposer(Context context, SendReq request) {
    this.request = request;
  }

  /** The encoded PDU, or null when the request has no recipient, content type or body. */
  public byte[] make() {
    final EncodedStringValue[] to = request.getTo();
    final byte[] contentType = request.getContentType();
    final PduBody body = request.getBody();
    // Null is returned before anything is written; a body with zero parts still goes through.
    if (to == null || to.length == 0 || contentType == null || body == null) return null;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Message type, transaction id and version come first, in this order.
    header(out, PduParser.MESSAGE_TYPE);
    out.write(PduParser.SEND_REQ);
    header(out, PduParser.TRANSACTION_ID);
    // A fresh id per call: "T" and the 32 hex digits of a random UUID, all below 128, so text()
    // adds no quote octet.
    text(out, ("T" + UUID.randomUUID().toString().replace("-", "")).getBytes(StandardCharsets.US_ASCII));
    header(out, PduParser.MMS_VERSION);
    out.write(0x80 | MMS_VERSION_1_2);
    if (request.getDate() > 0) {
      header(out, PduParser.DATE);
      longInteger(out, request.getDate());
    }
    header(out, PduParser.FROM);
    // From-value: Value-length 1, then only the Insert-address token, so the MMSC fills in the
    // sender.
    out.write(1);
    out.write(PduParser.INSERT_ADDRESS);
    for (final EncodedStringValue recipient : to) {
      header(out, PduParser.TO);
      // Each recipient is its own To header; "5551234" goes out as "5551234/TYPE=PLMN".
      encodedString(out, withAddressType(recipient.getString()));
    }
    if (request.getDeliveryReport() != 0) {
      header(out, PduParser.DELIVERY_REPORT);
      out.write(request.getDeliveryReport());
    }
    if (request.getReadReport() != 0) {
      header(out, PduParser.READ_REPORT);
      out.write(request.getReadReport());
    }
    // Content-Type is the last header; a related body names its SMIL start part.
    header(out, PduParser.CONTENT_TYPE);
    // The start and type parameters are sent only for a multipart.related body whose first part is
    // SMIL.
    final PduPart start = body.getPartsNum() > 0 ? body.getPart(0) : null;
    final boolean related = "application/vnd.wap.multipart.related".equalsIgnoreCase(ascii(contentType))
        && start != null && "application/smil".equalsIgnoreCase(ascii(start.getContentType()));
    contentType(out, contentType, 0, null, related ? contentId(start) : null,
        related ? start.getContentType() : null);
    // A multipart body gets the entry count and per-part lengths; any other type has its parts'
    // data written back to back with no framing.
    if (PduParser.isMultipart(contentType)) {
      multipart(out, body);
    } else {
      for (int i = 0; i < body.getPartsNum(); i++) write(out, data(body.getPart(i)));
    }
    return out.toByteArray();
  }

  /**
   * Headers are built in their own stream because WSP 8.5 puts HeadersLen and DataLen before them;
   * the part's content type opens that header block.
   */
  private static void multipart(ByteArrayOutputStream out, PduBody body) {
    uintvar(out, body.getPartsNum());
    for (int i = 0; i < body.getPartsNum(); i++) {
      final PduPart part = body.getPart(i);
      final ByteArrayOutputStream headers = new ByteArrayOutputStream();
      contentType(headers, part.getContentType(), part.getCharset(), part.getName(), null, null);
      if (part.getContentLocation() != null) {
        header(headers, PduParser.PART_CONTENT_LOCATION);
        text(headers, part.getContentLocation());
      }
      if (part.getContentId() != null) {
        // Content-ID is a Quoted-string: the quote octet, the text, then the zero octet.
        header(headers, PduParser.PART_CONTENT_ID);
        headers.write(34);
        write(headers, contentId(part));
        headers.write(0);
      }
      final byte[] data = data(part);
      // Both lengths are uintvars in octets; 200 octets of data is written 0x81 0x48.
      uintvar(out, headers.size());
      uintvar(out, data.length);
      write(out, headers.toByteArray());
      write(out, data);
    }
  }

  // Constrained-media when there is no parameter, else Value-length Media-type *(Parameter).
  private static void contentType(ByteArrayOutputStream out, byte[] type, int charset, byte[] name,
      byte[] start, byte[] startType) {
    final ByteArrayOutputStream media = new ByteArrayOutputStream();
    // A type in the table is one octet: "image/jpeg" at index 30 becomes 0x9E.
    final int known = wellKnown(type);
    if (known >= 0) {
      media.write(0x80 | known);
    } else {
      text(media, type == null ? "application/octet-stream".getBytes(StandardCharsets.US_ASCII) : type);
    }
    final ByteArrayOutputStream parameters = new ByteArrayOutputStream();
    if (charset != 0) {
      parameters.write(0x80 | PduParser.PARAMETER_CHARSET);
      // MIBenum 106 (UTF-8) is written as the single octet 0xEA.
      integer(parameters, charset);
    }
    if (name != null) {
      parameters.write(0x80 | PduParser.PARAMETER_NAME);
      text(parameters, name);
    }
    if (start != null) {
      parameters.write(0x80 | PduParser.PARAMETER_START);
      text(parameters, start);
      parameters.write(0x80 | PduParser.PARAMETER_TYPE);
      text(parameters, startType);
    }
    // With no parameters the media octet or text goes out bare, with no length before it.
    if (parameters.size() == 0) {
      write(out, media.toByteArray());
      return;
    }
    // The length covers media and parameters together; above 30 valueLength adds the Length-quote.
    valueLength(out, media.size() + parameters.size());
    write(out, media.toByteArray());
    write(out, parameters.toByteArray());
  }

  /**
   * The index in PduParser.CONTENT_TYPES, matched ignoring case, or -1 for a null or unlisted
   * type.
   */
  private static int wellKnown(byte[] type) {
    final String value = ascii(type);
    for (int i = 0; i < PduParser.CONTENT_TYPES.length; i++) {
      if (PduParser.CONTENT_TYPES[i].equalsIgnoreCase(value)) return i;
    }
    return -1;
  }

  // "<id>", as a part's Content-ID is written and the related body's start parameter names it.
  private static byte[] contentId(PduPart part) {
    // The Content-ID is preferred, then the Content-Location; a part with neither is named
    // "<start>".
    final byte[] id = part.getContentId() != null ? part.getContentId() : part.getContentLocation();
    if (id == null) return "<start>".getBytes(StandardCharsets.US_ASCII);
    final String value = ascii(id);
    return (value.startsWith("<") ? value : "<" + value + ">").getBytes(StandardCharsets.US_ASCII);
  }

  // A phone number goes out as a PLMN device address; an e-mail address as it is.
  private static String withAddressType(String address) {
    // An address with "@" or an address type already given is left alone, so the suffix is never
    // added twice.
    if (address.contains("@") || address.toUpperCase(Locale.ROOT).contains("/TYPE=")) return address;
    return address + PduParser.PLMN;
  }

  /**
   * A part without data adds zero octets, and in a multipart a DataLen of 0.
   */
  private static byte[] data(PduPart part) {
    return part.getData() == null ? new byte[0] : part.getData();
  }

  /**
   * Null reads as "", so a missing type matches no name.
   */
  private static String ascii(byte[] value) {
    return value == null ? "" : new String(value, StandardCharsets.US_ASCII);
  }

  /**
   * To (0x17) becomes 0x97.
   */
  private static void header(ByteArrayOutputStream out, int field) {
    out.write(0x80 | field);
  }

  // Text-string: a quote octet first when the text starts at or above 128, then a zero octet.
  private static void text(ByteArrayOutputStream out, byte[] value) {
    // 127 is the Quote octet, so the reader does not take such a first octet for a Short-integer.
    if (value.length > 0 && (value[0] & 0xFF) >= 0x80) out.write(127);
    write(out, value);
    out.write(0);
  }

  // Encoded-string-value: plain Text-string for US-ASCII, else Value-length UTF-8 Text-string.
  private static void encodedString(ByteArrayOutputStream out, String value) {
    final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    // "5551234/TYPE=PLMN" is plain text; any non-ASCII character sends Value-length, 0xEA, then
    // the text.
    if (StandardCharsets.US_ASCII.newEncoder().canEncode(value)) {
      text(out, bytes);
      return;
    }
    final ByteArrayOutputStream encoded = new ByteArrayOutputStream();
    integer(encoded, CharacterSets.UTF_8);
    text(encoded, bytes);
    valueLength(out, encoded.size());
    write(out, encoded.toByteArray());
  }

  // Integer-value: Short-integer below 128, else Long-integer.
  private static void integer(ByteArrayOutputStream out, long value) {
    if (value < 0x80) {
      // 3 becomes 0x83.
      out.write(0x80 | (int) value);
    } else {
      longInteger(out, value);
    }
  }

  private static void longInteger(ByteArrayOutputStream out, long value) {
    int length = 1;
    while (length < 8 && (value >>> (8 * length)) != 0) length++;
    out.write(length);
    // The count of significant octets comes first, from 1 to 8: 1000 is written 0x02 0x03 0xE8.
    for (int i = length - 1; i >= 0; i--) out.write((int) (value >>> (8 * i)) & 0xFF);
  }

  private static void valueLength(ByteArrayOutputStream out, int length) {
    // 31 is the Length-quote, so longer lengths follow it as a uintvar: 200 becomes 0x1F 0x81
    // 0x48.
    if (length <= 30) {
      out.write(length);
    } else {
      out.write(31);
      uintvar(out, length);
    }
  }

  private static void uintvar(ByteArrayOutputStream out, long value) {
    // Seven bits per octet, most significant group first, the top bit set on every octet but the
    // last, at most five groups.
    int groups = 1;
    while (groups < 5 && (value >>> (7 * groups)) != 0) groups++;
    for (int i = groups - 1; i >= 0; i--) {
      final int septet = (int) (value >>> (7 * i)) & 0x7F;
      out.write(i == 0 ? septet : septet | 0x80);
    }
  }

  private static void write(ByteArrayOutputStream out, byte[] bytes) {
    // The three-argument write declares no IOException, unlike write(byte[]) inherited from
    // OutputStream.
    out.write(bytes, 0, bytes.length);
  }
}
