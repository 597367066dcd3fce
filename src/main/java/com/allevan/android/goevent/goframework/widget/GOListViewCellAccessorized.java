package com.allevan.android.goevent.goframework.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allevan.android.goevent.R;

/**
 * A list row with a view at its left (e.g. a track number) and views at its right (e.g. a time).
 */
public class GOListViewCellAccessorized extends GOListViewCell
{
	private final FrameLayout leftAccessory;
	private final FrameLayout rightAccessory;

	public GOListViewCellAccessorized( Context context )
	{
		super( context );
		leftAccessory = findViewById( R.id.list_cell_left_accessory );
		rightAccessory = findViewById( R.id.list_cell_right_accessory );
		// The right part shows from the start; the left part shows once a view is set.
		rightAccessory.setVisibility( VISIBLE );
	}

	/**
	 * Puts the view at the left of the row in place of the previous one.
	 */
	public void setLeftAccessoryView( View view )
	{
		setAccessory( leftAccessory, view );
	}

	/**
	 * Puts the view at the right of the row in place of the previous ones.
	 */
	public void setRightAccessoryView( View view )
	{
		setAccessory( rightAccessory, view );
	}

	/**
	 * The right part of the row, to add views to; their layout params are FrameLayout.LayoutParams.
	 */
	public ViewGroup getRightAccessoryLayout( )
	{
		return rightAccessory;
	}

	private static void setAccessory( FrameLayout layout, View view )
	{
		// Setting the view already shown does nothing, so it is not detached and added again on
		// every rebind.
		if ( layout.getChildCount( ) == 1 && layout.getChildAt( 0 ) == view )
		{
			return;
		}
		layout.removeAllViews( );
		// addView throws IllegalStateException if the view still has another parent.
		layout.addView( view );
		layout.setVisibility( VISIBLE );
	}
}
