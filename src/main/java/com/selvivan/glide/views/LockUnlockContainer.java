/*
 * Shows the actions a user can take on a car-sharing booking as one main button, up to four small
 * icon buttons and an explanation line. The actions are chosen from the booking's allowed actions,
 * its status and per-booking flags kept in PreferenceHelper. Each shown button carries one of the
 * string tags below, and onClick dispatches on that tag. In list mode, lock, unlock and finish
 * store the booking in SessionData and open the details screen with a pending action; otherwise
 * they go to the listener. Server calls go through ApiService and show the host's progress bar,
 * and a successful result goes to the listener or, when there is none, back into init. Starting or
 * extending a booking may also store and download a virtual key before the final message or
 * screen.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import outlined.helpers.bundle.util.BitMath;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.R;
import com.selvivan.glide.activities.BookingListener;
import com.selvivan.glide.activities.BookingSuccessActivity;
import com.selvivan.glide.activities.MainActivity;
import com.selvivan.glide.activities.MyBookingDetailsActivity;
import com.selvivan.glide.activities.ProgressBarContainer;
import com.selvivan.glide.activities.VehicleLocationActivity;
import com.selvivan.glide.adapter.DialogAdapter;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.BluetoothToken;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.BookingActions;
import com.selvivan.glide.models.booking.BookingStatus;
import com.selvivan.glide.models.booking.FeedbackReport;
import com.selvivan.glide.models.booking.PricePreview;
import com.selvivan.glide.models.booking.SharingType;
import com.selvivan.glide.models.booking.UsageType;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.AlertDialogHelper;
import com.selvivan.glide.utils.DateHelper;
import com.selvivan.glide.utils.ErrorHelper;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.ThemeUtils;
import com.selvivan.glide.utils.analytics.TrackingUtils;
import com.selvivan.glide.utils.notifications.NotificationsUtils;
import com.dalvirex.ble.mib.MIBInitActivity;
import com.dalvirex.ble.vk.VKRight;

import fr.pelderio.sop.vk.VirtualKeyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

/**
 * Compound view whose buttons do nothing useful until init has been called with a booking, because
 * every handler reads the booking field and listMode. The same instance can be re-initialised with
 * a new booking, which is how server results refresh it when no listener is set.
 */
public class LockUnlockContainer extends LinearLayout implements View.OnClickListener {

    public static final String TAG = "LockUnlockContainer";

    /**
     * Each action string is stored as a button tag in init and switched on in onClick,
     * getSmallButtonIconForTag and getSmallButtonTitleForTag, so a new action needs a case in each
     * of these.
     */
    public static final String TAG_START = "start";
    public static final String TAG_LOCATE_VEHICLE = "locateVehicle";
    public static final String TAG_UNLOCK = "unlock";
    public static final String TAG_LOCK = "lock";
    public static final String TAG_END = "end";
    public static final String TAG_MODIFY = "modify";
    public static final String TAG_CANCEL = "cancel";
    public static final String TAG_EXTEND = "extend";

    public Button btnMainAction;
    public TextView tvExplanation;
    /**
     * Holds exactly four slots, matching the four small-button ids looked up in inflate. Actions
     * that init collects beyond four are not shown.
     */
    public TextView[] smallActionButtons = new TextView[4];

    /**
     * Set by init and may be null, in which case init hides the whole container.
     */
    public Booking booking;
    /**
     * When true, lock, unlock, finish and a started booking open the booking details screen
     * instead of calling the listener.
     */
    public boolean listMode = true;

    /**
     * May be null. In that case, cancel, finish and extend results are applied by calling init
     * again, and lock, unlock and finish taps in detail mode do nothing.
     */
    public OnLockUnlockContainerListener onLockUnlockContainerListener;

    /**
     * Lets a host screen carry out lock, unlock and finish itself and receive the booking returned
     * by the server after cancel, finish, start or extend.
     */
    public interface OnLockUnlockContainerListener {
        void onUnlockTapped();
        void onLockTapped();
        void onFinishTapped();
        void onBookingUpdated(Booking booking);
    }

    /**
     * Every constructor calls inflate, so the child views and click listeners exist whichever
     * constructor the layout system uses.
     */
    public LockUnlockContainer(Context context) {
        super(context);
        inflate(context);
    }

    public LockUnlockContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public LockUnlockContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LockUnlockContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context);
    }

    /**
     * The layout is attached to this view, so findViewById finds the children below. Every button
     * uses this view as its click listener, and onClick ignores buttons whose tag is not a String.
     */
    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_lock_unlock_vehicle, this, true);

        smallActionButtons[0] = findViewById(R.id.btn_small_action_1);
        smallActionButtons[1] = findViewById(R.id.btn_small_action_2);
        smallActionButtons[2] = findViewById(R.id.btn_small_action_3);
        smallActionButtons[3] = findViewById(R.id.btn_small_action_4);
        btnMainAction = findViewById(R.id.btn_main_action);
        tvExplanation = findViewById(R.id.tv_lock_unlock_explanation);
        for(TextView btn : smallActionButtons) {
            btn.setOnClickListener(this);
        }
        btnMainAction.setOnClickListener(this);
    }

    /**
     * Rebuilds the visible actions from the booking. For example, an in-progress booking marked
     * unlocked but not closed with BLE, on a vehicle that is neither virtual-key nor scooter, with
     * locate allowed and cancel and update not allowed, gets the small list locate, extend,
     * unlock. Its main button reads lock-and-finish with the end tag, and the explanation tells
     * the user to use the keys.
     */
    public void init(Booking booking, boolean listMode, OnLockUnlockContainerListener onLockUnlockContainerListener) {
        this.booking = booking;
        this.listMode = listMode;
        this.onLockUnlockContainerListener = onLockUnlockContainerListener;

        // All other bookings hide the container and return without touching the buttons, so their
        // old tags and texts stay on the hidden views.
        if (booking != null && booking.getType() == SharingType.CAR_SHARING && booking.hasActions()) {
            setVisibility(View.VISIBLE);
            // Margins are set only in this branch. List mode leaves the main button's layout
            // params as they already are.
            if (!listMode) {
                LayoutParams
                        params = (LayoutParams) btnMainAction.getLayoutParams();
                int padding = getContext().getResources()
                        .getDimensionPixelSize(R.dimen.padding_medium);
                params.setMargins(padding, padding, padding, padding);
                btnMainAction.setLayoutParams(params);
            }

            // Zero means no choice was made for the text ids. The checks further down use it to
            // hide the explanation and the main button.
            String mainActionTag = null;
            int explanationText = 0;
            int mainActionText = 0;

            BookingActions bookingActions = booking.getAllowedActions();

            ArrayList<String> smallActionsList = new ArrayList<>();
            // The order of the adds below is the order of the small-button slots, left to right as
            // the layout places them.
            if (booking.canLocateVehicle()) {
                smallActionsList.add(TAG_LOCATE_VEHICLE);
            }
            if (bookingActions.isCancel()) {
                smallActionsList.add(TAG_CANCEL);
            }
            if (bookingActions.isUpdate()) {
                smallActionsList.add(TAG_MODIFY);
            }
            // The type test always passes here because the outer condition already requires car
            // sharing, so extend is offered for every in-progress booking, whatever the allowed
            // actions say.
            if (SharingType.CAR_SHARING == booking.getType()
                    && BookingStatus.IN_PROGRESS == booking.getStatus()) {
                smallActionsList.add(TAG_EXTEND);
            }


            // Start takes priority. A booking that allows both start and lock/unlock gets only the
            // start main button from this block.
            if (bookingActions.isStart()) {
                mainActionTag = TAG_START;
                mainActionText = R.string.mybookings_btn_start;
            } else if (bookingActions.isLockUnlock()) {
                if (BookingStatus.IN_PROGRESS == booking.getStatus()) {
                    // The stored unlocked flag for this booking id separates a trip already opened
                    // once from one not yet opened.
                    if (PreferenceHelper.getInstance().isBookingVehicleUnlocked(booking.getId())) {
                        // The closed-with-BLE flag only changes the label between finish and
                        // lock-and-finish. The tag is the end action in both cases.
                        if (PreferenceHelper.getInstance().isBookingClosedWithBLE(booking.getId())) {
                            mainActionText = R.string.mybookings_btn_finish;
                        } else {
                            mainActionText = R.string.btn_lock_and_finish;
                        }
                        mainActionTag = TAG_END;
                        smallActionsList.add(TAG_UNLOCK);
                        // Virtual-key bookings and scooters get a separate lock button. Other
                        // vehicles get an explanation about using keys instead.
                        if (booking.isVKBooking() || booking.isVehicleScooter()) {
                            smallActionsList.add(TAG_LOCK);
                        } else {
                            explanationText = R.string.unlock_tv_use_keys_during_trip;
                        }
                    } else {
                        // Not yet unlocked: opening is the main action, and finishing is still
                        // reachable as a small button.
                        mainActionText = R.string.mybookings_btn_open;
                        mainActionTag = TAG_UNLOCK;
                        smallActionsList.add(TAG_END);
                        explanationText = R.string.unlock_tv_welcome;
                    }
                } else if (BookingStatus.COMPLETED == booking.getStatus()){
                    // A completed booking keeps open and close as small buttons only.
                    // mainActionText stays 0, so the main button is hidden below.
                    smallActionsList.add(TAG_UNLOCK);
                    smallActionsList.add(TAG_LOCK);
                    explanationText = R.string.unlock_tv_after_trip;
                }
            }

            if (explanationText != 0) {
                tvExplanation.setText(explanationText);
                tvExplanation.setVisibility(View.VISIBLE);
            } else {
                tvExplanation.setVisibility(View.GONE);
            }

            // The main button is also hidden when lock/unlock is allowed but the status is neither
            // in progress nor completed, because no text was chosen.
            if (mainActionText != 0) {
                btnMainAction.setVisibility(View.VISIBLE);
                btnMainAction.setText(mainActionText);
                btnMainAction.setTag(mainActionTag);
            } else {
                btnMainAction.setVisibility(View.GONE);
            }

            // Slots take the list entries in order, and unused slots are set to GONE. With three
            // actions, slots 0 to 2 are shown and slot 3 is hidden. A fifth entry, such as locate,
            // cancel, modify and extend plus unlock, gets no slot.
            for(int i = 0; i < smallActionButtons.length; i++) {
                if (smallActionsList.size() > i) {
                    smallActionButtons[i].setText(getSmallButtonTitleForTag(smallActionsList.get(i)));
                    smallActionButtons[i].setCompoundDrawablesRelativeWithIntrinsicBounds(null, getSmallButtonIconForTag(smallActionsList.get(i)), null, null);
                    smallActionButtons[i].setVisibility(View.VISIBLE);
                    smallActionButtons[i].setTag(smallActionsList.get(i));
                } else {
                    smallActionButtons[i].setVisibility(View.GONE);
                }
            }
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches on the tag set in init. A hidden main button may still hold an old tag or null,
     * and any tag without a case is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view.getTag() != null && view.getTag() instanceof String) {
            switch ((String) view.getTag()) {
                case TAG_START:
                    startBooking();
                    break;
                case TAG_CANCEL:
                    cancelBooking();
                    break;
                case TAG_EXTEND:
                    showExtendBookingDatePicker();
                    break;
                case TAG_UNLOCK:
                    unlockVehicle();
                    break;
                case TAG_LOCK:
                    lockVehicle();
                    break;
                case TAG_END:
                    finishBooking();
                    break;
                case TAG_LOCATE_VEHICLE:
                    locateVehicle();
                    break;
                case TAG_MODIFY:
                    modifyBooking();
                    break;
            }
        }
    }

    /**
     * Checks the allowed actions again because the booking may have been replaced since init. In
     * list mode, the booking becomes SessionData's current booking and the details screen opens
     * with the extra set to "unlock", so that screen performs the action. In detail mode, the
     * listener does it.
     */
    private void unlockVehicle() {
        if (booking != null && booking.getAllowedActions() != null
                && booking.getAllowedActions().isLockUnlock()) {
            if (listMode) {
                SessionData.getInstance().setCurrentBooking(booking);
                Intent intent = new Intent(getContext(), MyBookingDetailsActivity.class);
                intent.putExtra("pendingBookingAction", "unlock");
                getContext().startActivity(intent);
            } else if (onLockUnlockContainerListener != null) {
                onLockUnlockContainerListener.onUnlockTapped();
            }
        }
    }

    /**
     * Same hand-off as unlockVehicle, with "lock" as the extra and onLockTapped on the listener.
     */
    private void lockVehicle() {
        if (booking != null && booking.getAllowedActions() != null
                && booking.getAllowedActions().isLockUnlock()) {
            if (listMode) {
                SessionData.getInstance().setCurrentBooking(booking);
                Intent intent = new Intent(getContext(), MyBookingDetailsActivity.class);
                intent.putExtra("pendingBookingAction", "lock");
                getContext().startActivity(intent);
            } else if (onLockUnlockContainerListener != null) {
                onLockUnlockContainerListener.onLockTapped();
            }
        }
    }

    /**
     * Car-sharing bookings use the same list/listener hand-off as lock and unlock, with "finish"
     * as the extra. Other types are finished here, after a confirmation dialog. The booking field
     * is dereferenced without a null test, so init must have received a booking first.
     */
    private void finishBooking() {
        if (booking.hasActions() && booking.getAllowedActions().isEnd()) {
            if (SharingType.CAR_SHARING == booking.getType()) {
                if (listMode) {
                    SessionData.getInstance().setCurrentBooking(booking);
                    Intent intent = new Intent(getContext(), MyBookingDetailsActivity.class);
                    intent.putExtra("pendingBookingAction", "finish");
                    getContext().startActivity(intent);
                } else if (onLockUnlockContainerListener != null) {
                    onLockUnlockContainerListener.onFinishTapped();
                }
            } else {
                AlertDialogHelper.showOKCancelAlert(getContext(), null,
                        getContext().getString(R.string.finish_booking_confirmation),
                        (dialogInterface, i) -> {

                            // The progress bar appears only after the user confirms. Both
                            // callbacks below hide it again.
                            showProgress();
                            ApiService.getInstance(getContext())
                                    .finishBooking(booking, false, new ApiService.ApiResult<Booking>() {

                                        @Override
                                        public void success(Booking result) {
                                            Log.d(TAG, "Finish booking success");
                                            hideProgress();
                                            if (onLockUnlockContainerListener != null) {
                                                onLockUnlockContainerListener.onBookingUpdated(result);
                                            }
                                            else {
                                                // With no listener, init refreshes this view from
                                                // the server result, and listMode is kept.
                                                init(result, listMode, null);
                                            }

                                            // The success screen receives the finished booking as
                                            // LoganSquare JSON. If serialization throws, the
                                            // screen is not opened, but the event below is still
                                            // tracked.
                                            Intent i = new Intent(getContext(), BookingSuccessActivity.class);
                                            try {
                                                i.putExtra("booking",
                                                        LoganSquare.serialize(result));
                                                i.putExtra("isFinishSuccess", true);
                                                getContext().startActivity(i);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            // Reads the booking field at call time, which init
                                            // above may already have replaced with result.
                                            TrackingUtils.trackFinishBookingEvent(booking, true);
                                        }

                                        @Override
                                        public void error(com.selvivan.glide.models.booking.Error error) {
                                            Log.d(TAG, "Finish booking failure");
                                            hideProgress();
                                            ErrorHelper.showErrorMessage(getContext(), error);
                                            TrackingUtils.trackFinishBookingEvent(booking, false);
                                        }
                                    });

                        });
            }
        }
    }

    /**
     * Opens the map screen at the vehicle's stored coordinates. A missing vehicle or missing
     * coordinates means nothing happens.
     */
    private void locateVehicle() {
        // A position is ignored unless its latitude or its longitude is not zero, so 0,0 counts
        // as no position and nothing opens.
        if (booking.getVehicle() != null
                && booking.getVehicle().getCoordinates() != null &&
                (booking.getVehicle().getCoordinates().getLatitude() != 0
                        || booking.getVehicle().getCoordinates().getLongitude() != 0)) {

            openVehicleMapScreen(booking.getVehicle().getCoordinates().getLatitude(),
                    booking.getVehicle().getCoordinates().getLongitude());

        }
    }

    /**
     * The confirmation wording depends on isPrivate: the paid text for private bookings, the free
     * text otherwise. The server call starts only after the user confirms.
     */
    private void cancelBooking() {
        if (booking.hasActions() && booking.getAllowedActions().isCancel()) {
            int msg = booking.isPrivate() ? R.string.cancel_booking_confirmation_paid
                    : R.string.cancel_booking_confirmation_free;
            AlertDialogHelper.showOKCancelAlert(getContext(), null,
                    getContext().getString(msg),
                    (dialogInterface, i) -> {

                        showProgress();
                        ApiService.getInstance(getContext())
                                .cancelBooking(booking.getId(), new ApiService.ApiResult<Booking>() {
                                    @Override
                                    public void success(Booking result) {
                                        Log.d(TAG, "cancel booking success");
                                        hideProgress();
                                        if (onLockUnlockContainerListener != null) {
                                            onLockUnlockContainerListener.onBookingUpdated(result);
                                        }
                                        else {
                                            // Without a listener, the cancelled booking returned
                                            // by the server is fed back into init. If its actions
                                            // or type no longer qualify, the container hides
                                            // itself.
                                            init(result, listMode, null);
                                        }
                                        TrackingUtils.trackCancelBookingEvent(booking, true);
                                    }

                                    @Override
                                    public void error(com.selvivan.glide.models.booking.Error error) {
                                        Log.d(TAG, "cancel booking failure");
                                        hideProgress();
                                        ErrorHelper.showErrorMessage(getContext(), error);
                                        TrackingUtils.trackCancelBookingEvent(booking, false);
                                    }
                                });

                    });
        }

    }

    /**
     * Nothing is sent to the server here. After confirmation, the booking is stored in SessionData
     * as the booking to modify, and the main screen opens on the search tab through the
     * "tabToShow" extra. The booking itself changes only through that later flow.
     */
    private void modifyBooking() {
        if (booking.hasActions() && booking.getAllowedActions().isUpdate()) {
            AlertDialogHelper.showOKCancelAlert(getContext(), null,
                    getContext().getString(R.string.modify_booking_confirmation),
                    (dialogInterface, i) -> {

                        SessionData.getInstance().setBookingToModify(booking);
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        intent.putExtra("tabToShow", "tabSearch");
                        getContext().startActivity(intent);

                        TrackingUtils.trackModifyBookingEvent(booking);
                    });
        }
    }

    /**
     * Requires a vehicle as well as the start action. The sp info token is read once before the
     * request, so the same value goes to the server and to downloadVirtualKey.
     */
    private void startBooking() {
        if (booking != null && booking.getVehicle() != null && booking.hasActions()
                && booking.getAllowedActions().isStart()) {

            showProgress();

            String spInfoToken = VirtualKeyManager.getInstance().getSpInfoToken();

            ApiService.getInstance(getContext())
                    .startBooking(booking.getId(), spInfoToken, new ApiService.ApiResult<Booking>() {

                        @Override
                        public void success(Booking result) {
                            Log.d(TAG, "startBooking success");

                            // Fetches feedback reports without waiting for them. Reports are saved
                            // only when at least one is returned, and errors are silently ignored,
                            // so the rest of this callback runs regardless.
                            ApiService.getInstance(getContext()).getFeedbackReports(booking.getId(),
                                    new ApiService.ApiResult<List<FeedbackReport>>() {
                                        @Override
                                        public void success(List<FeedbackReport> result) {
                                            if (result != null && result.size() > 0) {
                                                PreferenceHelper.getInstance()
                                                        .saveDamageReportsForBooking(booking.getId(),
                                                                result);
                                            }
                                        }

                                        @Override
                                        public void error(
                                                com.selvivan.glide.models.booking.Error error) {

                                        }
                                    });

                            // The token from the result is stored for the booking even when it is
                            // null.
                            BluetoothToken token = result.getBluetoothToken();
                            PreferenceHelper.getInstance()
                                    .setBluetoothTokenForBooking(token, result.getId());

                            // For a virtual-key token, the progress bar stays up until the
                            // download ends, and onVirtualKeyDownloadFinished then opens the
                            // details screen in list mode.
                            if (token != null && token.isVK()) {
                                downloadVirtualKey(result, spInfoToken, false);
                            }
                            else {

                                hideProgress();

                                // startActivities launches the list as a stack with the last entry
                                // on top. In list mode with a MIB token, the MIB init screen opens
                                // above the details screen. In detail mode without MIB, the list
                                // is empty and nothing starts.
                                ArrayList<Intent> intents = new ArrayList<>();

                                if (listMode) {
                                    SessionData.getInstance().setCurrentBooking(result);
                                    intents.add(new Intent(getContext(),
                                            MyBookingDetailsActivity.class));
                                }

                                if (token != null && token.isMIB()) {
                                    intents.add(new Intent(getContext(), MIBInitActivity.class));
                                }

                                if (!intents.isEmpty()) {
                                    getContext().startActivities(
                                            intents.toArray(new Intent[]{}));
                                }

                            }

                            // The listener hears about the started booking at once, even while a
                            // virtual key may still be downloading. Unlike the other success
                            // paths, nothing calls init when there is no listener.
                            if (onLockUnlockContainerListener != null) {
                                onLockUnlockContainerListener.onBookingUpdated(result);
                            }

                            TrackingUtils.trackStartBookingEvent(booking, true);
                        }

                        @Override
                        public void error(com.selvivan.glide.models.booking.Error error) {
                            Log.e(TAG, "startBooking FAILURE");
                            hideProgress();
                            ErrorHelper.showErrorMessage(getContext(), error);
                            TrackingUtils.trackStartBookingEvent(booking, false);
                        }
                    });
        }
    }

    /**
     * Runs only for in-progress bookings whose start site and end date are known. The picker's
     * minimum is the later of the current end and now, plus 15 minutes, and the preselected date
     * is 15 minutes after that. For example, an end of 14:00 checked at 13:00 gives a minimum of
     * 14:15 and preselects 14:30. An end of 12:00 checked at 13:00 gives 13:15 and 13:30.
     */
    private void showExtendBookingDatePicker() {
        if (booking.getStart() != null
                && booking.getStart().getParking() != null
                && booking.getStart().getParking().getSite() != null &&
                booking.getEnd() != null && booking.getEnd().getDate() != null &&
                BookingStatus.IN_PROGRESS == booking.getStatus()) {

            // The site's booking time unit is passed to the picker along with the context.
            DateTimePickerDialog datePickerDialog = new DateTimePickerDialog(getContext(),
                    booking.getStart().getParking().getSite().getTimeUnitOfBooking());
            DateTime minDate = booking.getEnd().getDate();
            if (minDate == null || minDate.isBeforeNow()) {
                minDate = new DateTime();
            }
            minDate = minDate.plusMinutes(15);
            DateTime selectedDate = minDate.plusMinutes(15);
            datePickerDialog.setMinDate(minDate.toDate());
            datePickerDialog.setDate(selectedDate.toDate());

            datePickerDialog.setIcon(new BitmapDrawable(getContext().getResources(),
                    ThemeUtils.getTintedBitmapFromRes(getContext(), R.drawable.ic_date_black_24dp)));

            // A final copy is needed so the listener lambda can read the adjusted minimum.
            DateTime finalMinDate = minDate;
            datePickerDialog.setOnDateChangedListener(date -> {

                DateTime dateTime = new DateTime(date);

                // minutesBetween counts whole minutes, truncated toward zero. A pick less than one
                // minute before the minimum therefore counts as 0 and is accepted. Only a full
                // minute or more earlier shows the error toast.
                if (Minutes.minutesBetween(finalMinDate, dateTime).getMinutes() < 0) {
                    Toast.makeText(getContext(), getContext().getString(R.string.form_input_date_toast_error_time), Toast.LENGTH_SHORT).show();
                } else if (UsageType.PRIVATE == booking.getCarSharingInfo().getUsageType()) {

                    showProgress();
                    ApiService.getInstance(getContext()).previewExtendBooking(booking.getId(), dateTime,
                            new ApiService.ApiResult<PricePreview>() {
                                @Override
                                public void success(PricePreview result) {
                                    Log.d(TAG, "Preview extend booking success");
                                    hideProgress();

                                    AlertDialogHelper.showOKCancelAlert(getContext(), null,
                                            getContext().getString(R.string.extend_booking_preview,
                                                    DateHelper.mediumDateTimeString(getContext(), dateTime), String.format(Locale.getDefault(), "%.2f %s", result.getNewPrice(), booking.getCurrencySymbol())),
                                            (dialogInterface, i) -> extendBooking(dateTime));

                                    TrackingUtils.trackPreviewExtendBookingEvent(booking, dateTime, true);

                                }

                                @Override
                                public void error(com.selvivan.glide.models.booking.Error error) {
                                    Log.d(TAG, "Preview extend booking failure");
                                    hideProgress();
                                    ErrorHelper.showErrorMessage(getContext(), error);
                                    TrackingUtils.trackPreviewExtendBookingEvent(booking, dateTime, false);
                                }
                            });
                } else {
                    extendBooking(dateTime);
                }
            });

            datePickerDialog.show();
            trackExtendDatePickerScreen();
        }
    }

    /**
     * Uses the sp info token saved with this booking's virtual key when that token is non-empty,
     * and the manager's current token otherwise. The same value is sent with the extension and,
     * for a virtual-key result, to downloadVirtualKey.
     */
    private void extendBooking(@NonNull DateTime transactionDate) {
        showProgress();

        VKRight currentVK = PreferenceHelper.getInstance()
                .getVirtualKeyForBooking(booking.getId());

        String spInfoToken = currentVK != null && !TextUtils.isEmpty(currentVK.getSpInfoToken()) ? currentVK.getSpInfoToken() :
                VirtualKeyManager.getInstance().getSpInfoToken();

        ApiService.getInstance(getContext()).extendBooking(booking.getId(),
                transactionDate, spInfoToken,
                new ApiService.ApiResult<Booking>() {
                    @Override
                    public void success(Booking result) {
                        Log.d(TAG, "Extend booking success");
                        BluetoothToken token = result.getBluetoothToken();
                        // Unlike startBooking, the stored token is replaced only when the server
                        // returns one.
                        if (token != null) {
                            PreferenceHelper.getInstance()
                                    .setBluetoothTokenForBooking(token, result.getId());
                        }

                        if (token != null && token.isVK()) {
                            // Progress is hidden once the virtual key download ends
                            downloadVirtualKey(result, spInfoToken, true);

                        } else {
                            hideProgress();
                            DialogAdapter.generateAndShowSimpleDialog(getContext(),
                                    getContext().getString(R.string.extend_booking_success_msg));
                        }

                        // Runs before any virtual-key download has finished, so the listener or
                        // init sees the extended booking while the progress bar may still be
                        // shown.
                        if (onLockUnlockContainerListener != null) {
                            onLockUnlockContainerListener.onBookingUpdated(result);
                        } else {
                            init(result, listMode, null);
                        }
                        // The finish reminder for this booking is cancelled because the booking
                        // now ends later than the reminder assumed.
                        NotificationsUtils
                                .cancelFinishBookingReminderNotification(getContext(),
                                        result.getId());
                        TrackingUtils.trackExtendBookingEvent(booking, transactionDate, true);
                    }

                    @Override
                    public void error(com.selvivan.glide.models.booking.Error error) {
                        Log.d(TAG, "Extend booking failure");
                        hideProgress();
                        ErrorHelper.showErrorMessage(getContext(), error);
                        TrackingUtils.trackExtendBookingEvent(booking, transactionDate, false);
                    }
                });

    }

    /**
     * The booking must carry a Bluetooth token and a vehicle; both callers check the token first.
     * The right is saved for the booking before the download, so one exists even if the download
     * fails, and only success sets the downloaded flag and saves it again. Success and failure
     * both end in onVirtualKeyDownloadFinished, so the progress bar is hidden and the user
     * continues either way.
     */
    public void downloadVirtualKey(Booking booking, String spInfoToken, boolean extendBooking) {

        VKRight vkRight = new VKRight();
        vkRight.setId(booking.getBluetoothToken().getVirtualKeyRightId());
        vkRight.setVehicleId(booking.getBluetoothToken().getVirtualKeyDeviceId());
        vkRight.setSpInfoToken(spInfoToken);

        PreferenceHelper.getInstance().setVirtualKeyForBooking(booking.getId(), vkRight);

        Log.d("Virtual Key", "Downloading virtual key");
        String vehicleId = booking.getVehicle().getId();
        String vehicleModel = booking.getVehicleName();
        VirtualKeyManager.getInstance().addNewRight(vkRight.getSpInfoToken(),
                vkRight.getId(), vehicleId, vehicleModel,
                new VirtualKeyManager.AddNewRightCallback() {
                    @Override
                    public void onSuccess(String s, String s1) {
                        Log.d("Virtual Key", "Virtual key download success!");
                        vkRight.setDownloaded(true);
                        PreferenceHelper.getInstance().setVirtualKeyForBooking(booking.getId(), vkRight);

                        onVirtualKeyDownloadFinished(booking, extendBooking);
                    }

                    @Override
                    public void onFailure(String s, String s1, String s2) {
                        Log.d("Virtual Key", "Failed to download virtual key!");
                        onVirtualKeyDownloadFinished(booking, extendBooking);
                    }
                });

    }

    /**
     * Hides the progress bar that startBooking or extendBooking left showing. Extend shows the
     * success dialog. Start in list mode opens the details screen with the started booking. Start
     * in detail mode does nothing more, because the listener was already notified.
     */
    private void onVirtualKeyDownloadFinished(Booking booking, boolean extendBooking) {
        hideProgress();

        if (extendBooking) {
            DialogAdapter
                    .generateAndShowSimpleDialog(getContext(),
                            getContext().getString(
                                    R.string.extend_booking_success_msg));
        } else if (listMode) {
            SessionData.getInstance().setCurrentBooking(booking);
            Intent intent = new Intent(getContext(), MyBookingDetailsActivity.class);
            getContext().startActivity(intent);
        }
    }

    /**
     * The host activity's type decides how progress is shown, and ProgressBarContainer is tried
     * first. A context of neither type shows nothing, and hideProgress follows the same rule.
     */
    private void showProgress() {
        if (getContext() instanceof ProgressBarContainer) {
            ((ProgressBarContainer) getContext()).showProgressBar();
        } else if (getContext() instanceof BookingListener) {
            ((BookingListener) getContext()).hideShowProgressBar(true);
        }
    }

    private void hideProgress() {
        if (getContext() instanceof ProgressBarContainer) {
            ((ProgressBarContainer) getContext()).hideProgressBar();
        } else if (getContext() instanceof BookingListener) {
            ((BookingListener) getContext()).hideShowProgressBar(false);
        }
    }

    /**
     * Returns null for a tag without a case, which leaves the button with no top icon. End and
     * start share the finish icon. The tag must not be null, because switching on a null String
     * throws NullPointerException.
     */
    private Drawable getSmallButtonIconForTag(String tag) {
        Drawable drawable = null;
        switch (tag) {
            case  TAG_UNLOCK:
                drawable = ThemeUtils.getTintedDrawableFromRes(getContext(), R.drawable.ic_action_unlock);
                break;
            case  TAG_LOCK:
                drawable = ThemeUtils.getTintedDrawableFromRes(getContext(), R.drawable.ic_action_lock);
                break;
            case  TAG_LOCATE_VEHICLE:
                drawable = ThemeUtils.getTintedDrawableFromRes(getContext(), R.drawable.ic_action_localise);
                break;
            case  TAG_MODIFY:
                drawable = ThemeUtils.getTintedDrawableFromRes(getContext(), R.drawable.ic_action_modify);
                break;
            case  TAG_CANCEL:
                drawable = ThemeUtils.getTintedDrawableFromRes(getContext(), R.drawable.ic_action_cancel);
                break;
            case  TAG_EXTEND:
                drawable = ThemeUtils.getTintedDrawableFromRes(getContext(), R.drawable.ic_action_extend);
                break;
            case  TAG_END:
            case TAG_START:
                drawable = ThemeUtils.getTintedDrawableFromRes(getContext(), R.drawable.ic_action_finish);
                break;
        }

        return drawable;
    }

    /**
     * Returns null for a tag without a case. Like the icon lookup, it requires a non-null tag,
     * which holds for every entry that init adds.
     */
    private String getSmallButtonTitleForTag(String tag) {
        String btnTitle = null;
        switch (tag) {
            case  TAG_UNLOCK:
                btnTitle = getContext().getString(R.string.mybookings_btn_open);
                break;
            case  TAG_LOCK:
                btnTitle = getContext().getString(R.string.mybookings_btn_close);
                break;
            case  TAG_LOCATE_VEHICLE:
                btnTitle = getContext().getString(R.string.mybookings_btn_locate_vehicle);
                break;
            case  TAG_MODIFY:
                btnTitle = getContext().getString(R.string.mybookings_btn_update);
                break;
            case  TAG_CANCEL:
                btnTitle = getContext().getString(R.string.mybookings_btn_cancel);
                break;
            case  TAG_END:
                btnTitle = getContext().getString(R.string.mybookings_btn_finish);
                break;
            case TAG_START:
                btnTitle = getContext().getString(R.string.mybookings_btn_start);
                break;
            case  TAG_EXTEND:
                btnTitle = getContext().getString(R.string.mybookings_btn_extend);
                break;

        }

        return btnTitle;
    }

    /**
     * The coordinates travel as double extras under the map activity's own key constants.
     */
    private void openVehicleMapScreen(double latitude, double longitude) {
        Intent intent = new Intent(getContext(), VehicleLocationActivity.class);
        intent.putExtra(VehicleLocationActivity.KEY_LATITUDE, latitude);
        intent.putExtra(VehicleLocationActivity.KEY_LONGITUDE, longitude);
        getContext().startActivity(intent);
    }

    /**
     * Changes only the enabled state of all five buttons, including hidden ones. init never resets
     * it, so a disabled state survives a later init.
     */
    public void enableButtons(boolean enable) {
        this.btnMainAction.setEnabled(enable);
        for(TextView button : smallActionButtons) {
            button.setEnabled(enable);
        }
    }

    /**
     * Adds the screen name to the bundle built by createBundle and reports it as a screen view
     * each time the extend picker opens.
     */
    private void trackExtendDatePickerScreen() {
        Bundle params = BitMath.createBundle("pageTopCategory", "Booking",
                "pageCategory", "BookingDetails");
        params.putString("screenName", "ExtendBooking");

        TrackingUtils.trackScreenView(params);
    }

}
