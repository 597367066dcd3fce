/*
 * Adapts the onboarding page for the location step by hiding the skip button and inserting a
 * pre-checked bold checkbox row into the body, whose state changes go to LocationOnBoardingStep.
 * The step's bindFragmentContent runs twice. The first call comes from the base class before the
 * checkbox exists, and that step only sets texts once getCheckboxTextView returns a view. The
 * second call, made here, fills the title, body and checkbox texts together.
 */
package com.allevan.android.goevent.modules.base.onboarding.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.modules.base.onboarding.steps.LocationOnBoardingStep;

public class LocationOnBoardingStepFragment extends OnBoardingStepFragment {

    private TextView checkboxTextView;

    /**
     * A public no-argument constructor lets the framework re-create the fragment.
     */
    public LocationOnBoardingStepFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        v.findViewById(R.id.onboarding_skip_button).setVisibility(View.GONE);

        final LocationOnBoardingStep step = (LocationOnBoardingStep) getStep();

        // Ten dp converted to pixels (20 px at density 2.0).
        final int linesMargin = (int) (10 * getResources().getDisplayMetrics().density);

        LinearLayout checkboxContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.generic_checkbox_left_text, getBodyContainerLayout(), false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.setMargins(0, linesMargin, 0, linesMargin);
        checkboxContainer.setPadding(0, 0, 0, 0);
        checkboxContainer.setLayoutParams(params);

        // Kept in a field because the step reads it through getCheckboxTextView to set the
        // checkbox label.
        checkboxTextView = (TextView) checkboxContainer.findViewById(R.id.checkbox_text);
        checkboxTextView.setTextColor(GOColorManager.from(getContext()).getColor("onboarding_main_color"));
        checkboxTextView.setTextSize(getResources().getDimension(R.dimen.text_small) / getResources().getDisplayMetrics().density);
        checkboxTextView.setTypeface(Typeface.DEFAULT_BOLD);

        CheckBox checkBox = (CheckBox) checkboxContainer.findViewById(R.id.checkbox_text_check);
        // Set before the listener is attached, so no change event fires and the step's own default
        // of true stays in effect.
        checkBox.setChecked(true);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                step.onCheckChanged((CheckBox) checkBox, isChecked);
            }
        });

        ((ViewGroup.MarginLayoutParams) getActionButton().getLayoutParams()).setMargins(0, 0, 0, 0);
        // Index 1 places the row right after the body container's first child; ViewGroup throws if
        // the container holds no child at that point.
        getBodyContainerLayout().addView(checkboxContainer, 1);

        // This second bind sees a non-null checkbox text view, so the step can set the checkbox
        // label along with the title and body.
        step.bindFragmentContent(this);

        return v;
    }

    public TextView getCheckboxTextView() {
        return checkboxTextView;
    }
}
