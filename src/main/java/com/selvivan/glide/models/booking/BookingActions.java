/*
 * Holds the set of booking operations the JSON reports as allowed, one boolean per operation, each
 * false until set. Booking reads the start, cancel, update, lockUnlock and end flags to decide
 * available actions, vehicle location and analytics labels. Equality, hashing and toString cover
 * all nine flags.
 */
package com.selvivan.glide.models.booking;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.Objects;

@JsonObject
public class BookingActions {

    @JsonField
    public boolean cancel;

    @JsonField
    public boolean damageReportPhotos;

    @JsonField
    public boolean end;

    @JsonField
    public boolean endBookingReport;

    @JsonField
    public boolean lockUnlock;

    /**
     * Like startBookingReport, endBookingReport and damageReportPhotos, this flag is not consulted
     * by Booking.hasActions.
     */
    @JsonField
    public boolean report;

    @JsonField
    public boolean start;

    @JsonField
    public boolean startBookingReport;

    @JsonField
    public boolean update;

    /**
     * Only objects of exactly class BookingActions can be equal, and one differing flag, even a
     * report flag, makes two objects unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || BookingActions.class != o.getClass())
            return false;
        BookingActions that = (BookingActions) o;
        return cancel == that.cancel && end == that.end && lockUnlock == that.lockUnlock &&
                report == that.report && start == that.start && update == that.update &&
                startBookingReport == that.startBookingReport &&
                endBookingReport == that.endBookingReport &&
                damageReportPhotos == that.damageReportPhotos;
    }

    @Override
    public int hashCode() {
        // Hashes the same nine flags that equals compares, so equal objects hash equally.
        return Objects.hash(cancel, end, lockUnlock, report, start, update, startBookingReport, endBookingReport, damageReportPhotos);
    }

    public boolean isCancel() {
        return cancel;
    }

    public boolean isDamageReportPhotos() {
        return damageReportPhotos;
    }

    public boolean isEnd() {
        return end;
    }

    public boolean isEndBookingReport() {
        return endBookingReport;
    }

    public boolean isLockUnlock() {
        return lockUnlock;
    }

    public boolean isReport() {
        return report;
    }

    public boolean isStart() {
        return start;
    }

    public boolean isStartBookingReport() {
        return startBookingReport;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setDamageReportPhotos(boolean damageReportPhotos) {
        this.damageReportPhotos = damageReportPhotos;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public void setEndBookingReport(boolean endBookingReport) {
        this.endBookingReport = endBookingReport;
    }

    public void setLockUnlock(boolean lockUnlock) {
        this.lockUnlock = lockUnlock;
    }

    public void setReport(boolean report) {
        this.report = report;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public void setStartBookingReport(boolean startBookingReport) {
        this.startBookingReport = startBookingReport;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists the flags in the order equals uses, which is not the alphabetical order the JSON
        // mapper writes.
        final StringBuilder sb = new StringBuilder("BookingActions{");
        sb.append("cancel=").append(cancel);
        sb.append(", end=").append(end);
        sb.append(", lockUnlock=").append(lockUnlock);
        sb.append(", report=").append(report);
        sb.append(", start=").append(start);
        sb.append(", update=").append(update);
        sb.append(", startBookingReport=").append(startBookingReport);
        sb.append(", endBookingReport=").append(endBookingReport);
        sb.append(", damageReportPhotos=").append(damageReportPhotos);
        sb.append('}');
        return sb.toString();
    }

}
