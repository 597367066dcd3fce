package com.allevan.android.goevent.goframework.tag.restricted;

import android.content.Context;

import com.allevan.android.goevent.goframework.tag.filtered.ListFilteredTagFormatter;

/**
 * Keeps rows to objects with one of the given tags, and offers only those tags to pick from.
 */
public class ListRestrictedTagFormatter extends ListFilteredTagFormatter
{
	public ListRestrictedTagFormatter( Context context, OnTagFormatterListener listener, int[] restrictedTagIds, int tagType, int mainSelectorTextId )
	{
		// A null array becomes empty: no tags are offered and no rows are kept.
		super( context, listener, restrictedTagIds != null ? restrictedTagIds : new int[0], tagType, mainSelectorTextId, true );
	}
}
