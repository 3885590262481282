/*
 * Lists the damage reports of the feedback the host is building, and lets the user edit, delete
 * after confirmation, add a report or send the feedback. updateView fills the adapter from
 * mListener.getFeedback(), so the list shows the host's current reports whenever it runs. Taps and
 * deletions go back to the host through the listener, which is set on attach and cleared on
 * detach.
 */
package com.selvivan.glide.fragments.report;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selvivan.glide.R;
import com.selvivan.glide.activities.OnDamageReportsFragmentsInteractionListener;
import com.selvivan.glide.adapter.DamageAdapter;
import com.selvivan.glide.fragments.BaseFragment;
import com.selvivan.glide.models.booking.Feedback;
import com.selvivan.glide.models.booking.FeedbackReport;
import com.selvivan.glide.utils.AlertDialogHelper;

/**
 * Fragment displaying the list of local damage reports of the current feedback.
 */
public class LocalDamageReportsFragment extends BaseFragment implements DamageAdapter.DamageAdapterListener {

    public static final String TAG = "LocalDamageReportsFragment";

    //lists
    public DamageAdapter adapter;

    //listeners
    public OnDamageReportsFragmentsInteractionListener mListener;

    public LocalDamageReportsFragment() {
        // Required empty public constructor
    }

    private void onNewDamageReportsAction() {
        if (mListener != null) {
            // Passes null, so the new report starts with no side preselected.
            mListener.onCreateDamageReportAction(null);
        }
    }

    private void onSendFeedbackAction() {
        if (mListener != null) {
            mListener.onSendFeedback();
        }
    }

    public String getTitle() {
        return getString(R.string.title_fragment_damage_reports_local);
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
        // Both onAttach overloads can run for one attach, and the version check makes
        // onAttachToContext run only once.
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity);
        }
    }

    public void onAttachToContext(Context context) {
        if (context instanceof OnDamageReportsFragmentsInteractionListener) {
            mListener = (OnDamageReportsFragmentsInteractionListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_local_damage_reports, container, false);

        ListView list = rootView.findViewById(R.id.damage_reports_list_view);
        View btnSendFeedback = rootView.findViewById(R.id.damage_reports_btn_send_feedback);
        // The layout is shared with other damage screens: here the send button is shown and the
        // nothing-to-declare button is hidden.
        btnSendFeedback.setVisibility(View.VISIBLE);
        btnSendFeedback.setOnClickListener(v -> onSendFeedbackAction());
        View mBtnNothingToDeclare = rootView.findViewById(R.id.damage_reports_btn_nothing_to_declare);
        mBtnNothingToDeclare.setVisibility(View.GONE);
        View mBtnDeclareDamageReport = rootView.findViewById(R.id.damage_reports_btn_declare_damage_report);
        mBtnDeclareDamageReport.setOnClickListener(v -> onNewDamageReportsAction());

        adapter = new DamageAdapter(getContext(), this);
        list.setAdapter(adapter);

        // Needs both the adapter created just above and the listener set during attach.
        updateView();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSelectItem(FeedbackReport report) {
        if (mListener != null) {
            mListener.onEditDamageReportAction(report);
        }
    }

    @Override
    public void onDeleteItem(final FeedbackReport report) {
        // The removal runs only in the positive callback passed here. The item leaves the adapter
        // first, then the host deletes it by its local id.
        AlertDialogHelper.showYesOrNoAlert(getContext(), getString(R.string.damage_reports_delete_damage_confirmation), (dialog, which) -> {
            adapter.remove(report);
            if (mListener != null) {
                mListener.onDeleteDamageReportAction(report.getLocalId());
            }
        });
    }

    /**
     * Update List content
     */
    public void updateView() {
        // When the feedback or its report list is null, the adapter keeps its current items
        // instead of being cleared.
        if (adapter != null && mListener != null) {
            Feedback feedback = mListener.getFeedback();
            if (feedback != null && feedback.getReports() != null) {
                adapter.clear();
                adapter.addAll(feedback.getReports());
            }
        }
    }

    @Override
    public Bundle getAnalyticsParams() {
        Bundle args = new Bundle();
        args.putString("pageTopCategory", "DamageReport");
        String pageCategory = mListener != null && "START_BOOKING".equals(mListener.getFeedbackType()) ? "StartDamageReport" : "EndDamageReport";
        args.putString("pageCategory", pageCategory);
        args.putString("screenName", "LocalDamages");
        // Requires onCreateView to have run, since the adapter is assigned there.
        args.putInt("damagesCount", adapter.getCount());
        return args;
    }
}
