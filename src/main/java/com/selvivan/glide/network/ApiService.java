package com.selvivan.glide.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.BuildConfig;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Company;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.account.MemberSettings;
import com.selvivan.glide.models.account.Payment;
import com.selvivan.glide.models.account.PaymentUrl;
import com.selvivan.glide.models.application.AppVersion;
import com.selvivan.glide.models.booking.AvailabilityTimelineResponse;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.BookingBluetoothInfo;
import com.selvivan.glide.models.booking.BookingCreate;
import com.selvivan.glide.models.booking.Cost;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.models.booking.Feedback;
import com.selvivan.glide.models.booking.FeedbackReport;
import com.selvivan.glide.models.booking.File;
import com.selvivan.glide.models.booking.LockUnlockVehicle;
import com.selvivan.glide.models.booking.MemberBookingQuery;
import com.selvivan.glide.models.booking.MemberBookingsResponse;
import com.selvivan.glide.models.booking.NPS;
import com.selvivan.glide.models.booking.ParkingSchedule;
import com.selvivan.glide.models.booking.PricePreview;
import com.selvivan.glide.models.booking.SearchBooking;
import com.selvivan.glide.models.booking.SearchBookingResponse;
import com.selvivan.glide.models.booking.SearchDateLocation;
import com.selvivan.glide.models.booking.UsageType;
import com.selvivan.glide.models.custom_fields.CompanyCustomFields;
import com.selvivan.glide.network.application.ApplicationService;
import com.selvivan.glide.network.bookings.BookingsService;
import com.selvivan.glide.network.members.MembersService;
import com.selvivan.glide.network.users.UsersService;
import com.selvivan.glide.utils.ErrorHelper;
import com.selvivan.glide.utils.ImageUtils;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.converter.SearchBookingStringFromDateHourMinuteConverter;
import com.selvivan.glide.utils.converter.StringFromDateHourMinuteConverter;

import org.joda.time.DateTime;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The app's one door to its backend. Each call answers on the main thread through an
 * {@link ApiResult}: success with the parsed body, or error with the server's {@link Error} body,
 * an Error holding the HTTP status when the body is not one, or message "timeout" / "ConnectException" (status 0) when it was not reached.
 * <p>
 * The base URL is the setting {@code glide.api.url}, by default {@link BuildConfig#API_BASE_URL}.
 * Authentication returns the session token in the {@link #TOKEN_HEADER} header; it is kept with
 * the member's credentials in {@link PreferenceHelper} and sent on every later call.
 */
public class ApiService {

    public static final String API_PATH = "api";
    public static final String API_VERSION = "v1";
    public static final String TOKEN_HEADER = "X-Auth-Token";
    public static final String KEY_SP_INFO_TOKEN = "spInfoToken";
    public static final String OS = "ANDROID";

    public interface ApiResult<T> {
        void success(T result);

        void error(Error error);
    }

    public interface ApiCompletion {
        void completed();
    }

    private static ApiService instance;

    private final Context context;
    private final ApplicationService applicationService;
    private final UsersService usersService;
    private final MembersService membersService;
    private final BookingsService bookingsService;

    public static synchronized ApiService getInstance(Context context) {
        if (instance == null) {
            instance = new ApiService(context.getApplicationContext());
        }
        return instance;
    }

    private ApiService(Context context) {
        this.context = context;
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    String token = PreferenceHelper.getInstance().getToken();
                    if (token != null && !token.isEmpty()) {
                        request = request.newBuilder().header(TOKEN_HEADER, token).build();
                    }
                    return chain.proceed(request);
                })
                .build();
        Handler mainThread = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("glide.api.url", BuildConfig.API_BASE_URL))
                .client(client)
                .callbackExecutor(mainThread::post)
                .addConverterFactory(new LoganSquareConverterFactory())
                .build();
        applicationService = retrofit.create(ApplicationService.class);
        usersService = retrofit.create(UsersService.class);
        membersService = retrofit.create(MembersService.class);
        bookingsService = retrofit.create(BookingsService.class);
    }

    /**
     * True when the device has a connected network.
     */
    public boolean verifyConnection() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    // Application

    public void getLatestAppVersion(String currentVersion, ApiResult<AppVersion> callback) {
        enqueue(applicationService.getLatestAppVersion(API_PATH, API_VERSION, OS, BuildConfig.RCI_APPLICATION_NAME,
                currentVersion, Locale.getDefault().getLanguage()), callback);
    }

    // Users

    /**
     * On success the token, login, password and member are stored, and the member becomes the
     * session's: a later start re-authenticates with them.
     */
    public void authenticate(final String login, final String password, final ApiResult<Member> callback) {
        Map<String, String> body = new HashMap<>();
        body.put(UsersService.TAG_API_LOGIN, login);
        body.put(UsersService.TAG_API_PASSWORD, password);
        usersService.authenticate(API_PATH, API_VERSION, body).enqueue(new ResultCallback<Member>(callback) {
            @Override
            void onSuccess(Response<Member> response, Member member) {
                PreferenceHelper preferences = PreferenceHelper.getInstance();
                preferences.setToken(response.headers().get(TOKEN_HEADER));
                preferences.setLastLogin(login);
                preferences.setPassword(password);
                preferences.setMember(member);
                preferences.setMemberId(member.getId());
                SessionData.getInstance().setMember(member);
                callback.success(member);
            }
        });
    }

    public void resetPassword(String login, ApiResult<Void> callback) {
        enqueue(usersService.resetPassword(API_PATH, API_VERSION, login), callback);
    }

    // Companies

    public void getCompanyForApp(ApiResult<Company> callback) {
        enqueue(membersService.getCompanyForApp(API_PATH, API_VERSION, BuildConfig.RCI_APPLICATION_NAME), callback);
    }

    public void getCompany(String companyId, ApiResult<Company> callback) {
        enqueue(membersService.getCompany(API_PATH, API_VERSION, companyId), callback);
    }

    public void getCompanyCustomFields(String companyId, ApiResult<CompanyCustomFields> callback) {
        enqueue(membersService.getCompanyCustomFields(API_PATH, API_VERSION, companyId), callback);
    }

    // Members: the signed-in member's own resources

    public void registerMember(Member member, ApiResult<Member> callback) {
        enqueue(membersService.registerMember(API_PATH, API_VERSION, member), callback);
    }

    public void getMember(ApiResult<Member> callback) {
        enqueue(membersService.getMember(API_PATH, API_VERSION, memberId()), callback);
    }

    /**
     * The stored member is replaced by the updated one.
     */
    public void updateMember(Member member, final ApiResult<Member> callback) {
        membersService.updateMember(API_PATH, API_VERSION, memberId(), member).enqueue(new ResultCallback<Member>(callback) {
            @Override
            void onSuccess(Response<Member> response, Member result) {
                PreferenceHelper.getInstance().setMember(result);
                callback.success(result);
            }
        });
    }

    public void getMemberSettings(ApiResult<MemberSettings> callback) {
        enqueue(membersService.getMemberSettings(API_PATH, API_VERSION, memberId()), callback);
    }

    public void putMemberSettings(MemberSettings memberSettings, ApiResult<MemberSettings> callback) {
        enqueue(membersService.putMemberSettings(API_PATH, API_VERSION, memberId(), memberSettings), callback);
    }

    /**
     * A member without a card gets error status 204.
     */
    public void getPayment(ApiResult<Payment> callback) {
        membersService.getPayment(API_PATH, API_VERSION, memberId()).enqueue(new ResultCallback<Payment>(callback) {
            @Override
            void onSuccess(Response<Payment> response, Payment result) {
                if (response.code() == 204) {
                    callback.error(ErrorHelper.createError(204, response.message()));
                } else {
                    callback.success(result);
                }
            }
        });
    }

    public void getPaymentUrl(ApiResult<PaymentUrl> callback) {
        enqueue(membersService.getPaymentUrl(API_PATH, API_VERSION, memberId()), callback);
    }

    public void getBookings(MemberBookingQuery query, ApiResult<MemberBookingsResponse> callback) {
        enqueue(membersService.getBookings(API_PATH, API_VERSION, memberId(), query), callback);
    }

    // Bookings

    public void getBooking(String bookingId, ApiResult<Booking> callback) {
        enqueue(membersService.getBooking(API_PATH, API_VERSION, bookingId), callback);
    }

    public void searchBookingsFiltered(SearchBooking searchBooking, ApiResult<SearchBookingResponse> callback) {
        enqueue(bookingsService.searchBookingFiltered(API_PATH, API_VERSION, searchBooking), callback);
    }

    /**
     * Free time of each vehicle of the searched site, parking or place over the searched dates.
     */
    public void flexibleSearch(SearchBooking searchBooking, ApiResult<List<AvailabilityTimelineResponse>> callback) {
        SearchDateLocation start = searchBooking.getStart();
        SearchDateLocation end = searchBooking.getEnd() != null ? searchBooking.getEnd() : start;
        double latitude = 0;
        double longitude = 0;
        String formattedAddress = null;
        if (start.getAddress() != null) {
            formattedAddress = start.getAddress().getFormattedAddress();
            if (start.getAddress().getCoordinates() != null) {
                latitude = start.getAddress().getCoordinates().getLatitude();
                longitude = start.getAddress().getCoordinates().getLongitude();
            }
        }
        String usageType = searchBooking.getUsageTypes() != null && !searchBooking.getUsageTypes().isEmpty()
                ? searchBooking.getUsageTypes().get(0) : null;
        SearchBookingStringFromDateHourMinuteConverter dates = new SearchBookingStringFromDateHourMinuteConverter();
        enqueue(bookingsService.flexibleSearch(API_PATH, API_VERSION, start.getSiteId(), searchBooking.getStartParkingId(),
                formattedAddress, latitude, longitude, usageType, dates.convertToString(start.getDate()),
                dates.convertToString(end.getDate())), callback);
    }

    /**
     * Price of a private booking of the vehicle over the dates picked in the flexible search.
     */
    public void flexibleSearchBookingCost(String vehicleId, DateTime start, DateTime end, ApiResult<Cost> callback) {
        SearchBookingStringFromDateHourMinuteConverter dates = new SearchBookingStringFromDateHourMinuteConverter();
        enqueue(bookingsService.flexibleSearchBookingCost(API_PATH, API_VERSION, vehicleId, UsageType.PRIVATE.name(),
                dates.convertToString(start), dates.convertToString(end)), callback);
    }

    public void getParkingHours(String parkingId, DateTime start, DateTime end, ApiResult<ParkingSchedule> callback) {
        enqueue(bookingsService.getParkingHours(API_PATH, API_VERSION, parkingId, format(start), format(end)), callback);
    }

    /**
     * The created booking is added to the session's upcoming bookings.
     */
    public void createBooking(BookingCreate booking, final ApiResult<Booking> callback) {
        bookingsService.createBooking(API_PATH, API_VERSION, booking).enqueue(new ResultCallback<Booking>(callback) {
            @Override
            void onSuccess(Response<Booking> response, Booking result) {
                SessionData.getInstance().onBookingCreated(result);
                callback.success(result);
            }
        });
    }

    /**
     * The modified booking replaces the original in the session's bookings.
     */
    public void updateBooking(BookingCreate booking, String originalBookingId, final ApiResult<Booking> callback) {
        bookingsService.updateBooking(API_PATH, API_VERSION, originalBookingId, booking).enqueue(new ResultCallback<Booking>(callback) {
            @Override
            void onSuccess(Response<Booking> response, Booking result) {
                SessionData.getInstance().onBookingUpdated(result);
                callback.success(result);
            }
        });
    }

    public void previewExtendBooking(String bookingId, DateTime newEndDate, ApiResult<PricePreview> callback) {
        enqueue(bookingsService.previewExtendBooking(API_PATH, API_VERSION, bookingId, format(newEndDate)), callback);
    }

    public void extendBooking(String bookingId, DateTime newEndDate, String spInfoToken, ApiResult<Booking> callback) {
        enqueue(bookingsService.extendBooking(API_PATH, API_VERSION, bookingId, format(newEndDate), spInfoTokenBody(spInfoToken)), callback);
    }

    /**
     * The started booking is the session's booking in progress, which the key screens (VKActivity,
     * MIBInitActivity) read as soon as the start returns, and its current booking, which the
     * Bluetooth box screens read.
     */
    public void startBooking(String bookingId, String spInfoToken, final ApiResult<Booking> callback) {
        bookingsService.startBooking(API_PATH, API_VERSION, bookingId, spInfoTokenBody(spInfoToken)).enqueue(new ResultCallback<Booking>(callback) {
            @Override
            void onSuccess(Response<Booking> response, Booking result) {
                SessionData.getInstance().onBookingUpdated(result);
                SessionData.getInstance().setCurrentBooking(result);
                callback.success(result);
            }
        });
    }

    public void cancelBooking(String bookingId, ApiResult<Booking> callback) {
        enqueue(bookingsService.cancelBooking(API_PATH, API_VERSION, bookingId), callback);
    }

    /**
     * With withBluetoothInfo, the vehicle state read over Bluetooth at the start and the end of
     * the booking goes with the request.
     */
    public void finishBooking(Booking booking, boolean withBluetoothInfo, ApiResult<Booking> callback) {
        enqueue(withBluetoothInfo
                ? bookingsService.finishBooking(API_PATH, API_VERSION, booking.getId(),
                        new BookingBluetoothInfo(booking.getBluetoothInfoStart(), booking.getBluetoothInfoEnd()))
                : bookingsService.finishBooking(API_PATH, API_VERSION, booking.getId()), callback);
    }

    public void getFeedbackReports(String bookingId, ApiResult<List<FeedbackReport>> callback) {
        enqueue(bookingsService.getFeedbackReports(API_PATH, API_VERSION, bookingId), callback);
    }

    public void sendFeedback(String bookingId, Feedback feedback, ApiResult<Feedback> callback) {
        enqueue(bookingsService.sendFeedback(API_PATH, API_VERSION, bookingId, feedback), callback);
    }

    public void unlockVehicleDoorsOnly(String bookingId, ApiResult<LockUnlockVehicle> callback) {
        enqueue(bookingsService.unlockVehicleDoorsOnly(API_PATH, API_VERSION, bookingId), callback);
    }

    public void unlockVehicle(String bookingId, ApiResult<LockUnlockVehicle> callback) {
        enqueue(bookingsService.unlockVehicle(API_PATH, API_VERSION, bookingId), callback);
    }

    public void lockVehicle(String bookingId, ApiResult<LockUnlockVehicle> callback) {
        enqueue(bookingsService.lockVehicle(API_PATH, API_VERSION, bookingId), callback);
    }

    /**
     * The stored score is not handed on: success gets null, whatever the callback's type.
     */
    public <T> void sendNPSForBooking(String bookingId, NPS nps, final ApiResult<T> callback) {
        bookingsService.sendNPSForBooking(API_PATH, API_VERSION, bookingId, nps).enqueue(new ResultCallback<NPS>(callback) {
            @Override
            void onSuccess(Response<NPS> response, NPS result) {
                callback.success(null);
            }
        });
    }

    // Files

    public void getFileContent(String fileId, ApiResult<File> callback) {
        enqueue(bookingsService.getFileContent(API_PATH, API_VERSION, fileId), callback);
    }

    public void uploadImageFile(String localPath, ApiResult<File> callback) {
        enqueue(bookingsService.uploadFile(API_PATH, API_VERSION, ImageUtils.createMultipartBodyFromPath(context, localPath)), callback);
    }

    /**
     * Blocks until the upload is done, so it must not run on the main thread. Gives the new
     * file's id, or null and the error.
     */
    public Pair<String, Error> uploadFileSynchronouslyAndReturnFileId(String localPath) {
        try {
            Response<File> response = bookingsService.uploadFile(API_PATH, API_VERSION,
                    ImageUtils.createMultipartBodyFromPath(context, localPath)).execute();
            if (response.isSuccessful() && response.body() != null) {
                return new Pair<>(response.body().getId(), null);
            }
            return new Pair<>(null, errorOf(response));
        } catch (IOException e) {
            return new Pair<>(null, errorOf(e));
        }
    }

    // Helpers

    private String memberId() {
        return PreferenceHelper.getInstance().getMemberId();
    }

    private static String format(DateTime date) {
        return new StringFromDateHourMinuteConverter().convertToString(date);
    }

    private static Map<String, String> spInfoTokenBody(String spInfoToken) {
        return Collections.singletonMap(KEY_SP_INFO_TOKEN, spInfoToken);
    }

    private static <T> void enqueue(Call<T> call, final ApiResult<? super T> callback) {
        call.enqueue(new ResultCallback<T>(callback) {
            @Override
            void onSuccess(Response<T> response, T result) {
                callback.success(result);
            }
        });
    }

    /**
     * The Error a failed response stands for: its error body when it is one, else its status.
     */
    private static Error errorOf(Response<?> response) {
        return ErrorHelper.getErrorFromInputStream(response);
    }

    private static Error errorOf(Throwable throwable) {
        String message = throwable instanceof SocketTimeoutException ? "timeout" : throwable.getClass().getSimpleName();
        return ErrorHelper.createError(0, message);
    }

    /**
     * Sends a 2xx answer to onSuccess; every failure goes to the callback's error.
     */
    private abstract static class ResultCallback<T> implements Callback<T> {

        private final ApiResult<?> callback;

        ResultCallback(ApiResult<?> callback) {
            this.callback = callback;
        }

        abstract void onSuccess(Response<T> response, T result);

        @Override
        public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
            if (response.isSuccessful()) {
                onSuccess(response, response.body());
            } else {
                Error error = errorOf(response);
                Log.d("ApiService", call.request().url() + " failed: " + error);
                callback.error(error);
            }
        }

        @Override
        public void onFailure(@NonNull Call<T> call, @NonNull Throwable throwable) {
            Log.d("ApiService", call.request().url() + " failed: " + throwable);
            callback.error(errorOf(throwable));
        }
    }

    /**
     * Reads and writes bodies with the models' LoganSquare mappers (lists of models too); a Map of
 * strings is sent as a plain JSON object.
     */
    static final class LoganSquareConverterFactory extends Converter.Factory {

        private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(@NonNull Type type, @NonNull Annotation[] annotations,
                                                                @NonNull Retrofit retrofit) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == List.class) {
                Class<?> item = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
                return body -> {
                    try (ResponseBody closing = body) {
                        return LoganSquare.parseList(closing.byteStream(), item);
                    }
                };
            }
            if (type instanceof Class && type != Void.class) {
                Class<?> model = (Class<?>) type;
                return body -> {
                    try (ResponseBody closing = body) {
                        return closing.contentLength() == 0 ? null : LoganSquare.parse(closing.byteStream(), model);
                    }
                };
            }
            return null;
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(@NonNull Type type, @NonNull Annotation[] parameterAnnotations,
                                                              @NonNull Annotation[] methodAnnotations, @NonNull Retrofit retrofit) {
            return value -> RequestBody.create(JSON, value instanceof Map
                    ? new JSONObject((Map<?, ?>) value).toString() : LoganSquare.serialize(value));
        }
    }
}
