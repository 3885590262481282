/*
 * Collects shared keys, broadcast action names, a booking date pattern, a JPEG MIME type and two
 * numeric values used across the app.
 */
package com.selvivan.glide.utils;

public class Constants {


    public static final String DEFAULT_BOOKING_DATE_FORMAT = "yyyy-MM-dd'T'HH:mmZZ";
    public static final String MEMBER_TAG = "member";
    public static final String TOKEN_TAG = "token";
    public static final String TAG_BOOKING = "booking";
    public static final String TAG_BOOKING_ID = "bookingId";
    public static final String VEHICLE_LOCK_CODE_ERROR = "vehicle.lock.error";

    public static final int CREDIT_CARD_AUTHORIZATION_AMOUNT = 2;
    /**
     * Sixty thousand milliseconds. DateHelper divides it by 1000 to push a time forward by sixty
     * seconds.
     */
    public static final int DELAY_MILLIS = 60 * 1000; // 1 min
    public static final String TUTORIAL_NEEDED_TAG = "isTutorialNeeded";
    public static final String BOOKINGS_UPDATE_BROADCAST = "booking.update.broadcast";
    public static final String HOME_OPENED_AFTER_LOGIN = "homeOpenedAfterLogin";
    public static final String FILES_MIME_TYPE = "image/jpeg";


}
