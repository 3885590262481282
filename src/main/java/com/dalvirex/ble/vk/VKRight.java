/*
 * Holds one virtual-key right record. LoganSquare maps its annotated fields through the generated
 * mapper using these getters and setters. Dates stay as strings and are parsed only in isExpired.
 */
package com.dalvirex.ble.vk;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import org.joda.time.DateTime;

@JsonObject
public class VKRight {

    @JsonField
    public String id;
    @JsonField
    public String startDate;
    @JsonField
    public String endDate;
    @JsonField
    public String rights;
    @JsonField
    public String spInfoToken;
    @JsonField
    public String spInfoTokenHash;
    @JsonField
    public String vehicleId;
    @JsonField
    public boolean downloaded = false;

    public String getEndDate() {
        return endDate;
    }

    public String getId() {
        return id;
    }

    public String getRights() {
        return rights;
    }

    public String getSpInfoToken() {
        return spInfoToken;
    }

    public String getSpInfoTokenHash() {
        return spInfoTokenHash;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * A null endDate means not expired. Otherwise the string is parsed with Joda's ISO parser, and
     * a value whose instant has already passed gives true. A string that is not ISO-formatted
     * makes DateTime.parse throw IllegalArgumentException.
     */
    public boolean isExpired() {
        boolean expired = false;
        if (endDate != null) {
            DateTime date = DateTime.parse(endDate);
            expired = date != null && date.isBeforeNow();
        }

        return expired;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRights(String rights) {
        this.rights = rights;
    }

    public void setSpInfoToken(String spInfoToken) {
        this.spInfoToken = spInfoToken;
    }

    public void setSpInfoTokenHash(String spInfoTokenHash) {
        this.spInfoTokenHash = spInfoTokenHash;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }
}
