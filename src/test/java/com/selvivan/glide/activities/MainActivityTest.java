package com.selvivan.glide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.selvivan.glide.R;
import com.selvivan.glide.Screens;
import com.selvivan.glide.fragments.HelpFragment;
import com.selvivan.glide.fragments.LegalMentionsFragment;
import com.selvivan.glide.fragments.TutorialFragment;
import com.selvivan.glide.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Home: the first-login tutorial, the drawer with help and legal mentions, the incomplete-profile
 * redirect, the in-app message shown once.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        AppSession.freshProcess();
    }

    /** Home as the sign-in screen opens it. */
    private MainActivity home(boolean tutorialNeeded) {
        Intent intent = new Intent().setClassName(context, MainActivity.class.getName())
                .putExtra("isTutorialNeeded", tutorialNeeded).putExtra("homeOpenedAfterLogin", true);
        return (MainActivity) Screens.open(intent);
    }

    private static Fragment shown(MainActivity home) {
        home.getSupportFragmentManager().executePendingTransactions();
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void firstLoginShowsTheTutorialOnceThenSearch() {
        AppSession.signIn(AppSession.JANE, AppSession.JANE_PASSWORD);
        MainActivity home = home(true);
        assertTrue(shown(home) instanceof TutorialFragment);
        assertFalse(home.getSupportActionBar().isShowing());

        ViewPager pages = home.findViewById(R.id.vp_tutorial);
        assertEquals(5, pages.getAdapter().getCount());
        pages.setCurrentItem(4);
        Screens.waitFor(() -> false, 200);
        Bookings.withText(home.getWindow().getDecorView(), context.getString(R.string.tutorial_default_quit)).performClick();

        assertEquals("SearchStepsFragment", shown(home).getTag());
        assertFalse(PreferenceHelper.getInstance().isTutorialNeeded(AppSession.JANE));
    }

    @Test
    public void drawerOpensHelpAndLegalMentions() {
        AppSession.signIn(AppSession.JANE, AppSession.JANE_PASSWORD);
        MainActivity home = home(false);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        home.findViewById(R.id.btn_show_left_menu).performClick();
        // the drawer slides on each frame's computeScroll
        assertTrue(Screens.waitFor(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(Gravity.START); }, 3000));

        home.findViewById(R.id.btn_left_menu_help).performClick();
        assertTrue(shown(home) instanceof HelpFragment);
        List<String> texts = Screens.visibleTexts(home);
        assertTrue(texts.contains("Booking"));
        assertFalse(texts.contains("How do I book a vehicle?"));
        android.view.View section = Bookings.withText(home.findViewById(R.id.layout_help_tree), "Booking");
        assertEquals(R.drawable.ic_content_add_grey, icon(section, 2)); // collapsed rows show their marker
        while (!section.hasOnClickListeners()) {
            section = (android.view.View) section.getParent(); // the tree's row
        }
        section.performClick();
        assertTrue(Screens.visibleTexts(home).contains("How do I book a vehicle?"));
        assertEquals(R.drawable.ic_hardware_keyboard_arrow_right,
                icon(Bookings.withText(home.findViewById(R.id.layout_help_tree), "How do I book a vehicle?"), 0));

        home.findViewById(R.id.btn_left_menu_legal_mentions).performClick();
        assertTrue(shown(home) instanceof LegalMentionsFragment);
        assertTrue(Screens.visibleTexts(home).contains(context.getString(R.string.legal_mentions_content)));
        assertTrue(Screens.waitFor(() -> { drawer.computeScroll(); return !drawer.isDrawerVisible(Gravity.START); }, 3000));
    }

    @Test
    public void incompleteProfileOpensMyAccount() {
        AppSession.signIn(AppSession.SAM, AppSession.SAM_PASSWORD); // not approved yet
        MainActivity home = home(false);
        assertTrue(Screens.waitFor(() -> "myAccountFragment".equals(shown(home).getTag()), 10000));
    }

    @Test
    public void inAppMessageIsShownOnce() throws Exception {
        AppSession.signIn(AppSession.JANE, AppSession.JANE_PASSWORD);
        home(false);
        Intent message = startedMessage(5000);
        assertTrue(message != null);

        Activity messageScreen = Screens.open(message);
        ViewPager pages = messageScreen.findViewById(R.id.vp_tutorial);
        assertEquals(2, pages.getAdapter().getCount());
        messageScreen.onBackPressed();
        assertFalse(messageScreen.isFinishing());
        pages.setCurrentItem(1);
        Screens.waitFor(() -> false, 200);
        visible(messageScreen.getWindow().getDecorView(), R.id.btn_in_app_message_close).performClick();
        assertTrue(messageScreen.isFinishing());

        home(false);                            // back home in the same session: not asked again
        assertNull(startedMessage(2000));
        AppSession.freshProcess();              // next start: the message is shown only one time
        home(false);
        assertNull(startedMessage(3000));
    }

    /** The resource of the text's drawable on that side (0 left, 2 right); 0 when none. */
    private static int icon(android.view.View text, int side) {
        android.graphics.drawable.Drawable icon = ((android.widget.TextView) text).getCompoundDrawables()[side];
        return icon == null ? 0 : org.robolectric.Shadows.shadowOf(icon).getCreatedFromResId();
    }

    private static Intent startedMessage(long waitMillis) {
        final Intent[] found = new Intent[1];
        Screens.waitFor(() -> (found[0] = Bookings.started(InAppMessageActivity.class)) != null, waitMillis);
        return found[0];
    }

    private static android.view.View visible(android.view.View view, int id) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.view.View found = visible(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
