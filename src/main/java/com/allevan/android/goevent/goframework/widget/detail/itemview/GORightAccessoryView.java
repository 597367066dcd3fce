/*
 * Builds in code a right-aligned vertical column of two text lines in the list cell text colour;
 * setLine1 and setLine2 change their text later.
 */
package com.allevan.android.goevent.goframework.widget.detail.itemview;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;

/**
 * Two short lines at the right of a list row, e.g. a day over a time.
 */
public class GORightAccessoryView extends LinearLayout
{
	private final TextView line1;
	private final TextView line2;

	public GORightAccessoryView( Context context )
	{
		super( context );
		setOrientation( VERTICAL );
		setGravity( Gravity.END );
		// line1 is added first, so it sits above line2.
		line1 = addLine( context );
		line2 = addLine( context );
	}

	public void setLine1( String text )
	{
		line1.setText( text );
	}

	public void setLine2( String text )
	{
		line2.setText( text );
	}

	private TextView addLine( Context context )
	{
		TextView line = new TextView( context );
		// getColor with a theme argument needs API 23 or later.
		line.setTextColor( getResources( ).getColor( R.color.list_cell_text, null ) );
		addView( line );
		return line;
	}
}
