package com.allevan.android.goevent.goframework.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.manager.GOImageManager;

import greendroid.widget.AsyncImageView;

/**
 * A list row: an optional section header, an image (with an optional design-image overlay), a title,
 * two optional subtitles and a separator line.
 */
public class GOListViewCell extends LinearLayout
{
	public enum CellSize
	{
		/**
		 * Each constant holds a dimension resource for the image frame, read in setSize.
		 */
		Small( R.dimen.list_cell_image_size_small ), Normal( R.dimen.list_cell_image_size );

		private final int imageSizeId;

		CellSize( int imageSizeId )
		{
			this.imageSizeId = imageSizeId;
		}
	}

	private final TextView header;
	private final TextView title;
	private final TextView subtitle;
	private final TextView subtitle2;
	private final AsyncImageView imageView;
	private final ImageView imageOverlay;

	public GOListViewCell( Context context )
	{
		super( context );
		// Vertical, so the header sits above the row.
		setOrientation( VERTICAL );
		// Attaching to this view makes the layout's views its children, so the lookups below find
		// them.
		LayoutInflater.from( context ).inflate( R.layout.go_list_view_cell, this, true );
		header = findViewById( R.id.list_cell_header );
		title = findViewById( R.id.list_cell_title );
		subtitle = findViewById( R.id.list_cell_subtitle );
		subtitle2 = findViewById( R.id.list_cell_subtitle2 );
		imageView = findViewById( R.id.list_cell_image );
		imageOverlay = findViewById( R.id.list_cell_image_overlay );
	}

	public void setSize( CellSize size )
	{
		View frame = findViewById( R.id.list_cell_image_frame );
		ViewGroup.LayoutParams params = frame.getLayoutParams( );
		// The frame is made square, the image size on both sides.
		params.width = params.height = getResources( ).getDimensionPixelSize( size.imageSizeId );
		frame.setLayoutParams( params );
	}

	/**
	 * Shows or hides the image part of the row.
	 */
	public void setImageVisible( boolean visible )
	{
		findViewById( R.id.list_cell_image_frame ).setVisibility( visible ? VISIBLE : GONE );
	}

	/**
	 * A header above the row; null or "" shows none.
	 */
	public void setHeader( String text )
	{
		setText( header, text );
	}

	public void setTitle( CharSequence text )
	{
		// The title stays visible even when empty, unlike the header and the subtitles.
		title.setText( text );
	}

	public void setSubtitle( CharSequence text )
	{
		setText( subtitle, text );
	}

	public void setSubtitle2( CharSequence text )
	{
		setText( subtitle2, text );
	}

	public TextView getTitleView( )
	{
		return title;
	}

	public TextView getSubtitle( )
	{
		return subtitle;
	}

	public void setTitleColor( ColorStateList colors )
	{
		title.setTextColor( colors );
	}

	public void setSubtitleColor( ColorStateList colors )
	{
		subtitle.setTextColor( colors );
		// Both subtitles share the same colours.
		subtitle2.setTextColor( colors );
	}

	/**
	 * The row's background, e.g. a state list for pressed and selected rows.
	 */
	public void setBackgroundColor( Drawable background )
	{
		// This overloads View.setBackgroundColor(int). Only the inner row gets the drawable, so
		// the header keeps its own background, while an int call colours the whole cell.
		findViewById( R.id.list_cell_row ).setBackground( background );
	}

	public void setListSeparatorColor( int color )
	{
		findViewById( R.id.list_cell_separator ).setBackgroundColor( color );
	}

	public AsyncImageView getImageView( )
	{
		return imageView;
	}

	/**
	 * A design image drawn over the row's image (e.g. a play sign for videos); null for none.
	 */
	public void setImageViewOverlayName( String designImageName )
	{
		// Null removes any previous overlay.
		imageOverlay.setImageDrawable( designImageName != null ? GOImageManager.from( getContext( ) ).getDesignDrawable( designImageName ) : null );
	}

	private static void setText( TextView view, CharSequence text )
	{
		view.setText( text );
		// An empty text hides the view, so the row takes no space for it.
		view.setVisibility( TextUtils.isEmpty( text ) ? GONE : VISIBLE );
	}
}
