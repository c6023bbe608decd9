package com.renvotro.midnightmessenger.vendor.mms.pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a multipart message body, in order.
 */
public final class PduBody {
  private final List<PduPart> parts = new ArrayList<>();

  public void addPart(PduPart part) {
    parts.add(part);
  }

  public PduPart getPart(int index) {
    return parts.get(index);
  }

  public int getPartsNum() {
    return parts.size();
  }
}
