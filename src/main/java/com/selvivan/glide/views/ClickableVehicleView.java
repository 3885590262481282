package com.selvivan.glide.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.Nullable;

import com.selvivan.glide.R;
import com.selvivan.glide.models.booking.VehiclePart;

/**
 * The four buttons form a single choice by hand rather than through a RadioGroup: every click
 * clears all four before checking one, so at most one stays checked.
 */
public class ClickableVehicleView extends LinearLayout {

    /*region fields */

    /*region members */

    /** The front of the vehicle's {@link RadioButton} */
    public RadioButton rbFront;
    /** The right side of the vehicle's {@link RadioButton} */
    public RadioButton rbRight;
    /** The left side of the vehicle's {@link RadioButton} */
    public RadioButton rbLeft;
    /** The back of the vehicle's {@link RadioButton} */
    public RadioButton rbBack;
    /** A {@link View.OnClickListener} for the {@link RadioButton}'s */
    public View.OnClickListener onClickListener = view -> {
        // Clear all checked
        clearCheck();

        // Check selected radio button
        RadioButton rbClicked = (RadioButton) view;
        // This must come after clearCheck(), or the clicked button would be unchecked along with
        // the others.
        rbClicked.setChecked(true);

        // Notify listener about selection
        if (this.listener != null) {
            // The part is read back from the checked state, so this call must follow
            // setChecked(true).
            this.listener.onVehiclePartSelected(getSelectedVehiclePart());
        }
    };
    /** Notified when a vehicle part is selected */
    public VehiclePartListener listener;
    /*endregion members */

    /*endregion fields */


    /*region constructors */
    public ClickableVehicleView(Context context) {
        super(context);
        // Constructors always inflate the regular layout; setUtility() swaps it later.
        init(false);
    }

    public ClickableVehicleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(false);
    }

    public ClickableVehicleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(false);
    }
    /*endregion constructors */


    /*region utils */

    /**
     * Clear all already checked items
     */
    private void clearCheck() {
        rbFront.setChecked(false);
        rbRight.setChecked(false);
        rbLeft.setChecked(false);
        rbBack.setChecked(false);
    }

    /**
     * Returns the identifier of the selected radio button in this group.
     * Upon empty selection, the returned value is -1.
     *
     * @return the unique id of the selected radio button in this group
     */
    private int getCheckedRadioButtonId() {
        // Buttons are tested in a fixed order: front, right, left, back. The click handler keeps
        // at most one checked, so the order only matters if the states are set some other way.
        if (rbFront.isChecked()) {
            return rbFront.getId();
        } else if (rbRight.isChecked()) {
            return rbRight.getId();
        } else if (rbLeft.isChecked()) {
            return rbLeft.getId();
        } else if (rbBack.isChecked()) {
            return rbBack.getId();

        }
        // -1 matches no R.id case, so getSelectedVehiclePart() maps an empty selection to OTHER.
        return -1;
    }

    /**
     * Inflate the vehicle
     *
     * @param isUtility <code>true</code> to inflate a utility vehicle, false otherwise
     */
    private void init(boolean isUtility) {
        // Inflating with this as root adds the layout as children. setUtility() removes the old
        // children first so the lookups below find only the new buttons.
        inflate(getContext(), isUtility ?
                R.layout.layout_clickable_vehicle_utility :
                R.layout.layout_clickable_vehicle, this);

        // Both layouts must contain these four ids. A missing one makes findViewById return null,
        // and setOnClickListener below then throws.
        rbFront = findViewById(R.id.rb_front);
        rbRight = findViewById(R.id.rb_right);
        rbLeft = findViewById(R.id.rb_left);
        rbBack = findViewById(R.id.rb_back);

        // Click handlers are attached again on every inflate. The listener field is kept across
        // setUtility(), so no re-registration is needed.
        rbFront.setOnClickListener(onClickListener);
        rbRight.setOnClickListener(onClickListener);
        rbLeft.setOnClickListener(onClickListener);
        rbBack.setOnClickListener(onClickListener);
    }
    /*endregion utils */


    /*region delegate */

    /**
     * Delegate to notify when a {@link VehiclePart} is selected
     */
    public interface VehiclePartListener {
        void onVehiclePartSelected(VehiclePart vehiclePart);
    }
    /*endregion delegate */



    /*region public */

    /*region setter getter */

    /**
     * Returns the selected {@link VehiclePart}
     *
     * @return the selected {@link VehiclePart}, {@link VehiclePart#OTHER} if none is selected
     */
    public VehiclePart getSelectedVehiclePart() {
        switch (getCheckedRadioButtonId()) {
            case R.id.rb_front:
                return VehiclePart.FRONT;
            case R.id.rb_right:
                return VehiclePart.RIGHT;
            case R.id.rb_left:
                return VehiclePart.LEFT;
            case R.id.rb_back:
                return VehiclePart.BACK;
            default:
                return VehiclePart.OTHER;
        }
    }

    /**
     * Select the {@link VehiclePart} passed in parameter
     *
     * @param carPart the {@link VehiclePart} to select
     */
    public void selectCarPart(@Nullable VehiclePart carPart) {
        // Null and OTHER both leave nothing checked. Selecting in code never notifies the
        // listener; only clicks do.
        clearCheck();

        if (carPart == null) {
            return;
        }

        switch (carPart) {
            case FRONT:
                rbFront.setChecked(true);
                break;
            case RIGHT:
                rbRight.setChecked(true);
                break;
            case LEFT:
                rbLeft.setChecked(true);
                break;
            case BACK:
                rbBack.setChecked(true);
                break;
            case OTHER:
            default:
                break;

        }
    }

    /**
     * Set the {@link VehiclePartListener} to notify when a {@link VehiclePart} is selected
     *
     * @param listener the {@link VehiclePartListener} to associate
     */
    public void setListener(VehiclePartListener listener) {
        this.listener = listener;
    }

    /**
     * Removes all views and inflates the given type of vehicle
     *
     * @param isUtility <code>true</code> to inflate a utility vehicle, false otherwise
     */
    public void setUtility(boolean isUtility) {
        // The previous selection is not carried over to the new buttons.
        removeAllViews();
        init(isUtility);
    }
    /*endregion setter getter */


    /*endregion public */
}
