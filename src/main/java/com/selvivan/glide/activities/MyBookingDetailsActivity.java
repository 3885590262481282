/*
 * Shows the session's current booking and sends lock, unlock and finish requests down the matching
 * vehicle-access path: virtual key, MIB screens, Invers BLE screens, or server lock/unlock/finish
 * calls. The booking is taken from SessionData on create. It is reloaded from the API on resume,
 * every 60 seconds while resumed, and on pull-to-refresh, and each reload redraws the screen
 * through updateViewContent. Actions come from the lock/unlock container callbacks or from a
 * pending-action extra on the launching intent. Steps that need another screen first (MIB
 * initialization, damage reports, locking before finish) continue in onActivityResult, keyed by
 * request code. showProgressBar and hideProgressBar pair the overlay with disabling and
 * re-enabling the container buttons.
 */
package com.selvivan.glide.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.R;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.BookingState;
import com.selvivan.glide.models.booking.BookingStatus;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.models.booking.FuelType;
import com.selvivan.glide.models.booking.LockUnlockVehicle;
import com.selvivan.glide.models.booking.ParkingSchedule;
import com.selvivan.glide.models.booking.SharingType;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.AlertDialogHelper;
import com.selvivan.glide.utils.ErrorHelper;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.ThemeUtils;
import com.selvivan.glide.utils.analytics.TrackingUtils;
import com.selvivan.glide.utils.notifications.NotificationsUtils;
import com.selvivan.glide.views.BookingCardViewHistory;
import com.selvivan.glide.views.LockUnlockContainer;
import com.selvivan.glide.views.ParkingHoursView;
import com.selvivan.glide.views.PricingView;
import com.selvivan.glide.views.RideSharingInfoView;
import com.selvivan.glide.views.TripDetailsView;
import com.dalvirex.ble.mib.MIBActivity;
import com.dalvirex.ble.mib.MIBInitActivity;
import com.dalvirex.ble.vk.VKActivity;
import com.dalvirex.ble.vk.VKRight;

import fr.pelderio.sop.vk.VirtualKeyManager;

import java.io.IOException;
import java.util.Objects;

/**
 * The listener interface makes the lock/unlock container's buttons call onLockTapped,
 * onUnlockTapped and onFinishTapped here; ProgressBarContainer exposes the progress overlay
 * toggle.
 */
public class MyBookingDetailsActivity extends BaseAppCompatActivity
        implements LockUnlockContainer.OnLockUnlockContainerListener, ProgressBarContainer {

    /**
     * Extra key whose value is one of the three action strings below. onCreate reads it from the
     * launching intent. The MIB-init path also writes it onto this activity's own intent so the
     * action can be replayed when initialization returns.
     */
    public static final String PENDING_BOOKING_ACTION = "pendingBookingAction";
    public static final String PENDING_BOOKING_ACTION_UNLOCK = "unlock";
    public static final String PENDING_BOOKING_ACTION_LOCK = "lock";
    public static final String PENDING_BOOKING_ACTION_FINISH = "finish";

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell which screen
     * returned, so they only need to differ from one another.
     */
    public static final int MIB_INIT_INTENT_REQUEST_CODE = 231;
    public static final int LOCK_FOR_FINISH_INTENT_REQUEST_CODE = 637;
    public static final int DAMAGE_REPORTS_START_INTENT_REQUEST_CODE = 194;
    public static final int DAMAGE_REPORTS_END_INTENT_REQUEST_CODE = 195;

    /**
     * Replaced by every successful reload, by a finish success and by onBookingUpdated; most
     * methods dereference it without a null check once onCreate has passed its guard.
     */
    public Booking currentBooking;
    public TextView tvBookingStatus;
    public BookingCardViewHistory vehicleDetailsView;
    public TripDetailsView tripDetailsView;
    public LockUnlockContainer lockUnlockContainer;
    public View progressView;
    /**
     * Counts finish attempts in one retry chain and is reset to 1 on resume and after a final
     * success or error. Trace: the first error makes it 2 and retries, the second makes it 3 and
     * retries, the third makes it 4, which is over 3, so the error is shown. That is one call plus
     * at most two automatic retries.
     */
    public int finishBookingErrorCounter;
    public View contentLayout;
    public RideSharingInfoView rideSharingInfoView;
    public ParkingHoursView parkingHoursView;
    public PricingView pricingView;

    public ScrollView scrollView;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created only in onResume, so onPause and the refresh listener rely on onResume having run
     * before them.
     */
    public Handler mHandler;
    /**
     * Reloads the booking and re-posts itself, forming a 60 second polling loop that runs until
     * onPause removes the callback.
     */
    public Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            reloadBookingFromAPI();
            mHandler.postDelayed(mRunnable, 60 * 1000);
        }
    };
    public View btnScrollDown;
    public View btnScrollUp;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == DAMAGE_REPORTS_START_INTENT_REQUEST_CODE) {
                apiOpenVehicle();
            } else if (requestCode != DAMAGE_REPORTS_END_INTENT_REQUEST_CODE && requestCode != LOCK_FOR_FINISH_INTENT_REQUEST_CODE) {
                // Any other request code with OK is ignored here unless it is MIB initialization.
                if (requestCode == MIB_INIT_INTENT_REQUEST_CODE) {
                    // The pending action was put on this activity's own intent when MIB init was
                    // launched, so it is read from getIntent() and not from the returned data.
                    String pendingAction =
                            getIntent().getStringExtra(PENDING_BOOKING_ACTION);
                    if (PENDING_BOOKING_ACTION_UNLOCK.equals(pendingAction)) {
                        onUnlockTapped();
                    } else if (PENDING_BOOKING_ACTION_LOCK.equals(pendingAction)) {
                        onLockTapped();
                    } else if (PENDING_BOOKING_ACTION_FINISH.equals(pendingAction)) {
                        onFinishTapped();
                    }
                }
            } else {
                // Reached for DAMAGE_REPORTS_END and LOCK_FOR_FINISH results, both steps that
                // precede the actual finish call.
                onFinishTapped(false);
            }
        }
    }

    @Override
    public void onBookingUpdated(Booking booking) {
        currentBooking = booking;
        updateViewContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_booking_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setUpActionBar();

        View btnBack = findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(view -> onBackPressed());

        // The booking comes from the shared session, not the intent. Without one the activity
        // closes before loadViewContent, whose redraw would dereference it.
        currentBooking = SessionData.getInstance().getCurrentBooking();
        if (currentBooking == null) {
            finish();
            return;
        }

        loadViewContent();

        // The pending action is honoured only on a fresh create. After recreation
        // savedInstanceState is non-null, so the action is not repeated, for example after
        // rotation.
        String pendingAction = savedInstanceState == null ? getIntent().getStringExtra(PENDING_BOOKING_ACTION) : null;
        if (PENDING_BOOKING_ACTION_UNLOCK.equals(pendingAction)) {
            onUnlockTapped();
        } else if (PENDING_BOOKING_ACTION_LOCK.equals(pendingAction)) {
            onLockTapped();
        } else if (PENDING_BOOKING_ACTION_FINISH.equals(pendingAction)) {
            onFinishTapped();
        }
    }

    @Override
    public void onFinishTapped() {
        onFinishTapped(true);
    }

    @Override
    public void onLockTapped() {
        if (currentBooking.isVKBooking()) {
            useVirtualKeyAction(PENDING_BOOKING_ACTION_LOCK);
        } else if (currentBooking.isMIBBooking()) {
            if (!PreferenceHelper.getInstance().isMIBInitializedForBookingInProgress()) {
                Intent mibInitIntent = new Intent(this, MIBInitActivity.class);
                startActivityForResult(mibInitIntent, MIB_INIT_INTENT_REQUEST_CODE);
                // Stored after the init screen is started; onActivityResult reads it only when
                // that screen returns OK, so the order does not matter here.
                getIntent().putExtra(PENDING_BOOKING_ACTION, PENDING_BOOKING_ACTION_LOCK);

            } else {
                Intent mibIntent = new Intent(this, MIBActivity.class);
                mibIntent.putExtra(PENDING_BOOKING_ACTION, PENDING_BOOKING_ACTION_LOCK);
                startActivity(mibIntent);
            }
        } else if (currentBooking.isInversBooking()) {
            Intent inversIntent = new Intent(this, BleLockActivity.class);
            // Marks this BLE screen as a plain lock; the finish path starts the same screen
            // without this extra.
            inversIntent.putExtra("lock_only", true);
            startActivity(inversIntent);
        } else {
            apiCloseVehicle();
        }
    }

    @Override
    public void onPause() {
        // Stops the polling loop while the screen is not in front; otherwise the handler would
        // keep calling the API.
        mHandler.removeCallbacks(mRunnable);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws from the cached booking at once, then fetches fresh data, which redraws again on
        // success.
        updateViewContent();

        reloadBookingFromAPI();

        // A fresh Handler on every resume; onPause already removed the runnable from the previous
        // one.
        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, 60 * 1000);

        // A finish started after resuming gets the full retry allowance.
        finishBookingErrorCounter = 1;
    }

    @Override
    public void onUnlockTapped() {
        if (currentBooking.isVKBooking()) {
            useVirtualKeyAction(PENDING_BOOKING_ACTION_UNLOCK);
        } else if (currentBooking.isMIBBooking()) {
            if (!PreferenceHelper.getInstance().isMIBInitializedForBookingInProgress()) {
                Intent mibInitIntent = new Intent(this, MIBInitActivity.class);
                startActivityForResult(mibInitIntent, MIB_INIT_INTENT_REQUEST_CODE);
                getIntent().putExtra(PENDING_BOOKING_ACTION, PENDING_BOOKING_ACTION_UNLOCK);
            } else {
                Intent mibIntent = new Intent(this, MIBActivity.class);
                mibIntent.putExtra(PENDING_BOOKING_ACTION, PENDING_BOOKING_ACTION_UNLOCK);
                startActivity(mibIntent);
            }
        } else if (currentBooking.isInversBooking()) {
            Intent inversIntent = new Intent(this, BleUnlockActivity.class);
            startActivity(inversIntent);
        } else {
            apiOpenVehicle();
        }
    }

    @Override
    public void hideProgressBar() {
        progressView.setVisibility(View.GONE);
        enableButtons(true);
    }

    @Override
    public void showProgressBar() {
        progressView.setVisibility(View.VISIBLE);
        enableButtons(false);
    }

    /**
     * Works from the right stored per booking in preferences. With no usable right (null, empty id
     * or expired), a new one is built from the booking's right id, device id and the manager's
     * token, saved, then downloaded. If the booking has no right id either, nothing happens. A
     * stored right already downloaded opens the VK screen directly. A stored right not yet
     * downloaded is downloaded first.
     */
    public void useVirtualKeyAction(String pendingAction) {
        VKRight vk = PreferenceHelper.getInstance().
                getVirtualKeyForBooking(currentBooking.getId());

        Log.d("Virtual Key", "Saved vk: " + vk);

        if (vk == null || TextUtils.isEmpty(vk.getId()) || vk.isExpired()) {
            if (!TextUtils.isEmpty(currentBooking.getVirtualKeyRightId())) {

                showProgressBar();

                VKRight rightForBooking = new VKRight();
                rightForBooking.setId(currentBooking.getVirtualKeyRightId());
                rightForBooking.setVehicleId(currentBooking.getVirtualKeyDeviceId());
                rightForBooking.setSpInfoToken(VirtualKeyManager.getInstance().getSpInfoToken());
                SessionData.getInstance().setCurrentBooking(currentBooking);
                SessionData.getInstance().onBookingUpdated(currentBooking);
                // Saved before downloading because downloadVirtualKey reads the right back from
                // preferences instead of taking it as an argument.
                PreferenceHelper.getInstance().setVirtualKeyForBooking(currentBooking.getId(), rightForBooking);

                Log.d("Virtual Key", "Right added success: " + rightForBooking.getId());

                downloadVirtualKey(pendingAction);
            }
        } else if (vk.isDownloaded()) {
            startVKActivity(pendingAction);
        } else {
            downloadVirtualKey(pendingAction);
        }
    }

    /**
     * Needs a right saved under the booking id before the call. On success the right is marked
     * downloaded and saved again, so the next useVirtualKeyAction for this booking goes straight
     * to the VK screen.
     */
    private void downloadVirtualKey(String pendingAction) {
        showProgressBar();

        final VKRight finalVk = PreferenceHelper.getInstance().
                getVirtualKeyForBooking(currentBooking.getId());

        if (finalVk == null || TextUtils.isEmpty(finalVk.getId())) return;

        Log.d("Virtual Key", "Downloading virtual key");

        String vehicleId = currentBooking.getVehicle().getId();

        VirtualKeyManager.getInstance().addNewRight(finalVk.getSpInfoToken(), finalVk.getId(),
                vehicleId, "RCI VK Car",
                new VirtualKeyManager.AddNewRightCallback() {

                    @Override
                    public void onSuccess(String message, String rightId) {

                        Log.d("Virtual Key", "Virtual key download success!");

                        hideProgressBar();

                        // The flag is persisted with the right; without saving it, each tap would
                        // download again.
                        finalVk.setDownloaded(true);
                        PreferenceHelper.getInstance().setVirtualKeyForBooking(currentBooking.getId(), finalVk);
                        startVKActivity(pendingAction);
                    }

                    @Override
                    public void onFailure(String rightId, String code, String message) {
                        Log.d("Virtual Key", "Failed to download virtual key!");
                        hideProgressBar();
                        // An empty title selects the String overload, which shows a single OK
                        // dialog.
                        showAlert("", "Failed to download virtual key!");
                    }
                });
    }

    /**
     * Runs only for upcoming car-sharing bookings that are not pre-booked and whose start has a
     * parking with an id. It fetches the schedule between the start and end dates and fills the
     * parking hours view. Errors and a null schedule leave the view unchanged. Only
     * loadViewContent calls it, so reloads do not refresh the hours.
     */
    private void getParkingHours() {
        if (currentBooking != null
                && !currentBooking.isPreBooked()
                && currentBooking.getType() == SharingType.CAR_SHARING
                && BookingState.UPCOMING == currentBooking.getState()
                && currentBooking.getStart() != null
                && currentBooking.getStart().getParking() != null
                && !TextUtils.isEmpty(currentBooking.getStart().getParking().getId())) {

            ApiService.getInstance(this).getParkingHours(currentBooking.getStart().getParking().getId(), currentBooking.getStart().getDate(), currentBooking.getEnd().getDate(),
                    new ApiService.ApiResult<ParkingSchedule>() {
                        @Override
                        public void success(ParkingSchedule parkingSchedule) {
                            if (parkingSchedule != null) {
                                parkingHoursView.fillParkingHoursInfo(parkingSchedule);
                            }
                        }

                        @Override
                        public void error(Error error) {
                        }
                    });

        }
    }

    /**
     * Needs connectivity first. If an end damage report is due, that screen opens instead, and its
     * OK result comes back through onActivityResult to onFinishTapped(false) and then here again.
     * On success the server's booking replaces the local one, stored feedback for it is cleared,
     * the reminder notification is cancelled, tracking is sent and the success screen opens.
     */
    private void apiFinishBooking() {
        if (!ApiService.getInstance(this).verifyConnection()) {
            showEnableInternetAlert();
            return;
        }
        if (showDamageReportsScreenIfNeeded("END_BOOKING")) {
            // On a retry the overlay is still shown from the previous attempt, so it is hidden
            // before leaving for the report screen.
            hideProgressBar();
            return;
        }

        showProgressBar();
        ApiService.getInstance(this).finishBooking(currentBooking, true, new ApiService.ApiResult<Booking>() {
            @Override
            public void success(Booking booking) {
                finishBookingErrorCounter = 1;
                currentBooking = booking;
                PreferenceHelper.getInstance().removeFeedbacksForBooking(currentBooking.getId());
                NotificationsUtils.cancelFinishBookingReminderNotification(MyBookingDetailsActivity.this, currentBooking.getId());
                TrackingUtils.trackFinishBookingEvent(currentBooking, true);
                onFinishBookingSuccess();

            }

            @Override
            public void error(Error error) {
                TrackingUtils.trackFinishBookingEvent(currentBooking, false);
                finishBookingErrorCounter++;
                // An error code containing "vehicle.lock.error" stops retrying at once whatever
                // the counter. Otherwise the error is shown only after the counter passes 3.
                if (finishBookingErrorCounter > 3 || (error.getErrorCode() != null && error.getErrorCode().contains("vehicle.lock.error")) ) {
                    finishBookingErrorCounter = 1;
                    onFinishBookingError(error);
                } else {
                    // The retry is immediate, with no delay, and calls showProgressBar again, so
                    // the overlay stays up across the whole chain.
                    apiFinishBooking();
                }
            }
        });
    }

    /**
     * Needs connectivity. It uses the doors-only unlock when a start damage report is still due or
     * the status is COMPLETED, and the full unlock otherwise. Both calls share one result handler.
     */
    private void apiOpenVehicle() {
        if (!ApiService.getInstance(this).verifyConnection()) {
            showEnableInternetAlert();
            return;
        }

        showProgressBar();

        ApiService.ApiResult<LockUnlockVehicle> unlockVehicleApiResult = new ApiService.ApiResult<LockUnlockVehicle>() {
            @Override
            public void success(LockUnlockVehicle lockUnlockVehicle) {
                // These per-booking flags are read later by onFinishTapped and
                // shouldShowDamageReportsScreen. They mark that the vehicle was unlocked and not
                // yet closed over BLE.
                PreferenceHelper.getInstance().setBookingVehicleUnlocked(true, currentBooking.getId());
                PreferenceHelper.getInstance().setBookingClosedWithBLE(false, currentBooking.getId());
                lockUnlockContainer.init(currentBooking, false, MyBookingDetailsActivity.this);

                // If the report screen opens here, its OK result calls apiOpenVehicle again.
                // Whether that call unlocks fully depends on shouldShowDamageReportsScreen, which
                // becomes false for START_BOOKING once feedback of that type is stored.
                showDamageReportsScreenIfNeeded("START_BOOKING");
                hideProgressBar();
                updateViewContent();
                TrackingUtils.trackUnlockVehicleAPIEvent(currentBooking, true);
            }

            @Override
            public void error(Error error) {
                onUnlockVehicleError(error);
                TrackingUtils.trackUnlockVehicleAPIEvent(currentBooking, false);
            }
        };

        if (shouldShowDamageReportsScreen("START_BOOKING") || Objects.equals(currentBooking.getStatus(), BookingStatus.COMPLETED)) {
            ApiService.getInstance(this).unlockVehicleDoorsOnly(currentBooking.getId(), unlockVehicleApiResult);
        } else {
            ApiService.getInstance(this).unlockVehicle(currentBooking.getId(), unlockVehicleApiResult);
        }

    }

    private void apiCloseVehicle() {
        if (!ApiService.getInstance(this).verifyConnection()) {
            showEnableInternetAlert();
            return;
        }

        showProgressBar();
        ApiService.getInstance(this).lockVehicle(currentBooking.getId(), new ApiService.ApiResult<LockUnlockVehicle>() {
            @Override
            public void success(LockUnlockVehicle lockUnlockVehicle) {
                // Success only hides the overlay; the screen reflects the change after the next
                // reload.
                onLockVehicleSuccess();
                TrackingUtils.trackLockVehicleAPIEvent(currentBooking, true);
            }

            @Override
            public void error(Error error) {
                onLockVehicleError(error);
                TrackingUtils.trackLockVehicleAPIEvent(currentBooking, false);
            }
        });
    }

    /**
     * Binds the view fields once. It must run before any updateViewContent, since that method
     * dereferences them without checks.
     */
    private void loadViewContent() {
        contentLayout = findViewById(R.id.layout_booking_details);
        tripDetailsView = findViewById(R.id.booking_details_view_trip_details);
        pricingView = findViewById(R.id.booking_details_view_pricing);
        vehicleDetailsView = findViewById(R.id.booking_details_view);
        vehicleDetailsView.setExpanded(true);
        rideSharingInfoView = findViewById(R.id.ride_sharing_info_view);
        tvBookingStatus = findViewById(R.id.tv_booking_status);
        parkingHoursView = findViewById(R.id.booking_details_view_parking_hours);
        progressView = findViewById(R.id.progress_view);
        lockUnlockContainer = findViewById(R.id.lock_unlock_container);
        scrollView = findViewById(R.id.scrollView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(ThemeUtils.getPrimaryColor(this));
        // A manual refresh restarts the 60 second timer, so the next automatic reload comes a full
        // minute after it instead of shortly after.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            mHandler.removeCallbacks(mRunnable);
            mHandler = new Handler();
            mHandler.postDelayed(mRunnable, 60 * 1000);
            reloadBookingFromAPI();
        });

        btnScrollDown = findViewById(R.id.btn_scroll_down);
        btnScrollUp = findViewById(R.id.btn_scroll_up);

        btnScrollDown.setOnClickListener(view ->
                scrollView.fullScroll(View.FOCUS_DOWN));

        btnScrollUp.setOnClickListener(view ->
                scrollView.fullScroll(View.FOCUS_UP));

        // Arrow rule, applied on every layout pass: content fits, so both arrows are hidden;
        // scrolled to the bottom, so only the up arrow shows; otherwise only the down arrow shows.
        // Example: a scroll view 800 high with a content bottom of 1200 shows down at scrollY 0,
        // and shows up at scrollY 400 because 1200 <= 800 + 400.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (scrollView != null) {
                int totalHeight = contentLayout.getHeight() + scrollView.getPaddingTop() + scrollView.getPaddingBottom();
                if (scrollView.getHeight() >= totalHeight) {
                    btnScrollDown.setVisibility(View.GONE);
                    btnScrollUp.setVisibility(View.GONE);
                } else {
                    if (contentLayout.getBottom() <= scrollView.getHeight() + scrollView.getScrollY()) {
                        btnScrollDown.setVisibility(View.GONE);
                        btnScrollUp.setVisibility(View.VISIBLE);
                    } else {
                        btnScrollDown.setVisibility(View.VISIBLE);
                        btnScrollUp.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The same rule runs on each scroll change, so the arrows swap as the user reaches or
        // leaves the bottom.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (scrollView != null) {
                int totalHeight = contentLayout.getHeight() + scrollView.getPaddingTop() + scrollView.getPaddingBottom();
                if (scrollView.getHeight() >= totalHeight) {
                    btnScrollDown.setVisibility(View.GONE);
                    btnScrollUp.setVisibility(View.GONE);
                } else {
                    if (contentLayout.getBottom() <= scrollView.getHeight() + scrollView.getScrollY()) {
                        btnScrollDown.setVisibility(View.GONE);
                        btnScrollUp.setVisibility(View.VISIBLE);
                    } else {
                        btnScrollDown.setVisibility(View.VISIBLE);
                        btnScrollUp.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Parking hours are requested after the first redraw, so the hours view fills in later
        // when the response arrives.
        updateViewContent();
        getParkingHours();
    }

    private void onFinishBookingError(Error error) {
        Log.d(MyBookingDetailsActivity.class.getSimpleName(), "finishBooking failed");
        hideProgressBar();
        ErrorHelper.showErrorMessage(this, error);
    }

    /**
     * Redraws, broadcasts "booking.update.broadcast" so listening screens can refresh, then opens
     * the success screen with the finished booking serialized into the intent. If serialization
     * throws, the stack trace is printed and no success screen opens.
     */
    private void onFinishBookingSuccess() {
        Log.d(MyBookingDetailsActivity.class.getSimpleName(), "finishBooking success");
        updateViewContent();
        sendBroadcast(new Intent("booking.update.broadcast"));
        hideProgressBar();

        try {
            Intent intent = new Intent(this, BookingSuccessActivity.class);
            intent.putExtra("booking", LoganSquare.serialize(currentBooking));
            intent.putExtra("isFinishSuccess", true);
            startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void onLockVehicleError(Error error) {
        hideProgressBar();
        ErrorHelper.showErrorMessage(this, error);
    }

    private void onLockVehicleSuccess() {
        hideProgressBar();
    }

    private void onUnlockVehicleError(Error error) {
        Log.d(MyBookingDetailsActivity.class.getSimpleName(), "unlock FAIlED");
        hideProgressBar();
        ErrorHelper.showErrorMessage(this, error);
    }

    private void onUnlockVehicleSuccess() {
        hideProgressBar();
        showDamageReportsScreenIfNeeded("START_BOOKING");
    }

    /**
     * When offline, only the refresh spinner is cleared. On success the booking replaces both the
     * session copy and the local field and notifies session listeners. Any exception from the
     * redraw is printed instead of escaping the callback. On error the spinner stops and the old
     * booking stays.
     */
    private void reloadBookingFromAPI() {
        if (ApiService.getInstance(this).verifyConnection()) {
            swipeRefreshLayout.setRefreshing(true);
            ApiService.getInstance(this).getBooking(currentBooking.getId(), new ApiService.ApiResult<Booking>() {
                @Override
                public void success(Booking booking) {
                    swipeRefreshLayout.setRefreshing(false);
                    SessionData.getInstance().setCurrentBooking(booking);
                    SessionData.getInstance().onBookingUpdated(booking);
                    currentBooking = booking;
                    try {
                        updateViewContent();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(Error error) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * True only when the booking is IN_PROGRESS, its allowed actions are non-null and the matching
     * report flag is set, and either no feedback of this type is stored yet or, for END only, the
     * booking is BLE, was unlocked and was not closed over BLE. Example: END_BOOKING with feedback
     * stored, a BLE booking, unlocked true and closed-with-BLE false still gives true.
     * START_BOOKING with feedback stored gives false.
     */
    private boolean shouldShowDamageReportsScreen(String feedbackType) {
        boolean start = Objects.equals(feedbackType, "START_BOOKING");
        return BookingStatus.IN_PROGRESS.equals(currentBooking.getStatus())
                && currentBooking.getAllowedActions() != null
                && ((start
                        ? currentBooking
                                .getAllowedActions()
                                .isStartBookingReport()
                        : currentBooking
                                .getAllowedActions()
                                .isEndBookingReport()))
                && ((PreferenceHelper.getInstance().getFeedbackForBooking(currentBooking.getId(), feedbackType)
                        == null) || ((!start
                                            && !currentBooking.isNonBLEBooking()
                                            && !PreferenceHelper.getInstance().isBookingClosedWithBLE(currentBooking.getId()))
                                        && PreferenceHelper.getInstance().isBookingVehicleUnlocked(currentBooking.getId())));
    }

    /**
     * Resource ids of 0 or less give a null title or an empty message, so callers pass -1 for "no
     * title".
     */
    private void showAlert(int title, int message) {
        AlertDialogHelper.showOKAlert(this,
                (title > 0) ? getString(title) : null,
                (message > 0) ? getString(message) : "");
    }

    /**
     * Scooters get their own screen. Other vehicles also pass the photo requirement and the
     * commercial flag. Allowed actions are non-null here when reached through
     * showDamageReportsScreenIfNeeded, since its check requires them. The request code records
     * start or end so onActivityResult picks the right continuation.
     */
    private void showDamageReportsScreen(boolean isStartBooking) {
        Intent intent;
        if (currentBooking.isVehicleScooter()) {
            intent = new Intent(this, DamageScooterActivity.class);
        } else {
            intent = new Intent(this, DamageReportsActivity.class);
            intent.putExtra("requiresVehiclePhotos",
                    currentBooking.getAllowedActions().isDamageReportPhotos());
            intent.putExtra("isVehicleCommercial", currentBooking.getVehicle().isCommercial());
        }
        intent.putExtra("bookingId", currentBooking.getId());
        intent.putExtra("vehicleId", currentBooking.getVehicle().getId());
        intent.putExtra("feedbackType", (isStartBooking ? "START_BOOKING" : "END_BOOKING"));
        startActivityForResult(intent, isStartBooking ? DAMAGE_REPORTS_START_INTENT_REQUEST_CODE : DAMAGE_REPORTS_END_INTENT_REQUEST_CODE);
    }

    /**
     * Returns true when the report screen was opened, and callers then stop their own flow and
     * wait for its result.
     */
    private boolean showDamageReportsScreenIfNeeded(String feedbackType) {
        if (shouldShowDamageReportsScreen(feedbackType)) {
            showDamageReportsScreen(Objects.equals("START_BOOKING", feedbackType));
            return true;
        } else {
            // With no start report due, an in-progress non-BLE booking gets a notice to use the
            // keys during the trip instead.
            if (Objects.equals("START_BOOKING", feedbackType) && BookingStatus.IN_PROGRESS == currentBooking.getStatus() && currentBooking.isNonBLEBooking()) {
                showAlert(null, getString(R.string.unlock_tv_use_keys_during_trip));
            }
            return false;
        }
    }

    /**
     * -1 as the title id yields a dialog without a title.
     */
    private void showEnableInternetAlert() {
        showAlert(-1, R.string.error_network_not_available);
    }

    /**
     * Used when the vehicle is already recorded as closed over BLE, so no lock step is needed
     * before finalizing.
     */
    private void showFinishBookingPage() {
        Intent intent = new Intent(this, FinalizeBookingActivity.class);
        startActivity(intent);
    }

    /**
     * Only the finish action waits for a result. Its OK return arrives as LOCK_FOR_FINISH and
     * re-enters onFinishTapped(false), while plain lock and unlock return nothing.
     */
    private void startVKActivity(String pendingAction) {
        Intent vkIntent = new Intent(this, VKActivity.class);
        vkIntent.putExtra(PENDING_BOOKING_ACTION, pendingAction);
        if (Objects.equals(PENDING_BOOKING_ACTION_FINISH, pendingAction)) {
            startActivityForResult(vkIntent, LOCK_FOR_FINISH_INTENT_REQUEST_CODE);
        } else {
            startActivity(vkIntent);
        }
    }

    /**
     * With no booking, or with neither start nor end, the whole content area is hidden and nothing
     * else is bound. This also covers a null booking from a reload.
     */
    private void updateViewContent() {
        if (currentBooking == null || (currentBooking.getStart() == null && currentBooking.getEnd() == null)){
            contentLayout.setVisibility(View.GONE);
            return;
        } else {
            contentLayout.setVisibility(View.VISIBLE);
        }

        tvBookingStatus.setText(currentBooking.getStatus().stringify(this));

        // Pricing is bound only for private upcoming bookings and hidden otherwise.
        if (currentBooking.isPrivate() && BookingState.UPCOMING.equals(currentBooking.getState())) {
            pricingView.setBooking(currentBooking);
        } else {
            pricingView.setVisibility(View.GONE);
        }

        tripDetailsView.setBooking(currentBooking);

        vehicleDetailsView.setBooking(currentBooking, false, this);

        // Ride sharing details need an upcoming ride-sharing booking with an owner; every other
        // case hides the view.
        if (BookingState.UPCOMING == currentBooking.getState()
                && SharingType.RIDE_SHARING == currentBooking.getType()
                && currentBooking.getRideSharingInfo() != null
                && currentBooking.getRideSharingInfo().getOwner() != null) {
            rideSharingInfoView.init(currentBooking.getRideSharingInfo().getOwner(), currentBooking.getComment());
        } else {
            rideSharingInfoView.setVisibility(View.GONE);
        }

        // Re-initialized on every redraw so the lock, unlock and finish buttons follow the current
        // booking.
        lockUnlockContainer.init(currentBooking, false, this);
    }

    private void enableButtons(boolean enabled) {
        lockUnlockContainer.enableButtons(enabled);
    }


    /**
     * Runs only for IN_PROGRESS bookings. The order of checks matters. First the end damage report
     * is checked when alerts are on. A vehicle never unlocked finishes after a confirmation. A
     * vehicle already closed over BLE goes to the finalize page. Any other case locks through the
     * booking's access path before finishing.
     */
    private void onFinishTapped(boolean shouldShowAlerts) {
        if (!BookingStatus.IN_PROGRESS.equals(currentBooking.getStatus())) {
            return;
        }

        // Passing false skips this check; onActivityResult does so after the report or lock screen
        // has already run.
        if (shouldShowAlerts && showDamageReportsScreenIfNeeded("END_BOOKING")) {
            return;
        }

        // Unlocked flag false means nothing to lock, so confirming goes straight to the finish
        // call.
        if (!PreferenceHelper.getInstance().isBookingVehicleUnlocked(currentBooking.getId())) {
            showAlert(
                    getString(R.string.unlock_tv_alert_title_finish_confirmation),
                    null,
                    (dialog, which) -> apiFinishBooking());
        } else if (PreferenceHelper.getInstance().isBookingClosedWithBLE(currentBooking.getId())) {
            // No further lock is needed once the booking is recorded as closed over BLE.
            showFinishBookingPage();
        } else if (currentBooking.isVKBooking()) {
            // The VK screen is started for a result, so finishing continues after it returns OK.
            useVirtualKeyAction(PENDING_BOOKING_ACTION_FINISH);
        } else if (currentBooking.isMIBBooking()) {
            // Without initialization, FINISH is stored on this intent so the whole finish flow
            // reruns after init returns OK.
            if(!PreferenceHelper.getInstance().isMIBInitializedForBookingInProgress()) {
                Intent mibInitIntent = new Intent(this, MIBInitActivity.class);
                startActivityForResult(mibInitIntent, MIB_INIT_INTENT_REQUEST_CODE);
                getIntent().putExtra(PENDING_BOOKING_ACTION, PENDING_BOOKING_ACTION_FINISH);

            } else {
                Intent mibIntent = new Intent(this, MIBActivity.class);
                // Asks the MIB screen to lock, and waits for its result so an OK return continues
                // the finish with alerts off.
                mibIntent.putExtra(PENDING_BOOKING_ACTION, PENDING_BOOKING_ACTION_LOCK);
                startActivityForResult(mibIntent, LOCK_FOR_FINISH_INTENT_REQUEST_CODE);
            }
        } else if (currentBooking.isInversBooking()) {
            // Started without the lock_only extra and without waiting for a result, so the finish
            // is not resumed here.
            Intent inversIntent = new Intent(this, BleLockActivity.class);
            startActivity(inversIntent);
        } else {
            // Server-locked bookings confirm first. Electric vehicles get an extra line about
            // plugging the charger, and OK calls apiFinishBooking.
            String alertContent = getString(R.string.unlock_tv_alert_content_finish_confirmation);
            if (FuelType.ELECTRIC.equals(currentBooking.getVehicle().getFuelType())) {
                alertContent = alertContent + "\n\n" + getString(R.string.unlock_tv_alert_content_plug_charger);
            }
            showAlert(getString(R.string.unlock_tv_alert_title_finish_confirmation),
                    alertContent,
                    (dialog, which) -> apiFinishBooking());
        }

    }

    /**
     * Same id-to-text mapping as the single-button variant, but with OK and Cancel buttons and a
     * listener on OK.
     */
    private void showAlert(int title, int message, DialogInterface.OnClickListener okListener) {
        AlertDialogHelper.showOKCancelAlert(this,
                (title > 0) ? getString(title) : null,
                (message > 0) ? getString(message) : "",
                okListener);
    }

    /**
     * Returns the shown dialog so callers can keep a handle on it.
     */
    private AlertDialog showAlert(String title, String message) {
        return AlertDialogHelper.showOKAlert(this, title, message);
    }

    private void showAlert(String title, String message, DialogInterface.OnClickListener okListener) {
        AlertDialogHelper.showOKCancelAlert(this, title, message, okListener);
    }

    @Override
    public Bundle getTrackingBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("pageTopCategory", "Booking");
        bundle.putString("pageCategory", "BookingDetails");
        bundle.putString("screenName", "BookingDetails");
        if (currentBooking != null && currentBooking.getStatus() != null) {
            bundle.putString("bookingStatus", currentBooking.getStatus().name());

            bundle.putString("canLocateVehicle"
                    , String.valueOf(currentBooking.canLocateVehicle()));
            bundle.putString("mainBookingAllowedAction", currentBooking.getAnalyticsMainAction());
        }
        return bundle;
    }
}
