/*
 * Binds a GOButtonItem to a button inside a frame. prepareItemView must run first and once, to
 * find the button and give it the app's themed text colours and rectangular background. setObject
 * then sets the text, left image and click listener from the item, and it can run again for each
 * new item.
 */
package com.allevan.android.goevent.goframework.widget.detail.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.widget.detail.item.GOButtonItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/**
 * The view of a GOButtonItem: a themed button with the item's text and image.
 */
public class GOButtonItemView extends FrameLayout implements ItemView
{
	private Button button;

	public GOButtonItemView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	@Override
	public void prepareItemView( )
	{
		button = findViewById( R.id.go_button_item_button );
		button.setTextColor( GOColorManager.from( getContext( ) ).getButtonTextColorStateList( ) );
		GCViewUtils.setBackground( button, GOColorManager.from( getContext( ) ).getButtonBackgroundRectDrawable( true ) );
	}

	@Override
	public void setObject( Item object )
	{
		// Any other Item type throws ClassCastException here.
		GOButtonItem item = (GOButtonItem) object;
		button.setText( item.text );
		// The design image goes on the left side, and the top, right and bottom drawables are
		// cleared.
		button.setCompoundDrawablesWithIntrinsicBounds( GOImageManager.from( getContext( ) ).getDesignDrawable( item.designImage ), null, null, null );
		button.setOnClickListener( item.onClickListener );
	}
}
