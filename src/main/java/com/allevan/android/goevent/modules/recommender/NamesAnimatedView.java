package com.allevan.android.goevent.modules.recommender;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;

import java.util.LinkedList;
import java.util.List;

/**
 * A {@link LinearLayout} made to display a list of names (artists or user
 * compared to) in an animation. Each row of names passes by after a random
 * delay.
 */
public class NamesAnimatedView extends LinearLayout {

	/** All the name text views */
	private TextView[] nameViews = new TextView[8];

	/** Array of names necessary for the display */
	private String[] names = new String[8];

	/** Animation state */
	private boolean sourceAnimStarted = false;

	/** Animation state */
	private boolean comparedAnimStarted = false;

	/**
	 * Eight rows that alternate. Even indices hold source names and odd indices hold compared
	 * names, so each group gets 4 rows.
	 */
	public NamesAnimatedView(Context context) {
		this(context, null);
	}


	public NamesAnimatedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(LinearLayout.VERTICAL);
		initViews();
	}


	private void initViews() {
		LayoutInflater layoutInflater = LayoutInflater.from(NamesAnimatedView.this.getContext());
		TextView nameView;
		for (int i = 0; i < 8; i++) {
			if (i % 2 == 0) {
				nameView = (TextView) layoutInflater.inflate(R.layout.music_recommender_source_name, this, false);
				nameView.setTextColor(GOColorManager.from(getContext()).getColor("list_cell_title"));
			}
			else {
				nameView = (TextView) layoutInflater.inflate(R.layout.music_recommender_compared_name, this, false);
                nameView.setTextColor(GOColorManager.from(getContext()).getColor("list_cell_text"));
            }

			nameView.setVisibility(View.INVISIBLE);
			nameViews[i] = nameView;
			((LinearLayout.LayoutParams) nameView.getLayoutParams()).weight = 1;
			addView(nameView);
		}
	}


	public void setComparedNames(List<String> names) {
		layoutNames(1, names);
		comparedAnimStarted = true;
	}


	public void setSourceNames(List<String> names) {
		layoutNames(0, names);
		sourceAnimStarted = true;
	}


	/**
	 * Fills one group's 4 rows starting at iterationFrom (0 = source, 1 = compared). Names go
	 * round-robin across rows, and each row packs names until the next one would overflow. Names
	 * that never fit are dropped.
	 */
	private void layoutNames(int iterationFrom, List<String> rawNames) {
		if (rawNames == null || rawNames.isEmpty()) {
			return;
		}
		
		// Copy the list of names to manipulate it
		LinkedList<String> namesList = new LinkedList<String>(rawNames);

		TextView oneView = this.nameViews[iterationFrom];
		TextPaint paint = oneView.getPaint();
		// Names are separated by ten spaces, and this measures that gap in pixels.
		float spaceWidth = paint.measureText("          ");

		// A string builder per row, 4 rows
		StringBuilder[] builders = new StringBuilder[4];
		for (int j = 0; j < 4; j++) {
			builders[j] = new StringBuilder();
		}

		// To calculate total width of already displayed name, per line
		float[] currentRowLength = new float[4];
		boolean changed;
		do {
			changed = false;
			for (int row = 0; row < 4 && !namesList.isEmpty(); row++) {
				// An empty row always takes the next name, even one wider than the view, so every
				// row gets at least one name.
				if (builders[row].length() == 0) {
					// new line, add next text automatically.
					String name = namesList.removeFirst().toUpperCase(GOLocaleManager.from(getContext()).getLocale());
					builders[row].append(name);
					currentRowLength[row] = paint.measureText(name);
					changed = true;
				}
				else {// check if text can fit
					String nameTested = namesList.getFirst().toUpperCase(GOLocaleManager.from(getContext()).getLocale());
					// Every row is measured against the width of view 0. A width of 0 before
					// layout lets only one name in per row.
					if (paint.measureText(nameTested) + currentRowLength[row] + spaceWidth < this.nameViews[0].getWidth()) {
						namesList.removeFirst();
						builders[row].append("          ").append(nameTested);
						currentRowLength[row] += paint.measureText(nameTested) + spaceWidth;
						changed = true;
					}
				}
			}
		} while (changed);

		for (int ii = iterationFrom; ii < 8; ii += 2) {
			// Row index is (ii - iterationFrom) / 2, for example ii = 5 with iterationFrom = 1
			// gives builder 2.
			names[ii] = builders[(ii - iterationFrom) / 2].toString();
		}

		animateNames(iterationFrom);
	}

	private void animateNames(final int start) {
		for (int i = start; i < 8; i += 2) {

			final int finalI = i;
			// random starting time for the animation
			postDelayed(new Runnable() {

				final int index;

				// Runnable to link to variable in container scope
				{
					index = finalI;
				}


				@Override
				public void run() {
					TextView nameView = NamesAnimatedView.this.nameViews[index];
					nameView.setVisibility(View.VISIBLE);
					nameView.setText(names[index]);
					// Source rows are left-aligned and pass right to left; compared rows are
					// right-aligned and pass left to right.
					nameView.setGravity(Gravity.CENTER_VERTICAL | (start == 0 ? Gravity.LEFT : Gravity.RIGHT));

					Animation animation = AnimationUtils.loadAnimation(getContext(), start == 0 ? R.anim.pass_right_to_left : R.anim.pass_left_to_right);
					nameView.startAnimation(animation);
				}
			}, 500 + Math.round(Math.floor(Math.random() * 10)) * 200);
		}
	}


	// -- rotation
	@Override
	protected Parcelable onSaveInstanceState() {
		// The view saves its own Bundle in place of the superclass state. Restoring then hands the
		// superclass EMPTY_STATE, so no superclass state is carried over.
		super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putStringArray("linseText", names);
		bundle.putBoolean("sourceAnimStarted", sourceAnimStarted);
		bundle.putBoolean("comparedAnimStarted", comparedAnimStarted);
		return bundle;
	}


	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(BaseSavedState.EMPTY_STATE);
		Bundle bundle = (Bundle) state;
		names = bundle.getStringArray("linseText");
		sourceAnimStarted = bundle.getBoolean("sourceAnimStarted");
		comparedAnimStarted = bundle.getBoolean("comparedAnimStarted");
		// After a rotation, any group already started plays again from the saved names.
		resumeAnimations();
	}


	private void resumeAnimations() {
		if (sourceAnimStarted) {
			animateNames(0);
		}
		if (comparedAnimStarted) {
			animateNames(1);
		}
	}

}
