/*
 * Shows one damage report read-only: its creation date, translated area and type, an optional
 * comment, and a photo downloaded from the report's file URL. The report comes in as LoganSquare
 * JSON in the fragment arguments. onCreate parses it and onCreateView reads it, and if parsing
 * failed the views keep their layout defaults. The attached activity is kept as a listener only so
 * the analytics bundle can tell a start-of-booking report from an end-of-booking one.
 */
package com.selvivan.glide.fragments.report;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.selvivan.glide.R;
import com.selvivan.glide.activities.OnDamageReportsFragmentsInteractionListener;
import com.selvivan.glide.fragments.BaseFragment;
import com.selvivan.glide.models.booking.FeedbackReport;

import java.io.IOException;

import org.joda.time.format.DateTimeFormat;

public class DamageReportDetailsFragment extends BaseFragment {

    public static final String TAG = "DamageReportDetailsFragment";
    public static final String ARG_REPORT = "report";

    public FeedbackReport report;

    public OnDamageReportsFragmentsInteractionListener mListener;

    /**
     * If serialising throws, the error is printed and the arguments hold no report, so the details
     * screen shows empty views.
     */
    public static DamageReportDetailsFragment newInstance(FeedbackReport report) {
        DamageReportDetailsFragment fragment = new DamageReportDetailsFragment();
        Bundle args = new Bundle();
        try {
            String reportSerialised = LoganSquare.serialize(report);
            args.putString(ARG_REPORT, reportSerialised);
        } catch (IOException e) {
            e.printStackTrace();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            try {
                String reportSerialised = getArguments().getString(ARG_REPORT);
                // Any exception from reading or parsing the argument is caught and printed,
                // leaving report null.
                report = LoganSquare.parse(reportSerialised, FeedbackReport.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_damage_report_details, container, false);

        TextView tvDate = mainView.findViewById(R.id.damage_reports_details_tv_date);
        TextView tvArea = mainView.findViewById(R.id.damage_reports_details_tv_area);
        TextView tvType = mainView.findViewById(R.id.damage_reports_details_tv_type);
        TextView tvCommentsTitle = mainView.findViewById(R.id.damage_reports_details_tv_comments_title);
        TextView tvComment = mainView.findViewById(R.id.damage_reports_details_tv_comments);

        // With no report, none of the views is filled and no image request is made.
        if(report != null) {
            tvDate.setText(report.getCreatedDate().toString(DateTimeFormat.mediumDateTime()));
            tvArea.setText(report.getDamageAreaTranslated(getContext()));
            tvType.setText(report.getDamageTypeTranslated(getContext()));
            // A null or empty comment hides both the comment heading and the comment text.
            // Otherwise the comment is shown trimmed.
            if(TextUtils.isEmpty(report.getComment())) {
                tvCommentsTitle.setVisibility(View.GONE);
                tvComment.setVisibility(View.GONE);
            } else {
                tvComment.setText(report.getComment().trim());
            }
            // The image area is filled only when the report has a non-empty file URL. The progress
            // bar stays visible until Glide reports either success or failure.
            if(!TextUtils.isEmpty(report.getFileUrl())) {
                ImageView imageView = mainView.findViewById(R.id.damage_reports_details_image_view);
                ProgressBar progressBar = mainView.findViewById(R.id.damage_reports_details_image_progress);
                // Not laid out yet, so the view has no width: the full-width view is as wide as the
                // screen at most.
                int imageWidth = getResources().getDisplayMetrics().widthPixels;
                progressBar.setVisibility(View.VISIBLE);
                // Requests a square bitmap whose side is the width read above.
                Glide.with(imageView.getContext())
                        .asBitmap()
                        .apply(new RequestOptions().override(imageWidth, imageWidth))
                        .load(report.getFileUrl())
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                // On failure the image is cleared and the spinner hidden, so a
                                // failed download leaves an empty image area rather than a spinner
                                // that keeps going.
                                super.onLoadFailed(errorDrawable);
                                imageView.setImageDrawable(null);
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                                // Setting the bitmap by hand through this target lets success and
                                // failure both hide the progress bar.
                                imageView.setImageBitmap(resource);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
            }
        }

        return mainView;
    }

    public String getTitle() {
        // Gives the same title for every report, unlike the create/edit screen.
        return getString(R.string.title_activity_damage_reports);
    }

    @Override
    @TargetApi(23)
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        // Only forwards to super; the listener is set in the Context overload.
        super.onAttach(activity);
    }

    private void onAttachToContext(Context context) {
        if (context instanceof OnDamageReportsFragmentsInteractionListener) {
            mListener = (OnDamageReportsFragmentsInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so analytics falls back to the end-of-booking category once the fragment is
        // detached.
        mListener = null;
    }

    @Override
    public Bundle getAnalyticsBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("pageTopCategory", "DamageReport");

        // With no listener, or any feedback type other than START_BOOKING, the page counts as an
        // end-of-booking report.
        String pageCategory = (mListener != null && "START_BOOKING".equals(mListener.getFeedbackType())) ?
                "StartDamageReport" : "EndDamageReport";
        bundle.putString("pageCategory", pageCategory);

        bundle.putString("screenName", "DamagesHistoryDetails");

        return bundle;
    }
}
