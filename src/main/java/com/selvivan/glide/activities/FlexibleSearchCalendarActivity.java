/*
 * Shows a calendar grid built from availability timeline data passed in as a JSON string, lets the
 * user pick a start and an end date, and returns them to the caller. onCreate parses the extra and
 * cancels at once when the data is unreadable or has no time slots. The CalendarAdapter reports
 * each change of selection back through onDatesSelected, which updates the from/to panel and the
 * confirm button. confirmAction returns RESULT_OK with the chosen dates, and the close button
 * returns RESULT_CANCELED.
 */
package com.selvivan.glide.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.R;
import com.selvivan.glide.adapter.flexible.search.CalendarAdapter;
import com.selvivan.glide.models.booking.AvailabilityTimelineResponse;
import com.selvivan.glide.utils.DateHelper;

import org.joda.time.DateTime;

public class FlexibleSearchCalendarActivity extends BaseAppCompatActivity implements CalendarAdapter.OnDatesSelectionListener {

    public static final String ARG_FLEXIBLE_SEARCH_DATA = "flexibleSearchData";

    /**
     * Result keys; the values are Joda DateTime objects put as Serializable extras.
     */
    public static final String ARG_START_DATE = "startDate";
    public static final String ARG_END_DATE = "endDate";

    public View layoutDatesFromTo;
    /**
     * Both are set only by onDatesSelected and read by confirmAction; either one may be null.
     */
    public DateTime startDate;
    public DateTime endDate;
    public TextView tvStartDate;
    public TextView tvEndDate;
    public Button btnConfirm;

    public CalendarAdapter recyclerViewAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AvailabilityTimelineResponse response = null;
        // A parse failure is caught and leaves response null, which sends the activity into the
        // cancel branch below.
        try {
            response = LoganSquare.parse(getIntent().getStringExtra(FlexibleSearchCalendarActivity.ARG_FLEXIBLE_SEARCH_DATA), AvailabilityTimelineResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response == null || response.getAvailabilityTimeSlots() == null || response.getAvailabilityTimeSlots().isEmpty()) {
            // Runs before setContentView, so no layout is inflated when there is nothing to show.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.activity_flexible_search_calendar);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setUpActionBar();

        TextView tvTitle = (TextView) findViewById(R.id.toolbar_tv_title);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.select_booking_dates);

        findViewById(R.id.toolbar_iv_logo).setVisibility(View.GONE);

        ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setImageResource(R.drawable.ic_close_white_24dp);
        // Horizontal padding is the medium plus the small padding.
        int smallPadding = getResources().getDimensionPixelSize(R.dimen.padding_small);
        // Despite its name, this holds the sum: with a small padding of 8 px and a medium one of
        // 16 px, the sides get 24 px and the top and bottom 8 px.
        int mediumPadding = getResources().getDimensionPixelSize(R.dimen.padding_medium) + smallPadding;
        btnBack.setPaddingRelative(mediumPadding, smallPadding, mediumPadding, smallPadding);
        btnBack.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        layoutDatesFromTo = findViewById(R.id.layout_dates_from_to);
        tvStartDate = (TextView) findViewById(R.id.tv_start_date);
        tvEndDate = (TextView) findViewById(R.id.tv_end_date);
        // Stays hidden until onDatesSelected receives at least one date.
        layoutDatesFromTo.setVisibility(View.GONE);

        btnConfirm = (Button) findViewById(R.id.btn_confirm);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleViewCalendar);
        recyclerViewAdapter = new CalendarAdapter(FlexibleSearchCalendarActivity.this, this, response);
        // The column count comes from the adapter helper, with 80.0F passed as its size argument;
        // the same count is the span of the full-width items below.
        int noOfColumns = CalendarAdapter.calculateNoOfColumns(this, 80.0F);
        GridLayoutManager layoutManager = new GridLayoutManager(this, noOfColumns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // With 7 columns, an item of type 0 takes all 7 and every other item takes 1, so each
            // section item starts a row of its own.
            @Override
            public int getSpanSize(int position) {
                // Items of view type 0 span all columns, the others 1
                return recyclerViewAdapter.getSectionItemViewType(position) == 0 ? noOfColumns : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(recyclerViewAdapter);
    }

    @Override
    public void onDatesSelected(DateTime startDate, DateTime endDate) {
        this.startDate = startDate;
        this.endDate = endDate;

        // The panel shows as soon as either date is set, and each text view is cleared when its
        // date is null.
        layoutDatesFromTo.setVisibility(startDate == null && endDate == null ? View.GONE : View.VISIBLE);
        tvStartDate.setText(startDate == null ? null : DateHelper.prettyDateTime(this, startDate));
        tvEndDate.setText(endDate == null ? null : DateHelper.prettyDateTime(this, endDate));
        // Confirming is allowed only once both ends of the range are chosen.
        btnConfirm.setEnabled(startDate != null && endDate != null);
    }

    /**
     * Takes a View so it can serve as a click handler; a null date is left out of the result
     * intent, so the caller must handle a missing key.
     */
    public void confirmAction(View view) {
        Intent intent = new Intent();

        if (startDate != null) {
            intent.putExtra(ARG_START_DATE, startDate);
        }

        if (endDate != null) {
            intent.putExtra(ARG_END_DATE, endDate);
        }

        setResult(RESULT_OK, intent);
        finish();
    }
}
