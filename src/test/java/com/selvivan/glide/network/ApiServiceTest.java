package com.selvivan.glide.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.selvivan.glide.Screens;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.account.Payment;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.BookingCreate;
import com.selvivan.glide.models.booking.DateLocation;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.models.booking.SearchBooking;
import com.selvivan.glide.models.booking.SearchBookingResponse;
import com.selvivan.glide.models.booking.SearchBookingResult;
import com.selvivan.glide.models.booking.SearchDateLocation;
import com.selvivan.glide.models.booking.UsageType;
import com.selvivan.glide.utils.PreferenceHelper;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;

import stubs.backend.BackendServer;
import stubs.server.StubServer;

/**
 * ApiService against the stubs/ backend: the session it keeps and the errors it hands on (the
 * server's error body, a missing card's 204, the lock error of a finish).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiServiceTest {

    private static final String LOGIN = "jane.doe@example.com";
    private static final String PASSWORD = "Glide-2024";

    private ApiService api;

    /** What a call answered. */
    static final class Outcome<T> {
        volatile boolean done;
        T result;
        Error error;
    }

    @Before
    public void setUp() {
        StubServer.start();
        Context context = ApplicationProvider.getApplicationContext();
        PreferenceHelper.getInstance().initialize(context);
        api = ApiService.getInstance(context);
    }

    /** Runs a call and waits for its answer, letting the main thread deliver it. */
    private static <T> Outcome<T> call(Consumer<ApiService.ApiResult<T>> request) {
        Outcome<T> outcome = new Outcome<>();
        request.accept(new ApiService.ApiResult<T>() {
            @Override
            public void success(T result) {
                outcome.result = result;
                outcome.done = true;
            }

            @Override
            public void error(Error error) {
                outcome.error = error;
                outcome.done = true;
            }
        });
        Screens.await("the answer", () -> outcome.done);
        return outcome;
    }

    private static <T> T success(Outcome<T> outcome) {
        assertNull("unexpected error " + outcome.error, outcome.error);
        return outcome.result;
    }

    private Member signIn(String login, String password) {
        return success(call(cb -> api.authenticate(login, password, cb)));
    }

    private static SearchBooking search(String siteId, DateTime start, DateTime end) {
        SearchBooking search = new SearchBooking();
        SearchDateLocation from = new SearchDateLocation();
        from.setSiteId(siteId);
        from.setDate(start);
        SearchDateLocation to = new SearchDateLocation();
        to.setSiteId(siteId);
        to.setDate(end);
        search.setStart(from);
        search.setEnd(to);
        search.setPassengers(1);
        search.setUsageTypes(new ArrayList<>(Collections.singletonList(UsageType.PRIVATE.name())));
        return search;
    }

    /** The body the summary screen builds from the chosen search result. */
    private static BookingCreate bookingFor(SearchBookingResult result) {
        BookingCreate booking = new BookingCreate();
        booking.setVehicle(result.getVehicle());
        DateLocation start = new DateLocation();
        start.setDate(result.getStart().getDate());
        start.setParking(result.getStart().getParking());
        DateLocation end = new DateLocation();
        end.setDate(result.getEnd().getDate());
        end.setParking(result.getEnd().getParking());
        booking.setStart(start);
        booking.setEnd(end);
        booking.setCarSharingInfo(result.getCarSharingInfo());
        booking.setReservedSeats(1);
        booking.setType(result.getType());
        return booking;
    }

    private Booking book(String vehicleId, DateTime start, DateTime end) {
        SearchBookingResponse found = success(call(cb -> api.searchBookingsFiltered(search("site-1", start, end), cb)));
        for (SearchBookingResult result : found.getResults()) {
            if (result.getVehicle().getId().equals(vehicleId)) {
                return success(call(cb -> api.createBooking(bookingFor(result), cb)));
            }
        }
        throw new AssertionError(vehicleId + " not found free");
    }

    @Test
    public void authenticateKeepsTheSessionAndSendsTheToken() throws Exception {
        Member member = signIn(LOGIN, PASSWORD);

        assertEquals("member-1", member.getId());
        assertEquals("company-1", member.getCompany().getId());
        PreferenceHelper preferences = PreferenceHelper.getInstance();
        assertFalse(preferences.getToken().isEmpty());
        assertEquals(LOGIN, preferences.getLastLogin());
        assertEquals(PASSWORD, preferences.getPassword());
        assertEquals("member-1", preferences.getMember().getId());
        assertEquals("member-1", SessionData.getInstance().getMember().getId());
        // A member's own resources are served only with the token that sign-in gave.
        assertEquals("Jane", success(call(api::getMember)).getFirstName());
        preferences.setToken("forged");
        assertEquals(401, call(api::getMember).error.getStatus());
    }

    @Test
    public void noCardIsDeliveredAsError204() throws Exception {
        signIn("sam.lee@example.com", "Sam-Pass-77");
        assertEquals(204, call(api::getPayment).error.getStatus());

        signIn(LOGIN, PASSWORD);
        Payment card = success(call(api::getPayment));
        assertEquals("VISA", card.getBrand());
    }

    @Test
    public void aFinishTheVehicleRefusesGivesTheLockErrorAndWhatPreventsIt() throws Exception {
        signIn(LOGIN, PASSWORD);
        DateTime start = DateTime.now().plusDays(5).withTime(9, 0, 0, 0);
        Booking booking = book("vehicle-2", start, start.plusHours(2));
        Booking started = success(call(cb -> api.startBooking(booking.getId(), "sp-token", cb)));

        BackendServer.get().setDoorOpen("vehicle-2", true);
        Error stillOpen = call((ApiService.ApiResult<Booking> cb) -> api.finishBooking(started, true, cb)).error;

        assertEquals("vehicle.lock.error", stillOpen.getErrorCode());
        assertEquals("vehicle_doors_unlocked", stillOpen.getValidationErrors()[0]);
    }
}
