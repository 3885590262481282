package com.selvivan.glide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvivan.glide.R;
import com.selvivan.glide.Screens;
import com.selvivan.glide.fragments.booking.BookingHistoricFragment;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.UsageType;
import com.selvivan.glide.network.ApiService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * My bookings: the upcoming ones, refreshed by pulling the list down, opening their details; the
 * past ones, ten a page; a booking cancelled meanwhile moves from one to the other.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingListTest {

    private ApiService api;

    @Before
    public void setUp() throws Exception {
        Bookings.janeSignedIn();
        api = ApiService.getInstance(Bookings.context());
    }

    private static BookingHistoricFragment list(MainActivity home) {
        home.getSupportFragmentManager().executePendingTransactions();
        return (BookingHistoricFragment) home.getSupportFragmentManager().findFragmentByTag("bookingHistoricFragment");
    }

    private static boolean shows(List<Booking> bookings, String id) {
        return bookings.stream().anyMatch(b -> id.equals(b.getId()));
    }

    /** The list pulled down by a finger, as far as a refresh needs. */
    private static void pull(MainActivity home, BookingHistoricFragment list) {
        SwipeRefreshLayout swipe = list.swipeContainer;
        long now = System.currentTimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 40; y <= 800; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 900, MotionEvent.ACTION_UP, x, 800, 0));
        assertTrue(swipe.isRefreshing());
        // the layout calls its listener when its spinner animation ends, which takes frames
        // Robolectric does not draw: the listener is called as that animation's end calls it
        try {
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Screens.waitFor(() -> !swipe.isRefreshing() && !list.isLoadingBookings, 10000);
    }

    @Test
    public void upcomingBookingsAreRefreshedByAPullAndOpenTheirDetails() {
        Booking kept = Bookings.book("vehicle-1", UsageType.BUSINESS, 2);
        Booking cancelled = Bookings.book("vehicle-2", UsageType.PRIVATE, 2);
        MainActivity home = Bookings.home("tabBookingUpcoming");
        BookingHistoricFragment list = list(home);
        assertTrue(Screens.waitFor(() -> shows(SessionData.getInstance().getUpcomingBookings(), cancelled.getId()), 10000));

        // cancelled elsewhere (another device, the call centre): the list learns it from the server
        Bookings.api((ApiService.ApiResult<Booking> cb) -> api.cancelBooking(cancelled.getId(), cb));
        assertTrue(shows(SessionData.getInstance().getUpcomingBookings(), cancelled.getId()));
        pull(home, list);
        assertFalse(shows(SessionData.getInstance().getUpcomingBookings(), cancelled.getId()));

        RecyclerView cards = home.findViewById(R.id.book_recycler_view);
        int position = SessionData.getInstance().getUpcomingBookings().indexOf(
                SessionData.getInstance().getUpcomingBookings().stream().filter(b -> b.getId().equals(kept.getId())).findFirst().get());
        cards.scrollToPosition(position);
        Screens.waitFor(() -> cards.findViewHolderForAdapterPosition(position) != null, 3000);
        Screens.startedIntents();
        cards.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.booking_view).performClick();
        MyBookingDetailsActivity details = (MyBookingDetailsActivity) Bookings.openStarted(MyBookingDetailsActivity.class);
        assertEquals(kept.getId(), details.currentBooking.getId());
        Bookings.api((ApiService.ApiResult<Booking> cb) -> api.cancelBooking(kept.getId(), cb));
    }

    @Test
    public void pastBookingsComeTenAPage() {
        for (int i = 0; i < 11; i++) {
            String id = Bookings.book("vehicle-1", UsageType.BUSINESS, 1).getId();
            Bookings.api((ApiService.ApiResult<Booking> cb) -> api.cancelBooking(id, cb));
        }
        MainActivity home = Bookings.home("tabBookingsPast");
        BookingHistoricFragment list = list(home);
        list.scMyBookings.segments.get(1).performClick();
        RecyclerView cards = home.findViewById(R.id.book_recycler_view);
        assertTrue(Screens.waitFor(() -> !list.isLoadingBookings && cards.getAdapter().getItemCount() == 10, 10000));
        cards.scrollBy(0, 100000);
        assertTrue(Screens.waitFor(() -> !list.isLoadingBookings && cards.getAdapter().getItemCount() > 10, 10000));
        assertEquals(View.GONE, list.progressBarBottom.getVisibility());
    }
}
