/*
 * Shows the damage reports already stored for a booking, grouped by vehicle side, with a clickable
 * vehicle drawing that picks which side's section comes first. When the view is created, reports
 * cached by PreferenceHelper are shown at once if there are any; with a connection, ApiService
 * then fetches the booking's reports, caches a non-empty result and reloads. reloadData sorts the
 * reports into per-side lists in damagesMap, and onVehiclePartSelected reorders that map and
 * flattens it into section headers and reports for the DamageAdapter. User actions go to the host
 * through mListener, which is set on attach and cleared on detach.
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
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.selvivan.glide.R;
import com.selvivan.glide.activities.OnDamageReportsFragmentsInteractionListener;
import com.selvivan.glide.adapter.DamageAdapter;
import com.selvivan.glide.fragments.BaseFragment;
import com.selvivan.glide.models.booking.FeedbackReport;
import com.selvivan.glide.models.booking.VehiclePart;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.views.ClickableVehicleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * Fragment displaying the damage reports already recorded for a booking.
 */
public class DamageReportsHistoryFragment extends BaseFragment
        implements ClickableVehicleView.VehiclePartListener, DamageAdapter.DamageAdapterListener {

    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    public static final String TAG = "DamageReportsHistoryFragment";
    public static final String ARG_BOOKING_ID = "bookingId";
    public static final String ARG_IS_COMMERCIAL = "isCommercial";

    //data holders
    public String bookingId;
    /**
     * When true, onCreateView calls setUtility(true) on the vehicle view.
     */
    public boolean isVehicleCommercial;

    //views
    public View progressView;
    public ClickableVehicleView vehicleView;
    public ListView listView;
    /**
     * Created by whichever of reloadData or onVehiclePartSelected runs first, then reused.
     */
    public DamageAdapter adapter;
    public Button btnDeclareDamage;

    //listeners
    public OnDamageReportsFragmentsInteractionListener mListener;

    //Data holder
    public LinkedHashMap<VehiclePart, ArrayList<FeedbackReport>> damagesMap;

    /**
     * The system recreates fragments through this no-argument constructor, so all inputs travel in
     * the arguments bundle built by newInstance.
     */
    public DamageReportsHistoryFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of a DamageReportsHistoryFragment
     *
     * @param bookingId      : The bookingId the feedback is related to
     * @param isCommercial : whether the vehicle is a commercial one
     * @return the created fragment instance
     */
    @NonNull
    public static DamageReportsHistoryFragment newInstance(String bookingId, boolean isCommercial) {
        // Storing the values as arguments lets them survive recreation; onCreate copies them into
        // bookingId and isVehicleCommercial.
        DamageReportsHistoryFragment result = new DamageReportsHistoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BOOKING_ID, bookingId);
        args.putBoolean(ARG_IS_COMMERCIAL, isCommercial);
        result.setArguments(args);
        return result;
    }

    private void onNewDamageReportAction() {
        if (mListener != null) {
            // Passes the side currently selected on the drawing, so the new report can start from
            // that side.
            mListener.onCreateDamageReportAction(vehicleView.getSelectedVehiclePart());
        }
    }

    private void onEditMyDamageReportsAction() {
        if (mListener != null) {
            mListener.onLocalDamageReportsAction();
        }
    }

    private void onNothingToDeclareAction() {
        if (mListener != null) {
            mListener.onNothingToDeclareAction();
        }
    }

    /**
     * Reuses the adapter already on the list if there is one. With no cached reports (null),
     * damagesMap becomes null and the list keeps its current content.
     */
    private void reloadData() {
        adapter = (DamageAdapter) listView.getAdapter();
        if (adapter == null) {
            adapter = new DamageAdapter(getContext(), this);
            listView.setAdapter(adapter);
        }
        List<FeedbackReport> reports = PreferenceHelper.getInstance().getDamageReportsForBooking(bookingId);

        if (reports != null) {
            // Insertion order FRONT, RIGHT, BACK, LEFT, OTHER gives the default section order, and
            // each side starts with an empty list.
            damagesMap = new LinkedHashMap<>();
            damagesMap.put(VehiclePart.FRONT, new ArrayList<FeedbackReport>());
            damagesMap.put(VehiclePart.RIGHT, new ArrayList<FeedbackReport>());
            damagesMap.put(VehiclePart.BACK, new ArrayList<FeedbackReport>());
            damagesMap.put(VehiclePart.LEFT, new ArrayList<FeedbackReport>());
            damagesMap.put(VehiclePart.OTHER, new ArrayList<FeedbackReport>());

            for (FeedbackReport report : reports) {
                VehiclePart vehiclePart = report.getVehiclePart();
                // Every cached report must carry one of these five parts, or requireNonNull
                // throws.
                Objects.requireNonNull(damagesMap.get(vehiclePart)).add(report);
            }

            for (VehiclePart part : damagesMap.keySet()) {
                // Orders each side by translated damage area, then by translated damage type, then
                // newest first. For example, two "scratch" reports on the same area dated earlier
                // and later give the later one first, because the dates are compared as o2 against
                // o1.
                Collections.sort(damagesMap.get(part), (o1, o2) -> {
                    if (o1.getDamageAreaTranslated(getContext()).equals(o2.getDamageAreaTranslated(getContext()))) {
                        if (o1.getDamageTypeTranslated(getContext()).equals(o2.getDamageTypeTranslated(getContext()))) {
                            return o2.getCreatedDate().compareTo(o1.getCreatedDate());
                        } else {
                            return o1.getDamageTypeTranslated(getContext()).compareTo(o2.getDamageTypeTranslated(getContext()));
                        }
                    } else {
                        return o1.getDamageAreaTranslated(getContext()).compareTo(o2.getDamageAreaTranslated(getContext()));
                    }

                });
            }

            // Reapplies the current selection, which rebuilds the list with the selected side's
            // section on top.
            onVehiclePartSelected(vehicleView.getSelectedVehiclePart());
        } else {
            // With damagesMap null, onVehiclePartSelected returns early, so taps on the drawing
            // change nothing until data arrives.
            damagesMap = null;
        }
    }

    public String getTitle() {
        return getString(R.string.title_fragment_damage_reports_history);
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /**
     * Both onAttach overloads can run for one attach. The version check makes onAttachToContext
     * run once: on release 23 and later through the Context overload, and on older releases
     * through this one.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity);
        }
    }

    public void onAttachToContext(Context context) {
        // If the host does not implement the interface, mListener stays null and every action here
        // does nothing.
        if (context instanceof OnDamageReportsFragmentsInteractionListener) {
            mListener = (OnDamageReportsFragmentsInteractionListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, bookingId stays null and the vehicle is treated as not commercial.
        if (getArguments() != null) {
            bookingId = getArguments().getString(ARG_BOOKING_ID);
            isVehicleCommercial = getArguments().getBoolean(ARG_IS_COMMERCIAL, false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_damage_reports_history, container, false);
        vehicleView = rootView.findViewById(R.id.clickable_vehicle_view);
        listView = rootView.findViewById(R.id.damage_reports_history_listview);
        progressView = rootView.findViewById(R.id.damage_reports_history_progress);
        btnDeclareDamage = rootView.findViewById(R.id.damage_reports_history_btn_declare_damage_report);

        vehicleView.setListener(this);
        if (isVehicleCommercial) vehicleView.setUtility(true);

        List<FeedbackReport> reports = PreferenceHelper.getInstance().getDamageReportsForBooking(bookingId);

        // The cache is read here as well as in reloadData, so that an empty cache skips the first
        // render and decides whether to show the spinner.
        if (reports != null && !reports.isEmpty()) {
            reloadData();
        }
        if (ApiService.getInstance(getActivity()).verifyConnection()) {
            // The spinner shows only when there is nothing cached to look at; otherwise the fetch
            // refreshes in the background.
            if (reports == null || reports.isEmpty()) {
                progressView.setVisibility(View.VISIBLE);
            }

            // The callback can arrive after the fragment has left its host. reloadData is guarded
            // by isAdded because it needs the Context. A null or empty result leaves the cache and
            // list unchanged.
            ApiService.getInstance(getActivity()).getFeedbackReports(bookingId, new ApiService.ApiResult<List<FeedbackReport>>() {
                @Override
                public void error(com.selvivan.glide.models.booking.Error error) {
                    progressView.setVisibility(View.GONE);
                }

                @Override
                public void success(List<FeedbackReport> result) {
                    progressView.setVisibility(View.GONE);
                    if (result != null && result.size() > 0) {
                        PreferenceHelper.getInstance().saveDamageReportsForBooking(bookingId, result);
                        if (isAdded()) {
                            reloadData();
                        }
                    }
                }
            });
        }

        View mBtnNothingToDeclare = rootView.findViewById(R.id.damage_reports_history_btn_nothing_to_declare);
        mBtnNothingToDeclare.setOnClickListener(v -> onNothingToDeclareAction());
        // Relies on mListener, which attach has already set before the view is created.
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
            mListener.onDamageReportDetailsAction(report);
        }
    }

    @Override
    public void onDeleteItem(FeedbackReport report) {
// deleting report is not allowed here
    }

    /**
     * Rebuilds damagesMap with the chosen side first. For example, choosing LEFT gives LEFT, then
     * FRONT, RIGHT, BACK and OTHER in VehiclePart.values() order. Choosing OTHER keeps the
     * values() order and instead selects the first side that has reports. If every side is empty,
     * part stays OTHER.
     */
    @Override
    public void onVehiclePartSelected(VehiclePart part) {
        if (damagesMap == null || damagesMap.isEmpty() || part == null) {
            return;
        }

        //reorganize the items of the linked hash map
        //firstly, keep selected part first
        LinkedHashMap<VehiclePart, ArrayList<FeedbackReport>> newMap = new LinkedHashMap<>();
        switch (part) {
            case BACK:
                newMap.put(VehiclePart.BACK, damagesMap.get(VehiclePart.BACK));
                break;
            case RIGHT:
                newMap.put(VehiclePart.RIGHT, damagesMap.get(VehiclePart.RIGHT));
                break;
            case FRONT:
                newMap.put(VehiclePart.FRONT, damagesMap.get(VehiclePart.FRONT));
                break;
            case LEFT:
                newMap.put(VehiclePart.LEFT, damagesMap.get(VehiclePart.LEFT));
                break;
        }

        // Ensures that only the first non-empty side is picked when OTHER was chosen. Once part is
        // reassigned, the OTHER test also fails.
        boolean selectFirst = true;

        //secondly, keep others
        for (VehiclePart key : VehiclePart.values()) {
            // damagesMap must hold a list for each VehiclePart value, or requireNonNull throws.
            // The entry already placed by the switch is not added twice.
            if (!newMap.containsKey(key)) newMap.put(key, damagesMap.get(key));
            //If no item is found, then select this section.
            if (selectFirst && part == VehiclePart.OTHER && !Objects.requireNonNull(damagesMap.get(key)).isEmpty()) {
                part = key;
                selectFirst = false;
            }
        }
        damagesMap = newMap;

        if (adapter == null) {
            adapter = new DamageAdapter(getContext(), this);
            listView.setAdapter(adapter);
        }

        // The first header is highlighted only when a real side ended up selected. Empty sections
        // are not listed, so the selected side's section is the first one shown.
        adapter.setHighlightFirstSectionHeader(part != VehiclePart.OTHER);
        vehicleView.selectCarPart(part);
        // Clearing before addAll replaces the list content instead of appending to it.
        adapter.clear();
        List<Object> items = getDamageListViewItemsFromMap(damagesMap);
        adapter.addAll(items);

        //scroll to first item
        if (!items.isEmpty()) {
            listView.smoothScrollToPosition(0);
        }
    }

    /**
     * Flattens the map into a mixed list: each side's VehiclePart is its header, followed by its
     * reports. Sides with a null or empty list are left out. For example, FRONT with two reports
     * and the other sides empty gives [FRONT, r1, r2].
     */
    private List<Object> getDamageListViewItemsFromMap(LinkedHashMap<VehiclePart, ArrayList<FeedbackReport>> part) {
        List<Object> items = new ArrayList<>();
        for (VehiclePart key : part.keySet()) {
            ArrayList<FeedbackReport> list = part.get(key);
            if (list != null && !list.isEmpty()) {
                items.add(key);
                items.addAll(list);
            }
        }
        return items;
    }

    /*
     * Handle the different views depending on feedback status.
     */
    public void updateView() {
        // If the current feedback has no local reports, the button starts a new report. Otherwise
        // it is relabelled and opens the local reports for editing.
        if (mListener == null || mListener.getFeedback() == null || mListener.getFeedback().getReports() == null ||
                mListener.getFeedback().getReports().size() <= 0) {
            btnDeclareDamage.setOnClickListener(view -> onNewDamageReportAction());
        } else {
            btnDeclareDamage.setText(R.string.damage_reports_declare_edit_my_reports);
            btnDeclareDamage.setOnClickListener(view -> onEditMyDamageReportsAction());
        }
    }

    @Override
    public Bundle getAnalyticsParams() {
        Bundle args = new Bundle();
        args.putString("pageTopCategory", "DamageReport");
        // Any feedback type other than START_BOOKING, including a missing listener, counts as the
        // end of the booking.
        String pageCategory = mListener != null && "START_BOOKING".equals(mListener.getFeedbackType()) ? "StartDamageReport" : "EndDamageReport";
        args.putString("pageCategory", pageCategory);
        args.putString("screenName", "DamagesHistory");
        return args;
    }
}
