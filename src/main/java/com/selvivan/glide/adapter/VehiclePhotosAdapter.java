/*
 * Shows a fixed five-row list of vehicle photo slots for a damage report: front left, front right,
 * back right, back left and trunk. Each row shows the locally stored photo for that slot through
 * Glide, or a placeholder icon when the slot has no file path. The trunk row is collapsed unless
 * the vehicle is commercial. Taps on a row or its retake button go to the listener with the row
 * position, and the caller then updates damageReportPhotos and rebinds.
 */
package com.selvivan.glide.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selvivan.glide.R;
import com.selvivan.glide.models.booking.DamageReportPhotos;

import java.io.File;

public class VehiclePhotosAdapter extends RecyclerView.Adapter<VehiclePhotosAdapter.VehiclePhotoViewHolder> {

    /**
     * Receives row taps; may be null, in which case taps are ignored.
     */
    public OnVehiclePhotosClickListener listener;
    /**
     * Source of the five local photo paths, read on each bind.
     */
    public DamageReportPhotos damageReportPhotos;
    /**
     * Picks the utility icon set and decides whether the trunk row is shown.
     */
    public boolean isCommercial;

    public VehiclePhotosAdapter(@NonNull DamageReportPhotos damageReportPhotos, boolean isCommercial, OnVehiclePhotosClickListener listener) {
        this.damageReportPhotos = damageReportPhotos;
        this.isCommercial = isCommercial;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull VehiclePhotoViewHolder holder, int position) {
        holder.bind(position, isCommercial);
    }

    @NonNull
    @Override
    public VehiclePhotosAdapter.VehiclePhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_vehicle_photo, parent, false);
        return new VehiclePhotoViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Always five rows, one per photo slot; the trunk row stays in the count even when bind
        // hides it.
        return 5;
    }

    public class VehiclePhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView numberText, sideText;
        public ImageView sidePhoto, noSidePhoto;
        public View rowContent, retakeButton;

        public VehiclePhotoViewHolder(View itemView) {
            super(itemView);
            // The whole row and the retake button share one click handler.
            itemView.setOnClickListener(this);
            numberText = itemView.findViewById(R.id.tv_number);
            sideText = itemView.findViewById(R.id.tv_side);
            sidePhoto = itemView.findViewById(R.id.iv_side_photo);
            noSidePhoto = itemView.findViewById(R.id.iv_no_side_photo);
            rowContent = itemView.findViewById(R.id.layout_row_content);
            retakeButton = itemView.findViewById(R.id.btn_retake_photo);
            retakeButton.setOnClickListener(this);
        }

        public void bind(int position, boolean isCommercial) {
            // For a non-commercial vehicle the trunk row at position 4 is collapsed rather than
            // removed, so positions 0 to 3 keep their meaning.
            if (!isCommercial && position == 4) {
                rowContent.setVisibility(View.GONE);
            } else {
                rowContent.setVisibility(View.VISIBLE);
                // Displayed numbers start at 1, so position 0 shows "1".
                numberText.setText(String.valueOf(position + 1));
                sideText.setText(getSideName(position));

                String photoPath = getFilePath(position);

                // The photo is loaded at a square size taken from the vehicle_side_photo_size
                // dimension.
                int size = sidePhoto.getContext().getResources().getDimensionPixelSize(R.dimen.vehicle_side_photo_size);

                if (!TextUtils.isEmpty(photoPath)) {
                    Glide.with(sidePhoto.getContext())
                            .load(new File(photoPath))
                            .apply(new RequestOptions().override(size, size))
                            .into(sidePhoto);
                    // The other image view is cleared in each branch because holders are recycled
                    // and may still show the previous row's photo or icon.
                    noSidePhoto.setImageBitmap(null);
                } else {
                    noSidePhoto.setImageResource(getSideIcon(position, isCommercial));
                    sidePhoto.setImageBitmap(null);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getLayoutPosition gives the row's current position, which here is the slot index
                // 0 to 4.
                listener.onTakePhotoClicked(getLayoutPosition());
            }
        }

        @DrawableRes
        private int getSideIcon(int position, boolean isCommercial) {
            switch (position) {
                case 0:
                    return isCommercial ? R.drawable.ic_car_front_left_utility : R.drawable.ic_car_front_left;
                case 1:
                    return isCommercial ? R.drawable.ic_car_front_right_utility : R.drawable.ic_car_front_right;
                case 2:
                    return isCommercial ? R.drawable.ic_car_rear_right_utility : R.drawable.ic_car_rear_right;
                case 3:
                    return isCommercial ? R.drawable.ic_car_rear_left_utility : R.drawable.ic_car_rear_left;
                case 4:
                    // Only the utility trunk icon exists, since the trunk row is shown only for
                    // commercial vehicles.
                    return R.drawable.ic_car_trunk_utility;
            }
            // Positions outside 0 to 4 give 0.
            return 0;
        }

        @StringRes
        private int getSideName(int position) {
            switch (position) {
                case 0:
                    return R.string.vehicle_side_front_left;
                case 1:
                    return R.string.vehicle_side_front_right;
                case 2:
                    return R.string.vehicle_side_back_right;
                case 3:
                    return R.string.vehicle_side_back_left;
                case 4:
                    return R.string.vehicle_side_trunk;
            }
            // Positions outside 0 to 4 give 0.
            return 0;
        }

        private String getFilePath(int position) {
            switch (position) {
                case 0:
                    return damageReportPhotos.getFrontLeftPhotoLocalFilePath();
                case 1:
                    return damageReportPhotos.getFrontRightPhotoLocalFilePath();
                case 2:
                    return damageReportPhotos.getBackRightPhotoLocalFilePath();
                case 3:
                    return damageReportPhotos.getBackLeftPhotoLocalFilePath();
                case 4:
                    return damageReportPhotos.getTrunkPhotoLocalFilePath();
            }
            // Any other position gives null, which bind treats as having no photo.
            return null;
        }

    }

    /**
     * Implemented by the screen that takes the photo for the tapped slot.
     */
    public interface OnVehiclePhotosClickListener {
        void onTakePhotoClicked(int position);
    }
}
