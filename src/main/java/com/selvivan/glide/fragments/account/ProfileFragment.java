/*
 * Builds and drives a profile form that both registers a new member and edits an existing one, and
 * sends the result to the server. onCreateView inflates and wires the widgets, then initView works
 * on a copy of the session member: it fills the fields and decides which sections show and which
 * fields are editable or validated. saveProfile runs validateInput, then fillMember uploads
 * pending document and custom-field images one at a time, copies the form into the member, and
 * finally calls the API to register or update. onPickImage/onViewImage record which file view is
 * active in two shared fields so onActivityResult can route the picked or deleted image back to
 * it. propertyChange refills city, post code and country when the member's address changes.
 */
package com.selvivan.glide.fragments.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.R;
import com.selvivan.glide.activities.ImageViewerActivity;
import com.selvivan.glide.activities.OnRegistrationStepsListener;
import com.selvivan.glide.activities.ProgressBarContainer;
import com.selvivan.glide.adapter.ListAddressAdapter;
import com.selvivan.glide.fragments.BaseGooglePlacesFragment;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Address;
import com.selvivan.glide.models.account.Document;
import com.selvivan.glide.models.account.DocumentFile;
import com.selvivan.glide.models.account.DocumentFileType;
import com.selvivan.glide.models.account.DrivingLicence;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.account.PhoneNumber;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.models.booking.File;
import com.selvivan.glide.models.custom_fields.CompanyCustomField;
import com.selvivan.glide.models.custom_fields.MemberCustomFieldValue;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.CountryCodes;
import com.selvivan.glide.utils.ErrorHelper;
import com.selvivan.glide.utils.ImageUtils;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.ThemeUtils;
import com.selvivan.glide.utils.ValidatorHelper;
import com.selvivan.glide.utils.analytics.TrackingUtils;
import com.selvivan.glide.views.ClearableAutoCompleteTextView;
import com.selvivan.glide.views.FileCustomFieldInputView;
import com.selvivan.glide.views.FileInputView;
import com.selvivan.glide.views.FormInputDateView;
import com.selvivan.glide.views.MemberCustomFieldsView;
import com.selvivan.glide.views.SegmentedControl;
import com.weiwangcn.betterspinner.library.BetterSpinner;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.joda.time.LocalDate;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Listens to both kinds of file input view for pick/view requests, and to the member's property
 * changes, so one fragment routes all image picking and address autofill.
 */
public class ProfileFragment extends BaseGooglePlacesFragment implements FileCustomFieldInputView.FileCustomFieldInputViewInteractionsListener, FileInputView.FileInputViewInteractionsListener, PropertyChangeListener {

    public static final String TAG = "ProfileFragment";

    /**
     * Appended to label texts to mark a field as required, e.g. "City" becomes "City *"; the
     * expiration-date label gains or loses it as the no-expiration box toggles.
     */
    public static final String mandatorySuffix = " *";

    /**
     * Request code passed to requestPermissions when the camera or storage permission is missing.
     */
    public static final int CAMERA_PERMISSIONS_CODE = 5088;
    /**
     * Request code for ImageViewerActivity, used by onActivityResult to tell a viewer result apart
     * from an image-picker result.
     */
    public static final int VIEW_IMAGE_REQUEST_CODE = 5439;

    /**
     * Set in onAttach only when the host context implements the interface, and cleared in
     * onDetach, so every use is null-checked.
     */
    public OnRegistrationStepsListener registrationStepsListener;
    /**
     * The hosting activity when it implements ProgressBarContainer; null otherwise or after
     * onDetach, hence the null checks around every show/hide.
     */
    public ProgressBarContainer progressBarContainer;

    public EditText etFirstName;
    public EditText etLastName;
    public EditText etEmail;
    public EditText etEmailConfirm;
    public EditText etPassword;
    public EditText etPasswordConfirm;
    public EditText etCity;
    public EditText etPostCode;
    public EditText etPhoneNumber;
    public EditText etDLNumber;
    public EditText etDLCityOfDeliverance;
    public EditText etManagerEmail;
    public BetterSpinner spinnerCountry;
    public BetterSpinner spinnerPhoneNumber;
    public FormInputDateView etDateOfBirth;
    public FormInputDateView etDLDateObtained;
    public FormInputDateView etDLExpirationDate;
    public MemberCustomFieldsView customFieldsView;

    public SegmentedControl scCivility;
    public ScrollView scrollView;
    public CheckBox cbCommercialOffers;
    public CheckBox cbPrivacyPolicy;
    public CheckBox cbCGU;
    public CheckBox cbNoDLExpirationDate;
    public View layoutPassword;
    public View layoutPrivacyPolicy;
    public View layoutCGU;
    public View rootView;

    public ClearableAutoCompleteTextView etAddress;
    public Button btnSave;
    public LinearLayout layoutIdDocument;
    public LinearLayout layoutDrivingLicense;
    public LinearLayout layoutCustomFields;
    public TextView tvFirstName, tvLastName;
    public TextView tvEmail, tvEmailConfirm;
    public TextView tvPassword, tvPasswordConfirm, tvPasswordRules;
    public TextView tvAddress, tvCity, tvPostCode, tvCountry, tvPhoneNumber;
    public TextView tvBirthday;
    public TextView tvDLDateOfDeliverance, tvDLNumber, tvDLCityOfDeliverance, tvDLExpirationDate;
    public ImageView ivPasswordValidation, ivPasswordConfirmValidation;
    public FileInputView viewIdentityDocumentFile;
    public FileInputView viewDrivingLicenseFileFront;
    public FileInputView viewDrivingLicenseFileBack;
    /**
     * Target of the current pick or view request when it came from a custom-field file view; the
     * two lastEdited fields are set so that at most one is non-null.
     */
    public FileCustomFieldInputView lastEditedFileCustomFieldInputView;
    /**
     * Target of the current pick or view request when it came from a plain file view (identity
     * document or licence sides).
     */
    public FileInputView lastEditedFileInputView;
    public TextView tvManagerEmail;
    public View layoutManagerEmail;

    /**
     * Working copy of the session member that the form reads from and writes into; the session is
     * only replaced with the server's returned member after a successful save.
     */
    public Member currentMember;
    /**
     * True when the member has no id yet; it switches labels, visible sections, editable fields
     * and the API call between registration and update.
     */
    public boolean isRegistrationMode = false;

    /**
     * Fields checked one by one by validateInput; rebuilt in initView according to approval and
     * registration state, so its content varies per member.
     */
    public List<EditText> editTexts;

    /**
     * Written by passwordTextWatcher and read by passwordConfirmTextWatcher, so the confirm icon
     * reflects the last validity computed for the main password.
     */
    public boolean isPasswordValid = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated first so a view is returned even when the fragment has no activity yet; without
        // an activity the early return skips the wiring that needs one for adapters and country
        // names.
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        if(getActivity() == null) return rootView;
        scrollView = rootView.findViewById(R.id.scrollView);

        scCivility = rootView.findViewById(R.id.profile_sc_civility);
        // Civility choices come from a string array; index 0 is treated as "MRS" and any other
        // selection as "MR" when saving, and index 1 is the default until initView reads the
        // member.
        scCivility.init(Arrays.asList(getResources().getStringArray(R.array.civilities)), false);
        scCivility.setSelectedIndexes(Collections.singletonList(1));
        etFirstName = rootView.findViewById(R.id.profile_et_firstName);
        etLastName = rootView.findViewById(R.id.profile_et_lastname);
        etEmail = rootView.findViewById(R.id.profile_et_email);
        etEmailConfirm = rootView.findViewById(R.id.profile_et_email_confirm);
        layoutPassword = rootView.findViewById(R.id.layout_password);
        etPassword = rootView.findViewById(R.id.profile_et_password);
        etPasswordConfirm = rootView.findViewById(R.id.profile_et_password_confirm);
        etAddress = rootView.findViewById(R.id.profile_et_address);
        // Choosing a suggestion stores it on the member; the threshold of 3 matches the watcher,
        // which only asks for suggestions once at least 3 characters are typed.
        etAddress.setOnItemClickListener(onItemClickListener());
        etAddress.addTextChangedListener(addressTextWatcher);
        etAddress.setThreshold(3);
        etAddress.activateEditionMode(true);
        // Forwards touches to the clearable field's own handler without consuming them.
        etAddress.setOnTouchListener(onTouchListener());

        etCity = rootView.findViewById(R.id.profile_et_city);
        etPostCode = rootView.findViewById(R.id.profile_et_post_code);
        spinnerCountry = rootView.findViewById(R.id.profile_spinner_country);
        // Country names shown in the dropdown; initView and propertyChange later write a localized
        // name into the same field from an ISO code.
        List<String> countries = CountryCodes.getCountriesNames(getActivity());
        ArrayAdapter<String> adapterCountries = new ArrayAdapter<> (getActivity(), android.R.layout.simple_dropdown_item_1line, countries);
        spinnerCountry.setAdapter(adapterCountries);

        spinnerPhoneNumber = rootView.findViewById(R.id.bs_phone_code_mobile);
        // Phone country codes come from a string array resource; the spinner text, not the
        // selected index, is what fillMember reads.
        String[] countryPhoneCodes = getResources().getStringArray(R.array.phone_code);
        ArrayAdapter<String> phoneCodeSpinnerAdapter = new ArrayAdapter<> (getActivity(), android.R.layout.simple_dropdown_item_1line, countryPhoneCodes);
        spinnerPhoneNumber.setAdapter(phoneCodeSpinnerAdapter);

        etPhoneNumber = rootView.findViewById(R.id.profile_et_mobile);
        etDateOfBirth = rootView.findViewById(R.id.fidv_birthday);

        layoutIdDocument = rootView.findViewById(R.id.profile_layout_id_document);
        viewIdentityDocumentFile = rootView.findViewById(R.id.profile_id_document_file);

        layoutDrivingLicense = rootView.findViewById(R.id.profile_layout_driving_license);
        etDLDateObtained = rootView.findViewById(R.id.fidv_deliverance_date);
        etDLExpirationDate = rootView.findViewById(R.id.fidv_expiration_date);
        cbNoDLExpirationDate = rootView.findViewById(R.id.profile_cb_no_dl_expiration_date);
        etDLNumber = rootView.findViewById(R.id.profile_et_driving_licence);
        etDLCityOfDeliverance = rootView.findViewById(R.id.profile_et_driving_licence_deliverance_place);
        viewDrivingLicenseFileFront = rootView.findViewById(R.id.profile_driving_license_file_front);
        viewDrivingLicenseFileBack = rootView.findViewById(R.id.profile_driving_license_file_back);

        layoutCustomFields = rootView.findViewById(R.id.profile_layout_custom_fields);

        layoutPrivacyPolicy = rootView.findViewById(R.id.profile_layout_privacy_policy);
        layoutCGU = rootView.findViewById(R.id.profile_layout_cgu);

        cbCommercialOffers = rootView.findViewById(R.id.profile_commercial_offers_check_box);
        cbPrivacyPolicy = rootView.findViewById(R.id.profile_privacy_policy_check_box);
        cbCGU = rootView.findViewById(R.id.profile_cgu_check_box);

        tvLastName = rootView.findViewById(R.id.profile_tv_lastname);
        tvFirstName = rootView.findViewById(R.id.profile_tv_firstName);
        tvEmail = rootView.findViewById(R.id.profile_tv_email);
        tvEmailConfirm = rootView.findViewById(R.id.profile_tv_email_confirm);
        tvPassword = rootView.findViewById(R.id.profile_tv_password);
        tvPasswordConfirm = rootView.findViewById(R.id.profile_tv_password_confirm);
        tvPasswordRules = rootView.findViewById(R.id.profile_tv_password_rules);
        tvAddress = rootView.findViewById(R.id.profile_tv_address);
        tvCity = rootView.findViewById(R.id.profile_tv_city);
        tvPostCode = rootView.findViewById(R.id.profile_tv_post_code);
        tvCountry = rootView.findViewById(R.id.profile_tv_country);
        tvPhoneNumber = rootView.findViewById(R.id.profile_tv_mobile);
        tvBirthday = rootView.findViewById(R.id.profile_tv_birthday);
        tvDLDateOfDeliverance = rootView.findViewById(R.id.profile_tv_dl_deliverance_date);
        tvDLExpirationDate = rootView.findViewById(R.id.profile_tv_dl_expiration_date);
        tvDLCityOfDeliverance = rootView.findViewById(R.id.profile_tv_dl_deliverance_place);
        tvDLNumber = rootView.findViewById(R.id.profile_tv_driving_licence_number);

        ivPasswordValidation = rootView.findViewById(R.id.iv_password_validation);
        ivPasswordConfirmValidation = rootView.findViewById(R.id.iv_password_confirm_validation);

        layoutManagerEmail = rootView.findViewById(R.id.profile_layout_manager_email);
        tvManagerEmail = rootView.findViewById(R.id.profile_tv_manager_email);
        etManagerEmail = rootView.findViewById(R.id.profile_et_manager_email);

        // Ticking "no expiration date" hides the expiration picker, drops the required marker from
        // its label and clears any date so fillMember sends null; unticking restores picker and
        // marker.
        cbNoDLExpirationDate.setOnCheckedChangeListener((buttonView, isChecked) -> {
            etDLExpirationDate.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            tvDLExpirationDate.setText(isChecked ? getString(R.string.profile_expiration_date_title) : getString(R.string.profile_expiration_date_title) + mandatorySuffix);
            if (isChecked) {
                etDLExpirationDate.setEtDateText(null);
            }
        });

        // Must run once after the labels are found and before initView, since it appends the
        // marker to whatever text the label holds and a second call would add it twice.
        setLabelsTexts();

        btnSave = rootView.findViewById(R.id.profile_btn_save);
        btnSave.setOnClickListener( view -> saveProfile());

        // The terms URL comes from the session member's company; any failure, such as a missing
        // member or company or no app to open the link, is caught and printed, and the tracking
        // event is skipped because it follows startActivity.
        rootView.findViewById(R.id.profile_btn_download_cgu).setOnClickListener( view -> {
            try {
                String url = SessionData.getInstance().getMember().getCompany().getTermsOfSubscriptionUrl();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                trackViewRegistrationTermsEvent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Same flow as the terms button but with the company's privacy policy URL; both send the
        // same tracking event.
        rootView.findViewById(R.id.profile_btn_download_privacy_policy).setOnClickListener( view -> {
            try {
                String url = SessionData.getInstance().getMember().getCompany().getPrivacyPolicyUrl();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                trackViewRegistrationTermsEvent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Runs after every widget is found and listeners are attached, since initView writes into
        // all of them.
        initView();
        return rootView;
    }

    /**
     * Fills the form from a fresh copy of the session member and decides per member which sections
     * are visible, which fields are editable and which are validated. Can be called again to reset
     * the form; it removes any previous custom-fields view before adding a new one.
     */
    public void initView() {
        try {
            // Serializing then parsing gives a separate Member object, so edits made by the form
            // do not touch the session member until the server confirms; if that round trip
            // throws, the session object itself is used and edits write straight into it.
            currentMember = LoganSquare.parse(LoganSquare.serialize(SessionData.getInstance().getMember()), Member.class);
        } catch (Exception e) {
            currentMember = SessionData.getInstance().getMember();
        }

        // The password rules text is shown only while the password field has focus.
        etPassword.setOnFocusChangeListener((v, hasFocus) -> tvPasswordRules.setVisibility(hasFocus ? View.VISIBLE : View.GONE));

        etPassword.addTextChangedListener(passwordTextWatcher);
        etPasswordConfirm.addTextChangedListener(passwordConfirmTextWatcher);

        if(currentMember != null) {
            currentMember.setAddressChangeListener(this);
            // An empty or null id means the member was never saved, so the form behaves as a
            // sign-up form.
            isRegistrationMode = TextUtils.isEmpty(currentMember.getId());

            // Any civility other than exactly "MRS", including null, selects index 1.
            scCivility.setSelectedIndexes(Collections.singletonList((!"MRS".equals(currentMember.getCivility())) ? 1 : 0));

            etFirstName.setText(currentMember.getFirstName());
            etLastName.setText(currentMember.getLastName());

            etEmail.setText(currentMember.getLogin());
            tvEmailConfirm.setVisibility(isRegistrationMode ? View.VISIBLE : View.GONE);
            etEmailConfirm.setVisibility(isRegistrationMode ? View.VISIBLE : View.GONE);

            Address address = currentMember.getAddress();
            String addressStr = "";
            if(address != null) {
                addressStr = currentMember.getAddress().getFormattedAddress();

                etCity.setText(address.getCity());
                etPostCode.setText(address.getPostalCode());
                spinnerCountry.setText(address.getCountry());

                // Prefers the explicit country code; otherwise a two-letter country value is taken
                // as the ISO code, e.g. country "FR" with no code gives "FR", while a full country
                // name gives no code.
                String isoCountryCode = null;
                if (!TextUtils.isEmpty(address.getCountryCode())) {
                    isoCountryCode = address.getCountryCode();
                } else if (!TextUtils.isEmpty(address.getCountry()) && address.getCountry().length() == 2) {
                    isoCountryCode = address.getCountry();
                }
                // With an ISO code the country field is rewritten in the current locale and the
                // phone prefix is derived from it; the phone block below overrides that prefix
                // when the member already has a phone number.
                if (!TextUtils.isEmpty(isoCountryCode)) {
                    if (getActivity() != null) {
                        spinnerCountry.setText(CountryCodes.getCountryNameInCurrentLocale(getActivity(), isoCountryCode));
                    }
                    spinnerPhoneNumber.setText(CountryCodes.getPhoneCodeFromIsoCode(isoCountryCode));
                }
            }
            // Set after the address block so the field is emptied when the member has no address;
            // this text is what fillMember later compares with the stored formatted address.
            etAddress.setText(addressStr);

            if (currentMember.getPhoneNumber() != null) {
                spinnerPhoneNumber.setText(currentMember.getPhoneNumber().getCountryCode());
                // Spaces are stripped from the stored national number, e.g. "6 12 34 56 78" shows
                // as "612345678"; a null number leaves the field empty.
                etPhoneNumber.setText(currentMember.getPhoneNumber().getNationalNumber() != null ? currentMember.getPhoneNumber().getNationalNumber().replaceAll(" ", "") : null);
            } else {
                // With no stored phone, the prefix defaults to the device user's country code and
                // the number field is cleared.
                String countryCode = CountryCodes.getUserCountryPhoneCode(getContext());
                spinnerPhoneNumber.setText(countryCode);
                etPhoneNumber.setText(null);
            }

            LocalDate birthDate = currentMember.getBirthDate();
            if (birthDate != null) {
                etDateOfBirth.setDate(birthDate.getYear(), birthDate.getMonthOfYear(), birthDate.getDayOfMonth());
            } else {
                etDateOfBirth.setEtDateText(null);
            }
            // The latest selectable birth date is today minus 18 years, so the picker cannot
            // produce an age under 18.
            etDateOfBirth.setMaxDate(new LocalDate().minusYears(18).toDate().getTime());

            // The manager email section exists only for companies that send emails to a manager;
            // the same flag decides whether that field is validated.
            boolean displayManagerEmail = currentMember.getCompany() != null && currentMember.getCompany().isSendEmailsToManager();
            layoutManagerEmail.setVisibility(displayManagerEmail ? View.VISIBLE : View.GONE);
            if (displayManagerEmail) {
                etManagerEmail.setText(currentMember.getManagerEmail());
            }

            // Licence fields are cleared first so that a rerun of initView does not keep values
            // from an earlier member; only the registration branch below refills them.
            etDLDateObtained.setEtDateText(null);
            etDLExpirationDate.setEtDateText(null);
            etDLNumber.setText(null);
            etDLCityOfDeliverance.setText(null);

            boolean needDocumentFile = currentMember. getCompany() != null && currentMember.getCompany().isIdentityDocumentRequired();
            if (needDocumentFile) {
                layoutIdDocument.setVisibility(View.VISIBLE);
                // An already uploaded front file id lets the view show the remote image instead of
                // asking for a new one.
                String remoteFileId = currentMember.getIdentityDocument() != null && currentMember.getIdentityDocument().getFrontFile() != null ? currentMember.getIdentityDocument().getFrontFile().getFileId() : null;
                viewIdentityDocumentFile.init(String.format("%s%s", getString(R.string.profile_id_file), mandatorySuffix), remoteFileId, ProfileFragment.this, true);
            } else {
                layoutIdDocument.setVisibility(View.GONE);
            }

            // The licence section only ever appears during registration and only when the company
            // requires it; validateInput and fillMember compute the same condition and must stay
            // in step with this one.
            boolean needDrivingLicense = isRegistrationMode && currentMember.getCompany() != null && currentMember.getCompany().isDrivingLicenceRequired();
            String remoteFrontFileId = null;
            String remoteBackFileId = null;
            if (needDrivingLicense) {
                layoutDrivingLicense.setVisibility(View.VISIBLE);

                DrivingLicence drivingLicense = currentMember.getDrivingLicence();

                // Reset to unchecked before reading the licence; a licence without an expiration
                // date then ticks the box, which marks it as having no expiration.
                cbNoDLExpirationDate.setChecked(false);
                if (drivingLicense != null) {
                    LocalDate localDate = drivingLicense.getDeliveranceDate();
                    if (localDate != null) {
                        etDLDateObtained.setDate(localDate.getYear(), localDate.getMonthOfYear(), localDate.getDayOfMonth());
                    }
                    localDate = drivingLicense.getExpirationDate();
                    if (localDate != null) {
                        etDLExpirationDate.setDate(localDate.getYear(), localDate.getMonthOfYear(), localDate.getDayOfMonth());
                        cbNoDLExpirationDate.setChecked(false);
                    } else {
                        etDLExpirationDate.setEtDateText(null);
                        cbNoDLExpirationDate.setChecked(true);
                    }
                    etDLNumber.setText(drivingLicense.getLicenceNumber());
                    etDLCityOfDeliverance.setText(drivingLicense.getCityDeliverance());
                }
                // Visibility and label are synced explicitly because setChecked does not notify
                // the listener when the state does not change, e.g. when the box was already
                // unchecked.
                etDLExpirationDate.setVisibility(cbNoDLExpirationDate.isChecked() ? View.GONE : View.VISIBLE);
                tvDLExpirationDate.setText(cbNoDLExpirationDate.isChecked() ? getString(R.string.profile_expiration_date_title) : getString(R.string.profile_expiration_date_title) + mandatorySuffix);

                if (drivingLicense != null) {
                    DocumentFile frontFile = drivingLicense.getFrontFile();
                    DocumentFile backFile = drivingLicense.getBackFile();
                    remoteFrontFileId = frontFile != null ? frontFile.getFileId() : null;
                    remoteBackFileId = backFile != null ? backFile.getFileId() : null;
                }
                viewDrivingLicenseFileFront.init(String.format("%s%s", getString(R.string.profile_driving_licence_file_front), mandatorySuffix), remoteFrontFileId, ProfileFragment.this, true);
                viewDrivingLicenseFileBack.init(String.format("%s%s", getString(R.string.profile_driving_licence_file_back), mandatorySuffix), remoteBackFileId, ProfileFragment.this, true);
            } else {
                layoutDrivingLicense.setVisibility(View.GONE);
            }

            // Obtained date cannot be in the future and expiration date cannot be in the past,
            // both measured from now.
            etDLDateObtained.setMaxDate(Calendar.getInstance().getTimeInMillis());
            etDLExpirationDate.setMinDate(Calendar.getInstance().getTimeInMillis());

            // Hidden and emptied first so repeated calls never stack several custom-fields views
            // in the layout.
            layoutCustomFields.setVisibility(View.GONE);
            if (customFieldsView != null) {
                layoutCustomFields.removeView(customFieldsView);
                customFieldsView = null;
            }
            ArrayList<CompanyCustomField> customFields = SessionData.getInstance().getSubscriptionCustomFields();
            boolean hasCustomFieldsDisplayed = false;
            // The section shows only if at least one field is visible and has a non-empty
            // localized label; the full list is still passed to the view.
            if (customFields != null && customFields.size() > 0) {
                for (CompanyCustomField field : customFields) {
                    if (field.isVisible() && !TextUtils.isEmpty(field.getLocalizedLabel())) {
                        hasCustomFieldsDisplayed = true;
                        break;
                    }
                }
            }
            if (hasCustomFieldsDisplayed) {
                customFieldsView = new MemberCustomFieldsView(getContext());
                int defaultPadding = getResources().getDimensionPixelSize(R.dimen.padding_medium);
                int smallPadding = getResources().getDimensionPixelSize(R.dimen.padding_small);
                customFieldsView.setPadding(defaultPadding+smallPadding, 0, defaultPadding+smallPadding, 0);
                customFieldsView.init(customFields, currentMember.getMemberCustomValues(), this);
                layoutCustomFields.addView(customFieldsView);
                layoutCustomFields.setVisibility(View.VISIBLE);
                customFieldsView.setEnabled(true);
            }

            cbCommercialOffers.setChecked(currentMember.isCommercialOffers());

            editTexts = new ArrayList<>();
            // Approved members only have contact details validated, e.g. address, city, post code,
            // country, phone and possibly manager email; identity and licence fields are neither
            // checked nor editable.
            if (currentMember.isApproved()) {
                editTexts.add(etAddress);
                editTexts.add(etCity);
                editTexts.add(etPostCode);
                editTexts.add(spinnerCountry);
                editTexts.add(etPhoneNumber);
                if (displayManagerEmail) {
                    editTexts.add(etManagerEmail);
                }
            } else {
                editTexts.add(etLastName);
                editTexts.add(etFirstName);
                if (isRegistrationMode) {
                    // Email and confirmation have copy-paste blocked so the confirmation must be
                    // typed; the confirm password field is not listed because validatePassword
                    // checks it together with the password.
                    editTexts.add(etEmail);
                    ValidatorHelper.preventCopyPaste(etEmail);
                    editTexts.add(etEmailConfirm);
                    ValidatorHelper.preventCopyPaste(etEmailConfirm);
                    editTexts.add(etPassword);
                }
                editTexts.add(etAddress);
                editTexts.add(etCity);
                editTexts.add(etPostCode);
                editTexts.add(spinnerCountry);
                editTexts.add(etPhoneNumber);
                editTexts.add(etDateOfBirth.getEtDate());
                if (displayManagerEmail) {
                    editTexts.add(etManagerEmail);
                }
                if (needDrivingLicense) {
                    // The date views contribute their inner text fields, which validateInput
                    // compares by identity to give the expiration date its special rule.
                    editTexts.add(etDLDateObtained.getEtDate());
                    editTexts.add(etDLExpirationDate.getEtDate());
                    editTexts.add(etDLNumber);
                    editTexts.add(etDLCityOfDeliverance);
                }
            }

            // Identity fields lock once the member is approved, login and password only accept
            // input during registration, and phone and manager email always stay editable.
            setEditable(scCivility, !currentMember.isApproved());
            setEditable(etFirstName, !currentMember.isApproved());
            setEditable(etLastName, !currentMember.isApproved());
            setEditable(etEmail, isRegistrationMode);
            setEditable(etEmailConfirm, isRegistrationMode);
            setEditable(etPassword, isRegistrationMode);
            setEditable(etPasswordConfirm, isRegistrationMode);
            setEditable(etPhoneNumber, true);
            setEditable(etDateOfBirth, !currentMember.isApproved());
            setEditable(etManagerEmail, true);
            setEditable(etDLDateObtained, !currentMember.isApproved());
            setEditable(cbNoDLExpirationDate, !currentMember.isApproved());
            setEditable(etDLExpirationDate, !currentMember.isApproved());
            setEditable(etDLNumber, !currentMember.isApproved());
            setEditable(etDLCityOfDeliverance, !currentMember.isApproved());
        }

        // isRegistrationMode stays false when there is no member, so the && short-circuits before
        // currentMember is read in the privacy policy check.
        layoutPassword.setVisibility(isRegistrationMode ? View.VISIBLE  : View.GONE);
        // The privacy policy block appears only in registration and only when the company has a
        // non-empty policy URL; validateInput requires its checkbox only while it is visible.
        boolean displayPrivacyPolicy = isRegistrationMode && currentMember.getCompany() != null && !TextUtils.isEmpty(currentMember.getCompany().getPrivacyPolicyUrl());
        layoutPrivacyPolicy.setVisibility(displayPrivacyPolicy ? View.VISIBLE  : View.GONE);
        layoutCGU.setVisibility(isRegistrationMode ? View.VISIBLE  : View.GONE);
        btnSave.setText(isRegistrationMode ? R.string.register_button_sign_up : R.string.profile_button_save);

        // Focus goes to the root view so no field opens the keyboard as soon as the form is shown.
        rootView.requestFocus();
    }

    /**
     * Takes the tapped suggestion from the address adapter and stores it on the member. The member
     * was given this fragment as its address listener in initView, and propertyChange fills city,
     * post code and country on "address" events.
     */
    private AdapterView.OnItemClickListener onItemClickListener() {
        return (parent, view, position, id) -> {
            ListAddressAdapter listAddressAdapter = (ListAddressAdapter) etAddress.getAdapter();
            Address address = (Address) listAddressAdapter.getItem(position);
            currentMember.setAddress(address);
            etAddress.dismissDropDown();
            hideKeyboard(etAddress);
        };
    }

    /**
     * Returns false so the touch is not consumed and the field still gets its normal focus and
     * cursor handling after the clear logic runs.
     */
    private View.OnTouchListener onTouchListener() {
        return (view, motionEvent) -> {
            etAddress.onTouch(view, motionEvent);
            return false;
        };
    }

    public TextWatcher addressTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable s) {
            // Suggestions are loaded only once the text reaches 3 characters, e.g. "Ru" does
            // nothing and "Rue" starts a lookup.
            if (s.length() > 0 && etAddress.getText().toString().length() >= 3) {
                loadAddressSuggestions(etAddress);
            }
        }
    };

    /**
     * Nothing is sent unless validation passes; custom values are put on the member first because
     * fillMember looks through them for files still to upload.
     */
    private void saveProfile() {
        if (validateInput()) {
            currentMember.setMemberCustomValues(customFieldsView != null ? customFieldsView.getCustomFieldValues() : null);
            fillMember(new ApiService.ApiResult<Member>() {
                @Override
                public void success(Member result) {
                    // Reached once every pending file is uploaded and the member is filled; the
                    // progress bar is shown again here in case a path hid it.
                    ApiService service = ApiService.getInstance(getActivity());
                    if (progressBarContainer != null) {
                        progressBarContainer.showProgressBar();
                    }
                    ApiService.ApiResult<Member> memberCallback = new ApiService.ApiResult<Member>() {
                        // On success the server's member replaces the session member. Registration
                        // stores the login as the last used one and tells the host the step is
                        // done; an edit shows a toast and closes the activity.
                        @Override public void success(Member member) {
                            if (!isRegistrationMode) trackUpdateProfileEvent(true);
                            SessionData.getInstance().setMember(member);
                            if (progressBarContainer != null) {
                                progressBarContainer.hideProgressBar();
                            }
                            if (isRegistrationMode) {
                                PreferenceHelper.getInstance().setLastLogin(member.getLogin());
                                if(registrationStepsListener  != null) {
                                    registrationStepsListener.onRegistrationSuccessful();
                                }
                                trackRegisterEvent(true);
                            } else if(getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.profile_save_success), Toast.LENGTH_SHORT).show();
                                getActivity().finish();
                            }
                        }

                        @Override public void error(Error err) {
                            if (progressBarContainer != null) {
                                progressBarContainer.hideProgressBar();
                            }

                            // The server error is shown to the user and the failure is tracked as
                            // either register or update, matching the request sent.
                            ErrorHelper.showErrorMessage(getContext(), err);
                            if (isRegistrationMode) {
                                trackRegisterEvent(false);
                            } else {
                                trackUpdateProfileEvent(false);
                            }
                        }
                    };
                    // The same callback serves both calls; only the endpoint differs by mode.
                    if (isRegistrationMode) {
                        service.registerMember(currentMember, memberCallback);
                    } else {
                        service.updateMember(currentMember, memberCallback);
                    }
                }

                // Each upload failure inside fillMember already hides the progress bar and shows a
                // toast before calling this.
                @Override public void error(Error error) { }
            });
        }
    }

    // Uploads pending files one at a time, calling itself again after each upload, then copies the form into the member
    private void fillMember(ApiService.ApiResult<Member> callback) {
        ApiService service = ApiService.getInstance(getActivity());
        if (progressBarContainer != null) {
            progressBarContainer.showProgressBar();
        }
        // A file is uploaded only when the view has a local path but no remote id yet, so images
        // already on the server are not sent again.
        if (currentMember.getCompany() != null && currentMember.getCompany().isIdentityDocumentRequired() && TextUtils.isEmpty(viewIdentityDocumentFile.getRemoteFileId()) && !TextUtils.isEmpty(viewIdentityDocumentFile.getLocalFilePath())) {
            service.uploadImageFile(viewIdentityDocumentFile.getLocalFilePath(), new ApiService.ApiResult<File>() {
                @Override
                public void success(File result) {
                    if (currentMember.getIdentityDocument() == null) {
                        currentMember.setIdentityDocument(new Document());
                    }
                    DocumentFile doc = new DocumentFile();
                    doc.setFileId(result.getId());
                    doc.setType(DocumentFileType.FRONT);
                    currentMember.getIdentityDocument().setFrontFile(doc);
                    // The view gets the new id before recursing; the recursion moves past this
                    // branch only once the view reports a remote id or no longer has a local path.
                    viewIdentityDocumentFile.didChangeImage(result.getId());
                    fillMember(callback);
                }
                @Override
                public void error(Error error) {
                    if (progressBarContainer != null) {
                        progressBarContainer.hideProgressBar();
                    }
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.profile_error_send_api), Toast.LENGTH_SHORT).show();
                    }
                    callback.error(error);
                }
            });
        } else {
            // Same condition as in initView and validateInput; outside registration the licence
            // images and fields are never uploaded or written.
            boolean needDrivingLicense = isRegistrationMode && currentMember.getCompany() != null && currentMember.getCompany().isDrivingLicenceRequired();
            if (needDrivingLicense && TextUtils.isEmpty(viewDrivingLicenseFileFront.getRemoteFileId()) && !TextUtils.isEmpty(viewDrivingLicenseFileFront.getLocalFilePath())) {
                service.uploadImageFile(viewDrivingLicenseFileFront.getLocalFilePath(), new ApiService.ApiResult<File>() {
                    @Override
                    public void success(File result) {
                        if (currentMember.getDrivingLicence() == null) {
                            currentMember.setDrivingLicence(new DrivingLicence());
                        }
                        DocumentFile doc = new DocumentFile();
                        doc.setType(DocumentFileType.FRONT);
                        doc.setFileId(result.getId());
                        currentMember.getDrivingLicence().setFrontFile(doc);
                        viewDrivingLicenseFileFront.didChangeImage(result.getId());
                        fillMember(callback);
                    }
                    @Override
                    public void error(Error error) {
                        if (progressBarContainer != null) {
                            progressBarContainer.hideProgressBar();
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getString(R.string.profile_error_send_api), Toast.LENGTH_SHORT).show();
                        }
                        callback.error(error);
                    }
                });
            } else {
                if (needDrivingLicense && TextUtils.isEmpty(viewDrivingLicenseFileBack.getRemoteFileId()) && !TextUtils.isEmpty(viewDrivingLicenseFileBack.getLocalFilePath())) {
                    service.uploadImageFile(viewDrivingLicenseFileBack.getLocalFilePath(), new ApiService.ApiResult<File>() {
                        @Override
                        public void success(File result) {
                            if (currentMember.getDrivingLicence() == null) {
                                currentMember.setDrivingLicence(new DrivingLicence());
                            }
                            DocumentFile doc = new DocumentFile();
                            // The back side is tagged BACK and stored as the licence's back file,
                            // while the front branch above uses FRONT and the front slot.
                            doc.setType(DocumentFileType.BACK);
                            doc.setFileId(result.getId());
                            currentMember.getDrivingLicence().setBackFile(doc);
                            viewDrivingLicenseFileBack.didChangeImage(result.getId());
                            fillMember(callback);
                        }
                        @Override
                        public void error(Error error) {
                            if (progressBarContainer != null) {
                                progressBarContainer.hideProgressBar();
                            }
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.profile_error_send_api), Toast.LENGTH_SHORT).show();
                            }
                            callback.error(error);
                        }
                    });
                } else {
                    MemberCustomFieldValue fileCustomField = getFirstNotUploadedCustomFieldFile();
                    if (fileCustomField != null) {
                        service.uploadImageFile(fileCustomField.getLocalFilePath(), new ApiService.ApiResult<File>() {
                            @Override
                            public void success(File result) {
                                // Clearing the local path and storing the server id as the value
                                // means getFirstNotUploadedCustomFieldFile skips this entry on the
                                // next pass, so each file goes up once.
                                fileCustomField.setLocalFilePath(null);
                                fileCustomField.setValue(result.getId());
                                fillMember(callback);
                            }
                            @Override
                            public void error(Error error) {
                                if (progressBarContainer != null) {
                                    progressBarContainer.hideProgressBar();
                                }
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.profile_error_send_api), Toast.LENGTH_SHORT).show();
                                }
                                callback.error(error);
                            }
                        });
                    } else {
                        // Index 0 selected means "MRS"; anything else is saved as "MR".
                        currentMember.setCivility(scCivility.getSelectedIndexes().contains(0) ? "MRS" : "MR");
                        currentMember.setLastName(etLastName.getText().toString().trim());
                        currentMember.setFirstName(etFirstName.getText().toString().trim());

                        // Login and password are only written in registration mode, which matches
                        // their fields being editable only then.
                        if (isRegistrationMode) {
                            currentMember.setLogin(etEmail.getText().toString().trim());
                            currentMember.setPassword(etPassword.getText().toString().trim());
                        }

                        Address address = currentMember.getAddress();
                        // The existing address, with any extra data from a picked suggestion, is
                        // kept only while the field still shows its exact formatted text; an
                        // edited text starts a new Address holding just the typed values.
                        if (address == null || !Objects.equals(address.getFormattedAddress(), etAddress.getText().toString().trim())) {
                            address = new Address();
                        }
                        address.setFormattedAddress(etAddress.getText().toString().trim());
                        address.setCity(etCity.getText().toString().trim());
                        address.setPostalCode(etPostCode.getText().toString().trim());
                        // The country is saved as the displayed name, which may be localized, and
                        // it is not trimmed, unlike the other fields.
                        address.setCountry(spinnerCountry.getText().toString());
                        currentMember.setAddress(address);

                        // A new PhoneNumber is always built from the prefix spinner and the number
                        // field, replacing the stored one.
                        PhoneNumber phone = new PhoneNumber();
                        phone.setNationalNumber(etPhoneNumber.getText().toString().trim());
                        phone.setCountryCode(spinnerPhoneNumber.getText().toString().trim());
                        currentMember.setPhoneNumber(phone);

                        // A birth date is only written when one is chosen; clearing the picker
                        // keeps the member's previous date.
                        if (etDateOfBirth.getSelectedDate() != null) {
                            currentMember.setBirthDate(LocalDate.fromDateFields(etDateOfBirth.getSelectedDate().toDate()));
                        }

                        // Taken from the field whether or not its layout is shown; when hidden it
                        // holds whatever initView left in it.
                        currentMember.setManagerEmail(etManagerEmail.getText().toString().trim());

                        if (needDrivingLicense) {
                            DrivingLicence drivingLicence = currentMember.getDrivingLicence();
                            if (drivingLicence == null) {
                                drivingLicence = new DrivingLicence();
                            }
                            if (etDLDateObtained.getSelectedDate() != null) {
                                drivingLicence.setDeliveranceDate(LocalDate.fromDateFields(etDLDateObtained.getSelectedDate().toDate()));
                            }
                            // A missing expiration date is written as null so the "no expiration"
                            // choice reaches the server.
                            if (etDLExpirationDate.getSelectedDate() != null) {
                                drivingLicence.setExpirationDate(LocalDate.fromDateFields(etDLExpirationDate.getSelectedDate().toDate()));
                            } else {
                                drivingLicence.setExpirationDate(null);
                            }
                            drivingLicence.setLicenceNumber(etDLNumber.getText().toString().trim());
                            drivingLicence.setCityDeliverance(etDLCityOfDeliverance.getText().toString().trim());
                            currentMember.setDrivingLicence(drivingLicence);
                        }

                        currentMember.setCommercialOffers(cbCommercialOffers.isChecked());

                        // Brazilian Portuguese keeps its full tag and any other locale keeps only
                        // the language, e.g. "fr-FR" is saved as "fr"; with no locale the member's
                        // own is kept, or "en" if it has none.
                        Locale locale = getCurrentLocale();
                        if (locale != null && !TextUtils.isEmpty(locale.getLanguage())) {
                            if (Objects.equals("pt-BR", locale.toLanguageTag())) {
                                currentMember.setLocale(locale.toLanguageTag());
                            } else {
                                currentMember.setLocale(locale.getLanguage());
                            }
                        } else if (TextUtils.isEmpty(currentMember.getLocale())) {
                            currentMember.setLocale("en");
                        }

                        // Hands the filled member to saveProfile's callback, which sends it.
                        callback.success(currentMember);
                    }
                }
            }
        }
    }

    /**
     * Returns the first custom value that still has a local file but no value, or null when none
     * remain or the member has no custom values.
     */
    private MemberCustomFieldValue getFirstNotUploadedCustomFieldFile() {
        if (currentMember.getMemberCustomValues() != null) {
            for (MemberCustomFieldValue value : currentMember.getMemberCustomValues()) {
                if (TextUtils.isEmpty(value.getValue()) && !TextUtils.isEmpty(value.getLocalFilePath())) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Checks every listed field and every required file, checkbox and custom field, marking all
     * failures rather than stopping at the first. Returns true only if all checks pass; otherwise
     * it scrolls to the first failing view in check order.
     */
    private boolean validateInput() {
        View focusedView = null;
        boolean isOK = true;
        for (EditText editText : editTexts) {
            // The password is validated together with its confirmation, and both status icons are
            // cleared so the validator's error marks replace them.
            if (editText == etPassword) {
                ivPasswordValidation.setImageResource(0);
                ivPasswordConfirmValidation.setImageResource(0);
                if (!ValidatorHelper.validatePassword(getContext(), etPassword, etPasswordConfirm)) {
                    isOK = false;
                    if (focusedView == null) {
                        focusedView = editText;
                    }
                }
            } else if (editText == etDLExpirationDate.getEtDate()) {
                if (!cbNoDLExpirationDate.isChecked() && !ValidatorHelper.verifyEditTextForm(editText, getContext())) {
                    isOK = false;
                    if (focusedView == null) {
                        focusedView = editText;
                    }
                }
            } else if (!ValidatorHelper.verifyEditTextForm(editText, getContext())) {
                isOK = false;
                if (focusedView == null) {
                    focusedView = editText;
                }
            } else if (editText == etEmailConfirm) {
                etEmailConfirm.setError(null);
                if (!Objects.equals(etEmailConfirm.getText().toString().trim(), etEmail.getText().toString().trim())) {
                    etEmailConfirm.setError(getString(R.string.profile_input_error_email_confirm), ValidatorHelper.getErrorDrawable(getContext()));
                    isOK = false;
                    if (focusedView == null) {
                        focusedView = editText;
                    }
                }
            }
        }

        // The phone is validated from the prefix and number together, apart from the field loop;
        // its failure adds a toast further down.
        boolean isPhoneNumberOK = ValidatorHelper.validatePhoneNumber(spinnerPhoneNumber.getText().toString(), etPhoneNumber.getText().toString());
        if (!isPhoneNumberOK && focusedView == null) {
            focusedView = etPhoneNumber;
        }

        boolean needDocumentFile = currentMember.getCompany() != null && currentMember.getCompany().isIdentityDocumentRequired();
        boolean isIdentityDocOK = true;
        if (needDocumentFile) {
            isIdentityDocOK = viewIdentityDocumentFile.verifyInput();
        }
        if (!isIdentityDocOK && focusedView == null) {
            focusedView = layoutIdDocument;
        }

        boolean needDrivingLicense = isRegistrationMode && currentMember.getCompany() != null && currentMember.getCompany().isDrivingLicenceRequired();
        boolean isDrivingLicenseFrontOK = true;
        if (needDrivingLicense) {
            isDrivingLicenseFrontOK = viewDrivingLicenseFileFront.verifyInput();
        }
        if (!isDrivingLicenseFrontOK && focusedView == null) {
            focusedView = viewDrivingLicenseFileFront;
        }
        boolean isDrivingLicenseBackOK = true;
        if (needDrivingLicense) {
            isDrivingLicenseBackOK = viewDrivingLicenseFileBack.verifyInput();
        }
        if (!isDrivingLicenseBackOK && focusedView == null) {
            focusedView = viewDrivingLicenseFileBack;
        }
        boolean areCustomFieldsOK = true;
        if (customFieldsView != null) {
            areCustomFieldsOK = customFieldsView.verifyInput();
        }
        if (!areCustomFieldsOK && focusedView == null) {
            focusedView = customFieldsView;
        }

        boolean arePrivacyPolicyAccepted = true;
        // Only enforced while the privacy block is visible, which needs registration mode and a
        // policy URL; an unticked box is turned red.
        if (isRegistrationMode && layoutPrivacyPolicy.getVisibility() == View.VISIBLE && !cbPrivacyPolicy.isChecked()) {
            if (focusedView == null) {
                focusedView = cbPrivacyPolicy;
            }
            cbPrivacyPolicy.setTextColor(getResources().getColor(R.color.red));
            arePrivacyPolicyAccepted = false;
        } else {
            cbPrivacyPolicy.setTextColor(ThemeUtils.getColorFromAttribute(cbPrivacyPolicy.getContext(), R.attr.glide_default_text_color));
        }
        // Re-attached on each validation; ticking the box restores the default text colour without
        // waiting for the next save.
        cbPrivacyPolicy.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                buttonView.setTextColor(ThemeUtils.getColorFromAttribute(buttonView.getContext(), R.attr.glide_default_text_color));
            }
        });
        boolean areCGUOK = true;
        // The terms box is required in every registration, whatever the privacy block state.
        if (isRegistrationMode && !cbCGU.isChecked()) {
            focusedView = focusedView != null ? focusedView : cbCGU;
            cbCGU.setTextColor(getResources().getColor(R.color.red));
            areCGUOK = false;
        } else {
            cbCGU.setTextColor(ThemeUtils.getColorFromAttribute(cbCGU.getContext(), R.attr.glide_default_text_color));
        }
        cbCGU.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                buttonView.setTextColor(ThemeUtils.getColorFromAttribute(buttonView.getContext(), R.attr.glide_default_text_color));
            }
        });

        if (arePrivacyPolicyAccepted && areCGUOK && isOK && isPhoneNumberOK && areCustomFieldsOK && isIdentityDocOK && isDrivingLicenseFrontOK && isDrivingLicenseBackOK) return true;

        if (!isPhoneNumberOK) {
            Toast.makeText(getActivity(), Objects.requireNonNull(getActivity()).getResources().getString(R.string.profile_error_phone_number), Toast.LENGTH_SHORT).show();
        }
        if (focusedView != null) {
            // Converts the failing view's bounds into scroll view coordinates and scrolls so its
            // label stays in view, e.g. top 900 with a 48 px label height scrolls to 852; the
            // scroll never goes below 0.
            Rect view = new Rect();
            focusedView.getDrawingRect(view);
            scrollView.offsetDescendantRectToMyCoords(focusedView, view);
            scrollView.smoothScrollTo(0, Math.max(0, view.top - getResources().getDimensionPixelSize(R.dimen.edit_text_label_height)));
        }
        return false;
    }

    /**
     * Recomputes password validity on each edit and updates both icons; the confirm icon stays
     * empty until the confirmation has text, then is green only if the password is valid and both
     * match.
     */
    public TextWatcher passwordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable s) {
            // Any error left by validateInput is cleared as soon as the user edits the password.
            etPassword.setError(null, null);
            etPasswordConfirm.setError(null, null);
            isPasswordValid = ValidatorHelper.validatePassword(s.toString());
            int drawableId = isPasswordValid ? R.drawable.ic_check_circle_green_24dp : R.drawable.ic_error_red_24dp;
            ivPasswordValidation.setImageResource(drawableId);

            drawableId = 0;
            if (etPasswordConfirm.getText().toString().length() > 0) {
                drawableId = isPasswordValid && Objects.equals(etPasswordConfirm.getText().toString(), etPassword.getText().toString()) ? R.drawable.ic_check_circle_green_24dp : R.drawable.ic_error_red_24dp;
            }
            ivPasswordConfirmValidation.setImageResource(drawableId);
        }
    };
    /**
     * Depends on isPasswordValid from the password watcher, so a matching confirmation of an
     * invalid password still shows the error icon.
     */
    public TextWatcher passwordConfirmTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            etPasswordConfirm.setError(null, null);
            int drawableId = isPasswordValid && Objects.equals(etPasswordConfirm.getText().toString(), etPassword.getText().toString()) ? R.drawable.ic_check_circle_green_24dp : R.drawable.ic_error_red_24dp;
            ivPasswordConfirmValidation.setImageResource(drawableId);
        }
    };

    /**
     * Applies editability by widget type; text fields also turn grey when locked. Types not
     * matched by any branch are left unchanged.
     */
    private void setEditable(View v, boolean isEditable) {
        if (v instanceof EditText) {
            EditText text = (EditText) v;
            // Clickable, focusable, enabled and cursor are all switched, so a locked field can
            // neither be focused nor show the keyboard.
            text.setClickable(isEditable);
            text.setFocusableInTouchMode(isEditable);
            text.setFocusable(isEditable);
            text.setEnabled(isEditable);
            text.setCursorVisible(isEditable);
            text.setTextColor(isEditable ? ThemeUtils.getColorFromAttribute(Objects.requireNonNull(getContext()), R.attr.glide_default_text_color) : Color.GRAY);
        } else if (v instanceof FormInputDateView) {
            FormInputDateView view = (FormInputDateView) v;
            view.setEditable(isEditable);
            view.getEtDate().setTextColor(isEditable ? ThemeUtils.getColorFromAttribute(Objects.requireNonNull(getContext()), R.attr.glide_default_text_color) : Color.GRAY);
        } else if (v instanceof SegmentedControl) {
            v.setEnabled(isEditable);
        } else if (v instanceof CheckBox) {
            v.setEnabled(isEditable);
        }
    }

    /**
     * Appends the required marker to each static label; the expiration-date label is left out
     * because its marker depends on the checkbox.
     */
    private void setLabelsTexts() {
        tvLastName.setText(String.format("%s%s", tvLastName.getText(), mandatorySuffix));
        tvFirstName.setText(String.format("%s%s", tvFirstName.getText(), mandatorySuffix));
        tvEmail.setText(String.format("%s%s", tvEmail.getText(), mandatorySuffix));
        tvEmailConfirm.setText(String.format("%s%s", tvEmailConfirm.getText(), mandatorySuffix));
        tvPassword.setText(String.format("%s%s", tvPassword.getText(), mandatorySuffix));
        tvPasswordConfirm.setText(String.format("%s%s", tvPasswordConfirm.getText(), mandatorySuffix));
        tvAddress.setText(String.format("%s%s", tvAddress.getText(), mandatorySuffix));
        tvCity.setText(String.format("%s%s", tvCity.getText(), mandatorySuffix));
        tvPostCode.setText(String.format("%s%s", tvPostCode.getText(), mandatorySuffix));
        tvCountry.setText(String.format("%s%s", tvCountry.getText(), mandatorySuffix));
        tvPhoneNumber.setText(String.format("%s%s", tvPhoneNumber.getText(), mandatorySuffix));
        tvBirthday.setText(String.format("%s%s", tvBirthday.getText(), mandatorySuffix));

        tvManagerEmail.setText(String.format("%s%s", tvManagerEmail.getText(), mandatorySuffix));

        tvDLDateOfDeliverance.setText(String.format("%s%s", tvDLDateOfDeliverance.getText(), mandatorySuffix));
        tvDLNumber.setText(String.format("%s%s", tvDLNumber.getText(), mandatorySuffix));
        tvDLCityOfDeliverance.setText(String.format("%s%s", tvDLCityOfDeliverance.getText(), mandatorySuffix));
    }

    /**
     * Tracks the registration result with the outcome as the label, "true" or "false".
     */
    private void trackRegisterEvent(boolean success) {
        Bundle bundle = new Bundle();
        bundle.putString("eventCategory", "Member");
        bundle.putString("eventAction", "Register");
        bundle.putString("eventLabel", String.valueOf(success));
        TrackingUtils.trackEvent(bundle);
    }

    private void trackViewRegistrationTermsEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("eventCategory", "Member");
        bundle.putString("eventAction", "ViewRegistrationTermsAndConditions");
        TrackingUtils.trackEvent(bundle);
    }

    /**
     * Also records the member's validation status when a member is loaded.
     */
    private void trackUpdateProfileEvent(boolean success) {
        Bundle bundle = new Bundle();
        bundle.putString("eventCategory", "Profile");
        bundle.putString("eventAction", "UpdateProfile");
        bundle.putString("eventLabel", String.valueOf(success));
        if (currentMember != null) {
            bundle.putString("profileValidationStatus", currentMember.getStatus());
        }
        TrackingUtils.trackEvent(bundle);
    }

    /**
     * Each host role is picked up only if the activity or context implements it, so the fragment
     * also works under hosts that provide neither.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof ProgressBarContainer)
            progressBarContainer = (ProgressBarContainer) getActivity();
        if(context instanceof  OnRegistrationStepsListener) {
            registrationStepsListener = (OnRegistrationStepsListener) context;
        }
    }

    /**
     * Both host references are dropped before detaching, so callbacks that arrive later see null
     * and skip them.
     */
    @Override
    public void onDetach() {
        progressBarContainer = null;
        registrationStepsListener = null;
        super.onDetach();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A viewer result only matters when the image was deleted; a custom-field view is given
        // null as its new image, a plain file view is told the image was deleted.
        if (requestCode == VIEW_IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("ImageDeleted", false)) {
                if (lastEditedFileCustomFieldInputView != null) {
                    lastEditedFileCustomFieldInputView.didChangeImage(null);
                } else if (lastEditedFileInputView != null) {
                    lastEditedFileInputView.didDeleteImage();
                }
            }
        } else {
            // Any other request code is handed to the image picker library, which calls back with
            // the picked images, a cancel or an error.
            EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {
                @Override
                public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                    e.printStackTrace();
                }

                @Override
                public void onCanceled(EasyImage.ImageSource source, int type) {
                    // A cancelled camera capture may leave a photo file behind, so it is deleted.
                    if (source == EasyImage.ImageSource.CAMERA) {
                        java.io.File photoFile = EasyImage.lastlyTakenButCanceledPhoto(Objects.requireNonNull(getActivity()));
                        if (photoFile != null) photoFile.delete();
                    }
                }

                @Override
                public void onImagesPicked(@NonNull List<java.io.File> imageFiles, EasyImage.ImageSource source, int type) {
                    // Only the first picked image is used; it is resized before being given to
                    // whichever view started the pick, and a resize failure is printed and leaves
                    // the view unchanged.
                    if (imageFiles.size() > 0) {
                        try {
                            java.io.File originalImage = imageFiles.get(0);
                            java.io.File resizedImage = ImageUtils.resizeImageFileToStandardSize(Objects.requireNonNull(getContext()), originalImage);
                            if (lastEditedFileCustomFieldInputView != null) {
                                lastEditedFileCustomFieldInputView.didChangeImage(resizedImage);
                            } else if (lastEditedFileInputView != null) {
                                lastEditedFileInputView.didChangeImage(resizedImage);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    // FileCustomFieldInputView.FileCustomFieldInputViewInteractionsListener
    @Override
    public void onPickImage(FileCustomFieldInputView view) {
        // Records this custom-field view as the target and clears the other target so
        // onActivityResult delivers the image to exactly one view.
        lastEditedFileCustomFieldInputView = view;
        lastEditedFileInputView = null;
        takePicture();
    }

    /**
     * Returns true only when camera and storage permissions are both granted; otherwise it
     * requests the missing ones and returns false, so this call opens no picker.
     */
    private boolean askForCameraPermission() {
        List<String> permissionsNeeded = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), CAMERA) != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(CAMERA);
        if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(WRITE_EXTERNAL_STORAGE);
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), permissionsNeeded.toArray(new String[0]), CAMERA_PERMISSIONS_CODE);
        }
        return permissionsNeeded.isEmpty();
    }

    public void takePicture() {
        if (askForCameraPermission()) {
            // Single selection is set before opening the chooser, matching onImagesPicked, which
            // uses only the first file.
            EasyImage.configuration(Objects.requireNonNull(getActivity())).setAllowMultiplePickInGallery(false);
            EasyImage.openChooserWithGallery(this, getString(R.string.pick_image_intent_text), 0);
        }
    }

    @Override
    public void onViewImage(FileCustomFieldInputView view) {
        // The viewer is shown the local file when there is one, otherwise the uploaded file id
        // stored as the value.
        lastEditedFileCustomFieldInputView = view;
        lastEditedFileInputView = null;
        Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
        MemberCustomFieldValue fileCustomField = view.getCustomFieldValue();
        if (!TextUtils.isEmpty(fileCustomField.getLocalFilePath())) {
            intent.putExtra("localFilePath", fileCustomField.getLocalFilePath());
        } else {
            intent.putExtra("remoteFileId", fileCustomField.getValue());
        }
        startActivityForResult(intent, VIEW_IMAGE_REQUEST_CODE);
    }

    // FileInputView.FileInputViewInteractionsListener
    @Override
    public void onPickImage(FileInputView view) {
        // Mirror of the custom-field version: this plain file view becomes the only target for the
        // picked image.
        lastEditedFileCustomFieldInputView = null;
        lastEditedFileInputView = view;
        takePicture();
    }

    @Override
    public void onViewImage(FileInputView view) {
        lastEditedFileCustomFieldInputView = null;
        lastEditedFileInputView = view;
        Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
        if (!TextUtils.isEmpty(view.getLocalFilePath())) {
            intent.putExtra("localFilePath", view.getLocalFilePath());
        } else {
            intent.putExtra("remoteFileId", view.getRemoteFileId());
        }
        // Deletion is offered in the viewer only while the member is not approved, matching the
        // locked fields of approved members.
        intent.putExtra("CanDelete", !currentMember.isApproved());
        startActivityForResult(intent, VIEW_IMAGE_REQUEST_CODE);
    }


    /**
     * Reacts to "address" changes on the member by filling city, post code and country and
     * clearing their errors once they hold text; a null address changes nothing.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if("address".equals(evt.getPropertyName())) {
            Address address = (Address) evt.getNewValue();
            if (address != null) {
                etCity.setText(address.getCity());
                if (!TextUtils.isEmpty(etCity.getText())) {
                    etCity.setError(null, null);
                }
                etPostCode.setText(address.getPostalCode());
                if (!TextUtils.isEmpty(etPostCode.getText())) {
                    etPostCode.setError(null, null);
                }
                String isoCountryCode = address.getCountryCode();
                if(!TextUtils.isEmpty(isoCountryCode)) {
                    if (getActivity() != null) {
                        spinnerCountry.setText(CountryCodes.getCountryNameInCurrentLocale(getActivity(), isoCountryCode));
                    }
                    // The phone prefix follows the address country only while the phone number
                    // field is empty, so a prefix the user already entered is kept.
                    if (TextUtils.isEmpty(etPhoneNumber.getText())) {
                        spinnerPhoneNumber.setText(CountryCodes.getPhoneCodeFromIsoCode(address.getCountryCode()));
                    }
                }
                if (!TextUtils.isEmpty(spinnerCountry.getText())) {
                    spinnerCountry.setError(null, null);
                }
            }
        }
    }
}
