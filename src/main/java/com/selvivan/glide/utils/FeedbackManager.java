package com.selvivan.glide.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.selvivan.glide.models.booking.DamageReportPhotos;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.models.booking.Feedback;
import com.selvivan.glide.models.booking.FeedbackReport;
import com.selvivan.glide.network.ApiService;

import java.util.ArrayList;
import java.util.List;

/**
 * The class to manage the upload of feedbacks
 */
public class FeedbackManager {

    /**
     * Async task to upload the damage report photos
     */
    public static class UploadDamagePhotosTask extends AsyncTask<List<FeedbackReport>, Void, Pair<List<FeedbackReport>, Error>> {
        public Context context;
        public ApiService.ApiResult<List<FeedbackReport>> callback;

        public UploadDamagePhotosTask(Context context, ApiService.ApiResult<List<FeedbackReport>> callback) {
            this.context = context;
            this.callback = callback;
        }

        /**
         * Uploads, one after another on the background thread, each report that still needs it.
         * Only the first list passed to execute is read. The first failed upload stops the loop
         * and returns the list together with that error, so earlier reports keep their new file id
         * and later ones are left as they were.
         */
        @Override
        public Pair<List<FeedbackReport>, Error> doInBackground(List<FeedbackReport>... lists) {
            List<FeedbackReport> feedbacks = lists[0];
            for (FeedbackReport report : feedbacks) {
                if (report.needsUpload()) {
                    // Upload the report picture
                    Pair<String, Error> fileIdResult = ApiService.getInstance(context).uploadFileSynchronouslyAndReturnFileId(report.getLocalFilePath());
                    String fileId = fileIdResult.first;
                    // A null or empty id counts as a failure, and the error half of the pair is
                    // passed on unchanged, so it may itself be null.
                    if (!TextUtils.isEmpty(fileId)) {
                        report.setFileId(fileId);
                        // The local path is cleared only after the id has been stored on the
                        // report.
                        report.setLocalFilePath(null);
                    } else {
                        // Error: report directly the error
                        return new Pair<>(feedbacks, fileIdResult.second);
                    }
                }
            }
            // Reached when every report needing an upload got an id. An empty list also ends here,
            // with no upload made.
            return new Pair<>(feedbacks, null);
        }

        /**
         * Runs on the main thread. A null error means success; otherwise the error is reported
         * even though the list in first was partly updated. A null pair maps to error(null).
         */
        @Override
        public void onPostExecute(Pair<List<FeedbackReport>, Error> feedbacks) {
            if (feedbacks != null) {
                if (feedbacks.second == null) {
                    callback.success(feedbacks.first);
                } else {
                    callback.error(feedbacks.second);
                }
            } else {
                callback.error(null);
            }
        }
    }

    /**
     * Async task to upload the vehicle car photos
     */
    public static class UploadVehiclePhotosTask extends AsyncTask<DamageReportPhotos, Void, Pair<DamageReportPhotos, Error>> {
        public Context context;
        public ApiService.ApiResult<DamageReportPhotos> callback;

        public UploadVehiclePhotosTask(Context context, ApiService.ApiResult<DamageReportPhotos> callback) {
            this.context = context;
            this.callback = callback;
        }

        /**
         * Uploads the five vehicle photos in a fixed order: front left, front right, back right,
         * back left, trunk. A photo whose local path is empty is skipped. The first failure
         * returns at once, so earlier photos keep their id and cleared path while later ones keep
         * their path. Because the skip test is the empty path, running again on the same object
         * uploads only the photos still left.
         */
        @Override
        public Pair<DamageReportPhotos, Error> doInBackground(DamageReportPhotos... photos) {
            DamageReportPhotos damageReportPhotos = photos[0];

            // Upload front left side picture
            if (!TextUtils.isEmpty(damageReportPhotos.getFrontLeftPhotoLocalFilePath())) {
                Pair<String, Error> fileId = ApiService.getInstance(context).uploadFileSynchronouslyAndReturnFileId(damageReportPhotos.getFrontLeftPhotoLocalFilePath());
                // As with reports, a null or empty id is a failure, and the error passed on may be
                // null.
                if (!TextUtils.isEmpty(fileId.first)) {
                    damageReportPhotos.setFrontLeftPhotoId(fileId.first);
                    damageReportPhotos.setFrontLeftPhotoLocalFilePath(null);
                } else {
                    // Error: report directly the error
                    return new Pair<>(damageReportPhotos, fileId.second);
                }
            }

            // Upload front right side picture
            if (!TextUtils.isEmpty(damageReportPhotos.getFrontRightPhotoLocalFilePath())) {
                Pair<String, Error> fileId = ApiService.getInstance(context).uploadFileSynchronouslyAndReturnFileId(damageReportPhotos.getFrontRightPhotoLocalFilePath());
                if (!TextUtils.isEmpty(fileId.first)) {
                    damageReportPhotos.setFrontRightPhotoId(fileId.first);
                    damageReportPhotos.setFrontRightPhotoLocalFilePath(null);
                } else {
                    // Error: report directly the error
                    return new Pair<>(damageReportPhotos, fileId.second);
                }
            }

            // Upload back right side picture
            if (!TextUtils.isEmpty(damageReportPhotos.getBackRightPhotoLocalFilePath())) {
                Pair<String, Error> fileId = ApiService.getInstance(context).uploadFileSynchronouslyAndReturnFileId(damageReportPhotos.getBackRightPhotoLocalFilePath());
                if (!TextUtils.isEmpty(fileId.first)) {
                    damageReportPhotos.setBackRightPhotoId(fileId.first);
                    damageReportPhotos.setBackRightPhotoLocalFilePath(null);
                } else {
                    // Error: report directly the error
                    return new Pair<>(damageReportPhotos, fileId.second);
                }
            }

            // Upload back left side picture
            if (!TextUtils.isEmpty(damageReportPhotos.getBackLeftPhotoLocalFilePath())) {
                Pair<String, Error> fileId = ApiService.getInstance(context).uploadFileSynchronouslyAndReturnFileId(damageReportPhotos.getBackLeftPhotoLocalFilePath());
                if (!TextUtils.isEmpty(fileId.first)) {
                    damageReportPhotos.setBackLeftPhotoId(fileId.first);
                    damageReportPhotos.setBackLeftPhotoLocalFilePath(null);
                } else {
                    // Error: report directly the error
                    return new Pair<>(damageReportPhotos, fileId.second);
                }
            }

            // Upload trunk side picture
            if (!TextUtils.isEmpty(damageReportPhotos.getTrunkPhotoLocalFilePath())) {
                Pair<String, Error> fileId = ApiService.getInstance(context).uploadFileSynchronouslyAndReturnFileId(damageReportPhotos.getTrunkPhotoLocalFilePath());
                if (!TextUtils.isEmpty(fileId.first)) {
                    damageReportPhotos.setTrunkPhotoId(fileId.first);
                    damageReportPhotos.setTrunkPhotoLocalFilePath(null);
                } else {
                    // Error: report directly the error
                    return new Pair<>(damageReportPhotos, fileId.second);
                }
            }

            return new Pair<>(damageReportPhotos, null);
        }

        /**
         * Same mapping as for reports: a null error is success, a null pair becomes error(null).
         */
        @Override
        public void onPostExecute(Pair<DamageReportPhotos, Error> reportPhotos) {
            if (reportPhotos != null) {
                if (reportPhotos.second == null) {
                    callback.success(reportPhotos.first);
                } else {
                    callback.error(reportPhotos.second);
                }
            } else {
                callback.error(null);
            }
        }
    }

    /**
     * The listener for feedback upload
     */
    public interface FeedbackUploadCompletionListener {
        void onSuccess();

        void onFailure(Error error);
    }

    /**
     * Send the feedbacks one after the other, starting at the given index
     *
     * @param context              the app context
     * @param feedbacks            the feedbacks to upload
     * @param currentIndex         the current index to upload
     * @param uploadFeedbackResult the callback to call when upload is finish
     */
    public static void sendFeedbacks(Context context, ArrayList<Feedback> feedbacks, int currentIndex, FeedbackUploadCompletionListener uploadFeedbackResult) {
        // A null or empty list or an index outside 0..size-1 ends the chain with onSuccess. This
        // is also how the walk finishes after the last item, for example at index 3 for a list of
        // 3.
        if (feedbacks != null && feedbacks.size() > 0 && currentIndex >= 0 && currentIndex < feedbacks.size()) {
            Feedback feedback = feedbacks.get(currentIndex);
            sendSingleFeedback(context, feedback, new FeedbackUploadCompletionListener() {
                @Override
                public void onSuccess() {
                    // Success and failure both move on to the next index, so one failed feedback
                    // does not stop the others. The final callback is onSuccess even if every
                    // upload failed.
                    sendFeedbacksFromIndex(context, feedbacks, currentIndex + 1, uploadFeedbackResult);
                }

                @Override
                public void onFailure(Error error) {
                    sendFeedbacksFromIndex(context, feedbacks, currentIndex + 1, uploadFeedbackResult);
                }
            });
        } else {
            uploadFeedbackResult.onSuccess();
        }
    }

    /**
     * Send next feedback in queue
     *
     * @param context              the app context
     * @param feedbacks            the feedbacks to upload
     * @param currentIndex         the current index to upload
     * @param uploadFeedbackResult the callback to call when upload is finish
     */
    public static void sendFeedbacksFromIndex(Context context, ArrayList<Feedback> feedbacks, int currentIndex, FeedbackUploadCompletionListener uploadFeedbackResult) {
        sendFeedbacks(context, feedbacks, currentIndex, uploadFeedbackResult);
    }

    /**
     * Send a single feedback
     *
     * @param context              the app context
     * @param feedback             the feedback to upload
     * @param uploadFeedbackResult the callback to call when upload is finished
     */
    public static void sendSingleFeedback(Context context, Feedback feedback, FeedbackUploadCompletionListener uploadFeedbackResult) {
        sendFeedback(context, feedback, uploadFeedbackResult);
    }

    /**
     * Upload feedback: this function won't do anything if the feedback is already sent
     *
     * @param context                   the context
     * @param feedback                  the feedback to update
     * @param uploadFeedbackFileResult: the listener callback
     */
    public static void sendFeedback(Context context, final Feedback feedback, FeedbackUploadCompletionListener uploadFeedbackFileResult) {
        // A null or already sent feedback counts as success with no network call. Otherwise the
        // attempt counter is raised before anything is uploaded, so attempts that fail are counted
        // too.
        if (feedback == null || feedback.isSent()) {
            // Nothing to do
            uploadFeedbackFileResult.onSuccess();
        } else {
            // Increase upload attemps
            feedback.increaseUploadAttemps();

            // Send vehicle photos before sending the feedback
            sendVehiclePhotos(context, feedback, new FeedbackUploadCompletionListener() {

                @Override
                public void onSuccess() {
                    // Save the feedback updated with the file id
                    PreferenceHelper.getInstance().setFeedbackForBooking(feedback.getBookingId(), feedback);

                    // Send damage photo after sending the vehicle photos if there are photos for feedback
                    sendDamagePhotos(context, feedback, new FeedbackUploadCompletionListener() {

                        @Override
                        public void onSuccess() {
                            // Save the feedback updated with the file id
                            PreferenceHelper.getInstance().setFeedbackForBooking(feedback.getBookingId(), feedback);

                            // All the photos have been uploaded, send the feedback
                            ApiService.getInstance(context).sendFeedback(
                                    feedback.getBookingId(),
                                    feedback,
                                    new ApiService.ApiResult<Feedback>() {
                                        @Override
                                        public void success(Feedback result) {
                                            // The sent flag is set before storing, so sendFeedback
                                            // skips the stored copy on the next pass.
                                            feedback.setSent(true);
                                            PreferenceHelper.getInstance().setFeedbackForBooking(feedback.getBookingId(), feedback);
                                            uploadFeedbackFileResult.onSuccess();
                                            Log.d(getClass().getName(), "Feedback " + feedback.getType() + " uploaded for booking " + feedback.getBookingId());
                                        }

                                        @Override
                                        public void error(Error error) {
                                            // The stored copy keeps the raised attempt count and
                                            // any file ids, while its sent flag stays false.
                                            PreferenceHelper.getInstance().setFeedbackForBooking(feedback.getBookingId(), feedback);
                                            uploadFeedbackFileResult.onFailure(error);
                                        }
                                    });
                        }

                        @Override
                        public void onFailure(Error error) {
                            // Save the feedback even if only part of the photos were uploaded
                            PreferenceHelper.getInstance().setFeedbackForBooking(feedback.getBookingId(), feedback);

                            uploadFeedbackFileResult.onFailure(error);
                        }
                    });
                }

                @Override
                public void onFailure(Error error) {
                    // Nothing is stored on this path. Ids already set on the photo object exist
                    // only in memory.
                    uploadFeedbackFileResult.onFailure(error);
                }
            });
        }
    }

    /**
     * Send vehicles photo
     *
     * @param context                   the context
     * @param feedback                  the feedback containing photo
     * @param uploadFeedbackFileResult: the listener callback
     */
    public static void sendVehiclePhotos(Context context, @NonNull final Feedback feedback, @NonNull final FeedbackUploadCompletionListener uploadFeedbackFileResult) {
        // With no photo object, or one without photos, success is reported at once. On success the
        // result replaces the feedback's photos; it is the object that was passed to execute and
        // updated in place.
        if (feedback.getDamageReportPhotos() != null && feedback.getDamageReportPhotos().hasPhotos()) {
            // Send the photos
            new UploadVehiclePhotosTask(context, new ApiService.ApiResult<DamageReportPhotos>() {
                @Override
                public void success(DamageReportPhotos result) {
                    feedback.setDamageReportPhotos(result);
                    uploadFeedbackFileResult.onSuccess();
                }

                @Override
                public void error(Error error) {
                    uploadFeedbackFileResult.onFailure(error);
                }
            }).execute(feedback.getDamageReportPhotos());
        } else {
            // Nothing to do
            uploadFeedbackFileResult.onSuccess();
        }
    }

    /**
     * Send damage photo
     *
     * @param context                   the context
     * @param feedback                  the feedback containing photo
     * @param uploadFeedbackFileResult: the listener callback
     */
    public static void sendDamagePhotos(Context context, @NonNull final Feedback feedback, @NonNull final FeedbackUploadCompletionListener uploadFeedbackFileResult) {
        // When no upload is needed, success is reported without starting a task. The list returned
        // on success is the one passed to execute.
        if (!feedback.needsUpload()) {
            // Nothing to do
            uploadFeedbackFileResult.onSuccess();
        } else {
            new UploadDamagePhotosTask(context, new ApiService.ApiResult<List<FeedbackReport>>() {
                @Override
                public void success(List<FeedbackReport> result) {
                    feedback.setReports(result);
                    uploadFeedbackFileResult.onSuccess();
                }

                @Override
                public void error(Error error) {
                    uploadFeedbackFileResult.onFailure(error);
                }
            }).execute(feedback.getReports());
        }
    }

    /**
     * Send feedback for a booking with start and end feedbacks
     *
     * @param context                   the context
     * @param bookingId                 the booking id
     * @param uploadFeedbackFileResult: the method called to warn the upload is done
     */
    public static void sendFeedbacksForBooking(Context context, final String bookingId, final FeedbackUploadCompletionListener uploadFeedbackFileResult) {
        // Without a connection the failure is reported with a null error, so listeners must accept
        // null.
        if (!ApiService.getInstance(context).verifyConnection()) {
            uploadFeedbackFileResult.onFailure(null);
        } else {
            // Upload start feedback
            sendSingleFeedback(context, PreferenceHelper.getInstance().getFeedbackStartForBooking(bookingId), new FeedbackUploadCompletionListener() {

                @Override
                public void onSuccess() {
                    // The end feedback is read only after the start feedback succeeded. A failure
                    // on the start feedback skips the end feedback entirely.
                    Feedback endFeedback = PreferenceHelper.getInstance().getFeedbackEndForBooking(bookingId);
                    sendSingleFeedback(context, endFeedback, uploadFeedbackFileResult);
                }

                @Override
                public void onFailure(Error error) {
                    uploadFeedbackFileResult.onFailure(error);
                }
            });
        }
    }

    /**
     * Send all the unsent feedbacks
     *
     * @param context              The application context
     * @param uploadFeedbackResult the result callback
     */
    public static void sendAllUnsentFeedbacks(Context context, FeedbackUploadCompletionListener uploadFeedbackResult) {
        // Always starts at index 0, in the order getUnsentFeedbacks returns.
        ArrayList<Feedback> feedbacks = PreferenceHelper.getInstance().getUnsentFeedbacks();
        sendFeedbacks(context, feedbacks, 0, uploadFeedbackResult);
    }
}
