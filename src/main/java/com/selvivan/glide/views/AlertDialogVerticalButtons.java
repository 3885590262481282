/*
 * Builds an AlertDialog whose content is an inflated layout holding a title and up to two stacked
 * choice buttons. The constructor wires a button only when its title is non-empty and hides it
 * otherwise. A click runs the matching public listener, if one is set, and then dismisses the
 * dialog. The listeners are read from the fields at click time, so reassigning them after
 * construction changes what a click does.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selvivan.glide.R;

public class AlertDialogVerticalButtons extends AlertDialog {

    /**
     * Read when a button is clicked, not when it is wired, so a value set after construction still
     * takes effect; null makes the click only dismiss the dialog.
     */
    public View.OnClickListener mFirstChoiceButtonAction;
    public View.OnClickListener mSecondChoiceButtonAction;

    public AlertDialogVerticalButtons(Context context, String title, String firstChoiceButtonTitle, View.OnClickListener firstChoiceAction, String secondChoiceButtonTitle, View.OnClickListener secondChoiceAction) {
        super(context);

        mFirstChoiceButtonAction = firstChoiceAction;
        mSecondChoiceButtonAction = secondChoiceAction;

        // Inflated with no parent, so the root's layout params from a container are not applied;
        // setView at the end makes it the dialog's content.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_vertical_buttons_dialog, null);

        TextView tvDialogTitle = layout.findViewById(R.id.dialog_tv_title);
        tvDialogTitle.setText(title);

        Button btnNegative = layout.findViewById(R.id.btn_choice_1);
        // TextUtils.isEmpty treats null and "" alike, so either one hides this button instead of
        // showing it blank.
        if (!TextUtils.isEmpty(firstChoiceButtonTitle)) {
            btnNegative.setText(firstChoiceButtonTitle);
            btnNegative.setOnClickListener(view -> {
                if (mFirstChoiceButtonAction != null) {
                    mFirstChoiceButtonAction.onClick(view);
                }
                dismiss();
            });
        } else {
            btnNegative.setVisibility(View.GONE);
        }

        Button btnPositive = layout.findViewById(R.id.btn_choice_2);
        if (!TextUtils.isEmpty(secondChoiceButtonTitle)) {
            btnPositive.setText(secondChoiceButtonTitle);
            btnPositive.setOnClickListener(view -> {
                if (mSecondChoiceButtonAction != null) {
                    mSecondChoiceButtonAction.onClick(view);
                }
                dismiss();
            });
        } else {
            btnPositive.setVisibility(View.GONE);
        }


        setView(layout);
    }
}
