package com.selvivan.glide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.selvivan.glide.R;
import com.selvivan.glide.Screens;
import com.selvivan.glide.fragments.booking.BookingSearchFragment;
import com.selvivan.glide.fragments.booking.BookingSearchResultFragment;
import com.selvivan.glide.fragments.booking.BookingSummaryFragment;
import com.selvivan.glide.fragments.booking.FlexibleSearchFragment;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.SearchBookingResult;
import com.selvivan.glide.models.booking.Site;
import com.selvivan.glide.views.WebImageView;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Search, from home as a user works the form: a site, the dates, the passengers and the usage;
 * the vehicles the server finds free, narrowed by the filters; what the form refuses; the
 * flexible search when nothing is free.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingSearchTest {

    @Before
    public void setUp() throws Exception {
        Bookings.janeSignedIn();
    }

    /** Picks the site in the start field's list of company sites. */
    static void pickSite(BookingSearchFragment form, String name) {
        Bookings.touch(form.etAddressStart, 10);
        ListAdapter sites = form.etAddressStart.getAdapter();
        for (int i = 0; i < sites.getCount(); i++) {
            if (sites.getItem(i) instanceof Site && name.equals(((Site) sites.getItem(i)).getName())) {
                form.etAddressStart.setListSelection(i);
                form.etAddressStart.performCompletion();
                Screens.waitFor(() -> false, 100);
                return;
            }
        }
        throw new AssertionError("no site " + name);
    }

    /** The form filled for a return trip of three hours, then Search. */
    static void search(BookingSearchFragment form, String site, int passengers) {
        pickSite(form, site);
        for (int i = 1; i < passengers; i++) {
            form.rootView.findViewById(R.id.btn_seats_plus).performClick();
        }
        pickDates(form);
        form.rootView.findViewById(R.id.booking_search_button).performClick();
    }

    /**
     * A start at 9:00 on the next weekday after today (the clock cannot pass it while the test
     * types, and the parkings are open then), the end three hours later.
     */
    static void pickDates(BookingSearchFragment form) {
        DateTime start = DateTime.now().plusDays(1).withTime(9, 0, 0, 0);
        while (start.getDayOfWeek() > 5) {
            start = start.plusDays(1);
        }
        form.dateViewStart.getEtDate().performClick();
        Bookings.pickDateTime(start);
        form.dateViewEnd.getEtDate().performClick();
        Bookings.pickDateTime(start.plusHours(3));
    }

    static RecyclerView results(MainActivity home) {
        assertTrue(Screens.waitFor(() -> Bookings.step(home) instanceof BookingSearchResultFragment, 10000));
        return ((BookingSearchResultFragment) Bookings.step(home)).recyclerView;
    }

    @Test
    public void searchShowsTheFreeVehiclesAndFiltersNarrowThem() {
        MainActivity home = Bookings.home(null);
        BookingSearchFragment form = (BookingSearchFragment) Bookings.step(home);
        search(form, "Head office", 1);

        RecyclerView list = results(home);
        Screens.waitFor(() -> false, 300);
        int all = list.getAdapter().getItemCount();
        assertTrue(all >= 2);
        assertTrue(Screens.visibleTexts(home).toString(), Screens.visibleTexts(home).contains(
                home.getString(R.string.booking_search_result_count, all)));
        // each card shows its vehicle's picture, which the server serves
        WebImageView picture = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.booking_search_item_iv_car);
        assertTrue("no picture", Screens.waitFor(() -> picture.imageView.getDrawable() != null, 10000));

        home.findViewById(R.id.tv_more_filters).performClick();
        ((CheckBox) home.findViewById(R.id.filters_cb_electric)).setChecked(true);
        assertEquals(1, list.getAdapter().getItemCount());
        ((CheckBox) home.findViewById(R.id.filters_cb_electric)).setChecked(false);
        ((CheckBox) home.findViewById(R.id.filters_cb_large_trunk)).setChecked(true);
        assertTrue(list.getAdapter().getItemCount() < all);
    }

    @Test
    public void anEndBeforeTheStartOrAMissingPlaceIsRefused() {
        MainActivity home = Bookings.home(null);
        BookingSearchFragment form = (BookingSearchFragment) Bookings.step(home);
        DateTime start = SessionData.getInstance().getSearchBooking().getStart().getDate();

        form.dateViewEnd.getEtDate().performClick();
        Bookings.pickDateTime(start.minusHours(2));
        assertEquals(home.getString(R.string.form_input_date_toast_error_time_to), Bookings.toast());
        assertEquals("", form.dateViewEnd.getEtDate().getText().toString());

        form.rootView.findViewById(R.id.booking_search_button).performClick();
        assertEquals(home.getString(R.string.search_error_default_fields), Bookings.toast());
        assertNotNull(form.etAddressStart.getError());
        assertTrue(Bookings.step(home) instanceof BookingSearchFragment);
    }

    @Test
    public void noFreeVehicleOpensTheFlexibleSearchAndItsCalendar() {
        MainActivity home = Bookings.home(null);
        search((BookingSearchFragment) Bookings.step(home), "Head office", 6);
        assertTrue(Screens.waitFor(() -> Bookings.step(home) instanceof FlexibleSearchFragment, 10000));
        RecyclerView vehicles = home.findViewById(R.id.search_result_recycler_view);
        Screens.waitFor(() -> false, 300);
        assertTrue(vehicles.getAdapter().getItemCount() >= 1);

        vehicles.findViewHolderForAdapterPosition(0).itemView.performClick();
        Bookings.forResult(home, FlexibleSearchCalendarActivity.class, calendar -> {
            RecyclerView slots = calendar.findViewById(R.id.recycleViewCalendar);
            Screens.waitFor(() -> false, 300);
            slots.findViewHolderForAdapterPosition(1).itemView.performClick();
            Screens.waitFor(() -> !slots.hasPendingAdapterUpdates() && !slots.isLayoutRequested(), 2000);
            slots.findViewHolderForAdapterPosition(6).itemView.performClick();
            assertTrue(calendar.findViewById(R.id.btn_confirm).isEnabled());
            calendar.findViewById(R.id.btn_confirm).performClick();
        });

        assertTrue(Screens.waitFor(() -> Bookings.step(home) instanceof BookingSummaryFragment, 5000));
        SearchBookingResult picked = SessionData.getInstance().getSelectedSharing();
        assertTrue(picked.isFromFlexibleSearch());
        assertEquals(75, Minutes.minutesBetween(picked.getStart().getDate(), picked.getEnd().getDate()).getMinutes());
    }

    @Test
    public void anAddressFoundByTheGeocoderIsSearchedAround() {
        MainActivity home = Bookings.home(null);
        BookingSearchFragment form = (BookingSearchFragment) Bookings.step(home);
        android.location.Address place = new android.location.Address(java.util.Locale.FRANCE);
        place.setSubThoroughfare("4");
        place.setThoroughfare("Place Bellecour");
        place.setLocality("Lyon");
        place.setLatitude(45.7578);
        place.setLongitude(4.832);
        org.robolectric.Shadows.shadowOf(form.geocoder).setFromLocation(java.util.Collections.singletonList(place));

        form.etAddressStart.setText("Bellecour");
        assertTrue(Screens.waitFor(() -> form.etAddressStart.isPopupShowing()
                && form.etAddressStart.getAdapter().getItem(0) instanceof com.selvivan.glide.models.account.Address, 3000));
        form.etAddressStart.setListSelection(0);
        form.etAddressStart.performCompletion();
        assertEquals("4 Place Bellecour Lyon", form.etAddressStart.getText().toString());
        assertEquals(45.7578, SessionData.getInstance().getSearchBooking().getStart().getAddress().getCoordinates().getLatitude(), 1e-6);

        pickDates(form);
        form.rootView.findViewById(R.id.booking_search_button).performClick();
        RecyclerView list = results(home);
        Screens.waitFor(() -> false, 300);
        assertTrue(list.getAdapter().getItemCount() >= 1);
    }
}
