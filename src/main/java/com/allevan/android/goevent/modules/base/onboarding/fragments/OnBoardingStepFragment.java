/*
 * Base fragment for an onboarding page. It inflates a shared layout, colors the title, body and
 * buttons from the color manager, and routes action and skip clicks to its OnBoardingStep. setStep
 * must be called before the view is created, because onCreateView reads the step's texts and image
 * right away. After wiring the views it calls the step's bindFragmentContent so the step can fill
 * texts through the getters, and onStart is passed on as onFragmentStart. Subclasses call
 * super.onCreateView first and then rework the body container.
 */
package com.allevan.android.goevent.modules.base.onboarding.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.modules.base.onboarding.steps.OnBoardingStep;

public class OnBoardingStepFragment extends Fragment {

    private TextView titleTextView;
    private TextView bodyTextView;
    private Button actionButton;
    private LinearLayout bodyContainer;
    private OnBoardingStep step;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout attributes are not resolved against a
        // container.
        View v = inflater.inflate(R.layout.onboarding_basic_page, null);

        bodyContainer = (LinearLayout) v.findViewById(R.id.onboarding_body_container);

        int mainColor = GOColorManager.from(getContext()).getColor("onboarding_main_color");

        titleTextView = (TextView) v.findViewById(R.id.onboarding_title);
        titleTextView.setTextColor(mainColor);

        bodyTextView = (TextView) v.findViewById(R.id.onboarding_body_text);
        bodyTextView.setTextColor(mainColor);

        actionButton = (Button) v.findViewById(R.id.onboarding_cta_button);
        // step must already be set here, as it is read before any view exists for it to fill.
        actionButton.setText(step.getActionButtonText());
        actionButton.setTextColor(GOColorManager.from(getContext()).getColor("onboarding_alt_color"));
        GCViewUtils.setBackground(actionButton, GOColorManager.from(getContext()).getButtonRoundedBackgroundDrawableAutoPressed(
                "onboarding_main_color", R.dimen.onboarding_cta_button_corner_radius));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                step.onActionButtonClicked();
            }
        });

        // A null image name leaves the button with text only; otherwise the named drawable,
        // colored with the alt color, is placed on the button's left.
        String actionButtonImage = step.getActionButtonImage();
        if (actionButtonImage != null) {
            AutoColorDrawableAutoPressed drawable = new AutoColorDrawableAutoPressed(getContext(), actionButtonImage, "onboarding_alt_color");
            actionButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        TextView skipButton = (TextView) v.findViewById(R.id.onboarding_skip_button);
        // A color state list, so the skip text changes color while pressed.
        skipButton.setTextColor(GOColorManager.from(getContext()).getColorStateListWithPressedColor("onboarding_main_color"));
        skipButton.setText(step.getSkipButtonText());
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                step.onSkipButtonClicked();
            }
        });

        // Called last so every view field the step reads through the getters is already assigned.
        step.bindFragmentContent(this);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lets the step react each time the page becomes visible again, for example after another
        // activity on top of it has closed.
        step.onFragmentStart();
    }

    /**
     * The view getters return null until onCreateView has run.
     */
    public TextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getBodyTextView() {
        return bodyTextView;
    }

    public LinearLayout getBodyContainerLayout() {
        return bodyContainer;
    }

    public Button getActionButton() {
        return actionButton;
    }

    public OnBoardingStep getStep() {
        return step;
    }

    public final void setStep(@NonNull OnBoardingStep step) {
        this.step = step;
    }
}
