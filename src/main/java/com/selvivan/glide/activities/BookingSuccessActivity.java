/*
 * Shows the outcome screen after a booking is saved or finished, reading the booking as JSON from
 * the launching intent and closing at once if it can't be parsed. A boolean extra picks between
 * two layouts. In the finish layout a rating panel's send button posts the score and comment to
 * the API. In the other layout, buttons return home, open the bookings list or add the booking to
 * the device calendar. Every exit restarts MainActivity as a new task with a tab name extra, and
 * back presses are ignored, so the user must leave through one of these buttons.
 */
package com.selvivan.glide.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.R;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.NPS;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.ThemeUtils;
import com.selvivan.glide.utils.analytics.TrackingUtils;
import com.selvivan.glide.utils.notifications.NotificationsUtils;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.io.IOException;

/**
 * BookingSuccessActivity is the activity showing the outcome of a successful booking creation or updating
 * The view changes depending on if it is shown after finishing a booking or not
 */
public class BookingSuccessActivity extends BaseAppCompatActivity
{
    /**
     * Intent extra keys: the booking must be a JSON string that LoganSquare can read as a Booking,
     * and the flag is a boolean that defaults to false when absent.
     */
    public static final String PARAM_BOOKING = "booking";
    public static final String PARAM_IS_FINISH_SUCCESS = "isFinishSuccess";

    /**
     * Read once in onCreate; it picks the layout, the tab MainActivity opens, whether
     * sendNPSAction posts a rating, and the tracking labels.
     */
    public boolean isFinishBookingSuccess; //Is finishing booking, so show NPS

    public Booking booking;
    //NPS UI
    public SimpleRatingBar ratingBarNPS;
    public EditText etCommentNPS;
    public TextView tvCommentNPSTitle;
    public Button btnSendNPS;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_success);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setUpActionBar();
        // The close button runs in both modes and always tracks a dismissal and schedules a later
        // rating reminder before leaving, even when no rating panel was shown.
        setRightButton(true, R.drawable.ic_close_white_24dp, view ->
        {
            createNPSNotification();
            goToMyBookingsAction();
        });
        //Clean Current session
        SessionData.getInstance().setCurrentBooking(null);

        try
        {
            // A parse failure is only printed and leaves booking null, which the check below turns
            // into finish().
            booking = LoganSquare.parse(getIntent().getStringExtra(PARAM_BOOKING), Booking.class);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        isFinishBookingSuccess = getIntent().getBooleanExtra(PARAM_IS_FINISH_SUCCESS, false);

        // Finish if no booking found, then the activity is not launch
        if (booking == null)
        {
            finish();
            // The return skips all view wiring, whose click handlers dereference booking.
            return;
        }

        //booking
        final TextView tvBookingState = findViewById(R.id.tv_booking_state);
        //NPS views
        final TextView tvNPSTitle = findViewById(R.id.nps_tv_title);
        ratingBarNPS = findViewById(R.id.nps_rating_bar);
        etCommentNPS = findViewById(R.id.nps_et_comment);
        tvCommentNPSTitle = findViewById(R.id.nps_tv_comment_title);
        btnSendNPS = findViewById(R.id.btn_send_nps);

        tvBookingState.setText(isFinishBookingSuccess ? R.string.booking_confirm_finish_state : R.string.booking_confirm_default_state);
        findViewById(R.id.layout_nps).setVisibility(isFinishBookingSuccess ? View.VISIBLE : View.GONE);
        tvNPSTitle.setText(getString(R.string.nps_recommend_service, ThemeUtils.getAppName(this)));
        // Set before the listener is attached, so it starts at 0 without running the change
        // callback.
        ratingBarNPS.setRating(0);
        ratingBarNPS.setOnRatingBarChangeListener((bar, v, fromUser) ->
        {
            // A score dragged below 1 is pushed back to 1, so the rating sent is never under 1
            // once the user has touched the bar.
            if (v < 1) {
                ratingBarNPS.setRating(1);
                return;
            }
            updateEtCommentTitle();
            // Only a user change reveals the comment field and enables sending, so the panel stays
            // collapsed until the user actually rates.
            if (fromUser) {
                tvCommentNPSTitle.setVisibility(View.VISIBLE);
                etCommentNPS.setVisibility(View.VISIBLE);
                btnSendNPS.setEnabled(true);
            }
        });

        // Buttons
        final Button buttonReturnToHome = findViewById(R.id.btn_return_to_home);
        final Button buttonGoToMyBookings = findViewById(R.id.btn_go_to_my_bookings);
        final Button buttonAddToCalendar = findViewById(R.id.btn_add_to_calendar);

        ThemeUtils.getPrimaryColor(this);

        // Finish mode keeps the action bar and hides the navigation and calendar buttons, leaving
        // send and the close button as the exits.
        if (isFinishBookingSuccess)
        {
            buttonReturnToHome.setVisibility(View.GONE);
            buttonGoToMyBookings.setVisibility(View.GONE);
            buttonAddToCalendar.setVisibility(View.GONE);
            btnSendNPS.setVisibility(View.VISIBLE);
            findViewById(R.id.layout_parent_container)
                .setBackgroundColor(ThemeUtils.getColorFromAttribute(this, R.attr.glide_default_background_color));

        }
        else
        {
            buttonReturnToHome.setVisibility(View.VISIBLE);
            buttonGoToMyBookings.setVisibility(View.VISIBLE);
            buttonAddToCalendar.setVisibility(View.VISIBLE);
            btnSendNPS.setVisibility(View.GONE);
            // The creation-success mode hides the action bar, and with it the close button, so the
            // three buttons below are its only way out.
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();

            //hide actionbar and apply colors
            int controlTextColor =  ThemeUtils.getColorFromAttribute(this, R.attr.glide_control_text_color);
            ((ImageView) findViewById(R.id.iv_success)).setColorFilter(controlTextColor);
            tvBookingState.setTextColor(controlTextColor);
            ((TextView) findViewById(R.id.tv_thank_you)).setTextColor(controlTextColor);
        }

        // Actions
        buttonGoToMyBookings.setOnClickListener(v -> goToMyBookingsAction());
        buttonReturnToHome.setOnClickListener(v -> returnToHomeAction());
        buttonAddToCalendar.setOnClickListener(v -> addToCalendarAction());

        findViewById(R.id.btn_send_nps).setOnClickListener(view -> sendNPSAction());

    }



    /**
     * Add the booking to the calendar with an external app
     */
    private void addToCalendarAction()
    {
        // Builds a title like "<type label> - <app name>"; the description stays empty without a
        // vehicle, otherwise it is "brand model" then the registration on a new line.
        String title = booking.getType().stringify(this) + " - " + ThemeUtils.getAppName(this);
        String description = "";
        if (booking.getVehicle() != null)
        {
            description = booking.getVehicle().getBrand() + " " + booking.getVehicle().getModel() + "\n" + booking.getVehicle().getRegistrationNumber();
        }

        // ACTION_INSERT on the events URI hands a prefilled event to whatever calendar app handles
        // it; begin and end are epoch milliseconds from the booking's start and end dates, and the
        // location comes from the start address.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, booking.getStart().getDate().getMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, booking.getEnd().getDate().getMillis())
                .putExtra(Events.TITLE, title)
                .putExtra(Events.DESCRIPTION, description)
                .putExtra(Events.EVENT_LOCATION, booking.getStart().getAddress().getAddressText())
                .putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
        startActivity(intent);
    }

    /**
     * Shared by the close button and by sending without a rating; it records the dismissal and
     * schedules a reminder keyed by the booking id.
     */
    private void createNPSNotification() {
        // Track NPS ask for booking
        TrackingUtils.trackDismissNPSForBookingEvent(booking);

        // Ask for NPS for booking later
        NotificationsUtils.scheduleNpsNotification(this, booking.getId());
    }

    /**
     * Return to my bookings, clearing existing activities
     */
    private void goToMyBookingsAction()
    {
        // Use intentFlags to be sure we have not already a "myBookings" Activity instance
        Intent intent = Intent.makeRestartActivityTask(new Intent(this, MainActivity.class).getComponent())
            .putExtra("tabToShow", isFinishBookingSuccess ? "tabBookingsPast" : "tabBookingUpcoming");
        // makeRestartActivityTask clears the task so MainActivity becomes its root and this screen
        // is dropped; a finished booking opens the past tab, otherwise the upcoming tab.
        startActivity(intent);
    }


    /**
     * Return to main, clearing existing activities
     */
    private void returnToHomeAction()
    {
        Intent intent = Intent.makeRestartActivityTask(new Intent(this, MainActivity.class).getComponent())
            .putExtra("tabToShow", "tabSearch");
        startActivity(intent);
    }


    /**
     * The send button is visible only in finish mode, yet the flag is checked again here. A rating
     * of 1 or more is posted, and the int cast truncates a half star, for example 3.5 becomes 3.
     */
    private void sendNPSAction() {
        if (isFinishBookingSuccess) {
            if (ratingBarNPS.getRating() >= 1) {
                final NPS nps = new NPS();
                nps.setValue((int) ratingBarNPS.getRating());
                nps.setComment(etCommentNPS.getText().toString().trim());

                // The request is asynchronous and returnToHomeAction runs right after it starts,
                // so the callbacks only log and track and never touch the screen.
                ApiService.getInstance(this).sendNPSForBooking(booking.getId(), nps, new ApiService.ApiResult<Object>() {
                    @Override public void success(Object object) {
                        Log.d("NPS", "NPS sent for booking ");
                        TrackingUtils.trackSendNPSForBookingEvent(booking, nps.getValue(), true);
                    }

                    @Override public void error(com.selvivan.glide.models.booking.Error error) {
                        Log.e("NPS", "NPS sending failed");
                        TrackingUtils.trackSendNPSForBookingEvent(booking, nps.getValue(), false);
                    }
                });
            } else {
                createNPSNotification();
            }
        }
        // Runs on every path, so sending always ends on the search tab whether or not a rating was
        // posted.
        returnToHomeAction();
    }

    private void updateEtCommentTitle() {
        // The rating is cast to an int before formatting, so a bar at 4.0 fills the comment title
        // with 4.
        tvCommentNPSTitle.setText(getString(R.string.nps_rating_comment, (int) ratingBarNPS.getRating()));
    }

    /**
     * The empty body without a call to super blocks the system back action, forcing the user to
     * leave through the buttons, which reset the task.
     */
    @Override
    public void onBackPressed()
    {
        // Do nothing on back pressed
    }

    @Override
    public Bundle getTrackingBundle()
    {
        Bundle bundle = new Bundle();
        // Finish mode reports the rating screen under the booking category; otherwise the screen
        // is reported as a creation success under search.
        bundle.putString("pageTopCategory", isFinishBookingSuccess ? "Booking" : "Search");
        bundle.putString("pageCategory", isFinishBookingSuccess ? "BookingDetails" : "BookingCreationSuccess");
        bundle.putString("screenName", isFinishBookingSuccess ? "NPS" : "BookingCreationSuccess");
        if (isFinishBookingSuccess) {
            bundle.putString("isFromNotification", String.valueOf(false));
        }
        return bundle;
    }
}
