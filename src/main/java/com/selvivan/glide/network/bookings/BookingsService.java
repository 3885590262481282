/*
 * Declares the Retrofit endpoints for bookings and the calls around them: parking hours, creating,
 * updating, extending, starting, cancelling and finishing a booking, damage reports and feedback,
 * remote lock and unlock, availability search and pricing, scores, and file download and upload.
 * Every path begins with /{apiPath}/{apiVersion}, so each method takes those two values first and
 * Retrofit substitutes them by name. Each path starts with a slash, so Retrofit resolves it
 * against the host of the base URL and drops any path that the base URL carries.
 */
package com.selvivan.glide.network.bookings;

import androidx.annotation.NonNull;

import com.selvivan.glide.models.booking.AvailabilityTimelineResponse;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.BookingBluetoothInfo;
import com.selvivan.glide.models.booking.BookingCreate;
import com.selvivan.glide.models.booking.Cost;
import com.selvivan.glide.models.booking.Feedback;
import com.selvivan.glide.models.booking.FeedbackReport;
import com.selvivan.glide.models.booking.File;
import com.selvivan.glide.models.booking.LockUnlockVehicle;
import com.selvivan.glide.models.booking.NPS;
import com.selvivan.glide.models.booking.ParkingSchedule;
import com.selvivan.glide.models.booking.PricePreview;
import com.selvivan.glide.models.booking.SearchBooking;
import com.selvivan.glide.models.booking.SearchBookingResponse;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BookingsService {
    /**
     * These are the placeholder names used by the annotations below. Each must exactly match a
     * {name} in the path of any method that uses it, or Retrofit rejects that method.
     */
    String TAG_BOOKING_ID = "bookingId";
    String TAG_NEW_END_DATE = "newEndDate";
    String TAG_FEEDBACK_REPORT_ID = "feedbackReportId";
    String TAG_FILE_ID = "fileId";
    String TAG_API_VERSION = "apiVersion";
    String TAG_API_PATH = "apiPath";

    // Parking

    @GET("/{apiPath}/{apiVersion}/parkings/{parkingId}/schedule/computed")
    Call<ParkingSchedule> getParkingHours(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @Path("parkingId") String parkingId,
            @NonNull @Query(value = "start") String start,
            @NonNull @Query(value = "end") String end);

    // Booking

    @GET("/{apiPath}/{apiVersion}/bookings/{bookingId}/new-end-date/{newEndDate}")
    Call<PricePreview> previewExtendBooking(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @Path(TAG_BOOKING_ID) String bookingId,
            @Path(TAG_NEW_END_DATE) String newEndDate
    );

    /**
     * Shares its path with previewExtendBooking: that GET returns a PricePreview for the proposed
     * end date, and this PUT returns a Booking. newEndDate travels as a path segment, so Retrofit
     * percent-encodes any character that is not safe in a path, and a slash in it is encoded
     * instead of splitting the path.
     */
    @PUT("/{apiPath}/{apiVersion}/bookings/{bookingId}/new-end-date/{newEndDate}")
    Call<Booking> extendBooking(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @Path(TAG_BOOKING_ID) String bookingId,
            @Path(TAG_NEW_END_DATE) String newEndDate,
            @Body Map<String, String> body
    );

    @POST("/{apiPath}/{apiVersion}/bookings")
    Call<Booking> createBooking(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Body BookingCreate booking);

    @POST("/{apiPath}/{apiVersion}/bookings/{bookingId}/update")
    Call<Booking> updateBooking(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @Path(TAG_BOOKING_ID) String bookingId,
            @NonNull @Body BookingCreate booking);

    @POST("/{apiPath}/{apiVersion}/bookings/{bookingId}/start")
    Call<Booking> startBooking(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @Path(TAG_BOOKING_ID) String bookingId,
            @Body Map<String, String> body
    );

    @POST("/{apiPath}/{apiVersion}/bookings/{bookingId}/cancel")
    Call<Booking> cancelBooking(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Path(TAG_BOOKING_ID) String bookingId);

    /**
     * Two overloads share this path: this one posts an empty body, and the next one sends a
     * BookingBluetoothInfo body.
     */
    @POST("/{apiPath}/{apiVersion}/bookings/{bookingId}/finish")
    Call<Booking> finishBooking(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @Path(TAG_BOOKING_ID) String bookingId);

    @POST("/{apiPath}/{apiVersion}/bookings/{bookingId}/finish")
    Call<Booking> finishBooking(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @Path(TAG_BOOKING_ID) String bookingId,
            @Body BookingBluetoothInfo bookingBluetoothInfo);

    @GET("/{apiPath}/{apiVersion}/bookings/{bookingId}/report/damages")
    Call<List<FeedbackReport>> getFeedbackReports(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @Path(TAG_BOOKING_ID) String bookingId);

    @POST("/{apiPath}/{apiVersion}/bookings/{bookingId}/report")
    Call<Feedback> sendFeedback(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @Path(TAG_BOOKING_ID) String bookingId,
            @NonNull @Body Feedback feedback
    );

    /**
     * Three remote commands return LockUnlockVehicle: doors/unlock, vehicle/unlock and
     * vehicle/lock. None of them sends a body, so the booking id in the path is their only input.
     */
    @POST("/{apiPath}/{apiVersion}/bookings/{bookingId}/doors/unlock")
    Call<LockUnlockVehicle> unlockVehicleDoorsOnly(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @Path(TAG_BOOKING_ID) String bookingId
    );

    @POST("/{apiPath}/{apiVersion}/bookings/{bookingId}/vehicle/unlock")
    Call<LockUnlockVehicle> unlockVehicle(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @Path(TAG_BOOKING_ID) String bookingId
    );

    @POST("/{apiPath}/{apiVersion}/bookings/{bookingId}/vehicle/lock")
    Call<LockUnlockVehicle> lockVehicle(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @Path(TAG_BOOKING_ID) String bookingId
    );

    /**
     * Retrofit leaves null String values out of the query, so callers can pass only the location
     * fields they have. Latitude and longitude are primitive doubles and so are always sent, in
     * Double's string form, for example 48.85. The Java parameter formattedAddresses maps to the
     * singular query name formattedAddress.
     */
    @GET("/{apiPath}/{apiVersion}/bookings/flexible-search")
    Call<List<AvailabilityTimelineResponse>> flexibleSearch(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @Query("siteId") String siteId,
            @Query("parkingId") String parkingId,
            @Query("formattedAddress") String formattedAddresses,
            @Query("latitude") double latitude,
            @Query("longitude") double longitude,
            @Query("usageType") String usageType,
            @Query("startDate") String startDate,
            @Query("endDate") String endDate
    );

    /**
     * Prices one vehicle for a usage type and a date range and answers with a Cost. A null value
     * for any of these query parameters is likewise omitted.
     */
    @GET("/{apiPath}/{apiVersion}/bookings/booking-pricing")
    Call<Cost> flexibleSearchBookingCost(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @Query("vehicleId") String vehicleId,
            @Query("usageType") String usageType,
            @Query("startDate") String startDate,
            @Query("endDate") String endDate
    );

    /**
     * The search criteria travel in the POST body instead of the query.
     */
    @POST("/{apiPath}/{apiVersion}/bookings/search-filtered")
    Call<SearchBookingResponse> searchBookingFiltered(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Body SearchBooking searchBooking);

    /**
     * Posted under /scores/bookings/{bookingId}, outside the /bookings tree, with an NPS object as
     * the body and an NPS in return.
     */
    @POST("/{apiPath}/{apiVersion}/scores/bookings/{bookingId}")
    Call<NPS> sendNPSForBooking(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @Path(TAG_BOOKING_ID) String bookingId,
            @NonNull @Body NPS nps
    );

    @GET("/{apiPath}/{apiVersion}/files/{fileId}")
    Call<File> getFileContent(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @Path(TAG_FILE_ID) String fileId);

    @Multipart
    @POST("/{apiPath}/{apiVersion}/files")
    Call<File> uploadFile(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @Part MultipartBody.Part file);
}
