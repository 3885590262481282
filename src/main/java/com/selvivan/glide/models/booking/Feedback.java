/*
 * Feedback given for a booking's vehicle: cleanliness scores, a comment, damage reports, photos
 * and upload bookkeeping. Its fields are mapped to JSON by LoganSquare. Reports are kept keyed by
 * their local id through addOrUpdateReport and deleteDamageRport. needsUpload asks each report
 * whether it still has to be sent.
 */
package com.selvivan.glide.models.booking;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressLint("ParcelCreator")
@JsonObject
public class Feedback implements Parcelable {

    /**
     * The two values this class defines for type; new objects default to the first.
     */
    public static final String TYPE_START_BOOKING = "START_BOOKING";
    public static final String TYPE_END_BOOKING = "END_BOOKING";

    @JsonField
    public String cleanlinessComment;

    /**
     * Both cleanliness scores start at 5 and stay there when the JSON does not contain them.
     */
    @JsonField
    public int externalCleanliness = 5;

    @JsonField
    public int internalCleanliness = 5;

    @JsonField
    public List<FeedbackReport> reports;

    @JsonField
    public String bookingId;

    @JsonField
    public String vehicleId;

    @JsonField
    public DamageReportPhotos damageReportPhotos;

    @JsonField
    public String type = TYPE_START_BOOKING;

    @JsonField
    public boolean sent = false;

    /**
     * Counted up by increaseUploadAttemps.
     */
    @JsonField
    public int uploadAttempts = 0;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public String getCleanlinessComment() {
        return cleanlinessComment;
    }

    public void setCleanlinessComment(String cleanlinessComment) {
        this.cleanlinessComment = cleanlinessComment;
    }

    public DamageReportPhotos getDamageReportPhotos() {
        return damageReportPhotos;
    }

    public void setDamageReportPhotos(DamageReportPhotos damageReportPhotos) {
        this.damageReportPhotos = damageReportPhotos;
    }

    public int getExternalCleanliness() {
        return externalCleanliness;
    }

    public void setExternalCleanliness(int externalCleanliness) {
        this.externalCleanliness = externalCleanliness;
    }

    public int getInternalCleanliness() {
        return internalCleanliness;
    }

    public void setInternalCleanliness(int internalCleanliness) {
        this.internalCleanliness = internalCleanliness;
    }

    /**
     * Add/Update a report in the list. To decide if it needs to add to the list or updated, compare the {@link FeedbackReport#getLocalId()}.
     * The report's vehicleId is set to the {@link #vehicleId} of the Feedback.
     *
     * @param newFeedbackReport FeedbackReport to add or update
     */
    public void addOrUpdateReport(FeedbackReport newFeedbackReport) {

        // The report's vehicleId is overwritten before it is stored, even when this feedback's
        // vehicleId is null.
        newFeedbackReport.setVehicleId(this.vehicleId);

        // The list is created lazily, so a Feedback parsed without reports can still take new
        // ones.
        if (reports == null) {
            reports = new ArrayList<>();
        }
        int indexToReplace = -1;

        for (int i = 0; i < reports.size(); i++) {
            FeedbackReport feedbackReport = reports.get(i);
            // Only the first report with a matching local id is replaced. For example, with ids
            // [1, 2] an incoming report with id 2 replaces index 1, while one with id 3 is
            // appended at index 2.
            if (feedbackReport.getLocalId() == newFeedbackReport.getLocalId()) {
                indexToReplace = i;
                break;
            }
        }

        if (indexToReplace >= 0) {
            reports.set(indexToReplace, newFeedbackReport);
        } else {
            reports.add(newFeedbackReport);
        }
    }

    /**
     * Removes at most one report, the first whose local id matches. It does nothing when the list
     * is null or no id matches.
     */
    public void deleteDamageRport(long reportToEditLocalId) {
        if (reports == null) {
            return;
        }
        int indexReportToDelete = -1;
        for (int i = 0; i < reports.size(); i++) {
            FeedbackReport fr = reports.get(i);
            if (fr.getLocalId() == reportToEditLocalId) {
                indexReportToDelete = i;
                break;
            }
        }

        if (indexReportToDelete >= 0) {
            reports.remove(indexReportToDelete);
        }
    }



    public List<FeedbackReport> getReports() {
        return reports;
    }

    public void setReports(List<FeedbackReport> reports) {
        this.reports = reports;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public void increaseUploadAttemps() {
        uploadAttempts = uploadAttempts + 1;
    }

    public int getUploadAttempts() {
        return uploadAttempts;
    }

    public void setUploadAttempts(int uploadAttempts) {
        this.uploadAttempts = uploadAttempts;
    }

    public boolean needsUpload() {
        // True as soon as any report needs uploading. Neither sent nor the photos are looked at
        // here.
        if (reports != null && reports.size() > 0) {
            for (FeedbackReport report : reports) {
                if (report.needsUpload()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Equality covers eight fields. type and uploadAttempts are left out, so two feedbacks that
     * differ only in those fields compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || Feedback.class != o.getClass()) {
            return false;
        }

        Feedback feedback = (Feedback) o;
        return externalCleanliness == feedback.externalCleanliness &&
                internalCleanliness == feedback.internalCleanliness &&
                Objects.equals(cleanlinessComment, feedback.cleanlinessComment) &&
                Objects.equals(reports, feedback.reports) &&
                Objects.equals(bookingId, feedback.bookingId) &&
                Objects.equals(vehicleId, feedback.vehicleId) &&
                Objects.equals(damageReportPhotos, feedback.damageReportPhotos) &&
                Objects.equals(sent, feedback.sent);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so the equals/hashCode contract
        // holds.
        return Objects.hash(cleanlinessComment, externalCleanliness, internalCleanliness, reports, bookingId, vehicleId, sent, damageReportPhotos);
    }

    @NonNull
    @Override
    public String toString() {
        // type and uploadAttempts are not printed.
        return "Feedback{" +
                "cleanlinessComment='" + cleanlinessComment + '\'' +
                ", externalCleanliness=" + externalCleanliness +
                ", internalCleanliness=" + internalCleanliness +
                ", reports=" + reports +
                ", bookingId=" + bookingId +
                ", vehicleId=" + vehicleId +
                ", damageReportPhotos=" + damageReportPhotos +
                ", sent=" + sent +
                '}';
    }
}
