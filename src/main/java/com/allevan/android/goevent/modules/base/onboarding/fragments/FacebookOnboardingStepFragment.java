/*
 * Builds the onboarding page for the social-login step. The base fragment inflates the shared page
 * and runs FacebookOnBoardingStep's bindFragmentContent, which sets the title and fills the step's
 * feature-text list. This fragment then empties the body, adds one styled TextView per entry and
 * appends a pre-checked checkbox. With several entries each line is indented and gets a glyph in
 * its margin; a single entry is centered instead. Toggling the checkbox is forwarded to the step,
 * which checks that state when the action button is clicked.
 */
package com.allevan.android.goevent.modules.base.onboarding.fragments;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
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
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.modules.base.onboarding.steps.FacebookOnBoardingStep;

public class FacebookOnboardingStepFragment extends OnBoardingStepFragment {

    /**
     * Paragraph span that indents every line of a feature text by a fixed pixel width and paints
     * one glyph into that gap beside the first line only.
     */
    private class ArrowMarginSpan implements LeadingMarginSpan {

        private int margin = 0;

        public ArrowMarginSpan(int margin) {
            this.margin = margin;
        }

        /**
         * The first flag is ignored, so wrapped lines get the same indent and their text stays
         * aligned under the first line's text.
         */
        @Override
        public int getLeadingMargin(boolean first) {
            return margin;
        }

        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first,
                                      Layout layout) {
            // Called for each line of the paragraph; since the span starts at offset 0, comparing
            // its start with the line start limits drawing to the first line.
            if (((Spanned) text).getSpanStart(this) == start) {
                // The paint is shared with the text drawing, so its style is saved, forced to FILL
                // for the glyph and then restored.
                Paint.Style style = p.getStyle();

                p.setStyle(Paint.Style.FILL);
                // Drawn at x 0, inside the indent, with its baseline at the line's bottom minus
                // the paint's descent.
                c.drawText("\u3009", 0, bottom - p.descent(), p);
                p.setStyle(style);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // super.onCreateView has already run the step's bindFragmentContent, so getFeatureTexts is
        // filled before the loop below reads it; the body is emptied so only the views built here
        // remain.
        getBodyContainerLayout().removeAllViews();
        v.findViewById(R.id.onboarding_skip_button).setVisibility(View.GONE);


        // 20 dp in pixels for the glyph indent, e.g. 40 px at density 2.0; linesMargin is 10 dp of
        // spacing below each line.
        final int margin = (int) (20 * getResources().getDisplayMetrics().density);
        final int linesMargin = (int) (10 * getResources().getDisplayMetrics().density);

        final FacebookOnBoardingStep step = (FacebookOnBoardingStep) getStep();
        for (String featureText : step.getFeatureTexts()) {
            TextView featureTextView = new TextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, linesMargin);
            featureTextView.setLayoutParams(params);
            // Example: two enabled features give two left-aligned lines, each indented with a
            // glyph; one feature gives a single centered line. A null or empty entry in the
            // multi-line case leaves its TextView blank, since the span covers the first
            // character.
            if (step.getFeatureTexts().size() > 1) {
                featureTextView.setGravity(Gravity.LEFT);
                if (featureText != null && featureText.length() > 0) {
                    Spannable spannable = new SpannableString(featureText);
                    spannable.setSpan(new ArrowMarginSpan(margin), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    featureTextView.setText(spannable);
                }
            } else {
                featureTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                featureTextView.setText(featureText);
            }
            featureTextView.setTextColor(GOColorManager.from(getContext()).getColor("onboarding_main_color"));
            // getDimension returns pixels; dividing by density gives the dp value, which
            // setTextSize(float) reads as sp, e.g. 28 px at density 2.0 becomes 14.
            featureTextView.setTextSize(getResources().getDimension(R.dimen.text_small) / getResources().getDisplayMetrics().density);
            getBodyContainerLayout().addView(featureTextView);
        }

        // Inflated without attaching so its layout params can be replaced with centered
        // wrap-content ones carrying 10 dp top and bottom margins.
        LinearLayout checkboxContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.generic_checkbox_left_text, getBodyContainerLayout(), false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.setMargins(0, linesMargin, 0, linesMargin);
        checkboxContainer.setPadding(0, 0, 0, 0);
        checkboxContainer.setLayoutParams(params);

        TextView checkboxTextView = (TextView) checkboxContainer.findViewById(R.id.checkbox_text);
        checkboxTextView.setText(GOTextManager.from(getContext()).getString(106903));
        checkboxTextView.setTextColor(GOColorManager.from(getContext()).getColor("onboarding_main_color"));
        checkboxTextView.setTextSize(getResources().getDimension(R.dimen.text_small) / getResources().getDisplayMetrics().density);
        checkboxTextView.setTypeface(Typeface.DEFAULT_BOLD);

        CheckBox checkBox = (CheckBox) checkboxContainer.findViewById(R.id.checkbox_text_check);
        // Set before the listener is attached, so no change event fires and the step's own default
        // of connecting stays in effect.
        checkBox.setChecked(true);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                step.onCheckChanged((CheckBox) checkBox, isChecked);
            }
        });

        ((ViewGroup.MarginLayoutParams) getActionButton().getLayoutParams()).setMargins(0, 0, 0, 0);
        // Added after the loop so the checkbox sits below every feature line.
        getBodyContainerLayout().addView(checkboxContainer);


        return v;
    }
}
