/*
 * Shows one company custom field, either as a text box for text, numeric and phone fields or as a
 * switch for boolean fields, and turns the user's input into value objects. init sets up the views
 * for the field's type and stores the delegate, which decides whether a conditionally mandatory
 * field is required and is told when the switch is toggled. verifyInput checks the current input
 * against required, range and format rules and shows errors on the edit text or on the separate
 * choice error label. getInput, setInput and updateTitle dereference customField, so init or
 * setCustomField must be called before them.
 */
package com.selvivan.glide.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.selvivan.glide.R;
import com.selvivan.glide.models.custom_fields.CompanyCustomField;
import com.selvivan.glide.models.custom_fields.CustomFieldValue;
import com.selvivan.glide.models.custom_fields.MemberCustomFieldValue;
import com.selvivan.glide.utils.ValidatorHelper;

/**
 * View to manage an input for a {@link CompanyCustomField}, it is
 * responsible to initialize the field's content, verify if this field is valid
 * and returns the associated {@link CustomFieldValue} if available
 */
public class CompanyCustomFieldInputView extends LinearLayout{

    /*region fields */

    public CompanyCustomField customField;
    /**
     * May be null; every use checks for null first, and a null delegate means no conditional
     * requirement and no change notifications.
     */
    public CustomFieldViewDelegate delegate;

    /*region views */

    public TextView tvTitle;
    /**
     * Error label for the boolean switch, which has no setError of its own; the text fields use
     * etInput.setError instead.
     */
    public TextView tvChoiceError;
    public EditText etInput;
    public SwitchCompat swChoice;

    /*endregion views */

    /*endregion fields */


    /*region constructors */

    public CompanyCustomFieldInputView(Context context) {
        super(context);
        // Inflating in every constructor means the child view fields are set before init,
        // setEnabled or verifyInput reach them.
        inflate(context);
    }

    public CompanyCustomFieldInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public CompanyCustomFieldInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    /**
     * The four-argument LinearLayout constructor only exists from API 21.
     */
    @TargetApi(21)
    public CompanyCustomFieldInputView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context);
    }

    /*endregion constructors */


    /*region utils */

    /**
     * @return the current string input for text, value for choice
     */
    private String getInput() {
        // Text-like types give the trimmed text, so "  42 " becomes "42"; BOOLEAN gives "true" or
        // "false" and so is never empty.
        switch (customField.getFieldType()){
            case TEXT:
            case NUMERIC:
                return etInput.getText().toString().trim();
            case BOOLEAN:
                return String.valueOf(swChoice.isChecked());
            case PHONE_NUMBER:
                return etInput.getText().toString().trim();
            // Types without an input give null, which the value getters and verifyInput treat as
            // empty.
            default:
                return null;
        }
    }

    /**
     * Inflates view from xml.
     *
     * @param context Context of the view
     */
    private void inflate(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's children are added directly into this
        // LinearLayout.
        inflater.inflate(R.layout.layout_company_custom_field_input_view, this, true);

        tvTitle = findViewById(R.id.custom_field_tv_title);
        tvChoiceError = findViewById(R.id.custom_field_tv_choice_error);
        etInput = findViewById(R.id.custom_field_et_input);
        swChoice = findViewById(R.id.custom_field_sw_choice);
    }
    /*endregion utils */


    /*region delegate */

    /**
     * Delegate for {@link CompanyCustomFieldInputView}
     */
    public interface CustomFieldViewDelegate {

        /**
         * Called when the underlying {@link CompanyCustomField} has changed
         *
         * @param customFieldInputView the {@link CompanyCustomFieldInputView} linked to the {@link CompanyCustomField}
         */
        void onCustomFieldValueChanged(CompanyCustomFieldInputView customFieldInputView);

        /**
         * Returns if the {@link CompanyCustomField} is mandatory or not in this case
         *
         * @param customField the {@link CompanyCustomField} to check
         * @return <code>true</code> if the {@link CompanyCustomField} is mandatory in this case, <code>false</code> otherwise
         */
        boolean isCustomFieldMandatory(CompanyCustomField customField);

    }
    /*endregion delegate */


    /*region public */

    /*region setter getter */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        etInput.setEnabled(enabled);
        // Removing focusability as well keeps a disabled edit text from taking focus by touch.
        etInput.setFocusable(enabled);
        etInput.setFocusableInTouchMode(enabled);
        swChoice.setEnabled(enabled);
    }

    public CompanyCustomField getCustomField() {
        return this.customField;
    }

    public void setCustomField(CompanyCustomField customField) {
        // Only stores the field; the views are not reconfigured until init is called.
        this.customField = customField;
    }

    public CustomFieldViewDelegate getDelegate() {
        return this.delegate;
    }

    public void setDelegate(CustomFieldViewDelegate delegate) {
        this.delegate = delegate;
    }

    /*endregion setter getter */


    public MemberCustomFieldValue getMemberCustomFieldValue() {
        // Returns null for empty or null input; a boolean field always yields a value, "false"
        // when unchecked, so it is never skipped here.
        String input = getInput();

        if (! TextUtils.isEmpty(input)) {
            MemberCustomFieldValue customFieldValue = new MemberCustomFieldValue();
            customFieldValue.setValue(input);
            customFieldValue.setCompanyCustomFieldId(customField.getId());

            return customFieldValue;
        }
        return null;
    }

    /**
     * Same rule as getMemberCustomFieldValue, building a CustomFieldValue instead.
     */
    public CustomFieldValue getCustomFieldValue() {
        String input = getInput();

        if (! TextUtils.isEmpty(input)) {
            CustomFieldValue customFieldValue = new CustomFieldValue();
            customFieldValue.setValue(input);
            customFieldValue.setCompanyCustomFieldId(customField.getId());

            return customFieldValue;
        }
        return null;
    }

    public void init(CompanyCustomField customField, CustomFieldViewDelegate delegate) {
        // Both fields are assigned before updateTitle so the title can ask the delegate whether
        // the field is mandatory; a null field leaves the views as inflated.
        this.customField = customField;
        this.delegate = delegate;

        if (customField != null) {
            updateTitle();

            // Field types not listed here keep whatever visibility the layout gives both views.
            switch (customField.getFieldType()) {
                case TEXT:
                    etInput.setVisibility(VISIBLE);
                    swChoice.setVisibility(GONE);

                    etInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The raw call sets the keyboard type again without changing the key listener
                    // chosen by setInputType.
                    etInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case NUMERIC:
                    etInput.setVisibility(VISIBLE);
                    swChoice.setVisibility(GONE);

                    // The decimal flag allows input such as "12.5", which the numeric check in
                    // verifyInput accepts.
                    etInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    etInput.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    break;
                case PHONE_NUMBER:
                    etInput.setVisibility(VISIBLE);
                    swChoice.setVisibility(GONE);

                    etInput.setInputType(InputType.TYPE_CLASS_PHONE);
                    etInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
                    break;
                case BOOLEAN:
                    swChoice.setVisibility(VISIBLE);
                    etInput.setVisibility(GONE);

                    // Turning the switch on clears an earlier required error at once; turning it
                    // off shows no error until verifyInput runs. The delegate is told of every
                    // change, including one made by setInput after init.
                    swChoice.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        if (isChecked) {
                            tvChoiceError.setText(null);
                            tvChoiceError.setVisibility(GONE);
                        }

                        if (delegate != null) {
                            delegate.onCustomFieldValueChanged(CompanyCustomFieldInputView.this);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Set the current input: the text for text fields, the checked state for choice
     *
     * @param input the value to display
     */
    public void setInput(String input) {
        // Requires customField to be set; types not listed are ignored.
        switch (customField.getFieldType()) {
            case TEXT:
            case NUMERIC:
            case PHONE_NUMBER:
                etInput.setText(input);
                break;
            case BOOLEAN:
                // Only "true", in any case, checks the switch; null or any other text unchecks it.
                swChoice.setChecked("true".equalsIgnoreCase(input));
                tvChoiceError.setText(null);
                tvChoiceError.setVisibility(GONE);
                break;
        }
    }

    /**
     * Update the title of the option to have the correct one according
     * to if the {@link CompanyCustomField} is mandatory or not
     */
    public void updateTitle() {
        // The star is added only for conditionally mandatory fields the delegate reports as
        // required, so a field flagged only by isMandatory gets no star here.
        String title = customField.getLocalizedLabel();

        if (customField.isMandatoryConditioned()) {
            // The delegate may be null
            if ((delegate != null) && (delegate.isCustomFieldMandatory(customField))) {
                title += " *";
            }
        }

        tvTitle.setText(title);
    }

    /**
     * Verify if the current input is an acceptable input for the associated {@link CompanyCustomField}
     *
     * @return  true if the input is acceptable false otherwise
     */
    public boolean verifyInput() {
        // Starts valid; each failed check sets it false and shows its error, and a null
        // customField is always valid.
        boolean isValidInput = true;

        if (customField != null) {
            String input = getInput();
            boolean isMandatory;

            // Only this view's own visibility is checked, not that of its parents.
            if (getVisibility() == VISIBLE) {
                // The delegate may be null
                isMandatory = customField.isMandatory() || ((delegate != null) && (delegate.isCustomFieldMandatory(customField)));
            } else {
                // A hidden field is never mandatory
                isMandatory = false;
            }

            switch (customField.getFieldType()) {
                case NUMERIC:
                    if (isMandatory && TextUtils.isEmpty(input)) {
                        isValidInput = false;
                        etInput.setError(getResources().getString(R.string.profile_input_error_required), ValidatorHelper.getErrorDrawable(getContext()));
                    }

                    // The pattern accepts digits with an optional fraction, like "3" or "3.25",
                    // and rejects "-1", ".5" and "1."; parsing happens only after the pattern
                    // matches. With min 1 and max 10, "12" fails the max check.
                    if (!TextUtils.isEmpty(input) && ((!input.matches("\\d+(?:\\.\\d+)?") || (Double.parseDouble(input) > (double) customField.getMax()) || (Double.parseDouble(input) < (double) customField.getMin())))) {
                        isValidInput = false;
                        String error = String.format(getResources().getString(R.string.custom_field_numeric_min_max), customField.getMin(), customField.getMax());
                        etInput.setError(error, ValidatorHelper.getErrorDrawable(getContext()));
                    }
                    break;
                case BOOLEAN:
                    // A mandatory boolean field is valid only when the switch is on; otherwise any
                    // earlier error label is hidden.
                    if (isMandatory && !swChoice.isChecked()) {
                        isValidInput = false;
                        tvChoiceError.setText(getResources().getString(R.string.profile_input_error_required));
                        tvChoiceError.setVisibility(View.VISIBLE);
                    } else {
                        tvChoiceError.setText(null);
                        tvChoiceError.setVisibility(View.GONE);
                    }

                    break;
                case TEXT:
                    if (isMandatory && TextUtils.isEmpty(input)) {
                        isValidInput = false;
                        etInput.setError(getResources().getString(R.string.profile_input_error_required), ValidatorHelper.getErrorDrawable(getContext()));
                    }

                    // For text, min and max bound the character count; with min 2 and max 5,
                    // "abcdef" (6 characters) fails.
                    if (!TextUtils.isEmpty(input) && ((input.length() > customField.getMax() || (input.length() < customField.getMin())))) {
                        isValidInput = false;
                        String error = String.format(getResources().getString(R.string.custom_field_text_min_max), customField.getMin(), customField.getMax());
                        etInput.setError(error, ValidatorHelper.getErrorDrawable(getContext()));
                    }
                    break;
                case PHONE_NUMBER:
                    if (isMandatory && TextUtils.isEmpty(input)) {
                        isValidInput = false;
                        etInput.setError(getResources().getString(R.string.profile_input_error_required), ValidatorHelper.getErrorDrawable(getContext()));
                    }

                    // The whole trimmed input must match the platform phone pattern, not just part
                    // of it.
                    if (!TextUtils.isEmpty(input) && (!Patterns.PHONE.matcher(input).matches())) {
                        isValidInput = false;
                        etInput.setError(getResources().getString(R.string.custom_field_invalid_phone_number), ValidatorHelper.getErrorDrawable(getContext()));
                    }
                    break;
            }
        }

        // If the form is valid remove the temporary error
        if (isValidInput) {
            // Only the edit text error is cleared here; the switch error label is handled inside
            // the BOOLEAN case.
            etInput.setError(null, null);
        }

        return isValidInput;
    }

    /*endregion public */
}
