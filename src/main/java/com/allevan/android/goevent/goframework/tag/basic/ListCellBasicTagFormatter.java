package com.allevan.android.goevent.goframework.tag.basic;

import com.allevan.android.goevent.goframework.tag.ListTagFormatter;

/**
 * A formatter with nothing to pick and no filter: it only gives each row its tag colour.
 */
public class ListCellBasicTagFormatter extends ListTagFormatter
{
	/**
	 * With tagType -1, getTagsColumn falls back to ShowsExtended.tags.
	 */
	public ListCellBasicTagFormatter( )
	{
		// Rows give their own tag type; there is no selector text.
		super( -1, 0 );
	}
}
