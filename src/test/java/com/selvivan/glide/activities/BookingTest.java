package com.selvivan.glide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.R;
import com.selvivan.glide.Screens;
import com.selvivan.glide.fragments.booking.BookingSearchFragment;
import com.selvivan.glide.fragments.booking.BookingSummaryFragment;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.BookingStatus;
import com.selvivan.glide.models.booking.SearchBookingResult;
import com.selvivan.glide.models.booking.UsageType;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.views.BookingCardViewSearch;
import com.selvivan.glide.views.SegmentedControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Booking from a search result: the summary with the server's price and the terms, the pricing
 * confirmation of private usage, the success screen; a visitor signs in on the way and comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    @Before
    public void setUp() throws Exception {
        Bookings.freshStart();
    }

    /** Searches at the head office and picks the first vehicle found. */
    private static BookingSummaryFragment summary(MainActivity home, boolean privateUsage) {
        BookingSearchFragment form = (BookingSearchFragment) Bookings.step(home);
        if (privateUsage) {
            form.rootView.findViewById(R.id.search_rb_usage_type_private).performClick();
        }
        BookingSearchTest.search(form, "Head office", 1);
        RecyclerView results = BookingSearchTest.results(home);
        assertTrue(Screens.waitFor(() -> results.findViewHolderForAdapterPosition(0) != null, 3000));
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(Screens.waitFor(() -> Bookings.step(home) instanceof BookingSummaryFragment, 3000));
        return (BookingSummaryFragment) Bookings.step(home);
    }

    /** The booking the success screen was opened with; it is cancelled so that its vehicle is free again. */
    private static Booking successShown() throws Exception {
        BookingSuccessActivity screen = (BookingSuccessActivity) Bookings.openStarted(BookingSuccessActivity.class);
        assertTrue(Screens.visibleTexts(screen).contains(screen.getString(R.string.booking_confirm_default_state)));
        Booking booking = LoganSquare.parse(screen.getIntent().getStringExtra("booking"), Booking.class);
        screen.findViewById(R.id.btn_add_to_calendar).performClick();
        Intent event = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(booking.getStart().getDate().getMillis(), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        ApiService api = ApiService.getInstance(Bookings.context());
        Bookings.api((ApiService.ApiResult<Booking> cb) -> api.cancelBooking(booking.getId(), cb));
        return booking;
    }

    @Test
    public void businessBookingNeedsTheTermsThenShowsTheSuccess() throws Exception {
        AppSession.signIn(AppSession.JANE, AppSession.JANE_PASSWORD);
        MainActivity home = Bookings.home(null);
        BookingSummaryFragment summary = summary(home, false);
        assertEquals(android.view.View.GONE, summary.pricingView.getVisibility());

        summary.getView().findViewById(R.id.summary_button_confirm).performClick();
        assertEquals(home.getString(R.string.summary_toast_condition), Bookings.toast());
        ((CheckBox) summary.getView().findViewById(R.id.cgu_check_box)).setChecked(true);
        summary.getView().findViewById(R.id.summary_button_confirm).performClick();

        assertTrue(Screens.waitFor(() -> Bookings.step(home) instanceof BookingSearchFragment, 10000));
        Booking booking = successShown();
        assertEquals(BookingStatus.SCHEDULED, booking.getStatus());
        assertEquals(UsageType.BUSINESS, booking.getCarSharingInfo().getUsageType());
    }

    @Test
    public void privateBookingShowsTheServerPriceAndIsConfirmedFirst() throws Exception {
        AppSession.signIn(AppSession.JANE, AppSession.JANE_PASSWORD);
        MainActivity home = Bookings.home(null);
        BookingSummaryFragment summary = summary(home, true);
        SearchBookingResult picked = SessionData.getInstance().getSelectedSharing();
        assertTrue(picked.getPrice() > 0);
        BookingCardViewSearch card = summary.getView().findViewById(R.id.booking_creation_view_vehicle_details);
        assertEquals(android.view.View.GONE, card.tvPriceWithoutVoucher.getVisibility()); // no voucher, no price struck through
        TextView pricing = summary.getView().findViewById(R.id.tv_pricing_details);
        assertTrue(pricing.getText().toString().contains(picked.getPriceText()));

        summary.getView().findViewById(R.id.summary_button_confirm).performClick();
        Bookings.forResult(home, BookingPricingConfirmationActivity.class, confirmation -> {
            assertTrue(Screens.visibleTexts(confirmation).toString().contains(picked.getPriceText()));
            assertEquals(confirmation.getString(R.string.pricing_confirmation_safety_deposit, picked.getSafetyDepositAmountText()),
                    ((TextView) confirmation.findViewById(R.id.tv_safety_deposit)).getText().toString());
            confirmation.findViewById(R.id.btn_confirm_pricing).performClick();
            Screens.waitFor(confirmation::isFinishing, 10000);
        });

        Booking booking = successShown();
        assertEquals(UsageType.PRIVATE, booking.getCarSharingInfo().getUsageType());
        assertEquals(picked.getPrice(), booking.getPrice(), 0.001);
    }

    @Test
    public void rideSharingOffersTheSeatCountShownSelected() {
        AppSession.signIn(AppSession.JANE, AppSession.JANE_PASSWORD);
        MainActivity home = Bookings.home(null);
        BookingSummaryFragment summary = summary(home, false);
        summary.getView().findViewById(R.id.rb_ride_sharing_yes).performClick();
        SegmentedControl seats = summary.rideSharingView.radioGroupAvailableSeats;
        assertEquals(android.view.View.VISIBLE, seats.getVisibility());
        assertEquals(seats.getSelectedIndexes().get(0) + 1, summary.rideSharingView.getAvailableSeats());
    }

    @Test
    public void aVisitorSignsInToBookAndComesBack() throws Exception {
        AuthentActivity signIn = (AuthentActivity) Screens.open(new Intent(Bookings.context(), AuthentActivity.class));
        signIn.findViewById(R.id.account_button_discover).performClick();
        assertTrue(Screens.waitFor(() -> SessionData.getInstance().getCompany() != null, 10000));
        Screens.startedIntents();

        MainActivity home = Bookings.home("tabSearch");
        BookingSummaryFragment summary = summary(home, false);
        ((CheckBox) summary.getView().findViewById(R.id.cgu_check_box)).setChecked(true);
        summary.getView().findViewById(R.id.summary_button_confirm).performClick();

        Bookings.forResult(home, AuthentActivity.class, login -> {
            ((EditText) login.findViewById(R.id.account_email)).setText(AppSession.JANE);
            ((EditText) login.findViewById(R.id.account_password)).setText(AppSession.JANE_PASSWORD);
            login.findViewById(R.id.account_button_valid).performClick();
            Screens.waitFor(login::isFinishing, 10000);
        });

        assertTrue(Screens.waitFor(() -> Bookings.step(home) instanceof BookingSearchFragment, 10000));
        assertEquals(AppSession.JANE, SessionData.getInstance().getMember().getLogin());
        successShown();
    }
}
