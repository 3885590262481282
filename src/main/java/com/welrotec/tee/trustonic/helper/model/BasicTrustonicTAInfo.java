/*
 * Mutable holder for a trusted application's SPID, UUID, binary image and personalisation items.
 * The items are stored in a map keyed by each item's own type, and the UUID can be exported as raw
 * bytes.
 */
package com.welrotec.tee.trustonic.helper.model;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BasicTrustonicTAInfo implements TrustonicTAInfo {

  public int spid = 0;

  public UUID uuid = new UUID(0, 0);

  public byte[] binaries = null;

  /**
   * Holds at most one item per type, so addPersoData replaces an earlier item that has the same
   * type.
   */
  public Map<Integer, AbstractPersoData> persoData = new HashMap<>();

  public BasicTrustonicTAInfo() { }

  public BasicTrustonicTAInfo(int spid, UUID uuid) {
    // Delegates with null binaries, so getBinaries returns null until setBinaries is called.
    this(spid, uuid, null);
  }

  public BasicTrustonicTAInfo(int spid, UUID uuid, byte[] binaries) {
    setSpid(spid);
    setUuid(uuid);
    setBinaries(binaries);
  }

  @Override
  public byte[] getBinaries() {
    return binaries;
  }

  public AbstractPersoData getPersoData(Integer type) {
    return persoData.get(type);
  }

  @Override
  public int getSpid() {
    return spid;
  }

  @Override
  public UUID getUuid() {
    return uuid;
  }

  @Override
  public void setSpid(int spid) {
    this.spid = spid;
  }

  /**
   * Writes the UUID as 16 big-endian bytes, most significant half first, which is ByteBuffer's
   * default order. A null uuid throws a NullPointerException here.
   */
  public byte[] getUuidBytes() {
    ByteBuffer uuidBuffer = ByteBuffer.wrap(new byte[16]);
    uuidBuffer.putLong(uuid.getMostSignificantBits());
    uuidBuffer.putLong(uuid.getLeastSignificantBits());
    return uuidBuffer.array();
  }

  @Override
  public void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  @Override
  public void setBinaries(byte[] binaries) {
    this.binaries = binaries;
  }

  public void addPersoData(AbstractPersoData abstractPersoData) {
    persoData.put(abstractPersoData.getType(), abstractPersoData);
  }

}
