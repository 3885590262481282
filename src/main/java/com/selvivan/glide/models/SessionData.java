/*
 * Holds the app's in-memory session: the signed-in member and company, the booking being shown or
 * edited, the current search, the chosen sharing result, company custom fields, and two booking
 * lists. The upcoming list is kept sorted by start date with the oldest first, and the past list
 * with the newest first. Callers reach the session through INSTANCE and feed server results in
 * through addPastBookings, onBookingCreated and onBookingUpdated, which match bookings by id and
 * re-sort the lists. Custom fields load asynchronously through ApiService and are stored in
 * companyCustomFields before the caller's completion runs. setMember and onBookingUpdated also
 * write to PreferenceHelper.
 */
package com.selvivan.glide.models;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.selvivan.glide.models.account.Company;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.BookingState;
import com.selvivan.glide.models.booking.BookingStatus;
import com.selvivan.glide.models.booking.SearchBooking;
import com.selvivan.glide.models.booking.SearchBookingResult;
import com.selvivan.glide.models.booking.Site;
import com.selvivan.glide.models.custom_fields.CompanyCustomField;
import com.selvivan.glide.models.custom_fields.CompanyCustomFields;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.CountryCodes;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All fields are public and mutable, and the list getters return the live lists, so a change made
 * by any caller is seen by every other reader of INSTANCE.
 */
public final class SessionData {

    /**
     * This is the shared instance returned by getInstance, and
     * calculateSelectedStartSiteTimeInterval reads from it rather than from this.
     */
    public static final SessionData INSTANCE = new SessionData();

    /**
     * This method assigns companyCustomFields on the given session.
     * @param sessionData
     * @param companyCustomFields
     * @return CompanyCustomFields
     */
    public static CompanyCustomFields assignCompanyCustomFields(SessionData sessionData,
                                                                CompanyCustomFields companyCustomFields) {
        // Static helper that does the same write as setCompanyCustomFields but also returns the
        // value, so the API callback can assign it onto the enclosing session.
        sessionData.companyCustomFields = companyCustomFields;
        return companyCustomFields;
    }

    public static SessionData getInstance() {
        return INSTANCE;
    }

    /**
     * Custom fields of the company
     */
    public CompanyCustomFields companyCustomFields;

    /**
     * setMember reorders the company's sites before storing the member here, and assigning this
     * public field directly skips that step.
     */
    public Member member;

    public Company company;

    public Booking currentBooking;

    public Booking bookingToModify;

    /**
     * Starts as an empty SearchBooking, so getSearchBooking returns non-null unless
     * setSearchBooking is given null.
     */
    public SearchBooking searchBooking = new SearchBooking();

    public SearchBookingResult selectedSharing;

    /**
     * Array list of type Booking that are upcoming.
     */
    public ArrayList<Booking> upcomingBookings = new ArrayList<>();

    /**
     * Array list of type booking, to keep the list of past bookings
     */
    public ArrayList<Booking> pastBookings = new ArrayList<>();

    /**
     * Within this class only setInAppMessageOpened writes this field, and only to true, so nothing
     * here resets it.
     */
    public boolean inAppMessageOpened;

    /**
     * This Method is used to retrieve Company Custom Fields using Glide API call.
     * @param context
     * @param companyId
     * @param completion
     */
    private void retrieveCompanyCustomFieldsForCompany(final Context context,
                                                       String companyId,
                                                       final ApiService.ApiCompletion completion) {
        // With no context the method returns at once and completion is never invoked, so a caller
        // waiting on it gets no signal.
        if (context == null) {
            return;
        }

        ApiService.getInstance(context).getCompanyCustomFields(companyId, new ApiService.ApiResult<CompanyCustomFields>() {
            @Override
            public void error(com.selvivan.glide.models.booking.Error err) {
                // On failure the previously stored custom fields stay as they were, and completion
                // still runs so callers can continue either way.
                Log.e(this.getClass().getName(),
                        "Error loading company custom fields");
                if(completion != null) {
                    completion.completed();
                }
            }

            @Override
            public void success(CompanyCustomFields object) {

                // SessionData.this targets the enclosing session, not the anonymous callback, and
                // the fields are stored before completion runs so the callback can already read
                // them.
                SessionData.assignCompanyCustomFields(SessionData.this, object);

                if(completion != null) {
                    completion.completed();
                }
            }
        });

    }

    /**
     * this Method use comparator to sort the booking in past bookings.
     */
    private void sortPastBookings() {
        // Arguments are swapped in compareTo, which puts the newest start date first. A pair where
        // either booking lacks a start or start date compares as equal.
        Collections.sort(pastBookings, (o1, o2) -> {
            if (o1.getStart() != null && o1.getStart().getDate() != null && o2.getStart() != null && o2.getStart().getDate() != null) {
                return o2.getStart().getDate().compareTo(o1.getStart().getDate());
            }
            return 0;
        });
    }

    /**
     * this Method use comparator to sort the booking in upcoming bookings.
     */
    private void sortUpcomingBookings() {
        // Sorts by start date with the oldest first, and a missing start or date is handled the
        // same way as in sortPastBookings.
        Collections.sort(upcomingBookings, (o1, o2) -> {
            if (o1.getStart() != null && o1.getStart().getDate() != null && o2.getStart() != null && o2.getStart().getDate() != null) {
                return o1.getStart().getDate().compareTo(o2.getStart().getDate());
            }
            return 0;
        });
    }

    /**
     * Merges a batch of past bookings by id. A booking whose id is already present replaces that
     * entry in place, other bookings are appended, and the list is sorted once at the end.
     * TextUtils.equals treats two null ids as equal. If the batch repeats an id, the later copy
     * replaces the earlier one, because the earlier copy was already added.
     */
    public void addPastBookings(@NonNull List<Booking> bookings) {

        for (Booking newBooking : bookings) {

            // A value of -1 means no match was found, and the linear scan makes each merge cost
            // one pass over the existing list.
            int index = -1;
            for (int i = 0; i < pastBookings.size(); ++i) {

                Booking currentBooking = pastBookings.get(i);
                if (TextUtils.equals(newBooking.getId(), currentBooking.getId())) {
                    index = i;
                    break;
                }
            }

            if (index != -1) { // update existing booking
                pastBookings.set(index, newBooking);
            } else { // add unknown booking
                pastBookings.add(newBooking);
            }
        }

        // One sort after the loop is enough, because appended bookings land at the end in no
        // particular order.
        sortPastBookings();
    }

    /**
     * this Method  calculate selected Start Site TimeInterval.
     * @return calculate selected Start Site TimeInterval
     */
    public int calculateSelectedStartSiteTimeInterval() {

        // Picks the search start's site interval when it lies within 1 to 60. Otherwise it takes
        // the largest timeUnitOfBooking among the member company's sites. The result is then
        // rounded to the nearest multiple of 5, and 15 is used when that gives zero or less.
        // Examples: 7 becomes 1.4, rounds to 1 and gives 5; 13 becomes 2.6, rounds to 3 and gives
        // 15; 2 becomes 0.4, rounds to 0 and gives 15.
        int timeInterval = -1;
        // This local shadows the field and reads the shared INSTANCE's search, not this object's.
        SearchBooking searchBooking = SessionData.getInstance().getSearchBooking();

        if (searchBooking != null &&
                searchBooking.getStart() != null &&
                searchBooking.getStart().getSiteTimeInterval() >= 1 &&
                searchBooking.getStart().getSiteTimeInterval() <= 60) {
            timeInterval = searchBooking.getStart().getSiteTimeInterval();
        }

        // This branch is taken whenever the search interval was missing or outside 1 to 60, such
        // as 0 or 90, since timeInterval is still -1 then.
        if (timeInterval <= 0) {
            timeInterval = -1;

            Member sessionUser = getInstance().getMember();
            if (sessionUser != null && sessionUser.getCompany() != null && sessionUser.getCompany().getSites() != null) {

                // The maximum starts at -1, so with an empty site list the value stays -1.
                for (int i = 0; i < sessionUser.getCompany().getSites().size(); ++i) {
                    Site site = sessionUser.getCompany().getSites().get(i);
                    if (site.getTimeUnitOfBooking() > timeInterval) {
                        timeInterval = site.getTimeUnitOfBooking();
                    }
                }
            }
        }

        // Example with no usable site: -1 becomes -0.2, Math.round gives 0, and the next line
        // replaces it with 15.
        int rounded=Math.round(timeInterval / 5f) * 5;
        if(rounded<=0) rounded=15;
        return rounded;

    }

    public ArrayList<CompanyCustomField> getBookingCustomFields() {
        // Returns null rather than an empty list until custom fields have been loaded or set.
        return companyCustomFields != null ? companyCustomFields.getBookingCustomFields() : null;
    }

    public Booking getBookingToModify() {
        return bookingToModify;
    }

    public Booking getCurrentBooking() {
        return currentBooking;
    }

    public Member getMember() {
        return member;
    }

    /**
     * This method return Company object
     * @return Company
     */
    public Company getCompany() {
        // The member's company takes precedence, and the separately set company field is only a
        // fallback when there is no member or the member has no company.
        if(member!=null && member.getCompany()!=null)
            return member.getCompany();
        else return company;
    }

    /**
     * This method return Currency Symbol
     * @return String
     */
    public String getCurrencySymbol() {
        // Only the member's company currency is consulted, unlike getCompany, which can fall back
        // to the standalone company field.
        if (member != null && member.getCompany() != null && !TextUtils.isEmpty(member.getCompany().getCurrency())) {
            return CountryCodes.getCurrencySymbol(member.getCompany().getCurrency());
        }

        // This fixed symbol is returned when the member, the company or the currency code is
        // missing or empty.
        return "\u20ac";
    }

    /**
     * Returns the live list, so edits by the caller change the session directly.
     */
    public ArrayList<Booking> getPastBookings() {
        return pastBookings;
    }

    public SearchBooking getSearchBooking() {
        return searchBooking;
    }

    public SearchBookingResult getSelectedSharing() {
        return selectedSharing;
    }

    public ArrayList<CompanyCustomField> getSubscriptionCustomFields() {
        return companyCustomFields != null ? companyCustomFields.getSubscriptionCustomFields() : null;
    }

    public ArrayList<Booking> getUpcomingBookings() {
        return upcomingBookings;
    }

    public boolean isInAppMessageOpened() {
        return inAppMessageOpened;
    }

    /**
     * This Method adds a newly created Booking to the upcoming bookings.
     * @param booking
     */
    public void onBookingCreated(Booking booking) {
        // Bookings without an id are ignored. The booking is inserted at the head and then sorted
        // into start-date order, and no existing entry with the same id is looked up first.
        if (booking != null && !TextUtils.isEmpty(booking.getId())) {
            upcomingBookings.add(0, booking);
            sortUpcomingBookings();
        }
    }

    /**
     * This method use to update booking.
     * @param booking
     */
    public void onBookingUpdated(Booking booking) {
        // Routes the booking by its state. UPCOMING updates or adds it in upcomingBookings. Any
        // other state, including null, moves it out of upcoming or updates or adds it in
        // pastBookings. The in-progress booking stored in PreferenceHelper is then synced.
        if (booking != null && !TextUtils.isEmpty(booking.getId())) {
            if (BookingState.UPCOMING.equals(booking.getState())) {

                int index = -1;
                for (int i = 0; i < upcomingBookings.size(); ++i) {
                    Booking currentBooking = upcomingBookings.get(i);
                    if (TextUtils.equals(booking.getId(), currentBooking.getId())) {
                        index = i;
                        break;
                    }
                }

                if (index != -1) { // update existing booking
                    upcomingBookings.set(index, booking);
                } else { // add unknown booking
                    upcomingBookings.add(booking);
                }

                sortUpcomingBookings();
            } else {
                int index = -1;
                for (int i = 0; i < upcomingBookings.size(); ++i) {
                    Booking currentBooking = upcomingBookings.get(i);
                    if (TextUtils.equals(booking.getId(), currentBooking.getId())) {
                        index = i;
                        break;
                    }
                }

                // The moved booking is placed at the head of pastBookings without searching that
                // list for the same id, and the sort then puts it in date order.
                if (index != -1) { // move existing booking to past bookings
                    upcomingBookings.remove(index);
                    pastBookings.add(0, booking);
                    sortPastBookings();
                } else {
                    // done plays the same role as index: the position of the matching past
                    // booking, or -1 when none matches.
                    int done=-1;
                    for (int i = 0; i < pastBookings.size(); ++i) {
                        Booking currentBooking = pastBookings.get(i);
                        if (TextUtils.equals(booking.getId(), currentBooking.getId())) {
                            done = i;
                            break;
                        }
                    }

                    if (done != -1) { // update existing booking
                        pastBookings.set(done, booking);
                    } else { // add unknown booking
                        pastBookings.add(booking);
                    }

                    sortPastBookings();
                }
            }

            // A booking in progress is stored as the in-progress booking and replaces whatever was
            // stored before.
            if(BookingStatus.IN_PROGRESS==booking.getStatus()) {
                PreferenceHelper.getInstance().setBookingInProgress(booking);
            } else {
                Booking bookingInPreference=PreferenceHelper.getInstance().getBookingInProgress();
                // Otherwise the stored booking is cleared only when it has the same id and this
                // booking offers no lock or unlock action. getId() cannot be null here because of
                // the isEmpty check above.
                if(booking.getAllowedActions()==null ||
                        !booking.getAllowedActions().isLockUnlock()) {
                    if (bookingInPreference != null && booking.getId().equals(bookingInPreference.getId())) {
                        PreferenceHelper.getInstance().setBookingInProgress(null);
                    }
                }
            }
        }
    }

    /**
     * This method retrieve Company custom fields of connected member.
     * @param context
     * @param completion
     */
    public void retrieveCompanyCustomFieldsForConnectedMember(Context context,
                                                              final ApiService.ApiCompletion completion) {
        // Without a member or company nothing is requested and completion is not called.
        if (member != null && member.getCompany() != null) {
            retrieveCompanyCustomFieldsForCompany(context, member.getCompany().getId(), completion);
        }
    }

    /**
     * This method is use to set Booking to modify.
     * @param bookingToModify
     */
    public void setBookingToModify(Booking bookingToModify) {
        this.bookingToModify = bookingToModify;
    }

    /**
     * This method set company to session
     * @param company
     */
    public void setCompany (Company company) {
        this.company=company;
    }

    /**
     * This method set companyCustomField
     * @param companyCustomFields
     */
    public void setCompanyCustomFields(CompanyCustomFields companyCustomFields) {
        this.companyCustomFields = companyCustomFields;
    }

    /**
     * This Method set current booking
     * @param currentBooking
     */
    public void setCurrentBooking(Booking currentBooking) {
        this.currentBooking = currentBooking;
    }

    /**
     * This method marks the in-app message as opened
     */
    public void setInAppMessageOpened() {
        inAppMessageOpened = true;
    }

    /**
     * This method set member
     * @param member
     */
    public void setMember(Member member) {
        // Moves the member's default site to index 0 of the company's site list, changing that
        // list in place. Example: sites [A, B, C] with default B become [B, A, C]. If the default
        // id matches no site, the order is left unchanged.
        if (member != null && member.getDefaultSite() != null && member.getCompany() != null && member.getCompany().getSites() != null) {
            int index = -1;
            for (int i = 0; i < member.getCompany().getSites().size(); ++i) {
                Site site = member.getCompany().getSites().get(i);
                if (member.getDefaultSite().equals(site.getId())) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                Site defaultSite = member.getCompany().getSites().get(index);
                member.getCompany().getSites().remove(index);
                member.getCompany().getSites().add(0, defaultSite);
            }
        }
        // The company id is stored before the member is assigned, and null is stored when the
        // member or its company is missing.
        PreferenceHelper.getInstance().setLastConnectedUserCompanyId(member != null && member.getCompany() != null ? member.getCompany().getId() : null);
        this.member = member;
    }

    /**
     * This method set SearchBooking
     * @param searchBooking
     */
    public void setSearchBooking(SearchBooking searchBooking) {
        // A null value here makes getSearchBooking return null, which
        // calculateSelectedStartSiteTimeInterval checks for.
        this.searchBooking = searchBooking;
    }

    /**
     * this method use to set Selected Sharing
     * @param selectedSharing
     */
    public void setSelectedSharing(SearchBookingResult selectedSharing) {
        this.selectedSharing = selectedSharing;
    }
}
