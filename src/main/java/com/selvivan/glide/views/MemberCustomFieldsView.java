/*
 * Builds one input row for each company-defined custom field and keeps the rows in step with each
 * other. init filters the field definitions and orders them by position, then creates a file row
 * or a generic row for each one. It fills the rows from previously saved values and hides any row
 * whose visibility condition is not met. Rows report edits back through the
 * CustomFieldViewDelegate methods, which recompute the shown and mandatory state of rows that
 * depend on the edited row's position. getCustomFieldValues and verifyInput then walk the same
 * rows to collect and check the input.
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
import com.selvivan.glide.models.custom_fields.CompanyCustomFieldType;
import com.selvivan.glide.models.custom_fields.MemberCustomFieldValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * A custom view that hosts company custom fields inputs.
 */

public class MemberCustomFieldsView extends LinearLayout implements CompanyCustomFieldInputView.CustomFieldViewDelegate {
    /**
     * Container from the inflated layout that receives one child row per shown field; every lookup
     * below walks its children.
     */
    public LinearLayout layoutParent;
    /**
     * Filtered, position-sorted copy built by init, reset to an empty list at the start of each
     * init call.
     */
    public ArrayList<CompanyCustomField> customFields;

    public MemberCustomFieldsView(Context context) {
        super(context);
        inflate(context);
    }

    public MemberCustomFieldsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MemberCustomFieldsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context);
    }

    public MemberCustomFieldsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    /**
     * Returns null when there are no rows; otherwise returns a list with one entry per row whose
     * value is non-null, so the list may be empty. Hidden rows are included too.
     */
    public ArrayList<MemberCustomFieldValue> getCustomFieldValues() {
        if (layoutParent.getChildCount() > 0) {
            ArrayList<MemberCustomFieldValue> customFieldValues = new ArrayList<>();
            for (int i = 0; i < layoutParent.getChildCount(); i++) {
                View child = layoutParent.getChildAt(i);
                if (child instanceof CompanyCustomFieldInputView) {
                    CompanyCustomFieldInputView childInputView = (CompanyCustomFieldInputView) child;
                    MemberCustomFieldValue cfv = childInputView.getMemberCustomFieldValue();
                    if (cfv != null) {
                        customFieldValues.add(cfv);
                    }
                } else if (child instanceof FileCustomFieldInputView) {
                    FileCustomFieldInputView childInputView = (FileCustomFieldInputView) child;
                    MemberCustomFieldValue cfv = childInputView.getCustomFieldValue();
                    if (cfv != null) {
                        customFieldValues.add(cfv);
                    }
                }
            }

            return customFieldValues;

        } else {
            return null;
        }

    }

    /**
     * Linear search that returns the value of the first entry whose company field id equals
     * idToFetch; entries without a company field are skipped, and a null list or no match gives
     * null.
     */
    private String getCustomFieldValueWithId(String idToFetch, ArrayList<MemberCustomFieldValue> fetchFrom) {
        if (fetchFrom != null) {
            for (MemberCustomFieldValue fetchedValue : fetchFrom) {
                if (fetchedValue.getCompanyCustomField() != null &&
                    Objects.equals(fetchedValue.getCompanyCustomField().getId(), idToFetch)) {
                    return fetchedValue.getValue();
                }
            }
        }

        return null;
    }

    private void inflate(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the returned view is this layout itself and layout_parent is
        // found inside it.
        View view = inflater.inflate(R.layout.layout_summary_custom_field_view, this, true);
        layoutParent = view.findViewById(R.id.layout_parent);
    }

    public void init(ArrayList<CompanyCustomField> customFields, ArrayList<MemberCustomFieldValue> fetchedCustomFieldValues, FileCustomFieldInputView.FileCustomFieldInputViewInteractionsListener customFieldInteractionsListener) {
        this.customFields = new ArrayList<>();
        // A null or empty list returns before any row is built, which leaves customFields empty.
        if (customFields == null || customFields.size() <= 0) {
            return;
        }

        for (CompanyCustomField customField : customFields) {
            // Keeps fields that are always visible or that carry a visibility condition; any other
            // field never gets a row.
            if (customField.isVisible() || (customField.isVisibleConditioned() && customField.getVisibleCondition() != null)) {
                this.customFields.add(customField);
            }
        }

        // Sorts ascending by position so rows are added in that order; for example, positions 3,
        // 1, 2 become 1, 2, 3.
        Collections.sort(this.customFields, (customField1, customField2) -> customField1.getPosition() - customField2.getPosition());

        for (CompanyCustomField customField : this.customFields) {
            boolean visible = true;
            // check if the field has been filled before and if it should be shown or hidden
            if (customField.isVisibleConditioned() && customField.getVisibleCondition() != null) {
                // Looks for the field at dependsOnPosition among the kept fields only. The row is
                // visible when the saved value for that field equals the expected value, and two
                // nulls count as equal; if no field matches, visible stays true.
                for (CompanyCustomField innerField : this.customFields) {
                    if (customField.getVisibleCondition().getDependsOnPosition() == innerField.getPosition()) {
                        visible = Objects.equals(customField.getVisibleCondition().getExpectedValueForPosition(), getCustomFieldValueWithId(innerField.getId(), fetchedCustomFieldValues));
                        break;
                    }
                }
            }
            // Fields without a localized label are skipped after the visibility check, so they get
            // no row and never appear among the children that the delegate methods search.
            if (TextUtils.isEmpty(customField.getLocalizedLabel())) {
                continue;
            }

            String value = getCustomFieldValueWithId(customField.getId(), fetchedCustomFieldValues);
            // File fields receive the saved value through their own init, while other fields get
            // setInput only when the saved value is non-empty.
            if (CompanyCustomFieldType.FILE.equals(customField.getFieldType())) {
                FileCustomFieldInputView fileInputView = new FileCustomFieldInputView(getContext());
                fileInputView.init(customField, value, customFieldInteractionsListener, this);
                layoutParent.addView(fileInputView);
                // Visibility is applied after addView, and hidden rows stay in the container as
                // GONE so that later value changes can reveal them.
                fileInputView.setVisibility(visible ? VISIBLE : GONE);
            } else {
                CompanyCustomFieldInputView companyCustomFieldInputView = new CompanyCustomFieldInputView(getContext());
                companyCustomFieldInputView.init(customField, this);
                if (!TextUtils.isEmpty(value)) {
                    companyCustomFieldInputView.setInput(value);
                }

                layoutParent.addView(companyCustomFieldInputView);
                companyCustomFieldInputView.setVisibility(visible ? VISIBLE : GONE);
            }

        }
    }

    @Override
    public boolean isCustomFieldMandatory(CompanyCustomField customField) {
        // Only generic rows are searched, and the first one whose position equals
        // dependsOnPosition decides. For example, with an expected value of yes, the field is
        // mandatory when that row holds yes and not when it holds anything else or nothing. If no
        // row matches, or the field has no condition, the static isMandatory flag applies.
        if (customField.isMandatoryConditioned() && customField.getMandatoryCondition() != null) {
            boolean isMandatory = false;
            for (int i = 0; i < layoutParent.getChildCount(); i++) {
                View child = layoutParent.getChildAt(i);
                CompanyCustomField childCustomField = null;
                if (child instanceof CompanyCustomFieldInputView) {
                    childCustomField = ((CompanyCustomFieldInputView) child).getCustomField();
                }

                if (childCustomField != null && customField.getMandatoryCondition().getDependsOnPosition() == childCustomField.getPosition()) {
                    // found field that holds the mandatory value of the field
                    CompanyCustomFieldInputView customFieldInputView = (CompanyCustomFieldInputView) child;
                    if (customFieldInputView.getCustomFieldValue() != null &&
                        Objects.equals(customFieldInputView.getCustomFieldValue().getValue(), customField.getMandatoryCondition().getExpectedValueForPosition())) {
                        // the mandatory value of the key is equal to the expected one, field is mandatory
                        isMandatory = true;
                    }
                    return isMandatory;
                }
            }
        }
        return customField.isMandatory();
    }

    @Override
    public void onCustomFieldValueChanged(CompanyCustomFieldInputView customFieldInputView) {
        // Scans every file and generic row for dependents of the changed row's position. A
        // dependent becomes VISIBLE only when the changed value equals its expected value;
        // otherwise it becomes GONE, including when the changed row has no value.
        for (int i = 0; i < layoutParent.getChildCount(); i++) {
            View child = layoutParent.getChildAt(i);
            CompanyCustomField childCustomField = null;
            if (child instanceof FileCustomFieldInputView) {
                childCustomField = ((FileCustomFieldInputView) child).getCustomField();
            } else if (child instanceof CompanyCustomFieldInputView) {
                childCustomField = ((CompanyCustomFieldInputView) child).getCustomField();
            }

            if (childCustomField != null && childCustomField.isVisibleConditioned() && childCustomField.getVisibleCondition() != null) {
                if (Objects.equals(childCustomField.getVisibleCondition().getDependsOnPosition(), customFieldInputView.getCustomField().getPosition())) {
                    // this 'child' field depends on the one that has changed, it should be hidden or shown
                    child.setVisibility(customFieldInputView.getCustomFieldValue() != null &&
                        Objects.equals(customFieldInputView.getCustomFieldValue().getValue(), childCustomField.getVisibleCondition().getExpectedValueForPosition()) ? VISIBLE : GONE);
                }
            }

            // Checked separately from visibility, so a single change can both show or hide a row
            // and call its updateTitle.
            if (childCustomField != null && childCustomField.isMandatoryConditioned() && childCustomField.getMandatoryCondition() != null &&
                Objects.equals(childCustomField.getMandatoryCondition().getDependsOnPosition(), customFieldInputView.getCustomField().getPosition())) {
                if (child instanceof FileCustomFieldInputView) {
                    ((FileCustomFieldInputView) child).updateTitle();
                } else {
                    ((CompanyCustomFieldInputView) child).updateTitle();
                }
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the state on to field rows only; any other child of layoutParent is left as it
        // is.
        super.setEnabled(enabled);
        if (layoutParent.getChildCount() > 0) {
            for (int i = 0; i < layoutParent.getChildCount(); i++) {
                View child = layoutParent.getChildAt(i);
                if (child instanceof FileCustomFieldInputView ||
                    child instanceof CompanyCustomFieldInputView) {
                    child.setEnabled(enabled);
                }
            }
        }
    }

    public boolean verifyInput() {
        // Holds the result: true when every row validates, false once any row fails, and true when
        // there are no rows at all.
        boolean hasErrors = true;
        if (layoutParent.getChildCount() > 0) {
            // Every row is checked without stopping at the first failure, so each row runs its own
            // verifyInput; hidden rows are checked as well.
            for (int i = 0; i < layoutParent.getChildCount(); i++) {
                View child = layoutParent.getChildAt(i);
                if (child instanceof CompanyCustomFieldInputView) {
                    boolean valid = ((CompanyCustomFieldInputView) child).verifyInput();
                    if (!valid) {
                        hasErrors = false;
                    }
                } else if (child instanceof FileCustomFieldInputView) {
                    boolean valid = ((FileCustomFieldInputView) child).verifyInput();
                    if (!valid) {
                        hasErrors = false;
                    }
                }
            }


        }
        return hasErrors;
    }
}
