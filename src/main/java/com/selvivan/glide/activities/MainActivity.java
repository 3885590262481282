/*
 * Hosts the main screen: a left drawer menu and one container, R.id.container, into which the
 * search, bookings, profile, help, legal mentions and tutorial fragments are swapped. onCreate
 * wires the toolbar and drawer buttons, restores any saved member and token, then picks the first
 * screen from the tab extra or the tutorial flag. onResume hides the search menu entry for
 * replacement-vehicle contracts and reloads company custom fields. After a login, it then
 * redirects to the profile screen when isProfileIncomplete finds a missing mandatory item. It also
 * sends unsent feedback and checks for an in-app message.
 */
package com.selvivan.glide.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvivan.glide.R;
import com.selvivan.glide.fragments.HelpFragment;
import com.selvivan.glide.fragments.LegalMentionsFragment;
import com.selvivan.glide.fragments.TutorialFragment;
import com.selvivan.glide.fragments.account.MyAccountFragment;
import com.selvivan.glide.fragments.booking.BookingHistoricFragment;
import com.selvivan.glide.fragments.booking.SearchStepsFragment;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Company;
import com.selvivan.glide.models.account.Contract;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.custom_fields.CompanyCustomField;
import com.selvivan.glide.models.custom_fields.MemberCustomFieldValue;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.network.InAppMessagesService;
import com.selvivan.glide.utils.FeedbackManager;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.ModelsHelper;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.analytics.TrackingUtils;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseAppCompatActivity implements BookingListener {

    /**
     * Values accepted in the PARAM_TAB_TO_SHOW extra; onCreate compares them with equals, so any
     * other value, or no extra, falls through to the tutorial-or-search choice.
     */
    public static final String TAB_TO_SHOW_SEARCH = "tabSearch";
    public static final String TAB_TO_SHOW_BOOKINGS_UPCOMING = "tabBookingUpcoming";
    public static final String TAB_TO_SHOW_BOOKINGS_PAST = "tabBookingsPast";
    public static final String PARAM_TAB_TO_SHOW = "tabToShow";

    public boolean hasAskedForGPSPermission               = false;
    public boolean hasShownGPSAlert                       = false;
    /**
     * Read from the intent at the end of onCreate and reset to false inside the custom-field
     * callback in onResume, so later resumes do not redirect to the profile again.
     */
    public boolean openedAfterLogin                       = false;
    /**
     * Search, account and help fragments are cached here and reused on each menu tap; bookings,
     * legal mentions and tutorial fragments are created anew every time.
     */
    public SearchStepsFragment searchStepsFragment;
    public MyAccountFragment myAccountFragment;
    public HelpFragment helpFragment;
    public View btnShowLeftMenu;
    public View btnBack;
    public DrawerLayout drawerLayout;
    public View viewLeftMenuSearch;
    /**
     * True from showTutorialScreen until continueAfterTutorial; while true, onResume skips the
     * incomplete-profile redirect so it does not replace the tutorial.
     */
    public boolean isTutorialShown                        = false;

    /**
     * Runs only while SessionData reports no in-app message opened. The service result is a JSON
     * object keyed by a fixed prefix plus the installed versionName, and only the entry for the
     * running version is used; if that key is absent, nothing is shown.
     */
    private void checkForInAppMessage() {
        if (!SessionData.getInstance().isInAppMessageOpened()) {
            InAppMessagesService.getInAppMessage(new ApiService.ApiResult<String>() {
                @Override
                public void success(String result) {
                    try {
                        JSONObject object = new JSONObject(result);
                        PackageManager packageManager = getPackageManager();
                        String packageName = getPackageName();
                        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                        String appVersion = "RENAULT_MOBILE_" + packageInfo.versionName;
                        if (object.has(appVersion)) {
                            object = object.getJSONObject(appVersion);
                            boolean showInAppMessage = true;
                            // A message is suppressed only when it has an id, has showOnlyOneTime
                            // set to true and PreferenceHelper already records that id as opened;
                            // a message lacking id or showOnlyOneTime is shown on every check.
                            if (object.has("id") && object.has("showOnlyOneTime") &&
                                    object.getBoolean("showOnlyOneTime") &&
                                    PreferenceHelper.getInstance().isInAppMessageOpened(object.getString("id"))) {
                                showInAppMessage = false;
                            }

                            if (showInAppMessage) {
                                Intent inAppMessageIntent = new Intent(MainActivity.this, InAppMessageActivity.class);
                                // The whole version-specific JSON object is passed on as a string
                                // extra for InAppMessageActivity to read.
                                inAppMessageIntent.putExtra("content", object.toString());
                                startActivity(inAppMessageIntent);
                            }
                        }

                    } catch (JSONException | PackageManager.NameNotFoundException e) {
                        // A malformed response or a failed package lookup only prints the stack
                        // trace, and no message is shown.
                        e.printStackTrace();
                    }
                }

                // A service error leaves the screen unchanged.
                @Override
                public void error(com.selvivan.glide.models.booking.Error error) {

                }
            });
        }
    }

    /**
     * Verify all mandatory fields are ok for profile
     * @return true if a mandatory field of the stored member is missing
     */
    private boolean isProfileIncomplete() {
        // Order of checks: no stored member counts as complete; isNotApproved means incomplete;
        // isApproved means complete without looking at documents or fields. Only a member in
        // neither state gets the company document checks and then the custom-field check.
        Member member = PreferenceHelper.getInstance().getMember();
        if (member == null) {
            return false;
        }
        if (member.isNotApproved()) {
            return true;
        }
        if (member.isApproved()) {
            return false;
        }
        Company company = member.getCompany();
        if (company != null && company.isDrivingLicenceRequired() && member.getDrivingLicence() == null) {
            return true;
        }
        if (company != null && company.isIdentityDocumentRequired() && member.getIdentityDocument() == null) {
            return true;
        }
        // These fields are loaded by retrieveCompanyCustomFieldsForConnectedMember in onResume;
        // while they are null or empty, no custom-field rule can make the profile incomplete.
        ArrayList<CompanyCustomField> subscriptionCustomFields = SessionData.getInstance().getSubscriptionCustomFields();
        if (subscriptionCustomFields != null && subscriptionCustomFields.size() > 0) {
            for (CompanyCustomField field : subscriptionCustomFields) {
                // Only fields that are visible, mandatory and have a non-empty localized label are
                // required.
                if (field.isVisible() && !TextUtils.isEmpty(field.getLocalizedLabel()) && field.isMandatory()) {
                    // A mandatory field without a matching member value counts as empty
                    boolean valueEmpty = true;
                    if (member.getMemberCustomValues() != null) {
                        for (MemberCustomFieldValue value : member.getMemberCustomValues()) {
                            // A value matches either by its stored field id or by the id of its
                            // embedded field object, and the first match decides. Example:
                            // mandatory field id 7 with member values [{fieldId 7, value ""}]
                            // gives valueEmpty true, so the method returns true.
                            if (Objects.equals(value.getCompanyCustomFieldId(), field.getId())
                                    || value.getCompanyCustomField() != null
                                    && Objects.equals(value.getCompanyCustomField().getId(), field.getId())) {
                                valueEmpty = TextUtils.isEmpty(value.getValue());
                                break;
                            }
                        }
                    }
                    if (valueEmpty) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reverses onSaveInstanceState. Each key is applied only when present, so a bundle without
     * member or token leaves the current SessionData member or stored token as it was.
     */
    private void restoreData(Bundle savedData) {

        String memberStr = savedData.getString("member");
        if (memberStr != null) {
            SessionData.getInstance().setMember(ModelsHelper.loadFromJsonString(Member.class, memberStr));
        }

        String token = savedData.getString("token");
        if (token != null) {
            PreferenceHelper.getInstance().setToken(token);
        }

    }

    /**
     * Each show*Screen method replaces the fragment in R.id.container under a tag, without adding
     * to the back stack. commitAllowingStateLoss lets the switch run even after state was saved,
     * though such a change may then be lost on restore. It then closes the drawer and shows the
     * action bar.
     */
    private void showHelpScreen() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (helpFragment == null) {
            helpFragment = new HelpFragment();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, helpFragment, "helpFragment");
        fragmentTransaction.commitAllowingStateLoss();
        drawerLayout.closeDrawers();
        showHideActionBar(true);
    }

    /**
     * Does nothing when no support action bar is set.
     */
    private void showHideActionBar(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    private void showLegalMentionsScreen() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        LegalMentionsFragment legalMentionsFragment = new LegalMentionsFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, legalMentionsFragment, "legalMentionsFragment");
        fragmentTransaction.commitAllowingStateLoss();
        drawerLayout.closeDrawers();
        showHideActionBar(true);
    }

    private void showMyBookingsScreen() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        BookingHistoricFragment bookingHistoricFragment = new BookingHistoricFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, bookingHistoricFragment, "bookingHistoricFragment");
        fragmentTransaction.commitAllowingStateLoss();
        drawerLayout.closeDrawers();
        showHideActionBar(true);
    }

    private void showProfileScreen() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (myAccountFragment == null) {
            myAccountFragment = new MyAccountFragment();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, myAccountFragment, "myAccountFragment");
        fragmentTransaction.commitAllowingStateLoss();
        drawerLayout.closeDrawers();
        showHideActionBar(true);
    }

    /**
     * When the company contract has replacementVehicleDisplay set, the bookings screen is shown
     * instead of search; onResume hides the search menu entry under the same condition.
     */
    private void showSearchScreen() {

        Contract contract = SessionData.getInstance().getCompany() != null ? SessionData.getInstance().getCompany().getContract() : null;
        if (contract != null && contract.isReplacementVehicleDisplay()) {
            showMyBookingsScreen();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (searchStepsFragment == null) {
                searchStepsFragment = new SearchStepsFragment();
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, searchStepsFragment, "SearchStepsFragment");
            fragmentTransaction.commitAllowingStateLoss();
            drawerLayout.closeDrawers();
            showHideActionBar(true);
        }
    }

    /**
     * Hides the action bar for the tutorial and does not touch the drawer; isTutorialShown stays
     * true until continueAfterTutorial runs.
     */
    private void showTutorialScreen() {
        showHideActionBar(false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        TutorialFragment tutorialFragment = new TutorialFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, tutorialFragment, "tutorialFragment");
        fragmentTransaction.commitAllowingStateLoss();

        isTutorialShown = true;
    }

    /**
     * Sends the Profile / IncompleteProfile analytics event used wherever the profile redirect
     * happens.
     */
    private void trackIncompleteProfileEvent() {
        Bundle trackingBundle = new Bundle();
        trackingBundle.putString("eventCategory", "Profile");
        trackingBundle.putString("eventAction", "IncompleteProfile");
        TrackingUtils.trackEvent(trackingBundle);
    }

    /**
     * Leaves the tutorial by applying the same completeness rule as onResume: profile screen plus
     * tracking event when something is missing, search screen otherwise.
     */
    public void continueAfterTutorial() {
        isTutorialShown = false;

        if (isProfileIncomplete()) {
            showProfileScreen();
            trackIncompleteProfileEvent();
        } else {
            displaySearchFragment();
        }

    }

    @Override
    public void displaySearchFragment() {
        showSearchScreen();
    }

    @Override
    public void hideShowProgressBar(boolean display) {
        // Short form with no dark background.
        hideShowProgressBar(display, false);
    }

    @Override
    public boolean isHistoricFragmentVisible() {
        return false;
    }

    /**
     * Back order: close an open drawer, else pop the activity back stack, else step the search
     * wizard back through its child fragment manager, else default handling. The screen switches
     * above never add to the activity back stack.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            } else {
                if (searchStepsFragment != null && searchStepsFragment.isAdded() &&
                        searchStepsFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    // The step is set before popping. Example: a child stack of 2 entries calls
                    // setStep(1), then pops to 1 entry.
                    searchStepsFragment.setStep(searchStepsFragment.getChildFragmentManager().getBackStackEntryCount() - 1);
                    searchStepsFragment.getChildFragmentManager().popBackStackImmediate();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setUpActionBar comes from BaseAppCompatActivity and is called after the toolbar is
        // installed as the support action bar.
        setUpActionBar();

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawers();

        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> onBackPressed());
        btnShowLeftMenu = findViewById(R.id.btn_show_left_menu);
        btnShowLeftMenu.setOnClickListener(v -> drawerLayout.openDrawer(Gravity.START));
        // Starts with the menu button shown and the back arrow hidden, unless a booking to modify
        // is set in SessionData, which forces back-arrow mode.
        switchActionBarLeftButtonsVisibility(true, false);

        // restore member if savedInstanceState != null
        if (savedInstanceState != null) {
            // Restoring happens before the first screen is chosen, so SessionData and
            // PreferenceHelper already hold the saved member and token when it is picked.
            restoreData(savedInstanceState);
        }

        viewLeftMenuSearch = findViewById(R.id.layout_left_menu_search);

        View btnBookSlot = findViewById(R.id.btn_left_menu_search);
        btnBookSlot.setOnClickListener(v -> showSearchScreen());
        View btnMyBookings = findViewById(R.id.btn_left_menu_bookings);
        btnMyBookings.setOnClickListener(v -> showMyBookingsScreen());
        View btnProfile = findViewById(R.id.btn_left_menu_profile);
        btnProfile.setOnClickListener(v -> showProfileScreen());
        View btnHelp = findViewById(R.id.btn_left_menu_help);
        btnHelp.setOnClickListener(v -> showHelpScreen());
        View btnLegalMentions = findViewById(R.id.btn_left_menu_legal_mentions);
        btnLegalMentions.setOnClickListener(v -> showLegalMentionsScreen());

        // Shows the installed versionName in the drawer; if the own package cannot be found, the
        // label keeps its layout text.
        try {
            PackageManager packageManager = getPackageManager();
            String packageName = getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            TextView tvAppVersion = findViewById(R.id.tv_app_version);
            tvAppVersion.setText(getString(R.string.version_text, packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // Nothing to do
        }

        // A recognized tab extra takes priority; only without one does the isTutorialNeeded extra
        // choose between tutorial and search.
        final String tabToShow = getIntent().getStringExtra(PARAM_TAB_TO_SHOW);
        if (TAB_TO_SHOW_SEARCH.equals(tabToShow)) {
            showSearchScreen();
        } else if (TAB_TO_SHOW_BOOKINGS_UPCOMING.equals(tabToShow)) {
            showMyBookingsScreen();
        } else if (TAB_TO_SHOW_BOOKINGS_PAST.equals(tabToShow)) {
            showMyBookingsScreen();
        } else {
            boolean tutorialNeeded = getIntent().getBooleanExtra("isTutorialNeeded", false);
            if (tutorialNeeded) {
                showTutorialScreen();
            } else {
                showSearchScreen();
            }
        }

        // Read after the first screen is chosen; it is used later by the custom-field callback in
        // onResume.
        openedAfterLogin = getIntent().getBooleanExtra("homeOpenedAfterLogin", false);
    }

    @Override
    public void onDestroy() {
        // Clearing the booking to modify stops a later MainActivity from starting in back-arrow
        // mode because of it.
        SessionData.getInstance().setBookingToModify(null);
        Log.i("MAIN activity", "***** Booking to modify destroyed *****");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The toolbar home item acts like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Recomputed on every resume, so a contract change made on another screen applies when
        // returning here.
        Contract contract = SessionData.getInstance().getCompany() != null ? SessionData.getInstance().getCompany().getContract() : null;
        viewLeftMenuSearch.setVisibility(contract != null && contract.isReplacementVehicleDisplay() ? View.GONE : View.VISIBLE);

        // The redirect runs in the callback so isProfileIncomplete sees the freshly loaded custom
        // fields; it needs a fresh login launch and no tutorial on screen.
        SessionData.getInstance().retrieveCompanyCustomFieldsForConnectedMember(this, () -> {
            if (!isTutorialShown && openedAfterLogin && isProfileIncomplete()) {
                showProfileScreen();
                trackIncompleteProfileEvent();
            }

            openedAfterLogin = false;
        });

        // Upload results are only logged; the screen does not change either way.
        FeedbackManager.sendAllUnsentFeedbacks(this, new FeedbackManager.FeedbackUploadCompletionListener() {
            @Override
            public void onFailure(com.selvivan.glide.models.booking.Error error) {
                Log.d("Feedback upload", "Finished uploading feedbacks with error");
            }

            @Override
            public void onSuccess() {
                Log.d("Feedback upload", "Finished uploading feedbacks with success");
            }
        });

        // Called on every resume; the SessionData check inside decides whether a request is made.
        checkForInAppMessage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The member is stored as a JSON string and the token as is; restoreData reads both keys
        // back.
        outState.putString("member", ModelsHelper.toJsonString(SessionData.getInstance().getMember()));
        outState.putString("token", PreferenceHelper.getInstance().getToken());
        super.onSaveInstanceState(outState);
    }

    /**
     * A booking to modify overrides both arguments: menu hidden, back arrow shown. The drawer lock
     * follows the menu flag, so a hidden menu also blocks opening the drawer by swipe.
     */
    public void switchActionBarLeftButtonsVisibility(boolean showMenu, boolean showBackArrow) {
        Booking bookingToModify = SessionData.getInstance().getBookingToModify();
        if (bookingToModify != null) {
            showMenu = false;
            showBackArrow = true;
        }
        btnShowLeftMenu.setVisibility(showMenu ? View.VISIBLE : View.GONE);
        btnBack.setVisibility(showBackArrow ? View.VISIBLE : View.GONE);
        drawerLayout.setDrawerLockMode(showMenu ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void hideShowProgressBar(boolean display, boolean darkBackground) {
        // The overlay is looked up on each call and nothing happens if the layout lacks it; with
        // darkBackground false, its background is cleared.
        ViewGroup pgLayout = findViewById(R.id.pg_layout);
        if (pgLayout != null) {
            pgLayout.setVisibility(display ? View.VISIBLE : View.GONE);
            if (darkBackground) {
                pgLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
            } else {
                pgLayout.setBackground(null);
            }
        }
    }
}
