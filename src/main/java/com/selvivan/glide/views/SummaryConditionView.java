/*
 * Shows a terms-of-use checkbox and a button that opens the company's terms-of-use URL in a
 * viewing activity. The checkbox doubles as a validation point. isChecked() returns its state and
 * paints the label red when it is unchecked. Checking the box later restores the theme's default
 * text color.
 */
package com.selvivan.glide.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.selvivan.glide.R;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.utils.ThemeUtils;

public class SummaryConditionView extends LinearLayout {

    /**
     * Assigned during inflate(), so it is non-null once any constructor has returned.
     */
    public CheckBox checkBox;

    public SummaryConditionView(Context context) {
        super(context);
        inflate(context);
    }

    public SummaryConditionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public SummaryConditionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SummaryConditionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context);
    }

    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_summary_condition_view, this, true);
        checkBox = findViewById(R.id.cgu_check_box);
        // Only the checked transition resets the color. A red label set by isChecked() stays red
        // until the user actually ticks the box.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                checkBox.setTextColor(ThemeUtils.getColorFromAttribute(getContext(), R.attr.glide_default_text_color));
            }
        });

        findViewById(R.id.btn_download_cgu).setOnClickListener(view -> {
            // Any exception while reading the session's member, company or URL, or while launching
            // the intent, is caught and printed. The tap then does nothing.
            try {
                String url = SessionData.getInstance().getMember().getCompany().getTermsOfUseUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                getContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Has a side effect: besides reporting the state, it recolors the label, red when unchecked
     * and default when checked. Call it when the user should see the result.
     */
    public boolean isChecked() {
        boolean isChecked = checkBox.isChecked();
        if (isChecked) {
            checkBox.setTextColor(ThemeUtils.getColorFromAttribute(getContext(), R.attr.glide_default_text_color));
        }else{
            checkBox.setTextColor(getResources().getColor(R.color.red));
        }
        return isChecked;
    }
}
