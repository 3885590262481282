/*
 * Collects interior and exterior cleanliness star ratings and a comment, then hands them to the
 * host as a Feedback. Continuing is blocked with a dialog and an inline error until a comment is
 * given whenever either rating is below 3. The explanation texts and the start/end analytics
 * category depend on the feedback type reported by the host listener, which is read both on attach
 * and when the view is created.
 */
package com.selvivan.glide.fragments.report;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selvivan.glide.R;
import com.selvivan.glide.activities.OnDamageReportsFragmentsInteractionListener;
import com.selvivan.glide.adapter.DialogAdapter;
import com.selvivan.glide.fragments.BaseFragment;
import com.selvivan.glide.models.booking.Feedback;
import com.selvivan.glide.utils.TextWatcherAdapter;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

/**
 * Fragment displaying the 2 cleanliness ratings for start or end feedback.
 */
public class FeedbackCleanlinessFragment extends BaseFragment {

    public static final String TAG = "FeedbackCleanlinessFragment";

    //listeners
    public OnDamageReportsFragmentsInteractionListener mListener;

    //views
    public TextView tvExplanation;
    public TextView tvExplanation2;
    public SimpleRatingBar rbInteriorCleanliness;
    public SimpleRatingBar rbExteriorCleanliness;
    public EditText etComments;
    /**
     * Set only in onCreateView when the host reports START_BOOKING, and used to choose the
     * analytics category.
     */
    public boolean isStartFeedback = false;
    public TextView tvCommentError;
    public View viewCommentContainer;

    public FeedbackCleanlinessFragment() {
        // Required empty public constructor
    }

    private void saveFeedbackAndContinue() {
        // The cast truncates the ratings, so 2.5 stars becomes 2 and then needs a comment.
        int internalCleanliness = (int) rbInteriorCleanliness.getRating();
        int externalCleanliness = (int) rbExteriorCleanliness.getRating();
        // Trimmed, so a comment of only spaces counts as empty.
        String comments = etComments.getText().toString().trim();

        if ((internalCleanliness < 3 || externalCleanliness < 3) && TextUtils.isEmpty(comments)) {
            DialogAdapter.generateAndShowSimpleDialog(getActivity(), getString(R.string.damage_reports_justify_cleanliness));
            tvCommentError.setVisibility(View.VISIBLE);
            // In the error state the comment container gets dimen_1_dp of padding on every side.
            // It returns to 0 on success and as soon as the user types.
            int padding = getResources().getDimensionPixelSize(R.dimen.dimen_1_dp);
            viewCommentContainer.setPadding(padding, padding, padding, padding);
            return;
        }
        tvCommentError.setVisibility(View.GONE);
        viewCommentContainer.setPadding(0, 0, 0, 0);

        // The Feedback built here carries only the three cleanliness values.
        Feedback feedback = new Feedback();
        feedback.setInternalCleanliness(internalCleanliness);
        feedback.setExternalCleanliness(externalCleanliness);
        feedback.setCleanlinessComment(comments);

        if (mListener != null) {
            mListener.onFeedbackCleanlinessContinueAction(feedback);
        }
    }

    public String getTitle() {
        return getString(R.string.title_activity_damage_reports);
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity);
        }
    }

    public void onAttachToContext(Context context) {
        if (context instanceof OnDamageReportsFragmentsInteractionListener) {
            mListener = (OnDamageReportsFragmentsInteractionListener) context;
            // tvExplanation is non-null only once a view has been created, so the first attach
            // skips this and onCreateView sets the texts. Only tvExplanation is updated here, not
            // tvExplanation2.
            if (tvExplanation != null && mListener.getFeedbackType() != null) {
                if (mListener.getFeedbackType().equals("START_BOOKING")) {
                    tvExplanation.setText(R.string.damage_reports_tv_explanation_start);
                } else {
                    tvExplanation.setText(R.string.damage_reports_tv_explanation_end);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback_cleanliness, container, false);

        tvExplanation = rootView.findViewById(R.id.feedback_cleanliness_tv_explanation);
        tvExplanation2 = rootView.findViewById(R.id.feedback_cleanliness_tv_explanation2);
        // With no listener or no feedback type, both texts keep their layout defaults and
        // isStartFeedback stays false.
        if (mListener != null && mListener.getFeedbackType() != null) {
            if (mListener.getFeedbackType().equals("START_BOOKING")) {
                tvExplanation.setText(R.string.damage_reports_tv_explanation_start);
                tvExplanation2.setText(R.string.damage_reports_tv_explanation2_start);
                isStartFeedback = true;
            } else {
                tvExplanation.setText(R.string.damage_reports_tv_explanation_end);
                tvExplanation2.setText(R.string.damage_reports_tv_explanation2_end);
            }
        }
        View btnContinue = rootView.findViewById(R.id.feedback_cleanliness_btn_continue);
        btnContinue.setOnClickListener(v -> saveFeedbackAndContinue());
        rbInteriorCleanliness = rootView.findViewById(R.id.feedback_cleanliness_rb_inside);
        rbExteriorCleanliness = rootView.findViewById(R.id.feedback_cleanliness_rb_outside);
        etComments = rootView.findViewById(R.id.feedback_cleanliness_et_comments);
        viewCommentContainer = rootView.findViewById(R.id.comment_container);
        tvCommentError = rootView.findViewById(R.id.tv_comment_error);

        // Typing clears the error state at once, without waiting for the next tap on continue.
        etComments.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                super.onTextChanged(text, start, lengthBefore, lengthAfter);
                if (tvCommentError.getVisibility() == View.VISIBLE) {
                    tvCommentError.setVisibility(View.GONE);
                    viewCommentContainer.setPadding(0, 0, 0, 0);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public Bundle getAnalyticsParams() {
        Bundle args = new Bundle();
        args.putString("pageTopCategory", "DamageReport");
        // Reports the end category unless onCreateView found a START_BOOKING feedback.
        args.putString("pageCategory", isStartFeedback ? "StartDamageReport" : "EndDamageReport");
        args.putString("screenName", "VehicleCleanliness");
        return args;
    }
}
