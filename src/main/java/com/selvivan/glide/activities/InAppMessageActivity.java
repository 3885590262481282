/*
 * Shows an in-app message as a swipeable pager. Its pages come from a JSON object passed as a
 * string extra, which holds one array of pages per locale code. onCreate picks the array for the
 * device locale and falls back to English. It then marks the message as opened in the session and,
 * when the message has an id, in preferences. If no usable array is found or the JSON can't be
 * read, the activity finishes at once.
 */
package com.selvivan.glide.activities;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import common.helpers.bundle.util.BitMath;

import com.selvivan.glide.R;
import com.selvivan.glide.adapter.InAppMessagePagerAdapter;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.utils.PreferenceHelper;

import java.util.Locale;
import java.util.Objects;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppMessageActivity extends BaseAppCompatActivity {
    public static final String ARG_CONTENT = "content";

    @Override
    public Bundle getTrackingBundle() {
        Bundle bundle = BitMath.createBundle("pageTopCategory", "InAppMessage", "pageCategory", "InAppMessage");
        bundle.putString("screenName", "InAppMessage");
        return bundle;
    }

    /**
     * Returns the first locale of the configuration on API 24 and later, and the deprecated single
     * locale before that.
     */
    @TargetApi(24)
    public Locale getLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            return getResources().getConfiguration().locale;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_message);

        ViewPager viewPager = (ViewPager) findViewById(R.id.vp_tutorial);
        CircleIndicator circleIndicator = (CircleIndicator) findViewById(R.id.ci_tutorial);

        boolean contentFound = false;
        String content = getIntent().getStringExtra(ARG_CONTENT);
        if (!TextUtils.isEmpty(content)) {
            JSONObject json;
            try {
                json = new JSONObject(content);

                // Get the current locale.
                Locale currentLocale = getLocale();
                String localeCode = null;
                if (currentLocale != null && !TextUtils.isEmpty(currentLocale.getLanguage())) {
                    // Brazilian Portuguese is matched by its full language tag and keyed as
                    // "pt_BR"; any other locale uses its bare language, so a tag like "de-AT"
                    // becomes "de".
                    if (Objects.equals("pt-BR", currentLocale.toLanguageTag())) {
                        localeCode = "pt_BR";
                    } else {
                        localeCode = currentLocale.getLanguage().toLowerCase();
                    }
                }

                // If the json doesn't have the current locale, get English.
                if (localeCode == null || !json.has(localeCode)) {
                    localeCode = "en";
                }

                // If "en" is missing too, this stays null, contentFound stays false and the screen
                // closes.
                JSONArray messageArray = json.has(localeCode) ? json.getJSONArray(localeCode) : null;
                if (messageArray != null && messageArray.length() > 0) {
                    contentFound = true;
                    viewPager.setAdapter(new InAppMessagePagerAdapter(getSupportFragmentManager(), messageArray));
                    circleIndicator.setViewPager(viewPager);

                    SessionData.getInstance().setInAppMessageOpened();
                    // Remember the message as opened by its id.
                    if (json.has("id")) {
                        PreferenceHelper.getInstance().setInAppMessageOpened(json.getString("id"));
                    }

                    // A single page needs no page indicator.
                    if (messageArray.length() == 1) {
                        circleIndicator.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON leaves contentFound false, so the activity finishes below.
                e.printStackTrace();
            }
        }

        // If not received any content, leave the activity.
        if (!contentFound) {
            finish();
        }
    }

    /**
     * Leaving out the call to super is what keeps the back key from closing the activity.
     */
    @Override
    public void onBackPressed() {
        // Back is disabled on this screen.
    }
}
