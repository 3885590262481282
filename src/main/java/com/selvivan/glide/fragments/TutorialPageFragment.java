/*
 * Renders one tutorial page. onCreate reads the page position and the last-page flag from the
 * fragment arguments. onCreateView then inflates the page layout and hands it to initView, which
 * picks the subtitle, body text and icon for that position. The fields are set in onCreate, which
 * the fragment lifecycle runs before onCreateView, so initView can rely on them. On every page the
 * quit button ends the tutorial through the hosting MainActivity and records an analytics event
 * labelled with the page position.
 */
package com.selvivan.glide.fragments;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import shared.helper.bundle.util.BitMath;

import com.selvivan.glide.R;
import com.selvivan.glide.activities.MainActivity;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.ThemeUtils;
import com.selvivan.glide.utils.analytics.TrackingUtils;

import java.util.Objects;

public class TutorialPageFragment extends Fragment {

    /**
     * Page positions matched by the switch in initView. Constant N selects the tutorial_{N+1}
     * strings, so 1 shows the tutorial_2 texts. Position 0, or any value outside 1 to 4, falls to
     * the default join-club page.
     */
    public static final int BOOK_A_RIDE = 1;
    public static final int ENJOY_TRIP = 2;
    public static final int FINISH_TRIP = 3;
    public static final int RATE_TRIP = 4;
    /**
     * Both fields are filled from the fragment arguments in onCreate. The position is also sent as
     * the event label when the tutorial is quit.
     */
    public boolean isLastPage;
    public int position;

    /**
     * Holds the views of one inflated tutorial page, each found by id once in the constructor.
     * initView reads them back through the getters and the static accessors.
     */
    public static class FragmentPageViewHolder {
        public final TextView title;
        public final TextView subtitle;
        public final TextView content;
        public final ImageView imageView;

        public TextView getContent() {
            return content;
        }

        public TextView getTitle() {
            return title;
        }

        public final Button quit;


        /**
         * The parameter is the inflated page root, not a method. Each field is searched by id
         * within it, so an id missing from the layout leaves that field null.
         */
        public FragmentPageViewHolder(View findViewById) {
            title = findViewById.findViewById(R.id.tv_tutorial_title);
            subtitle = findViewById.findViewById(R.id.tv_tutorial_subtitle);
            imageView = findViewById.findViewById(R.id.iv_tutorial_picture);
            content = findViewById.findViewById(R.id.tv_tutorial_content);
            quit = findViewById.findViewById(R.id.btn_tutorial_quit);
        }

        public static TextView subtitleOf(FragmentPageViewHolder holder) {
            return holder.subtitle;
        }

        public static TextView contentOf(FragmentPageViewHolder holder) {
            return holder.content;
        }

        public static ImageView imageViewOf(FragmentPageViewHolder holder) {
            return holder.imageView;
        }

        public Button getQuit() {
            return quit;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_tutorial_page, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing keys fall back to false and 0, so a page created without these extras behaves as
        // a non-last page with the default join-club content.
        isLastPage = getArguments().getBoolean("isLastPage", false);
        position = getArguments().getInt("position", 0);
    }

    private void initView(View view) {
        @SuppressWarnings("null") FragmentPageViewHolder fragmentPageViewHolder = new FragmentPageViewHolder(view);

        // Only the last page relabels the quit button with the default quit string. Other pages
        // keep the text from the layout, and every page gets the same listener.
        if (isLastPage) {
            fragmentPageViewHolder.getQuit().setText(getResources().getString(R.string.tutorial_default_quit));
        }
        fragmentPageViewHolder.getQuit().setOnClickListener(quitOnClickListener());

        Drawable icon;
        String subtitle;
        String content;

        Resources resources = getResources();
        // For example, position 2 matches ENJOY_TRIP and shows the tutorial_3 title, the
        // tutorial_3 content and the enjoy-trip icon. Each icon is resolved through a theme
        // attribute rather than a fixed drawable id, and requireNonNull throws at once if the
        // fragment has no context.
        switch (position) {
            case BOOK_A_RIDE:
                subtitle = resources.getString(R.string.tutorial_2_join_title);
                content = resources.getString(R.string.tutorial_2_join_content);
                icon = ThemeUtils.getDrawableFromAttribute(Objects.requireNonNull(getContext()), R.attr.glide_tutorial_ic_book_ride);
                break;
            case ENJOY_TRIP:
                subtitle = resources.getString(R.string.tutorial_3_join_title);
                content = resources.getString(R.string.tutorial_3_join_content);
                icon = ThemeUtils.getDrawableFromAttribute(Objects.requireNonNull(getContext()), R.attr.glide_tutorial_ic_enjoy_trip);
                break;
            case FINISH_TRIP:
                subtitle = resources.getString(R.string.tutorial_4_join_title);
                content = resources.getString(R.string.tutorial_4_join_content);
                icon = ThemeUtils.getDrawableFromAttribute(Objects.requireNonNull(getContext()), R.attr.glide_tutorial_ic_finish_trip);
                break;
            case RATE_TRIP:
                subtitle = resources.getString(R.string.tutorial_5_join_title);
                content = resources.getString(R.string.tutorial_5_join_content);
                icon = ThemeUtils.getDrawableFromAttribute(Objects.requireNonNull(getContext()), R.attr.glide_tutorial_ic_rate_trip);
                break;
            default:
                subtitle = resources.getString(R.string.tutorial_1_join_title);
                content = resources.getString(R.string.tutorial_1_join_content);
                icon = ThemeUtils.getDrawableFromAttribute(Objects.requireNonNull(getContext()), R.attr.glide_tutorial_ic_join_club);
                break;
        }
        FragmentPageViewHolder.subtitleOf(fragmentPageViewHolder).setText(subtitle);
        FragmentPageViewHolder.contentOf(fragmentPageViewHolder).setText(content);
        FragmentPageViewHolder.imageViewOf(fragmentPageViewHolder).setImageDrawable(icon);
    }

    /**
     * The tutorial is marked as done and control is handed back only when the host is a
     * MainActivity. The skip event is tracked in every case, even when the host is some other
     * activity.
     */
    private View.OnClickListener quitOnClickListener() {
        return v -> {
            MainActivity mainActivity = null;
            if (getActivity() instanceof MainActivity) {
                mainActivity = (MainActivity) getActivity();
            }
            if (mainActivity != null) {
                // The current member's login is passed with the flag, so the tutorial setting is
                // stored against that login.
                String username = SessionData.getInstance().getMember().getLogin();
                PreferenceHelper.getInstance().setTutorialNeeded(false, username);
                mainActivity.continueAfterTutorial();
            }
            trackSkipTutorialEvent();
        };
    }

    /**
     * The label is the integer page position. For example, quitting from the RATE_TRIP page sends
     * 4, which records the page the user left from.
     */
    private void trackSkipTutorialEvent() {
        Bundle bundle = BitMath.bundleOf(
                "eventCategory", "Tutorial",
                "eventAction", "SkipTutorial"
        );
        bundle.putInt("eventLabel", position);
        TrackingUtils.trackEvent(bundle);
    }
}
