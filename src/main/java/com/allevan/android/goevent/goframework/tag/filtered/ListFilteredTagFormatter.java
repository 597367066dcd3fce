package com.allevan.android.goevent.goframework.tag.filtered;

import android.content.Context;

import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.tag.ListTagFormatter;

/**
 * Offers the tags of one type to pick from: those in filterTagIds (all of the type when null), less
 * those in excludedTagIds. When filterRows is set, rows are also kept to objects with one of the
 * offered tags before anything is picked.
 */
public class ListFilteredTagFormatter extends ListTagFormatter
{
	private final boolean filterRows;

	public ListFilteredTagFormatter( Context context, OnTagFormatterListener listener, int[] filterTagIds, int tagType, int mainSelectorTextId, boolean filterRows )
	{
		this( context, listener, filterTagIds, null, tagType, mainSelectorTextId, filterRows );
	}

	public ListFilteredTagFormatter( Context context, OnTagFormatterListener listener, int[] filterTagIds, int[] excludedTagIds, int tagType, int mainSelectorTextId, boolean filterRows )
	{
		super( tagType, mainSelectorTextId );
		this.filterRows = filterRows;
		// The offered tags keep GOTagManager's order.
		for ( GOTagManager.Tag tag : GOTagManager.from( context ).getTags( tagType ) )
		{
			// An id in both arrays is excluded.
			if ( ( filterTagIds == null || contains( filterTagIds, tag.getId( ) ) ) && !contains( excludedTagIds, tag.getId( ) ) )
			{
				getTagList( ).add( tag );
			}
		}
		// This is called before any subclass constructor finishes.
		if ( listener != null )
		{
			listener.onTagFormatterInitialized( this );
		}
	}

	@Override
	public String getSQLFilter( )
	{
		if ( !filterRows )
		{
			return super.getSQLFilter( );
		}
		// These are the offered tags, not the picked one. An empty list gives "(0)" and keeps no
		// rows.
		int[] ids = new int[getTagList( ).size( )];
		for ( int i = 0; i < ids.length; i++ )
		{
			ids[i] = getTagList( ).get( i ).getId( );
		}
		// A picked tag adds its own condition before the list condition; both must hold.
		return super.getSQLFilter( ) + " AND " + hasAnyTag( ids );
	}

	private static boolean contains( int[] ids, int id )
	{
		if ( ids != null )
		{
			for ( int each : ids )
			{
				if ( each == id )
				{
					return true;
				}
			}
		}
		return false;
	}
}
