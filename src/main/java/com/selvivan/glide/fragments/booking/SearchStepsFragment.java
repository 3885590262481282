/*
 * Runs a three-step booking flow (trip, vehicle, summary) inside one fragment: a tab strip shows
 * the current step, and a child container holds the screen for that step. Child fragments report
 * progress through the delegate callbacks here. Each callback selects the matching tab, updates
 * the host activity's action bar buttons, and pushes the next child screen onto the back stack.
 * Flexible search results and the last picked timeline entry are kept in fields, so children can
 * read them back and the calendar activity's dates can become a car-sharing booking. Creating a
 * booking returns to the trip step and clears the session's selected sharing.
 */
package com.selvivan.glide.fragments.booking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.R;
import com.selvivan.glide.activities.FlexibleSearchCalendarActivity;
import com.selvivan.glide.activities.MainActivity;
import com.selvivan.glide.adapter.SearchStepsDelegate;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.AvailabilityTimelineResponse;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.CarSharingInfo;
import com.selvivan.glide.models.booking.DateLocation;
import com.selvivan.glide.models.booking.Parking;
import com.selvivan.glide.models.booking.SearchBooking;
import com.selvivan.glide.models.booking.SearchBookingResponse;
import com.selvivan.glide.models.booking.SearchBookingResult;
import com.selvivan.glide.models.booking.SharingType;
import com.selvivan.glide.models.booking.UsageType;
import com.selvivan.glide.utils.ThemeUtils;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;

public class SearchStepsFragment extends Fragment implements SearchStepsDelegate {

    public static final String SEARCH_STEPS_FRAGMENT_TAG = "SearchStepsFragment";
    /**
     * Request code that lets onActivityResult recognise the result coming back from the flexible
     * search calendar activity.
     */
    public static final int REQUEST_FLEXIBLE_SEARCH_CALENDAR = 695;

    public TabLayout.Tab tabStepTrip;
    public TabLayout.Tab tabStepVehicle;
    public TabLayout.Tab tabStepSummary;
    public TabLayout tabLayout;

    /**
     * Null until didFinishFlexibleSearch runs. Child fragments read it back through
     * getFlexibleSearchResult.
     */
    public List<AvailabilityTimelineResponse> flexibleSearchResult;
    /**
     * Copied from the session's search booking after each search completes, and exposed through
     * isLastSearchEmpty.
     */
    public boolean lastSearchIsEmpty = false;

    /**
     * Kept while the calendar activity is open, because its result carries only dates; the vehicle
     * and parking must come from here.
     */
    public AvailabilityTimelineResponse lastPickedFlexibleSearchData;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_steps, container, false);
        this.tabLayout = v.findViewById(R.id.tab_layout_steps);
        tabStepTrip = tabLayout.newTab().setText(R.string.trip);
        tabLayout.addTab(tabStepTrip);
        tabStepVehicle = tabLayout.newTab().setText(R.string.vehicle);
        tabLayout.addTab(tabStepVehicle);
        tabStepSummary = tabLayout.newTab().setText(R.string.summary);
        tabLayout.addTab(tabStepSummary);
        // Tabs must already be added, since changeTabsFont walks the existing tab views. setStep
        // after it needs the three tab fields assigned.
        changeTabsFont();
        setStep(0);
        // Instantiate the default step first page
        BookingSearchFragment bookingSearchFragment = new BookingSearchFragment();
        bookingSearchFragment.setSearchStepsDelegate(this);
        FragmentTransaction bookingSearchFragmentTransaction = getChildFragmentManager().beginTransaction();
        // Uses replace without a back stack entry, so the search form is the root that later added
        // screens return to.
        bookingSearchFragmentTransaction.replace(R.id.search_steps_container, bookingSearchFragment);
        // commitAllowingStateLoss does not throw if the host state was already saved, but the
        // transaction may then be lost on restore.
        bookingSearchFragmentTransaction.commitAllowingStateLoss();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_FLEXIBLE_SEARCH_CALENDAR:
                // A cancelled calendar leaves the user on the flexible search screen with nothing
                // changed.
                if(resultCode != Activity.RESULT_OK)
                    return;
                // Without result data both dates stay null, so generateBookingFromFlexibleSearch
                // returns null and no summary is opened.
                DateTime startDate = null,endDate = null;
                if(data != null){
                    startDate = (DateTime)data.getSerializableExtra("startDate");
                    endDate = (DateTime) data.getSerializableExtra("endDate");
                }
                SearchBookingResult flexibleSearchBookingResult = generateBookingFromFlexibleSearch(startDate,endDate);
                if(flexibleSearchBookingResult != null)
                    didPickBookingFromSearchResult(flexibleSearchBookingResult);
                break;
            default:
        }
    }

    private void changeTabsFont() {

        try {

            // The TabLayout's first child is the strip holding one view per tab. Each TextView
            // inside a tab view gets the regular font at 14sp with no all-caps. Any exception,
            // such as a missing context or asset, is swallowed, so the tabs keep their default
            // style.
            ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
            int tabsCount = vg.getChildCount();
            for (int j = 0; j < tabsCount; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildsCount = vgTab.getChildCount();
                for (int i = 0; i < tabChildsCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        ((TextView) tabViewChild)
                                .setTypeface(Typeface.createFromAsset(Objects.requireNonNull(getContext()).getAssets(), getContext()
                                        .getString(ThemeUtils.getFontPathRegular())));
                        ((TextView) tabViewChild).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        ((TextView) tabViewChild).setAllCaps(false);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Step 0 is trip, 1 is vehicle and 2 is summary. Any other value selects no tab and leaves
     * both flags false. The activity receives the negation of leftButtonsVisible: step 0 passes
     * (true, false), and steps 1 and 2 pass (false, true).
     */
    public void setStep(int step) {
        boolean leftButtonsVisible = false;
        boolean tripButtonVisible = false;
        switch (step) {
            case 0: //Trip step
                this.tabStepTrip.select();
                leftButtonsVisible = false;
                tripButtonVisible = false;
                break;
            case 1: //Vehicle step
                this.tabStepVehicle.select();
                leftButtonsVisible = true;
                tripButtonVisible = true;
                break;
            case 2: //Summary step
                this.tabStepSummary.select();
                leftButtonsVisible = true;
                tripButtonVisible = true;
                break;
            default:
        }
        // Only a MainActivity host gets its action bar updated; other hosts just see the tab
        // change.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).switchActionBarLeftButtonsVisibility(!leftButtonsVisible, tripButtonVisible);
        }
    }

    @Override
    public void didFinishFlexibleSearch(List<AvailabilityTimelineResponse> results) {
        setStep(1);
        // Stored before the fragment is created so it is already set when the new child reads it
        // through getFlexibleSearchResult.
        this.flexibleSearchResult = results;
        FlexibleSearchFragment flexibleSearchFragment = new FlexibleSearchFragment();
        flexibleSearchFragment.setSearchStepsDelegate(this);
        FragmentTransaction flexibleSearchFragmentTransaction = getChildFragmentManager().beginTransaction();
        flexibleSearchFragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        // Adding with a back stack entry keeps the search form underneath, so back returns to it
        // with the exit animation.
        flexibleSearchFragmentTransaction.add(R.id.search_steps_container, flexibleSearchFragment);
        flexibleSearchFragmentTransaction.addToBackStack("flexibleSearchFragment");
        flexibleSearchFragmentTransaction.commitAllowingStateLoss();
        // Read from the session singleton after the callback; a null search booking here throws
        // NullPointerException.
        this.lastSearchIsEmpty = SessionData.getInstance().getSearchBooking().isLastSearchEmpty();
    }

    @Override
    public void didFinishSearch(SearchBookingResponse results) {
        setStep(1);
        BookingSearchResultFragment bookingSearchResultFragment = new BookingSearchResultFragment();
        Bundle args = new Bundle();
        // The response travels as a Parcelable argument, so the result fragment gets its data from
        // its arguments rather than from this host.
        args.putParcelable("searchBookingResponses", results);
        bookingSearchResultFragment.setArguments(args);
        bookingSearchResultFragment.setSearchStepsDelegate(this);
        FragmentTransaction bookingSearchResultFragmentTransaction = getChildFragmentManager().beginTransaction();
        bookingSearchResultFragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        bookingSearchResultFragmentTransaction.add(R.id.search_steps_container, bookingSearchResultFragment);
        bookingSearchResultFragmentTransaction.addToBackStack("bookingSearchResultFragment");
        bookingSearchResultFragmentTransaction.commitAllowingStateLoss();
        this.lastSearchIsEmpty = SessionData.getInstance().getSearchBooking().isLastSearchEmpty();
    }

    @Override
    public void didPickBookingFromSearchResult(SearchBookingResult bookingPicked) {
        setStep(2);
        // The picked result is placed in the session before the summary screen is pushed. A
        // flexible search pick arrives here too, via onActivityResult.
        SessionData.getInstance().setSelectedSharing(bookingPicked);
        BookingSummaryFragment bookingSummaryFragment = new BookingSummaryFragment();
        bookingSummaryFragment.setSearchStepsDelegate(this);
        FragmentTransaction bookingSummaryFragmentTransaction = getChildFragmentManager().beginTransaction();
        bookingSummaryFragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        bookingSummaryFragmentTransaction.add(R.id.search_steps_container, bookingSummaryFragment);
        bookingSummaryFragmentTransaction.addToBackStack("bookingSummaryFragment");
        bookingSummaryFragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void didPickVehicleFromFlexibleSearchResult(AvailabilityTimelineResponse data) {
        this.lastPickedFlexibleSearchData = data;

        Intent intent = new Intent(getContext(), FlexibleSearchCalendarActivity.class);
        try {
            // If serialization fails, the stack trace is printed and the activity still starts,
            // without the flexibleSearchData extra.
            intent.putExtra("flexibleSearchData", LoganSquare.serialize(data));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Started from the fragment, so the result is delivered to this fragment's
        // onActivityResult under REQUEST_FLEXIBLE_SEARCH_CALENDAR.
        startActivityForResult(intent, REQUEST_FLEXIBLE_SEARCH_CALENDAR);
    }

    @Override
    public void didCreateBooking(Booking createdBooking) {
        setStep(0);
        // Clearing the selected sharing keeps a finished booking from carrying over into the next
        // search.
        SessionData.getInstance().setSelectedSharing(null);
        BookingSearchFragment bookingSearchFragment = new BookingSearchFragment();
        bookingSearchFragment.setSearchStepsDelegate(this);
        FragmentTransaction bookingSearchFragmentTransaction = getChildFragmentManager().beginTransaction();
        // Replaces the current container content with a fresh search form, using the same setup as
        // onCreateView.
        bookingSearchFragmentTransaction.replace(R.id.search_steps_container, bookingSearchFragment);
        bookingSearchFragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public List<AvailabilityTimelineResponse> getFlexibleSearchResult() {
        return flexibleSearchResult;
    }

    @Override
    public boolean isLastSearchEmpty() {
        return this.lastSearchIsEmpty;
    }

    /**
     * Returns null when either date, the picked timeline entry, its vehicle or its parking is
     * missing. The caller then skips the summary.
     */
    private SearchBookingResult generateBookingFromFlexibleSearch(DateTime start,DateTime end){
        if(start == null || end == null)
            return null;
        if(lastPickedFlexibleSearchData == null)
            return null;
        if(lastPickedFlexibleSearchData.getVehicle() == null)
            return null;
        if(lastPickedFlexibleSearchData.getParking() == null)
            return null;

        SearchBookingResult result = new SearchBookingResult();
        // Flexible results are always built as car sharing, whatever the search requested.
        result.setType(SharingType.CAR_SHARING);
        CarSharingInfo carSharingInfo = new CarSharingInfo();
        SearchBooking searchBooking = SessionData.getInstance().getSearchBooking();
        if(searchBooking != null){
            // Only the first requested usage type is used. UsageType.valueOf throws
            // IllegalArgumentException if that string matches no constant name, and nothing here
            // catches it.
            ArrayList<String> usages = searchBooking.getUsageTypes();
            if(usages != null && !usages.isEmpty())
                carSharingInfo.setUsageType(UsageType.valueOf(usages.get(0)));
            // With no session search booking, the usage type and reserved seats stay unset on the
            // result.
            result.setReservedSeats(searchBooking.getPassengers());
        }
        result.setCarSharingInfo(carSharingInfo);
        DateLocation startLocation = new DateLocation();
        // Start and end share the same parking and its coordinates, so the trip begins and ends at
        // the picked vehicle's parking, separated only by the chosen dates.
        Parking parking = lastPickedFlexibleSearchData.getParking();
        startLocation.setDate(start);
        startLocation.setParking(parking);
        startLocation.setCoordinates(parking.getCoordinates());
        result.setStart(startLocation);
        DateLocation endLocation = new DateLocation();
        endLocation.setDate(end);
        endLocation.setParking(parking);
        endLocation.setCoordinates(parking.getCoordinates());
        result.setEnd(endLocation);
        result.setVehicle(lastPickedFlexibleSearchData.getVehicle());
        // Marks the result as coming from flexible search rather than from a server search
        // response.
        result.setFromFlexibleSearch(true);
        return result;
    }
}
