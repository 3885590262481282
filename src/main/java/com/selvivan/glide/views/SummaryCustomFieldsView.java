/*
 * Builds a vertical list of custom-field input rows from a company's field definitions and later
 * reads them back. init() adds one CompanyCustomFieldInputView per visible, labelled field to
 * layoutParent, ordered by position. getCustomFieldValues() and verifyInput() both walk
 * layoutParent's children and consider only those of that type. Nothing removes earlier rows, so
 * each init() call appends to what is already there.
 */
package com.selvivan.glide.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.selvivan.glide.R;
import com.selvivan.glide.models.custom_fields.CompanyCustomField;
import com.selvivan.glide.models.custom_fields.CustomFieldValue;

import java.util.ArrayList;
import java.util.Collections;

public class SummaryCustomFieldsView extends LinearLayout {

    /**
     * Holds the generated input rows. It is found by id in inflate(), and init() fills it.
     */
    public LinearLayout layoutParent;

    public SummaryCustomFieldsView(Context context) {
        super(context);
        inflate(context);
    }

    public SummaryCustomFieldsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public SummaryCustomFieldsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SummaryCustomFieldsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context);
    }

    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_summary_custom_field_view, this, true);
        layoutParent = findViewById(R.id.layout_parent);
    }

    /**
     * Returns null when the container has no children at all. Returns a possibly empty list when
     * rows exist. For example, two rows that both return null values give an empty list, not null.
     */
    public ArrayList<CustomFieldValue> getCustomFieldValues() {
        if (layoutParent.getChildCount() > 0) {
            ArrayList<CustomFieldValue> result = new ArrayList<>();
            for (int i = 0; i < layoutParent.getChildCount(); i++) {
                View view = layoutParent.getChildAt(i);
                if (view instanceof CompanyCustomFieldInputView) {
                    CustomFieldValue customFieldValue = ((CompanyCustomFieldInputView) view).getCustomFieldValue();
                    if(customFieldValue != null) {
                        result.add(customFieldValue);
                    }
                }
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Initialize the custom_fields view to display the correct custom_fields
     *
     * @param companyCustomFields list of custom_fields to display
     */
    public void init(final ArrayList<CompanyCustomField> companyCustomFields) {
        if (companyCustomFields != null && companyCustomFields.size() > 0) {
            // Sorts the caller's list in place, ascending by position. Positions 3, 1, 2 become 1,
            // 2, 3, so the caller sees the reordered list afterwards.
            Collections.sort(companyCustomFields, (companyCustomField, other) -> companyCustomField.getPosition() - other.getPosition());
            for (CompanyCustomField companyCustomField : companyCustomFields) {
                // A field needs both to be visible and to have a non-empty localized label. A
                // visible field with an empty label gets no row.
                if (companyCustomField.isVisible() && !TextUtils.isEmpty(companyCustomField.getLocalizedLabel())) {
                    CompanyCustomFieldInputView companyCustomFieldInputView = new CompanyCustomFieldInputView(getContext());
                    companyCustomFieldInputView.init(companyCustomField, null);
                    layoutParent.addView(companyCustomFieldInputView);
                }
            }
        }
    }

    /**
     * Verify the custom_fields user input to ensure that values are valid
     *
     * @return true if user input is valid
     */
    public boolean verifyInput() {
        // The loop does not stop at the first invalid row. Every row's verifyInput() runs, so
        // whatever each row's own check does happens for all rows.
        boolean onlyValidAnswers = true;
        if (layoutParent.getChildCount() > 0) {
            for (int i = 0; i < layoutParent.getChildCount(); i++) {
                View view = layoutParent.getChildAt(i);
                if (view instanceof CompanyCustomFieldInputView) {
                    CompanyCustomFieldInputView companyCustomFieldInputView = (CompanyCustomFieldInputView) view;
                    if(!companyCustomFieldInputView.verifyInput()){
                        onlyValidAnswers = false;
                    }
                }
            }
            return onlyValidAnswers;
        } else {
            // With no rows there is nothing to validate, so the input counts as valid.
            return true;
        }
    }
}
