/*
 * Holds one immutable snapshot of vehicle readings (battery, energy, mileage, position), stamped
 * with the wall-clock milliseconds at which it was taken. Snapshots are built from an InsyncData
 * reading, a Parcel or a JSON object, and go out again through writeToParcel or toJSON.
 * storeToCache and loadFromCache round-trip the JSON text under a per-car key. isStale checks the
 * cached snapshot's age against the class-wide maxAgeMillis, which setMaxAge changes for every
 * caller. isSameAs compares two snapshots field by field, ignoring their timestamps.
 */
package com.obvobex.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.sdk.InsyncData;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MIBSyncData implements Parcelable
{
  private static final int DEFAULT_MAX_AGE = 60000; // one minute, in milliseconds
  /**
   * Static and shared by all instances; isStale reads it through getMaxAge on every call, so a
   * setMaxAge call takes effect at the next check.
   */
  public static int maxAgeMillis;
  public static final Parcelable.Creator<MIBSyncData> CREATOR = new Parcelable.Creator<MIBSyncData>()
  {
    @Override
    public MIBSyncData createFromParcel(Parcel paramParcel)
    {
      MIBLog.d("MIBSyncData");
      return new MIBSyncData(paramParcel);
    }

    @Override
    public MIBSyncData[] newArray(int paramInt)
    {
      MIBLog.d("MIBSyncData");
      return new MIBSyncData[paramInt];
    }
  };
  public final long genDataTimeStamp;
  public final long batteryLevel;
  public final double energyLevel;
  public final long mileage;
  public final double latitude;
  public final double longitude;

  static
  {
    maxAgeMillis = DEFAULT_MAX_AGE;
  }

  /**
   * The timestamp is the moment this constructor runs, not a time carried in data; energyLevel
   * comes from the fuel level and mileage from the total distance driven.
   */
  public MIBSyncData(InsyncData data)
  {
    MIBLog.d("MIBSyncData");

    this.genDataTimeStamp = new Date().getTime();

    this.batteryLevel = data.getBatteryLevel();
    this.energyLevel = data.getFuelLevel();
    this.mileage = data.getTotalDistanceDriven();
    this.latitude = data.getLatitude();
    this.longitude = data.getLongitude();
  }

  /**
   * Fields are read in exactly the order writeToParcel writes them (timestamp, battery, energy,
   * mileage, latitude, longitude); changing one side without the other mixes up the values.
   */
  public MIBSyncData(Parcel in) {
    MIBLog.d("MIBSyncData");

    this.genDataTimeStamp = in.readLong();
    this.batteryLevel = in.readLong();
    this.energyLevel = in.readDouble();
    this.mileage = in.readLong();
    this.latitude = in.readDouble();
    this.longitude = in.readDouble();
  }

  /**
   * Keys must match those written by toJSON, and a missing or non-numeric key throws
   * JSONException. The extra cacheDataAge key is not read back.
   */
  public MIBSyncData(JSONObject jsonObject)
          throws JSONException {
    this.batteryLevel = jsonObject.getLong("batteryLevel");
    this.energyLevel = jsonObject.getDouble("energyLevel");
    this.genDataTimeStamp = jsonObject.getLong("genDataTimeStamp");
    this.latitude = jsonObject.getDouble("latitude");
    this.longitude = jsonObject.getDouble("longitude");
    this.mileage = jsonObject.getLong("mileage");
  }

  public int describeContents()
  {
    MIBLog.d("MIBSyncData");

    // Zero tells the Parcelable contract that no file descriptors are written.
    return 0;
  }

  public long getBatteryLevel() {
    return this.batteryLevel;
  }

  public double getEnergyLevel() {
    return this.energyLevel;
  }

  public long getGenDataTimeStamp() {
    return this.genDataTimeStamp;
  }

  public double getLatitude() {
    return this.latitude;
  }

  public double getLongitude() {
    return this.longitude;
  }

  public long getMileage() {
    return this.mileage;
  }

  public static int getMaxAge()
  {
    return maxAgeMillis;
  }

  /**
   * Returns true when nothing is cached and also when the cached text cannot be parsed, since
   * loadFromCache gives null in both cases.
   */
  public static boolean isStale(String carId)
  {
    MIBSyncData lastSyncData = loadFromCache(carId);

    if (lastSyncData == null) {
      MIBLog.c("MIBSyncData", "No sync data found in cache");
      return true;
    }

    Date newSyncDate = new Date();
    long timeDelta = newSyncDate.getTime() - lastSyncData.getGenDataTimeStamp();
    int maxAgeMillis = getMaxAge();

    // The comparison is strictly greater: with the default 60000, a delta of 60000 ms is still
    // fresh and 60001 ms is stale. A stored timestamp later than now gives a negative delta, which
    // counts as fresh.
    if (timeDelta > maxAgeMillis) {
      MIBLog.c("MIBSyncData", "Sync data found in cache are out of date. Delta time is " + timeDelta + " ms => more than " + maxAgeMillis + " ms");
      return true;
    }

    MIBLog.c("MIBSyncData", "Sync data found in cache aren't out of date. Delta time is " + timeDelta + " ms => less than " + maxAgeMillis + " ms");

    return false;
  }

  /**
   * Uses the same "lastSyncData-" + carId key as storeToCache; any exception while reading or
   * parsing is caught and yields null.
   */
  public static MIBSyncData loadFromCache(String carId)
  {
    String str = null;
    try {
      str = KeyValueStore.get("lastSyncData-" + carId);

      if (str == null)
      {
        return null;
      }

      JSONObject JSONobject = new JSONObject(str);
      MIBSyncData syncData = new MIBSyncData(JSONobject);

      return syncData; } catch (Exception e) {
      MIBLog.a("MIBSyncData", "Cannot deserialize json: " + str, e);
    }

    return null;
  }

  public String toString()
  {
    return toJSON().toString();
  }

  public void writeToParcel(Parcel dest, int flags) {
    MIBLog.d("MIBSyncData");

    dest.writeLong(this.genDataTimeStamp);
    dest.writeLong(this.batteryLevel);
    dest.writeDouble(this.energyLevel);
    dest.writeLong(this.mileage);
    dest.writeDouble(this.latitude);
    dest.writeDouble(this.longitude);
  }

  public static void setMaxAge(int maxAge)
  {
    maxAgeMillis = maxAge;
  }

  public void storeToCache(String carId)
  {
    try {
      // Stores the toJSON text, so the cached entry also carries cacheDataAge as it was at the
      // moment of storing.
      String str = toString();
      MIBLog.c("MIBSyncData", "Store sync data in cache: " + str);
      KeyValueStore.put("lastSyncData-" + carId, str);
    } catch (Exception e) {
      MIBLog.a("MIBSyncData", "StoreToCache: cannot add syncData", e);
    }
  }

  public JSONObject toJSON()
  {
    JSONObject json = new JSONObject();

    // Age in minutes at the moment of serialising: 90000 ms gives 1.5, and 125000 ms gives
    // 2.083..., which is rounded below.
    Double cacheDataAge = Double.valueOf((new Date().getTime() - this.genDataTimeStamp) / 60000.0D);
    try
    {
      json.put("genDataTimeStamp", this.genDataTimeStamp);
      json.put("batteryLevel", this.batteryLevel);
      json.put("energyLevel", this.energyLevel);
      json.put("mileage", this.mileage);
      json.put("latitude", this.latitude);
      json.put("longitude", this.longitude);
      // Rounds to one decimal place: 2.083 times 10 is 20.83, which rounds to 21, and dividing by
      // 10 gives 2.1.
      json.put("cacheDataAge", Math.round(cacheDataAge.doubleValue() * 10.0D) / 10.0D);
    }
    catch (Exception localException)
    {
    }

    return json;
  }

  /**
   * syncData must be non-null. Checks stop at the first differing field, in the order mileage,
   * longitude, latitude, energy, battery; genDataTimeStamp is never compared.
   */
  public boolean isSameAs(MIBSyncData syncData)
  {
    String DEBUG_TAG = "MIBSyncData";

    if (this.mileage != syncData.mileage) {
      MIBLog.c(DEBUG_TAG, new StringBuilder("Mileage has changed: ").append(syncData.mileage).append(" / ").append(this.mileage).toString());
      return false;
    }

    if (this.longitude != syncData.longitude) {
      MIBLog.c(DEBUG_TAG, new StringBuilder("Longitude has changed: ").append(syncData.longitude).append(" / ").append(this.longitude).toString());
      return false;
    }

    if (this.latitude != syncData.latitude) {
      MIBLog.c(DEBUG_TAG, new StringBuilder("Latitude has changed: ").append(syncData.latitude).append(" / ").append(this.latitude).toString());
      return false;
    }

    if (this.energyLevel != syncData.energyLevel) {
      MIBLog.c(DEBUG_TAG, new StringBuilder("EnergyLevel has changed: ").append(syncData.energyLevel).append(" / ").append(this.energyLevel).toString());
      return false;
    }

    if (this.batteryLevel != syncData.batteryLevel) {
      MIBLog.c(DEBUG_TAG, new StringBuilder("BatteryLevel has changed: ").append(syncData.batteryLevel).append(" / ").append(this.batteryLevel).toString());
      return false;
    }

    MIBLog.c(DEBUG_TAG, "Compare sync data: haven't changed");
    return true;
  }
}
