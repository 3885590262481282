/*
 * Declares the Retrofit endpoints for a member's account: registration, profile, settings, paged
 * booking history and single bookings, companies, notifications, payment and custom fields. Each
 * method takes apiPath and apiVersion first, and Retrofit substitutes them into the leading path
 * segments by name. The other ids go into the path or the query, as annotated. The @NonNull marks
 * are lint hints only, but Retrofit still throws when it builds a request whose @Path or @Body
 * value is null.
 */
package com.selvivan.glide.network.members;

import androidx.annotation.NonNull;

import com.selvivan.glide.models.account.Company;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.account.MemberSettings;
import com.selvivan.glide.models.account.OrderCode;
import com.selvivan.glide.models.account.Payment;
import com.selvivan.glide.models.account.PaymentUrl;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.MemberBookingQuery;
import com.selvivan.glide.models.booking.MemberBookingsResponse;
import com.selvivan.glide.models.custom_fields.CompanyCustomFields;
import com.selvivan.glide.models.notification.Notification;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MembersService {
    String TAG_API_PATH = "apiPath";
    String TAG_API_VERSION = "apiVersion";
    String TAG_API_RCI_APPLICATION_NAME = "rciApplicationName";
    String TAG_API_BOOKING_ID = "bookingId";
    String TAG_API_COMPANY_ID = "companyId";
    String TAG_API_MEMBER_ID = "memberId";

    @POST("/{apiPath}/{apiVersion}/members")
    Call<Member> registerMember(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Body Member member
    );

    /**
     * The fixed query areCompanyFilesRequired=true is written into the relative URL, so every
     * getMember request carries it and callers cannot change it.
     */
    @GET("/{apiPath}/{apiVersion}/members/{memberId}?areCompanyFilesRequired=true")
    Call<Member> getMember(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Path(TAG_API_MEMBER_ID) String memberId
    );

    /**
     * Shares the members/{memberId} path with getMember; it sends the whole Member as the body and
     * gets a Member back.
     */
    @PUT("/{apiPath}/{apiVersion}/members/{memberId}")
    Call<Member> updateMember(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Path(TAG_API_MEMBER_ID) String memberId,
            @NonNull @Body Member member
    );

    @GET("/{apiPath}/{apiVersion}/members/{memberId}/settings")
    Call<MemberSettings> getMemberSettings(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Path(TAG_API_MEMBER_ID) String memberId
    );

    @PUT("/{apiPath}/{apiVersion}/members/{memberId}/settings")
    Call<MemberSettings> putMemberSettings(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Path(TAG_API_MEMBER_ID) String memberId,
            @NonNull @Body MemberSettings memberSettings
    );

    /**
     * Fetches one page through a POST: the paging and filter values travel in the
     * MemberBookingQuery body, and the page comes back as a MemberBookingsResponse.
     */
    @POST("/{apiPath}/{apiVersion}/members/{memberId}/bookings/page")
    Call<MemberBookingsResponse> getBookings(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Path(TAG_API_MEMBER_ID) String memberId,
            @NonNull @Body MemberBookingQuery memberBookingQuery
    );

    /**
     * This path is /bookings/{bookingId} with no member segment, so the booking is looked up by
     * its id alone.
     */
    @GET("/{apiPath}/{apiVersion}/bookings/{bookingId}")
    Call<Booking> getBooking(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Path(TAG_API_BOOKING_ID) String bookingId
    );

    /**
     * Resolves the Company tied to an application name, while getCompany below looks one up by
     * company id.
     */
    @GET("/{apiPath}/{apiVersion}/applications/{rciApplicationName}/company")
    Call<Company> getCompanyForApp(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Path(TAG_API_RCI_APPLICATION_NAME) String rciApplicationName
    );

    @GET("/{apiPath}/{apiVersion}/companies/{companyId}")
    Call<Company> getCompany(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Path(TAG_API_COMPANY_ID) String companyId
    );

    @GET("/{apiPath}/{apiVersion}/members/{memberId}/notifications")
    Call<List<Notification>> getNotifications(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Path(TAG_API_MEMBER_ID) String memberId
    );

    /**
     * POST and GET share this payment path: addPayment sends an OrderCode, and getPayment reads
     * back a Payment.
     */
    @POST("/{apiPath}/{apiVersion}/members/{memberId}/payment")
    Call<Payment> addPayment(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Path(TAG_API_MEMBER_ID) String memberId,
            @NonNull @Body OrderCode orderCode
    );

    @GET("/{apiPath}/{apiVersion}/members/{memberId}/payment")
    Call<Payment> getPayment(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Path(TAG_API_MEMBER_ID) String memberId
    );

    /**
     * Here memberId is a query parameter, not a path segment, so the URL ends in
     * members/payment/url?memberId= followed by the URL-encoded id.
     */
    @GET("/{apiPath}/{apiVersion}/members/payment/url")
    Call<PaymentUrl> getPaymentUrl(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Query(value = "memberId") String memberId
    );

    /**
     * Custom fields are keyed by company id under /customizations, not under /companies.
     */
    @GET("/{apiPath}/{apiVersion}/customizations/{companyId}/fields")
    Call<CompanyCustomFields> getCompanyCustomFields(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Path(TAG_API_COMPANY_ID) String companyId
    );
}
