package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.Objects;

/**
 * How the member is told about bookings. Equal settings are not sent again.
 */
@JsonObject
public class MemberSettings {

    @JsonField
    public boolean sendNotificationsBySms;

    @JsonField
    public boolean sendNotificationsByEmail;

    @JsonField
    public boolean sendPushNotifications;

    @JsonField
    public boolean sendMailForCallCenterChange;

    @JsonField
    public boolean sendMailForPersonalChange;

    /**
     * Minutes before the start (15, 30 or 45) at which an SMS is sent, or -1 for none.
     */
    @JsonField
    public int smsBeforeDepartureTime;

    /**
     * Minutes before the end at which an SMS is sent, or -1 for none.
     */
    @JsonField
    public int smsBeforeArrivalTime;

    public MemberSettings() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MemberSettings that = (MemberSettings) o;
        return sendNotificationsBySms == that.sendNotificationsBySms
                && sendNotificationsByEmail == that.sendNotificationsByEmail
                && sendPushNotifications == that.sendPushNotifications
                && sendMailForCallCenterChange == that.sendMailForCallCenterChange
                && sendMailForPersonalChange == that.sendMailForPersonalChange
                && smsBeforeDepartureTime == that.smsBeforeDepartureTime
                && smsBeforeArrivalTime == that.smsBeforeArrivalTime;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sendNotificationsBySms, sendNotificationsByEmail, sendPushNotifications,
                sendMailForCallCenterChange, sendMailForPersonalChange, smsBeforeDepartureTime, smsBeforeArrivalTime);
    }

    public void setSendNotificationsBySms(boolean sendNotificationsBySms) {
        this.sendNotificationsBySms = sendNotificationsBySms;
    }

    public void setSendNotificationsByEmail(boolean sendNotificationsByEmail) {
        this.sendNotificationsByEmail = sendNotificationsByEmail;
    }

    public boolean isSendPushNotifications() {
        return sendPushNotifications;
    }

    public void setSendPushNotifications(boolean sendPushNotifications) {
        this.sendPushNotifications = sendPushNotifications;
    }

    public boolean isSendMailForCallCenterChange() {
        return sendMailForCallCenterChange;
    }

    public void setSendMailForCallCenterChange(boolean sendMailForCallCenterChange) {
        this.sendMailForCallCenterChange = sendMailForCallCenterChange;
    }

    public boolean isSendMailForPersonalChange() {
        return sendMailForPersonalChange;
    }

    public void setSendMailForPersonalChange(boolean sendMailForPersonalChange) {
        this.sendMailForPersonalChange = sendMailForPersonalChange;
    }

    public int getSmsBeforeDepartureTime() {
        return smsBeforeDepartureTime;
    }

    public void setSmsBeforeDepartureTime(int smsBeforeDepartureTime) {
        this.smsBeforeDepartureTime = smsBeforeDepartureTime;
    }

    public int getSmsBeforeArrivalTime() {
        return smsBeforeArrivalTime;
    }

    public void setSmsBeforeArrivalTime(int smsBeforeArrivalTime) {
        this.smsBeforeArrivalTime = smsBeforeArrivalTime;
    }
}
