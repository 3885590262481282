/*
 * Lets a user create a new damage report, or edit an existing one, by choosing a damage area, a
 * damage type, a comment and a camera photo, then hands the report to the hosting activity. The
 * report and starting vehicle part come in through fragment arguments, with the report as
 * LoganSquare JSON. onCreate restores them, and onCreateView uses them to fill the form and decide
 * which buttons to show. Every picker and the photo callback create the shared report field lazily
 * and write into it. validateForm must pass before any save or add button forwards the report to
 * the listener. The vehicle diagram and the area picker drive each other: tapping a part narrows
 * the area list, and picking an area highlights its part.
 */
package com.selvivan.glide.fragments.report;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.R;
import com.selvivan.glide.activities.ImageViewerActivity;
import com.selvivan.glide.activities.OnDamageReportsFragmentsInteractionListener;
import com.selvivan.glide.adapter.DialogAdapter;
import com.selvivan.glide.fragments.BaseFragment;
import com.selvivan.glide.models.booking.FeedbackReport;
import com.selvivan.glide.models.booking.VehiclePart;
import com.selvivan.glide.utils.AlertDialogHelper;
import com.selvivan.glide.utils.ImageUtils;
import com.selvivan.glide.utils.StringUtils;
import com.selvivan.glide.views.ClickableVehicleView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class CreateEditDamageReportFragment extends BaseFragment
        implements ClickableVehicleView.VehiclePartListener {

    /**
     * Part to highlight on the diagram at start. When a report is being edited it comes from that
     * report, otherwise from the ARG_VEHICLE_PART argument, and it may be null.
     */
    public VehiclePart vehiclePart;
    public static final String ARG_REPORT = "report";
    public static final String TAG = "CreateEditDamageReportFragment";
    public static final String ARG_VEHICLE_PART = "vehiclePart";
    public static final String ARG_IS_COMMERCIAL = "isCommercial";

    public ClickableVehicleView vehicleView;
    public TextView tvDamageArea;
    public TextView tvDamageType;
    public EditText etComments;
    public Button btnAddShowImage;

    /**
     * Null when the form opens in create mode. The pickers and the photo callback replace a null
     * with a new report, so getTitle and getAnalyticsBundle report create or edit according to its
     * state at the moment they are called.
     */
    public FeedbackReport report;
    public boolean isVehicleCommercial;

    /**
     * Not final because it is replaced by the list sorted for the selected vehicle part. It starts
     * with every area.
     */
    public String[] damageAreaKeys = FeedbackReport.ALL_DAMAGE_AREAS;
    public final String[] damageTypeKeys = FeedbackReport.ALL_DAMAGE_TYPES;

    public static final int CAMERA_PERMISSIONS_CODE = 509;
    public static final int VIEW_IMAGE_REQUEST_CODE = 462;

    //Listener provided by activity owner
    public OnDamageReportsFragmentsInteractionListener mListener;

    /**
     * The report travels as a LoganSquare JSON string. If serialising throws, the error is printed
     * and no ARG_REPORT key is added, so the fragment opens with no report, the same as when null
     * is passed.
     */
    public static CreateEditDamageReportFragment newInstance(FeedbackReport report,
                                                             boolean isVehicleCommercial, VehiclePart part) {
        CreateEditDamageReportFragment fragment = new CreateEditDamageReportFragment();
        Bundle args = new Bundle();
        if(report != null) {
            try {
                String reportSerialised = LoganSquare.serialize(report);
                args.putString(ARG_REPORT, reportSerialised);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        args.putBoolean(ARG_IS_COMMERCIAL, isVehicleCommercial);
        // Stored as a Serializable and may be null; onCreate uses it only when there is no report.
        args.putSerializable(ARG_VEHICLE_PART, part);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null) {
            try {
                String reportSerialised = bundle.getString(ARG_REPORT);
                // Any exception from reading or parsing the report argument is caught and printed,
                // leaving report null so the form behaves as a new report.
                report = LoganSquare.parse(reportSerialised, FeedbackReport.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            isVehicleCommercial = bundle.getBoolean(ARG_IS_COMMERCIAL, false);
            // An edited report's own part takes priority over the part argument.
            if(report != null) {
                vehiclePart = report.getVehiclePart();
            }
            else {
                vehiclePart = (VehiclePart) bundle.get(ARG_VEHICLE_PART);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_new_damage_report, container, false);

        vehicleView = mainView.findViewById(R.id.clickable_vehicle_view);
        tvDamageArea = mainView.findViewById(R.id.new_damage_report_tv_area);
        tvDamageType = mainView.findViewById(R.id.new_damage_report_tv_type);
        etComments = mainView.findViewById(R.id.new_damage_report_et_comments);
        btnAddShowImage = mainView.findViewById(R.id.new_damage_report_btn_add_show_image);
        vehicleView.setListener(this);

        // Commercial vehicles switch the diagram to its utility variant; otherwise the diagram's
        // default is left as is.
        if(isVehicleCommercial) {
            vehicleView.setUtility(true);
        }
        // OTHER is neither highlighted nor used to re-sort the areas, so the picker keeps the full
        // area list for it.
        if(vehiclePart != null && vehiclePart != VehiclePart.OTHER) {
            vehicleView.selectCarPart(vehiclePart);
            damageAreaKeys = FeedbackReport.sortedDamageAreasForVehiclePart(vehiclePart);
        }

        mainView.findViewById(R.id.new_damage_report_btn_area).setOnClickListener(view -> showDamageAreaPicker());

        // Type picker: it opens with no item checked (-1). A choice shows the translated label,
        // creates the report if needed, stores the raw key and closes the dialog.
        mainView.findViewById(R.id.new_damage_report_btn_type).setOnClickListener(view -> {
            TranslatedKeysAdapter adapter = new TranslatedKeysAdapter(getContext(), Arrays.asList(damageTypeKeys));
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                    .setTitle(getString(R.string.damage_reports_damage_type));
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.setSingleChoiceItems(adapter, -1, (dialog, position) -> {
                tvDamageType.setText(StringUtils.getStringResourceByName(tvDamageType.getContext(), damageTypeKeys[position]));
                if (report == null) {
                    report = new FeedbackReport();
                }
                report.setType(damageTypeKeys[position]);
                dialog.dismiss();
            });
            builder.show();
        });

        // With a local image, the button opens the viewer on that path, which can return
        // ImageDeleted in onActivityResult. Without one, it starts the camera flow.
        btnAddShowImage.setOnClickListener(view -> {
            if(report != null && report.hasLocalImage()) {
                Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                intent.putExtra("localFilePath", report.getLocalFilePath());
                startActivityForResult(intent, VIEW_IMAGE_REQUEST_CODE);
            } else {
                takePicture();
            }
        });

        View btnAnotherDamage = mainView.findViewById(R.id.new_damage_report_btn_another_damage);
        // Hands off the current report, then resets the form for another damage without leaving
        // the screen. The new empty report, rather than null, is what later pickers write into.
        btnAnotherDamage.setOnClickListener(view -> {
            if(validateForm()) {
                onAddDamageReportAction(report);
                report = new FeedbackReport();
                vehicleView.selectCarPart(null);
                tvDamageArea.setText(R.string.damage_reports_damage_area);
                tvDamageType.setText(R.string.damage_reports_damage_type);
                etComments.setText(null);
                btnAddShowImage.setText(R.string.damage_reports_add_image);
            }
        });

        View btnSave = mainView.findViewById(R.id.new_damage_report_btn_save);
        // Create-mode save: the report is added first, then the listener is asked to save all
        // reports.
        btnSave.setOnClickListener(view -> {
            if(validateForm()) {
                onSaveAction(report);
            }
        });

        View btnDeleteDamage = mainView.findViewById(R.id.new_damage_report_btn_delete_damage);
        // After the user confirms, the listener drops the report by its local id and the screen is
        // popped with back.
        btnDeleteDamage.setOnClickListener(view -> AlertDialogHelper.showYesOrNoAlert(getContext(),
                getString(R.string.damage_reports_delete_damage_confirmation),
                (dialog, which) -> {
                    if (mListener != null) {
                        mListener.onDeleteDamageReportAction(report.getLocalId());
                    }
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }));

        View btnSaveDamage = mainView.findViewById(R.id.new_damage_report_btn_save_damage);
        // Edit-mode save: the edited report is passed again through onDamageReportCreated and the
        // screen closes.
        btnSaveDamage.setOnClickListener(view -> {
            if(validateForm()) {
                onAddDamageReportAction(report);
                Objects.requireNonNull(getActivity()).onBackPressed();
            }
        });

        // Edit mode fills the fields from the report and swaps the create buttons (another damage,
        // save) for the edit buttons (delete, save damage).
        if(report != null) {
            tvDamageArea.setText(report.getDamageAreaTranslated(getContext()));
            tvDamageType.setText(report.getDamageTypeTranslated(getContext()));
            etComments.setText(report.getComment());
            if(report.hasLocalImage()) {
                btnAddShowImage.setText(R.string.damage_reports_show_image);
            }
            btnAnotherDamage.setVisibility(View.GONE);
            btnSave.setVisibility(View.GONE);
            btnDeleteDamage.setVisibility(View.VISIBLE);
            btnSaveDamage.setVisibility(View.VISIBLE);
        }

        return mainView;
    }

    /**
     * Checks run in the order area, type, photo, and only the first missing item's message is
     * shown. For example, with an area set and an empty type, the type error appears and the photo
     * is not checked. The trimmed comment is copied into the report only when every check passes.
     */
    private boolean validateForm() {
        if(report != null && !TextUtils.isEmpty(report.getArea())) {
            if(TextUtils.isEmpty(report.getType())) {
                DialogAdapter.generateAndShowSimpleDialog(getActivity(), getString(R.string.damage_reports_type_error));
                return false;
            } else if(!report.hasLocalImage()) {
                DialogAdapter.generateAndShowSimpleDialog(getActivity(), getString(R.string.damage_reports_photo_error));
                return false;
            }
            report.setComment(etComments.getText().toString().trim());
            return true;
        } else {
            //No area is set
            DialogAdapter.generateAndShowSimpleDialog(getActivity(), getString(R.string.damage_reports_zone_error));
            return false;
        }
    }

    /**
     * Lists the current damageAreaKeys, which may already be sorted for a part. A choice stores
     * the area key, highlights the part mapped from it, and re-sorts the keys for that part.
     */
    private void showDamageAreaPicker() {
        TranslatedKeysAdapter adapter = new TranslatedKeysAdapter(getContext(), Arrays.asList(damageAreaKeys));
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                .setTitle(getString(R.string.damage_reports_damage_area));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setSingleChoiceItems(adapter, -1, (dialog, position) -> {
            tvDamageArea.setText(StringUtils.getStringResourceByName(tvDamageArea.getContext(), damageAreaKeys[position]));
            if (report == null) {
                report = new FeedbackReport();
            }
            report.setArea(damageAreaKeys[position]);
            dialog.dismiss();
            VehiclePart vp = FeedbackReport.getVehiclePartFromArea(damageAreaKeys[position]);
            vehicleView.selectCarPart(vp);
            // The new array takes effect only the next time the picker opens. This dialog's
            // adapter keeps the list it was built with, and its position was read before this
            // line.
            damageAreaKeys = FeedbackReport.sortedDamageAreasForVehiclePart(vp);
        });
        builder.show();
    }

    /**
     * Chooses the title by whether a report exists at call time, so it can switch to the edit
     * title once a new report has been started.
     */
    public String getTitle() {
        if (report != null) {
            return getString(R.string.title_fragment_edit_damage_report);
        }
        return getString(R.string.title_fragment_create_damage_report);
    }

    /**
     * Without an attached listener, neither the add nor the save-all call is made.
     */
    private void onSaveAction(FeedbackReport report) {
        if(mListener != null) {
            mListener.onDamageReportCreated(report);
            mListener.onSaveDamageReportsAction();
        }
    }

    private void onAddDamageReportAction(FeedbackReport report) {
        if(mListener != null) {
            mListener.onDamageReportCreated(report);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The viewer result clears the local path only when it reports ImageDeleted. Every other
        // request code is passed to EasyImage.
        if(requestCode == VIEW_IMAGE_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK && data.getBooleanExtra("ImageDeleted", false)) {
                report.setLocalFilePath(null);
                btnAddShowImage.setText(R.string.damage_reports_add_image);
            }
        } else {
            EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {
                @Override
                public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                    e.printStackTrace();
                }

                // Stores the path of a resized copy of the photo. If resizing throws, the path and
                // the button label stay as they were.
                private void onPhotoReturned(File photoFile) {
                    if (report == null) {
                        report = new FeedbackReport();
                    }
                    try {
                        File resizedImageFile = ImageUtils.resizeImageFileToStandardSize(Objects.requireNonNull(getContext()), photoFile);
                        report.setLocalFilePath(resizedImageFile.getAbsolutePath());
                        btnAddShowImage.setText(R.string.damage_reports_show_image);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onImagesPicked(@NonNull List<File> imageFiles, EasyImage.ImageSource source, int type) {
                    // Only the first returned file is used; an empty list changes nothing.
                    if (imageFiles.size() > 0) {
                        onPhotoReturned(imageFiles.get(0));
                    }
                }

                @Override
                public void onCanceled(EasyImage.ImageSource source, int type) {
                    // A cancelled camera capture leaves a file behind, which is deleted here; a
                    // gallery cancel needs no cleanup.
                    if (source == EasyImage.ImageSource.CAMERA) {
                        File photoFile = EasyImage.lastlyTakenButCanceledPhoto(Objects.requireNonNull(getActivity()));
                        if (photoFile != null) photoFile.delete();
                    }
                }
            });

        }
    }

    @Override
    @TargetApi(23)
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only this overload sets the listener; the Activity overload below just forwards to
        // super.
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onAttachToContext(Context context) {
        if (context instanceof OnDamageReportsFragmentsInteractionListener) {
            mListener = (OnDamageReportsFragmentsInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the null checks in the button handlers skip callbacks once the
        // fragment is detached.
        mListener = null;
    }

    /**
     * A tap on the diagram re-sorts the area keys for the tapped part and opens the area picker on
     * them.
     */
    @Override
    public void onVehiclePartSelected(VehiclePart vehiclePart) {
        damageAreaKeys = FeedbackReport.sortedDamageAreasForVehiclePart(vehiclePart);
        showDamageAreaPicker();
    }

    /**
     * Holds string-resource names and shows their translated text. The row layout's root must be a
     * TextView, because getView casts the row to one.
     */
    public class TranslatedKeysAdapter extends ArrayAdapter<String> {
        public TranslatedKeysAdapter(Context context, @NonNull List<String> objects) {
            super(context, R.layout.damage_report_grouped_item_row, objects);
        }

        @Override @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.damage_report_grouped_item_row, parent, false);
            }
            String key = getItem(position);
            // A null key leaves the recycled or freshly inflated row unchanged.
            if(key == null) return convertView;

            ((TextView) convertView).setText(StringUtils.getStringResourceByName(convertView.getContext(), key));
            return convertView;
        }
    }

    /**
     * When a permission is missing, the permission request is made and the camera does not open on
     * this call.
     */
    public void takePicture() {
        if(askForCameraPermission()) {
            EasyImage.configuration(Objects.requireNonNull(getActivity())).setAllowMultiplePickInGallery(false);
            EasyImage.openCamera(this, 0);
        }
    }

    /**
     * Collects whichever of the camera and external-storage write permissions are missing and
     * requests them together under CAMERA_PERMISSIONS_CODE. Returns true only when nothing was
     * missing.
     */
    private boolean askForCameraPermission() {
        ArrayList<String> permissions = new ArrayList<>();

        int hasCameraPermission = ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[0]), CAMERA_PERMISSIONS_CODE);
        }

        return permissions.isEmpty();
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

        bundle.putString("screenName", report == null ? "CreateDamage" : "EditDamage");

        return bundle;
    }

}
