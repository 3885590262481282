/*
 * Drives the sign-in screen: it checks the email and password fields locally, then asks the shared
 * API service either to authenticate or to request a password reset. After a login it either
 * returns a result to the caller or restarts the task on the main screen. One flag,
 * isInForgotPasswordMode, switches the same inputs and button between login and reset, and
 * validate() branches on it. Touch listeners on each field's right drawable clear the login or
 * reveal the password. The registration and discover buttons first fetch the app's company, and
 * each outcome is sent to the tracking utilities.
 */
package com.selvivan.glide.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvivan.glide.R;
import com.selvivan.glide.adapter.DialogAdapter;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Company;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.network.ApiService.ApiResult;
import com.selvivan.glide.utils.ErrorHelper;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.ThemeUtils;
import com.selvivan.glide.utils.ValidatorHelper;
import com.selvivan.glide.utils.analytics.TrackingUtils;
import com.selvivan.glide.utils.notifications.NotificationsUtils;
import com.selvivan.glide.views.AlertDialogVerticalButtons;

/**
 * Sign in activity
 */
public class AuthentActivity extends BaseActivity {

    // Intent extra key: when true, the activity finishes with a result after login
    public final static String KEY_INTENT_EXTRA_CODE_LOGIN_AND_FALLBACK = "loginAndFallback";

    public final static int INTENT_REQUEST_CODE_LOGIN = 9703;

    /**
     * Indexes into getCompoundDrawables(), whose array is ordered left, top, right, bottom, so 2
     * is the right drawable and 3 the bottom one.
     */
    public static final int RIGHT_DRAWABLE = 2;
    public static final int BOTTOM_DRAWABLE = 3;

    public static final int RIGHT_DRAWABLE_HIT = 20; // Extra touch margin, in pixels, around the right drawable

    public EditText etLogin; // Identifiant Name
    public EditText etPassword; // Identifiant Password

    /**
     * Flipped on each tap of the eye icon; true means the password is currently shown as plain
     * text.
     */
    public boolean isShowingPasswordNeeded = false;
    /**
     * Set once the eye icon has been tapped; initViews attaches the show-password listener only
     * while this is still false.
     */
    public boolean isShowingPasswordUsed = false;

    public TextView tvForgotPwd; // Forgot password TextView
    public Button btnSignIn; // "Log in" button
    public View layoutNoAccountButtons; // Layout containing the "Register" and "Discover the application" buttons
    public View layoutLoginInput; // Layout containing the email and password inputs

    /**
     * When true the password field is hidden, the button asks for a reset instead of signing in,
     * and validate() skips the password check; each tap on the forgot-password link flips it.
     */
    public boolean isInForgotPasswordMode = false;

    // Whether the activity should finish with a result after login instead of opening the home screen
    public boolean loginAndFallback = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super runs first so the base class applies the theme before the layout is inflated by
        // setContentView.
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // Prevents the screenshots

        if (getActionBar() != null) {
            getActionBar().hide();
        }
        setContentView(R.layout.activity_authen);

        // Read before initViews so pushNextActivity later knows whether to finish with RESULT_OK
        // or open the home screen.
        loginAndFallback = getIntent().getBooleanExtra(KEY_INTENT_EXTRA_CODE_LOGIN_AND_FALLBACK, false);

        // If the api cannot be used, displays a warning message
        if (!ApiService.getInstance(AuthentActivity.this).verifyConnection()) {
            // The dialog only warns; the screen still loads and the inputs stay usable.
            DialogAdapter.generateAndShowSimpleDialog(AuthentActivity.this
                    , getResources().getString(R.string.error_network_not_available));
        }

        initViews();
    }

    @Override()
    public Bundle getScreenTrackingBundle() {
        // Returned to BaseActivity.onResume, which sends it as a screen view each time this
        // activity resumes.
        Bundle bundle = new Bundle();
        bundle.putString("pageTopCategory", "Login");
        bundle.putString("pageCategory", "Login");
        bundle.putString("screenName", "Login");
        return bundle;
    }

    @Override
    public void onPause() {
        // Focus is cleared and the keyboard hidden on pause so the soft keyboard does not stay
        // open over whatever screen comes next.
        etLogin.clearFocus();
        hideKeyboard(etLogin);
        if (etPassword != null) {
            etPassword.clearFocus();
            hideKeyboard(etPassword);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (etPassword != null) {
            // The typed password is wiped whenever the screen stops, so coming back always needs
            // it typed again; the login text is kept.
            etPassword.setText(null);
        }
        super.onStop();
    }

    ///////////////////////////////////////////////
    // Activity init
    ///////////////////////////////////////////////
    @SuppressLint("ClickableViewAccessibility")
    public void initViews() {

        // Input fields
        etLogin = findViewById(R.id.account_email);
        etPassword = findViewById(R.id.account_password);

        // Buttons and layouts
        tvForgotPwd = findViewById(R.id.account_tv_forgot);
        btnSignIn = findViewById(R.id.account_button_valid);
        layoutLoginInput = findViewById(R.id.layout_login_input);
        layoutNoAccountButtons = findViewById(R.id.layout_no_account_buttons);
        TextView tvNoAccount = findViewById(R.id.account_tv_no_account);
        // The inputs start visible and the no-account buttons hidden; validate() and the
        // forgot-password link restore this same state when it has changed.
        layoutLoginInput.setVisibility(View.VISIBLE);
        layoutNoAccountButtons.setVisibility(View.GONE);

        // The underline flag is OR'd into the existing paint flags so the other flags already set
        // on the text stay in place.
        tvForgotPwd.setPaintFlags(tvForgotPwd.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvNoAccount.setPaintFlags(tvNoAccount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Shows a popup with registration information
        tvNoAccount.setOnClickListener(v -> new AlertDialogVerticalButtons(
                AuthentActivity.this,
                getString(R.string.registration_info_content, ThemeUtils.getAppName(AuthentActivity.this)),
                getString(R.string.understood).toUpperCase(),
                null,
                null,
                null
        ).show()
        );

        // Both buttons fetch the company for this app before leaving the screen; see
        // goToRegistration and discoverApplication.
        findViewById(R.id.account_button_register).setOnClickListener(v -> goToRegistration());
        findViewById(R.id.account_button_discover).setOnClickListener(v -> discoverApplication());

        // Top header
        FrameLayout content = findViewById(R.id.auth_top_layout_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Passing the container as root attaches the inflated header directly inside it.
        inflater.inflate(R.layout.layout_login_top, content);

        // Listeners
        etLogin.setOnFocusChangeListener(generateFocusChangeListener());
        // An ACTION_UP on a non-empty field near the right icon clears it. The hit zone starts
        // RIGHT_DRAWABLE_HIT pixels left of the icon: a right edge of 1000 and an icon 48 wide
        // give 1000 - 48 - 20 = 932, so raw x 932 or more clears. Returning true consumes the tap
        // so the cursor is not moved.
        etLogin.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (etLogin.getText().toString().length() > 0) {
                    if (event.getRawX() >= (etLogin.getRight() - etLogin.getCompoundDrawables()[RIGHT_DRAWABLE]
                            .getBounds().width() - RIGHT_DRAWABLE_HIT)) {
                        etLogin.setText(null);
                        return true;
                    }
                }
            }
            return false;
        });

        // Password input types can switch the field to a monospace font, so it takes the login
        // field's typeface; showPassword reapplies it after each input type change.
        Typeface face = etLogin.getTypeface();
        etPassword.setTypeface(face);
        etPassword.setOnFocusChangeListener(generateFocusChangeListener());
        if (!isShowingPasswordUsed) {
            etPassword.setOnTouchListener(generateShowPasswordListener(etPassword));
        }
        // NEXT on the login field and the two editor listeners chain the fields: login moves focus
        // to password, and password submits.
        etLogin.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        etLogin.setOnEditorActionListener(generateEditorActionListener(etLogin, etPassword, true));
        etPassword.setOnEditorActionListener(generateEditorActionListener(etLogin, etPassword, false));

        // Listeners on buttons
        btnSignIn.setOnClickListener(v -> validate());
        // Each tap flips between login and reset mode; the layouts are reset first so the inputs
        // are shown whichever mode results.
        tvForgotPwd.setOnClickListener(v -> {
            // Reinitialise the screen
            layoutLoginInput.setVisibility(View.VISIBLE);
            layoutNoAccountButtons.setVisibility(View.GONE);

            isInForgotPasswordMode = !isInForgotPasswordMode;
            etPassword.setVisibility(isInForgotPasswordMode ? View.GONE : View.VISIBLE);
            tvForgotPwd.setText(isInForgotPasswordMode ? R.string.authen_tv_log : R.string.authen_tv_forgot);
            btnSignIn.setText(isInForgotPasswordMode ? R.string.account_restore : R.string.account_valid);

            if (isInForgotPasswordMode) {
                trackForgotPasswordScreen();
            }
        });

        // login prefill
        String login = PreferenceHelper.getInstance().getLastLogin();
        // Prefills the last stored login, if any, so only the password needs typing.
        if (login != null) {
            etLogin.setText(login);
        }
    }

    private void goToRegistration() {
        // The dialog is dismissed on both outcomes; on success RegistrationActivity starts with
        // the company id as the "companyId" extra.
        final ProgressDialog progressDialog = DialogAdapter.generateProgressDialog(this, "");
        progressDialog.show();
        ApiService.getInstance(this).getCompanyForApp(new ApiResult<Company>() {
            @Override
            public void error(Error error) {
                ErrorHelper.showErrorMessage(AuthentActivity.this, error);
                progressDialog.dismiss();
            }

            @Override
            public void success(Company result) {
                progressDialog.dismiss();
                Intent intent = new Intent(AuthentActivity.this, RegistrationActivity.class);
                intent.putExtra("companyId", result.getId());
                startActivity(intent);
            }
        });
    }

    ///////////////////////////////////////////////
    // Editor actions listener generation
    ///////////////////////////////////////////////
    private TextView.OnEditorActionListener generateEditorActionListener(final EditText view, final EditText nextFocusView, boolean moveFocus) {
        // One listener for both fields: moveFocus true is the login field, which hands focus to
        // the password only when it has text; false is the password field, which hides the
        // keyboard and submits.
        return (v, actionId, event) -> {

            // Any IME action other than NEXT or DONE is consumed and does nothing.
            if ((actionId != EditorInfo.IME_ACTION_NEXT) && (actionId != EditorInfo.IME_ACTION_DONE)) {
                return true;
            }

            if (moveFocus) {
                if (view.getText().toString().length() > 0) {
                    view.clearFocus();
                    view.setNextFocusDownId(nextFocusView.getId());
                    nextFocusView.setFocusable(true);
                    nextFocusView.setFocusableInTouchMode(true);
                    nextFocusView.requestFocus();
                } else {
                    // With an empty login the password field is made non-focusable, so NEXT leaves
                    // focus where it is; it becomes focusable again the next time NEXT is pressed
                    // with a login filled in.
                    nextFocusView.setFocusable(false);
                }
            } else {
                hideKeyboard(v);
                validate();
            }

            return true;
        };
    }

    ///////////////////////////////////////////////
    // Focus listeners generation
    ///////////////////////////////////////////////
    private View.OnFocusChangeListener generateFocusChangeListener() {
        // Each field gets the same behaviour: the keyboard shows when the field gains focus and
        // hides when it loses focus.
        return (view, hasFocus) -> {

            if (hasFocus) {
                showKeyboard(view);
            } else {
                hideKeyboard(view);
            }
        };
    }

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener generateShowPasswordListener(final EditText editText) {
        return (v, event) -> {

            // Only an ACTION_UP on a non-empty field is handled; other events return false so
            // normal editing and cursor placement still happen.
            if (event.getAction() != MotionEvent.ACTION_UP || editText.getText().toString().length() <= 0) {
                return false;
            }

            // Same hit test as the login clear icon; a hit flips the visibility flag, marks the
            // feature as used and swaps the input type and icon.
            if (event.getRawX() >= editText.getRight() - editText.getCompoundDrawables()[RIGHT_DRAWABLE].getBounds().width() - RIGHT_DRAWABLE_HIT) {
                isShowingPasswordNeeded = !isShowingPasswordNeeded;
                isShowingPasswordUsed = true;
                AuthentActivity.this.showPassword(isShowingPasswordNeeded);
                return true;
            }
            return false;
        };
    }

    ///////////////////////////////////////////////
    // Password show
    ///////////////////////////////////////////////
    private void showPassword(boolean isShowing) {
        // Changing the input type resets the font, so the login's typeface is applied again and
        // the cursor is put back at the end of the text.
        Typeface typeface = etLogin.getTypeface();

        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | (isShowing ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType
                .TYPE_TEXT_VARIATION_PASSWORD));
        etPassword.setTypeface(typeface);
        etPassword.setSelection(etPassword.getText().length());

        // Only the right drawable is replaced, with the focused eye while shown and the plain eye
        // while hidden; the left, top and bottom drawables are copied from the current ones so
        // they are kept.
        etPassword.setCompoundDrawablesWithIntrinsicBounds(etPassword.getCompoundDrawables()[0],
                etPassword.getCompoundDrawables()[1],
                isShowing ? getResources().getDrawable(R.drawable.icon_view_focus)
                        : getResources().getDrawable(R.drawable.icon_view),
                etPassword.getCompoundDrawables()[BOTTOM_DRAWABLE]);
    }

    ///////////////////////////////////////////////
    // Keyboard hide (or show)
    ///////////////////////////////////////////////
    private void hideKeyboard(View view) {
        // hideSoftInputFromWindow needs the view's window token; flag 0 hides the keyboard with no
        // extra conditions.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is explicitly hidden; the view is only
        // checked for null because toggleSoftInput acts on the current window.
        if (view != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    ///////////////////////////////////////////////
    // Component validation
    ///////////////////////////////////////////////
    private void validate() {
        // While the no-account buttons are showing, a press only brings back the inputs and
        // nothing is checked or sent.
        if (layoutLoginInput.getVisibility() != View.VISIBLE) {
            // Displays inputs despite having no account
            layoutLoginInput.setVisibility(View.VISIBLE);
            layoutNoAccountButtons.setVisibility(View.GONE);
            return;
        }

        boolean isLoginEmpty = ValidatorHelper.isFieldEmpty(etLogin);
        // The login field must be set, the password is only needed when the screen isn't in forgot password mode
        boolean isPasswordEmpty = !isInForgotPasswordMode && ValidatorHelper.isFieldEmpty(etPassword);
        // The email pattern is checked even for an empty login, but generateErrorMessage reports
        // the empty case in its place.
        boolean isEmailCorrectlyFormed = ValidatorHelper.validate(etLogin.getText().toString());
        if (isLoginEmpty || isPasswordEmpty || !isEmailCorrectlyFormed) {
            // For example, a login "abc" with an empty password in login mode shows the
            // bad-pattern line, a newline, then the empty-password line.
            DialogAdapter.generateAndShowSimpleDialog(this, generateErrorMessage(isLoginEmpty, isPasswordEmpty, isEmailCorrectlyFormed));
        } else if (isInForgotPasswordMode) { // Reached only when the login is set and correctly formed
            resetPassword(etLogin.getText().toString());
        } else { // Reached only when the login is set and correctly formed and the password is set
            signIn(etLogin.getText().toString(), etPassword.getText().toString());
        }
    }

    /**
     * Builds at most one login line and one password line, joined by a newline. An empty login
     * gives only the empty-email text because of the else-if, and a well-formed login with a
     * password gives an empty string.
     */
    private String generateErrorMessage(boolean isLoginEmpty, boolean isPasswordEmpty, boolean isEmailCorrectlyFormed) {
        StringBuilder builder = new StringBuilder();
        Resources res = AuthentActivity.this.getResources();
        if (isLoginEmpty) {
            builder.append(res.getString(R.string.authen_empty_email));
        } else if (!isEmailCorrectlyFormed) {
            builder.append(res.getString(R.string.authen_email_incorrect_pattern));
        }

        if (isPasswordEmpty) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(res.getString(R.string.authen_empty_password));
        }

        return builder.toString();
    }

    private void signIn(String login, String password) {
        // Generate the connection dialog
        final ProgressDialog progressDialog = DialogAdapter.generateProgressDialog(this,
                this.getString(R.string.authen_connection_dialog));
        progressDialog.show();

        ApiService.getInstance(AuthentActivity.this).authenticate(login, password, new ApiService.ApiResult<Member>() {
            @Override
            public void error(Error error) {
                // Prevent dismissing a non-existant dialog when the application has been put on stop
                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    ErrorHelper.showErrorMessage(AuthentActivity.this, error);
                }
                // Failures are tracked even when the screen is finishing and no error message was
                // shown.
                trackLoginEvent(false);
            }

            @Override
            public void success(Member result) {
                // Prevent dismissing a non-existant dialog when the application has been put on stop
                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The member's id is used to subscribe to its notification topic before the screen
                // moves on.
                NotificationsUtils.subscribeToMemberTopic(result.getId());

                trackLoginEvent(true);

                // pushNextActivity reads the login from the member held in SessionData, not from
                // the text typed here.
                pushNextActivity();
            }
        });
    }

    private void discoverApplication() {
        final ProgressDialog progressDialog = DialogAdapter.generateProgressDialog(this, "");
        progressDialog.show();
        // Fetches the app's company and stores it in SessionData and preferences, then asks for
        // its full details. The home screen opens whether that second call succeeds or fails; only
        // a failure of the first call keeps the user here.
        ApiService.getInstance(this).getCompanyForApp(new ApiResult<Company>() {
            @Override
            public void error(Error error) {
                ErrorHelper.showErrorMessage(AuthentActivity.this, error);
                progressDialog.dismiss();
            }

            @Override
            public void success(Company result) {
                SessionData.getInstance().setCompany(result);
                // The company id is saved as the last connected user's company even though nobody
                // has signed in.
                PreferenceHelper.getInstance().setLastConnectedUserCompanyId(result.getId());
                ApiService.getInstance(AuthentActivity.this).getCompany(result.getId(), new ApiResult<Company>() {
                    @Override
                    public void error(Error error) {
                        progressDialog.dismiss();
                        startActivity(homeIntent());
                        trackDiscoverAppEvent();
                    }

                    @Override
                    public void success(Company result) {
                        progressDialog.dismiss();
                        // The detailed company replaces the one stored from the first call.
                        SessionData.getInstance().setCompany(result);
                        startActivity(homeIntent());
                        trackDiscoverAppEvent();
                    }
                });
            }
        });
    }

    private void trackDiscoverAppEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("eventCategory", "DiscoverApp");
        bundle.putString("eventAction", "DiscoverApp");
        TrackingUtils.trackEvent(bundle);
    }

    private void pushNextActivity() {
        // In fallback mode the caller gets RESULT_OK and this activity closes; otherwise home
        // opens with a tutorial flag looked up for the signed-in login.
        if (loginAndFallback) {
            setResult(RESULT_OK);
            finish();
        } else {
            Intent intent = homeIntent();
            String login = SessionData.getInstance().getMember().getLogin();
            intent.putExtra("isTutorialNeeded", PreferenceHelper.getInstance().isTutorialNeeded(login));
            startActivity(intent);
        }
    }

    private Intent homeIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // makeRestartActivityTask clears the current task and makes MainActivity its root, so Back
        // from home does not return to sign-in.
        intent = Intent.makeRestartActivityTask(intent.getComponent());
        intent.putExtra("homeOpenedAfterLogin", true);
        return intent;
    }

    ///////////////////////////////////////////////
    // Password reminder screen
    ///////////////////////////////////////////////
    private void resetPassword(String login) {
        // No progress dialog is shown here; the outcome is a toast on success or the error message
        // on failure, and both are tracked.
        ApiService.getInstance(AuthentActivity.this).resetPassword(login, new ApiService.ApiResult<Void>() {
            @Override
            public void error(Error error) {
                // Logs the status and message for debugging before showing the error to the user.
                com.selvivan.glide.utils.Log.d("AuthentActivity", "reset password failed : " + error.getStatus() + ", message : " + error.getMessage());
                ErrorHelper.showErrorMessage(AuthentActivity.this, error);
                trackResetPasswordEvent(false);
            }

            @Override
            public void success(Void result) {
                Toast.makeText(AuthentActivity.this, getResources().getString(R.string.authen_forgot_password_confirm), Toast
                        .LENGTH_SHORT).show();
                trackResetPasswordEvent(true);
            }
        });
    }

    ///////////////////////////////////////////////
    // Tracking, and tracking only
    ///////////////////////////////////////////////
    private void trackResetPasswordEvent(boolean success) {
        Bundle bundle = new Bundle();
        bundle.putString("eventCategory", "Member");
        bundle.putString("eventAction", "ResetPassword");

        // The outcome is sent as the text "true" or "false".
        bundle.putString("eventLabel", String.valueOf(success));
        TrackingUtils.trackEvent(bundle);
    }

    private void trackLoginEvent(boolean success) {
        Bundle bundle = new Bundle();
        bundle.putString("eventCategory", "Member");
        bundle.putString("eventAction", "Login");
        bundle.putString("eventLabel", String.valueOf(success));
        // isExplicitLogin is always "true" here because this screen signs in from typed
        // credentials.
        bundle.putString("isExplicitLogin", String.valueOf(true));
        TrackingUtils.trackEvent(bundle);
    }

    private void trackForgotPasswordScreen() {
        // Sent directly as a screen view because forgot-password mode is not a separate activity
        // and so gets no resume-time tracking of its own.
        Bundle bundle = new Bundle();
        bundle.putString("pageTopCategory", "Login");
        bundle.putString("pageCategory", "ForgotPassword");
        bundle.putString("screenName", "ForgotPassword");
        TrackingUtils.trackScreenView(bundle);
    }
}
