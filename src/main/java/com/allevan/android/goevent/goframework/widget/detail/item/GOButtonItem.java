/*
 * Data of one button row in a greendroid item list: a label, the name of a design image and a
 * click listener, all fixed at construction. newView inflates the row, and GOButtonItemView reads
 * these fields in setObject.
 */
package com.allevan.android.goevent.goframework.widget.detail.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allevan.android.goevent.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/**
 * A button row (text and a design image) for lists and detail screens.
 */
public class GOButtonItem extends Item
{
	public final String text;
	public final String designImage;
	public final View.OnClickListener onClickListener;

	public GOButtonItem( String text, String designImage, View.OnClickListener onClickListener )
	{
		this.text = text;
		this.designImage = designImage;
		this.onClickListener = onClickListener;
	}

	@Override
	public ItemView newView( Context context, ViewGroup parent )
	{
		// The list adds the row itself, so attachToRoot is false; the root of the layout must
		// implement ItemView or this cast fails.
		return (ItemView) LayoutInflater.from( context ).inflate( R.layout.go_button_item_view, parent, false );
	}
}
